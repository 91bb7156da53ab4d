package unnamed;

import java.util.TimerTask;

/**
 * Timer task used by MainCanvas for auto-repeat on long key press.
 */
final class KeyRepeatTask extends TimerTask {

    private final MainCanvas canvas;

    /** @see MainCanvas#keyPressed(int) */
    KeyRepeatTask(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Sends a repeat event (action 1) for the last pressed key to the current panel.
     */
    public final void run() {
        // Runs on the timer thread and reads the panel at run time, so after a panel switch the
        // repeat goes to the new panel.
        MainCanvas.getPanel(canvas).handleKey(MainCanvas.getLastKey(canvas), 1);
    }
}
