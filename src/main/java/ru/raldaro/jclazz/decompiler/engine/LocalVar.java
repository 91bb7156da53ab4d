package ru.raldaro.jclazz.decompiler.engine;

import unnamed.ItemList;

/**
 * A local variable of a method: one web of stores and loads of a slot. Its name comes from the
 * LocalVariableTable or is made up; its type from the table, the descriptor (parameters), or the
 * values stored into it and the places it is used.
 */
public final class LocalVar {
    /**
     * -1 for a catch variable made by newVar, which has no slot.
     */
    final int slot;

    String name;

    /** Type descriptor; null until known. */
    String type;

    /** 'I', 'J', 'F', 'D' or 'A': the kind of instructions that store and load it. */
    final char kind;

    boolean isThis;

    boolean isParam;

    /** Whether the name comes from the LocalVariableTable. */
    boolean named;

    /** Whether the type is known (table, descriptor or caught class) rather than inferred. */
    boolean typed;

    /** Types of the values stored into it and of the contexts it is read in, for inference. */
    final ItemList stored = new ItemList(2);
    final ItemList used = new ItemList(2);

    LocalVar(int slot, char kind) {
        this.slot = slot;
        this.kind = kind;
    }

    public final String getName() {
        return name;
    }
}
