/*
 * Gives sliders the basic look with a fixed 11 by 18 thumb, turned to 18 by 11 on vertical
 * sliders; the slider itself is bound when installUI runs.
 */
package com.elvovia.noah.client.rich.theme.flat;

import java.awt.Dimension;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class FlatSliderUI extends BasicSliderUI
{
   public FlatSliderUI()
   {
      super(null);
   }

   protected Dimension getThumbSize()
   {
      Dimension size = new Dimension();

      if (slider.getOrientation() == JSlider.VERTICAL)
      {
         size.width  = 18;
         size.height = 11;
      }
      else
      {
         size.width  = 11;
         size.height = 18;
      }

      return size;
   }
}
