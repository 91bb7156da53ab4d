/*
 * Declares one method, compare, for ordering two objects from outside.
 */
package util;

public interface Comparator {
	public int compare(Object o1, Object o2);
}
