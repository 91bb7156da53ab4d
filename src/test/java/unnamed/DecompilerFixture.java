package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Test helper for the decompiler: compiles sources with javac --release 8 (with or without the
 * debug tables), decompiles class files read through ClassFiles' opener, and keeps the settings
 * each test changes apart.
 */
final class DecompilerFixture {

    private DecompilerFixture() {
    }

    /**
     * Compiles the files (pairs of file name and source) into a new temp folder.
     */
    static File compile(boolean debug, String... namesAndSources) throws IOException {
        File dir = Files.createTempDirectory("decompiler").toFile();
        List<String> args = new ArrayList<String>();
        args.add("--release");
        args.add("8");
        // Without debug, only the source and line tables are kept. There is no local variable
        // table, so variable names must be made up.
        args.add(debug ? "-g" : "-g:source,lines");
        args.add("-nowarn");
        args.add("-d");
        args.add(dir.getPath());
        // Arguments come in name/source pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndSources.length; i += 2) {
            // Sources go under src/, apart from the class files that -d writes by package. Names
            // may hold package folders, which mkdirs creates.
            File src = new File(dir, "src/" + namesAndSources[i]);
            src.getParentFile().mkdirs();
            Files.write(src.toPath(), namesAndSources[i + 1].getBytes(StandardCharsets.UTF_8));
            args.add(src.getPath());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        // javac's messages are collected so a failure shows them. This makes compile usable as the
        // assertion that some source compiles.
        if (javac.run(null, null, messages, args.toArray(new String[0])) != 0) {
            throw new AssertionError("javac failed:\n" + messages.toString("UTF-8"));
        }
        return dir;
    }

    static String decompile(File classFile) throws Exception {
        // ClassFiles.load resets the opener to whole reads.
        return DecompilerFactory.create(ClassFiles.load(classFile)).decompile();
    }

    /**
     * Compiles one class in the default package (with the variable table, for its names) and
     * decompiles it.
     */
    static String decompile(String className, String source) throws Exception {
        File dir = compile(true, className + ".java", source);
        return decompile(new File(dir, className + ".class"));
    }

    /**
     * Writes a copy of a class file with the first run of bytes from replaced by to.
     */
    static File patch(File classFile, int[] from, int[] to) throws IOException {
        byte[] bytes = Files.readAllBytes(classFile.toPath());
        // Only the first match is replaced. to is written from the match start, so a to longer
        // than what is left of the file throws.
        for (int i = 0; i + from.length <= bytes.length; i++) {
            boolean match = true;
            for (int k = 0; k < from.length && match; k++) {
                match = (bytes[i + k] & 0xff) == from[k];
            }
            if (match) {
                for (int k = 0; k < to.length; k++) {
                    bytes[i + k] = (byte) to[k];
                }
                // The copy goes under patched/ with the same file name, so the unpatched class
                // file stays as it was.
                File copy = new File(classFile.getParentFile(), "patched/" + classFile.getName());
                copy.getParentFile().mkdirs();
                Files.write(copy.toPath(), bytes);
                return copy;
            }
        }
        throw new AssertionError("bytes not found");
    }

    static void resetSettings() {
        DecompilerSettings.indent = "    ";
        DecompilerSettings.newlinePolicy = 0;
        DecompilerSettings.hexPolicy = 0;
        DecompilerSettings.positiveHexThreshold = 255;
        DecompilerSettings.negativeHexThreshold = -255;
        DecompilerSettings.suppressThis = false;
        DecompilerSettings.printLineNumbers = false;
        DecompilerSettings.printBytecodeOnError = false;
        DecompilerSettings.deobfuscate = false;
        DecompilerSettings.methodMode = false;
        DecompilerSettings.methodIndex = 0;
        DecompilerSettings.methodCount = 0;
        DecompilerSettings.methodName = " ";
    }
}
