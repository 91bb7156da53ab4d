/*
 * Models a method handle pool entry: read takes a one-byte reference kind and a two-byte pool
 * index, and link checks the kind and resolves the index to the entry stored there. toString names
 * the kind through KINDS, so link must run before toString or getReference.
 */
package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;
import unnamed.ConstantPoolException;

/**
 * A method handle (tag 15): a reference kind from 1 (getField) to 9 (invokeInterface) and the
 * field or method reference it acts on.
 */
public final class CONSTANT_MethodHandle extends CONSTANT {
    /**
     * Indexed by reference kind, with slot 0 null because kinds start at 1; kind 6 gives
     * "invokeStatic".
     */
    private static final String[] KINDS = {null, "getField", "getStatic", "putField",
        "putStatic", "invokeVirtual", "invokeStatic", "invokeSpecial", "newInvokeSpecial",
        "invokeInterface"};

    private int referenceKind;

    private int referenceIndex;

    private CONSTANT reference;

    CONSTANT_MethodHandle(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        return 15;
    }

    void read(ClassFileReader reader) throws IOException {
        referenceKind = reader.readUnsignedByte();
        referenceIndex = reader.readUnsignedShort();
    }

    void link(CONSTANT[] pool) throws ConstantPoolException {
        if (referenceKind < 1 || referenceKind > 9) {
            throw new ConstantPoolException("Bad method handle kind " + referenceKind);
        }
        // Only the index is checked here; any entry type is accepted as the target.
        reference = entry(pool, referenceIndex);
    }

    public final int getReferenceKind() {
        return referenceKind;
    }

    public final CONSTANT getReference() {
        return reference;
    }

    /**
     * @return such as "REF_invokeStatic java/lang/Integer.valueOf(I)Ljava/lang/Integer;"
     */
    public final String toString() {
        return "REF_" + KINDS[referenceKind] + ' ' + reference.toString();
    }
}
