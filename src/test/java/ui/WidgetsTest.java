/*
 * Exercises CanvasForm focus and scrolling, Label relayout, List viewport bounds, Button firing
 * and a colour helper inside the emulated device, which is started once for the class. Forms are
 * built and changed directly. Only the button test shows a form and sends a key through the
 * emulator, then waits for the action to run.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.raldaro.jclazz.gui.Emulator.FIRE;
import static ru.raldaro.jclazz.gui.Emulator.actions;
import static ru.raldaro.jclazz.gui.Emulator.field;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.raldaro.jclazz.gui.Emulator;
import ui.list.List;
import ui.list.ListItem;

/**
 * The rules of the ui package's form and list widgets that the screens rest on, in
 * MicroEmulator's device.
 */
public class WidgetsTest {

    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    @BeforeClass
    public static void device() throws Exception {
        Emulator.start();
    }

    /**
     * Gives a label one item action, so the test can tell from the form's listed actions which
     * item holds focus.
     */
    private static Label label(String text, String action) {
        Label label = new Label(text, FONT);
        label.addAction(new Action(action, Action.ITEM, 1, 0));
        return label;
    }

    @Test
    public void formFocusFollowsDeletionsAndSkipsDisabledItems() throws Exception {
        CanvasForm form = new CanvasForm("t");
        Label a = label("a", "Do a"), b = label("b", "Do b");
        RadioButton off = new RadioButton("off", FONT);
        off.setEnabled(false);
        form.append(a);
        form.append(off);
        form.append(new Spacer(4));
        form.append(b);
        // From the first item, Down skips the disabled radio button and the spacer and lands on b;
        // deleting the unfocused item above it must not move focus.
        form.down();
        assertSame(b, form.getFocusedItem());
        form.delete(off);
        assertSame(b, form.getFocusedItem());
        // Up brings focus back to a, so the next deletion removes the focused first item.
        form.up();
        form.delete(a); // the focused first item hands focus and its actions on
        assertSame(b, form.getFocusedItem());
        assertTrue(actions(form, false).contains("Do b"));
        assertFalse(actions(form, false).contains("Do a"));
    }

    @Test
    public void formScrolledDownShowsItsTopOnceTheRestFits() throws Exception {
        CanvasForm form = new CanvasForm("t");
        Spacer[] spacers = new Spacer[4];
        for (int i = 0; i < spacers.length; i++) {
            // Four spacers, each a third of the client height, overflow the view, so scrollDown
            // moves the offset; after two are deleted the remaining two thirds fit, and the offset
            // must fall back to 0.
            form.append(spacers[i] = new Spacer(form.getClientHeight() / 3));
        }
        form.scrollDown();
        form.delete(spacers[0]);
        form.delete(spacers[1]);
        assertEquals(0, field(CanvasForm.class, "offset").get(form));
    }

    @Test
    public void labelIsLaidOutAgainForANewImage() {
        CanvasForm form = new CanvasForm("t");
        StringBuffer text = new StringBuffer("x");
        // Grows the text to just under three quarters of the client width, so it takes one line
        // alone; the test then expects two lines once an image half the client width is set.
        while (FONT.stringWidth(text + " x") < form.getClientWidth() * 3 / 4) {
            text.append(" x");
        }
        Label label = new Label(text.toString(), FONT);
        form.append(label);
        assertEquals(FONT.getHeight(), label.getHeight());
        label.setImage(Image.createImage(form.getClientWidth() / 2, 4));
        assertEquals(2 * FONT.getHeight(), label.getHeight());
    }

    @Test
    public void listShowsNoMoreRowsThanItsViewportAndKeepsItFull() {
        // The test expects three rows: with one item the bottom index is 0, and with six it stops
        // at 2. Deleting an item leaves 2 because rows below still fill the view. After adding
        // back to six items, end() reaches index 5, and shrinking to two rows must keep 4 and 5 on
        // show.
        List list = new List(100, 3, Font.SIZE_SMALL, 0);
        list.insertItem(new ListItem("0"), 0);
        assertEquals(0, list.getBottomIndex());
        for (int i = 1; i < 6; i++) {
            list.addItem(new ListItem(String.valueOf(i)));
        }
        assertEquals(2, list.getBottomIndex());
        list.deleteItem(1);
        assertEquals(2, list.getBottomIndex());
        list.addItem(new ListItem("6"));
        list.end();
        list.setViewportSize(2);
        assertEquals(1, list.getBottomIndex() - list.getTopIndex());
        assertEquals(5, list.getBottomIndex());
    }

    @Test
    public void buttonFiresOncePerPress() throws Exception {
        CanvasForm form = new CanvasForm("t");
        Button button = new Button("Go");
        form.append(button);
        AtomicInteger fired = new AtomicInteger();
        button.setDefaultAction(new Action("Go", Action.ITEM, 1, 0));
        button.setItemActionListener((action, item) -> fired.incrementAndGet());
        Painter.getPainter().showPaintable(form);
        Emulator.press(FIRE);
        Emulator.waitFor("the action", () -> fired.get() > 0);
        // Waits further so that a second firing from the same press would be counted.
        Thread.sleep(300);
        assertEquals(1, fired.get());
    }

    @Test
    public void lighterColorKeepsEachChannelInPlace() {
        // Each of red, green and blue rises by 0x10 in its own byte (0x10 to 0x20, 0x20 to 0x30,
        // 0x30 to 0x40) while the alpha byte 0x80 is kept.
        assertEquals(0x80203040, Util.transformColorLight(0x80102030, 0x10));
    }
}
