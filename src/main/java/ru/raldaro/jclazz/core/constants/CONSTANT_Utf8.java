package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;

/**
 * A string of the pool (tag 1), stored as modified UTF-8. Names, descriptors and string literals
 * refer to it.
 */
public final class CONSTANT_Utf8 extends CONSTANT {
    private String value;

    /**
     * Public, unlike the other entries' constructors, so Utf8 entries can be made outside this
     * package.
     */
    public CONSTANT_Utf8(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        return 1;
    }

    void read(ClassFileReader reader) throws IOException {
        // The u2 length and the modified UTF-8 bytes are exactly what readUTF expects.
        value = reader.readUTF();
    }

    /**
     * @return the string
     */
    public final String getValue() {
        return value;
    }

    /**
     * Sets the string.
     */
    public final void setValue(String value) {
        // The new text shows through every entry linked to this one, such as each NameAndType
        // naming it.
        this.value = value;
    }

    public final String toString() {
        return escape(value);
    }
}
