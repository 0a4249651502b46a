package com.elvovia.noah.common.uid;

/**
 * Interface for database object UID iterator
 */
public interface UIDIterator {

   /**
    * Indicates if iteration has more elements available
    * @return True if iteration has more elements or false otherwise
    */
   boolean hasNext();
   
   /**
    * Gets next UID element in iteration.
    * @return Next UID element in iteration
    * @throws NoSuchElementException iteration has no more elements
    */
   long nextUID();
   
}
