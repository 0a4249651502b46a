/*
 * Fills the four text corners of the overlay on the large map view. Bottom left shows contrast
 * details, and bottom right shows image dimensions and a string tag. Top left shows a field
 * prefixed Se, the image X of X line, a float tag printed as Pos with one decimal, the
 * magnification and the contrast agent. Top right shows one string tag.
 */
package com.elvovia.medical.imaging.processors.maps;

import com.elvovia.medical.imaging.model.annotations.ImageInfoAnnotation;
import com.elvovia.medical.imaging.model.annotations.layers.BasicAnnotationLayer;

import java.awt.Color;

public class MainMapAnnotationLayer
   extends BasicAnnotationLayer {
   public MainMapAnnotationLayer (
      ImageInfoAnnotation annManager,Color annotationsColor) {
      super (annManager, annotationsColor);
   }

   protected void setBottomLeftTextLines () {
      fillInContrastInfo (bottomLeft);
   }

   protected void setBottomRightTextLines () {
      fillInImageDimensions (bottomRight);
      fillInStringTag (bottomRight, 0x8103E);
   }

   protected void setTopLeftTextLines () {
      fillInStringTag (topLeft, 0x200011, "Se : ");
      fillInImageXofX (topLeft);
      fillInFloatTag (topLeft, 0x201041, "Pos : %.1f");
      fillInImageMagnification (topLeft);
      fillInContrastAgent (topLeft);
   }

   protected void setTopRightTextLines () {
      fillInStringTag (topRight, 0x100010);
   }
}
