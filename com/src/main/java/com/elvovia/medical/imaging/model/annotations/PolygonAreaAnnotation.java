package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.tools.UITools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.LinkedList;

public class PolygonAreaAnnotation extends AbstractImageAreaAnnotation {

    private static final long serialVersionUID = -1278945165057791122L;
    public static final String NAME = "Imaging.Tools.PolygonArea";

    static final Stroke lineStroke = new BasicStroke(2f);
    PolygonImageArea polygon = new PolygonImageArea();
    int selectedPoint = -1;
    /**

     @see com.elvovia.medical.imaging.model.annotations.AbstractImageAnnotation#resetCaches()
     */
    @Override
    protected void resetCaches() {
        super.resetCaches();
        // The polygon keeps its own caches, which must be cleared together with the annotation's.
        polygon.resetCaches();
    }

    /**
     Returns the polygon image area.

     @return The polygon image area.
     */
    @Override
    public ImageArea getImageArea() {
        return polygon;
    }

    /**

     @see ImageAnnotationInterface#refresh(com.elvovia.medical.imaging.model.ImageModel)
     */
    @Override
    public void refresh(final ImageModel model) {
        if (polygon != null) {
            polygon.recalculate(model);
        }
    }

    /**

     @see ImageAnnotationInterface#getCursorVariant(JImageView,ImageModel,int,int,int)
     */
    @Override
    public String getCursorVariant(final JImageView view,
                                   final ImageModel model, final int mouseX, final int mouseY, final int modifiers) {
        // The checks run in this order with a 4 pixel vertex tolerance, so a vertex takes priority
        // over the edges it touches. An edge takes priority over the interior.
        if (polygon.pickVertex(model, mouseX, mouseY, 4) >= 0) {
            return "ImageMoveHandleCursor";
        }

        if (polygon.segmentForScreenPoint(mouseX, mouseY) >= 0) {
            return "ImageAddPointCursor";
        }

        if (polygon.containsScreenPoint(mouseX, mouseY) || (labelRect != null && labelRect.contains(mouseX, mouseY))) {
            return "ImageMoveObjectCursor";
        }

        return null;
    }

    /**
     Tells whether the polygon encloses an area larger than one.

     @return true if the polygon area is larger than one.
     */
    @Override
    public boolean isValid() {
        // The annotation counts as valid only when the enclosed area is greater than one.
        return polygon.getArea() > 1;
    }

    /**
     Invoked by the JImageView when a mouse button has been pressed on a
     component.
     @param mouseX X location of mouse in screen coordinates.
     @param mouseY Y location of mouse in screen coordinates.
     @param clickCount Number of mouse clicks associated with event.
     @param skipAdd true to prevent the result of the press from adding new
     annotations.
     */
    @Override
    public void mousePressed(final JImageView view, final ImageModel model,
                             final Graphics2D g2, final int mouseX, final int mouseY, final int modifiers,
                             final int clickCount, final boolean skipAdd) {

        // Selection is handled before anything else. Label editing is tried only in mode 0, so a
        // click on the label while the polygon is being drawn still adds a point.
        handleSelection(view, model, g2, mouseX, mouseY, modifiers, clickCount);
        if (mode == 0) {
            if (handleLabelEditing(view, model, g2, mouseX, mouseY, modifiers, clickCount)) {
                return;
            }
        }

        final ImageAttributes attributes = model.getAttributes();
        final ImageAnnotationList annotationList = model.getAttributes()
                .getAnnotationList();

        final Point2D.Double imgPt = new Point2D.Double();
        attributes.screenToImageInRange(mouseX, mouseY, imgPt);
        final double imgX = imgPt.x;
        final double imgY = imgPt.y;

        if (mode == 0) {
            selectedPoint = polygon.pickVertex(model, mouseX, mouseY,
                    4);
            if (selectedPoint >= 0) {
                return;
            }
        } else {
            // Outside mode 0 no vertex is grabbed. A drag while the polygon is being created
            // therefore can't move an existing point.
            selectedPoint = -1;
        }

        // Otherwise add a new point or insert a point into a line,
        // or move the line.
        lastX = imgX;
        lastY = imgY;

        if (isNew()) {
            mode = 1;

            if (skipAdd) {
                annotationList.setEditedAnnotation(null);

                return;
            }

            // A double click ends creation without adding the clicked point and returns to mode 0.
            if (clickCount == 2) {
                annotationList.setEditedAnnotation(null);
                mode = 0;
            } else {
                polygon.addPoint(model, imgX, imgY);
                annotationList.setEditedAnnotation(this);
            }
            model.refresh(0);
        } else {
            // Precedence for an existing polygon: the label first, then an edge (which inserts a
            // vertex), then the interior (which moves the whole polygon).
            if (labelRect.contains(mouseX, mouseY)) {
                annotationList.setEditedAnnotation(this);
                mode = 5;
            } else {

                int seg;

                if ((seg = polygon.segmentForScreenPoint(mouseX, mouseY)) >= 0) {
                    annotationList.setEditedAnnotation(this);

                    final Point2D.Double loc = new Point2D.Double();
                    // This uses screenToImage rather than screenToImageInRange, unlike the other
                    // conversions in this class.
                    attributes.screenToImage(mouseX, mouseY, loc);
                    polygon.insertPointAt(model, seg, loc.x, loc.y);
                } else if (polygon.containsScreenPoint(mouseX, mouseY)) {
                    annotationList.setEditedAnnotation(this);
                    mode = 4;
                }
            }
        }
    }

    /**
     Invoked by the JImageView when a mouse button has been released on a
     component.
     @param mouseX X location of mouse in screen coordinates.
     @param mouseY Y location of mouse in screen coordinates.

     */
    @Override
    public void mouseReleased(final JImageView view, final ImageModel model, final Graphics2D g2,
                              final int mouseX, final int mouseY, final int modifiers) {
        selectedPoint = -1;

        final ImageAnnotationList annotationList = model.getAttributes()
                .getAnnotationList();

        // Only moves of the whole polygon or the label end on release. Mode 1 is kept, so creation
        // continues across separate clicks.
        if (mode == 4 || mode == 5) {
            mode = 0;
            annotationList.setEditedAnnotation(null);
        }

        super.mouseReleased(view, model, g2, mouseX, mouseY, modifiers);
    }

    /**
     Invoked by the JImageView when a mouse button has been dragged with
     a mouse button pressed on a component.

     */
    @Override
    public void mouseDragged(final JImageView view, final ImageModel model, final Graphics2D g2,
                             final int mouseX, final int mouseY, final int modifiers) {

        final ImageAttributes attributes = model.getAttributes();
        final Point2D.Double imgPt = new Point2D.Double();
        attributes.screenToImageInRange(mouseX, mouseY, imgPt);
        final double imgX = imgPt.x;
        final double imgY = imgPt.y;

        if ((mode == 0) && (selectedPoint >= 0)) {
            polygon.movePoint(model, selectedPoint, imgX, imgY);
        } else if (mode == 4) {
            // Modes 4 and 5 apply the same delta, one to the polygon and one to the label centre.
            final double dx = imgX - lastX;
            final double dy = imgY - lastY;
            polygon.move(model, dx, dy);
        } else if (mode == 5) {
            final double dx = imgX - lastX;
            final double dy = imgY - lastY;
            labelCenterX += dx;
            labelCenterY += dy;
        }
        // The origin is updated after every drag event, so each move applies only the step since
        // the previous event.
        lastX = imgX;
        lastY = imgY;
        model.refresh(0);
    }

    /**
     Draws the polygon outline and its handles.
     */
    protected void drawPolygon(final ImageModel model, final Graphics2D g2,
                               final boolean contained, final boolean hideHandles, final ImageAnnotationColors colors) {

        final CubicCurve2D.Double curve = null;
        if (polygon.getPointCount() > 0) {

            final Polygon shape = polygon.getScreenPolygon(model);

            final int n = shape.npoints;
            final int[] x = shape.xpoints;
            final int[] y = shape.ypoints;

            // While the polygon is being created, or when shadow colours are painted, it is drawn
            // as an open polyline with no fill. Otherwise it is closed and filled.
            if (hideHandles || ((mode != 0) && (mode != 4)
                                        && (mode != 5)) || colors.isShadowColors()) {
                g2.drawPolyline(x, y, n);
            } else {

                final Composite composite = g2.getComposite();
                g2.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, 0.2f));
                g2.fillPolygon(shape);
                // The composite is restored before the outline is drawn, so only the fill is 20%
                // transparent.
                g2.setComposite(composite);
                g2.drawPolygon(shape);
            }

            if (!hideHandles) {
                // Handles are drawn at the screen positions of every vertex.
                for (int i = 0; i < n; i++) {
                    drawHandle(model, g2, x[i], y[i]);
                }
            }
        }
    }

    /**
     Computes the cubic splines.
     @param pp The points to fit a line to.
     @return A collection containing all the splines as Shape objects.
     */
    public static Collection computeSplines(final Point2D[] pp) {
        // Each element is a CubicCurve2D.Double.
        final LinkedList splines = new LinkedList();

        // The loop makes pp.length - 3 curves, one for each run of four neighbouring points. Five
        // points give two curves, p1 to p2 and p2 to p3. With fewer than four points the list is
        // empty. The first and last points only shape the curves and are never spanned.
        for (int i = 1; i < pp.length - 2; ++i) {
            final CubicCurve2D.Double curve = new CubicCurve2D.Double();
            computeOneSpline(pp[i - 1], pp[i], pp[i + 1], pp[i + 2], curve);
            splines.add(curve);
        }
        return splines;
    }

    /**
     Computes a cubic spline through the four given points.  will put the result into curve.

     @param p0 The first control point.
     @param p1 The second control point.
     @param p2 The third control point.
     @param p3 The fourth control point.

     @param curve The result is put into curve.
     */
    public static void computeOneSpline(final Point2D p0, final Point2D p1,
                                        final Point2D p2, final Point2D p3, final CubicCurve2D curve) {
        // This converts a Catmull-Rom segment to Bezier form: each inner control point is p1 + (p2
        // - p0) / 6 and p2 - (p3 - p1) / 6. For example, p0=(0,0), p1=(6,0), p2=(12,6) and
        // p3=(18,6) give ctrl1=(8,1) and ctrl2=(10,5). The curve runs from p1 to p2 only.
        final double ctrlx1 = -p0.getX() / 6.0 + p1.getX()
                                      + p2.getX() / 6.0;
        final double ctrly1 = -p0.getY() / 6.0 + p1.getY()
                                      + p2.getY() / 6.0;
        final double ctrlx2 = p1.getX() / 6.0 + p2.getX()
                                      - p3.getX() / 6.0;
        final double ctrly2 = p1.getY() / 6.0 + p2.getY()
                                      - p3.getY() / 6.0;

        curve.setCurve(p1.getX(), p1.getY(), ctrlx1, ctrly1, ctrlx2, ctrly2,
                p2.getX(), p2.getY());
    }

    /**
     Paints an annotation on this component. This method supports
     double-buffering.

     @param model Contains the annotations.
     @param g2 The graphics context to draw on.
     @param clipRect The clipping rectangle to use.
     @param hideHandles true to hide the handles and the area fill.
     */
    @Override
    public synchronized void paintAnnotation(final JImagingViewer view,
                                             final ImageModel model, final Graphics2D g2, final Rectangle clipRect, final boolean hideHandles, final ImageAnnotationColors colors) {

        final Color color0 = colors.getMeasurementColor(isSelected(view));
        final Stroke oldStroke = g2.getStroke();
        g2.setStroke(lineStroke);

        // Draw the lines.
        final boolean contained = polygon.isContained(model);
        final Color oldColor = g2.getColor();
        // A contained polygon is drawn 25% darker than the measurement colour.
        g2.setColor(contained ? UITools.darker(color0, 0.25) : color0);

        drawPolygon(model, g2, contained, hideHandles, colors);

        // Show the area.
        drawLabel(view, model, g2, clipRect, color0);

        // Colour and stroke are restored before paintSelection, so the selection is painted with
        // the caller's settings rather than the 2px line stroke.
        g2.setColor(oldColor);
        g2.setStroke(oldStroke);
        paintSelection(view, model, g2, clipRect, hideHandles, colors);
    }

    /**
     Test whether the given mouse coordinates are pickable.
     @param mouseX The X location of the mouse in screen coordinates.
     @param mouseY The Y location of the mouse in screen coordinates.
     @return True if the annotation object is graphically picked at the coordinates.
     */
    @Override
    public boolean pickableAt(final JImageView view, final ImageModel model, final int mouseX,
                              final int mouseY) {

        // Test for a handle on a polygon point.
        if (polygon.pickableAt(model, mouseX, mouseY, 4)) {
            return true;
        }

        // Test for a point on a polygon edge.
        if (polygon.segmentForScreenPoint(mouseX, mouseY) >= 0) {
            return true;
        }

        // Test for label.
        return (labelRect != null) && labelRect.contains(mouseX, mouseY);
    }

    /**
     Clones the contents of this object into the given model. This method is
     called internally from clone(). The clone must already contain objects
     for all instance variables.
     @param other The object to copy this object to.
     */
    @Override
    protected void onClone(final AbstractImageAnnotation other) {
        super.onClone(other);

        ((PolygonAreaAnnotation) other).polygon = (polygon != null) ? polygon
                                                                              .clone() : null;
        ((PolygonAreaAnnotation) other).resetCaches();
    }

    /**
     Returns the horizontal position of the annotation in image space.
     @return The horizontal position of the annotation in image space.
     */
    @Override
    public double getPositionX() {
        // The position is the polygon's image-space centre, as computed by getImageCenter.
        final Point2D.Double center = new Point2D.Double();
        polygon.getImageCenter(center);
        return center.x;
    }

    /**
     Returns the vertical position of the annotation in image space.
     @return The vertical position of the annotation in image space.
     */
    @Override
    public double getPositionY() {
        final Point2D.Double center = new Point2D.Double();
        polygon.getImageCenter(center);
        return center.y;
    }

    /**
     Sets the position of this annotation to the given coordinates.
     @param x The new x position of the object.
     @param y The new y position of the object.
     */
    @Override
    public void setPosition(final JImageView view, final ImageModel model, final double x, final double y) {
        // The move is a translation by the offset from the current centre, so the shape keeps its
        // form.
        translate(view, model, x - getPositionX(), y - getPositionY());
    }

    /**
     Returns the boundary rectangle of this annotation object.
     @return The boundary rectangle of this annotation object.
     */
    @Override
    public Rectangle2D.Double getBounds() {
        final Rectangle2D.Double bounds = new Rectangle2D.Double();
        polygon.getImageBounds(bounds);
        return bounds;
    }

    /**
     Translate the annotation by a vector given in image space.
     @param dx The horizontal component of the vector to translate by.
     @param dy The vertical component of the vector to translate by.
     */
    @Override
    public void translate(final JImageView view, final ImageModel model, final double dx, final double dy) {
        polygon.move(model, dx, dy);
    }

    /**
     Scaling is not supported for polygon areas; this does nothing.
     @param scaleX The horizontal scaling factor.
     @param scaleY The vertical scaling factor.
     */
    @Override
    public void scale(final JImageView view, final ImageModel model, final double scaleX, final double scaleY) {
    }

    /**
     Called by ImageModel before it is disposed. This can be used
     to clean up and cross-references and unregister any listeners from the
     model.
     @param model The image model that clears the annotation.
     */
    @Override
    public void cleanUp(final ImageModel model) {
        super.cleanUp(model);
        labelAnchorPoint = null;
        screenBounds = null;
        labelLinePoint = null;
        labelRect = null;
        format = null;
    }

    /**
     Needs to be called when an annotation is no longer used by the model.
     */
    @Override
    public void dispose() {
        // Unlike cleanUp, this also releases the polygon and sets the field to null.
        if (polygon != null) {
            polygon.dispose();
            polygon = null;
        }

        labelAnchorPoint = null;
        screenBounds = null;
        labelLinePoint = null;
        labelRect = null;
        format = null;
    }
}
