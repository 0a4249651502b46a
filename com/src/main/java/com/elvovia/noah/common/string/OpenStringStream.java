package com.elvovia.noah.common.string;

import java.io.CharArrayWriter;

/**
 * A character stream collected in memory; bound as a script's "out", so it is a Writer.
 */
public class OpenStringStream extends CharArrayWriter
{
  public OpenStringStream(int initialSize)
  {
    super(initialSize);
  }
}
