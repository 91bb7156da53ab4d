package ru.raldaro.jclazz.gui;

/**
 * Writes the .java file off the UI thread so the message box can be shown while writing.
 */
final class SaveJavaThread extends Thread
{
  private final Main app;

  SaveJavaThread(Main app)
  {
    this.app = app;
  }

  public final void run()
  {
    Main.getClassCanvas(app).refreshScrollBars();
  }
}
