package ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Экземпляры данного класса используются для отображения статического текста
 * и, возможно, изображения на экране.  Если задан текст, который не умещается
 * в пределах одной строки, он автоматически разбивается на несколько строк с
 * учетом ширины рабочей области родительской формы. Выравнивание по ширине
 * экрана не производится.

 */
public class Label extends CanvasItem {

    /**
     * Текст метки
     */
    private String text;

    /**
     * Массив строк, на которые разбит текст метки. Заполняется, если для метки
     * был задан многострочный режим.
     */
    private Vector strings = new Vector();

    /**
     * Единственная строка, усеченная до ширины метки. Строка создается в случае
     * отсутствия многострочного режима.
     */
    private String trimmedString;

    /**
     * Изображение, содержимое которого отображается на метке
     */
    private Image image;

    /**
     * Отступ текста от левой границы метки
     */
    private int textLeft;

    /**
     * Цвет текста метки
     */
    private int textColor;

    /**
     * Если имеет значение true, для отрисовки текста используется
     * {@link ui.Theme#text цвет, указанный в теме}
     */
    private boolean useDefaultColor = true;

    /**
     * Шрифт отображения текста метки
     */
    private Font font;

    /**
     * Высота одной строки текста метки в пикселях
     */
    protected int lineHeight;

    /**
     * Определяет режим отображения текста метки. Если имеет значение true, текст
     * метки при отрисовке будет разбит на несколько строк, ширина которых не
     * превышает ширину дочерней области формы родительской формы.
     */
    private boolean multiline = true;


    /**
     * Конструктор.
     *
     * @param text Текст метки
     * @param font Шрифт метки
     */
    public Label(String text, Font font) {
        // No image, so the text starts at textLeft, which is still 0 at this point.
        this(text, null, font);
    }


    /**
     * Конструктор.
     *
     * @param text  Текст метки
     * @param image Объект, содержащий изображение метки
     * @param font  Шрифт метки
     */
    public Label(String text, Image image, Font font) {
        this.font = font;
        // Text is laid out here only if an owner already exists; otherwise getWidth() is -1 and
        // layout waits until setOwner.
        setText(text);
        if (image != null) {
            setImage(image);
        }
        // The line height is taken from the font once. Changing the font later would need this
        // recomputed.
        lineHeight = font.getHeight();
    }


    /**
     * Устанавливает цвет отображения текста строки.
     *
     * @param color Цвет, заданный в виде 0x00RRGGBB
     */
    public void setColor(int color) {
        this.textColor = color;
        this.useDefaultColor = false;
    }

    /**
     * Указывает, что при отрисовке текста метки будет использоваться
     * {@link ui.Theme#text цвет, указанный в теме}
     */
    public void useDefaultColor() {
        useDefaultColor = true;
    }


    public void paint(Graphics g, int x, int y) {
        g.setFont(font);

        if (image != null) {
            g.drawImage(image, x + 1, y, 0);
        }


        int textCol;
        if (useDefaultColor) {
            // The theme color depends on state: focus wins over the disabled color.
            textCol = (owner.getFocusedItem() == this) ? Theme.selectedText : (enabled ? Theme.text : Theme.disabled);
        } else {
            textCol = this.textColor;
        }

        if (multiline) {
            if (!strings.isEmpty()) {
                // Отрисовываем все строки
                for (int i = 0; i < strings.size(); i++) {
                    // Only the first line is shifted right past the image; later lines start at
                    // the label's left edge.
                    int xPos = (i == 0) ? (x + textLeft) : x;
                    if (!enabled) {
                        // A disabled label is drawn twice: a shadow one pixel to the right in the
                        // disabled background color, then the text itself.
                        g.setColor(Theme.disabledBackground);
                        g.drawString((String) strings.elementAt(i), xPos + 2,
                                y + lineHeight * i, 0);
                    }
                    g.setColor(textCol);
                    g.drawString((String) strings.elementAt(i), xPos + 1,
                            y + lineHeight * i, 0);
                }
            }
        } else {
            if (trimmedString != null) {
                if (!enabled) {
                    g.setColor(Theme.disabledBackground);
                    g.drawString(trimmedString, x + 2, y, 0);
                }

                g.setColor(textCol);
                g.drawString(trimmedString, x + 1, y, 0);

            }
        }
    }


    /**
     * Attaching to a form is the first moment the client width is known, so the text is re-laid
     * out here.
     */
    void setOwner(CanvasForm cf) {
        super.setOwner(cf);
        resetTextRepresentation();
    }


    public int getHeight() {
        // With no owner, the multiline list is empty and the height is 0. Single-line mode always
        // reports one line.
        return multiline ? strings.size() * lineHeight : lineHeight;
    }


    public int getWidth() {
        // -1 means "no owner yet" and suppresses layout in resetTextRepresentation.
        return (owner == null) ? -1 : owner.getClientWidth();
    }


    public boolean isFocusable() {
        // A label takes focus only when it has actions attached.
        return !actions.isEmpty();
    }


    /**
     * Задает текст метки
     *
     * @param text Текст, который будет отображаться
     */
    public void setText(String text) {
        this.text = text;
        resetTextRepresentation();
    }


    /**
     * Возвращает текст метки
     *
     * @return Текст метки
     */
    public String getText() {
        return text;
    }


    /**
     * Задает изображение, отображаемое на метке.
     *
     * @param img Изображение, которое будет отображаться
     */
    public void setImage(Image img) {
        image = img;
        // The image is followed by a 2-pixel gap. For example, a 16-pixel image gives textLeft 18.
        // With no image, textLeft is 1.
        textLeft = (img == null) ? 1 : img.getWidth() + 2;
        // The first line's room depends on the offset, so an attached label is laid out again.
        resetTextRepresentation();
    }


    /**
     * Возвращает изображение, отображаемое на метке
     *
     * @return Изображение метки
     */
    public Image getImage() {
        return image;
    }


    /**
     * Определяет текущий режим вывода. Если возвращаемое значение равно true,
     * то вывод производится в нескольких строках, в противном случае - только
     * в одной.
     */
    public boolean isMultiline() {
        return multiline;
    }


    /**
     * Задает режим отображения текста.
     *
     * @param ml Если значение параметра равно true, текст будет отображен в
     *           нескольких строках, в противном случае текст будет усечен до
     *           ширины метки
     */
    public void setMultiline(boolean ml) {
        if (multiline != ml) {
            multiline = ml;
            // The layout is rebuilt only on an actual mode change.
            resetTextRepresentation();
        }
    }


    /**
     * Расчитывает параметры представления текста в памяти, используемые при
     * отображении.
     */
    private void resetTextRepresentation() {
        // Both representations are cleared first, so a null text or a missing owner leaves nothing
        // to draw.
        trimmedString = null;
        strings.removeAllElements();

        if ((text == null) || (getWidth() < 0)) {
            return;
        }

        if (multiline) {
            // The strings vector is replaced rather than filled, so earlier references to it go
            // stale.
            strings = Util.getMultiLineText(text, font, getWidth(), textLeft);
        } else {
            // Single-line mode trims to the width left after the image offset.
            trimmedString = Util.trimToWidth(text, font, getWidth() - textLeft);
        }

    }


    public void setEnabled(boolean e) {
        super.setEnabled(e);
    }


    /**
     * Возвращает текущий шрифт метки
     *
     * @return Шрифт, используемый для отображения метки
     */
    public Font getFont() {
        return font;
    }

}
