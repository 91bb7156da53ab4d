package unnamed;

import ru.raldaro.jclazz.core.constants.CONSTANT_Class;

/**
 * One class of an InnerClasses attribute: the nested class, the class that declares it, its
 * simple name and the flags it was declared with.
 */
public final class InnerClassEntry {
    private final CONSTANT_Class innerClass;

    private final CONSTANT_Class outerClass;

    private final String innerName;

    private final int accessFlags;

    InnerClassEntry(CONSTANT_Class innerClass, CONSTANT_Class outerClass, String innerName,
                    int accessFlags) {
        this.innerClass = innerClass;
        this.outerClass = outerClass;
        this.innerName = innerName;
        this.accessFlags = accessFlags;
    }

    public final CONSTANT_Class getInnerClass() {
        return innerClass;
    }

    /**
     * @return the declaring class, or null for local and anonymous classes
     */
    public final CONSTANT_Class getOuterClass() {
        return outerClass;
    }

    /**
     * @return the simple name, or null for an anonymous class
     */
    public final String getInnerName() {
        return innerName;
    }

    public final int getAccessFlags() {
        return accessFlags;
    }
}
