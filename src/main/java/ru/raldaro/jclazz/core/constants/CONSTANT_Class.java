package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;
import unnamed.ConstantPoolException;

/**
 * A class or interface (tag 7) by its internal name, such as "java/lang/String"; array classes
 * carry a descriptor instead, such as "[I".
 */
public final class CONSTANT_Class extends CONSTANT {
    /**
     * This stays a number until link runs, because the Utf8 entry it names may come later in the
     * pool.
     */
    private int nameIndex;

    private CONSTANT_Utf8 name;

    CONSTANT_Class(int index, ClassFile classFile) {
        super(index, classFile);
    }

    public final int getTag() {
        return 7;
    }

    void read(ClassFileReader reader) throws IOException {
        nameIndex = reader.readUnsignedShort();
    }

    void link(CONSTANT[] pool) throws ConstantPoolException {
        name = utf8(pool, nameIndex);
    }

    /**
     * @return the internal name, such as "java/lang/String"
     */
    public final String getInternalName() {
        // This works only after link has set name.
        return name.getValue();
    }

    /**
     * @return the dotted name, such as "a.b.Outer$Inner"
     */
    public final String getFullyQualifiedName() {
        return getInternalName().replace('/', '.');
    }

    /**
     * @return the name after the package, such as "Outer$Inner"
     */
    public final String getSimpleName() {
        // With no dot, lastIndexOf returns -1 and the whole name is kept, so an array descriptor
        // such as "[I" comes back unchanged.
        String name = getFullyQualifiedName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * @return the dotted package name, or null for the default package
     */
    public final String getPackageName() {
        String name = getFullyQualifiedName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(0, dot);
    }

    public final String toString() {
        return getInternalName();
    }
}
