package unnamed;

/**
 * The Deprecated attribute: marks a class or member as deprecated; nothing acts on it. It has no
 * body.
 */
public final class InertAttribute extends AttributeInfo {

    InertAttribute(int length) {
        super("Deprecated", length);
    }
}
