/*
 * Holds a method type pool entry: read keeps the two-byte index of its descriptor, and link swaps
 * it for the Utf8 entry at that index. Both getDescriptor and toString read that entry, so they
 * need link to have run first.
 */
package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;
import unnamed.ConstantPoolException;

/**
 * A method type (tag 16) by its descriptor.
 */
public final class CONSTANT_MethodType extends CONSTANT {
    private int descriptorIndex;

    private CONSTANT_Utf8 descriptor;

    CONSTANT_MethodType(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        return 16;
    }

    void read(ClassFileReader reader) throws IOException {
        descriptorIndex = reader.readUnsignedShort();
    }

    void link(CONSTANT[] pool) throws ConstantPoolException {
        descriptor = utf8(pool, descriptorIndex);
    }

    public final String getDescriptor() {
        return descriptor.getValue();
    }

    public final String toString() {
        return descriptor.getValue();
    }
}
