package ru.raldaro.jclazz.gui;

final class LoadClassThread extends Thread
{
  private final String path;
  private final Main app;

  LoadClassThread(Main app, String path)
  {
    this.app = app;
    this.path = path;
  }

  public final void run()
  {
    Main.decompileFile(app, path);
  }
}
