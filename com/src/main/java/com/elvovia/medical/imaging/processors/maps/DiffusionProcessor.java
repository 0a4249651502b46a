/*
 * Configures the T2T2sProcessor map pipeline for diffusion input, keying each source image by its
 * b-value. The b-value is read from the DICOM b-value tag or, when that reads zero, parsed from
 * the sequence name. The overrides supply Greek or English labels according to the default locale,
 * the sec/mm² unit, five output series suffixes, four selection actions and the main result
 * indexes 5 and 6. ImageViewDiffusionLayout creates this processor, and ImageViewT2Layout.bind
 * fills one map view per suffix.
 */
package com.elvovia.medical.imaging.processors.maps;

import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.math.BigDecimal;
import java.util.Locale;

import org.dcm4che2.data.DicomObject;

public class DiffusionProcessor extends T2T2sProcessor {
   private static final long serialVersionUID = -3838484441704050401L;
        
   public DiffusionProcessor(
      NoahContext sessionContext,
      JImageViewPanel panel
   ) throws NoahException {
      // The title string is chosen once, at construction, from the default locale language; the
      // label getters below recheck the locale on every call.
      super(sessionContext, panel, 
            Locale.getDefault ().getLanguage ().equals (
               "el") ? "Παραμετρικοί Πίνακες Διάχυσης" : 
            "Diffusion Parametric Maps",
            "Alex Example, Sam Sample");
      paramsInitialized = false;
      outputSeriesBaseName = "ADC";
   }

   @Override
   protected String getInputListFieldName () {
      return Locale.getDefault ().getLanguage ().equals ("el") ? "b για επεξεργασία" : "b to process";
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
      return true;
   }
   @Override
   protected String getInputUnits () {
      return "sec/mm²";
   }
   @Override
   protected BigDecimal getTEvalue (DicomObject sop) {
      // (0018,9087) Diffusion b-value
      double t = sop.getDouble (0x00189087);
      // A zero reading sends the lookup to the sequence name; a true b=0 image also takes this
      // path and returns 0 when its name has no number after a b.
      if ( t == 0 ) {
         // Fall back to the b-value encoded in (0018,0024) Sequence Name
         String name = sop.getString (0x00180024);
         if ( name != null ) {
            // Digits after the last 'b' are parsed, e.g. ep_b1000t gives ind 3, the trailing t is
            // cut to leave ep_b1000, and substring(4) yields 1000.
            int ind = name.lastIndexOf ('b');
            if ( ind >= 0 ) {
               if ( name.endsWith ("t") ) {
                  name = name.substring (0, name.length () - 1);
               }
               // A name with nothing numeric after the b, such as one ending in bt, throws here;
               // the exception is swallowed and the zero value below is returned.
               try {
                  return new BigDecimal (name.substring (ind + 1));
               } catch (Exception ex) {}
            }
         }
      }
      // new BigDecimal(double) keeps the exact binary value, so 1000.0 becomes exactly 1000.
      return new BigDecimal (t);
   }

   @Override
   protected String[] getOutputSeriesNameSuffixes () {
      // Five suffixes, one per map view that ImageViewT2Layout.bind creates; it reads them as
      // suffixes[0] to suffixes[4].
      return new String[] {
         "",
         "-SD",
         "-EPI-T2-w(B0)",
         "-EPI-T2-w(B0)-SD",
         "-R^2"
      };
   }

   @Override
   protected void defineActions () {
      boolean isEllinika = Locale.getDefault ().getLanguage ().equals (
         "el");
      // Each action pairs a localized label with a Check* class and a Parameters object that holds
      // this processor.
      defineAction (isEllinika ? "Ζυγά b" : "Even b",
         CheckEvenTEs.class, new CheckEvenTEs.Parameters (this));
      defineAction (isEllinika ? "Μονά b" : "Odd b",
         CheckOddTEs.class, new CheckOddTEs.Parameters (this));
      defineAction (isEllinika ? "Όλα" : "All",
         CheckAllTEs.class, new CheckAllTEs.Parameters (this));
      defineAction (isEllinika ? "Κανένα" : "None",
         CheckNoneTE.class, new CheckNoneTE.Parameters (this));
   }

   /**
    * FlipAngleProcessor does not override these two indexes, so it keeps whatever T2T2sProcessor
    * returns.
    */
   @Override
   protected int getMainOutputResultIndex () {
      return 5;
   }

   @Override
   protected int getMainOutputSDResultIndex () {
      return 6;
   }
}
