package ru.raldaro.jclazz.gui;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.raldaro.jclazz.core.infoj.ClazzPrinter;
import ui.Util;
import unnamed.BufferedOutput;
import unnamed.ClassFile;
import unnamed.Utf8Writer;
import unnamed.Decompiler;
import unnamed.DecompilerFactory;
import unnamed.FileConnection;
import unnamed.FileConnectionOutputStream;
import unnamed.MainCanvas;
import unnamed.TextViewer;

public final class ClassCanvas extends TextViewer
{
  /**
   * Null until loadClassFile succeeds, and null again after unloadClassFile; both save methods
   * return at once while it is null.
   */
  private ClassFile classFile;
  /**
   * showMessage sets messageVisible, messageLines and shadowPixels together, and onKey clears them
   * together; paintContent reads the other two only while this flag is true.
   */
  private boolean messageVisible;
  private Vector messageLines;
  private int[] shadowPixels;
  private int messageWidth, messageHeight;
  private Font messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public ClassCanvas()
  {
    setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
  }

  //[{ Actions

  public final Throwable loadClassFile(String path)
  {
    // Cleared first, so a failed load leaves no earlier class behind for the save methods.
    classFile = null;
    try
    {
      classFile = new ClassFile(path);
      setTitle(classFile.getThisClass().getFullyQualifiedName());
    }
    catch (Throwable error)
    {
      error.printStackTrace();
      return error;
    }

    return null;
  }

  public final void unloadClassFile()
  {
    classFile = null;
    System.gc();
  }

  public final Throwable decompileClass()
  {
    Decompiler decompiler = DecompilerFactory.create(classFile);
    try
    {
      setText(decompiler.decompile());
    }
    catch (Throwable error)
    {
      error.printStackTrace();
      return error;
    }

    return null;
  }

  public final void saveSourceCode()
  {
    if (classFile == null) return;

    showMessage("Writing...");
    MainCanvas.setSwitching(true);

    // The extension after the last dot is replaced, e.g. /root/Foo.class becomes /root/Foo.java.
    String path = classFile.getName();
    String newPath = path.substring(0, path.lastIndexOf('.')) + ".java";
    FileConnection file = new FileConnection(newPath, Connector.READ_WRITE);
    String message;
    try
    {
      Writer writer = new OutputStreamWriter(new BufferedOutput(new FileConnectionOutputStream(file)), "UTF-8");
      writer.write(getText());
      // The writer is closed before the connection, so its buffered characters reach the file
      // while it is still open.
      writer.close();
      file.close();
      message = "File " + newPath + " written!";
    }
    catch (Throwable error)
    {
      message = "Can't create " + newPath + " (" + error + ").";
    }

    MainCanvas.setSwitching(false);
    showMessage(message);

    repaint();
    serviceRepaints();
  }

  /**
   * Copies the shared DisplaySettings into the viewer; MainVi calls it at start and after the
   * settings are saved.
   */
  public final void resetSettings()
  {
    setBackColor(DisplaySettings.backgroundColor);
    setTextColor(DisplaySettings.textColor);
    setWrap(DisplaySettings.wordWrap);
  }

  public final void saveJinfo()
  {
    if (classFile == null) return;

    String path = classFile.getName();
    String newPath = path.substring(0, path.lastIndexOf('.')) + ".jinfo";

    showMessage("Writing...");
    MainCanvas.setSwitching(true);

    FileConnection file = new FileConnection(newPath, Connector.READ_WRITE);
    String message;
    try
    {
      ClazzPrinter textWriter;
      (textWriter = new ClazzPrinter(new Utf8Writer(new BufferedOutput(new FileConnectionOutputStream(file)))))
              .print(classFile);
      textWriter.close();
      file.close();
      message = "File " + newPath + " written!";
    }
    catch (Throwable error)
    {
      message = "Can't create " + newPath + " (" + error + ").";
    }

    MainCanvas.setSwitching(false);
    showMessage(message);

    repaint();
    serviceRepaints();
  }

  //}

  public final void onKey(int code, int event)
  {
    // While the box is shown, a key event of type 0 only dismisses it and never reaches the
    // viewer.
    if (messageVisible && event == 0)
    {
      messageVisible = false;
      messageLines = null;
      shadowPixels = null;
      repaint();
      return;
    }

    super.onKey(code, event);

    // toggle compact mode by '*'
    if (code == Canvas.KEY_STAR
        && event == 0)
    {
      setCompact(!isCompact());
      repaint();
    }
  }

  public final void paintContent(Graphics g)
  {
    super.paintContent(g);

    // draw message box
    if (messageVisible)
    {
      int canvasWidth = getContentWidth();
      int canvasHeight = getContentHeight();
      // Centered in the content area, e.g. a width of 240 and a 150-wide box give x = 45.
      int x = (canvasWidth - messageWidth) / 2;
      int y = (canvasHeight - messageHeight) / 2;

      // draw frame (rect with gradient)
      g.setColor(0);
      // The black frame sits two pixels outside the text and the gradient one pixel outside it.
      g.drawRect(x - 2, y - 2, messageWidth + 2, messageHeight + 2);
      Util.drawGradient(g, x - 1, y - 1, messageWidth + 1, messageHeight + 1, 0xffffff, 0xe4e4f0, true);

      // draw text
      g.setFont(messageFont);
      g.setColor(0);
      int lineHeight = messageFont.getHeight();
      int size = messageLines.size();
      for (int i = 0; i < size; i++)
      {
        g.drawString((String) messageLines.elementAt(i), x, y, 0);
        y += lineHeight;
      }

      // reset translation to draw the shadow
      int xOffset = g.getTranslateX();
      int yOffset = g.getTranslateY();
      g.translate(-xOffset, -yOffset);

      // draw shadow
      x = (canvasWidth - messageWidth) / 2 + 2 + xOffset;
      y = (canvasHeight + messageHeight) / 2 + 1 + yOffset;
      int x2 = (canvasWidth + messageWidth) / 2 + 1 + xOffset;
      int y2 = (canvasHeight - messageHeight) / 2 + 1 + yOffset;

      // two shadow layers
      int step = shadowPixels.length / 2;
      int offset = 0;
      for (int i = 0; i < 2; i++)
      {
        // draw lower side
        g.drawRGB(shadowPixels, offset, step, x++, y++, messageWidth, 1, true);

        // draw right side
        g.drawRGB(shadowPixels, offset, 1, x2++, y2++, 1, messageHeight, true);

        offset += step;
      }

      g.translate(xOffset, yOffset);
    }
  }

  /**
   * Shows a message box over the text.
   * @param message text shown in the message box
   */
  private void showMessage(String message)
  {
    // create message box
    messageVisible = true;
    messageLines = Util.getMultiLineText(message, messageFont, getContentWidth() * 4 / 5, 0);

    // The box takes the width of the widest wrapped line and one font height per line.
    int tmp, width = messageFont.stringWidth((String) messageLines.firstElement());
    int size = messageLines.size();
    for (int i = 0; i < size; i++)
    {
      if ((tmp = messageFont.stringWidth((String) messageLines.elementAt(i))) > width)
      {
        width = tmp;
      }
    }

    messageWidth = width;
    messageHeight = messageFont.getHeight() * size;
    int shadowSize = Math.max(messageWidth, messageHeight);

    // prepare shadow pixels
    shadowPixels = null; // release the old buffer first
    shadowPixels = new int[shadowSize << 1];

    for (int i = 0; i < 2; i++)
    {
      // The pixels are black with only alpha set: 150 for the first, inner layer and 75 for the
      // second, so the shadow fades outward.
      int alpha = ((150 * (2 - i) / 2) << 24);
      int offset = i * shadowSize;
      for (int j = 0; j < shadowSize; j++)
      {
        shadowPixels[offset + j] = alpha;
      }
    }

    // refresh screen
    repaint();
    serviceRepaints();
  }
}
