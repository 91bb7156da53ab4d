/*
 * Renames every field and method whose name is at most two characters (other than "gc") to that
 * name plus '_' plus a short type word, then rewrites the class's NameAndType constants so that
 * references use the new names. The static table is filled by the member pass and read by the
 * constant pass, so the two must run in that order within one call.
 */
package unnamed;

import java.util.Hashtable;

import ru.raldaro.jclazz.core.constants.CONSTANT;
import ru.raldaro.jclazz.core.constants.CONSTANT_NameAndType;
import ru.raldaro.jclazz.core.constants.CONSTANT_Utf8;

public final class ConstantPoolRenamer {
    /**
     * Maps old name plus descriptor to {old name index, new name index}; it lives only for the
     * duration of one rename call.
     */
    private static Hashtable renamedMembers;

    public static void deobfuscate(ClassFile clazz) {
        renamedMembers = new Hashtable();
        renameMembers(clazz);
        try {
            renameConstantPool(clazz);
        } catch (ConstantPoolException ex) {
            // Turns the checked constant-pool failure into an unchecked exception, so callers need
            // not declare it.
            throw new RuntimeException("Error while deobfuscating: " + ex.toString());
        }
        renamedMembers = null;
    }

    private static void renameMembers(ClassFile clazz) {
        FieldInfo[] fields = clazz.getFields();
        for (int i = 0; i < fields.length; i++) {
            FieldInfo field = fields[i];
            if (isShortName(field.getName())) {
                StringBuffer buf = new StringBuffer();
                // For example, a field "a" of an element type whose simple name is Foo, with two
                // array dimensions, becomes "a_Fooss".
                buf.append(field.getName())
                        .append('_')
                        .append(describeField(field.getDescriptor()));

                String oldName = field.getName();
                int oldNameIndex = field.getNameIndex();
                field.setName(clazz.internUtf8(buf.toString()));
                int newNameIndex = field.getNameIndex();
                // A mapping is recorded only when the name index actually changed, and the
                // descriptor in the key keeps same-named members of different types apart.
                if (oldNameIndex != newNameIndex) {
                    renamedMembers.put(
                            oldName + field.getDescriptor().getDescriptor(),
                            new int[]{oldNameIndex, newNameIndex});
                }
            }
        }

        MethodInfo[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            MethodInfo method = methods[i];
            if (isShortName(method.getName())) {
                StringBuffer buf = new StringBuffer();
                // Only the return type is described, so overloads with one return type get the
                // same new name and stay distinct through their parameter lists.
                buf.append(method.getName())
                        .append('_')
                        .append(describeMethod(method.getDescriptor()));

                String oldName = method.getName();
                int oldNameIndex = method.getNameIndex();
                method.setName(clazz.internUtf8(buf.toString()));
                int newNameIndex = method.getNameIndex();
                if (oldNameIndex != newNameIndex) {
                    renamedMembers.put(
                            oldName + method.getDescriptor().getDescriptor(),
                            new int[]{oldNameIndex, newNameIndex});
                }
            }
        }
    }

    private static void renameConstantPool(ClassFile clazz)
            throws ConstantPoolException {
        // The count is read once, so Utf8 constants interned inside the loop are not visited
        // themselves.
        for (int i = 0, n = clazz.getConstantCount(); i < n; i++) {
            CONSTANT c = clazz.getConstant(i);
            if (c instanceof CONSTANT_NameAndType) {
                CONSTANT_NameAndType nameAndType = (CONSTANT_NameAndType) c;
                int[] indexes = (int[]) renamedMembers.get(
                        nameAndType.getName() + nameAndType.getDescriptor());
                // The recorded index is used only when this entry still points at the member's old
                // Utf8; any other short name falls back to the same naming rule, giving the same
                // result for the same name and descriptor.
                if (indexes != null && indexes[0] == nameAndType.getNameIndex()) {
                    nameAndType.setNameIndex(indexes[1]);
                } else {
                    String descriptor = nameAndType.getDescriptor();
                    String name = nameAndType.getName();
                    if (isShortName(name)) {
                        CONSTANT_Utf8 u;
                        // A '(' marks a method descriptor; anything else is parsed as a field
                        // type.
                        if (descriptor.indexOf('(') >= 0) {
                            MethodDescriptor dsc = new MethodDescriptor(descriptor);
                            u = clazz.internUtf8(name +
                                    '_' + describeMethod(dsc));
                        } else {
                            FieldDescriptor dsc = new FieldDescriptor(descriptor);
                            u = clazz.internUtf8(name +
                                    '_' + describeField(dsc));
                        }
                        nameAndType.setNameIndex(u.getIndex());
                    }
                }
            }
        }
    }

    private static String describeMethod(MethodDescriptor dsc) {
        return describeField(dsc.getReturnType());
    }

    private static String describeField(FieldDescriptor dsc) {
        StringBuffer buf = new StringBuffer();
        buf.append(dsc.isPrimitive()
                ? dsc.getPrimitiveName() : dsc.getSimpleName());
        // Each array dimension adds one 's', so an int[][] gets two.
        for (int n = dsc.getDimensions(), i = 0; i < n; i++) {
            buf.append('s');
        }
        return buf.toString();
    }

    // Names of at most two characters are treated as obfuscated, except "gc".
    private static boolean isShortName(String name) {
        return name.length() <= 2 && !name.equals("gc");
    }
}
