package com.elvovia.noah.common.uid;

/**
 * Entry specialized for UIDMap
 */
public class UIDMapEntry implements Cloneable {

   long uid;
   int hash;
   UIDMapEntry nextEntry;

   // folds the 64-bit key into an int and spreads its bits
   static int calculateHash(long _key) {
      // XOR of the high and low 32 bits lets both halves of the key affect the hash.
      int k = (int) (_key ^ (_key >>> 32));
      k += ~(k << 9);
      k ^= (k >>> 14);
      k += (k << 4);
      k ^= (k >>> 10);
      return k;
   }

   // a copy of the same class and fields, for UIDMap.clone to chain in its own table
   @Override
   protected UIDMapEntry clone() throws CloneNotSupportedException {
      return (UIDMapEntry) super.clone();
   }

   /**
    * The hash is stored here because UIDMap reads it back during resize and removal.
    */
   public void initialize(long newUid, UIDMapEntry next) {
      uid = newUid;
      hash = calculateHash(newUid);
      nextEntry = next;
   }

}
