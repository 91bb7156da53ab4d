package unnamed;

import java.util.Vector;

/**
 * Group of {@link ToggleItem} objects of which at most one is selected.
 */
public final class RadioGroup {

    /** 
     *  The ToggleItems which belong to the group.
     */
    private Vector items;

    /** 
     *  The index of the selected ToggleItem of this group.
     * -1 is "not selected".
     */
    private int selectedIndex;

    /**
     * Create an empty RadioGroup.
     */
    public RadioGroup() {
        items = new Vector();
        selectedIndex = -1;
    }


    /** 
     * Adds a ToggleItem object to the group.
     * If the item is selected, ensures that only this one is selected.
     * @param item  the item to add.
     * @see ToggleItem
     */
    public final void addItem(ToggleItem item) {
        // A null item is ignored. An item that is already checked takes over as the group's single
        // selection when added.
        if (item != null) {
            items.addElement(item);
            if (item.isChecked()) {
                selectIndex(items.indexOf(item));
            }
            // The group is attached after selection, so selectIndex uses setSelectedInternal and
            // never loops back through the group.
            item.setGroup(this);
        }
    }
    
    
    /** 
     * Deselect the currently selected item of the group. 
     */
    final void clearSelection() {

        // if we had previously selected
        if (selectedIndex != -1) {

            // The bounds check guards a stale index. selectedIndex is still reset.
            if (selectedIndex < items.size()) {
                ((ToggleItem)items.elementAt(selectedIndex)).setSelectedInternal(false);
            }
            selectedIndex = -1;
        }
    }

    /**
     * Selects the given item, clearing the selection of the previous one.
     * A null item clears the selection.
     * @param item  the item to select.
     * @throws IllegalArgumentException if the item is not in the group
     */
    public final void select(ToggleItem item) {
        if (item != null) {
            // indexOf returns -1 for an item outside the group, and selectIndex then throws.
            int index = items.indexOf(item);
            selectIndex(index);
        }
        else {
            clearSelection();
        }
    }
    
    /**
     * Selects the item at the given index 
     * removing all existing selections.
     *
     * @param index the index of the item to be selected
     * @throws IllegalArgumentException if the index is out of range
     */
    private void selectIndex(int index) {
        if (index >= 0 && index < items.size()) {
            // deselect the previous item first
            if (selectedIndex != -1) {
                ((ToggleItem)items.elementAt(selectedIndex)).setSelectedInternal(false);
            }
            ((ToggleItem)items.elementAt(index)).setSelectedInternal(true);
            selectedIndex = index;
        }
        else {
            throw new IllegalArgumentException("Index out of bounds");
        }
    }
}
