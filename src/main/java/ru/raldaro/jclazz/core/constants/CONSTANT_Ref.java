/*
 * Shared body of the field, method and interface method reference entries, which differ only in
 * their tag. read takes two two-byte indexes, and link resolves them to a Class and a NameAndType
 * entry, throwing if either index names another kind of entry.
 */
package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;
import unnamed.ConstantPoolException;

/**
 * A member reference: the class that declares the member and the member's name and descriptor.
 */
public abstract class CONSTANT_Ref extends CONSTANT {
    private int classIndex;

    private int nameAndTypeIndex;

    private CONSTANT_Class classInfo;

    private CONSTANT_NameAndType nameAndType;

    CONSTANT_Ref(int index, ClassFile classFile) {
        super(index, classFile);
    }

    final void read(ClassFileReader reader) throws IOException {
        classIndex = reader.readUnsignedShort();
        nameAndTypeIndex = reader.readUnsignedShort();
    }

    /**
     * Both read and link are final, so every reference entry keeps the same layout.
     */
    final void link(CONSTANT[] pool) throws ConstantPoolException {
        classInfo = classInfo(pool, classIndex);
        nameAndType = nameAndType(pool, nameAndTypeIndex);
    }

    public final CONSTANT_Class getClassInfo() {
        return classInfo;
    }

    public final CONSTANT_NameAndType getNameAndType() {
        return nameAndType;
    }

    /**
     * @return such as "java/io/PrintStream.println(Ljava/lang/String;)V"
     */
    public final String toString() {
        // Joins the class's internal name with the NameAndType text, so a field prints as
        // "a/B.count:I".
        return classInfo.getInternalName() + '.' + nameAndType.toString();
    }
}
