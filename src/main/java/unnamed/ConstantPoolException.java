package unnamed;

/**
 * Thrown when a class file holds what its format does not allow.
 */
public class ConstantPoolException extends Exception {

    /**
     * The message is the only detail kept, and no cause is attached.
     */
    public ConstantPoolException(String message) {
        super(message);
    }
}
