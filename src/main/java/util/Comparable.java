/*
 * Declares one method, compareTo, for objects that order themselves.
 */
package util;

public interface Comparable {
    int compareTo(Object o);
}
