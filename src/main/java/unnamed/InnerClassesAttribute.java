package unnamed;

/**
 * The InnerClasses attribute of a class: every nested class it declares or refers to.
 */
public final class InnerClassesAttribute extends AttributeInfo {
    private final InnerClassEntry[] entries;

    InnerClassesAttribute(InnerClassEntry[] entries) {
        super("InnerClasses", 2 + 8 * entries.length);
        this.entries = entries;
    }

    public final InnerClassEntry[] getEntries() {
        return entries;
    }
}
