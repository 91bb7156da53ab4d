/*
 * Callback that receives an Action once it is triggered.
 */
package ui;

public interface ActionListener {

	public void actionPerformed(Action a);
}
