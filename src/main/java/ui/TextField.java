/*
 * Implements a single-line text input drawn on a canvas form, with a view mode and an edit mode. A
 * fire press enters edit mode, which swaps the form's soft-key actions and listener for the
 * field's Del and T9 actions until focusLost puts them back. Digit keys type letters by repeated
 * presses. A pending letter ends when another key is pressed or when SymbolChoiceTimeoutTask runs
 * a second later, while CaretBlinkTask toggles the caret; both tasks write this field's
 * package-private state. Text wider than the field scrolls by a pixel offset that keeps the caret
 * in view.
 */
package ui;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class TextField extends CanvasItem implements CommandListener, ActionListener
{
  /** Действие 'Удалить' */
  private final Action backspace      = new Action( "Del",      Action.SIMPLE, Action.LEFT, 0 );
  /** Действие открывающее системный текстовый редактор */
  private final Action editInTextBox  = new Action( "T9",       Action.SIMPLE, Action.RIGHT, 0 );

  /** Оригинальная левая панель формы */
  private Action[]    leftFormActions;
  /** Оригинальная правая панель формы */
  private Action[]    rightFormActions;
  /** Слушатель выбора действий формы на начало редактирования текстового поля */
  private ActionListener formActionListener;
  
  /** Основной шрифт текстового поля */
  private final Font  font            = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
  /** Отступ текста слева и сверху */
  private final int   leftOffset      = 2,
                      topOffset       = 2;
  /** Высота основного шрифта текстового поля */
  private final int   fontHeight      = font.getHeight();

  /** Буфер текста для редактирования */
  private StringBuffer text           = new StringBuffer();
  /**
   * Copy of text made by cacheText. paint, getText and every width measurement read this copy, so
   * cacheText must follow each change to text.
   */
  private String cachedText           = "";

  /** Текстовый редактор системы */
  private TextBox T9text              = new TextBox( null, null, 4096, 0 );
  
  private Command ok                  = new Command( "OK", Command.OK, 0 );
  private Command cancel              = new Command( "Cancel", Command.CANCEL, 0 );
  
  /** Смещение текста относительно курсора */
  private int   textOffset,
                /** Ширина области индикатора режима ввода справа */
                rightOffset;
  /** Курсор по строке (элемент в {#link text} перед которым находится курсор) */
  private int caretIndex;

  /** Признак режима редактирования */
  private boolean   editable;

  // Mark

  /** Признак выделения участка текста */
  private boolean marked;
  /** Ширина и позиция по оси X выделеного текста */
  private int markedX, markedWidth;
  /** Смещение текста для строки со снятым выделением */
  private int offsetWhenMarked;

  
  /** Код последней нажатой клавиши */
  private int         lastKeyCode;
  /** Доступеые символы на клавишах */
  private static final char[][] letters =
  {
    { '+','0' },
    { '.','/',':','-','_','?','!',',','1' },
    { 'A','B','C','2' },
    { 'D','E','F','3' },
    { 'G','H','I','4' },
    { 'J','K','L','5' },
    { 'M','N','O','6' },
    { 'P','Q','R','S','7' },
    { 'T','U','V','8' },
    { 'W','X','Y','Z','9' }
  };
  int height;
  /**
   * True while a letter typed with a digit key is still pending. The next press of the same key
   * then replaces the character before the caret instead of inserting a new one.
   */
  boolean symbolChoice;
  /** Текущий активный символ для клавиши на которую нажали последний раз */
  int curSymbol;
  //Таймер мигания курсора, таймаута окончания редактирования симвоола
  private Timer timer;
  boolean drawCaret;
  /**
   * Caret x in pixels within the text area, recomputed by each paint as the text width before
   * caretIndex minus textOffset.
   */
  private int caretPosition;

  private int inputMode;
  public static final int UPPER_CASE = 0,
                          LOWER_CASE = 1,
                          NUMERIC    = 2;
  private static final String[] HINTS =
  {
    "AB",
    "ab",
    "12",
  };
  private static final int MARK_COLOR = 0xFF2424;

  public TextField( String text )
  {
    this( text, 1 );
  }
  
  /**
   * The one-argument constructor passes 1, so fields start in LOWER_CASE unless told otherwise.
   */
  public TextField( String txt, int initialInputMode )
  {
    // Timer is replaced on every restart because a cancelled java.util.Timer cannot schedule new
    // tasks; this one is cancelled at once, so a field that is never edited keeps no thread.
    timer = new Timer();
    timer.cancel();

    inputMode = initialInputMode;

    if( txt != null )
    {
      text.append( txt );
      cacheText();
      caretIndex = txt.length();
    }

    T9text.addCommand( ok );
    T9text.addCommand( cancel );
    T9text.setCommandListener( this );

    height = fontHeight + topOffset * 2;

    // rightOffset becomes the width of the widest hint plus 2 pixels, which reserves room for the
    // mode label whichever mode is active.
    rightOffset = font.stringWidth( HINTS[0] );
    for( int i = 1; i < HINTS.length; i++ )
      if( font.stringWidth( HINTS[ i ] ) > rightOffset )
        rightOffset = font.stringWidth( HINTS[ i ] );
    rightOffset += 2;
  }

  /**
   * Highlights the characters from beginIndex up to endIndex in view mode and places the caret at
   * endIndex for a later edit. Calls made while a mark exists, on empty text or with an empty
   * range are ignored. For example, with endIndex at pixel 150 and a field 100 wide, the text
   * shifts left by 50 so that the end of the range shows. The highlight then starts at the prefix
   * width minus 50, plus the 2-pixel inner margin that paint uses.
   */
  public void mark( int beginIndex, int endIndex )
  {
    if( marked || text.length() == 0 || beginIndex == endIndex )
      return;

    int len = endIndex - beginIndex;
    
    marked = true;
    markedWidth = font.substringWidth( cachedText, beginIndex, len );

    int w = font.substringWidth( cachedText, 0, endIndex );
    offsetWhenMarked = Math.max( w - getFieldWidth(), 0 );

    markedX = font.substringWidth( cachedText, 0, beginIndex ) -
              offsetWhenMarked + 2;

    caretIndex = endIndex;
    // Edit mode starts with the same scroll as the marked view, so the text does not jump on the
    // fire press.
    textOffset = offsetWhenMarked;
    
    owner.repaint();
  }

  public void unmark()
  {
    marked = false;
    offsetWhenMarked = 0;
  }

  /**
   * The caller's clip is saved before the inner clip is set and restored at the end, so it is back
   * in force afterwards.
   */
  public void paint( Graphics g, int x, int y )
  {
    int width = getWidth() - 2;

    if( width < 0 )
      return;

    // clipping
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    g.setColor( Theme.textfieldBackground );
    g.fillRect( x, y, width, height - 1 );

    g.setColor( enabled ? Theme.textfieldBorder : Theme.disabled );
    g.drawRect( x, y, width - 1, height - 1 );

    g.setClip( x + 2, y + 2, width - 4, height - 4 );
    g.setFont( font );
    
    if( editable )
    {
      caretPosition = font.substringWidth( cachedText, 0, caretIndex ) - textOffset;

      // Символ, внутри которого курсор
      if( symbolChoice )
      {
        g.setColor( Theme.textfieldActiveSymbolBackground );
        
        // The pending letter is the character before the caret, so its cell is painted from
        // caretPosition back by that character's width.
        int chw = font.charWidth( cachedText.charAt( caretIndex - 1 ) );
        g.fillRect( x + caretPosition - chw + 2, y + 2, chw + 2, fontHeight );
      }

      // Индикация режима ввода
      int hintWidth = font.stringWidth( HINTS[ inputMode ] );
      g.setColor( Theme.textfieldHintBackground );
      g.fillRect( x + width - hintWidth - 1, y + 2, hintWidth + 1, fontHeight );
      g.setColor( Theme.textfieldHintText );
      g.drawString( HINTS[ inputMode ], x + width - hintWidth - 1, y + 2,
                    Graphics.TOP | Graphics.LEFT );

      // Текст
      g.setClip( x + 2, y + 2, width - 4 - hintWidth - 1, height - 4 );

      g.setColor( Theme.textfieldText );
      g.drawString( cachedText, x + 2 - textOffset, y + 2, Graphics.TOP | Graphics.LEFT );

      // Каретка
      if( drawCaret )
      {
        g.setColor( Theme.textfieldCaret );
        g.drawLine( x + caretPosition + 2, y + 2, x + caretPosition + 2, y + 2 + fontHeight - 1 );
      }
    }
    else
    {
      if( marked )
      {
        g.setColor( TextField.MARK_COLOR );
        g.fillRect( x + markedX, y + 2, markedWidth, fontHeight );
      }
      g.setColor( enabled ? Theme.textfieldText : Theme.disabled );
      // In MIDP, anchor 0 counts as TOP|LEFT. offsetWhenMarked is 0 unless a mark is shown, so
      // view mode otherwise shows the text from its start.
      g.drawString( cachedText, x + 2 - offsetWhenMarked, y + 2, 0 );
    }

    g.setClip( clipX, clipY, clipW, clipH );
  }

  /**
   * Leaves edit mode: it removes the field's soft keys, puts back the form actions and listener
   * saved when editing began, and ends any pending letter. It does nothing in view mode.
   */
  public void focusLost()
  {
    if( editable )
    {
      owner.removeAction( backspace );
      owner.removeAction( editInTextBox );

      for( int i = 0; i < rightFormActions.length; i++ )
        owner.addAction( rightFormActions[ i ] );

      for( int i = 0; i < leftFormActions.length; i++ )
        owner.addAction( leftFormActions[ i ] );

      owner.setActionListener( formActionListener );

      editable = false;
      // Stops blinking, and with it a pending letter's timeout, so the letter is ended here. The
      // timer is recreated on the next startBlinking call.
      timer.cancel();
      drawCaret = false;
      symbolChoice = false;
      curSymbol = 0;
    }
  }

  /**
   * keyState is one of Painter.STATE_PRESSED, STATE_REPEATED and STATE_RELEASED. Returns true when
   * the key was consumed.
   */
  public boolean keyStateChanged( int keyCode, int keyState )
  {
    // In view mode only a fire press is taken, and it switches to edit mode; every other key
    // returns false so the form can handle it.
    if( !editable )
    {
      if( KeyCodes.isFire( keyCode ) && keyState == Painter.STATE_PRESSED )
      {
        // The form's menus and listener are saved before removeAllActions so that focusLost can
        // restore them.
        rightFormActions    = owner.rightMenu.actions();
        leftFormActions     = owner.leftMenu.actions();
        formActionListener  = owner.getActionListener();

        owner.removeAllActions();

        owner.addAction( backspace );
        owner.addAction( editInTextBox );
        owner.setActionListener( this );
        
        unmark();

        editable = true;
        
        owner.repaint();
        drawCaret = true;
        startBlinking();
        return true;
      }
      return false;
    }

    // Pressing a different key confirms the pending letter, so the new key starts a fresh
    // character.
    if( lastKeyCode != keyCode && keyState == Painter.STATE_PRESSED )
      disableSymbolChoice();

    // Цифровые клавиши '0'..'9'
    if( keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 )
    {
      // Rows are indexed by digit, since KEY_NUM0 to KEY_NUM9 are consecutive codes. The last
      // entry of each row is the digit itself.
      char[] ch = letters[ keyCode - Canvas.KEY_NUM0 ];

      switch( keyState )
      {
        case Painter.STATE_PRESSED:
        {
          // Key 2 pressed five times in UPPER_CASE: the first press inserts A and sets curSymbol
          // to 1. The next presses replace it with B, C and 2. On the fifth press curSymbol is 4,
          // equal to the row length, so it wraps to 0 and gives A again.
          if( symbolChoice )
          {
            if( curSymbol >= ch.length )
              curSymbol = 0;

            switch( inputMode )
            {
              case LOWER_CASE:
                text.setCharAt( caretIndex - 1, Character.toLowerCase( ch[ curSymbol ] ) );
                cacheText();
                break;
              case UPPER_CASE:
                text.setCharAt( caretIndex - 1, ch[ curSymbol ] );
                cacheText();
                break;
              case NUMERIC:
                break;
            }
          }
          else
          {
            switch( inputMode )
            {
              case LOWER_CASE:
                text.insert( caretIndex, Character.toLowerCase( ch[ 0 ] ) );
                symbolChoice = true;
                break;
              case UPPER_CASE:
                text.insert( caretIndex, ch[ 0 ] );
                symbolChoice = true;
                break;
              case NUMERIC:
                text.insert( caretIndex, ch[ ch.length - 1 ] );
                break;
            }
            caretIndex++;
            cacheText();

            int textWidth = font.substringWidth( cachedText, 0, caretIndex );
            int fieldWidth = getFieldWidth();

            // When the caret passes the right edge, the text scrolls by a quarter of the field.
            // With a field 100 wide, offset 0 and a prefix 104 wide, textOffset becomes 25.
            if( fieldWidth >= 0 && textWidth > fieldWidth + textOffset )
              textOffset += fieldWidth / 4;
          }

          curSymbol++;
          // While a letter is pending the caret is hidden, and the highlighted cell marks the
          // position instead.
          drawCaret = inputMode == NUMERIC;

          // Blinking stops for a second, and each further press of the same key restarts that
          // second. If it runs out, SymbolChoiceTimeoutTask confirms the letter.
          freezeBlinking( 1000 );
          break;
        }

        case Painter.STATE_REPEATED:
        {
          // Holding a digit key replaces the character before the caret with the digit itself and
          // resets the cycle.
          text.setCharAt( caretIndex - 1, ch[ ch.length - 1 ] );
          cacheText();
          curSymbol = 0;
          break;
        }
      }
    }

    else if( KeyCodes.isFire( keyCode ) )
    {
      if( keyState == Painter.STATE_PRESSED )
      {
        if( symbolChoice )
          disableSymbolChoice();
        else
          focusLost();
      }
    }

    else if( keyCode == KeyCodes.back )
    {
      if( keyState == Painter.STATE_PRESSED )
        focusLost();
    }
      
    else if( KeyCodes.isLeft( keyCode ) )
    {
      if( keyState == Painter.STATE_PRESSED || keyState == Painter.STATE_REPEATED )
        moveCaretLeft();
    }

    else if( KeyCodes.isRight( keyCode ) )
    {
      if( keyState == Painter.STATE_PRESSED || keyState == Painter.STATE_REPEATED )
        moveCaretRight();
    }

    else if( keyCode == KeyCodes.clear )
    {
      if( keyState == Painter.STATE_PRESSED || keyState == Painter.STATE_REPEATED )
        deleteSymbol();
    }
    
    // '*' переключает режим ввода
    else if( keyCode == Canvas.KEY_STAR )
    {
      if( keyState == Painter.STATE_PRESSED )
      {
        // Modes cycle through UPPER_CASE, LOWER_CASE and NUMERIC, then start again. Entering
        // NUMERIC restarts the blink with the caret shown.
        if( ++inputMode > NUMERIC )
          inputMode = UPPER_CASE;
        else if( inputMode == NUMERIC )
        {
          drawCaret = true;
          startBlinking();
        }
      }
    }
    
    // '#' вставляет пробел
    else if( keyCode == Canvas.KEY_POUND )
    {
      if( keyState == Painter.STATE_PRESSED )
      {
        // '#' inserts a space directly, with no pending letter, and then uses the same
        // quarter-width scroll rule as the digit keys.
        text.insert( caretIndex, ' ' );
        cacheText();
        caretIndex++;

        int textWidth = font.substringWidth( cachedText, 0, caretIndex );
        int fieldWidth = getFieldWidth();

        if( fieldWidth >= 0 && textWidth > fieldWidth + textOffset )
          textOffset += fieldWidth / 4;

        drawCaret = true;
        freezeBlinking( 1000 );
      }
    }
    
    else
      return false;
    
    owner.repaint();
    
    if( keyState == Painter.STATE_PRESSED )
      lastKeyCode = keyCode;
    
    return true;
  }

  /**
   * Кэш строки текста
   */
  private void cacheText()
  {
    cachedText = text.toString();
  }

  /**
   * Moves the caret one character to the right unless it is already at the end. The text scrolls
   * by a quarter field once the caret enters the last quarter: with a field 100 wide and offset 0,
   * a caret at 80 pixels exceeds 75, so textOffset becomes 25.
   */
  private void moveCaretRight()
  {
    if( symbolChoice )
      disableSymbolChoice();
    else
    if( caretIndex < text.length() )
    {
      caretIndex++;
      int textWidth = font.substringWidth( cachedText, 0, caretIndex );
      int fieldWidth = getFieldWidth();

      if( fieldWidth >= 0 && textWidth > textOffset + fieldWidth - fieldWidth / 4 )
        textOffset += fieldWidth / 4;
    }

    drawCaret = true;
    startBlinking();
  }

  /**
   * A pending letter is confirmed and the caret still moves. When the caret comes within the first
   * quarter of the visible part, the text scrolls back by the width of the character just passed,
   * never below 0.
   */
  private void moveCaretLeft()
  {
    if( symbolChoice )
      disableSymbolChoice();

    if( caretIndex > 0 )
    {
      caretIndex--;
      int textWidth = font.substringWidth( cachedText, 0, caretIndex );
      int fieldWidth = getFieldWidth();

      if( fieldWidth >= 0 && textOffset > 0 && textWidth < textOffset + fieldWidth / 4 )
      {
        textOffset -= font.charWidth( text.charAt( caretIndex ) );
        if( textOffset < 0 )
          textOffset = 0;
      }
    }

    drawCaret = true;
    startBlinking();
  }

  public void disableSymbolChoice()
  {
    symbolChoice = false;
    drawCaret = true;
    curSymbol = 0;
    startBlinking();
  }

  /** Запуск миганиея каретки */
  final void startBlinking()
  {
    // Cancelling also drops a pending letter timeout or an earlier blink task. The first toggle
    // comes after 500 ms, then one every 500 ms.
    timer.cancel();
    timer = new Timer();
    owner.repaint();
    timer.scheduleAtFixedRate( new CaretBlinkTask( this ), 500, 500 );
  }

  /** Остановка мигания каретки */
  private void freezeBlinking( int time )
  {
    owner.repaint();
    timer.cancel();
    timer = new Timer();
    timer.schedule( new SymbolChoiceTimeoutTask( this ), time );
  }

  /**
   * Deletes the character before the caret; at the start of the text only the blink restarts. It
   * is also reached from the Del soft key, so a pending letter is confirmed first, and that letter
   * is then the character deleted.
   */
  void deleteSymbol()
  {
    if( symbolChoice )
      disableSymbolChoice();

    if( (text.length() != 0) && (caretIndex > 0) )
    {
      char deletedChar = text.charAt( caretIndex - 1 );
      text.deleteCharAt( caretIndex - 1 );
      cacheText();
      caretIndex--;

      int textWidth = font.substringWidth( cachedText, 0, caretIndex );
      int fieldWidth = getFieldWidth();

      if( textOffset > 0 && fieldWidth >= 0 && textWidth < textOffset + fieldWidth / 4 )
      {
        textOffset -= font.charWidth( deletedChar );
        if( textOffset < 0 )
          textOffset = 0;
      }
    }

    drawCaret = true;
    startBlinking();
  }

  /**
   * @return текст в текстовом поле
   */
  public String getText()
  {
    return cachedText;
  }

  /**
   * Replaces the whole text, puts the caret at the end and scrolls so the end fits. For example,
   * text 130 pixels wide in a field 100 wide gives textOffset 30.
   */
  public void setText( String s )
  {
    if( marked )
      unmark();

    text.setLength( 0 );
    text.append( s );
    cacheText();

    textOffset = 0;
    caretIndex = text.length();

    int stringWidth = font.stringWidth( s );
    int fieldWidth = getFieldWidth();

    if( (fieldWidth >= 0) && stringWidth > fieldWidth )
      textOffset = font.stringWidth( s ) - fieldWidth;

    drawCaret = true;
    startBlinking();
  }

  /**
   * Получает результаты ввода в системном текставом редакторе
   * @param command
   * @param displayable
   */
  public void commandAction( Command command, Displayable displayable )
  {
    // Only OK copies the editor's text into the field; both commands clear the editor and show the
    // owner form again.
    if( command == ok )
      setText( T9text.getString() );

    T9text.setString( "" );
    Painter.instance.showPaintable( owner );
  }

  /**
   * Обработчик действий backspace и editInTextBox
   * @param action
   */
  public void actionPerformed( Action action )
  {
    if( action == backspace )
      deleteSymbol();

    else
    if( action == editInTextBox )
    {
      T9text.setString( getText() );
      Painter.instance.showDisplayable( T9text );
    }
  }

  /**
   * Сбрасывает маркировку, когда поле сделано недоступным
   * @param enabled
   */
  public void setEnabled( boolean enabled )
  {
    super.setEnabled( enabled );

    if( !enabled )
    {
      unmark();
      focusLost();
    }
  }

  /**
   * @return возможность потучить фокус
   */
  public boolean isFocusable()
  {
    return super.enabled;
  }

  /** @implements {@link CanvasItem#getHeight()} */
  public int getHeight()
  {
    return height;
  }

  /**
   * @return ширина поля + ширина правого лейбла
   */
  public int getWidth()
  {
    return owner == null ? -1 : owner.getClientWidth();
  }

  /**
   * @return реальная ширина поля
   */
  private int getFieldWidth()
  {
    // Width usable by text: the client width minus the 2-pixel margin, the hint column and 1 more
    // pixel. Without an owner it returns -1, and the scroll code skips that case through its
    // fieldWidth >= 0 checks.
    return owner == null ? -1 : owner.getClientWidth() - 2 - rightOffset - 1;
  }
}
