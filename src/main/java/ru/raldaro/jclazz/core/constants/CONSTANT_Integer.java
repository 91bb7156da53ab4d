package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;

/**
 * An int constant (tag 3); also holds boolean, byte, char and short constant values.
 */
public final class CONSTANT_Integer extends CONSTANT {
    private int value;

    CONSTANT_Integer(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        return 3;
    }

    void read(ClassFileReader reader) throws IOException {
        // Reads four signed bytes, so values from -2^31 to 2^31-1 fit without widening.
        value = reader.readInt();
    }

    public final int getValue() {
        return value;
    }

    public final String toString() {
        // Printed without a suffix, unlike long, float and double entries.
        return String.valueOf(value);
    }
}
