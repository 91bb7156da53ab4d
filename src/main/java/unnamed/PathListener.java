package unnamed;

/**
 * Receives the path a FileBrowser chose.
 */
public interface PathListener {
    /**
     * @param path the chosen file or folder, such as /root1/dir/, or null when cancelled
     */
    void onPathSelected(String path);
}
