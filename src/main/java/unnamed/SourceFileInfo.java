package unnamed;

/**
 * The source file a class names in its SourceFile attribute.
 */
public final class SourceFileInfo {
    private final String sourceFile;

    /**
     * A null name is kept as is and comes back from getSourceFile.
     */
    public SourceFileInfo(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    /**
     * @return the file name, such as "A.java"
     */
    public final String getSourceFile() {
        return sourceFile;
    }
}
