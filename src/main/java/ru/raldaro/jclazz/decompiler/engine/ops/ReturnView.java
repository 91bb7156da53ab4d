package ru.raldaro.jclazz.decompiler.engine.ops;

import ru.raldaro.jclazz.decompiler.engine.Expr;
import unnamed.Node;

/**
 * A statement that ends its path: return (with or without a value) or throw. GoToView, the jump
 * kind, extends it.
 */
public class ReturnView extends Node {

    /**
     * Picks the keyword: throw when true, return when false.
     */
    private final boolean isThrow;

    private Expr value;

    public ReturnView(boolean isThrow, Expr value) {
        this.isThrow = isThrow;
        this.value = value;
    }

    public final boolean isThrow() {
        return isThrow;
    }

    /**
     * @return the returned or thrown value; null for a plain return and for jumps
     */
    public final Expr getValue() {
        return value;
    }

    public final void setValue(Expr value) {
        this.value = value;
    }

    public String toSource() {
        StringBuffer buf = new StringBuffer(indent).append(isThrow ? "throw" : "return");
        // A null value prints the keyword alone.
        if (value != null) {
            buf.append(' ').append(method().returned(value));
        }
        return buf.append(";\n").toString();
    }
}
