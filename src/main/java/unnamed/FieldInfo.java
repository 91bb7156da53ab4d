package unnamed;

import ru.raldaro.jclazz.core.constants.CONSTANT;

/**
 * A field of a class: flags, name, type and, for a constant, its value.
 */
public final class FieldInfo extends MemberInfo {
    private FieldDescriptor descriptor;

    /**
     * If parsing throws ConstantPoolException, the previous descriptor stays in place.
     */
    final void setDescriptor(String descriptor) throws ConstantPoolException {
        this.descriptor = new FieldDescriptor(descriptor);
    }

    public final FieldDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * @return the Integer, Long, Float, Double or String constant of the ConstantValue attribute,
     *         or null
     */
    public final CONSTANT getConstantValue() {
        AttributeInfo[] attributes = getAttributes();
        // Only the first ConstantValue attribute counts; any later one is ignored.
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] instanceof ConstantValueAttribute) {
                return ((ConstantValueAttribute)attributes[i]).getValue();
            }
        }
        return null;
    }
}
