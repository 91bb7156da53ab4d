package unnamed;

/**
 * The SourceFile attribute of a class: the name of the source file it was compiled from.
 */
public final class SourceFileAttribute extends AttributeInfo {
    private final String sourceFile;

    SourceFileAttribute(String sourceFile) {
        // 2 is the fixed body length of a SourceFile attribute in the class file format: one
        // two-byte constant pool index.
        super("SourceFile", 2);
        this.sourceFile = sourceFile;
    }

    /**
     * @return the file name, such as "A.java"
     */
    public final String getSourceFile() {
        return sourceFile;
    }
}
