/*
 * Dockable panel whose views are arranged by an ImageViewLayout: the layout is bound to the panel
 * on construction and on a change of viewer, told of size changes in setBounds, handed key events,
 * and disposed with the panel. Views are filled through openViewAt, which hands the layout a clone
 * of the chosen series. A right-click on a view builds a popup from the create*Menu methods, whose
 * actions change that view's series, selection, sort order or window. rollViews shifts series
 * along a grid layout by one view in either direction.
 */
package com.elvovia.medical.imaging.view;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.ImageWindowPreset;
import com.elvovia.medical.imaging.view.dock.JDockableView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Base class for all image views.
 * The class is views container and supports rolling capabilities.
 */
public class JImageViewPanel extends JDockableView
{	
	private static final long serialVersionUID = -3667531426636323382L;
	
	static final int MENU_ICON_SIDE = 64;
	protected static final int PAGE_FLIP_TIMER_PERIOD = 200;
	Border frameBorder = new EmptyBorder(1,1,1,1);
	Border frameLeftSeamBorder = new EmptyBorder(1,2,1,1);
	Border frameRightSeamBorder = new EmptyBorder(1,1,1,2);
	Color backgroundColor;
	ImageViewLayout viewLayout;
	int firstImageIndex;
	boolean seriesDropTarget;
	/**
	 * Off by default; rollViews does nothing until setViewRollingEnabled(true).
	 */
	boolean viewRollingEnabled;
	
	/**
	 * Constructor
	 * @param name the name of the view
	 * @param label the label of the view
	 * @param viewLayout the view layout manager
	 */
	public JImageViewPanel( JImagingViewer viewer, String name, String description, String label, ImageViewLayout viewLayout ) throws NoahException
	{
		super(viewer, name, description, null, 2147354623);
		
		setDescription(description);
		setPreferredSize(new Dimension(1024,1024));
		setMinimumSize(new Dimension(100,100));
		this.backgroundColor = Color.black;
		setLayout(new BorderLayout());
		this.firstImageIndex = 0;
		this.seriesDropTarget = true;
		this.viewLayout = viewLayout;
		// The layout is bound only after the panel's fields and layout manager are set.
		this.viewLayout.bind(this);
	}
	
	/**
	 * For the same viewer the layout only refreshes its views; for another viewer the base class
	 * rebinds first, and a failure to re-bind the layout is logged, not thrown.
	 */
	public void rebind( JImagingViewer newViewer )
	{
		// if the new viewer is same just re-update layout
		if ( newViewer == viewer )
		{
			viewLayout.refreshViews(null, false);
		}
		else
		{
			super.rebind( newViewer );
			// (re)bind view layout
			try
			{
				viewLayout.bind(this);
			}
			catch( Exception e )
			{
				viewer.getClientContext().logException(e);
			}
		}
	}
	
    public void setBounds(int x, int y, int w, int h)
    {   
    	// update current layout when size changes
    	int oldW = getWidth();
    	int oldH = getHeight();
		super.setBounds(x,y,w,h);
		// Only a change of width or height reaches the layout, so a pure move does not re-lay the
		// views; the null check covers calls while no layout is assigned, including after dispose.
		if ( (oldW != w || oldH != h ) && viewLayout != null ) 
			viewLayout.adjustLayout(x, y, w, h);
    }
	
	public int getFirstImage()
	{
		return firstImageIndex;
	}	
	
	/**
	 * Synchronized so that opens from several threads run one at a time. A null series is passed
	 * on as null; if cloning fails, the error is logged and the view is left unchanged.
	 */
	public synchronized void openViewAt( JPatientView patientView, JImageView imageView, ImageSeries series )
	{
		ImageSeries clonedSeries = null;
		NoahContext clientContext = viewer.getClientContext();
		
		try
		{
			clonedSeries = series != null ? series.clone(clientContext,false,false) : null;
		}
		catch( Exception e )
		{
			clientContext.logException(e);
			return;
		}
		
		// The layout receives the clone, so the opened view does not share the series object of
		// the caller, for example the neighbouring view in rollViews.
		viewLayout.openViewAt(patientView, imageView, clonedSeries, false);		
	}
	
	/**
	 * @return the view layout
	 */
	public ImageViewLayout getViewLayout() 
	{
		return viewLayout;
	}

	public void activate()
	{
		if ( viewLayout != null )
			viewLayout.activate();
	}
	
	/**
	 * Shows the context menu upon mouse right click.
	 * @param me mouse event
	 */
	public void showContextMenu( MouseEvent me )
	{
		// get source view
		JImageView sourceView = (JImageView)me.getSource();
		
		// A permanent view gets only the attributes toggle and window presets; other views also
		// get the patient series submenus, two sorting submenus, and the selection and remove
		// items.
		JPopupMenu popup = viewer.getTheme().createPopupMenu();
		// Forces a heavyweight popup window instead of one painted in the frame's layered pane.
		popup.setLightWeightPopupEnabled(false);
		
		// construct popup items
		if ( !sourceView.isPermanentView() )
			try
			{
				// A failure while building the patient and series submenus is logged, so the rest
				// of the menu still appears.
				createImagesMenu(popup, sourceView );
			}
			catch ( Exception e )
			{
				viewer.getClientContext().logException(e);
			}
		
		createAttributesMenu( popup, sourceView);
		
		// Window presets
		JMenu subMenu;
		
		if ( (subMenu=createWindowPresetsMenu(sourceView)) != null )
		{
			popup.addSeparator();
			subMenu.setOpaque(true);
			popup.add(subMenu);
		}
		
		if ( !sourceView.isPermanentView() )
		{
			if ( (subMenu=createSortingMenu(sourceView,true)) != null )
			{
				subMenu.setOpaque(true);
				popup.add(subMenu);
			}
			
			if ( (subMenu=createSortingMenu(sourceView,false)) != null )
			{
				subMenu.setOpaque(true);
				popup.add(subMenu);
			}
	
			popup.addSeparator();
			
			createSelectionMenu( popup, sourceView);
			createRemoveMenu( popup, sourceView);
		}
		
		// show
		popup.show( me.getComponent(), me.getX(), me.getY() );		
	}

	/**
	 * Returns null without a series or current image; otherwise one item per available preset, and
	 * the submenu is returned even when no presets are found.
	 */
	protected JMenu createWindowPresetsMenu( JImageView destImageView )
	{
		if ( destImageView.getSeries() == null )
			return null;
		if ( destImageView.getCurrentImage() == null )
			return null;
		
		StringDictionary sdic = StringDictionary.getInstance();
		JMenu submenu = new JMenu(sdic.getString("Imaging.Menu.WindowPresets"));
		ImageWindowPreset wp = null;
		
		ArrayList<ImageWindowPreset> presets = new ArrayList<ImageWindowPreset>(10);
		ImageWindowPreset.getAvailableWindowPresets(destImageView, presets);
		
		if ( presets.size() >= 1 )
		{
			JMenuItem mitem;
			for ( ImageWindowPreset preset: presets )
			{
				mitem = new JMenuItem( new WindowPresetAction(destImageView,preset));
				submenu.add(mitem);
			}
		}

		return submenu;		
	}
	
	protected void createAttributesMenu( JPopupMenu popupMenu, final JImageView destImageView )
	{	
		if ( destImageView.getCurrentImage() == null )
			return;

		StringDictionary sdic = StringDictionary.getInstance();
		// The label reflects the state when the menu is built; the action reads the state again
		// when clicked and inverts it.
		String actionText = destImageView.showsAttributes() ? sdic.getString("Imaging.Menu.HideAttributes") : 
				sdic.getString("Imaging.Menu.ShowAttributes");
		popupMenu.add( new JMenuItem( new AbstractAction( actionText )
			{
				private static final long serialVersionUID = 6995268679249564905L;
	
				public void actionPerformed( ActionEvent e )
				{
					destImageView.setAttributesVisible( !destImageView.showsAttributes() );
				}				
			} ) );		
	}
	
	/**
	 * Both items clear the whole content selection first, leaving this view as the only selection;
	 * the series item passes true to select the whole series instead of the current image.
	 */
	protected void createSelectionMenu( JPopupMenu popupMenu, final JImageView destImageView )
	{	
		if ( destImageView.getSeries() == null )
			return;
		StringDictionary sdic = StringDictionary.getInstance();
		
		popupMenu.add( new JMenuItem( new AbstractAction( sdic.getString("Imaging.Menu.SelectImage") )
			{
				private static final long serialVersionUID = 6995268679249564905L;
	
				public void actionPerformed( ActionEvent e )
				{
					viewer.getContentSelection().clearSelection();
					viewer.getContentSelection().addImageSelection( destImageView );
					destImageView.repaint();
				}				
			} ) );
		
		popupMenu.add( new JMenuItem( new AbstractAction( sdic.getString("Imaging.Menu.SelectSeries" ) )
		{
			private static final long serialVersionUID = 6995268679249564905L;
	
			public void actionPerformed( ActionEvent e )
			{
				viewer.getContentSelection().clearSelection();
				viewer.getContentSelection().addImageSelection( destImageView, true );
				destImageView.repaint();
			}				
		} ) );
		popupMenu.addSeparator();
	}
	
	/**
	 * The remove-image item appears only for a non-empty series and deletes the image at the
	 * current index, reading the series again at click time; remove-series clears the view's
	 * series. Both first remove this view from the selection and then refresh its model.
	 */
	protected void createRemoveMenu( JPopupMenu popupMenu, final JImageView destImageView )
	{	
		ImageSeries series = destImageView.getSeries();
		if ( series == null )
			return;
		
		StringDictionary sdic = StringDictionary.getInstance();
		
		if ( series.getImageCount() > 0 )
		{
			popupMenu.add( new JMenuItem( new AbstractAction( sdic.getString("Imaging.Menu.RemoveImage") )
			{
				private static final long serialVersionUID = 6995268679249564905L;
	
				public void actionPerformed( ActionEvent e )
				{
					viewer.getContentSelection().clearSelection( destImageView );
					ImageSeries series = destImageView.getSeries();
					series.removeImageAt(series.getCurrentImageIndex());
					destImageView.refreshModel( true );
				}				
			} ) );
		}
		popupMenu.add( new JMenuItem( new AbstractAction( sdic.getString("Imaging.Menu.RemoveSeries")) 
		{
			private static final long serialVersionUID = 6995268679249564905L;

			public void actionPerformed( ActionEvent e )
			{
				viewer.getContentSelection().clearSelection( destImageView );
				destImageView.setSeries(null, true);
				destImageView.refreshModel( true );
			}				
		} ) );
	}
	
	/**
	 * Called once for each order; the items come from the current image's comparators for that
	 * order, and the title appends the short order label in parentheses.
	 */
	protected JMenu createSortingMenu( final JImageView destImageView, final boolean ascending )
	{
		if ( destImageView.getSeries() == null )
			return null;
		
		ImageModel im = destImageView.getCurrentImage();
		if ( im == null )
			return null;
		
		StringDictionary sdic = StringDictionary.getInstance();
		String sortOrderLabel = ascending ? sdic.getString("Label.sortingOptions.ascending.short") : sdic.getString("Label.sortingOptions.descending.short");
		JMenu sortByMenu = new JMenu(sdic.getString("Imaging.Menu.Sorting")+ " (" + sortOrderLabel + ")");
		
		for ( final ImageSeries.ImageComparator comparator: im.getSortingComparators( ascending ) )
		{
			sortByMenu.add( new JMenuItem( new SortingAction( destImageView, comparator) ) );
		}
		return sortByMenu;
	}
	
	/**
	 * Builds a patient, exam, series tree for every patient view of the viewer. Each exam
	 * summary's key looks up that exam's series map; an exam without an entry keeps an empty
	 * submenu. Choosing a series opens it in the clicked view through ImageSeriesAction.
	 */
	protected void createImagesMenu( JPopupMenu parentMenu, final JImageView destImageView ) throws NoahException
	{
		// get the image views
		
		Iterator<JPatientView> views = viewer.getPatientViews().values().iterator();
		JPatientView patientView;

		while ( views.hasNext() )
		{
	    	patientView = views.next();
	    	// create a menu item for the patient
	    	JMenu patientMenu = new JMenu(patientView.getPatient().getFullName());
	    	patientMenu.setOpaque(true);
	    	parentMenu.add(patientMenu);
	    	// for each exam add an item
	    	Map examSeries = patientView.getExamSeries();
	    	JMenu examMenu;
	    	Map<Integer,ImageSeries> allSeriesOfExam;
	    	
	    	// for each series of an exam create a menu item
	    	for ( Map.Entry entryExamSummary: patientView.getExamSummaries().entrySet() )
	    	{
    			examMenu = new JMenu((String)entryExamSummary.getValue());
    			patientMenu.add(examMenu);
    			allSeriesOfExam = (Map<Integer,ImageSeries>)examSeries.get(entryExamSummary.getKey());
    			if ( allSeriesOfExam == null )
    				continue;
    			Iterator<ImageSeries> seriesIt = allSeriesOfExam.values().iterator();
    			while ( seriesIt.hasNext())
    			{
        			JMenuItem seriesItem = new JMenuItem(new ImageSeriesAction( patientView, seriesIt.next(), destImageView));
        			examMenu.add(seriesItem);
    			}	   			
	    	}
		}
	}
	public boolean isSeriesDropTarget()
	{
		return seriesDropTarget;
	}

	public void setSeriesDropTarget(boolean seriesDropTarget)
	{
		this.seriesDropTarget = seriesDropTarget;
	}

	/**
	 * @return the frameBorder
	 */
	public Border getFrameBorder() {
		return frameBorder;
	}
	
	/**
	 * Key events are passed to the layout; with no layout they are reported as unhandled.
	 */
	public boolean onKeyEvent( java.awt.event.KeyEvent keyEvent )
	{
		if ( viewLayout != null )
			return viewLayout.onKeyEvent(keyEvent);
		
		return false;
	}
	
	public boolean isViewRollingEnabled()
	{
		return viewRollingEnabled;
	}
	
	public void setViewRollingEnabled( boolean isEnabled )
	{
		viewRollingEnabled = isEnabled;
	}

	/**
	 * Only the sign of iAmount counts, so any amount moves series by exactly one view and zero
	 * does nothing; layouts other than ImageViewGridLayout never roll.
	 */
	public void rollViews( int iAmount )
	{
		// roll views if  enabled
		if ( !viewRollingEnabled )
			return;
		
		// views roll by one view in the direction given by the sign of iAmount
		int iDirection = (int)Math.signum(iAmount);
		// number of views in the view container
		int iViewsPerScreen;
		
		if ( viewLayout instanceof ImageViewGridLayout )
			iViewsPerScreen = ((ImageViewGridLayout)viewLayout).getImageViewCount();
		else
			return;
		
		JImageView imageView,destImageView;
		
		// Grid positions run from 1 to the view count. Rolling left, view i takes the series of
		// view i+1 in ascending order, so each source is read before it is overwritten: with 4
		// views, views 1 to 3 take the series of 2 to 4, and view 4, still holding its own series,
		// opens the series that follows it.
		if ( iDirection < 0 )
		{
			// all views roll by one to the left
			for ( int i = 1; i <= iViewsPerScreen + iDirection; i++ )
			{
				imageView = ((ImageViewGridLayout)viewLayout).getImageViewAt(i);
				// Here destImageView supplies the series and patient view, and imageView receives
				// them.
				destImageView = ((ImageViewGridLayout)viewLayout).getImageViewAt(i - iDirection);				
				openViewAt( destImageView.getPatientView(), imageView, destImageView.getSeries() );
			}
			// update the last views by opening the next series
			for ( int i = iViewsPerScreen + iDirection+1; i <= iViewsPerScreen;i++ )
			{
				imageView = ((ImageViewGridLayout)viewLayout).getImageViewAt(i);
				JPatientView patientView = imageView.getPatientView();
				// Without a patient view or series, the view is opened with a null series.
				ImageSeries nextSeries = (patientView != null && imageView.getSeries() != null)?
						patientView.getNextSeries(imageView.getSeries()) : null;
				openViewAt( patientView, imageView, nextSeries );
			}
		}
		else if ( iDirection > 0 )
		{
			// Rolling right mirrors this: going down from the last view, view i takes the series
			// of view i-1, and view 1 then opens the series that precedes its own.
			for ( int i = iViewsPerScreen; i >= 1+iDirection; i-- )
			{
				imageView = ((ImageViewGridLayout)viewLayout).getImageViewAt(i);
				destImageView = ((ImageViewGridLayout)viewLayout).getImageViewAt(i - iDirection);				
				openViewAt( destImageView.getPatientView(), imageView, destImageView.getSeries() );
			}
			for ( int i = 1; i < 1+iDirection;i++ )
			{
				imageView = ((ImageViewGridLayout)viewLayout).getImageViewAt(i);
				JPatientView patientView = imageView.getPatientView();
				ImageSeries previousSeries = (patientView != null && imageView.getSeries() != null)?
						patientView.getPreviousSeries(imageView.getSeries()) : null;
				openViewAt( patientView, imageView, previousSeries );
			}
		}
	}
	
	public void dispose()
	{
		// The layout is disposed before its reference is cleared; setBounds, activate and
		// onKeyEvent skip the layout once it is null.
		if ( viewLayout != null )
		{
			viewLayout.dispose();
			viewLayout = null;
		}
		viewer = null;
		backgroundColor = null;
		frameBorder = null;
		frameLeftSeamBorder = null;
		frameRightSeamBorder = null;
		removeAll();
	}
	
	/**
	 * Item named after a preset; it applies the preset's window center and width to whichever
	 * image is current when it is clicked, then repaints.
	 */
	class WindowPresetAction extends AbstractAction
	{
		private static final long serialVersionUID = -3087496574638605323L;
		
		JImageView imageView;
		ImageWindowPreset preset;
		
		WindowPresetAction( JImageView theImageView, ImageWindowPreset thePreset )
		{
			super(thePreset.getName());
			imageView = theImageView;
			preset = thePreset;
		}
		public void actionPerformed( ActionEvent e )
		{
			imageView.getCurrentImage().setWindow( preset.getWindowCenter( ), preset.getWindowWidth() );
			imageView.repaint();
		}		
	}

	/**
	 * Sorts the view's series in place with the comparator, then refreshes the view model so the
	 * new order is shown.
	 */
	class SortingAction extends AbstractAction
	{
		private static final long serialVersionUID = -3087496574638605323L;

		JImageView imageView;
		ImageSeries.ImageComparator comparator;
		
		SortingAction( JImageView theImageView, ImageSeries.ImageComparator theComparator )
		{
			super(theComparator.getLabel());
			imageView = theImageView;
			comparator = theComparator;
		}
		public void actionPerformed( ActionEvent e )
		{
			imageView.getSeries().sortImages(comparator);
			imageView.refreshModel(true);
			
		}
		
	}
	
	/**
	 * Item labelled with the series number and description, such as "(3) Axial"; choosing it opens
	 * the series in the target view through openViewAt, which clones it first.
	 */
	class ImageSeriesAction extends AbstractAction
	{
		private static final long serialVersionUID = 6535982337613872654L;
		
		JPatientView origin;
		ImageSeries series;
		JImageView view;
		
		ImageSeriesAction( JPatientView theOrigin, ImageSeries theSeries, JImageView theView )
		{
			super("(" + theSeries.getNumber() + ") " + theSeries.getDescription(), null);
			origin = theOrigin;
			series = theSeries;
			view = theView;
		}
		
		/**
		 * Series item selected
		 */
        public void actionPerformed(ActionEvent e)
        {
        	openViewAt( origin, view, series );
        }
        
	}
}
