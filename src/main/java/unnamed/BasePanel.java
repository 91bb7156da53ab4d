/*
 * Provides an abstract full-screen panel that the MainCanvas singleton paints and feeds keys to,
 * with a title bar, a soft-key bar and two pop-up menus of SoftButtons (side 0 left, side 1
 * right). handleKey routes the soft keys, fire or 5, up or 2, down or 8, and the clear key to
 * those menus, and passes keys to the subclass hook onKey only when no menu was open as the key
 * arrived. paintPanel draws the subclass content shifted below the title bar, then the bars, the
 * optional scroll bars and any open menu on top. Buttons of rank 3 or 4 go to the
 * SelectionListener and all others go to onItem. Compact mode hides both bars, except that the
 * soft-key bar appears while a menu is open.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ui.Theme;
import ui.Util;

/**
 * Screen with a title bar, a soft-key bar with a left and a right menu,
 * and optional scroll bars.
 */
public abstract class BasePanel {
    // True while this panel is the one shown by MainCanvas
    boolean active; 

    /**
     * A null title leaves the top bar without text.
     */
    private String title;
    /**
     * Bar label for the left key, used only when the left list holds two or more buttons.
     */
    private String leftLabel = "Tùy chọn";
    private String rightLabel = "Tùy chọn";
    private SelectionListener listener;
    private Font titleFont;
    private Font softkeyFont;
    /**
     * Both bar heights are zero in compact mode; in compact mode bottomBarHeight grows only while
     * a menu is open.
     */
    private int topBarHeight;
    private int bottomBarHeight;
    EntryList leftItems;
    EntryList rightItems;
    private boolean rightOpen;
    private boolean leftOpen;
    private boolean compact;
    /**
     * Only ever set to true here, so content is always drawn translated down by topBarHeight.
     */
    private boolean shiftContent;
    /**
     * One twenty-fifth of the canvas width, rounded down by integer division; for example 240 / 25
     * = 9 px.
     */
    private int scrollBarWidth;
    private ScrollBar horizontalScrollBar;
    private ScrollBar verticalScrollBar;

    /**
     * MainCanvas.instance must already exist. updateLayout runs first because the menu lists are
     * sized from bottomBarHeight, and compact is still false here, so both bars take their
     * font-based heights.
     */
    protected BasePanel() {
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        softkeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        shiftContent = true;
        scrollBarWidth = MainCanvas.instance.getWidth() / 25;
        updateLayout();

        int width = MainCanvas.instance.getWidth();
        int height = MainCanvas.instance.getHeight() - bottomBarHeight;

        leftItems = new EntryList(0, width, height);
        rightItems = new EntryList(1, width, height);
    }

    /**
     * The new bar's width comes from getContentWidth, so it already leaves room for a vertical
     * bar. The vertical bar is resized because getContentHeight subtracts scrollBarWidth only
     * while a horizontal bar exists.
     */
    public final void setHorizontalScrollBar(boolean visible) {
        horizontalScrollBar = visible
            ? new ScrollBar(getContentWidth(), scrollBarWidth, 0) : null;
        if(verticalScrollBar != null) 
            verticalScrollBar.setHeight(getContentHeight());
    }

    /**
     * The horizontal bar, if present, is narrowed by one scroll-bar width so the two bars meet at
     * a shared corner square.
     */
    public final void createVerticalScrollBar() {
        verticalScrollBar = new ScrollBar(scrollBarWidth, getContentHeight(), 1);
        if(horizontalScrollBar != null) 
            horizontalScrollBar.setWidth(MainCanvas.instance.getWidth() - scrollBarWidth);
    }

    public final ScrollBar getHorizontalScrollBar() {
        return horizontalScrollBar;
    }

    public final ScrollBar getVerticalScrollBar() {
        return verticalScrollBar;
    }

    /**
     * For example, with a 320 px canvas, a 15 px soft-key bar, an 18 px title bar and a 9 px
     * horizontal bar, the result is 320 - 15 - 18 - 9 = 278.
     */
    public final int getContentHeight() {
        int h = MainCanvas.instance.getHeight() - bottomBarHeight - topBarHeight;
        if(horizontalScrollBar != null) 
            h -= scrollBarWidth;
        return h;
    }

    public final int getContentWidth() { 
        return verticalScrollBar != null
            ? MainCanvas.instance.getWidth() - scrollBarWidth
            : MainCanvas.instance.getWidth(); 
        }

    /**
     * Calls are ignored unless this panel is the one shown, so a hidden panel never redraws the
     * canvas of another.
     */
    public final void repaint() { 
        if(active) 
            MainCanvas.instance.repaint();
    }

    public final void serviceRepaints() { 
        if(active) 
            MainCanvas.instance.serviceRepaints();
    }

    /**
     * Buttons whose side is neither 0 nor 1 are silently ignored, both here and in
     * removeItemFromList.
     */
    public final void addItemToList(SoftButton button) {
        switch(button.getSide()) {
            case 0: 
                leftItems.insert(button);
                break;
            case 1: 
                rightItems.insert(button);
                break;
        }
    }

    public final void removeItemFromList(SoftButton button) {
        switch(button.getSide()) {
            case 0: 
                leftItems.remove(button);
                break;
            case 1: 
                rightItems.remove(button);
                break;
        }
    }

    /**
     * Removes rank-3 and rank-4 buttons from both menus and keeps every other button. For example,
     * ranks 3, 1, 4 leave only the rank-1 button, provided removal moves later items down.
     */
    public final void purgeAll() {
        purgeItems(rightItems);
        purgeItems(leftItems);
    }

    private static void purgeItems(EntryList items) {
        int k = 0;
        while(k < items.size()) {
            SoftButton b;
            switch((b = items.get(k)).getRank()) {
                case 3:
                case 4:
                    items.remove(b); // stay at current index
                    break;
                default:
                    ++k;
                    break;
            }
        }
    }

    public final void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public final SelectionListener getListener() {
        return listener;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Acts only on a real change. updateLayout resets both bar heights, and the scroll bars are
     * then resized to the new content area.
     */
    public final void setCompact(boolean compact) {
        if(this.compact != compact) {
            this.compact = compact;
            updateLayout();
            refreshScrollBars();
        }
    }

    public final boolean isCompact() { 
        return compact; 
    }

    // action: 0 = pressed, 1 = repeated, 2 = released
    final void handleKey(int key, int action) {
        // Captured before the key is handled. The key that opens a menu still reaches onKey, but
        // keys pressed while a menu is open, including the one that closes it, do not.
        boolean noMenuOpen = !(leftOpen | rightOpen);
        // While a menu is open, the right key closes it without choosing anything. Otherwise a
        // single right button is dispatched at once, two or more open the menu, and none does
        // nothing.
        if(key == KeyCodes.rightSoftKey) {
            if(action == 0) {
                if(leftOpen) {
                    closeSide(leftItems);
                } else if(rightOpen) {
                    closeSide(rightItems);
                } else {
                    int rightCount;
                    if((rightCount = rightItems.size()) == 1) {
                        dispatchItem(rightItems.get(0));
                    } else if(rightCount > 1) {
                        openSide(rightItems);
                    }
                }
            }
        } else if(key == KeyCodes.leftSoftKey) {
            // When a menu is open, the selected button is dispatched before the menu closes.
            if(action == 0) {
                if(leftOpen) {
                    dispatchItem(leftItems.getSelected());
                    closeSide(leftItems);
                } else if(rightOpen) {
                    dispatchItem(rightItems.getSelected());
                    closeSide(rightItems);
                } else {
                    int leftCount;
                    if((leftCount = leftItems.size()) == 1) {
                        dispatchItem(leftItems.get(0));
                    } else if(leftCount > 1) {
                        openSide(leftItems);
                    }
                }
            }
        } else if(key != Canvas.KEY_NUM5 && !KeyCodes.isFireKey(key)) {
            if(key != Canvas.KEY_NUM2 && !KeyCodes.isUpKey(key)) {
                if(key != Canvas.KEY_NUM8 && !KeyCodes.isDownKey(key)) {
                    // Closes an open menu, checking the right side first. With no menu open, it
                    // activates the first rank-4 button on the right, or failing that on the left.
                    if(key == KeyCodes.clearKey && action == 0) {
                        if(rightOpen) {
                            closeSide(rightItems);
                        } else if(leftOpen) {
                            closeSide(leftItems);
                        } else if(!activateFirstLink(rightItems)) {
                            activateFirstLink(leftItems);
                        }
                    }
                } else {
                    // Moves the selection on presses and repeats, so holding the key scrolls the
                    // menu. Releases are ignored.
                    switch(action) {
                        case 0:
                        case 1:
                            if(rightOpen) {
                                rightItems.selectNext();
                                repaint();
                            } else if(leftOpen) {
                                leftItems.selectNext();
                                repaint();
                            }
                    }
                }
            } else {
                switch(action) {
                    case 0:
                    case 1:
                        if(rightOpen) {
                            rightItems.selectPrevious();
                            repaint();
                        } else if(leftOpen) {
                            leftItems.selectPrevious();
                            repaint();
                        }
                }
            }
        } else if(action == 0) {
            if(leftOpen) {
                dispatchItem(leftItems.getSelected());
                closeSide(leftItems);
            } else if(rightOpen) {
                dispatchItem(rightItems.getSelected());
                closeSide(rightItems);
            }
        }

        if(noMenuOpen) {
            onKey(key, action);
        }
    }

    /**
     * Does nothing if that side is not open. In compact mode it collapses the soft-key bar back to
     * zero and resizes the scroll bars.
     */
    private void closeSide(EntryList m) {
        if(m == leftItems) {
            if(leftOpen) {
                leftOpen = false;
                if(compact) {
                    bottomBarHeight = 0;
                    refreshScrollBars();
                }
                repaint();
                return;
            }
        } else if(m == rightItems && rightOpen) {
            rightOpen = false;
            if(compact) {
                bottomBarHeight = 0;
                refreshScrollBars();
            }
            repaint();
        }
    }

    /**
     * The selection is reset to the first entry even if the side is already open. In compact mode
     * the bar reappears, for example 12 + 3 = 15 px for a 12 px font.
     */
    private void openSide(EntryList m) {
        m.selectFirst();
        if(m == leftItems) {
            if(!leftOpen) {
                leftOpen = true;
                if(compact) {
                    bottomBarHeight = softkeyFont.getHeight() + 3;
                    refreshScrollBars();
                }
                repaint();
                return;
            }
        } else if(m == rightItems && !rightOpen) {
            rightOpen = true;
            if(compact) {
                bottomBarHeight = softkeyFont.getHeight() + 3;
                refreshScrollBars();
            }
            repaint();
        }
    }

    /**
     * Scans in list order and returns whether a rank-4 button was found and dispatched.
     */
    private boolean activateFirstLink(EntryList m) {
        for(int k = 0; k < m.size(); ++k) {
            SoftButton item;
            if((item = m.get(k)).getRank() == 4) {
                dispatchItem(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Subclass hook that receives the key and action (0 press, 1 repeat, 2 release), only when no
     * menu was open.
     */
    protected void onKey(int key, int action) {}

    /**
     * Content is drawn first and the translation is undone before the bars, because the bars use
     * absolute screen coordinates. Menus are drawn last so they lie on top of everything.
     */
    final void paintPanel(Graphics g) {
        if(shiftContent) {
            g.translate(0, topBarHeight);
        }

        paintContent(g);
        if(shiftContent) 
            g.translate(0, -topBarHeight);

        // Draw 2-sided menu system
        if(compact) {
            if(rightOpen || leftOpen) {
                paintBars(g);
            }
        } else {
            // Draw top bar
            int w = MainCanvas.instance.getWidth();
            // The gradient stops two rows short of topBarHeight, and those last two rows hold the
            // separator lines.
            Util.drawGradient(g, 0, 0, w, topBarHeight - 2, Theme.barTop, Theme.barBottom, true);

            // Separator
            g.setColor(Theme.barBorderOuter);
            g.drawLine(0, topBarHeight - 1, w, topBarHeight - 1);
            g.setColor(Theme.barBorderInner);
            g.drawLine(0, topBarHeight - 2, w, topBarHeight - 2);

            // Title
            if(title != null) {
                g.setColor(Theme.titlebarText);
                g.setFont(titleFont);
                g.drawString(title, w / 2, 1, Graphics.HCENTER | Graphics.TOP);
            }
            paintBars(g);
        }

        // For example, on a 240 x 320 canvas with a 15 px soft-key bar and a 9 px scroll bar, the
        // vertical bar sits at x = 231 and the horizontal bar at y = 296.
        int vert_x = MainCanvas.instance.getWidth() - scrollBarWidth;
        int horz_y = MainCanvas.instance.getHeight() - bottomBarHeight - scrollBarWidth;

        // Scrollbars
        if(verticalScrollBar != null) 
            verticalScrollBar.paint(g, vert_x, topBarHeight);
        if(horizontalScrollBar != null) 
            horizontalScrollBar.paint(g, 0, horz_y);

        // Scrollbar corner
        if(verticalScrollBar != null && horizontalScrollBar != null) {
            g.setColor(Theme.scrollBarBackground);
            g.fillRect(vert_x, horz_y, scrollBarWidth, scrollBarWidth);

            g.setColor(Theme.scrollBarBorderOuter);
            g.drawLine(vert_x, horz_y, vert_x, horz_y);
            g.setColor(Theme.scrollBarBorderInner);
            g.drawLine(vert_x, horz_y + 1, vert_x + 1, horz_y + 1);
            g.drawLine(vert_x + 1, horz_y, vert_x + 1, horz_y);
        }

        if(leftOpen) {
            leftItems.paint(g);
        }
        if(rightOpen) {
            rightItems.paint(g);
        }
    }

    protected abstract void paintContent(Graphics g);

    private void paintBars(Graphics g) {
        // Nonzero while either menu is open, which switches both bar labels to fixed texts.
        int menuOpen = (!leftOpen && !rightOpen) ? 0 : 1;

        // While a menu is open, the fixed texts label the left key, which dispatches the
        // selection, and the right key, which closes the menu.
        String leftText = menuOpen != 0 ? "Chọn" : getBarLabel(true);
        String rightText = menuOpen != 0 ? "Hu\u0309y bo\u0309" : getBarLabel(false);

        int w = MainCanvas.instance.getWidth();
        int h = MainCanvas.instance.getHeight();
        // The gradient starts two rows below the bar top, under the two border lines.
        Util.drawGradient(g, 0, h - bottomBarHeight + 2, w, bottomBarHeight - 2, Theme.barTop, Theme.barBottom, true);

        g.setColor(Theme.barBorderOuter);
        g.drawLine(0, h - bottomBarHeight, w, h - bottomBarHeight);

        g.setColor(Theme.barBorderInner);
        g.drawLine(0, h - bottomBarHeight + 1, w, h - bottomBarHeight + 1);

        g.setColor(Theme.softbarText);
        g.setFont(softkeyFont);
        g.drawString(leftText, 1, h - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(rightText, w - 1, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * An empty list shows no label. A single button shows its own name, because that key
     * dispatches it directly. Two or more show the menu label.
     */
    private String getBarLabel(boolean left) {
        EntryList currentMenu;
        switch((currentMenu = left ? leftItems : rightItems).size()) {
            case 0:
                return "";
            case 1:
                return currentMenu.get(0).getName();
            default:
                return left ? leftLabel : rightLabel;
        }
    }

    /**
     * Rank 3 and 4 buttons go to the listener and are dropped when none is set. Every other rank
     * goes to onItem.
     */
    final void dispatchItem(SoftButton button) {
        switch(button.getRank()) {
            case 3:
            case 4:
                if(listener != null) 
                    listener.visit(button);
                break;
            default:
                onItem(button);
                break;
        }
    }

    /**
     * Subclass hook for buttons whose rank is neither 3 nor 4.
     */
    void onItem(SoftButton button) {}

    /**
     * Each bar is its font height plus 3 px for the border lines and padding; for example, a 15 px
     * title font gives an 18 px title bar.
     */
    private void updateLayout() {
        if(compact) {
            topBarHeight = 0;
            bottomBarHeight = 0;
        } else {
            topBarHeight = titleFont.getHeight() + 3;
            bottomBarHeight = softkeyFont.getHeight() + 3;
        }
    }

    /**
     * Called after any change to a bar height so both scroll bars match the new content area.
     */
    private void refreshScrollBars() {
        if(horizontalScrollBar != null) 
            horizontalScrollBar.setWidth(getContentWidth());
        if(verticalScrollBar != null) 
            verticalScrollBar.setHeight(getContentHeight());
    }
}
