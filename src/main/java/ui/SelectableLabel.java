/*
 * Shows a label whose icon reflects its selected and enabled state, cut from one image strip into
 * four variants. State changes swap the icon handed to Label, and a change of selection also
 * repaints the owner and notifies it.
 */
package ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

abstract class SelectableLabel extends Label {
    protected Image selectedIcon;
    protected Image unselectedIcon;
    protected Image disabledSelectedIcon;
    protected Image disabledUnselectedIcon;
    protected boolean selected;

    /**
     * The strip is set after super because Label first receives null, and lineHeight is raised so
     * the icon fits with two pixels to spare.
     */
    protected SelectableLabel(String text, Font font, Image icons) {
        super(text, null, font);
        setImage(icons);
        lineHeight = Math.max(lineHeight, selectedIcon.getHeight() + 2);
    }

    public void setImage(Image image) {
        parseImages(image);
        super.setImage(currentStateIcon());
    }

    /**
     * Returns null instead of the strip or the current icon.
     */
    public Image getImage() {
        return null;
    }

    public boolean isFocusable() {
        return enabled;
    }

    public void setSelected(boolean selected) {
        // Only an actual change repaints and fires itemStateChanged, so repeated calls with the
        // same value do nothing.
        if (this.selected != selected) {
            this.selected = selected;
            super.setImage(currentStateIcon());
            owner.repaint();
            owner.itemStateChanged(this);
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        // super runs first because currentStateIcon reads the updated enabled flag.
        super.setEnabled(enabled);
        super.setImage(currentStateIcon());
    }

    private void parseImages(Image icons) {
        int h = icons.getHeight();
        // For an odd strip width such as 33, each half is 16 wide and the last column is dropped.
        int w = icons.getWidth() >>> 1; // The strip holds the unselected and selected icon side by side.
        unselectedIcon = Image.createImage(icons, 0, 0, w, h, Sprite.TRANS_NONE);
        selectedIcon = Image.createImage(icons, w, 0, w, h, Sprite.TRANS_NONE);

        disabledSelectedIcon = Util.createGrayedImage(selectedIcon, 50);
        disabledUnselectedIcon = Util.createGrayedImage(unselectedIcon, 50);
    }

    protected Image currentStateIcon() {
        if (enabled) {
            if (selected) {
                return selectedIcon;
            } else {
                return unselectedIcon;
            }
        } else {
            if (selected) {
                return disabledSelectedIcon;
            } else {
                return disabledUnselectedIcon;
            }
        }
    }
}
