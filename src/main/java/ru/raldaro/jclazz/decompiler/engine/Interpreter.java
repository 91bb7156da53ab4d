package ru.raldaro.jclazz.decompiler.engine;

import ru.raldaro.jclazz.core.constants.CONSTANT;
import ru.raldaro.jclazz.core.constants.CONSTANT_Class;
import ru.raldaro.jclazz.core.constants.CONSTANT_Double;
import ru.raldaro.jclazz.core.constants.CONSTANT_Float;
import ru.raldaro.jclazz.core.constants.CONSTANT_Integer;
import ru.raldaro.jclazz.core.constants.CONSTANT_InvokeDynamic;
import ru.raldaro.jclazz.core.constants.CONSTANT_Long;
import ru.raldaro.jclazz.core.constants.CONSTANT_NameAndType;
import ru.raldaro.jclazz.core.constants.CONSTANT_Ref;
import ru.raldaro.jclazz.core.constants.CONSTANT_String;
import ru.raldaro.jclazz.decompiler.engine.ops.ExprView;
import ru.raldaro.jclazz.decompiler.engine.ops.ReturnView;
import unnamed.ClassFile;
import unnamed.ItemList;
import unnamed.Node;

/**
 * Runs a basic block's instructions over a stack of expressions. Stores, calls whose value is
 * dropped, returns and throws become statements; the block's ending becomes its condition, jump
 * or switch. A value stored while a copy of it stays on the stack (dup) becomes an assignment
 * expression, a read copied before its increment a postfix increment.
 */
final class Interpreter {
    /**
     * Element type of each array load from iaload (46) through saload (53), indexed by op - 46;
     * aaload is typed null instead of using its entry.
     */
    private static final String ARRAY_LOAD = "IJFDABCS";
    /**
     * Indexed by newarray's atype operand minus 4, the JVM numbering that runs from T_BOOLEAN (4)
     * to T_LONG (11).
     */
    private static final String NEWARRAY_TYPES = "ZCFDBSIJ";
    /**
     * Result type of each conversion from i2l (133) through i2s (147), indexed by op - 133; for
     * example d2i (142) reads charAt(9), which is 'I'.
     */
    private static final String CONVERSIONS = "JFDIFDIJDIJFBCS";

    private final MethodDecompiler m;
    private final ClassFile cf;
    private final Code code;

    /**
     * One entry per value, so a long or double takes a single entry though it fills two slots of
     * maxStack; sp counts the live entries.
     */
    private Expr[] stack;
    private int sp;
    /**
     * The block being run; statements, terminator and exit stack are written into it.
     */
    private BasicBlock block;

    /** Where the code of the next statement starts. */
    private int stmtStart;

    Interpreter(MethodDecompiler m) {
        this.m = m;
        this.cf = m.cf;
        this.code = m.graph.code;
        stack = new Expr[m.maxStack + 2];
    }

    /**
     * Runs the block from its entry stack; leaves its statements, ending and exit stack in it.
     */
    void run(BasicBlock block) {
        this.block = block;
        sp = 0;
        if (block.entry != null) {
            for (int i = 0; i < block.entry.length; i++) {
                stack[sp++] = block.entry[i];
            }
        }
        // The first statement's code range starts at the block's first instruction, so loads that
        // only fed it are shown with it.
        stmtStart = block.start;
        int pc = block.start;
        while (pc < block.end) {
            int next = code.next(pc);
            // step returns the pc to continue from, which can skip an instruction when iinc
            // absorbs the load after it.
            pc = step(pc, next);
        }
        // Successor blocks size their SLOT entries from this exit, one per entry.
        block.exit = new Expr[sp];
        System.arraycopy(stack, 0, block.exit, 0, sp);
        // A block with no jump, return or throw that ends at the last byte would run past the
        // code.
        if (block.term == BasicBlock.FALL && block.end >= code.bytes.length) {
            throw new IllegalStateException("code falls off its end");
        }
    }

    private void push(Expr e) {
        stack[sp++] = e;
    }

    private Expr pop() {
        if (sp == 0) {
            throw new IllegalStateException("stack underflow in block " + block.start);
        }
        return stack[--sp];
    }

    /**
     * Each statement covers the code from the end of the previous statement to end, so
     * instructions that only pushed values belong to the statement that consumed them; codeComment
     * prints this range.
     */
    private void emit(Node node, int end) {
        node.setCode(stmtStart, end);
        block.stmts.add(node);
        stmtStart = end;
    }

    private void statement(Expr e, int end) {
        emit(new ExprView(e), end);
    }

    /**
     * Dispatches on the JVM opcode ranges and returns the pc of the next instruction to run.
     */
    private int step(int pc, int next) {
        int op = code.op(pc);
        if (op == 196) {
            return wide(pc, next);
        }
        // aconst_null through dconst_1.
        if (op <= 15) {
            push(constant(op));
        } else if (op == 16) {
            // bipush sign-extends its operand, so byte 0xFF pushes -1.
            push(Expr.literal(new Integer((byte) code.u1(pc + 1)), "I"));
        } else if (op == 17) {
            push(Expr.literal(new Integer(code.s2(pc + 1)), "I"));
        } else if (op >= 18 && op <= 20) {
            // ldc has a one-byte index; ldc_w and ldc2_w have two-byte ones.
            push(ldc(op == 18 ? code.u1(pc + 1) : code.u2(pc + 1)));
        } else if (op >= 21 && op <= 45) {
            // All loads from iload to aload_3; the variable is looked up by instruction address
            // because the flow graph splits one slot into separate variables.
            push(Expr.local(m.graph.var(pc)));
        } else if (op >= 46 && op <= 53) {
            // The index was pushed last, so it comes off first.
            Expr index = pop();
            Expr array = pop();
            m.noteUse(index, "I");
            Expr e = new Expr(Expr.ARRAY, op == 50 ? null : String.valueOf(ARRAY_LOAD.charAt(op - 46)));
            e.a = array;
            e.b = index;
            push(e);
        } else if (op >= 54 && op <= 78) {
            store(Expr.local(m.graph.var(pc)), pop(), next);
        } else if (op >= 79 && op <= 86) {
            arrayStore(op, next);
        } else if (op == 87) {
            drop(pop(), next);
        } else if (op == 88) {
            // pop2: one wide value is one entry; otherwise two narrow entries go, and the lower
            // one's statement ends before this pop2 so the pop2 belongs to the later one.
            Expr e = pop();
            if (!e.isWide()) {
                drop(pop(), pc);
            }
            drop(e, next);
        } else if (op >= 89 && op <= 94) {
            // dup, dup_x1 and dup_x2 copy one slot over 0, 1 or 2 slots; dup2 to dup2_x2 copy two.
            // For example dup_x1 (90) gives size 1, under 1.
            dup(op <= 91 ? 1 : 2, op <= 91 ? op - 89 : op - 92);
        } else if (op == 95) {
            Expr top = pop();
            Expr below = pop();
            push(top);
            push(below);
        } else if (op >= 96 && op <= 131) {
            arithmetic(op);
        } else if (op == 132) {
            return iinc(pc, next, m.graph.var(pc), (byte) code.u1(pc + 2));
        } else if (op >= 133 && op <= 147) {
            push(Expr.cast(String.valueOf(CONVERSIONS.charAt(op - 133)), pop()));
        } else if (op >= 148 && op <= 152) {
            // lcmp, fcmpl, fcmpg, dcmpl and dcmpg push a CMP marker holding both operands and the
            // opcode, which the following if<cond> folds in compare.
            Expr b = pop();
            Expr e = Expr.binary(Expr.SUB, pop(), b, "I");
            e.kind = Expr.CMP;
            e.op = op;
            push(e);
        } else if (op >= 153 && op <= 166 || op == 198 || op == 199) {
            branch(op, pc);
        } else if (op == 167 || op == 200) {
            block.term = BasicBlock.GOTO;
            block.target = code.target(pc);
            block.condStart = pc;
        } else if (op == 170 || op == 171) {
            // tableswitch and lookupswitch.
            block.term = BasicBlock.SWITCH;
            block.selector = pop();
            block.table = code.switchTable(pc);
            block.condStart = stmtStart;
        } else if (op >= 172 && op <= 177) {
            block.term = BasicBlock.EXIT;
            // Plain return (177) carries no value.
            Expr value = op == 177 ? null : pop();
            if (value != null) {
                m.noteUse(value, m.returnType);
            }
            emit(new ReturnView(false, value), next);
        } else if (op >= 178 && op <= 181) {
            field(op, pc, next);
        } else if (op >= 182 && op <= 185) {
            invoke(op, pc, next);
        } else if (op == 186) {
            invokeDynamic(pc);
        } else if (op == 187) {
            // The NEW expression has no arguments until invoke meets its <init> call.
            push(Expr.ref(Expr.NEW, classAt(code.u2(pc + 1)).getInternalName(), "<init>", null, null));
        } else if (op == 188) {
            // For example atype 10 (T_INT) reads charAt(6), giving type "[I".
            newArray("[" + NEWARRAY_TYPES.charAt(code.u1(pc + 1) - 4), 1);
        } else if (op == 189) {
            newArray("[" + Types.ofClass(classAt(code.u2(pc + 1)).getInternalName()), 1);
        } else if (op == 190) {
            Expr e = new Expr(Expr.LENGTH, "I");
            e.a = pop();
            push(e);
        } else if (op == 191) {
            // athrow; the ReturnView flag true marks a throw rather than a return.
            block.term = BasicBlock.EXIT;
            emit(new ReturnView(true, pop()), next);
        } else if (op == 192) {
            push(Expr.cast(Types.ofClass(classAt(code.u2(pc + 1)).getInternalName()), pop()));
        } else if (op == 193) {
            Expr e = Expr.ref(Expr.INSTANCEOF, null, null, Types.ofClass(classAt(code.u2(pc + 1)).getInternalName()), pop());
            e.type = "Z";
            push(e);
        } else if (op == 194 || op == 195) {
            Expr e = new Expr(Expr.MONITOR, null);
            e.op = op;
            e.a = pop();
            statement(e, next);
        } else if (op == 197) {
            // multianewarray: the type operand is already the full array class, and the byte after
            // it is the number of dimension counts to pop.
            newArray(classAt(code.u2(pc + 1)).getInternalName(), code.u1(pc + 3));
        } else if (op != 0) {
            throw new IllegalStateException("unsupported instruction " + op + " at " + pc);
        }
        return next;
    }

    /**
     * The wide prefix gives the local index two bytes; only loads, stores and iinc are handled,
     * and iinc's delta at pc + 4 is a signed 16-bit value.
     */
    private int wide(int pc, int next) {
        int op = code.op(pc + 1);
        if (op == 132) {
            return iinc(pc, next, m.graph.var(pc), code.s2(pc + 4));
        }
        if (op >= 21 && op <= 25) {
            push(Expr.local(m.graph.var(pc)));
        } else if (op >= 54 && op <= 58) {
            store(Expr.local(m.graph.var(pc)), pop(), next);
        } else {
            throw new IllegalStateException("unsupported wide instruction at " + pc);
        }
        return next;
    }

    private static Expr constant(int op) {
        // aconst_null; below, iconst_m1 (2) to iconst_5 (8) map to op - 3, so op 2 gives -1.
        if (op == 1) {
            return Expr.literal(null, null);
        }
        if (op <= 8) {
            return Expr.literal(new Integer(op - 3), "I");
        }
        if (op <= 10) {
            return Expr.literal(new Long(op - 9), "J");
        }
        if (op <= 13) {
            return Expr.literal(new Float(op - 11), "F");
        }
        if (op <= 15) {
            return Expr.literal(new Double(op - 14), "D");
        }
        throw new IllegalStateException("nop has no value");
    }

    /**
     * ldc2_w brings Long and Double entries here as well; a class entry becomes a class literal,
     * and other constant kinds are rejected.
     */
    private Expr ldc(int index) {
        CONSTANT c = cf.getConstant(index);
        if (c instanceof CONSTANT_Integer) {
            return Expr.literal(new Integer(((CONSTANT_Integer) c).getValue()), "I");
        }
        if (c instanceof CONSTANT_Float) {
            return Expr.literal(new Float(((CONSTANT_Float) c).getValue()), "F");
        }
        if (c instanceof CONSTANT_Long) {
            return Expr.literal(new Long(((CONSTANT_Long) c).getValue()), "J");
        }
        if (c instanceof CONSTANT_Double) {
            return Expr.literal(new Double(((CONSTANT_Double) c).getValue()), "D");
        }
        if (c instanceof CONSTANT_String) {
            return Expr.literal(((CONSTANT_String) c).getString(), Expr.STRING);
        }
        if (c instanceof CONSTANT_Class) {
            return Expr.classLiteral(Types.ofClass(((CONSTANT_Class) c).getInternalName()));
        }
        throw new IllegalStateException("unsupported constant " + c);
    }

    private CONSTANT_Class classAt(int index) {
        return (CONSTANT_Class) cf.getConstant(index);
    }

    /**
     * Finds a stack entry below the top that is the very expression e.
     */
    private int find(Expr e) {
        for (int i = sp - 1; i >= 0; i--) {
            if (stack[i] == e) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A store: an assignment expression when a copy of the value stays on the stack, a postfix
     * increment when the read it changes (by one, maybe narrowed) stays there, else an
     * assignment statement.
     */
    private void store(Expr target, Expr value, int next) {
        // The first store of a handler's caught exception into a local only names the catch
        // variable and emits nothing; moving stmtStart past it leaves the astore out of every
        // statement.
        if (value.kind == Expr.CAUGHT && target.kind == Expr.LOCAL && block.caughtVar == null) {
            block.caughtVar = target.var;
            if (!target.var.typed) {
                target.var.type = value.type;
                target.var.typed = true;
            }
            stmtStart = next;
            return;
        }
        m.noteStore(target, value);
        Expr assign = Expr.assign(target, value);
        // A dup'd copy of the value is replaced by the assignment, so chains such as a = b = 0
        // come out as one expression.
        int copy = find(value);
        if (copy >= 0) {
            stack[copy] = assign;
            return;
        }
        // A cast is looked through so narrowed increments such as on byte or short still match.
        // For this.n++ the stack after dup_x1, iconst_1 and iadd is [getfield, this, getfield +
        // 1]; putfield finds the first getfield and turns it into n++.
        Expr step = value.kind == Expr.CAST ? value.a : value;
        if (step.kind == Expr.BINARY && (step.op == Expr.ADD || step.op == Expr.SUB)
                && step.a.sameTarget(target) && (step.b.isInt(1) || isWideOne(step.b))) {
            copy = find(step.a);
            // For locals a separate load of the same variable also counts, since the value need
            // not be the identical Expr.
            for (int i = sp - 1; i >= 0 && copy < 0 && target.kind == Expr.LOCAL; i--) {
                if (stack[i].kind == Expr.LOCAL && stack[i].var == target.var) {
                    copy = i;
                }
            }
            if (copy >= 0) {
                stack[copy] = increment(target, step.op == Expr.ADD ? 1 : -1, false);
                return;
            }
        }
        statement(assign, next);
    }

    /** A long, float or double 1, the step of a postfix ++ or -- on those types. */
    private static boolean isWideOne(Expr e) {
        Expr r = e.resolve();
        return r.kind == Expr.LITERAL && r.value instanceof Number && !(r.value instanceof Integer)
            && ((Number) r.value).doubleValue() == 1;
    }

    private void arrayStore(int op, int next) {
        Expr value = pop();
        Expr index = pop();
        Expr array = pop();
        // the value has the element type: castore and sastore name it, bastore (boolean or byte)
        // and the others take it from the array, an untyped variable's from its first value
        String type = array.type();
        Expr r = array.resolve();
        if (type == null && r.kind == Expr.LOCAL && !r.var.stored.isEmpty()) {
            type = ((Expr) r.var.stored.first()).type();
        }
        m.noteUse(value, op == 85 ? "C" : op == 86 ? "S"
            : type != null && type.startsWith("[") ? type.substring(1) : null);
        // A newarray with a literal length that is still on the stack collects stores made in
        // index order: new int[3], dup, iconst_0, iconst_5, iastore gives elements [5]. A store at
        // any other index falls back to an assignment.
        if (array.kind == Expr.NEWARRAY && array.args.length == 1 && find(array) >= 0
                && array.args[0].resolve().kind == Expr.LITERAL) {
            ItemList elements = array.value == null ? new ItemList() : (ItemList) array.value;
            if (index.isInt(elements.count())) {
                elements.add(value);
                array.value = elements;
                return;
            }
        }
        Expr target = new Expr(Expr.ARRAY, null);
        target.a = array;
        target.b = index;
        store(target, value, next);
        Object last = block.stmts.isEmpty() ? null : block.stmts.last();
        if (array.kind == Expr.SLOT && sp > 0 && last instanceof ExprView
                && ((ExprView) last).getExpr().a == target) {
            // maybe an element of an array made before a ?: element, joined once the blocks are
            m.elements.add(last);
        }
    }

    /**
     * A value popped and dropped: a statement when evaluating it does something.
     */
    private void drop(Expr e, int next) {
        // Only kinds with side effects become statements; a popped field read or arithmetic result
        // is simply discarded.
        int k = e.resolve().kind;
        if (k == Expr.CALL || k == Expr.NEW || k == Expr.ASSIGN || k == Expr.INC || k == Expr.ACCESS) {
            statement(e, next);
        }
    }

    /**
     * The dup family: copies the top entries that take size slots below the entries under them
     * that take under slots.
     */
    private void dup(int size, int under) {
        // For example dup_x1 on [a, b] takes top [b] and below [a] and leaves [b, a, b]; the
        // copies are the same objects, which store and find rely on.
        Expr[] top = take(size);
        Expr[] below = take(under);
        pushAll(top);
        pushAll(below);
        pushAll(top);
    }

    private Expr[] take(int slots) {
        // Entries are popped until the slot count is covered, a wide entry counting two; inserting
        // at the front keeps their stack order.
        ItemList taken = new ItemList(2);
        while (slots > 0) {
            Expr e = pop();
            taken.insert(0, e);
            slots -= e.isWide() ? 2 : 1;
        }
        Expr[] result = new Expr[taken.count()];
        taken.copyTo(result);
        return result;
    }

    private void pushAll(Expr[] entries) {
        for (int i = 0; i < entries.length; i++) {
            push(entries[i]);
        }
    }

    private void arithmetic(int op) {
        // ineg through dneg.
        if (op >= 116 && op <= 119) {
            push(Expr.unary(Expr.NEG, pop(), String.valueOf("IJFD".charAt(op - 116))));
            return;
        }
        Expr b = pop();
        Expr a = pop();
        int operator;
        String type;
        if (op <= 125) {
            m.noteUse(a, "I");
            m.noteUse(b, "I");
        }
        // iadd through drem come in groups of four by type: lsub (101) gives operator (101 - 96) /
        // 4 = 1 and type 'J'.
        if (op <= 115) {
            operator = (op - 96) / 4;
            type = String.valueOf("IJFD".charAt((op - 96) % 4));
        } else if (op <= 125) {
            // ishl, lshl, ishr, lshr, iushr and lushr alternate int and long: lshr (123) gives SHL
            // + 1 and type "J".
            operator = Expr.SHL + (op - 120) / 2;
            type = (op - 120) % 2 == 0 ? "I" : "J";
        } else {
            operator = Expr.AND + (op - 126) / 2;
            type = (op - 126) % 2 == 0 ? "I" : "J";
            // x ^ -1 is printed as ~x.
            if (operator == Expr.XOR && (b.isInt(-1) || isLongMinusOne(b))) {
                push(Expr.unary(Expr.BITNOT, a, type));
                return;
            }
        }
        push(Expr.binary(operator, a, b, type));
    }

    private static boolean isLongMinusOne(Expr e) {
        Expr r = e.resolve();
        return r.kind == Expr.LITERAL && r.value instanceof Long && ((Long) r.value).longValue() == -1;
    }

    /**
     * An increment: postfix when the variable's value is on the stack, prefix when its load
     * follows while other values wait on the stack, else a statement.
     */
    private int iinc(int pc, int next, LocalVar var, int delta) {
        Expr target = Expr.local(var);
        // Records an int store with no known value, for type inference.
        m.noteStore(target, Expr.literal(null, "I"));
        boolean byOne = delta == 1 || delta == -1;
        // Only a step of one can become ++ or --; a copy of the variable already on the stack
        // becomes the postfix form.
        for (int i = sp - 1; i >= 0 && byOne; i--) {
            Expr e = stack[i];
            if (e.kind == Expr.LOCAL && e.var == var) {
                stack[i] = increment(target, delta, false);
                return next;
            }
        }
        // The amount is kept positive and the sign picks the operator, so a delta of -3 gives x =
        // x - 3.
        Expr amount = Expr.literal(new Integer(delta < 0 ? -delta : delta), "I");
        Expr assign = Expr.assign(target,
            Expr.binary(delta < 0 ? Expr.SUB : Expr.ADD, Expr.local(var), amount, "I"));
        // iinc directly followed by a load of the same variable while other values wait is a
        // prefix form such as f(a, ++i); both instructions are consumed, hence code.next(next).
        if (sp > 0 && next < block.end && code.slot(next) == var.slot && !code.isStore(next)
                && !code.isIinc(next) && m.graph.var(next) == var) {
            push(byOne ? increment(target, delta, true) : assign);
            return code.next(next);
        }
        statement(assign, next);
        return next;
    }

    private static Expr increment(Expr target, int delta, boolean prefix) {
        Expr inc = new Expr(Expr.INC, null);
        inc.a = target;
        // op 1 marks prefix and 0 postfix; value holds the signed delta.
        inc.op = prefix ? 1 : 0;
        inc.value = new Integer(delta);
        return inc;
    }

    private void branch(int op, int pc) {
        Expr cond;
        if (op >= 159) {
            // ifnull and ifnonnull compare with a null literal; if_icmp<cond> and if_acmp<cond>
            // pop two operands.
            Expr b = op >= 198 ? Expr.literal(null, null) : pop();
            Expr a = pop();
            // The offset from the first opcode of each family picks the relation: if_icmpge (162)
            // gives 3, ifnonnull (199) gives 1.
            int rel = op >= 198 ? op - 198 : op >= 165 ? op - 165 : op - 159;
            cond = Expr.binary(Expr.EQ + rel, a, b, "Z");
            // Only the ordering comparisons of ints say the operands are ints; equality tests
            // could also be on references.
            if (rel >= 2 && op < 165) {
                m.noteUse(a, "I");
                m.noteUse(b, "I");
            }
        } else {
            Expr value = pop();
            int rel = Expr.EQ + op - 153;
            // ifeq to ifle compare with zero unless the value is a CMP marker, which is folded
            // into a direct comparison.
            if (value.kind == Expr.CMP) {
                cond = compare(rel, value);
            } else {
                if (rel >= Expr.LT) {
                    m.noteUse(value, "I");
                }
                cond = Expr.binary(rel, value, Expr.literal(new Integer(0), "I"), "Z");
            }
        }
        block.term = BasicBlock.COND;
        block.cond = cond;
        block.target = code.target(pc);
        block.condStart = stmtStart;
    }

    /**
     * Folds a long, float or double comparison into the condition tested against 0. The float
     * forms give NaN as -1 (cmpl) or 1 (cmpg); where the jump is taken on NaN though Java's
     * operator is false, the condition is the negation of the opposite operator.
     */
    private static Expr compare(int rel, Expr cmp) {
        // lcmp has no NaN case, so the relation applies directly.
        if (cmp.op == 148) {
            return Expr.binary(rel, cmp.a, cmp.b, "Z");
        }
        int nan = cmp.op == 149 || cmp.op == 151 ? -1 : 1;
        boolean taken;
        switch (rel) {
            case Expr.EQ:
                taken = false;
                break;
            case Expr.NE:
                taken = true;
                break;
            case Expr.LT:
            case Expr.LE:
                taken = nan < 0;
                break;
            default:
                taken = nan > 0;
                break;
        }
        // Worked cases: fcmpl then ifge gives nan -1, not taken, so a >= b stays; fcmpg then ifge
        // gives nan 1, taken, so the result is the negation of the rel ^ 1 comparison. ifeq and
        // ifne always stay direct.
        if (taken == (rel == Expr.NE)) {
            return Expr.binary(rel, cmp.a, cmp.b, "Z");
        }
        return Expr.unary(Expr.NOT, Expr.binary(rel ^ 1, cmp.a, cmp.b, "Z"), "Z");
    }

    private void field(int op, int pc, int next) {
        CONSTANT_Ref ref = (CONSTANT_Ref) cf.getConstant(code.u2(pc + 1));
        CONSTANT_NameAndType nt = ref.getNameAndType();
        // putstatic and putfield pop the value first because it was pushed after the object.
        Expr value = op == 179 || op == 181 ? pop() : null;
        Expr object = op >= 180 ? pop() : null;
        Expr e = Expr.ref(Expr.FIELD, ref.getClassInfo().getInternalName(), nt.getName(), nt.getDescriptor(), object);
        if (object != null) {
            m.noteUse(object, Types.ofClass(e.owner));
        }
        if (value != null) {
            m.noteUse(value, e.desc);
        }
        if (value == null) {
            push(e);
        } else {
            // A put goes through store, so a dup'd value or a read-add-write of the same field is
            // folded there.
            store(e, value, next);
        }
    }

    private void invoke(int op, int pc, int next) {
        CONSTANT_Ref ref = (CONSTANT_Ref) cf.getConstant(code.u2(pc + 1));
        CONSTANT_NameAndType nt = ref.getNameAndType();
        String desc = nt.getDescriptor();
        Expr[] args = new Expr[Types.params(desc).length];
        // Arguments come off in reverse, so args[0] is the first parameter.
        for (int i = args.length - 1; i >= 0; i--) {
            args[i] = pop();
        }
        Expr object = op == 184 ? null : pop();
        String owner = ref.getClassInfo().getInternalName();
        String name = nt.getName();
        String[] params = Types.params(desc);
        for (int i = 0; i < args.length; i++) {
            m.noteUse(args[i], params[i]);
        }
        if (object != null && !name.equals("<init>")) {
            m.noteUse(object, Types.ofClass(owner));
        }
        // A constructor on a SLOT (an object made in another block, with a ?: in the arguments)
        // stays a statement with op -1, which construct resolves after the blocks are joined.
        if (name.equals("<init>") && object.kind == Expr.SLOT) {
            Expr e = Expr.ref(Expr.CALL, owner, name, desc, object);
            e.args = args;
            e.op = -1;
            statement(e, next);
            return;
        }
        // For new, dup, arguments and invokespecial, the arguments are attached to the NEW
        // expression; when no copy remains on the stack the result is unused and becomes a
        // statement.
        if (name.equals("<init>") && object.kind == Expr.NEW && object.args == null) {
            object.args = args;
            object.desc = desc;
            if (find(object) < 0) {
                statement(object, next);
            }
            return;
        }
        Expr e = Expr.ref(Expr.CALL, owner, name, desc, object);
        // 0 virtual, 1 special, 2 static, 3 interface; printCall prints "super." for 1 and a class
        // qualifier for 2.
        e.op = op - 182;
        e.args = args;
        if (op == 184 && MethodDecompiler.isAccessor(name)) {
            e.kind = Expr.ACCESS;
        }
        // Void calls are statements; other calls become statements only if popped and dropped.
        if (desc.endsWith(")V")) {
            statement(e, next);
        } else {
            push(e);
        }
    }

    /**
     * Only string concatenation (makeConcatWithConstants) is decompiled: its recipe puts each
     * argument at a \1 and each constant at a \2.
     */
    private void invokeDynamic(int pc) {
        CONSTANT_InvokeDynamic indy = (CONSTANT_InvokeDynamic) cf.getConstant(code.u2(pc + 1));
        CONSTANT_NameAndType nt = indy.getNameAndType();
        String[] recipe = m.bootstrapStrings(indy.getBootstrapMethodIndex());
        if (!nt.getName().equals("makeConcatWithConstants") || recipe == null || recipe.length == 0) {
            throw new IllegalStateException("unsupported invokedynamic " + nt.getName() + " at " + pc);
        }
        String[] types = Types.params(nt.getDescriptor());
        Expr[] args = new Expr[types.length];
        for (int i = args.length - 1; i >= 0; i--) {
            args[i] = pop();
        }
        ItemList parts = new ItemList();
        ItemList wants = new ItemList();
        StringBuffer text = new StringBuffer();
        int arg = 0;
        // recipe[0] is the template; the constants for \2 follow it from index 1.
        int constant = 1;
        String r = recipe[0];
        for (int i = 0; i <= r.length(); i++) {
            // One step past the end reads a sentinel \1 that flushes trailing text without taking
            // an argument: template "a=\1" with argument x gives parts ["a=", x].
            char ch = i < r.length() ? r.charAt(i) : '\1';
            if (ch == '\2') {
                text.append(recipe[constant++]);
            } else if (ch != '\1') {
                text.append(ch);
            } else {
                if (text.length() > 0) {
                    parts.add(Expr.literal(text.toString(), Expr.STRING));
                    wants.add(Expr.STRING);
                    text.setLength(0);
                }
                if (i < r.length()) {
                    parts.add(args[arg]);
                    wants.add(types[arg++]);
                }
            }
        }
        push(Expr.concat(parts, wants));
    }

    private void newArray(String type, int dims) {
        Expr e = new Expr(Expr.NEWARRAY, type);
        e.args = new Expr[dims];
        // Dimension counts come off in reverse, so args[0] is the outermost.
        for (int i = dims - 1; i >= 0; i--) {
            e.args[i] = pop();
        }
        push(e);
    }
}
