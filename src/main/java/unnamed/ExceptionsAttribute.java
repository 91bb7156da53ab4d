package unnamed;

import ru.raldaro.jclazz.core.constants.CONSTANT_Class;

/**
 * The Exceptions attribute of a method: the classes its throws clause names.
 */
public final class ExceptionsAttribute extends AttributeInfo {
    private final CONSTANT_Class[] exceptions;

    ExceptionsAttribute(CONSTANT_Class[] exceptions) {
        // The body is a two-byte count, then a two-byte class index per exception; three
        // exceptions give 8.
        super("Exceptions", 2 + 2 * exceptions.length);
        this.exceptions = exceptions;
    }

    public final CONSTANT_Class[] getExceptions() {
        return exceptions;
    }
}
