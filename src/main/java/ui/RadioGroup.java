/*
 * Keeps at most one RadioButton of a set selected by storing the selected position in an ordered
 * list, with -1 for no selection. Buttons call back into the group when selected or cleared, and
 * the group changes their state through setSelectedGroupIndepended so those calls do not loop back
 * into the group.
 */
package ui;

import java.util.Vector;

public class RadioGroup {
    private Vector buttons = new Vector();
    private int selectedIndex = -1;

    public void add(RadioButton rb) {
        if (rb != null) {
            buttons.addElement(rb);

            // A button that is already selected when added takes over the selection and deselects
            // the previous one.
            if (rb.isSelected()) {
                setSelected(buttons.indexOf(rb));
            }

            rb.setGroup(this);
        }
    }

    public void remove(RadioButton rb) {
        if (rb != null) {
            int index = buttons.indexOf(rb);
            buttons.removeElement(rb);

            // Buttons after the removed one move down by one position
            if (index != -1 && index < selectedIndex) {
                selectedIndex--;
            }

            // The removed button is out of the list, so it is deselected itself and the group is
            // left with no selection.
            if (rb.isSelected()) {
                rb.setSelectedGroupIndepended(false);
                selectedIndex = -1;
            }

            rb.setGroup(null);
        }
    }

    void clearSelection() {
        if (selectedIndex != -1) {
            if (selectedIndex < buttons.size()) {
                ((RadioButton) buttons.elementAt(selectedIndex)).setSelectedGroupIndepended(false);
            }
            selectedIndex = -1;
        }
    }

    public int getButtonCount() {
        return buttons.size();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * A button that is not in this group gives indexOf -1, which setSelected(int) rejects with
     * IllegalArgumentException.
     */
    public void setSelected(RadioButton rb) {
        if (rb != null) {
            setSelected(buttons.indexOf(rb));
        } else {
            clearSelection();
        }
    }

    public void setSelected(int index) {
        if (index >= 0 && index < getButtonCount()) {
            if (selectedIndex != -1) {
                ((RadioButton) buttons.elementAt(selectedIndex)).setSelectedGroupIndepended(false);
            }
            ((RadioButton) buttons.elementAt(index)).setSelectedGroupIndepended(true);
            selectedIndex = index;
        } else {
            throw new IllegalArgumentException("Index out of bounds");
        }

    }

}
