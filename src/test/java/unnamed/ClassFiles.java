package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import ru.raldaro.jclazz.core.infoj.ClazzPrinter;

/**
 * Test helper: compiles sources into a temp folder and reads class files from plain files.
 */
public final class ClassFiles {

    private ClassFiles() {
    }

    /**
     * Compiles one source file (--release 8, with debug tables) and returns the output folder.
     */
    public static File compile(String fileName, String source) throws IOException {
        // Each call gets a new temp folder, so compiles never see each other's classes. The
        // folders are not deleted.
        File dir = Files.createTempDirectory("core").toFile();
        File src = new File(dir, fileName);
        Files.write(src.toPath(), source.getBytes(StandardCharsets.UTF_8));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Null streams mean javac uses System.in, out and err, so its errors show in the test log.
        // -g keeps the local variable tables.
        int rc = javac.run(null, null, null, "--release", "8", "-g", "-d", dir.getPath(),
            src.getPath());
        if (rc != 0) {
            throw new IllegalStateException("javac failed: " + rc);
        }
        return dir;
    }

    /**
     * Installs an opener of plain files whose reads return at most maxRead bytes, as streams of
     * a device may.
     */
    public static void useFiles(final int maxRead) {
        // The opener is a static setting of ClassFileReader. It holds for every later load until
        // replaced.
        ClassFileReader.setStreamOpener(new StreamOpener() {
            public DataInputStream open(String path) {
                try {
                    InputStream in = new FilterInputStream(new FileInputStream(path)) {
                        public int read(byte[] b, int off, int len) throws IOException {
                            // Capping len makes the reader cope with short reads. With maxRead 1
                            // every read returns one byte. maxRead must be positive, since 0 makes
                            // each read return 0 bytes.
                            return super.read(b, off, Math.min(len, maxRead));
                        }
                    };
                    return new DataInputStream(in);
                } catch (IOException e) {
                    // Only the text of the cause is kept, not its stack.
                    throw new RuntimeException(e.toString());
                }
            }

            public void release() {
            }
        });
    }

    /** Loads a class file with whole reads. */
    public static ClassFile load(File file) throws Exception {
        // Restores whole reads, so a capped opener from an earlier useFiles does not carry into
        // this load.
        useFiles(Integer.MAX_VALUE);
        return new ClassFile(file.getPath());
    }

    /** Writes bytes to a temp file and loads it. */
    public static ClassFile load(byte[] bytes) throws Exception {
        File file = File.createTempFile("core", ".class");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return load(file);
    }

    public static String dump(ClassFile cf) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ClazzPrinter printer = new ClazzPrinter(new Utf8Writer(out));
        printer.print(cf);
        // The printer is closed before out is read, so all text it holds has reached out.
        printer.close();
        return out.toString("UTF-8");
    }

    /** Replaces the first occurrence of the ASCII text from with to (same length). */
    public static byte[] patch(byte[] bytes, String from, String to) {
        byte[] f = from.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i + f.length <= bytes.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + f.length), f)) {
                byte[] copy = bytes.clone();
                // Exactly f.length bytes of to are copied. A shorter to throws, and extra
                // characters are dropped. The input array is left as it was.
                System.arraycopy(to.getBytes(StandardCharsets.US_ASCII), 0, copy, i, f.length);
                return copy;
            }
        }
        throw new IllegalArgumentException(from + " not found");
    }
}
