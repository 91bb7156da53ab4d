/*
 * Keeps soft buttons in a sorted ScrollableList that is drawn as a menu whose bottom edge sits at
 * anchorY. Depending on the alignment, its left edge is at 0 or its right edge is at anchorX.
 * After each insert or remove, the list's width and visible row count are fitted again. Selection
 * and navigation calls go straight through to the list.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ui.Theme;

/**
 * Список программных кнопок на основе {@link ScrollableList},
 * привязанный к левому или правому краю. */
public final class EntryList {

    private final Font font;
    /** The entries */
    private ScrollableList entries;
    /** The position to anchor the entries to. */
    private int anchorX;
    private int anchorY;

    /**
     * Number of rows that fit above anchorY; for example, an anchorY of 200 with 20-pixel rows
     * allows 10 visible entries.
     */
    private int maxVisible;

    /**
     * Zero pins the list to the left screen edge; any other value aligns its right edge with
     * anchorX.
     */
    private int alignment;


    public EntryList(int align, int x, int y) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        this.anchorX = x;
        this.alignment = align;
        this.anchorY = y;

        entries = new ScrollableList(0, font.getSize(), 0);
        entries.setTopMargin();
        entries.setBottomMargin();
        entries.setBackground(Theme.menuBackground);
        entries.setHighlight(Theme.selectedMenuItem);

        maxVisible = anchorY / entries.getRowHeight();
    }

    public final void insert(SoftButton button) {
        boolean inserted = false;
        // Вставка с сохранением порядка кнопок
        for (int idx = 0; idx < entries.size(); ++idx) {
            // The new button goes before the first entry that compares greater, so a button equal
            // to existing ones lands after them.
            if (button.compareTo(((EntryItem) entries.get(idx)).getEntry()) < 0) {
                entries.insert(new EntryItem(button), idx);
                inserted = true;
                break;
            }
        }

        if (!inserted) {
            entries.append(new EntryItem(button));
        }

        trimToMaxVisible();
    }

    public final void remove(SoftButton button) {
        for (int i = 0; i < entries.size(); i++) {
            // Entries are matched by reference, not by compareTo.
            if (button == EntryItem.entryOf((EntryItem) entries.get(i))) {
                entries.remove(i);
                trimToMaxVisible();
            }
        }
    }

    /**
     * Fitting is skipped while the list holds zero or one entry; otherwise the visible count is
     * capped, so 14 entries with a maxVisible of 10 show 10 rows.
     */
    private void trimToMaxVisible() {
        int count;
        if ((count = this.entries.size()) > 1) {
            this.entries.fitWidth(this.anchorX);
            this.entries.setVisibleCount(Math.min(count, this.maxVisible));
        }
    }

    public final void paint(Graphics graphics) {
        // The list is drawn upward from anchorY, so its current height decides where its top edge
        // falls.
        this.entries.paint(graphics, this.alignment == 0 ? 0 : this.anchorX - this.entries.getWidth(), this.anchorY - this.entries.getHeight());
    }

    /**
     * @return выбранная кнопка */
    public final SoftButton getSelected() {
        return this.get(this.entries.getSelected());
    }

    /**
     * @param index индекс элемента
     * @return кнопка с данным индексом */
    public final SoftButton get(int index) {
        return ((EntryItem) this.entries.get(index)).getEntry();
    }

    /**
     * Преобразует этот список в массив.
     *
     * @return массив, содержащий все элементы в этом списке. */
    public final SoftButton[] toArray() {
        // Buttons come out in list order, which insert keeps sorted.
        SoftButton[] softButtons = new SoftButton[this.entries.size()];

        for (int i = 0; i < softButtons.length; i++) {
            softButtons[i] = ((EntryItem) this.entries.get(i)).getEntry();
        }
        return softButtons;
    }

    public final void selectFirst() {
        this.entries.setSelected(0);
    }

    public final int size() {
        return this.entries.size();
    }

    public final void selectPrevious() {
        this.entries.selectPrevious();
    }

    public final void selectNext() {
        this.entries.selectNext();
    }
}
