package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ui.Theme;
import ui.Util;

/**
 * Vertically scrolling list of Widgets with at most one selection. All vertical values are in
 * pixels, and each item takes its height plus 2 (see itemsHeightUpTo).
 */
public class ListBox extends BasePanel {
    // Элементы, отображаемые внутри
    private Vector items = new Vector();

    /**
     * Soft buttons of the selected item that are currently added through addItemToList. They are
     * swapped on every selection change.
     */
    private Vector itemHandlers = new Vector();
    /**
     * Pixels scrolled from the top. The move methods keep it at 0 or above.
     */
    private int scrollOffset = 0;
    /**
     * -1 means no selection. lastSelectedIndex records the index that onSelectionChanged last
     * acted on.
     */
    private int selectedIndex;
    private int lastSelectedIndex;

    private ItemChangeListener changeListener;

    public ListBox(String title) {
        this.selectedIndex = -1;
        this.lastSelectedIndex = -1;
        this.setTitle(title);
        this.createVerticalScrollBar();

        ScrollBar scrollBar = this.getVerticalScrollBar();
        // The visible amount is given in pixels, matching the pixel total set in updateLayout.
        scrollBar.setVisibleAmount(this.getContentHeight());
        scrollBar.setThumbShown(false);
    }

    public final void paintContent(Graphics graphics) {
        int contentHeight = this.getContentHeight();
        graphics.setColor(Theme.background);
        graphics.fillRect(0, 0, this.getContentWidth(), this.getContentHeight());
        // Starts 1 pixel down so the highlight, which is drawn at posY - 1, stays inside the view
        // for the first item.
        int posY = 1 - this.scrollOffset;
        int num_items = this.items.size();

        for (int i = 0; i < num_items; i++) {
            // Есть ли перспектива рисовать элемент?
            Widget widget = (Widget) this.items.elementAt(i);
            int itemHeight;
            // Only items overlapping the view are painted. A 20-pixel item at posY -20 is skipped,
            // but at -19 it is drawn.
            if (posY > -(itemHeight = widget.getHeight()) && posY < contentHeight) {
                if (i == this.selectedIndex && widget.isSelectable()) {
                    Util.drawGradientWithBorder(graphics, 0, posY - 1, widget.getWidth(), itemHeight + 2, Theme.cursorTop, Theme.cursorBottom, Theme.cursorBorder, true);
                }

                widget.paint(graphics, posY);
            }

            // Advances even for skipped items so that positions match itemsHeightUpTo.
            posY += itemHeight + 2;
        }
    }

    /**
     * Функция, возвращающая выбранный индекс
     *
     * @return выбранный индекс предмета или -1 */
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Перенаправляет на выбранный элемент в списке.
     *
     * @return данный предмет, или нуль. */
    public final Widget getSelectedItem() {
        return this.selectedIndex >= 0 ? (Widget) this.items.elementAt(this.selectedIndex) : null;
    }

    /**
     * Перенаправляет на данный элемент в списке.
     *
     * @return элемент с данным индексом. */
    public final Widget getItem(int index) {
        return (Widget) this.items.elementAt(index);
    }

    /**
     * Вызовите, когда клавиша нажата или отпущена */
    public final void onKey(int key, int type) {
        // Сначала пусть выбранный элемент обработает событие, если оно у него есть
        if ((this.items.isEmpty() || this.selectedIndex < 0 || !this.getSelectedItem().handleKey(key, type))) {
            switch (type) {
                // Event types 0 and 1 both move the selection; other types are ignored.
                case 0:
                case 1:
                    if (KeyCodes.isUpKey(key)) {
                        this.moveSelectionUp();
                        this.repaint();
                        return;
                    }

                    if (KeyCodes.isDownKey(key)) {
                        this.moveSelectionDown();
                        this.repaint();
                    }
            }
        }
    }

    /**
     * Добавление элемента в прокручиваемый список. */
    public final void addItem(Widget widget) {
        widget.setOwner(this);
        this.items.addElement(widget);
        this.updateLayout();

        // The first selectable item added becomes the selection.
        if (this.selectedIndex < 0 && widget.isSelectable()) {
            this.selectedIndex = this.items.size() - 1;
            this.onSelectionChanged();
        }

        this.repaint();
    }

    /**
     * @return количество элементов в списке. */
    public final int size() {
        // Returns only the item count and does not touch the scroll bar.
        return this.items.size();
    }

    public final void removeItem(Widget widget) {
        int remIndex = this.items.indexOf(widget);
        if (remIndex < 0) {
            return;
        }
        // The selection moves up before removal when it sits at or after the removed index. Index
        // 0 is left alone.
        if (this.selectedIndex >= remIndex && this.selectedIndex != 0) {
            this.moveSelectionUp();
        }

        widget.setOwner(null);
        this.items.removeElementAt(remIndex);
        // Still on the removed item when nothing selectable above took the selection: the item now
        // in its place takes it and its buttons if it is selectable, else nothing is selected.
        if (this.selectedIndex == remIndex) {
            if (remIndex >= this.items.size() || !this.getItem(remIndex).isSelectable()) {
                this.selectedIndex = -1;
            }
            this.lastSelectedIndex = this.selectedIndex;
            this.rebindItemHandlers();
        }
        // maxScroll is the content overflow after removal. For example, 300 pixels of items in a
        // 200-pixel view give 100, and any larger scroll is clamped to that, or to 0 once all fits.
        int maxScroll = this.itemsHeightUpTo(this.items.size()) - this.getContentHeight();
        if (this.scrollOffset > maxScroll) {
            ScrollBar scrollBar = this.getVerticalScrollBar();
            this.scrollOffset = maxScroll > 0 ? maxScroll : 0;
            scrollBar.setPosition(this.scrollOffset);
        }

        // Once the list is empty, the last item's buttons are removed and both indices go back to
        // -1.
        if (this.items.size() == 0) {
            this.rebindItemHandlers();
            this.selectedIndex = -1;
            this.lastSelectedIndex = -1;
        }

        this.updateLayout();
        this.repaint();
    }

    public final void scrollToEnd() {
        int h = this.itemsHeightUpTo(this.items.size());
        int height = this.getContentHeight();
        if (h > height) {
            // Scrolls so that the bottom of the content meets the bottom of the view. Nothing
            // happens if everything already fits.
            this.getVerticalScrollBar().setPosition(this.scrollOffset = h - height);
            this.repaint();
        }
    }

    /**
     * Устанавливает слушатель события на указанный список элементов.
     * Слушатель получит события при вводе изменений.
     *
     * @param listener слушатель будет уведомлен, или nil, чтобы отключить отправку уведомлений */
    public final void setListener(ItemChangeListener listener) {
        this.changeListener = listener;
    }

    void notifyItemChanged(Widget widget) {
        if (this.changeListener != null) {
            this.changeListener.onItemChanged(widget);
        }
    }

    private void updateLayout() {
        int totalHeight = this.itemsHeightUpTo(this.items.size());
        ScrollBar scrollBar = this.getVerticalScrollBar();
        scrollBar.setTotal(totalHeight);
        scrollBar.setThumbShown(totalHeight > this.getContentHeight());
    }

    /**
     * Перемещение выделения в предыдущий элемент. */
    private void moveSelectionUp() {
        int index = -1;
        int i;
        for (i = this.selectedIndex - 1; i >= 0; --i) {
            if (((Widget) this.items.elementAt(i)).isSelectable()) {
                index = i;
                break;
            }
        }

        i = this.getContentHeight();
        // If the previous selectable item's top is more than a third of the view height above the
        // scroll position, the view scrolls by 30 instead of selecting it. With no such item,
        // index is -1 and itemsHeightUpTo(-1) is 2.
        boolean shouldScroll = this.scrollOffset - this.itemsHeightUpTo(index) > i / 3;
        if (index != -1 && !shouldScroll) {
            this.selectedIndex = index;
            // Scrolls up only as far as needed to bring the new item's top into view.
            index = this.itemsHeightUpTo(this.selectedIndex) - 2;
            if (this.scrollOffset > index) {
                this.scrollOffset = index;
            }
            this.onSelectionChanged();
        } else {
            // Scrolls in 30-pixel steps and never goes below 0.
            this.scrollOffset -= 30;    // прокрутка вверх
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }

        this.getVerticalScrollBar().setPosition(this.scrollOffset);
    }

    public final void moveSelectionDown() {
        int index = -1;
        int i;
        for (i = this.selectedIndex + 1; i < this.items.size(); ++i) {
            if (((Widget) this.items.elementAt(i)).isSelectable()) {
                index = i;
                break;
            }
        }

        i = this.itemsHeightUpTo(this.items.size());
        int height = this.getContentHeight();
        int maxScroll = i - height;
        // Same rule going down: the next selectable item is taken only if its bottom lies no more
        // than a third of the view height below the view.
        boolean shouldScroll = this.itemsHeightUpTo(index + 1) - this.scrollOffset - height > height / 3;
        if (index != -1 && !shouldScroll) {
            this.selectedIndex = index;
            // Scrolls down just enough for the new item's bottom to be visible.
            index = this.itemsHeightUpTo(this.selectedIndex + 1) - height;
            if (this.scrollOffset < index) {
                this.scrollOffset = index;
            }

            this.onSelectionChanged();
        } else if (maxScroll > 0) {
            this.scrollOffset += 30;    // прокрутка вниз
            if (this.scrollOffset > maxScroll) {
                this.scrollOffset = maxScroll;
            }
        }

        this.getVerticalScrollBar().setPosition(this.scrollOffset);
    }

    private void onSelectionChanged() {
        // Acts only on a real change. The old item is deselected if its index is still in range,
        // then the soft buttons are rebound to the new item.
        if (this.lastSelectedIndex != this.selectedIndex) {
            if (this.lastSelectedIndex >= 0 && this.lastSelectedIndex < this.items.size()) {
                ((Widget) this.items.elementAt(this.lastSelectedIndex)).deselect();
            }

            this.lastSelectedIndex = this.selectedIndex;
            this.rebindItemHandlers();
        }
    }

    /**
     * Рассчитывает общую высоту всех элементов до
     * заданной позиции, с отступами между ними.
     *
     * @param pos индекс, до которого считается высота.
     * @return суммарная высота элементов до pos. */
    private int itemsHeightUpTo(int pos) {
        int height = 0;

        int i;
        for (i = 0; i < pos; ++i) {
            height += ((Widget) this.items.elementAt(i)).getHeight() + 2;
        }

        // Adds 2 per item plus 2 overall. Heights 10 and 20 with pos 2 give 12 + 22 + 2 = 36. Any
        // pos of 0 or below gives 2.
        return height + 2;
    }

    /**
     * Removes the previous buttons first, then adds the selected item's. Afterwards itemHandlers
     * is the item's own handlers vector.
     */
    private void rebindItemHandlers() {
        int i;
        for (i = 0; i < this.itemHandlers.size(); ++i) {
            this.removeItemFromList((SoftButton) this.itemHandlers.elementAt(i));
        }

        if (!this.items.isEmpty() && this.selectedIndex >= 0) {
            this.itemHandlers = ((Widget) this.items.elementAt(this.selectedIndex)).getHandlers();

            for (i = 0; i < this.itemHandlers.size(); ++i) {
                this.addItemToList((SoftButton) this.itemHandlers.elementAt(i));
            }
        }
    }

    /**
     * Forwards a soft button press to the selected item. A selection must exist.
     */
    final void onItem(SoftButton button) {
        ((Widget) this.items.elementAt(this.selectedIndex)).dispatchEvent(button);
    }
}
