/*
 * Implements an oval measurement annotation whose shape lives in an OvalImageArea held in oval,
 * with mouse handlers that create, reshape or move it. mousePressed must run before mouseDragged:
 * it records the press position in lastX/lastY, chooses mode and sets selectedPoint, and each drag
 * then acts on those. mouseReleased puts mode back to 0, sets selectedPoint to -1 and clears the
 * list's edited annotation. Painting calls getScreenEllipse, which refreshes the cached screen
 * ellipse that the cursor and hit tests read later.
 */
package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class OvalAreaAnnotation extends AbstractImageAreaAnnotation {

	private static final long serialVersionUID = -1278945165057791122L;

	public static final String NAME = "Imaging.Tools.OvalArea";

	/**
	 * One 2-pixel stroke shared by all instances; paintAnnotation sets it before drawing and
	 * afterwards restores the caller's stroke.
	 */
	static final Stroke lineStroke = new BasicStroke(2f);

	OvalImageArea oval;
	/**
	 * Index of the corner being dragged, 0 or 1, or -1 when a drag should move the whole oval or
	 * the label instead.
	 */
	int selectedPoint;

	public OvalAreaAnnotation() {
		super();
		oval = new OvalImageArea();
		selectedPoint = -1;
	}

	protected void resetCaches() {
		super.resetCaches();
		oval.resetCaches();
	}

	public ImageArea getImageArea() {
		return oval;
	}

	public void refresh(ImageModel model) {
		if (oval != null) {
			oval.recalculate(model);
		}
	}

	/**
	 * A press within 4 screen pixels of a corner gets the handle cursor; a point inside the
	 * ellipse or on the label gets the move cursor. containsScreenPoint tests the ellipse cached
	 * by the last getScreenEllipse call, not the current corners.
	 */
	public String getCursorVariant(JImageView view, ImageModel model, int x, int y, int buttonMask) {
		final int pixelTolerance = 4;
		if (oval.pickVertex(model, x, y, pixelTolerance) >= 0) {
			return "ImageMoveHandleCursor";
		} else if (oval.containsScreenPoint(x, y) || labelRect != null && labelRect.contains(x, y)) {
			return "ImageMoveObjectCursor";
		}
		return null;
	}

	/**
	 * The corners must be more than 1e-6 image units apart and the area above 1.0. A click with no
	 * drag leaves both corners on the same point, so the annotation is invalid.
	 */
	public boolean isValid() {
		double dx = oval.ovalX[0] - oval.ovalX[1];
		double dy = oval.ovalY[0] - oval.ovalY[1];
		if (Math.sqrt(dx * dx + dy * dy) > 1.0e-6) {
			return oval.getArea() > 1.0;
		}
		return false;
	}

	public void mousePressed(JImageView view, ImageModel model, Graphics2D gc, int x, int y, int buttonMask,
			int clickCount, boolean animating) {
		handleSelection(view, model, gc, x, y, buttonMask, clickCount);
		if (mode == 0 && handleLabelEditing(view, model, gc, x, y, buttonMask, clickCount)) {
			return;
		}
		ImageAttributes imgAtts = model.getAttributes();
		final Point2D.Double pt = new Point2D.Double();
		imgAtts.screenToImageInRange(x, y, pt);
		final double imageX = pt.x;
		final double imageY = pt.y;
		lastX = imageX;
		lastY = imageY;
		selectedPoint = -1;
		// A fresh annotation starts with both corners on the press point and selectedPoint 0, so
		// the following drag pulls corner 0 while corner 1 stays anchored.
		if (isNew()) {
			mode = 1;
			oval.setPoints(model, imageX, imageY, imageX, imageY);
			selectedPoint = 0;
		} else if (labelRect.contains(x, y)) {
			mode = 5;
		} else {
			// When the press misses both corners pickVertex gives -1, and drags in mode 4 then
			// move the whole oval.
			selectedPoint = oval.pickVertex(model, x, y, 4);
			mode = 4;
		}
	}

	public void mouseReleased(JImageView view, ImageModel model, Graphics2D gc, int x, int y, int buttonMask) {
		selectedPoint = -1;
		mode = 0;
		model.getAttributes().getAnnotationList().setEditedAnnotation(null);
		super.mouseReleased(view, model, gc, x, y, buttonMask);
	}

	public void mouseDragged(JImageView view, ImageModel model, Graphics2D gc, int x, int y, int buttonMask) {
		ImageAttributes imgAtts = model.getAttributes();
		final Point2D.Double pt = new Point2D.Double();
		imgAtts.screenToImageInRange(x, y, pt);
		final double imageX = pt.x;
		final double imageY = pt.y;
		ImageAnnotationList list = model.getAttributes().getAnnotationList();
		// Corner drags win over the other cases: mode 1 while creating, and mode 0 or 4 once a
		// corner is picked.
		if ((mode == 1 || mode == 0 || mode == 4) && selectedPoint >= 0) {
			oval.movePoint(model, selectedPoint, imageX, imageY);
		} else if (mode == 4) {
			// Deltas run from the previous event, not from the press: with lastX 10 and a drag to
			// 13, dx is 3. oval.move leaves the oval unchanged if either corner would leave the
			// image, yet lastX/lastY are updated regardless.
			double dx = imageX - lastX;
			double dy = imageY - lastY;
			oval.move(model, dx, dy);
		} else if (mode == 5) {
			double dx = imageX - lastX;
			double dy = imageY - lastY;
			labelCenterX += dx;
			labelCenterY += dy;
		}
		list.setEditedAnnotation(this);
		lastX = imageX;
		lastY = imageY;
		model.refresh(0);
	}

	/**
	 * Converts the ellipse into integer rectangle coordinates. With a centre at 50.0 and width 21,
	 * x becomes 50 - 10 = 40.
	 */
	protected Ellipse2D drawOval(ImageModel model, Graphics2D gc, boolean animating, ImageAnnotationColors colors) {
		Ellipse2D e = oval.getScreenEllipse(model);
		int w = (int) e.getWidth();
		int x = (int) e.getCenterX() - w / 2;
		int h = (int) e.getHeight();
		int y = (int) e.getCenterY() - h / 2;
		// The 20% fill is skipped while animating, while creating in mode 1 and for shadow colors;
		// only the outline is drawn then.
		if (!animating && (mode == 0 || mode == 4 || mode == 5) && !colors.isShadowColors()) {
			// Make the inside of the oval translucent.
			Composite composite = gc.getComposite();
			gc.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
			gc.fillOval(x, y, w, h);
			// Restore the previous composite.
			gc.setComposite(composite);
		}
		gc.drawOval(x, y, w, h);
		if (!animating) {
			Point2D[] sv = oval.getScreenVertices(model);
			drawHandle(model, gc, (int) sv[0].getX(), (int) sv[0].getY());
			drawHandle(model, gc, (int) sv[1].getX(), (int) sv[1].getY());
		}
		return e;
	}

	/**
	 * The stroke and color are put back before paintSelection runs, so the selection painting and
	 * later painting start from the caller's graphics state.
	 */
	public synchronized void paintAnnotation(JImagingViewer viewer, ImageModel model, Graphics2D gc, Rectangle clip,
			boolean animating, ImageAnnotationColors colors) {
		boolean sel = isSelected(viewer);
		Color c = colors.getMeasurementColor(sel);
		Stroke os = gc.getStroke();
		gc.setStroke(lineStroke);
		Color oc = gc.getColor();
		gc.setColor(c);
		drawOval(model, gc, animating, colors);
		drawLabel(viewer, model, gc, clip, c);
		gc.setColor(oc);
		gc.setStroke(os);
		paintSelection(viewer, model, gc, clip, animating, colors);
	}

	public boolean pickableAt(JImageView view, ImageModel model, int x, int y) {
		final int pixelTolerance = 4;
		if (oval.pickableAt(model, x, y, pixelTolerance)) {
			return true;
		}
		if (labelRect != null) {
			return labelRect.contains(x, y);
		}
		return false;
	}

	protected void onClone(AbstractImageAnnotation clone) {
		super.onClone(clone);
		((OvalAreaAnnotation) clone).oval = oval != null ? oval.clone() : null;
		((OvalAreaAnnotation) clone).resetCaches();
	}

	public double getPositionX() {
		Point2D.Double center = new Point2D.Double();
		oval.getImageCenter(center);
		return center.getX();
	}

	public double getPositionY() {
		Point2D.Double center = new Point2D.Double();
		oval.getImageCenter(center);
		return center.getY();
	}

	/**
	 * The position is the oval's centre, so the oval is translated by the difference: centre (10,
	 * 20) and target (15, 20) give a move of (5, 0).
	 */
	public void setPosition(JImageView view, ImageModel model, double x, double y) {
		translate(view, model, x - getPositionX(), y - getPositionY());
	}

	public Rectangle2D.Double getBounds() {
		Rectangle2D.Double r = new Rectangle2D.Double();
		oval.getImageBounds(r);
		return r;
	}

	public void translate(JImageView view, ImageModel model, double dx, double dy) {
		oval.move(model, dx, dy);
	}

	/**
	 * Size changes only through corner drags; scaling requests have no effect.
	 */
	public void scale(JImageView view, ImageModel model, double sx, double sy) {
		//ignore!
	}

	/**
	 * Drops the label and screen-derived fields but keeps oval, unlike dispose, which also
	 * releases the area.
	 */
	public void cleanUp(ImageModel model) {
		super.cleanUp(model);
		labelAnchorPoint = null;
		screenBounds = null;
		labelLinePoint = null;
		labelRect = null;
		format = null;
	}

	public void dispose() {
		if (oval != null) {
			oval.dispose();
			oval = null;
		}
		labelAnchorPoint = null;
		screenBounds = null;
		labelLinePoint = null;
		labelRect = null;
		format = null;
	}
}
