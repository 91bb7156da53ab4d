package unnamed;

import javax.microedition.io.Connector;

// helper thread creates a directory
final class DirectoryCreator extends Thread {
    private final FileBrowser owner;
    private final String name;
    DirectoryCreator(FileBrowser owner, String name) {
        this.owner = owner;
        this.name = name;
    }
    public final void run() {
        // Opened in mode 3 to create the folder inside the current path, then the list is reloaded
        // in place.
        FileConnection fc = new FileConnection("/" + FileBrowser.getPath(owner) + name, Connector.READ_WRITE);
        fc.mkdirs();
        // reload parent dir
        FileBrowser.loadDirectory(owner, FileBrowser.RELOAD_CURRENT);
        // show file browser
        MainCanvas.getInstance().setPanel(owner);
        // markup as unused
        FileBrowser.clearNameBox(owner);
    }
}
