package ru.raldaro.jclazz.gui;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import ru.raldaro.jclazz.core.io.JME_FileAccessor;
import ui.Menu;
import ui.Paintable;
import ui.Painter;
import unnamed.ClassFileReader;

/**
 * Test helper: runs Main once per JVM in MicroEmulator (headless, user.home in a temp
 * folder, memory record stores) and drives it through Painter's key handling.
 */
public final class Emulator {

    /**
     * Negative key codes passed straight to Painter's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    /** The JSR-75 root "c/" of the emulator's file system. */
    public static File root;
    public static Main main;
    private static File home;

    private Emulator() {
    }

    public static synchronized Main start() throws Exception {
        // The temporary home, the file root and the headless flag are set up once per JVM, and
        // later calls reuse them.
        if (home == null) {
            home = Files.createTempDirectory("front001").toFile();
            root = new File(home, ".microemulator/filesystem/c");
            root.mkdirs();
            System.setProperty("java.awt.headless", "true");
        }
        // other tests in this JVM point the file roots elsewhere and install their own opener
        System.setProperty("user.home", home.getPath());
        ClassFileReader.setStreamOpener(new JME_FileAccessor());
        // a MIDlet started by another test ends this one; a new Main gets a new Painter
        if (main == null || MIDletBridge.getMIDletContext(main) == null) {
            // Clears Painter's static instance by reflection, so the new Main builds its own
            // Painter.
            field(Painter.class, "instance").set(null, null);
            Headless.main(new String[] {"--usesystemclassloader", "--impl",
                    "org.microemu.cldc.file.FileSystem", Main.class.getName()});
            main = (Main) MIDletBridge.getCurrentMIDlet();
        }
        return main;
    }

    public static Paintable screen() {
        return Painter.getPainter().getCurrentPaintable();
    }

    public static void press(int... keys) {
        onEventThread(main, () -> {
            for (int key : keys) {
                // Each key is released right after its press, so no key repeat starts.
                Painter.getPainter().keyPressed(key);
                Painter.getPainter().keyReleased(key);
            }
        });
    }

    /**
     * Runs the key presses on the display's event thread, where the emulator delivers keys (a
     * repaint from another thread races with its painting), waits for them and passes on what
     * they throw.
     */
    static void onEventThread(MIDlet midlet, Runnable keys) {
        CountDownLatch done = new CountDownLatch(1);
        // An array, because the lambda cannot assign a local variable.
        Throwable[] thrown = new Throwable[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                keys.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // No timeout: if the event thread stalls, the test waits forever.
            done.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        } else if (thrown[0] != null) {
            // Runnable.run declares no checked exceptions, so anything that is not an Error is
            // treated as a RuntimeException.
            throw (RuntimeException) thrown[0];
        }
    }

    /**
     * Opens the soft key's menu and fires its entry at index; a soft key with one action fires it.
     */
    public static void choose(int softKey, int index) throws Exception {
        // Counted before the press, because pressing the soft key opens the menu and changes the
        // screen.
        boolean single = actions(screen(), softKey == LEFT_SOFT).size() == 1;
        press(softKey);
        if (!single) {
            for (int i = 0; i < index; i++) {
                press(DOWN);
            }
            // The left soft key fires the highlighted menu entry.
            press(LEFT_SOFT);
        }
    }

    /** The labels of a screen's left or right soft-key actions, in menu order. */
    public static List<String> actions(Paintable screen, boolean left) throws Exception {
        Menu menu = (Menu) field(Paintable.class, left ? "leftMenu" : "rightMenu").get(screen);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            labels.add(menu.getAction(i).getLabel());
        }
        return labels;
    }

    public static String title(Paintable screen) throws Exception {
        return (String) field(Paintable.class, "title").get(screen);
    }

    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because the fields read this way are private.
        field.setAccessible(true);
        return field;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // 200 tries 50 ms apart allow about 10 seconds.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
