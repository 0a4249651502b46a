/*
 * Implements a two-point distance ruler whose endpoints live in profile.line of a
 * ProfileImageArea, which also serves as the annotation's image area. A press picks a mode from
 * where it lands. Drags then move one endpoint, the whole line or only the label, and the release
 * returns to IDLE. The label shows the line's physical length, computed from the endpoints and the
 * model's pixel width and height. Custom deserialization rebuilds the profile from a stored
 * profile object, or else from four separate endpoint coordinates.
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
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class DistanceAnnotation extends AbstractImageAreaAnnotation {
    private static final long serialVersionUID = -7335729439518872916L;

    public static final String NAME = "Imaging.Tools.Distance";
    
    /**
     * Holds the ruler's endpoints; every geometry method reads or moves profile.line, and
     * readObject replaces this instance.
     */
    ProfileImageArea profile = new ProfileImageArea();

    /**
     * Shared 2-pixel stroke; being static, it is not part of the serialized state.
     */
    static final Stroke lineStroke = new BasicStroke(2);

    public String getCursorVariant(JImageView view, ImageModel model, int x,
            int y, int modifiers) {
        // Endpoints are tested before the line body and the label, so a pointer near an endpoint
        // gets the handle cursor.
        if (pointOnVertex(model, x, y))return "ImageMoveHandleCursor";
        else if (pointOnRuler(model, x, y))return "ImageMoveObjectCursor";
        else if (labelRect != null && labelRect.contains(x, y)) {
            return "ImageMoveObjectCursor";
        }
        return null;
    }

    protected ArrayList<String> getLabels(ImageModel model) {
        // dispose sets format to null, so it is recreated here when needed.
        if (format == null) {
            format = new DecimalFormat("###.##");
        }
        // Each axis is scaled by its own pixel size before the Pythagorean sum. Example: pixel
        // size 0.5 by 0.5 and a line from (0,0) to (30,40) give 15 and 20, a length of 25, shown
        // as 2.5 cm.
        double factor = model.getAttributes().getPixelWidth();
        double r = factor * (profile.line.x2 - profile.line.x1);
        factor = model.getAttributes().getPixelHeight();
        double r2 = factor * (profile.line.y2 - profile.line.y1);
        r = Math.sqrt(r2 * r2 + r * r);

        String txt;
        // Lengths under 0.5 are cut to an int and shown in mm, so 0.3 reads as 0 mm; all others
        // are divided by 10 and shown in cm with at most two decimals.
        if (r < 0.5)txt = String.valueOf((int) r) + " mm";
        else txt = format.format(r / 10) + " cm";

        ArrayList<String> list = new ArrayList<String>();
        list.add(txt);
        return list;
    }

    public boolean isValid() {
        // Validity depends only on the profile's getArea result exceeding 1.0.
        return profile.getArea() > 1.0D;
    }

    public void mousePressed(JImageView source, ImageModel model,
            Graphics2D g2d, int mx, int my, int buttons, int clickCount,
            boolean extendSelection) {
        handleSelection(source, model, g2d, mx, my, buttons, clickCount);
        ImageAttributes ai = model.getAttributes();
        java.awt.geom.Point2D.Double p = new java.awt.geom.Point2D.Double();
        ai.screenToImageInRange(mx, my, p);
        double x = p.x;
        double y = p.y;
        lastX = x;
        lastY = y;
        // A new ruler starts with both endpoints at the press point; CREATE drags then move point
        // index 1, so the other point stays at the press position.
        if (isNew()) {
            mode = CREATE;
            profile.setPoints(model, x, y, x, y);
        } else if (labelRect.contains(mx, my)) {
            mode = MOVE_CENTER;
        } else {
            double delta = ai.screenToImageD(4);
            if (MathTools.distance(profile.line.x1, profile.line.y1, x, y) <= delta) mode = RESIZE_1;
            else if (MathTools.distance(profile.line.x2, profile.line.y2, x, y) <= delta) mode = RESIZE_2;
            else if (labelRect.contains(mx, my)) mode = MOVE_CENTER;
            else mode = MOVE;
        }
    }

    public void mouseReleased(JImageView source, ImageModel model,
            Graphics2D g2d, int x, int y, int modifiers) {
        // The mode and the edited marker are reset before the base release handling.
        mode = IDLE;
        ImageAnnotationList list = model.getAttributes().getAnnotationList();
        list.setEditedAnnotation(null);
        super.mouseReleased(source, model, g2d, x, y, modifiers);
    }

    public void mouseDragged(JImageView source, ImageModel model,
            Graphics2D g2d, int mx, int my, int modifiers) {
        ImageAttributes ai = model.getAttributes();
        java.awt.geom.Point2D.Double screenPoint = new java.awt.geom.Point2D.Double();
        ai.screenToImageInRange(mx, my, screenPoint);
        Point2D.Double p = new Point2D.Double();
        ai.screenToImageInRange(mx, my, p);
        double x = p.x;
        double y = p.y;
        double dx, dy;
        ImageAnnotationList list = model.getAttributes().getAnnotationList();
        // CREATE shares RESIZE_2's branch and moves point index 1, while RESIZE_1 moves index 0.
        // MOVE shifts the profile by the step since the last event, and MOVE_CENTER shifts only
        // the label center.
        if (mode == CREATE || mode == RESIZE_2) {
            profile.movePoint(model, 1, x, y);
        } else if (mode == RESIZE_1) {
            profile.movePoint(model, 0, x, y);
        } else if (mode == MOVE) {
            dx = x - lastX;
            dy = y - lastY;
            translate(source, model, dx, dy);
        } else if (mode == MOVE_CENTER) {
            dx = screenPoint.x - lastX;
            dy = screenPoint.y - lastY;
            labelCenterX += dx;
            labelCenterY += dy;
        }
        // Marks this annotation as edited and stores the position so the next step is incremental;
        // mouseReleased clears the marker.
        list.setEditedAnnotation(this);
        lastX = x;
        lastY = y;
        model.refresh(0);
    }

    protected void drawRuler(ImageModel model, Graphics2D g, Rectangle clip) {
        Line2D sl = profile.getScreenLine(model);
        // Adding 0.5 before the cast rounds non-negative coordinates to the nearest pixel; a line
        // that rounds to a single point is not drawn, and neither are its handles.
        int x1 = (int) (sl.getX1() + 0.5D);
        int y1 = (int) (sl.getY1() + 0.5D);
        int x2 = (int) (sl.getX2() + 0.5D);
        int y2 = (int) (sl.getY2() + 0.5D);
        if (x1 == x2 && y1 == y2) return;
        g.drawLine(x1, y1, x2, y2);
        drawHandle(model, g, x1, y1);
        drawHandle(model, g, x2, y2);
    }

    public synchronized void paintAnnotation(JImagingViewer viewer,
            ImageModel model, Graphics2D g, Rectangle clip,
            boolean hideHandles, ImageAnnotationColors colors) {
        Color color = colors.getMeasurementColor(isSelected(viewer));

        // Stroke and color are restored before paintSelection, so selection painting uses the
        // caller's settings.
        Stroke oldStroke = g.getStroke();
        g.setStroke(lineStroke);
        Color oldColor = g.getColor();
        g.setColor(color);

        drawRuler(model, g, clip);

        drawLabel(viewer, model, g, clip, color);

        g.setColor(oldColor);
        g.setStroke(oldStroke);

        paintSelection(viewer, model, g, clip, hideHandles, colors);
    }

    public boolean pickableAt(JImageView source, ImageModel model, int x, int y) {
        // Same hit order as getCursorVariant; a null label rectangle is skipped.
        boolean b = pointOnVertex(model, x, y);
        if (!b) b = pointOnRuler(model, x, y);
        if (!b && labelRect != null) b = labelRect.contains(x, y);
        return b;
    }

    protected boolean pointOnVertex(ImageModel model, int x, int y) {
        ImageAttributes ai = model.getAttributes();
        java.awt.geom.Point2D.Double p = new java.awt.geom.Point2D.Double();
        ai.screenToImage(x, y, p);
        double delta = ai.screenToImageD(4);
        // True when the point is within 4 screen pixels, in image units, of either endpoint.
        return MathTools.distance(profile.line.x1, profile.line.y1, p.x, p.y) <= delta ? true
                : MathTools.distance(profile.line.x2, profile.line.y2, p.x, p.y) <= delta;
    }

    protected boolean pointOnRuler(ImageModel model, int x, int y) {
        ImageAttributes ai = model.getAttributes();
        Point2D.Double p = new Point2D.Double();
        ai.screenToImage(x, y, p);
        // Same tolerance, measured against the whole segment between the endpoints.
        double delta = ai.screenToImageD(4);
        return MathTools.pointNearLineSegment(profile.line.x1, profile.line.y1,
                profile.line.x2, profile.line.y2, p.x, p.y, delta);
    }

    protected void onClone(AbstractImageAnnotation ann) {
        super.onClone(ann);
        DistanceAnnotation ra = (DistanceAnnotation) ann;
        // The clone gets its own DecimalFormat copy, or null, so the two annotations do not share
        // one mutable formatter.
        ra.format = format != null ? (DecimalFormat) format.clone() : null;
    }

    public double getPositionX() {
        // The position is the line's midpoint, for example (15,20) for a line from (0,0) to
        // (30,40); setPosition shifts the ruler so that midpoint lands on the target.
        return profile.line.x1 + (profile.line.x2 - profile.line.x1) / 2.0D;
    }

    public double getPositionY() {
        return profile.line.y1 + (profile.line.y2 - profile.line.y1) / 2.0D;
    }

    public void setPosition(JImageView view, ImageModel model, double x,
            double y) {
        double dx = x - getPositionX();
        double dy = y - getPositionY();
        translate(view, model, dx, dy);
    }

    public Rectangle2D.Double getBounds() {
        // Image-space box of the two endpoints; the label is not included.
        double x = Math.min(profile.line.x1, profile.line.x2);
        double y = Math.min(profile.line.y1, profile.line.y2);
        double w = Math.max(profile.line.x1, profile.line.x2) - x;
        double h = Math.max(profile.line.y1, profile.line.y2) - y;
        return new Rectangle2D.Double(x, y, w, h);
    }

    public void translate(JImageView view, ImageModel model, double dx,
            double dy) {
        // The endpoints are moved through the profile.
        profile.move(model, dx, dy);
    }

    /**
     * Scaling has no effect on the ruler.
     */
    public void scale(JImageView view, ImageModel model, double dx, double dy) {
    }

    public ImageArea getImageArea() {
        // Area queries go to the profile, not to this object.
        return profile;
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException, HeadlessException {
        // Only this class's own fields are read here; serialization restores superclass fields
        // before this method runs.
        ObjectInputStream.GetField fields = ois.readFields();
        // A stream carrying a profile object restores it directly; otherwise a new profile is
        // built from the four stored lineX1 to lineY2 values.
        ProfileImageArea p = (ProfileImageArea) fields.get("profile", null);
        if (p != null) {
            profile = p;
        } else {
            profile = new ProfileImageArea(fields.get("lineX1", 0.0D),
                    fields.get("lineY1", 0.0D), fields.get("lineX2", 0.0D),
                    fields.get("lineY2", 0.0D));
        }
    }

    public void dispose() {
        // Runs the base dispose, then drops cached label geometry and the format, which getLabels
        // recreates on demand.
        super.dispose();
        labelAnchorPoint = null;
        screenBounds = null;
        labelLinePoint = null;
        labelRect = null;
        format = null;
    }
}
