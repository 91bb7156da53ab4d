package ru.raldaro.jclazz.decompiler.engine;

import unnamed.Node;

/**
 * Decompiles one method.
 */
public final class MethodDecompiler {
    private int labels;

    public final String codeComment(Node node, String indent) {
        return "";
    }

    public final String newLabel() {
        return "label" + (++labels);
    }

    public final String condition(Expr e) {
        return "true";
    }

    public final String expression(Expr e) {
        return "0";
    }

    public final String returned(Expr e) {
        return "0";
    }

    public final String inline(Node n) {
        return "";
    }

    public final String typeName(String internalName) {
        return internalName.replace('/', '.');
    }
}
