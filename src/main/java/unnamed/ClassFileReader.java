package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ClassFileReader {

    private static StreamOpener streamOpener;
    private DataInputStream input;
    private int position = 0;

    public static void setStreamOpener(StreamOpener opener) {
        streamOpener = opener;
    }

    /**
     * The shared opener is released only when a stream was opened, and only after that stream is
     * closed.
     */
    public final void close() throws IOException {
        if (input != null) {
            input.close();
            streamOpener.release();
        }
    }

    /**
     * Fills bytes completely; a stream that ends first gives an EOFException.
     */
    public final void readBytes(byte[] bytes) throws IOException {
        input.readFully(bytes);
        position += bytes.length;
    }

    public final int readUnsignedByte() throws IOException {
        position += 1;
        return input.readUnsignedByte();
    }

    public final int readUnsignedShort() throws IOException {
        position += 2;
        return input.readUnsignedShort();
    }

    /**
     * The value is built from two unsigned 16-bit halves, and position is moved only after both
     * reads succeed.
     */
    public final long readUnsignedInt() throws IOException {
        int high = input.readUnsignedShort();
        int low = input.readUnsignedShort();
        position += 4;

        return ((long) high << 16) + low;
    }

    public final double readDouble() throws IOException {
        position += 8;
        return input.readDouble();
    }

    public final float readFloat() throws IOException {
        position += 4;
        return input.readFloat();
    }

    public final int readInt() throws IOException {
        position += 4;
        return input.readInt();
    }

    public final long readLong() throws IOException {
        position += 8;
        return input.readLong();
    }

    /**
     * readUTF does not update position.
     */
    public final String readUTF() throws IOException {
        return input.readUTF();
    }

    /**
     * setStreamOpener must have been called before any instance is constructed.
     */
    public ClassFileReader(String name) {
        this.input = streamOpener.open(name);
    }

    private ClassFileReader() {
    }

    public static void sort(int[] arrayToSort) {
        quickSort(arrayToSort, 0, arrayToSort.length);
    }

    /**
     * Three-way quicksort over ints[off, off+len): keys equal to the pivot gather at both ends
     * during partitioning and are swapped to the middle, so runs of duplicates are never recursed
     * into.
     */
    private static void quickSort(final int[] ints, final int off, final int len) {
        int a = off,
                b = a,
                c = a + len - 1,
                d = c,
                i, j;
        int l, m, n, s;
        int v;

        // Ranges shorter than 7 use insertion sort, where recursion overhead would outweigh
        // partitioning.
        if (len < 7) {
            for (i = a; i < len + a; i++) {
                for (j = i; j > a && (ints[j - 1] > ints[j]); j--) {
                    swap(ints, j, j - 1);
                }
            }
            return;
        }
        // The pivot is the middle element at length 7, the median of first, middle and last up to
        // 40, and a median of three medians above 40. For len 80, s is 10, so samples are taken 10
        // apart.
        m = a + (len >> 1);
        if (len > 7) {
            l = a;
            n = a + len - 1;
            if (len > 40) {        // On big arrays, pseudomedian of 9
                s = len / 8;
                l = medianOfThree(ints, l, l + s, l + (s << 1));
                m = medianOfThree(ints, m - s, m, m + s);
                n = medianOfThree(ints, n - (s << 1), n - s, n);
            }
            m = medianOfThree(ints, l, m, n);
        }
        v = ints[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        while (true) {
            // Scanning from the left, pivot-equal keys are moved to the front run [off, a) and b
            // stops at the first key greater than v.
            while (b <= c && ints[b] <= v) {
                if (ints[b] == v) {
                    swap(ints, a++, b);
                }
                b++;
            }
            // Scanning from the right, pivot-equal keys are moved to the back run (d, end] and c
            // stops at the first key less than v.
            while (c >= b && ints[c] >= v) {
                if (ints[c] == v) {
                    swap(ints, c, d--);
                }
                c--;
            }
            if (b > c) {
                break;
            }
            swap(ints, b++, c--);
        }

        // Swap partition elements back to middle
        n = off + len;
        // Each block swap moves the shorter of the equal run and the adjacent partition, so the
        // equal keys end up contiguous in the middle.
        s = Math.min(a - off, b - a);
        swapRanges(ints, off, b - s, s);
        s = Math.min(d - c, n - d - 1);
        swapRanges(ints, b, n - s, s);

        // Recursively sort non-partition-elements.
        if ((s = b - a) > 1) {
            quickSort(ints, off, s);
        }
        if ((s = d - c) > 1) {
            quickSort(ints, off + len - s, s);
        }
    }

    private static void swap(int ints[], int a, int b) {
        int t = ints[a];
        ints[a] = ints[b];
        ints[b] = t;

    }

    private static void swapRanges(int ints[], int a, int b, int n) {
        for (int i = 0; i < n; i++, a++, b++) {
            swap(ints, a, b);
        }
    }

    /**
     * Returns the index, not the value, of the median of ints[a], ints[b] and ints[c].
     */
    private static int medianOfThree(int ints[], int a, int b, int c) {
        return (ints[a] < ints[b] ?
                (ints[b] < ints[c] ? b : ints[a] < ints[c] ? c : a) :
                (ints[b] > ints[c] ? b : ints[a] > ints[c] ? c : a));
    }

    /**
     * Stable merge sort of [low, high). src and dest trade roles at each level. off maps dest
     * indexes to src indexes and flips sign on each recursive call. Elements are compared as
     * SoftButton, so every element must be one.
     */
    private static void mergeSort(final Object[] src,
                                  final Object[] dest,
                                  int low,
                                  int high,
                                  int off) {
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < 7) {
            for (int i = low; i < high; i++)
                for (int j = i; j > low &&
                        (((SoftButton) dest[j - 1]).compareTo(dest[j]) > 0); j--)
                    swapObjects(dest, j, j - 1);
            return;
        }

        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        // The unsigned shift keeps the midpoint correct even if low + high passes
        // Integer.MAX_VALUE.
        int mid = (low + high) >>> 1;
        mergeSort(dest, src, low, mid, -off);
        mergeSort(dest, src, mid, high, -off);

        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (((SoftButton) src[mid - 1]).compareTo(src[mid]) <= 0) {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
            // On ties the left run wins, and that choice is what keeps the sort stable.
            if (q >= high || p < mid && (((SoftButton) src[p]).compareTo(src[q]) <= 0))
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
        }
    }

    private static void swapObjects(Object x[], int a, int b) {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }


    /**
     * Sorts the first <tt>toIndex</tt> elements of the specified array into
     * ascending order according to the order induced by the specified
     * comparator.  All elements in the range must be <i>mutually
     * comparable</i> by the specified comparator (that is,
     * <tt>c.compare(e1, e2)</tt> must not throw a
     * <tt>ClassCastException</tt> for any elements <tt>e1</tt> and
     * <tt>e2</tt> in the range).<p>
     * <p/>
     * This sort is guaranteed to be <i>stable</i>:  equal elements will
     * not be reordered as a result of the sort.<p>
     * <p/>
     * The sorting algorithm is a modified mergesort (in which the merge is
     * omitted if the highest element in the low sublist is not greater than the
     * lowest element in the high sublist).  This algorithm offers guaranteed n*log(n)
     * performance, and can approach linear performance on nearly sorted lists.
     *
     * @param a          the array to be sorted.
     * @param toIndex    the index after the last element to be sorted.
     * @param comparator the comparator to determine the order of the array.
     *                   A <tt>null</tt> value indicates that the elements'
     *                   own <tt>compareTo</tt> ordering should be used.
     * @throws ClassCastException            if the array contains elements that are
     *                                       not <i>mutually comparable</i> using the specified comparator.
     * @throws IllegalArgumentException      if <tt>toIndex < 0</tt>
     * @throws ArrayIndexOutOfBoundsException if <tt>toIndex > a.length</tt>
     * @see ObjectComparator
     */
    public static void sortPrefix(Object[] a, int toIndex, ObjectComparator comparator) {
        // fromIndex is fixed at 0, so the checks below reduce to 0 <= toIndex <= a.length.
        int length = a.length;
        int fromIndex = 0;

        if (fromIndex > toIndex)
            throw new IllegalArgumentException("fromIndex(" + fromIndex +
                    ") > toIndex(" + toIndex + ")");
        if (toIndex > length)
            throw new ArrayIndexOutOfBoundsException(toIndex);

        if (toIndex < fromIndex) {
            throw new IllegalArgumentException(fromIndex + " > " + toIndex);
        }
        // This working copy of the first toIndex elements serves as the initial source. The sorted
        // result is written back into a itself, and elements from toIndex onward are left
        // untouched.
        Object[] dest = new Object[toIndex];
        System.arraycopy(a, fromIndex, dest, 0, Math.min(a.length - fromIndex, toIndex));


        // A null comparator selects the SoftButton compareTo ordering.
        if (comparator == null)
            mergeSort(dest, a, fromIndex, toIndex, -fromIndex);
        else
            mergeSortWith(dest, a, fromIndex, toIndex, -fromIndex, comparator);
    }

    /**
     * This is the same algorithm as mergeSort, with each comparison made by c, so the same
     * src/dest and off rules apply.
     */
    private static void mergeSortWith(final Object[] src,
                                      final Object[] dest,
                                      int low,
                                      int high,
                                      int off,
                                      final ObjectComparator c) {
        int length = high - low;


        // Insertion sort on smallest arrays
        if (length < 7) {
            for (int i = low; i < high; i++)
                for (int j = i; j > low &&
                        (c.compare(dest[j - 1], dest[j]) > 0); j--)
                    swapObjects(dest, j, j - 1);
            return;
        }

        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        int mid = (low + high) >>> 1;
        mergeSortWith(dest, src, low, mid, -off, c);
        mergeSortWith(dest, src, mid, high, -off, c);

        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (c.compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
            if (q >= high || p < mid && c.compare(src[p], src[q]) <= 0)
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
        }
    }
}
