package ru.raldaro.jclazz.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import ru.raldaro.jclazz.core.io.JME_FileAccessor;
import unnamed.BasePanel;
import unnamed.ClassFileReader;
import unnamed.DecompilerSettings;
import unnamed.EntryList;
import unnamed.FileBrowser;
import unnamed.Form;
import unnamed.ListBox;
import unnamed.ListItem;
import unnamed.MainCanvas;
import unnamed.ScrollableList;
import unnamed.SoftButton;
import unnamed.StreamOpener;
import unnamed.TextEditor;
import unnamed.TextItem;
import unnamed.TextViewer;
import unnamed.Widget;

/**
 * Runs MainVi in MicroEmulator (headless, user.home in a temp folder) and drives it through
 * MainCanvas's key handling, one test per job of the main menu.
 */
public class MainViTest {

    /**
     * Key codes handed straight to MainCanvas.keyPressed and keyReleased; the names give each
     * code's role in these tests.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Static so the static helpers can reach it; start reassigns it for every test.
     */
    static MainVi main;
    /**
     * Static and built only once, so files a test makes, such as the new folder, stay for the
     * later tests of the run.
     */
    static File root;

    // the settings a test may change, put back after it
    final boolean deobfuscate = DecompilerSettings.deobfuscate, wrap = DisplaySettings.wordWrap;
    final byte hexPolicy = DecompilerSettings.hexPolicy;
    final long threshold = DecompilerSettings.positiveHexThreshold;
    final int textColor = DisplaySettings.textColor;

    /** Starts MainVi afresh for each test. */
    @Before
    public void start() throws Exception {
        // Only the first start builds the tree and sets user.home, so every later launch sees the
        // same c/ root.
        if (root == null) {
            File home = Files.createTempDirectory("front002").toFile();
            // The emulator's file root c/ lies under home/.microemulator/filesystem, which is why
            // listings show c/ and task paths begin with /c/.
            root = new File(home, ".microemulator/filesystem/c");
            // in/: a class, a broken one, an inner class, a text file; out/: empty
            new File(root, "in/sub").mkdirs();
            new File(root, "out").mkdirs();
            // The same compiled DisplaySettings class serves as the good file and, under an
            // inner-class name in sub/, as a file the batch run must not process.
            Files.copy(classBytes(), new File(root, "in/DisplaySettings.class").toPath());
            Files.copy(classBytes(), new File(root, "in/sub/Outer$Inner.class").toPath());
            // Plain text bytes, so loading it fails and brings up the error screen and the log's
            // error line.
            Files.write(new File(root, "in/Broken.class").toPath(), "not a class".getBytes());
            // Not a .class file, so the chooser must leave it out of the in/ listing.
            Files.write(new File(root, "in/notes.txt").toPath(), "text".getBytes());
            System.setProperty("user.home", home.getPath());
            System.setProperty("java.awt.headless", "true");
        }
        // a new MIDlet gets a new canvas bound to its own display
        field(MainCanvas.class, "instance").set(null, null);
        // Passes MicroEmulator's file system implementation, which the browser needs in order to
        // list the c/ root.
        Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", MainVi.class.getName()});
        // The launched MIDlet is read back from MIDletBridge; the exit test compares the bridge's
        // MIDlet against it.
        main = (MainVi) MIDletBridge.getCurrentMIDlet();
        // Set in every start because the batch test swaps in a gated opener.
        ClassFileReader.setStreamOpener(new JME_FileAccessor());
    }

    @After
    public void restoreSettings() {
        DecompilerSettings.deobfuscate = deobfuscate;
        DecompilerSettings.hexPolicy = hexPolicy;
        DecompilerSettings.positiveHexThreshold = threshold;
        DisplaySettings.wordWrap = wrap;
        DisplaySettings.textColor = textColor;
    }

    // ---- jobs

    @Test
    public void mainMenuEntriesOpenTheirScreensAndExitEndsTheMidlet() throws Exception {
        // The main menu is the first panel; its four entries are opened below by index 0 to 3.
        Form menu = (Form) panel();
        assertEquals(4, list(menu).size());
        menu(0);
        assertTrue(panel() instanceof FileBrowser);
        // The roots load asynchronously, so the test waits before pressing Left.
        waitFor("roots", () -> list((Form) panel()).contains("c/"));
        press(LEFT); // up from the roots closes the chooser
        assertSame(menu, panel());
        menu(1);
        assertTrue(panel() instanceof TaskListForm);
        // Both the task list and the options form are left through a right soft entry, which must
        // return the very same menu object.
        choose(RIGHT_SOFT, "Tr\u01a1\u0309 la\u0323i");
        assertSame(menu, panel());
        menu(2);
        assertTrue(panel() instanceof OptionsForm);
        choose(RIGHT_SOFT, "Hu\u0309y bo\u0309");
        assertSame(menu, panel());
        menu(3);
        // The last entry ends the MIDlet, so the bridge no longer reports this instance.
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
    }

    /** A key released while a panel is being swapped (keys ignored) stops repeating. */
    @Test
    public void aKeyReleasedWhilePanelsSwitchDoesNotRepeat() throws Exception {
        Form menu = (Form) panel();
        // DOWN moves the selection from 0 to 1; a repeat that kept firing would move it further.
        menu.setSelectedIndex(0);
        Emulator.onEventThread(main, () -> {
            MainCanvas.getInstance().keyPressed(DOWN);
            MainCanvas.setSwitching(true);
            MainCanvas.getInstance().keyReleased(DOWN);
            MainCanvas.setSwitching(false);
        });
        // 600 ms gives a repeat timer time to fire; the selection must still be 1.
        Thread.sleep(600);
        assertEquals(1, menu.getSelectedIndex());
    }

    @Test
    public void fileChooserListsFoldersAndClassFilesAndMakesFolders() throws Exception {
        menu(0);
        FileBrowser chooser = (FileBrowser) panel();
        open("c/");
        open("in/");
        waitFor("in/", () -> list(chooser).contains("DisplaySettings.class"));
        // Folders come first and only folders and .class files are listed, so notes.txt is absent.
        assertEquals(Arrays.asList("sub/", "Broken.class", "DisplaySettings.class"), list(chooser));
        press(LEFT);
        waitFor("c/", () -> list(chooser).contains("out/"));
        // Going up leaves the selection on the folder just left.
        assertEquals("in/", chooser.getSelectedText());

        // Position of the make-folder entry in the right soft menu, used as the number of DOWN
        // presses.
        int make = labels(RIGHT_SOFT).indexOf("T\u1ea1o th\u01b0 m\u1ee5c ...");
        press(RIGHT_SOFT);
        for (int i = 0; i < make; i++) {
            press(DOWN);
        }
        // held: its release goes to the name box, so it must not repeat
        Emulator.onEventThread(main, () -> MainCanvas.getInstance().keyPressed(LEFT_SOFT));
        waitFor("name box", () -> Display.getDisplay(main).getCurrent() instanceof TextBox);
        // repeatTimer must still be null after the held press.
        assertEquals(null, field(MainCanvas.class, "repeatTimer").get(MainCanvas.getInstance()));
        TextBox name = (TextBox) Display.getDisplay(main).getCurrent();
        // Each of the nine characters \ / : * ? " < > | becomes an underscore, giving
        // new_________dir.
        name.setString("new\\/:*?\"<>|dir");
        // Fires the box's OK command directly, as the emulator's text box would on OK.
        chooser.commandAction((Command) field(FileBrowser.class, "okCommand").get(chooser), name);
        waitFor("new folder", () -> list(chooser).contains("new_________dir/"));
        assertTrue(new File(root, "new_________dir").isDirectory());
        assertSame(chooser, panel());
        // Waits until MainCanvas takes keys again, since presses made while switching are dropped.
        waitFor("keys", () -> !(Boolean) field(MainCanvas.class, "switching").get(null));
        // in the empty new folder Down selects nothing, so fire does nothing and Left goes up
        open("new_________dir/");
        waitFor("empty folder", () -> list(chooser).isEmpty());
        press(DOWN, FIRE, LEFT);
        waitFor("c/", () -> list(chooser).contains("out/"));
        press(LEFT);
        waitFor("roots", () -> list(chooser).contains("c/"));
        choose(RIGHT_SOFT, "Hu\u0309y bo\u0309");
        // Exact class check: leaving the chooser lands on the plain menu Form, not a FileBrowser.
        assertSame(Form.class, panel().getClass());
    }

    @Test
    public void classFileIsShownSavedDumpedAndClosed() throws Exception {
        menu(0);
        FileBrowser chooser = (FileBrowser) panel();
        open("c/");
        open("in/");
        open("DisplaySettings.class");
        // Waits for the save entry as well, which the broken file below never gets.
        waitFor("class canvas", () -> panel() instanceof ClassCanvas
                && labels(LEFT_SOFT).contains("L\u01b0u"));
        ClassCanvas canvas = (ClassCanvas) panel();
        // The title is the class's dotted name, read from BasePanel by reflection.
        assertEquals("ru.raldaro.jclazz.gui.DisplaySettings", field(BasePanel.class, "title").get(canvas));
        assertTrue(canvas.getText(), canvas.getText().contains("DisplaySettings"));

        choose(LEFT_SOFT, "L\u01b0u");
        File java = new File(root, "in/DisplaySettings.java");
        // message strips spaces, so the expected text has none.
        waitFor("message", () -> message(canvas).equals("File/c/in/DisplaySettings.javawritten!"));
        // The written file holds exactly the text on screen, read back as UTF-8.
        assertEquals(canvas.getText(), new String(Files.readAllBytes(java.toPath()), StandardCharsets.UTF_8));
        press(DOWN); // a key dismisses the message and does not scroll
        assertFalse((Boolean) field(ClassCanvas.class, "messageVisible").get(canvas));
        assertEquals(0, field(TextViewer.class, "firstLine").get(canvas));

        choose(LEFT_SOFT, "T\u1ea1o jinfo");
        waitFor("jinfo", () -> message(canvas).endsWith(".jinfowritten!"));
        String jinfo = new String(Files.readAllBytes(new File(root, "in/DisplaySettings.jinfo").toPath()), StandardCharsets.UTF_8);
        // The jinfo dump names the class in slash form.
        assertTrue(jinfo, jinfo.contains("ru/raldaro/jclazz/gui/DisplaySettings"));
        press(DOWN);

        // Star toggles compact mode on, then off; with the message gone, DOWN now scrolls
        // firstLine to 1.
        press(Canvas.KEY_STAR);
        assertTrue(canvas.isCompact());
        press(Canvas.KEY_STAR);
        assertFalse(canvas.isCompact());
        press(DOWN);
        assertEquals(1, field(TextViewer.class, "firstLine").get(canvas));

        choose(RIGHT_SOFT, "\u0110\u00f3ng");
        assertSame(chooser, panel());
        // Closing returns to the same chooser, still listing in/.
        waitFor("in/", () -> list(chooser).contains("Broken.class"));
        // The canvas instance is reused for this file, so the old canvas reference shows the
        // error.
        open("Broken.class");
        // the title is set before the text
        waitFor("error", () -> "Error".equals(field(BasePanel.class, "title").get(canvas))
                && canvas.getText().startsWith("Error while loading class file: "));
        assertEquals(Collections.emptyList(), labels(LEFT_SOFT)); // nothing to save
    }

    @Test
    public void settingsAreEditedSavedCancelledAndLoadedAtNextStart() throws Exception {
        menu(2);
        OptionsForm form = (OptionsForm) panel();
        // Kept to check, after a cancelled edit, that the form still shows the saved state.
        Widget box = control("deobfuscateCheckBox");
        focus(box);
        press(FIRE);

        // the two hex policies enable their own controls only
        focus(control("allIntegersChoice"));
        press(FIRE);
        assertFalse(control("intCheckBox").isSelectable());
        assertTrue(control("largerThanCheckBox").isSelectable());
        assertTrue(control("positiveHexThresholdField").isSelectable());
        focus(control("typeChoice"));
        press(FIRE);
        assertTrue(control("longCheckBox").isSelectable());
        assertFalse(control("negativeHexThresholdField").isSelectable());
        focus(control("allIntegersChoice"));
        // Back to the all-integers policy, whose bit 16 is checked after saving.
        press(FIRE);

        TextEditor threshold = (TextEditor) control("positiveHexThresholdField");
        threshold.setText("25");
        focus(threshold);
        // FIRE starts editing, 7 is appended to 25, FIRE ends editing: 257.
        press(FIRE, Canvas.KEY_NUM7, FIRE);
        assertEquals("257", threshold.getText());

        ColorItem color = (ColorItem) control("textColorChoice");
        color.setColor(0x000000);
        focus(color);
        press(FIRE);
        assertTrue(panel() instanceof ColorPicker);
        press(Canvas.KEY_NUM1, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM7);
        press(LEFT_SOFT); // OK
        assertSame(form, panel());
        assertEquals(0xFF0101, color.getColor()); // 0 - 1 wraps to 255
        // Reopens the picker, changes a value with 3, then cancels, so the colour must stay
        // 0xFF0101.
        press(FIRE, Canvas.KEY_NUM3, RIGHT_SOFT); // Cancel
        assertEquals(0xFF0101, color.getColor());
        focus(control("wordWrapCheckBox"));
        press(FIRE);

        // Saving updates the statics at once and pushes the colour and wrap onto the shared class
        // canvas.
        choose(LEFT_SOFT, "L\u01b0u");
        assertEquals(!deobfuscate, DecompilerSettings.deobfuscate);
        assertEquals(16, DecompilerSettings.hexPolicy & 16);
        assertEquals(257, DecompilerSettings.positiveHexThreshold);
        assertEquals(0xFF0101, DisplaySettings.textColor);
        assertEquals(!wrap, DisplaySettings.wordWrap);
        ClassCanvas canvas = MainVi.getClassCanvas(main);
        assertEquals(0xFF0101, field(TextViewer.class, "textColor").get(canvas));
        assertEquals(!wrap, field(TextViewer.class, "wrap").get(canvas));

        // The reopened form is the same object, since focus finds the old box in it; the toggle is
        // then cancelled.
        menu(2);
        focus(box);
        press(FIRE);
        choose(RIGHT_SOFT, "Hu\u0309y bo\u0309");
        // Cancel puts the checkbox back to the saved value.
        assertEquals(!deobfuscate, ((unnamed.CheckItem) box).isChecked());

        // The statics are reset, so a new OptionsForm must load the saved values from storage over
        // them.
        DecompilerSettings.deobfuscate = deobfuscate;
        DecompilerSettings.positiveHexThreshold = 255;
        DisplaySettings.textColor = 0;
        new OptionsForm();
        assertEquals(!deobfuscate, DecompilerSettings.deobfuscate);
        assertEquals(257, DecompilerSettings.positiveHexThreshold);
        assertEquals(0xFF0101, DisplaySettings.textColor);
    }

    @Test
    public void batchTasksAreEditedRunStoppedAndClosed() throws Exception {
        menu(1);
        TaskListForm tasks = (TaskListForm) panel();
        choose(RIGHT_SOFT, "Th\u00eam c\u00f4ng vi\u1ec7c m\u1edbi");
        pick("c/", "in/");
        PathItem task = (PathItem) tasks.getItem(0);
        assertEquals("/c/in/", task.getInputPath());
        assertEquals("/c/in src/", task.getOutputPath()); // output defaults to input + " src"

        // a second task whose pick is cancelled has no paths and is not run
        choose(RIGHT_SOFT, "Th\u00eam c\u00f4ng vi\u1ec7c m\u1edbi");
        choose(RIGHT_SOFT, "Hu\u0309y bo\u0309");
        assertSame(tasks, panel());
        // Two rows are in the list, but getTaskPaths holds only the first task's paths.
        assertEquals(1, tasks.getTaskPaths().length);
        // The second task has no path, so its picker starts at the roots.
        choose(RIGHT_SOFT, "Change input"); // from the roots
        pick("c/", "in/");
        choose(RIGHT_SOFT, "Change output"); // from the output's parent /c/
        pick("out/");
        // the picker's cursor, past the end of the shorter roots listing, stays on its last entry
        choose(RIGHT_SOFT, "Th\u00eam c\u00f4ng vi\u1ec7c m\u1edbi");
        waitFor("cursor", () -> "c/".equals(selected((Form) panel())));
        choose(RIGHT_SOFT, "Hu\u0309y bo\u0309");
        choose(RIGHT_SOFT, "Delete");
        choose(RIGHT_SOFT, "Change input");
        pick("in/", "sub/");
        PathItem second = (PathItem) tasks.getSelectedItem();
        assertEquals("/c/in/sub/", second.getInputPath());
        assertEquals("/c/out/", second.getOutputPath());
        choose(RIGHT_SOFT, "Delete");
        // Only the first task remains for the two runs below.
        assertEquals(1, tasks.size());

        // Dừng while the run is held opening its first class file
        CountDownLatch gate = new CountDownLatch(1);
        JME_FileAccessor files = new JME_FileAccessor();
        // Every open waits on the latch, so the run is still inside its first file when the right
        // soft key is pressed.
        ClassFileReader.setStreamOpener(new StreamOpener() {
            public DataInputStream open(String path) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
                return files.open(path);
            }

            public void release() {
                files.release();
            }
        });
        press(LEFT_SOFT);
        ListBox console = (ListBox) panel();
        press(RIGHT_SOFT);
        // Released only after the stop key, so the run sees the stop while held.
        gate.countDown();
        waitFor("stopped run", () -> labels(RIGHT_SOFT).contains("\u0110\u00f3ng"));
        assertTrue(log(console).contains("Stopped"));
        choose(RIGHT_SOFT, "\u0110\u00f3ng");
        // The plain opener goes back so the second run is not held.
        ClassFileReader.setStreamOpener(files);
        menu(1);

        press(LEFT_SOFT);
        ListBox run = (ListBox) panel();
        assertTrue(run instanceof DecompileConsole);
        waitFor("run", () -> labels(RIGHT_SOFT).contains("\u0110\u00f3ng"));
        List<String> log = log(run);
        // The first log line names the input folder; the last one, checked below, gives the time.
        assertEquals("Processing /c/in/", log.get(0));
        assertTrue(log.toString(), log.containsAll(Arrays.asList("Processing file Broken.class",
                "Error while loading", "Processing file DisplaySettings.class", "Processed!", "Done")));
        // No log line mentions the inner class file in sub/.
        assertFalse(log.toString(), log.toString().contains("Outer$Inner"));
        assertTrue(log.get(log.size() - 1).startsWith("(time: "));
        // The error line's item carries its own colour, read from TextItem.
        assertEquals(0xbb0000, field(TextItem.class, "color").get(run.getItem(log.indexOf("Error while loading"))));
        // Output goes under in src/, in folders made from the class's package.
        File out = new File(root, "in src/ru/raldaro/jclazz/gui/DisplaySettings.java");
        assertTrue(out.isFile());
        choose(RIGHT_SOFT, "\u0110\u00f3ng");
        assertSame(Form.class, panel().getClass());
    }

    // ---- rules

    @Test
    public void thresholdsAcceptDecimalAndHexLiterals() {
        // Hex may be marked by 0x or $, with the sign before the prefix.
        assertEquals(-31, OptionsForm.parseLongLiteral("-0x1F"));
        assertEquals(255, OptionsForm.parseLongLiteral("$ff"));
        assertEquals(255, OptionsForm.parseLongLiteral("ff")); // not decimal: read as hex
        assertEquals(12, OptionsForm.parseLongLiteral("12"));
        try {
            // g is not a hex digit, so parsing throws NumberFormatException.
            OptionsForm.parseLongLiteral("0xfg");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void folderPickerStartsAtTheParentFolder() {
        // A trailing slash is ignored when finding the parent, so /c/in src/ and /c/in both give
        // /c/.
        assertEquals("/c/", TaskListForm.parentDirectory("/c/in src/"));
        assertEquals("/c/", TaskListForm.parentDirectory("/c/in"));
        // A top-level c/ has no parent and comes back as it is; null stays null.
        assertEquals("c/", TaskListForm.parentDirectory("c/"));
        assertEquals(null, TaskListForm.parentDirectory(null));
    }

    // ---- widgets

    /** Lists of two rows (the default): the window keeps to the rows and the items. */
    @Test
    public void aListWindowKeepsToItsRowsAndItsItems() throws Exception {
        // One item fills only row 0: 0..0; with three items the window is 0..1.
        ScrollableList list = rows(0);
        list.insert(new ListItem("a"), 0);
        assertEquals("0..0", window(list));
        list.insert(new ListItem("b"), 0);
        list.insert(new ListItem("c"), 0);
        assertEquals("0..1", window(list));
        // Three appended items likewise show rows 0 and 1.
        assertEquals("0..1", window(rows(3)));

        list = rows(5); // a removal at the top keeps both rows
        list.setSelected(0);
        list.remove(0);
        assertEquals("0..1", window(list));

        list = rows(5); // shrinking ends on the last row, or on the selection
        list.setSelected(0);
        list.setVisibleCount(4);
        list.setVisibleCount(2);
        assertEquals("0..1", window(list));
        list.setVisibleCount(4);
        list.setSelected(3);
        list.setVisibleCount(2);
        // With the selection at 3, shrinking to two rows ends the window on it: 2..3.
        assertEquals("2..3", window(list));
    }

    /** The removed selection's buttons go; the item in its place takes both, if it can. */
    @Test
    public void removingTheSelectedItemRebindsTheButtons() throws Exception {
        ListBox box = new ListBox("box");
        TextItem a = item("a", true), b = item("b", true);
        box.addItem(a);
        box.addItem(b);
        // Removing the selected a moves the selection to b, whose left button replaces a's.
        box.removeItem(a);
        assertSame(b, box.getSelectedItem());
        assertEquals(Arrays.asList("b"), labels(box, LEFT_SOFT));

        box = new ListBox("box");
        box.addItem(item("header", false));
        box.addItem(a);
        box.removeItem(a); // nothing selectable above it
        assertEquals(null, box.getSelectedItem());
        assertEquals(Collections.emptyList(), labels(box, LEFT_SOFT));
    }

    /** New text, or leaving the editor, ends a pending letter whose timer is then stopped. */
    @Test
    public void newTextOrLeavingTheEditorEndsAPendingLetter() throws Exception {
        TextEditor editor = new TextEditor();
        new ListBox("box").addItem(editor);
        // FIRE starts editing, star switches to letters, 2 starts a pending A.
        editor.handleKey(FIRE, 0);
        editor.handleKey(Canvas.KEY_STAR, 0); // letters
        editor.handleKey(Canvas.KEY_NUM2, 0);
        editor.setText(""); // as OK in the native text box does
        editor.handleKey(Canvas.KEY_NUM2, 0);
        // The second 2 starts a new A instead of changing the pending one.
        assertEquals("A", editor.getText());
        editor.setEnabled(false);
        editor.setEnabled(true);
        editor.handleKey(FIRE, 0);
        editor.handleKey(Canvas.KEY_NUM2, 0);
        // Disabling ended the letter, so the next 2 appends another A.
        assertEquals("AA", editor.getText());
    }

    // ---- helpers

    static InputStream classBytes() {
        // Compiled bytes of DisplaySettings from the test class path, copied into the emulator's
        // folders.
        return MainViTest.class.getResourceAsStream("/ru/raldaro/jclazz/gui/DisplaySettings.class");
    }

    static BasePanel panel() throws Exception {
        // The panel MainCanvas currently shows, read from its private field.
        return (BasePanel) field(MainCanvas.class, "currentPanel").get(MainCanvas.getInstance());
    }

    static void press(int... keys) {
        // Each key is pressed and released at once, all inside one Emulator.onEventThread call.
        Emulator.onEventThread(main, () -> {
            for (int key : keys) {
                MainCanvas.getInstance().keyPressed(key);
                MainCanvas.getInstance().keyReleased(key);
            }
        });
    }

    static void menu(int index) throws Exception {
        ((Form) panel()).setSelectedIndex(index);
        press(FIRE);
    }

    static List<String> labels(int softKey) throws Exception {
        return labels(panel(), softKey);
    }

    static List<String> labels(BasePanel panel, int softKey) throws Exception {
        // Any key other than LEFT_SOFT reads the right soft key's entries.
        EntryList items = (EntryList) field(BasePanel.class, softKey == LEFT_SOFT ? "leftItems" : "rightItems").get(panel);
        List<String> labels = new ArrayList<String>();
        for (SoftButton button : items.toArray()) {
            labels.add(button.getName());
        }
        return labels;
    }

    /** Fires a soft key's entry: directly when it is the only one, else through its menu. */
    static void choose(int softKey, String label) throws Exception {
        List<String> labels = labels(softKey);
        int index = labels.indexOf(label);
        // Checked before pressing, so a missing label fails with the labels present.
        assertTrue(label + " in " + labels, index >= 0);
        press(softKey);
        // Several entries open a menu: DOWN moves to the entry and LEFT_SOFT picks it.
        if (labels.size() > 1) {
            for (int i = 0; i < index; i++) {
                press(DOWN);
            }
            press(LEFT_SOFT);
        }
    }

    /** The form's entries, read while no browser thread is loading a listing. */
    static List<String> list(Form form) throws Exception {
        ScrollableList entries = (ScrollableList) field(Form.class, "choiceList").get(form);
        List<String> texts = new ArrayList<String>();
        synchronized (FileBrowser.class) {
            for (int i = 0; i < entries.size(); i++) {
                texts.add(entries.get(i).getText());
            }
        }
        return texts;
    }

    /** Waits for the entry in the shown file browser, moves to it and fires it. */
    static void open(String entry) throws Exception {
        Form browser = (Form) panel();
        waitFor(entry, () -> list(browser).contains(entry));
        // At most 50 DOWN presses; if the entry is never reached, FIRE still fires the current
        // selection.
        for (int i = 0; i < 50 && !entry.equals(selected(browser)); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** In the folder picker: opens the folders and chooses the last one. */
    static void pick(String... folders) throws Exception {
        FileBrowser picker = (FileBrowser) panel();
        for (int i = 0; i < folders.length - 1; i++) {
            open(folders[i]);
        }
        String last = folders[folders.length - 1];
        waitFor(last, () -> list(picker).contains(last));
        for (int i = 0; i < 50 && !last.equals(selected(picker)); i++) {
            press(DOWN);
        }
        // The left soft entry chooses the selected folder and must return to the task list.
        choose(LEFT_SOFT, "Ch\u1ecdn th\u01b0 m\u1ee5c");
        assertTrue(panel() instanceof TaskListForm);
    }

    static Widget control(String name) throws Exception {
        return (Widget) field(OptionsForm.class, name).get(panel());
    }

    /** Moves the settings form's selection onto the control with the keys. */
    static void focus(Widget control) throws Exception {
        ListBox form = (ListBox) panel();
        int target = 0;
        // Linear search for the control's row in the form.
        while (form.getItem(target) != control) {
            target++;
        }
        // At most 100 presses toward the row; assertSame then fails if the row was never reached.
        for (int i = 0; i < 100 && form.getSelectedIndex() != target; i++) {
            press(form.getSelectedIndex() < target ? DOWN : UP);
        }
        assertSame(control, form.getSelectedItem());
    }

    static List<String> log(ListBox console) {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < console.size(); i++) {
            lines.add(((TextItem) console.getItem(i)).getText());
        }
        return lines;
    }

    /** The shown message box's lines, joined without the spaces they were wrapped at. */
    static String message(ClassCanvas canvas) throws Exception {
        Object lines = field(ClassCanvas.class, "messageLines").get(canvas);
        // A null messageLines means no message shown, giving an empty string.
        return lines == null ? "" : String.join("", (java.util.Vector<String>) lines).replace(" ", "");
    }

    /** A text item; a selectable one has a left soft button named as its text. */
    static TextItem item(String text, boolean selectable) {
        TextItem item = new TextItem(text, Font.getDefaultFont());
        if (selectable) {
            item.addHandler(new SoftButton(text, 3, 0, 0));
        }
        return item;
    }

    static ScrollableList rows(int items) {
        ScrollableList list = new ScrollableList(100, Font.SIZE_SMALL, 0);
        for (int i = 0; i < items; i++) {
            list.append(new ListItem("item " + i));
        }
        return list;
    }

    /** The list's window: its top and bottom index. */
    static String window(ScrollableList list) throws Exception {
        // bottomIndex is private, so it is read by reflection.
        return list.getTopIndex() + ".." + field(ScrollableList.class, "bottomIndex").get(list);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the helpers read and write private fields.
        field.setAccessible(true);
        return field;
    }

    /** The selected entry, read while no browser thread is loading a listing. */
    static String selected(Form form) {
        synchronized (FileBrowser.class) {
            return form.getSelectedText();
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 200 tries 50 ms apart give about ten seconds; a condition that throws ends the wait at
        // once.
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
