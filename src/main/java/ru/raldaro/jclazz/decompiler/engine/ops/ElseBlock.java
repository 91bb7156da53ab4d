/*
 * Prints the else part of an if: with newline policy bit 2 it starts on its own indented line. An
 * else holding only an if, or an if with its own ElseBlock, prints as "else if" at the same depth.
 */
package ru.raldaro.jclazz.decompiler.engine.ops;

import unnamed.Block;
import unnamed.DecompilerSettings;
import unnamed.Node;

/**
 * The else part of the IfBlock before it. An else part that is only another if statement prints
 * as "else if".
 */
public final class ElseBlock extends Block {

    public ElseBlock(Block parent) {
        super(parent);
    }

    protected final boolean isClause() {
        return true;
    }

    public String toSource() {
        StringBuffer buf = new StringBuffer();
        // Without bit 2 no indent is written, so the word follows on the line the IfBlock before
        // it ended.
        if ((DecompilerSettings.newlinePolicy & 2) != 0) {
            buf.append(indent);
        }
        buf.append("else");
        if (isElseIf()) {
            StringBuffer inner = new StringBuffer();
            for (int i = 0; i < count(); i++) {
                Node node = get(i);
                node.setIndent(indent);
                inner.append(node.toSource());
            }
            // Each child starts with the shared indent; cutting that prefix off joins the first
            // one to "else ", e.g. "    if (x)" becomes "else if (x)".
            return buf.append(' ').append(inner.toString().substring(indent.length())).toString();
        }
        return buf.append(super.toSource()).toString();
    }

    private boolean isElseIf() {
        return !DecompilerSettings.printLineNumbers && count() > 0 && get(0) instanceof IfBlock
            && (count() == 1 || count() == 2 && get(1) instanceof ElseBlock);
    }
}
