/*
 * A list item that draws its text in a color based on its selection and enabled state, with an
 * optional icon on the left. The text is laid out into wrapped lines, or into one line cut short
 * with an ellipsis, only once an owner ListBox gives it a width. For that reason setOwner and
 * setIcon run the layout again, and the line count sets the height. The item counts as selectable
 * only when it has soft button handlers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Theme;
import ui.Util;

public class TextItem extends Widget {
    private String  text;
    private Vector wrappedLines = new Vector();
    private String truncatedText;
    private Image icon;
    /**
     * Horizontal space kept for the icon: 0 until setIcon is called, then 1 for no icon, or the
     * image width plus 2.
     */
    private int iconWidth;

    private int color;
    private boolean useDefaultColor = true;
    private Font font;

    protected int lineHeight;
    private boolean multiLine = true;

    public TextItem(String text, Font font, byte var2) {
        this(text, font);
    }

    public TextItem(String text, Font font) {
        this.font = font;
        this.text = text;
        // Before an owner is set, getWidth returns -1, so this call only clears the layout.
        this.layoutText();
        this.lineHeight = font.getHeight();
    }

    public void setColor(int color) {
        this.color = color;
        this.useDefaultColor = false;
    }

    public final void paint(Graphics graphics, int pos_y) {
        graphics.setFont(font);

        if (this.icon != null) {
            graphics.drawImage(this.icon, 2, pos_y, 0);
        }

        int color;
        if (this.useDefaultColor) {
            // With no explicit color, the text uses the selected-text color when the owner has
            // this item selected, otherwise 0 (black) if enabled or the disabled color if not.
            color = owner.getSelectedItem() == this ? Theme.selectedText : (this.enabled ? 0 : Theme.disabled);
        } else {
            color = this.color;
        }
        // Отрисовка текста
       if (this.multiLine) {
           if (!this.wrappedLines.isEmpty()) {
               int textX;
               for (int idx = 0; idx < this.wrappedLines.size(); ++idx) {
                   // Only the first line is indented past the icon; later lines start at x 1.
                   textX = idx == 0 ? 1 + this.iconWidth : 1;
                   // Disabled text first gets a shadow copy one pixel to the right in the disabled
                   // background color, so the real text is drawn on top of it.
                   if (!this.enabled) {
                       graphics.setColor(Theme.disabledBackground);
                       graphics.drawString((String) this.wrappedLines.elementAt(idx), textX + 2, pos_y + this.lineHeight * idx, 0);
                   }
                   graphics.setColor(color);
                   graphics.drawString((String) this.wrappedLines.elementAt(idx), textX + 1, pos_y + this.lineHeight * idx, 0);
               }
           }
       } else if (this.truncatedText != null) {
           if (!this.enabled) {
               graphics.setColor(Theme.disabledBackground);
               graphics.drawString(this.truncatedText, 3, pos_y, 0);
           }
           graphics.setColor(color);
           graphics.drawString(this.truncatedText, 2, pos_y, 0);
       }
    }

    final void setOwner(ListBox par) {
        super.setOwner(par);
        this.layoutText();
    }

    public final int getHeight() {
        // With no wrapped lines, for example before an owner is set, a multi-line item is 0 pixels
        // high.
        return this.multiLine ? this.wrappedLines.size() * this.lineHeight : this.lineHeight;
    }

    public final int getWidth() {
        return this.owner == null ? -1 : this.owner.getContentWidth();
    }

    public boolean isSelectable() {
        // ListBox only moves its cursor onto selectable items, so an item without handlers is
        // skipped during navigation.
        return !this.handlers.isEmpty();
    }

    public final String getText() {
        return this.text;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
        this.iconWidth = icon == null ? 1 : icon.getWidth() + 2;
        this.layoutText();
    }

    private void layoutText() {
        this.truncatedText = null;
        this.wrappedLines.removeAllElements();

        if (this.text != null && this.getWidth() >= 0) {
            if (this.multiLine) {
                this.wrappedLines = Util.getMultiLineText(this.text, this.font, this.getWidth(), this.iconWidth);
            } else {
                // Обрезка текста по ширине с добавлением многоточия
                int maxWidth = this.getWidth() - this.iconWidth;
                if (this.font.stringWidth(this.text) > maxWidth) {
                    char[] chars = this.text.toCharArray();
                    int length = chars.length;
                    // Room left for text after the ellipsis: for example, 100 pixels minus an
                    // 8-pixel ellipsis leaves 92, and characters are dropped from the end until
                    // the prefix fits.
                    int available = maxWidth - this.font.charWidth('\u2026');
                    while (length > 0 && this.font.charsWidth(chars, 0, length) > available) {
                        length--;
                    }
                    // If no characters fit at all, the result is the ellipsis alone.
                    char[] truncated = new char[length + 1];
                    System.arraycopy(chars, 0, truncated, 0, length);
                    truncated[length] = '\u2026';
                    this.truncatedText = new String(truncated);
                } else {
                    this.truncatedText = this.text;
                }
            }
        }
    }

    public void setEnabled(boolean en) {
        super.setEnabled(en);
    }

    public final Font getFont() {
        return this.font;
    }
}
