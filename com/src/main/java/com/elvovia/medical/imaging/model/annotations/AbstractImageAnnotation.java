package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.AnnotationSelectionModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;

/**
 * Top class for implementation of manually entered annotations for images.
 * These annotations or measurements can be edited by the user.
 */
public abstract class AbstractImageAnnotation implements ImageAnnotation {
	private static final long serialVersionUID = 1691033934433162392L;

	public static final int HANDLE_DIAMETER = 4;


	protected static final Stroke handleStroke	= new BasicStroke( 1 );
	/**
	 * Width 1, dashed 2 pixels on and 1 off.
	 */
	static final Stroke SELECTED_STROKE	= new BasicStroke(
	        1,								// width
	        BasicStroke.CAP_BUTT,			// end caps
	        BasicStroke.JOIN_MITER,			// line joins
	        1,								// miter limit
	        new float[] { 2, 1 },			// dashing pattern
	        0								// dash phase
	    );
	
	private Object id;
	private Object idOrg;
	private String name;

	/**
	 * Transient, so these are not serialized.
	 */
	protected transient double lastX = 0, lastY = 0;
	protected	int			mode		= 0;
	
	boolean visible = true;
	boolean isNew = true;
	
	public AbstractImageAnnotation() {
		// Every new annotation gets a fresh ID from the annotation list.
		this.id = ImageAnnotationList.createAnnotationID();
	}
	
	public static boolean startsWithDrag() {
		return true;
	}

	public Object getID() {
		return this.id;
	}

	public Object getOriginalID() {
		return this.idOrg;
	}

	/**
	 * Indicates that the annotation is new and was never saved before and not already part of a list
	 */
	public boolean isNew() {
		return isNew;
	}
	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Get name of annotation.  doesn't need to be unique 
	 * for all annotations because identifying of annotations in the annotation list
	 * is done using the annotation ID.
	 *
	 * @return	the name of this annotation
	 */
	public String getName() {
		return( this.name );
	}

	/**
	 * Set name of annotation.  doesn't need to be unique 
	 * for all annotations because identifying of annotations in the annotation list
	 * is done using the annotation ID.
	 */
 	public void setName( String name ) {
		this.name = name;
	}
	
	/* (non-Javadoc)
	 * @see com.elvovia.medical.imaging.model.annotations.ImageAnnotation#nameToNumber()
	 */
	public int nameToNumber() {
		// Returns -1 when the name is null or not an integer; the name "12" gives 12.
		int ret = -1;
		String name = getName();
		if (name == null) {
			return ret;
		}
		try {
			ret = Integer.valueOf(name);
		}
		catch (Exception e) {}
		return ret;
	}
	
	/**
	 * Retrieves a special icon that can be used for ordinary annotation sub-types to
	 * indicate their active mode.
	 */
	public ImageIcon getActiveIndicator(JImageView iView) {
		return null;
	}

	/**
	 * This method allows to check the annotation object and correct values or errors.
	 */
	@Override
	public void refresh(ImageModel model) {};

	
	/**
	 * This method retrieves the name of the layer where the annotation shall be shown.
	 * By default, this is the "Measurements" layer.
	 */
	public String getLayer() {
		return "Measurements";
	}
	
	/**
	 * Indicates whether this annotation is currently selected or not
	 * in the specified viewer.
	 */
	public boolean isSelected(JImagingViewer viewer) {
		// A null viewer counts as not selected.
		return viewer != null ? viewer.getAnnotationSelection().isSelected(viewer, this) : false;
	}
	
	/**
	 * Paint effect for indicating selection
	 * @param viewer		viewer that has selection open
	 * @param g				graphics context for painting
	 * @param r				screen rectangle with start edges that should be included in repaint
	 * @param hideSelection	true to not show selection
	 * @param colors		object with colors used for painting
	 */
	protected void paintSelection(JImagingViewer viewer, ImageModel model, Graphics2D g, Rectangle r, boolean hideSelection, ImageAnnotationColors colors) {
		if (hideSelection || !isSelected(viewer)) { return; }
		
		ImageAttributes attr = model.getAttributes();
        Point2D.Double  ulScreen = new Point2D.Double();
        Rectangle2D.Double b = getBounds();
        attr.imageToScreen( b.x, b.y, ulScreen );
        double bw = attr.imageToScreenDX( b.width );
        double bh = attr.imageToScreenDY( b.height );
        // Adding 0.5 and truncating rounds non-negative coordinates to the nearest pixel; for
        // example, 10.6 becomes 11.
        int recX = (int) ( ulScreen.x + 0.5 );
        int recY = (int) ( ulScreen.y + 0.5 );
        int recW = (int) ( bw + 0.5 );
        int recH = (int) ( bh + 0.5 );

		// The colour and stroke are restored afterwards so that later painting is not affected.
		Color saveColor = g.getColor();
		Stroke saveStroke = g.getStroke();

		g.setStroke(SELECTED_STROKE);
		g.setColor( colors.getMeasurementColor( true ));
		// The outline runs from recX-1 to recX+recW, one pixel outside the bounds on every side.
		g.drawRect( recX-1,recY-1,recW+1,recH+1);

		g.setColor( saveColor);
		g.setStroke( saveStroke);
	}
	
	/**
	 * Select this annotation if it is pickable at the specified screen coordinates.
	 * With the CTRL key held, the annotation is toggled in the current selection,
	 * otherwise it replaces the current selection.
	 * @param iView		image view where the mouse event occurred (not null)
	 * @param g			graphics context for painting
	 * @param x			x screen coordinate
	 * @param y			y screen coordinate
	 * @param modifiers	modifier flags of the event
	 */
	protected void handleSelection(JImageView iView, ImageModel model, Graphics2D g, int x, int y, int modifiers, int clickCount) {
		if (!pickableAt(iView, model, x, y)) return;
		
        AnnotationSelectionModel selection = iView.getViewer().getAnnotationSelection(); 
		// With CTRL held the selection is toggled; without it the selection is replaced by this
		// annotation alone.
		if ( (modifiers & java.awt.event.InputEvent.CTRL_DOWN_MASK) == java.awt.event.InputEvent.CTRL_DOWN_MASK ) {
            selection.toggleAnnotation(iView, this);
		}
		else {
            selection.selectNone();
            selection.addAnnotation( iView, this);
		}
	}


	/**
	 * Handle a mouse Press operation.
	 * @param iView			image view
	 * @param g				graphics context for painting
	 * @param extendSelection	true to add to the current selection
	 */
	@Override
	public void mousePressed(JImageView iView, ImageModel model, Graphics2D g, int x, int y, int buttons, int clickCount, boolean extendSelection)
	{}


	/**
	 * Perform a mouse move. Does nothing by default.
	 *
	 * @param iView		image view where the mouse was moved (not null)
	 * @param g      	graphics context for painting feedback
	 */
	public void mouseMoved( JImageView iView, ImageModel model, Graphics2D g, int x, int y )
	{
	}

	
	/**
	 * Transform an annotation depending on current drag operation.
	 * Does nothing by default.
	 * @param iView			image view
	 * @param g				graphics context for painting feedback
	 */
	@Override
	public void mouseDragged(JImageView iView, ImageModel model, Graphics2D g, int x, int y, int modifiers)
	{}
	
	
	/**
	 * Perform a mouse release. Makes the annotation visible and refreshes the model.
	 * @param iView			image view
	 * @param g				graphics context for painting
	 */
	public void mouseReleased( JImageView iView, ImageModel model, Graphics2D g, int x, int y, int modifiers )
	{
		// After a release the annotation is shown and the model is refreshed.
		setVisible(true);
		model.refresh(0);
	}


	/**
	 * Handle a key release
	 * @param iView			image view
	 * @param g				graphics context for painting
	 * @param keyCode		key code
	 * @param modifiers		modifier flags
	 * 
	 * @return true if repaint needed
	 */
	@Override
	public boolean keyReleased(JImageView iView, ImageModel model, Graphics2D g, int keyCode, int modifiers)
	{
		return false;
	}

	
	protected void drawHandle( ImageModel model, Graphics2D g, int hx, int hy )
	{
		Color saveColor		= g.getColor();
		Stroke saveStroke	= g.getStroke();
		
		// Both strokes span 7 pixels centred on (hx+1, hy+1), one pixel right of and below the
		// handle point. The colour is not set, so the caller's current colour is used.
		g.setStroke( handleStroke );	
		
		// hair-cross
		g.drawLine( hx - 3 + 1, hy + 1, hx + 3 + 1, hy + 1 );
		g.drawLine( hx + 1, hy - 3 + 1, hx + 1, hy + 3 + 1 );

		g.setStroke( saveStroke );
		g.setColor( saveColor );
	}



	/**
	 * Paint the annotation.
	 * Depending on the current mode, this will also paint a selection rectangle,
	 * a point or a whole region for active paths.
	 *
	 * @param	iViewer		current image viewer
	 * @param   g      		graphics context for painting
	 * @param   r           screen rectangle with start edges that should be included in repaint 
	 * @param	forEditing	true if annotations that should be used for editing are painted at the moment, 
	 * @param	colors		support for specifying painting colors
	 */
	public abstract void paintAnnotation( JImagingViewer iViewer, ImageModel model, Graphics2D g, 
		Rectangle r, boolean forEditing, ImageAnnotationColors colors );


	/**
	 * Very important in order to enable selection of annotations with the mouse.
	 * Therefore it is important to implement it suitable for each class.<br>
	 * This has to be fast and therefore with minimal overhead because it is called very often
	 * when the user tries to select an annotation and the user is in the area of many annotations.
	 */
	public abstract boolean pickableAt( JImageView iView, ImageModel model, int x, int y );


	/** 
	 * The default is to check the visibility of each annotation along with the attributes of the image model:
	 * the annotation is visible if its layer is not hidden and its own visibility flag is set.<br>
	 * For specific annotation classes, this method may be overwritten.
	 */
	public boolean isVisible(ImageModel model, boolean ignoreSelection)
	{
		boolean visible = true;
		
		if (model != null) {
			ImageAttributes a = model.getAttributes();
			// A hidden layer hides the annotation whatever its own flag says. Without a model only
			// the own flag counts.
			visible = !a.isAnnotationLayerHidden(getLayer());
		}
		return visible && this.visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Create a clone of the annotation that keeps the annotation-ID.
	 */
	@Override
	public ImageAnnotation copy() {
		// clone gives a new ID and sets the original ID to this ID when none was set. Here the ID
		// is restored, so the copy has the same ID as this annotation.
		AbstractImageAnnotation copy = clone();
		copy.id = this.id; // keep ID
		return copy;
	}
	/**
	 * Create a clone of the annotation that uses the clone's new ID as its original ID.
	 */
	@Override
	public ImageAnnotation dublicate() {
		AbstractImageAnnotation copy = clone();
		// The duplicate refers to its own new ID as its original, not to the source annotation.
		copy.idOrg = copy.id;
		return copy;
	}
	protected void onClone(AbstractImageAnnotation copy) {
		// Fields are copied shallowly by Object.clone; only the mode is reset here.
		copy.mode = 0;
		if (copy.idOrg == null) {
			copy.idOrg = this.id; 
		}
		copy.id = ImageAnnotationList.createAnnotationID();
	}

	/**
	 * Create a clone of the annotation that has a new annotation-ID.
	 */
	public AbstractImageAnnotation clone() {
		AbstractImageAnnotation c;
		try {
			// Any failure while cloning is rethrown as InternalError, so callers handle no checked
			// exception.
			c = (AbstractImageAnnotation) super.clone();
			onClone(c);
		}
		catch( Exception e ) {
			throw	new InternalError( "AbstractImageAnnotation.clone()" );
		}

		return c;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(JImageView iView, ImageModel model, int mode) {
		// Every mode change refreshes the model.
		this.mode = mode;
		model.refresh(0);
	}
	/**
	 * This method may retrieve a special cursor at the specified coordinates
	 * which will indicate to change functionality at the production point.
	 * @param iView			image view
	 * @param x				x coordinate where mouse is located
	 * @param y				y coordinate where mouse is located
	 * @param modifiers		modifier flags of this event
	 * @return				string with name of cursor variant or null if no special variant
	 */
	public String getCursorVariant(JImageView iView, ImageModel model, int x, int y, int modifiers) { return null; }
	@Override
	public void cleanUp(ImageModel model) {
		// Resets the drag position and mode, and makes the annotation visible again.
		lastX = 0;
		lastY = 0;
		mode = 0;
		visible = true;
	}

	
	public String toString() {
		return getName();
	}

	public void dispose() {
		// Only the IDs are cleared.
		this.id = null;
		this.idOrg = null;
	}

}
