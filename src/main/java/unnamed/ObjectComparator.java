package unnamed;

/**
 * Comparator interface.
 */
public interface ObjectComparator {
   // ---------------------------------------------------------------------------
   // Public methods

   /**
    * Compares its two arguments for order. Returns a negative integer,
    * zero, or a positive integer as the first argument is less than,
    * equal to, or greater than the second.
    *
    * @param obj0 the Object to be compared
    * @param obj1 the Object to be compared
    * @return a negative integer, zero, or a positive integer as the
    *         first argument is less than, equal to, or greater than
    *         the second
    */
   int compare(Object obj0, Object obj1);
}
