/*
 * Base for items a CanvasForm shows: subclasses supply size, painting and focusability, and may
 * use keys or react to focus. The form sets the owner on append and clears it on delete. While the
 * item has focus its actions join the form's, and fireAction passes them to the item listener.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class CanvasItem {

	protected CanvasForm owner;

	protected Vector actions = new Vector(1);

	protected boolean enabled = true;

	private ItemActionListener itemActionListener;

	void setOwner(CanvasForm owner) {

		this.owner = owner;
	}

	CanvasForm getOwner() {

		return owner;
	}

	public abstract int getHeight();

	public abstract int getWidth();

	public abstract void paint(Graphics g, int x, int y);

	public abstract boolean isFocusable();

	public void focusGained() {
	}

	public void focusLost() {
	}

	/**
	 * Returning true uses up the key, so the form skips its own navigation.
	 */
	public boolean keyStateChanged(int keyCode, int keyState) {

		return false;
	}

	public void fireAction(Action a) {

		if (itemActionListener != null)
			itemActionListener.actionPerformed(a, this);
	}

	public void setItemActionListener(ItemActionListener l) {

		itemActionListener = l;
	}

	public void addAction(Action a) {

		actions.addElement(a);
	}

	public Vector getActions() {

		return actions;
	}

	public boolean isEnabled() {

		return enabled;
	}

	public void setEnabled(boolean enabled) {

		this.enabled = enabled;
	}
}
