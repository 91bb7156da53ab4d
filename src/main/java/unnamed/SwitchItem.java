package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import ui.Util;

/**
 * Abstract base for toggle items.
 * <p>
 * Supports states: on, off, on disabled and off disabled.
 * The state images come from one image whose left half is the "off"
 * image and whose right half is the "on" image.
 */
abstract class SwitchItem extends TextItem {

    /** Image for the "on" state */
    private Image onImage;

    /** Image for the "off" state */
    private Image offImage;

    /** Image for the disabled "on" state */
    private Image disabledOnImage;

    /** Image for the disabled "off" state */
    private Image disabledOffImage;

    /** Current selection state */
    protected boolean checked;

    protected SwitchItem(String label, Font font, Image symbol) {
        super(label, font);
        setImages(symbol);
        // The row is at least the icon height plus a 1-pixel margin above and below.
        lineHeight = Math.max(lineHeight, onImage.getHeight() + 2);
    }

    public final void setImages(Image src) {
        int h = src.getHeight();
        int w = src.getWidth();
        // The source is split in half, left half "off" and right half "on". An odd width drops the
        // last column.
        w >>>= 1;
        offImage = Image.createImage(src, 0, 0, w, h, Sprite.TRANS_NONE);
        onImage = Image.createImage(src, w, 0, w, h, Sprite.TRANS_NONE);
        disabledOnImage = Util.createGrayedImage(onImage, 50);
        disabledOffImage = Util.createGrayedImage(offImage, 50);
        super.setIcon(currentImage());
    }

    @Override
    public boolean isSelectable() {
        return enabled;
    }

    /**
     * Listeners and the owner's repaint run only when the state actually changes.
     */
    public void setChecked(boolean selected) {
        if(checked != selected) {
            checked = selected;
            super.setIcon(currentImage());
            owner.repaint();
            owner.notifyItemChanged(this);
        }
    }

    public final boolean isChecked() {
        return checked;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The icon is refreshed so the disabled images follow the enabled state.
        super.setIcon(currentImage());
    }

    private Image currentImage() {
        return enabled ? (checked ? onImage : offImage) : (checked ? disabledOnImage : disabledOffImage);
    }
}
