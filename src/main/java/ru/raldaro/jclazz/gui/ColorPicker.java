/*
 * Edits an RGB color with three sliders: keys 1 and 3 lower and raise red, 4 and 6 do the same for
 * green, and 7 and 9 for blue. Values wrap around at the ends. Each slider's gradient varies only
 * its own channel while holding the other two, and a preview box fills the space below. Holding a
 * key speeds up the stepping, and key events of type 2 reset the shared repeat counter.
 */
package ru.raldaro.jclazz.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ui.Theme;
import ui.Util;
import unnamed.BasePanel;
import unnamed.SoftButton;

public final class ColorPicker extends BasePanel
{
  private int red, green, blue;
  private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  /**
   * Public and static so that listeners such as ColorItem can recognise OK by identity.
   */
  public static final SoftButton okCommand = new SoftButton("OK", 3, 0, 0);
  private static SoftButton cancelCommand = new SoftButton("Cancel", 4, 1, 0);

  public ColorPicker(String name, int color)
  {
    setTitle(name);

    red = Util.getRedChannel(color);
    green = Util.getGreenChannel(color);
    blue = color & 0xff;

    addItemToList(okCommand);
    addItemToList(cancelCommand);
  }

  protected final void paintContent(Graphics graphics)
  {
    graphics.setColor(Theme.background);
    graphics.fillRect(0, 0, getContentWidth(), getContentHeight());
    graphics.setColor(0);
    graphics.setFont(labelFont);
    int separator = labelFont.getHeight() + 10;

    int y = 10;
    drawSlider(graphics, 'R', Util.makeColor(0, green, blue), Util.makeColor(255, green, blue), y, red);
    drawSlider(graphics, 'G', Util.makeColor(red, 0, blue), Util.makeColor(red, 255, blue), y += separator, green);
    drawSlider(graphics, 'B', Util.makeColor(red, green, 0), Util.makeColor(red, green, 255), y += separator, blue);

    int previewWidth = getContentWidth() - 20;
    int previewHeight = getContentHeight() - (y += separator) - 20;

    graphics.setColor(0);
    graphics.drawRect(10, y, previewWidth, previewHeight);
    graphics.setColor(red, green, blue);
    graphics.fillRect(11, y + 1, previewWidth - 1, previewHeight - 1);
  }

  public final void onKey(int code, int event) {
    switch (event)
    {
      case 0:
      case 1:
        switch (code)
        {
          case Canvas.KEY_NUM1:
            red = decrease(red);
            break;

          case Canvas.KEY_NUM3:
            red = increase(red);
            break;

          case Canvas.KEY_NUM4:
            green = decrease(green);
            break;

          case Canvas.KEY_NUM6:
            green = increase(green);
            break;

          case Canvas.KEY_NUM7:
            blue = decrease(blue);
            break;

          case Canvas.KEY_NUM9:
            blue = increase(blue);
            break;
        }

        break;

      case 2:
        repeatCount = 0;
        break;
    }

    repaint();
    serviceRepaints();
  }

  private void drawSlider(Graphics g, char name, int c1, int c2, int y, int value)
  {
    int charWidth = labelFont.charWidth('8');
    int lineHeight = labelFont.getHeight();
    int labelWidth = charWidth + 10;
    // Room is left for the label and three digits, e.g. a content width of 240 and 8-pixel digits
    // give a label width of 18 and a slider of 188.
    int sliderWidth = getContentWidth() - (charWidth * 3 + 10) - labelWidth;
    int sliderX = labelWidth;

    int valueX = labelWidth + sliderWidth + 5;
    // Value 0 maps to the slider's left edge and 255 to its right edge, e.g. 128 gives 18 +
    // 188*128/255 = 112.
    int pointerX = labelWidth + sliderWidth * value / 255;

    g.setColor(0);
    g.drawChar(name, 5, y, 0);
    g.drawString(Integer.toString(value), valueX, y, 0);

    g.drawRect(sliderX, y, sliderWidth, lineHeight);
    Util.drawGradient(g, sliderX + 1, y + 1, sliderWidth - 1, lineHeight - 1, c1, c2, false);

    g.setColor(0);

    // lower pointer triangle
    int dy = y + lineHeight + 2;
    // Seven black rows that narrow from 13 pixels wide just below the slider to a tip pointing up
    // into it.
    for (int i = 6; i >= 0; i--)
    {
      g.drawLine(pointerX - i, dy, pointerX + i, dy);
      dy--;
    }

    g.setColor(0xffffff);

    // upper pointer triangle
    dy = y - 2;
    // The white triangle mirrors it above the slider, widest at y - 2 and pointing down into it.
    for (int i = 6; i >= 0; i--)
    {
      g.drawLine(pointerX - i, dy, pointerX + i, dy);
      dy++;
    }
  }

  public final int getColor()
  {
    return Util.makeColor(red, green, blue);
  }

  private int repeatCount;

  private int increase(int color)
  {
    // The first 21 steps since the last reset move by 1 and later ones by 4; going past 255 wraps
    // to 0, e.g. 254 + 4 gives 0.
    color += repeatCount++ > 20 ? 4 : 1;
    if (color > 255) color = 0;
    return color;
  }

  private int decrease(int color)
  {
    color -= repeatCount++ > 20 ? 4 : 1;
    if (color < 0) color = 255;
    return color;
  }
}
