package ru.raldaro.jclazz.decompiler.engine;

import java.util.Enumeration;
import java.util.Hashtable;

import ru.raldaro.jclazz.core.constants.CONSTANT;
import ru.raldaro.jclazz.core.constants.CONSTANT_String;
import ru.raldaro.jclazz.core.infoj.ClazzPrinter;
import ru.raldaro.jclazz.decompiler.engine.ops.ExprView;
import ru.raldaro.jclazz.decompiler.engine.ops.ReturnView;
import unnamed.AttributeInfo;
import unnamed.Block;
import unnamed.ClassFile;
import unnamed.CodeAttribute;
import unnamed.DecompilerSettings;
import unnamed.ExceptionHandler;
import unnamed.IgnoredAttribute;
import unnamed.ItemList;
import unnamed.LineNumberTableAttribute;
import unnamed.MethodInfo;
import unnamed.Node;
import unnamed.Opcodes;

/**
 * Decompiles one method: reads its code into blocks and variables, runs each block, folds
 * expressions split over blocks, nests the statements, tidies them (declarations, names) and
 * prints them. It is also the printing context of the method's statements and expressions.
 */
public final class MethodDecompiler {
    final ClassDecompiler cls;
    final ClassFile cf;
    final MethodInfo method;
    final String desc;
    final String[] paramTypes;
    final String returnType;
    final boolean isStatic;

    FlowGraph graph;
    int maxStack;
    Block body;

    /** Uses of stack values from other blocks, noted once the blocks are joined: Object[2] pairs. */
    private final ItemList pendingUses = new ItemList();

    /** Stores into a copy of an array from another block, in order (ExprView items). */
    final ItemList elements = new ItemList();

    /** The variables of the body, named by Scopes. */
    final ItemList vars = new ItemList();

    private int labels;

    /** Indentation of the statement being printed; an anonymous class body nests under it. */
    String lineIndent = "";

    /** While an accessor call prints as the access it makes: its parameters' arguments. */
    private Hashtable subst;

    MethodDecompiler(ClassDecompiler cls, MethodInfo method) {
        this.cls = cls;
        this.cf = cls.cf;
        this.method = method;
        desc = method.getDescriptor().getDescriptor();
        paramTypes = Types.params(desc);
        returnType = Types.returnType(desc);
        // 0x0008 is ACC_STATIC.
        isStatic = (method.getAccessFlags() & 0x0008) != 0;
    }

    final String name() {
        return method.getName();
    }

    /**
     * Builds the body; an abstract or native method has none.
     */
    void build() {
        CodeAttribute attribute = method.getCode();
        if (attribute == null) {
            return;
        }
        Code code = new Code(attribute.getCode());
        maxStack = attribute.getMaxStack();
        graph = new FlowGraph(code, attribute.getExceptionTable(), paramTypes, isStatic,
            attribute.getLocalVariables());
        if (!isStatic) {
            // Slot 0 of an instance method is this.
            graph.params[0].type = Types.ofClass(cls.name);
        }
        Interpreter interpreter = new Interpreter(this);
        BasicBlock[] blocks = graph.blocks;
        // A block's entry is built from the exit of the first predecessor run before it: SLOT
        // placeholders with that value's type, resolved once Reducer joins the blocks.
        for (int i = 0; i < blocks.length; i++) {
            BasicBlock b = blocks[i];
            if (b.handler) {
                Expr caught = new Expr(Expr.CAUGHT, "Ljava/lang/Throwable;");
                for (int k = 0; k < graph.handlers.length; k++) {
                    ExceptionHandler h = graph.handlers[k];
                    // The last handler at this pc with a catch type decides; a catch-all one
                    // leaves Throwable.
                    if (h.handlerPc == b.start && h.catchType != null) {
                        caught.type = Types.ofClass(h.catchType.getInternalName());
                    }
                }
                b.entry = new Expr[] {caught};
            } else if (b.entry == null) {
                b.entry = new Expr[0];
            }
            interpreter.run(b);
            int[] succ = b.successors();
            for (int k = 0; k < succ.length; k++) {
                BasicBlock s = graph.at(succ[k]);
                if (s == null) {
                    // A jump target that is not a block start.
                    throw new IllegalStateException("jump to " + succ[k] + " inside an instruction");
                }
                s.preds.add(b);
                if (s.entry == null && !s.handler) {
                    s.entry = new Expr[b.exit.length];
                    for (int j = 0; j < b.exit.length; j++) {
                        s.entry[j] = new Expr(Expr.SLOT, b.exit[j].type());
                    }
                }
            }
        }
        // Reducing first, since construct, initializers and the pending uses all resolve SLOT
        // entries.
        new Reducer(blocks).reduce();
        construct(blocks);
        initializers(blocks);
        for (int i = 0; i < pendingUses.count(); i++) {
            Object[] use = (Object[]) pendingUses.get(i);
            Expr value = ((Expr) use[0]).resolve();
            // A use still on an unresolved SLOT is not noted.
            if (value.kind != Expr.SLOT) {
                noteUse(value, (String) use[1]);
            }
        }
        body = new Block(null);
        body.setOwner(this);
        new Structurer(this).build(body, 0, code.bytes.length, -1);
        new Scopes(this).tidy(body);
    }

    /**
     * Completes the objects whose constructor call ran on a stack value from another block (the
     * arguments held a ?: expression): the call, left as a statement, fills the new object in,
     * unless it is a this(...) or super(...) call.
     */
    private static void construct(BasicBlock[] blocks) {
        for (int i = 0; i < blocks.length; i++) {
            ItemList stmts = blocks[i].stmts;
            for (int k = stmts.count() - 1; k >= 0 && !blocks[i].merged; k--) {
                Expr e = stmts.get(k) instanceof ExprView ? ((ExprView) stmts.get(k)).getExpr() : null;
                if (e != null && e.kind == Expr.CALL && e.op == -1) {
                    Expr created = e.a.resolve();
                    if (created.isThis()) {
                        // this(...) or super(...) stays a statement, marked as a special call.
                        e.op = 1;
                        continue;
                    }
                    if (created.kind != Expr.NEW || created.args != null) {
                        throw new IllegalStateException("constructor call on no new object");
                    }
                    created.args = e.args;
                    created.desc = e.desc;
                    // The NEW now carries the call, so the statement goes.
                    stmts.removeAt(k);
                }
            }
        }
    }

    /**
     * Joins the stores into an array made in another block (before a ?: element), each into the
     * next index, to the array's initializer.
     */
    private void initializers(BasicBlock[] blocks) {
        for (int i = 0; i < elements.count(); i++) {
            Expr store = ((ExprView) elements.get(i)).getExpr();
            Expr array = store.a.a.resolve();
            if (array.kind != Expr.NEWARRAY || array.args.length != 1
                    || array.args[0].resolve().kind != Expr.LITERAL) {
                continue;
            }
            // Stores join only in index order, like the in-block initializer in arrayStore.
            ItemList values = array.value == null ? new ItemList() : (ItemList) array.value;
            if (store.a.b.isInt(values.count())) {
                values.add(store.b);
                array.value = values;
                for (int k = 0; k < blocks.length; k++) {
                    for (int j = blocks[k].stmts.count() - 1; j >= 0; j--) {
                        if (blocks[k].stmts.get(j) == elements.get(i)) {
                            blocks[k].stmts.removeAt(j);
                        }
                    }
                }
            }
        }
    }

    /**
     * @return a variable for a catch clause whose handler drops the exception
     */
    LocalVar newVar(String caught) {
        LocalVar var = new LocalVar(-1, 'A');
        var.type = caught == null ? "Ljava/lang/Throwable;"
            : Types.ofClass(caught.indexOf('|') < 0 ? caught : caught.substring(0, caught.indexOf('|')));
        var.typed = true;
        return var;
    }

    void noteStore(Expr target, Expr value) {
        if (target.kind == Expr.LOCAL) {
            target.var.stored.add(value);
        }
    }

    /**
     * Records that e is used where a value of type want is expected, for the type of a variable;
     * the operands of &, | and ^ are used as their result is (booleans where it is one).
     */
    void noteUse(Expr e, String want) {
        Expr r = e.resolve();
        if (r.kind == Expr.LOCAL && want != null) {
            r.var.used.add(want);
        } else if (r.kind == Expr.TERNARY || r.kind == Expr.BINARY && r.op >= Expr.AND && r.op <= Expr.XOR) {
            noteUse(r.a, want);
            noteUse(r.b, want);
        } else if (r.kind == Expr.SLOT) {
            pendingUses.add(new Object[] {r, want});
        }
    }

    /**
     * @return whether a static method is an accessor javac adds for private members
     */
    static boolean isAccessor(String name) {
        return name.startsWith("access$");
    }

    /**
     * @return the string arguments of a bootstrap method entry, or null
     */
    String[] bootstrapStrings(int index) {
        AttributeInfo[] attributes = cf.getAttributes();
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] instanceof IgnoredAttribute && attributes[i].getName().equals("BootstrapMethods")) {
                byte[] b = ((IgnoredAttribute) attributes[i]).getBytes();
                // The bytes begin with a u2 entry count. Each entry is a u2 method ref, a u2
                // argument count and u2 arguments, so an entry with 3 arguments takes 10 bytes.
                int p = 2;
                for (int k = 0; k < index; k++) {
                    p += 4 + 2 * (((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff));
                }
                int count = ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
                ItemList strings = new ItemList();
                for (int k = 0; k < count; k++) {
                    CONSTANT c = cf.getConstant(((b[p + 4 + 2 * k] & 0xff) << 8) | (b[p + 5 + 2 * k] & 0xff));
                    // Only string arguments are kept, so the result's indexes count strings only.
                    if (c instanceof CONSTANT_String) {
                        strings.add(((CONSTANT_String) c).getString());
                    }
                }
                String[] result = new String[strings.count()];
                strings.copyTo(result);
                return result;
            }
        }
        return null;
    }

    /**
     * @return the method's text: its header and body, or the header and a comment with the
     *         error that stopped its decompiling
     */
    String decompile(String indent, Throwable error) {
        StringBuffer sb = new StringBuffer(indent);
        cls.header(sb, this);
        if (method.getCode() == null) {
            return sb.append(";\n").toString();
        }
        if (error == null) {
            body.setIndent(indent);
            return sb.append(body.toSource()).toString();
        }
        String inner = indent + DecompilerSettings.indent;
        sb.append(" {\n").append(inner).append("/* Error: ").append(clean(error.toString()));
        if (DecompilerSettings.printBytecodeOnError) {
            byte[] code = method.getCode().getCode();
            sb.append('\n');
            for (int pc = 0; pc < code.length; pc += Opcodes.length(code, pc)) {
                sb.append(inner).append("   ").append(pc).append(": ")
                    .append(clean(ClazzPrinter.instruction(cf, code, pc))).append('\n');
            }
            sb.append(inner);
        } else {
            sb.append(' ');
        }
        return sb.append("*/\n").append(indent).append("}\n").toString();
    }

    private static String clean(String text) {
        StringBuffer sb = new StringBuffer(text);
        for (int i = 0; i < sb.length(); i++) {
            char ch = sb.charAt(i);
            if (ch == '\n' || ch == '\r') {
                sb.setCharAt(i, ' ');
            } else if (ch == '/' && i > 0 && sb.charAt(i - 1) == '*') {
                sb.insert(i, ' ');
            }
        }
        return sb.toString();
    }

    /**
     * @return the comment put before a statement: its source line, then each instruction it came
     *         from with its offset
     */
    public final String codeComment(Node node, String indent) {
        int start = node.getOffset();
        int end = node.getCodeEnd();
        // A node with no code range gets no comment.
        if (start < 0 || end <= start) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        LineNumberTableAttribute lines = method.getCode().getLineNumbers();
        if (lines != null && lines.getLineNumber(start) >= 0) {
            sb.append(indent).append("// line ").append(lines.getLineNumber(start)).append('\n');
        }
        byte[] code = graph.code.bytes;
        for (int pc = start; pc < end; pc = graph.code.next(pc)) {
            sb.append(indent).append("//   ").append(pc).append(": ")
                .append(clean(ClazzPrinter.instruction(cf, code, pc))).append('\n');
        }
        return sb.toString();
    }

    public final void setLineIndent(String indent) {
        lineIndent = indent;
    }

    public final String newLabel() {
        return "label" + (++labels);
    }

    public final String condition(Expr e) {
        StringBuffer sb = new StringBuffer();
        condition(sb, e, 0);
        return sb.toString();
    }

    final void condition(StringBuffer sb, Expr e, int prec) {
        e.print(sb, this, prec, "Z");
    }

    public final String expression(Expr e) {
        StringBuffer sb = new StringBuffer();
        e.print(sb, this, 0, null);
        return sb.toString();
    }

    /**
     * @return a returned value, in the form the method's return type wants
     */
    public final String returned(Expr e) {
        Expr value = e.resolve();
        // A widening cast is implicit in a return, e.g. (long) i returned from a long method
        // prints as i.
        if (value.kind == Expr.CAST && Types.widens(value.a.type(), value.type)) {
            value = value.a;
        }
        StringBuffer sb = new StringBuffer();
        value.print(sb, this, 0, returnType);
        return sb.toString();
    }

    /**
     * @return a statement's text without indentation and semicolon, as a for header wants it
     */
    public final String inline(Node node) {
        return statement((ExprView) node);
    }

    public final String typeName(String desc) {
        return cls.typeName(desc);
    }

    public final String className(String internalName) {
        return cls.className(internalName);
    }

    /**
     * @return the text of an expression statement or declaration
     */
    public final String statement(ExprView view) {
        StringBuffer sb = new StringBuffer();
        Expr e = view.getExpr();
        LocalVar declared = view.getDeclared();
        if (declared != null) {
            sb.append(typeName(declared.type)).append(' ').append(declared.name);
            if (e != null) {
                sb.append(" = ");
                Expr value = e.b.resolve();
                if (value.kind == Expr.CAST && Types.widens(value.a.type(), value.type)) {
                    value = value.a;
                }
                // Precedence 1 puts parentheses around an assignment used as the initializer.
                value.print(sb, this, 1, declared.type);
            }
            return sb.toString();
        }
        Expr r = e.resolve();
        if (r.kind == Expr.ASSIGN) {
            r.printAssign(sb, this, true);
        } else if (r.kind == Expr.INC) {
            // As a statement, postfix and prefix mean the same, so postfix is printed.
            r.a.print(sb, this, 14, null);
            sb.append(((Integer) r.value).intValue() > 0 ? "++" : "--");
        } else {
            r.print(sb, this, 0, null);
        }
        return sb.toString();
    }

    /**
     * @return the argument a parameter stands for while an accessor prints, or null
     */
    final Expr substitute(LocalVar var) {
        return subst == null ? null : (Expr) subst.get(var);
    }

    /**
     * @return whether var is the enclosing instance that an inner class's constructor gets first,
     *         which the source names Outer.this
     */
    final boolean isOuterParam(LocalVar var) {
        return name().equals("<init>") && cls.hasOuterInstance() && var == paramVar(0);
    }

    /**
     * @return whether a local variable or parameter has the name, so a field of it needs "this."
     */
    final boolean hidesName(String name) {
        for (int i = 0; i < vars.count(); i++) {
            LocalVar var = (LocalVar) vars.get(i);
            if (!var.isThis && name.equals(var.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints a field access. The class's own static fields go by simple name (a final one may
     * only be assigned so) unless a variable hides them; this$0 fields are the enclosing
     * instance, Outer.this; val$ fields of an anonymous class are the values it captured.
     */
    final void printField(StringBuffer sb, Expr e) {
        if (e.a == null) {
            // The class's own static fields print by simple name, unless a local or parameter of
            // the same name hides them.
            if (!e.owner.equals(cls.name) || hidesName(e.name)) {
                sb.append(className(e.owner)).append('.');
            }
            sb.append(e.name);
            return;
        }
        if (e.name.startsWith("this$")) {
            sb.append(typeName(e.desc)).append(".this");
            return;
        }
        if (e.name.startsWith("val$") && cls.printCaptured(sb, e.owner, e.name)) {
            return;
        }
        if (isAnonymousOuter(e.a)) {
            sb.append(e.name);
            return;
        }
        if (e.a.isThis() && substitute(e.a.resolve().var) == null) {
            if (DecompilerSettings.suppressThis && !hidesName(e.name)) {
                sb.append(e.name);
                return;
            }
        }
        e.a.print(sb, this, 15, null);
        sb.append('.').append(e.name);
    }

    /**
     * @return whether e is the enclosing instance of an anonymous class, whose members a nested
     *         class reaches by simple name
     */
    private boolean isAnonymousOuter(Expr e) {
        Expr r = e.resolve();
        return r.kind == Expr.FIELD && r.name.startsWith("this$") && cls.isAnonymous(r.desc);
    }

    final void printCall(StringBuffer sb, Expr e) {
        int[] written = {0, e.args.length};
        if (e.name.equals("<init>")) {
            // Only the arguments within written are printed for this(...) or super(...).
            written = cls.writtenArgs(e);
            sb.append(e.owner.equals(cls.name) ? "this" : "super");
        } else {
            if (e.op == 2) {
                if (!e.owner.equals(cls.name)) {
                    sb.append(className(e.owner)).append('.');
                }
            } else if (isAnonymousOuter(e.a)) {
                // an enclosing anonymous class has no name to qualify with
            } else if (e.a.isThis() && substitute(e.a.resolve().var) == null) {
                if (e.op == 1 && !e.owner.equals(cls.name)) {
                    sb.append("super.");
                } else if (!DecompilerSettings.suppressThis) {
                    sb.append("this.");
                }
            } else {
                e.a.print(sb, this, 15, null);
                sb.append('.');
            }
            sb.append(e.name);
        }
        printArgs(sb, e.args, Types.params(e.desc), written[0], written[1]);
    }

    /**
     * Prints the arguments from index first to before last, in parentheses.
     */
    final void printArgs(StringBuffer sb, Expr[] args, String[] params, int first, int last) {
        sb.append('(');
        for (int i = first; i < last; i++) {
            if (i > first) {
                sb.append(", ");
            }
            printArg(sb, args[i], params[i]);
        }
        sb.append(')');
    }

    /**
     * Prints a method argument; an int constant for a byte or short parameter needs a cast there,
     * and so does a char for an int one (see Expr.asArgument).
     */
    final void printArg(StringBuffer sb, Expr arg, String param) {
        Expr r = arg.resolve();
        // An int literal for a byte or short parameter needs a cast, e.g. f((byte) 1); precedence
        // 13 is the cast operand's.
        if ((param.equals("B") || param.equals("S")) && r.kind == Expr.LITERAL) {
            sb.append('(').append(typeName(param)).append(") ");
            r.print(sb, this, 13, param);
            return;
        }
        arg.asArgument(param).print(sb, this, 0, param);
    }

    final void printNew(StringBuffer sb, Expr e) {
        if (e.args == null) {
            throw new IllegalStateException("object created without constructor call");
        }
        cls.printNew(sb, e, this);
    }

    /**
     * Prints a call of a synthetic accessor as the field access or call it makes, its parameters
     * standing for the call's arguments.
     */
    final void printAccess(StringBuffer sb, Expr e, int prec, String want) {
        MethodDecompiler accessor = cls.accessor(e.owner, e.name, e.desc);
        Expr template = accessor == null ? null : accessor.template();
        if (template == null) {
            sb.append(className(e.owner)).append('.').append(e.name);
            printArgs(sb, e.args, Types.params(e.desc), 0, e.args.length);
            return;
        }
        Hashtable map = new Hashtable();
        // The outer mappings are copied, so an accessor printed within another still sees the
        // outer arguments.
        if (subst != null) {
            for (Enumeration k = subst.keys(); k.hasMoreElements();) {
                Object key = k.nextElement();
                map.put(key, subst.get(key));
            }
        }
        // Arguments beyond the accessor's parameter slots, or whose variable is null, stay
        // unmapped.
        for (int i = 0; i < e.args.length && i < accessor.graph.params.length; i++) {
            LocalVar param = accessor.paramVar(i);
            if (param != null) {
                map.put(param, e.args[i]);
            }
        }
        Hashtable old = subst;
        subst = map;
        try {
            template.print(sb, this, prec, want);
        } finally {
            // Restored even when printing throws.
            subst = old;
        }
    }

    /**
     * @return the variable of the i-th parameter
     */
    final LocalVar paramVar(int index) {
        int slot = isStatic ? 0 : 1;
        for (int i = 0; i < index; i++) {
            // long and double take two slots: in a static (JI) method, parameter 1 is slot 2.
            slot += Types.isWide(paramTypes[i]) ? 2 : 1;
        }
        return slot < graph.params.length ? graph.params[slot] : null;
    }

    /**
     * @return the expression an accessor's body returns or evaluates, or null when its body is
     *         more than that
     */
    final Expr template() {
        if (body == null) {
            return null;
        }
        int count = body.count();
        Node last = count > 0 ? body.get(count - 1) : null;
        // Only a body of one value return or one expression statement can print in place of a
        // call.
        if (count == 1 && last instanceof ReturnView && ((ReturnView) last).getValue() != null
                && !((ReturnView) last).isThrow()) {
            return ((ReturnView) last).getValue();
        }
        if (count == 1 && last instanceof ExprView && ((ExprView) last).getDeclared() == null) {
            return ((ExprView) last).getExpr();
        }
        return null;
    }
}
