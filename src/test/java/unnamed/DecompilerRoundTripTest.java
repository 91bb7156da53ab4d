package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Compiles programs that use every construct the decompiler handles, decompiles their class
 * files, compiles the output again and checks both builds print the same.
 */
public class DecompilerRoundTripTest {
    private static final String[] SOURCES = {"rt/Sample.java", "rt/Hard.java", "q/More.java", "z/Mix.java"};
    /**
     * Entries line up by index with SOURCES; each names the class whose main is run.
     */
    private static final String[] MAINS = {"rt.Sample", "rt.Hard", "q.More", "z.Mix"};

    @After
    public void reset() {
        DecompilerFixture.resetSettings();
    }

    /** A loop whose break is lost never ends: the timeout fails the test instead. */
    @Test(timeout = 120000)
    public void decompiledSourceCompilesAndBehavesTheSame() throws Exception {
        String[] files = new String[SOURCES.length * 2];
        for (int i = 0; i < SOURCES.length; i++) {
            files[2 * i] = SOURCES[i];
            files[2 * i + 1] = resource("/decompiler/" + SOURCES[i]);
        }
        for (int pass = 0; pass < 2; pass++) {
            File original = DecompilerFixture.compile(pass == 1, files);
            List<String> decompiled = new ArrayList<String>();
            for (int i = 0; i < SOURCES.length; i++) {
                String path = SOURCES[i].replace(".java", ".class");
                decompiled.add(SOURCES[i]);
                decompiled.add(DecompilerFixture.decompile(new File(original, path)));
            }
            File again = DecompilerFixture.compile(false, decompiled.toArray(new String[0]));
            for (int i = 0; i < MAINS.length; i++) {
                assertEquals(MAINS[i] + (pass == 1 ? " with variable table" : ""),
                    run(original, MAINS[i]), run(again, MAINS[i]));
            }
        }
    }

    private static String resource(String name) throws Exception {
        InputStream in = DecompilerRoundTripTest.class.getResourceAsStream(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String run(File dir, String main) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // A null parent keeps the application class path out of the lookup, so apart from platform
        // classes each build loads only from dir.
        URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null);
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            loader.loadClass(main).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            // Restored in finally so an exception from main, which invoke passes on wrapped, does
            // not leave later output captured.
            System.setOut(old);
            loader.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
