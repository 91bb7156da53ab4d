/*
 * Panel that splits a string into display lines with Util.getMultiLineText, wrapped to the content
 * width or one per source line, and paints them from firstLine down in the chosen font and colors.
 * setText rebuilds the lines, resets firstLine and scrollX and reconfigures both scroll bars;
 * setFont and setWrap call it so their change takes effect. setText and paintContent are
 * synchronized on the panel, so a paint never sees lines while it is being replaced. Keys 2 and 8
 * or up and down move one line; 4 and 6 or left and right scroll sideways by 20 px without
 * wrapping, and otherwise page by a screen less one line.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ui.Util;

/**
 * Shows a block of wrapped text, scrollable by key.
 */
public class TextViewer extends BasePanel {
    
    private Font font;
    /**
     * Display lines as Strings; setText always leaves a Vector here, empty for null text.
     */
    private Vector lines;
    private String text;
    /**
     * Index of the top visible line, kept from 0 to size - 1, or 0 for empty text.
     */
    private int firstLine;
    private int backColor;
    private int textColor;
    private boolean wrap;
    /**
     * Widest line in pixels, computed only without wrapping; it bounds scrollX.
     */
    private int textWidth;
    /**
     * Horizontal pixel offset, from 0 to textWidth minus the content width.
     */
    private int scrollX;
    
    // starts with empty text
    public TextViewer() {
        font = Font.getDefaultFont();
        lines = new Vector(0);
        backColor = 0xFFFFFF;
        wrap = true;
        createVerticalScrollBar();
    }    
    
    // sets new text to be shown
    public final synchronized void setText(String s) {
        text = s;
        lines = null;
        // Width -1 asks Util not to wrap, so each source line stays one line.
        if (s != null)
            lines = Util.getMultiLineText(s, font, wrap ? getContentWidth() : -1, 0);
        else
            lines = new Vector(0);
        textWidth = 0;
        // Without wrapping, the widest line sets the horizontal range; the horizontal bar appears
        // only when it exceeds the content width.
        if (!wrap && s != null && !lines.isEmpty()) {
            textWidth = font.stringWidth((String)lines.firstElement());
            for (int i = 1; i < lines.size(); i++) {
                int w;
                if ((w = font.stringWidth((String)lines.elementAt(i))) > textWidth) {
                    textWidth = w;
                }
            }
            // setup horizontal scrollbar
            if (textWidth > getContentWidth()) {
                setHorizontalScrollBar(true);
                int viewableWidth = getContentWidth();
                ScrollBar sBar = getHorizontalScrollBar();
                // Total is the text width and the visible amount the content width, so bar
                // positions equal scrollX pixels.
                sBar.setTotal(textWidth);
                sBar.setVisibleAmount(viewableWidth);
            } else {
                setHorizontalScrollBar(false);
            }
        } else {
            setHorizontalScrollBar(false);
        }
        firstLine = 0;
        scrollX = 0;
        // setup scrollbar
        if (lines.size() > 1) {
            // Total is lines plus viewable minus 1 so the last line can reach the top, as onKey
            // allows; e.g. 20 lines with 8 viewable give 27. Text of one line hides the thumb.
            ScrollBar scrollBar = getVerticalScrollBar();
            scrollBar.setThumbShown(true);
            int viewableLines = (getContentHeight()/font.getHeight());
            scrollBar.setTotal(lines.size() + viewableLines - 1);
            scrollBar.setVisibleAmount(viewableLines);
            scrollBar.setPosition(0);
            return;
        }
        getVerticalScrollBar().setThumbShown(false);
    }

    // gets the current content
    public final String getText() {
        return text;
    }
    
    // changes text font
    public final void setFont(Font f) {
        font = f;
        // reset text for wrapping
        setText(text);
    }

    // sets line wrapping mode
    public final void setWrap(boolean enable) {
        if (wrap != enable) {
            wrap = enable;
            // reset text for wrapping
            setText(text);
        }
    }
    
    // paints text lines visible at current scroll position
    protected synchronized void paintContent(Graphics g) {
        int fontH;
        g.setFont(font);
        g.setColor(backColor);
        int clipH = getContentHeight();
        g.fillRect(0, 0, MainCanvas.instance.getWidth(), MainCanvas.instance.getHeight());
        fontH = font.getHeight();
        int viewableLines = clipH/fontH;
        // One line beyond those that fit is drawn so a partial bottom line shows, stopping at the
        // list's end; e.g. 10 lines from firstLine 6 with 8 viewable give lastLine 10.
        int lastLine = firstLine + Math.min(lines.size() - firstLine, viewableLines + 1);
        g.setColor(textColor);
        int y = 0;
        for (int i = firstLine; i < lastLine; i++) {
            // x = -scrollX applies the horizontal scroll; anchor 0 means top-left.
            g.drawString((String) lines.elementAt(i), -scrollX, y, 0);
            y += fontH;
        }
    }

    // type 0: key pressed, type 1: key repeated
    protected void onKey(int keyCode, int type) {
        if (type == 0 || type == 1) {
            if (keyCode == Canvas.KEY_NUM2 || KeyCodes.isUpKey(keyCode)) {
                // one line up
                if (firstLine <= 0) {
                    return;
                }
                // The scroll bar position always mirrors firstLine.
                getVerticalScrollBar().setPosition(--firstLine);
            } else if (keyCode == Canvas.KEY_NUM8 || KeyCodes.isDownKey(keyCode)) {
                // one line down
                if (firstLine >= lines.size() - 1) {
                    return;
                }
                getVerticalScrollBar().setPosition(++firstLine);
            } else if (keyCode == Canvas.KEY_NUM4 || KeyCodes.isLeftKey(keyCode)) {
                if (!wrap) {
                    // scroll left
                    scrollX -= 20;
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                    getHorizontalScrollBar().setPosition(scrollX);
                } else {
                    // one page up
                    firstLine -= getContentHeight()/font.getHeight() - 1;
                    if (firstLine < 0) {
                        firstLine = 0;
                    }
                    getVerticalScrollBar().setPosition(firstLine);
                }
            } else if (keyCode == Canvas.KEY_NUM6 || KeyCodes.isRightKey(keyCode)) {
                if (!wrap) {
                    // scroll right
                    scrollX += 20;
                    // Clamped to the widest line minus the view width, then to 0 when the text is
                    // narrower than the view.
                    if (scrollX > textWidth - getContentWidth()) {
                        scrollX = textWidth - getContentWidth();
                    }
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                    getHorizontalScrollBar().setPosition(scrollX);
                } else {
                    // one page down
                    firstLine += getContentHeight()/font.getHeight() - 1;
                    // Clamped to the last line, then to 0 for empty text, where size - 1 is -1.
                    if (firstLine >= lines.size()) {
                        firstLine = lines.size() - 1;
                    }
                    if (firstLine < 0) {
                        firstLine = 0;
                    }
                    getVerticalScrollBar().setPosition(firstLine);
                }
            } else {
                // Other keys return without repainting.
                return;
            }
            repaint();
        }
    }

    
    /**
     * Colors take effect on the next paint; the setters do not repaint.
     */
    public final void setBackColor(int color) {
        backColor = color;
    }
    
    public final void setTextColor(int color) {
        textColor = color;
    }
}
