package ru.raldaro.jclazz.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.raldaro.jclazz.gui.Emulator.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import ui.CanvasList;
import ui.CheckBox;
import ui.Label;
import ui.Paintable;
import ui.Painter;
import ui.TextField;
import ui.TextViewer;
import ui.filebrowser.FileBrowser;
import unnamed.ClassFiles;
import unnamed.DecompilerSettings;

/**
 * Each job of Main, driven through its own key and action handling in MicroEmulator.
 */
public class MainTest {

    /**
     * Hello has a constructor and four methods, so method mode has several methods to page
     * through. nop's empty body serves the word-wrap test.
     */
    private static final String HELLO = "package demo;\npublic class Hello {\n"
            + "    private int count;\n    public Hello(int count) { this.count = count; }\n"
            + "    public int twice() { return count * 2; }\n"
            + "    public String greet(String name) { return \"Hello, \" + name; }\n"
            + "    void nop() { }\n"
            + "    public static void main(String[] args) { new Hello(3).twice(); }\n}\n";

    @BeforeClass
    public static void files() throws Exception {
        start();
        File compiled = ClassFiles.compile("Hello.java", HELLO);
        byte[] hello = Files.readAllBytes(new File(compiled, "demo/Hello.class").toPath());
        new File(root, "work").mkdirs();
        // The same class bytes go to work/ and to batch/sub/. The batch run therefore has to
        // descend one folder and write the result under the class's package demo/. bad.class holds
        // plain text and triggers the load error.
        Files.write(new File(root, "work/Hello.class").toPath(), hello);
        Files.write(new File(root, "work/bad.class").toPath(), "not a class".getBytes());
        new File(root, "batch/sub").mkdirs();
        Files.write(new File(root, "batch/sub/Hello.class").toPath(), hello);
    }

    @Before
    @After
    public void toMenu() throws Exception {
        // start() starts a new Main only if the current MIDlet has no context. The Exit test
        // restores the contexts, so the same Main is normally reused.
        start();
        DecompilerSettings.methodMode = false;
        DecompilerSettings.printLineNumbers = false;
        DecompilerSettings.bytecodeHiddenByKey = false;
        DecompilerSettings.methodIndex = DecompilerSettings.methodCount = 0;
        // " " with index and count 0 is the state that closing a method-mode viewer leaves, as the
        // method-mode test asserts.
        DecompilerSettings.methodName = " ";
        ((FileBrowser) field(Main.class, "openDialog").get(main)).setCurrentDirectory(null);
        Painter.getPainter().showPaintable((Paintable) field(Main.class, "menu").get(main));
    }

    private static void menu(int entry) {
        ((CanvasList) screen()).setCursorAt(entry);
        press(FIRE);
    }

    /** Opens the named entries one after another in the browser that is shown. */
    private static void browse(String... names) throws Exception {
        for (String name : names) {
            // The browser lists folders on its own thread, so select first waits for the name to
            // appear under the cursor. Otherwise FIRE could open whatever the cursor held before
            // the listing arrived.
            select((FileBrowser) screen(), name);
            press(FIRE);
        }
    }

    /** Puts the cursor on name once the browser's listing thread has placed its own. */
    private static void select(FileBrowser browser, String name) throws Exception {
        // The cursor is set, then checked again 100 ms later. If the listing thread moved it in
        // between, waitFor repeats the attempt, up to its 200 tries. The synchronized blocks keep
        // these calls from interleaving with other code that locks the browser.
        waitFor(name, () -> {
            synchronized (browser) {
                browser.setCursorAt(browser.indexOf(name));
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            synchronized (browser) {
                int at = browser.indexOf(name);
                return at >= 0 && browser.getSelectedIndex() == at;
            }
        });
    }

    /** Whether the browser lists name, read while no listing thread is changing the list. */
    private static boolean lists(FileBrowser browser, String name) {
        synchronized (browser) {
            return browser.indexOf(name) >= 0;
        }
    }

    /** Opens a class file of /c/work/ from the browser that is shown; Main notes it last. */
    private static DecompileForm open(String... path) throws Exception {
        DecompileForm viewer = main.sourceCodeViewer;
        // Clearing the name first stops the wait from passing on a name left by an earlier open.
        // The expected path is always under /c/work/, so only files there can be opened this way.
        viewer.classFileName = null;
        browse(path);
        String file = "/c/work/" + path[path.length - 1];
        waitFor(file, () -> file.equals(viewer.classFileName));
        assertEquals(viewer, screen());
        return viewer;
    }

    private static boolean has(Paintable screen, boolean left, String... labels) {
        try {
            return actions(screen, left).containsAll(Arrays.asList(labels));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Saves and waits for the "File ... written!" message, then dismisses it. */
    private static String save(DecompileForm viewer, int index) throws Exception {
        choose(LEFT_SOFT, index);
        waitFor("the message", () -> {
            try {
                // The message lines are private and stay null until a message is shown.
                Vector<?> lines = (Vector<?>) field(DecompileForm.class, "linesOfMessageText").get(viewer);
                return lines != null && lines.toString().indexOf("written!") >= 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // FIRE dismisses the message. Both save paths write work/Hello.java beside the class,
        // which is read back as UTF-8 for comparison.
        press(FIRE);
        return new String(Files.readAllBytes(new File(root, "work/Hello.java").toPath()), StandardCharsets.UTF_8);
    }

    private static void createFolder(FileBrowser browser, String name) throws Exception {
        // Entry 1 of the browser's right menu creates a folder and asks its name in a system
        // TextBox.
        choose(RIGHT_SOFT, 1);
        waitFor("the folder name box", () -> Display.getDisplay(main).getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Display.getDisplay(main).getCurrent();
        box.setString(name);
        // press() sends keys only to Painter, not to the TextBox, so the browser's private ok
        // command is passed to commandAction directly.
        browser.commandAction((Command) field(FileBrowser.class, "ok").get(browser), box);
        // The wait also covers the keyboard lock, which Painter holds while a screen is being
        // shown, so that the next presses reach the browser.
        waitFor(name, () -> lists(browser, name + "/") && !keyboardLocked());
    }

    private static boolean keyboardLocked() {
        try {
            return field(Painter.class, "keyboardLock").getBoolean(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void menuEntriesOpenTheirScreensAndExitEnds() throws Exception {
        CanvasList menu = (CanvasList) screen();
        menu(0);
        assertTrue(screen() instanceof FileBrowser);
        choose(RIGHT_SOFT, 0); // Cancel
        menu(1);
        assertTrue(screen() instanceof FileBrowser);
        assertTrue(DecompilerSettings.methodMode);
        choose(RIGHT_SOFT, 0);
        menu(2);
        assertTrue(screen() instanceof TaskList);
        assertFalse(DecompilerSettings.methodMode);
        // UP from the menu's first entry reaches its last, Back, and LEFT_SOFT fires it.
        press(RIGHT_SOFT, UP, LEFT_SOFT); // Back, the last entry of the menu
        // Set to true so the next check shows that opening the settings turns method mode off.
        DecompilerSettings.methodMode = true;
        menu(3);
        assertTrue(screen() instanceof SettingsForm);
        assertFalse(DecompilerSettings.methodMode);
        press(RIGHT_SOFT);
        assertEquals(menu, screen());

        // Exit is seen by the emulator; the MIDlet is kept for the other tests
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // Ending the MIDlet would remove its context, and Emulator.start would then start a new
        // Main. The map is copied so it can be restored afterwards.
        Map<Object, Object> contexts = (Map<Object, Object>) field(MIDletBridge.class, "midletContexts").get(null);
        Map<Object, Object> kept = new HashMap<Object, Object>(contexts);
        List<String> calls = new ArrayList<String>();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
                    // The proxy records and swallows every destroy call and notification, and
                    // passes all other calls to the real emulator.
                    if (m.getName().endsWith("Destroyed") || m.getName().startsWith("destroy")) {
                        calls.add(m.getName());
                        return null;
                    }
                    return m.invoke(emulator, a);
                }));
        try {
            menu(4);
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
            contexts.putAll(kept);
        }
        assertTrue(calls.toString(), calls.contains("notifyDestroyed"));
    }

    /** A key released while a screen is being shown (keys locked) stops repeating. */
    @Test
    public void aKeyReleasedWhileKeysAreLockedDoesNotRepeat() throws Exception {
        CanvasList menu = (CanvasList) screen();
        menu.setCursorAt(0);
        Emulator.onEventThread(main, () -> {
            // The lock is set between press and release. One second later the cursor has moved
            // exactly one step, from 0 to 1, which shows the repeat stopped.
            Painter.getPainter().keyPressed(DOWN);
            Painter.setKeyboardLock(true);
            Painter.getPainter().keyReleased(DOWN);
            Painter.setKeyboardLock(false);
        });
        Thread.sleep(1000);
        assertEquals(1, menu.getSelectedIndex());
    }

    /** A key held while it opens a system screen does not repeat: its release goes elsewhere. */
    @Test
    public void aKeyThatOpensASystemScreenDoesNotRepeat() throws Exception {
        menu(0);
        FileBrowser browser = (FileBrowser) screen();
        press(RIGHT_SOFT, DOWN);
        // RIGHT_SOFT opened the menu and DOWN moved to its second entry. This press has no
        // release, because the TextBox takes the key, yet no repeater may be left running.
        Emulator.onEventThread(main, () -> Painter.getPainter().keyPressed(LEFT_SOFT)); // New folder
        waitFor("the folder name box", () -> Display.getDisplay(main).getCurrent() instanceof TextBox);
        assertEquals(null, field(Painter.class, "keyPressRepeater").get(Painter.getPainter()));
        // The box is closed through the browser's own command so the next toMenu finds a Painter
        // screen showing.
        browser.commandAction((Command) field(FileBrowser.class, "closeFolderNameDialog").get(browser), null);
    }

    @Test
    public void browserOpensAndLeavesFoldersAndCreatesOne() throws Exception {
        menu(0);
        browse("c/", "work/");
        FileBrowser browser = (FileBrowser) screen();
        waitFor("the listing", () -> lists(browser, "bad.class"));
        // The two files of work/ are listed first and in this order.
        assertEquals(Arrays.asList("Hello.class", "bad.class"),
                Arrays.asList(browser.getString(0), browser.getString(1)));
        // LEFT goes up to the parent folder, so made is created in the root.
        press(LEFT);
        waitFor("the parent", () -> lists(browser, "work/"));
        createFolder(browser, "made");
        assertTrue(new File(root, "made").isDirectory());
        assertEquals(browser, screen());
    }

    @Test
    public void decompileClassShowsSavesAndCloses() throws Exception {
        menu(0);
        DecompileForm viewer = open("c/", "work/", "Hello.class");
        // The title is the class name in dotted form, including its package.
        assertEquals("demo.Hello", title(viewer));
        assertTrue(viewer.getText(), viewer.getText().indexOf("class Hello") >= 0);
        // Entry 0 of the left menu saves, and the written file must equal the shown text exactly.
        assertEquals(viewer.getText(), save(viewer, 0));

        boolean fullScreen = viewer.isFullScreen();
        // '*' toggles full screen. Pressing it again before Close restores the setting for the
        // later tests.
        press('*');
        assertEquals(!fullScreen, viewer.isFullScreen());
        press('*', RIGHT_SOFT); // Close
        assertTrue(screen() instanceof FileBrowser);
        // Closing the viewer drops its text.
        assertEquals(null, viewer.getText());

        // The browser is still in /c/work/, so only the file name is needed.
        viewer = open("bad.class");
        assertTrue(viewer.getText(), viewer.getText().startsWith("Error while loading class file: "));
        viewer.setText(null);
        press('6');
        // A key press on a viewer with no text leaves the top line at 0.
        assertEquals(0, field(TextViewer.class, "topLineIndex").get(viewer));
    }

    /** The declaration splits keep the caller's text before them and drop the types they move. */
    @Test
    public void declarationSplitsKeepTheirPrefixes() throws Exception {
        DecompileForm form = main.sourceCodeViewer;
        // With a prefix "P;" and a line that has no declaration, the prefix is kept in front of
        // the unchanged line.
        form.recordVariableTypes("x = 1;", "var", "", 0, "P;");
        assertEquals("P;x = 1;", field(DecompileForm.class, "untypedBodyText").get(form));
        // Here the type int is dropped from the declaration line, as the asserted text shows.
        form.recordVariableTypes("  int var_1 = 2;", "var", "", 0, "");
        assertEquals("    var_1 = 2;", field(DecompileForm.class, "untypedBodyText").get(form));
        form.hoistVariableDeclarations("  int var_1 = 3;", "var", 0, "D;", "");
        assertTrue(((String) field(DecompileForm.class, "declaredBodyText").get(form)).startsWith("D;"));
    }

    @Test
    public void methodModePagesThroughEveryMethodAndTogglesBytecode() throws Exception {
        menu(1);
        DecompileForm viewer = open("c/", "work/", "Hello.class");
        // '8' moves to the next method and '2' to the previous one. The loops below show that the
        // index wraps around at both ends.
        int count = DecompilerSettings.methodCount;
        assertTrue(count > 1);
        assertEquals("demo.Hello", title(viewer));
        List<String> names = new ArrayList<String>();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            assertEquals(i, DecompilerSettings.methodIndex);
            assertEquals(count, DecompilerSettings.methodCount);
            names.add(DecompilerSettings.methodName);
            texts.add(viewer.getText());
            press('8');
        }
        // Every method page must show a different name and a different text.
        assertEquals(names.toString(), count, new HashSet<String>(names).size());
        assertEquals(count, new HashSet<String>(texts).size());
        // After count presses of '8' the index is back at 0. The count+1 presses of '2' then cross
        // from 0 to the last method and come back around past the first.
        for (int i = 0; i < count + 1; i++) { // past the last, back to and past the first
            int at = DecompilerSettings.methodIndex;
            assertTrue(at >= 0 && at < count);
            assertEquals(names.get(at), DecompilerSettings.methodName);
            assertEquals(texts.get(at), viewer.getText());
            press('2');
        }

        String plain = viewer.getText();
        // Show Bytecode is entry 0. It turns printLineNumbers on and changes the menu to Not
        // Bytecode, which the wait watches for.
        choose(LEFT_SOFT, 0); // Show Bytecode
        waitFor("the bytecode", () -> has(viewer, true, "Not Bytecode", "Save"));
        assertTrue(DecompilerSettings.printLineNumbers);
        String bytecode = viewer.getText();
        assertNotEquals(plain, bytecode);
        // '9' hides the bytecode, restores the plain text and marks that the key hid it.
        press('9');
        assertEquals(Arrays.asList("Show Bytecode", "Save"), actions(viewer, true));
        assertEquals(plain, viewer.getText());
        assertTrue(DecompilerSettings.bytecodeHiddenByKey);
        choose(LEFT_SOFT, 0);
        waitFor("the bytecode", () -> has(viewer, true, "Not Bytecode", "Save"));
        // Not Bytecode turns both flags off.
        choose(LEFT_SOFT, 0); // Not Bytecode
        waitFor("the method", () -> has(viewer, true, "Show Bytecode", "Save"));
        assertFalse(DecompilerSettings.printLineNumbers || DecompilerSettings.bytecodeHiddenByKey);

        // In method mode Save is entry 1, after the bytecode toggle. The file receives the current
        // method's plain text.
        assertEquals(plain, save(viewer, 1));
        press(RIGHT_SOFT); // Close
        assertTrue(screen() instanceof FileBrowser);
        assertEquals(" ", DecompilerSettings.methodName);
        assertEquals(0, DecompilerSettings.methodIndex + DecompilerSettings.methodCount);
    }

    /** With word wrap, a method short enough for one screen line still breaks at its new lines. */
    @Test
    public void methodModeShowsAShortMethodOnItsOwnLines() throws Exception {
        // The finally block restores the newline policy and the viewer's wrap from
        // DisplaySettings, so later tests see the usual layout.
        DecompilerSettings.newlinePolicy = 1;
        main.sourceCodeViewer.setWordWrap(true);
        try {
            menu(1);
            DecompileForm viewer = open("c/", "work/", "Hello.class");
            while (!"nop".equals(DecompilerSettings.methodName)) {
                press('8');
            }
            Vector<?> lines = (Vector<?>) field(TextViewer.class, "textLines").get(viewer);
            assertEquals(Arrays.asList("void nop()", "{", "}"), lines.subList(0, 3));
        } finally {
            DecompilerSettings.newlinePolicy = 0;
            main.sourceCodeViewer.setWordWrap(DisplaySettings.wordWrap);
        }
    }

    @Test
    public void settingsSaveReachTheViewerAndCancelRestores() throws Exception {
        boolean wordWrap = DisplaySettings.wordWrap;
        int background = DisplaySettings.backgroundColor;
        menu(3);
        press(RIGHT_SOFT); // Cancel: the controls show the settings
        menu(3);
        SettingsForm form = (SettingsForm) screen();
        // The loop presses DOWN until the focused item is the Word wrap check box, giving up after
        // 60 presses.
        for (int i = 0; i < 60 && !(form.getFocusedItem() instanceof CheckBox
                && "Word wrap".equals(((Label) form.getFocusedItem()).getText())); i++) {
            press(DOWN);
        }
        CheckBox box = (CheckBox) form.getFocusedItem();
        press(FIRE);
        // '7' takes the colour one step less blue. The assertions show this lowers the stored
        // value by exactly 1.
        press(DOWN, FIRE, '7', LEFT_SOFT); // background colour: one step less blue, OK
        press(LEFT_SOFT); // Save
        assertEquals(!wordWrap, DisplaySettings.wordWrap);
        assertEquals(background - 1, DisplaySettings.backgroundColor);
        assertEquals(!wordWrap, main.sourceCodeViewer.isWordWrap());
        assertEquals(background - 1, main.sourceCodeViewer.getBackgroundColor());

        menu(3);
        // The form opens again with the word-wrap box focused, one item above the colour, so UP
        // and FIRE flip it back to the original value.
        press(UP, FIRE); // word wrap again
        assertEquals(wordWrap, box.isSelected());
        press(RIGHT_SOFT); // Cancel
        // Cancel puts the box back to the saved value and leaves DisplaySettings as saved.
        assertEquals(!wordWrap, box.isSelected());
        assertEquals(!wordWrap, DisplaySettings.wordWrap);
    }

    @Test
    public void aFieldEditedInTheTextBoxTakesItsText() throws Exception {
        menu(3);
        SettingsForm form = (SettingsForm) screen();
        for (int i = 0; i < 60 && !(form.getFocusedItem() instanceof TextField); i++) {
            // Up to 30 UP presses reach the top of the form. DOWN presses then look for the first
            // text field.
            press(i < 30 ? UP : DOWN); // to the top, then down to a field
        }
        TextField text = (TextField) form.getFocusedItem();
        // FIRE starts editing and RIGHT_SOFT picks T9, which opens a system TextBox.
        press(FIRE, RIGHT_SOFT); // edit, then T9
        waitFor("the text box", () -> Display.getDisplay(main).getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Display.getDisplay(main).getCurrent();
        box.setString("3");
        Command ok = (Command) field(TextField.class, "ok").get(text);
        // The command is run on the event thread, like the key presses.
        Emulator.onEventThread(main, () -> text.commandAction(ok, box));
        assertEquals("3", text.getText());
        assertEquals(form, screen());
    }

    @Test
    public void batchProcessingWritesEveryClassUnderItsPackage() throws Exception {
        menu(2);
        TaskList tasks = (TaskList) screen();
        choose(RIGHT_SOFT, 0); // Add new task: asks its input folder
        browse("c/");
        FileBrowser picker = (FileBrowser) screen();
        select(picker, "batch/");
        press(LEFT_SOFT); // Select folder
        assertEquals(tasks, screen());
        // Choosing only an input folder gives an output folder with the same name plus " src".
        assertEquals(Arrays.asList("/c/batch/", "/c/batch src/"), Arrays.asList(tasks.getProcessingFolders()[0]));

        // Entry 3 adds a task, and LEFT leaves the browser without choosing, so
        // getProcessingFolders still reports one task.
        choose(RIGHT_SOFT, 3); // Add new task, its input left unset
        press(LEFT);
        assertEquals(1, tasks.getProcessingFolders().length);
        choose(RIGHT_SOFT, 2); // Delete
        // After Delete the list holds one task.
        assertEquals(1, tasks.size());

        // Entry 1 changes the output folder through the same picker, which opens on /c/.
        choose(RIGHT_SOFT, 1); // Change output: the browser opens on /c/
        waitFor("the folders", () -> lists(picker, "batch/"));
        createFolder(picker, "out");
        select(picker, "out/");
        press(LEFT_SOFT);
        assertEquals("/c/out/", tasks.getProcessingFolders()[0][1]);

        // Process shows the console. The run goes on after the press, and Close appears on the
        // right soft key when it ends.
        press(LEFT_SOFT); // Process
        BatchProcessingConsole console = (BatchProcessingConsole) screen();
        waitFor("the end of the run", () -> has(console, false, "Close"));
        List<String> log = new ArrayList<String>();
        for (int i = 0; i < console.size(); i++) {
            log.add(((Label) console.getItem(i)).getText());
        }
        assertEquals(Arrays.asList("Processing /c/batch/", "Processing file sub/Hello.class", "Processed!", "Done"),
                log.subList(0, 4));
        // The class's package demo becomes a folder under the chosen output folder.
        assertTrue(new File(root, "out/demo/Hello.java").length() > 0);
        press(RIGHT_SOFT);
        assertTrue(screen() instanceof CanvasList);
    }

    @Test
    public void batchStopEndsTheRun() throws Exception {
        // 200 copies of one task give the run enough work that stopping right after start ends it
        // early.
        String[][] tasks = new String[200][];
        Arrays.fill(tasks, new String[] {"/c/batch/", "/c/stopped/"});
        BatchProcessingConsole console = new BatchProcessingConsole(tasks, main);
        field(Main.class, "console").set(main, console);
        console.start();
        console.stop();
        waitFor("the end of the run", () -> has(console, false, "Close"));
        // "Stopped" is the second-to-last label. Fewer than 200 items shows the remaining tasks
        // were not run.
        assertEquals("Stopped", ((Label) console.getItem(console.size() - 2)).getText());
        assertTrue(console.size() < 200);
    }
}
