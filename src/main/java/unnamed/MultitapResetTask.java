/*
 * Timer task that ends a TextEditor's pending multitap character after its timeout: it clears the
 * pending flag and tap index, flips cursor visibility, and restarts the editor's blinking.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Cancels multitap stuff after a timeout.
 */
final class MultitapResetTask extends TimerTask {
    private final TextEditor editor;
    MultitapResetTask(final TextEditor te) {
        editor = te;
    }
    public final void run() {
        TextEditor.clearPending(editor);
        TextEditor.resetMultitapIndex(editor);
        TextEditor.setCursorVisible(editor, !TextEditor.isCursorVisible(editor));
        TextEditor.refreshBlink(editor);
    }
}
