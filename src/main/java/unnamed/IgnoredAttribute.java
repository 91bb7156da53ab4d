package unnamed;

/**
 * An attribute the format defines but the model does not parse, such as Signature or
 * StackMapTable, or a parsed one found where the format does not place it; its body is kept as
 * read.
 */
public final class IgnoredAttribute extends AttributeInfo {
    private final byte[] bytes;

    IgnoredAttribute(String name, byte[] bytes) {
        super(name, bytes.length);
        this.bytes = bytes;
    }

    /**
     * @return the body as read
     */
    public final byte[] getBytes() {
        return bytes;
    }
}
