package ui;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import util.HashSet;

/**
 * Draws a line of source text with the words listed in a syntax resource set apart in
 * keywordColor. The resource holds one keyword per line; a missing resource gives no keywords.
 */
public class Highlighter {

    public static final int keywordColor = 0x0000C0;

    private HashSet keywords = new HashSet();

    public Highlighter(String resourceName) {
        try {
            // A missing resource yields null here, and the read then throws into the catch below.
            InputStream in = getClass().getResourceAsStream(resourceName);
            StringBuffer word = new StringBuffer();
            int ch;
            // Each byte becomes one char. Only newline, carriage return and space separate words,
            // so tabs end up inside a keyword.
            while ((ch = in.read()) >= 0) {
                if (ch == '\n' || ch == '\r' || ch == ' ') {
                    addKeyword(word);
                } else {
                    word.append((char) ch);
                }
            }
            addKeyword(word);
            in.close();
        } catch (Exception e) {
            // no resource: every word is drawn plain
        }
    }

    private void addKeyword(StringBuffer word) {
        if (word.length() > 0) {
            keywords.add(word.toString());
            word.setLength(0);
        }
    }

    /**
     * Draws the line left to right from (x, y) in pieces: runs of letters, digits, '_' and '$' that
     * are keywords in keywordColor, everything else in the colour the Graphics holds.
     */
    public void highlight(Graphics g, String line, int x, int y, int anchor) {
        Font font = g.getFont();
        int color = g.getColor();
        int len = line.length();
        int begin = 0;
        while (begin < len) {
            boolean word = isWordChar(line.charAt(begin));
            int end = begin + 1;
            // Splits the line into runs of one kind. For example, "int x=1;" gives "int", " ",
            // "x", "=", "1" and ";".
            while (end < len && isWordChar(line.charAt(end)) == word) {
                end++;
            }
            String piece = line.substring(begin, end);
            g.setColor(word && keywords.contains(piece) ? keywordColor : color);
            g.drawString(piece, x, y, anchor);
            // Pieces are laid side by side, each moving x by its width in the current font.
            x += font.stringWidth(piece);
            begin = end;
        }
        // Restores the caller's colour, which the loop overwrote.
        g.setColor(color);
    }

    private static boolean isWordChar(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                || ch == '_' || ch == '$';
    }
}
