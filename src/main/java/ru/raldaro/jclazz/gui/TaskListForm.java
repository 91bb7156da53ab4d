/*
 * Lists conversion tasks as PathItem rows and lets the user pick each row's input and output
 * folder with one shared FileBrowser limited to directories. A row's command sets pickingInput and
 * shows the browser. When the browser reports back, onPathSelected writes the folder into the
 * currently selected row as input or output, according to that flag, and shows this list again.
 * getTaskPaths returns only the rows that have both paths.
 */
package ru.raldaro.jclazz.gui;

import unnamed.ListBox;
import unnamed.Widget;
import unnamed.ItemListener;
import unnamed.MainCanvas;
import unnamed.FileBrowser;
import unnamed.PathListener;
import unnamed.ItemList;
import unnamed.SoftButton;

public final class TaskListForm extends ListBox
                         implements ItemListener, PathListener {

    /**
     * One browser is reused for every row and for both input and output.
     */
    private FileBrowser folderPicker;
    /**
     * Set by onItemEvent and read by onPathSelected, so it must not change while the browser is
     * open.
     */
    private boolean pickingInput;

    public TaskListForm() {
        super("Tasks");
        folderPicker = new FileBrowser(null, FileBrowser.DIRS_ONLY);
        folderPicker.setPathListener(this);
    }

    /**
     * Adds an empty task at the bottom and opens the folder picker for its input. The new item is
     * attached and added, then moved down one step at a time until the selection index reaches the
     * last row.
     */
    public final void addTask() {
        PathItem item = new PathItem();
        // The row's commands reach onItemEvent. The simulated input command then opens the browser
        // with a null start path, because parentDirectory passes the new row's null input through.
        item.setListener(this);
        addItem(item);

        // move new item to the bottom
        while (getSelectedIndex() < size() - 1) {
            moveSelectionDown();
        }

        // simulate the command that edits the item's input
        onItemEvent(PathItem.changeInputCommand, item);
    }

    /**
     * Returns {input, output} pairs in list order and skips rows missing either path. For example,
     * three rows where one has no output give a 2x2 array.
     */
    public final String[][] getTaskPaths() {
        ItemList paths = new ItemList();

        for (int index = 0; index < size(); ++index) {
            // The cast relies on every item in this list being a PathItem.
            PathItem item = (PathItem) getItem(index);

            String inputPath = item.getInputPath();
            String outputPath = item.getOutputPath();

            if (inputPath == null || outputPath == null) {
                continue;
            }

            paths.add(new String[] { inputPath, outputPath });
        }

        String[][] pathArray =
            new String[paths.count()][2];

        paths.copyTo(pathArray);
        return pathArray;
    }

    public final void onItemEvent(SoftButton command, Widget item) {
        // Delete is handled before the cast because it needs only the widget.
        if (command == PathItem.deleteCommand) {
            removeItem(item);
            return;
        }

        PathItem pathItem = (PathItem) item;

        if (command == PathItem.changeInputCommand) {
            pickingInput = true;

            // The browser opens in the folder above the current one. For example, "/root/classes/"
            // opens at "/root/".
            String parentDir =
                parentDirectory(pathItem.getInputPath());
            folderPicker.setPath(parentDir);
            folderPicker.setTitle("Select input folder");
            MainCanvas
                .getInstance().setPanel(folderPicker);
        }
        else if (command == PathItem.changeOutputCommand) {
            pickingInput = false;

            String parentDir =
                parentDirectory(pathItem.getOutputPath());
            folderPicker.setPath(parentDir);
            folderPicker.setTitle("Select output folder");
            MainCanvas
                .getInstance().setPanel(folderPicker);
        }
    }

    /**
     * A null folder means nothing was chosen, and the list is simply shown again. The folder goes
     * to the selected row, so the selection must still be the row whose command opened the
     * browser.
     */
    public final void onPathSelected(String folder) {
        if (folder != null) {
            if (pickingInput) {
                ((PathItem) getSelectedItem()).setInputPath(folder);
            }
            else {
                ((PathItem) getSelectedItem()).setOutputPath(folder);
            }
        }

        MainCanvas
            .getInstance().setPanel(TaskListForm.this);
    }

    /**
     * Returns path up to and including its second-to-last slash, so "/a/b/c/" gives "/a/b/".
     * Search starts at length-2 to skip a trailing slash, and null, "" or a path with no earlier
     * slash are returned unchanged.
     */
    static String parentDirectory(String path) {
        if (path != null) {
            int index = path.lastIndexOf('/', path.length() - 2);
            if (index >= 0) {
                path = path.substring(0, index + 1);
            }
        }

        return path;
    }
}
