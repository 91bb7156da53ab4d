/*
 * Timer task that flips its text field's caret visibility flag and asks the owning form to
 * repaint.
 */
package ui;

import java.util.TimerTask;

/** Задача для мигания каретки */
class CaretBlinkTask extends TimerTask
{
  final TextField textField;

  CaretBlinkTask( TextField field )
  {
    textField = field;
  }

  public void run()
  {
    textField.drawCaret = !textField.drawCaret;
    textField.owner.repaint();
  }
}
