package unnamed;

import ru.raldaro.jclazz.core.constants.CONSTANT_Class;

/**
 * A method of a class: flags, name, descriptor, code and the exceptions it declares.
 */
public final class MethodInfo extends MemberInfo {
    /**
     * A shared empty array, so getExceptions never returns null.
     */
    private static final CONSTANT_Class[] NO_EXCEPTIONS = new CONSTANT_Class[0];

    private MethodDescriptor descriptor;

    /**
     * MemberInfo.read calls this once the attributes are read; until then getDescriptor returns
     * null.
     */
    final void setDescriptor(String descriptor) throws ConstantPoolException {
        this.descriptor = new MethodDescriptor(descriptor);
    }

    public final MethodDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * @return the Code attribute, or null for abstract and native methods
     */
    public final CodeAttribute getCode() {
        AttributeInfo[] attributes = getAttributes();
        for (int i = 0; i < attributes.length; i++) {
            // Only the first Code attribute is returned.
            if (attributes[i] instanceof CodeAttribute) {
                return (CodeAttribute)attributes[i];
            }
        }
        return null;
    }

    /**
     * @return the classes of the Exceptions attribute; empty when there is none
     */
    public final CONSTANT_Class[] getExceptions() {
        AttributeInfo[] attributes = getAttributes();
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] instanceof ExceptionsAttribute) {
                // The first Exceptions attribute wins, and its array is returned as the attribute
                // gives it.
                return ((ExceptionsAttribute)attributes[i]).getExceptions();
            }
        }
        return NO_EXCEPTIONS;
    }
}
