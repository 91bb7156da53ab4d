package ru.raldaro.jclazz.core.constants;

import unnamed.ClassFile;

/**
 * A reference to a method of a class (tag 10).
 */
public final class CONSTANT_Methodref extends CONSTANT_Ref {

    CONSTANT_Methodref(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        // Tag 10. Reading, linking and display all come from CONSTANT_Ref.
        return 10;
    }
}
