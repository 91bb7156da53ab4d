/*
 * Callback told when an item's state changes, such as a toggled checkbox.
 */
package ui;

public interface ItemStateListener {

	public void itemStateChanged(CanvasItem item);
}
