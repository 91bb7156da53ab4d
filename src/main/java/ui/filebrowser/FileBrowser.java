/*
 * A list screen that shows either the file-system roots or the contents of one directory: folders
 * first, then files filtered by extension, each group sorted and drawn with an icon.
 * currentDirectory holds the open path with no leading '/' and with a trailing '/', or null at the
 * roots. Keys and actions change currentDirectory and then start a thread that calls the
 * synchronized refresh(byte); it reloads the list and places the cursor using a stack of earlier
 * positions. A chosen path, or null on cancel, is passed to the FileBrowserListener, and a TextBox
 * dialog creates new folders in the current directory.
 */
package ui.filebrowser;

import unnamed.FileConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ui.Action;
import ui.ActionListener;
import ui.CanvasList;
import ui.KeyCodes;
import ui.Painter;

import unnamed.ItemList;
import unnamed.SortOrder;

/**
 * A component for browsing file systems. This is
 * like a small specialized file manager.
 * Create an instance, set listeners and other
 * properties and show it on the screen.
 */

public class FileBrowser extends CanvasList implements ActionListener, CommandListener {
    /**
     * File selection lists matching files as well as folders; directory selection lists only
     * folders and adds the "Select folder" action.
     */
    public static final byte MODE_FILE_SELECTION = 0;
    public static final byte MODE_DIRECTORY_SELECTION = 1;

    /**
     * Tell refresh(byte) where to put the cursor. OPEN saves the old index and starts at the top,
     * CLOSE restores the saved index, and NONE keeps the current index within range.
     */
    private static final byte OPEN = 0;
    private static final byte CLOSE = 1;
    private static final byte NONE = 2;

    /**
     * Forbidden characters. Not allowed
     * in file names.
     */
    private static final String forbiddenChars = "\\/:*?\"<>|";

    private byte mode;
    private Image fileImage;
    private Image folderImage;
    /**
     * When null, every extension is accepted; otherwise accept compares against these ignoring
     * case.
     */
    private String[] filterExtensions;
    /**
     * Maps lower-case extensions to icons; files with no entry here get fileImage.
     */
    private Hashtable imageExtensionAssociations = new Hashtable();
    /**
     * Null means the list of roots is shown.
     */
    String currentDirectory;

    private FileBrowserListener fileBrowserListener;
    /**
     * The open folder-name dialog: set by the createFolder action and cleared when the dialog
     * closes.
     */
    TextBox folderNameDialog;

    // Position stack
    private Stack positions = new Stack();

    /* GUI: */
    private Action selectFolder = new Action("Select folder", Action.SIMPLE, Action.LEFT, 0);
    private Action cancel = new Action("Cancel", Action.SIMPLE, Action.RIGHT, 0);
    private Action createFolder = new Action("Create folder", Action.SIMPLE, Action.RIGHT, 0);
    private Command ok = new Command("OK", Command.SCREEN, 0);
    private Command closeFolderNameDialog = new Command("Cancel", Command.CANCEL, 0);

    /**
     * Registers Cancel and Create folder, plus Select folder in directory mode. It passes null to
     * setSelectAction; opening and going back are handled in keyStateChanged, and this object
     * listens to its own actions.
     */
    public FileBrowser(String title, byte mode) {
        super(title);
        this.mode = mode;

        addAction(cancel);
        addAction(createFolder);

        if (mode == MODE_DIRECTORY_SELECTION) {
            addAction(selectFolder);
        }

        setSelectAction(null);
        setActionListener(this);
    }

    /**
     * Keys are lower-cased so that the lookup in appendFiles matches any case.
     */
    public void associateImageWithExtension(String extension, Image image) {
        imageExtensionAssociations.put(extension.toLowerCase(), image);
    }

    public void deleteImageExtensionAssociation(String extension) {
        imageExtensionAssociations.remove(extension.toLowerCase());
    }

    public void deleteAllImageExtensionAssociations() {
        imageExtensionAssociations.clear();
    }

    public void setCurrentDirectory(String currentDirectory) {
        if (isCurrentDirectory(currentDirectory)) {
            refresh();
            return;
        }

        positions.removeAllElements();

        if (currentDirectory != null) {
            if (currentDirectory.length() == 0 || currentDirectory.charAt(currentDirectory.length() - 1) != '/') {
                currentDirectory = currentDirectory + '/';
            }
            if (currentDirectory.startsWith("file://")) {
                currentDirectory = currentDirectory.substring("file://".length());
            }
            if (currentDirectory.length() > 0 && currentDirectory.charAt(0) == '/') {
                currentDirectory = currentDirectory.substring(1);
            }
            if (currentDirectory.length() == 0) {
                currentDirectory = null;
            }
        }
        this.currentDirectory = currentDirectory;
        refresh();
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    public Image getFileImage() {
        return fileImage;
    }

    public void setFileImage(Image fileImage) {
        this.fileImage = fileImage;
    }

    public Image getFolderImage() {
        return folderImage;
    }

    public void setFolderImage(Image folderImage) {
        this.folderImage = folderImage;
    }

    public String[] getFilterExtensions() {
        return filterExtensions;
    }

    public void setFilterExtensions(String[] filterExtensions) {
        this.filterExtensions = filterExtensions;
    }

    public FileBrowserListener getFileBrowserListener() {
        return fileBrowserListener;
    }

    public void setFileBrowserListener(FileBrowserListener fileBrowserListener) {
        this.fileBrowserListener = fileBrowserListener;
    }

    /**
     * Reloads the current directory on a new thread and keeps the cursor where it was.
     */
    public void refresh() {
        refreshInNewThread(NONE);
    }

    /**
     * On a press, opening a folder appends its name to currentDirectory and choosing a file
     * reports its full path. Going back at the roots reports null, the same as Cancel.
     */
    public void keyStateChanged(int keyCode, int keyState) {
        super.keyStateChanged(keyCode, keyState);
        if (keyState == Painter.STATE_PRESSED) {
            // '5', fire, '6' or right opens the selection; '4', left or back goes up
            if (keyCode == Canvas.KEY_NUM5 || KeyCodes.isFire(keyCode) ||
                    keyCode == Canvas.KEY_NUM6 || KeyCodes.isRight(keyCode)) {
                String selectedString = getSelectedString();
                if (selectedString != null) {
                    if (isDirectory(selectedString)) {
                        traverseDirectory(selectedString);
                    } else {
                        notifyListener(makeFullPath(selectedString));
                    }
                }
            } else if (keyCode == Canvas.KEY_NUM4 || KeyCodes.isLeft(keyCode) || keyCode == KeyCodes.back) {
                if (currentDirectory != null) {
                    traverseDirectory(null);
                } else {
                    notifyListener(null);
                }
            }
        }
    }

    /**
     * This ActionListener is notified of <code>FileBrowser</code>'s Action-events.
     * <code>FileBrowser</code> handles the "Cancel" and "Select" events itself,
     * calling <code>notifyListener(null)</code> and
     * <code>notifyListener(fileName)</code> respectively.
     */
    public void actionPerformed(Action action) {
        // If getSelectedString gives null, the path of the current directory itself is reported,
        // for example "/E:/Music/".
        if (action == selectFolder) {
            notifyListener(makeFullPath(getSelectedString()));
        } else if (action == cancel) {
            notifyListener(null);
        } else if (action == createFolder) {
            // Accepts up to 128 characters; the dialog replaces this screen until OK or Cancel is
            // chosen.
            folderNameDialog = new TextBox("Folder name", null, 128, TextField.ANY);
            folderNameDialog.addCommand(ok);
            folderNameDialog.addCommand(closeFolderNameDialog);
            folderNameDialog.setCommandListener(this);
            Painter.getPainter().showDisplayable(folderNameDialog);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ok) {
            // An empty name gives null, so nothing is created and the dialog stays open; forbidden
            // characters become '_'.
            final String folderName = replaceForbiddenChars(folderNameDialog.getString());
            if (folderName != null) {
                // Keeps the file work off the thread that called commandAction. After mkdirs it
                // reloads the list on this thread and then shows the browser again.
                new Thread() {
                    public void run() {
                        FileConnection folder = new FileConnection(new StringBuffer().append('/').append(currentDirectory).append(folderName).toString(), Connector.READ_WRITE);
                        folder.mkdirs();
                        try {
                            // A failure to close is ignored, and the list is still refreshed.
                            folder.close();
                        } catch (IOException e) {
                        }
                        refresh(NONE);
                        Painter.getPainter().showPaintable(FileBrowser.this);
                        folderNameDialog = null;
                    }
                }.start();
            }
        } else if (c == closeFolderNameDialog) {
            Painter.getPainter().showPaintable(this);
            folderNameDialog = null;
        }
    }

    /**
     * Null means go up one level: the parent is the text up to the '/' before the trailing one.
     * For example, "E:/Music/Rock/" becomes "E:/Music/", and "E:/" becomes null, the roots.
     * Otherwise the directory name, which ends with '/', is appended. keyStateChanged passes null
     * only when currentDirectory is not null.
     */
    private void traverseDirectory(String directory) {
        byte traverseType;
        if (directory == null) {
            traverseType = CLOSE;

            // find parent directory
            int i = currentDirectory.lastIndexOf('/', currentDirectory.length() - 2);
            currentDirectory = (i != -1) ? currentDirectory.substring(0, i + 1) : null;
        } else {
            if (currentDirectory == null) {
                traverseType = OPEN;
                currentDirectory = directory;
            } else {
                traverseType = OPEN;
                currentDirectory += directory;
            }
        }
        refreshInNewThread(traverseType);
    }

    /**
     * Each call starts its own thread; because refresh(byte) is synchronized, these threads run
     * one after another.
     */
    private void refreshInNewThread(final byte traverseType) {
        new Thread() {
            public void run() {
                refresh(traverseType);
            }
        }.start();
    }

    /**
     * Runs in a worker thread, one at a time, so an earlier refresh cannot replace a later
     * folder's listing. On an IOException it falls back once to the root list with a cleared
     * stack; if listing the roots fails too it gives up.
     */
    final synchronized void refresh(byte traverseType) {
        do {
            try {
                Enumeration filesEnumeration;
                if (currentDirectory == null) {
                    // list roots
                    filesEnumeration = FileConnection.listRoots();
                } else {
                    // list files
                    FileConnection file = new FileConnection(new StringBuffer().append('/').append(currentDirectory).toString(), Connector.READ);
                    try {
                        filesEnumeration = file.list();
                    } finally {
                        file.close();
                    }
                }
                
                // The index of the entry being opened is saved before the list is cleared, so a
                // later CLOSE can return to it.
                if (traverseType == OPEN) positions.push(new Integer(getSelectedIndex()));

                int lastPosition = 0;
                if (traverseType == NONE) lastPosition = getSelectedIndex();

                deleteAll();

                appendFiles(filesEnumeration);

                switch (traverseType) {
                    case OPEN:
                        setCursorAt(0);
                        break;
                    case CLOSE:
                        if (!positions.empty()) {
                            setCursorAt(((Integer) positions.pop()).intValue());
                        } else {
                            setCursorAt(0);
                        }
                        break;
                    case NONE:
                        // The old index is clamped because the new listing may be shorter; for
                        // example, index 7 in a 5-entry list becomes 4.
                        setCursorAt(lastPosition < 0 ? 0 : Math.min(lastPosition, size() - 1));
                        break;
                    default:
                        // do nothing
                }

                repaint();

                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
                if (currentDirectory != null) {
                    // fall back to the roots
                    currentDirectory = null;
                    positions.removeAllElements();
                    traverseType = NONE;
                } else {
                    return;
                }
            }
        } while (true);
    }

    /**
     * Add a list of files to this list.
     * Accepts only non-null filenames.
     */
    private void appendFiles(Enumeration filesEnumeration) {
        // Folders are kept in both modes. Files are kept only in file-selection mode, and only
        // when accept passes their extension. Both groups are sorted with SortOrder, and folders
        // are appended first.
        ItemList directories = new ItemList();
        ItemList files = new ItemList();

        // arrange files
        while (filesEnumeration.hasMoreElements()) {
            String file = (String) filesEnumeration.nextElement();
            if (isDirectory(file)) {
                directories.add(file);
            } else if (mode == MODE_FILE_SELECTION) {
                String extension = getExtension(file);
                if (extension != null && accept(extension)) {
                    files.add(file);
                }
            }
        }
        SortOrder stringComparator = new SortOrder();

        directories.sort(stringComparator);
        files.sort(stringComparator);

        for (int i = 0; i < directories.count(); i++) {
            append((String) directories.get(i), folderImage);
        }

        for (int i = 0; i < files.count(); i++) {
            String fileName = (String) files.get(i);
            // getExtension cannot return null here, because files without a '.' were left out
            // above.
            Image image = (Image) imageExtensionAssociations.get(getExtension(fileName).toLowerCase());
            append(fileName, image != null ? image : fileImage);
        }
    }

    /**
     * Checks whether this FileBrowser accepts the file with given extension.
     */
    private boolean accept(String extension) {
        if (filterExtensions == null) return true;

        for (int i = 0; i < filterExtensions.length; i++) {
            if (extension.equalsIgnoreCase(filterExtensions[i])) return true;
        }

        return false;
    }

    /**
     * Parse the extension of the file: the text after the last ".", or
     * <code>null</code> if no ".".
     */
    private String getExtension(String fileName) {
        // For example, "song.mp3" gives "mp3", "a.tar.gz" gives "gz", and "name." gives the empty
        // string.
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex >= 0) {
            return fileName.substring(dotIndex + 1);
        } else {
            return null;
        }
    }

    /**
     * Check whether a String is a directory i.e. does it end with '/'.
     */
    private boolean isDirectory(String path) {
        return path.endsWith("/");
    }

    /**
     * Builds "/" + currentDirectory + selectedString and skips the null parts. For example,
     * "E:/Music/" and "a.mp3" give "/E:/Music/a.mp3", and at the roots with nothing selected the
     * result is just "/".
     */
    private String makeFullPath(String selectedString) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("/");
        if (currentDirectory != null) {
            stringBuffer.append(currentDirectory);
        }
        if (selectedString != null) {
            stringBuffer.append(selectedString);
        }
        return stringBuffer.toString();
    }

    /**
     * With no listener set, both selections and cancellations are dropped.
     */
    private void notifyListener(String file) {
        if (fileBrowserListener != null) {
            fileBrowserListener.fileSelected(file, this);
        }
    }

    /**
     * Equality that also treats two nulls as equal.
     */
    private boolean isCurrentDirectory(String directory) {
        return directory == null ? currentDirectory == null : directory.equals(currentDirectory);
    }

    /**
     * Null or empty input returns null, so the caller creates nothing. Each forbidden character
     * becomes '_', so "a/b?" gives "a_b_".
     */
    private String replaceForbiddenChars(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        char[] ch = name.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            if (forbiddenChars.indexOf(ch[i]) >= 0) {
                ch[i] = '_';
            }
        }
        return new String(ch);
    }
}
