/*
 * Displays read-only text as a scrollable list of lines. setText splits the text with
 * Util.getMultiLineText, wrapping at the client width when wordWrap is on. When wrapping is off,
 * it instead sizes a horizontal scroll bar from the widest line. setFont and setWordWrap both
 * re-run setText on the kept text, which resets the view. Keys scroll by line, by page or by 20
 * pixels. In method mode the 2 and 8 keys change the shared methodIndex setting and call back into
 * main with classFileName.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.DecompilerSettings;
import ru.raldaro.jclazz.gui.Main;

public class TextViewer extends Paintable
{
  private Font font = Font.getDefaultFont();
  public Highlighter highlighter     = new Highlighter( "/res/j2me.stx" );
  private Vector textLines    = new Vector( 0 );
  private String text;
  private byte lineSpacing;
  private int topLineIndex, backgroundColor = 0xFFFFFF, textColor;
  private boolean wordWrap = true;
  private int maxLineWidth;
  private int leftOffset;
  public Main main;
  public String classFileName;
  
  public TextViewer()
  {
    setVerticalScrollBarVisible( true );
  }

  public synchronized void setText( String text )
  {
    this.text = text;

    // setText and paint both lock this object, so paint never sees textLines while it is null
    // here.
    textLines = null;
    
    if( text != null )
      textLines = Util.getMultiLineText( text, font, wordWrap ? getClientWidth() : -1, 0 );
    else
      textLines = new Vector( 0 );

    maxLineWidth = 0;
    if( !wordWrap && text != null && !textLines.isEmpty() )
    {
      maxLineWidth = font.stringWidth( (String) textLines.firstElement() );

      int width;
      for( int i = 1; i < textLines.size(); i++ )
        if( (width = font.stringWidth( (String) textLines.elementAt( i ) )) > maxLineWidth )
          maxLineWidth = width;

      // The horizontal bar appears only when the widest line is wider than the client area. Its
      // size is that line's width and its slider is the visible width, both in pixels.
      if( maxLineWidth <= getClientWidth() )
        setHorizontalScrollBarVisible( false );
      else
      {
        setHorizontalScrollBarVisible( true );

        int clientWidth = getClientWidth();

        ScrollBar scrollBar = getHorizontalScrollBar();
        scrollBar.setSize( maxLineWidth );
        scrollBar.setSliderSize( clientWidth );
      }
    }
    else
      setHorizontalScrollBarVisible( false );
    
    topLineIndex = 0;
    leftOffset   = 0;

    int linesCount = textLines.size();
 
    // The vertical bar counts lines: its size is the line count plus the slider size minus 1, so
    // its largest value is the last line index. For 10 lines and 4 lines per screen, size 13 minus
    // slider 4 gives 9.
    if( linesCount > 1 )
    {
      ScrollBar scrollBar = getVerticalScrollBar();
      scrollBar.setEnabled( true );

      int clientHeight  = getClientHeight();
      int sliderSize    = clientHeight / (font.getHeight() + lineSpacing);
      scrollBar.setSize( textLines.size() + sliderSize - 1 );
      scrollBar.setSliderSize( sliderSize );
      scrollBar.setValue( 0 );
    }
    else
      getVerticalScrollBar().setEnabled( false );
  }

  public String getText()
  {
    return text;
  }

  public void setFont( Font font )
  {
    this.font = font;
    setText( getText() );
  }

  public Font getFont()
  {
    return font;
  }

  public void setWordWrap( boolean wordWrap )
  {
    if( this.wordWrap != wordWrap )
    {
      this.wordWrap = wordWrap;
      setText( getText() );
    }
  }

  public boolean isWordWrap()
  {
    return wordWrap;
  }

  protected synchronized void paint( Graphics g )
  {
    g.setFont( font );
    g.setColor( backgroundColor );

    int clientHeight = getClientHeight();

    // The whole Painter screen is cleared, not only the client area.
    g.fillRect( 0, 0, Painter.instance.getWidth(), Painter.instance.getHeight() );

    int lineHeight        = font.getHeight() + lineSpacing;
    int linesPerScreen    = clientHeight / lineHeight;
    // One line past a full screen is drawn so that a partly visible bottom line shows. With 100
    // pixels and 12-pixel lines that is 9 lines, and fewer near the end.
    int bottomLineIndex   = topLineIndex +
                            Math.min( textLines.size() - topLineIndex, linesPerScreen + 1 );

    g.setColor( textColor );

    for( int i = topLineIndex, yPos = 0; i < bottomLineIndex; yPos += lineHeight, i++ )
    {
        // Each line is shifted left by leftOffset, which stays 0 while wrapping is on.
        highlighter.highlight( g, (String) textLines.elementAt( i ), -leftOffset, yPos, 0 );
    }
  }

  protected void keyStateChanged( int keyCode, int keyState )
  {
    // Нажатие или автоповтор
    if( keyState == Painter.STATE_PRESSED || keyState == Painter.STATE_REPEATED )
    {
      // '2' или вверх
      if( keyCode == Canvas.KEY_NUM2 || KeyCodes.isUp( keyCode ) )
      {
          // In method mode only the digit key 2 decrements methodIndex, calls back into main with
          // classFileName and returns without scrolling. The up arrow still scrolls.
          if(DecompilerSettings.methodMode && keyCode == Canvas.KEY_NUM2)
          {
        	   DecompilerSettings.methodIndex--;
        	   main.decompile(classFileName);
        	   return;
        	  
          }
          
        if( topLineIndex > 0 )
        {
          getVerticalScrollBar().setValue( --topLineIndex );
          repaint();
        }
      }

      // '8' или вниз
      else
      if( keyCode == Canvas.KEY_NUM8 || KeyCodes.isDown( keyCode ) )
      {
          if(DecompilerSettings.methodMode && keyCode == Canvas.KEY_NUM8)
          {
        	  DecompilerSettings.methodIndex++;
        	   main.decompile(classFileName);
        	   return;
        	  
          }
          
        // Line scrolling stops when the last line is at the top.
        if( topLineIndex < textLines.size() - 1 )
        {
          getVerticalScrollBar().setValue( ++topLineIndex );
          repaint();
        }
      }

      // '4' или влево
      else
      if( keyCode == Canvas.KEY_NUM4 || KeyCodes.isLeft( keyCode ) )
      {
        // With wrapping off, the arrow scrolls 20 pixels sideways. The 4 key, and the arrow while
        // wrapping is on, page up by one screen less one line, so one line stays in view.
        if( !wordWrap && KeyCodes.isLeft( keyCode ) )
        {
          leftOffset -= 20;
          if( leftOffset < 0 )
            leftOffset = 0;
          getHorizontalScrollBar().setValue( leftOffset );
        }
        else
        {
          topLineIndex -= getClientHeight() / (font.getHeight() + lineSpacing) - 1;
          if( topLineIndex < 0 )
            topLineIndex = 0;
          getVerticalScrollBar().setValue( topLineIndex );
        }
        repaint();
      }

      // '6' или вправо
      else
      if( keyCode == Canvas.KEY_NUM6 || KeyCodes.isRight( keyCode ) )
      {
        if( !wordWrap && KeyCodes.isRight( keyCode ) )
        {
          leftOffset += 20;
          // leftOffset is capped so the widest line's end meets the right edge, then raised to 0
          // for text narrower than the view.
          if( leftOffset > maxLineWidth - getClientWidth() )
            leftOffset =  maxLineWidth - getClientWidth();
          if( leftOffset < 0 )
            leftOffset = 0;
          getHorizontalScrollBar().setValue( leftOffset );
        }
        else
        {
          topLineIndex += getClientHeight() / (font.getHeight() + lineSpacing) - 1;
          // Paging down stops with the last line at the top, or at 0 with no lines.
          if( topLineIndex >= textLines.size() )
            topLineIndex = Math.max( textLines.size() - 1, 0 );
          getVerticalScrollBar().setValue( topLineIndex );
        }
        repaint();
      }
      // '9'
      else if(keyCode == Canvas.KEY_NUM9) {
    	  // Key 9 turns off line numbers, sets bytecodeHiddenByKey and calls back into main with
    	  // classFileName.
    	  DecompilerSettings.printLineNumbers = false;
    	  DecompilerSettings.bytecodeHiddenByKey = true;
    	  main.decompile(classFileName);
      }
    }
  }

  public int getBackgroundColor()
  {
    return backgroundColor;
  }

  public void setBackgroundColor( int backgroundColor )
  {
    this.backgroundColor = backgroundColor;
  }

  public int getTextColor()
  {
    return textColor;
  }

  public void setTextColor( int textColor )
  {
    this.textColor = textColor;
  }
}
