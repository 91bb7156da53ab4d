/*
 * A check box list item: a fire-key press toggles its checked state, repaints the owning list and
 * reports the change to the list's listener.
 */
package unnamed;

import javax.microedition.lcdui.Font;

import ui.Theme;

public final class CheckItem extends SwitchItem {

    public CheckItem(String label, Font font) {
        super(label, font, Theme.checkBoxIcons);
    }

    public final boolean handleKey(int keyCode, int keyState) {
        // Any other key or state returns false, which lets ListBox run its own up and down
        // navigation.
        if (!KeyCodes.isFireKey(keyCode) || keyState != 0) {
            return false;
        } else {
            this.setChecked(!this.checked);
            this.owner.repaint();
            this.owner.notifyItemChanged(this);
            return true;
        }
    }
}
