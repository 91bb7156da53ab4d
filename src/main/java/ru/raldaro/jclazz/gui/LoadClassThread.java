package ru.raldaro.jclazz.gui;

final class LoadClassThread extends Thread
{
  private final String path;
  private final MainVi app;

  LoadClassThread(MainVi app, String path)
  {
    this.app = app;
    this.path = path;
  }

  public final void run()
  {
    MainVi.decompileFile(app, path);
  }
}
