package ui;

import javax.microedition.lcdui.Font;

public class CheckBox extends SelectableLabel {

	public CheckBox(String label, Font font) {

		super(label, font, Theme.checkBoxIcons);
	}

	/**
	 * Toggles only on a press, then repaints and notifies the form's item state listener.
	 */
	public boolean keyStateChanged(int keyCode, int keyState) {

		if (KeyCodes.isFire(keyCode) && keyState == Painter.STATE_PRESSED) {
			setSelected(!selected);
			owner.repaint();
			owner.itemStateChanged(this);
			return true;
		}

		return false;
	}
}
