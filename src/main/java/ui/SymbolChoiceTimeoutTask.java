/*
 * One-shot timer task that ends a pending multi-tap letter on its text field, toggles the caret
 * flag and restarts caret blinking.
 */
package ui;

import java.util.TimerTask;

/** Таймер для сброса редактирования символа */
class SymbolChoiceTimeoutTask extends TimerTask
{
  final TextField textField;

  SymbolChoiceTimeoutTask( TextField field )
  {
    textField = field;
  }

  public void run()
  {
    textField.symbolChoice = false;
    textField.curSymbol = 0;
    textField.drawCaret = !textField.drawCaret;
    textField.startBlinking();
  }
}
