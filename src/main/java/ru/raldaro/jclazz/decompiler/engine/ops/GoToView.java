package ru.raldaro.jclazz.decompiler.engine.ops;

import unnamed.Block;
import unnamed.LabelBlock;

/**
 * A jump that leaves structured code: once bound to the statement it leaves, a break or a
 * continue, with that statement's label when an inner loop or switch would catch a plain one.
 */
public final class GoToView extends ReturnView {
    /**
     * Kind 0 means unbound, so these two values must stay nonzero.
     */
    private static final int BREAK = 1;
    private static final int CONTINUE = 2;

    private final int target;

    private LabelBlock label;

    /** 0 until bound. */
    private int kind;

    public GoToView(int target) {
        super(false, null);
        this.target = target;
    }

    /**
     * @return the target offset
     */
    public final int getTarget() {
        return target;
    }

    /**
     * @return whether the jump goes forward
     */
    public final boolean isForward() {
        // A target equal to offset counts as backward.
        return target > offset;
    }

    /**
     * Sets the statement the jump leaves or continues.
     */
    public final void setLabel(LabelBlock label) {
        this.label = label;
    }

    /**
     * Binds the jump as a continue of its label.
     */
    public final void bindContinue() {
        bind(CONTINUE);
    }

    /**
     * Binds the jump to its label: a break when it goes to the label's target, else a continue.
     */
    public final void bindToLabel() {
        // setLabel must run first; this and bind dereference label.
        bind(target == label.getTargetOffset() ? BREAK : CONTINUE);
    }

    public final boolean isBound() {
        return kind != 0;
    }

    /**
     * @return whether the jump continues the statement label
     */
    public final boolean continues(LabelBlock label) {
        return kind == CONTINUE && this.label == label;
    }

    private void bind(int kind) {
        this.kind = kind;
        // When the labelled statement itself would not catch a plain jump of this kind, the jump
        // needs the label name.
        if (!label.takesPlainJump(kind == CONTINUE)) {
            label.useLabel();
            return;
        }
        // A nearer enclosing LabelBlock that takes a plain jump of this kind would catch it first,
        // so the name is needed again.
        for (Block block = getParent(); block != label; block = block.getParent()) {
            if (block instanceof LabelBlock
                    && ((LabelBlock) block).takesPlainJump(kind == CONTINUE)) {
                label.useLabel();
                return;
            }
        }
    }

    public final String toSource() {
        // Anything other than BREAK, including unbound, prints as "continue".
        StringBuffer buf = new StringBuffer(indent).append(kind == BREAK ? "break" : "continue");
        // Without a label name, the jump prints plain.
        if (label.getLabel() != null) {
            buf.append(' ').append(label.getLabel());
        }
        return buf.append(";\n").toString();
    }
}
