/*
 * Brings MATLAB workspace variables and figures into the imaging viewer. importFromMatlab reuses
 * or creates the engine session kept in MatlabExporter.session, lists its variables and figures
 * into a parameters entity and shows a confirmation dialog. On confirmation it passes the
 * selections to importVariables and then importFigures, which each open an image panel and read
 * data through MatlabSession. The createDicomElements overloads and setImageWindow build DICOM
 * metadata and window settings for such images.
 */
package com.elvovia.medical.imaging.processors.matlab;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.ImageWindowPreset;
import com.elvovia.medical.imaging.view.ImageViewGridLayout;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.ParametersEntity;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class MatlabImporter {

	/**
	 * Shared by all instances and bumped once per panel, so a confirmed import with both lists
	 * non-null names its panels "Matlab Variables (1)" then "Matlab Figures (2)".
	 */
	static int viewCounter = 1;

	public void importFromMatlab(JImagingViewer viewer) throws NoahException {
		NoahContext context = viewer.getClientContext();
		// The engine is shared through a static field of MatlabExporter; it is created only when
		// none exists, then shown if hidden.
		if(MatlabExporter.session==null){
			MatlabExporter.session = Matlab.createSession();
		}
		if(!MatlabExporter.session.isVisible())
			MatlabExporter.session.setVisible(true);		
		
		MatlabSession session = MatlabExporter.session;
		MatlabImportParameters params = new MatlabImportParameters(context);
		
		// These calls sit outside the try below, so a NoahException from them reaches the caller
		// rather than being logged.
		params.updateVariables(context, session);
		params.updateFigures(context, session);
		
		ConfirmActionDialog confirmDlg = viewer.getConfirmActionDialog( 
				StringDictionary.getInstance().getString( "Dialog.MatlabImport.title" ) );
		try {
			InfoViewsContents views = new InfoViewsContents();
			views.setSpec( params.getParametersViewSpec(context) );
			views.setModeName( "entityview.Confirm" );
			views.setInfoSource( params );
			confirmDlg.open( null, views );
			
			
			if( confirmDlg.isConfirmed() ) {
				// Any exception in either import, NoahException included, is caught below and only
				// logged, so a failure in importVariables also skips importFigures.
				importVariables(context, session, viewer,params.getSelectedVariables());
				importFigures(context, session, viewer,params.getSelectedFigures());
			}
		} catch(Exception ex) {
			context.logException( ex );
		}
		
	}
	
	/**
	 * A null list returns before a panel is created or the counter moves. Otherwise the grid gets
	 * one cell per selected option.
	 */
	protected void importVariables(NoahContext context, MatlabSession session, JImagingViewer viewer, ArrayList<ParametersEntity.ParameterOption> vars)throws NoahException{
		if (vars == null) return;
		String description = "Matlab Variables (" + (viewCounter++) + ")";
		double[][] array2D;
		double[][][] array3D;
		JImageViewPanel viewPanel = viewer.createImagePanel( description, description );
		
		//apply layout here
		((ImageViewGridLayout)viewPanel.getViewLayout()).setImagesLayout(vars.size());
		
        int viewRows = ((ImageViewGridLayout)viewPanel.getViewLayout()).getViewRows();
        int viewColumns = ((ImageViewGridLayout)viewPanel.getViewLayout()).getViewColumns();
        
		for (ParametersEntity.ParameterOption opt : vars) {
			// A 2D variable is read whole, but a 3D one only as slices 1 to 3, each copied by
			// getArray3D into a temporary MATLAB variable that is cleared afterwards. Other
			// dimension counts leave both arrays null.
			Matlab.Variable v = (Matlab.Variable) opt.getValue();
			if (v.getDimensions() == 2){
				//2D double array received from matlab
				array2D = session.getArray2D(v.getName());
			}else if (v.getDimensions() == 3){
				//3D double array received from matlab
				array3D = session.getArray3D(v.getName(),1,3);
			}else{
				array2D = null;
				array3D = null;
			}
		}			
	}
	
	protected void importFigures(NoahContext context, MatlabSession session, JImagingViewer viewer, ArrayList<ParametersEntity.ParameterOption> figs)throws NoahException{
		if (figs == null) return;
		String description = "Matlab Figures (" + (viewCounter++) + ")";
		JImageViewPanel viewPanel = viewer.createImagePanel( description, description );
		
		for (ParametersEntity.ParameterOption opt : figs) {
			Matlab.Figure f = (Matlab.Figure) opt.getValue();
			BufferedImage img = null;
			try{
				img = session.getFigure(f.getHandle());
			}catch(Exception e){
				// A failure on one figure goes to the context handler, and the loop goes on with
				// the next figure.
				context.handleException(e);
			}
			
		}			
	}	
	
    protected DicomObject createDicomElements( ImageSeries series, int imageIndex, BufferedImage bufferedImage ) throws NoahException {
        DicomObject metaData = new BasicDicomObject();

        metaData.putInt( Tag.InstanceNumber, VR.IS, imageIndex );
        metaData.putInt( Tag.SeriesNumber, VR.IS, series.getNumber() );
        metaData.putString( Tag.SeriesDescription, VR.LO, series.getDescription() );
        metaData.putDate( Tag.AcquisitionDate, VR.DA, new Date() );
        metaData.putString( Tag.Modality, VR.CS, "OT" );
        metaData.putString( Tag.PhotometricInterpretation, VR.CS, "RGB" );
        metaData.putInt( Tag.SamplesPerPixel, VR.US, 3 );
        metaData.putInt( Tag.BitsAllocated, VR.US, 8 );
        metaData.putInt( Tag.BitsStored, VR.US, 8 );

        int rows = bufferedImage.getHeight();
        int columns = bufferedImage.getWidth();

        metaData.putInt( Tag.Columns, VR.US, columns );
        metaData.putInt( Tag.Rows, VR.US, rows );

        return metaData;
    }
    
    /**
     * The column count comes from row 0, so an empty array throws and no row may be shorter than
     * the first.
     */
    protected DicomObject createDicomElements( ImageSeries series, int imageIndex, double[][] array2D ) throws NoahException {
    	 DicomObject metaData = new BasicDicomObject();

         metaData.putInt( Tag.InstanceNumber, VR.IS, imageIndex );
         metaData.putInt( Tag.SeriesNumber, VR.IS, series.getNumber() );
         metaData.putString( Tag.SeriesDescription, VR.LO, series.getDescription() );
         metaData.putDate( Tag.AcquisitionDate, VR.DA, new Date() );
         metaData.putString( Tag.Modality, VR.CS, "OT" );
         metaData.putString( Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2" );
         metaData.putInt( Tag.SamplesPerPixel, VR.US, 1 );
         metaData.putInt( Tag.BitsAllocated, VR.US, 16 );
         metaData.putInt( Tag.BitsStored, VR.US, 12 );

         int rows = array2D.length;
         int columns = array2D[0].length;

         metaData.putInt( Tag.Columns, VR.US, columns );
         metaData.putInt( Tag.Rows, VR.US, rows );
         
         //calculate data
         short[] imData = new short[columns * rows];
         short pixel = Short.MIN_VALUE;
         int n = 0;
         for (int i = 0; i < rows; i++) {
             double[] rowData = array2D[i];
             for (int j = 0; j < columns; j++) {
                 // Adding 0.5 and casting rounds non-negative values half up (2.5 becomes 3) but
                 // truncates toward zero below that (-0.7 becomes 0); pixel ends as the largest
                 // rounded value.
                 short val = (short) (rowData[j] + 0.5);
                 if (val > pixel) {
                     pixel = val;
                 }
                 imData[n++] = val;
             }
         }
         //calculate window width and center
         int width = (int) (pixel * 0.75 + 0.5);
         int center = width - width / 2;

         metaData.putDouble(Tag.WindowWidth,VR.DS, width);
         metaData.putDouble(Tag.WindowCenter,VR.DS, center);        
         
         return metaData;
   }    
    

    /**
     * Reads the stored window back as ints, applies it with center before width, and replaces the
     * model's presets with a single preset named presetDescription.
     */
    protected void setImageWindow( String presetDescription, DicomImageModel model ) throws NoahException {
        DicomObject imageDef = model.getImageDefinition();
        int ww = imageDef.getInt( Tag.WindowWidth );
        int wc = imageDef.getInt( Tag.WindowCenter );

        model.setWindow( wc, ww );

        ImageWindowPreset wp = new ImageWindowPreset( presetDescription, wc, ww );
        ArrayList<ImageWindowPreset> presets = new ArrayList<ImageWindowPreset>(1);
        presets.add( wp );
        model.getAttributes().setWindowPresets( presets );
    }
}
