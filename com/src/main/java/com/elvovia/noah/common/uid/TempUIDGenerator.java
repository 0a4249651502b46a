package com.elvovia.noah.common.uid;

/**
 * Temporary UID generator implementation. UIDs are based on the current time
 * shifted back by a random offset chosen when the generator is created, and
 * each generated UID is larger than the previous one.
 */
public class TempUIDGenerator {

   final long uidOffset;
   final long minUID;
   volatile long lastUID;

   public TempUIDGenerator() {

      // The offset is in [0, 10,000,000) milliseconds, so UIDs start up to about 2.8 hours behind
      // the clock.
      uidOffset = (long)(Math.random() * 10000000);
      minUID = (System.currentTimeMillis() - uidOffset);
      lastUID = minUID;
   }

   /**
    * This spins until the clock passes lastUID, so it yields at most one UID per millisecond while
    * holding the lock.
    */
   public synchronized long getNextUID() {
      // loop infinitely until correct UID will be generated
      while (true) {
         // get current timestamp with offset
         long tmp_uid = System.currentTimeMillis() - uidOffset;
         // check if it is larger than last used UID
         if (tmp_uid > lastUID) {
            // this is correct UID so set it as last UID
            lastUID = tmp_uid;
            return tmp_uid;
         }
      }
   }
   
   /**
    * This is true only for values from minUID up to the last UID handed out.
    */
   public boolean isValid(long uid) {
      if(uid >= minUID && uid <= lastUID) {
         return true;
      }
      return false;
   }

}
