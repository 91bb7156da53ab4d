package ru.raldaro.jclazz.core.constants;

import unnamed.ClassFile;

/**
 * A reference to a method of an interface (tag 11).
 */
public final class CONSTANT_InterfaceMethodref extends CONSTANT_Ref {

    CONSTANT_InterfaceMethodref(int index, ClassFile classFile) {
        super(index, classFile);
    }

    /**
     * Tag 11. Reading, linking and display all come from CONSTANT_Ref.
     */
    public final int getTag() {
        return 11;
    }
}
