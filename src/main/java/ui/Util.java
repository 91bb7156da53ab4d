/*
 * Static helpers for the lcdui drawing code. They pack and unpack 0xAARRGGBB colour ints, brighten
 * or darken colours with clamping, and paint gradients line by line, optionally inside a one-pixel
 * border. They also make a grey copy of an image and break or shorten text to fit a pixel width
 * measured with a Font. All the colour helpers use the same bit layout, so channels read by
 * getRedChannel and the others can be fed back into makeColor or the shift expressions here. The
 * class holds no mutable state.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Util {
    /**
     * Private, so no instance is ever made; every member is static.
     */
    private Util() {
    }

    public static final boolean CHECKING = false;

    /**
     * Appended by trimToWidth, which reserves this character's width before deciding how many
     * characters to keep.
     */
    public static final char ellipsisChar = '…';

    /**
     * Adds light to each of red, green and blue and clamps each channel to 0..255. For example,
     * 0x80FF8000 with light 40 gives red 255 (clamped), green 0x28 and blue 0x28, and the alpha
     * 0x80 is kept. A negative light darkens the colour.
     */
    public static int transformColorLight(int color, int light) {
        int red = getRedChannel(color);
        int green = getGreenChannel(color);
        int blue = getBlueChannel(color);

        red = checkColorRange(red + light);
        green = checkColorRange(green + light);
        blue = checkColorRange(blue + light);

        // The channels are packed back where getRedChannel/getBlueChannel read them; alpha is kept.
        return (color & 0xff000000) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Clamps a channel to 0..255 so that, once shifted into place, it cannot spill into a
     * neighbouring channel.
     */
    private static int checkColorRange(int color) {
        if (color < 0) {
            return 0;
        }
        if (color > 255) {
            return 255;
        }
        return color;
    }

    /**
     * Draws one line per row, top to bottom, when horizOrVert is true, and one line per column,
     * left to right, otherwise. Each channel is top + i*delta/size with integer division, so the
     * last line stops just short of bottomColor. For example, h 4 with red going from 0 to 100
     * gives 0, 25, 50, 75. A zero or negative size draws nothing, so the division is never
     * reached. Alpha is ignored.
     */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor, boolean horizOrVert) {
        int topColorRed = getRedChannel(topColor);
        int topColorGreen = getGreenChannel(topColor);
        int topColorBlue = getBlueChannel(topColor);

        int bottomColorRed = getRedChannel(bottomColor);
        int bottomColorGreen = getGreenChannel(bottomColor);
        int bottomColorBlue = getBlueChannel(bottomColor);

        int deltaRed = bottomColorRed - topColorRed;
        int deltaGreen = bottomColorGreen - topColorGreen;
        int deltaBlue = bottomColorBlue - topColorBlue;

        if (horizOrVert) {
            // drawLine includes both end points, hence the -1 to stay within w pixels.
            int x2 = x + w - 1;
            for (int i = 0; i < h; i++, y++) {
                int red = topColorRed + (i * deltaRed / h);
                int green = topColorGreen + (i * deltaGreen / h);
                int blue = topColorBlue + (i * deltaBlue / h);
                g.setColor(red, green, blue);
                g.drawLine(x, y, x2, y);
            }
        } else {
            int y2 = y + h - 1;
            for (int i = 0; i < w; i++, x++) {
                int red = topColorRed + (i * deltaRed / w);
                int green = topColorGreen + (i * deltaGreen / w);
                int blue = topColorBlue + (i * deltaBlue / w);
                g.setColor(red, green, blue);
                g.drawLine(x, y, x, y2);
            }
        }
    }

    /**
     * Draws a one-pixel border that leaves out the four corner pixels, then fills the inside with
     * topColor and paints the gradient inset two pixels at the sides and one at the top. The
     * gradient is only h - 3 high and w - 4 wide, so the fill shows in the bottom inner row and in
     * the two inner side columns.
     */
    public static void drawGradientWithBorder(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor, int borderColor, boolean horizOrVert) {
        g.setColor(borderColor);
        g.drawLine(x + 1, y, x + w - 2, y); // top border
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1); // bottom border
        g.drawLine(x, y + 1, x, y + h - 2); // left border
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2); // right border

        g.setColor(topColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        drawGradient(g, x + 2, y + 1, w - 4, h - 3, topColor, bottomColor, horizOrVert);
    }

    /**
     * The & 0xff undoes the sign extension that >> causes when alpha is 0x80 or more.
     */
    public static int getAlphaChannel(int color) {
        return (color >> 24) & 0xff;
    }

    public static int getRedChannel(int color) {
        return (color >> 16) & 0xff;
    }

    public static int getGreenChannel(int color) {
        return (color >> 8) & 0xff;
    }

    public static int getBlueChannel(int color) {
        return color & 0xff;
    }

    /**
     * Expects each channel to be in 0..255 already, since nothing is masked; the result has alpha
     * 0.
     */
    public static int makeColor(int red, int green, int blue) {
        return red << 16 | green << 8 | blue;
    }

    /**
     * Each pixel's grey level is the plain average of red, green and blue plus light, clamped to
     * 0..255. The pixel's own alpha is kept, which is why createRGBImage is told to process alpha.
     * For example, (200, 100, 30) with light 10 gives 110 + 10 = 120.
     */
    public static Image createGrayedImage(Image sourceImage, int light) {
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();
        // One int per pixel, row by row, with width as the scan length.
        int[] rgb = new int[width * height];
        sourceImage.getRGB(rgb, 0, width, 0, 0, width, height);

        for (int i = 0; i < rgb.length; i++) {
            int oldColor = rgb[i];
            int c = checkColorRange((getRedChannel(oldColor) + getGreenChannel(oldColor) + getBlueChannel(oldColor)) / 3 + light);
            rgb[i] = getAlphaChannel(oldColor) << 24 | c << 16 | c << 8 | c;
        }

        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     *
     * @param text
     * can't be null.
     * @param w
     * if not positive, the text is only split at new lines.
     * @return
     * a Vector of Strings. Can't be null.
     */
    public static Vector getMultiLineText(String text, Font font, int w, int offset) {
        if (w <= 0) {
            Vector lines = new Vector();
            int lastIndex = 0;
            // Each '\n' ends a line, so "a\n\nb" gives "a", "", "b". A trailing '\n' adds no empty
            // last line, because the remainder is added only when it is non-empty.
            for (int index; (index = text.indexOf('\n', lastIndex)) >= 0; lastIndex = index + 1) {
                lines.addElement(text.substring(lastIndex, index));
            }
            if (lastIndex < text.length()) {
                lines.addElement(text.substring(lastIndex));
            }
            
            return lines;
        }

        // Text without a new line that fits in w - offset is returned as one line.
        if (font.stringWidth(text) > w - offset || text.indexOf('\n') >= 0) {
            // Greedy wrapping: characters are measured one at a time, and a line ends at a '\n' or
            // when the running width passes w. After the loop, whatever follows the last break is
            // always added as the final line.
            Vector lines = new Vector();
            int begin = 0;
            int end;
            char ch;
            int len = text.length();
            // After each break the loop's own i++ moves i to the start of the next line, so no
            // character is read twice.
            for (int i = 0; i < len; i++) {
                // Holds the index of the last space seen on the current line, or -1 if there is
                // none yet.
                end = -1;
                // Only the first line starts offset pixels wide; every later line starts at zero.
                int sWidth = (i == 0) ? offset : 0;

                while (i < len) {
                    ch = text.charAt(i);

                    // new line
                    if (ch == '\n') {
                        lines.addElement(text.substring(begin, i));
                        begin = i + 1; // skip new line
                        break;
                    }

                    // remember last space
                    if (ch == ' ') {
                        end = i;
                    }

                    // no new line, but width exceeds
                    sWidth += font.charWidth(ch);
                    // For example, with every character 6 pixels wide, w 30 and offset 0, "ab cd
                    // ef" passes 30 at the space at index 5. The line "ab cd" is added, and the
                    // next line starts at 'e', giving "ab cd" and "ef".
                    if (sWidth > w) {
                        // set end point
                        if (end != -1) {
                            // Breaking at the last space keeps the word whole. With no space, the
                            // line ends just before the character that overflowed.
                            i = end;   
                        }

                        lines.addElement(text.substring(begin, i));

                        // set last position                    
                        begin = i;
                        if (end != -1) {
                            begin++; // skip space
                        }
                        break;
                    }

                    // width doesn't exceed  
                    i++;
                }
            }

            // add last element
            lines.addElement(text.substring(begin, len));

            return lines;
        } else {
            // Capacity 1, because exactly one line is returned.
            Vector lines = new Vector(1);
            lines.addElement(text);
            return lines;
        }
    }

    /**
     * Returns string unchanged if it fits. Otherwise it drops characters from the end until the
     * rest plus the ellipsis fits, and returns only the ellipsis if no character fits. For
     * example, width 20 with 6-pixel characters and ellipsis gives 14 pixels for text, so "abcdef"
     * keeps 2 characters and becomes "ab…".
     */
    public static String trimToWidth(String string, Font font, int width) {
        if (font.stringWidth(string) > width) {
            char[] ch = string.toCharArray();
            int j = ch.length;
            int ellipsisWidth = font.charWidth(ellipsisChar);
            int maxCharsWidth = width - ellipsisWidth;
            while (j > 0 && font.charsWidth(ch, 0, j) > maxCharsWidth) {
                j--;
            }
            // One extra slot, for the ellipsis after the j kept characters.
            char[] ch2 = new char[j + 1];
            System.arraycopy(ch, 0, ch2, 0, j);
            ch2[j] = ellipsisChar;
            return new String(ch2);
        } else {
            return string;
        }
    }
}
