package ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Gets a key event continuous repeated calls when a key is kept pressed.
// This works similar to system behavior.

public final class Painter extends Canvas {
    /**
     * Key states passed to callKeyStateChanged: one PRESSED, any number of REPEATED while held,
     * then RELEASED.
     */
    public static final int STATE_PRESSED = 0;
    public static final int STATE_REPEATED = 1;
    public static final int STATE_RELEASED = 2;

    // Key repeat timing values
    private static final int START_REPEAT_DELAY = 700;
    /**
     * Milliseconds between repeats once repeating starts; the first repeat waits
     * START_REPEAT_DELAY, so a key held one second gives one press and about four repeats.
     */
    private static final int REPEAT_DELAY = 80;

    // Currently shown Paintable
    private Paintable currentPaintable;

    public static Display display;

    static Painter instance;

    private Timer keyPressRepeater;

    private int repeatedKeyCode;

    /**
     * Static, so the lock applies to every key event whichever Painter field is read;
     * showDisplayable sets it and only showPaintable or setKeyboardLock clears it.
     */
    private static boolean keyboardLock;

    // The constructor is private -> only way to instance is getPainter,
    private Painter() {
        // Make the Painter fullscreen
        setFullScreenMode(true);
    }

    /**
     * <p>Returns the Painter, creating it and making it current on the first call.</p>
     * @param midlet the calling midlet
     * @return the Painter object
     */
    public static Painter getPainter(MIDlet midlet) {
        // Only the first call binds the Display to a midlet and makes the Painter current; later
        // calls ignore the argument.
        if (instance == null) {
            instance = new Painter();

            display = Display.getDisplay(midlet);
            display.setCurrent(instance);
        }
        return instance;
    }

    /**
     * Gets the current Painter object.
     * @return the painter object, if given existing, else IllegalStateException
     */
    public static Painter getPainter() {
        // Only valid after getPainter(MIDlet) has run, since display is set there too.
        if (instance == null) {
            throw new IllegalStateException();
        }
        return instance;
    }

    /**
     * Sets a Paintable that will be shown on this Painter.
     * @param newPaintable the Paintable to be shown
     */
    public void showPaintable(Paintable newPaintable) {
        // Lock keyboard
        keyboardLock = true;

        // Re-showing the same Paintable keeps it and its key repeater; a different one hides the
        // old first so its repeat timer stops.
        if (newPaintable != currentPaintable) {
            hideCurrentPaintable();
            currentPaintable = newPaintable;
        }

        // currentPaintable must not be null here; showing null throws after the old Paintable was
        // already hidden.
        currentPaintable.visible = true;

        if (display.getCurrent() != instance) {
            display.setCurrent(instance);
        }

        repaint();

        // Free keyboard
        keyboardLock = false;
    }

    /**
     * Sets a Displayable as active (system screen).
     * @param displayable the Displayable
     */
    public void showDisplayable(Displayable displayable) {
        if (displayable == null) {
            throw new NullPointerException();
        }

        // Keys stay ignored until a Paintable is shown again, so events reaching this Canvas while
        // a system screen is up are dropped. A held key's release goes to the system screen, so
        // its repeats stop here.
        keyboardLock = true;
        stopRepeating();
        display.setCurrent(displayable);
    }

    /**
     * Gets the current Paintable on this Painter.
     */
    public Paintable getCurrentPaintable() {
        return currentPaintable;
    }

    private void hideCurrentPaintable() {
        if (currentPaintable != null) {
            currentPaintable.visible = false;
            if (keyPressRepeater != null) {
                // The Timer is cancelled but the field is kept, so keyPressed cancels it again
                // harmlessly and replaces it.
                keyPressRepeater.cancel();
            }
        }
    }

    /**
     * <p>Brings current screen to the background,
     * for example when a phone call is made.</p>
     */
    public void minimizeApplication() {
        display.setCurrent(null);
    }

    public void keyPressed(int keyCode) {
        if (keyboardLock) {
            return;
        }

        // Key repeater is activated

        repeatedKeyCode = keyCode;

        // A new press stops repeats of the previous key, so only the latest held key repeats.
        stopRepeating();

        // Throws if no Paintable has been shown yet, since currentPaintable is still null.
        currentPaintable.callKeyStateChanged(keyCode, STATE_PRESSED);

        // A key that opened a system screen left the keys locked; its release goes to that screen,
        // so it does not repeat.
        if (keyboardLock) {
            return;
        }

        // Repeats run on the Timer thread, not the event thread, so callKeyStateChanged can run
        // concurrently with paint and other key events. The timer is scheduled before it is
        // published, so a screen shown meanwhile by another thread cannot cancel it unscheduled.
        Timer repeater = new Timer();
        repeater.scheduleAtFixedRate(new KeyPressTask(this), START_REPEAT_DELAY, REPEAT_DELAY);
        keyPressRepeater = repeater;
    }

    public void keyReleased(int keyCode) {
        // Repeats stop on any key release, even of a key other than repeatedKeyCode, and even
        // while the keyboard is locked, so a key released while a screen is shown stops repeating.
        stopRepeating();

        if (keyboardLock) {
            return;
        }

        currentPaintable.callKeyStateChanged(keyCode, STATE_RELEASED);
    }

    private void stopRepeating() {
        if (keyPressRepeater != null) {
            keyPressRepeater.cancel();
            keyPressRepeater = null;
        }
    }

    public void paint(Graphics g) {
        currentPaintable.callPaint(g);
    }

    /**
     * Locks keyboard. If keyboard lock is on, Painter dismisses all key events.
     * @param keyboardLock true to ignore key events
     */
    public static void setKeyboardLock(boolean keyboardLock) {
        Painter.keyboardLock = keyboardLock;
    }

    private static class KeyPressTask extends TimerTask {
        final Painter painter;

        private KeyPressTask(Painter painter) {
            this.painter = painter;
        }

        public void run() {
            // Reads currentPaintable at run time, so a repeat can reach a Paintable shown after the
            // key was pressed.
            painter.currentPaintable.callKeyStateChanged(painter.repeatedKeyCode, STATE_REPEATED);
        }
    }

    public void showNotify() {
        // Reapplied each time the Canvas is shown so full-screen mode persists after system
        // screens.
        setFullScreenMode(true);
    }
}
