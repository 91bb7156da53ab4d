package unnamed;

import ru.raldaro.jclazz.decompiler.engine.Expr;
import ru.raldaro.jclazz.decompiler.engine.MethodDecompiler;
import ru.raldaro.jclazz.decompiler.engine.ops.CaseLabel;

/**
 * A statement that break and continue can name: a loop (while, do-while, for), a switch, or a
 * labelled block. Its target offset, the follow offset, is where break goes; a loop's continue
 * goes to its continue offset. The label is printed only when some jump needs it.
 */
public final class LabelBlock extends Block {
    /**
     * isLoop relies on WHILE, DO and FOR having the lowest values, so new loop kinds must stay at
     * or below FOR.
     */
    public static final int WHILE = 0;
    public static final int DO = 1;
    public static final int FOR = 2;
    public static final int SWITCH = 3;
    public static final int BLOCK = 4;

    private int kind;

    /**
     * -1 until setContinueOffset is called.
     */
    private int continueOffset = -1;

    /** Loop condition (null for an endless loop) or switch selector. */
    private Expr expr;

    /** The for statement's update statements, printed in its header. */
    private final ItemList update = new ItemList(1);

    /** The for statement's init statement, or null. */
    private Node init;

    /**
     * Null until useLabel, and toSource prints the "label: " prefix only when it is set.
     */
    private String label;

    public LabelBlock(Block parent, int kind, Expr expr) {
        super(parent);
        this.kind = kind;
        this.expr = expr;
    }

    public final int getKind() {
        return kind;
    }

    public final Expr getExpr() {
        return expr;
    }

    public final boolean isLoop() {
        return kind <= FOR;
    }

    /**
     * @return where a break of this statement goes
     */
    public final int getTargetOffset() {
        return follow;
    }

    public final void setContinueOffset(int offset) {
        continueOffset = offset;
    }

    /**
     * Makes a while loop a for loop with the given update statements (and init, may be null).
     */
    public final void makeFor(Node init, ItemList update) {
        // Appends to any update statements already held, so a second call adds to the list rather
        // than replacing it.
        kind = FOR;
        this.init = init;
        this.update.addAll(update);
    }

    /**
     * Gives a for loop the statement before it as its init.
     */
    public final void setInit(Node init) {
        this.init = init;
    }

    public final ItemList getUpdate() {
        return update;
    }

    /**
     * @return whether an unlabelled continue (or break, when forContinue is false) inside would
     *         refer to this statement
     */
    public final boolean takesPlainJump(boolean forContinue) {
        // A plain break reaches loops and switches but not labelled blocks. A plain continue
        // reaches only loops.
        return forContinue ? isLoop() : kind != BLOCK;
    }

    /**
     * Gives the statement a label, once a jump names it.
     */
    public final void useLabel() {
        if (label == null) {
            // The name is created once, and later calls keep it.
            label = method().newLabel();
        }
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Besides leaving the statement, a jump to a loop's continue offset continues it.
     */
    public final Node findNode(int target) {
        // Tested before the inherited lookup, so for a loop the continue offset always resolves to
        // exitNode().
        if (isLoop() && target == continueOffset) {
            return exitNode();
        }
        return super.findNode(target);
    }

    protected final String childIndent(Node node) {
        String inner = indent + DecompilerSettings.indent;
        // Statements under a switch are indented one level deeper than its case labels.
        return kind == SWITCH && !(node instanceof CaseLabel) ? inner + DecompilerSettings.indent : inner;
    }

    public final String toSource() {
        StringBuffer buf = new StringBuffer(indent);
        if (label != null) {
            buf.append(label).append(": ");
        }
        MethodDecompiler m = method();
        switch (kind) {
            case WHILE:
                buf.append("while (").append(expr == null ? "true" : m.condition(expr)).append(')');
                break;
            case DO:
                buf.append("do");
                break;
            case FOR:
                buf.append("for (");
                if (init != null) {
                    buf.append(m.inline(init));
                }
                // Separators are printed even when the parts are empty, so a for with no init,
                // condition or update prints "for (; ;)".
                buf.append("; ");
                if (expr != null) {
                    buf.append(m.condition(expr));
                }
                buf.append(';');
                for (int i = 0; i < update.count(); i++) {
                    // The first update follows a space and the rest follow ", ", e.g. "for (i = 0;
                    // i < n; i++, j--)".
                    buf.append(i == 0 ? " " : ", ").append(m.inline((Node) update.get(i)));
                }
                buf.append(')');
                break;
            case SWITCH:
                buf.append("switch (").append(m.expression(expr)).append(')');
                break;
            default:
                break;
        }
        buf.append(super.toSource());
        if (kind == DO) {
            // Drops the body text's last character before the trailing while clause is added.
            // Newline policy bit 4 puts that clause on its own line, otherwise it follows after a
            // space.
            buf.setLength(buf.length() - 1);
            if ((DecompilerSettings.newlinePolicy & 4) != 0) {
                buf.append('\n').append(indent);
            } else {
                buf.append(' ');
            }
            m.setLineIndent(indent);
            buf.append("while (").append(expr == null ? "true" : m.condition(expr)).append(");\n");
        }
        return buf.toString();
    }
}
