/*
 * Builds a viewer layout for parametric map processing. The constructor clones the model's series,
 * and bind creates the processor and then fills a TableLayout grid with a parameters strip, the
 * source view and five map views whose series names and numbers come from the processor. The P
 * button in the strip opens a confirm dialog on the processor's parameters and, when confirmed,
 * runs the processor as a job. Subclasses change the processor by overriding createProcessor, or
 * replace bind when the view count differs, and dispose releases the cloned series and the
 * processor.
 */
package com.elvovia.medical.imaging.processors.maps;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.ImageViewLayout;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ImageViewT2Layout extends ImageViewLayout implements ActionListener{
   /**
    * Panel that holds the whole layout; bind attaches it to the view panel and dispose drops it.
    */
   JPanel grid = new JPanel ();
   /**
    * Series shown in view 0 and used as the source entity for every map series; dispose releases
    * it.
    */
   ImageSeries sourceSeries;
   /**
    * Set by createProcessor or by a subclass bind, and null until then; dispose checks for that.
    */
   T2T2sProcessor processor;
   
   public ImageViewT2Layout (
      NoahContext context, DicomImageModel imageModel
   ) throws NoahException {
      grid.setBorder (null);
      // Standard annotations are added to the clone returned here, which view 0 then displays.
      sourceSeries = imageModel.getSeries ().clone (context, true, false);
      sourceSeries.addStandardAnnotations ();
   }

   /**
    * Creates an output series in the same entity collection as the source, numbered and described
    * as given, with a newly generated instance UID and the source's examination. It then shows
    * that series in a new view whose overlay uses annotationsClass.
    */
   protected JImageView createMapView (
      JImageViewPanel panel, int seriesNum, String seriesName,
      PtsMedicalImageSeries sourceSeries, 
      Class<?> annotationsClass, Color
      borderColor
   ) throws NoahException {
      NoahContext clientContext = panel.getViewer ().getClientContext ();
      EntityCollection sourceCollection = sourceSeries.getCollection ();
      JImageView useView = createImageView (panel, borderColor);
      PtsMedicalImageSeries series =
          new PtsMedicalImageSeries (
            clientContext,
            sourceCollection
         );
      series.setNumber (seriesNum);
      series.setDescription (seriesName);
      series.setSeriesInstanceUID (
         DicomServerService.generateInstanceUID(clientContext)
      );
      series.setExamination(clientContext,
         sourceSeries.getExamination (clientContext));
      ImageSeries objSeries =
         new ImageSeries
            (clientContext, series);
      objSeries.getOverlayTextAnnotation ().setCustomPatientAnnotation 
         (annotationsClass);
      useView.setSeries (objSeries, true);
      // Sets the views so they can not be removed
      useView.setPermanentView(true);
      return useView;
   }

   /**
    * Default processor; subclasses override this so that the same grid produces other maps.
    */
   protected void createProcessor (
      NoahContext clientContext,JImageViewPanel panel) throws NoahException {
      processor = new T2T2sProcessor (clientContext, panel);      
   }
   
   public void bind (JImageViewPanel panel) throws NoahException {
      JImagingViewer viewer = panel.getViewer ();
      NoahContext clientContext = viewer.getClientContext ();
      // Must run before the name lookups below, because the series names and numbers are read from
      // the processor.
      createProcessor (clientContext, panel);
      this.panel = panel;
      panel.add (grid, BorderLayout.CENTER);
      panel.setSeriesDropTarget(false);
      // TableLayout sizes: four columns of 25% each, and rows of 30 pixels for the strip, then 70%
      // and 30% of the remaining height for the large views and the small maps.
      double[][] a =
      {
         {0.25, 0.25, 0.25, 0.25},
         {30.0, .7, .3}
      };
      grid.setLayout (new TableLayout (a));
      
      // Constraints read col1, row1, col2, row2, so the strip spans all four columns of row 0.
      grid.add (createCommonParamsPanel (panel), "0, 0, 3, 0");
      imageViews = new JImageView[6];
      
      imageViews[0] = createImageView (panel, null);
      imageViews[0].setSeries (sourceSeries, true);
      // The source view takes the left half of row 1, and the main map takes the right half.
      grid.add (imageViews[0].getViewContainer (), "0, 1, 1, 1");
      PtsMedicalImageSeries sourceSeriesEntity = 
         sourceSeries.getSeriesEntity (clientContext);
      String outputBaseName = processor.getOutputSeriesBaseName ();
      String[] suffixes = processor.getOutputSeriesNameSuffixes ();
      int baseNum = processor.getOutputSeriesBaseNumber ();
      // Map views take consecutive series numbers, so with baseNum 100 they are 100 to 104, named
      // base name plus suffixes[0] to suffixes[4]; the processor must supply at least five
      // suffixes.
      imageViews[1] = createMapView (panel, baseNum, 
          outputBaseName + suffixes[0], sourceSeriesEntity,
          MainMapAnnotationLayer.class, Color.red);
      grid.add (imageViews[1].getViewContainer (), "2, 1, 3, 1");
      
      // The other four maps sit one per column in the bottom row, with the smaller annotation
      // layer and the default border.
      imageViews[2] = createMapView (panel, baseNum + 1, 
         outputBaseName + suffixes[1],
         sourceSeriesEntity, SmallMapAnnotationLayer.class, null);
      grid.add (imageViews[2].getViewContainer (), "0, 2");
      
      imageViews[3] = createMapView (panel, baseNum + 2,
         outputBaseName + suffixes[2],
         sourceSeriesEntity, SmallMapAnnotationLayer.class, null);
      grid.add (imageViews[3].getViewContainer (), "1, 2");
      
      imageViews[4] = createMapView (panel, baseNum + 3,
         outputBaseName + suffixes[3],
         sourceSeriesEntity, SmallMapAnnotationLayer.class, null);
      grid.add (imageViews[4].getViewContainer (), "2, 2");
      
      imageViews[5] = createMapView (panel, baseNum + 4,
         outputBaseName + suffixes[4],
         sourceSeriesEntity, SmallMapAnnotationLayer.class, null);
      grid.add (imageViews[5].getViewContainer (), "3, 2");
      
      // Shows page 1 of the source series and refreshes its model once all views exist.
      imageViews[0].setCurrentPage (viewer, 1, true, false);
      imageViews[0].refreshModel (true);
   }

   /**
    * Views get a black background and the panel's frame border; the border color changes only when
    * one is passed, as the main map does with red.
    */
   protected JImageView createImageView(JImageViewPanel panel, Color borderColor){
   	Color contrastBoxDefault = Color.black;
   	JImageView useView = new JImageView(panel, false);
      useView.setBackground(contrastBoxDefault);
      useView.setBorder(panel.getFrameBorder());
      if (borderColor != null) {
          useView.getViewContainer().setBorderColor(borderColor);
      }
      useView.updateCursor(null, null);
      return useView;
   }
   
   /**
    * Horizontal strip with a 10-pixel gap, a 24 by 24 themed button that has this layout as its
    * listener, and glue that keeps the button at the left.
    */
   protected JPanel createCommonParamsPanel (JImageViewPanel panel) {
   	UITheme theme = panel.getViewer ().getTheme ();
      JPanel commonParams = new JPanel ();
      theme.getStyle (1,
         "infoview.panel").apply (commonParams);
      commonParams.setLayout (new BoxLayout (commonParams, BoxLayout.X_AXIS));
      commonParams.setBorder (new EmptyBorder (3, 0, 0, 0));
      commonParams.add (Box.createHorizontalStrut (10));
      JButton paramsButton = theme.createButton (
         1, true, null, "P", "P", null,
            24,
            24, this);
      commonParams.add (paramsButton);
      commonParams.add (Box.createHorizontalGlue ());
      return commonParams;
   }

   public void actionPerformed (ActionEvent event) {
      // The source is cast to JButton and its name compared with P, the string passed to
      // createButton; other names are ignored, so only named JButtons should be registered with
      // this listener.
      if ( ((JButton) event.getSource ()).getName ().equals ("P") ) {
         openParameters ();
      }
   }

   /**
    * The dialog is looked up by processor name and filled with the processor's parameter view, and
    * the job runs only if the user confirms. Any exception from opening the dialog or starting the
    * job is logged and not rethrown.
    */
   protected void openParameters () {
      JImagingViewer viewer = getPanel ().getViewer ();
      NoahContext clientContext = viewer.getClientContext ();
      try {
         String name = processor.getName ();
         ConfirmActionDialog dialog =
            viewer.getClientFrame ().getConfirmActionDialog (name);
         EntityViewSpec paramsViewSpec =
            processor.getParametersViewSpec (viewer, "pts.imaging.Processors");
         dialog.open (null, new InfoViewsContents (paramsViewSpec,
            "entityview.Confirm", processor));
         if ( dialog.isConfirmed () ) {
            viewer.getClientFrame ().runJob (viewer, processor);
         }
      } catch (Exception ex) {
         clientContext.logException (ex);
      }
   }

   /**
    * The null checks let dispose run when bind never created a processor, and nulling the fields
    * makes a second call skip the series and processor.
    */
   public void dispose () {
      super.dispose ();
      grid = null;
      if ( sourceSeries != null ) {
         sourceSeries.dispose ();
         sourceSeries = null;
      }
      if ( processor != null ) {
         processor.dispose ();
         processor = null;
      }
   }
}
