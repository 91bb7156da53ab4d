package ui;

import javax.microedition.lcdui.Graphics;

/**
 * This is a 0-width CanvasItem for inserting empty space into the layout.
 */
public class Spacer extends CanvasItem {
    private int height;

    public Spacer(int height) {
        this.height = height;
    }

    public boolean isFocusable() {
        return false;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return 0;
    }

    /**
     * Draws nothing; it only takes up height in the layout.
     */
    public void paint(Graphics g, int x, int y) {
    }
}
