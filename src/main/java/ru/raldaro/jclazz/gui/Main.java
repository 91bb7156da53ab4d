package ru.raldaro.jclazz.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import ru.raldaro.jclazz.core.io.JME_FileAccessor;
import unnamed.ClassFileReader;
import unnamed.DecompilerSettings;

import ui.Action;
import ui.ActionListener;
import ui.CanvasList;
import ui.Painter;
import ui.filebrowser.FileBrowser;
import ui.filebrowser.FileBrowserListener;

public class Main extends MIDlet implements FileBrowserListener, ActionListener {

    private Painter painter;
    DecompileForm sourceCodeViewer;
    private FileBrowser openDialog;
    private CanvasList menu;
    private SettingsForm settingsForm;
    private TaskList taskList;
    private BatchProcessingConsole console;
    
    /**
     * Each action is matched by identity in actionPerformed, so these instances must be the same
     * ones added to the screens.
     */
    private Action closeSourceCodeViewer = new Action("Close", Action.BACK, Action.RIGHT, 0);
    private Action saveSourceCode = new Action("Save", Action.SIMPLE, Action.LEFT, 1);
    private Action hideBytecode = new Action("Not Bytecode", Action.SIMPLE, Action.LEFT, 0);
    private Action closeSettingsForm = new Action("Cancel", Action.BACK, Action.RIGHT, 0);
    private Action saveSettings = new Action("Save", Action.SIMPLE, Action.LEFT, 0);
    private Action startBatchProcessing = new Action("Process", Action.SIMPLE, Action.LEFT, 0);
    private Action addTask = new Action("Add new task", Action.SIMPLE, Action.RIGHT, 0);
    private Action closeTaskList = new Action("Back", Action.BACK, Action.RIGHT, 5);
    private Action stopBatchProcessing = new Action("Stop", Action.SIMPLE, Action.RIGHT, 0);
    private Action closeConsole = new Action("Close", Action.BACK, Action.RIGHT, 0);
    private Action showBytecode = new Action("Show Bytecode", Action.SIMPLE, Action.LEFT, 0);
    
    protected String currentFile;
    
    /**
     * The file accessor is installed on the class-file reader before any class is read.
     */
    public Main() {
        DecompilerSettings.deobfuscate = false;
        DecompilerSettings.printBytecodeOnError = false;
        // Initialize the class-file reader
        ClassFileReader.setStreamOpener(new JME_FileAccessor());
        // Create UI components
        painter = Painter.getPainter(this);
        createMenu();
        createSettingsForm();
        createSourceCodeViewer();
        // Gives the viewer its display colors and word wrapping before it is first shown.
        sourceCodeViewer.resetSettings();
        createOpenDialog();
        createTaskList();
        
        painter.showPaintable(menu);
    }
    
    private void createSourceCodeViewer() {
        sourceCodeViewer = new DecompileForm();
        sourceCodeViewer.setActionListener(this);
        sourceCodeViewer.addAction(closeSourceCodeViewer);
    }
    
    private void createMenu() {
        menu = new CanvasList("jClazzME", Font.SIZE_LARGE, 0);
        menu.setActionListener(this);
        menu.append("Decompile class", null);
        menu.append("Method decompile", null);
        menu.append("Batch processing", null);
        menu.append("Settings", null);
        menu.append("Exit", null);
        menu.setCursorAt(0);
    }

    private void createOpenDialog() {
        openDialog = new FileBrowser("Select class file", FileBrowser.MODE_FILE_SELECTION);
        openDialog.setFilterExtensions(new String[] {"class"});
        openDialog.setFileBrowserListener(this);
    }
    
    private void createSettingsForm() {
        settingsForm = new SettingsForm();
        settingsForm.setActionListener(this);
        settingsForm.addAction(closeSettingsForm);
        settingsForm.addAction(saveSettings);
    }
    
    private void createTaskList() {
        taskList = new TaskList();
        taskList.addAction(startBatchProcessing);
        taskList.addAction(closeTaskList);
        taskList.addAction(addTask);
        taskList.setActionListener(this);
    }
    
    public void fileSelected(String file, FileBrowser fileBrowser) {
        if (file != null) {
            new Thread() {
                public void run() {
                    decompile(file);
                    currentFile=file;
                    
                }
            }.start();
        } else {
            painter.showPaintable(menu);
        }
    }
    /**
     * Same as fileSelected; the bytecode toggles call it with currentFile.
     */
    public void decompileInBackground(String file) {
        if (file != null) {
            new Thread() {
                public void run() {
                decompile(file);
                currentFile=file;
                }
            }.start();
        } else {
            painter.showPaintable(menu);
        }
    }
    
    public void decompile(String fileName) {
        sourceCodeViewer.removeAction(saveSourceCode);
        // a method-mode run before leaves these on the viewer
        sourceCodeViewer.removeAction(hideBytecode);
        sourceCodeViewer.removeAction(showBytecode);
        painter.showPaintable(sourceCodeViewer);
        // Load clazz
        sourceCodeViewer.setText("Loading class file...");
        // Each progress text is painted at once with serviceRepaints before the slow call that
        // follows it.
        sourceCodeViewer.repaint();
        sourceCodeViewer.serviceRepaints();
        Throwable throwable;
        if ((throwable = sourceCodeViewer.loadClazz(fileName)) == null) {
            sourceCodeViewer.setText("Decompiling...");
            sourceCodeViewer.repaint();
            sourceCodeViewer.serviceRepaints();
            // Decompile clazz
            if ((throwable = sourceCodeViewer.decompileClazz()) == null) {
                // Decompiling succeeded!
            	if(DecompilerSettings.methodMode){
            		if(!DecompilerSettings.printLineNumbers){
            			sourceCodeViewer.addAction(showBytecode);
            		}
            		else {
            		   	sourceCodeViewer.addAction(hideBytecode);
            		}
                }
                sourceCodeViewer.addAction(saveSourceCode);
            } else {
                // Decompiling failed!
                sourceCodeViewer.setText(new StringBuffer("Error while decompiling: ").append(throwable).toString());
            }
        } else {
            // The title is set here because loadClazz sets it only on success.
            sourceCodeViewer.setTitle("Error");
            sourceCodeViewer.setText(new StringBuffer("Error while loading class file: ").append(throwable).toString());
        }
        // Set even when loading failed. loadClazz compares classFileName to skip reloading.
        sourceCodeViewer.main = this;
        sourceCodeViewer.classFileName = fileName;
        sourceCodeViewer.repaint();
    }
    
    public void actionPerformed(Action action) {
        if (action == CanvasList.SELECT_ACTION) {
            // Indices follow the append order in createMenu. Only entry 1 sets
            // DecompilerSettings.methodMode.
            switch (menu.getSelectedIndex()) {
            case 0:
            	DecompilerSettings.methodMode = false;
                openDialog.refresh();
                painter.showPaintable(openDialog);
                break;
            case 1:
                DecompilerSettings.methodMode = true;               	
                openDialog.refresh();
                painter.showPaintable(openDialog);
                break;
            case 2:
            	DecompilerSettings.methodMode = false;
                painter.showPaintable(taskList);
                break;
            case 3:
                DecompilerSettings.methodMode = false;
                painter.showPaintable(settingsForm);
                break;
            case 4:
                notifyDestroyed();
                break;
            } 
        } else if (action == closeSourceCodeViewer) {
            // Closing returns to the file browser rather than the menu, and frees both the text
            // and the loaded class.
            openDialog.refresh();
            painter.showPaintable(openDialog);
            sourceCodeViewer.setText(null);
            sourceCodeViewer.unloadClazz();
            // The method-mode values of the class are reset so the next file starts fresh.
            DecompilerSettings.methodName=" ";
            DecompilerSettings.methodIndex=0;
            DecompilerSettings.methodCount=0;
        } else if (action == saveSourceCode) {
            // Saving runs on its own thread so the Writing... message can be painted while the
            // file is written.
            new Thread() {
                public void run() {
                    sourceCodeViewer.saveSourceCode();
                }
            }.start();
        }
        	else if (action == hideBytecode) {          	
        		DecompilerSettings.printLineNumbers=false;
        		DecompilerSettings.bytecodeHiddenByKey=false;
            if(currentFile!=null){
            	decompileInBackground(currentFile);
            }
        }
        else if (action == showBytecode) {          	
    		DecompilerSettings.printLineNumbers=true;
    		DecompilerSettings.bytecodeHiddenByKey=false;
        if(currentFile!=null){
        	decompileInBackground(currentFile);
        }
        }
        else if (action == closeSettingsForm) {
            // Cancel does not call saveSettings, so the stored settings stay as they were.
            settingsForm.refreshControls();
            painter.showPaintable(menu);
        } else if (action == saveSettings) {
            settingsForm.saveSettings();
            // resetSettings reapplies the newly saved display settings to the viewer.
            sourceCodeViewer.resetSettings();
            painter.showPaintable(menu);
        } else if (action == addTask) {
            taskList.addTask();
        } else if (action == closeTaskList) {
            painter.showPaintable(menu);
        } else if (action == startBatchProcessing) {
            // A new console is built for each run from the task list's folders, and this object is
            // passed to it; processingFinished later swaps its Stop action for Close.
            console = new BatchProcessingConsole(taskList.getProcessingFolders(), this);
            console.setActionListener(this);
            console.addAction(stopBatchProcessing);
            painter.showPaintable(console);
            console.start();
        } else if (action == stopBatchProcessing) {
            console.stop();
        } else if (action == closeConsole) {
            painter.showPaintable(menu);
            // The reference is dropped, and the next run builds a new console.
            console = null;
        }
    }
    
    /**
     * Swaps Stop for Close so the finished console can be dismissed, which returns to the menu.
     */
    public void processingFinished() {
        console.removeAction(stopBatchProcessing);
        console.addAction(closeConsole);
    }
    
    public void startApp() {
        // The menu was shown before the MIDlet started; the emulator paints it only once asked again.
        painter.repaint();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

}
