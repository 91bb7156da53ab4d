package unnamed;

/**
 * The Synthetic attribute: marks a class or member that the compiler made up. It has no body.
 */
public final class FlagAttribute extends AttributeInfo {

    FlagAttribute(int length) {
        // The length is kept as read; no body is stored.
        super("Synthetic", length);
    }
}
