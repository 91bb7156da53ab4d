/*
 * Keeps a Vector of ListItem rows, a selection index and a window of visible rows from topIndex to
 * bottomIndex. Adding, inserting and deleting rows shift the selection and the window together, so
 * the same rows stay in view. down, up, home and end move the cursor, wrap at both ends and scroll
 * when the cursor nears an edge. paint draws the frame and each visible row, handing the font,
 * color and row box to ListItem.paint, and the height always covers viewportSize rows.
 */
package ui.list;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.ScrollBar;
import ui.Theme;
import ui.Util;

/**
 * ଭିଜୁଆଲ କମ୍ପୋନେଣ୍ଟ୍ ଯାହା ଆଇଟମ୍ ଗୁଡ଼ିକର ସିଲେକ୍ଟ କରିବାଯୋଗ୍ୟ ତାଲିକା ପ୍ରଦର୍ଶନ କରେ, ବ୍ୟୁ ସ୍କ୍ରୋଲିଂ ସହିତ।
 */
public class List {
    /**
     * ଆଇଟମ୍ଗୁଡ଼ିକର ସ୍ଥାୟୀ କଲେକ୍ସନ୍।ପ୍ରତ୍ୟେକ ଆଇଟମ୍ ଏକ୍ ListItem
     */
    private Vector items = new Vector();

    /**
     * ସିଲେକ୍ଟ କରାଯାଇଥିବା ଆଇଟମ୍ ର ସୂଚକ।
     */
    private int selectedIndex = -1;

    /**
     * Number of rows shown at once; it sets getHeight and limits the window once the list scrolls.
     */
    private int viewportSize;

    /**
     * ବର୍ତ୍ତମାନ ପ୍ରଦର୍ଶିତ ସ୍କ୍ରୋଲିଂ ଭ୍ୟୁ ର ଉଚ୍ଚତର ଏବଂ ନିମ୍ନତର ସୂଚକ।
     */
    private int topIndex, bottomIndex;

    /**
     * With 2 and topIndex 5, moving up to row 6 scrolls the window to start at 4, which keeps rows
     * 4 and 5 above the cursor.
     */
    private int topScrollingThreshold = 2;
    /**
     * With 2 and bottomIndex 9, moving down to row 8 scrolls the window to end at 10, which keeps
     * two rows below the cursor; it stops scrolling once the last row is in view.
     */
    private int bottomScrollingThreshold = 2;

    /**
     * Total pixel width with both borders; set by the constructor, setWidth or fitWidth.
     */
    private int width;

    /**
     * ରଙ୍ଗ, ଫୋଣ୍ ଏବଂ ଅନ୍ୟ ରେଣ୍ଡିଲିକ ସେଟିଂ
     */
    private int backgroundColor = Theme.background;
    private int itemsColor = Theme.text;
    private int selectedItemColor = Theme.selectedText;
    private int borderColor;
    /**
     * itemHeight is set by setMinItemHeight; borderWidth is the frame thickness in pixels on each
     * side.
     */
    private int itemHeight, borderWidth = 1;
    private Font defaultFont, boldFont;
    /**
     * When set, it is drawn unscaled at the selected row's top-left in place of the gradient
     * cursor.
     */
    private Image cursorImage;

    /**
     * When false, paint skips both the fill and the border, so borderColor has no effect.
     */
    private boolean paintBackground = true;
    private boolean showScrollBar;

    /**
     * Drawn at the right edge only while showScrollBar is true; its length is set once in the
     * constructor from viewportSize times itemHeight.
     */
    private ScrollBar scrollBar;

    /**
     * The fonts must exist before setMinItemHeight, which reads defaultFont, and itemHeight must
     * be set before the scroll bar is sized from it.
     */
    public List(int width, int viewportSize, int fontSize, int minItemHeight) {
        this.width = width;
        this.viewportSize = viewportSize;
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
        setMinItemHeight(minItemHeight);
        scrollBar = new ScrollBar(6, viewportSize*itemHeight, 1);
        scrollBar.setSize(viewportSize);
    }

    /**
     * ତାଲିକାକୁ ଏକ ଆଇଟମ୍ ଯୋଡ଼ିବା।
     */
    public void addItem(ListItem item) {
        // While everything fits, the view grows with the list; the first item leaves bottomIndex
        // at 0, so one item shows rows 0 to 0, and an item past the viewport leaves it full.
        if (getSize() > 0 && getSize() < viewportSize)
            bottomIndex++;
        items.addElement(item);
    }

    public void insertItem(ListItem item, int index) {
        // In a non-scrolling list the view grows as in addItem; a selection at or after the insert
        // point moves down with its item.
        if (!isScrollable()) {
            if (selectedIndex >= 0 && index <= selectedIndex)
                selectedIndex++;
            if (getSize() > 0 && getSize() < viewportSize)
                bottomIndex++;
        } else if (selectedIndex >= 0 && index <= selectedIndex) {
            selectedIndex++;
            topIndex++;
            bottomIndex++;
        }
        items.insertElementAt(item, index);
    }

    /**
     * Replaces in place, so the selection and the window stay the same.
     */
    public void setItem(ListItem item, int index) {
        items.setElementAt(item, index);
    }

    public ListItem getItem(int index) {
        return (ListItem) items.elementAt(index);
    }

    public void deleteItem(ListItem item) {
        deleteItem(items.indexOf(item));
    }

    public void deleteItem(int index) {
        // Without scrolling, a selection at or after the removed row moves up by one, but a
        // selection of 0 stays; e.g. three rows with bottom 2 and selection 2, deleting row 1,
        // give selection 1 and bottom 1.
        if (!isScrollable()) {
            if (index <= selectedIndex && selectedIndex > 0)
                selectedIndex--;
            if (bottomIndex > 0)
                bottomIndex--;
        } else {
            // The scrolling test uses the size before removal. A view at the top stays full, since
            // an item from below moves up into it; a view further down moves up by one row.
            if (index <= bottomIndex && topIndex > 0) {
                bottomIndex--;
                topIndex--;
            }
            // Deleting row 0 while it is selected leaves -1, meaning no selection.
            if (selectedIndex >= index)
                selectedIndex--;
        }
        items.removeElementAt(index);
    }

    /**
     * Same state as a new list, so the next addItem starts the window at row 0.
     */
    public void deleteAll() {
        items.removeAllElements();
        selectedIndex = -1;
        topIndex = 0;
        bottomIndex = 0;
    }

    public int getSize() {
        return items.size();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        // A negative index resets the view to the top, then stores that value itself as the
        // selection.
        if (index < 0) {
            home();
            selectedIndex = index;
        } else if (index < getSize()) {
            while (selectedIndex != index)
                down();
        }
    }

    public void down() {
        if (selectedIndex < 0)
            home();
        else if (selectedIndex >= getSize() - 1)
            home();
        else {
            selectedIndex++;
            // Scrolls one row only while rows remain below the window and the cursor is within the
            // bottom threshold.
            if (bottomIndex < getSize() - 1 &&
                    selectedIndex > bottomIndex - getBottomScrollingThreshold()) {
                topIndex++;
                bottomIndex++;
            }
        }
    }

    public void up() {
        // With no selection, up goes to the first row, not the last; from row 0 it wraps to end.
        if (selectedIndex < 0)
            home();
        else if (selectedIndex == 0)
            end();
        else {
            selectedIndex--;
            if (topIndex != 0 && selectedIndex < topIndex + getTopScrollingThreshold()) {
                topIndex--;
                bottomIndex--;
            }
        }
    }

    /**
     * ଭ୍ୟୁକୁ ତାଲିକାର ଆରମ୍ଭ ସ୍ଥାନକୁ ସ୍ଥାନାନ୍ତର କରେ
     */
    public void home() {
        // An empty list keeps no selection and gives bottomIndex -1, so paint's loop draws nothing.
        selectedIndex = getSize() > 0 ? 0 : -1;
        topIndex = 0;
        // A scrolling list shows its first viewportSize rows; a shorter list shows all of its
        // rows.
        bottomIndex = isScrollable() ? viewportSize - 1 : getSize() - 1;
    }

    /**
     * ଭ୍ୟୁକୁ ତାଲିକାର ଶେଷ ସ୍ଥାନରେ ସ୍ଥାନାନ୍ତରକର
     */
    public void end() {
        // E.g. 20 rows with viewport 5 give bottom 19 and top 15, a full window ending on the last
        // row.
        selectedIndex = bottomIndex = getSize() - 1;
        topIndex = isScrollable() ? bottomIndex - viewportSize + 1 : 0;
    }

    public boolean isScrollable() {
        // A list exactly viewportSize long fits and does not scroll.
        if (getSize() > viewportSize)
            return true;
        else
            return false;
    }

    public int getViewportSize() {
        return viewportSize;
    }

    public void setViewportSize(int viewportSize) {
        // The parameter hides the field, which is updated only at the end.
        int delta = viewportSize - this.viewportSize;
        if (delta < 0) {
            // When shrinking, a selection that would fall below the cut window is kept as the new
            // bottom row; e.g. window 0 to 9 with selection 8, cut to 5 rows, gives 4 to 8.
            int newBottomIndex = topIndex + viewportSize - 1;
            if (bottomIndex > newBottomIndex) {
                if (newBottomIndex < selectedIndex) {
                    bottomIndex = selectedIndex;
                    topIndex = bottomIndex - viewportSize + 1;
                } else
                    bottomIndex = newBottomIndex;
            }
        } else if (delta > 0) {
            // When growing, a list that now fits is shown from row 0. Otherwise the bottom grows
            // by delta and any overshoot past the last row moves both ends back; e.g. 12 rows,
            // window 5 to 9, new size 8 gives bottom 12, error -1, window 4 to 11.
            if (getSize() <= viewportSize) {
                topIndex = 0;
                bottomIndex = getSize() - 1;
            } else {
                bottomIndex += delta;
                int error = getSize() - 1 - bottomIndex;
                if (error < 0) {
                    topIndex += error;
                    bottomIndex += error;
                }
            }
        }
        this.viewportSize = viewportSize;
    }

    public int getTopIndex() {
        return topIndex;
    }

    public int getBottomIndex() {
        return bottomIndex;
    }

    public int getTopScrollingThreshold() {
        return topScrollingThreshold;
    }

    public void setTopScrollingThreshold(int topScrollingThreshold) {
        this.topScrollingThreshold = topScrollingThreshold;
    }

    public int getBottomScrollingThreshold() {
        return bottomScrollingThreshold;
    }

    public void setBottomScrollingThreshold(int bottomScrollingThreshold) {
        this.bottomScrollingThreshold = bottomScrollingThreshold;
    }

    public void fitWidth(int maxWidth) {
        // E.g. maxWidth 100 with border 1 leaves 94, so a widest item of 60 gives width 62 and one
        // of 120 gives 100. An empty list keeps its width.
        int maxPossibleItemWidth = maxWidth - 2 * borderWidth - 4;
        int size = getSize();
        if (size == 0) return;

        int max = getItemWidth(getItem(0));
        for (int i = 1; i < size; i++) {
            ListItem item = getItem(i);
            int itemWidth = getItemWidth(item);
            if (itemWidth > max)
                max = itemWidth;
        }
        // If the widest item does not fit, the list spans the full maxWidth, borders included.
        width = max > maxPossibleItemWidth ? maxWidth : max + borderWidth * 2;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    private int getItemWidth(ListItem item) {
        Font font = item.isBold() ? boldFont : defaultFont;
        // The 4 px matches the 2 px inset on each side in paint; an image adds its width plus a 1
        // px gap, as in ListItem.paint.
        int itemWidth = font.stringWidth(item.getLabel()) + 4;
        if (item.getImage() != null)
            itemWidth += item.getImage().getWidth() + 1;
        return itemWidth;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        // E.g. itemHeight 20, viewport 5 and border 1 give 102, even when the list has fewer rows.
        return itemHeight * viewportSize + 2 * borderWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setMinItemHeight(int minItemHeight) {
        // Rows are at least 2 px taller than the plain font.
        itemHeight = Math.max(defaultFont.getHeight() + 2, minItemHeight);
    }

    public void paint(Graphics g, int x, int y) {
        int height = getHeight();

        if (paintBackground) {
            g.setColor(backgroundColor);
            g.fillRect(x + borderWidth, y + borderWidth,
                 width - 2*borderWidth, height - 2*borderWidth);
            g.setColor(borderColor);
            // drawRect covers width+1 by height+1 pixels, hence the minus one.
            g.drawRect(x, y, width - 1, height - 1);
        }
        
        // An empty list shows only its frame.
        if (getSize() <= 0)
            return;

        int yPos = y + borderWidth;
        int xPos = x + borderWidth;
        
        int itemWidth = width - 2*borderWidth;
        if (showScrollBar)
            itemWidth -= scrollBar.getWidth();

        for (int i = getTopIndex(); i <= getBottomIndex(); i++) {
            ListItem item = getItem(i);

            // The cursor is drawn before the label, so the text sits on top of it.
            if (i == selectedIndex) {
                if (cursorImage != null)
                    g.drawImage(cursorImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);
                else
                    Util.drawGradientWithBorder(g, xPos, yPos, itemWidth, itemHeight,
                            Theme.cursorTop, Theme.cursorBottom, Theme.cursorBorder, true);
            }
            
            // The selected color comes first; otherwise the list's item color is used unless the
            // item has set its own.
            int color = i == selectedIndex ? selectedItemColor : 
                    item.isDefaultColorUsed() ? itemsColor : item.getColor();
            Font font = item.isBold() ? boldFont : defaultFont;
                 
            if (showScrollBar)
                scrollBar.paint(g, xPos + itemWidth, y + borderWidth);

            // The 2 px left inset and the 4 px narrower width match the padding counted in
            // getItemWidth.
            item.paint(g, xPos + 2, yPos + 1, itemWidth - 4, itemHeight, color, font);
            yPos += itemHeight;
        }
    }

    public Image getCursorImage() {
        return cursorImage;
    }

    public void setCursorImage(Image cursorImage) {
        this.cursorImage = cursorImage;
    }

    public boolean isPaintBackground() {
        return paintBackground;
    }

    public void setPaintBackground(boolean paintBackground) {
        this.paintBackground = paintBackground;
    }

    public boolean isShowScrollBar() {
        return showScrollBar;
    }

    public void setShowScrollBar(boolean showScrollBar) {
        this.showScrollBar = showScrollBar;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setItemsColor(int itemsColor) {
        this.itemsColor = itemsColor;
    }

    public void setSelectedItemColor(int selectedItemColor) {
        this.selectedItemColor = selectedItemColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }
}
