/*
 * Holds one row's label, optional icon, color choice, bold flag and horizontal text offset. List
 * reads these to measure the row and pick its font and color, then calls paint with the row's box.
 */
package ui.list;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListItem {

    protected String label;
    protected Image image;
    protected int color;
    protected boolean defaultColorUsed = true;
    private boolean bold;
    /**
     * Pixels the label is shifted left when painted; nextScrollingStep adds one and resetScrolling
     * returns it to zero.
     */
    protected int scrollingOffset;

    public ListItem(String label) {
        this(label, null);
    }
    public ListItem(String label, Image image) {
        this.label = label;
        this.image = image;
    }

    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }

    public void setImage(Image image) {
        this.image = image;
    }
    public Image getImage() {
        return image;
    }

    public void setColor(int color) {
        // Marks the item as using its own color; setDefaultColor clears only the flag and keeps
        // this value.
        this.color = color;
        this.defaultColorUsed = false;
    }
    public int getColor() {
        return color;
    }

    public void setDefaultColor() {
        this.defaultColorUsed = true;
    }
    /**
     * Package-private; List.paint reads it to choose between the list's item color and getColor.
     */
    boolean isDefaultColorUsed() {
        return defaultColorUsed;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
    public boolean isBold() {
        return bold;
    }

    public void nextScrollingStep() {
        scrollingOffset++;
    }

    public void resetScrolling() {
        scrollingOffset = 0;
    }

    public void paint(Graphics g, int x, int y, int width, int height, int textColor, Font textFont) {
        if (image != null) {
            g.drawImage(image, x + 1, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        int imageWidth = image == null ? 0 : image.getWidth() + 1;

        // Text starts one pixel after the icon and its gap; e.g. a 16 px icon at x 10 puts the
        // text at 28.
        int textLeft = x + imageWidth + 1;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // setClip replaces the clip, limiting it to the text area so a shifted label stays out of
        // the icon and inside the row; the saved clip is put back afterwards so later drawing is
        // not cut.
        g.setClip(textLeft, y, width - textLeft + x, height);

        g.setColor(textColor);
        g.setFont(textFont);
        g.drawString(label, textLeft - scrollingOffset, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
