package unnamed;

import ru.raldaro.jclazz.decompiler.engine.LocalVar;

/**
 * A catch or finally clause of a try statement; it stands after the try block in the same block.
 * A clause is resolved once its end is known: where the code javac copied into it (a finally
 * body before its exit) starts.
 */
public final class Instruction extends Block {

    private final boolean isFinally;

    /** Internal names of the caught classes, joined by '|'; null for finally. */
    private final String caught;

    private final LocalVar var;

    /** Statements of a finally body, the number each inlined copy of it decompiles to. */
    private int bodyCount;

    private boolean resolved;

    public Instruction(Block parent, boolean isFinally, String caught, LocalVar var) {
        super(parent);
        this.isFinally = isFinally;
        this.caught = caught;
        this.var = var;
        // A finally body is the handler's code itself, so its end is known from the start.
        resolved = isFinally;
    }

    /**
     * @return whether this is the finally clause
     */
    public final boolean isFinally() {
        return isFinally;
    }

    public final LocalVar getVar() {
        return var;
    }

    /**
     * Counts the statements of the finally body before its copies are cut out of the code.
     */
    public final void countBody() {
        bodyCount = count();
    }

    public final int getBodyCount() {
        return bodyCount;
    }

    public final boolean isResolved() {
        return resolved;
    }

    /**
     * @return the clause itself, which starts at its handler's offset
     */
    public final Node getStartNode() {
        return this;
    }

    /**
     * @return the last statement, or the clause itself when it has none
     */
    public final Node getEndNode() {
        Node last = lastNode();
        return last == null ? this : last;
    }

    /**
     * Ends the clause's own code at offset: what follows, up to its closing jump or return, is a
     * copy of the finally body.
     */
    public final void endAt(int offset) {
        splitAt(offset);
        resolved = true;
    }

    protected final boolean isClause() {
        return true;
    }

    public final String toSource() {
        StringBuffer buf = new StringBuffer();
        // Indents only when the clause starts on its own line: bit 16 of newlinePolicy controls
        // finally, bit 8 controls catch.
        if ((DecompilerSettings.newlinePolicy & (isFinally ? 16 : 8)) != 0) {
            buf.append(indent);
        }
        if (isFinally) {
            buf.append("finally");
        } else {
            buf.append("catch (");
            int start = 0;
            // Each name between bars goes through className, so two caught classes print as "A |
            // B".
            for (int bar = caught.indexOf('|'); bar >= 0; bar = caught.indexOf('|', start)) {
                buf.append(method().className(caught.substring(start, bar))).append(" | ");
                start = bar + 1;
            }
            buf.append(method().className(caught.substring(start))).append(' ').append(var.getName()).append(')');
        }
        buf.append(super.toSource());
        // When the next sibling is also a clause whose policy bit keeps it on the same line, the
        // last character here becomes a space so that clause follows directly.
        int index = parent.indexOf(this) + 1;
        if (index < parent.count() && parent.get(index) instanceof Instruction) {
            Instruction next = (Instruction) parent.get(index);
            if ((DecompilerSettings.newlinePolicy & (next.isFinally ? 16 : 8)) == 0) {
                buf.setCharAt(buf.length() - 1, ' ');
            }
        }
        return buf.toString();
    }
}
