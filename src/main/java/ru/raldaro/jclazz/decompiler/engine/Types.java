package ru.raldaro.jclazz.decompiler.engine;

import unnamed.ItemList;

/**
 * Helpers for type and method descriptors.
 */
final class Types {

    private static final String WIDENING = "BSCIJFD";

    private Types() {
    }

    /**
     * @return whether converting from to to is a widening primitive conversion, one an assignment
     *         makes by itself
     */
    static boolean widens(String from, String to) {
        if (from == null || to == null || from.length() != 1 || to.length() != 1) {
            return false;
        }
        // Positions in WIDENING rank the types, and only int, long, float and double (index 3 and
        // up) count as targets, so "I" to "J" gives true and "J" to "I" false.
        int f = WIDENING.indexOf(from.charAt(0));
        int t = WIDENING.indexOf(to.charAt(0));
        return f >= 0 && t > f && t >= 3 && !(from.equals("C") && t < 3);
    }

    /**
     * @return whether values of the type take two stack slots
     */
    static boolean isWide(String type) {
        return "J".equals(type) || "D".equals(type);
    }

    /**
     * @return whether the type is int or one stored like it (boolean, byte, char, short)
     */
    static boolean isIntLike(String type) {
        return type != null && type.length() == 1 && "ZBCSI".indexOf(type.charAt(0)) >= 0;
    }

    /**
     * @return the parameter descriptors of a method descriptor
     */
    static String[] params(String desc) {
        ItemList list = new ItemList(4);
        // Index 1 skips the opening '('. The descriptor must be well formed, or charAt runs past
        // its end. "(I[Ljava/lang/String;J)V" gives "I", "[Ljava/lang/String;" and "J".
        int i = 1;
        while (desc.charAt(i) != ')') {
            int start = i;
            while (desc.charAt(i) == '[') {
                i++;
            }
            if (desc.charAt(i) == 'L') {
                i = desc.indexOf(';', i);
            }
            i++;
            list.add(desc.substring(start, i));
        }
        String[] params = new String[list.count()];
        list.copyTo(params);
        return params;
    }

    static String returnType(String desc) {
        return desc.substring(desc.indexOf(')') + 1);
    }

    /**
     * @return the descriptor of an internal class name, which is itself one for arrays
     */
    static String ofClass(String internalName) {
        return internalName.charAt(0) == '[' ? internalName : "L" + internalName + ";";
    }
}
