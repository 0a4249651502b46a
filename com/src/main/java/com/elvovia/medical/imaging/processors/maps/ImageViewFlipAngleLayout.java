/*
 * Lays out a flip-angle session as a parameters strip above two equal columns, with the source
 * series on the left and one red-bordered map on the right. bind builds its own FlipAngleProcessor
 * instead of calling createProcessor. The inherited bind reads five suffixes and fills six views,
 * while FlipAngleProcessor supplies a single suffix.
 */
package com.elvovia.medical.imaging.processors.maps;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;

public class ImageViewFlipAngleLayout extends ImageViewT2Layout {
   public ImageViewFlipAngleLayout (
      NoahContext context, DicomImageModel imageModel
   ) throws NoahException {
      super (context, imageModel);
   }

   public void bind (JImageViewPanel panel) throws NoahException {
      JImagingViewer viewer = panel.getViewer ();
      NoahContext clientContext = viewer.getClientContext ();
      processor = new FlipAngleProcessor (clientContext, panel);
      this.panel = panel;
      panel.add (grid, BorderLayout.CENTER);
      panel.setSeriesDropTarget (false);
      // TableLayout sizes: two columns of half the width each, a 30-pixel row for the parameters
      // strip, then 0.9999 of the remaining height for the views.
      double[][] a =
      {
         {0.50, 0.50},
         {30.0, 0.9999}
      };
      grid.setLayout (new TableLayout (a));

      // The strip spans columns 0 to 1 of row 0, and its P button opens the inherited parameters
      // dialog.
      grid.add (createCommonParamsPanel (panel), "0, 0, 1, 0");
      imageViews = new JImageView[2];

      imageViews[0] = createImageView (panel, null);
      imageViews[0].setSeries (sourceSeries, true);
      grid.add (imageViews[0].getViewContainer (), "0, 1");
      PtsMedicalImageSeries sourceSeriesEntity =
         sourceSeries.getSeriesEntity (clientContext);
      String outputBaseName = processor.getOutputSeriesBaseName ();
      String[] suffixes = processor.getOutputSeriesNameSuffixes ();
      int baseNum = processor.getOutputSeriesBaseNumber ();
      // The single map takes series number baseNum and the base name plus the empty first suffix,
      // annotated by MainMapAnnotationLayer.
      imageViews[1] = createMapView (panel, baseNum,
          outputBaseName + suffixes[0], sourceSeriesEntity,
          MainMapAnnotationLayer.class, Color.red);
      grid.add (imageViews[1].getViewContainer (), "1, 1");

      imageViews[0].setCurrentPage (viewer, 1, true, false);
   }
}
