package ru.raldaro.jclazz.gui;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;

import unnamed.BufferedOutput;
import unnamed.ClassFile;
import unnamed.DecompilerFactory;
import unnamed.FileConnection;
import unnamed.FileConnectionOutputStream;
import unnamed.ListBox;
import unnamed.ObjectSet;
import unnamed.TextItem;

public final class DecompileConsole extends ListBox implements Runnable
{
  /**
   * Each row is {input directory, output directory}; both are joined to entry names and package
   * paths with no separator added.
   */
  private String[][] jobs;
  private MainVi app;

  /**
   * The current job's directories, set by run and read throughout the recursive walk.
   */
  private String outputDir, inputDir;
  private Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

  /**
   * Volatile because requestStop writes it from a different thread than the worker that reads it.
   */
  private volatile boolean stopped;
  /**
   * Output directories made during this run, so mkdirs is skipped for later classes in the same
   * package.
   */
  private ObjectSet createdDirs = new ObjectSet();

  public DecompileConsole(String[][] jobs, MainVi app)
  {
    super("Console");
    this.jobs = jobs;
    this.app = app;
  }

  public final void startProcessing()
  {
    createdDirs.clear();
    stopped = false;
    new Thread(this).start();
  }

  public final void requestStop()
  {
    stopped = true;
  }

  public final void run()
  {
    long startTime = System.currentTimeMillis();
    for (int i = 0; i < jobs.length && !stopped; i++)
    {
      inputDir = jobs[i][0];
      outputDir = jobs[i][1];

      logStatus("Processing " + inputDir);

      try
      {
        // An error in one job is logged, and the loop moves on to the next job.
        processDirectory(inputDir);
      }
      catch (Throwable error)
      {
        error.printStackTrace();
        logError(error.toString());
      }
    }

    long diff = System.currentTimeMillis() - startTime;
    logStatus(stopped ? "Stopped" : "Done");

    // E.g. 3,725,000 ms gives 3725 s, shown as 1 hours 2 minutes 5 seconds; zero hours and zero
    // minutes are left out, but seconds are always shown.
    long totalSeconds = diff / 1000L;
    long seconds = totalSeconds % 60L;
    long totalMinutes = totalSeconds / 60L;
    long minutes = totalMinutes % 60L;
    long hours = totalMinutes / 60L;

    StringBuffer time = new StringBuffer();
    if (hours > 0L)
    {
      time.append(hours).append(" hours ");
    }
    if (minutes > 0L)
    {
      time.append(minutes).append(" minutes ");
    }
    time.append(seconds).append(" seconds");
    logInfo("(time: " + time.toString() + ")");

    app.onConsoleFinished();
  }

  private void processDirectory(String path)
  {
    if (stopped)
    {
      return;
    }

    Enumeration entries = null;
    // A failed listing leaves entries null, and it is then logged below as a missing directory.
    try
    {
      FileConnection listing = new FileConnection(path, Connector.READ);
      try
      {
        entries = listing.list();
      }
      finally
      {
        listing.close();
      }
    }
    catch (IOException ignored)
    {
    }

    if (entries != null)
    {
      while (entries.hasMoreElements())
      {
        if (stopped) return;

        // search for sub-directories
        String name = (String) entries.nextElement();
        if (name.endsWith("/"))
        {
          processDirectory(path + name);
        }
        else
        {
          // The path relative to the job's input directory, e.g. input /in/, path /in/a/ and name
          // B.class give a/B.class.
          String file = (path + name).substring(inputDir.length());

          // process class files
          if (file.toLowerCase().endsWith(".class")
              && name.indexOf('$') < 0)
          {
            logInfo("Processing file " + file);

            // read class file
            ClassFile classFile = null;
            try
            {
              classFile = new ClassFile(path + name);
            }
            catch (Exception error)
            {
              error.printStackTrace();
            }

            if (classFile != null)
            {
              // decompile class file
              String code = null;
              try
              {
                code = DecompilerFactory.create(classFile).decompile();
              }
              catch (Throwable error)
              {
                error.printStackTrace();
              }
              if (code != null)
              {
                // output directory follows the package name
                String packageName = classFile.getThisClass().getPackageName();
                // Classes with no package go straight into the output directory; package a.b goes
                // to outputDir + a/b.
                String relPath = packageName != null ? packageName.replace('.', '/') : "";
                String outputPath = outputDir + relPath;

                // create directory if needed
                FileConnection dir = new FileConnection(outputPath, Connector.READ_WRITE);
                if (createdDirs.contains(outputPath) || dir.mkdirs())
                {
                  createdDirs.add(outputPath);

                  // create file
                  FileConnection srcFile = new FileConnection(dir, classFile.getThisClass().getSimpleName() + ".java");
                  try
                  {
                    Writer writer = new OutputStreamWriter(new BufferedOutput(new FileConnectionOutputStream(srcFile)), "UTF-8");
                    writer.write(code);
                    writer.close();
                    srcFile.close();
                    dir.close();

                    // ok!
                    addItem(createColoredItem("Processed!", 0xbb << 8));
                    scrollToEnd();
                  }
                  catch (Throwable error)
                  {
                    error.printStackTrace();
                    logError("Can't create file " + srcFile.getPath());
                  }
                }
                else
                {
                  logError("Can't create directory " + outputPath);
                }
              }
              else
              {
                logError("Error while decompiling");
              }
            }
            else
            {
              logError("Error while loading");
            }
          }
        }
      }
    }
    else
    {
      logError("Directory doesn't exist: " + path);
    }
  }

  private void logInfo(String text)
  {
    addItem(new TextItem(text, plainFont, (byte) 0));
    scrollToEnd();
  }

  private void logError(String text)
  {
    addItem(createColoredItem(text, 0xbb << 16));
    scrollToEnd();
  }

  private void logStatus(String text)
  {
    addItem(new TextItem(text, boldFont, (byte) 0));
    scrollToEnd();
  }

  private TextItem createColoredItem(String text, int color)
  {
    TextItem item = new TextItem(text, plainFont, (byte) 0);
    item.setColor(color);
    return item;
  }
}
