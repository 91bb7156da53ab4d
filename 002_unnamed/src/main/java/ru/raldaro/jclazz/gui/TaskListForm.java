package ru.raldaro.jclazz.gui;

import unnamed.FormScreen;
import unnamed.Widget;
import unnamed.CommandHandler;
import unnamed.MainCanvas;
import unnamed.FileBrowser;
import unnamed.PathListener;
import unnamed.ItemList;
import unnamed.SoftButton;

/**
 * Holds one PathItem per task and shares a single folder picker between input and output
 * selection.
 */
public final class TaskListForm extends FormScreen
                         implements CommandHandler, PathListener {

    private FileBrowser folderPicker;
    /**
     * Records which path the pending picker result belongs to.
     */
    private boolean pickingInput;

    public TaskListForm() {
        super("Tasks");
        folderPicker = new FileBrowser(null, (byte) 1);
        folderPicker.setListener(this);
    }

    /**
     * Returns {input, output} pairs in list order, skipping entries where either path is unset.
     */
    public final String[][] getTaskPaths() {
        ItemList paths = new ItemList();

        for (int index = 0; index < size(); ++index) {
            PathItem item = (PathItem) get(index);

            String inputPath = item.getInputPath();
            String outputPath = item.getOutputPath();

            if (inputPath == null || outputPath == null) {
                continue;
            }

            paths.addElement((Object) new String[] { inputPath, outputPath });
        }

        String[][] pathArray =
            new String[paths.size()][2];

        paths.copyInto(pathArray);
        return pathArray;
    }

    public final void onCommand(SoftButton command, Widget item) {
        if (command == PathItem.deleteCommand) {
            delete(item);
            return;
        }

        PathItem pathItem = (PathItem) item;

        if (command == PathItem.changeInputCommand) {
            pickingInput = true;

            String parentDir =
                parentDirectory(pathItem.getInputPath());
            folderPicker.setPath(parentDir);
            folderPicker.setTitle("Select input folder");
            MainCanvas
                .getInstance().showScreen(folderPicker);
        }
        else if (command == PathItem.changeOutputCommand) {
            pickingInput = false;

            String parentDir =
                parentDirectory(pathItem.getOutputPath());
            folderPicker.setPath(parentDir);
            folderPicker.setTitle("Select output folder");
            MainCanvas
                .getInstance().showScreen(folderPicker);
        }
    }

    /**
     * A null folder means the pick was cancelled; the list is shown again either way. The result
     * goes to the focused item, on the assumption that focus has not moved while the picker was
     * open.
     */
    public final void onFolderPicked(String folder) {
        if (folder != null) {
            if (pickingInput) {
                ((PathItem) getFocusedItem()).setInputPath(folder);
            }
            else {
                ((PathItem) getFocusedItem()).setOutputPath(folder);
            }
        }

        MainCanvas
            .getInstance().showScreen(TaskListForm.this);
    }

    /**
     * Skips the final character so a trailing '/' is ignored, e.g. "/a/b/" gives "/a/". Paths
     * without an earlier slash, and null, are returned unchanged.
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
