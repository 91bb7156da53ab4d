package unnamed;

import java.util.Vector;

/**
 * Parses a method descriptor. For example, "(I[Ljava/lang/String;)V" gives the parameter types
 * int and java.lang.String[] and the return type void.
 */
public final class MethodDescriptor {
    private final String descriptor;

    private final FieldDescriptor[] parameterTypes;

    private final FieldDescriptor returnType;

    /**
     * @param descriptor the descriptor, such as "(IJ)Ljava/lang/String;"
     */
    public MethodDescriptor(String descriptor) throws ConstantPoolException {
        this.descriptor = descriptor;
        if (!descriptor.startsWith("(")) {
            throw new ConstantPoolException("Bad method descriptor: " + descriptor);
        }
        Vector types = new Vector();
        // Parsing starts just past the opening parenthesis.
        int i = 1;
        // Each parameter is dimensions, then one letter or an L...; class name.
        while (i < descriptor.length() && descriptor.charAt(i) != ')') {
            int start = i;
            while (i < descriptor.length() && descriptor.charAt(i) == '[') {
                i++;
            }
            if (i < descriptor.length() && descriptor.charAt(i) == 'L') {
                // Without a closing ';', indexOf gives -1, and the check below rejects it.
                i = descriptor.indexOf(';', i);
            }
            // This also catches a descriptor that ends inside the parameters, such as "(I" or
            // "([".
            if (i < 0 || i >= descriptor.length()) {
                throw new ConstantPoolException("Bad method descriptor: " + descriptor);
            }
            // Steps past the ';' or the single type letter. The letter is handed to
            // FieldDescriptor unchecked here.
            i++;
            types.addElement(new FieldDescriptor(descriptor.substring(start, i)));
        }
        // Here i is at ')' or at the end. At least one character must follow ')' for the return
        // type, so "(I)" and "(I" are rejected.
        if (i + 1 >= descriptor.length()) {
            throw new ConstantPoolException("Bad method descriptor: " + descriptor);
        }
        parameterTypes = new FieldDescriptor[types.size()];
        types.copyInto(parameterTypes);
        // For "(I)V", i is 2 and the return type is "V".
        returnType = new FieldDescriptor(descriptor.substring(i + 1));
    }

    public final FieldDescriptor getReturnType() {
        return returnType;
    }

    public final FieldDescriptor[] getParameterTypes() {
        return parameterTypes;
    }

    /**
     * @return the descriptor as given
     */
    public final String getDescriptor() {
        return descriptor;
    }
}
