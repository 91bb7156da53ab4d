package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A file or folder of the JSR-75 file system. Paths are written without the scheme, such as
 * /root1/dir/A.class; folders end with '/' where they come from a listing.
 */
public final class FileConnection {

    /** The open JSR-75 connection; null when the path could not be opened. */
    public javax.microedition.io.file.FileConnection connection;

    private String path;
    private int mode;

    /**
     * @param path file or folder path
     * @param mode Connector.READ (1) or Connector.READ_WRITE (3)
     */
    public FileConnection(String path, int mode) {
        this.path = path;
        this.mode = mode;
        // A failed open leaves connection null; list then throws IOException, and close does
        // nothing.
        try {
            connection = open(path, mode);
        } catch (Exception e) {
            connection = null;
        }
    }

    /**
     * Opens the entry name inside the folder dir, in dir's mode.
     */
    public FileConnection(FileConnection dir, String name) {
        // A separator is added only when dir's path lacks one: "/root1/dir" and "A" give
        // "/root1/dir/A".
        this(dir.path.endsWith("/") ? dir.path + name : dir.path + '/' + name, dir.mode);
    }

    private static javax.microedition.io.file.FileConnection open(String path, int mode)
            throws IOException {
        return (javax.microedition.io.file.FileConnection) Connector.open("file://" + path, mode);
    }

    /** @return the names of the file-system roots, such as "root1/" */
    public static Enumeration listRoots() {
        return FileSystemRegistry.listRoots();
    }

    /** @return the names in this folder; folders end with '/' */
    public final Enumeration list() throws IOException {
        if (connection == null) {
            throw new IOException("Can't open " + path);
        }
        return connection.list();
    }

    /**
     * Makes this folder and every missing folder above it.
     *
     * @return true when the folder exists afterwards
     */
    public final boolean mkdirs() {
        // The first name is the root, which always exists.
        int from = path.indexOf('/', 1);
        // For "/root1/a/b" this opens "/root1/a/" and then "/root1/a/b/", making whichever is
        // missing.
        while (from >= 0) {
            int next = path.indexOf('/', from + 1);
            String folder = next < 0 ? path + '/' : path.substring(0, next + 1);
            // With a trailing slash, the last folder was already handled by the previous step.
            if (next < 0 && path.endsWith("/")) {
                break;
            }
            try {
                javax.microedition.io.file.FileConnection fc = open(folder, Connector.READ_WRITE);
                try {
                    if (!fc.exists()) {
                        fc.mkdir();
                    }
                } finally {
                    fc.close();
                }
            } catch (Exception e) {
                return false;
            }
            from = next;
        }
        // Checks through the connection the constructor opened, so a path that failed to open
        // reports false.
        return connection != null && connection.exists();
    }

    public final String getPath() {
        return path;
    }

    public final void close() throws IOException {
        if (connection != null) {
            connection.close();
        }
    }
}
