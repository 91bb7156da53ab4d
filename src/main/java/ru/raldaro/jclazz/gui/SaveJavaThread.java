/*
 * Saves the displayed source next to the class file on a separate thread.
 */
package ru.raldaro.jclazz.gui;

final class SaveJavaThread extends Thread
{
  private final MainVi app;

  SaveJavaThread(MainVi app)
  {
    this.app = app;
  }

  public final void run()
  {
    MainVi.getClassCanvas(app).saveSourceCode();
  }
}
