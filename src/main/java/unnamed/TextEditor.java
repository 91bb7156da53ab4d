/*
 * Single-line multitap text field drawn inside an owner panel. A fire press while inactive takes
 * over the owner's soft buttons and listener, and deselect gives them back. While active,
 * handleKey maps keypad digits to characters through keyChars: it inserts a character, or it
 * cycles the character before the cursor while a multitap is pending. textBuffer holds the edited
 * text and text is its String copy, refreshed by updateText before widths are measured or painted.
 * A single blinkTimer is replaced by every startBlink and startMultitapTimeout, so either a 500 ms
 * BlinkTask or a one-shot 1 second MultitapResetTask is scheduled, and the T9 button hands editing
 * to a native TextBox.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ui.Theme;

/**
 * Multitap text field component.
 */
public final class TextEditor extends Widget implements SelectionListener, CommandListener {
    
    /**
     * Soft buttons shown in place of the panel's own while the editor is active; visit handles
     * both.
     */
    private final SoftButton deleteButton = new SoftButton("Del", 3, 0, 0);
    private final SoftButton t9Button = new SoftButton("T9", 3, 1, 0);
    
    /**
     * Owner's right and left soft buttons captured on activation and re-added by deselect.
     */
    private SoftButton[] panelLeftButtons;
    private SoftButton[] panelRightButtons;
    /**
     * Owner's previous selection listener, restored by deselect.
     */
    private SelectionListener listener;
    private final Font font;
    private final int lineHeight;
    /**
     * Edited text; the text field below must be refreshed with updateText after each change, since
     * painting and width checks read text.
     */
    private StringBuffer textBuffer = new StringBuffer();
    private String text = "";
    /**
     * Native box with room for 4096 characters, reused for every T9 edit.
     */
    private TextBox textBox;
 
    private Command okCommand = new Command("OK", Command.OK, 0);
    private Command cancelCommand = new Command("Hu\u0309y bo\u0309", Command.CANCEL, 0);

    /**
     * Horizontal pixel shift of the drawn text, never below 0; it grows by a quarter of the
     * visible width when the caret passes the right side.
     */
    private int scrollOffset;
    private int modeLabelWidth;
    /**
     * Insertion index into textBuffer, from 0 to its length; new characters go before it, and
     * multitap cycles the one at cursorPos - 1.
     */
    private int cursorPos;
    private boolean active;
    /**
     * Key of the last press; a press of a different key ends a pending multitap.
     */
    private int lastKey;

    /**
     * Characters for each keypad digit, indexed by keyCode - KEY_NUM0; letter modes cycle through
     * the whole row, and digit mode inserts its last entry, the digit itself.
     */
    private static final char[][] keyChars = {
        { '+', '0' },
        { '.', '/', ':', '-', '_', '?', '!', ',', '1' },
        { 'A', 'B', 'C', '2' },
        { 'D', 'E', 'F', '3' },
        { 'G', 'H', 'I', '4' },
        { 'J', 'K', 'L', '5' },
        { 'M', 'N', 'O', '6' },
        { 'P', 'Q', 'R', 'S', '7' },
        { 'T', 'U', 'V', '8' },
        { 'W', 'X', 'Y', 'Z', '9' }
    };
    
    private int fieldHeight;
    /**
     * True while the character before the cursor can still be cycled by the same key; another key,
     * fire, movement, deletion, setText or the reset task clears it.
     */
    private boolean multitapPending;
    /**
     * Next position in the key's keyChars row to use when cycling; wraps to 0 past the row's end.
     */
    private int multitapIndex;
    private Timer blinkTimer;
    private boolean cursorVisible;
    /**
     * Caret x relative to the text origin after scrolling, recomputed on every active paint.
     */
    private int caretX;
    /**
     * One of MODE_ABC, MODE_abc, MODE_123, also the index into modeLabels.
     */
    private int inputMode;
    
    public TextEditor() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        // create native field
        textBox = new TextBox(null, null, 4096, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        // init other vars
        fieldHeight = lineHeight + 4;
        multitapPending = false;
        blinkTimer = new Timer();
        inputMode = MODE_123;
        // compute max width of mode labels
        modeLabelWidth = font.stringWidth(modeLabels[0]);
        for (int i = 1; i < modeLabels.length; i++) {
            if (font.stringWidth(modeLabels[i]) > modeLabelWidth) {
                modeLabelWidth = font.stringWidth(modeLabels[i]);
            }
        }
        // add padding
        modeLabelWidth += 2;
    }
    
    /* (non-Javadoc)
     * @see Widget#paint(Graphics, int)
     */
    public final void paint(Graphics graphics, int y) {
        
        // Width inside a 1 pixel margin on each side; getWidth returns -1 without an owner, which
        // makes w negative and skips painting.
        final int w = getWidth() - 2;
        if (w < 0) {
            // I'm not shown anyway
            return;
        }
        // store clip
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipW = graphics.getClipWidth();
        final int clipH = graphics.getClipHeight();
        
        // background
        graphics.setColor(Theme.textfieldBackground);
        graphics.fillRect(1, y, w, fieldHeight - 1);

        // border
        graphics.setColor(enabled ? 0 : Theme.disabled);
        graphics.drawRect(1, y, w - 1, fieldHeight - 1);
                
        // Text is confined to the field's inner area, 2 pixels inside the border; the caller's
        // clip saved above is restored at the end.
        graphics.setClip(3, y + 2, w - 4, fieldHeight - 4);
        graphics.setFont(font);
        
        if (active) {
            // Width of the text before the cursor minus the scroll offset; e.g. 30 px of text with
            // offset 10 puts the caret 20 px in.
            caretX = font.substringWidth(text, 0, cursorPos) - scrollOffset;
            if (multitapPending) {
                graphics.setColor(Theme.textfieldActiveSymbolBackground);
                // The pending character is highlighted; multitapPending is set only after
                // inserting at cursorPos and advancing it, so cursorPos - 1 is at least 0.
                int charWidth = font.charWidth(text.charAt(cursorPos - 1));
                graphics.fillRect(caretX - charWidth + 2, y + 2, charWidth + 2, lineHeight);
            }
            int modeWidth = font.stringWidth(modeLabels[inputMode]);
            graphics.setColor(Theme.textfieldHintBackground);
            // The label sits against the right border on a hint background, sized by its own width
            // rather than by modeLabelWidth.
            graphics.fillRect(w + 1 - modeWidth - 1, y + 2, modeWidth + 1, lineHeight);
            graphics.setColor(Theme.textfieldHintText);
            graphics.drawString(modeLabels[inputMode], w + 1 - modeWidth - 1, y + 2, Graphics.LEFT | Graphics.TOP);
            // keep text out of the mode label
            graphics.setClip(3, y + 2, w - 4 - modeWidth - 1, fieldHeight - 4);            
            graphics.setColor(0);
            // Drawn from x = 3 - scrollOffset, so the scrolled-off start lies left of the clip.
            graphics.drawString(text, 3 - scrollOffset, y + 2, Graphics.LEFT | Graphics.TOP);
            if (cursorVisible) {
                graphics.setColor(0);
                // The caret is 3 pixels right of caretX, matching the text origin at x = 3, and
                // spans one line height.
                graphics.drawLine(1 + caretX + 2, y + 2, 1 + caretX + 2, y + 2 + lineHeight - 1);
            }
        } else {
            graphics.setColor(enabled ? 0 : Theme.disabled);
            // Inactive fields show the text from its start, ignoring scrollOffset; anchor 0 is
            // taken as TOP | LEFT by MIDP Graphics.
            graphics.drawString(text, 3, y + 2, 0);
        }
        
        // restore clip
        graphics.setClip(clipX, clipY, clipW, clipH);
        
    }

    // gives the panel its buttons and listener back
    public final void deselect() {
        // Does nothing when already inactive; panelRightButtons and panelLeftButtons are set in
        // the same branch that sets active, so they are present here.
        if (active) {
            // replace buttons
            owner.removeItemFromList(deleteButton);
            owner.removeItemFromList(t9Button);
            // Buttons are re-added in the order they were captured in handleKey: right items,
            // then left items.
            for (int i = 0; i < panelRightButtons.length; ++i) {
                owner.addItemToList(panelRightButtons[i]);
            }
            for (int i = 0; i < panelLeftButtons.length; ++i) {
                owner.addItemToList(panelLeftButtons[i]);
            }
            // restore input listener
            owner.setListener(listener);
            // can't work if inactive
            active = false;
            // A cancelled Timer cannot schedule again, which is why startBlink creates a new one
            // before rescheduling.
            blinkTimer.cancel();
            cursorVisible = false;
            multitapPending = false;
            multitapIndex = 0;
        }
    }
    
    // type 0: key pressed, type 1: key repeated
    public final boolean handleKey(final int keyCode, final int type) {
        // Returns true when the key is consumed; inactive, only a fire press is consumed.
        if (!active) {
            // when inactive, take focus only if fire was pressed; don't catch any other key
            if (KeyCodes.isFireKey(keyCode) && (type == 0)) {
                // take over buttons
                panelRightButtons = owner.rightItems.toArray();
                panelLeftButtons = owner.leftItems.toArray();
                listener = owner.getListener();
                owner.purgeAll();
                owner.addItemToList(deleteButton);
                owner.addItemToList(t9Button);
                owner.setListener(this);
                active = true;
                owner.repaint();
                cursorVisible = true;
                startBlink();
                return true;
            }
            return false;
        } else {
            // cancel multitap pending if current key is different from last pressed
            if (lastKey != keyCode && type == 0) {
                cancelPending();
            }
            // intercept keypad digits
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                // KEY_NUM0 to KEY_NUM9 are consecutive codes, so the subtraction yields rows 0 to
                // 9.
                final char[] srcChar = keyChars[keyCode - Canvas.KEY_NUM0]; 
                switch (type) {
                case 0:
                    if (multitapPending) {
                        // for letter modes, cycle the char before the cursor
                        if (multitapIndex >= srcChar.length) multitapIndex = 0;
                        // Example in ABC mode, pressing 2 repeatedly: the first press inserts A
                        // and sets index 1, then presses give B, C, '2', and the fifth wraps the
                        // index to 0 for A.
                        switch (inputMode) {
                        case MODE_ABC:
                            textBuffer.setCharAt(cursorPos - 1, srcChar[multitapIndex]);
                            updateText();
                            break;
                        case MODE_abc:
                            textBuffer.setCharAt(cursorPos - 1, Character.toLowerCase(srcChar[multitapIndex]));
                            updateText();
                            break;
                        }
                    } else {
                        // for letter modes, add char and set multitap pending
                        switch (inputMode)
                        {
                        case MODE_ABC:
                            // The first tap inserts the row's first letter at the cursor and marks
                            // it pending for cycling.
                            textBuffer.insert(cursorPos, srcChar[0]);
                            multitapPending = true;
                            break;
                        case MODE_abc:
                            textBuffer.insert(cursorPos, Character.toLowerCase(srcChar[0]));
                            multitapPending = true;
                            break;
                        case MODE_123:
                            // Digit mode inserts the digit directly and leaves nothing pending.
                            textBuffer.insert(cursorPos, srcChar[srcChar.length - 1]);
                            break;
                        }
                        // advance cursor
                        ++cursorPos;
                        updateText();
                        // scroll right if needed
                        int w = font.substringWidth(text, 0, cursorPos);
                        int maxW = getMaxTextWidth();
                        if (maxW >= 0 && w > (maxW + scrollOffset)) {
                            scrollOffset += (maxW/4);
                        }
                    }
                    ++multitapIndex;
                    // In letter modes the caret is hidden while the pending character is
                    // highlighted; the 1 second timeout then replaces blinking until
                    // MultitapResetTask restarts it.
                    cursorVisible = (inputMode == MODE_123);
                    startMultitapTimeout();
                    break;
                case 1:
                    // held key: put the key's last character
                    textBuffer.setCharAt(cursorPos - 1, srcChar[srcChar.length - 1]);
                    updateText();
                    multitapIndex = 0;      
                    break;
                }
            } else if (KeyCodes.isFireKey(keyCode)) {
                if (type == 0) {
                    // got center key (selects multitap text)
                    if (multitapPending) {
                        // invalidate multitap; picks current char
                        cancelPending();
                    } else {
                        // deactivate
                        deselect();
                    }
                }
            } else if (keyCode == KeyCodes.clearKey) {
                // Clear key also deactivates the editor.
                if (type == 0) {
                    deselect();
                }
            } else if (KeyCodes.isLeftKey(keyCode)) {
                // Leaving the pending state first keeps the cycled character; once the caret is
                // within a quarter width of the left edge, the view scrolls back by the width of
                // the character just passed.
                if (type == 0 || type == 1) {
                    // move left
                    if (multitapPending) {
                        cancelPending();
                    }
                    if (cursorPos > 0) {
                        --cursorPos;
                        int w = font.substringWidth(text, 0, cursorPos);
                        int maxW = getMaxTextWidth();
                        if (maxW >= 0 && scrollOffset > 0 && w < (scrollOffset + maxW/4)) {
                            scrollOffset -= font.charWidth(textBuffer.charAt(cursorPos));
                            if (scrollOffset < 0) scrollOffset = 0;
                        }
                    }
                    cursorVisible = true;
                    startBlink();
                }
            } else if (KeyCodes.isRightKey(keyCode)) {
                if (type == 0 || type == 1) {
                    // While pending, right only ends the multitap, since the caret already sits
                    // after that character.
                    if (multitapPending) {
                        cancelPending();
                    } else {
                        // move right
                        if (cursorPos < textBuffer.length()) {
                            ++cursorPos;
                            int w = font.substringWidth(text, 0, cursorPos);
                            int maxW = getMaxTextWidth();
                            // Threshold is three quarters of the visible width past the offset;
                            // e.g. with maxW 100 and offset 0, passing 75 px shifts the view by
                            // 25.
                            if (maxW >= 0 && w > (scrollOffset + maxW - maxW/4)) {
                                scrollOffset += (maxW/4);
                            }
                        }
                    }
                    cursorVisible = true;
                    startBlink();
                }
            } else if (keyCode == KeyCodes.middleSoftKey) {
                // Deletes once per press and again on each repeat while held.
                if (type == 0 || type == 1) {
                    // delete
                    deleteChar();
                }
            } else if (keyCode == Canvas.KEY_STAR) {
                // Star cycles ABC, abc, 123, then back to ABC; entering 123 shows and restarts the
                // blinking caret.
                if (type == 0) {
                    // switch to next mode
                    if (++inputMode > MODE_123) {
                        inputMode = MODE_ABC;
                    } else {
                        if (inputMode == MODE_123) {
                            cursorVisible = true;
                            startBlink();
                        }
                    }
                }
            } else if (keyCode == Canvas.KEY_POUND) {
                if (type == 0) {
                    // insert space
                    textBuffer.insert(cursorPos, ' ');
                    updateText();
                    ++cursorPos;
                    int w = font.substringWidth(text, 0, cursorPos);
                    int maxW = getMaxTextWidth();
                    if (maxW >= 0 && w > (scrollOffset + maxW)) {
                        scrollOffset += (maxW/4);
                    }
                    cursorVisible = true;
                    startMultitapTimeout();
                }
            } else {
                // Unhandled keys return false so the owner can process them.
                return false;
            }
            // repaint field
            owner.repaint();
            // Only presses set lastKey, so repeats never count as a new key.
            if (type == 0) {
                lastKey = keyCode;
            }
        }
        return true;
    }

    private void updateText() {
        text = textBuffer.toString();
    }
    
    /**
     * Accepts the pending character as typed and returns to a shown, blinking caret.
     */
    private void cancelPending() {
        multitapPending = false;
        cursorVisible = true;
        multitapIndex = 0;
        startBlink();
    }
    
    /**
     * The first toggle comes after 500 ms and then every 500 ms.
     */
    private void startBlink() {
        blinkTimer.cancel();
        blinkTimer = new Timer();
        owner.repaint();
        blinkTimer.scheduleAtFixedRate(new BlinkTask(this), 500, 500);
    }
    
    /**
     * Shares blinkTimer with blinking, so the timeout replaces any blink task and a later
     * startBlink replaces the timeout.
     */
    private void startMultitapTimeout() {
        owner.repaint();
        blinkTimer.cancel();
        blinkTimer = new Timer();
        blinkTimer.schedule(new MultitapResetTask(this), 1000);
    }

    /**
     * Removes the character before the cursor, does nothing at position 0, and scrolls back by the
     * deleted character's width when the caret nears the left edge.
     */
    private void deleteChar() {
        if (multitapPending) {
            cancelPending();
        }
        if (textBuffer.length() != 0) {
            if (cursorPos > 0) {
                char deleted = textBuffer.charAt(cursorPos - 1);
                textBuffer.deleteCharAt(cursorPos - 1);
                updateText();
                --cursorPos;
                int w = font.substringWidth(text, 0, cursorPos);
                int maxW = getMaxTextWidth();
                if (scrollOffset > 0 && maxW >= 0 && w < (scrollOffset + maxW/4)) {
                    scrollOffset -= font.charWidth(deleted);
                    if (scrollOffset < 0) scrollOffset = 0;
                }
            }
        }
        cursorVisible = true;
        startBlink();
    }

    public final String getText() {
        return text;
    }
    
    /**
     * The cursor goes to the end and the view scrolls so the end is visible; e.g. 150 px of text
     * in a 100 px area gives offset 50.
     */
    public final void setText(String s) {
        textBuffer.setLength(0);
        textBuffer.append(s);
        updateText();
        scrollOffset = 0;
        cursorPos = textBuffer.length();
        multitapPending = false;
        int w = font.stringWidth(s);
        int maxW = getMaxTextWidth();
        if (maxW >= 0 && w > maxW) {
            scrollOffset = font.stringWidth(s) - maxW;
        }
        cursorVisible = true;
        // only an active editor blinks; deselect stops it
        if (active) {
            startBlink();
        }
    }

    public final void commandAction(final Command c, final Displayable d) {
        
        // Only OK copies the native text in; both commands return to the owner panel.
        if (c == okCommand) {
            setText(textBox.getString());
        }
        // return to main panel; "" because MicroEmulator's TextBox rejects null
        textBox.setString("");
        MainCanvas.instance.setPanel(owner);
    }

    public final void visit(final SoftButton sb) {
        if (sb == deleteButton) {
            deleteChar();
        } else if (sb == t9Button) {
            // edit the text in the native text box
            textBox.setString(text);
            MainCanvas.showScreen(textBox);
        }
    }
    
    /**
     * Disabling also deactivates the editor and gives the panel its buttons back.
     */
    public final void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            deselect();
        }
    }
    
    public final boolean isSelectable() {
        return enabled;
    }
    
    public final int getHeight() {
        return fieldHeight;
    }
    
    /**
     * Returns -1 without an owner; paint and the scroll checks treat a negative width as not laid
     * out.
     */
    public final int getWidth() {
        if (owner == null) return -1;
        return owner.getContentWidth();
    }

    private int getMaxTextWidth() {
        if (owner == null) return -1;
        // Content width minus 2 border pixels, the reserved label width and a 1 pixel gap; e.g.
        // 176 with modeLabelWidth 16 leaves 157.
        return owner.getContentWidth() - 2 - modeLabelWidth - 1;
    }

    /**
     * The order matters: star cycling steps through these values, and they index modeLabels.
     */
    private static final int MODE_ABC = 0;
    private static final int MODE_abc = 1;
    private static final int MODE_123 = 2;

    private static final String modeLabels[] = {
        "AB", "ab", "12"
    };

    // bit of a dirty hack for inner classes
    static boolean setCursorVisible(TextEditor editor, boolean value) {
        // Package-level accessors used by BlinkTask and MultitapResetTask; each returns the value
        // it stores.
        editor.cursorVisible = value;
        return value;
    }

    static boolean isCursorVisible(TextEditor editor) {
        return editor.cursorVisible;
    }

    static boolean clearPending(TextEditor editor) {
        editor.multitapPending = false;
        return false;
    }

    static int resetMultitapIndex(TextEditor editor) {
        editor.multitapIndex = 0;
        return 0;
    }

    static void refreshBlink(TextEditor editor) {
        // MultitapResetTask calls this from the timer thread to resume blinking after a timeout.
        editor.startBlink();
    }
}
