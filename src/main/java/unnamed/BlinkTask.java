/*
 * Timer task that flips a TextEditor's cursor visibility through its static accessors and asks the
 * editor's owner to repaint.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Toggles editor cursor periodically.
 */
final class BlinkTask extends TimerTask {
    private final TextEditor editor;
    BlinkTask(final TextEditor te) {
        editor = te;
    }
    public final void run() {
        TextEditor.setCursorVisible(editor, !TextEditor.isCursorVisible(editor));
        editor.owner.repaint();
    }
}
