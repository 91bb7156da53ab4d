/*
 * Stacks CanvasItems in a column, paints those in view with a gradient cursor behind the focused
 * one, and scrolls by a pixel offset that it mirrors into the vertical scroll bar. Keys go to the
 * focused item first; if it does not use them, up and down move focus to the next focusable item,
 * or scroll 30 pixels when there is none or it lies far off screen. Focus is held as an index.
 * changeFocus tells items they gained or lost focus and swaps the focused item's actions into the
 * form's own actions.
 */
package ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class CanvasForm extends Paintable {

	private Vector items = new Vector();

	private ItemStateListener itemStateListener;

	/**
	 * Pixels scrolled from the top; 0 shows the first item at the top edge.
	 */
	private int offset;

	/**
	 * Index of the focused item in items, or -1 when no item has focus.
	 */
	private int focused = -1;

	/**
	 * Item that last received focusGained; changeFocus compares it with focused so it notifies
	 * only on a real change.
	 */
	private int lastFocused = -1;

	/**
	 * Actions the focused item added to the form, kept so they can be removed when focus moves.
	 */
	private Vector itemActions = new Vector();

	public CanvasForm(String title) {

		setTitle(title);
		setVerticalScrollBarVisible(true);

		ScrollBar sb = getVerticalScrollBar();
		// Here the scroll bar counts pixels: the slider is the client height and the size is the
		// total item height set in sizeChanged.
		sb.setSliderSize(getClientHeight());
		sb.setEnabled(false);
	}

	public void paint(Graphics g) {

		int clientHeight = getClientHeight();

		g.setColor(Theme.background);
		g.fillRect(0, 0, getClientWidth(), getClientHeight());

		// Items start 1 pixel down with a 2-pixel gap between them; the cursor reaches one pixel
		// above and below its item.
		int pos = 1 - offset;
		int listSize = items.size();

		for (int i = 0; i < listSize; ++i) {
			CanvasItem item = (CanvasItem) items.elementAt(i);
			int itemHeight = item.getHeight();

			// Skips items lying wholly above or below the client area.
			if (pos > -itemHeight && pos < clientHeight) {
				if (i == focused && item.isFocusable())
					Util.drawGradientWithBorder(g, 0, pos - 1,
							item.getWidth(), itemHeight + 2,
							Theme.cursorTop, Theme.cursorBottom,
							Theme.cursorBorder, true);

				item.paint(g, 1, pos);
			}

			pos += itemHeight + 2;
		}
	}

	public int getFocusedItemIndex() {

		return focused;
	}

	public CanvasItem getFocusedItem() {

		return focused >= 0 ? (CanvasItem) items.elementAt(focused) : null;
	}

	public CanvasItem getItem(int index) {

		return (CanvasItem) items.elementAt(index);
	}

	public void keyStateChanged(int keyCode, int keyState) {

		if (!items.isEmpty() && focused >= 0)
			if (getFocusedItem().keyStateChanged(keyCode, keyState))
				return;

		switch (keyState) {
		case Painter.STATE_PRESSED:
		case Painter.STATE_REPEATED:
			if (KeyCodes.isUp(keyCode)) {
				up();
				repaint();
			} else {
				if (KeyCodes.isDown(keyCode)) {
					down();
					repaint();
				}
			}

		}
	}

	public void append(CanvasItem item) {

		item.setOwner(this);
		items.addElement(item);
		sizeChanged();

		// The first focusable item appended takes focus.
		if (focused < 0 && item.isFocusable()) {
			focused = items.size() - 1;
			changeFocus();
		}

		repaint();
	}

	public void delete(CanvasItem item) {

		int index = items.indexOf(item);

		if (index < 0)
			return;

		// A deleted focused item hands focus to the nearest focusable item above it, else below it,
		// before removal; a focused item below the deleted one keeps focus at one index less.
		if (focused == index) {
			int pi = getPreviousFocusableItem();
			focused = pi >= 0 ? pi : getNextFocusableItem();
			changeFocus();
		}
		if (focused > index)
			lastFocused = --focused;

		item.setOwner(null);
		items.removeElementAt(index);

		int allElementsHeight = itemsHeight(items.size());
		int clientHeight = getClientHeight();
		int maxOffset = Math.max(allElementsHeight - clientHeight, 0);

		// Clamps offset so removing items leaves no empty gap at the bottom; items that fit are
		// shown from the top.
		if (offset > maxOffset) {
			ScrollBar sb = getVerticalScrollBar();
			offset = maxOffset;
			sb.setValue(maxOffset);
		}

		// updateItemActions removes the last item's actions and, with no items, adds none.
		if (size() == 0) {
			updateItemActions();
			focused = -1;
			lastFocused = -1;
		}

		sizeChanged();
		repaint();
	}

	public void deleteAll() {

		for (int i = 0; i < items.size(); ++i)
			((CanvasItem) items.elementAt(i)).setOwner(null);

		items.removeAllElements();
		focused = -1;
		lastFocused = -1;
		offset = 0;
		updateItemActions();
		sizeChanged();
		repaint();
	}

	public int size() {

		return items.size();
	}

	public void setItemStateListener(ItemStateListener l) {

		itemStateListener = l;
	}

	public void scrollDown() {

		int allElementsHeight = itemsHeight(items.size());
		int clientHeight = getClientHeight();

		if (allElementsHeight > clientHeight) {
			ScrollBar sb = getVerticalScrollBar();
			offset = allElementsHeight - clientHeight;
			sb.setValue(offset);
			repaint();
		}
	}

	public void scrollUp() {

		ScrollBar sb = getVerticalScrollBar();
		offset = 0;
		sb.setValue(0);
		repaint();
	}

	void itemStateChanged(CanvasItem item) {

		if (itemStateListener != null)
			itemStateListener.itemStateChanged(item);
	}

	private void sizeChanged() {

		int allElementsHeight = itemsHeight(items.size());
		ScrollBar sb = getVerticalScrollBar();

		sb.setSize(allElementsHeight);
		// Scrolling is enabled only when the items are taller than the client area.
		sb.setEnabled(allElementsHeight > getClientHeight());
	}

	public void up() {

		int pi = getPreviousFocusableItem();
		int clientHeight = getClientHeight();

		// The item's top sits offset - itemsHeight(pi) pixels above the view; for example, with
		// client height 90, offset 100 and top 50, 50 > 30, so the form scrolls instead of moving
		// focus.
		boolean previousFocusableTooFar = (offset - itemsHeight(pi) > clientHeight / 3);

		if (pi == -1 || previousFocusableTooFar) {
			offset -= 30;

			if (offset < 0)
				offset = 0;
		} else {
			focused = pi;

			// h is the total height of the items above, so with offset set to h the cursor lands
			// at the top edge.
			int h = itemsHeight(focused) - 2;

			if (offset > h)
				offset = h;

			changeFocus();
		}

		getVerticalScrollBar().setValue(offset);
	}

	public void down() {

		int nextFocusable = getNextFocusableItem();
		int allElementsHeight = itemsHeight(items.size());
		int clientHeight = getClientHeight();
		int maxOffset = allElementsHeight - clientHeight;

		// Measures how far the next item's bottom, plus its gap, lies below the view, and scrolls
		// instead of moving focus if that is more than a third of the client height.
		boolean nextFocusableTooFar = (itemsHeight(nextFocusable + 1) - offset - clientHeight > clientHeight / 3);

		if (nextFocusable == -1 || nextFocusableTooFar) {
			// Scrolling happens only when the content is taller than the view.
			if (maxOffset > 0) {
				offset += 30;

				if (offset > maxOffset)
					offset = maxOffset;
			}
		} else {
			focused = nextFocusable;

			// Scrolls just enough to show the new item's bottom; for example, with 20-pixel items,
			// index 4 and client height 90, itemsHeight(5) = 112, so offset is at least 22.
			int newOffset = itemsHeight(focused + 1) - clientHeight;

			if (offset < newOffset)
				offset = newOffset;

			changeFocus();
		}

		getVerticalScrollBar().setValue(offset);
	}

	private void changeFocus() {
		if (lastFocused != focused) {
			if (lastFocused >= 0 && lastFocused < items.size())
				((CanvasItem) items.elementAt(lastFocused)).focusLost();

			if (focused >= 0 && focused < items.size())
				((CanvasItem) items.elementAt(focused)).focusGained();

			lastFocused = focused;
			updateItemActions();
		}
	}

	private int getNextFocusableItem() {

		for (int i = focused + 1; i < items.size(); ++i) {
			CanvasItem item = (CanvasItem) items.elementAt(i);

			if (item.isFocusable())
				return i;
		}

		return -1;
	}

	private int getPreviousFocusableItem() {

		for (int i = focused - 1; i >= 0; --i) {
			CanvasItem item = (CanvasItem) items.elementAt(i);

			if (item.isFocusable())
				return i;
		}

		return -1;
	}

	/**
	 * The bottom index is exclusive; zero items give 2, and three 20-pixel items give 3*22 + 2 =
	 * 68.
	 */
	private int itemsHeight(int bottomIndex) {

		return itemsHeight(0, bottomIndex);
	}

	private int itemsHeight(int topIndex, int bottomIndex) {

		int result = 0;

		for (int i = topIndex; i < bottomIndex; ++i)
			result += ((CanvasItem) items.elementAt(i)).getHeight() + 2;

		return result + 2;
	}

	/**
	 * itemActions is the item's own vector, as returned by getActions, so the same objects are
	 * removed later.
	 */
	private void updateItemActions() {

		for (int i = 0; i < itemActions.size(); ++i)
			removeAction((Action) itemActions.elementAt(i));

		if (items.isEmpty() || focused < 0)
			return;

		CanvasItem currentItem = (CanvasItem) items.elementAt(focused);
		itemActions = currentItem.getActions();

		for (int i = 0; i < itemActions.size(); ++i)
			addAction((Action) itemActions.elementAt(i));
	}

	/**
	 * Needs a focused item; with focused at -1, elementAt throws.
	 */
	void fireInternalAction(Action a) {

		((CanvasItem) items.elementAt(focused)).fireAction(a);
	}
}
