/*
 * Turns hex color strings into AWT colors and supplies rotating default palettes for modalities
 * and departments that have no color set. It also picks black or white text for a background from
 * a weighted brightness score.
 */
package com.elvovia.medical.apps.pacs.client;

import java.awt.Color;

/**
 * General color handler for PTS.
 */
public class ColorTools {
  
  static final String modalityColors[] = {"FCB844","FF7E2F","D55C1A","B82714","740B0A", };
  
  static final String departmentColors[] = {"4F8EB5","6ABEF2","22A2F2","176FA6","104D73"};

  
  public static Color getHtmlColor( String hexString){
    int colorNumber;
    try {
      // Plain hex such as FCB844 parses with radix 16; other forms fall back to Long.decode, which
      // accepts prefixes such as # or 0x. Color(int) keeps only the low 24 bits.
      colorNumber = (int)Long.parseLong(hexString, 16);
    } catch (NumberFormatException ex){
      colorNumber=Long.decode(hexString).intValue();
    }
    return new Color(colorNumber);
  }
  
  
  public static String getDefaultModalityColor(long index){
    // The cast applies before the modulus, so index 7 picks slot 2 of the five entries.
    int colorIndex = (int)index % modalityColors.length;
    return modalityColors[colorIndex];
  }

  public static String getDefaultDepartmentColor(long index){
    int colorIndex = (int)index % departmentColors.length;
    return departmentColors[colorIndex];
  }
  
  public static Color getModalityColor(String modalityColor, long index){
    return  (modalityColor==null ? 
        getHtmlColor(getDefaultModalityColor(index)) : getHtmlColor(modalityColor) );
  }

  public static Color getDepartmentColor(String departmentColor, long index){
    return  (departmentColor==null ? 
        getHtmlColor(getDefaultDepartmentColor(index)) : getHtmlColor(departmentColor) );
  }

  
  /**
   * Compute a color's luminance as a weighted sum of its components.
   */
  public static int getLuminance(Color c){
    // With weights 2, 10 and 1, scores range from 0 to 3315.
    return (2*c.getRed()) + (10 * c.getGreen()) + (c.getBlue());
  }

  /**
   * Returns black or white, depending on contrast with c.
   */
  public static Color getContrastingForegroundColor(Color c) {
    // The threshold 1664 is about half the maximum score; for example, FCB844 scores
    // 504+1840+68=2412 and gets black text.
    return (getLuminance(c)>1664 ? Color.black : Color.white);
  }
    
}
