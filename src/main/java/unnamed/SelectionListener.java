package unnamed;

/**
 * Получает уведомления о программной кнопке. */
public interface SelectionListener {
    /**
     * @param item программная кнопка */
    void visit(SoftButton item);
}
