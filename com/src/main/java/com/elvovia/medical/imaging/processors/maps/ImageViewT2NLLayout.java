/*
 * Reuses the ImageViewT2Layout grid of one source view and five map views, with a
 * T2NonLinearProcessor supplying the output names and numbers.
 */
package com.elvovia.medical.imaging.processors.maps;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

public class ImageViewT2NLLayout extends ImageViewT2Layout {
   public ImageViewT2NLLayout (
      NoahContext context, DicomImageModel imageModel
   ) throws NoahException {
      super (context, imageModel);
   }

   protected void createProcessor (
      NoahContext clientContext,JImageViewPanel panel) throws NoahException {
      // Runs inside the inherited bind, so this processor must provide at least five output
      // suffixes for the map views.
      processor = new T2NonLinearProcessor (clientContext, panel);      
   }
}
