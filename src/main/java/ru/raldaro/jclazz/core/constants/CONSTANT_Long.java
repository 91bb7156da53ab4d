package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;

/**
 * A long constant (tag 5). It takes two pool slots; the second one stays empty.
 */
public final class CONSTANT_Long extends CONSTANT {
    private long value;

    CONSTANT_Long(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        return 5;
    }

    void read(ClassFileReader reader) throws IOException {
        // Reads eight bytes. The loader then skips the next index, because this entry fills two
        // slots.
        value = reader.readLong();
    }

    public final long getValue() {
        return value;
    }

    public final String toString() {
        // The L suffix marks the type in the dump, such as 42L.
        return Long.toString(value) + 'L';
    }
}
