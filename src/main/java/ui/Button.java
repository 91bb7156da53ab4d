/*
 * Draws a bordered gradient push button sized to its label, and while enabled turns fire-key
 * events into a pressed look and, on release, its default action. Each handled key event starts a
 * thread that repaints the owning form and then fires the action if a release is pending. The
 * synchronized takeRelease passes each release to one thread only.
 */
package ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Button extends CanvasItem implements Runnable {

	private final int width;

	private final int height;

	private String label;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	private Action defaultAction;

	private int topLabelOffset = 3;

	private int leftLabelOffset = 3;

	/**
	 * Volatile because the key handler writes it and painting triggered from other threads reads
	 * it.
	 */
	private volatile boolean pushed;

	private boolean released;

	public Button(String label) {

		this.label = label;
		// Size is the text plus the offset on both sides; for example, a 12-pixel font gives a
		// height of 12 + 3*2 = 18.
		height = font.getHeight() + (topLabelOffset << 1);
		width = font.stringWidth(label) + (leftLabelOffset << 1);
	}

	public void paint(Graphics g, int x, int y) {

		int textColor;
		int topGradientColor;
		int bottomGradientColor;
		int topBorderColor;
		int bottomBorderColor;

		textColor = enabled ? Theme.buttonText : Theme.disabled;
		// Pushed swaps the gradient and border colors so the button looks sunken.
		topGradientColor = pushed ? Theme.buttonDark : Theme.buttonLight;
		bottomGradientColor = pushed ? Theme.buttonLight : Theme.buttonDark;
		topBorderColor = pushed ? Theme.buttonDarkBorder
				: Theme.buttonLightBorder;
		bottomBorderColor = pushed ? Theme.buttonLightBorder
				: Theme.buttonDarkBorder;

		Util.drawGradient(g, x + 1, y + 1, width - 2, height - 2,
				topGradientColor, bottomGradientColor, true);

		g.setColor(topBorderColor);
		g.drawLine(x + 1, y, x + width - 2, y);
		g.drawLine(x, y + 1, x, y + height - 2);

		g.setColor(bottomBorderColor);
		g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
		g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);

		int textLeft = x + leftLabelOffset;
		int textTop = y + topLabelOffset;

		// Moving the text one pixel right and down adds to the pressed look.
		if (pushed) {
			++textLeft;
			++textTop;
		}

		g.setFont(font);
		g.setColor(textColor);
		g.drawString(label, textLeft, textTop, Graphics.TOP | Graphics.LEFT);
	}

	public int getHeight() {

		return height;
	}

	public int getWidth() {

		return width;
	}

	/**
	 * A disabled button can't take focus, so CanvasForm navigation passes over it.
	 */
	public boolean isFocusable() {

		return enabled;
	}

	public boolean keyStateChanged(int keyCode, int keyState) {

		if (enabled && KeyCodes.isFire(keyCode)) {
			switch (keyState) {
			// A press pushes and a release lets go; a repeat leaves pushed unchanged
			// but still repaints.
			case Painter.STATE_PRESSED:
				pushed = true;
				break;
			case Painter.STATE_RELEASED:
				pushed = false;
				released = true;
				break;
			}

			// Repainting and firing run off the key-handling thread; returning true tells
			// CanvasForm the key is used up, so no navigation follows.
			new Thread(this).start();
			return true;
		}

		return false;
	}

	public void setDefaultAction(Action defaultAction) {

		this.defaultAction = defaultAction;
	}

	public Action getDefaultAction() {

		return defaultAction;
	}

	public void run() {

		owner.repaint();
		owner.serviceRepaints();

		// Fires only once the key is released, so holding fire shows the pressed look without
		// triggering; of the threads that run after a release, only the first fires.
		if (defaultAction != null && takeRelease())
			fireAction(defaultAction);
	}

	private synchronized boolean takeRelease() {

		boolean wasReleased = released;
		released = false;
		return wasReleased;
	}
}
