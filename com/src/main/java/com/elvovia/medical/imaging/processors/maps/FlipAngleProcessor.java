/*
 * Configures the T2T2sProcessor map pipeline for flip-angle input, keying each source image by its
 * DICOM flip angle in degrees. Labels switch to Greek when the default locale language is el. The
 * output is a single series under the base name FlipAngle with an empty suffix, and four actions
 * select even, odd, all or no angles. ImageViewFlipAngleLayout creates this processor and shows
 * its one map beside the source.
 */
package com.elvovia.medical.imaging.processors.maps;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.math.BigDecimal;
import java.util.Locale;

import org.dcm4che2.data.DicomObject;

public class FlipAngleProcessor extends T2T2sProcessor {
   private static final long serialVersionUID = -3838484441704050401L;
        
   public FlipAngleProcessor(
      NoahContext sessionContext,
      JImageViewPanel panel
   ) throws NoahException {
      super(sessionContext, panel, 
            Locale.getDefault ().getLanguage ().equals (
               "el") ? "Παραμετρικοί Πίνακες Γωνίας" : 
            "Flip-Angle Parametric Maps",
            "Alex Example, Sam Sample");
      paramsInitialized = false;
      outputSeriesBaseName = "FlipAngle";
   }

   @Override
   protected String getInputListFieldName () {
      return Locale.getDefault ().getLanguage ().equals ("el") ? "Af για επεξεργασία" : "Af to process";
   }
   @Override
   protected String getInputBackgroundFieldName () {
      return Locale.getDefault ().getLanguage ().equals ("el") ? "Υπόστρωμα" : "Background";
   }
   @Override
   protected String getInputNoiseFieldName () {
      return Locale.getDefault ().getLanguage ().equals ("el") ? "Θόρυβος" : "Noise";
   }
   @Override
   protected boolean generatesAllOutputImages () {
      // Returns false, where DiffusionProcessor returns true.
      return false;
   }
   @Override
   protected String getInputUnits () {
      return "deg";
   }
   /**
    * new BigDecimal(double) keeps the exact binary value, so 90.0 gives exactly 90, while a
    * fractional angle such as 12.3 carries many extra digits.
    */
   @Override
   protected BigDecimal getTEvalue (DicomObject sop) {
      // (0018,1314) Flip Angle
      return new BigDecimal (sop.getDouble (0x00181314));
   }

   @Override
   protected String[] getOutputSeriesNameSuffixes () {
      // One suffix only, whereas ImageViewT2Layout.bind reads suffixes[0] to suffixes[4]; this
      // processor is paired with ImageViewFlipAngleLayout, which reads suffixes[0] alone.
      return new String[] {
         ""
      };
   }

   @Override
   protected void defineActions () {
      boolean isEllinika = Locale.getDefault ().getLanguage ().equals (
         "el");
      // The same four selection actions as the diffusion processor, labelled with Af instead of b.
      defineAction (isEllinika ? "Ζυγά Af" : "Even Af",
         CheckEvenTEs.class, new CheckEvenTEs.Parameters (this));
      defineAction (isEllinika ? "Μονά Af" : "Odd Af",
         CheckOddTEs.class, new CheckOddTEs.Parameters (this));
      defineAction (isEllinika ? "Όλα" : "All",
         CheckAllTEs.class, new CheckAllTEs.Parameters (this));
      defineAction (isEllinika ? "Κανένα" : "None",
         CheckNoneTE.class, new CheckNoneTE.Parameters (this));
   }
}
