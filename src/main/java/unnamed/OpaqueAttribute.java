package unnamed;

/**
 * An attribute whose name the class-file format does not define; its body is kept as read.
 */
public final class OpaqueAttribute extends AttributeInfo {
    private final byte[] bytes;

    OpaqueAttribute(String name, byte[] bytes) {
        // The declared length comes from the kept body, so the two always agree.
        super(name, bytes.length);
        this.bytes = bytes;
    }

    /**
     * @return the body as read
     */
    public final byte[] getBytes() {
        // The stored array itself is returned, so writing to it changes this attribute.
        return bytes;
    }
}
