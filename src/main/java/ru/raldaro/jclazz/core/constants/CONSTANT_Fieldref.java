package ru.raldaro.jclazz.core.constants;

import unnamed.ClassFile;

/**
 * A reference to a field of a class (tag 9).
 */
public final class CONSTANT_Fieldref extends CONSTANT_Ref {

    CONSTANT_Fieldref(int index, ClassFile classFile) {
        super(index, classFile);
    }

    /**
     * Tag 9. Reading, linking and display all come from CONSTANT_Ref.
     */
    public final int getTag() {
        return 9;
    }
}
