package unnamed;

/**
 * Helper class to store soft button data.
 */
public final class SoftButton {
   /** The name of the command. */
   private String name;

   /** The menu side of the command, 0 for left and 1 for right. */
   private int side;

   /** The original index of the command. */
   private int index;

   /** The command rank. */
   private int rank;


   // ---------------------------------------------------------------------------


   public SoftButton(String name, int rank, int side, int index) {
      this.name = name;
      this.rank = rank;
      this.side = side;
      this.index = index;
   }


   // ---------------------------------------------------------------------------


   public final int getRank() {
      return rank;
   }

   public final int getSide() {
      return side;
   }

   public final String getName() {
      return name;
   }


   // ---------------------------------------------------------------------------
   // Ordering


   /**
    * Orders by rank, then by original index.
    *
    * @param obj the Object to be compared
    */
   public final int compareTo(Object obj) {
      // Equal ranks fall back to the original index, so buttons of the same rank keep their
      // original order. The side plays no part in ordering.
      SoftButton sb = (SoftButton)obj;
      int diff = rank - sb.rank;
      if (diff == 0) {
         diff = index - sb.index;
      }
      return diff;
   }
}
