/*
 * Static helpers that test arrays for an element using equals, and that pack 16-bit samples into
 * byte arrays at two bytes per value in the chosen byte order.
 */
package com.elvovia.noah.common.tools;

/**
 * Various tools working on arrays.
 * 
 */
public class ArrayTools {

  /**
   * Check if string array contains a string object (equals method).
   */
  public static boolean contains(String[] strings, String value) {
    if (strings == null)
      return false;
    int size = strings.length;
    if (size == 0)
      return false;
    // equals is called on each element with the searched value as argument, so a null element
    // throws NullPointerException, while a null value simply matches nothing.
    for (int i = 0; i < size; i++)
      if (strings[i].equals(value))
        return true;
    return false;
  }

  /**
   * Check if object array contains a object (equals method).
   */
  public static boolean contains(Object[] objects, Object value) {
    if (objects == null)
      return false;
    int size = objects.length;
    if (size == 0)
      return false;
    for (int i = 0; i < size; i++)
      if (objects[i].equals(value))
        return true;
    return false;
  }

  public static void shortPixelsToBytePixels(short[] oldPixels, boolean bigEndian,
      byte[] newPixels, int rowSize, int rowStride, int insertPixelOffset, int insertRowOffset) {
    int oldIndex = 0;
    int newIndex = 0;
    // Integer division drops trailing samples that do not fill a row: 10 samples with rowSize 4
    // give 2 rows, and the last 2 samples are never copied. A rowSize of 0 throws
    // ArithmeticException.
    int rows = oldPixels.length / rowSize;
    if (bigEndian) {
      for (int r = 0; r < rows; r++) {
        // The target position is counted in samples and then doubled to get a byte offset. For
        // example, rowStride 100, insertRowOffset 2, insertPixelOffset 5 and r 0 give (200 + 5) *
        // 2 = 410.
        newIndex = (rowStride * (insertRowOffset + r) + insertPixelOffset) * 2;
        for (int i = 0; i < rowSize; i++) {
          short pixel = oldPixels[oldIndex];
          // Big endian writes the high byte first, so 0x1234 becomes 0x12 then 0x34.
          newPixels[newIndex++] = (byte) ((pixel >> 8) & 0xFF);
          newPixels[newIndex++] = (byte) (pixel & 0xFF);
          oldIndex++;
        }
      }
    } else {
      for (int r = 0; r < rows; r++) {
        newIndex = (rowStride * (insertRowOffset + r) + insertPixelOffset) * 2;
        for (int i = 0; i < rowSize; i++) {
          short pixel = oldPixels[oldIndex];
          // Little endian writes the low byte first, so 0x1234 becomes 0x34 then 0x12.
          newPixels[newIndex++] = (byte) (pixel & 0xFF);
          newPixels[newIndex++] = (byte) ((pixel >> 8) & 0xFF);
          oldIndex++;
        }
      }
    }
  }

  public static byte[] shortArrayToByteArray(short[] pixels, boolean bigEndian) {
    // The output holds two bytes per input value, written in sequence with no row layout.
    byte[] newPixels = new byte[pixels.length * 2];
    int newIndex = 0;
    if (bigEndian) {
      for (int i = 0; i < pixels.length; i++) {
        short pixel = pixels[i];
        newPixels[newIndex++] = (byte) ((pixel >> 8) & 0xFF);
        newPixels[newIndex++] = (byte) (pixel & 0xFF);
      }
    } else {
      for (int i = 0; i < pixels.length; i++) {
        short pixel = pixels[i];
        newPixels[newIndex++] = (byte) (pixel & 0xFF);
        newPixels[newIndex++] = (byte) ((pixel >> 8) & 0xFF);
      }
    }
    return newPixels;
  }

}
