package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;
import unnamed.ConstantPoolException;

/**
 * A member's name and descriptor (tag 12). The name can be pointed at another Utf8 entry, which
 * is how renamed members keep their references.
 */
public final class CONSTANT_NameAndType extends CONSTANT {
    private int nameIndex;

    private int descriptorIndex;

    private CONSTANT_Utf8 name;

    private CONSTANT_Utf8 descriptor;

    CONSTANT_NameAndType(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        return 12;
    }

    void read(ClassFileReader reader) throws IOException {
        nameIndex = reader.readUnsignedShort();
        descriptorIndex = reader.readUnsignedShort();
    }

    /**
     * Both indexes must name Utf8 entries, otherwise link fails.
     */
    void link(CONSTANT[] pool) throws ConstantPoolException {
        name = utf8(pool, nameIndex);
        descriptor = utf8(pool, descriptorIndex);
    }

    /**
     * @return the member name
     */
    public final String getName() {
        return name.getValue();
    }

    /**
     * @return the member descriptor, such as "I" or "(I)V"
     */
    public final String getDescriptor() {
        return descriptor.getValue();
    }

    /**
     * @return the index of the name's Utf8 entry
     */
    public final int getNameIndex() {
        return nameIndex;
    }

    /**
     * Points the name at the Utf8 entry at index of the class's pool.
     */
    public final void setNameIndex(int index) {
        // The lookup goes through classFile, since no pool array is at hand here. The cast throws
        // if the entry is not Utf8. The old Utf8 entry is left unchanged, so other entries that
        // name it keep the old name.
        name = (CONSTANT_Utf8)classFile.getConstant(index);
        nameIndex = index;
    }

    /**
     * @return the name then the descriptor, such as "println(Ljava/lang/String;)V" or "out:I"
     */
    public final String toString() {
        String d = getDescriptor();
        // Method descriptors start with "(", so they follow the name directly. Field descriptors
        // get a colon first.
        return d.startsWith("(") ? getName() + d : getName() + ':' + d;
    }
}
