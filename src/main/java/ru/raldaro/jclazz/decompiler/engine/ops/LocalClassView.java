package ru.raldaro.jclazz.decompiler.engine.ops;

import ru.raldaro.jclazz.decompiler.engine.ClassDecompiler;
import ru.raldaro.jclazz.decompiler.engine.Expr;
import unnamed.Node;

/**
 * The declaration of a local class, a statement of the method that declares it.
 */
public final class LocalClassView extends Node {

    private final ClassDecompiler local;

    /** A creation of the class in the method, which shows the values it captures. */
    private final Expr creation;

    public LocalClassView(ClassDecompiler local, Expr creation) {
        this.local = local;
        this.creation = creation;
    }

    public String toSource() {
        return local.declareIn(method(), creation, indent);
    }
}
