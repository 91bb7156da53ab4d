/*
 * Opens a write stream on a file connection, first emptying an existing file or creating a missing
 * one, so written bytes replace any old contents. Every write and close is passed straight to that
 * stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class FileConnectionOutputStream extends OutputStream {
    private OutputStream connectionStream;

    public FileConnectionOutputStream(FileConnection fileConnection) throws IOException {
        javax.microedition.io.file.FileConnection javaFileConnection = fileConnection.connection;

        if (javaFileConnection.exists()) {
            javaFileConnection.truncate(0L);
        } else {
            javaFileConnection.create();
        }

        this.connectionStream = fileConnection.connection.openOutputStream();
    }

    public final void write(int stuff) throws IOException {
        this.connectionStream.write(stuff);
    }

    public final void write(byte[] stuff) throws IOException {
        this.connectionStream.write(stuff, 0, stuff.length);
    }

    public final void write(byte[] stuff, int pos, int count) throws IOException {
        this.connectionStream.write(stuff, pos, count);
    }

    /**
     * Closes only the stream opened here; the connection object passed to the constructor is not
     * closed by this code.
     */
    public final void close() throws IOException {
        this.connectionStream.close();
    }
}
