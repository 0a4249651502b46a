/*
 * Shows one image of an image series as a Swing component, pages through the series with keys,
 * mouse wheel and a scroller, handles selection and drag input, and paints overlays: selection
 * borders and emblem, compression and annotation indicators, thumbnail titles and a loading icon.
 * setSeries binds a series and registers this view as its listener. Series events and page changes
 * go through refreshModel, which fetches the current image and hands it to setModel, where image
 * listeners are swapped and a repaint is requested. Mouse events go first to an optional extending
 * listener, then to the default mode handler, and to the viewer's processing mode handler only
 * when the default handler leaves them unconsumed. Swing painting, printing and the OpenGL canvas
 * overlay all draw through doPaint.
 */
package com.elvovia.medical.imaging.view;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.dicom.view.JAttributeSetDialog;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageModelListener;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.ImageSeriesListener;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.OpenGLCanvas;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.RenderingEngine;
import com.elvovia.medical.imaging.view.load.ImageLoaderManager;
import com.elvovia.medical.imaging.view.mode.AnnotationModeHandler;
import com.elvovia.medical.imaging.view.mode.DefaultModeHandler;
import com.elvovia.medical.imaging.view.mode.ProcessingModeHandler;
import com.elvovia.medical.imaging.view.render.ImageModelRenderer;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FontManager;
import com.elvovia.noah.common.tools.UITools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Image view component that acts as listener for its series and current image, as mouse listener
 * for itself and its OpenGL canvas, and as progress reporter for image loading, where only open
 * and close change anything (they drive the loading icon).
 */
public class JImageView 
	extends JComponent
	implements ImageSeriesListener,
		ImageModelListener,
		MouseListener,
		MouseMotionListener,
		MouseWheelListener,
		ProgressReporter
{
	private static final long serialVersionUID = 4241947217681814494L;
	
	//////////////////////////////////////////////////////////////////////////
	// Static

	protected static final Cursor FLIP_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	/**
	 * Crosshair shown over an image when the active mode supplies no cursor of its own.
	 */
	protected static final Cursor IMAGE_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	/**
	 * Used outside images, over the selection emblem and over the compression icon.
	 */
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/**
	 * Last issued view id; only createViewID changes it, under the class lock.
	 */
	static volatile int lastID = 0;

	static int imageViewCounter = 1; 

	//////////////////////////////////////////////////////////////////////////
	// Attributes
	
	Object viewID;	
	/**
	 * Owning viewer; it supplies the theme, the content selection, the mode handlers and the
	 * loader context, so most methods need it to be non-null until dispose.
	 */
	JImagingViewer viewer;
	JImageViewPanel viewPanel;
	int panelRow, panelColumn;
	/**
	 * Image currently shown; this view is registered as listener on it while it is set.
	 */
	ImageModel model;
	ImageSeries series;
	/**
	 * Page pinned for this view; -1 means none, and a positive value overrides the series's
	 * current index and turns scrolling off.
	 */
	int fixedCurrentImageIndex;
	boolean scrollable;
	OpenGLCanvas glCanvas;
	boolean isThumbnail;
	/**
	 * Popup trigger flag taken at press time, so that mouseReleased can open the menu on platforms
	 * that report the trigger on press.
	 */
	boolean popupTrigger;
	
	
	//////////////////////////////////////////////////////////////////////////
	// Functional Attributes
	
	final static int CURRENT_HINT_WIDTH = 2;
	/**
	 * Dashed 2 px stroke (12 on, 6 off) for the border of the current view.
	 */
	static Stroke CURRENT_HINT_STROKE =
		new BasicStroke(
			(float) CURRENT_HINT_WIDTH,
			BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER,
			1f,
			new float[] { 12f, 6f }, 0f);
	
	/**
	 * Solid 2 px stroke for series-selected views and for highlighted thumbnails.
	 */
	static Stroke SELECTED_HINT_STROKE =
		new BasicStroke(
			(float) 2,
			BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER);

	/**
	 * Side of the selection emblem; the emblem is also offset by this value minus 2, which places
	 * it at (10,10).
	 */
	final static int SELECT_SQUARE_SIDE = 12;
	/**
	 * Hit area of the selection emblem, set while painting; it stays empty until a selectable view
	 * with an image has been painted once.
	 */
	Rectangle selectImageRect;
	
	Image compressedMediumIcon;
	Image compressedHighIcon;
	/**
	 * Bounds of the compression icon as last painted; a press inside them reloads the image at
	 * full quality.
	 */
	Rectangle clickCompressedRect;

	ImageModelRenderer renderer;
	/**
	 * Graphics of this component, created lazily by getViewGraphics and handed to the mode
	 * handlers.
	 */
	Graphics2D graphics;
	/**
	 * Press event that starts a possible drag; it is cleared once the drag passes the 5 px
	 * threshold and again on release.
	 */
	MouseEvent firstMouseEvent;
	/**
	 * Set once a drag has moved past the threshold; it stops the context menu on release and is
	 * reset on the next press.
	 */
	boolean isDraggingView;
	/**
	 * True between the first drag event and the release; while set, renderNormal does nothing.
	 */
	boolean isDraggingMouse;

	DefaultModeHandler defaultHandler;

	/**
	 * Scroller and attribute-table container; only non-thumbnail views get one.
	 */
	JImageViewContainer viewContainer;

	/**
	 * When set, setSeries keeps the current series and ignores any new one.
	 */
	boolean permanentView;

	/**
	 * Handler for the viewer-wide annotation list, queried after the series-level one.
	 */
	AnnotationModeHandler globalAnnotationHandler;
	/**
	 * Handler for the annotations of the current series, recreated whenever a new non-null series
	 * is set.
	 */
	AnnotationModeHandler seriesAnnotationHandler;
	/**
	 * Job id returned by the loader for bulk loads; the job is cancelled on a series change and on
	 * dispose.
	 */
	long loadJobID;

	Image inProgressIcon;
	/**
	 * Number of open loading reports; the loading icon shows while it is above zero. Access goes
	 * through methods synchronized on this view.
	 */
	volatile int inProgressCounter;

	/**
	 * Set by setSeries and cleared by the first series event that finds image 1 available.
	 */
	boolean firstSeriesChange;

	/**
	 * Title drawn at the bottom of thumbnails; it is null for full views.
	 */
	String seriesText;

	JPatientView patientView;
	boolean contentSelectable;

	/**
	 * Optional listener that sees press, drag and release first; it must implement MouseListener
	 * and MouseMotionListener, because each callback casts it.
	 */
	Object extendingMouseListener;

	/**
	 * Fires once, 250 ms after a quick refresh, to load the image at the other render level.
	 */
	Timer renderNormalTimer;
	boolean highlighted;
	

	//////////////////////////////////////////////////////////////////////////
	// Constructors
	
	protected static synchronized final Object createViewID() {
		// Ids come from a counter incremented under the class lock, so each view gets a distinct,
		// increasing id.
		return new Long(++lastID);	
	}

	/**
	 * The panel must be non-null, since the viewer is taken from it.
	 */
	public JImageView(JImageViewPanel aViewPanel, boolean isThumbNail) {
		this(aViewPanel.getViewer(), aViewPanel, isThumbNail);
	}
	
	public JImageView(JImagingViewer aViewer, boolean isThumbnail) {
		this(aViewer, null, isThumbnail);
	}

	/**
	 * Main constructor. The viewer is assigned first because createComponents and the global
	 * annotation handler read it, so a null viewer fails here.
	 */
	public JImageView(
		JImagingViewer aViewer, 
		JImageViewPanel aViewPanel, 
		boolean isThumbnail) 
	{
		super();
		this.viewID = createViewID();
		this.setName("JImageView-" + viewID);
		this.viewer = aViewer;
		this.viewPanel = aViewPanel;
		this.isThumbnail = isThumbnail;
		this.selectImageRect = new Rectangle();
		this.setFocusable(true);
		
		createComponents();
		renderer = new ImageModelRenderer();
		defaultHandler = new DefaultModeHandler();
		
		this.addMouseMotionListener(this);
		this.addMouseListener(this);
		this.addMouseWheelListener(this);

		// The transfer handler lets thumbnail drags be exported through exportAsDrag in
		// mouseDragged.
		this.setTransferHandler(new ImageViewTransferHandler());
		
		// Thumbnails get no container, so every scroller and attribute-table call below is guarded
		// by a null check.
		if (!isThumbnail) {
			viewContainer = new JImageViewContainer(this);			
		}

		globalAnnotationHandler = new AnnotationModeHandler(viewer.getGlobalAnnotationList());

		contentSelectable = true;
		fixedCurrentImageIndex = -1; // undefined
		scrollable = true;
		inProgressCounter = 0;

		// A Swing Timer fires on the event thread; stopping it inside the callback turns it into a
		// one-shot, restarted only by refreshModel.
		renderNormalTimer = new Timer(250, new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				renderNormalTimer.stop();
				renderNormal(true);
			}
		});
	}
	
	/**
	 * Unregisters this view from the old viewer's synchronization manager; registering with the
	 * new viewer is left to the caller.
	 */
	public void rebind(JImagingViewer newViewer) {
		if (newViewer == this.viewer) {
			return;
		}
		
		if (this.viewer != null) {
			viewer.getSynchronizationManager().removeView(this);
		}
		
		this.viewer = newViewer;		
	}
	
	public Object getViewID() {
		return viewID;
	}

	//////////////////////////////////////////////////////////////////////////
	// Attribute Access
	
	protected void createComponents() {
		// Icons come from the theme and may be null when their resources are missing.
		UITheme theme = viewer.getTheme();
		ImageIcon applyMedium = UITools.createIcon(
			theme.getIconFile("Imaging.Images.Compress.Medium"));
		compressedMediumIcon = applyMedium != null ? applyMedium.getImage() : null;
		ImageIcon applyHigh = UITools.createIcon(
			theme.getIconFile("Imaging.Images.Compress.High"));
		compressedHighIcon = applyHigh != null ? applyHigh.getImage() : null;
		clickCompressedRect = new Rectangle();
		// The loading indicator is read from a fixed classpath resource.
		ImageIcon icon = UITools.createIcon("/com/elvovia/medical/apps/pacs/resources/icons/imaging/loading.png");
		inProgressIcon = icon != null ? icon.getImage() : null;
	}
	
	/**
	 * Turning OpenGL on adds a canvas that fills the component and tells the renderer to stop
	 * painting the image itself, so doPaint draws only the overlays on the canvas. The canvas
	 * forwards its mouse events to this view. Calling it again while a canvas exists does nothing.
	 */
	public void setOpenGLMode(boolean aFlag) {
		if (aFlag) {
			if (glCanvas != null) {
				return;
			}
			
			// Make sure the rendering engine exists before creating the canvas.
			RenderingEngine.getInstance();
			
			glCanvas = new OpenGLImageViewCanvas();
			// The canvas shows the image, so the Swing renderer must not paint it as well.
			renderer.setPaintImage(false);
			setLayout(new BorderLayout());
			add(glCanvas, BorderLayout.CENTER);
			glCanvas.setPreferredSize(new Dimension(100, 100));
			glCanvas.add_gl_listener();
			glCanvas.register();
			// Events from the canvas have the canvas as source; getSourceView maps them back to
			// this view through the parent.
			glCanvas.addMouseListener(this);
			glCanvas.addMouseMotionListener(this);
			glCanvas.addMouseWheelListener(this);
			revalidate();
			repaint();
		} else {
			disposeOpenGLCanvas();
		}
	}

	/**
	 * Reverses setOpenGLMode: listeners are removed, the null layout is restored and image
	 * painting goes back to the renderer before the canvas is disposed and dropped.
	 */
	protected void disposeOpenGLCanvas() {
		if (glCanvas != null) {
			glCanvas.removeMouseListener(this);
			glCanvas.removeMouseMotionListener(this);
			glCanvas.removeMouseWheelListener(this);
			remove(glCanvas);
			setLayout(null);
			if (renderer != null) {
				renderer.setPaintImage(true);
				revalidate();
				repaint();
			}
			glCanvas.dispose();
			glCanvas = null;
		}
	}

	public OpenGLCanvas getOpenGLCanvas() {
		return glCanvas;
	}

	public Rectangle getViewport() {
		return renderer.getViewport();
	}

	/**
	 * Stores the panel grid position; the same values are returned by getGridRow/getGridColumn and
	 * by getPanelRow/getPanelColumn.
	 */
	public void setGridCell(int row, int column) {
		this.panelRow = row;
		this.panelColumn = column;
	}
	
	public int getGridRow() {
		return panelRow;
	}
	
	public int getGridColumn() {
		return panelColumn;
	}
	
	/**
	 * Has no effect on thumbnails, which have no container.
	 */
	public void setAttributesVisible(boolean aFlag) {
		if (viewContainer != null) {
			viewContainer.setAttributeTableVisible(aFlag);
		}
	}

	public boolean showsAttributes() {
		return viewContainer != null ? viewContainer.showsAttributes() : false;
	}

	public ImageModel getCurrentImage() {
		return model;
	}

	/**
	 * Builds the thumbnail title "(number) description", taking series number and description from
	 * the series entity first and falling back to the SeriesNumber and SeriesDescription tags. The
	 * tooltip adds " - " plus the context summary, and the protocol name as a second HTML line.
	 * Example: number 3, description CHEST, summary CT and protocol P1 give the title "(3) CHEST"
	 * and the tooltip "<html>(3) CHEST - CT<br>P1<html>". Failures are logged and the values found
	 * so far are kept; models that are not DICOM use their own number as title.
	 */
	protected void extractSeriesLabel(ImageModel aModel) {
		String contextSummary = aModel instanceof DicomImageModel ?
			((DicomImageModel)aModel).getContextSummary() : null;
		String footer = null;
		String seriesTitle = null;
		if (aModel instanceof DicomImageModel) {
			NoahContext context = viewer.getClientContext();
			String seriesNumber = null;
			String seriesDescription = null;
			try {
				ImageSeries theSeries = this.getSeries();
				if (theSeries != null) {
					PtsMedicalImageSeries seriesEntity = theSeries.getSeriesEntity(context);
					if (seriesEntity != null) {
						seriesNumber = String.valueOf(seriesEntity.getNumber());
						seriesDescription = seriesEntity.getDescription();
					}
				}
			} catch (Exception ex) {
				context.logException(ex);
			}
			try {
				DicomObject imageDef = ((DicomImageModel)aModel).getImageDefinition();
				if (seriesNumber == null) {
					seriesNumber = imageDef.getString(Tag.SeriesNumber);
				}
				// When neither the entity nor the tag supplies a number, the text "null" appears
				// inside the parentheses.
				seriesTitle = "("+seriesNumber+") ";
				if (seriesDescription == null) {
					seriesDescription = imageDef.getString(Tag.SeriesDescription);
				}
				if (seriesDescription != null) {
					seriesTitle += seriesDescription;
				}
				footer = imageDef.getString(Tag.ProtocolName);
			} catch (Exception ex) {
				context.logException(ex);
			}
		}
		if (seriesTitle == null) {
			seriesTitle = String.valueOf(aModel.getNumber());
		}
		seriesText = seriesTitle;
		String toolTip = seriesTitle;
		if (contextSummary != null) {
			toolTip += " - "+contextSummary;
		}
		if (footer != null) {
			toolTip = "<html>" + toolTip + "<br>" + footer + "<html>";
		}
		this.setToolTipText(toolTip);
	}

	/**
	 * Replaces the shown image. Listener registration changes only when the model really changes,
	 * and the scroller is shown only for a scrollable view that has an image and a series of more
	 * than one image.
	 */
	public void setModel(ImageModel newModel, boolean renderNow) {
		/*
		 * Stop the pending renderNormal timer.
		 */
		renderNormalTimer.stop();

		/*
		 * Update the title text, in case of a thumbnail.
		 */
		if (newModel != null && isThumbnail) {
			extractSeriesLabel(newModel);
		} else {
			seriesText = null;
			this.setToolTipText(null);
		}
		
		ImageModel oldModel = model;
		
		if (oldModel != newModel) { 
			
			/* 
			 * A replaced single-frame model releases its buffer.
			 */
			
			if (oldModel != null) {
				if (!oldModel.isMultiFrame()) {
					oldModel.disposeBuffer(false);
				}
				oldModel.removeImageListener(this);
			}
			
			if (newModel != null) {				
				newModel.addImageListener(this);
			}
		}
		
		this.model = newModel;
				
		// With renderNow false the new model is still stored, but the repaint is left to the
		// caller or to a later event.
		if (renderNow) {					
			this.repaint();
		}
		
		if (viewContainer != null) {
			if (this.isScrollable() && model != null) {
				viewContainer.setScrollerVisible(series != null && series.getImageCount() > 1);
			} else {
				viewContainer.setScrollerVisible(false);
			}
			viewContainer.refreshAttributeTable();
		}
	}
	
	/**
	 * Pages are numbered from 1, as flipPage's bounds show. A positive fixed index wins, then the
	 * series's index; with no series the result is -1.
	 */
	public int getCurrentImageIndex() {
		return fixedCurrentImageIndex > 0 ? fixedCurrentImageIndex :
			(series != null ? series.getCurrentImageIndex() : -1);
	}

	/**
	 * A factor of 1 is what a press on the compression icon requests, through retrieveLossless.
	 */
	public void loadCurrentImage(float lossyfactor) {
		if (series == null) {
			return;
		}
		ImageLoaderManager.getInstance(viewer.getFrameContext()).
			loadImage(this, series, lossyfactor);
	}

	/**
	 * Only single-frame series are bulk loaded; the job id is kept so that a series change can
	 * cancel the job.
	 */
	public void loadImages(float factor) {
		if (series != null && !series.isMultiFrame()) {
			 loadJobID = ImageLoaderManager.getInstance(viewer.getFrameContext()).
				loadImages(this, series, factor);
		}
	}

	public ImageSeries getSeries() {
		return series;
	}
	
	/**
	 * Loads the current page at the level opposite to refreshModel's choice: 0 for multi-level
	 * series, 1 otherwise. When renderNow is false the load is posted to the event queue, and the
	 * series is read when that task runs.
	 */
	public void renderNormal(boolean renderNow) {
		if (series == null || isDraggingMouse) {
			return;
		}
		final int renderLevel = (series.supportsMultiLevelRendering()) ? 0 : 1;
		if (renderNow) {				
			setModel(series.getImageAt(getCurrentImageIndex(), false, renderLevel), true);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setModel(series.getImageAt(getCurrentImageIndex(), false, renderLevel), true);
				}
			});
		}
	}

	/**
	 * Unbinds and disposes the old series and cancels its pending bulk load before binding the new
	 * one. Thumbnails show the series thumbnail and do not listen for series events. Full views
	 * start empty, drop the patient view, resync the scroller and fire a SERIES change, and then
	 * wait for imageSeriesChanged to load the first image.
	 */
	public void setSeries(ImageSeries newSeries, boolean render)
	{
		ImageSeries oldSeries = series;
		if (oldSeries == newSeries) {
			return;
		}
		
		if (this.permanentView) {
			/*
			 * This view is permanent and can't be rebound to a new series.
			 */
			return;
		}
		
		if (oldSeries != null) {
			oldSeries.removeSeriesListener(this);
			oldSeries.dispose();
		}
		ImageLoaderManager manager = ImageLoaderManager.getInstance(viewer.getFrameContext());
		manager.cancelJob(loadJobID);

		this.series = newSeries;
		firstSeriesChange = true;
		if (series != null) {
			if (!isThumbnail) {			
				series.addSeriesListener(this);
			}
			seriesAnnotationHandler = new AnnotationModeHandler(series.getAnnotationList());
		} 
		
		if (series != null && isThumbnail) {
			this.setModel(series.getThumbnail(), render);
		} else {
			this.setModel(null, render);
			setPatientView(null);
			if (viewContainer != null) {
				if (series != null) {
					viewContainer.setScrollerValue(getCurrentImageIndex());
				}
				viewContainer.refreshScrollerValues();
			}
			viewer.fireCurrentImageChanged(this, this, CurrentImageChangedListener.SERIES);
		}
	}

	/**
	 * The first event after a series is bound that finds image 1 available loads the current page,
	 * through refreshModel(false), which may also start the normal-render timer. Every event
	 * updates scroller visibility and range.
	 */
	public void imageSeriesChanged(
		ImageSeries series, 
		int event, 
		ImageModel model) 
	{
		if (firstSeriesChange) {
			if (series.getImageAt(1, false, 0) != null) {
				this.setCurrentPage(this, series.getCurrentImageIndex(), true, false);
				refreshModel(false);				
				firstSeriesChange = false;
			}
		}
		if (viewContainer != null) {
			if (this.isScrollable() && this.model != null) {
				viewContainer.setScrollerVisible(this.series != null && this.series.getImageCount() > 1);
			} else {
				viewContainer.setScrollerVisible(false);
			}
			viewContainer.refreshScrollerValues();
		}
	}

	/**
	 * Events that carry an image list are ignored by this view.
	 */
	public void imageSeriesChanged(
		ImageSeries series, 
		int event, 
		ArrayList<ImageModel> imageList) 
	{
	}

	/**
	 * A width and height of 0 mean the whole image changed. Otherwise the changed image rectangle
	 * is mapped to screen space corner by corner, with +0.5 rounding. Example: if imageToScreen
	 * doubles coordinates, x=10, y=20, w=h=5 map to (20,40) and (30,50), giving
	 * repaint(20,40,10,10).
	 */
	public void imageChanged(
		ImageModel theModel, 
		int x, int y, int w, int h,
		int modificationCategory) 
	{
		if (w == 0 && h == 0) {
			if (viewContainer != null) {
				viewContainer.repaint();
			}
			/*
			 * All pixels have changed.
			 */
			repaint();
		} else {
			// The mapping uses the current image's attributes, not those of the notifying model.
			ImageAttributes atts = getCurrentImage().getAttributes();
			Point2D.Double sPoint = new Point2D.Double();
			atts.imageToScreen(x, y, sPoint);
			int sx = (int) (sPoint.x + 0.5);
			int sy = (int) (sPoint.y + 0.5);
			atts.imageToScreen(x + w, y + h, sPoint);
			int sw = (int) (sPoint.x + 0.5) - sx;
			int sh = (int) (sPoint.y + 0.5) - sy;
			repaint(sx, sy, sw, sh);
		}
	}

	/**
	 * Refreshes with render true, so the normal-render timer is not started.
	 */
	public void imageModelChanged(ImageModel aModel) {
		refreshModel(true);
	}

	//////////////////////////////////////////////////////////////////////////
	// Painting
	
	public void paintComponent(Graphics g) {
		// In OpenGL mode the canvas paints the overlays through paintGraphics2D, so Swing painting
		// is skipped here.
		if (glCanvas != null) {return;}
		boolean definedSize = doPaint(g, getWidth(), getHeight(), getInsets(), false);
		// doPaint reports true for every thumbnail, so super.paintComponent runs after each
		// thumbnail paint and only when a full view shows an image.
		if (isThumbnail && definedSize) {
			super.paintComponent(g);
		}
	}

	protected void printComponent(Graphics g) {
		printView(g, this.getWidth(), this.getHeight(), this.getInsets());
	}

	/**
	 * Clips to the given size and restores the caller's clip afterwards. The model is flagged with
	 * setRequiresRepaint(true) before painting.
	 */
	public void printView(Graphics g, int width, int height, Insets margins) {
		Shape s = g.getClip();
		g.clipRect(0, 0, width, height);
		if (model != null) {
			model.setRequiresRepaint(true);
		}
		doPaint(g, width, height, margins, true);
		g.setClip(s);
	}

	/**
	 * Paints the image with its overlays and returns false only for a full view without an image.
	 * Indicators line up from x=8 to the right: compression icon, series annotations, global
	 * annotations, then the loading icon at the final x. For printing, selection hints, annotation
	 * indicators, the title and the loading icon are left out, while the compression icon is kept.
	 */
	protected boolean doPaint(Graphics g, int width, int height, Insets margins, boolean toPrinter) {
		Graphics2D g2d = (Graphics2D) g;
		int indicatorUpperLeftX = 8;
		boolean definedSize = true;
		ImageModel image = this.getCurrentImage();		
		
		// An image is only drawn when it has both attributes and a source; otherwise the view
		// paints as empty.
		if (image != null && image.getAttributes() != null && 
			image.getSource() != null)
		{
			try {
				renderer.renderImage(viewer, width, height, margins, g2d, 
					image, isThumbnail, toPrinter);
			} catch (Exception ex) {
				// A renderer failure is printed and painting goes on, so the overlays still
				// appear.
				ex.printStackTrace();
			}
			if (!toPrinter) {
				paintSelectionHints(g2d, width, height, margins);
			}
			indicatorUpperLeftX = paintCompressionHints(
					g2d, indicatorUpperLeftX, width, height, margins);

			if (!toPrinter) {
				if (series != null) {
					indicatorUpperLeftX = paintAnnotationIndicators(g2d, indicatorUpperLeftX, 
						series.getAnnotationList(), width, height, margins);
				}
				indicatorUpperLeftX = paintAnnotationIndicators(g2d, indicatorUpperLeftX, 
					viewer.getGlobalAnnotationList(), width, height, margins);
			}
		} else {
			paintEmpty(g2d, width, height, margins);
			definedSize = isThumbnail;
			if (!toPrinter) {
				paintSelectionHints(g2d, width, height, margins);				
			}
		}
		
		if (!toPrinter) {
			if (isThumbnail) {
				paintTitleText(g2d, 2, -4, false, seriesText, width, height, margins);
			}

			synchronized(this) {
				if (!isThumbnail && inProgressCounter > 0) {
					// The loading icon sits 32 px above the bottom, on the indicator row.
					g.drawImage(inProgressIcon, indicatorUpperLeftX, height-32, null);
				}
			}
		}
		return definedSize;
	}

	/**
	 * Draws text in yellow on a half-transparent gray box. A negative x or y is measured back from
	 * the right or bottom edge: with y=-4, h=100 and a text height of 12, the box starts at y=84.
	 * Color, font and composite are restored afterwards.
	 */
	protected void paintTitleText(
		Graphics2D g2d, 
		int x, 
		int y, 
		boolean centre, 
		String text, 
		int w, 
		int h, 
		Insets margins) 
	{
		if (text == null) {
			return;
		}
		// The trailing space widens the box past the last glyph.
		text = text + " ";		
		UITheme theme = viewer.getTheme();
		Color currentColor = g2d.getColor();
		Font oldFont = g2d.getFont();
		Font origFont = theme.getStyle(1).getFont();
		// Full views use the theme's style-1 font one point larger; thumbnails use its size as is.
		int fontSize = isThumbnail ? origFont.getSize() : origFont.getSize()+1;
		Font textFont = FontManager.create(origFont.getFontName(), Font.BOLD, fontSize);
		g2d.setFont(textFont);
		
		FontRenderContext frc = g2d.getFontRenderContext();
		TextLayout layout = new TextLayout(text, textFont, frc);
		Rectangle2D bounds = layout.getBounds();
		if (centre) {
			x = (int) (w - bounds.getWidth())/2;
			y = (int) (h - bounds.getHeight())/2;
		} else {
			if (y < 0) {
				y = (int) (h - bounds.getHeight() + y);
			}
			if (x < 0) {
				x = (int) (w - bounds.getWidth() + x);
			}
		}
		g2d.setColor(Color.gray);
		Composite composite = g2d.getComposite();
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g2d.fillRect(x, y, (int)layout.getAdvance(), ((int)bounds.getHeight()+(int)layout.getDescent()+2));
		g2d.setComposite(composite);
		g2d.setColor(Color.yellow);
		layout.draw(g2d, x+2, y+layout.getAscent());
		g2d.setColor(currentColor);
		g2d.setFont(oldFont);
	}
	
	/**
	 * Fills the area inside the margins with the background color, or the whole area when margins
	 * is null.
	 */
	protected void paintEmpty(Graphics2D g2d, int width, int height, Insets margins) {
		Color currentColor = g2d.getColor();
		g2d.setColor(getBackground());
		if (margins != null) {
			g2d.fillRect(margins.left, margins.top, 
				width-margins.left-margins.right, 
				height-margins.top-margins.bottom);
		} else {
			g2d.fillRect(0, 0, width, height);
		}
		g2d.setColor(currentColor);
	}

	public boolean clicksCompressed(int x, int y) {
		return clickCompressedRect.contains(x, y);
	}

	/**
	 * Always false when content selection is off, whatever the emblem rectangle holds.
	 */
	public boolean selectsImage(int x, int y) {
		return contentSelectable && selectImageRect.contains(x, y);
	}

	/**
	 * Draws a mark inside a 12 px square: a horizontal and a vertical line at offset 6, plus two
	 * diagonals spanning offsets 4 to 8.
	 */
	protected void drawModifiedStar(Graphics2D g2d, int left, int top) {		
		g2d.drawLine(left + 4, top + 6, left + SELECT_SQUARE_SIDE - 4, top + 6);
		g2d.drawLine(left + 6, top + 4, left + 6, top + SELECT_SQUARE_SIDE - 4);
		g2d.drawLine(left + 4, top + 4, left + SELECT_SQUARE_SIDE - 4, top + SELECT_SQUARE_SIDE - 4);
		g2d.drawLine(left + 4, top + SELECT_SQUARE_SIDE - 4, left + SELECT_SQUARE_SIDE - 4, top + 4);
	}


	/**
	 * On full, selectable views that show an image, draws the selection emblem (yellow when the
	 * image is selected, black otherwise, with black and white outlines) and records its hit area.
	 * Series selection adds a solid border with no extra inset. The current view gets a dashed
	 * border inset by 3, and a highlighted thumbnail gets a solid border inset by 2.
	 */
	protected void paintSelectionHints(Graphics2D g2d, int width, int height, Insets margins) {
		/*
		 * Paint the Current Image Hint.
		 */
		ContentSelectionModel selectionModel = viewer.getContentSelection();
		
		if (contentSelectable && !isThumbnail) {
			/*
			 * Paint the selection emblem, only for non-thumbnail views.
			 */
			Color currentColor = g2d.getColor();

			boolean emptyView = getCurrentImage() == null;
			boolean imageSelected = viewer.getContentSelection().
				isImageSelected(this);
			
			if (!emptyView) {
				g2d.setColor(imageSelected ? Color.yellow : Color.black);
				g2d.fillRect(
					SELECT_SQUARE_SIDE - 2, 
					SELECT_SQUARE_SIDE - 2,
					SELECT_SQUARE_SIDE, 
					SELECT_SQUARE_SIDE);
				g2d.setColor(Color.black);
				g2d.drawRect(
					SELECT_SQUARE_SIDE - 3, 
					SELECT_SQUARE_SIDE - 3,
					SELECT_SQUARE_SIDE + 2, 
					SELECT_SQUARE_SIDE + 2);
				g2d.setColor(Color.white);
				g2d.drawRect(
					SELECT_SQUARE_SIDE - 2, 
					SELECT_SQUARE_SIDE - 2,
					SELECT_SQUARE_SIDE, 
					SELECT_SQUARE_SIDE);
				selectImageRect.setBounds(
					SELECT_SQUARE_SIDE - 2, 
					SELECT_SQUARE_SIDE - 2,
					SELECT_SQUARE_SIDE, 
					SELECT_SQUARE_SIDE);
			}
			g2d.setColor(currentColor);

			if (selectionModel.isSeriesSelected(this)) {
				paintSelectionBorder(g2d, width, height, margins, 
					SELECTED_HINT_STROKE, CURRENT_HINT_WIDTH - CURRENT_HINT_WIDTH);				
			}			
		}
		
		if (!isThumbnail && selectionModel.getCurrentView() == this) {
			paintSelectionBorder(g2d, width, height, margins, 
				CURRENT_HINT_STROKE, CURRENT_HINT_WIDTH+1);
		} else if (isThumbnail && isHighlighted()) {
			paintSelectionBorder(g2d, width, height, margins, 
				SELECTED_HINT_STROKE, 2);				
		}
	}

	/**
	 * Draws a yellow rectangle inset by CURRENT_HINT_WIDTH plus border on every side. Example:
	 * width 200, no margins, border 3 give x=5 and width 189, so the right edge ends 5 px inside
	 * the component as well.
	 */
	protected void paintSelectionBorder(
		Graphics2D g2d, 
		int width, int height, Insets margins,
		Stroke paintStroke, int border) 
	{
		Color currentColor = g2d.getColor();
		g2d.setColor(Color.yellow);
		Stroke shapeStroke = g2d.getStroke();
		g2d.setStroke(paintStroke);
		g2d.drawRect(
			CURRENT_HINT_WIDTH+border, 
			CURRENT_HINT_WIDTH+border, 
			width-margins.left-margins.right-border-CURRENT_HINT_WIDTH-CURRENT_HINT_WIDTH-border-1,
			height-margins.top-margins.bottom-border-CURRENT_HINT_WIDTH-CURRENT_HINT_WIDTH-border-1);
		g2d.setStroke(shapeStroke);
		g2d.setColor(currentColor);
	}
	

	/**
	 * Draws the compression icon 8 px above the bottom at x=left, stores its click area and
	 * returns left moved past the icon plus a 2 px gap. Thumbnails and images that are not lossy
	 * compressed leave left unchanged.
	 */
	protected int paintCompressionHints(
		Graphics2D g2d, 
		int left, int width, int height,
		Insets margins) 
	{
		if (isThumbnail) {
			return left;
		}
		ImageModel image = getCurrentImage();
		if (image != null && image.isLossyCompressed()) {

			// COMPRESSION_HIGH shows the high icon. Any other category shows the medium
			// icon.
			Image compressedIcon =
				viewer.getCompression(getCurrentImage().getCompressionFactor()) == JImagingViewer.COMPRESSION_HIGH ? 
					compressedHighIcon : compressedMediumIcon;
			int iconWidth = compressedIcon.getWidth(this);
			int iconHeight = compressedIcon.getHeight(this);
			int top = height-iconHeight-8;
			g2d.drawImage(
				compressedIcon,
				left, 
				top,
				this
			);
			clickCompressedRect.setBounds(left, top, iconWidth, iconHeight);
			left += iconWidth+2;
		}
		
		return left;
	}
	
	/**
	 * Draws each annotation's active indicator icon in list order, with a 2 px gap, and returns
	 * the next free x. Example: starting at 8 with 16 px icons, they land at 8, 26 and 44 and 62
	 * is returned.
	 */
	protected int paintAnnotationIndicators(		
		Graphics2D g2d, 
		int left, 
		ImageAnnotationList list, 
		int width, 
		int height, 
		Insets margins) 
	{
		if (isThumbnail || list == null) {
			return left;
		}
		
		Collection annotations = list.getAnnotations();
		if (annotations != null) {
			for (Iterator anns = annotations.iterator(); anns.hasNext();) {
				ImageAnnotation ann = (ImageAnnotation) anns.next();
				ImageIcon current = ann.getActiveIndicator(this);
				if (current != null) {
					int iconWidth = current.getIconWidth();
					int iconHeight = current.getIconHeight();
					g2d.drawImage(
						current.getImage(), 
						left, 
						height-iconHeight-8, 
						iconWidth, 
						iconHeight, 
						this);
					left += iconWidth+2;
				}
			}
		}

		return left;
	}

	/**
	 * Fetches the current page at level 1 for multi-level series (0 otherwise). A quick,
	 * non-rendering refresh of a multi-level series starts the timer, which later calls
	 * renderNormal to load level 0.
	 */
	public void refreshModel(boolean render) {
		if (series == null) {
			return;
		}

		final int renderLevel = (series.supportsMultiLevelRendering()) ? 1 : 0;

		ImageModel model = series.getImageAt(getCurrentImageIndex(), false, 
					renderLevel);
				
		setModel(model, render);
		
		if (renderLevel == 1 &&
			!render &&
			series.supportsMultiLevelRendering()) 
		{
			renderNormalTimer.start();
		}
	}
	
	/**
	 * A pinned index (anything other than -1) turns scrolling off, even when the flag is set.
	 */
	public boolean isScrollable() {
		return scrollable && fixedCurrentImageIndex == -1;
	}
	
	public void setScrollable(boolean aFlag) {
		scrollable = aFlag;
	}
		
	/**
	 * Moves by pageOffset and returns true only if the page changed. Example: on page 5 of 5 an
	 * offset of +1 gives 6, which is out of range, so nothing happens and false is returned.
	 */
	public boolean flipPage(int pageOffset, boolean noEvent) {
		if (series == null) {
			return false;
		}
		if (pageOffset == 0) {
			return false;
		}
		if (!this.isScrollable()) {
			return false;
		}
		int newIndex = getCurrentImageIndex() + pageOffset;
		if (newIndex < 1 || newIndex > series.getImageCount()) {
			return false;
		}
		setCurrentPage(this, newIndex, true, noEvent);
		return true;
	}
	
	/**
	 * Makes theIndex the series's current page, refreshes the image quickly and, unless noEvent is
	 * set, fires a LOCATION change that carries theSource. An index below 1 or a missing series
	 * empties the view. Choosing the page already shown does nothing and fires no event.
	 */
	public void setCurrentPage(
		Object theSource,
		int theIndex, 
		boolean quick, 
		boolean noEvent) 
	{
		if (series == null || theIndex < 1) {
			setModel(null, true);
			return;
		}
		
		if (series.getCurrentImageIndex() == theIndex) {
			return;			
		}

		series.setCurrentImageIndex(theIndex);
		refreshModel(false);
		
		// The scroller follows only on quick changes of scrollable views.
		if (this.isScrollable() && quick && viewContainer != null) {
			viewContainer.setScrollerValue(theIndex);
		}

		if (!noEvent) {
			viewer.fireCurrentImageChanged(
				theSource, 
				this, 
				CurrentImageChangedListener.LOCATION);
		}		
	}
	
	public int getFixedCurrentImageIndex() {
		return fixedCurrentImageIndex;
	}

	/**
	 * Values of 1 or more pin that page and load it. Any smaller value, including -1, empties the
	 * view; -1 also lets the view follow the series again from the next refresh on.
	 */
	public void setFixedCurrentImageIndex(
		int newFixedImageIndex, 
		boolean renderNow) 
	{
		fixedCurrentImageIndex = newFixedImageIndex;
		if (this.series != null && newFixedImageIndex >= 1) {
			refreshModel(renderNow);
		} else {
			setModel(null, renderNow);
		}
	}

	/**
	 * Chooses the default cursor for events from other components (such as the OpenGL canvas), for
	 * a view with neither an image nor a series, and over the emblem or the compression icon.
	 * Otherwise it uses the mode's cursor, falling back to the crosshair. setCursor is only called
	 * when the choice differs.
	 */
	public void updateCursor(MouseEvent ev, Cursor modeCursor) {
		int x = ev != null ? ev.getX() : 0;
		int y = ev != null ? ev.getY() : 0;
		Component component = ev != null ? ev.getComponent() : null;
		Cursor oldCursor = getCursor();
		Cursor theCursor = IMAGE_CURSOR;
		
		if (component != this || 
			getCurrentImage() == null && series == null)
		{
			theCursor = DEFAULT_CURSOR;
		} else if (selectsImage(x, y) || clicksCompressed(x, y)) {
			theCursor = DEFAULT_CURSOR;
		} else if (modeCursor != null) {
			theCursor = modeCursor;
		}

		if (oldCursor != theCursor) {
			setCursor(theCursor);
		}
	}

	public boolean isThumbnail() {
		return isThumbnail;
	}

	/**
	 * Fixed values that do not depend on the shown image.
	 */
	public ImageModel.ImageWindowFunction getImageWindowFunction() {
		return ImageModel.ImageWindowFunction.LINEAR;
	}

	public int getMaxColorComponentValue() {
		return 256;
	}

	public JImagingViewer getViewer() {
		return viewer;
	}

	public synchronized boolean isInProgress() {
		return inProgressCounter > 0;
	}

	/**
	 * Counts nested open and close reports, never going below 0, and repaints only when the count
	 * starts or ends at zero. Example: 0→1 and 1→0 repaint, 1→2 and 2→1 do not, and a close at 0
	 * repaints.
	 */
	public synchronized void setInProgress(boolean show) {
		boolean oldHidden = inProgressCounter == 0;
		inProgressCounter += show ? 1 : -1;
		inProgressCounter = Math.max(inProgressCounter, 0);
		boolean newHidden = inProgressCounter == 0;
		if (oldHidden || newHidden) {
			repaint();
		}
	}

	/**
	 * Shifts all panel views by one when view rolling is on; otherwise opens the patient's
	 * previous series in this view's slot. Needs both the view panel and the patient view.
	 */
	protected void rollLeft() {
		JImageViewPanel pnl = getViewPanel();
		if (pnl.isViewRollingEnabled()) {
			pnl.rollViews(-1);
		} else {
			ImageSeries previousSeries = patientView.getPreviousSeries(series);
			if (previousSeries != null) {
				viewPanel.openViewAt(patientView, this, previousSeries);
			}					
		}
	}

	protected void rollRight() {
		JImageViewPanel pnl = getViewPanel();
		if (pnl.isViewRollingEnabled()) {
			pnl.rollViews(1);
		} else {
			ImageSeries nextSeries = patientView.getNextSeries(series);
			if (nextSeries != null) {
				viewPanel.openViewAt(patientView, this, nextSeries);
			}					
		}
	}

	/**
	 * The panel layout gets the key first. Key releases of non-modifier keys with no modifiers
	 * held then page (Up/Down), jump to the first or last page (Home/End), roll to a neighboring
	 * series (Left/Right) or show the DICOM attributes (F12). Any key left unconsumed, presses
	 * included, goes to the processing mode handler.
	 */
	public boolean onKeyEvent(KeyEvent ev) {
		int id = ev.getID();
		int keyCode = ev.getKeyCode();
		int mState = ev.getModifiersEx();
		boolean consumed = false;
		
		if (getViewPanel() != null) {
			if (getViewPanel().getViewLayout().onKeyEvent(ev)) {
				return true;
			}
		}
		
		if (id == KeyEvent.KEY_RELEASED && keyCode != KeyEvent.VK_SHIFT && 
			keyCode != KeyEvent.VK_CONTROL && keyCode != KeyEvent.VK_ALT) 
		{
			consumed = true;

			if (keyCode == KeyEvent.VK_UP && mState == 0) {
				/*
				 * Paging up one image.
				 */
				flipPage(-1, false);
			} else if (keyCode == KeyEvent.VK_DOWN && mState == 0) {
				/*
				 * Paging down one image.
				 */
				flipPage(1, false);
			} else if (keyCode == KeyEvent.VK_HOME && mState == 0) {
				/*
				 * Go to first image.
				 */
				setCurrentPage(this, 1, true, false);
			} else if (keyCode == KeyEvent.VK_END && mState == 0) {
				/*
				 * Go to last image.
				 */
				setCurrentPage(this, series != null ? series.getImageCount() : 0, true, false);
			} else if (keyCode == KeyEvent.VK_LEFT && mState == 0 && patientView != null) {
				/*
				 * Rolling the view left.
				 */
				rollLeft();
			} else if (keyCode == KeyEvent.VK_RIGHT && mState == 0 && patientView != null) {
				/*
				 * Rolling the view right.
				 */
				rollRight();
			} else if (keyCode == KeyEvent.VK_F12 && mState == 0 && model != null) {
				/*
				 * Show the attribute set of the view.
				 */
				try {
					// The cast fails for models that are not DICOM; the exception is only printed.
					JAttributeSetDialog.showDicomObject(
						((DicomImageModel) model).getImageDefinition());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
			} else {		
				consumed = false;
			}
		}
		
		if (!consumed) {
			/*
			 * See if this should be sent to the processing mode.
			 */
			ProcessingModeHandler modeHandler = 
				getCurrentProcessingHandler(ev, false);
			if (modeHandler != null) {
				consumed = modeHandler.onKeyEvent(ev);
			}
		}

		return consumed;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Callback Support

	public void mouseWheelMoved(MouseWheelEvent ev) {
		// signum turns any wheel amount into a single page step: positive means next, negative
		// means previous.
		flipPage((int) Math.signum(ev.getWheelRotation()), false);
	}

	/**
	 * The source is either this view or a child such as the OpenGL canvas whose parent is the
	 * view. Any other source is logged as a NullPointerException and yields null.
	 */
	protected JImageView getSourceView(MouseEvent ev) {
		Component comp = (Component) ev.getSource();
		if (comp instanceof JImageView) {
			return (JImageView) comp;
		}
		
		Container parent = comp.getParent();
		
		if (parent instanceof JImageView) {
			return (JImageView) parent;
		}
		
		viewer.getClientContext().logException(new NullPointerException());
		
		return null;
	}

	/**
	 * For a view without an image, only the selection changes. Otherwise the extending listener
	 * may consume the press, and thumbnails just record it for a drag. Full views record the popup
	 * state, activate their panel and update the selection, then pass the press to the default
	 * handler. The mode handler receives it only if the default handler leaves it unconsumed and
	 * the press is outside the emblem and the compression icon; inside them the mode is reset
	 * instead. Every full-view press fires a LOCATION change.
	 */
	public void mousePressed(MouseEvent ev) {
		JImageView sourceView = getSourceView(ev);
		
		if (sourceView == null) {
			return;
		}
		
		int x = ev.getX();
		int y = ev.getY();
		
		if (getCurrentImage() == null) {
			changeSelection(sourceView, false, false, false);
			repaint();
			return;
		}
		
		if (extendingMouseListener != null) {
			((MouseListener) extendingMouseListener).mousePressed(ev);
			if (ev.isConsumed()) {				
				return;
			}
		}
		
		isDraggingMouse = false;
		isDraggingView = false;
		firstMouseEvent = ev;
	
		if (isThumbnail) {
			ev.consume();
			return;
		}

		popupTrigger = ev.isPopupTrigger();
		if (!hasFocus()) {
			viewer.activateView(viewPanel);
		}

		// Modifiers are compared exactly, so Ctrl plus any other key or button counts as a plain
		// click.
		boolean viewSwitch = changeSelection(
			sourceView, 
			ev.getModifiersEx() == MouseEvent.CTRL_DOWN_MASK+MouseEvent.BUTTON1_DOWN_MASK,
			ev.getModifiersEx() == MouseEvent.SHIFT_DOWN_MASK+MouseEvent.BUTTON1_DOWN_MASK,
			selectsImage(x, y));

		ProcessingModeHandler modeHandler = 
			getCurrentProcessingHandler(ev, viewSwitch);
		
		// Runs before the handlers, so a press on the compression icon starts a full-quality load.
		retrieveLossless(ev);
		
		defaultHandler.setCurrentImage(
			this, getCurrentImage(), getViewGraphics(), viewSwitch);
		defaultHandler.mousePressed(ev);
		
		if (!defaultHandler.isEventConsumed() && modeHandler != null) {
			if (getCurrentImage() != null && 
				!selectsImage(x, y) && !clicksCompressed(x, y) && 
				ev != null) 
			{
				modeHandler.mousePressed(ev);
			} else {
				modeHandler.reset(sourceView);
			}
		}
		
		viewer.fireCurrentImageChanged(
			this, 
			this, 
			CurrentImageChangedListener.LOCATION);

		repaint();
	}

	/**
	 * After a press, drag events are held until the pointer moves more than 5 px on either axis.
	 * Example: a press at (100,100) followed by (104,103) does nothing, while (106,100) crosses
	 * the threshold. Crossing it starts a drag-and-drop export for thumbnails and clears the
	 * press, so later drag events go to the default and mode handlers.
	 */
	public void mouseDragged(MouseEvent ev) {
		if (getCurrentImage() == null) {
			return;
		}

		if (extendingMouseListener != null) {
			((MouseMotionListener) extendingMouseListener).mouseDragged(ev);
			if (ev.isConsumed()) {				
				return;
			}
		}

		isDraggingMouse = true;

		if (firstMouseEvent != null) {
			if (isThumbnail) {
				ev.consume();
			}
			// Ctrl+drag copies and a plain drag moves. Thumbnails always copy.
			int mask = MouseEvent.CTRL_DOWN_MASK;
			int action = (ev.getModifiersEx() & mask) == mask ?
					TransferHandler.COPY :
					TransferHandler.MOVE;
			if (isThumbnail) {
				action = TransferHandler.COPY; 
			}
			int diffx = Math.abs(ev.getX() - firstMouseEvent.getX());
			int diffy = Math.abs(ev.getY() - firstMouseEvent.getY());

			if (diffx > 5 || diffy > 5) {
				if (isThumbnail) {
					JComponent c = (JComponent) ev.getSource();
					TransferHandler handler = c.getTransferHandler();
					if (handler != null) {
						// The export starts from the original press event, not the event that
						// crossed the threshold.
						handler.exportAsDrag(c, firstMouseEvent, action);
					}
				}

				isDraggingView = true; // it's a view or image dragging.
				firstMouseEvent = null;
			}
		} else {
						
			defaultHandler.setCurrentImage(
				this, getCurrentImage(), getViewGraphics(), false);
			defaultHandler.mouseDragged(ev);
			
			if (!defaultHandler.isEventConsumed()) {
				ProcessingModeHandler modeHandler = 
					getCurrentProcessingHandler(ev, false);
	
				if (modeHandler != null) {
					modeHandler.mouseDragged(ev);
				}
			}
		}
	}
	
	/**
	 * A release that the extending listener consumes still ends the drag state. A release after a
	 * drag never opens the context menu.
	 */
	public void mouseReleased(MouseEvent ev) {
		if (extendingMouseListener != null) {
			((MouseListener) extendingMouseListener).mouseReleased(ev);
			if (ev.isConsumed()) {		
				isDraggingMouse = false;
				return;
			}
		}

		/*
		 * An empty view only shows its context menu on a popup trigger.
		 */
		if (getCurrentImage() == null) {
			if (ev.isPopupTrigger() && !isDraggingView) {
				if (viewPanel != null) {
					viewPanel.showContextMenu(ev);
				} else {
					showContextMenu(ev);
				}
			}
			return;
		}

		// Clears the press so that a press-release without motion cannot start a drag later.
		this.firstMouseEvent = null;

		if (ev.isPopupTrigger() && !isDraggingView || 
			popupTrigger && !isDraggingView) 
		{
			/*
			 * The popup trigger recorded on press counts as well as 
			 * the one on release.
			 */
			if (viewPanel != null) {
				viewPanel.showContextMenu(ev);
			} else {
				showContextMenu(ev);
			}
			
		} else {
			
			defaultHandler.setCurrentImage(
				this, getCurrentImage(), getViewGraphics(), false);
			defaultHandler.mouseReleased(ev);
			
			if (!defaultHandler.isEventConsumed()) {
				ProcessingModeHandler modeHandler = 
							getCurrentProcessingHandler(ev, false);
	
				if (modeHandler != null) {
					modeHandler.mouseReleased(ev);
				}
			}
		}
		
		isDraggingMouse = false;
	}
	
	/**
	 * Offers a single delete-series item, enabled only for users with the SystemAdministrator
	 * role; if the role lookup fails it is logged and the item stays disabled.
	 */
	public void showContextMenu(MouseEvent ev) {
		NoahContext context = viewer.getClientContext();
		boolean isSysAdmin = false;
		
		try {
			isSysAdmin = context.getUser().hasRole(context, "SystemAdministrator");
		} catch (Exception ex) {
			context.logException(ex);
		}
		
		JPopupMenu menu = viewer.getTheme().createPopupMenu();
		JMenuItem delete = new JMenuItem(new DeleteSeriesAction(this));

		delete.setEnabled(isSysAdmin);
		menu.add(delete);
		menu.show(ev.getComponent(), ev.getX(), ev.getY());
	}

	/**
	 * The cursor is updated after both handlers have seen the move, so it reflects their new
	 * state.
	 */
	public void mouseMoved(MouseEvent ev) {			
		defaultHandler.setCurrentImage(
			this, getCurrentImage(), getViewGraphics(), false);
		defaultHandler.mouseMoved(ev);

		if (!defaultHandler.isEventConsumed()) {
			ProcessingModeHandler modeHandler = 
				getCurrentProcessingHandler(ev, false);
			if (modeHandler != null) {
				modeHandler.mouseMoved(ev);
			}
		}
		
		updateCursor(ev, getDefaultCursor(ev));
	}

	public void mouseClicked(MouseEvent ev) {
		int x = ev.getX();
		int y = ev.getY();
		
		// A Ctrl or Alt left click on the emblem was already handled as a selection change on
		// press, so the handlers do not see it.
		if ((ev.isControlDown() || ev.isAltDown()) && selectsImage(x, y) 
			&& ev.getButton() == MouseEvent.BUTTON1) 
		{
			return;
		}

		defaultHandler.setCurrentImage(
			this, getCurrentImage(), getViewGraphics(), false);
		defaultHandler.mouseClicked(ev);

		if (!defaultHandler.isEventConsumed()) {
			ProcessingModeHandler modeHandler = 
				getCurrentProcessingHandler(ev, false);
			if (modeHandler != null) {
				modeHandler.mouseClicked(ev);
			}
		}
	}

	public void mouseEntered(MouseEvent ev) {
		defaultHandler.setCurrentImage(
			this, getCurrentImage(), getViewGraphics(), false);
		defaultHandler.mouseEntered(ev);
		if (!defaultHandler.isEventConsumed()) {
			ProcessingModeHandler modeHandler = 
				getCurrentProcessingHandler(ev, false);
			if (modeHandler != null) {
				modeHandler.mouseEntered(ev);
			}
		}
	}

	public void mouseExited(MouseEvent ev) {
		defaultHandler.setCurrentImage(
			this, getCurrentImage(), getViewGraphics(), false);
		defaultHandler.mouseExited(ev);

		if (!defaultHandler.isEventConsumed()) {		
			ProcessingModeHandler modeHandler = 
				getCurrentProcessingHandler(ev, false);
			if (modeHandler != null) {
				modeHandler.mouseExited(ev);
			}
		}
	}

	/**
	 * Returns the active mode's cursor for the event, or null when there is no handler.
	 */
	protected Cursor getDefaultCursor(MouseEvent ev) {
		ProcessingModeHandler modeHandler = 
			getCurrentProcessingHandler(ev, false);
		return modeHandler != null ? modeHandler.getCursor(ev, this) : null;
	}
	//////////////////////////////////////////////////////////////////////////
	// Helper Methods


	protected Graphics2D getViewGraphics() {
		if (graphics == null) {
			graphics = (Graphics2D) this.getGraphics();
			ImageModelRenderer.initGraphics(graphics);
		}
		return graphics;
	}
	
	/**
	 * Thumbnails and views without an image get no handler. The viewer's handler is reconfigured
	 * only when its image differs from the shown one or its selection-changed flag differs from
	 * forceImageChange, which avoids a reset on every event.
	 */
	protected ProcessingModeHandler getCurrentProcessingHandler(
		ComponentEvent ev, 
		boolean forceImageChange)
	{
		if (isThumbnail) {
			return null;
		}
		ImageModel theImage = getCurrentImage();
		
		if (theImage == null) {
			return null;
		}
		
		/*
		 * Ask the viewer for the active mode handler of this view.
		 */
		ProcessingModeHandler currentModeHandler = 
			viewer.getCurrentProcessingModeHandler(this, ev);

		/*
		 * If the current image has changed distribute
		 * the update to the mode handler. 
		 */
		
		if (currentModeHandler == null) {
			return null;
		}
				
		if (currentModeHandler.getCurrentImage() != theImage ||
			currentModeHandler.isSelectionChanged() != forceImageChange)
		{			
			currentModeHandler.setCurrentImage(
				this, theImage, getViewGraphics(), forceImageChange);
		}

		return currentModeHandler;
	}

	
	/**
	 * Adds the views the current content selection affects to the set.
	 */
	protected void extractUpdateSet(HashSet<JImageView> hashSet) {
		viewer.getContentSelection().extractAffectedViews(hashSet);
	}

	/**
	 * Collects the affected views before and after the change so that both the views losing and
	 * the views gaining selection repaint. A click on the emblem toggles, extends or replaces the
	 * image selection; other clicks do the same for series selection. A plain click on a view that
	 * is already series-selected keeps the multi-selection intact. Returns true when the current
	 * view changes.
	 */
	private boolean changeSelection(
		JImageView sourceView, 
		boolean extendSelection, 
		boolean rangeSelection, 
		boolean imageSelection) 
	{
		HashSet<JImageView> changeSet = new HashSet<JImageView>(10);

		extractUpdateSet(changeSet);

		ContentSelectionModel selectionModel = viewer.getContentSelection();		
		boolean viewSwitch = selectionModel.getCurrentView() != sourceView;		
		if (imageSelection) {
			if (extendSelection) {
				selectionModel.toggleImageSelection(this);
			} else if (rangeSelection) {
				selectionModel.addImageRangeSelection(this);
			} else {
				selectionModel.clearSelection();
				selectionModel.addImageSelection(this);
			}
		} else {
			if (extendSelection) {
				selectionModel.toggleSeriesSelection(this);
			} else if (rangeSelection) {
				selectionModel.addSeriesRangeSelection(this);
			} else {
				if (!selectionModel.isSeriesSelected(sourceView)) {
					selectionModel.clearSelection();
					selectionModel.addSeriesSelection(this, false);
				}
			}
		}

		selectionModel.setCurrentView(this);

		JPatientView pv = getPatientView();
		if (pv != null) {
			pv.selectThumbnail(this);
		}
		
		extractUpdateSet(changeSet);
		for (Iterator views = changeSet.iterator(); views.hasNext();) {
			((JImageView) views.next()).repaint();
		}

		viewer.refreshRibbons(this);
		
		return viewSwitch;
	}

	protected void retrieveLossless(MouseEvent ev) {
		if (clicksCompressed(ev.getX(), ev.getY())) {
			loadCurrentImage(1f);
		}
	}
	
	
	/**
	 * Loading through this reporter is never cancelled from the view.
	 */
	public boolean cancelRequested() {
		return false;
	}

	public int getPanelColumn() {
		return panelColumn;
	}

	public int getPanelRow() {
		return panelRow;
	}

	public JImageViewPanel getViewPanel() {
		return viewPanel;
	}

	public JImageViewContainer getViewContainer() {
		return viewContainer;
	}

	public boolean isPermanentView() {
		return permanentView;
	}

	public void setPermanentView(boolean permanentView) {
		this.permanentView = permanentView;
	}

	/**
	 * Looks for an annotation under the mouse in the series-level handler first, then in the
	 * viewer-wide one; returns null when neither finds one.
	 */
	public AnnotationModeHandler getExternalAnnotationHandler(MouseEvent ev) {
		AnnotationModeHandler handler = 
			getExternalAnnotationHandler(ev, seriesAnnotationHandler);
		if (handler == null) {
			handler = 
				getExternalAnnotationHandler(ev, globalAnnotationHandler);
		}
		return handler;
	}

	/**
	 * Uses the handler's current annotation if there is one, otherwise picks an external
	 * annotation at the event position, logging pick failures. The handler is then set to the
	 * found annotation's class and name. A null event always gives null.
	 */
	protected AnnotationModeHandler getExternalAnnotationHandler(
		MouseEvent ev,
		AnnotationModeHandler handler) 
	{
		AnnotationModeHandler reply = null;
		if (ev != null) {
			int x = ev.getX();
			int y = ev.getY();
			
			ImageAnnotation annotation = handler.getCurrentAnnotation();
			if (annotation == null) {
				ImageAnnotationList list = handler.getExternalAnnotations();
				if (list != null) {
					try {
						annotation = list.pickAnnotation(this, getCurrentImage(), x, y, null);
					} catch (Exception ex) {
						viewer.getClientContext().logException(ex);
					}					
				}
			}
			if (annotation != null) {
				handler.setAnnotationClass(annotation.getClass(), annotation.getName());
				reply = handler;
			}
		}
		return reply;
	}	
	
	public JPatientView getPatientView() {
		return patientView;
	}

	public void setPatientView(JPatientView patientView) {
		this.patientView = patientView;
	}

	public boolean isContentSelectable() {
		return contentSelectable;
	}

	public void setContentSelectable(boolean contentSelectable) {
		this.contentSelectable = contentSelectable;
	}

	public Object getExtendingMouseListener() {
		return extendingMouseListener;
	}

	/**
	 * The object must implement MouseListener and MouseMotionListener, because the mouse callbacks
	 * cast it to both.
	 */
	public void setExtendingMouseListener(Object extendingMouseListener) {
		this.extendingMouseListener = extendingMouseListener;
	}
	
	public boolean getApplyWindow() {
		return renderer.getApplyWindow();
	}
	
	public void setApplyWindow(boolean applyWindow) {
		renderer.setApplyWindow(applyWindow);
	}

	public void reportPercentComplete(float percent) {
		
	}

	public void reportPercentCompleteDelta(float percentDelta) {
		
	}

	public void reportStatusMessage(String text) {
		
	}

	public void reportSubProgressMessage(String text) {
		
	}

	public void reportTitle(String title) {
		
	}

	/**
	 * Progress close and open from the loader hide or show the loading icon through the counter.
	 */
	public void reportClose() {
		setInProgress(false);
	}

	public void reportOpen() {
		setInProgress(true);
	}

	public boolean isDraggingMouse() {
		return isDraggingMouse;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Highlighting clears the viewer's previously highlighted view first, so only one view per
	 * viewer stays highlighted. Clearing does not reset the viewer's reference.
	 */
	public void setHighlighted(boolean highlighted) {
		if (highlighted) {
			JImageView oldHighlighted = viewer.getHighlightedView();
			
			if (oldHighlighted != null) {
				oldHighlighted.setHighlighted(false);
			}

			viewer.setHighlightedView(this);
		}
		this.highlighted = highlighted;
		repaint();
	}

	/**
	 * Empties the model while the container still exists, disposes the series unless it is shared,
	 * and cancels the bulk load before the viewer reference is dropped, because the loader is
	 * looked up through the viewer.
	 */
	public void dispose(boolean sharedSeries) {
		setModel(null, false);
		inProgressCounter = 0;
		viewPanel = null;
		model = null;
		if (series != null) {
			if (!sharedSeries) {
				series.dispose();
			}
			series = null;
		}
		if (renderer != null) {
			renderer.dispose();
			renderer = null;
		}
		if (viewContainer != null) {
			viewContainer.dispose();
			viewContainer = null;
		}
		this.setTransferHandler(null);
		if (viewer != null) {
			ImageLoaderManager manager = ImageLoaderManager.getInstance(viewer.getFrameContext());
			manager.cancelJob(loadJobID);
			viewer = null;
		}
		patientView = null;
		disposeOpenGLCanvas();
	}

	public void reportCounter(int theValue) {
		
	}

	public void reportCounterDelta(int valueDelta) {
		
	}

	public void reportCounterMax(int maxValue) {
		
	}

	public void reportDataSize(long size) {
		
	}

	public void reportDataSizeDelta(long sizeDelta) {
		
	}

	public void reportSubCounter(int theValue) {
		
	}

	public void reportSubCounterDelta(int valueDelta) {
		
	}

	public void reportFailed(String message) {
		
	}

	public void reportSubCounterMax(int maxValue) {
		
	}

	public void reportSubCounterMaxDelta(int maxValueDelta) {
		
	}

	/**
	 * This reporter never reports a failure.
	 */
	public boolean hasFailed() {
		return false;
	}

	public void reportCancel() {
		
	}

	/**
	 * Context-menu action that deletes the series of the given view; its label comes from the
	 * string dictionary.
	 */
	class DeleteSeriesAction extends AbstractAction {
		private static final long serialVersionUID = -787832000402369053L;
		
		JImageView imageView;

		DeleteSeriesAction(JImageView aView) {
			super(StringDictionary.getInstance().getString("Imaging.Menu.DeleteSeries"));
			this.imageView = aView;			
		}

		/**
		 * Asks the patient view's viewer for confirmation, with the series name filled into the
		 * message, before deleting. Both the patient view and the series must be non-null.
		 */
		public void actionPerformed(ActionEvent ev) {
			JPatientView patientView = imageView.getPatientView();
			ImageSeries series = imageView.getSeries();
			if (patientView.getViewer().confirm("Messages.Confirm.DeleteSeries", 
				new String[] {series.getName()})) 
			{
				patientView.deleteSeries(series);  
			}
		}		
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Helper Classes
	
	class OpenGLImageViewCanvas extends OpenGLCanvas {

		private static final long serialVersionUID = 1693617312242761801L;
				
	    public OpenGLImageViewCanvas() {
			// The view id's text is passed as the first canvas argument.
			super(JImageView.this.getViewID().toString(), null);
		}

		/**
		 * Draws the same overlays as Swing painting onto the canvas graphics, using the canvas
		 * size and the view's insets; the image itself is not painted here because OpenGL mode
		 * turns renderer image painting off.
		 */
		public void paintGraphics2D(Graphics2D g2d) {
			int width = getWidth();
			int height = getHeight();
			Insets margins = JImageView.this.getInsets();
			JImageView.this.doPaint(g2d, width, height, margins, false);
	    }
	}
}
