/*
 * Shows rows of text and image on a scrolling screen, handing storage, selection and drawing to a
 * ui.list.List sized to the client area. Up and down, or keys 2 and 8, move the selection and keep
 * the scroll bar at the list's top row. Fire or key 5 triggers the select action, which the screen
 * keeps among its actions. Subclasses can override indexChanged to learn of selection moves.
 */
package ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.list.List;
import ui.list.ListItem;

public class CanvasList extends Paintable {

	private Font emptyIndicatorFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final Action SELECT_ACTION = new Action("Select",
			Action.SIMPLE, Action.LEFT, 0);

	private Action selectAction = SELECT_ACTION;

	private List list;

	private String emptyIndicator;

	public CanvasList(String title, int textsize, int itemHeightMin) {

		setTitle(title);
        setVerticalScrollBarVisible(true);
        // The list is 2 pixels wider than the client area, and paint draws it from x = -1.
        setList(new List(getClientWidth()+2, 2, textsize, itemHeightMin));
		addAction(selectAction);
	}

    public CanvasList(String title) {
        this(title, Font.SIZE_SMALL, -1);
    }

    public void setList(List alist) {
        list = alist;
        list.setWidth(getClientWidth()+2);
        list.setPaintBackground(false);
        list.setShowScrollBar(false);
        // The viewport is the number of whole rows that fit; for example, a 100-pixel client area
        // with 18-pixel rows gives 5.
        int h = getClientHeight()/list.getItemHeight();
        list.setViewportSize(h);
    }

    public void setMinItemHeight(int h) {
        list.setMinItemHeight(h);
        h = getClientHeight()/list.getItemHeight();
        list.setViewportSize(h);
    }

    public void setSelectAction(Action action) {

		// The old action is removed before the new one is added; null leaves no select action, so
		// the select key does nothing.
		if (selectAction != action) {
			if (selectAction != null)
				removeAction(selectAction);

			if (action != null)
				addAction(action);

			selectAction = action;
		}
	}

	public Action getSelectAction() {

		return selectAction;
	}

	public void paint(Graphics g) {

		g.setColor(Theme.background);
		g.fillRect(0, 0, getClientWidth(), getClientHeight());
        // Centers the rows by splitting the leftover height; for example, 100 - 5*18 = 10 puts the
        // top at 5.
        list.paint(g, -1, (getClientHeight()-list.getViewportSize()*list.getItemHeight())/2);

		if (isEmpty() && emptyIndicator != null) {
			g.setColor(0);
			g.setFont(emptyIndicatorFont);
			g.drawString(emptyIndicator, getClientWidth() / 2,
					getClientHeight() / 2 - emptyIndicatorFont.getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

    public void up() {

        int selIdx = getSelectedIndex();
        list.up();
        // When the selection did not move, the scroll bar and indexChanged are left alone.
        if (getSelectedIndex() != selIdx) {
            getVerticalScrollBar().setValue(list.getTopIndex());
            indexChanged();
        }
    }

    public void down() {

        int selIdx = getSelectedIndex();
        list.down();
        if (getSelectedIndex() != selIdx) {
            getVerticalScrollBar().setValue(list.getTopIndex());
            indexChanged();
        }
    }

	protected void indexChanged() {
	}

	public void append(String string, Image image) {

        list.addItem(new ListItem(string, image));
		sizeChanged();
	}

	public void delete(int index) {

        list.deleteItem(index);
		sizeChanged();
	}

	public void deleteAll() {

        list.deleteAll();
		sizeChanged();
	}

	public int indexOf(String string) {

        for(int i=0; i<list.getSize(); i++) {
            ListItem item = list.getItem(i);
            // The first row whose label equals the string wins.
            if (item.getLabel().equals(string)) return i;
        }
		return -1;
    }

    public String getString(int index) {

        // A negative index, as getSelectedString may pass, gives null.
        if (index < 0) return null;
        ListItem item = list.getItem(index);
        return item.getLabel();
	}

	public int getSelectedIndex() {

		return list.getSelectedIndex();
	}

	public String getSelectedString() {

		return getString(getSelectedIndex());
	}

	public int size() {

		return list.getSize();
	}

	public void insert(int index, String string, Image image) {

        list.insertItem(new ListItem(string, image), index);
		sizeChanged();
	}

	public void set(int index, String string, Image image) {

        // Skips sizeChanged because the row count stays the same.
        list.setItem(new ListItem(string, image), index);
	}

    public void setCursorAt(int pos) {

        int selIdx = getSelectedIndex();
        list.setSelectedIndex(pos);
        if (getSelectedIndex() != selIdx) {
            getVerticalScrollBar().setValue(list.getTopIndex());
            indexChanged();
        }
	}

	public boolean isEmpty() {

        if (list.getSize() == 0) return true;
        return false;
	}

    public void setImage(int index, Image image) {

        ListItem item = list.getItem(index);
        item.setImage(image);
	}

	public void keyStateChanged(int keyCode, int keyState) {

		switch (keyState) {
		case Painter.STATE_PRESSED:
			// Fire or key 5 on a press triggers select; without a break the code falls through to
			// the repeat case, so the same key also gets navigation handling.
			if (selectAction != null
					&& (KeyCodes.isFire(keyCode) || keyCode == javax.microedition.lcdui.Canvas.KEY_NUM5))
				fireAction(selectAction);
		// Repeats are handled here as well, so held keys keep moving the selection.
		case Painter.STATE_REPEATED:
			if (keyCode == javax.microedition.lcdui.Canvas.KEY_NUM2 || KeyCodes.isUp(keyCode)) {
                up();
				repaint();
			} else {
				if (keyCode == javax.microedition.lcdui.Canvas.KEY_NUM8 || KeyCodes.isDown(keyCode)) {
                    down();
					repaint();
				}
			}
		}
	}

	public void setColor(int colour, int index) {

        ListItem item = list.getItem(index);
        item.setColor(colour);
	}

	public void setEmptyIndicator(String empty) {

		emptyIndicator = empty;
	}

	public void mark(int index, boolean onOff) {

        ListItem item = list.getItem(index);
        item.setBold(onOff);
	}

	/**
	 * Here the scroll bar counts rows, not pixels: the size is the row count, the slider is the
	 * visible rows and the value is the top row.
	 */
	private void sizeChanged() {

		ScrollBar sb = getVerticalScrollBar();
        sb.setEnabled(list.isScrollable());
        sb.setSize(size());
        sb.setValue(list.getTopIndex());
        sb.setSliderSize(list.getViewportSize());
	}
}
