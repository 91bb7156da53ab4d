package ru.raldaro.jclazz.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Action;
import ui.CanvasForm;
import ui.CanvasItem;
import ui.ItemActionListener;
import ui.Painter;
import ui.Theme;
import ui.filebrowser.FileBrowser;
import ui.filebrowser.FileBrowserListener;

/**
 * Main's batch task list: one TaskItem per task, the input and output folders of each chosen with
 * one shared folder browser, as TaskListForm does on the other toolkit.
 */
public class TaskList extends CanvasForm implements ItemActionListener, FileBrowserListener {

    private FileBrowser folderPicker;
    /**
     * Records which path the pending browser result belongs to.
     */
    private boolean pickingInput;

    public TaskList() {
        super("Tasks");
        folderPicker = new FileBrowser(null, FileBrowser.MODE_DIRECTORY_SELECTION);
        folderPicker.setFileBrowserListener(this);
    }

    /**
     * Adds an empty task at the bottom, focuses it and opens the browser for its input.
     */
    public void addTask() {
        TaskItem item = new TaskItem();
        item.setItemActionListener(this);
        append(item);

        // fileSelected writes into the focused item, so the new task must be focused before the
        // browser opens.
        while (getFocusedItemIndex() < size() - 1) {
            down();
        }

        actionPerformed(TaskItem.changeInput, item);
    }

    /**
     * Returns {input, output} pairs in list order, skipping tasks where either path is unset.
     */
    public String[][] getProcessingFolders() {
        Vector paths = new Vector();
        for (int i = 0; i < size(); i++) {
            // The cast requires that this form holds only TaskItems. With no complete task, a
            // zero-length array is returned.
            TaskItem item = (TaskItem) getItem(i);
            if (item.inputPath != null && item.outputPath != null) {
                paths.addElement(new String[] { item.inputPath, item.outputPath });
            }
        }
        String[][] result = new String[paths.size()][];
        paths.copyInto(result);
        return result;
    }

    public void actionPerformed(Action action, CanvasItem source) {
        TaskItem item = (TaskItem) source;
        // Deleting opens no browser and leaves pickingInput unchanged.
        if (action == TaskItem.delete) {
            delete(item);
            return;
        }
        // This must be set before the browser is shown, because fileSelected reads it to route the
        // result.
        pickingInput = action == TaskItem.changeInput;
        folderPicker.setCurrentDirectory(TaskListForm.parentDirectory(pickingInput ? item.inputPath : item.outputPath));
        folderPicker.setTitle(pickingInput ? "Select input folder" : "Select output folder");
        Painter.getPainter().showPaintable(folderPicker);
    }

    /**
     * A null folder means the choice was cancelled. The folder goes to the focused task, which is
     * the one whose action opened the browser.
     */
    public void fileSelected(String folder, FileBrowser fileBrowser) {
        if (folder != null) {
            TaskItem item = (TaskItem) getFocusedItem();
            if (pickingInput) {
                item.setInputPath(folder);
            } else {
                item.setOutputPath(folder);
            }
        }
        Painter.getPainter().showPaintable(this);
    }

    /**
     * One task: its input folder, an arrow and its output folder, each centred and shortened from
     * the left to fit.
     */
    static final class TaskItem extends CanvasItem {
        static final Action changeInput = new Action("Change input", Action.ITEM, Action.RIGHT, 0);
        static final Action changeOutput = new Action("Change output", Action.ITEM, Action.RIGHT, 1);
        static final Action delete = new Action("Delete", Action.ITEM, Action.RIGHT, 2);

        private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        private static Image arrowImage;
        private static int arrowWidth;

        static {
            try {
                arrowImage = Image.createImage("/arrow.png");
                arrowWidth = arrowImage.getWidth();
            } catch (IOException e) {
                // no arrow
            }
        }

        String inputPath;
        String outputPath;
        private String shownInputPath = "<Not specified>";
        private String shownOutputPath = "<Not specified>";

        TaskItem() {
            addAction(changeInput);
            addAction(changeOutput);
            addAction(delete);
        }

        /**
         * The first input also sets the output: " src" before the final '/', so "/a/b/" gives
         * "/a/b src/".
         */
        void setInputPath(String path) {
            inputPath = path;
            shownInputPath = shortenPath(path);
            // The output is derived only while it is unset, so a later input change keeps a chosen
            // output. The path must be non-empty; the suffix goes before its last character
            // whether or not that character is '/'.
            if (outputPath == null) {
                setOutputPath(new StringBuffer(path).insert(path.length() - 1, " src").toString());
            }
        }

        void setOutputPath(String path) {
            outputPath = path;
            shownOutputPath = shortenPath(path);
        }

        /**
         * Keeps the longest tail of whole folder names that fits after an ellipsis.
         */
        private String shortenPath(String path) {
            int ellipsisWidth = font.charWidth('\u2026');
            // Starting at the last character stops a trailing '/' from counting as a boundary.
            int pathEnd = path.length() - 1;
            int slashIndex;
            while ((slashIndex = path.lastIndexOf('/', pathEnd - 1)) >= 0) {
                // If "/c/" fits but "/b/c/" does not, "/a/b/c/" becomes "…/c/". A whole path that
                // fits is returned unchanged, and with no owner the width is -1, so every path is
                // cut at the first check.
                if (font.substringWidth(path, slashIndex, path.length() - slashIndex) + ellipsisWidth > getWidth()) {
                    return new StringBuffer().append('\u2026').append(path.substring(pathEnd)).toString();
                }
                pathEnd = slashIndex;
            }
            return path;
        }

        public int getHeight() {
            // the arrow is taken as square
            return (font.getHeight() << 1) + arrowWidth;
        }

        public int getWidth() {
            return owner == null ? -1 : owner.getClientWidth();
        }

        public boolean isFocusable() {
            return true;
        }

        public void paint(Graphics g, int x, int y) {
            g.setColor(owner.getFocusedItem() == this ? Theme.selectedText : Theme.text);
            g.setFont(font);
            // x becomes the centre, and the output line still leaves the arrow's space even when
            // no image loaded.
            x += getWidth() / 2;
            g.drawString(shownInputPath, x, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
            if (arrowImage != null) {
                g.drawImage(arrowImage, x, y, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawString(shownOutputPath, x, y + arrowWidth, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
