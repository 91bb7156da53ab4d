package ru.raldaro.jclazz.decompiler.engine;

/**
 * An expression of decompiled code.
 */
public final class Expr {
}
