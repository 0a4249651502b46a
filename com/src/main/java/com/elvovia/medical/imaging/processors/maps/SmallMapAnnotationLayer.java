/*
 * Overlay for the four small map views: three corners stay empty, and only one string tag is drawn
 * at bottom right.
 */
package com.elvovia.medical.imaging.processors.maps;

import com.elvovia.medical.imaging.model.annotations.ImageInfoAnnotation;
import com.elvovia.medical.imaging.model.annotations.layers.BasicAnnotationLayer;

import java.awt.Color;

public class SmallMapAnnotationLayer
   extends BasicAnnotationLayer {
   public SmallMapAnnotationLayer (
      ImageInfoAnnotation annManager,Color annotationsColor) {
      super (annManager, annotationsColor);
   }

   protected void setBottomLeftTextLines () {
   }

   protected void setBottomRightTextLines () {
      fillInStringTag (bottomRight, 0x8103E);
   }

   protected void setTopLeftTextLines () {
   }

   protected void setTopRightTextLines () {
   }
   @Override
   protected void createFonts () {
      // Both the text font and the contrast font are set to the annotation manager's bigger font.
      textFont = annManager.getBiggerFont ();
      contrastFont = annManager.getBiggerFont ();
   }
}
