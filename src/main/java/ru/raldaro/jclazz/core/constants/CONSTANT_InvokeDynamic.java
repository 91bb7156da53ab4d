package ru.raldaro.jclazz.core.constants;

import unnamed.ClassFile;

/**
 * A call site linked (tag 18) by a bootstrap method, given by its index in the BootstrapMethods
 * attribute, and a name and descriptor; it is read and shown as a dynamic constant is.
 */
public final class CONSTANT_InvokeDynamic extends CONSTANT_Dynamic {

    CONSTANT_InvokeDynamic(int index, ClassFile classFile) {
        super(index, classFile);
    }

    /**
     * Only the tag differs from CONSTANT_Dynamic, which reads the bootstrap index and the name and
     * type.
     */
    public final int getTag() {
        return 18;
    }
}
