/*
 * Writes a textual dump of a loaded class through one Utf8Writer. print writes the header lines,
 * the constant pool, then each field and method through printMember, and last the class
 * attributes. Attributes go through printAttribute, which dispatches on the attribute's type and
 * sends Code attributes to printCode. printCode walks the bytecode one instruction at a time,
 * formats each one with instruction or appendSwitch, and then prints the exception table and its
 * own nested attributes. Each nesting level adds two spaces of indent. The static helpers decode
 * big-endian operands and render access flags through per-kind name tables.
 */
package ru.raldaro.jclazz.core.infoj;

import ru.raldaro.jclazz.core.constants.CONSTANT;
import ru.raldaro.jclazz.core.constants.CONSTANT_Class;
import unnamed.AttributeInfo;
import unnamed.ClassFile;
import unnamed.CodeAttribute;
import unnamed.ConstantValueAttribute;
import unnamed.ExceptionHandler;
import unnamed.ExceptionsAttribute;
import unnamed.FieldInfo;
import unnamed.FlagAttribute;
import unnamed.InertAttribute;
import unnamed.InnerClassEntry;
import unnamed.InnerClassesAttribute;
import unnamed.LineNumberTableAttribute;
import unnamed.LocalVariableTableAttribute;
import unnamed.MemberInfo;
import unnamed.MethodInfo;
import unnamed.Opcodes;
import unnamed.SourceFileAttribute;
import unnamed.Utf8Writer;

/**
 * Writes a class file as text: version, flags, names, the constant pool, every field and method
 * with its attributes and disassembled code, and the class attributes.
 */
public final class ClazzPrinter {
    /**
     * Indexed by tag byte; the nulls at 0, 2, 13 and 14 are tags the loader rejects, so every
     * stored entry finds a name.
     */
    private static final String[] TAGS = {null, "Utf8", null, "Integer", "Float", "Long",
        "Double", "Class", "String", "Fieldref", "Methodref", "InterfaceMethodref", "NameAndType",
        null, null, "MethodHandle", "MethodType", "Dynamic", "InvokeDynamic", "Module", "Package"};

    // The flag names by bit, from 0x0001 up.
    private static final String[] CLASS_FLAGS = {"public", null, null, null, "final", "super",
        null, null, null, "interface", "abstract", null, "synthetic", "annotation", "enum",
        "module"};

    /**
     * Same bit order as CLASS_FLAGS, but bits 1 to 3 mean private, protected and static, which
     * only nested classes carry.
     */
    private static final String[] INNER_CLASS_FLAGS = {"public", "private", "protected",
        "static", "final", null, null, null, null, "interface", "abstract", null, "synthetic",
        "annotation", "enum", null};

    /**
     * Bits 6 and 7 mean volatile and transient here but bridge and varargs for methods, so each
     * member kind needs its own table.
     */
    private static final String[] FIELD_FLAGS = {"public", "private", "protected", "static",
        "final", null, "volatile", "transient", null, null, null, null, "synthetic", null, "enum",
        null};

    private static final String[] METHOD_FLAGS = {"public", "private", "protected", "static",
        "final", "synchronized", "bridge", "varargs", "native", null, "abstract", "strict",
        "synthetic", null, null, null};

    /**
     * The newarray type codes 4 to 11 in order, so code 10 maps through index 6 to "int".
     */
    private static final String[] ARRAY_TYPES = {"boolean", "char", "float", "double", "byte",
        "short", "int", "long"};

    /**
     * All output goes through this writer; print flushes it at the end, and only close releases
     * it.
     */
    private final Utf8Writer out;


    // ---------------------------------------------------------------------------


    public ClazzPrinter(Utf8Writer out) {
        this.out = out;
    }

    public final void close() {
        out.close();
    }

    public final void print(ClassFile cf) {
        out.writeLine("Class file: " + cf.getName());
        out.writeLine("Version: " + cf.getVersion() + " (Java " + cf.getJavaVersion() + ")");
        out.writeLine("Access flags: " + flags(cf.getFileAccessFlags(), CLASS_FLAGS));
        out.writeLine("This class: " + reference(cf.getThisClass()));
        // A null superclass prints as "none" instead of going through reference, which would
        // dereference it.
        out.writeLine("Super class: "
            + (cf.getSuperClass() == null ? "none" : reference(cf.getSuperClass())));
        CONSTANT_Class[] interfaces = cf.getInterfaces();
        out.writeLine("Interfaces: " + interfaces.length);
        for (int i = 0; i < interfaces.length; i++) {
            out.writeLine("  " + reference(interfaces[i]));
        }
        if (cf.getSourceFileInfo() != null) {
            out.writeLine("Source file: " + cf.getSourceFileInfo().getSourceFile());
        }

        out.newLine();
        // Slot 0 is never used, so a count of 10 prints "9 slots"; the empty halves of longs and
        // doubles are counted but skipped below.
        out.writeLine("Constant pool: " + (cf.getConstantCount() - 1) + " slots");
        for (int i = 1; i < cf.getConstantCount(); i++) {
            CONSTANT c = cf.getConstant(i);
            if (c != null) {
                int tag = c.getTag();
                // Each entry supplies its own text, as in "#3 = Class java/lang/String".
                out.writeLine("  #" + i + " = " + TAGS[tag] + ' ' + c.toString());
            }
        }

        FieldInfo[] fields = cf.getFields();
        out.newLine();
        out.writeLine("Fields: " + fields.length);
        for (int i = 0; i < fields.length; i++) {
            // The member's descriptor entry gives the type string shown in the header line, such
            // as "I" or "(I)V".
            printMember(cf, fields[i], fields[i].getDescriptor().getDescriptor(), FIELD_FLAGS);
        }
        MethodInfo[] methods = cf.getMethods();
        out.newLine();
        out.writeLine("Methods: " + methods.length);
        for (int i = 0; i < methods.length; i++) {
            printMember(cf, methods[i], methods[i].getDescriptor().getDescriptor(), METHOD_FLAGS);
        }

        AttributeInfo[] attributes = cf.getAttributes();
        out.newLine();
        out.writeLine("Class attributes: " + attributes.length);
        for (int i = 0; i < attributes.length; i++) {
            // Class attributes sit at two spaces, member attributes at four, and attributes nested
            // in Code two deeper again.
            printAttribute(cf, attributes[i], "  ");
        }
        out.flush();
    }

    /**
     * Writes the name and descriptor, then the flags decoded with the table for this member kind,
     * then each attribute one level deeper.
     */
    private void printMember(ClassFile cf, MemberInfo member, String descriptor, String[] names) {
        out.newLine();
        out.writeLine("  " + member.getName() + " " + descriptor);
        out.writeLine("    Access flags: " + flags(member.getAccessFlags(), names));
        out.writeLine("    Name: #" + member.getNameIndex());
        AttributeInfo[] attributes = member.getAttributes();
        for (int i = 0; i < attributes.length; i++) {
            printAttribute(cf, attributes[i], "    ");
        }
    }

    /**
     * An attribute with no dedicated branch falls through to its own toString; flag and inert
     * attributes print only their name, since they carry no body to show.
     */
    private void printAttribute(ClassFile cf, AttributeInfo attribute, String indent) {
        if (attribute instanceof CodeAttribute) {
            printCode(cf, (CodeAttribute)attribute, indent);
        } else if (attribute instanceof ConstantValueAttribute) {
            CONSTANT value = ((ConstantValueAttribute)attribute).getValue();
            out.writeLine(indent + "ConstantValue: #" + value.getIndex() + ' ' + value.toString());
        } else if (attribute instanceof ExceptionsAttribute) {
            CONSTANT_Class[] exceptions = ((ExceptionsAttribute)attribute).getExceptions();
            out.writeLine(indent + "Exceptions: " + exceptions.length);
            for (int i = 0; i < exceptions.length; i++) {
                out.writeLine(indent + "  " + reference(exceptions[i]));
            }
        } else if (attribute instanceof SourceFileAttribute) {
            out.writeLine(indent + "SourceFile: "
                + ((SourceFileAttribute)attribute).getSourceFile());
        } else if (attribute instanceof InnerClassesAttribute) {
            InnerClassEntry[] entries = ((InnerClassesAttribute)attribute).getEntries();
            out.writeLine(indent + "InnerClasses: " + entries.length);
            for (int i = 0; i < entries.length; i++) {
                InnerClassEntry e = entries[i];
                out.writeLine(indent + "  " + e.getInnerClass().getInternalName()
                    + ", outer "
                    + (e.getOuterClass() == null ? "none" : e.getOuterClass().getInternalName())
                    + ", name " + (e.getInnerName() == null ? "none" : e.getInnerName())
                    + ", flags " + flags(e.getAccessFlags(), INNER_CLASS_FLAGS));
            }
        } else if (attribute instanceof LineNumberTableAttribute) {
            LineNumberTableAttribute lines = (LineNumberTableAttribute)attribute;
            // startPc and lineNumber are read as parallel arrays of the same length.
            out.writeLine(indent + "LineNumberTable: " + lines.startPc.length);
            for (int i = 0; i < lines.startPc.length; i++) {
                out.writeLine(indent + "  pc " + lines.startPc[i] + ": line "
                    + lines.lineNumber[i]);
            }
        } else if (attribute instanceof LocalVariableTableAttribute) {
            LocalVariableTableAttribute locals = (LocalVariableTableAttribute)attribute;
            out.writeLine(indent + "LocalVariableTable: " + locals.startPc.length);
            for (int i = 0; i < locals.startPc.length; i++) {
                // The end pc is start plus length, so a start of 4 and a length of 10 print as
                // "4..14".
                out.writeLine(indent + "  slot " + locals.slot[i] + ", pc " + locals.startPc[i]
                    + ".." + (locals.startPc[i] + locals.length[i]) + ": " + locals.names[i]
                    + ' ' + locals.descriptors[i]);
            }
        } else if (attribute instanceof FlagAttribute || attribute instanceof InertAttribute) {
            out.writeLine(indent + attribute.getName());
        } else {
            out.writeLine(indent + attribute.toString());
        }
    }

    private void printCode(ClassFile cf, CodeAttribute code, String indent) {
        byte[] bytes = code.getCode();
        out.writeLine(indent + "Code: max stack " + code.getMaxStack() + ", max locals "
            + code.getMaxLocals() + ", code length " + bytes.length);
        String lineIndent = indent + "          ";
        // pc moves forward by each instruction's own length, which Opcodes.length works out from
        // the bytes.
        for (int pc = 0; pc < bytes.length; ) {
            int length = Opcodes.length(bytes, pc);
            StringBuffer line = new StringBuffer(indent);
            String offset = String.valueOf(pc);
            // Right-aligns the offset in six columns, so pc 42 gets four spaces before "42: ".
            for (int i = offset.length(); i < 6; i++) {
                line.append(' ');
            }
            line.append(offset).append(": ");
            // A non-positive length would keep pc in place or move it back, and an overlong one
            // would read past the code, so the walk stops here; the exception table and attributes
            // still print.
            if (length <= 0 || pc + length > bytes.length) {
                out.writeLine(line.append(Opcodes.name(bytes[pc])).append(" <truncated>")
                    .toString());
                break;
            }
            char kind = Opcodes.kind(bytes[pc]);
            // Switches are printed here rather than through instruction, with a line break and a
            // deeper indent as the separator, so each case and the default land on their own line
            // under the mnemonic.
            if (kind == 't' || kind == 'k') {
                line.append(Opcodes.name(bytes[pc]));
                appendSwitch(line, bytes, pc, "\n" + lineIndent, "\n" + lineIndent, "");
            } else {
                line.append(instruction(cf, bytes, pc));
            }
            out.writeLine(line.toString());
            pc += length;
        }
        ExceptionHandler[] handlers = code.getExceptionTable();
        // A code attribute without handlers prints no exception table header.
        if (handlers.length > 0) {
            out.writeLine(indent + "  Exception table: " + handlers.length);
            for (int i = 0; i < handlers.length; i++) {
                ExceptionHandler h = handlers[i];
                // A null catch type marks a handler for every exception and prints as "any".
                out.writeLine(indent + "    pc " + h.startPc + ".." + h.endPc + " -> "
                    + h.handlerPc + ": "
                    + (h.catchType == null ? "any" : h.catchType.getInternalName()));
            }
        }
        AttributeInfo[] attributes = code.getAttributes();
        for (int i = 0; i < attributes.length; i++) {
            printAttribute(cf, attributes[i], indent + "  ");
        }
    }

    /**
     * Disassembles one instruction: the mnemonic and its operands, pool references with their
     * values, branch targets as absolute offsets and switch tables in braces.
     *
     * @return such as "invokevirtual #12 java/io/PrintStream.println(Ljava/lang/String;)V"
     */
    public static String instruction(ClassFile cf, byte[] code, int pc) {
        // Masked to 0..255 because Java bytes are signed.
        int opcode = code[pc] & 0xff;
        StringBuffer sb = new StringBuffer(Opcodes.name(opcode));
        // Operands that run past the end of the array are caught below instead of failing the
        // whole dump.
        try {
            switch (Opcodes.kind(opcode)) {
                // A signed byte operand prints as is, so 0xff shows as -1.
                case 'b':
                    sb.append(' ').append(code[pc + 1]);
                    break;
                case 's':
                    sb.append(' ').append(s2(code, pc + 1));
                    break;
                // An unsigned byte operand, so 0xff shows as 255.
                case 'l':
                    sb.append(' ').append(code[pc + 1] & 0xff);
                    break;
                // A one-byte pool index, as opposed to the two-byte index of 'C' and 'D'.
                case 'c':
                    appendConstant(sb, cf, code[pc + 1] & 0xff);
                    break;
                case 'C': case 'D':
                    appendConstant(sb, cf, u2(code, pc + 1));
                    break;
                // A two-byte pool index followed by an unsigned byte.
                case 'I':
                    appendConstant(sb, cf, u2(code, pc + 1));
                    sb.append(", ").append(code[pc + 3] & 0xff);
                    break;
                case 'm':
                    appendConstant(sb, cf, u2(code, pc + 1));
                    sb.append(", ").append(code[pc + 3] & 0xff);
                    break;
                // An unsigned byte then a signed byte, so the bytes 3 and 0xff print as "3, -1".
                case 'i':
                    sb.append(' ').append(code[pc + 1] & 0xff).append(", ").append(code[pc + 2]);
                    break;
                // Branch targets are absolute: at pc 20, an offset of -8 prints 12.
                case 'j':
                    sb.append(' ').append(pc + s2(code, pc + 1));
                    break;
                case 'J':
                    sb.append(' ').append(pc + Opcodes.s4(code, pc + 1));
                    break;
                // Codes outside 4..11 print as "type_" plus the number instead of indexing past
                // the table.
                case 'n': {
                    int type = code[pc + 1] & 0xff;
                    sb.append(' ').append(type >= 4 && type <= 11
                        ? ARRAY_TYPES[type - 4] : "type_" + type);
                    break;
                }
                case 't': case 'k':
                    appendSwitch(sb, code, pc, " {", ", ", "}");
                    break;
                // The wide prefix: the modified opcode's name, then a two-byte index; iinc (0x84)
                // also carries a signed two-byte increment at pc + 4.
                case 'w':
                    sb.append(' ').append(Opcodes.name(code[pc + 1])).append(' ')
                        .append(u2(code, pc + 2));
                    if ((code[pc + 1] & 0xff) == 0x84) {
                        sb.append(", ").append(s2(code, pc + 4));
                    }
                    break;
                default:
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Keeps whatever was appended before the read failed.
            sb.append(" <truncated>");
        }
        return sb.toString();
    }

    /**
     * Appends a switch's range or pair count, then each key with its absolute target and the
     * default target, between open and close and separated by separator.
     */
    private static void appendSwitch(StringBuffer sb, byte[] code, int pc, String open,
                                     String separator, String close) {
        // Operands start at the next multiple of 4 after the opcode byte: at pc 5 the table begins
        // at 8, after two padding bytes.
        int table = (pc + 4) & ~3;
        int deflt = pc + Opcodes.s4(code, table);
        // 0xaa is tableswitch, with low, high and one offset per key; anything else passed here is
        // read as lookupswitch.
        if ((code[pc] & 0xff) == 0xaa) {
            int low = Opcodes.s4(code, table + 4);
            int high = Opcodes.s4(code, table + 8);
            sb.append(' ').append(low).append("..").append(high).append(open);
            // A tableswitch holds high - low + 1 offsets, so a low of 1 and a high of 3 give three
            // cases, keyed 1 to 3.
            for (int i = 0; i <= high - low; i++) {
                sb.append(low + i).append(": ").append(pc + Opcodes.s4(code, table + 12 + 4 * i))
                    .append(separator);
            }
        } else {
            int pairs = Opcodes.s4(code, table + 4);
            sb.append(' ').append(pairs).append(open);
            // Each lookupswitch pair is 8 bytes, a key then its offset, and both are made absolute
            // by adding pc.
            for (int i = 0; i < pairs; i++) {
                sb.append(Opcodes.s4(code, table + 8 + 8 * i)).append(": ")
                    .append(pc + Opcodes.s4(code, table + 12 + 8 * i)).append(separator);
            }
        }
        sb.append("default: ").append(deflt).append(close);
    }

    private static void appendConstant(StringBuffer sb, ClassFile cf, int index) {
        sb.append(" #").append(index).append(' ');
        // An index outside 1..count-1, or one that lands on the empty half of a long or double,
        // shows "<invalid>" instead of throwing.
        CONSTANT c = index > 0 && index < cf.getConstantCount() ? cf.getConstant(index) : null;
        sb.append(c == null ? "<invalid>" : c.toString());
    }

    private static String reference(CONSTANT c) {
        // Prints the pool index before the value, as in "#7 java/lang/String".
        return "#" + c.getIndex() + ' ' + c.toString();
    }

    private static int u2(byte[] code, int offset) {
        // A big-endian unsigned 16-bit read, so the bytes 0x01 and 0x02 give 258.
        return ((code[offset] & 0xff) << 8) | (code[offset + 1] & 0xff);
    }

    private static int s2(byte[] code, int offset) {
        // The cast sign-extends, so 0xfff8 becomes -8.
        return (short)u2(code, offset);
    }

    /**
     * @return such as "0x0021 public super"
     */
    private static String flags(int flags, String[] names) {
        // Setting bit 16 before printing and then dropping the leading digit pads the hex to four
        // digits, so 0x21 prints as "0021".
        String hex = Integer.toHexString(flags | 0x10000).substring(1);
        StringBuffer sb = new StringBuffer("0x").append(hex);
        for (int bit = 0; bit < 16; bit++) {
            if ((flags & (1 << bit)) != 0) {
                // Bits with no name print as their hex value; in class flags, bit 1 shows as
                // "0x2".
                sb.append(' ').append(names[bit] == null ? "0x" + Integer.toHexString(1 << bit)
                    : names[bit]);
            }
        }
        return sb.toString();
    }
}
