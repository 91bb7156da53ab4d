package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Main canvas — paints the current panel and forwards key input to it.
 */
public final class MainCanvas extends Canvas {

    /** Last key pressed, used for auto-repeat */
    private int lastKeyCode;

    /** Currently active screen */
    private BasePanel currentPanel;

    private static Display display;
    static MainCanvas instance;

    private Timer repeatTimer;

    /** While true, key events are ignored */
    private static boolean switching;

    /** Private — use createInstance() to create the singleton */
    private MainCanvas() {
        setFullScreenMode(true);
    }

    /**
     * The first call also makes the canvas current. Later calls return the same canvas and ignore
     * the midlet.
     */
    public static MainCanvas createInstance(MIDlet midlet) {
        if(instance == null) {
            instance = new MainCanvas();
            display = Display.getDisplay(midlet);
            display.setCurrent(instance);
        }
        return instance;
    }

    public static MainCanvas getInstance() {
        MainCanvas c = instance;
        if(c == null) {
            throw new IllegalStateException();
        }
        return c;
    }

    /**
     * Key events are blocked while the panel is swapped. The old panel's repeat timer is cancelled
     * so repeats do not reach the new panel.
     */
    public final void setPanel(BasePanel screen) {
        switching = true;
        if(screen != currentPanel) {
            if(currentPanel != null) {
                currentPanel.active = false;
                if(repeatTimer != null) {
                    repeatTimer.cancel();
                }
            }
            currentPanel = screen;
        }
        // Setting the flag outside the check also reactivates a panel passed again while another
        // displayable is showing.
        currentPanel.active = true;
        if(display.getCurrent() != instance) {
            display.setCurrent(instance);
        }
        repaint();
        switching = false;
    }

    public static void showScreen(Displayable d) {
        if(d == null) 
            throw new NullPointerException();
        // Switching stays true after leaving the canvas. It is cleared only by setPanel or
        // setSwitching, so key events are dropped until then. A held key's release goes to the
        // screen shown, so its repeats stop here.
        switching = true;
        instance.stopRepeating();
        display.setCurrent(d);
    }

    public final void keyPressed(int key) {
        if(switching) return;
        lastKeyCode = key;
        stopRepeating();
        currentPanel.handleKey(key, 0);
        // a key that showed another screen does not repeat: its release goes to that screen
        if(switching) return;
        // Auto-repeat starts after 300 ms and then fires every 50 ms until release or the next
        // press cancels the timer; it is scheduled before setPanel on another thread can cancel it.
        Timer repeater = new Timer();
        repeater.scheduleAtFixedRate(new KeyRepeatTask(this), 300L, 50L);
        repeatTimer = repeater;
    }

    public final void keyReleased(int key) {
        // a key released while the panel is swapped stops repeating too
        stopRepeating();
        if(switching) return;
        currentPanel.handleKey(key, 2);
    }

    private void stopRepeating() {
        if(repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    public final void paint(Graphics g) {
        currentPanel.paintPanel(g);
    }

    public static void setSwitching(boolean b) {
        switching = b;
    }

    public final void showNotify() {
        setFullScreenMode(true);
    }

    // -----------------------------------------------------------------------
    // Package-private helpers for KeyRepeatTask
    // -----------------------------------------------------------------------
    static int getLastKey(MainCanvas m) {
        return m.lastKeyCode;
    }

    static BasePanel getPanel(MainCanvas m) {
        return m.currentPanel;
    }
}
