package unnamed;

/**
 * The LocalVariableTable attribute of a Code attribute: the name and type of a local variable
 * slot over a range of code.
 */
public final class LocalVariableTableAttribute extends AttributeInfo {
    /** Where each entry's range starts. */
    public final int[] startPc;

    /** The length of each entry's range. */
    public final int[] length;

    /** The local variable slot of each entry. */
    public final int[] slot;

    public final String[] names;

    public final String[] descriptors;

    LocalVariableTableAttribute(int[] startPc, int[] length, int[] slot, String[] names,
                                String[] descriptors) {
        // 2 bytes for the entry count plus 10 per entry: five 2-byte fields each.
        super("LocalVariableTable", 2 + 10 * startPc.length);
        this.startPc = startPc;
        this.length = length;
        this.slot = slot;
        this.names = names;
        this.descriptors = descriptors;
    }

    /**
     * @return the name of the variable in slot at pc, or null when no entry covers pc
     */
    public final String getName(int slot, int pc) {
        int i = find(slot, pc);
        return i < 0 ? null : names[i];
    }

    /**
     * @return the descriptor of the variable in slot at pc, or null when no entry covers pc
     */
    public final String getDescriptor(int slot, int pc) {
        int i = find(slot, pc);
        return i < 0 ? null : descriptors[i];
    }

    /**
     * The range's end counts as covered: the store that starts a variable comes just before its
     * range.
     */
    private int find(int slot, int pc) {
        // The first matching entry wins. For example, start 4 with length 6 covers pc 4 through 10
        // inclusive.
        for (int i = 0; i < startPc.length; i++) {
            if (this.slot[i] == slot && startPc[i] <= pc && pc <= startPc[i] + length[i]) {
                return i;
            }
        }
        return -1;
    }
}
