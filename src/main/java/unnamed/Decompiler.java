package unnamed;

import ru.raldaro.jclazz.decompiler.engine.ClassDecompiler;

/**
 * Gives the Java source of a class file, with the classes nested in it; in method decompile mode
 * (DecompilerSettings.dan) only the method at DecompilerSettings.danint.
 */
public final class Decompiler {
    private final ClassFile classFile;

    Decompiler(ClassFile classFile) {
        this.classFile = classFile;
    }

    /**
     * In method decompile mode, keeps danint within the methods (writing it back), sets danint1
     * to their number and danmfs to the shown method's name.
     */
    public final String decompile() {
        ClassDecompiler decompiler = new ClassDecompiler(classFile);
        if (!DecompilerSettings.dan) {
            return decompiler.decompile();
        }
        MethodInfo[] methods = classFile.getMethods();
        DecompilerSettings.danint1 = methods.length;
        if (methods.length == 0) {
            DecompilerSettings.danint = 0;
            DecompilerSettings.danmfs = " ";
            return "/* no methods */\n";
        }
        if (DecompilerSettings.danint < 0) {
            DecompilerSettings.danint = 0;
        } else if (DecompilerSettings.danint >= methods.length) {
            DecompilerSettings.danint = methods.length - 1;
        }
        DecompilerSettings.danmfs = methods[DecompilerSettings.danint].getName();
        return decompiler.decompileMethod(DecompilerSettings.danint);
    }
}
