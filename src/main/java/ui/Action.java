/*
 * Holds a command's label, type, screen location and priority, and orders commands by type first
 * and then by priority.
 */
package ui;

public class Action implements util.Comparable {

	public static final int LEFT = 0;

	public static final int RIGHT = 1;

	public static final int ITEM = 2;

	public static final int SIMPLE = 3;

	public static final int BACK = 4;

	private String label;

	private int type;

	private int location;

	private int priority;

	public Action(String label, int type, int location, int priority) {

		this.label = label;
		this.type = type;
		this.location = location;
		this.priority = priority;
	}

	public int getType() {

		return type;
	}

	public int getLocation() {

		return location;
	}

	public String getLabel() {

		return label;
	}

	public int getPriority() {

		return priority;
	}

	public int compareTo(Object other) {

		Action o = (Action) other;
		// Example: two SIMPLE actions with priorities 5 and 2 give a type difference of 0, then 5
		// - 2 = 3, so the second sorts first.
		int comparison = type - o.type;

		if (comparison == 0)
			comparison = priority - o.priority;

		return comparison;
	}
}
