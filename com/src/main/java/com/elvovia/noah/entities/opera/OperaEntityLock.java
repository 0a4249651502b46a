/*
 * Holds a reentrant lock on one entity of a collection, owned by the context that took it. A
 * repeat lock from the owning context only raises a nesting count; another context waits once, up
 * to the timeout, while the lock is held, and if it is still held afterwards the conflict is
 * reported as OPA0003. Unlocking by the owner lowers the count or, at zero, frees the lock and
 * wakes all waiters, so every lock call needs a matching unlock from the same context.
 */
package com.elvovia.noah.entities.opera;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.security.NoahUserProfile;
import com.elvovia.noah.server.services.security.UserProfile;

/**
 * Opera entity lock.
 */
public class OperaEntityLock {
  public static final int NOP = 0;
  public static final int PUT = 1;
  public static final int REMOVE = 2;

  EntityCollection collection;
  long entityUID;
  long userUID;
  long contextUID;
  int operation;
  /**
   * Counts nested locks beyond the first; 0 means a single hold.
   */
  int lockCount;
  long timeout;



  public OperaEntityLock(EntityCollection coll, long uid, long timeout) {
    collection = coll;
    entityUID = uid;
    reset();
    this.timeout = timeout;
  }

  public final int getOperation() {
    return operation;
  }

  public boolean isLocked() {
    // A user UID of -1 marks the lock as free; reset sets it.
    return userUID >= 0;
  }

  public final long getUserUID() {
    return userUID;
  }

  public final EntityCollection getCollection() {
    return collection;
  }

  public final long getEntityUID() {
    return entityUID;
  }

  public final synchronized void lock(NoahContext context, int operation) throws NoahException {
    // Matching context UID means re-entry, so no wait and no change of owner or operation.
    if (contextUID == context.getUID()) {
      lockCount++;
    } else {
      if (userUID >= 0) {
        try {
          // Waits once; it returns on notifyAll from unlock, on timeout or spuriously, and the
          // lock is tested again below. Under Java's wait semantics a timeout of 0 waits until
          // notified.
          wait(timeout);
        } catch (InterruptedException x) {
          context.handleException("OPA0007", new String[] {
            String.valueOf(entityUID), getCollection().getTitle(), getUserName(context), getOperationName()
          }, x);
        }
      }
      if (userUID >= 0) { // check twice
        context.handleException("OPA0003", new String[] {
          String.valueOf(entityUID), getCollection().getTitle(), getUserName(context), getOperationName()
        });
      } else {
        reset();
        // With no user on the context, Long.MAX_VALUE is stored so the lock still reads as held.
        userUID = context.getUser() != null ? ((NoahUserProfile)context.getUser()).getUID() : Long.MAX_VALUE;
        contextUID = context.getUID();
        this.operation = operation;
      }
    }
  }

  public final synchronized void unlock(NoahContext context) throws NoahException {
    // A non-owner unlock is reported as OPA0004; if the handler returns, the release below still
    // runs.
    if (contextUID != context.getUID()) {
      context.handleException("OPA0004", new String[] { String.valueOf(entityUID), getCollection().getTitle() });
    }
    // Locked twice by one context, the count is 1: the first unlock brings it to 0, and the second
    // frees the lock.
    if (lockCount == 0) {
      reset();
      notifyAll();
    } else {
      lockCount--;
    }
  }

  protected final String getOperationName() {
    StringDictionary dictionary = StringDictionary.getInstance();
    if (operation == PUT) {
      return dictionary.getString("Opera.putEntity");
    } else if (operation == REMOVE) {
      return dictionary.getString("Opera.removeEntity");
    }
    return "?";
  }

  protected final String getUserName(NoahContext context) {
    if (userUID >= 0) {
      UserProfile user = null;
      try {
        user = ((ApplicationServer)context.getNode()).getSecurityService().getOnlineUser(userUID);
      } catch (Exception x) {
        context.logException(x);
      }
      return user != null ? user.getName() : "?";
    } else {
      return "?";
    }
  }

  /**
   * Marks the lock as free; the constructor calls it first so a new lock starts unowned.
   */
  protected final void reset() {
    userUID = -1L;
    contextUID = -1L;
    operation = NOP;
    lockCount = 0;
  }

}
