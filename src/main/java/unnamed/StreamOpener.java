package unnamed;

import java.io.DataInputStream;

/**
 * Opens the files that ClassFileReader reads; both MIDlets install one before any class is read.
 */
public interface StreamOpener {

    /**
     * @param path file path such as /root1/dir/A.class
     * @return the file's content stream; a file that can't be opened gives a RuntimeException
     */
    DataInputStream open(String path);

    /** Frees what open took, once the stream is closed. */
    void release();
}
