package unnamed;

/** Внутренняя обертка для кнопки записи. */
final class EntryItem extends ListItem {

    /**
     * Будет удерживать кнопку, изначально переданную конструктору */
    private SoftButton entry;

    /**
     * @param button кнопка, которую нужно будет сохранить */
    public EntryItem(SoftButton button) {
        // The row text is the button name as it was at construction.
        super(button.getName());
        this.entry = button;
    }

    /**
     * @return сохраненная кнопка */
    public final SoftButton getEntry() {
        return this.entry;
    }

    /**
     * Gives EntryList.remove access to the stored button for its identity check.
     */
    static SoftButton entryOf (EntryItem item) {
        return item.entry;
    }
}
