/*
 * Prints a synchronized statement: the indented header with the lock expression as the enclosing
 * method renders it, then the body as Block prints it.
 */
package ru.raldaro.jclazz.decompiler.engine.ops;

import ru.raldaro.jclazz.decompiler.engine.Expr;
import unnamed.Block;

/**
 * A synchronized statement.
 */
public final class SyncBlock extends Block {

    private final Expr lock;

    public SyncBlock(Block parent, Expr lock) {
        super(parent);
        this.lock = lock;
    }

    public final Expr getLock() {
        return lock;
    }

    public String toSource() {
        return indent + "synchronized (" + method().expression(lock) + ")" + super.toSource();
    }
}
