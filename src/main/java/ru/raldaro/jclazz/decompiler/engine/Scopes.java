package ru.raldaro.jclazz.decompiler.engine;

import java.util.Hashtable;

import ru.raldaro.jclazz.decompiler.engine.ops.ElseBlock;
import ru.raldaro.jclazz.decompiler.engine.ops.ExprView;
import ru.raldaro.jclazz.decompiler.engine.ops.GoToView;
import ru.raldaro.jclazz.decompiler.engine.ops.IfBlock;
import ru.raldaro.jclazz.decompiler.engine.ops.LocalClassView;
import ru.raldaro.jclazz.decompiler.engine.ops.ReturnView;
import ru.raldaro.jclazz.decompiler.engine.ops.SyncBlock;
import unnamed.Block;
import unnamed.Instruction;
import unnamed.ItemList;
import unnamed.LabelBlock;
import unnamed.Node;

/**
 * Tidies a built method body: drops what javac adds (the closing return, the implicit super(),
 * the stores of an inner class's hidden fields, temporaries holding a returned value), then gives
 * each local variable a type, a declaration in the innermost block that holds all its uses, and a
 * name that no other variable in its scope has.
 */
final class Scopes {
    /**
     * Padded with spaces so a name is found only as a whole word.
     */
    private static final String KEYWORDS = " abstract assert boolean break byte case catch char class"
        + " const continue default do double else enum extends final finally float for goto if"
        + " implements import instanceof int interface long native new package private protected"
        + " public return short static strictfp super switch synchronized this throw throws"
        + " transient try void volatile while true false null ";

    private final MethodDecompiler m;

    /** For each variable, the nodes whose own expressions use it (ItemList of Node). */
    private final Hashtable uses = new Hashtable();

    /** The variables in order of first use. */
    private final ItemList order = new ItemList();

    /** For each variable, the block it is declared in. */
    private final Hashtable scopes = new Hashtable();

    /** For each class created (by internal name), the nodes creating it, and its first creation. */
    private final Hashtable created = new Hashtable();
    private final Hashtable creations = new Hashtable();

    Scopes(MethodDecompiler m) {
        this.m = m;
    }

    void tidy(Block body) {
        Node last = body.lastNode();
        // A goto node is left in place even when it matches this test.
        if (last instanceof ReturnView && ((ReturnView) last).getValue() == null
                && !((ReturnView) last).isThrow() && !(last instanceof GoToView)) {
            body.removeAt(body.count() - 1);
        }
        if (m.name().equals("<init>")) {
            dropHiddenStores(body);
        }
        collect(body);
        // Inlining drops statements, so the uses are collected again from scratch; scopes set from
        // instructions stay.
        inlineTemporaries(body);
        uses.clear();
        order.clear();
        created.clear();
        creations.clear();
        collect(body);
        // Each round passes narrow use types on and infers again, since a type found for one
        // variable changes what copies of it get. This runs three rounds, not until nothing
        // changes.
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < order.count(); i++) {
                passUses((LocalVar) order.get(i));
                infer((LocalVar) order.get(i));
            }
        }
        for (int i = 0; i < m.graph.params.length; i++) {
            LocalVar param = m.graph.params[i];
            if (param != null) {
                // Parameters are scoped to the whole body and listed in m.vars so local names are
                // checked against them.
                scopes.put(param, body);
                if (!contains(m.vars, param)) {
                    m.vars.add(param);
                }
            }
        }
        for (int i = 0; i < order.count(); i++) {
            LocalVar var = (LocalVar) order.get(i);
            if (var.type == null) {
                var.type = "Ljava/lang/Object;";
            }
            if (!var.isParam && scopes.get(var) == null) {
                declare(body, var);
            }
        }
        shapeFor(body);
        ClassDecompiler[] locals = m.cls.localClasses(m);
        // Each class is inserted before its first statement. Going backwards puts classes that
        // land at the same spot in list order.
        for (int i = locals.length - 1; i >= 0; i--) {
            declareClass(locals[i]);
        }
        for (int i = 0; i < m.graph.params.length; i++) {
            // Parameters are named before locals so they keep their table or base names, and
            // locals get the numbers.
            if (m.graph.params[i] != null && !m.graph.params[i].isThis) {
                name(m.graph.params[i]);
            }
        }
        for (int i = 0; i < order.count(); i++) {
            name((LocalVar) order.get(i));
        }
    }

    /**
     * Writes loops as for loops: a while whose last statement steps a variable its condition
     * reads (and nothing continues it, which would skip that step, and the step reads no
     * variable declared in the loop) takes the step as update; a
     * for loop takes the declaration before it as init when nothing after the loop uses that
     * variable.
     */
    private void shapeFor(Block block) {
        for (int i = 0; i < block.count(); i++) {
            Node node = block.get(i);
            if (node instanceof Block) {
                shapeFor((Block) node);
            }
            if (!(node instanceof LabelBlock) || ((LabelBlock) node).getExpr() == null) {
                continue;
            }
            LabelBlock loop = (LabelBlock) node;
            // Needs more than the step, so the body is not left empty.
            if (loop.getKind() == LabelBlock.WHILE && loop.count() > 1) {
                LocalVar stepped = stepped(loop.lastNode());
                if (stepped != null && reads(loop.getExpr(), stepped) && !continued(loop, loop)
                        && !readsInner(((ExprView) loop.lastNode()).getExpr(), loop)) {
                    ItemList update = new ItemList(1);
                    update.add(loop.lastNode());
                    loop.removeAt(loop.count() - 1);
                    loop.makeFor(null, update);
                }
            }
            // Runs after the while test, so a loop just made a for in this visit can take its init
            // too.
            if (loop.getKind() == LabelBlock.FOR && i > 0 && block.get(i - 1) instanceof ExprView) {
                ExprView init = (ExprView) block.get(i - 1);
                LocalVar var = init.getDeclared();
                if (var != null && init.getExpr() != null && onlyIn(var, init, loop)) {
                    block.removeAt(i - 1);
                    loop.setInit(init);
                    scopes.put(var, loop);
                    // The init was removed before the loop, so i points at the loop again.
                    i--;
                }
            }
        }
    }

    /**
     * @return the variable a statement increments or assigns from itself (i++, i += 2), or null
     */
    private static LocalVar stepped(Node node) {
        Expr e = node instanceof ExprView && ((ExprView) node).getDeclared() == null
            ? ((ExprView) node).getExpr().resolve() : null;
        if (e != null && e.kind == Expr.ASSIGN && e.a.kind == Expr.LOCAL && e.b.resolve().kind == Expr.BINARY
                && e.b.resolve().a.sameTarget(e.a)) {
            return e.a.var;
        }
        return null;
    }

    /**
     * @return whether e reads a variable declared inside loop, out of scope in its header
     */
    private boolean readsInner(Expr e, LabelBlock loop) {
        if (e == null) {
            return false;
        }
        // A variable declared inside the loop would be out of scope in the for header.
        if (e.kind == Expr.LOCAL && scopes.get(e.var) != null && encloses(loop, (Node) scopes.get(e.var))) {
            return true;
        }
        if (e.args != null) {
            for (int i = 0; i < e.args.length; i++) {
                if (readsInner(e.args[i], loop)) {
                    return true;
                }
            }
        }
        return readsInner(e.a, loop) || readsInner(e.b, loop) || readsInner(e.c, loop);
    }

    /**
     * @return whether a jump in block continues loop
     */
    private static boolean continued(Block block, LabelBlock loop) {
        for (int i = 0; i < block.count(); i++) {
            Node node = block.get(i);
            if (node instanceof GoToView && ((GoToView) node).continues(loop)
                    || node instanceof Block && continued((Block) node, loop)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether every use of var is the statement init or inside loop
     */
    private boolean onlyIn(LocalVar var, Node init, LabelBlock loop) {
        ItemList list = (ItemList) uses.get(var);
        for (int i = 0; i < list.count(); i++) {
            Node node = (Node) list.get(i);
            if (node != init && node != loop && !encloses(loop, node)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops super() without written arguments (an anonymous class's super call with any, as its
     * creation shows them) and the stores into this$0 and val$ fields of a constructor.
     */
    private void dropHiddenStores(Block body) {
        // Backwards, so removing a statement does not shift those still to be checked.
        for (int i = body.count() - 1; i >= 0; i--) {
            if (!(body.get(i) instanceof ExprView)) {
                continue;
            }
            Expr e = ((ExprView) body.get(i)).getExpr().resolve();
            // A call to <init> of this same class, a this(...) call, is kept.
            boolean superCall = e.kind == Expr.CALL && e.name.equals("<init>") && !e.owner.equals(m.cls.name)
                && (m.cls.anonymous || m.cls.writtenArgs(e)[0] >= m.cls.writtenArgs(e)[1]);
            boolean hidden = e.kind == Expr.ASSIGN && e.a.kind == Expr.FIELD && e.a.a != null && e.a.a.isThis()
                && (e.a.name.startsWith("this$") || e.a.name.startsWith("val$"));
            if (superCall || hidden) {
                body.removeAt(i);
            }
        }
    }

    /**
     * Records the variables each node of the block (and its nested blocks) uses.
     */
    private void collect(Block block) {
        for (int i = 0; i < block.count(); i++) {
            Node node = block.get(i);
            if (node instanceof ExprView) {
                ExprView view = (ExprView) node;
                if (view.getDeclared() != null) {
                    use(view.getDeclared(), node);
                }
                walk(view.getExpr(), node);
            } else if (node instanceof ReturnView) {
                walk(((ReturnView) node).getValue(), node);
            } else if (node instanceof IfBlock) {
                walk(((IfBlock) node).getCond(), node);
            } else if (node instanceof SyncBlock) {
                walk(((SyncBlock) node).getLock(), node);
            } else if (node instanceof LabelBlock) {
                LabelBlock loop = (LabelBlock) node;
                walk(loop.getExpr(), node);
                for (int k = 0; k < loop.getUpdate().count(); k++) {
                    walk(((ExprView) loop.getUpdate().get(k)).getExpr(), node);
                }
            } else if (node instanceof Instruction && ((Instruction) node).getVar() != null) {
                LocalVar var = ((Instruction) node).getVar();
                use(var, node);
                // A variable an instruction itself brings in is scoped to that node, so declare()
                // skips it.
                scopes.put(var, node);
            }
            if (node instanceof Block) {
                collect((Block) node);
            }
        }
    }

    private void walk(Expr e, Node node) {
        if (e == null) {
            return;
        }
        if (e.kind == Expr.LOCAL) {
            use(e.var, node);
        } else if (e.kind == Expr.NEW) {
            ItemList list = (ItemList) created.get(e.owner);
            if (list == null) {
                list = new ItemList(2);
                created.put(e.owner, list);
                // Only the first creation is kept; it supplies the expression for the class
                // declaration.
                creations.put(e.owner, e);
            }
            list.add(node);
        }
        walk(e.a, node);
        walk(e.b, node);
        walk(e.c, node);
        if (e.args != null) {
            for (int i = 0; i < e.args.length; i++) {
                walk(e.args[i], node);
            }
        }
        // An array creation with an initializer keeps its elements in value.
        if (e.kind == Expr.NEWARRAY && e.value != null) {
            ItemList elements = (ItemList) e.value;
            for (int i = 0; i < elements.count(); i++) {
                walk((Expr) elements.get(i), node);
            }
        }
    }

    private void use(LocalVar var, Node node) {
        // this is never collected, declared or renamed.
        if (var.isThis) {
            return;
        }
        ItemList list = (ItemList) uses.get(var);
        if (list == null) {
            list = new ItemList(2);
            uses.put(var, list);
            order.add(var);
        }
        list.add(node);
        if (m.vars.count() == 0 || !contains(m.vars, var)) {
            m.vars.add(var);
        }
    }

    private static boolean contains(ItemList list, Object o) {
        for (int i = 0; i < list.count(); i++) {
            if (list.get(i) == o) {
                return true;
            }
        }
        return false;
    }

    private int count(LocalVar var) {
        ItemList list = (ItemList) uses.get(var);
        return list == null ? 0 : list.count();
    }

    /**
     * t = value; return t;  ->  return value;  for a variable javac made up (no name in the
     * table) that nothing else uses.
     */
    private void inlineTemporaries(Block block) {
        for (int i = 0; i < block.count(); i++) {
            Node node = block.get(i);
            if (node instanceof Block) {
                inlineTemporaries((Block) node);
            }
            if (i + 1 >= block.count() || !(node instanceof ExprView) || !(block.get(i + 1) instanceof ReturnView)) {
                continue;
            }
            Expr e = ((ExprView) node).getExpr().resolve();
            ReturnView ret = (ReturnView) block.get(i + 1);
            Expr value = ret.getValue() == null ? null : ret.getValue().resolve();
            // count == 2 means the only uses are this store and the return.
            if (e.kind == Expr.ASSIGN && e.a.kind == Expr.LOCAL && !e.a.var.named && value != null
                    && value.kind == Expr.LOCAL && value.var == e.a.var && count(e.a.var) == 2) {
                // Run before the store is removed, so a narrow type the return calls for still
                // reaches the stored value.
                passUses(e.a.var);
                ret.setValue(e.b);
                block.removeAt(i);
                // Removing the store moves the return to i; after i-- the loop goes on past it.
                i--;
            }
        }
    }

    /**
     * Passes the narrow types a variable is used as (boolean, char, byte, short) on to the
     * variables and ?: values stored into it, and boolean to the operands of &, | and ^ stored
     * into it: a copy has the type of what it copies.
     */
    private void passUses(LocalVar var) {
        String done = "";
        for (int i = 0, n = var.used.count(); i < n; i++) {
            String t = (String) var.used.get(i);
            // Only Z, C, B and S (INTS positions 0 to 3) are passed on, each type once per
            // variable.
            if (t.length() != 1 || INTS.indexOf(t) < 0 || INTS.indexOf(t) > 3 || done.indexOf(t) >= 0) {
                continue;
            }
            done += t;
            for (int k = 0; k < var.stored.count(); k++) {
                Expr v = ((Expr) var.stored.get(k)).resolve();
                // A stored local other than var itself, a ?: value, or, for boolean only, an &, |
                // or ^ value takes the use type.
                if (v.kind == Expr.LOCAL && v.var != var || v.kind == Expr.TERNARY
                        || t.equals("Z") && v.kind == Expr.BINARY && v.op >= Expr.AND && v.op <= Expr.XOR) {
                    m.noteUse(v, t);
                }
            }
        }
    }

    /**
     * Gives a variable without a type from the table the type its stores and uses call for.
     */
    private void infer(LocalVar var) {
        if (var.typed || var.kind != 'I' && var.kind != 'A') {
            if (var.type == null) {
                var.type = String.valueOf(var.kind);
            }
            return;
        }
        if (var.kind == 'I') {
            var.type = inferInt(var);
            return;
        }
        String same = null;
        boolean differ = false;
        for (int i = 0; i < var.stored.count(); i++) {
            // Stores whose type nameable rejects are skipped. When all the others agree, that type
            // wins.
            String t = m.cls.nameable(((Expr) var.stored.get(i)).type());
            if (t == null) {
                continue;
            }
            if (same == null) {
                same = t;
            } else if (!same.equals(t)) {
                differ = true;
            }
        }
        if (same != null && !differ) {
            var.type = same;
            return;
        }
        // Otherwise the first use more specific than Object is taken.
        for (int i = 0; i < var.used.count(); i++) {
            String t = (String) var.used.get(i);
            if (!t.equals("Ljava/lang/Object;")) {
                var.type = t;
                return;
            }
        }
        var.type = "Ljava/lang/Object;";
    }

    /** The int-like types, by bit: 1 boolean, 2 char, 4 byte, 8 short, 16 int. */
    private static final String INTS = "ZCBSI";

    /**
     * The type of an int-like variable: the narrowest of boolean, char, byte and short that
     * every value stored into it fits and that a stored value or a use names, else int.
     */
    private static String inferInt(LocalVar var) {
        int fit = 31;
        int named = 0;
        for (int i = 0; i < var.stored.count(); i++) {
            int f = fits((Expr) var.stored.get(i), var);
            // fit keeps the types every store fits. named collects, from the bits above 5, the
            // types any store names.
            fit &= f;
            named |= f >> 5;
        }
        for (int i = 0; i < var.used.count(); i++) {
            String used = (String) var.used.get(i);
            int bit = used.length() == 1 ? INTS.indexOf(used.charAt(0)) : -1;
            // A use as int rules out boolean.
            if (bit == 4) {
                fit &= ~1;
            } else if (bit >= 0) {
                named |= 1 << bit;
            }
        }
        // The lowest bit wins, so Z, then C, B, S. For stores of 5 and a byte value: fit = 30 & 28
        // = 28 and named = 4, giving B. With only constants stored and no narrow use, named stays
        // 0 and the type is I.
        for (int bit = 0; bit < 4; bit++) {
            if ((fit & named & (1 << bit)) != 0) {
                return String.valueOf(INTS.charAt(bit));
            }
        }
        return "I";
    }

    /**
     * @return the bits of the types a value stored into var fits; shifted up by 5, those its
     *         type names (an int constant names none)
     */
    private static int fits(Expr value, LocalVar var) {
        Expr v = value.resolve();
        if (v.kind == Expr.LITERAL) {
            if (v.value == null) {
                // A null literal fits and names int only.
                return 16 | 16 << 5;
            }
            int k = ((Integer) v.value).intValue();
            // For example 1 gives 31, 5 gives 30 and -1 gives 28.
            return 16 | (k == 0 || k == 1 ? 1 : 0) | (k >= 0 && k <= 0xffff ? 2 : 0)
                | (k >= -128 && k <= 127 ? 4 : 0) | (k >= -32768 && k <= 32767 ? 8 : 0);
        }
        if (v.kind == Expr.TERNARY) {
            return both(fits(v.a, var), fits(v.b, var));
        }
        if (v.kind == Expr.BINARY && v.op >= Expr.AND && v.op <= Expr.XOR) {
            // an int, or a boolean from booleans
            int f = 1 | 16;
            Expr[] operands = {v.a, v.b};
            for (int i = 0; i < 2; i++) {
                Expr o = operands[i].resolve();
                // An operand that is var itself, as in x = x & y, sets no limit.
                if (!(o.kind == Expr.LOCAL && o.var == var)) {
                    f = both(f, fits(o, var));
                }
            }
            return f;
        }
        String t = v.type();
        int bit = t == null || t.length() != 1 ? -1 : INTS.indexOf(t.charAt(0));
        if (bit < 0) {
            // A value whose type is not int-like sets no limit and names nothing.
            return 31;
        }
        // A byte also fits short and int, a short also fits int, and a char also fits int.
        int widened = bit == 2 ? 4 | 8 | 16 : bit == 3 ? 8 | 16 : 1 << bit;
        return (bit == 1 ? 2 | 16 : widened) | (1 << bit) << 5;
    }

    /**
     * @return the fits of a value that is one of two values: the types both fit, and the types
     *         either names
     */
    private static int both(int a, int b) {
        // For example, a boolean (1 | 32) and a literal 5 (30) give 0 | 32: nothing fits both, and
        // boolean is named.
        return a & b & 31 | (a | b) & ~31;
    }

    /**
     * Declares a variable in the innermost block that holds all its uses, before the first
     * statement using it (before the try or if statement of a clause); that statement declares
     * it when it is a plain store into it.
     */
    private void declare(Block body, LocalVar var) {
        Node node = firstStatement((ItemList) uses.get(var));
        Block common = node.getParent();
        scopes.put(var, common);
        if (node instanceof ExprView && ((ExprView) node).getDeclared() == null) {
            Expr e = ((ExprView) node).getExpr().resolve();
            // A store whose right side reads var cannot become its declaration; an initialised
            // declaration goes in front instead.
            if (e.kind == Expr.ASSIGN && e.a.kind == Expr.LOCAL && e.a.var == var && !reads(e.b, var)) {
                ((ExprView) node).declare(var);
                return;
            }
        }
        ExprView declaration = new ExprView(Expr.assign(Expr.local(var), defaultValue(var.type)));
        declaration.setCode(-1, -1);
        declaration.declare(var);
        common.insert(common.indexOf(node), declaration);
    }

    /**
     * @return the statement of the innermost block holding all the nodes that holds the first of
     *         them (the try or if statement of a clause)
     */
    private static Node firstStatement(ItemList nodes) {
        Block common = null;
        for (int i = 0; i < nodes.count(); i++) {
            Block parent = ((Node) nodes.get(i)).getParent();
            // The nodes must not be empty, or common stays null.
            common = common == null ? parent : commonBlock(common, parent);
        }
        int first = common.count();
        for (int i = 0; i < nodes.count(); i++) {
            Node node = (Node) nodes.get(i);
            // Climbs to the ancestor of the node that sits right in common.
            while (node.getParent() != common) {
                node = node.getParent();
            }
            first = Math.min(first, common.indexOf(node));
        }
        // Steps back over instructions and else parts to the statement they belong to.
        while (first > 0 && (common.get(first) instanceof Instruction || common.get(first) instanceof ElseBlock)) {
            first--;
        }
        return common.get(first);
    }

    /**
     * Declares a local class before the first statement that creates it or uses a variable of its
     * type (and before the declarations of such variables right in front of it), in the innermost
     * block that holds them all.
     */
    private void declareClass(ClassDecompiler local) {
        ItemList nodes = (ItemList) created.get(local.name);
        if (nodes == null) {
            return;
        }
        String type = Types.ofClass(local.name);
        // Statements using variables of the class's type also need the class in scope.
        for (int i = 0; i < order.count(); i++) {
            if (type.equals(((LocalVar) order.get(i)).type)) {
                nodes.addAll((ItemList) uses.get(order.get(i)));
            }
        }
        Node first = firstStatement(nodes);
        Block block = first.getParent();
        int index = block.indexOf(first);
        while (index > 0 && block.get(index - 1) instanceof ExprView && ((ExprView) block.get(index - 1)).getDeclared() != null
                && type.equals(((ExprView) block.get(index - 1)).getDeclared().type)) {
            index--;
        }
        LocalClassView declaration = new LocalClassView(local, (Expr) creations.get(local.name));
        declaration.setCode(-1, -1);
        block.insert(index, declaration);
    }

    private static Block commonBlock(Block a, Block b) {
        for (Block x = a; x != null; x = x.getParent()) {
            for (Block y = b; y != null; y = y.getParent()) {
                if (x == y) {
                    return x;
                }
            }
        }
        // Reached only when the two blocks share no ancestor.
        throw new IllegalStateException("blocks of two methods");
    }

    private static boolean reads(Expr e, LocalVar var) {
        if (e == null) {
            return false;
        }
        if (e.kind == Expr.LOCAL && e.var == var) {
            return true;
        }
        if (e.args != null) {
            for (int i = 0; i < e.args.length; i++) {
                if (reads(e.args[i], var)) {
                    return true;
                }
            }
        }
        return reads(e.a, var) || reads(e.b, var) || reads(e.c, var);
    }

    private static Expr defaultValue(String type) {
        switch (type.charAt(0)) {
            case 'J':
                return Expr.literal(new Long(0), "J");
            case 'F':
                return Expr.literal(new Float(0), "F");
            case 'D':
                return Expr.literal(new Double(0), "D");
            case 'L':
            case '[':
                return Expr.literal(null, null);
            default:
                return Expr.literal(new Integer(0), type);
        }
    }

    /**
     * Names a variable: its table name, else one made from its type; either gets a number when
     * another variable in an enclosing or enclosed scope has it.
     */
    private void name(LocalVar var) {
        String base = var.name != null ? var.name : baseName(var.type);
        String name = base;
        // Numbers start at 2: i, i2, i3.
        for (int n = 2; taken(name, var); n++) {
            name = base + n;
        }
        var.name = name;
    }

    private boolean taken(String name, LocalVar var) {
        if (KEYWORDS.indexOf(" " + name + " ") >= 0 || m.cls.capturesName(name)) {
            return true;
        }
        Node scope = (Node) scopes.get(var);
        for (int i = 0; i < m.vars.count(); i++) {
            LocalVar other = (LocalVar) m.vars.get(i);
            if (other == var || !name.equals(other.name) || other.isThis) {
                continue;
            }
            Node otherScope = (Node) scopes.get(other);
            // Two names from the table clash only when one scope encloses the other. A made-up
            // name clashes with any variable of that name.
            if (!var.named || !other.named || scope == null || otherScope == null
                    || encloses(scope, otherScope) || encloses(otherScope, scope)) {
                return true;
            }
        }
        return false;
    }

    private static boolean encloses(Node outer, Node inner) {
        for (Node n = inner; n != null; n = n.getParent()) {
            if (n == outer) {
                return true;
            }
        }
        return false;
    }

    private String baseName(String type) {
        int dims = 0;
        while (type.charAt(dims) == '[') {
            dims++;
        }
        String name;
        char c = type.charAt(dims);
        if (c == 'L') {
            String simple = m.cls.simpleName(type.substring(dims + 1, type.length() - 1));
            name = Character.toLowerCase(simple.charAt(0)) + simple.substring(1);
        } else {
            // short is a keyword, so S gives sh, and boolean gives flag.
            name = c == 'Z' ? "flag" : c == 'S' ? "sh" : String.valueOf(Character.toLowerCase(c));
        }
        return dims > 0 ? name + "Array" : name;
    }
}
