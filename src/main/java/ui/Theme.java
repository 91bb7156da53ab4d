/*
 * Holds the colours and icon images that the ui package's painting code shares, as public static
 * fields. The colours are 0xRRGGBB ints read at paint time, for example by TextField. They are not
 * final, so changing them at runtime affects later paints. The class only holds state, and the
 * private constructor stops instances.
 */
package ui;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Theme
{
  public static Image radioButtonIcons;
  public static Image checkBoxIcons;

  /**
   * Both images load once, when the class is first used.
   */
  static
  {
    try
    {
      radioButtonIcons  = Image.createImage( "/rb.png" );
      checkBoxIcons     = Image.createImage( "/cb.png" );
    }
    catch( IOException e )
    {
      // A failed load prints its stack trace; the failing image and any image not yet loaded stay
      // null.
      e.printStackTrace();
    }
  }

  // Background
  public static int background          = 0xE1E6FA,

  // Bars
                    barTop              = 0xA6C6EA,
                    barBottom           = 0x6CA0D1,
                    barBorderOuter      = 0x375D81,
                    barBorderInner      = 0xBAD2F4,
                    softbarText         = 0x183152,
                    titlebarText        = 0x183152,

  // Text
                    text                = 0x000000,
                    selectedText        = 0xFFFFFF,

  // Cursor
                    cursorTop           = 0x3A79C9,
                    cursorBottom        = 0x23497A,
                    cursorBorder        = 0x375D81,

  // Scroll bars
                    scrollBarBackground = 0xF0F0F0,
                    scrollBarBorderOuter= 0xA0A0A0,
                    scrollBarBorderInner= 0xC0C0C0,
                    scrollBarSliderLeft = 0xF5F5F5,
                    scrollBarSliderRight= 0xC0C0C0,
                    scrollBarSliderBorder=0x808080,

  // Disabled item
                    disabledBackground  = 0xF4F4F4,
                    disabled            = 0x808080,

  // Buttons
                    buttonLight         = 0xEFEFEF,
                    buttonDark          = 0x6C7079,
                    buttonText          = 0xFFFF32,
                    buttonLightBorder   = 0xAAAAAA,
                    buttonDarkBorder    = 0x6C7079,

  // Text field
                    textfieldBackground = 0xFFFFFF,
                    textfieldBorder     = 0x000000,
                    textfieldText       = 0x000000,
                    textfieldHintBackground=0x929481,
                    textfieldHintText   = 0xFFFFFF,
                    textfieldCaret      = 0x000000,
                    textfieldActiveSymbolBackground=0xA4CFFF,

  // Menu
                    menuBackground      = 0xE1E6FA,
                    menuBorder          = 0x000000,

                    menuItem            = 0x000000,
                    
                    selectedMenuItem    = 0xFFFFFF;

  private Theme() { }
}
