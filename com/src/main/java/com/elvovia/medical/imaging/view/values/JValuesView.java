/*
 * Dockable view that shows a histogram of the current image above a LUT editor for the view chosen
 * in the viewer's content selection. It listens to content-selection changes, current-image
 * changes and single-image changes of the attached view's series. Each of these goes through
 * refresh, which defers doRefresh to the Swing event thread. When the image changed, doRefresh
 * moves the series listener to the newly selected view, then updates the histogram and finds or
 * creates the LUT handed to JImageLUT. dispose removes every listener and disposes both child
 * panels.
 */
package com.elvovia.medical.imaging.view.values;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.ImageSeriesListener;
import com.elvovia.medical.imaging.model.lut.ImageModelColorLUT;
import com.elvovia.medical.imaging.model.lut.ImageModelLUT;
import com.elvovia.medical.imaging.model.lut.ImageModelLUTEntry;
import com.elvovia.medical.imaging.model.source.ImageHistogram;
import com.elvovia.medical.imaging.model.source.ImageModelSource;
import com.elvovia.medical.imaging.view.ContentSelectionListener;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.dock.JDockableView;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Panel with image values - that are mainly data and look-up tables (LUT).
 * 
 * 
 */
public class JValuesView extends JDockableView implements ContentSelectionListener, ImageSeriesListener, CurrentImageChangedListener
{
  private static final long serialVersionUID = 5277612903280081253L;

  /**
   * The view whose image and LUT are shown; when imageChanged is true this view's series also
   * carries this listener.
   */
  JImageView          attachedView = null ;
  JImageHistogram     histogram = null ;

  JImageLUT           imageLUTui = null ;

  /**
   * Constructor
   * 
   * @param viewer
   * @throws NoahException
   */
  public JValuesView( final JImagingViewer viewer, final String viewID ) throws NoahException
  {
    super( viewer, viewID, StringDictionary.getInstance().getString( "Dialog.Values.title" ), null, 2 ) ;

    createComponents() ;

    // Registered after createComponents; the deferred first refresh runs on the event thread after
    // construction.
    viewer.addCurrentImageChangeListener( this ) ;        // to be notified if the image changes on a provided view
    viewer.getContentSelection().addSelectionListener( this ) ;
  }

  @Override
  public void activate()
  {
  }

  /**
   * Lays out the view's components: the histogram above the LUT panel.
   * 
   * @throws NoahException
   */
  protected void createComponents() throws NoahException 
  {
    UITheme theme = viewer.getTheme() ;

    theme.getStyle( 1, "infoview.panel" ).apply( this );

    // One column; rows are a 200-pixel histogram, a 5-pixel gap and the LUT panel filling the
    // rest.
    final double[][] size = {
      {
        TableLayout.FILL                                            // COLUMNS
      },
      {
        200,                                                        // ROWS
        5,                                                          // ROWS
        TableLayout.FILL,                                           // ROWS
      }
    };

    setLayout( new TableLayout( size ) );

    // the histogram panel
    histogram = new JImageHistogram( theme ) ;
    histogram.setMaximumSize( new Dimension( 8192, 200 ) );
    add( histogram, "0,0"  ) ;

    // the LUT panel
    imageLUTui = new JImageLUT( getViewer().getClientContext(), theme ) ;

    add( imageLUTui, "0,2" ) ;
    
    // Queued rather than run, so the first doRefresh happens after the constructor returns.
    refresh( true ) ;
  }
  
  /**
   * Each call queues one doRefresh, so repeated events in a burst trigger that many refreshes.
   */
  public void refresh( final boolean imageChanged  )
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        doRefresh( imageChanged ) ;
      }
    });
  }

  protected void doRefresh( boolean imageChanged  )
  {
    JImageView view = viewer.getContentSelection().getCurrentView() ;
    
    // With imageChanged false the attached view is replaced without moving the series listener, as
    // for LOCATION and SORTING events.
    if ( imageChanged && attachedView != null )
    {
      ImageSeries series = attachedView.getSeries() ;
      if ( series != null ) 
        series.removeSeriesListener( this ) ;
    }

    attachedView = view ;
    if ( imageChanged && attachedView != null )
    {
      ImageSeries series = attachedView.getSeries() ;
      if ( series != null ) 
        series.addSeriesListener( this ) ;
    }

    if ( attachedView != null )
    {
      // The current image must be a DicomImageModel or null, otherwise this cast throws
      // ClassCastException.
      histogram.setImage( (DicomImageModel)attachedView.getCurrentImage() ) ;
    }
    else
      histogram.setImage( null ) ;
    
    // Runs after the histogram update so the LUT panel sees the new view.
    refreshImageLUT() ;
  }

  /**
   * Returns the current image LUT for display in the <code>JImageLUT</code>.
   * 
   * @return null if no LUT exists
   */
  protected ImageModelLUT getCurrentLUT()
  {
    // Assumes attachedView is non-null, which refreshImageLUT checks before calling.
    ImageModel image = attachedView.getCurrentImage() ;
    if ( image == null )
      return null ;

    // The image's own LUT takes precedence, and the series LUT is used only when the image has
    // none.
    ImageModelLUT lut = image.getImageLUT( true ) ; // try to get the image's own LUT
    if ( lut == null )
    {
      ImageSeries series = attachedView.getSeries() ;       // try to get a global LUT
      if ( series != null )
        lut = series.getImageLUT() ;
    }

    return lut ;
  }
  
  /**
   * Returns null when the view has no current image; otherwise builds a LUT from the source's
   * "temp" histogram and sign offset, with one "new" entry spanning 0..0 coloured with the Fire
   * table.
   */
  protected ImageModelLUT createDefaultLUT()
  {
    ImageModelLUT lut = null ;
    
    ImageModel image = attachedView.getCurrentImage() ;
    if ( image != null )
    {
      ImageModelSource source = image.getSource() ;
      ImageHistogram histogram = source.getHistogram( "temp" ) ;
      
      short signOfs = source.getSignOffset() ;

      lut = new ImageModelLUT( histogram, signOfs ) ;

      ImageModelLUTEntry entryLUT = new ImageModelLUTEntry( "new" ) ;

      short s_val = 0 ;        // lowest value of entry
      short e_val = 0 ;       // greatest value of entry

      entryLUT.setMinValue( s_val );
      entryLUT.setMaxValue( e_val );
      
      ImageModelColorLUT colorLut = new ImageModelColorLUT( "Fire" ) ;
      colorLut.setFire() ;
      entryLUT.setColorLUT( colorLut ) ;
      
      lut.addEntry( entryLUT ) ;
      
      ImageSeries series = attachedView.getSeries() ;
      // The new LUT goes on the series when there is one, or otherwise on the image's attributes.
      if ( series != null )
        series.setImageLUT( lut ); 
      else
      {
        image.getAttributes().setImageLUT( lut ) ;
      }
      
      image.setWindow( 128, 256 ) ;   // set center and window for a DICOM image
    }
    return lut ;
  }
  
  protected void refreshImageLUT()
  {
    // Without an attached view and series the LUT panel is left showing its previous LUT.
    if ( attachedView != null && attachedView.getSeries() != null )
    {
      ImageModelLUT lut = getCurrentLUT() ;
      if ( lut == null )
      {
        lut = createDefaultLUT() ;
        // Repaints because a fresh LUT was just stored on the model and changes the rendering.
        attachedView.repaint() ;
      }
      imageLUTui.setImageLUT( attachedView, lut ) ;
    }
  }

  @Override
  public boolean onKeyEvent( KeyEvent e )
  {
    // Returning false leaves every key event unconsumed.
    return false;
  }

  @Override
  public void imageSeriesChanged( final ImageSeries series, int event, ImageModel changedImage )
  {
    // A change to one image of the series triggers a full refresh with the series listener moved.
    refresh( true ) ;
  }

  @Override
  public void imageSeriesChanged( final ImageSeries series, int event, ArrayList<ImageModel> changedImages )
  {
  }

  /**
   * A new content selection may mean a different view, so the series listener is moved.
   */
  @Override
  public void contentSelectionChanged( final ContentSelectionModel model )
  {
    refresh( true ) ;
  }

  @Override
  public void currentImageChanged( Object source, JImageView view, int reason )
  {
    // Events from other views are ignored; LOCATION and SORTING refresh without moving the series
    // listener, SERIES moves it, and any other reason does nothing.
    if ( view == attachedView ) // check if this is fired on attached view
    {
      switch ( reason )
      {
        case CurrentImageChangedListener.LOCATION:
        case CurrentImageChangedListener.SORTING:
          refresh( false ) ;
          break ;
          
        case CurrentImageChangedListener.SERIES:
          refresh( true ) ;
          break ;
          
      }
    }
  }

  /**
   * Unregisters from the viewer and the attached series before disposing the children; the null
   * checks let dispose run more than once.
   */
  public void dispose()
  {
    if ( viewer != null )
    {
      viewer.getContentSelection().removeSelectionListener( this ) ;
      viewer.removeCurrentImageChangeListener( this ) ;
      viewer = null ;
    }

    if ( attachedView != null && attachedView.getSeries() != null )
      attachedView.getSeries().removeSeriesListener( this ) ;
    attachedView = null ;
    if ( histogram != null )
    {
      histogram.dispose() ;
      histogram = null ;
    }
    if ( imageLUTui != null )
    {
      imageLUTui.dispose() ;
      imageLUTui = null ;
    }
  }
}
