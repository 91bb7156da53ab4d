/*
 * Holds a string literal pool entry: read keeps the two-byte index of its text, and link replaces
 * it with the Utf8 entry there. getString returns the raw text, while toString quotes and escapes
 * it, so a line break becomes \n.
 */
package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;
import unnamed.ConstantPoolException;

/**
 * A string literal (tag 8); its text is a Utf8 entry.
 */
public final class CONSTANT_String extends CONSTANT {
    private int stringIndex;

    private CONSTANT_Utf8 string;

    CONSTANT_String(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        return 8;
    }

    void read(ClassFileReader reader) throws IOException {
        stringIndex = reader.readUnsignedShort();
    }

    void link(CONSTANT[] pool) throws ConstantPoolException {
        string = utf8(pool, stringIndex);
    }

    public final String getString() {
        return string.getValue();
    }

    /**
     * @return the text in double quotes, escaped
     */
    public final String toString() {
        return '"' + escape(string.getValue()) + '"';
    }
}
