/*
 * Keeps actions in a sorted list that pops up as a menu, pinned to the bottom of the screen at the
 * left or right edge. Adding or removing actions refits the list width and viewport height. Key
 * handlers move the selection with up and down and read the selected action back.
 */
package ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ui.list.List;
import ui.list.ListItem;

/**
 * Всплывающее меню действий, привязанное к левой или правой софт-клавише
 */
public class Menu {
    // Режим появления начальной точки меню
    public static final int MODE_LEFT = 0;
    public static final int MODE_RIGHT = 1;

    // Режим появления
    private int mode;

    // Списковая форма меню
    private List list;

    // Ширина экрана
    private int screenWidth;

    // Шрифт отображения пунктов меню
    private final Font font;

    // Максимальный размер порта вывода (в пунктах меню)
    private int maxViewportSize;

    // Координата Y нижней границы меню
    private int bottom;


    /**
     * bottom is the y of the menu's lower edge. screenWidth is used both for fitting and, in right
     * mode, for the x position.
     */
    public Menu(int mode, int screenWidth, int bottom) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.screenWidth = screenWidth;
        this.mode = mode;
        this.bottom = bottom;
        list = new List(0, 2, font.getSize(), 0);
        list.setTopScrollingThreshold(1);
        list.setBottomScrollingThreshold(1);

        list.setBackgroundColor(Theme.menuBackground);
        list.setBorderColor(Theme.menuBorder);
        list.setItemsColor(Theme.menuItem);
        list.setSelectedItemColor(Theme.selectedMenuItem);

        // Number of rows that fit above bottom, e.g. a bottom of 300 with 20-pixel items gives 15.
        maxViewportSize = bottom / list.getItemHeight();
    }


    /**
     * Insertion sort by Action.compareTo: the new item goes before the first item that compares
     * greater, so equal actions keep the order they were added in.
     */
    public void addAction(Action action) {
        int i = 0;
        while (i < list.getSize()) {
            if (action.compareTo(((MenuItem) list.getItem(i)).getAction()) < 0) {
                list.insertItem(new MenuItem(action), i);
                break;
            }
            ++i;
        }
        // After an insert, i is below the grown size, so only a loop that ran to the end appends
        // here.
        if (i == list.getSize()) {
            list.addItem(new MenuItem(action));
        }
        sizeChanged();
    }


    /**
     * Matches by reference and removes every item holding this action. The index does not advance
     * after a delete because the following items shift down.
     */
    public void removeAction(Action action) {
        int i = 0;
        while (i < list.getSize()) {
            if (action == ((MenuItem) list.getItem(i)).action) {
                deleteAction(i);
            } else {
                ++i;
            }
        }
    }


    public void deleteAction(int num) {
        list.deleteItem(num);
        sizeChanged();
    }


    /**
     * A list of one or zero items is not refitted; Paintable fires a lone action directly instead
     * of showing it.
     */
    private void sizeChanged() {
        int listSize = list.getSize();
        if (listSize > 1) {
            list.fitWidth(screenWidth);
            list.setViewportSize(Math.min(listSize, maxViewportSize));
        }
    }


    public void paint(Graphics g) {
        // Меню прижимается к нижней границе, слева или справа в зависимости от режима
        list.paint(g, (mode == MODE_LEFT) ? 0 : (screenWidth - list.getWidth()),
                bottom - list.getHeight()
        );
    }


    public int getSelectedIndex() {
        return list.getSelectedIndex();
    }


    public Action getSelectedAction() {
        return getAction(getSelectedIndex());
    }


    public Action getAction(int index) {
        return ((MenuItem) list.getItem(index)).getAction();
    }


    public Action[] actions() {
        Action[] ar = new Action[list.getSize()];
        for (int i = 0; i < ar.length; i++) {
            ar[i] = ((MenuItem) list.getItem(i)).getAction();
        }
        return ar;
    }


    public void setIndex(int k) {
        list.setSelectedIndex(k);
    }


    public int size() {
        return (list.getSize());
    }


    public void up() {
        list.up();
    }


    public void down() {
        list.down();
    }


    /**
     * The item label is taken once, from the action, when the item is created.
     */
    private class MenuItem extends ListItem {

        private Action action;


        public MenuItem(Action action) {
            super(action.getLabel());
            this.action = action;
        }


        public Action getAction() {
            return action;
        }

    }


}
