/*
 * Labelled integer counter. getCounter keeps one shared instance per label in a static map that is
 * created on first use. The restart methods are synchronized; increase, decrease and getCount are
 * not.
 */
package com.elvovia.noah.common.tools;

import java.util.HashMap;

/** Very simple counter. */
public class Counter {

  public static Counter getCounter(String label) {
    if (globalCounters == null)
      globalCounters = new HashMap<String, Counter>();
    Counter counter = globalCounters.get(label);
    if (counter == null) {
      counter = new Counter(label);
      globalCounters.put(label, counter);
    }
    return counter;
  }

  public Counter(String label) {
    restart(label);
  }

  public synchronized void restart(String label) {
    this.label = label;
    count = 0;
  }

  public synchronized void restart() {
    // Resets the count while keeping the current label.
    restart(label);
  }

  @Override
  public String toString() {
    return String.valueOf(count);
  }

  public int getCount() {
    return count;
  }

  public int increase() {
    return ++count;
  }

  public int decrease() {
    // The count never drops below zero: at 0 the method returns 0 and leaves the count unchanged.
    if (count > 0)
      return --count;
    return count;
  }

  static HashMap<String, Counter> globalCounters;

  String label;
  int count;
}
