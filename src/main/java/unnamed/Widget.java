package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Base class for list items */
public abstract class Widget {

    /**
     * Set by ListBox.addItem and set back to null by removeItem.
     */
    protected ListBox owner;

    protected boolean enabled = true;

    /**
     * Soft buttons shown while this item is selected. ListBox reads this vector directly through
     * getHandlers.
     */
    protected Vector handlers = new Vector(1);

    private ItemListener listener;

    void setOwner(ListBox par) {
        this.owner = par;
    }

    public abstract boolean isSelectable();

    /** When the item loses focus */
    public void deselect() {
    }

    /**
     * Обработка клавиши.
     * <p/>
     * Should return true if the event is dealt with
     *
     * @param keyCode  the key code
     * @param keyEvent тип события клавиши */
    public boolean handleKey(int keyCode, int keyEvent) {
        // Declines every key by default, so the list handles navigation.
        return false;
    }

    public final void dispatchEvent(SoftButton button) {
        // The event is dropped when no listener is set.
        if (listener != null) {
            listener.onItemEvent(button, this);
        }
    }

    public final void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public final void addHandler(SoftButton button) {
        this.handlers.addElement(button);
    }

    public final Vector getHandlers() {
        return this.handlers;
    }

    public abstract int getHeight();

    public abstract int getWidth();

    public abstract void paint(Graphics graphics, int pos_y);

    public void setEnabled(boolean en) {
        this.enabled = en;
    }
}
