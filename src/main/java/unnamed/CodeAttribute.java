package unnamed;

/**
 * The Code attribute of a method: its bytecode, stack and local sizes, exception table and the
 * attributes of the code, such as line numbers and local variable names.
 */
public final class CodeAttribute extends AttributeInfo {
    private final int maxStack;

    private final int maxLocals;

    private final byte[] code;

    private final ExceptionHandler[] exceptionTable;

    /**
     * Null until setAttributes is called. getLineNumbers and getLocalVariables read its length, so
     * they need it set first.
     */
    private AttributeInfo[] attributes;

    CodeAttribute(int length, int maxStack, int maxLocals, byte[] code,
                  ExceptionHandler[] exceptionTable) {
        // length is the attribute's byte length as given by the caller.
        super("Code", length);
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
        this.code = code;
        this.exceptionTable = exceptionTable;
    }

    /** Set once the attributes that follow the exception table are read. */
    final void setAttributes(AttributeInfo[] attributes) {
        this.attributes = attributes;
    }

    public final int getMaxStack() {
        return maxStack;
    }

    public final int getMaxLocals() {
        return maxLocals;
    }

    public final byte[] getCode() {
        // Returns the array itself, so changes made by a caller show in this attribute.
        return code;
    }

    public final ExceptionHandler[] getExceptionTable() {
        return exceptionTable;
    }

    public final AttributeInfo[] getAttributes() {
        return attributes;
    }

    /**
     * @return the first LineNumberTable, or null if none
     */
    public final LineNumberTableAttribute getLineNumbers() {
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] instanceof LineNumberTableAttribute) {
                return (LineNumberTableAttribute)attributes[i];
            }
        }
        return null;
    }

    /**
     * @return the first LocalVariableTable, or null if none
     */
    public final LocalVariableTableAttribute getLocalVariables() {
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] instanceof LocalVariableTableAttribute) {
                return (LocalVariableTableAttribute)attributes[i];
            }
        }
        return null;
    }
}
