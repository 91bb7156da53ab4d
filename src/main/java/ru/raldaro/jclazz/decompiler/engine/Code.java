package ru.raldaro.jclazz.decompiler.engine;

import unnamed.Opcodes;

/**
 * A method's bytecode: the instruction boundaries and the reading of operands.
 */
final class Code {
    final byte[] bytes;

    /** Whether an instruction starts at each offset. */
    final boolean[] starts;

    Code(byte[] bytes) {
        this.bytes = bytes;
        // One entry past the end lets a lookup at the offset just after the last instruction stay
        // in bounds; that entry is never set.
        starts = new boolean[bytes.length + 1];
        int pc = 0;
        while (pc < bytes.length) {
            starts[pc] = true;
            int length = Opcodes.length(bytes, pc);
            // Every instruction found here lies wholly inside bytes, so operand reads inside one
            // cannot overrun.
            if (pc + length > bytes.length) {
                throw new IllegalStateException("instruction at " + pc + " runs past the code");
            }
            pc += length;
        }
    }

    int op(int pc) {
        return bytes[pc] & 0xff;
    }

    int u1(int pc) {
        return bytes[pc] & 0xff;
    }

    /**
     * Big-endian unsigned; s2 sign-extends it, so bytes FF FE give 65534 here and -2 there.
     */
    int u2(int pc) {
        return ((bytes[pc] & 0xff) << 8) | (bytes[pc + 1] & 0xff);
    }

    int s2(int pc) {
        return (short) u2(pc);
    }

    int s4(int pc) {
        return Opcodes.s4(bytes, pc);
    }

    int next(int pc) {
        return pc + Opcodes.length(bytes, pc);
    }

    /**
     * @return the slot a load, store or iinc at pc works on, or -1 for other instructions
     */
    int slot(int pc) {
        int op = op(pc);
        // wide: the modified opcode is at pc + 1 and a two-byte slot at pc + 2.
        if (op == 196) {
            return u2(pc + 2);
        }
        if (op >= 21 && op <= 25 || op >= 54 && op <= 58 || op == 132) {
            return u1(pc + 1);
        }
        // The _0 to _3 forms come four per type, so 42 (aload_0) gives (42 - 26) % 4 = 0.
        if (op >= 26 && op <= 45) {
            return (op - 26) % 4;
        }
        if (op >= 59 && op <= 78) {
            return (op - 59) % 4;
        }
        return -1;
    }

    /**
     * @return the opcode, with a wide one's modified opcode in its place
     */
    int plainOp(int pc) {
        return op(pc) == 196 ? op(pc + 1) : op(pc);
    }

    boolean isStore(int pc) {
        int op = plainOp(pc);
        return op >= 54 && op <= 78;
    }

    boolean isIinc(int pc) {
        return plainOp(pc) == 132;
    }

    /**
     * @return 'I', 'J', 'F', 'D' or 'A' for a load or store; 'I' for iinc
     */
    char localKind(int pc) {
        int op = plainOp(pc);
        if (op == 132) {
            return 'I';
        }
        int k;
        if (op >= 21 && op <= 25) {
            k = op - 21;
        } else if (op >= 26 && op <= 45) {
            // Four per type, so 42 (aload_0) gives (42 - 26) / 4 = 4, 'A'.
            k = (op - 26) / 4;
        } else if (op >= 54 && op <= 58) {
            k = op - 54;
        } else {
            k = (op - 59) / 4;
        }
        return "IJFDA".charAt(k);
    }

    /**
     * @return the branch target of a jump at pc
     */
    int target(int pc) {
        int op = op(pc);
        // goto_w and jsr_w carry a four-byte offset; all offsets count from the opcode's own pc.
        return op == 200 || op == 201 ? pc + s4(pc + 1) : pc + s2(pc + 1);
    }

    /**
     * @return a switch's cases: keys, then targets, then the default target as the last value
     */
    int[] switchTable(int pc) {
        // Operands start at the next multiple of four after the opcode byte: pc 3 gives 4, pc 4
        // gives 8.
        int table = (pc + 4) & ~3;
        int dflt = pc + s4(table);
        int[] result;
        if (op(pc) == 170) {
            int low = s4(table + 4);
            int high = s4(table + 8);
            // low 1 and high 3 give keys 1, 2, 3 at 0 to 2, their targets at 3 to 5 and the
            // default at 6.
            int n = high - low + 1;
            result = new int[2 * n + 1];
            for (int i = 0; i < n; i++) {
                result[i] = low + i;
                result[n + i] = pc + s4(table + 12 + 4 * i);
            }
        } else {
            int n = s4(table + 4);
            result = new int[2 * n + 1];
            for (int i = 0; i < n; i++) {
                // lookupswitch stores key and offset pairs, eight bytes each.
                result[i] = s4(table + 8 + 8 * i);
                result[n + i] = pc + s4(table + 12 + 8 * i);
            }
        }
        result[result.length - 1] = dflt;
        return result;
    }

    static boolean isCondJump(int op) {
        return op >= 153 && op <= 166 || op == 198 || op == 199;
    }

    static boolean isGoto(int op) {
        return op == 167 || op == 200;
    }

    /**
     * @return whether control never goes on to the next instruction
     */
    static boolean ends(int op) {
        // tableswitch, lookupswitch, the returns and athrow.
        return isGoto(op) || op >= 170 && op <= 177 || op == 191;
    }
}
