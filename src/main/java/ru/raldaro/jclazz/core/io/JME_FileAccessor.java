package ru.raldaro.jclazz.core.io;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.StreamOpener;

/**
 * Opens class files through the JSR-75 file system, one at a time.
 */
public final class JME_FileAccessor implements StreamOpener {
    /**
     * Holds at most one open file; each open closes the one before, so a caller that stops reading
     * mid-file leaves nothing open past the next open.
     */
    private FileConnection connection;

    /**
     * @param path such as /root1/dir/A.class
     */
    public DataInputStream open(String path) {
        // A connection left open by a read that failed is closed first.
        release();
        try {
            connection = (FileConnection)Connector.open("file://" + path, Connector.READ);
            return connection.openDataInputStream();
        } catch (Exception e) {
            // Also closes the connection when the stream, not the connection, failed to open.
            release();
            throw new RuntimeException("Can't open file " + path + " (" + e + ")");
        }
    }

    public void release() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // Nothing was written, so nothing is lost.
            }
            // Cleared even when close throws, so a second release does nothing.
            connection = null;
        }
    }
}
