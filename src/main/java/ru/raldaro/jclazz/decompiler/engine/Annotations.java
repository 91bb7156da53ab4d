package ru.raldaro.jclazz.decompiler.engine;

import ru.raldaro.jclazz.core.constants.CONSTANT_Utf8;
import unnamed.AttributeInfo;
import unnamed.IgnoredAttribute;

/**
 * Prints what the attributes of an annotation type hold, read from the raw bodies the class-file
 * model keeps: the annotations on the type (RuntimeVisibleAnnotations, which give its retention
 * and targets) and the default values of its elements (AnnotationDefault).
 */
final class Annotations {
    private final ClassDecompiler cls;
    private final byte[] bytes;
    private int pos;

    private Annotations(ClassDecompiler cls, byte[] bytes) {
        this.cls = cls;
        this.bytes = bytes;
    }

    /**
     * @return the body of the attribute with the name, or null when there is none
     */
    static byte[] find(AttributeInfo[] attributes, String name) {
        for (int i = 0; i < attributes.length; i++) {
            // Only attributes the model keeps raw as IgnoredAttribute have a body to read; the
            // first match by name wins.
            if (attributes[i] instanceof IgnoredAttribute && attributes[i].getName().equals(name)) {
                return ((IgnoredAttribute) attributes[i]).getBytes();
            }
        }
        return null;
    }

    /**
     * Appends " default value" for an element with a default value.
     */
    static void printDefault(StringBuffer sb, ClassDecompiler cls, AttributeInfo[] attributes) {
        byte[] body = find(attributes, "AnnotationDefault");
        if (body != null) {
            sb.append(" default ");
            // An AnnotationDefault body is a single element value, so reading starts at its first
            // byte.
            new Annotations(cls, body).value(sb);
        }
    }

    /**
     * Appends the runtime visible annotations, each on its own line at indent.
     */
    static void printAnnotations(StringBuffer sb, ClassDecompiler cls, AttributeInfo[] attributes, String indent) {
        byte[] body = find(attributes, "RuntimeVisibleAnnotations");
        if (body == null) {
            return;
        }
        Annotations reader = new Annotations(cls, body);
        // The body starts with the count of annotations. Each one ends a line, so the declaration
        // after it starts at indent.
        for (int n = reader.u2(); n > 0; n--) {
            reader.annotation(sb);
            sb.append('\n').append(indent);
        }
    }

    private int u2() {
        // Advances pos before reading, so each read looks back two bytes. Big-endian unsigned:
        // bytes 0x01 0x02 give 258.
        pos += 2;
        return ((bytes[pos - 2] & 0xff) << 8) | (bytes[pos - 1] & 0xff);
    }

    private String utf8() {
        return ((CONSTANT_Utf8) cls.cf.getConstant(u2())).getValue();
    }

    /**
     * Prints @Type(name = value, ...); a single element named value goes without its name.
     */
    private void annotation(StringBuffer sb) {
        sb.append('@').append(cls.typeName(utf8()));
        int pairs = u2();
        if (pairs == 0) {
            return;
        }
        sb.append('(');
        for (int i = 0; i < pairs; i++) {
            String name = utf8();
            if (i > 0) {
                sb.append(", ");
            }
            // The short form @A(x) is used only when the one element is named value. With two
            // elements, every name prints.
            if (pairs > 1 || !name.equals("value")) {
                sb.append(name).append(" = ");
            }
            value(sb);
        }
        sb.append(')');
    }

    /**
     * Prints an element value: a constant, an enum constant, a class literal, an annotation or
     * an array of values in braces.
     */
    private void value(StringBuffer sb) {
        // The tag byte says how the value is stored. The primitive tags (B, C, D, F, I, J, S, Z)
        // fall to default, which passes the tag as the type descriptor to Literals.format.
        char tag = (char) bytes[pos++];
        switch (tag) {
            case 'e':
                // An enum constant is two indexes: the type descriptor, then the constant's simple
                // name.
                sb.append(cls.typeName(utf8())).append('.').append(utf8());
                break;
            case 'c':
                sb.append(cls.typeName(utf8())).append(".class");
                break;
            case '@':
                annotation(sb);
                break;
            case '[':
                sb.append('{');
                for (int i = 0, n = u2(); i < n; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    value(sb);
                }
                sb.append('}');
                break;
            case 's':
                // A string value indexes a Utf8 entry, not a String constant, so it is read with
                // utf8 rather than constant.
                sb.append(Literals.format(utf8(), Expr.STRING));
                break;
            default:
                sb.append(Literals.format(ClassDecompiler.constant(cls.cf.getConstant(u2())), String.valueOf(tag)));
        }
    }
}
