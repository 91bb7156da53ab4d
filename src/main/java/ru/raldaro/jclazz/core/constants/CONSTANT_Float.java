/*
 * Holds a float pool entry (tag 4): read takes the four-byte value from the reader, and toString
 * adds an 'f' suffix, so 1.5 shows as "1.5f". It names no other entry, so the inherited empty link
 * leaves it as read.
 */
package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;

/**
 * A float constant (tag 4), stored as IEEE 754 bits.
 */
public final class CONSTANT_Float extends CONSTANT {
    private float value;

    CONSTANT_Float(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        return 4;
    }

    void read(ClassFileReader reader) throws IOException {
        value = reader.readFloat();
    }

    public final float getValue() {
        return value;
    }

    public final String toString() {
        return Float.toString(value) + 'f';
    }
}
