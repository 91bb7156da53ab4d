/*
 * Writes the loaded class's .jinfo listing on a separate thread.
 */
package ru.raldaro.jclazz.gui;

final class SaveJinfoThread extends Thread
{
  private final MainVi app;

  SaveJinfoThread(MainVi app)
  {
    this.app = app;
  }

  public final void run()
  {
    MainVi.getClassCanvas(app).saveJinfo();
  }
}
