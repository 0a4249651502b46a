package com.elvovia.noah.common.string;

/**
 * A reusable string buffer with chainable appends, cleared and edited in place.
 */
public class OpenStringBuffer
{
  private final StringBuilder sb;

  public OpenStringBuffer(int capacity)
  {
    sb = new StringBuilder(capacity);
  }

  /**
   * Appends the string form of any value; primitives arrive boxed.
   */
  public OpenStringBuffer append(Object o)
  {
    sb.append(o);
    return this;
  }

  public OpenStringBuffer appendNewLine()
  {
    sb.append('\n');
    return this;
  }

  public void clear()
  {
    sb.setLength(0);
  }

  /**
   * Replaces every occurrence of one character in place.
   */
  public void replace(char oldChar, char newChar)
  {
    for (int i = 0; i < sb.length(); i++) {
      if (sb.charAt(i) == oldChar) {
        sb.setCharAt(i, newChar);
      }
    }
  }

  public String toString()
  {
    return sb.toString();
  }
}
