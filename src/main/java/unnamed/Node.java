package unnamed;

import ru.raldaro.jclazz.decompiler.engine.MethodDecompiler;

/**
 * A statement of decompiled code. It knows the bytecode it came from (offset and end), the block
 * that holds it and the indentation it is printed at; toSource gives its Java text, ending with a
 * newline.
 */
public abstract class Node {

    /** Indentation of the statement's first line; the block printing it sets it. */
    protected String indent = "";

    /** The block holding this node; for a block, the block it is nested in. */
    protected Block parent;

    /** Offset of the first instruction the statement came from. */
    protected int offset;

    /** Offset past the last instruction it came from; equal to offset when it has no code. */
    protected int codeEnd;

    public final int getOffset() {
        return offset;
    }

    public final int getCodeEnd() {
        return codeEnd;
    }

    public final void setIndent(String indent) {
        this.indent = indent;
    }

    public final Block getParent() {
        return parent;
    }

    /**
     * Sets the bytecode range [start, end) the statement was decompiled from.
     */
    public final void setCode(int start, int end) {
        // start and end are stored as given; nothing checks that start is at most end.
        offset = start;
        codeEnd = end;
    }

    /**
     * @return the decompiler of the method this node belongs to, kept by the outermost block
     */
    public final MethodDecompiler method() {
        Node node = this;
        // Walks up through the parent blocks to the outermost one.
        while (node.parent != null) {
            node = node.parent;
        }
        // The top of the chain must be a Block. A node not yet placed in a block throws
        // ClassCastException here.
        return ((Block) node).owner;
    }

    /**
     * @return the statement's text: its lines at its indentation, each ending with a newline
     */
    public abstract String toSource();
}
