package ru.raldaro.jclazz.decompiler.engine.ops;

import ru.raldaro.jclazz.decompiler.engine.Expr;
import ru.raldaro.jclazz.decompiler.engine.LocalVar;
import unnamed.Node;

/**
 * An expression statement (assignment, increment, call, object creation), or the declaration of a
 * local variable, with its first value when the statement stores one.
 */
public final class ExprView extends Node {

    /**
     * Null for a declaration without a value.
     */
    private Expr expr;

    private LocalVar declared;

    public ExprView(Expr expr) {
        this.expr = expr;
    }

    /**
     * @return the expression; null for a declaration without a value
     */
    public final Expr getExpr() {
        return expr;
    }

    /**
     * @return the variable the statement declares, or null
     */
    public final LocalVar getDeclared() {
        return declared;
    }

    /**
     * Makes the statement declare var.
     */
    public final void declare(LocalVar var) {
        // Only one variable is kept; a later call replaces the earlier one.
        declared = var;
    }

    public String toSource() {
        // The method formats the statement, including any declaration, and only the indent and
        // ";\n" are added here.
        return indent + method().statement(this) + ";\n";
    }
}
