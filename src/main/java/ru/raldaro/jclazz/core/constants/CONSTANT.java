package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;
import unnamed.ConstantPoolException;

/**
 * An entry of the constant pool. The loader reads each entry's body after its tag, then links the
 * indexes it holds to the entries they name.
 */
public abstract class CONSTANT {
    /** The class whose pool holds the entry. */
    protected final ClassFile classFile;

    private final int index;

    protected CONSTANT(int index, ClassFile classFile) {
        this.index = index;
        this.classFile = classFile;
    }

    /**
     * @return the entry's index in the pool
     */
    public final int getIndex() {
        return index;
    }

    /**
     * @return the tag byte of the entry, such as 1 for Utf8
     */
    public abstract int getTag();

    /**
     * @return the value in a readable form, as the dump and the disassembly show it
     */
    public abstract String toString();

    /** Reads the body that follows the tag. */
    abstract void read(ClassFileReader reader) throws IOException;

    /** Replaces the indexes read by the entries they name; entries without indexes keep this. */
    void link(CONSTANT[] pool) throws ConstantPoolException {
    }

    /**
     * @return the entry at index, which must exist
     */
    static CONSTANT entry(CONSTANT[] pool, int index) throws ConstantPoolException {
        // Index 0 and the slot after a long or double hold null, so naming them fails here just as
        // an index past the end does.
        if (index <= 0 || index >= pool.length || pool[index] == null) {
            throw new ConstantPoolException("Bad constant pool index " + index);
        }
        return pool[index];
    }

    /**
     * This and the next two helpers check the entry's kind as well as its index, so a malformed
     * pool fails during link rather than at a later cast.
     */
    static CONSTANT_Utf8 utf8(CONSTANT[] pool, int index) throws ConstantPoolException {
        CONSTANT c = entry(pool, index);
        if (!(c instanceof CONSTANT_Utf8)) {
            throw new ConstantPoolException("Constant #" + index + " is not Utf8");
        }
        return (CONSTANT_Utf8)c;
    }

    static CONSTANT_Class classInfo(CONSTANT[] pool, int index) throws ConstantPoolException {
        CONSTANT c = entry(pool, index);
        if (!(c instanceof CONSTANT_Class)) {
            throw new ConstantPoolException("Constant #" + index + " is not a Class");
        }
        return (CONSTANT_Class)c;
    }

    static CONSTANT_NameAndType nameAndType(CONSTANT[] pool, int index)
            throws ConstantPoolException {
        CONSTANT c = entry(pool, index);
        if (!(c instanceof CONSTANT_NameAndType)) {
            throw new ConstantPoolException("Constant #" + index + " is not a NameAndType");
        }
        return (CONSTANT_NameAndType)c;
    }

    /**
     * Writes control characters, quotes and backslashes as escapes, so a value fits on one line.
     */
    static String escape(String value) {
        // Eight spare chars leave room for a few escapes before the buffer has to grow.
        StringBuffer buf = new StringBuffer(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\n': buf.append("\\n"); break;
                case '\r': buf.append("\\r"); break;
                case '\t': buf.append("\\t"); break;
                case '"': buf.append("\\\""); break;
                case '\\': buf.append("\\\\"); break;
                default:
                    if (ch < 0x20 || ch == 0x7f) {
                        String hex = Integer.toHexString(ch);
                        buf.append("\\u00").append(hex.length() < 2 ? "0" : "").append(hex);
                    } else {
                        buf.append(ch);
                    }
            }
        }
        return buf.toString();
    }
}
