/*
 * Checks syntax colouring by drawing one source line into an off-screen image and sampling the
 * pixels under each word. wordColours paints LINE through a Highlighter and sorts the pixel
 * columns of "int", "publicx" and "return" into blue, black or neither. The tests compare those
 * sets for a keyword resource that loads and for one that does not exist.
 */
package ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.raldaro.jclazz.gui.Emulator;

public class HighlighterTest {

    /**
     * Mixes plain and coloured words: "publicx" is one word that the keyword test expects to stay
     * black, and "return" sits between brackets, so only whole-word matches may be coloured.
     */
    private static final String LINE = "int publicx(return);";

    @BeforeClass
    public static void device() throws Exception {
        Emulator.start();
    }

    /**
     * Draws LINE in black on white and returns, for each of its three words, which of "blue" and
     * "black" its pixels show (text is anti-aliased, so blue is a blue surplus, black a dark grey).
     */
    private static List<Set<String>> wordColours(Highlighter highlighter) {
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int width = font.stringWidth(LINE), height = font.getHeight();
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0);
        highlighter.highlight(g, LINE, 0, 0, 0);
        // The highlighter must leave the Graphics colour black after any keyword colour it
        // switched to, so later drawing is not tinted.
        assertEquals(0, g.getColor());

        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        List<Set<String>> result = new ArrayList<Set<String>>();
        for (String word : new String[] {"int", "publicx", "return"}) {
            int begin = LINE.indexOf(word);
            Set<String> colours = new HashSet<String>();
            // Columns run from the width of the text before the word to the width through its last
            // character, so neighbouring brackets and spaces are not sampled.
            for (int x = font.substringWidth(LINE, 0, begin); x < font.substringWidth(LINE, 0, begin + word.length()); x++) {
                for (int y = 0; y < height; y++) {
                    int red = (rgb[y * width + x] >> 16) & 0xFF, blue = rgb[y * width + x] & 0xFF;
                    // White background (red = blue = 255) and light anti-aliased edge pixels match
                    // neither branch, so each set holds only the colours the glyphs show; a pixel
                    // with red 20 and blue 200 counts as blue.
                    if (blue - red > 60) {
                        colours.add("blue");
                    } else if (red < 128 && blue - red < 20) {
                        colours.add("black");
                    }
                }
            }
            result.add(colours);
        }
        return result;
    }

    @Test
    public void listedWholeWordsAreDrawnInTheKeywordColour() {
        List<Set<String>> colours = wordColours(new Highlighter("/res/j2me.stx"));
        assertEquals(Collections.singleton("blue"), colours.get(0));
        assertEquals(Collections.singleton("black"), colours.get(1));
        assertEquals(Collections.singleton("blue"), colours.get(2));
    }

    @Test
    public void missingResourceGivesPlainText() {
        // An absent resource must not fail construction, and every word is then drawn black.
        for (Set<String> colours : wordColours(new Highlighter("/res/none.stx"))) {
            assertEquals(Collections.singleton("black"), colours);
        }
    }
}
