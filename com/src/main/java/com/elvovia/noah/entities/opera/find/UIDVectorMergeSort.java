package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.opera.index.EntityComparator;

/**
 * This will merge sort <longs> of UIDs using the EntityComparator.
 *
 */
public class UIDVectorMergeSort {
    protected static final int INSERTIONSORT_THRESHOLD = 7;

    /**
     * Sorts x[0..size) with the comparator; elements from size on are left as they are.
     */
    public static void sort(long[] x, int size, EntityComparator entityComparator)
        throws NoahException {
        // The clone gives src the same contents as dest. Each recursion level swaps the two roles,
        // so the final merge lands in x.
        long[] temp = x.clone();
        mergeSort(temp, x, 0, size, entityComparator);
    }

    /**
     * Src is the source array that starts at index 0
     * Dest is the (possibly larger) array destination with a possible offset
     * {low, high} is the index range in dest to sort, high exclusive.
     */
    protected static void mergeSort(long[] src, long[] dest, int low, int high,
        EntityComparator entityComparator) throws NoahException {
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < INSERTIONSORT_THRESHOLD) {
            for (int i = low; i < high; i++)
                for (int j = i; (j > low) && (entityComparator.compare(dest[j - 1], dest[j]) > 0);
                        j--) {
                    swap(dest, j, j - 1);
                }

            return;
        }

        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        int mid = (low + high) >> 1;
        mergeSort(dest, src, low, mid, entityComparator);
        mergeSort(dest, src, mid, high, entityComparator);

        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (entityComparator.compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, low, dest, destLow, length);

            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
            // Taking from the left run when the comparator returns 0 keeps equal UIDs in their
            // prior order.
            if ((q >= high)
                    || ((p < mid)
                    && (entityComparator.compare(src[p], src[q]) <= 0))) {
                dest[i] = src[p++];
            } else {
                dest[i] = src[q++];
            }
        }
    }

    /**
     * Swap (a)longs in a[].
     */
    private static void swap(long a[], int i, int j) {
        long T = a[i];
        a[i] = a[j];
        a[j] = T;
    }
}
