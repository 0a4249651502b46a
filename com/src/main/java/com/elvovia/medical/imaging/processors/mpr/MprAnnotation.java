/*
 * Draws, on one image view, the lines where another view's current MPR reslice plane cuts the
 * shown slice, and lets the user move, recenter or rotate that plane with the mouse. getLines
 * intersects the mapped view's plane with this image's slice plane and clips the result to the
 * viewport. When the slab spans more than one voxel depth, it also does this for planes half a
 * slice thickness above and below, and caches the lines. getCenter crosses this annotation's
 * extended line with its pair's to get the center handle. The mouse handlers pick a mode from the
 * pointer's distance to that center, then translate or rotate builds a new plane and hands it to
 * the layout's updateCurrentMprPlane. Cached lines and center stay until clearLinesCache is
 * called.
 */
package com.elvovia.medical.imaging.processors.mpr;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.annotations.AbstractImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationColors;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;
import com.elvovia.medical.imaging.model.geometry.GeometryOfSlice;
import com.elvovia.medical.imaging.model.geometry.Line3d;
import com.elvovia.medical.imaging.model.geometry.LineSegment3d;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.model.geometry.VectorTools;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.tools.MathTools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Each instance shows the plane of one mapped view and needs a pair annotation whose line crosses
 * its own to form the center handle.
 */
public class MprAnnotation extends AbstractImageAnnotation{
	private static final long serialVersionUID = -8565638620994006472L;
	public final static String NAME = "Imaging.Process.MprAnnotation"; 
	public final static String LAYER = "MPR";
	/**
	 * Screen-pixel radius around the center's screen position inside which a hit selects the
	 * center-handle mode 5.
	 */
	public final static int CENTER_RADIUS = 16;
	
    /**
     * Thick solid stroke for the central cut line; the dashed variant (3 on, 3 off) draws its
     * extension beyond the cut segment.
     */
    final static Stroke lineStroke = new BasicStroke(3.0f);
    final static Stroke lineExtendStroke = new BasicStroke(3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1,
	  new float[] { 3, 3 }, 0);

    /**
     * Thin strokes for the top and bottom slab lines, solid for the segment and dashed for its
     * extension.
     */
    final static Stroke rangeStroke = new BasicStroke(1.0f);
    final static Stroke rangeExtendStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1,
	  new float[] { 3, 3 }, 0);

    final static Stroke directionStroke = new BasicStroke(2.0f);
    /**
     * Stroke for the magenta preview lines of the output slice stack.
     */
    final static Stroke outputLineStroke = new BasicStroke(2.0f);
    
    /**
     * Supplies the view layout that receives every new plane built by translate and rotate.
     */
    JImageViewPanel panelContext;
    /**
     * View whose MprImageSeries supplies the plane drawn here; it must be an MprImageSeries, since
     * every use casts it.
     */
    JImageView mappedView;
    /**
     * Must be set before painting or mouse handling, since getCenter, goTo and center-handle drags
     * read it without a null check.
     */
    MprAnnotation pairAnnotation;
    Color color;
    
    /**
     * Six slots: 0 is the central cut segment and 1 its extension clipped to the viewport; 2/3 and
     * 4/5 are the same pairs for the top and bottom slab planes. A slot stays null where no line
     * was found.
     */
    Line2D.Double[] linesCache;
    /**
     * Image-space crossing of this annotation's extension line with the pair's; a null result is
     * not kept, so it is recomputed next time.
     */
    Point2D.Double centerCache;
    
    public MprAnnotation(final JImageViewPanel panelContext, final JImageView view, final JImageView mappedView, final Color color) {
		super();
		// The annotation is created fully set up rather than drawn by the user, so it is marked as
		// not new.
		setIsNew(false);
		this.panelContext = panelContext;
		this.mappedView = mappedView;
		this.color = color;
		setName(NAME);
	}

	public MprAnnotation getPairAnnotation() {
		return pairAnnotation;
	}

	public void setPairAnnotation(MprAnnotation pairAnnotation){
		this.pairAnnotation = pairAnnotation;
	}

	@Override
	public String getLayer() {
		return LAYER;
	}

    /**
     * Intersects reslice with this image's slice plane and stores the 3D segment, mapped to image
     * coordinates, in lines[offsetPos]. If extendLine is set, the segment is treated as an
     * infinite line, clipped to the viewport in image space and stored in lines[offsetPos + 1]. If
     * the planes do not meet, both slots are left untouched. An exception is logged and leaves
     * whatever was already written.
     */
    protected void addLines(final ImageModel model, final Rectangle visibleRect,
	  final Rectangle3d reslice, final Line2D.Double[] lines, int offsetPos,
	  boolean extendLine) {
	try {
	    final DicomImageModel dicomModel = (DicomImageModel) model;
	    final GeometryOfSlice sliceGeometry = dicomModel.getGeometry(false);
	    LineSegment3d line = reslice.intersection(sliceGeometry
		    .getSlicePlane());

	    if (line == null) {
		return;
	    }

	    final ImageAttributes attributes = model.getAttributes();
	    final Point2D.Double pt1 = sliceGeometry.getImagePoint(line.point);
	    final Point2D.Double pt2 = sliceGeometry.getImagePoint(line.point2);

	    final Point2D.Double p1 = new Point2D.Double();
	    final Point2D.Double p2 = new Point2D.Double();

	    // p1 and p2 become the viewport's top-left and bottom-right corners in image coordinates,
	    // which bound the extension.
	    attributes.screenToImage(visibleRect.x, visibleRect.y, p1);
	    attributes.screenToImage(visibleRect.x + visibleRect.width,
		    visibleRect.y + visibleRect.height, p2);

	    // slice line
	    lines[offsetPos] = new Line2D.Double(pt1, pt2);

	    final int nextPos = offsetPos + 1;

	    if (extendLine == true) {
		// extension line
		double x1 = lines[offsetPos].x1, y1 = lines[offsetPos].y1, x2 = lines[offsetPos].x2, y2 = lines[offsetPos].y2;

		final Point3d lp1 = new Point3d(x1, y1, 0);
		final Point3d lp2 = new Point3d(x2, y2, 0);
		// Both points lie in z = 0, so the 3D line and rectangle tools act as 2D clipping in the
		// image plane.
		final Line3d lineImage = new Line3d(lp1, VectorTools.direction(
			lp1, lp2));
		final Point3d rectPt0 = new Point3d(p1.x, p1.y, 0);
		final Point3d rectPt1 = new Point3d(p2.x, p2.y, 0);
		// The two missing corners are built so the rectangle runs 0, 2, 1, 3 around its edge; for
		// corners (0,0) and (512,512) this gives (0,0), (512,0), (512,512), (0,512).
		final Point3d rectPt2 = new Point3d(rectPt1.x, rectPt0.y, 0);
		final Point3d rectPt3 = new Point3d(rectPt0.x, rectPt1.y, 0);

		final Rectangle3d rectImage = new Rectangle3d(rectPt0, rectPt2,
			rectPt1, rectPt3);
		LineSegment3d l3d = rectImage.clip(lineImage);
		if (l3d != null) {
		    final Point2D.Double point1 = new Point2D.Double(l3d.point.x,
			    l3d.point.y);
		    final Point2D.Double point2 = new Point2D.Double(l3d.point2.x,
			    l3d.point2.y);

		    lines[nextPos] = new Line2D.Double(point1, point2);
		}
	    }

	} catch (Exception e) {
	    mappedView.getViewer().getClientContext().logException(e);
	}
    }

    /**
     * Returns the uncached 3D segment where the mapped view's current plane meets this model's
     * slice plane. It returns null when they do not meet or when an exception was logged.
     */
    public LineSegment3d getIntersectionLine(ImageModel model){
	LineSegment3d line = null;
	try {
		MprImageSeries mpr = (MprImageSeries) mappedView.getSeries();
	    line = mpr.getGeometryAt(mpr.getCurrentImageIndex(), false).getSlicePlane().intersection(
	    		((DicomImageModel)model).getGeometry(false).getSlicePlane());
	}catch (Exception e) {
	    mappedView.getViewer().getClientContext().logException(e);
	}
    	
		return line;
    }
    
    /**
     * The arguments are only used when nothing is cached. Once cached, any later model or viewport
     * gets the first result until clearLinesCache runs.
     */
    protected Line2D.Double[] getLines(final ImageModel model,
    		  final Rectangle visibleRect) {
    	
    	if(linesCache != null)return linesCache;
    
    	// Also drops centerCache, so the center is always derived from the lines being built now.
    	clearLinesCache();
    	
    	Line2D.Double[] lines = new Line2D.Double[6];

    	try {
        	MprImageSeries mpr = (MprImageSeries) mappedView.getSeries();
        	
        	Rectangle3d reslice = mpr.getGeometryAt(mpr.getCurrentImageIndex(), false).getSlicePlane();

            addLines(model, visibleRect, reslice, lines, 0, true);

            // No central cut means no slab lines either, so the all-null array is cached and
            // returned at once.
            if(lines[0] == null)
            {
            	linesCache = lines;
            	return linesCache;
            }
            
    		final float sliceThickness = mpr.getSliceThickness();
    		// The slab count is truncated: thickness 5 with pixel depth 1.25 gives 4, so planes
    		// are added at ±2.5 along the normal; thickness 1 with depth 1.25 gives 0 and only the
    		// central line is shown.
    		final int sliceCount = (int)(sliceThickness / mpr.getVolume().getPixelDepth());
    		
    		if(sliceCount > 1){
    			Rectangle3d resliceTop = new Rectangle3d(reslice);
    			Vector3d normalTop = new Vector3d(reslice.normal);
    			normalTop.scale(sliceThickness / 2);
    			resliceTop.translate(normalTop);
                addLines(model, visibleRect, resliceTop, lines, 2, true);
    			Rectangle3d resliceBottom = new Rectangle3d(reslice);
    			Vector3d normalBottom = new Vector3d(reslice.normal);
    			normalBottom.scale(-sliceThickness / 2);
    			resliceBottom.translate(normalBottom);
                addLines(model, visibleRect, resliceBottom, lines, 4, true);
    		}
            
    		// Reached only without an exception; after a logged failure the partial array is
    		// returned but not cached, so the next call tries again.
    		linesCache = lines;
		} catch (Exception e) {
			 mappedView.getViewer().getClientContext().logException(e);
		}
    	
		return lines;
    }

    /**
     * Shifts the center by (dx, dy) in image space, maps it to screen and rounds to the nearest
     * pixel. It accepts the move only if a 20x20 box around that point fits in the viewport. This
     * keeps the handle at least 10 pixels from the edge: a point at screen x = 5 gives a box
     * starting at -5 and is rejected.
     */
    protected boolean isCenterInRange(ImageModel model, Point2D.Double center, double dx, double dy, Rectangle visibleRect){
		final ImageAttributes attributes = model.getAttributes();
	    if(center != null){
		   final Point2D.Double pt1 = new Point2D.Double();
		   attributes.imageToScreen(center.x + dx, center.y + dy, pt1);
	
		   final int x = (int) (pt1.x+0.5);
		   final int y = (int) (pt1.y+0.5);

		   final Rectangle ellipse = new Rectangle(x - 10, y - 10, 20, 20);
		   return visibleRect.contains(ellipse);
	    }
	    return false;
    }
    
    /**
     * The pair's lines are computed with this image's model and viewport, so both extension lines
     * lie in the same image space before they are crossed.
     */
    protected Point2D.Double getCenter(final ImageModel model,
  		  final Line2D.Double[] lines, final Rectangle visibleRect){
    	if(centerCache != null)return centerCache;

    	if (lines == null || visibleRect == null) {
    		return null;
		}

		Line2D.Double p1 = pairAnnotation.getLines(model, visibleRect)[1];
		Line2D.Double p2 = lines[1];
		final Point2D.Double center = MathTools.intersection(p2, p1);
		
		centerCache = center;

		return centerCache;
    }
    
    /**
     * The hit test uses the extension line when present, because it spans the whole viewport, and
     * falls back to the segment. Only the central line counts, not the slab lines. The 4-pixel
     * screen tolerance is converted to image units, so it stays 4 pixels at any zoom.
     */
    protected boolean pointOnLine(final JImageView view, final ImageModel model, final Line2D.Double[] lines,
  		  final int x, final int y){
    	if(lines[0] == null)return false;
    	
		final ImageAttributes attributes = model.getAttributes();
	    final Point2D.Double pt1 = new Point2D.Double();
	    attributes.screenToImage(x, y, pt1);
	    double tolerance = attributes.screenToImageD(4.0d);

	    Line2D.Double p1 = null;
	    if(lines[1] != null)
	    	p1 = lines[1];
	    else
	    	p1 = lines[0];
	    
	    if (MathTools.pointNearLineSegment(p1.x1, p1.y1,
	    		p1.x2, p1.y2, pt1.x, pt1.y, tolerance)) {
		    return true;
		}else{
			return false;
		}
    }
    
    // modes: 4 = move object, 5 = move center handle, 6 = rotate
    protected int getMode(final JImageView view, final ImageModel model,
  		  final int x, final int y, int modifiers){

        // Returns -1 when the pointer is off the line or no center exists. Otherwise the result
        // comes from the pointer's screen distance to the center: under 16 pixels picks mode 5. Up
        // to a quarter of the larger viewport side picks mode 4, or 6 with Ctrl; farther out it
        // picks 6. With an 800x600 viewport the limit is 200, so a hit 100 px away moves and one
        // 250 px away rotates.
        final Rectangle visibleRect = view.getViewport();

		int mode  = -1;

		Line2D.Double[] lines = getLines(model, visibleRect);
	    
		if(!pointOnLine(view, model, lines, x, y))
			return mode;
	    
		final ImageAttributes attributes = model.getAttributes();
	    
		Point2D.Double center = getCenter(model, lines, visibleRect);

	    if(center != null)
	    {
	    	Point2D.Double c = new Point2D.Double();
	    	attributes.imageToScreen(center.x, center.y, c);

    	    double distanceCenter = MathTools.distance(c.x, c.y, x, y);
		    double smallestDim = Math.max(visibleRect.width, visibleRect.height) / 4;

		    if (distanceCenter < CENTER_RADIUS) {
		    	mode = 5;
		    }else if(distanceCenter <= smallestDim){ //slice float line
		    	// Both the old and the extended Ctrl masks are tested, so either style of modifier
		    	// flags counts.
		    	boolean handle = ((modifiers & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) || ((modifiers & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK);

		    	mode = handle ? 6 : 4;
		    }else{
		    	mode = 6; 
		    }
	    }
	    
	    return mode;
	}
    
    @Override
    public String getCursorVariant(final JImageView view, final ImageModel model, final int x, final int y, int modifiers) {
		int mode = getMode(view,model,x,y,modifiers);

		switch(mode){
			case 4: return "ImageMoveObjectCursor";
			case 5: return "ImageMoveHandleCursor";
			case 6: return "ImageRotateObjectCursor";
		}

		return null;
	}

    /**
     * A move is allowed only when a center exists and would stay inside the viewport after
     * shifting by (dx, dy).
     */
    protected boolean isValidTranslation(ImageModel model, Rectangle visibleRect, double dx, double dy){
    	Line2D.Double[] lines = getLines(model, visibleRect);
		
    	Point2D.Double center = getCenter(model, lines, visibleRect);
    	if(center != null && isCenterInRange(model, center, dx, dy, visibleRect) == true)
    		return true;
    	
    	return false;
    }
    
    /**
     * Projects finalPt onto the line through basePt along the plane's normal, so only the drag's
     * component along the normal moves the plane. Vector3d.angle lies in [0, π]; above π/2 the
     * offset is flipped to follow the drag. Example: normal (0,0,1), base (0,0,0) and final
     * (3,4,2) project to (0,0,2), so the plane shifts by (0,0,2).
     */
    protected Rectangle3d translatePlane(final Rectangle3d originalPlane, final Point3d basePt, final Point3d finalPt, final Vector3d direction){
	   Vector3d normal = new Vector3d(originalPlane.normal);
	   
	   Line3d testLine = new Line3d(basePt, normal);
	   Point3d tranlsationPoint = testLine.projection(finalPt);
	   
	   Vector3d tranlsationPvector = VectorTools.direction(basePt, tranlsationPoint);
	   
	   double angle = tranlsationPvector.angle(direction);
	   
	   if(angle > Math.PI / 2)
		   tranlsationPvector.negate();
	   
	   Rectangle3d translatedPlane = new Rectangle3d(originalPlane);
	   translatedPlane.translate(tranlsationPvector);
	   
	   return translatedPlane;
    }
    
    /**
     * Turns the image-space drag into 3D points on this slice and moves the mapped plane along its
     * own normal. The new plane goes to the layout in the volume's coordinate system. It does
     * nothing when the center would leave the viewport, when the mapped geometry cannot be read,
     * or when no layout is set.
     */
    protected void translate(final ImageModel model, final Rectangle visibleRect, double dx, double dy){
    	Line2D.Double[] lines = getLines(model, visibleRect);
		
    	Point2D.Double center = getCenter(model, lines, visibleRect);
    	if(center != null && isCenterInRange(model, center, dx, dy, visibleRect) == true){
    		
			final MprImageSeries mpr = (MprImageSeries) mappedView.getSeries();
		    GeometryOfSlice jp1;

		    try {
				jp1 = mpr.getGeometryAt(mpr.getCurrentImageIndex(), false);
			} catch (Exception e) {
				return;
			}
		    final DicomImageModel dicomModel = (DicomImageModel) model;
		    final GeometryOfSlice jp2 = dicomModel.getGeometry(false);

		    Point3d base = jp2.getSlicePoint(center.x, center.y);
		    Point3d final0 = jp2.getSlicePoint(center.x + dx, center.y + dy);
	   
		    Vector3d dir = VectorTools.direction(base, final0);
	   
		    ImageViewMPRLayout layout = (ImageViewMPRLayout )panelContext.getViewLayout();
		
		    if(layout != null){
		   
		 	   Rectangle3d newPlane = translatePlane(jp1.getSlicePlane(), base, final0, dir);
		 	   
		 	   newPlane = mpr.getVolume().getCoordSystem().globalToThis(newPlane);
		 	   
		 	   Rectangle3d maxRec = null;
		 	   // When the series has an output base plane, it is moved by the same rule and passed
		 	   // as the second plane.
		 	   if(mpr.getOutputBasePlane() != null){
		    	   maxRec = translatePlane(mpr.getOutputBasePlane(), base, final0, dir);
		 	   }
		 	   
		 	   layout.updateCurrentMprPlane(mappedView, newPlane, maxRec);
		    }
    	}
    }

    /**
     * Turns the mapped plane about an axle through the 3D center point along this slice's normal,
     * by the angle swept around the center from (lastX, lastY) to (x, y). With center (100,100),
     * last (200,100) and now (100,200), atan2 gives 0 then π/2, so the plane turns 90 degrees.
     */
    protected void rotate(final ImageModel model,
  		  final Rectangle visibleRect, double x, double y){
    	
    	Line2D.Double[] lines = getLines(model, visibleRect);
		
    	Point2D.Double center = getCenter(model, lines, visibleRect);
    	if(center == null)return;
    	double angleDiff = Math.atan2(y - center.y, x - center.x) - Math.atan2(lastY - center.y, lastX - center.x);
    	GeometryOfSlice geometry = ((DicomImageModel)model).getGeometry(false);
    	Rectangle3d baseRect = geometry.getSlicePlane();
    	Point3d base = geometry.getSlicePoint(center.x, center.y);
    	Line3d axle = new Line3d(base, baseRect.normal);

		final MprImageSeries mpr = (MprImageSeries) mappedView.getSeries();
	    GeometryOfSlice jp1;

	    try {
			jp1 = mpr.getGeometryAt(mpr.getCurrentImageIndex(), false);
		} catch (Exception e) {
			return;
		}
    	
	    ImageViewMPRLayout layout = (ImageViewMPRLayout )panelContext.getViewLayout();
	
	    if(layout != null){
	
	    	Rectangle3d newSlicePlane = VectorTools.rotateRectangle3D(jp1.getSlicePlane(), axle, angleDiff);
	    	// Only the main plane is converted into the volume's coordinate system; the output
	    	// base plane, if any, is rotated about the same axle and passed along.
	    	newSlicePlane = mpr.getVolume().getCoordSystem().globalToThis(newSlicePlane);
	    	Rectangle3d maxSlicePlane = null;
	    	if(mpr.getOutputBasePlane() != null){
	    		maxSlicePlane = VectorTools.rotateRectangle3D(mpr.getOutputBasePlane(), axle, angleDiff);
	    	}

	 	   layout.updateCurrentMprPlane(mappedView, newSlicePlane, maxSlicePlane);
	    }

    }

    /**
     * Must be called when either plane or the viewport changes; otherwise painting and hit tests
     * keep using the old lines and center.
     */
    public void clearLinesCache(){
    	linesCache = null;
    	centerCache = null;
    }
    
    /**
     * Finds the center's fraction along the extension line in screen space and places two points a
     * quarter of the larger viewport side before and after it. With a 1000-pixel line, the center
     * 400 pixels from its start and an 800x600 viewport, rate is 0.4 and the offset is 0.2. This
     * places the points at 0.6 and 0.2, each 200 pixels from the center.
     */
    public final void drawDirection(final ImageModel model, final Graphics2D g,
  		  final Line2D.Double[] lines, final Point2D.Double center, final Rectangle visibleRect) {

	    final ImageAttributes attributes = model.getAttributes();
	    Line2D.Double l = lines[1];
	    
	    if(l == null || center == null) return;
	    
	    final Point2D.Double pt1 = new Point2D.Double();
	    attributes.imageToScreen(l.x1, l.y1, pt1);
	
	    final double ax = pt1.x;
	    final double ay = pt1.y;
	
	    final Point2D.Double pt2 = new Point2D.Double();
	    attributes.imageToScreen(l.x2, l.y2, pt2);
	    final double bx = pt2.x;
	    final double by = pt2.y;

	    double abx = bx - ax;
	    double aby = by - ay;
	
	    double distance = Math.sqrt(abx * abx + aby * aby);
	    Point2D.Double cp = new Point2D.Double();
		attributes.imageToScreen(center.x, center.y, cp);
	    
	    double cax = ax - cp.getX();
	    double cay = ay - cp.getY();
	    
	    double distance_c_to_a = Math.sqrt(cax * cax  + cay * cay);
	    double rate = distance_c_to_a/distance;
	    double offsetRate = Math.max(visibleRect.width, visibleRect.height) / 4;
	    double ollRate = offsetRate / distance;
	    double lineRate = rate + ollRate;
	    double x1 = (1 - lineRate) * ax + lineRate * bx;
	    double y1 = (1 - lineRate) * ay + lineRate * by;
	
	    lineRate = rate - ollRate;

	    double x2 = (1 - lineRate) * ax + lineRate * bx;
	    double y2 = (1 - lineRate) * ay + lineRate * by;
	
	    drawDirectionLine(model, g, x1, y1, x2, y2, visibleRect, center);
	}

    /**
     * Offsets the 3D point under (ax, ay) 10 units along the mapped plane's normal and projects it
     * back onto this slice. This finds which screen direction the normal points to. It then draws
     * 10-pixel ticks that way from both ends, each over a black shadow shifted by one pixel. Any
     * exception simply leaves the ticks undrawn.
     */
    protected void drawDirectionLine(final ImageModel model, final Graphics2D g,
		    double ax, double ay, double bx, double by, final Rectangle visibleRect, final Point2D.Double center) {
		
	    final ImageAttributes attributes = model.getAttributes();
	    
	    try {
		    final DicomImageModel dicomModel = (DicomImageModel) model;
			final GeometryOfSlice sliceGeometry = dicomModel.getGeometry(false);

			final MprImageSeries mpr = (MprImageSeries) mappedView.getSeries();
		    final GeometryOfSlice mprGeometry = 
		    	mpr.getGeometryAt(mpr.getCurrentImageIndex(), false);

		    final Point2D.Double screenPoint = new Point2D.Double();
			attributes.screenToImage(ax, ay, screenPoint);
		
		    Point3d sp = sliceGeometry.getSlicePoint(screenPoint.x, screenPoint.y);
		    double offset = 10.0;
		    Vector3d normal = new Vector3d(mprGeometry.getNormal());
		    normal.scale(offset);
		    sp.add(normal);
		    sp = sliceGeometry.getSlicePlane().projection(sp);
		    
		    final Point2D.Double pt1 = sliceGeometry.getImagePoint(sp);
		    final Point2D.Double pt2 = new Point2D.Double();
	    	attributes.imageToScreen(pt1.x, pt1.y, pt2);
		
		    double dx = pt2.x - ax;
		    double dy = pt2.y - ay;
		
		    double sqrt = Math.sqrt(dx * dx + dy * dy);
		    double scale = offset / sqrt;
		    double fx = ax + scale * dx;
		    double fy = ay + scale * dy;
		
		    g.setColor(Color.black);
		    g.draw(new Line2D.Double(ax + 1, ay + 1, fx + 1, fy + 1));
		    g.setColor(color);
		    g.draw(new Line2D.Double(ax, ay, fx, fy));
		
		    double fbx = bx + (fx - ax);
		    double fby = by + (fy - ay);
		
		    g.setColor(Color.black);
		    g.draw(new Line2D.Double(bx + 1, by + 1, fbx + 1, fby + 1));
		    g.setColor(color);
		    g.draw(new Line2D.Double(bx, by, fbx, fby));
	    }catch (Exception e) {
	    }
	}

    /**
     * Draws lines[offset] with a black one-pixel shadow under the annotation color. Offset 0 uses
     * the thick stroke and slab lines the thin one. The dashed extension is drawn only outside the
     * segment: from the extension end nearer p1 to p1, and from p2 to the other end.
     */
    protected void drawSlicerLine(final ImageAttributes attributes, final Graphics2D g,
    		  final Line2D.Double[] lines, int offset) {
	    
    	final Point2D.Double pt1 = new Point2D.Double();
	    attributes.imageToScreen(lines[offset].x1, lines[offset].y1, pt1);
	
	    final double p1x = pt1.x;
	    final double p1y = pt1.y;
	
	    final Point2D.Double pt2 = new Point2D.Double();
	    attributes.imageToScreen(lines[offset].x2, lines[offset].y2, pt2);
	    
	    final double p2x = pt2.x;
	    final double p2y = pt2.y;

	    g.setStroke(offset == 0 ? lineStroke : rangeStroke);
	    g.setColor(Color.black);
	    g.draw(new Line2D.Double(p1x + 1, p1y + 1, p2x + 1, p2y + 1));
	    g.setColor(color);
	    g.draw(new Line2D.Double(p1x, p1y, p2x, p2y));

	    if (lines[offset + 1] != null) { //draw extend line
		final Point2D.Double pt3 = new Point2D.Double();
	    	attributes.imageToScreen(lines[offset + 1].x1, lines[offset + 1].y1, pt3);

		final double p3x = pt3.x;
		final double p3y = pt3.y;
		
		final Point2D.Double pt4 = new Point2D.Double();
	    	attributes.imageToScreen(lines[offset + 1].x2, lines[offset + 1].y2, pt4);
		final double p4x = pt4.x;
		final double p4y = pt4.y;
		
	    	g.setStroke(offset == 0 ? lineExtendStroke : rangeExtendStroke);
		
		if (MathTools.distance(p3x, p3y, p1x, p1y) < MathTools.distance(p3x,
			p3y, p2x, p2y)) {

			
		    g.setColor(Color.black);
		    g.draw(new Line2D.Double(p3x + 1, p3y + 1, p1x + 1, p1y + 1));
		    g.draw(new Line2D.Double(p2x + 1, p2y + 1, p4x + 1, p4y + 1));
			g.setColor(color);
		    g.draw(new Line2D.Double(p3x, p3y, p1x, p1y));
		    g.draw(new Line2D.Double(p2x, p2y, p4x, p4y));
		} else {
		    g.setColor(Color.black);
		    g.draw(new Line2D.Double(p4x + 1, p4y + 1, p1x + 1, p1y + 1));
		    g.draw(new Line2D.Double(p2x + 1, p2y + 1, p3x + 1, p3y + 1));
			g.setColor(color);
		    g.draw(new Line2D.Double(p4x, p4y, p1x, p1y));
		    g.draw(new Line2D.Double(p2x, p2y, p3x, p3y));
		}

	    }
	}

    protected void drawOutputSlices(final ImageModel model, final Graphics2D g,
  		  final Rectangle visibleRect) {

	    // Draws the output stack independently of the slice cache, computing each plane's cut
	    // every time it paints.
	    final MprImageSeries mpr = (MprImageSeries) mappedView.getSeries();
	
		if(mpr.isOutputVisible() == false)
			return;
	
		// Planes are spaced by slice thickness plus gap; calculateStackPlane places plane i of
		// sliceCount from the output base plane.
		final float sliceThickness = mpr.getOutputSliceThickness() + mpr.getOutputSliceGap();
		
	    g.setStroke(outputLineStroke);
	    g.setColor(Color.magenta);

	    // The previous composite is saved and restored after the try block, so the 0.7-alpha
	    // drawing ends even when an exception is logged.
	    final Composite saveComposite = g.getComposite();
	    final java.awt.Composite composite = java.awt.AlphaComposite.getInstance(
		    java.awt.AlphaComposite.SRC_OVER, 0.7f);
	    g.setComposite(composite);

	    try {
		    final DicomImageModel dicomModel = (DicomImageModel) model;
			final GeometryOfSlice sliceGeometry = dicomModel.getGeometry(false);
			final Rectangle3d baseSlice = mpr.getOutputBasePlane();
			final int sliceCount = mpr.getOutputSliceNumber();
			
			for(int i = 0; i < sliceCount; i++){
				Rectangle3d reslice = mpr.calculateStackPlane(baseSlice, sliceCount, sliceThickness, i);

				LineSegment3d line = reslice.intersection(sliceGeometry
						.getSlicePlane());

				// Stack planes that do not meet this slice are skipped and the rest still drawn.
				if (line == null) {
					continue;
				}
	
			    final Point2D pt1 = sliceGeometry.getImagePoint(line.point);
			    final Point2D pt2 = sliceGeometry.getImagePoint(line.point2);
	
				final ImageAttributes attributes = model.getAttributes();
			    final Point2D.Double pn1 = new Point2D.Double();
				attributes.imageToScreen(pt1.getX(), pt1.getY(), pn1);
				
				final double p1x = pn1.x;
				final double p1y = pn1.y;
				
			    final Point2D.Double pn2 = new Point2D.Double();
				attributes.imageToScreen(pt2.getX(), pt2.getY(), pn2);
				
				final double p2x = pn2.x;
				final double p2y = pn2.y;
		
				g.draw(new Line2D.Double(p1x, p1y, p2x, p2y));				
			}

	    } catch (Exception e) {
	    	 mappedView.getViewer().getClientContext().logException(e);
	    }

	    g.setComposite(saveComposite);
	}

    protected void drawSlicer(final ImageModel model, final Graphics2D g,
  		  final Rectangle visibleRect) {

        // Draws the central line, then the slab lines present, then the direction ticks and an
        // 8-pixel white dot with a black shadow at the center. Nothing is drawn when the mapped
        // plane does not cut this slice.
        final Line2D.Double[] lines = getLines(model,visibleRect);
	
        if(lines[0] == null)
        	return;

        final ImageAttributes attributes = model.getAttributes();

        drawSlicerLine(attributes, g, lines, 0); //center line
		
		if(lines[2] != null)
			drawSlicerLine(attributes, g, lines, 2); //top line
        
        if(lines[4] != null)
        	drawSlicerLine(attributes, g, lines, 4); //bottom line

        // This stroke stays set for the direction ticks drawn next.
        g.setStroke(directionStroke);
        Point2D.Double center = getCenter(model, lines, visibleRect);
	    if (center != null) {
	    	drawDirection(model, g, lines, center, visibleRect);

	    	Point2D.Double cp = new Point2D.Double();
	    	attributes.imageToScreen(center.x, center.y, cp);
	    	
	    	double centerX = cp.x;
	    	double centerY = cp.y;
	    	int h = 8;
	
	    	g.setColor(Color.black);
	
	    	g.fill(new Ellipse2D.Double(centerX - h / 2 + 1,
	    			centerY - h / 2 + 1, h, h));
	    	g.setColor(Color.white);
	
	    	g.fill(new Ellipse2D.Double(centerX - h / 2, centerY - h / 2, h, h));
	    }
    }

    
    @Override
    public synchronized void paintAnnotation(final JImagingViewer viewer, final ImageModel model, final Graphics2D g,
			final Rectangle visibleRect, boolean printing, final ImageAnnotationColors _colors) {

    	// Nothing is drawn when printing. Output slices come before the slicer so the slicer lines
    	// lie on top, and the caller's stroke and color are restored afterwards.
    	if (printing == true)
    		return;

    	final Stroke s = g.getStroke();
    	final Color c = g.getColor();

    	g.setColor(this.color);
    	
    	drawOutputSlices(model, g, visibleRect);
    	drawSlicer(model, g, visibleRect);

    	g.setColor(c);
    	g.setStroke(s);
    }
    
    @Override
    public void mousePressed(final JImageView view, final ImageModel model, final Graphics2D g,
		final int x, final int y, final int modifiers, final int detail,
		final boolean popup) {

		// The press point is kept in image coordinates as the reference for the first drag step.
		// The mode is only replaced when the press hits the line, so a press elsewhere keeps the
		// previous mode.
		final ImageAttributes attributes = model.getAttributes();
	    final Point2D.Double pt = new Point2D.Double();
	    attributes.screenToImage(x, y, pt);
	    
	    lastX = pt.x;
	    lastY = pt.y;
		    	
    	int new_mode = getMode(view, model, x, y, modifiers);
    	if (new_mode >= 0) {
			mode = new_mode;
		}

	}

    @Override
    public void mouseReleased(final JImageView view, final ImageModel model, final Graphics2D g,
  		  final int x, final int y, final int buttons) {
	    // Mode 0 matches no drag branch, so further drags do nothing until a press on the line
	    // picks a new mode. Both mapped views are then re-rendered at normal quality.
	    mode = 0;
	    
	    final ImageAnnotationList list = view.getSeries().getAnnotationList();
	    list.setEditedAnnotation(null);
	    
	    mappedView.renderNormal(true);
	    if (pairAnnotation != null) {
	        pairAnnotation.mappedView.renderNormal(true);
	    }
    }
    
    /**
     * Moves the crossing to the clicked point by shifting this plane and the pair's by the same
     * image offset. Both move only if both accept the shift, so they stay in step. Afterwards the
     * annotation is marked as edited and the click becomes the new drag reference.
     */
    public void goTo(final JImageView view, final int x, final int y) {

		final ImageModel model = view.getCurrentImage();
	    
    	final ImageAttributes attributes = model.getAttributes();
	    final Point2D.Double pt = new Point2D.Double();

    	attributes.screenToImage(x, y, pt);

    	final ImageAnnotationList list = view.getSeries().getAnnotationList();
	    
        final Rectangle visibleRect = view.getViewport();
        
        Line2D.Double[] lines = getLines(model, visibleRect);
		
    	Point2D.Double center = getCenter(model, lines, visibleRect);
    	if(center != null){
    	double dx = pt.x - center.x;
    	double dy = pt.y - center.y;
    	if(isValidTranslation(model, visibleRect, dx, dy) == true && pairAnnotation.isValidTranslation(model, visibleRect, dx, dy) == true){
        	translate(model, visibleRect, dx, dy);
        	pairAnnotation.translate(model, visibleRect, dx, dy);
    	}
    	}
	    
	    list.setEditedAnnotation(this);
		    	
	    lastX = pt.x;
	    lastY = pt.y;
    }
    
    @Override
    public void mouseDragged(final JImageView view, final ImageModel model, final Graphics2D g,
    		final int x, final int y, final int modifiers) {

		final ImageAttributes attributes = model.getAttributes();
	    final Point2D.Double pt = new Point2D.Double();
    	attributes.screenToImage(x, y, pt);

	    final ImageAnnotationList list = view.getSeries().getAnnotationList();
	    
        final Rectangle visibleRect = view.getViewport();

		// rotate reads lastX and lastY before they are updated below, so each event turns by the
		// angle swept since the previous one.
		if(mode == 6){
			rotate(model, visibleRect, pt.x, pt.y);
		}else if(mode == 4||
		   mode == 5){

			double dx = pt.x - lastX;
			double dy = pt.y - lastY;
			
			if(isValidTranslation(model, visibleRect, dx, dy) == true){
				// A center-handle drag moves both planes, and only when the pair accepts too, so
				// the crossing follows the pointer. A plain move drag (mode 4) shifts only this
				// plane.
				if(mode == 5){
					if(pairAnnotation.isValidTranslation(model, visibleRect, dx, dy) == true){
						translate(model, visibleRect, dx, dy);
						pairAnnotation.translate(model, visibleRect, dx, dy);
					}
				}else{
					translate(model, visibleRect, dx, dy);
				}
			}
		}
	    
	    list.setEditedAnnotation(this);
		    	
	    // Updated on every event, so dx and dy are step-by-step deltas rather than totals since
	    // the press.
	    lastX = pt.x;
	    lastY = pt.y;
	 
	}
    
    @Override
    public boolean pickableAt(final JImageView view, final ImageModel model, final int x, final int y) {
		// Uses the same line hit test as the cursor and press handling; without a viewport nothing
		// can be picked.
		final Rectangle visibleRect = view.getViewport();
	 
		if (visibleRect == null)
		    return false;
	 
		Line2D.Double[] lines = getLines(model, visibleRect);
		
		return pointOnLine(view, model, lines, x, y);
	}

	@Override
	public Rectangle2D.Double getBounds() {
	
		// The annotation reports an empty box at the origin and position (0,0). Framework
		// positioning, translation and scaling do not move it; movement goes through the mouse
		// handlers and the protected translate.
		return new Rectangle2D.Double(0, 0, 0, 0);
	}

    @Override
    public boolean isValid() {
	return true;
    }

    @Override
	public double getPositionX() {
		return 0;
	}

	@Override
	public double getPositionY() {
		return 0;
	}

	@Override
	public void setPosition(JImageView view, ImageModel model, double x, double y) {

	}

	@Override
	public void translate(JImageView view, ImageModel model, double dx, double dy) {
	
	}

	@Override
	public void scale(JImageView view,final ImageModel model, double a, double b) {
	
	}
	
    @Override
    public void dispose() {
    	// The view and pair references are dropped, so the annotation must not be painted or given
    	// mouse events after dispose.
    	super.dispose();
    	
    	panelContext = null;
    	mappedView = null;
    	pairAnnotation = null;
    }
}
