/*
 * Turns constant values into Java source text. format picks the notation from the value's class
 * and the context type, asks hex whether ints and longs go in hex, and uses quote for chars and
 * strings; NaN and infinities, which have no literal, become constant divisions.
 */
package ru.raldaro.jclazz.decompiler.engine;

import unnamed.DecompilerSettings;

/**
 * Java literals: numbers in decimal or, as the hex policy says, in hex; characters and strings
 * with escapes; true and false for int values in boolean context.
 */
final class Literals {

    private Literals() {
    }

    /**
     * @param type the context's type descriptor; "Z" and "C" turn an int into a boolean or char
     */
    static String format(Object value, String type) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return quote((String) value, '"');
        }
        if (value instanceof Integer) {
            int v = ((Integer) value).intValue();
            if ("Z".equals(type)) {
                return v != 0 ? "true" : "false";
            }
            // Only int values in char range print as characters; for example 65 in a "C" context
            // prints 'A'.
            if ("C".equals(type) && v >= 0 && v <= 0xffff) {
                return quote(String.valueOf((char) v), '\'');
            }
            // toHexString gives the two's complement, so -1 prints as 0xffffffff, which is a valid
            // int literal.
            return hex(v, false) ? "0x" + Integer.toHexString(v) : String.valueOf(v);
        }
        if (value instanceof Long) {
            long v = ((Long) value).longValue();
            if (!hex(v, true)) {
                return v + "L";
            }
            // Long.toString(-255, 16) is "-ff"; the sign is dropped and put before the prefix,
            // giving -0xffL.
            return v < 0 ? "-0x" + Long.toString(v, 16).substring(1) + "L" : "0x" + Long.toString(v, 16) + "L";
        }
        if (value instanceof Float) {
            float v = ((Float) value).floatValue();
            if (Float.isNaN(v)) {
                return "(0.0f / 0.0f)";
            }
            if (Float.isInfinite(v)) {
                return v > 0 ? "(1.0f / 0.0f)" : "(-1.0f / 0.0f)";
            }
            return Float.toString(v) + "f";
        }
        double v = ((Double) value).doubleValue();
        if (Double.isNaN(v)) {
            return "(0.0 / 0.0)";
        }
        if (Double.isInfinite(v)) {
            return v > 0 ? "(1.0 / 0.0)" : "(-1.0 / 0.0)";
        }
        return Double.toString(v);
    }

    /**
     * Without bit 16 the policy picks by type (bit 1 int, bit 2 long); with it, by value (bit 4
     * above positiveHexThreshold, bit 8 below negativeHexThreshold).
     */
    private static boolean hex(long v, boolean isLong) {
        int policy = DecompilerSettings.hexPolicy;
        if ((policy & 16) == 0) {
            return (policy & (isLong ? 2 : 1)) != 0;
        }
        return (policy & 4) != 0 && v > DecompilerSettings.positiveHexThreshold
            || (policy & 8) != 0 && v < DecompilerSettings.negativeHexThreshold;
    }

    static String quote(String s, char quote) {
        StringBuffer sb = new StringBuffer().append(quote);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                default:
                    // Only the quote in use is escaped, so a single quote inside a string stays as
                    // it is.
                    if (ch == quote) {
                        sb.append('\\').append(ch);
                    } else if (ch < 32 || ch > 126) {
                        String hex = Integer.toHexString(ch);
                        sb.append("\\u");
                        for (int j = hex.length(); j < 4; j++) {
                            sb.append('0');
                        }
                        sb.append(hex);
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.append(quote).toString();
    }
}
