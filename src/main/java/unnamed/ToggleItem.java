package unnamed;

import javax.microedition.lcdui.Font;

import ui.Theme;

/**
 * A radio-style toggle item.
 *
 *  When a ToggleItem is added to a RadioGroup (by calling 
 *  {@link RadioGroup#addItem RadioGroup.addItem}), its state is
 *  managed by the group, which updates it through
 *  {@link #setSelectedInternal}.
 */
public final class ToggleItem extends SwitchItem {
    
    /**
     *  the RadioGroup this object belongs to.
     */
    private RadioGroup group;
    
     
    /**
     * Constructs a new ToggleItem object with the given string label
     * and font, using the radio image of {@link Theme}.
     *
     * @param label the string part of this object's label
     * @param font  the font to use when rendering this item
     *
     */
    public ToggleItem(String label, Font font) {
        super(label, font, Theme.radioButtonIcons);
    }

    /**
     * Associate the ToggleItem object to a group.
     * This method is called from the RadioGroup object.
     * @param rg the RadioGroup to which this item belongs
     * @see RadioGroup
     */
    public final void setGroup(RadioGroup rg) {
        group = rg;
    }
    
    /**
     * Sets the selected state of this object.
     * The call is redirected to the associated group (if any) for management.
     * @param selected the selected state 
     * @see SwitchItem#isChecked
     */
    @Override
    public final void setChecked(boolean selected) {

        if (group != null) {

            if (selected) {
                group.select(this);
            }
            else {
                group.clearSelection();
            }
        }
        else {
            super.setChecked(selected);
        }
    }


    /** 
     * Sets the selected state of the object.
     * The call is not redirected to the group.
     * @param selected the new selected state of this object
     */
    final void setSelectedInternal(boolean selected) {
        super.setChecked(selected);
    }


    /** 
     * Determines whether the item can accept focus.
     * @return true
     */
    @Override
    public final boolean isSelectable() {
        return true;
    }
    
    /** 
     * Called when a key event arrives; a press of the fire key checks this item.
     *
     * @param keyCode the key code of the key
     * @param type the type of event, 0 for a press
     *
     * @return true if the event checked this item
     */
    @Override
    public final boolean handleKey(int keyCode, int type) {
        // A checked item ignores fire, so pressing fire never unchecks a radio item.
        if (type == 0 && KeyCodes.isFireKey(keyCode) && !isChecked()) {
            setChecked(true);
            return true;
        }
        return false;
    }

}
