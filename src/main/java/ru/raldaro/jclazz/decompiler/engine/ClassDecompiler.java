package ru.raldaro.jclazz.decompiler.engine;

import java.util.Enumeration;
import java.util.Hashtable;

import ru.raldaro.jclazz.core.constants.CONSTANT;
import ru.raldaro.jclazz.core.constants.CONSTANT_Class;
import ru.raldaro.jclazz.core.constants.CONSTANT_Double;
import ru.raldaro.jclazz.core.constants.CONSTANT_Float;
import ru.raldaro.jclazz.core.constants.CONSTANT_Integer;
import ru.raldaro.jclazz.core.constants.CONSTANT_Long;
import ru.raldaro.jclazz.core.constants.CONSTANT_NameAndType;
import ru.raldaro.jclazz.core.constants.CONSTANT_Ref;
import ru.raldaro.jclazz.core.constants.CONSTANT_String;
import ru.raldaro.jclazz.decompiler.engine.ops.ExprView;
import unnamed.Block;
import unnamed.ClassFile;
import unnamed.DecompilerSettings;
import unnamed.FieldInfo;
import unnamed.InnerClassEntry;
import unnamed.ItemList;
import unnamed.MethodInfo;
import unnamed.Node;

/**
 * Decompiles a class: header, fields, methods and the classes nested in it, which it reads from
 * their own class files beside it (Outer$Inner.class). Member classes print inside it; anonymous
 * classes print where they are created. The outermost decompiler of a source file also keeps the
 * imports, the nested classes' source names and all classes read for the file.
 */
public final class ClassDecompiler {
    /**
     * These are the class-file access flags ACC_BRIDGE, ACC_ANNOTATION and ACC_ENUM.
     */
    private static final int BRIDGE = 0x0040;
    private static final int ANNOTATION = 0x2000;
    private static final int ENUM = 0x4000;

    final ClassFile cf;

    /** Internal name. */
    final String name;

    private final ClassDecompiler top;

    /** The name the source gives a nested class; null for the outermost and anonymous ones. */
    private String innerName;

    boolean anonymous;

    /** The class this one is declared in; null for the outermost. */
    private ClassDecompiler outer;

    /** A local class's method (name and descriptor), which declares it; else null. */
    private String enclosing;

    private MethodDecompiler[] methods;
    private Throwable[] errors;

    /** While an anonymous class prints at its creation: its captured values and where they are. */
    private Hashtable captures;
    private MethodDecompiler captureSite;

    /** Outermost only: classes read (by internal name), source names of nested classes, imports. */
    private Hashtable classes;
    private Hashtable nested;
    private Hashtable simpleNames;
    private ItemList imports;
    private ItemList missing;

    public ClassDecompiler(ClassFile cf) {
        this(cf, null);
    }

    private ClassDecompiler(ClassFile cf, ClassDecompiler top) {
        this.cf = cf;
        this.name = cf.getThisClass().getInternalName();
        if (top == null) {
            this.top = this;
            classes = new Hashtable();
            nested = new Hashtable();
            simpleNames = new Hashtable();
            imports = new ItemList();
            missing = new ItemList();
            // The outermost class claims its own simple name first, so an imported class of the
            // same simple name prints qualified.
            simpleNames.put(simple(name), name);
        } else {
            this.top = top;
        }
        // Registered before readNested, so a nested class whose InnerClasses lists this one or a
        // sibling does not read it again.
        this.top.classes.put(name, this);
        methods = new MethodDecompiler[cf.getMethods().length];
        // Parallel to methods. Both fill lazily in built, one slot per method.
        errors = new Throwable[methods.length];
        readNested();
    }

    private static String simple(String internalName) {
        return internalName.substring(internalName.lastIndexOf('/') + 1);
    }

    /**
     * Notes the source names of the nested classes the class refers to, and reads those declared
     * in it from the class files beside it.
     */
    private void readNested() {
        InnerClassEntry[] entries = cf.getInnerClasses();
        if (entries == null) {
            return;
        }
        // Records the outer class and source name of every named member class mentioned, including
        // classes of other files. className and printNew use these.
        for (int i = 0; i < entries.length; i++) {
            InnerClassEntry e = entries[i];
            String inner = e.getInnerClass().getInternalName();
            if (e.getOuterClass() != null && e.getInnerName() != null) {
                top.nested.put(inner, new String[] {e.getOuterClass().getInternalName(), e.getInnerName()});
            }
        }
        for (int i = 0; i < entries.length; i++) {
            InnerClassEntry e = entries[i];
            String inner = e.getInnerClass().getInternalName();
            // Reads only classes nested exactly one level down. For a/B, a/B$1 passes, while
            // a/B$C$D is read when a/B$C is.
            if (inner.equals(name) || top.classes.get(inner) != null || !inner.startsWith(name + "$")
                    || inner.indexOf('$', name.length() + 1) >= 0) {
                continue;
            }
            boolean member = e.getOuterClass() != null && e.getOuterClass().getInternalName().equals(name) && e.getInnerName() != null;
            // A local or anonymous class has no outer class or no inner name, and a digit follows
            // the $, as in B$1 or B$1Local.
            boolean local = (e.getOuterClass() == null || e.getInnerName() == null)
                && Character.isDigit(inner.charAt(name.length() + 1));
            if (!member && !local) {
                continue;
            }
            if (member) {
                top.simpleNames.put(e.getInnerName(), inner);
            }
            // The directory of this class file plus the nested simple name: /root1/dir/A.class and
            // a/A$1 give /root1/dir/A$1.class.
            String path = cf.getName().substring(0, cf.getName().lastIndexOf('/') + 1) + simple(inner) + ".class";
            try {
                ClassDecompiler child = new ClassDecompiler(new ClassFile(path), top);
                child.innerName = e.getInnerName();
                child.outer = this;
                child.anonymous = e.getInnerName() == null;
                // Only named local classes get an enclosing method. Anonymous classes print where
                // they are created instead.
                child.enclosing = local && !child.anonymous ? child.enclosingMethod() : null;
            } catch (Throwable t) {
                // A nested class that cannot be read becomes a comment at the top of the output
                // instead of failing the whole file.
                top.missing.add(inner);
            }
        }
    }

    /**
     * @return the method the EnclosingMethod attribute names, as name and descriptor, or null
     */
    private String enclosingMethod() {
        byte[] b = Annotations.find(cf.getAttributes(), "EnclosingMethod");
        // The body is class_index then method_index. A method_index of 0 means the class is not
        // declared in a method.
        int index = b == null ? 0 : ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        if (index == 0) {
            return null;
        }
        CONSTANT_NameAndType nt = (CONSTANT_NameAndType) cf.getConstant(index);
        return nt.getName() + nt.getDescriptor();
    }

    /**
     * @return the local classes the method declares, in the order of the InnerClasses attribute
     */
    ClassDecompiler[] localClasses(MethodDecompiler m) {
        InnerClassEntry[] entries = cf.getInnerClasses();
        ItemList found = new ItemList();
        for (int i = 0; entries != null && i < entries.length; i++) {
            ClassDecompiler c = (ClassDecompiler) top.classes.get(entries[i].getInnerClass().getInternalName());
            // Matches the method by name plus descriptor, since overloads share a name.
            if (c != null && c.outer == this && (m.name() + m.desc).equals(c.enclosing)) {
                found.add(c);
            }
        }
        ClassDecompiler[] result = new ClassDecompiler[found.count()];
        found.copyTo(result);
        return result;
    }

    /**
     * @return the declaration of this local class at indent in the method site, with the values
     *         it captured as the creation passes them
     */
    public String declareIn(MethodDecompiler site, Expr creation, String indent) {
        // The old values are saved and restored in finally because declarations can nest, one
        // class printing inside another's method.
        Hashtable oldCaptures = captures;
        MethodDecompiler oldSite = captureSite;
        captures = captured(creation, new ItemList());
        captureSite = site;
        try {
            return decompileClass(indent);
        } finally {
            captures = oldCaptures;
            captureSite = oldSite;
        }
    }

    /**
     * @return the source file: package, imports and the class with everything nested in it
     */
    public String decompile() {
        // The class is printed first because className collects imports as it goes; the import
        // list is complete only afterwards.
        String body = decompileClass("");
        StringBuffer sb = new StringBuffer();
        String pkg = cf.getThisClass().getPackageName();
        if (pkg != null) {
            sb.append("package ").append(pkg).append(";\n\n");
        }
        ItemList sorted = new ItemList();
        for (int i = 0; i < imports.count(); i++) {
            String s = (String) imports.get(i);
            int k = 0;
            // Insertion sort in ascending String order. className adds each qualified name at most
            // once, so there are no duplicates.
            while (k < sorted.count() && ((String) sorted.get(k)).compareTo(s) < 0) {
                k++;
            }
            sorted.insert(k, s);
        }
        for (int i = 0; i < sorted.count(); i++) {
            sb.append("import ").append(sorted.get(i)).append(";\n");
        }
        if (!sorted.isEmpty()) {
            sb.append('\n');
        }
        for (int i = 0; i < missing.count(); i++) {
            sb.append("/* class file of ").append(missing.get(i)).append(" not found */\n");
        }
        return sb.append(body).toString();
    }

    /**
     * @return the method at index with its header, as method decompile mode shows it
     */
    public String decompileMethod(int index) {
        return method(index, "");
    }

    private MethodDecompiler built(int index) {
        // Built once. A build error is kept in errors, and the method still prints with it.
        if (methods[index] == null) {
            methods[index] = new MethodDecompiler(this, cf.getMethods()[index]);
            try {
                methods[index].build();
            } catch (Throwable t) {
                errors[index] = t;
            }
        }
        return methods[index];
    }

    /**
     * A method that fails while it prints gets the error comment as well.
     */
    private String method(int index, String indent) {
        MethodDecompiler m = built(index);
        try {
            return m.decompile(indent, errors[index]);
        } catch (Throwable t) {
            errors[index] = t;
            // Prints again with the error so the output keeps the method and its error comment. An
            // error here propagates.
            return m.decompile(indent, t);
        }
    }

    /**
     * @return the class declaration at indent
     */
    String decompileClass(String indent) {
        StringBuffer sb = new StringBuffer(indent);
        int flags = cf.getAccessFlags();
        if ((flags & ANNOTATION) != 0) {
            Annotations.printAnnotations(sb, this, cf.getAttributes(), indent);
        }
        // an interface is abstract, an enum final or abstract without saying so
        int implicit = (flags & 0x0200) != 0 ? 0x0400 : isEnum() ? 0x0410 : 0;
        // 0x0020 is ACC_SUPER on a class, not a modifier, so it never prints.
        modifiers(sb, flags & ~(0x0020 | 0x0200 | ENUM | ANNOTATION | implicit), false);
        sb.append((flags & ANNOTATION) != 0 ? "@interface " : (flags & 0x0200) != 0 ? "interface "
            : (flags & ENUM) != 0 ? "enum " : "class ");
        sb.append(innerName != null ? innerName : simple(name));
        CONSTANT_Class superClass = cf.getSuperClass();
        CONSTANT_Class[] interfaces = cf.getInterfaces();
        // An interface's supertypes print as extends from the interface list, and an enum's
        // java/lang/Enum is implied.
        if (superClass != null && !superClass.getInternalName().equals("java/lang/Object") && (flags & 0x0200) == 0 && !isEnum()) {
            sb.append(" extends ").append(className(superClass.getInternalName()));
        }
        int listed = 0;
        for (int i = 0; i < interfaces.length; i++) {
            // An annotation type implicitly extends java.lang.annotation.Annotation, so it is left
            // out.
            if ((flags & ANNOTATION) == 0 || !interfaces[i].getInternalName().equals("java/lang/annotation/Annotation")) {
                // The first interface listed gets " extends " for an interface and " implements "
                // for a class; later ones get a comma.
                sb.append(listed++ > 0 ? ", " : (flags & 0x0200) != 0 ? " extends " : " implements ")
                    .append(className(interfaces[i].getInternalName()));
            }
        }
        brace(sb, indent);
        members(sb, indent + DecompilerSettings.indent);
        return sb.append(indent).append("}\n").toString();
    }

    private static void brace(StringBuffer sb, String indent) {
        // Bit 0 of newlinePolicy puts the opening brace on its own line.
        if ((DecompilerSettings.newlinePolicy & 1) != 0) {
            sb.append('\n').append(indent).append("{\n");
        } else {
            sb.append(" {\n");
        }
    }

    /**
     * Prints the fields, methods and nested classes (local classes print in their method). An
     * anonymous class leaves out the fields javac adds, and its constructor but for what it does
     * besides calling super and keeping the captured values, which prints as an instance
     * initializer. An enum begins with its constants and leaves out $VALUES and the methods javac
     * writes for it. An interface's fields get the values its static initializer gives them.
     */
    private void members(StringBuffer sb, String indent) {
        FieldInfo[] fields = cf.getFields();
        boolean any = isEnum();
        // After enum constants, a blank line comes before the first field.
        boolean gap = any;
        if (any) {
            printConstants(sb, indent);
        }
        Hashtable initial = new Hashtable();
        // Takes the field stores out of an interface's static initializer, so each field prints
        // with its value and the initializer does not repeat them.
        MethodDecompiler init = (cf.getAccessFlags() & 0x0200) != 0 ? takeCreations(initial) : null;
        for (int i = 0; i < fields.length; i++) {
            FieldInfo f = fields[i];
            String fname = f.getName();
            // && binds tighter than ||. This skips synthetic this$, val$ and class$ fields, and in
            // an enum its constants and $VALUES.
            if (f.isSynthetic() && (fname.startsWith("this$") || fname.startsWith("val$") || fname.startsWith("class$"))
                    || isEnum() && ((f.getAccessFlags() & ENUM) != 0 || fname.equals("$VALUES"))) {
                continue;
            }
            if (gap) {
                sb.append('\n');
                gap = false;
            }
            sb.append(indent);
            // 0x00df keeps public through transient except 0x0020, which means nothing on a field.
            modifiers(sb, f.getAccessFlags() & 0x00df, false);
            String type = f.getDescriptor().getDescriptor();
            sb.append(typeName(type)).append(' ').append(fname);
            CONSTANT value = f.getConstantValue();
            // A ConstantValue is used only on a static field. Otherwise the value taken from the
            // static initializer prints, if any.
            if (value != null && (f.getAccessFlags() & 0x0008) != 0) {
                sb.append(" = ").append(Literals.format(constant(value), type));
            } else if (initial.get(fname) != null) {
                sb.append(" = ");
                // Indents any multi-line initializer, such as an anonymous class, at the field's
                // level.
                init.lineIndent = indent;
                ((Expr) initial.get(fname)).print(sb, init, 1, type);
            }
            sb.append(";\n");
            any = true;
        }
        MethodInfo[] list = cf.getMethods();
        for (int i = 0; i < list.length; i++) {
            MethodInfo m = list[i];
            boolean initializer = anonymous && m.getName().equals("<init>");
            // Skips synthetic methods other than the bridges the source needs, and an enum's
            // values and valueOf.
            if (m.isSynthetic() && !isNeededBridge(m) || isEnum() && isEnumMethod(m)) {
                continue;
            }
            String text = method(i, indent);
            // Skips an empty static block or anonymous constructor. A null body means the build
            // failed, so the method prints with its error.
            if ((initializer || m.getName().equals("<clinit>")) && methods[i].body != null
                    && methods[i].body.count() == 0) {
                continue;
            }
            if (initializer) {
                // Drops the constructor header and keeps the text from the first brace, so it
                // reads as an instance initializer.
                text = indent + text.substring(text.indexOf('{'));
            }
            if (any) {
                sb.append('\n');
            }
            sb.append(text);
            any = true;
        }
        InnerClassEntry[] entries = cf.getInnerClasses();
        for (int i = 0; entries != null && i < entries.length; i++) {
            ClassDecompiler c = (ClassDecompiler) top.classes.get(entries[i].getInnerClass().getInternalName());
            // Only direct member classes print here. Anonymous and local ones print at their
            // creation or in their method.
            if (c != null && !c.anonymous && c.enclosing == null && c != this && c.name.startsWith(name + "$")
                    && c.name.indexOf('$', name.length() + 1) < 0) {
                if (any) {
                    sb.append('\n');
                }
                sb.append(c.decompileClass(indent));
                any = true;
            }
        }
    }

    /**
     * @return whether the class is an enum (not the class of an enum constant's body)
     */
    private boolean isEnum() {
        // A constant with a body is a class with ACC_ENUM whose superclass is the enum, not
        // java/lang/Enum, so it does not count.
        return (cf.getAccessFlags() & ENUM) != 0 && cf.getSuperClass() != null
            && cf.getSuperClass().getInternalName().equals("java/lang/Enum");
    }

    /**
     * @return whether m is the values() or valueOf(String) that javac writes for an enum
     */
    private boolean isEnumMethod(MethodInfo m) {
        String desc = m.getDescriptor().getDescriptor();
        return m.getName().equals("values") && desc.equals("()[L" + name + ";")
            || m.getName().equals("valueOf") && desc.equals("(Ljava/lang/String;)L" + name + ";");
    }

    /**
     * Prints an enum's constants with the arguments and bodies of their creation, which it takes
     * out of the static initializer together with the filling of $VALUES.
     */
    private void printConstants(StringBuffer sb, String indent) {
        Hashtable created = new Hashtable();
        MethodDecompiler init = takeCreations(created);
        FieldInfo[] fields = cf.getFields();
        int count = 0;
        for (int i = 0; i < fields.length; i++) {
            String constant = fields[i].getName();
            if ((fields[i].getAccessFlags() & ENUM) == 0) {
                continue;
            }
            sb.append(count++ > 0 ? ",\n" : "").append(indent).append(constant);
            Expr e = (Expr) created.get(constant);
            if (e == null) {
                continue;
            }
            ClassDecompiler c = (ClassDecompiler) top.classes.get(e.owner);
            // Leaves out a synthetic constructor's marker argument. Arguments 0 and 1 are name and
            // ordinal, so new E("A", 0, 5) prints as A(5), and only the name prints when nothing
            // follows them.
            int last = e.args.length - (c != null && c.isSyntheticConstructor(e.desc) ? 1 : 0);
            init.lineIndent = indent;
            if (last > 2) {
                init.printArgs(sb, e.args, Types.params(e.desc), 2, last);
            }
            // A constant with a body is an anonymous subclass, whose members print in braces after
            // the constant.
            if (c != null && c.anonymous) {
                brace(sb, indent);
                c.members(sb, indent + DecompilerSettings.indent);
                sb.append(indent).append('}');
            }
        }
        // The semicolon ends the constant list. With no constants it stands alone on its own line
        // at indent.
        sb.append(count > 0 ? "" : indent).append(";\n");
    }

    /**
     * Takes the statements that create the enum constants and fill $VALUES out of the static
     * initializer, noting each constant's new expression by its name; of an interface, which has
     * no static block, every store of its fields, noting each value.
     *
     * @return the static initializer, or null when it is missing or failed
     */
    private MethodDecompiler takeCreations(Hashtable created) {
        MethodInfo[] list = cf.getMethods();
        for (int i = 0; i < list.length; i++) {
            // built runs before errors[i] is read, since building is what fills errors.
            if (!list[i].getName().equals("<clinit>") || built(i).body == null || errors[i] != null) {
                continue;
            }
            Block body = methods[i].body;
            // Walks backwards so removeAt does not shift the statements still to visit.
            for (int k = body.count() - 1; k >= 0; k--) {
                Node node = body.get(k);
                Expr e = node instanceof ExprView ? ((ExprView) node).getExpr() : null;
                e = e == null ? null : e.resolve();
                // Only stores to a static field (no instance) of this class count.
                if (e == null || e.kind != Expr.ASSIGN || e.a.kind != Expr.FIELD || e.a.a != null
                        || !e.a.owner.equals(name)) {
                    continue;
                }
                Expr value = e.b.resolve();
                // In an enum, only a constant's new expression with at least name and ordinal is
                // taken. In an interface, every such store is taken.
                if (!isEnum() || isConstant(e.a.name) && value.kind == Expr.NEW && value.args != null && value.args.length >= 2) {
                    created.put(e.a.name, value);
                    body.removeAt(k);
                } else if (e.a.name.equals("$VALUES")) {
                    body.removeAt(k);
                }
            }
            // Only the first static initializer is used, and it is returned even when nothing was
            // taken from it.
            return methods[i];
        }
        return null;
    }

    /**
     * @return whether the field with the name is an enum constant
     */
    private boolean isConstant(String field) {
        FieldInfo[] fields = cf.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(field)) {
                return (fields[i].getAccessFlags() & ENUM) != 0;
            }
        }
        return false;
    }

    /**
     * @return for javac's selector of a switch on an enum, Holder.$SwitchMap$E[e.ordinal()], the
     *         names of the constants that the n case keys stand for; null for other selectors
     *         and when the map is unknown
     */
    String[] enumCases(Expr selector, int[] keys, int n) {
        Expr s = selector.resolve();
        // Expects the shape map[index], where map is a static field and index is a call to
        // ordinal.
        Expr map = s.kind == Expr.ARRAY ? s.a.resolve() : null;
        Expr index = map == null ? null : s.b.resolve();
        if (map == null || map.kind != Expr.FIELD || map.a != null || !map.name.startsWith("$SwitchMap$")
                || index.kind != Expr.CALL || !index.name.equals("ordinal") || top.classes.get(map.owner) == null) {
            return null;
        }
        Hashtable names = ((ClassDecompiler) top.classes.get(map.owner)).switchMap(map.name);
        String[] cases = new String[n];
        for (int i = 0; i < n; i++) {
            cases[i] = (String) names.get(new Integer(keys[i]));
            // One key missing from the map gives null for the whole switch, so no case label is a
            // guess.
            if (cases[i] == null) {
                return null;
            }
        }
        return cases;
    }

    /**
     * Reads how the static initializer fills the switch map field: each
     * field[E.CONSTANT.ordinal()] = key.
     *
     * @return the constant names by key
     */
    private Hashtable switchMap(String field) {
        Hashtable names = new Hashtable();
        MethodInfo[] list = cf.getMethods();
        for (int i = 0; i < list.length; i++) {
            if (!list[i].getName().equals("<clinit>") || list[i].getCode() == null) {
                continue;
            }
            Code code = new Code(list[i].getCode().getCode());
            boolean filling = false;
            String constant = null;
            int key = 0;
            // Scans the bytecode in order. 178 is getstatic, 3 to 8 are iconst_0 to iconst_5, 16
            // and 17 are bipush and sipush, and 79 is iastore. $SwitchMap$E[E.B.ordinal()] = 2
            // loads E.B, then iconst_2, then stores, giving 2 -> "B".
            for (int pc = 0; pc < code.bytes.length; pc = code.next(pc)) {
                int op = code.op(pc);
                if (op == 178) {
                    String fname = ((CONSTANT_Ref) cf.getConstant(code.u2(pc + 1))).getNameAndType().getName();
                    if (fname.startsWith("$SwitchMap$")) {
                        filling = fname.equals(field);
                        // Starting another map clears the constant, so a previous one is not
                        // stored under this map.
                        constant = null;
                    } else {
                        constant = fname;
                    }
                } else if (op >= 3 && op <= 8) {
                    key = op - 3;
                } else if (op == 16 || op == 17) {
                    // bipush's operand is a signed byte and sipush's a signed 16-bit value.
                    key = op == 16 ? code.bytes[pc + 1] : code.s2(pc + 1);
                } else if (op == 79 && filling && constant != null) {
                    names.put(new Integer(key), constant);
                }
            }
        }
        return names;
    }

    /**
     * @return whether m is a bridge method the source must write once generic types are raw: it
     *         overrides a method whose erased parameters differ from those of the method it calls;
     *         a bridge for a covariant return type, whose parameters another method has, is not
     */
    private boolean isNeededBridge(MethodInfo m) {
        if ((m.getAccessFlags() & BRIDGE) == 0) {
            return false;
        }
        String desc = m.getDescriptor().getDescriptor();
        // The parameter part with its closing parenthesis, such as (Ljava/lang/Object;). Another
        // method with that name and these parameters makes this a covariant-return bridge.
        String params = desc.substring(0, desc.indexOf(')') + 1);
        MethodInfo[] list = cf.getMethods();
        for (int i = 0; i < list.length; i++) {
            if (list[i] != m && list[i].getName().equals(m.getName())
                    && list[i].getDescriptor().getDescriptor().startsWith(params)) {
                return false;
            }
        }
        return true;
    }

    static Object constant(CONSTANT c) {
        if (c instanceof CONSTANT_Integer) {
            return new Integer(((CONSTANT_Integer) c).getValue());
        }
        if (c instanceof CONSTANT_Long) {
            return new Long(((CONSTANT_Long) c).getValue());
        }
        if (c instanceof CONSTANT_Float) {
            return new Float(((CONSTANT_Float) c).getValue());
        }
        if (c instanceof CONSTANT_Double) {
            return new Double(((CONSTANT_Double) c).getValue());
        }
        // Any other constant is taken as a String; another kind throws ClassCastException.
        return ((CONSTANT_String) c).getString();
    }

    /**
     * Indexed by bit number: bit 0 is 0x0001 public and bit 11 is 0x0800 strictfp. Bit 9
     * (interface) has no keyword.
     */
    private static final String[] MODIFIERS = {
        "public", "private", "protected", "static", "final", "synchronized", "volatile", "transient",
        "native", null, "abstract", "strictfp"
    };

    /**
     * Appends the modifier keywords of the flags; bit 0x40 and 0x80 mean volatile and transient
     * for fields, which methods (isMethod) use for bridge and varargs.
     */
    private static void modifiers(StringBuffer sb, int flags, boolean isMethod) {
        for (int bit = 0; bit < MODIFIERS.length; bit++) {
            // Bits 6 and 7 are 0x0040 and 0x0080.
            if ((flags & (1 << bit)) != 0 && MODIFIERS[bit] != null && !(isMethod && (bit == 6 || bit == 7))) {
                sb.append(MODIFIERS[bit]).append(' ');
            }
        }
    }

    /**
     * Appends a method's header: modifiers, type, name, parameters and throws clause.
     */
    void header(StringBuffer sb, MethodDecompiler md) {
        MethodInfo m = md.method;
        int flags = m.getAccessFlags();
        String mname = m.getName();
        if (mname.equals("<clinit>")) {
            sb.append("static");
            return;
        }
        boolean inInterface = (cf.getAccessFlags() & 0x0200) != 0;
        // 0x0d3f keeps public through synchronized, native, abstract and strictfp.
        modifiers(sb, flags & 0x0d3f, true);
        // An interface method that is neither abstract (0x0400) nor static (0x0008) prints as
        // default.
        if (inInterface && (flags & 0x0408) == 0) {
            sb.append("default ");
        }
        if (mname.equals("<init>")) {
            sb.append(innerName != null ? innerName : simple(name));
        } else {
            sb.append(typeName(md.returnType)).append(' ').append(mname);
        }
        sb.append('(');
        int first = mname.equals("<init>") ? hiddenParams() : 0;
        // The enclosing instance, enum name and ordinal before the source's parameters and the
        // captured values after them are not written.
        int last = md.paramTypes.length - (mname.equals("<init>") ? capturedParams() : 0);
        for (int i = first; i < last; i++) {
            if (i > first) {
                sb.append(", ");
            }
            String type = typeName(md.paramTypes[i]);
            // ACC_VARARGS (0x0080) turns the last array parameter into "...".
            if (i == last - 1 && (flags & 0x0080) != 0 && type.endsWith("[]")) {
                type = type.substring(0, type.length() - 2) + "...";
            }
            LocalVar var = md.graph == null ? null : md.paramVar(i);
            // A parameter without a known variable name prints as arg plus its index.
            sb.append(type).append(' ').append(var != null && var.name != null ? var.name : "arg" + i);
        }
        sb.append(')');
        CONSTANT_Class[] exceptions = m.getExceptions();
        for (int i = 0; i < exceptions.length; i++) {
            sb.append(i == 0 ? " throws " : ", ").append(className(exceptions[i].getInternalName()));
        }
        if ((cf.getAccessFlags() & ANNOTATION) != 0) {
            Annotations.printDefault(sb, this, m.getAttributes());
        }
    }

    /**
     * @return how many parameters javac puts before those of the source's constructors: an
     *         enum's name and ordinal, an inner class's enclosing instance
     */
    int hiddenParams() {
        return isEnum() ? 2 : hasOuterInstance() ? 1 : 0;
    }

    /**
     * @return how many parameters javac puts after those of a local class's constructors: the
     *         values it captures, kept in its val$ fields
     */
    private int capturedParams() {
        int count = 0;
        FieldInfo[] fields = cf.getFields();
        // Only a named local class has enclosing set, so every other class gives 0.
        for (int i = 0; enclosing != null && i < fields.length; i++) {
            if (fields[i].getName().startsWith("val$")) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return the first and the end index of the arguments the source writes in a this(...) or
     *         super(...) call: not those of the called constructor's hidden parameters, nor the
     *         marker argument of a synthetic one
     */
    int[] writtenArgs(Expr call) {
        ClassDecompiler c = (ClassDecompiler) top.classes.get(call.owner);
        // A super call to java/lang/Enum passes name and ordinal, which the source does not write.
        int first = call.owner.equals("java/lang/Enum") ? 2 : c != null ? c.hiddenParams() : 0;
        int last = call.args.length - (c != null && c.isSyntheticConstructor(call.desc) ? 1 : 0)
            - (c != null ? c.capturedParams() : 0);
        return new int[] {first, last};
    }

    /**
     * @return whether the class is an inner (not static) member or local class, whose
     *         constructors take the enclosing instance first
     */
    boolean hasOuterInstance() {
        // A nameless class or a static one has no enclosing instance parameter.
        if (innerName == null || (cf.getAccessFlags() & 0x0008) != 0) {
            return false;
        }
        FieldInfo[] fields = cf.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().startsWith("this$")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the InnerClasses attribute makes the class of another source file an inner
     *         (not static) member class, whose constructors take the enclosing instance first
     */
    private boolean isInnerMember(String internalName) {
        InnerClassEntry[] entries = cf.getInnerClasses();
        for (int i = 0; entries != null && i < entries.length; i++) {
            if (entries[i].getInnerClass().getInternalName().equals(internalName)) {
                // 0x0008 in an InnerClasses entry marks a static nested class.
                return entries[i].getOuterClass() != null && entries[i].getInnerName() != null
                    && (entries[i].getAccessFlags() & 0x0008) == 0;
            }
        }
        return false;
    }

    /**
     * @return whether the constructor with the descriptor is one javac added to reach a private
     *         one; its last parameter only marks it and gets null
     */
    private boolean isSyntheticConstructor(String desc) {
        MethodInfo[] list = cf.getMethods();
        for (int i = 0; i < list.length; i++) {
            if (list[i].getName().equals("<init>") && list[i].getDescriptor().getDescriptor().equals(desc)) {
                return list[i].isSynthetic();
            }
        }
        return false;
    }

    /**
     * Prints an object creation: an anonymous class with its body, an inner class with the
     * enclosing instance before new, constructor marker arguments left out.
     */
    void printNew(StringBuffer sb, Expr e, MethodDecompiler site) {
        ClassDecompiler c = (ClassDecompiler) top.classes.get(e.owner);
        String[] params = Types.params(e.desc);
        int last = e.args.length;
        if (c != null && c.isSyntheticConstructor(e.desc)) {
            last--;
        }
        if (c != null) {
            last -= c.capturedParams();
        }
        if (c != null && c.anonymous) {
            c.printAnonymous(sb, e, site, last);
            return;
        }
        int first = 0;
        // A class read for this file answers from its own fields. Any other class answers from the
        // InnerClasses attribute.
        if (c != null ? c.hasOuterInstance() : isInnerMember(e.owner)) {
            first = 1;
            // An enclosing instance that is this prints as a plain new X(...); any other prints as
            // outer.new X(...).
            if (!e.args[0].isThis()) {
                e.args[0].print(sb, site, 15, null);
                sb.append(".new ").append(c != null ? c.innerName : ((String[]) top.nested.get(e.owner))[1]);
                site.printArgs(sb, e.args, params, first, last);
                return;
            }
        }
        sb.append("new ").append(className(e.owner));
        site.printArgs(sb, e.args, params, first, last);
    }

    /**
     * Prints new Base(arguments) { members }, outer.new Base(...) { ... } for an inner base
     * class. The constructor's code shows which of its parameters go to the super constructor
     * and which fill the captured val$ fields.
     */
    private void printAnonymous(StringBuffer sb, Expr e, MethodDecompiler site, int last) {
        ItemList superArgs = new ItemList();
        Hashtable captured = captured(e, superArgs);
        CONSTANT_Class[] interfaces = cf.getInterfaces();
        // The base is the first interface if there is one, else the superclass.
        String base = interfaces.length > 0 ? interfaces[0].getInternalName() : cf.getSuperClass().getInternalName();
        ClassDecompiler baseClass = (ClassDecompiler) top.classes.get(base);
        // The base's enclosing instance is not a written argument. It prints before .new when it
        // is not this.
        int first = baseClass != null && baseClass.hasOuterInstance() && !superArgs.isEmpty() ? 1 : 0;
        if (first > 0 && !((Expr) superArgs.first()).isThis()) {
            ((Expr) superArgs.first()).print(sb, site, 15, null);
            sb.append('.');
        }
        sb.append("new ").append(className(base)).append('(');
        for (int i = first; i < superArgs.count(); i++) {
            if (i > first) {
                sb.append(", ");
            }
            ((Expr) superArgs.get(i)).print(sb, site, 0, null);
        }
        sb.append(')');
        // Braces line up with the creation site's line indent.
        brace(sb, site.lineIndent);
        Hashtable oldCaptures = captures;
        MethodDecompiler oldSite = captureSite;
        captures = captured;
        captureSite = site;
        try {
            members(sb, site.lineIndent + DecompilerSettings.indent);
        } finally {
            captures = oldCaptures;
            captureSite = oldSite;
        }
        sb.append(site.lineIndent).append('}');
    }

    /**
     * @return the values the creation e gives the val$ fields, by field name; superArgs gets those
     *         it passes to the super constructor
     */
    private Hashtable captured(Expr e, ItemList superArgs) {
        Hashtable captured = new Hashtable();
        MethodInfo[] list = cf.getMethods();
        for (int i = 0; i < list.length; i++) {
            if (list[i].getName().equals("<init>") && list[i].getDescriptor().getDescriptor().equals(e.desc)) {
                readConstructor(list[i], e, captured, superArgs);
            }
        }
        return captured;
    }

    /**
     * Reads an anonymous or local class's constructor: each "this.f = parameter" captures an argument,
     * and the parameters loaded before the super constructor call are its arguments.
     */
    private void readConstructor(MethodInfo ctor, Expr e, Hashtable captured, ItemList superArgs) {
        byte[] bytes = ctor.getCode().getCode();
        Code code = new Code(bytes);
        String[] params = Types.params(e.desc);
        // Maps local slot to argument index. Slot 0 is this, and long and double take two slots,
        // so (IJLjava/lang/String;) maps slots 1, 2 and 4 to 0, 1 and 2.
        int[] slotArg = new int[ctor.getCode().getMaxLocals() + 1];
        int slot = 1;
        for (int i = 0; i < params.length; i++) {
            slotArg[slot] = i;
            slot += Types.isWide(params[i]) ? 2 : 1;
        }
        ItemList loads = new ItemList();
        for (int pc = 0; pc < bytes.length; pc = code.next(pc)) {
            int op = code.op(pc);
            int s = code.slot(pc);
            // A load of a parameter slot records which argument it reads. Slot 0 (this) is not an
            // argument.
            if (s > 0 && !code.isStore(pc) && !code.isIinc(pc)) {
                loads.add(new Integer(slotArg[s]));
            } else if (op == 181 && !loads.isEmpty()) {
                String field = ((CONSTANT_Ref) cf.getConstant(code.u2(pc + 1)))
                    .getNameAndType().getName();
                captured.put(field, e.args[((Integer) loads.last()).intValue()]);
                loads.clear();
            } else if (op == 183) {
                CONSTANT_Ref ref = (CONSTANT_Ref) cf.getConstant(code.u2(pc + 1));
                int n = Types.params(ref.getNameAndType().getDescriptor()).length;
                if (ref.getNameAndType().getName().equals("<init>") && superArgs.isEmpty()) {
                    // max guards against fewer loads than parameters, such as when constants are
                    // passed.
                    for (int i = Math.max(0, loads.count() - n); i < loads.count(); i++) {
                        superArgs.add(e.args[((Integer) loads.get(i)).intValue()]);
                    }
                }
                loads.clear();
            } else if (s != 0) {
                // Any other local variable access breaks the run of loads.
                loads.clear();
            }
        }
    }

    /**
     * Prints the value the anonymous class owner captured in the val$ field, as where it was
     * created.
     */
    boolean printCaptured(StringBuffer sb, String owner, String field) {
        ClassDecompiler c = (ClassDecompiler) top.classes.get(owner);
        // captures are set only while the class prints at its creation or declaration.
        Expr value = c == null || c.captures == null ? null : (Expr) c.captures.get(field);
        if (value == null) {
            return false;
        }
        // Printed in the site's method, where the captured value's variables belong.
        value.print(sb, c.captureSite, 15, null);
        return true;
    }

    /**
     * @return whether a value the class captured, while it prints where it is created or
     *         declared, is a variable of that name, which its own variables must not take
     */
    boolean capturesName(String varName) {
        for (Enumeration e = captures == null ? null : captures.elements(); e != null && e.hasMoreElements();) {
            Expr value = ((Expr) e.nextElement()).resolve();
            if (value.kind == Expr.LOCAL && varName.equals(value.var.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the type is an anonymous class of this source file
     */
    boolean isAnonymous(String type) {
        // Only object descriptors (L...;) can name an anonymous class.
        ClassDecompiler c = type.charAt(0) == 'L' ? (ClassDecompiler) top.classes.get(type.substring(1, type.length() - 1)) : null;
        return c != null && c.anonymous;
    }

    /**
     * @return the decompiled accessor method, or null when it is unknown or failed
     */
    MethodDecompiler accessor(String owner, String mname, String desc) {
        ClassDecompiler c = (ClassDecompiler) top.classes.get(owner);
        if (c == null) {
            return null;
        }
        MethodInfo[] list = c.cf.getMethods();
        for (int i = 0; i < list.length; i++) {
            if (list[i].getName().equals(mname) && list[i].getDescriptor().getDescriptor().equals(desc)) {
                MethodDecompiler m = c.built(i);
                // A method that failed to build gives null, like an unknown one.
                return c.errors[i] == null ? m : null;
            }
        }
        return null;
    }

    /**
     * @return the type as a declaration can name it: an anonymous class's is its base type
     */
    String nameable(String type) {
        if (type == null || type.charAt(0) != 'L') {
            return type;
        }
        ClassDecompiler c = (ClassDecompiler) top.classes.get(type.substring(1, type.length() - 1));
        if (c == null || !c.anonymous) {
            return type;
        }
        CONSTANT_Class[] interfaces = c.cf.getInterfaces();
        // A declaration cannot name an anonymous class, so it uses the base type, chosen the same
        // way printAnonymous chooses it.
        return Types.ofClass(interfaces.length > 0 ? interfaces[0].getInternalName() : c.cf.getSuperClass().getInternalName());
    }

    /**
     * @return the simple name of a class as the source writes it
     */
    String simpleName(String internalName) {
        String n = className(internalName);
        return n.substring(n.lastIndexOf('.') + 1);
    }

    /**
     * @return the source text of a type descriptor
     */
    String typeName(String desc) {
        switch (desc.charAt(0)) {
            case 'B':
                return "byte";
            case 'C':
                return "char";
            case 'D':
                return "double";
            case 'F':
                return "float";
            case 'I':
                return "int";
            case 'J':
                return "long";
            case 'S':
                return "short";
            case 'Z':
                return "boolean";
            case 'V':
                return "void";
            case '[':
                return typeName(desc.substring(1)) + "[]";
            default:
                return className(desc.substring(1, desc.length() - 1));
        }
    }

    /**
     * @return how the source names a class: a nested class through its outer class, others by
     *         simple name when imported or in java.lang or this package, else qualified
     */
    String className(String internalName) {
        if (internalName.charAt(0) == '[') {
            return typeName(internalName);
        }
        String[] inner = (String[]) top.nested.get(internalName);
        if (inner != null) {
            // Inside the outer class or anything nested in it, the simple name is enough.
            // Elsewhere it is Outer.Inner.
            for (ClassDecompiler c = this; c != null; c = c.outer) {
                if (c.name.equals(inner[0])) {
                    return inner[1];
                }
            }
            return className(inner[0]) + "." + inner[1];
        }
        ClassDecompiler c = (ClassDecompiler) top.classes.get(internalName);
        if (c != null && c.innerName != null) {
            return c.innerName;
        }
        String qualified = internalName.replace('/', '.');
        String simple = simple(internalName);
        int dot = qualified.lastIndexOf('.');
        String pkg = dot < 0 ? "" : qualified.substring(0, dot);
        String own = top.name.lastIndexOf('/') < 0 ? "" : top.name.substring(0, top.name.lastIndexOf('/')).replace('/', '.');
        String known = (String) top.simpleNames.get(simple);
        // The first class to use a simple name keeps it and is imported unless it is in java.lang
        // or this package. If java/util/List comes first, java/awt/List later prints as
        // java.awt.List.
        if (known == null) {
            top.simpleNames.put(simple, internalName);
            if (!pkg.equals("java.lang") && !pkg.equals(own)) {
                top.imports.add(qualified);
            }
            return simple;
        }
        return known.equals(internalName) ? simple : qualified;
    }
}
