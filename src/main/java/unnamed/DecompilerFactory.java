package unnamed;

/**
 * Creates the decompiler of a class file.
 */
public final class DecompilerFactory {
    private DecompilerFactory() {
    }

    public static Decompiler create(ClassFile classFile) {
        return new Decompiler(classFile);
    }
}
