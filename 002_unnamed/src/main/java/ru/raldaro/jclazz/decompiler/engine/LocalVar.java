package ru.raldaro.jclazz.decompiler.engine;

/**
 * A local variable of a method.
 */
public final class LocalVar {
    String name;

    public final String getName() {
        return name;
    }
}
