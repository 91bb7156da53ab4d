package unnamed;

import javax.microedition.lcdui.Graphics;

import ui.Theme;
import ui.Util;

/**
 * Scroll bar with configurable total, visible amount, and orientation.
 */
public final class ScrollBar {

    /** Total range of items being scrolled through */
    private int total;

    /** Number of items visible at once */
    private int visible;

    /** Index of the first visible item */
    private int position;

    /** Width in pixels */
    private int width;

    /** Height in pixels */
    private int height;

    /** 0 = horizontal, 1 = vertical */
    private int orientation;

    /** Whether to render the draggable thumb */
    private boolean showThumb;

    /** Thumb start offset within the track */
    private int thumbOffset;

    /** Thumb length — proportional to visible / total */
    private int thumbLength;

    /**
     * Constructs a scroll bar.
     * 
     * @param width Width of the scroll bar
     * @param height Height of the scroll bar
     * @param orientation Orientation, 0 for horizontal, 1 for vertical
     */
    public ScrollBar(int width, int height, int orientation) {
        total = 100;
        visible = 2;
        position = 0;
        // This assignment is overwritten by the orientation parameter below.
        this.orientation = 1;
        showThumb = true;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    /**
     * Paints the scroll bar.
     * @param g Graphics
     * @param x X coordinate
     * @param y Y coordinate
     */
    public final void paint(Graphics g, int x, int y) {
        g.setColor(Theme.scrollBarBackground);
        g.fillRect(x, y, width, height);

        switch(orientation) {
            case 0: // horizontal
                g.setColor(Theme.scrollBarBorderOuter);
                g.drawLine(x, y, x + width - 1, y);
                g.setColor(Theme.scrollBarBorderInner);
                g.drawLine(x, y + 1, x + width - 1, y + 1);

                if(showThumb) {
                    Util.drawGradient(g, x + thumbOffset + 1, y + 1, thumbLength - 1, height - 2, Theme.scrollBarSliderLeft, Theme.scrollBarSliderRight, true);
                    g.setColor(Theme.scrollBarSliderBorder);
                    g.drawRoundRect(x + thumbOffset, y, thumbLength, height - 1, 4, 4);
                }
                break;

            case 1: // vertical
                g.setColor(Theme.scrollBarBorderOuter);
                g.drawLine(x, y, x, y + height - 1);
                g.setColor(Theme.scrollBarBorderInner);
                g.drawLine(x + 1, y, x + 1, y + height - 1);

                if(showThumb) {
                    Util.drawGradient(g, x + 1, y + thumbOffset + 1, width - 2, thumbLength - 1, Theme.scrollBarSliderLeft, Theme.scrollBarSliderRight, false);
                    g.setColor(Theme.scrollBarSliderBorder);
                    g.drawRoundRect(x, y + thumbOffset, width - 1, thumbLength, 4, 4);
                }
                break;
        }
    }

    /**
     * Sets total range of items being scrolled through.
     * @param total Total
     */
    public final void setTotal(int total) {
        this.total = total;
        recalculate();
    }

    /**
     * Sets the number of items visible at once.
     * @param visible Visible amount
     */
    public final void setVisibleAmount(int visible) {
        this.visible = visible;
        recalculate();
    }

    /**
     * Sets the position of the thumb.
     * @param position Position
     */
    public final void setPosition(int position) {
        this.position = position;
        recalculate();
    }

    /**
     * Set if thumb is shown.
     * @param b Show thumb
     */
    public final void setThumbShown(boolean b) {
        showThumb = b;
    }

    /**
     * Set the height of the scroll bar; the thumb is recalculated
     * for a vertical scroll bar.
     * @param height Height
     */
    public final void setHeight(int height) {
        this.height = height;

        if(orientation == 1) {
            recalculate();
        }
    }

    /**
     * Set the width of the scroll bar; the thumb is recalculated
     * for a horizontal scroll bar.
     * @param width Width
     */
    public final void setWidth(int width) {
        this.width = width;

        if(orientation == 0) {
            recalculate();
        }
    }

    /**
     * Recalculates the thumb's size and offset.
     */
    private void recalculate() {
        // total is forced to 1 to avoid dividing by zero.
        if(total == 0)
            total = 1;

        // Example: a 200-pixel track with total 100, visible 10 and position 30 gives a 20-pixel
        // thumb at offset 60.
        int track = orientation == 0 ? width : height;
        thumbLength = track * visible / total;
        thumbOffset = track * position / total;
    }
}
