/*
 * A selectable list item whose icon is a square swatch of its color. Pressing 5 or fire opens a
 * ColorPicker titled with the item's text. The picker reports back through visit, which takes the
 * picked color only for OK and then returns to the owner panel.
 */
package ru.raldaro.jclazz.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import unnamed.KeyCodes;
import unnamed.MainCanvas;
import unnamed.SelectionListener;
import unnamed.SoftButton;
import unnamed.TextItem;

public final class ColorItem extends TextItem implements SelectionListener
{
  private int color;
  private ColorPicker colorPicker;

  public ColorItem(String name, Font font, int color)
  {
    super(name, font, (byte) 0);
    setColor(color);
  }

  public final void setColor(int color)
  {
    this.color = color;

    // create a color image
    int size = getFont().getHeight() - 2;
    int[] data = new int[size * size];
    for (int i = 0; i < data.length; i++)
    {
      data[i] = color;
    }

    // pass the image
    super.setIcon(Image.createRGBImage(data, size, size, false));
  }

  public final int getColor()
  {
    return color;
  }

  /**
   * Empty override: the image is always the generated swatch, set through super.setIcon in
   * setColor.
   */
  public final void setIcon(Image image)
  {
  }

  public final boolean isSelectable()
  {
    return true;
  }

  public final boolean handleKey(int code, int event)
  {
    if ((code == Canvas.KEY_NUM5 || KeyCodes.isFireKey(code))
        && event == 0)
    {
      // show color picker
      MainCanvas display = MainCanvas.getInstance();
      // Kept in a field so that visit can read the picked color; visit releases it afterwards.
      colorPicker = new ColorPicker(getText(), color);
      colorPicker.setListener(this);
      display.setPanel(colorPicker);

      return true;
    }

    return false;
  }

  public final void visit(SoftButton command)
  {
    if (command == ColorPicker.okCommand)
    {
      // update color
      setColor(colorPicker.getColor());
    }

    // free memory
    colorPicker = null;

    // show owner screen
    MainCanvas.getInstance().setPanel(owner);
  }
}
