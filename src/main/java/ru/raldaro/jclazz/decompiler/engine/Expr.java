package ru.raldaro.jclazz.decompiler.engine;

import unnamed.ItemList;

/**
 * An expression of decompiled code: a tree of kinds (literal, variable, field, call, operator ...)
 * printed with the fewest parentheses that keep Java's precedence. Types are descriptors; an int
 * literal takes the form its context wants (boolean, char or number).
 */
public final class Expr {
    public static final int LITERAL = 0;
    public static final int LOCAL = 1;
    public static final int FIELD = 2;
    public static final int ARRAY = 3;
    public static final int LENGTH = 4;
    public static final int CALL = 5;
    public static final int NEW = 6;
    public static final int NEWARRAY = 7;
    public static final int UNARY = 8;
    public static final int BINARY = 9;
    public static final int CAST = 10;
    public static final int INSTANCEOF = 11;
    public static final int TERNARY = 12;
    public static final int ASSIGN = 13;
    public static final int INC = 14;
    public static final int CMP = 15;
    public static final int CLASSLIT = 16;
    public static final int CONCAT = 17;
    /** A stack value that comes from another block; prints what it is bound to. */
    public static final int SLOT = 18;
    /** The exception a handler starts with. */
    public static final int CAUGHT = 19;
    public static final int MONITOR = 20;
    /** A call of a synthetic accessor, printed as the access it stands for. */
    public static final int ACCESS = 21;

    public static final int ADD = 0;
    public static final int SUB = 1;
    public static final int MUL = 2;
    public static final int DIV = 3;
    public static final int REM = 4;
    public static final int SHL = 5;
    public static final int SHR = 6;
    public static final int USHR = 7;
    public static final int AND = 8;
    public static final int OR = 9;
    public static final int XOR = 10;
    public static final int LAND = 11;
    /** EQ to LE follow the order of ifeq to ifle; op ^ 1 negates a comparison. */
    public static final int EQ = 12;
    public static final int NE = 13;
    public static final int LT = 14;
    public static final int GE = 15;
    public static final int GT = 16;
    public static final int LE = 17;
    public static final int LOR = 18;

    public static final int NEG = 0;
    public static final int NOT = 1;
    public static final int BITNOT = 2;

    private static final String[] OPS = {
        "+", "-", "*", "/", "%", "<<", ">>", ">>>", "&", "|", "^", "&&", "==", "!=", "<", ">=",
        ">", "<=", "||"
    };

    /**
     * Precedence by operator, higher binding tighter; prec adds 15 for primaries, 14 for postfix
     * forms, 13 for unary and cast, 2 for ?: and 1 for assignment.
     */
    private static final int[] PREC = {11, 11, 12, 12, 12, 10, 10, 10, 7, 5, 6, 4, 8, 8, 9, 9, 9, 9, 3};

    static final String STRING = "Ljava/lang/String;";

    int kind;

    /**
     * Operator; call kind (opcode - invokevirtual, -1 for a constructor call on a stack value
     * from another block); prefix flag of INC; opcode of CMP and MONITOR.
     */
    int op;

    /** The value's type where it is fixed when the expression is made. */
    String type;

    Object value;

    Expr a;
    Expr b;
    Expr c;
    Expr[] args;

    /** The contexts of args where they matter (string concatenation parts). */
    String[] wants;

    String owner;
    String name;
    String desc;
    LocalVar var;

    Expr(int kind, String type) {
        this.kind = kind;
        this.type = type;
    }

    static Expr literal(Object value, String type) {
        Expr e = new Expr(LITERAL, type);
        e.value = value;
        return e;
    }

    static Expr local(LocalVar var) {
        Expr e = new Expr(LOCAL, null);
        e.var = var;
        return e;
    }

    static Expr unary(int op, Expr a, String type) {
        Expr e = new Expr(UNARY, type);
        e.op = op;
        e.a = a;
        return e;
    }

    static Expr binary(int op, Expr a, Expr b, String type) {
        // Comparisons, && and || are boolean whatever type is passed.
        Expr e = new Expr(BINARY, op >= EQ || op == LAND ? "Z" : type);
        e.op = op;
        e.a = a;
        e.b = b;
        return e;
    }

    static Expr cast(String type, Expr a) {
        Expr e = new Expr(CAST, type);
        e.a = a;
        return e;
    }

    /**
     * @return cond ? a : b, with a negated condition turned round; the class literal that class
     *         files before version 49 compute as class$X == null ? (class$X = class$("X")) : class$X
     */
    static Expr ternary(Expr cond, Expr a, Expr b) {
        Expr r = cond.resolve();
        if (r.kind == UNARY && r.op == NOT) {
            return ternary(r.a, b, a);
        }
        // In the class$ pattern, a is the assignment to class$X and its value is the class$ call.
        Expr call = a.resolve().kind == ASSIGN ? a.resolve().b.resolve() : null;
        if (call != null && call.kind == CALL && call.name.equals("class$") && call.args.length == 1
                && call.args[0].resolve().kind == LITERAL && call.args[0].resolve().value instanceof String) {
            // The literal holds a dotted class name; slashes give the internal form Types.ofClass
            // takes.
            return classLiteral(Types.ofClass(((String) call.args[0].resolve().value).replace('.', '/')));
        }
        Expr e = new Expr(TERNARY, null);
        e.c = cond;
        e.a = a;
        e.b = b;
        return e;
    }

    static Expr assign(Expr target, Expr value) {
        Expr e = new Expr(ASSIGN, null);
        e.a = target;
        e.b = value;
        return e;
    }

    static Expr ref(int kind, String owner, String name, String desc, Expr object) {
        Expr e = new Expr(kind, null);
        e.owner = owner;
        e.name = name;
        e.desc = desc;
        e.a = object;
        return e;
    }

    static Expr classLiteral(String desc) {
        Expr e = ref(CLASSLIT, null, null, desc, null);
        e.type = "Ljava/lang/Class;";
        return e;
    }

    /**
     * @return the expression a stack slot is bound to, or this
     */
    final Expr resolve() {
        Expr e = this;
        // An unbound slot resolves to itself.
        while (e.kind == SLOT && e.a != null) {
            e = e.a;
        }
        return e;
    }

    /**
     * @return the type descriptor of the value; null for the null literal
     */
    final String type() {
        switch (kind) {
            case LOCAL:
                return var.type;
            case FIELD:
                return desc;
            case CALL:
            case ACCESS:
                return desc.substring(desc.indexOf(')') + 1);
            case CONCAT:
                return STRING;
            case NEW:
                return "L" + owner + ";";
            case SLOT:
                return a != null ? a.type() : type;
            case TERNARY: {
                if (isBooleanChoice()) {
                    // A choice of 0 and 1 is an int until a boolean context prints it as its
                    // condition.
                    return "I";
                }
                String x = a.type();
                String y = b.type();
                // An int literal arm takes whatever the other arm is, so the other arm's type
                // wins.
                if (x == null || a.resolve().kind == LITERAL && a.resolve().value instanceof Integer) {
                    return y;
                }
                // Differing reference types leave the type open as null; a primitive first arm is
                // kept.
                return y == null || x.equals(y) || x.length() == 1 ? x : null;
            }
            case ASSIGN:
            case INC:
                return a.type();
            case ARRAY:
                // baload reads byte and boolean arrays alike, so the array's own element type
                // decides.
                if (type == null || type.equals("B")) {
                    String arrayType = a.type();
                    if (arrayType != null && arrayType.startsWith("[")) {
                        return arrayType.substring(1);
                    }
                }
                return type;
            case BINARY:
                // &, | and ^ on a boolean operand are logical and yield a boolean.
                if ((op == AND || op == OR || op == XOR) && ("Z".equals(a.type()) || "Z".equals(b.type()))) {
                    return "Z";
                }
                return type;
            default:
                return type;
        }
    }

    /**
     * @return whether the value takes two stack slots (long or double)
     */
    final boolean isWide() {
        Expr e = resolve();
        if (e.kind == LOCAL) {
            return e.var.kind == 'J' || e.var.kind == 'D';
        }
        return Types.isWide(e.type());
    }

    /**
     * @return whether the value is a float or double, whose comparisons are false for NaN, so
     *         negating one does not flip its operator
     */
    private boolean isFloating() {
        Expr e = resolve();
        if (e.kind == LOCAL) {
            return e.var.kind == 'F' || e.var.kind == 'D';
        }
        String t = e.type();
        return "F".equals(t) || "D".equals(t);
    }

    final boolean isInt(int v) {
        Expr e = resolve();
        return e.kind == LITERAL && e.value instanceof Integer && ((Integer) e.value).intValue() == v;
    }

    final boolean isThis() {
        Expr e = resolve();
        return e.kind == LOCAL && e.var.isThis;
    }

    /**
     * @return whether the expression reads nothing a statement could change in between
     */
    final boolean isPure() {
        Expr e = resolve();
        return e.kind == LITERAL || e.kind == LOCAL || e.kind == CLASSLIT
            || e.kind == FIELD && (e.a == null || e.a.isPure());
    }

    /**
     * @return whether both denote the same variable, field or array element, evaluated once or
     *         without side effects
     */
    final boolean sameTarget(Expr o) {
        Expr x = resolve();
        Expr y = o.resolve();
        if (x == y) {
            return true;
        }
        if (x.kind != y.kind) {
            return false;
        }
        switch (x.kind) {
            case LOCAL:
                return x.var == y.var;
            case LITERAL:
                return x.value == null ? y.value == null : x.value.equals(y.value);
            case FIELD:
                // Fields match only when read from the same object value, or both are static.
                return x.name.equals(y.name) && x.owner.equals(y.owner)
                    && (x.a == null ? y.a == null : y.a != null && sameValue(x.a, y.a));
            case ARRAY:
                return sameValue(x.a, y.a) && sameValue(x.b, y.b);
            default:
                return false;
        }
    }

    /**
     * @return whether both are one evaluation (a copy made by dup) or equal side-effect free
     *         expressions
     */
    private static boolean sameValue(Expr x, Expr y) {
        // Identity after resolve means one value copied by dup, which is evaluated only once.
        return x.resolve() == y.resolve() || x.isPure() && x.sameTarget(y);
    }

    /**
     * @return the condition that holds when this one does not
     */
    final Expr negate() {
        Expr e = resolve();
        if (e.kind == UNARY && e.op == NOT) {
            return e.a;
        }
        if (e.kind == BINARY) {
            if (e.op == LAND || e.op == LOR) {
                // De Morgan: !(x && y) is !x || !y.
                return binary(e.op == LAND ? LOR : LAND, e.a.negate(), e.b.negate(), "Z");
            }
            // For floats, !(x < y) is not x >= y, since both are false for NaN, so only == and !=
            // are flipped.
            if (e.op >= EQ && e.op <= LE && (e.op <= NE || !e.a.isFloating())) {
                return binary(e.op ^ 1, e.a, e.b, "Z");
            }
        }
        // A boolean ternary is negated arm by arm, keeping its condition.
        if (e.kind == TERNARY && "Z".equals(e.type())) {
            return ternary(e.c, e.a.negate(), e.b.negate());
        }
        return unary(NOT, e, "Z");
    }

    /**
     * @return the value as a method argument or string part of the type want: a char passed as an
     *         int is cast, as without the cast it would pick a char overload or print as a char
     */
    final Expr asArgument(String want) {
        return "I".equals(want) && "C".equals(type()) ? cast("I", this) : this;
    }

    /**
     * @return whether the expression is a comparison of a boolean with 0, printed as the boolean
     */
    private boolean isBooleanTest() {
        return kind == BINARY && (op == EQ || op == NE) && b.isInt(0) && "Z".equals(a.type());
    }

    private int prec(String want) {
        switch (kind) {
            case LITERAL:
                // A number printed in boolean or char form has no minus sign.
                if (value instanceof Number && !("Z".equals(want) || "C".equals(want) || "C".equals(type))) {
                    // A leading minus makes the literal bind like a unary operator, so a member
                    // access on it gets parentheses.
                    return value.toString().charAt(0) == '-' ? 13 : 15;
                }
                return 15;
            case NEWARRAY:
                return 14;
            case UNARY:
            case CAST:
                return 13;
            case INC:
                // Nonzero op is the prefix form, which binds like a unary operator.
                return op != 0 ? 13 : 14;
            case BINARY:
                if (isBooleanTest()) {
                    // x == 0 prints as !x; x != 0 prints as x with x's own precedence.
                    return op == EQ ? 13 : a.resolve().prec(null);
                }
                return PREC[op];
            case INSTANCEOF:
                return 9;
            case TERNARY:
                if ("Z".equals(want) && isBooleanChoice()) {
                    // Printed as its condition, it takes that condition's precedence.
                    return (a.isInt(1) ? c : c.negate()).resolve().prec(null);
                }
                return 2;
            case ASSIGN:
                return 1;
            case CONCAT:
                return 11;
            default:
                return 15;
        }
    }

    /**
     * @return whether this is cond ? 1 : 0 or cond ? 0 : 1, in boolean context the condition
     */
    private boolean isBooleanChoice() {
        return a.isInt(1) && b.isInt(0) || a.isInt(0) && b.isInt(1);
    }

    public final void print(StringBuffer sb, MethodDecompiler m, int minPrec, String want) {
        if (kind == SLOT) {
            if (a == null) {
                throw new IllegalStateException("stack value without source");
            }
            a.print(sb, m, minPrec, want);
            return;
        }
        if (kind == LOCAL && m.substitute(var) != null) {
            m.substitute(var).print(sb, m, minPrec, want);
            return;
        }
        if (kind == ACCESS) {
            m.printAccess(sb, this, minPrec, want);
            return;
        }
        // A toString that ends an append chain prints as a + concatenation.
        if (kind == CALL && name.equals("toString") && args.length == 0) {
            Expr concat = concat(a);
            if (concat != null) {
                concat.print(sb, m, minPrec, want);
                return;
            }
        }
        int p = prec(want);
        boolean paren = p < minPrec;
        if (paren) {
            sb.append('(');
        }
        switch (kind) {
            case LITERAL:
                // An int literal takes the wanted form (boolean, char ...) unless the context
                // wants an int or nothing.
                sb.append(Literals.format(value, want != null && value instanceof Integer
                    && !"I".equals(want) ? want : type));
                break;
            case LOCAL:
                if (m.isOuterParam(var)) {
                    sb.append(m.typeName(var.type)).append(".this");
                } else {
                    sb.append(var.isThis ? "this" : var.name);
                }
                break;
            case FIELD:
                m.printField(sb, this);
                break;
            case ARRAY:
                a.print(sb, m, 15, null);
                sb.append('[');
                b.print(sb, m, 1, "I");
                sb.append(']');
                break;
            case LENGTH:
                a.print(sb, m, 14, null);
                sb.append(".length");
                break;
            case CALL:
                m.printCall(sb, this);
                break;
            case NEW:
                m.printNew(sb, this);
                break;
            case NEWARRAY:
                printNewArray(sb, m);
                break;
            case UNARY:
                sb.append(op == NEG ? "-" : op == NOT ? "!" : "~");
                int mark = sb.length();
                a.print(sb, m, 13, null);
                // A space keeps the negation of -1 from printing as the decrement --1.
                if (op == NEG && sb.length() > mark && sb.charAt(mark) == '-') {
                    sb.insert(mark, ' ');
                }
                break;
            case BINARY:
                printBinary(sb, m, want);
                break;
            case CAST:
                sb.append('(').append(m.typeName(type)).append(") ");
                a.print(sb, m, 13, null);
                break;
            case INSTANCEOF:
                a.print(sb, m, 9, null);
                sb.append(" instanceof ").append(m.typeName(desc));
                break;
            case TERNARY:
                if ("Z".equals(want) && isBooleanChoice()) {
                    (a.isInt(1) ? c : c.negate()).print(sb, m, p, null);
                } else {
                    // The condition needs more than ?: itself, so a nested ternary condition gets
                    // parentheses.
                    m.condition(sb, c, 3);
                    sb.append(" ? ");
                    // Arms at 2 let a ternary nest in an arm without parentheses, as ?: groups to
                    // the right.
                    a.print(sb, m, 2, want);
                    sb.append(" : ");
                    b.print(sb, m, 2, want);
                }
                break;
            case ASSIGN:
                printAssign(sb, m, false);
                break;
            case INC:
                if (op != 0) {
                    sb.append(((Integer) value).intValue() > 0 ? "++" : "--");
                }
                a.print(sb, m, 14, null);
                if (op == 0) {
                    sb.append(((Integer) value).intValue() > 0 ? "++" : "--");
                }
                break;
            case CLASSLIT:
                sb.append(m.typeName(desc)).append(".class");
                break;
            case CONCAT:
                printConcat(sb, m);
                break;
            case CAUGHT:
                throw new IllegalStateException("exception value outside its handler");
            default:
                throw new IllegalStateException("unprintable expression " + kind);
        }
        if (paren) {
            sb.append(')');
        }
    }

    /**
     * Prints a binary operation; &, | and ^ wanted as a boolean take boolean operands.
     */
    private void printBinary(StringBuffer sb, MethodDecompiler m, String want) {
        if (isBooleanTest()) {
            if (op == EQ) {
                sb.append('!');
                a.print(sb, m, 13, null);
            } else {
                a.print(sb, m, 0, null);
            }
            return;
        }
        int p = PREC[op];
        String at = a.type();
        String bt = b.type();
        boolean typed = op >= AND && op <= LE;
        if (op <= XOR && "Z".equals(want)) {
            at = want;
            bt = want;
        }
        // Each side of a comparison or bitwise op is printed as the other's type, so an int
        // literal beside a char prints as a char; when b is a literal, a keeps its own form.
        a.print(sb, m, p, typed && b.resolve().kind != LITERAL ? bt : null);
        sb.append(' ').append(OPS[op]).append(' ');
        // Left operands group first, so the right one needs a tighter bind: a - (b - c) keeps its
        // parentheses; && and || chains do not need them.
        b.print(sb, m, op == LAND || op == LOR ? p : p + 1, typed ? at : null);
    }

    /**
     * Prints target = value, as target op= operand where value applies op to the target (maybe
     * cast back to the target's type, which op= does by itself); as a statement (asStatement)
     * an increment by one prints as target++ or target--.
     */
    final void printAssign(StringBuffer sb, MethodDecompiler m, boolean asStatement) {
        Expr value = b.resolve();
        String t = a.type();
        // A widening cast, or a cast back to the target's type around an op on the target, is
        // dropped, so b = (byte) (b + 1) prints as b++.
        if (value.kind == CAST && (Types.widens(value.a.type(), value.type)
                || value.type.equals(t) && value.a.resolve().kind == BINARY && value.a.resolve().a.sameTarget(a))) {
            value = value.a.resolve();
        }
        // Only the operators up to XOR have a compound assignment form.
        if (value.kind == BINARY && value.op <= XOR && value.a.sameTarget(a)) {
            // A long increment adds the literal 1L, which isInt does not match.
            if ((value.op == ADD || value.op == SUB) && (value.b.isInt(1) || isOne(value.b.resolve()))) {
                if (asStatement) {
                    a.print(sb, m, 14, null);
                    sb.append(value.op == ADD ? "++" : "--");
                } else {
                    sb.append(value.op == ADD ? "++" : "--");
                    a.print(sb, m, 14, null);
                }
                return;
            }
            a.print(sb, m, 14, null);
            sb.append(' ').append(OPS[value.op]).append("= ");
            // A shift count is not converted to the target's type, so it keeps its own form.
            value.b.print(sb, m, 1, value.op >= SHL && value.op <= USHR ? null : t);
            return;
        }
        a.print(sb, m, 14, null);
        sb.append(" = ");
        value.print(sb, m, 1, t);
    }

    private static boolean isOne(Expr e) {
        return e.kind == LITERAL && e.value instanceof Long && ((Long) e.value).longValue() == 1;
    }

    private void printNewArray(StringBuffer sb, MethodDecompiler m) {
        // value holds the initializer elements of new T[] {...}.
        if (value != null) {
            sb.append("new ").append(m.typeName(type)).append(" {");
            String element = type.substring(1);
            ItemList elements = (ItemList) value;
            for (int i = 0; i < elements.count(); i++) {
                sb.append(i == 0 ? "" : ", ");
                ((Expr) elements.get(i)).print(sb, m, 1, element);
            }
            sb.append('}');
            return;
        }
        int dims = 0;
        // Counts the leading '[', so "[[I" has two dimensions; args may be fewer, as in new
        // int[3][].
        while (type.charAt(dims) == '[') {
            dims++;
        }
        sb.append("new ").append(m.typeName(type.substring(dims)));
        for (int i = 0; i < dims; i++) {
            sb.append('[');
            if (i < args.length) {
                args[i].print(sb, m, 1, "I");
            }
            sb.append(']');
        }
    }

    /**
     * @return the string concatenation a toString call on object ends, or null: a chain of append
     *         calls on a new StringBuilder or StringBuffer
     */
    static Expr concat(Expr object) {
        ItemList parts = new ItemList();
        ItemList wants = new ItemList();
        Expr e = object.resolve();
        // Walks from toString back to the builder; inserting at 0 keeps the parts in source order.
        while (e.kind == CALL && e.name.equals("append") && e.args.length == 1 && isBuffer(e.owner)) {
            parts.insert(0, e.args[0]);
            wants.insert(0, Types.params(e.desc)[0]);
            e = e.a.resolve();
        }
        // A builder with no appends, or not created here, stays a plain call.
        if (e.kind != NEW || !isBuffer(e.owner) || parts.isEmpty()) {
            return null;
        }
        // Only the String constructor argument becomes the first part; any other constructor
        // leaves the call unchanged.
        if (e.args.length == 1) {
            if (!e.desc.equals("(Ljava/lang/String;)V")) {
                return null;
            }
            parts.insert(0, e.args[0]);
            wants.insert(0, STRING);
        } else if (e.args.length != 0) {
            return null;
        }
        return concat(parts, wants);
    }

    static Expr concat(ItemList parts, ItemList wants) {
        Expr result = new Expr(CONCAT, STRING);
        result.args = new Expr[parts.count()];
        parts.copyTo(result.args);
        result.wants = new String[wants.count()];
        wants.copyTo(result.wants);
        return result;
    }

    private static boolean isBuffer(String owner) {
        return owner.equals("java/lang/StringBuilder") || owner.equals("java/lang/StringBuffer");
    }

    private void printConcat(StringBuffer sb, MethodDecompiler m) {
        int start = 0;
        // A first part that is not a String gets "" in front, so + concatenates rather than adds:
        // "" + 1 + 2, not 1 + 2.
        if (!STRING.equals(args[0].type()) || args[0].resolve().kind == LITERAL && args[0].resolve().value == null) {
            sb.append("\"\"");
        } else {
            // Later parts print at 12, so an addition inside one keeps its parentheses: "" + (a +
            // b).
            args[0].print(sb, m, 11, null);
            start = 1;
        }
        for (int i = start; i < args.length; i++) {
            sb.append(" + ");
            args[i].asArgument(wants[i]).print(sb, m, 12, wants[i]);
        }
    }
}
