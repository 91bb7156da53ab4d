package ui;

import javax.microedition.lcdui.Font;

public class RadioButton extends SelectableLabel {
    private RadioGroup group;

    public RadioButton(String text, Font font) {
        super(text, font, Theme.radioButtonIcons);
    }

    /**
     * <p>Sets the RadioGroup to which the radio button belongs. 
     * Use <code>null</code> if you want to make the RadioButton independed
     * of any RadioGroup. Should be called only from RadioGroup.</p>
     * @param group the RadioGroup which this radio button belongs to,
     * <code>null</code> for independed radio button.
     */
    public void setGroup(RadioGroup group) {
        this.group = group;
    }

    /**
     * In a group, selection goes through the group so it can deselect the previous button;
     * deselecting clears the group's whole selection.
     */
    public void setSelected(boolean selected) {
        if (group != null) {
            if (selected) {
                group.setSelected(this);
            } else {
                group.clearSelection();
            }
        } else {
            // A button outside a group toggles freely like a check box.
            setSelectedGroupIndepended(selected);
        }
    }

    /**
     * This has to be reachable from RadioGroup, and thus is not private.
     * Users of this lib must not use this method.
     * @param selected the new selection state
     */
    void setSelectedGroupIndepended(boolean selected) {
        super.setSelected(selected);
    }

    public boolean isFocusable() {
        return enabled;
    }

    public boolean keyStateChanged(int keyCode, int state) {
        if (state == Painter.STATE_PRESSED) {
            if (KeyCodes.isFire(keyCode)) {
                // Fire on an already selected button is not consumed, so a radio button cannot be
                // turned off with the key.
                if (!isSelected()) {
                    setSelected(true);
                    return true;
                }
            }
        }
        return false;
    }

}
