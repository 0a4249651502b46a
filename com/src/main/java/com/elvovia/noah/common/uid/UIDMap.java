package com.elvovia.noah.common.uid;

import java.util.NoSuchElementException;

/**
 * Optimized Map specialized for unique IDs of database objects.
 */
public class UIDMap implements Cloneable {

   // default capacity when constructor is used without capacity
   static final int DEFAULT_INITIAL_CAPACITY = 16;
   // maximum capacity of collection
   static final int MAXIMUM_CAPACITY = 1 << 30;
   // default fill ratio
   static final float DEFAULT_LOAD_FACTOR = 0.75f;

   /**
    * The table length is always a power of two: the constructor rounds up and resize doubles it.
    */
   UIDMapEntry[] table;
   int size;
   int threshold;
   final float loadFactor;

   /**
    * Creates new instance of UIDMap with specified initial capacity and
    * specified load factor.
    * @param initialCapacity The initial capacity
    * @param loadFactor      The load factor
    * @exception IllegalArgumentException if the initial capacity is negative
    *            or the load factor is non-positive
    */
   public UIDMap(int initialCapacity, float loadFactor) {

      if (initialCapacity < 0) {
         throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
      }

      // Requests above 2^30 are clamped rather than rejected.
      if (initialCapacity > MAXIMUM_CAPACITY) {
         initialCapacity = MAXIMUM_CAPACITY;
      }

      if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
         throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
      }

      // find a power of 2 >= initialCapacity
      int capacity = 1;
      // This rounds up, for example 20 gives 32, and 0 gives 1.
      while (capacity < initialCapacity) {
         capacity <<= 1;
      }

      this.loadFactor = loadFactor;
      // For example, 16 * 0.75 gives a threshold of 12 entries before the table grows.
      threshold = (int) (capacity * loadFactor);
      table = new UIDMapEntry[capacity];
   }

   /**
    * Creates new instance of UIDMap with specified initial capacity and default
    * load factor.
    * @param initialCapacity The initial capacity
    * @exception IllegalArgumentException if the initial capacity is negative
    *            or the load factor is non-positive
    */
   public UIDMap(int initialCapacity) {
      this(initialCapacity, DEFAULT_LOAD_FACTOR);
   }

   /**
    * Creates new instance of UIDMap with default capacity amd default load
    * factor.
    */
   public UIDMap() {
      this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
   }

   // bucket index for a hash; length is always a power of 2
   static int indexFor(int hash, int length) {
      // This is correct only for power-of-two lengths. With length 16 it keeps the low 4 bits of
      // the hash.
      return hash & (length - 1);
   }

   /**
    * Gets number of elements in a map.
    * @return Number of elements in a map.
    */
   public int size() {
      return size;
   }

   public boolean isEmpty() {
      return size == 0;
   }

   /**
    * Returns the entry stored for the key, or null when the key is absent.
    */
   public UIDMapEntry get(long _key) {
      UIDMapEntry[] tab = table;
      int idx = indexFor(UIDMapEntry.calculateHash(_key), tab.length);
      UIDMapEntry e = tab[idx];
      while (e != null && _key != e.uid) {
         e = e.nextEntry;
      }
      return e;
   }

   public boolean containsKey(long _key) {
      UIDMapEntry[] tab = table;
      int idx = indexFor(UIDMapEntry.calculateHash(_key), tab.length);
      UIDMapEntry e = tab[idx];
      while (e != null && _key != e.uid) {
         e = e.nextEntry;
      }
      return e != null;
   }

   /**
    * Stores the entry under the given key.
    * @return The replaced entry, or null if the key was not present
    */
   public UIDMapEntry put(long _key, UIDMapEntry _entry) {
      UIDMapEntry[] tab = table;
      int idx = indexFor(UIDMapEntry.calculateHash(_key), tab.length);

      UIDMapEntry p = null;
      UIDMapEntry e = tab[idx];
      while (e != null && _key != e.uid) {
         p = e;
         e = e.nextEntry;
      }
      if (e != null) {
         // replace existing entry in its chain
         _entry.nextEntry = e.nextEntry;
         // The new entry takes the old one's place in the chain, so size is unchanged.
         if (p != null) {
            p.nextEntry = _entry;
         } else {
            tab[idx] = _entry;
         }
         return e;
      }

      e = tab[idx];
      tab[idx] = _entry;
      _entry.nextEntry = e;
      // The post-increment compares the old size. With threshold 12, the 13th new key doubles the
      // table from 16 to 32.
      if (this.size++ >= threshold) {
         resize(tab.length * 2);
      }

      return null;
   }

   void resize(int newCapacity) {
      UIDMapEntry[] oldTable = table;
      int oldLength = oldTable.length;
      // At maximum capacity the table stays as it is. The threshold is raised so that put stops
      // calling resize.
      if (oldLength == MAXIMUM_CAPACITY) {
         threshold = Integer.MAX_VALUE;
         return;
      }

      UIDMapEntry[] newTable = new UIDMapEntry[newCapacity];
      transfer(newTable);
      table = newTable;
      // The threshold is recomputed from the new capacity, for example 32 * 0.75 = 24.
      threshold = (int) (newCapacity * loadFactor);
   }

   // moves all entries from the current table into the new one
   void transfer(UIDMapEntry[] newTable) {
      // Each entry is re-bucketed by its stored hash. Entries are pushed onto the head of their
      // new chain, so chain order is reversed.
      UIDMapEntry[] src = table;
      int newCapacity = newTable.length;
      for (int j = 0; j < src.length; j++) {
         UIDMapEntry e = src[j];
         if (e != null) {
            src[j] = null;
            do {
               UIDMapEntry next = e.nextEntry;
               int i = indexFor(e.hash, newCapacity);
               e.nextEntry = newTable[i];
               newTable[i] = e;
               e = next;
            } while (e != null);
         }
      }
   }

   public UIDMapEntry remove(long uid) {
      UIDMapEntry e = removeEntryForKey(uid);
      return (e == null ? null : e);
   }

   // unlinks the entry for the key from its chain; returns null if not found
   UIDMapEntry removeEntryForKey(long key) {
      UIDMapEntry[] tab = table;
      int hash = UIDMapEntry.calculateHash(key);
      int i = indexFor(hash, tab.length);
      UIDMapEntry prev = table[i];
      UIDMapEntry e = prev;

      while (e != null) {
         UIDMapEntry next = e.nextEntry;
         // The stored hash is checked first as a cheap filter before the uid comparison.
         if (e.hash == hash && key == e.uid) {
            size--;
            if (prev == e) {
               tab[i] = next;
            } else {
               prev.nextEntry = next;
            }
            return e;
         }
         prev = e;
         e = next;
      }

      // When this is reached, e is always null, meaning the key was not found.
      return e;
   }

   public void clear() {
      // Only the buckets are emptied. The table keeps its current capacity.
      UIDMapEntry[] tab = table;
      for (int i = 0; i < tab.length; i++) {
         tab[i] = null;
      }
      size = 0;
   }

   @Override
   public UIDMap clone() {
      try {
         // Object.clone copies fields shallowly; the copy then gets its own table and copies of the
         // entries, chained as here; puts and removes on one map leave the other as it is.
         UIDMap result = (UIDMap) super.clone();
         result.table = new UIDMapEntry[table.length];
         for (int i = 0; i < table.length; i++) {
            UIDMapEntry last = null;
            for (UIDMapEntry e = table[i]; e != null; e = e.nextEntry) {
               UIDMapEntry copy = e.clone();
               if (last == null) {
                  result.table[i] = copy;
               } else {
                  last.nextEntry = copy;
               }
               last = copy;
            }
         }
         return result;
      } catch (Exception e) {
         throw new InternalError("UIDMap.clone()");
      }
   }

   public UIDIterator uids() {
      return new MapUIDIterator();
   }


   // iterates over the buckets from the last one down to the first
   class MapUIDIterator implements UIDIterator {

      UIDMapEntry next;
      int index;
      UIDMapEntry current;

      /**
       * Starts at the last non-empty bucket. index is left at the bucket holding next.
       */
      MapUIDIterator() {
         UIDMapEntry[] t = table;
         int i = t.length;
         UIDMapEntry n = null;
         if (UIDMap.this.size != 0) {
            while (i > 0) {
               if ((n = t[--i]) != null) {
                  break;
                }
            }
         }
         next = n;
         index = i;
      }

      @Override
      public boolean hasNext() {
         return (next != null);
      }

      @Override
      public long nextUID() {
         UIDMapEntry e = next;
         // Calling this after hasNext returns false throws NoSuchElementException.
         if (e == null) {
            throw new NoSuchElementException();
         }

         // The walk first follows the current chain, then scans lower buckets until it finds a
         // non-empty one or reaches bucket 0.
         UIDMapEntry n = e.nextEntry;
         UIDMapEntry[] t = table;
         int i = index;
         while (n == null && i > 0) {
            n = t[--i];
         }
         index = i;
         next = n;
         return (current = e).uid;
      }
   }

}
