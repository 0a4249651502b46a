/*
 * Iterator that callers can also close to end the iteration.
 */
package com.elvovia.noah.common.tools;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T> {
  public void close();
}
