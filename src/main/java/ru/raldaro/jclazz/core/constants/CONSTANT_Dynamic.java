package ru.raldaro.jclazz.core.constants;

import java.io.IOException;

import unnamed.ClassFile;
import unnamed.ClassFileReader;
import unnamed.ConstantPoolException;

/**
 * A constant computed (tag 17) by a bootstrap method, given by its index in the BootstrapMethods attribute, and
 * a name and descriptor.
 */
public class CONSTANT_Dynamic extends CONSTANT {
    /**
     * This is an index into the BootstrapMethods attribute, not into the pool, so link leaves it
     * as a number.
     */
    private int bootstrapMethodIndex;

    private int nameAndTypeIndex;

    private CONSTANT_NameAndType nameAndType;

    CONSTANT_Dynamic(int index, ClassFile classFile) {
        super(index, classFile);
    }

    /**
     * This is not final, because CONSTANT_InvokeDynamic overrides only the tag and shares this
     * read, link and display.
     */
    public int getTag() {
        return 17;
    }

    void read(ClassFileReader reader) throws IOException {
        bootstrapMethodIndex = reader.readUnsignedShort();
        nameAndTypeIndex = reader.readUnsignedShort();
    }

    /**
     * Only the name and type is resolved. A bad index fails the whole link.
     */
    void link(CONSTANT[] pool) throws ConstantPoolException {
        nameAndType = nameAndType(pool, nameAndTypeIndex);
    }

    public final int getBootstrapMethodIndex() {
        return bootstrapMethodIndex;
    }

    public final CONSTANT_NameAndType getNameAndType() {
        return nameAndType;
    }

    /**
     * @return such as "bootstrap 0 run()Ljava/lang/Runnable;"
     */
    public final String toString() {
        return "bootstrap " + bootstrapMethodIndex + ' ' + nameAndType.toString();
    }
}
