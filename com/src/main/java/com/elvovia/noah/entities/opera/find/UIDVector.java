package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.opera.index.EntityComparator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Implements a vector of UIDS.
 *
 */
public final class UIDVector implements Cloneable, Serializable {

    private static final long serialVersionUID = 109407291324685445L;

    /**
     * Shared by every vector built with capacity 0. It has no slots, so the first add replaces it
     * through ensureCapacity and it is never written.
     */
    static long[] ZERO_LENGTH = new long[0];

    /**
     * <p></p>
     * Do not access this data directly outside of the class UIDVector.
     * If ensureCapacity is called between the creation of an external
     * reference to this data and its use, the contract of UIDVector is broken.
     * <p/>
     * <p/>
     * The array buffer into which the components of the UIDVector
     * are stored. The capacity of the UIDVector is the length of this array
     * buffer.
     * </p>
     *
     * @serial
     */
    protected long[] elementData;

    /**
     * <p>
     * The number of valid components in this UIDVector object.
     * Components elementData[0] through elementData[elementCount-1] are
     * the actual items.
     * </p>
     *
     * @serial
     */
    protected int elementCount;

    /**
     * <p>
     * The amount by which the capacity of the vector is automatically
     * incremented when its size becomes greater than its capacity.
     * </p>
     *
     * @serial
     */
    protected int capacityIncrement;

    /**
     * Constructs an empty vector with the specified initial capacity.
     *
     * @param initialCapacity the initial capacity of the vector
     */
    public UIDVector(int initialCapacity) {
        // The increment defaults to 1.5 times the capacity, rounded: 10 gives 15 and 1 gives 2. A
        // capacity of 0 gives an increment of 0, which the two-argument constructor rejects with
        // IllegalArgumentException.
        this(initialCapacity, (int)(initialCapacity * 3.0 / 2.0 + 0.5));
    }

    /**
     * Constructs an empty vector with the specified initial capacity and
     * capacity increment.
     *
     * @param initialCapacity the initial capacity of the vector
     * @param capacityIncrement the amount by which the capacity is
     * increased when the vector overflows
     */
    public UIDVector(int initialCapacity, int capacityIncrement) {
        super();

        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        }

        if (capacityIncrement < 1) {
            throw new IllegalArgumentException("Illegal Increment: " + capacityIncrement);
        }

        elementData = (initialCapacity > 0) ? new long[initialCapacity] : ZERO_LENGTH;

        if (initialCapacity > 0) {
            // Unused slots hold Long.MAX_VALUE as the empty marker. setSize exposes them as items,
            // and the set operations sort whole buffers relying on it.
            Arrays.fill(elementData, Long.MAX_VALUE);
        }

        this.capacityIncrement = capacityIncrement;
    }

    /**
     * <p>
     * Copies the components of this UIDVector into the specified array.
     * </p>
     *
     * @param array array into which the components get copied
     */
    public void copyInto(long[] array) {
        // The array must hold at least size() elements, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(elementData, 0, array, 0, elementCount);
    }

    /**
     * Compacts the buffer to the correct size.
     */
    public void trimToSize() {
        int oldCapacity = elementData.length;

        // After trimming, capacity equals size, so the next add grows by capacityIncrement.
        if (elementCount < oldCapacity) {
            long[] oldData = elementData;
            elementData = new long[elementCount];
            System.arraycopy(oldData, 0, elementData, 0, elementCount);
        }
    }

    /**
     * <p>
     * Expands the buffer to the requested capacity.
     * </p>
     *
     * @param minCapacity the capacity to expand to
     */
    private void ensureCapacity(int minCapacity) {
        int oldCapacity = elementData.length;

        if (minCapacity > oldCapacity) {
            long[] oldData = elementData;
            // Capacity grows by the current increment, and the increment then grows by half.
            // Capacity 10 with increment 15 becomes 25, and the next increment is 23.
            int newCapacity = (oldCapacity + capacityIncrement);

            // Grow the increment by a factor of 1.5
            capacityIncrement = (int)((capacityIncrement * 1.5) + 0.5);

            // A single large request, as from addAll or setSize, jumps straight to minCapacity.
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }

            elementData = new long[newCapacity];
            // The fill comes before the copy, so only slots past elementCount keep the empty
            // marker.
            Arrays.fill(elementData, Long.MAX_VALUE);
            System.arraycopy(oldData, 0, elementData, 0, elementCount);
        }
    }

    /**
     * <p>
     * Sets the size of this UIDVector. If the new size is greater than the current
     * size, empty (<code>Long.MAX_VALUE</code>) items are added to the end of the
     * vector. If the new size is less than the current size, all components at index
     * <code>newSize</code> and greater are discarded.
     * </p>
     *
     * @param newSize the new size of this vector
     */
    public void setSize(int newSize) {
        // Growing exposes slots past the old size. They read as Long.MAX_VALUE because every
        // shrinking path here resets freed slots to it.
        if (newSize > elementCount) {
            ensureCapacity(newSize);
        } else {
            for (int i = newSize; i < elementCount; i++) {
                elementData[i] = Long.MAX_VALUE;
            }
        }

        elementCount = newSize;
    }

    /**
     * <p>
     * Returns the current capacity of this vector.
     * </p>
     *
     * @return the current capacity (the length of its internal data array).
     */
    public int capacity() {
        return elementData.length;
    }

    /**
     * <p>
     * Returns the number of components in this vector.
     * </p>
     *
     * @return the number of components in this vector
     */
    public int size() {
        return elementCount;
    }

    /**
     * <p>
     * Tests if this vector has no components.
     * </p>
     *
     * @return <code>true</code> if and only if this vector has
     * no components; <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        return (elementCount == 0);
    }

    /**
     * <p>
     * Tests if the specified UID is a component in this vector.
     * </p>
     *
     * @param uid a UID
     *
     * @return <code>true</code> if and only if the specified UID
     * is a component in this vector; <code>false</code> otherwise.
     */
    public boolean contains(long uid) {
        return (indexOf(uid, 0) >= 0);
    }

    /**
     * <p>
     * Searches for the first occurence of the given argument.
     * </p>
     *
     * @param uid a long
     *
     * @return the index of the first occurrence of the argument in this
     * vector; returns <code>-1</code> if the UID is not found.
     */
    public int indexOf(long uid) {
        return indexOf(uid, 0);
    }

    /**
     * <p>
     * Searches for the first occurence of the given argument, beginning
     * the search at <code>index</code>.
     * </p>
     *
     * @param uid a long
     * @param index the index to start searching from
     *
     * @return the index of the first occurrence of the argument in
     * this vector at position <code>index</code> or later in the vector;
     * returns <code>-1</code> if the UID is not found.
     * @exception IndexOutOfBoundsException if <code>index</code> is negative.
     */
    public int indexOf(long uid, int index) {
        if (uid == Long.MAX_VALUE) {
            for (int i = index; i < elementCount; i++)
                if (elementData[i] == Long.MAX_VALUE) {
                    return i;
                }
        } else {
            for (int i = index; i < elementCount; i++) {
                if (uid == elementData[i]) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * <p>
     * Returns the index of the last occurrence of the specified UID in
     * this vector.
     * </p>
     *
     * @param uid a UID
     *
     * @return the index of the last occurrence of the specified UID in
     * this vector; returns <code>-1</code> if the UID is not found.
     * that is, the largest value <code>k</code> such that
     * <code>(uid==get(k))</code> is true.
     */
    public int lastIndexOf(long uid) {
        // On an empty vector the start index is -1, and the result is -1.
        return lastIndexOf(uid, elementCount - 1);
    }

    /**
     * <p>
     * Searches backwards for the specified UID, starting from the specified
     * index, and returns an index to it.
     * </p>
     *
     * @param uid a UID
     * @param index the index to start searching from
     *
     * @return the index of the last occurrence of the specified UID in this
     * vector at position less than or equal to <code>index</code> in the vector;
     * returns <code>-1</code> if the UID is not found.
     * that is, the largest value <code>k</code> such that
     * <code>(uid == elementData[k] &&
     * (k &lt;= index))</code> is true.
     *
     * @exception IndexOutOfBoundsException if <code>index</code> is greater
     * than or equal to the size.
     */
    public int lastIndexOf(long uid, int index) {
        // A negative index skips the loop and returns -1.
        if (index >= elementCount) {
            throw new IndexOutOfBoundsException(index + " >= " + elementCount);
        }

        for (int i = index; i >= 0; i--) {
            if (uid == elementData[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * <p>
     * Returns a clone of this vector. The copy will contain a
     * reference to a clone of the internal data array, not a reference to
     * the original internal data array of this <tt>UIDVector</tt> object.
     * </p>
     *
     * @return a clone of this vector
     */
    public Object clone() {
        try {
            UIDVector v = (UIDVector)super.clone();

            // The clone's buffer is cut to size, so it has no spare slots; the growth increment is
            // copied as is.
            v.elementData = new long[elementCount];
            System.arraycopy(elementData, 0, v.elementData, 0, elementCount);

            return v;
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError("UIDVector.clone()");
        }
    }

    /**
     * <p>
     * Returns an array containing all of the elements in this UIDVector in the
     * correct order.
     * </p>
     *
     * @return an array containing the elements of this UIDVector
     */
    public long[] toArray() {
        long[] result = new long[elementCount];
        System.arraycopy(elementData, 0, result, 0, elementCount);

        return result;
    }

    /**
     * <p>
     * Returns the element at the specified position in this UIDVector.
     * </p>
     *
     * @param index index of element to return
     *
     * @return UID at the specified index
     *
     * @exception ArrayIndexOutOfBoundsException index is out of range
     * (index &lt; 0 || index &gt;= size()).
     */
    public long get(int index) {
        // A negative index is not checked here; the array access then throws
        // ArrayIndexOutOfBoundsException.
        if (index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
        }

        return elementData[index];
    }

    /**
     * <p>
     * Replaces the element at the specified position in this UIDVector with the
     * specified element.
     * </p>
     *
     * @param index index of element to replace
     * @param uid element to be stored at the specified position
     *
     * @return the element previously at the specified position
     *
     * @exception ArrayIndexOutOfBoundsException index is out of range
     * (index &lt; 0 || index &gt;= size()).
     */
    public long set(int index, long uid) {
        if (index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
        }

        long oldValue = elementData[index];
        elementData[index] = uid;

        return oldValue;
    }

    /**
     * <p>
     * Appends the specified element to the end of this UIDVector.
     * </p>
     *
     * @param uid element to be appended to this UIDVector
     */
    public void add(long uid) {
        ensureCapacity(elementCount + 1);
        elementData[elementCount++] = uid;
    }

    /**
     * <p>
     * Appends the specified elements to the end of this UIDVector.
     * </p>
     *
     * @param uids elements to be appended to this UIDVector
     */
    public void add(long[] uids) {
        if (uids == null) {
            return;
        }

        for (long uid: uids) {
            add(uid);
        }
    }

    /**
     * <p>
     * Sorts the elements in the UIDVector in ascending numeric order.
     * </p>
     *
     */
    public void sort() {
        // Sorts only the live part, in ascending numeric order; padding is left untouched.
        Arrays.sort(elementData, 0, elementCount);
    }

    /**
     * <p>
     * Removes all duplicates from the UIDVector object and this vector object will contain all unique UIDs.
     * </p>
     *
     */
    public void removeDuplicates() {
        // Sorting first groups equal UIDs, so comparing with the previous one keeps only the first
        // of each run: [5,3,5,3] becomes [3,5].
        Arrays.sort(elementData, 0, elementCount);

        int newVectorSize = 0;
        long[] newVector = new long[elementCount];
        Arrays.fill(newVector, Long.MAX_VALUE);
        long prevUID = -1;

        for (int i = 0; i < elementCount; i++) {
            long currentUID = elementData[i];

            if (currentUID != prevUID) {
                newVector[newVectorSize++] = currentUID;
                prevUID = currentUID;
            }
        }

        // The buffer is swapped only when something was dropped. The new one keeps the old length,
        // padded with Long.MAX_VALUE.
        if (newVectorSize != elementCount) {
            elementCount = newVectorSize;
            elementData = newVector;
        }
    }

    /**
     * <p>
     * Reverses the order of the elements in the UIDVector.
     * </p>
     *
     */
    public void reverse() {
        int left = 0;
        int right = elementCount - 1;

        for (; left < right; left++, right--) {
            long temp = elementData[left];
            elementData[left] = elementData[right];
            elementData[right] = temp;
        }
    }

    /**
     * <p>
     * Removes the first occurrence of the specified element in this UIDVector.
     * </p>
     *
     * @param uid the UID to remove
     *
     * @return true if the element is present and removed, otherwise false
     */
    public boolean remove(long uid) {
        int index = indexOf(uid);

        if (index >= 0) {
            remove(index);

            return true;
        }

        return false;
    }

    /**
     * <p>
     * Inserts the specified element at the specified position in this UIDVector.
     * </p>
     *
     * @param index index at which the specified element is to be inserted
     * @param uid element to be inserted
     *
     * @exception ArrayIndexOutOfBoundsException index is out of range
     * (index &lt; 0 || index &gt; size()).
     */
    public void add(int index, long uid) {
        if (index > elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " > " + elementCount);
        }

        ensureCapacity(elementCount + 1);
        // Shifts the tail right by one to open the slot; an index equal to size appends.
        System.arraycopy(elementData, index, elementData, index + 1, elementCount - index);
        elementData[index] = uid;
        elementCount++;
    }

    /**
     * <p>
     * Removes the element at the specified position in this UIDVector.
     * shifts any subsequent elements to the left (subtracts one from their
     * indices). Returns the element that was removed from the UIDVector.
     * </p>
     *
     * @return element that was removed from the UIDVector.
     *
     * @param index the index of the element to removed.
     *
     * @exception ArrayIndexOutOfBoundsException index out of range (index
     * &lt; 0 || index &gt;= size()).
     */
    public long remove(int index) {
        if (index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + elementCount);
        } else if (index < 0) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        long oldValue = elementData[index];
        int numMoved = elementCount - index - 1;

        if (numMoved > 0) {
            System.arraycopy(elementData, index + 1, elementData, index, numMoved);
        }

        elementCount--;
        // The freed slot is reset to keep the padding rule.
        elementData[elementCount] = Long.MAX_VALUE;

        return oldValue;
    }

    /**
     * <p>
     * Removes all of the elements from this UIDVector. The UIDVector will
     * be empty after this call returns.
     * </p>
     *
     */
    public void clear() {
        for (int i = 0; i < elementCount; i++) {
            elementData[i] = Long.MAX_VALUE;
        }

        elementCount = 0;
    }

    /**
     * <p>
     * Appends all elements to the end of this UIDVector.
     * </p>
     *
     * @param vector the vector containing the elements to be
     * appended to this UIDVector
     *
     * @return <tt>true</tt> if this UIDVector changed as a result
     * of the call.
     */
    public boolean addAll(UIDVector vector) {
        // Adding a vector to itself works: a keeps the buffer taken before growth, and the copied
        // ranges do not overlap.
        long[] a = vector.elementData;
        int numNew = vector.elementCount;

        ensureCapacity(elementCount + numNew);
        System.arraycopy(a, 0, elementData, elementCount, numNew);
        elementCount += numNew;

        return numNew != 0;
    }

    /**
     * <p>
     * Finds intersections between this UIDVector and an another specified UIDVector.
     * Both vectors are sorted by this call.
     * </p>
     *
     * @param thatVector another specified UIDVector.
     *
     * @return an UIDVector containing intersected data
     */
    public UIDVector intersection(UIDVector thatVector) {
        // An empty input is returned itself, not a copy, so callers may get back one of the
        // arguments.
        if (this.elementCount == 0) {
            return this;
        } else if (thatVector.elementCount == 0) {
            return thatVector;
        }

        UIDVector interVector = null;

        long[] thisElements = this.elementData;
        // Sorting the whole buffer, padding included, still leaves the live UIDs first and in
        // order, since padding is Long.MAX_VALUE. Both inputs are sorted in place.
        Arrays.sort(thisElements);

        int thisElementCount = this.elementCount;
        int thisIndex = 0;

        long[] thatElements = thatVector.elementData;
        Arrays.sort(thatElements);

        int thatElementCount = thatVector.elementCount;
        int thatIndex = 0;

        // The increment is at least 1, so the constructor accepts it for any count.
        interVector = new UIDVector(this.elementCount, Math.max(1, this.elementCount / 10));

        // Each match consumes one UID from that vector, so a repeated UID appears as often as in
        // the input with fewer copies: [1,2,2,5] and [2,2,3,5] give [2,2,5].
        while (thisIndex < thisElementCount) {
            while ((thatIndex < thatElementCount) && (thatElements[thatIndex] < thisElements[thisIndex])) {
                thatIndex++;
            }

            if (thatIndex == thatElementCount) {
                break; // reached END of that UIDs
            }

            if (thatElements[thatIndex] == thisElements[thisIndex]) {
                interVector.add(thisElements[thisIndex]);
                thatIndex++;
            }

            thisIndex++;
        }

        return interVector;
    }

    /**
     * <p>
     * Finds union between this UIDVector and an another specified UIDVector.
     * Both vectors are sorted by this call.
     * </p>
     *
     * @param thatVector another specified UIDVector.
     *
     * @return an UIDVector containing union data
     */
    public UIDVector union(UIDVector thatVector) {
        UIDVector unionVector = null;

        long[] thisElements = this.elementData;
        // As in intersection, sorting the whole buffer keeps live UIDs first because padding is
        // Long.MAX_VALUE.
        Arrays.sort(thisElements);

        int thisElementCount = this.elementCount;
        int thisIndex = 0;

        long[] thatElements = thatVector.elementData;
        Arrays.sort(thatElements);

        int thatElementCount = thatVector.elementCount;
        int thatIndex = 0;

        // For sizes 10 and 6 this starts at capacity 10 with increment 2. The increment is at
        // least 2, so the constructor accepts it.
        unionVector = new UIDVector(Math.max(thisElementCount, (thisElementCount + thatElementCount) / 2),
                                    Math.max(2, thatElementCount / 4));

        // Merges the two sorted runs. A UID found in both is added once, from this vector: [1,3,5]
        // and [2,3,6] give [1,2,3,5,6]. Repeats within one input are kept.
        while (thisIndex < thisElementCount) {
            if ((thatIndex < thatElementCount)
                    && (thisElements[thisIndex] == thatElements[thatIndex])) {
                thatIndex++; // to remove dups, this UID is added below
            } else if ((thatIndex < thatElementCount)
                           && (thisElements[thisIndex] > thatElements[thatIndex])) {
                while ((thatIndex < thatElementCount)
                           && (thisElements[thisIndex] > thatElements[thatIndex])) {
                    unionVector.add(thatElements[thatIndex]);
                    thatIndex++;
                }

                if ((thatIndex < thatElementCount)
                           && (thisElements[thisIndex] == thatElements[thatIndex])) {
                    thatIndex++; // to remove dups
                }
            }

            unionVector.add(thisElements[thisIndex]);
            thisIndex++;
        }

        // UIDs left in that vector are no smaller than the last UID of this one.
        if (thatIndex < thatElementCount) {
            while (thatIndex < thatElementCount) {
                unionVector.add(thatElements[thatIndex]);
                thatIndex++;
            }
        }

        return unionVector;
    }

    /**
     * <p>
     * Finds difference between this UIDVector and an another specified UIDVector.
     * Both vectors are sorted by this call.
     * </p>
     *
     * @param thatVector another specified UIDVector.
     *
     * @return an UIDVector containing difference of data.
     */
    public UIDVector difference(UIDVector thatVector) {
        UIDVector diffVector = null;

        long[] thisElements = this.elementData;
        Arrays.sort(thisElements);

        int thisElementCount = this.elementCount;
        int thisIndex = 0;

        long[] thatElements = thatVector.elementData;
        Arrays.sort(thatElements);

        int thatElementCount = thatVector.elementCount;

        diffVector = new UIDVector(this.elementCount, Math.max(1, this.elementCount / 10));

        // Walks both sorted runs. Each UID of that vector drops every equal UID of this one and
        // keeps those below it: [1,2,2,4,7] minus [2,5] gives [1,4,7]. The loop ends when either
        // run is used up.
        for (int thatIndex = 0; (thatIndex < thatElementCount) && (thisIndex < thisElementCount);
                thatIndex++) {
            // consume UIDs up to that UID, keeping only those below it
            while ((thisIndex < thisElementCount)
                       && (thatElements[thatIndex] >= thisElements[thisIndex])) {
                if (thatElements[thatIndex] > thisElements[thisIndex]) {
                    diffVector.add(thisElements[thisIndex]);
                }

                thisIndex++;
            }
        }

        // UIDs left here are greater than every UID of that vector, or that vector was empty.
        while (thisIndex < thisElementCount) {
            diffVector.add(thisElements[thisIndex]);
            thisIndex++;
        }

        return diffVector;
    }

    /**
     * <p>
     * Compares the specified Object with this UIDVector for equality. Returns
     * <tt>true</tt> iff the specified Object is also a UIDVector the two
     * UIDVector objects have the same number of elements and each element
     * of this UIDVector is equal to the corresponding element
     * in the specified UIDVector.
     * </p>
     *
     * @param o Object to be compared for equality with this UIDVector
     *
     * @return <tt>true</tt> if the specified Object is equal to this UIDVector,
     * <tt>false</tt> otherwise
     */
    public boolean equals(Object o) {
        if (o instanceof UIDVector) {
            UIDVector v = (UIDVector)o;

            if (v.size() != elementCount) {
                return false;
            }

            for (int i = 0; i < elementCount; i++) {
                // Reads the other vector's buffer directly. Only the first elementCount slots are
                // compared, so capacity and padding do not matter.
                if (v.elementData[i] != elementData[i]) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * <p>
     * Returns a hash code consistent with equals, computed from the first
     * elementCount UIDs only.
     * </p>
     *
     * @return the hash code of this UIDVector
     */
    public int hashCode() {
        int h = 1;

        for (int i = 0; i < elementCount; i++) {
            long e = elementData[i];
            h = 31 * h + (int)(e ^ (e >>> 32));
        }

        return h;
    }

    /**
     * <p>
     * Returns the string representation of this UIDVector.
     * </p>
     *
     * @return the string representation of this UIDVector.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("UIDs [");

        for (int i = 0; i < elementCount; i++) {
            buffer.append(elementData[i]);

            if (i < (elementCount - 1)) {
                buffer.append(",");
            }
        }

        buffer.append("]");

        return buffer.toString();
    }

    /**
     * <p>
     * Returns a new UIDVector whose elements are copied from the given range
     * of this UIDVector, <code>fromIndex</code>, inclusive, to <code>toIndex</code>, inclusive.
     * </p>
     *
     * @param fromIndex low endpoint (inclusive) of the subVector.
     * @param toIndex high endpoint (inclusive) of the subVector.
     *
     * @return a subVector of this UIDVector
     *
     * @exception IndexOutOfBoundsException if the endpoint index value is
     * out of range.
     */
    public UIDVector subVector(int fromIndex, int toIndex) {
        // Both bounds are inclusive: fromIndex 10 and toIndex 29 give 20 UIDs, and a toIndex one
        // below fromIndex gives an empty vector.
        int size = (toIndex - fromIndex + 1);
        UIDVector subVector = new UIDVector(size, this.capacityIncrement);
        System.arraycopy(elementData, fromIndex, subVector.elementData, 0, size);
        subVector.elementCount = size;

        return subVector;
    }

    /**
     * <p>
     * Removes from this vector all of the elements whose index is between
     * <code>fromIndex</code>, inclusive and <code>toIndex</code>, exclusive.
     * Shifts any succeeding elements to the left (reduces their index).
     * This call shortens the UIDVector by <code>(toIndex - fromIndex)</code> elements.  (If
     * <code>toIndex==fromIndex</code>, this operation has no effect.)
     * </p>
     *
     * @param fromIndex index of first element to be removed.
     * @param toIndex index after last element to be removed.
     *
     * @exception IndexOutOfBoundsException if <tt>fromIndex</tt> or
     * <tt>toIndex</tt> is out of range
     * (<tt>fromIndex &lt; 0 ||
     * fromIndex &gt;= size() || toIndex &gt; size() ||
     * toIndex &lt; fromIndex</tt>).
     */
    protected void removeRange(int fromIndex, int toIndex) {
        // Shifts the tail left over the removed range. The freed slots at the end are then reset
        // to Long.MAX_VALUE while counting down to the new size.
        System.arraycopy(elementData, toIndex, elementData, fromIndex, elementCount - toIndex);

        int newSize = (elementCount - (toIndex - fromIndex));

        while (elementCount != newSize) {
            elementData[--elementCount] = Long.MAX_VALUE;
        }
    }

    /**
     * <p>
     * Returns an iterator over the elements in this list in proper sequence.
     * </p>
     *
     * @return an iterator over the elements in this list in proper sequence.
     */
    public Iterator iterator() {
        // The iterator reads elementData and elementCount live, so changes made while iterating
        // show through. Its remove does nothing.
        return new Iterator() {
                int index = 0;

                /**
                 * Does nothing; removal is not supported.
                 */
                public void remove() {
                }

                /**
                 * @see Iterator#hasNext()
                 */
                public boolean hasNext() {
                    return (index < elementCount);
                }

                /**
                 * @see Iterator#next()
                 */
                public Object next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }

                    Long uid = new Long(elementData[index]);
                    index++;

                    return uid;
                }
            };
    }

    /**
     * <p>
     * Sorts uids using a quick sort algorithm with
     * the EntityComparator.
     * </p>
     *
     * @param entityComparator the EntityComparator.
     *
     * @exception NoahException occurs on error.
     */
    public void sort(EntityComparator entityComparator) throws NoahException {
        // Sorts only the live part with the comparator; quick sort does not keep equal UIDs in
        // their prior order.
        UIDVectorQuickSort.sort(elementData, elementCount, entityComparator);
    }
}
