/*
 * Builds a class's constant pool in two passes: read creates one entry per tag and lets that entry
 * read its own body, then link resolves the indexes each entry holds. link has to wait until read
 * has filled the whole pool, because an entry may name a higher index, such as a Class at #2
 * naming a Utf8 at #9.
 */
package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;
import unnamed.ConstantPoolException;

/**
 * Reads the constant pool and links its entries to each other.
 */
public final class ConstantPoolItemLoader {

    private ConstantPoolItemLoader() {
    }

    /**
     * Reads the pool count and the entries. Slot 0 and the slot after each long or double stay
     * null.
     *
     * @return the pool, indexed as the class file indexes it
     */
    public static CONSTANT[] read(ClassFileReader reader, ClassFile classFile)
            throws IOException, ConstantPoolException {
        // The u2 count is one more than the highest index, so a count of 1 gives a pool holding
        // only the unused slot 0.
        CONSTANT[] pool = new CONSTANT[reader.readUnsignedShort()];
        for (int i = 1; i < pool.length; i++) {
            int tag = reader.readUnsignedByte();
            CONSTANT c;
            switch (tag) {
                case 1: c = new CONSTANT_Utf8(i, classFile); break;
                case 3: c = new CONSTANT_Integer(i, classFile); break;
                case 4: c = new CONSTANT_Float(i, classFile); break;
                case 5: c = new CONSTANT_Long(i, classFile); break;
                case 6: c = new CONSTANT_Double(i, classFile); break;
                case 7: c = new CONSTANT_Class(i, classFile); break;
                case 8: c = new CONSTANT_String(i, classFile); break;
                case 9: c = new CONSTANT_Fieldref(i, classFile); break;
                case 10: c = new CONSTANT_Methodref(i, classFile); break;
                case 11: c = new CONSTANT_InterfaceMethodref(i, classFile); break;
                case 12: c = new CONSTANT_NameAndType(i, classFile); break;
                case 15: c = new CONSTANT_MethodHandle(i, classFile); break;
                case 16: c = new CONSTANT_MethodType(i, classFile); break;
                case 17: c = new CONSTANT_Dynamic(i, classFile); break;
                case 18: c = new CONSTANT_InvokeDynamic(i, classFile); break;
                case 19: c = new CONSTANT_Module(i, classFile); break;
                case 20: c = new CONSTANT_Package(i, classFile); break;
                // Tags 0, 2, 13, 14 and those above 20 end the read here, since the length of
                // their body is unknown.
                default:
                    throw new ConstantPoolException("Unknown constant tag " + tag + " at #" + i);
            }
            // A body that fails to read throws before the entry is stored.
            c.read(reader);
            pool[i] = c;
            // A long or double fills two slots: a Long at #3 leaves #4 null, and the next tag is
            // read into #5.
            if (tag == 5 || tag == 6) {
                i++;
            }
        }
        return pool;
    }

    /**
     * Links every entry's indexes to the entries they name.
     */
    public static void link(CONSTANT[] pool) throws ConstantPoolException {
        // Slots left null by read are skipped, and the first entry with a bad index stops the loop
        // with its exception.
        for (int i = 1; i < pool.length; i++) {
            if (pool[i] != null) {
                pool[i].link(pool);
            }
        }
    }
}
