/*
 * Draws a scroll bar whose slider length and offset are scaled from a content size, a visible
 * portion and a value onto the bar's pixel length along its orientation. Each setter that changes
 * the scale recomputes the cached slider pixels, and paint reads them. Until the size, slider size
 * or value setter runs, both cached values stay 0.
 */
package ui;

import javax.microedition.lcdui.Graphics;

public class ScrollBar {
    static final int HORIZONTAL = 0;
    static final int VERTICAL = 1;
    private int width;
    private int height;

    private int size = 100;
    private int sliderSize = 2;
    private int value = 0;
    private int orientation = VERTICAL;
    private boolean enabled = true;

    private int sliderPos;
    private int sliderLength;

    public ScrollBar(int width, int height, int orientation) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    /**
     * The border lines run along the top edge for HORIZONTAL or along the left edge for VERTICAL.
     * The gradient sits one pixel inside the rounded slider outline, and a disabled bar shows only
     * the background and border.
     */
    public void paint(Graphics g, int x, int y) {
        g.setColor(Theme.scrollBarBackground);
        g.fillRect(x, y, getWidth(), getHeight());

        switch (orientation) {
            case HORIZONTAL:
                g.setColor(Theme.scrollBarBorderOuter);
                g.drawLine(x, y, x + getWidth() - 1, y);
                g.setColor(Theme.scrollBarBorderInner);
                g.drawLine(x, y + 1, x + getWidth() - 1, y + 1);

                if (enabled) {
                    Util.drawGradient(g, x + sliderPos + 1, y + 1, sliderLength - 1, getHeight() - 2,
                            Theme.scrollBarSliderLeft, Theme.scrollBarSliderRight, true);

                    g.setColor(Theme.scrollBarSliderBorder);
                    g.drawRoundRect(x + sliderPos, y, sliderLength, getHeight() - 1, 4, 4);
                }
                break;

            case VERTICAL:
                g.setColor(Theme.scrollBarBorderOuter);
                g.drawLine(x, y, x, y + getHeight() - 1);
                g.setColor(Theme.scrollBarBorderInner);
                g.drawLine(x + 1, y, x + 1, y + getHeight() - 1);

                if (enabled) {
                    Util.drawGradient(g, x + 1, y + sliderPos + 1, getWidth() - 2, sliderLength - 1,
                            Theme.scrollBarSliderLeft, Theme.scrollBarSliderRight, false);

                    g.setColor(Theme.scrollBarSliderBorder);
                    g.drawRoundRect(x, y + sliderPos, getWidth() - 1, sliderLength, 4, 4);
                }
                break;

        }
    }

    /**
     * The slider is not recomputed here, so the cached values keep the old axis until another
     * setter runs.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setSize(int size) {
        this.size = size;
        calcSliderValues();
    }

    public void setSliderSize(int size) {
        this.sliderSize = size;
        calcSliderValues();
    }

    public void setValue(int value) {
        this.value = value;
        calcSliderValues();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only the length along the orientation feeds calcSliderValues, so a change across it needs no
     * recompute.
     */
    public void setHeight(int height) {
        this.height = height;
        if (this.orientation == VERTICAL) {
            calcSliderValues();
        }
    }

    public void setWidth(int width) {
        this.width = width;
        if (this.orientation == HORIZONTAL) {
            calcSliderValues();
        }
    }

    private void calcSliderValues() {
        // Guards the divisions below, and a size of 0 is stored back as 1.
        if (size == 0) {
            size = 1;
        }
        
        int i = orientation == HORIZONTAL ? getWidth() : getHeight();
        // Integer scaling, for example: length 100, size 200, sliderSize 50 and value 100 give
        // sliderLength 25 and sliderPos 50, with any fraction truncated.
        sliderLength = i * sliderSize / size;
        sliderPos = i * value / size;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

}
