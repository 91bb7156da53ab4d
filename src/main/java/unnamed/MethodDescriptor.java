package unnamed;

import java.util.Vector;

/**
 * Parses a method descriptor. For example, "(I[Ljava/lang/String;)V" gives the parameter types
 * int and java.lang.String[] and the return type void.
 */
public final class MethodDescriptor {
    private final String signature;

    private final FieldDescriptor[] parameterTypes;

    private final FieldDescriptor returnType;

    /**
     * @param signature the descriptor, such as "(IJ)Ljava/lang/String;"
     */
    public MethodDescriptor(String signature) throws ConstantPoolException {
        this.signature = signature;
        if (!signature.startsWith("(")) {
            throw new ConstantPoolException("Bad method descriptor: " + signature);
        }
        Vector types = new Vector();
        int i = 1;
        // Each parameter is dimensions, then one letter or an L...; class name.
        while (i < signature.length() && signature.charAt(i) != ')') {
            int start = i;
            while (i < signature.length() && signature.charAt(i) == '[') {
                i++;
            }
            if (i < signature.length() && signature.charAt(i) == 'L') {
                i = signature.indexOf(';', i);
            }
            if (i < 0 || i >= signature.length()) {
                throw new ConstantPoolException("Bad method descriptor: " + signature);
            }
            i++;
            types.addElement(new FieldDescriptor(signature.substring(start, i)));
        }
        if (i + 1 >= signature.length()) {
            throw new ConstantPoolException("Bad method descriptor: " + signature);
        }
        parameterTypes = new FieldDescriptor[types.size()];
        types.copyInto(parameterTypes);
        returnType = new FieldDescriptor(signature.substring(i + 1));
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
    public final String getSignature() {
        return signature;
    }
}
