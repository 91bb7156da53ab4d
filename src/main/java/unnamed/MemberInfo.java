package unnamed;

import java.io.IOException;

import ru.raldaro.jclazz.core.constants.CONSTANT;
import ru.raldaro.jclazz.core.constants.CONSTANT_Utf8;

/**
 * What fields and methods share: access flags, a name, a descriptor and attributes.
 */
public abstract class MemberInfo {
    private int accessFlags;

    private CONSTANT_Utf8 name;

    private AttributeInfo[] attributes;

    /**
     * Reads the member, then lets the subclass parse the descriptor and pick its attributes.
     */
    public final void read(ClassFileReader reader, ClassFile classFile)
            throws IOException, ConstantPoolException {
        // The reads follow the class-file member layout: flags, name index, descriptor index,
        // attribute count, then the attributes. Each is an unsigned 16-bit value, so an index is
        // never negative.
        accessFlags = reader.readUnsignedShort();
        name = utf8(classFile, reader.readUnsignedShort());
        String descriptor = utf8(classFile, reader.readUnsignedShort()).getValue();
        attributes = new AttributeInfo[reader.readUnsignedShort()];
        for (int i = 0; i < attributes.length; i++) {
            // The member is passed to the attribute reader before its descriptor is set.
            attributes[i] = AttributeReader.readAttribute(reader, classFile, this);
        }
        // This runs only after every attribute is read. A descriptor error is therefore thrown
        // with the whole member already consumed from the stream.
        setDescriptor(descriptor);
    }

    /** Parses the descriptor; the attributes are read when it is called. */
    abstract void setDescriptor(String descriptor) throws ConstantPoolException;

    static CONSTANT_Utf8 utf8(ClassFile classFile, int index) throws ConstantPoolException {
        // An index at or past the pool count gives null. Out-of-range and wrong-type entries then
        // throw the same exception.
        CONSTANT c = index < classFile.getConstantCount() ? classFile.getConstant(index) : null;
        if (!(c instanceof CONSTANT_Utf8)) {
            throw new ConstantPoolException("Constant #" + index + " is not Utf8");
        }
        return (CONSTANT_Utf8)c;
    }

    public final int getAccessFlags() {
        return accessFlags;
    }

    public final String getName() {
        return name.getValue();
    }

    public final int getNameIndex() {
        return name.getIndex();
    }

    /**
     * Renames the member to the given Utf8 entry of its class's pool.
     */
    public final void setName(CONSTANT_Utf8 name) {
        this.name = name;
    }

    public final AttributeInfo[] getAttributes() {
        return attributes;
    }

    /**
     * @return whether the compiler made the member up: its flag, or the Synthetic attribute that
     *         class files before version 49 mark it with instead
     */
    public final boolean isSynthetic() {
        if ((accessFlags & 0x1000) != 0) {
            return true;
        }
        // If this is called before read, attributes is still null and this throws
        // NullPointerException.
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] instanceof FlagAttribute) {
                return true;
            }
        }
        return false;
    }
}
