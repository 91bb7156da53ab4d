package unnamed;

import ru.raldaro.jclazz.core.constants.CONSTANT;

/**
 * The ConstantValue attribute of a field: the constant that initialises a static field.
 */
public final class ConstantValueAttribute extends AttributeInfo {
    private final CONSTANT value;

    ConstantValueAttribute(CONSTANT value) {
        // The attribute body is always two bytes, a single constant pool index.
        super("ConstantValue", 2);
        this.value = value;
    }

    /**
     * @return an Integer, Long, Float, Double or String constant
     */
    public final CONSTANT getValue() {
        return value;
    }
}
