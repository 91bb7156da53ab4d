/*
 * Holds a module pool entry: read keeps the two-byte index of its name, and link replaces it with
 * the Utf8 entry there. getName and toString both return that entry's text, so they work only
 * after link has succeeded.
 */
package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;
import unnamed.ConstantPoolException;

/**
 * A module (tag 19) by its name; only module-info classes hold it.
 */
public final class CONSTANT_Module extends CONSTANT {
    private int nameIndex;

    private CONSTANT_Utf8 name;

    CONSTANT_Module(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        return 19;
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
