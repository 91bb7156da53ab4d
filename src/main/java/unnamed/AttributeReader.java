/*
 * Reads one attribute: the name index, a four-byte length, then the body. Synthetic and Deprecated
 * are read and discarded. Seven attributes are parsed, but only in the context the format places
 * them in. Every other body is read raw and wrapped as an IgnoredAttribute if KNOWN lists its
 * name, else as an OpaqueAttribute. Code goes through readCode, which calls readAttribute again
 * with the new CodeAttribute as context, so LineNumberTable and LocalVariableTable are parsed only
 * there. Each parsed branch counts the bytes it consumed, and any mismatch with the stated length
 * throws ConstantPoolException.
 */
package unnamed;

import java.io.IOException;

import ru.raldaro.jclazz.core.constants.CONSTANT;
import ru.raldaro.jclazz.core.constants.CONSTANT_Class;

/**
 * Reads one attribute. The attributes the model needs are parsed where the format places them;
 * every other one keeps its body as raw bytes. A parsed body must fill the stated length exactly.
 */
public final class AttributeReader {

    /** Attributes the format defines that the model keeps raw. */
    private static final String KNOWN = " StackMapTable StackMap EnclosingMethod Signature"
        + " SourceDebugExtension LocalVariableTypeTable RuntimeVisibleAnnotations"
        + " RuntimeInvisibleAnnotations RuntimeVisibleParameterAnnotations"
        + " RuntimeInvisibleParameterAnnotations RuntimeVisibleTypeAnnotations"
        + " RuntimeInvisibleTypeAnnotations AnnotationDefault BootstrapMethods MethodParameters"
        + " Module ModulePackages ModuleMainClass NestHost NestMembers Record PermittedSubclasses"
        + " ConstantValue Code Exceptions InnerClasses Synthetic SourceFile LineNumberTable"
        + " LocalVariableTable Deprecated ";

    /**
     * Only static methods; never instantiated.
     */
    private AttributeReader() {
    }

    /**
     * @param context null for a class attribute, else the FieldInfo, MethodInfo or CodeAttribute
     *                that owns the attribute
     */
    public static AttributeInfo readAttribute(ClassFileReader reader, ClassFile classFile,
                                              Object context)
            throws IOException, ConstantPoolException {
        String name = MemberInfo.utf8(classFile, reader.readUnsignedShort()).getValue();
        long fullLength = reader.readUnsignedInt();
        // Array sizes are ints, so a length such as 0x80000000 is rejected before the cast below.
        if (fullLength < 0 || fullLength > Integer.MAX_VALUE) {
            throw new ConstantPoolException("Bad length of " + name + " attribute");
        }
        int length = (int)fullLength;
        AttributeInfo attribute;
        int read;
        // The body is consumed whatever length it states, so the stream stays aligned for the next
        // attribute; these two skip the length check.
        if (name.equals("Synthetic") || name.equals("Deprecated")) {
            reader.readBytes(new byte[length]);
            return name.equals("Synthetic")
                ? (AttributeInfo)new FlagAttribute(length) : new InertAttribute(length);
        } else if (name.equals("ConstantValue") && context instanceof FieldInfo) {
            attribute = new ConstantValueAttribute(constant(classFile, reader.readUnsignedShort()));
            read = 2;
        } else if (name.equals("Code") && context instanceof MethodInfo) {
            attribute = readCode(reader, classFile, length);
            // readCode checks the Code length itself, so the common check below always passes
            // here.
            read = length;
        } else if (name.equals("Exceptions") && context instanceof MethodInfo) {
            CONSTANT_Class[] exceptions = new CONSTANT_Class[reader.readUnsignedShort()];
            for (int i = 0; i < exceptions.length; i++) {
                exceptions[i] = classInfo(classFile, reader.readUnsignedShort());
            }
            attribute = new ExceptionsAttribute(exceptions);
            // Count u2 plus one u2 per class: three exceptions give 2 + 6 = 8.
            read = 2 + 2 * exceptions.length;
        } else if (name.equals("SourceFile") && context == null) {
            attribute = new SourceFileAttribute(
                MemberInfo.utf8(classFile, reader.readUnsignedShort()).getValue());
            read = 2;
        } else if (name.equals("InnerClasses") && context == null) {
            InnerClassEntry[] entries = new InnerClassEntry[reader.readUnsignedShort()];
            for (int i = 0; i < entries.length; i++) {
                CONSTANT_Class inner = classInfo(classFile, reader.readUnsignedShort());
                int outer = reader.readUnsignedShort();
                int innerName = reader.readUnsignedShort();
                // Java evaluates arguments left to right, so the access-flags u2 is read after the
                // name index, as the format orders them; index 0 for outer class or inner name
                // means absent and becomes null.
                entries[i] = new InnerClassEntry(inner,
                    outer == 0 ? null : classInfo(classFile, outer),
                    innerName == 0 ? null : MemberInfo.utf8(classFile, innerName).getValue(),
                    reader.readUnsignedShort());
            }
            attribute = new InnerClassesAttribute(entries);
            // Each entry is four u2 values, 8 bytes: two entries give 2 + 16 = 18.
            read = 2 + 8 * entries.length;
        } else if (name.equals("LineNumberTable") && context instanceof CodeAttribute) {
            int[] startPc = new int[reader.readUnsignedShort()];
            int[] lineNumber = new int[startPc.length];
            for (int i = 0; i < startPc.length; i++) {
                startPc[i] = reader.readUnsignedShort();
                lineNumber[i] = reader.readUnsignedShort();
            }
            attribute = new LineNumberTableAttribute(startPc, lineNumber);
            // Two entries give 2 + 8 = 10.
            read = 2 + 4 * startPc.length;
        } else if (name.equals("LocalVariableTable") && context instanceof CodeAttribute) {
            int count = reader.readUnsignedShort();
            int[] startPc = new int[count];
            int[] range = new int[count];
            int[] slot = new int[count];
            String[] names = new String[count];
            String[] descriptors = new String[count];
            for (int i = 0; i < count; i++) {
                // Field order follows the format: start_pc, length, name, descriptor, then slot
                // index.
                startPc[i] = reader.readUnsignedShort();
                range[i] = reader.readUnsignedShort();
                names[i] = MemberInfo.utf8(classFile, reader.readUnsignedShort()).getValue();
                descriptors[i] = MemberInfo.utf8(classFile, reader.readUnsignedShort()).getValue();
                slot[i] = reader.readUnsignedShort();
            }
            attribute = new LocalVariableTableAttribute(startPc, range, slot, names, descriptors);
            read = 2 + 10 * count;
        } else {
            byte[] bytes = new byte[length];
            reader.readBytes(bytes);
            // Padding the name with spaces matches whole words only, so "StackMap" does not match
            // inside " StackMapTable "; KNOWN starts and ends with a space so its first and last
            // names match too.
            return KNOWN.indexOf(' ' + name + ' ') >= 0
                ? (AttributeInfo)new IgnoredAttribute(name, bytes) : new OpaqueAttribute(name, bytes);
        }
        // Catches a body that states more or fewer bytes than its parsed fields use.
        if (read != length) {
            throw new ConstantPoolException("Bad length of " + name + " attribute: " + length);
        }
        return attribute;
    }

    /**
     * Reads the body of a Code attribute and checks that its parts add up to length.
     */
    private static CodeAttribute readCode(ClassFileReader reader, ClassFile classFile, int length)
            throws IOException, ConstantPoolException {
        int maxStack = reader.readUnsignedShort();
        int maxLocals = reader.readUnsignedShort();
        long codeLength = reader.readUnsignedInt();
        // An empty code array, or one longer than the whole attribute, is rejected before
        // allocating it.
        if (codeLength <= 0 || codeLength > length) {
            throw new ConstantPoolException("Bad code length: " + codeLength);
        }
        byte[] code = new byte[(int)codeLength];
        reader.readBytes(code);
        ExceptionHandler[] handlers = new ExceptionHandler[reader.readUnsignedShort()];
        for (int i = 0; i < handlers.length; i++) {
            handlers[i] = new ExceptionHandler();
            handlers[i].startPc = reader.readUnsignedShort();
            handlers[i].endPc = reader.readUnsignedShort();
            handlers[i].handlerPc = reader.readUnsignedShort();
            int catchType = reader.readUnsignedShort();
            handlers[i].catchType = catchType == 0 ? null : classInfo(classFile, catchType);
        }
        // Built before its own attributes are read so it can be the context that lets
        // LineNumberTable and LocalVariableTable be parsed; setAttributes completes it afterwards.
        CodeAttribute codeAttribute =
            new CodeAttribute(length, maxStack, maxLocals, code, handlers);
        AttributeInfo[] attributes = new AttributeInfo[reader.readUnsignedShort()];
        // 12 = max_stack 2 + max_locals 2 + code_length 4 + handler count 2 + attribute count 2;
        // each handler is 8. With 10 code bytes, one handler and one LineNumberTable of one entry
        // (6 + 6): 12 + 10 + 8 + 12 = 42.
        int read = 12 + code.length + 8 * handlers.length;
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = readAttribute(reader, classFile, codeAttribute);
            // Each nested attribute adds its 6-byte header plus its body length.
            read += 6 + attributes[i].getLength();
        }
        codeAttribute.setAttributes(attributes);
        if (read != length) {
            throw new ConstantPoolException("Bad length of Code attribute: " + length);
        }
        return codeAttribute;
    }

    private static CONSTANT constant(ClassFile classFile, int index)
            throws ConstantPoolException {
        // An index at or past the pool size, or a null slot, throws instead of returning null.
        CONSTANT c = index < classFile.getConstantCount() ? classFile.getConstant(index) : null;
        if (c == null) {
            throw new ConstantPoolException("Bad constant pool index " + index);
        }
        return c;
    }

    private static CONSTANT_Class classInfo(ClassFile classFile, int index)
            throws ConstantPoolException {
        CONSTANT c = constant(classFile, index);
        // Used where the format requires a Class constant, so a wrong kind fails at read time.
        if (!(c instanceof CONSTANT_Class)) {
            throw new ConstantPoolException("Constant #" + index + " is not a Class");
        }
        return (CONSTANT_Class)c;
    }
}
