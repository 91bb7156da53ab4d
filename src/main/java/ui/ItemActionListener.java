/*
 * Callback that receives an Action along with the item that fired it.
 */
package ui;

public interface ItemActionListener {

	public void actionPerformed(Action a, CanvasItem source);
}
