/*
 * Implements a note annotation made of a tip point, held in image coordinates in cx and cy, joined
 * to a text label whose center comes from the base class. A mouse press chooses an edit mode from
 * where the pointer lands. Drags then move the tip, the label or both according to that mode, and
 * the release returns to IDLE and clears the list's edited annotation. Hit testing and cursor
 * choice use one 4-pixel screen tolerance, converted to image units. The class is also its own
 * ImageArea, whose measurement methods return zero, false or null.
 */
package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.tools.MathTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ArrowAnnotation extends AbstractImageAreaAnnotation implements ImageArea {
    private static final long serialVersionUID = 862694794233556883L;
    
    public static final String NAME = "Imaging.Tools.Arrow";
    
    /**
     * Image-space coordinates of the arrow tip; the other end of the arrow is the label center, so
     * moving the tip alone changes the arrow's length and direction.
     */
    double cx;
    double cy;
    
    /**
     * One 2-pixel stroke shared by every instance; being static, it is not part of any instance's
     * serialized state.
     */
    static final Stroke lineStroke = new BasicStroke(2);
    
    /**
     * New arrows start with the arrow shown, measurements hidden and a default label text.
     */
    public ArrowAnnotation() {
        setShowArrow(true);
        setHideMeasurements(true);
        setUserLabel("Note");
    }
    
    @Override
    public ImageArea getImageArea() {
        return this;    
    }
    
    /**
     * Both the screen point and the screen distance d are converted to image units before the
     * distance test, so the comparison happens in one unit system.
     */
    public boolean picksCenter(ImageModel model, int viewX, int viewY, int d) {
        ImageAttributes attributes = model.getAttributes();
        Point2D.Double imageLocation = new Point2D.Double();
        attributes.screenToImage(viewX, viewY, imageLocation);
        double distance = attributes.screenToImageD(d);
        return MathTools.distance(cx, cy, imageLocation.x,
                imageLocation.y) <= distance;
    }
    
    /**
     * True when the point lies within 4 screen pixels, converted to image units, of the segment
     * from the tip to the label center.
     */
    protected boolean pointOnArrow(ImageModel model, int viewX, int viewY) {
        ImageAttributes ai = model.getAttributes();
        java.awt.geom.Point2D.Double p = new java.awt.geom.Point2D.Double();
        ai.screenToImage(viewX, viewY, p);
        double delta = ai.screenToImageD(4);
        return MathTools.pointNearLineSegment(cx, cy, labelCenterX, labelCenterY,
                p.x, p.y, delta);
    }
    
    @Override
    public String getCursorVariant(JImageView view, ImageModel model, int viewX, int viewY, int modifiers) {
        // The tip is checked first, so a pointer over both the tip and the shaft gets the handle
        // cursor; null means the point misses the tip, the shaft and the label.
        if (picksCenter(model, viewX, viewY, 4)) {
            return "ImageMoveHandleCursor";
        } else if (pointOnArrow(model, viewX, viewY)) {
            return "ImageMoveObjectCursor";
        } else if (labelRect != null && labelRect.contains(viewX, viewY)) {
            return "ImageMoveObjectCursor";
        } else {
            return null;    
        }
    }
    
    /**
     * Valid only when the tip and label center are more than 1e-6 image units apart; a click
     * without a drag leaves both at the press point and fails this test.
     */
    public boolean isValid() {
        double dx = cx - labelCenterX;
        double dy = cy - labelCenterY;
        return Math.sqrt(dx * dx + dy * dy) > 1.0e-006D;
    }
    
    public void mousePressed(JImageView view,
            ImageModel model,
            Graphics2D g2d,
            int viewX,
            int viewY,
            int buttons,
            int clickCount,
            boolean extendSelection) {
        
        // Selection is handled first. Then, in IDLE mode only, a press that the label-editing code
        // accepts ends the method without changing the mode or lastX and lastY.
        handleSelection(view, model, g2d, viewX, viewY, buttons, clickCount);
        
        if (mode == IDLE) {
            if (handleLabelEditing(view, model, g2d, viewX, viewY, buttons,
                    clickCount)) return;
            
        }
        ImageAttributes ia = model.getAttributes();
        java.awt.geom.Point2D.Double p = new java.awt.geom.Point2D.Double();
        ia.screenToImageInRange(viewX, viewY, p);
        double x = p.x;
        double y = p.y;
        
        // lastX and lastY hold the previous pointer position in image units; mouseDragged measures
        // each step from here.
        lastX = x;
        lastY = y;
        // A new arrow starts with the tip and label both at the press point; CREATE drags then
        // pull the label away while the tip stays put.
        if (isNew()) {
            mode = CREATE;
            cx = x;
            cy = y;
            labelCenterX = x;
            labelCenterY = y;
        } else if (labelRect.contains(viewX, viewY)) {
            mode = MOVE_CENTER;
        } else if (picksCenter(model, viewX, viewY, 4)) {
            mode = RESIZE_1;
        } else if (labelRect.contains(viewX, viewY)) {
            mode = MOVE_CENTER;
        } else {
            mode = MOVE;
        }
    }
    
    public void mouseReleased(JImageView view,
            ImageModel model,
            Graphics2D g2d,
            int x,
            int y,
            int modifiers) {
        
        mode = IDLE;
        // The mode and the edited-annotation marker are reset before the base class handles the
        // release.
        ImageAnnotationList ial = model.getAttributes().getAnnotationList();
        ial.setEditedAnnotation(null);
        super.mouseReleased(view, model, g2d, x, y, modifiers);
    }
    
    public void mouseDragged(JImageView view,
            ImageModel model,
            Graphics2D g2d,
            int viewX,
            int viewY,
            int modifiers) {
        
        ImageAttributes ia = model.getAttributes();
        java.awt.geom.Point2D.Double screenPoint = new java.awt.geom.Point2D.Double();
        ia.screenToImageInRange(viewX, viewY, screenPoint);
        double dx, dy;
        java.awt.geom.Point2D.Double p = new java.awt.geom.Point2D.Double();
        ia.screenToImageInRange(viewX, viewY, p);
        double x = p.x;
        double y = p.y;
        
        ImageAnnotationList ial = model.getAttributes().getAnnotationList();
        // Each branch works from the previous pointer position. Example: in CREATE with lastX,
        // lastY at (10,10), a drag to (30,25) adds (20,15) to the label center, giving (30,25),
        // while the tip stays at (10,10).
        if (mode == RESIZE_1) {
            cx = x;
            cy = y;
        } else if (mode == MOVE) {
            dx = x - lastX;
            dy = y - lastY;
            translate(view, model, dx, dy);
        } else if (mode == CREATE || mode == MOVE_CENTER) {
            dx = screenPoint.x - lastX;
            dy = screenPoint.y - lastY;
            labelCenterX += dx;
            labelCenterY += dy;
        }
        
        // Marks this annotation as the one being edited; mouseReleased clears the marker again.
        ial.setEditedAnnotation(this);
        
        // Storing the new position makes the next drag step incremental instead of measuring from
        // the press point.
        lastX = x;
        lastY = y;
        model.refresh(0);
    }
    
    protected boolean onlyTextIsEditable() {
        return true;
    }
    
    protected boolean canDrawLabel() {
        // The label is drawn in every mode except ROTATE and any value outside the listed
        // constants.
        return mode == CREATE || mode == IDLE || mode == MOVE
                || mode == MOVE_CENTER || mode == RESIZE_1 || mode == RESIZE_2;
    }
    
    public synchronized void paintAnnotation(JImagingViewer viewer,
            ImageModel model,
            Graphics2D g2d,
            Rectangle clip,
            boolean hideHandles,
            ImageAnnotationColors colors) {
        
        Color color = colors.getMeasurementColor(isSelected(viewer));
        ImageAttributes ia = model.getAttributes();
        
        // Stroke and color are saved here and restored after drawing, so later painting on the
        // same Graphics2D keeps the caller's settings.
        Stroke oldStroke = g2d.getStroke();
        g2d.setStroke(lineStroke);
        
        Color oldColor = g2d.getColor();
        g2d.setColor(color);
        
        // Only the tip gets a handle; its image position is converted to screen space and
        // truncated to ints.
        if (!hideHandles) {
            java.awt.geom.Point2D.Double point = new java.awt.geom.Point2D.Double();
            ia.imageToScreen(cx, cy, point);
            drawHandle(model, g2d, (int) point.x, (int) point.y);
        }
        
        drawLabel(viewer, model, g2d, clip, color);
        
        g2d.setColor(oldColor);
        g2d.setStroke(oldStroke);
        
        // Selection painting runs after the original stroke and color are back in place.
        paintSelection(viewer, model, g2d, clip, hideHandles, colors);
    }
    
    public boolean pickableAt(JImageView view,
            ImageModel model,
            int x,
            int y) {
        
        // Same order of tests as getCursorVariant: tip, then shaft, then the label rectangle,
        // which is skipped while it is null.
        boolean b = picksCenter(model, x, y, 4);
        
        if (b == false) {
            b = pointOnArrow(model, x, y);
        }
        if (b == false && labelRect != null) {
            b = labelRect.contains(x, y);
        }
        return b;
    }
    
    protected void onClone(AbstractImageAnnotation ann) {
        super.onClone(ann);
        ArrowAnnotation a = (ArrowAnnotation) ann;
        // The clone's caches are reset after the base class has copied the annotation.
        a.resetCaches();
    }
    
    public double getPositionX() {
        return cx;
    }
    
    public double getPositionY() {
        return cy;
    }
    
    public void setPosition(JImageView view,
            ImageModel model,
            double x,
            double y) {
        
        // Moves the whole arrow so the tip lands on (x, y). Example: tip (10,10), label center
        // (50,40), target (20,20) give a shift of (10,10) and a label center of (60,50).
        double dx = x - getPositionX();
        double dy = y - getPositionY();
        translate(view, model, dx, dy);
    }
    
    public java.awt.geom.Rectangle2D.Double getBounds() {
        // Image-space box spanning the tip and the label center. Example: tip (40,10) and label
        // center (20,30) give x 20, y 10, width 20 and height 20.
        double leftPosition = cx;
        double topPosition = cy;
        double rightPosition = labelCenterX;
        double bottomPosition = labelCenterY;
        double x;
        double y;
        double w;
        double h;
        x = Math.min(leftPosition, rightPosition);
        y = Math.min(topPosition, bottomPosition);
        w = Math.max(leftPosition, rightPosition) - x;
        h = Math.max(topPosition, bottomPosition) - y;
        return new java.awt.geom.Rectangle2D.Double(x, y, w, h);
    }
    
    public void translate(JImageView view, ImageModel model, double dx, double dy) {
        // Tip and label center shift by the same amount, keeping the arrow's shape.
        cx += dx;
        cy += dy;
        labelCenterX += dx;
        labelCenterY += dy;
    }
    
    /**
     * Scaling leaves the arrow unchanged.
     */
    public void scale(JImageView view, ImageModel model, double dx, double dy) {
    }
    
    public double[][] getValueMatrix() {
        return null;
    }
    
    public void cleanUp(ImageModel model) {
        // Runs the base cleanup, then drops the cached label geometry and the number format;
        // dispose below drops the same fields without the base call.
        super.cleanUp(model);
        labelAnchorPoint = null;
        screenBounds = null;
        labelLinePoint = null;
        labelRect = null;
        format = null;
    }
    
    public void dispose() {
        labelAnchorPoint = null;
        screenBounds = null;
        labelLinePoint = null;
        labelRect = null;
        format = null;
    }
    
    /**
     * The ImageArea methods from here down report no containment, no area and zero statistics.
     */
    public boolean contains(ImageModel model, ImageArea source) {
        return false;
    }
    
    public boolean containsPartially(ImageModel model, ImageArea source) {
        return false;
    }
    
    public boolean containsScreenPoint(int x, int y) {
        return false;
    }
    
    public double getArea() {
        return 0.0D;
    }
    
    public double getAverageValue() {
        return 0.0D;
    }
    
    public ImageArea getContainer(ImageModel model) {
        return null;
    }
    
    public double getMaxValue() {
        return 0.0D;
    }
    
    public double getMinValue() {
        return 0.0D;
    }
    
    public ImageArea getPartialContainer(ImageModel model) {
        return null;
    }
    
    public long getPixelArea() {
        return 0L;
    }
    
    public void getScreenBounds(ImageModel model, Rectangle rect) {
        // Screen bounds are a 1x1 rectangle at the tip's screen position.
        Point p = new Point();
        getScreenCenter(model, p);
        rect.setBounds(p.x, p.y, 1, 1);
    }
    
    public void getScreenLabelAnchor(ImageModel model, Rectangle view,
            Point point) {
        // The label anchor is the tip's screen point; the view rectangle is not used.
        getScreenCenter(model, point);
    }
    
    public void getScreenCenter(ImageModel model, Point point) {
        ImageAttributes attributes = model.getAttributes();
        Point2D.Double p = new Point2D.Double();
        attributes.imageToScreen(cx, cy, p);
        
        // Casting truncates, so a screen coordinate of 12.9 becomes 12.
        point.x = (int) p.x;
        point.y = (int) p.y;
    }
    
    public double getStandardDeviation() {
        return 0.0D;
    }
    
    public double getVariance() {
        return 0.0D;
    }
    
    public double getVolume() {
        return 0.0D;
    }
    
    public boolean isContained(ImageModel model) {
        return false;
    }
    
    public boolean isContainedPartially(ImageModel model) {
        return false;
    }
    
    public void recalculate(ImageModel model) {
    }
    
    public boolean screenLineIntersection(ImageModel model,
            int x1,
            int y1,
            int x2,
            int y2,
            Point result) {
        
        // Ignores the given line and reports the tip's screen point as the intersection, returning
        // true.
        getScreenCenter(model, result);
        return true;
    }
    
}
