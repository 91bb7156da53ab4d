/*
 * Declares next, hasNext and remove for stepping through a collection.
 */
package util;

public interface Iterator {
    Object next();

    boolean hasNext();

    void remove();
}
