package unnamed;

/**
 * Интерфейс для обработки изменений элементов списка. */
public interface ItemChangeListener {
    /** @param eventSource возвращаемый компонент*/
    void onItemChanged(Widget eventSource);
}
