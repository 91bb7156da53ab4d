/*
 * Growable list of Object kept in an array. Size counts the leading slots in use, and growth
 * copies them into a larger array. removeAt and clear set freed slots to null. Indexes are not
 * checked against size, so get, set and first can reach slots past the count.
 */
package unnamed;

public final class ItemList {
   private Object elements[];

   private int size;


   // ---------------------------------------------------------------------------


   public ItemList(int capacity) {
      // A capacity of 0 is allowed; the first add then grows it to 0 * 3 / 2 + 1 = 1.
      elements = new Object[capacity];
   }

   public ItemList() {
      this(10);
   }


   // ---------------------------------------------------------------------------


   public final void copyTo(Object result[]) {
      System.arraycopy(elements, 0, result, 0, size);
   }

   /**
    * Cuts capacity to exactly size, so the next add must reallocate.
    */
   public final void trimToSize() {
      int oldCapacity = elements.length;
      if (size < oldCapacity) {
         Object oldelements[] = elements;
         elements = null;
         elements = new Object[size];
         System.arraycopy(oldelements, 0, elements, 0, size);
      }
   }

   /**
    * Reallocates the storage to at least the given capacity.
    */
   private void ensureCapacity(int i) {
      int oldCapacity = elements.length;
      Object oldelements[] = elements;
      // Capacity grows by half plus one, or to the requested size if that is larger: 10 becomes
      // 16, or 25 when 25 is needed.
      int j = (oldCapacity * 3) / 2 + 1;
      if (j < i) {
         j = i;
      }
      elements = null;
      elements = new Object[j];
      System.arraycopy(oldelements, 0, elements, 0, size);
   }

   public final int count() {
      return size;
   }

   public final boolean isEmpty() {
      return size == 0;
   }

   public final Object get(int index) {
      return elements[index];
   }

   public final Object first() {
      return elements[0];
   }

   public final Object last() {
      return elements[size - 1];
   }

   public final void set(int index, Object element) {
      elements[index] = element;
   }

   public final void removeAt(int index) {
      // Size is lowered first, so j counts the elements after index that shift down one slot; the
      // vacated last slot is then nulled.
      int j = --size - index;
      if (j > 0) {
         System.arraycopy(elements, index + 1, elements, index, j);
      }
      elements[size] = null;
   }

   public final void insert(int index, Object obj) {
      int j = size + 1;
      if (j > elements.length) {
         ensureCapacity(j);
      }
      // Index may run from 0 to size; elements from index upward move one slot right.
      System.arraycopy(elements, index, elements, index + 1, size - index);
      elements[index] = obj;
      size++;
   }

   public final void add(Object obj) {
      int i = size + 1;
      if (i > elements.length) {
         ensureCapacity(i);
      }
      elements[size++] = obj;
   }

   public final void clear() {
      for (int i = 0; i < size; i++) {
         elements[i] = null;
      }
      size = 0;
   }

   public final void addAll(ItemList items) {
      int i = items.size;
      // Reallocates even when there is already room.
      ensureCapacity(size + i);
      System.arraycopy(items.elements, 0, elements, size, i);
      size += i;
   }

   public final void addAll(Object[] items) {
      int i = items.length;
      ensureCapacity(size + i);
      System.arraycopy(items, 0, elements, size, i);
      size += i;
   }

  public final void sort(ObjectComparator comparator) {
       // Passes the backing array along with size, not the array's length.
       ClassFileReader.sortPrefix(elements, size, comparator);
  }
}
