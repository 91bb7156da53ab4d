/*
 * Keeps a set as the keys of a Hashtable, each mapped to one shared placeholder, so membership
 * follows the keys' equals and hashCode, and iterator enumerates the keys.
 */
package util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HashSet {

    private static final Object PRESENT = new Object();
    private Hashtable table = new Hashtable();

    public int size() {
        return table.size();
    }

    public boolean isEmpty() {
        return table.isEmpty();
    }

    public boolean contains(Object o) {
        return table.containsKey(o);
    }

    public Enumeration iterator() {
        return table.keys();
    }

    public void add(Object e) {
        // Adding a member again only replaces its placeholder, so size is unchanged; Hashtable
        // rejects a null key with a NullPointerException.
        table.put(e, PRESENT);
    }

    public void remove(Object o) {
        table.remove(o);
    }

    public void clear() {
        table.clear();
    }

    public void retainAll(HashSet set) {
        // collected first so the table is not changed while it is enumerated
        Vector toRemove = new Vector();
        Enumeration e = iterator();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (!set.contains(o))
                toRemove.addElement(o);
        }
        for (int i = 0; i < toRemove.size(); i++)
            remove(toRemove.elementAt(i));
    }
}
