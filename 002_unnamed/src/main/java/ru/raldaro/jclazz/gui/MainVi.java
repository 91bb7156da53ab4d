package ru.raldaro.jclazz.gui;

import javax.microedition.midlet.MIDlet;

import ru.raldaro.jclazz.core.io.JME_FileAccessor;
import unnamed.ClassFileReader;
import unnamed.DecompilerSettings;
import unnamed.SelectionListener;
import unnamed.Form;
import unnamed.MainCanvas;
import unnamed.FileBrowser;
import unnamed.PathListener;
import unnamed.SoftButton;

/**
 * Single listener for every screen's soft buttons and for file-chooser paths; onCommand dispatches
 * on button identity, so each button instance must be distinct.
 */
public final class MainVi extends MIDlet implements SelectionListener, PathListener
{
  //[{ Commands
  private SoftButton closeCommand = new SoftButton("Đóng", 4, 1, 0);
  private SoftButton saveJavaCommand = new SoftButton("Lưu", 3, 0, 0);
  private SoftButton createJinfoCommand = new SoftButton("Tạo jinfo", 3, 0, 1);

  /**
   * Discards edits: the settings form is refreshed from stored values before leaving.
   */
  private SoftButton cancelCommand = new SoftButton("Hu\u0309y bo\u0309", 4, 1, 0);
  private SoftButton saveSettingsCommand = new SoftButton("Lưu", 3, 0, 0);

  private SoftButton processCommand = new SoftButton("Quá trình!", 3, 0, 0);
  private SoftButton addJobCommand = new SoftButton("Thêm công việc mới", 3, 1, 0);

  private SoftButton backCommand = new SoftButton("Tr\u01a1\u0309 la\u0323i", 4, 1, 5);
  private SoftButton stopCommand = new SoftButton("D\u01b0\u0300ng", 3, 1, 0);
  private SoftButton closeConsoleCommand = new SoftButton("Đóng", 4, 1, 0);
  //}]

  /** The application's screens. */
  private Form mainMenu;
  private ClassCanvas classCanvas;
  private FileBrowser fileChooser;
  private OptionsForm settingsForm;
  private TaskListForm batchList;
  private DecompileConsole console;

  /** Main Canvas. */
  private MainCanvas display;

  /**
   * Builds every screen up front; only the console is created per batch run and dropped when it is
   * closed.
   */
  public MainVi()
  {
    DecompilerSettings.deobfuscate = false;
    DecompilerSettings.printBytecodeOnError = false;
    ClassFileReader.setStreamOpener(new JME_FileAccessor());

    display = MainCanvas.createInstance(this);

    mainMenu = new Form("jClazzME", 16, 0);
    mainMenu.setListener(this);
    mainMenu.addItem("Di\u0323ch ng\u01b0\u01a1\u0323c class", null);
    mainMenu.addItem("X\u01b0\u0309 li\u0301 Batch", null);
    mainMenu.addItem("Cài đặt", null);
    mainMenu.addItem("Thoa\u0301t", null);
    mainMenu.setSelectedIndex(0);

    settingsForm = new OptionsForm();
    settingsForm.setListener(this);
    settingsForm.addCommand(cancelCommand);
    settingsForm.addCommand(saveSettingsCommand);

    classCanvas = new ClassCanvas();
    classCanvas.setListener(this);
    classCanvas.addCommand(closeCommand);
    // Applies the stored display settings to the canvas before it is first shown.
    classCanvas.resetCommands();

    fileChooser = new FileBrowser("Chọn file class", (byte) 0);
    fileChooser.setFilters(new String[]{"class"});
    fileChooser.setPathListener(this);

    batchList = new TaskListForm();
    batchList.addCommand(processCommand);
    batchList.addCommand(backCommand);
    batchList.addCommand(addJobCommand);
    batchList.setListener(this);

    display.showScreen(mainMenu);
  }

  /**
   * Opens class file for decompiling & viewing.
   * @param path path of class file location, or null to return to the main menu
   */
  public final void openClassFile(String path)
  {
    if (path != null)
    {
      new LoadClassThread(this, path).start();
    }
    else
    {
      display.showScreen(mainMenu);
    }
  }

  public final void onCommand(SoftButton command)
  {
    // The main menu items map by index: 0 open class, 1 batch, 2 settings, 3 exit; reordering
    // addItem calls must keep this switch in step.
    if (command == Form.selectCommand)
    {
      switch (mainMenu.getSelectedIndex())
      {
        case 0:
          fileChooser.refresh();
          display.showScreen(fileChooser);
          break;

        case 1:
          display.showScreen(batchList);
          break;

        case 2:
          display.showScreen(settingsForm);
          break;

        case 3:
          notifyDestroyed();
          break;
      }
    }
    else if (command == closeCommand)
    {
      fileChooser.refresh();
      display.showScreen(fileChooser);
      // Clears the shown source and drops the loaded class so the next file starts from an empty
      // canvas.
      classCanvas.setText((String) null);
      classCanvas.updateLayout(); // free memory
    }
    else if (command == saveJavaCommand)
    {
      new SaveJavaThread(this).start();
    }
    else if (command == createJinfoCommand)
    {
      new SaveJinfoThread(this).start();
    }
    else if (command == cancelCommand)
    {
      settingsForm.refreshControls();
      display.showScreen(mainMenu);
    }
    else if (command == saveSettingsCommand)
    {
      settingsForm.saveSettings();
      // Re-applies colours and wrap mode so saved settings take effect on the class canvas
      // immediately.
      classCanvas.resetCommands();
      display.showScreen(mainMenu);
    }
    else if (command == addJobCommand)
    {
      // The new item is attached and added, then moved down one step at a time until the selection
      // index reaches the last row.
      TaskListForm tasks = this.batchList;
      PathItem item = new PathItem();
      item.attachTo(tasks);
      tasks.addPathItem(item);

      // move new item to the bottom
      while (tasks.getIndex() < tasks.size() - 1)
      {
        tasks.moveDown();
      }

      // simulate the command that edits the item's input
      tasks.onItemCommand(PathItem.changeInputCommand, item);
    }
    else if (command == backCommand)
    {
      display.showScreen(mainMenu);
    }
    else if (command == processCommand)
    {
      // A fresh console per run takes a snapshot of the current task paths; later list edits do
      // not affect a running batch.
      console = new DecompileConsole(batchList.getTaskPaths(), this);
      console.setListener(this);
      console.addCommand(stopCommand);
      display.showScreen(console);
      // Shown before starting so log lines appear as processing runs on the console's own thread.
      console.startProcessing();
    }
    else if (command == stopCommand)
    {
      console.requestStop();
    }
    else if (command == closeConsoleCommand)
    {
      display.showScreen(mainMenu);
      // Dropping the console releases its log; onConsoleFinished must not be called after this.
      console = null;
    }
  }

  /**
   * Called from the console's worker thread once the run loop ends, stopped or not; swaps Stop for
   * Close.
   */
  public final void onConsoleFinished()
  {
    console.removeItemFromList(stopCommand);
    console.addCommand(closeConsoleCommand);
  }

  public final void startApp()
  {
  }

  public final void pauseApp()
  {
  }

  public final void destroyApp(boolean unconditional)
  {
  }

  /**
   * Runs on a LoadClassThread. Save commands are removed first so they never refer to a previous
   * class while loading.
   */
  static void decompileFile(MainVi main, String path)
  {
    ClassCanvas canvas = main.classCanvas;
    canvas.removeItemFromList(main.saveJavaCommand);
    canvas.removeItemFromList(main.createJinfoCommand);

    canvas.setText("Đang tải file class ...");
    main.display.showScreen(canvas);
    canvas.repaint();
    // serviceRepaints forces the status text onto the screen before the blocking load begins.
    canvas.serviceRepaints();

    Throwable error = canvas.loadClassFile(path);
    if (error == null)
    {
      canvas.setText("Đang dịch ngược ...");
      canvas.repaint();
      canvas.serviceRepaints();

      if ((error = canvas.decompileClass()) == null)
      {
        canvas.addCommand(main.saveJavaCommand);
      }
      else
      {
        canvas.setText("Error while decompiling: " + error);
      }

      canvas.addCommand(main.createJinfoCommand);
    }
    else
    {
      canvas.setTitle("Error");
      canvas.setText("Error while loading class file: " + error);
    }

    canvas.repaint();
  }

  static ClassCanvas getClassCanvas(MainVi main)
  {
    return main.classCanvas;
  }
}
