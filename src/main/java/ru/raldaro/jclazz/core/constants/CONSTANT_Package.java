/*
 * Holds a package pool entry: read keeps the two-byte index of its name, and link replaces it with
 * the Utf8 entry there. getName and toString both return that entry's text, so they work only
 * after link has succeeded.
 */
package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;
import unnamed.ConstantPoolException;

/**
 * A package (tag 20) by its name; only module-info classes hold it.
 */
public final class CONSTANT_Package extends CONSTANT {
    private int nameIndex;

    private CONSTANT_Utf8 name;

    CONSTANT_Package(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        return 20;
    }

    void read(ClassFileReader reader) throws IOException {
        nameIndex = reader.readUnsignedShort();
    }

    void link(CONSTANT[] pool) throws ConstantPoolException {
        name = utf8(pool, nameIndex);
    }

    public final String getName() {
        return name.getValue();
    }

    public final String toString() {
        return name.getValue();
    }
}
