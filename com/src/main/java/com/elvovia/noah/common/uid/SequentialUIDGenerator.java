package com.elvovia.noah.common.uid;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Sequential UID generator. Freed UIDs are handed out again before new ones
 * are generated.
 */
public class SequentialUIDGenerator implements Serializable {

   private static final long serialVersionUID = -7245916566555028856L;

   long lastUID = 0;
  LinkedList<Long> availableUIDs;

   public SequentialUIDGenerator() {
      availableUIDs = new LinkedList<Long>();
   }
   
   /**
    * Freed UIDs are handed out oldest first. A new UID is generated only when none are waiting.
    */
   public synchronized long getNextUID() {
      // firstly we need to check if we have any available UIDs and use them
      if (availableUIDs.size() != 0) {
         return availableUIDs.removeFirst();
      }
      // otherwise increase last UID
      lastUID++;
      // return last UID
      return lastUID;
   }
   
   /**
    * This only moves lastUID forward, so later generated UIDs come after uid. A uid at or below
    * lastUID changes nothing.
    */
   public synchronized void reserveUID(long uid) {
      if(uid > lastUID) {
         lastUID = uid;
      }
   }
   
   public synchronized void freeUID(long uid) {
      availableUIDs.addLast(new Long(uid));
   }

}
