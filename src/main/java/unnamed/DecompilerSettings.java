package unnamed;

/**
 * Decompiler and loader settings shared by both front ends; OptionsForm and SettingsForm edit and
 * store them.
 */
public final class DecompilerSettings {

    /** Renames members whose names are at most two characters while the class is loaded. */
    public static boolean deobfuscate;

    /** Puts a comment with the source line and the bytecode before each statement. */
    public static boolean printLineNumbers;

    /** Adds the method's bytecode to the comment that replaces a body that failed. */
    public static boolean printBytecodeOnError;

    /** Drops "this." where no local variable hides the member. */
    public static boolean suppressThis;

    /**
     * Bit 16 selects the mode. Without it, bit 1 prints int and bit 2 long literals in hex; with
     * it, bit 4 prints integers above positiveHexThreshold and bit 8 those below
     * negativeHexThreshold in hex.
     */
    public static byte hexPolicy;

    /**
     * Used only when hexPolicy has bit 16 and bit 4. With this default, 255 prints in decimal and
     * 256 in hex. A hexPolicy of 3 instead prints all int and long literals in hex.
     */
    public static long positiveHexThreshold = 255;

    /**
     * Used only when hexPolicy has bit 16 and bit 8. With this default, -255 prints in decimal and
     * -256 in hex.
     */
    public static long negativeHexThreshold = -255;

    /** One level of indentation. */
    public static String indent = "    ";

    /** Bits 1, 2, 4, 8, 16: a newline before '{', "else", the "while" of a do-while, "catch", "finally". */
    public static byte newlinePolicy;

    /** Method decompile mode: only the method at methodIndex is decompiled. */
    public static boolean methodMode;

    /** Index of the shown method in method decompile mode. */
    public static int methodIndex;

    /** Number of methods of the class shown in method decompile mode. */
    public static int methodCount;

    /** Name of the shown method in method decompile mode. */
    public static String methodName = " ";

    /** Set when key 9 switched printLineNumbers off; the Show and Not Bytecode actions clear it. */
    public static boolean bytecodeHiddenByKey;
}
