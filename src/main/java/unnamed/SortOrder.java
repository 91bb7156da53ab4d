package unnamed;

/**
 * Compares strings lexicographically.
 */
public final class SortOrder implements ObjectComparator {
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
   public final int compare(Object obj0, Object obj1) {
      // Both arguments must be non-null Strings. The ordering is by UTF-16 code unit, so it is
      // case-sensitive: "Z" sorts before "a".
      return ((String)obj0).compareTo((String)obj1);
   }
}
