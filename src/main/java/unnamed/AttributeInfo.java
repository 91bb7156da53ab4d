package unnamed;

/**
 * An attribute of a class, field, method or Code attribute: a name and a body of a given length.
 */
public abstract class AttributeInfo {
    private final String name;

    /**
     * Body length as stated in the class file; a Code attribute adds 6 to it for each nested
     * attribute's header.
     */
    private final int length;

    protected AttributeInfo(String name, int length) {
        this.name = name;
        this.length = length;
    }

    public final String getName() {
        return name;
    }

    /**
     * @return the length of the body in bytes, without the six bytes of name and length
     */
    public final int getLength() {
        return length;
    }

    public String toString() {
        return name + " (" + length + " bytes)";
    }
}
