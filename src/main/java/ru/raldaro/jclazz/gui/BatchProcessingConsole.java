package ru.raldaro.jclazz.gui;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;

import ui.CanvasForm;
import ui.Label;
import unnamed.BufferedOutput;
import unnamed.ClassFile;
import unnamed.DecompilerFactory;
import unnamed.FileConnection;
import unnamed.FileConnectionOutputStream;
import util.HashSet;

/**
 * Main's batch console: decompiles every class file under each task's input folder into
 * output/<package path>/<Name>.java on its own thread, logging each file, as DecompileConsole does.
 */
public class BatchProcessingConsole extends CanvasForm implements Runnable {

    /**
     * Each row is {input folder, output folder}. inputDir and outputDir hold the current row while
     * processDirectory walks it.
     */
    private String[][] tasks;
    private Main main;
    private String inputDir, outputDir;
    private Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Set by stop on the UI thread and polled by run between files.
     */
    private volatile boolean stopped;
    /**
     * Output folders already made, so mkdirs runs once per package.
     */
    private HashSet createdDirs = new HashSet();

    public BatchProcessingConsole(String[][] tasks, Main main) {
        super("Console");
        this.tasks = tasks;
        this.main = main;
    }

    /**
     * Resets the flag and the folder cache so the same console can be started again. Each call
     * starts a new thread.
     */
    public void start() {
        createdDirs.clear();
        stopped = false;
        new Thread(this).start();
    }

    public void stop() {
        stopped = true;
    }

    public void run() {
        long startTime = System.currentTimeMillis();
        // A stop requested during a task ends it at the next check in processDirectory, and no
        // later task begins.
        for (int i = 0; i < tasks.length && !stopped; i++) {
            inputDir = tasks[i][0];
            outputDir = tasks[i][1];
            log("Processing " + inputDir, boldFont, -1);
            try {
                processDirectory(inputDir);
            } catch (Throwable error) {
                error.printStackTrace();
                log(error.toString(), plainFont, 0xbb0000);
            }
        }
        log(stopped ? "Stopped" : "Done", boldFont, -1);

        // e.g. 3725 s gives "1 hours 2 minutes 5 seconds"; zero hours and minutes are left out
        long seconds = (System.currentTimeMillis() - startTime) / 1000L;
        StringBuffer time = new StringBuffer("(time: ");
        if (seconds >= 3600L) {
            time.append(seconds / 3600L).append(" hours ");
        }
        // Here 3725 % 3600 = 125 and 125 / 60 = 2. Then 3725 % 60 = 5 seconds, with no rounding.
        if (seconds % 3600L >= 60L) {
            time.append(seconds % 3600L / 60L).append(" minutes ");
        }
        time.append(seconds % 60L).append(" seconds)");
        log(time.toString(), plainFont, -1);

        // Called both when the run stops and when it finishes, after the last log line.
        main.processingFinished();
    }

    /**
     * Walks the folder depth first; class files whose name has no '$' are decompiled into
     * outputDir plus their package path.
     */
    private void processDirectory(String path) {
        if (stopped) {
            return;
        }
        Enumeration entries = null;
        try {
            // A failure to open or list the folder leaves entries null. It is reported as a
            // missing folder, not as an I/O error.
            FileConnection listing = new FileConnection(path, Connector.READ);
            entries = listing.list();
            listing.close();
        } catch (IOException ignored) {
        }
        if (entries == null) {
            log("Directory doesn't exist: " + path, plainFont, 0xbb0000);
            return;
        }
        while (entries.hasMoreElements()) {
            if (stopped) {
                return;
            }
            String name = (String) entries.nextElement();
            // Entries ending in "/" are subfolders. Paths are joined by plain concatenation, so a
            // task's input folder must end with "/" for child paths to be well formed.
            if (name.endsWith("/")) {
                processDirectory(path + name);
                continue;
            }
            // Path relative to the task root, used only in the log. For example, input "in/" and
            // entry "in/a/B.class" give "a/B.class".
            String file = (path + name).substring(inputDir.length());
            // Only names ending in ".class", in any letter case, are processed, and any name
            // holding '$' is skipped.
            if (!file.toLowerCase().endsWith(".class") || name.indexOf('$') >= 0) {
                continue;
            }
            log("Processing file " + file, plainFont, -1);

            ClassFile classFile = null;
            try {
                classFile = new ClassFile(path + name);
            } catch (Exception error) {
                error.printStackTrace();
            }
            if (classFile == null) {
                log("Error while loading", plainFont, 0xbb0000);
                continue;
            }
            String code = null;
            try {
                code = DecompilerFactory.create(classFile).decompile();
            } catch (Throwable error) {
                error.printStackTrace();
            }
            if (code == null) {
                log("Error while decompiling", plainFont, 0xbb0000);
                continue;
            }

            String packageName = classFile.getThisClass().getPackageName();
            // Package "a.b" maps to outputDir + "a/b". A class with no package goes straight into
            // outputDir.
            String outputPath = outputDir + (packageName != null ? packageName.replace('.', '/') : "");
            FileConnection dir = new FileConnection(outputPath, Connector.READ_WRITE);
            // The cache check comes first, so mkdirs is called only the first time a folder is
            // seen in this run. The folder is cached only after it was made.
            if (!createdDirs.contains(outputPath) && !dir.mkdirs()) {
                log("Can't create directory " + outputPath, plainFont, 0xbb0000);
                continue;
            }
            createdDirs.add(outputPath);

            FileConnection srcFile = new FileConnection(dir, classFile.getThisClass().getSimpleName() + ".java");
            try {
                // The writer is closed first so its buffered text reaches the stream before the
                // file and folder connections are closed.
                Writer writer = new OutputStreamWriter(new BufferedOutput(new FileConnectionOutputStream(srcFile)), "UTF-8");
                writer.write(code);
                writer.close();
                srcFile.close();
                dir.close();
                log("Processed!", plainFont, 0xbb00);
            } catch (Throwable error) {
                error.printStackTrace();
                log("Can't create file " + srcFile.getPath(), plainFont, 0xbb0000);
            }
        }
    }

    /**
     * Appends a line and scrolls to it; color -1 keeps the theme's text colour.
     */
    private void log(String text, Font font, int color) {
        // Called from the worker thread as well as from run.
        Label line = new Label(text, font);
        if (color != -1) {
            line.setColor(color);
        }
        append(line);
        scrollDown();
    }
}
