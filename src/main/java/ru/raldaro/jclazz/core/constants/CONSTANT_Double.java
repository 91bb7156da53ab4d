package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;

/**
 * A double constant (tag 6). It takes two pool slots; the second one stays empty.
 */
public final class CONSTANT_Double extends CONSTANT {
    private double value;

    CONSTANT_Double(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        return 6;
    }

    /**
     * Reads eight bytes. The loader then skips the next index, because this entry fills two slots.
     */
    void read(ClassFileReader reader) throws IOException {
        value = reader.readDouble();
    }

    public final double getValue() {
        return value;
    }

    public final String toString() {
        // The d suffix marks the type in the dump, such as 1.5d.
        return Double.toString(value) + 'd';
    }
}
