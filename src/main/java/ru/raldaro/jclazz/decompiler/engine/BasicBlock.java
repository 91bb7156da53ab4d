package ru.raldaro.jclazz.decompiler.engine;

import unnamed.ItemList;

/**
 * A straight run of instructions [start, end): the statements it decompiles to, how it ends (fall
 * through, goto, conditional jump, switch, return or throw) and the stack it starts and ends
 * with.
 */
final class BasicBlock {
    static final int FALL = 0;
    static final int GOTO = 1;
    static final int COND = 2;
    static final int SWITCH = 3;
    static final int EXIT = 4;

    final int start;
    int end;

    int term = FALL;

    /** Target of GOTO, or where COND jumps when cond holds. */
    int target;

    Expr cond;

    /** Where the code of the ending (condition or selector) starts. */
    int condStart;

    Expr selector;

    /** The switch table as Code.switchTable gives it. */
    int[] table;

    final ItemList stmts = new ItemList(4);

    Expr[] entry;
    Expr[] exit;

    /** Blocks that fall or jump here. */
    final ItemList preds = new ItemList(2);

    /** Whether an exception handler starts here. */
    boolean handler;

    /** Internal name of the caught class; null for any. */
    String caught;

    /** The variable the handler stores the exception in. */
    LocalVar caughtVar;

    /** Set once the block is joined into the block before it. */
    boolean merged;

    BasicBlock(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @return the offsets control can go to next, not counting exception handlers
     */
    int[] successors() {
        switch (term) {
            case FALL:
                return new int[] {end};
            case GOTO:
                return new int[] {target};
            case COND:
                // The fall-through offset comes first, then the jump target.
                return new int[] {end, target};
            case SWITCH: {
                // The table holds 2n+1 entries, and its last n+1 are the targets. With length 5, n
                // is 2 and entries 2 to 4 are copied.
                int n = (table.length - 1) / 2;
                int[] result = new int[n + 1];
                System.arraycopy(table, n, result, 0, n + 1);
                return result;
            }
            default:
                // EXIT (return or throw) has no successor in the method.
                return new int[0];
        }
    }

    /**
     * @return where control goes when the block ends without a jump (FALL) or with a goto
     */
    int next() {
        // For COND and SWITCH this gives end, not a jump target.
        return term == GOTO ? target : end;
    }
}
