package unnamed;

import ru.raldaro.jclazz.decompiler.engine.ClassDecompiler;

/**
 * Gives the Java source of a class file, with the classes nested in it; in method decompile mode
 * (DecompilerSettings.methodMode) only the method at DecompilerSettings.methodIndex.
 */
public final class Decompiler {
    private final ClassFile classFile;

    Decompiler(ClassFile classFile) {
        this.classFile = classFile;
    }

    /**
     * In method decompile mode, keeps methodIndex within the methods (writing it back), sets
     * methodCount to their number and methodName to the shown method's name.
     */
    public final String decompile() {
        ClassDecompiler decompiler = new ClassDecompiler(classFile);
        // Outside method mode the settings are neither read nor changed.
        if (!DecompilerSettings.methodMode) {
            return decompiler.decompile();
        }
        MethodInfo[] methods = classFile.getMethods();
        DecompilerSettings.methodCount = methods.length;
        if (methods.length == 0) {
            DecompilerSettings.methodIndex = 0;
            // A single space, the same as the field's initial value, is used when there is no
            // method to name.
            DecompilerSettings.methodName = " ";
            return "/* no methods */\n";
        }
        // Clamping example: index 9 with 4 methods becomes 3, and -1 becomes 0.
        if (DecompilerSettings.methodIndex < 0) {
            DecompilerSettings.methodIndex = 0;
        } else if (DecompilerSettings.methodIndex >= methods.length) {
            DecompilerSettings.methodIndex = methods.length - 1;
        }
        DecompilerSettings.methodName = methods[DecompilerSettings.methodIndex].getName();
        return decompiler.decompileMethod(DecompilerSettings.methodIndex);
    }
}
