package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Non-interactive spacing item
 */
public final class SpacerItem extends Widget {

    /** Fixed row height of the spacer in pixels */
    private int rowHeight = 10;

    /** Spacers are not interactive */
    public final boolean isSelectable() {
        return false;
    }

    public final int getHeight() {
        return rowHeight;
    }

    /** Spacers take no width */
    public final int getWidth() {
        return 0;
    }

    /**
     * Type 0 sets this apart from the interactive item types.
     */
    public final int getType() {
        return 0;
    }

    public final void paint(Graphics g, int y) {
        // intentionally empty — nothing to draw
    }
}
