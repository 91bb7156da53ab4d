package unnamed;

/**
 * Gives the Java source of a class file.
 */
public final class Decompiler {
    private final ClassFile classFile;

    Decompiler(ClassFile classFile) {
        this.classFile = classFile;
    }

    public final String decompile() {
        return "class " + classFile.getThisClass().getSimpleName() + " {\n}\n";
    }
}
