package ru.raldaro.jclazz.gui;

import javax.microedition.lcdui.Font;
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
 * Single listener for every screen's soft buttons and for file-chooser paths; visit dispatches
 * on button identity, so each button instance must be distinct.
 */
public final class MainVi extends MIDlet implements SelectionListener, PathListener
{
  //[{ Commands
  private SoftButton closeCommand = new SoftButton("Đóng", 4, 1, 0);
  private SoftButton saveJavaCommand = new SoftButton("Lưu", 3, 0, 0);
  private SoftButton createJinfoCommand = new SoftButton("Tạo jinfo", 3, 0, 1);

  private SoftButton cancelCommand = new SoftButton("Hu\u0309y bo\u0309", 4, 1, 0);
  private SoftButton saveSettingsCommand = new SoftButton("Lưu", 3, 0, 0);

  private SoftButton processCommand = new SoftButton("Quá trình!", 3, 0, 0);
  private SoftButton addJobCommand = new SoftButton("Thêm công việc mới", 3, 1, 0);

  private SoftButton backCommand = new SoftButton("Tr\u01a1\u0309 la\u0323i", 4, 1, 5);
  private SoftButton stopCommand = new SoftButton("D\u01b0\u0300ng", 3, 1, 0);
  /**
   * Only offered once the console finishes, when onConsoleFinished swaps it in for stopCommand.
   */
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

  public MainVi()
  {
    DecompilerSettings.deobfuscate = false;
    DecompilerSettings.printBytecodeOnError = false;
    ClassFileReader.setStreamOpener(new JME_FileAccessor());

    display = MainCanvas.createInstance(this);

    mainMenu = new Form("jClazzME", Font.SIZE_LARGE, 0);
    mainMenu.setListener(this);
    mainMenu.addOption("Di\u0323ch ng\u01b0\u01a1\u0323c class", null);
    mainMenu.addOption("X\u01b0\u0309 li\u0301 Batch", null);
    mainMenu.addOption("Cài đặt", null);
    mainMenu.addOption("Thoa\u0301t", null);
    mainMenu.setSelectedIndex(0);

    settingsForm = new OptionsForm();
    settingsForm.setListener(this);
    settingsForm.addItemToList(cancelCommand);
    settingsForm.addItemToList(saveSettingsCommand);

    classCanvas = new ClassCanvas();
    classCanvas.setListener(this);
    classCanvas.addItemToList(closeCommand);
    classCanvas.resetSettings();

    fileChooser = new FileBrowser("Chọn file class", (byte) 0);
    fileChooser.setFilters(new String[]{"class"});
    fileChooser.setPathListener(this);

    batchList = new TaskListForm();
    batchList.addItemToList(processCommand);
    batchList.addItemToList(backCommand);
    batchList.addItemToList(addJobCommand);
    batchList.setListener(this);

    display.setPanel(mainMenu);
  }

  /**
   * Opens class file for decompiling & viewing.
   * @param path path of class file location, or null to return to the main menu
   */
  public final void onPathSelected(String path)
  {
    if (path != null)
    {
      new LoadClassThread(this, path).start();
    }
    else
    {
      display.setPanel(mainMenu);
    }
  }

  public final void visit(SoftButton command)
  {
    // The main menu items map by index: 0 open class, 1 batch, 2 settings, 3 exit; reordering
    // addOption calls must keep this switch in step.
    if (command == Form.DEFAULT_PROMPT)
    {
      switch (mainMenu.getSelectedIndex())
      {
        case 0:
          fileChooser.refresh();
          display.setPanel(fileChooser);
          break;

        case 1:
          display.setPanel(batchList);
          break;

        case 2:
          display.setPanel(settingsForm);
          break;

        case 3:
          notifyDestroyed();
          break;
      }
    }
    else if (command == closeCommand)
    {
      // Returns to the browser; the text and the class are dropped so their memory can be
      // reclaimed before the next load.
      fileChooser.refresh();
      display.setPanel(fileChooser);
      classCanvas.setText(null);
      classCanvas.unloadClassFile(); // free memory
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
      display.setPanel(mainMenu);
    }
    else if (command == saveSettingsCommand)
    {
      // The settings are stored first, then reapplied to the viewer so that it matches them.
      settingsForm.saveSettings();
      classCanvas.resetSettings();
      display.setPanel(mainMenu);
    }
    else if (command == addJobCommand)
    {
      batchList.addTask();
    }
    else if (command == backCommand)
    {
      display.setPanel(mainMenu);
    }
    else if (command == processCommand)
    {
      // Each run gets a new console with the current task list; it needs this object as listener
      // so that stop and close reach visit.
      console = new DecompileConsole(batchList.getTaskPaths(), this);
      console.setListener(this);
      console.addItemToList(stopCommand);
      display.setPanel(console);
      // Started only after the console is the visible panel.
      console.startProcessing();
    }
    else if (command == stopCommand)
    {
      // Only raises the flag; the worker ends after the file in progress and then calls
      // onConsoleFinished.
      console.requestStop();
    }
    else if (command == closeConsoleCommand)
    {
      display.setPanel(mainMenu);
      console = null;
    }
  }

  public final void onConsoleFinished()
  {
    // Runs on the console's worker thread once run ends, whether or not it was stopped.
    console.removeItemFromList(stopCommand);
    console.addItemToList(closeConsoleCommand);
  }

  public final void startApp()
  {
    // The menu was shown before the MIDlet started; the emulator paints it only once asked again.
    display.repaint();
  }

  public final void pauseApp()
  {
  }

  public final void destroyApp(boolean unconditional)
  {
  }

  static void decompileFile(MainVi main, String path)
  {
    ClassCanvas canvas = main.classCanvas;
    canvas.removeItemFromList(main.saveJavaCommand);
    canvas.removeItemFromList(main.createJinfoCommand);

    canvas.setText("Đang tải file class ...");
    main.display.setPanel(canvas);
    canvas.repaint();
    canvas.serviceRepaints();

    Throwable error = canvas.loadClassFile(path);
    if (error == null)
    {
      canvas.setText("Đang dịch ngược ...");
      canvas.repaint();
      canvas.serviceRepaints();

      if ((error = canvas.decompileClass()) == null)
      {
        canvas.addItemToList(main.saveJavaCommand);
      }
      else
      {
        canvas.setText("Error while decompiling: " + error);
      }

      canvas.addItemToList(main.createJinfoCommand);
    }
    else
    {
      canvas.setTitle("Error");
      canvas.setText("Error while loading class file: " + error);
    }

    canvas.repaint();
  }

  /**
   * Lets the save threads reach the private canvas.
   */
  static ClassCanvas getClassCanvas(MainVi main)
  {
    return main.classCanvas;
  }
}
