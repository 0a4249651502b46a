package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.opera.index.EntityComparator;

/**
 * This is a QuickSort class implementation that sorts the UIDs
 * using the EntityComparator.
 *
 */
public class UIDVectorQuickSort {
    /**
     * Sorts a[0..size) with the comparator; slots from size on are not touched.
     */
    public static void sort(long[] a, int size, EntityComparator entityComparator)
        throws NoahException {
        sort1(a, 0, size, entityComparator);
    }

    /**
     * This is a primitive sort ({@code a[off] ... a[off+len-1]}) into ascending
     * order.
     */
    private static void sort1(long x[], int off, int len,
        EntityComparator entityComparator) throws NoahException {
        // Insertion sort on smallest arrays
        if (len < 7) {
            for (int i = off; i < len + off; i++)
                for (int j = i; (j > off)
                        && (entityComparator.compare(x[j - 1], x[j]) > 0); j--) {
                    swap(x, j, j - 1);
                }

            return;
        }

        // Choose a partition element, v
        int m = off + (len >> 1); // Small arrays, middle element

        // The pivot depends on length. At 7 the middle element is used, and from 8 to 40 the
        // median of first, middle and last. Over 40 a median of three medians spaced len / 8 apart
        // is used, so len 80 spaces them by 10.
        if (len > 7) {
            int l = off;
            int n = off + len - 1;

            if (len > 40) { // Big arrays, pseudomedian of 9
                int s = len / 8;
                l = med3(x, l, l + s, l + 2 * s, entityComparator);
                m = med3(x, m - s, m, m + s, entityComparator);
                n = med3(x, n - 2 * s, n - s, n, entityComparator);
            }

            m = med3(x, l, m, n, entityComparator); // Mid-size, med of 3
        }

        long v = x[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off;
        int b = a;
        int c = off + len - 1;
        int d = c;

        // While partitioning, UIDs equal to v collect at both ends in x[off..a) and x(d..end].
        // Smaller ones sit in x[a..b) and larger ones in x(c..d].
        while (true) {
            while ((b <= c)
                    && (entityComparator.compare(x[b], v) <= 0)) {
                // The comparator is called twice on the same pair, so it must give the same answer
                // each time.
                if (entityComparator.compare(x[b], v) == 0) {
                    swap(x, a++, b);
                }

                b++;
            }

            while ((c >= b)
                    && (entityComparator.compare(x[c], v) >= 0)) {
                if (entityComparator.compare(x[c], v) == 0) {
                    swap(x, c, d--);
                }

                c--;
            }

            if (b > c) {
                break;
            }

            swap(x, b++, c--);
        }

        // Swap partition elements back to middle
        int s;
        int n = off + len;
        // Each vecswap moves the shorter of an equal block and its neighbour, bringing all UIDs
        // equal to v into the middle.
        s = Math.min(a - off, b - a);
        vecswap(x, off, b - s, s);
        s = Math.min(d - c, n - d - 1);
        vecswap(x, b, n - s, s);

        // Recursively sort non-partition-(longs)s
        if ((s = b - a) > 1) {
            // Only the strictly smaller and strictly larger parts recurse. The equal run is
            // already in place, so many repeats cost little.
            sort1(x, off, s, entityComparator);
        }

        if ((s = d - c) > 1) {
            sort1(x, n - s, s, entityComparator);
        }
    }

    /**
     * Swaps (a)longs in a[].
     */
    private static void swap(long a[], int i, int j) {
        long T = a[i];
        a[i] = a[j];
        a[j] = T;
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private static void vecswap(long x[], int a, int b, int n) {
        for (int i = 0; i < n; i++, a++, b++)
            swap(x, a, b);
    }

    /**
     * Returns the index of the median of the three indexed (a)longs.
     */
    private static int med3(long x[], int a, int b, int c,
        EntityComparator entityComparator) throws NoahException {
        return (entityComparator.compare(x[a], x[b]) < 0)
        ? (entityComparator.compare(x[b], x[c]) < 0 ? b
                                                    : ((entityComparator.compare(x[a], x[c]) < 0) ? c
                                                                                                  : a))
        : ((entityComparator.compare(x[b], x[c]) > 0) ? b
                                                      : ((entityComparator.compare(x[a], x[c]) > 0) ? c : a));
    }
}
