package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Form that browses the file system for a file or a folder.
 */
public final class FileBrowser extends Form implements SelectionListener, CommandListener {

    public static final byte DIRS_ONLY = 1;

    private byte mode;
    private String[] filters;
    private Hashtable iconCache;
    private String currentPath;
    private PathListener listener;
    private TextBox nameBox;
    private Stack pathStack;
    private SoftButton chooseButton;
    private SoftButton cancelButton;
    private SoftButton newFolderButton;
    
    private Command okCommand = new Command("OK", Command.SCREEN, 0);
    private Command cancelCommand = new Command("Hu\u0309y bo\u0309", Command.CANCEL, 0);

    public FileBrowser(final String title, final byte mode) {
        super(title);
        iconCache = new Hashtable();
        pathStack = new Stack();
        // init fields
        chooseButton = new SoftButton("Ch\u1ecdn th\u01b0 m\u1ee5c", 3, 0, 0);
        cancelButton = new SoftButton("Hu\u0309y bo\u0309", 3, 1, 0);
        newFolderButton = new SoftButton("T\u1ea1o th\u01b0 m\u1ee5c ...", 3, 1, 0);
        
        // set mode
        this.mode = mode;
        // add buttons
        addItemToList(cancelButton);
        addItemToList(newFolderButton);
        if (mode == DIRS_ONLY) {
            addItemToList(chooseButton);
        }
        // layout form
        clearPending();
        // listen to events
        setListener(this);
    }

    public final void setPath(final String path) {
        // Same path only reloads, keeping selection and the back stack.
        if (path == null ? currentPath == null : path.equals(currentPath)) {
            reload(RELOAD_CURRENT);
            return;
        }
        // reset path stack
        pathStack.removeAllElements();
        String newPath = path;
        if (newPath != null) {
            // append ending slash if missing
            if (newPath.length() == 0 || newPath.charAt(newPath.length() - 1) != '/') {
                newPath += '/';
            }
            // remove file scheme if present
            if (newPath.startsWith("file://")) {
                newPath = newPath.substring(7);
            }
            // remove leading slash if starts with one
            if (newPath.length() > 0 && newPath.charAt(0) == '/') {
                newPath = newPath.substring(1);
            }
            // if empty then it's null
            if (newPath.length() == 0) {
                newPath = null;
            }
        }
        currentPath = newPath;
        reload(RELOAD_CURRENT);
    }
        
    public final void setFilters(final String[] filters) {
        this.filters = filters;
    }
    
    public final void setPathListener(final PathListener listener) {
        this.listener = listener;
    }
    
    public final void refresh() {
        reload(RELOAD_CURRENT);
    }
    
    // type 0: key pressed
    public final void onKey(final int keyCode, final int type) {
        // The base form moves the selection first, so getSelectedItem sees the new item.
        super.onKey(keyCode, type);
        if (type == 0) {
            // Names ending in "/" are directories; others are reported as a full path.
            if (keyCode == Canvas.KEY_NUM5 || KeyCodes.isFireKey(keyCode)
                        || keyCode == Canvas.KEY_NUM6 || KeyCodes.isRightKey(keyCode)) {
                String s = getSelectedText();
                if (s != null) {
                    if (s.endsWith("/")) {
                        enterDirectory(s);
                    } else {
                        notifyListener(buildPath(s));
                    }
                }
            } else if (keyCode == Canvas.KEY_NUM4 || KeyCodes.isLeftKey(keyCode) || keyCode == KeyCodes.clearKey) {
                // Left or Back goes up one level; at the root list it closes with a null result.
                if (currentPath != null) {
                    enterDirectory(null);
                } else {
                    notifyListener(null);
                }
            }
        }
    }
    
    public final void visit(final SoftButton sb) {
        if (sb == chooseButton) {
            // close and notify
            notifyListener(buildPath(getSelectedText()));
        } else if (sb == cancelButton) {
            // close
            notifyListener(null);
        } else if (sb == newFolderButton) {
            nameBox = new TextBox("T\u00ean", null, 128, TextField.ANY);
            nameBox.addCommand(okCommand);
            nameBox.addCommand(cancelCommand);
            nameBox.setCommandListener(this);
            MainCanvas.showScreen(nameBox);
        }
    }

    public final void commandAction(final Command c, final Displayable d) {
        if (c == okCommand) {
            String s = nameBox.getString();
            if (s == null || s.length() == 0) {
                s = null;
            } else {
                // replace illegal path characters
                char[] chars = s.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // Characters not allowed in file names are replaced by underscores.
                    if ("\\/:*?\"<>|".indexOf(chars[i]) >= 0) {
                        chars[i] = '_';
                    }
                }
                s = new String(chars);
            }
            final String newName = s;
            if (newName != null) {
                // create directory
                Thread t = new DirectoryCreator(this, newName);
                t.start();
            }
        } else if (c == cancelCommand) {
            // go back to explorer
            MainCanvas.getInstance().setPanel(this);
            nameBox = null;
        }
    }

    // enters a subdirectory, or returns to parent if <code>null</code>
    private void enterDirectory(String name) {
        byte mode = RELOAD_FORWARD;
        // check if parent directory was requested
        if (name == null) {
            mode = RELOAD_BACK;
            // truncate path after last separator
            int slash = currentPath.lastIndexOf('/', currentPath.length() - 2);
            currentPath = (slash != -1 ? currentPath.substring(0, slash + 1) : null);
        } else {
            // subdir requested; change path by appending current selection to it
            currentPath = (currentPath != null ? currentPath + name : name);
        }
        reload(mode);
    }
    
    // mode for reloading path
    static final byte RELOAD_FORWARD = 0;
    static final byte RELOAD_BACK = 1;
    static final byte RELOAD_CURRENT = 2;
    
    // loads current path
    private void reload(byte mode) {
        // Loading runs on a new thread; loads run one at a time, each listing the folder that is
        // current when it starts, so an earlier load cannot replace a later folder's listing.
        LoadThread t = new LoadThread(this, mode);
        t.start();
    }
    
    // loads requested files/folders at current path
    private void populate(Enumeration e) {
        ItemList dirs = new ItemList();
        ItemList files = new ItemList();
        while (e.hasMoreElements()) {
            String s = (String)e.nextElement();
            if (s.endsWith("/")) {
                // it's a directory
                dirs.add(s);
            } else {
                // it's a file; files are only listed in mode 0
                if (this.mode != 0) {
                    continue;
                }
                // check extension
                String ext = getExtension(s);
                // Files without an extension are never shown, even with no filters.
                if (ext != null) {
                    boolean ok = false;
                    if (filters != null) {
                        for (int i = 0; i < filters.length; i++) {
                            if (ext.equalsIgnoreCase(filters[i])) {
                                // this is a filtered file
                                ok = true;
                                break;
                            }
                        }
                    } else {
                        // no filtering requested
                        ok = true;
                    }
                    // don't display unfiltered files
                    if (ok) {
                        files.add(s);
                    }
                }
            }
        }
        // sort list contents
        SortOrder so = new SortOrder();
        dirs.sort(so);
        files.sort(so);
        // add sorted content to form
        for (int i = 0; i < dirs.count(); i++) {
            addOption((String)dirs.get(i), null);
        }
        for (int i = 0; i < files.count(); i++) {
            String s = (String)files.get(i);
            // retrieve icon from cache
            Image icon = (Image)iconCache.get(getExtension(s).toLowerCase());
            addOption(s, icon);
        }
    }
    
    // returns extension for specified file
    private static String getExtension(String file) {
        int dot = file.lastIndexOf('.');
        return (dot >= 0 ? file.substring(dot + 1) : null);
    }
    
    // builds full path to selected file/folder
    private String buildPath(String s) {
        // Builds "/" + path + name, the form FileConnection is opened with.
        StringBuffer sb = new StringBuffer();
        sb.append("/");
        if (currentPath != null) {
            // add parent path if any
            sb.append(currentPath);
        }
        // add selection, if any; with none the path is the current folder's
        if (s != null) {
            sb.append(s);
        }
        return sb.toString();
    }

    private void notifyListener(String result) {
        if (listener != null) {
            listener.onPathSelected(result);
        }
    }

    // hack for inner classes
    static String getPath(FileBrowser b) { return b.currentPath; }
    
    // hack for inner classes makes private members accessible
    static synchronized void loadDirectory(final FileBrowser fb, byte mode) {
        Enumeration e = null;
        while (true) {
            try {
                // retrieve directory contents
                if (fb.currentPath == null) {
                    e = FileSystemRegistry.listRoots();
                } else {
                    FileConnection fc = new FileConnection("/" + fb.currentPath, Connector.READ);
                    try {
                        e = fc.list();
                    } finally {
                        fc.close();
                    }
                }
                // save selected index
                if (mode == RELOAD_FORWARD) {
                    // selection will be restored from stack when going back
                    fb.pathStack.push(new Integer(fb.getSelectedIndex()));
                }
                int oldSel = 0;
                if (mode == RELOAD_CURRENT) {
                    // will reposition on same item
                    oldSel = fb.getSelectedIndex();
                }
                // reload content
                fb.removeAllOptions();
                // populate item list
                fb.populate(e);
                // reposition on appropriate item
                switch (mode) {
                case RELOAD_FORWARD:
                    // select first item
                    fb.setSelectedIndex(0);
                    break;
                case RELOAD_BACK:
                    // restore selected item
                    if (!fb.pathStack.empty()) {
                        Integer i = (Integer)fb.pathStack.pop();
                        fb.setSelectedIndex(i.intValue());
                    } else {
                        fb.setSelectedIndex(0);
                    }
                    break;
                case RELOAD_CURRENT:
                    // restore old selected index, or the last entry of a shorter listing
                    for (int sel = oldSel >= 0 ? oldSel : 0; sel >= 0 && fb.getSelectedIndex() < 0; sel--) {
                        fb.setSelectedIndex(sel);
                    }
                    break;
                }
                fb.repaint();
                break;
            } catch (IOException ex) {
                // On failure, falls back to the root list once; a root failure ends the loop so it
                // never spins.
                ex.printStackTrace();
                if (fb.currentPath == null) {
                    break;
                }
                // try to recover at root level
                fb.currentPath = null;
                fb.pathStack.removeAllElements();
                mode = RELOAD_CURRENT;
            }
        }
    }
    
    // hack for inner classes
    static TextBox clearNameBox(FileBrowser fb) { fb.nameBox = null; return null; }
}
