package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Set for holding at most one occurrence of a given object.
 */
public final class ObjectSet {
   /** The present constant. */
   private final static Object PRESENT = new Object();

   /** The internal hash table. */
   private Hashtable table;


   // ---------------------------------------------------------------------------


   /**
    * Constructor.
    */
   public ObjectSet() {
      // Only the keys matter; every key maps to the shared PRESENT marker.
      table = new Hashtable();
   }


   // ---------------------------------------------------------------------------


   /**
    * Returns true if the set contains the specified element.
    *
    * @param obj element whose presence in this set is to be tested
    * @return true if this set contains the specified element
    */
   public final boolean contains(Object obj) {
      // Membership uses equals and hashCode. A null argument makes Hashtable throw
      // NullPointerException.
      return table.containsKey(obj);
   }

   /**
    * Adds the specified element to this set if it is not already present.
    *
    * @param obj element to be added to this set
    */
   public final void add(Object obj) {
      // Adding an element already present only replaces the marker, so the size stays the same.
      table.put(obj, PRESENT);
   }

   /**
    * Removes all of the elements from this set.
    */
   public final void clear() {
      table.clear();
   }

   /**
    * Returns the number of elements in this set (its cardinality).
    *
    * @return the number of elements in this set (its cardinality)
    */
   public final int size() {
      return table.size();
   }

   /**
    * Returns an enumeration of the keys in this set.
    *
    * @return an enumeration of the keys in this set
    */
   public final Enumeration keys() {
      // Hashtable gives no defined order, so the enumeration order is not insertion order.
      return table.keys();
   }
}
