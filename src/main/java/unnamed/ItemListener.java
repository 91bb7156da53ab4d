package unnamed;

/**
 * Получает уведомления о программных кнопках, вызванных на элементе списка. */
public interface ItemListener {
    /**
     * @param swb  вызванная кнопка
     * @param item элемент, на котором она вызвана */
    void onItemEvent(final SoftButton swb, final Widget item);

}
