/*
 * Receives the chosen path, or null on cancel, with its FileBrowser.
 */
package ui.filebrowser;

public interface FileBrowserListener {
    public void fileSelected(String selectedFile, FileBrowser fileBrowser);
}
