/*
 * Prints an if statement as "if (" + the condition as the enclosing method renders it + ")" + the
 * body. When the next sibling is an ElseBlock, it joins the else to its closing line.
 */
package ru.raldaro.jclazz.decompiler.engine.ops;

import ru.raldaro.jclazz.decompiler.engine.Expr;
import unnamed.Block;
import unnamed.DecompilerSettings;

/**
 * An if statement: its condition and then part; an ElseBlock beside it holds the else part.
 */
public final class IfBlock extends Block {

    private final Expr cond;

    public IfBlock(Block parent, Expr cond) {
        super(parent);
        this.cond = cond;
    }

    public final Expr getCond() {
        return cond;
    }

    public String toSource() {
        StringBuffer buf = new StringBuffer(indent).append("if (").append(method().condition(cond))
            .append(')').append(super.toSource());
        // The ElseBlock is found by position: it must be this block's next sibling in the same
        // parent.
        int index = parent.indexOf(this) + 1;
        if (index < parent.count() && parent.get(index) instanceof ElseBlock
                && (DecompilerSettings.newlinePolicy & 2) == 0) {
            // Only when newline policy bit 2 is off: the last character becomes a space, and the
            // ElseBlock, which then prints no indent, continues that line.
            buf.setCharAt(buf.length() - 1, ' ');
        }
        return buf.toString();
    }
}
