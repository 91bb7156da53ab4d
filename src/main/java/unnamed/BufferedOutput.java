/*
 * Buffers writes in a 2048-byte array and passes them to the wrapped stream in blocks. A write at
 * least as large as the buffer first flushes pending bytes and then goes straight through, which
 * keeps byte order. flush and close push buffered bytes out before the wrapped stream's own flush
 * or close.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects small writes and hands them on in blocks.
 */
public final class BufferedOutput extends OutputStream {
    private OutputStream out;
    private byte[] buffer = new byte[2048];
    private int count;

    public BufferedOutput(OutputStream out) {
        this.out = out;
    }

    public final void write(int b) throws IOException {
        if (count == buffer.length) {
            flushBuffer();
        }
        buffer[count++] = (byte) b;
    }

    public final void write(byte[] bytes, int offset, int length) throws IOException {
        // Pending bytes go out first so they stay ahead of the large block.
        if (length >= buffer.length) {
            flushBuffer();
            out.write(bytes, offset, length);
            return;
        }
        // A write that does not fit in the free space flushes first; after that it always fits,
        // since length is below the buffer size.
        if (length > buffer.length - count) {
            flushBuffer();
        }
        System.arraycopy(bytes, offset, buffer, count, length);
        count += length;
    }

    public final void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    public final void close() throws IOException {
        // close flushes first, so buffered bytes are not lost.
        flush();
        out.close();
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }
}
