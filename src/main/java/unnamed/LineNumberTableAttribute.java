package unnamed;

/**
 * The LineNumberTable attribute of a Code attribute: the source line at which each range of code
 * starts.
 */
public final class LineNumberTableAttribute extends AttributeInfo {
    /** The code offsets at which lines start, in the order of the class file. */
    public final int[] startPc;

    /** The source line of each entry. */
    public final int[] lineNumber;

    LineNumberTableAttribute(int[] startPc, int[] lineNumber) {
        // 2 bytes for the entry count plus 4 per entry (2 for the start pc, 2 for the line).
        super("LineNumberTable", 2 + 4 * startPc.length);
        this.startPc = startPc;
        this.lineNumber = lineNumber;
    }

    /**
     * @return the line of the entry with the greatest start offset not after pc, or -1 if none
     */
    public final int getLineNumber(int pc) {
        int best = -1;
        int line = -1;
        // Every entry is scanned, so the order need not be sorted. For example, starts 0 and 5
        // with pc 7 give the line of the entry at 5.
        for (int i = 0; i < startPc.length; i++) {
            if (startPc[i] <= pc && startPc[i] > best) {
                best = startPc[i];
                line = lineNumber[i];
            }
        }
        return line;
    }
}
