/*
 * Shows a vertically centered ScrollableList of text-and-image choices, with a vertical scroll bar
 * kept in step with it. The up and down keys, or 2 and 8, move the selection. While a pending
 * prompt button is set, the fire key or 5 dispatches it. addOption and removeAllOptions change the
 * list and then update the scroll bar's thumb, total, position and visible amount.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Theme;

/**
 * Экран со списком вариантов выбора. */
public class Form extends BasePanel {

    /**
     * Soft button dispatched on a fire press; it starts as DEFAULT_PROMPT and is null after
     * clearPending, which stops that dispatch.
     */
    private SoftButton pendingChoice;
    private ScrollableList choiceList;

    public static final SoftButton DEFAULT_PROMPT = new SoftButton("Ch\u1ecdn", 3, 0, 0);

    public Form(String title) {
        this(title, Font.SIZE_SMALL, -1);
    }

    public Form(String title, int fontSize, int minRowHeight) {
        this.pendingChoice = DEFAULT_PROMPT;

        this.setTitle(title);
        this.createVerticalScrollBar();

        ScrollableList scrollableList = new ScrollableList(this.getContentWidth() + 2, fontSize, minRowHeight);
        this.choiceList = scrollableList;

        scrollableList.setWidth(this.getContentWidth() + 2);
        scrollableList.hide();
        // Rows that fit the content area; for example, 160 pixels at 16 pixels per row gives 10.
        scrollableList.setVisibleCount(this.getContentHeight()/scrollableList.getRowHeight());
        // Registers the prompt button with the panel, so clearPending can later remove it by the
        // same reference.
        this.addItemToList(pendingChoice);
    }

    final public void clearPending() {
        if (this.pendingChoice != null) {
            this.removeItemFromList(this.pendingChoice);
            this.pendingChoice = null;
        }
    }

    public final void paintContent(Graphics graphics) {
        graphics.setColor(Theme.background);
        graphics.fillRect(0, 0, this.getContentWidth(), this.getContentHeight());
        // Centers the visible rows vertically: a 170-pixel area showing 10 rows of 16 pixels
        // starts at (170 - 160) / 2 = 5.
        int y = (this.getContentHeight() - this.choiceList.getVisibleCount() * this.choiceList.getRowHeight())/2;
        this.choiceList.paint(graphics, -1, y);
    }

    /**
     * Adds an item the menu.
     *
     * @param s удобочитаемый текст
     * @param image изображение, которое будет отображаться слева
     *             от текста. */
    public final void addOption(String s, Image image) {
        this.choiceList.append(new ListItem(s, image));
        this.updateMenu();
    }

    /** отчистка списка с сбросом и обновлением скроллеров*/
    public final void removeAllOptions() {
        this.choiceList.clear();
        this.updateMenu();
    }

    /** @return the selected index  */
    public final int getSelectedIndex() {
        return this.choiceList.getSelected();
    }

    /** @return the user readable value of the selected item  */
    public final String getSelectedText() {
        int selected = this.choiceList.getSelected();
        // Returns null when the list reports a negative selected index.
        return selected < 0 ? null : this.choiceList.get(selected).getText();
    }

    /**
     * Take action on the specified index
     *
     * @param index the index to set the menu  */
    public final void setSelectedIndex(int index) {
        int previous = this.choiceList.getSelected();
        this.choiceList.setSelected(index);
        // Only a selection that actually changed moves the scroll bar to the list's new top row.
        if(this.choiceList.getSelected() != previous) {
            this.getVerticalScrollBar().setPosition(this.choiceList.getTopIndex());
        }
    }

    /*
     * Навигация по списку набора методов для перемещации по списку
     */
    /** {@inheritDoc} */
    public void onKey(int keyCode, int keyEvent) {
        switch(keyEvent)  {
            case 0:
                // Case 0 has no break, so after any dispatch the same event also goes through the
                // case 1 up and down checks.
                if(this.pendingChoice != null) {
                    // KEY_NUM5 is tested on its own because isFireKey rejects it.
                    if (KeyCodes.isFireKey(keyCode) || keyCode == Canvas.KEY_NUM5) {
                        this.dispatchItem(this.pendingChoice);
                    }
                }
            case 1:
                if (keyCode == Canvas.KEY_NUM2 || KeyCodes.isUpKey(keyCode)) {
                    int previous = this.choiceList.getSelected();
                    this.choiceList.selectPrevious();
                    if(this.choiceList.getSelected() != previous) {
                        this.getVerticalScrollBar().setPosition(this.choiceList.getTopIndex());
                    }
                    this.repaint();
                    return;
                }

                if (keyCode == Canvas.KEY_NUM8 || KeyCodes.isDownKey(keyCode)) {
                    int indexBefore = this.choiceList.getSelected();
                    this.choiceList.selectNext();
                    if (this.choiceList.getSelected() != indexBefore) {
                        this.getVerticalScrollBar().setPosition(this.choiceList.getTopIndex());
                    }
                    this.repaint();
                }
        }
    }

    /** Обновление данных параметров */
    private void updateMenu() {
        ScrollBar scrollBar = this.getVerticalScrollBar();
        // Here the total and the visible amount are counted in rows, and the position is the index
        // of the top row.
        scrollBar.setThumbShown(this.choiceList.hasOverflow());
        scrollBar.setTotal(this.choiceList.size());
        scrollBar.setPosition(this.choiceList.getTopIndex());
        scrollBar.setVisibleAmount(this.choiceList.getVisibleCount());
    }
}
