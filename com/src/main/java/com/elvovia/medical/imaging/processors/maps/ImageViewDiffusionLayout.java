/*
 * Reuses the ImageViewT2Layout grid of one source view and five map views, with a
 * DiffusionProcessor whose five output suffixes name those maps.
 */
package com.elvovia.medical.imaging.processors.maps;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

public class ImageViewDiffusionLayout extends ImageViewT2Layout {
   public ImageViewDiffusionLayout (
      NoahContext context, DicomImageModel imageModel
   ) throws NoahException {
      super (context, imageModel);
   }

   protected void createProcessor (
      NoahContext clientContext,JImageViewPanel panel) throws NoahException {
      // Called from the inherited bind before any output names or numbers are read.
      processor = new DiffusionProcessor (clientContext, panel);
   }
}
