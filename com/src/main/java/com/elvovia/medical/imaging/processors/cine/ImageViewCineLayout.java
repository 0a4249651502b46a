/*
 * Plays the current content selection as a looping cine view. bind builds a toolbar and a single
 * image view. That view's series is a new series entity holding clones of every selected image,
 * numbered from 1. An Animator then repeats forever and calls timingEvent with a fraction that is
 * turned into a page number. updateTimer derives the timing from the frame rate field and the
 * back-and-forth checkbox. Toolbar buttons are told apart by their names in actionPerformed, and
 * exportToMovie turns the frames into a movie file.
 */
package com.elvovia.medical.imaging.processors.cine;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.imaging.exporters.JpegImageExporter;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.ImageViewLayout;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.SimpleFileFilter;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.media.video.JpegImagesToMovie;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class ImageViewCineLayout extends ImageViewLayout 
	implements ActionListener, TimingTarget
{
	/**
	 * Holds the toolbar above the cine view; bind gives it a vertical box layout.
	 */
	JPanel grid = new JPanel();
	JFrameRateField frameRateEdit;
	JCheckBox backforthFlag;
	Animator timer;
	
	int flipStep;
	
	public ImageViewCineLayout()
	{
		super();
		this.grid.setBorder( null );
		this.flipStep = 1;
	}
	
	/**
	 * Returns null when nothing is selected. The first selection entry supplies the collection and
	 * examination for the new series, which gets its own instance UID. Entries are walked in
	 * selection order: an image entry adds one clone, a series entry adds clones of all its
	 * images. Every clone gets a fresh UID and a running number, so a 4-image series followed by
	 * one image yields numbers 1 to 5.
	 */
	protected JImageView createCineView( JImageViewPanel panel, int number, String description ) throws NoahException
	{
		JImagingViewer viewer = panel.getViewer();
		NoahContext context = viewer.getClientContext();
		
		ArrayList<ContentSelectionModel.Entry> selectedContent = viewer.getContentSelection().getSelection();
		if( selectedContent.isEmpty() )
			return( null );
		
		ContentSelectionModel.Entry selected = selectedContent.get( 0 );
		PtsMedicalImageSeries seriesEntity;
		if( selected.isImageLevel() )
			seriesEntity = selected.getImage( false ).getSeries().getSeriesEntity( context ); 
		else
			seriesEntity = selected.getImageSeries().getSeriesEntity( context );
		EntityCollection collection = seriesEntity.getCollection();
		
		JImageView imageView = createImageView( panel );
		
		PtsMedicalImageSeries cineSeriesEntity = new PtsMedicalImageSeries( context, collection );
		cineSeriesEntity.setNumber( number );
		cineSeriesEntity.setDescription( description );
		cineSeriesEntity.setSeriesInstanceUID( DicomServerService.generateInstanceUID( context ) );
		cineSeriesEntity.setExamination( context, seriesEntity.getExamination( context ) );
		
		int imageNumber = 1;
		ImageSeries model = new ImageSeries( context, cineSeriesEntity );
		for( ContentSelectionModel.Entry selected2: selectedContent )
		{
			if( selected2.isImageLevel() )
			{
				ImageModel image = selected2.getImage( false );
				ImageModel node = image.clone( 
					DicomServerService.generateInstanceUID( context ), imageNumber++, false, false );
				model.addImage( node );
			}
			else
			{
				ImageSeries series = selected2.getImageSeries();
				List<ImageModel> images = series.getAllImages();
				for( ImageModel image: images )
				{
					ImageModel node = image.clone( 
						DicomServerService.generateInstanceUID( context ), imageNumber++, false, false );
					model.addImage( node );
				}				
			}
		}
		
		imageView.setSeries( model, true );
		// Starts on the middle page by integer division, so 5 frames open on page 2.
		imageView.setCurrentPage( this, model.getImageCount() / 2, true, false );
		imageView.setPermanentView( true ); 
		return( imageView );
	}
	
	/**
	 * The toolbar is built before the view and timer because updateTimer reads the frame rate
	 * field and checkbox it creates.
	 */
	public void bind( JImageViewPanel panel ) throws NoahException
	{
		super.bind( panel );
		panel.add( this.grid, BorderLayout.CENTER );
		panel.setSeriesDropTarget( false );

		this.grid.setLayout( new BoxLayout( this.grid, BoxLayout.Y_AXIS ) );	
		
		JPanel actionPanel = createCommonParamsPanel( panel );
		this.grid.add( actionPanel );
		
		this.imageViews = new JImageView[ 1 ];
		// The cine series gets number 1000 and description "cine".
		this.imageViews[ 0 ] = createCineView( panel, 1000, "cine" );
		if( this.imageViews[ 0 ] == null )
		{
			// Nothing selected: no view is kept, so the layout holds no null view.
			this.imageViews = null;
			return;
		}
		this.grid.add( this.imageViews[ 0 ].getViewContainer() );
		
		// The 1 ms duration is only a placeholder; updateTimer replaces it before start. When
		// nothing is selected the early return leaves the timer null, which actionPerformed relies
		// on to ignore clicks.
		this.timer = new Animator( 1, this );
		updateTimer();
		this.timer.start();  
	}
	
	protected JImageView createImageView( JImageViewPanel panel )
	{
		JImageView imageView = new JImageView( panel, false );
		imageView.setBackground( Color.black );
		imageView.setContentSelectable( false );
		imageView.updateCursor( null, null );
		return( imageView );
	}
	
	/**
	 * Each button's name (F, S, P, L, E) is what actionPerformed dispatches on. This layout
	 * listens to every button and to the checkbox.
	 */
	protected JPanel createCommonParamsPanel( JImageViewPanel panel )
	{
		UITheme theme = panel.getViewer().getTheme();
		JPanel p = new JPanel();
		theme.getStyle( 1, "infoview.panel" ).apply( p );
		p.setLayout( new BoxLayout( p, BoxLayout.X_AXIS ) );
		p.setBorder( new EmptyBorder( 1, 0, 3, 0 ) );
		
		p.add( Box.createHorizontalStrut( 10 ) );
		
		p.add( theme.createButton( 1, false,
			UITools.createIcon( theme.getIconFile( "Imaging.View.Cine.First" ) ), 
			"F", null, null, 24, 24, this ) );
		p.add( theme.createButton( 1, false,
			UITools.createIcon( theme.getIconFile( "Imaging.View.Cine.Pause" ) ), 
			"S", null, null, 24, 24, this ) );
		p.add( theme.createButton( 1, false,
			UITools.createIcon( theme.getIconFile( "Imaging.View.Cine.Play" ) ), 
			"P", null, null, 24, 24, this ) );
		p.add( theme.createButton( 1, false,
			UITools.createIcon( theme.getIconFile( "Imaging.View.Cine.Last" ) ), 
			"L", null, null, 24, 24, this ) );
		
		StringDictionary dict = StringDictionary.getInstance() ;
		
		p.add( Box.createHorizontalStrut( 30 ) );

		JLabel fpsLabel = new JLabel( dict.getString( "Imaging.View.Cine.Rate" ) );
		theme.getStyle( 1, "entityview.label.normal" ).apply( fpsLabel );
		p.add( fpsLabel ) ;
		p.add( Box.createHorizontalStrut( 3 ) );
		
		this.frameRateEdit = new JFrameRateField( this, theme );
		p.add( this.frameRateEdit ) ;
		// The initial rate of 1 fps gives 1000 ms per frame in updateTimer.
		this.frameRateEdit.setValue( 1 );
		
		fpsLabel = new JLabel( "fps" );
		theme.getStyle( 1, "entityview.label.normal" ).apply( fpsLabel );
		p.add( fpsLabel ) ;
		
		p.add( Box.createHorizontalStrut( 30 ) );
		this.backforthFlag = new JCheckBox();
		this.backforthFlag.addActionListener( this );
		theme.getStyle( 1, "entityview.checkbox" ).apply( this.backforthFlag );
		p.add( this.backforthFlag );
		JLabel bfLabel = new JLabel( dict.getString( "Imaging.View.Cine.BackForth" ) );
		theme.getStyle( 1, "entityview.label.normal" ).apply( bfLabel );
		p.add( bfLabel ) ;
		
		p.add( Box.createHorizontalStrut( 30 ) );
		p.add( theme.createButton( 1, false,
			UITools.createIcon( theme.getIconFile( "Imaging.View.Cine.Export" ) ), 
			"E", null, null, 24, 24, this ) );
		
		p.add( Box.createHorizontalGlue() );
		return( p );
	}
	
	/**
	 * A running animator is stopped before its settings change and restarted afterwards; a stopped
	 * one stays stopped. For 10 frames at 4 fps, timePerFrame is 1000/4 = 250 ms, duration is 10 ×
	 * 250 = 2500 ms and resolution is 250 ms. Integer division makes 3 fps give 333 ms.
	 */
	protected void updateTimer()
	{
		if( this.timer != null )
		{
			boolean wasRunning = this.timer.isRunning();
			
			if( wasRunning )
				this.timer.stop();
			
			// The timer is only non-null once imageViews[0] exists, so this index is set whenever
			// this line runs.
			int frameCount = this.imageViews[ 0 ].getSeries().getImageCount();
			int timePerFrame = 1000 / ( ( Number )this.frameRateEdit.getValue() ).intValue();
			int duration = frameCount * timePerFrame;
			this.timer.setDuration( duration );
			// A repeat count of -1 repeats without end; REVERSE runs each cycle backwards after a
			// forward one, LOOP restarts from the start.
			this.timer.setRepeatCount( -1.0 );
			this.timer.setResolution( timePerFrame );
			this.timer.setRepeatBehavior( 
				this.backforthFlag.isSelected() ? Animator.RepeatBehavior.REVERSE : Animator.RepeatBehavior.LOOP );
			
			if( wasRunning )
				this.timer.start();
		}
	}
	
	public void actionPerformed( ActionEvent event ) 
	{
		Object source = event.getSource();
		if( this.timer == null )
			return;
		if( source instanceof JCheckBox )
			updateTimer();
		else
		{
			JButton button = ( JButton )source;
			String name = button.getName();
			if( name.equals( "P" ) )
			{
				if( !this.timer.isRunning() )
					this.timer.start();
			}
			else if( name.equals( "S" ) )
			{
				if( this.timer.isRunning() )
					this.timer.stop();
			}
			else if( name.equals( "F" ) )
			{
				// Restarting the animator begins a new cycle at fraction 0, which maps to page 1.
				if( this.timer.isRunning() )
					this.timer.stop();
				this.imageViews[ 0 ].setCurrentPage( this, 1, true, true );
				this.timer.start();
			}
			else if( name.equals( "L" ) )
			{
				if( this.timer.isRunning() )
					this.timer.stop();
				// Jumps to the last page and holds it; a restarted animator would drive the page
				// back to the first.
				this.imageViews[ 0 ].setCurrentPage( this, this.imageViews[ 0 ].getSeries().getImageCount(), true, true );
			}
			else if( name.equals( "E" ) )
			{
				exportToMovie();
			}			
		}
	}
	
	/**
	 * Writes each cine frame as a JPEG into a temp folder named after the series instance UID. It
	 * then asks for a target file and converts the frames at the current rate. The temp folder is
	 * deleted in finally, whether the user cancels or an exception is logged.
	 */
	protected void exportToMovie()
	{
		JImagingViewer viewer = getPanel().getViewer();
		NoahContext context = viewer.getClientContext();
		String instanceUID = this.imageViews[ 0 ].getSeries().getInstanceUID();
		File tempFolder = new File( EntitiesSetup.getTempFolder(), "/movie/" + instanceUID );
		try
		{
			// create directory for images
			FileTools.ensureFolderExists( tempFolder );
			
			// export the frames of the cine series here and now, in their order
			JpegImageExporter exporter = new JpegImageExporter( context );
			ImageSeries series = this.imageViews[ 0 ].getSeries();
			ArrayList<File> frames = new ArrayList<File>();
			for( int i = 1; i <= series.getImageCount(); i++ )
			{
				exporter.exportImage( viewer, series.getImageAt( i, false, 0 ), tempFolder, i, null );
				// Rebuilds the file name the exporter is expected to use, with a three-digit
				// number, so frame 7 becomes prefix + "007.jpg". The list order sets the movie
				// frame order.
				frames.add( new File( tempFolder, exporter.getImageNamePrefix() + String.format( "%03d", i ) + ".jpg" ) );
			}
			
			// ask user for movie file name
			JFileChooser dlgFile = UITools.createSystemFileChooser();
			dlgFile.setFileSelectionMode( JFileChooser.FILES_ONLY );
			dlgFile.addChoosableFileFilter( new SimpleFileFilter( new String[] { ".mov" }, "QuickTime (*.mov)" ) );
			int result = dlgFile.showOpenDialog( viewer );
	        // A cancelled dialog leaves movieFile null, so no movie is written.
	        File movieFile = ( result == JFileChooser.APPROVE_OPTION ) ? dlgFile.getSelectedFile() : null;
	        if( movieFile != null )
	        {
		        // The movie size comes from the image currently shown, not from each frame.
		        int w = this.imageViews[ 0 ].getCurrentImage().getWidth();
		        int h = this.imageViews[ 0 ].getCurrentImage().getHeight();
		        int fps = ( ( Number )this.frameRateEdit.getValue() ).intValue();
		        JpegImagesToMovie.convert( w, h, fps, frames, movieFile.getAbsolutePath() );
	        }
		}
		catch( Exception e )
		{
			context.logException( e );
		}
		finally
		{
			FileTools.deleteTree( tempFolder );
		}
	}
	
	public void begin()
	{
	}

	public void end()
	{
	}

	public void repeat()
	{
	}
	
	/**
	 * Maps the animator fraction (0 to 1) onto pages 1 to frameCount, rounded. For 10 frames,
	 * fraction 0 gives (int)1.5 = 1, fraction 0.42 gives (int)5.7 = 5, and fraction 1.0 gives 11,
	 * which is clamped to 10.
	 */
	public void timingEvent( float fraction )
	{
		int frameCount = this.imageViews[ 0 ].getSeries().getImageCount();
		
		// pages are numbered from 1
		int frameIndex = ( int )( fraction * frameCount + 0.5 + 1.0 );
		
		if( frameIndex > frameCount )
			frameIndex = frameCount;
		this.imageViews[ 0 ].setCurrentPage( this, frameIndex, true, true );
	}
	
	/**
	 * The timer is stopped and this layout detached as its target, so no timingEvent reaches the
	 * disposed views.
	 */
	public void dispose()
	{
		super.dispose();
		this.grid = null;
		if( this.timer != null )
		{
			if( this.timer.isRunning() )
				this.timer.stop();
			this.timer.removeTarget( this );
			this.timer = null;
		}
	}
}
