package unnamed;

/**
 * The instruction set: each opcode's mnemonic, the kind of its operands and its length. The
 * disassembler and the decompiler both read code through it.
 */
public final class Opcodes {
    /**
     * Each name sits at the index of its opcode, 0 to 202, so entries must never be reordered.
     * KINDS follows the same order.
     */
    private static final String[] NAMES = {
        "nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3",
        "iconst_4", "iconst_5", "lconst_0", "lconst_1", "fconst_0", "fconst_1", "fconst_2",
        "dconst_0", "dconst_1", "bipush", "sipush", "ldc", "ldc_w", "ldc2_w", "iload", "lload",
        "fload", "dload", "aload", "iload_0", "iload_1", "iload_2", "iload_3", "lload_0",
        "lload_1", "lload_2", "lload_3", "fload_0", "fload_1", "fload_2", "fload_3", "dload_0",
        "dload_1", "dload_2", "dload_3", "aload_0", "aload_1", "aload_2", "aload_3", "iaload",
        "laload", "faload", "daload", "aaload", "baload", "caload", "saload", "istore", "lstore",
        "fstore", "dstore", "astore", "istore_0", "istore_1", "istore_2", "istore_3", "lstore_0",
        "lstore_1", "lstore_2", "lstore_3", "fstore_0", "fstore_1", "fstore_2", "fstore_3",
        "dstore_0", "dstore_1", "dstore_2", "dstore_3", "astore_0", "astore_1", "astore_2",
        "astore_3", "iastore", "lastore", "fastore", "dastore", "aastore", "bastore", "castore",
        "sastore", "pop", "pop2", "dup", "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap",
        "iadd", "ladd", "fadd", "dadd", "isub", "lsub", "fsub", "dsub", "imul", "lmul", "fmul",
        "dmul", "idiv", "ldiv", "fdiv", "ddiv", "irem", "lrem", "frem", "drem", "ineg", "lneg",
        "fneg", "dneg", "ishl", "lshl", "ishr", "lshr", "iushr", "lushr", "iand", "land", "ior",
        "lor", "ixor", "lxor", "iinc", "i2l", "i2f", "i2d", "l2i", "l2f", "l2d", "f2i", "f2l",
        "f2d", "d2i", "d2l", "d2f", "i2b", "i2c", "i2s", "lcmp", "fcmpl", "fcmpg", "dcmpl",
        "dcmpg", "ifeq", "ifne", "iflt", "ifge", "ifgt", "ifle", "if_icmpeq", "if_icmpne",
        "if_icmplt", "if_icmpge", "if_icmpgt", "if_icmple", "if_acmpeq", "if_acmpne", "goto",
        "jsr", "ret", "tableswitch", "lookupswitch", "ireturn", "lreturn", "freturn", "dreturn",
        "areturn", "return", "getstatic", "putstatic", "getfield", "putfield", "invokevirtual",
        "invokespecial", "invokestatic", "invokeinterface", "invokedynamic", "new", "newarray",
        "anewarray", "arraylength", "athrow", "checkcast", "instanceof", "monitorenter",
        "monitorexit", "wide", "multianewarray", "ifnull", "ifnonnull", "goto_w", "jsr_w",
        "breakpoint"
    };

    /**
     * The operand kind of each opcode, one character each: '0' none, 'b' signed byte, 's' signed
     * short, 'l' local slot, 'c' pool index u1, 'C' pool index u2, 'i' iinc, 'j' branch s2, 'J'
     * branch s4, 'I' invokeinterface, 'D' invokedynamic, 'm' multianewarray, 'n' newarray type,
     * 't' tableswitch, 'k' lookupswitch, 'w' wide.
     */
    private static final String KINDS =
        "0000000000000000bscCClllll0000000000000000000000000000lllll0000000000000000000000000000000"
        + "000000000000000000000000000000000000000000i00000000000000000000jjjjjjjjjjjjjjjjltk000000CC"
        + "CCCCCIDCnC00CC00wmjjJJ0";

    private Opcodes() {
    }

    /**
     * @return the mnemonic, or "unknown_" and the opcode in hex for a byte that is no opcode
     */
    public static String name(int opcode) {
        // Masking lets a signed byte from code be passed directly; -78 becomes 178.
        opcode &= 0xff;
        if (opcode < NAMES.length) {
            return NAMES[opcode];
        }
        // The two reserved opcodes lie outside NAMES and get their own names.
        if (opcode == 254 || opcode == 255) {
            return opcode == 254 ? "impdep1" : "impdep2";
        }
        return "unknown_" + Integer.toHexString(opcode);
    }

    /**
     * @return the operand kind, as listed at KINDS; '0' for a byte that is no opcode
     */
    public static char kind(int opcode) {
        opcode &= 0xff;
        // Bytes past the table, 203 to 255, give '0' and so a length of 1.
        return opcode < KINDS.length() ? KINDS.charAt(opcode) : '0';
    }

    /**
     * @return the length in bytes of the instruction at pc, with a switch's padding and the
     *         modified instruction of a wide; an instruction that does not fit in code gives a
     *         length that reaches one byte past its end
     */
    public static int length(byte[] code, int pc) {
        // A long, because a switch's case count times 4 or 8 can pass the int range.
        long length;
        try {
            length = fullLength(code, pc);
        } catch (ArrayIndexOutOfBoundsException e) {
            length = -1;
        }
        // A length under 1, or one reaching past the end, becomes code.length - pc + 1. Stepping
        // pc by it then lands one past the end, so a scan stops. For example, 10 bytes of code
        // with a 5-byte instruction at 8 gives 3.
        return length < 1 || pc + length > code.length ? code.length - pc + 1 : (int)length;
    }

    private static long fullLength(byte[] code, int pc) {
        switch (kind(code[pc])) {
            case 'b': case 'l': case 'c': case 'n':
                return 2;
            case 's': case 'C': case 'i': case 'j':
                return 3;
            case 'm':
                return 4;
            case 'I': case 'D': case 'J':
                return 5;
            case 't': {
                // Operands start at the next multiple of 4 after the opcode byte; pc 5 gives table
                // 8, with two padding bytes.
                int table = (pc + 4) & ~3;
                // Default, low and high take 12 bytes, then one 4-byte offset per case from low to
                // high. For pc 5 with low 0 and high 2, this gives 3 + 12 + 12 = 27.
                return table - pc + 12
                    + 4 * ((long)s4(code, table + 8) - s4(code, table + 4) + 1);
            }
            case 'k': {
                int table = (pc + 4) & ~3;
                // Default and the pair count take 8 bytes, then 8 bytes per match-offset pair.
                return table - pc + 8 + 8 * (long)s4(code, table + 4);
            }
            case 'w':
                // A wide iinc carries a 2-byte index and a 2-byte constant, 6 bytes in all; the
                // other wide forms are 4.
                return (code[pc + 1] & 0xff) == 0x84 ? 6 : 4;
            default:
                return 1;
        }
    }

    /**
     * @return the signed big-endian 32-bit value at offset
     */
    public static int s4(byte[] code, int offset) {
        // The top byte is not masked, so its sign carries into the result.
        return (code[offset] << 24) | ((code[offset + 1] & 0xff) << 16)
            | ((code[offset + 2] & 0xff) << 8) | (code[offset + 3] & 0xff);
    }
}
