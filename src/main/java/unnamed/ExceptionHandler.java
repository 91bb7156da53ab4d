package unnamed;

import ru.raldaro.jclazz.core.constants.CONSTANT_Class;

/**
 * One entry of a Code attribute's exception table: the code range [startPc, endPc) is guarded by
 * the handler at handlerPc.
 */
public final class ExceptionHandler {
    public int startPc;

    /**
     * Exclusive, so the instruction at endPc itself is not guarded.
     */
    public int endPc;

    public int handlerPc;

    /** The caught class; null catches everything, as a finally clause does. */
    public CONSTANT_Class catchType;
}
