/*
 * Base for screens drawn on the shared painter canvas: a title bar, a client area the subclass
 * paints, a soft-key bar, optional scroll bars and two popup menus bound to the soft keys. Key
 * events enter through callKeyStateChanged, which lets an open menu consume navigation and
 * selection before forwarding to keyStateChanged. Chosen actions go through fireAction to the
 * listener or to fireInternalAction. callPaint shifts the origin below the title bar, lets the
 * subclass paint, then draws the bars, scroll bars and menus on top. Bar heights, scroll bars and
 * client size are shared state kept in step by calcBarsHeights and clientAreaChanged.
 */
package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.DecompilerSettings;

public abstract class Paintable {

    /**
     * While false, repaint and serviceRepaints do nothing.
     */
    boolean visible;

    private String title;

    private String leftSoftMenuName = "Options";

    private String rightSoftMenuName = "Options";

    private ActionListener actionListener;

    public final Font titleBarFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public final Font softBarFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Each bar is its font height plus 3 pixels; both heights drop to 0 in full-screen mode.
     */
    protected int titleBarHeight = titleBarFont.getHeight() + 3;

    protected int softBarHeight = softBarFont.getHeight() + 3;

    Menu leftMenu, rightMenu;

    private boolean rightMenuIsVisible, leftMenuIsVisible;

    private boolean fullScreen;

    private boolean graphicsTranslation = true;

    /**
     * One twenty-fifth of the screen width, e.g. 9 pixels on a 240-pixel screen, used as the
     * thickness of both scroll bars.
     */
    private int scrollBarWidth = Painter.instance.getWidth() / 25;

    private ScrollBar horizontalScrollBar, verticalScrollBar;

    /**
     * Off-screen image, 50 pixels wide, for the title counter. Its height is fixed from the title
     * bar height when the object is created, before any full-screen switch.
     */
    private Image titleImage = Image.createImage(50, titleBarHeight - 1);
    public Graphics titleImageGraphics = titleImage.getGraphics();


    /**
     * Menus are built after the bar heights, so their bottom edge sits on top of the soft bar;
     * e.g. a 320-pixel screen with a 17-pixel soft bar gives a bottom of 303.
     */
    protected Paintable() {
        calcBarsHeights();

        int sw = Painter.instance.getWidth();
        int sh = Painter.instance.getHeight();

        leftMenu = new Menu(Menu.MODE_LEFT, sw, sh - softBarHeight);
        rightMenu = new Menu(Menu.MODE_RIGHT, sw, sh - softBarHeight);
    }

    /**
     * The vertical bar's height depends on whether a horizontal bar exists, so it is resized here.
     * Passing true again replaces the horizontal bar with a new one.
     */
    public void setHorizontalScrollBarVisible(boolean isVisible) {
        horizontalScrollBar = isVisible ?
                new ScrollBar(getClientWidth(), scrollBarWidth, ScrollBar.HORIZONTAL)
                : null;

        if (verticalScrollBar != null) {
            verticalScrollBar.setHeight(getClientHeight());
        }
    }

    /**
     * Mirrors the horizontal case: the vertical bar narrows the client width, so the horizontal
     * bar is resized.
     */
    public void setVerticalScrollBarVisible(boolean isVisible) {
        verticalScrollBar = isVisible ?
                new ScrollBar(scrollBarWidth, getClientHeight(), ScrollBar.VERTICAL)
                : null;

        if (horizontalScrollBar != null) {
            horizontalScrollBar.setWidth(getClientWidth());
        }
    }

    public ScrollBar getHorizontalScrollBar() {
        return horizontalScrollBar;
    }

    public ScrollBar getVerticalScrollBar() {
        return verticalScrollBar;
    }

    /**
     * Screen height less both bars and, with a horizontal scroll bar, its thickness; e.g. 320 - 17
     * - 20 - 9 = 274.
     */
    public int getClientHeight() {
        int height = Painter.instance.getHeight() - softBarHeight -
                titleBarHeight;

        if (horizontalScrollBar != null) {
            height -= scrollBarWidth;
        }

        return height;
    }

    public int getClientWidth() {
        return ((verticalScrollBar != null) ?
                (Painter.instance.getWidth() - scrollBarWidth)
                : Painter.instance.getWidth()
        );
    }

    public final void repaint() {
        if (visible) {
            Painter.instance.repaint();
        }
    }

    public final void serviceRepaints() {
        if (visible) {
            Painter.instance.serviceRepaints();
        }
    }

    /**
     * Action.LEFT is the left soft key and Action.RIGHT the right. Other locations are ignored.
     */
    public void addAction(Action action) {
        switch (action.getLocation()) {
            case Action.LEFT:
                leftMenu.addAction(action);
                break;

            case Action.RIGHT:
                rightMenu.addAction(action);
                break;
        }
    }

    public void removeAction(Action action) {
        switch (action.getLocation()) {
            case Action.LEFT:
                leftMenu.removeAction(action);
                break;

            case Action.RIGHT:
                rightMenu.removeAction(action);
                break;
        }
    }

    /**
     * Actions of other types stay in the menus.
     */
    public void removeAllActions() {
        deleteActions(rightMenu);
        deleteActions(leftMenu);
    }

    /**
     * Only SIMPLE and BACK actions are removed; the index advances only when nothing was removed,
     * so the next item is not skipped.
     */
    private void deleteActions(Menu m) {
        int i = 0;
        while (i < m.size()) {
            Action a = m.getAction(i);
            switch (a.getType()) {
                case Action.SIMPLE:
                case Action.BACK:
                    m.removeAction(a);
                    break;

                default:
                    ++i;
            }
        }
    }

    public void setActionListener(ActionListener act) {
        actionListener = act;
    }

    public ActionListener getActionListener() {
        return actionListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only a real change recomputes the bars and resizes the scroll bars.
     */
    public void setFullScreen(boolean fullScreen) {
        if (this.fullScreen != fullScreen) {
            this.fullScreen = fullScreen;
            calcBarsHeights();
            clientAreaChanged();
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setGraphicsTranslation(boolean flag) {
        graphicsTranslation = flag;
    }

    final void callKeyStateChanged(int keyCode, int keyState) {
        // Sampled before the key is handled. A key that opens a menu still reaches the subclass,
        // while a key pressed with a menu open does not, including the one that closes it.
        boolean deliverToDerived = !(leftMenuIsVisible | rightMenuIsVisible);

        if (keyCode == KeyCodes.rightSoft) {
            // Menus react to presses only, except up and down, which also react to repeats so that
            // they can repeat.
            if (keyState == Painter.STATE_PRESSED) { // Нажатие

                // With a menu open, the right soft key cancels it, matching the Cancel label on
                // the soft bar.
                if (leftMenuIsVisible) {
                    hideMenu(leftMenu);
                } else if (rightMenuIsVisible) {
                    hideMenu(rightMenu);
                } else {

                    // При нажатии на правый SoftKey проверяем меню
                    int n = rightMenu.size();
                    // A single action fires at once without a menu; an empty menu ignores the key.
                    if (n == 1) {
                        fireAction(rightMenu.getAction(0));
                    } else if (n > 1) {
                        showMenu(rightMenu);
                    }
                }
            }
        } else if (keyCode == KeyCodes.leftSoft) {
            if (keyState == Painter.STATE_PRESSED) {

                // With a menu open, the left soft key picks the selected item of whichever menu is
                // shown, matching the Select label.
                if (leftMenuIsVisible) {
                    fireAction(leftMenu.getSelectedAction());
                    hideMenu(leftMenu);
                } else if (rightMenuIsVisible) {
                    fireAction(rightMenu.getSelectedAction());
                    hideMenu(rightMenu);
                } else {

                    // При нажатии на левый SoftKey проверяем меню
                    int n = leftMenu.size();
                    if (n == 1) {
                        fireAction(leftMenu.getAction(0));
                    } else if (n > 1) {
                        showMenu(leftMenu);
                    }
                }
            }
        } else if (keyCode == Canvas.KEY_NUM5 || KeyCodes.isFire(keyCode)) {
            // Fire and the 5 key only act on an open menu; otherwise only the subclass sees them.
            if (keyState == Painter.STATE_PRESSED) {
                if (leftMenuIsVisible) {
                    fireAction(leftMenu.getSelectedAction());
                    hideMenu(leftMenu);
                } else if (rightMenuIsVisible) {
                    fireAction(rightMenu.getSelectedAction());
                    hideMenu(rightMenu);
                }
            }
        } else if (keyCode == Canvas.KEY_NUM2 || KeyCodes.isUp(keyCode)) {
            switch (keyState) {
                case Painter.STATE_PRESSED:
                case Painter.STATE_REPEATED:
                    // At most one menu is open, because showMenu is reached only when neither is
                    // visible; the right menu is checked first.
                    if (rightMenuIsVisible) {
                        rightMenu.up();
                        repaint();
                    } else if (leftMenuIsVisible) {
                        leftMenu.up();
                        repaint();
                    }
                    break;
            }
        } else if (keyCode == Canvas.KEY_NUM8 || KeyCodes.isDown(keyCode)) {
            switch (keyState) {
                case Painter.STATE_PRESSED:
                case Painter.STATE_REPEATED:
                    if (rightMenuIsVisible) {
                        rightMenu.down();
                        repaint();
                    } else if (leftMenuIsVisible) {
                        leftMenu.down();
                        repaint();
                    }
                    break;
            }
        } else {
            if (keyCode == KeyCodes.back) {
                if (keyState == Painter.STATE_PRESSED) {
                    if (rightMenuIsVisible) {
                        hideMenu(rightMenu);
                    } else if (leftMenuIsVisible) {
                        hideMenu(leftMenu);
                    } else {
                        // Back closes an open menu. Otherwise it fires the first BACK action,
                        // trying the right menu before the left.
                        if (!fireActionByType(rightMenu, Action.BACK)) {
                            fireActionByType(leftMenu, Action.BACK);
                        }
                    }
                }
            }
        }
        if (deliverToDerived) {
            keyStateChanged(keyCode, keyState);
        }
    }

    /**
     * In full-screen mode the soft bar shows only while a menu is open, so closing the menu sets
     * its height back to 0 and resizes the client area. A menu that is already hidden is left
     * alone.
     */
    private void hideMenu(Menu m) {
        if (m == leftMenu) {
            if (leftMenuIsVisible) {
                leftMenuIsVisible = false;
                if (fullScreen) {
                    softBarHeight = 0;
                    clientAreaChanged();
                }
                repaint();
            }
        } else if (m == rightMenu) {
            if (rightMenuIsVisible) {
                rightMenuIsVisible = false;
                if (fullScreen) {
                    softBarHeight = 0;
                    clientAreaChanged();
                }
                repaint();
            }
        }
    }

    /**
     * The selection is reset to the first item on every call, even when the menu is already
     * visible.
     */
    private void showMenu(Menu m) {
        m.setIndex(0);

        if (m == leftMenu) {
            if (!leftMenuIsVisible) {
                leftMenuIsVisible = true;
                if (fullScreen) {
                    softBarHeight = softBarFont.getHeight() + 3;
                    clientAreaChanged();
                }
                repaint();
            }
        } else if (m == rightMenu) {
            if (!rightMenuIsVisible) {
                rightMenuIsVisible = true;
                if (fullScreen) {
                    softBarHeight = softBarFont.getHeight() + 3;
                    clientAreaChanged();
                }
                repaint();
            }

        }
    }

    /**
     * Fires the first action of the given type in the menu's sorted order and reports whether one
     * was found.
     */
    private boolean fireActionByType(Menu m, int actionType) {
        for (int i = 0; i < m.size(); i++) {
            Action a = m.getAction(i);
            if (a.getType() == actionType) {
                fireAction(a);
                return true;
            }
        }
        return false;
    }

    /**
     * Hook for subclasses; mode carries the key state, such as pressed or repeated.
     */
    protected void keyStateChanged(int keyCode, int mode) {
    }

    final void callPaint(Graphics g) {
        // The subclass paints with y 0 at the top of the client area. The shift is undone before
        // the bars are drawn in screen coordinates; in full-screen mode the title height is 0.
        if (graphicsTranslation) {
            g.translate(0, titleBarHeight);
        }

        // Exceptions from the subclass paint are dropped, so the bars and menus are still drawn.
        try {
            paint(g);
        } catch (Exception e) {
        }

        if (graphicsTranslation) {
            g.translate(0, -titleBarHeight);
        }

        // Full-screen mode never draws the title bar and draws the soft bar only while a menu is
        // open.
        if (fullScreen) {
            if (rightMenuIsVisible || leftMenuIsVisible) {
                drawSoftBar(g);
            }
        } else {
            drawTitleBar(g);
            drawSoftBar(g);
        }

        int swidth = Painter.instance.getWidth();
        int sheight = Painter.instance.getHeight();

        // Top-left corner of the square where the two scroll bars meet, at the right edge just
        // above the soft bar.
        int sbX = swidth - scrollBarWidth;
        int sbY = sheight - softBarHeight - scrollBarWidth;

        if (verticalScrollBar != null) {
            verticalScrollBar.paint(g, sbX, titleBarHeight);
        }

        if (horizontalScrollBar != null) {
            horizontalScrollBar.paint(g, 0, sbY);
        }

        // With both bars present, the corner square is filled so that the gap between them is not
        // left blank.
        if (verticalScrollBar != null && horizontalScrollBar != null)

        {
            g.setColor(Theme.scrollBarBackground);
            g.fillRect(sbX, sbY, scrollBarWidth, scrollBarWidth);

            g.setColor(Theme.scrollBarBorderOuter);
            g.drawLine(sbX, sbY, sbX, sbY);

            g.setColor(Theme.scrollBarBorderInner);
            g.drawLine(sbX, sbY + 1, sbX + 1, sbY + 1);
            g.drawLine(sbX + 1, sbY, sbX + 1, sbY);

        }


        // Menus are painted last so that they cover everything else.
        if (leftMenuIsVisible) {
            leftMenu.paint(g);
        }
        if (rightMenuIsVisible) {
            rightMenu.paint(g);
        }
    }

    protected abstract void paint(Graphics g);

    /**
     * Draws the title bar look into the off-screen image, with two extra vertical lines near its
     * left edge and the text at x 5.
     */
    private void drawTitleImage(Graphics g, String text) {
        int swidth = titleImage.getWidth();

        Util.drawGradient(g,
                0, 0,
                swidth, titleBarHeight - 2,
                Theme.barTop,
                Theme.barBottom,
                true
        );
        g.setColor(Theme.barBorderOuter);
        g.drawLine(0, titleBarHeight - 1, swidth, titleBarHeight - 1);
        g.setColor(Theme.barBorderInner);
        g.drawLine(0, titleBarHeight - 2, swidth, titleBarHeight - 2);

        g.setColor(Theme.barBorderOuter);
        g.drawLine(2, 0, 2, titleBarHeight - 1);

        g.setColor(Theme.barBorderInner);
        g.drawLine(1, 0, 1, titleBarHeight - 1);

        if (text != null) {
            g.setColor(Theme.titlebarText);
            g.setFont(titleBarFont);
            g.drawString(text, 5, 1, 0
            );
        }
    }

    private void drawTitleBar(Graphics g) {
        int swidth = Painter.instance.getWidth();

        Util.drawGradient(g,
                0, 0,
                swidth, titleBarHeight - 2,
                Theme.barTop,
                Theme.barBottom,
                true
        );
        g.setColor(Theme.barBorderOuter);
        g.drawLine(0, titleBarHeight - 1, swidth, titleBarHeight - 1);
        g.setColor(Theme.barBorderInner);
        g.drawLine(0, titleBarHeight - 2, swidth, titleBarHeight - 2);

        // The title is centred, with the shared method name appended after a slash.
        if (title != null) {
            g.setColor(Theme.titlebarText);
            g.setFont(titleBarFont);
            g.drawString(title + "/" + DecompilerSettings.methodName, swidth / 2, 1, Graphics.HCENTER | Graphics.TOP
            );

            // In method mode a counter is drawn into the off-screen image and placed over the
            // right 50 pixels of the bar. It shows the count over the index plus one, so index 0
            // reads as 1.
            if (DecompilerSettings.methodMode)
            {
                drawTitleImage(titleImageGraphics, DecompilerSettings.methodCount + "/" + (DecompilerSettings.methodIndex + 1));
                g.drawImage(titleImage, swidth - 50, 1, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private void drawSoftBar(Graphics g) {
        boolean menuIsVisible = leftMenuIsVisible || rightMenuIsVisible;

        // While a menu is open the soft keys read Select and Cancel, as callKeyStateChanged
        // handles them.
        String leftText = (menuIsVisible) ? "Select" : getSoftLabel(true);
        String rightText = (menuIsVisible) ? "Cancel" : getSoftLabel(false);

        drawSoftBar(g, leftText, rightText);
    }

    protected void drawSoftBar(Graphics g, String left, String right) {
        int swidth = Painter.instance.getWidth();
        int sheight = Painter.instance.getHeight();

        // The gradient starts 2 pixels below the bar top, leaving room for the two border lines.
        // The labels sit on the bottom edge at the left and right.
        Util.drawGradient(g,
                0, sheight - softBarHeight + 2,
                swidth, softBarHeight - 2,
                Theme.barTop,
                Theme.barBottom,
                true
        );
        g.setColor(Theme.barBorderOuter);
        g.drawLine(0, sheight - softBarHeight, swidth, sheight - softBarHeight);
        g.setColor(Theme.barBorderInner);
        g.drawLine(0, sheight - softBarHeight + 1, swidth, sheight - softBarHeight + 1);

        g.setColor(Theme.softbarText);
        g.setFont(softBarFont);
        g.drawString(left,
                1,
                sheight - 1,
                Graphics.LEFT | Graphics.BOTTOM
        );
        g.drawString(right,
                swidth - 1,
                sheight - 1,
                Graphics.RIGHT | Graphics.BOTTOM
        );
    }

    private String getSoftLabel(boolean left) {
        String result;
        Menu m = left ? leftMenu : rightMenu;
        // An empty menu gives an empty label. A single action shows its own label, since the key
        // fires it directly, and more actions show the menu name.
        switch (m.size()) {
            case 0:
                result = "";
                break;
            case 1:
                result = m.getAction(0).getLabel();
                break;
            default:
                result = left ? leftSoftMenuName : rightSoftMenuName;
        }
        return result;
    }

    void fireAction(Action action) {
        // SIMPLE and BACK actions go to the external listener, which may be null. All other types
        // are handled by fireInternalAction.
        switch (action.getType()) {
            case Action.SIMPLE:
            case Action.BACK:
                if (actionListener != null) {
                    actionListener.actionPerformed(action);
                }
                break;

            default:
                fireInternalAction(action);
        }

    }

    /**
     * Heights are recomputed from the fonts each time, so leaving full-screen mode restores them.
     */
    private void calcBarsHeights() {
        if (fullScreen) {
            titleBarHeight = 0;
            softBarHeight = 0;
        } else {
            titleBarHeight = titleBarFont.getHeight() + 3;
            softBarHeight = softBarFont.getHeight() + 3;
        }
    }

    /**
     * Called after bar heights change, so the scroll bars follow the new client size.
     */
    protected void clientAreaChanged() {
        if (horizontalScrollBar != null) {
            horizontalScrollBar.setWidth(getClientWidth());
        }

        if (verticalScrollBar != null) {
            verticalScrollBar.setHeight(getClientHeight());
        }
    }


    /**
     * Empty by default; it receives every action whose type is neither SIMPLE nor BACK.
     */
    void fireInternalAction(Action action) {

    }

    public String getLeftSoftMenuName() {
        return leftSoftMenuName;
    }

    public void setLeftSoftMenuName(String leftSoftMenuName) {
        this.leftSoftMenuName = leftSoftMenuName;
    }

    public String getRightSoftMenuName() {
        return rightSoftMenuName;
    }

    public void setRightSoftMenuName(String rightSoftMenuName) {
        this.rightSoftMenuName = rightSoftMenuName;
    }
}
