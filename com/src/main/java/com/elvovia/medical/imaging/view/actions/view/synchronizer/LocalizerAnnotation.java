package com.elvovia.medical.imaging.view.actions.view.synchronizer;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.annotations.AbstractImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationColors;
import com.elvovia.medical.imaging.model.annotations.LocalizerPoster;
import com.elvovia.medical.imaging.model.geometry.GeometryOfSlice;
import com.elvovia.medical.imaging.model.geometry.IntersectVolume;
import com.elvovia.medical.imaging.model.geometry.LineSegment3d;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.model.geometry.VectorTools;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.NoahException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.vecmath.Vector3d;

/**
 * LocalizerAnnotation displays the intersection of the current slice of the
 * mapped series with the image being painted on, together with the
 * intersections of the first and last slices of that series.
 * <p>
 * Localization is only drawn when both images share the same frame of
 * reference and their planes are sufficiently oblique to each other.
 */
public class LocalizerAnnotation extends AbstractImageAnnotation {
    
    private static final long serialVersionUID = -4511897765274384662L;

    /** Name that this annotation identifies with in the user preferences */
    public static final String NAME = "Imaging.View.ActivateLocalizer";

    /** Layer into which this annotation should be added */
    public static final String LAYER = "Localizer";

    /** Indictor value for start drawing */
    public static final int START = 0;

    /** Indictor value for current drawing */
    public static final int RECT = 1;

    /** Indictor value for end drawing */
    public static final int END = 2;

    /** DICOM tag Frame of Reference UID (0020,0052) */
    private static final int TAG_FRAME_OF_REFERENCE_UID = 0x00200052;

    /** DICOM tag Slice Location (0020,1041) */
    private static final int TAG_SLICE_LOCATION = 0x00201041;

    public static Color COLOR_BOUNDARIES = new Color(64, 255, 64);

    public static Color COLOR_MAIN = new Color(255, 255, 64);

    // same values as above
    public static Color EVO_COLOR_BOUNDARIES = new Color(64, 255, 64);

    /**
     * These colors are public and non-final. drawShapes reads EVO_COLOR_BOUNDARIES and
     * EVO_COLOR_MAIN on every paint, so assigning new colors takes effect on the next repaint.
     */
    public static Color EVO_COLOR_MAIN = new Color(255, 255, 64);

    /**
     * Boundary stroke: 2 pixels wide, dashed 2 units on and 1 off.
     */
    static final Stroke lineStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1,
            new float[] { 2, 1 }, 0);

    /**
     * This stroke is dashed too, 8 units on and 2 off.
     */
    static final Stroke solidLineStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1,
            new float[] { 8, 2 }, 0);

    /**
     * Planes count as oblique when the angle between their normals lies strictly between PI/8 and
     * 7*PI/8, that is 22.5 to 157.5 degrees. Near-parallel and near-antiparallel planes get no
     * localizer.
     */
    public static final double LOCALIZATION_ANGLE_THRESHOLD = Math.PI / 8;

    /**
     * This one has the mechanics needed to localize the different images
     */
    protected LocalizerPoster localizerPoster = new IntersectVolume();
    
    /**
     * Set only by updateMap. They stay null unless both top and bottom outlines were found and do
     * not cross.
     */
    protected Line2D.Double localizerTopShape;

    protected ArrayList<Line2D.Double> localizerShapes;

    protected Line2D.Double localizerBottomShape;

    /**
     * Filled by updateLocalizerShapes on each paint. Element 0 is a face edge, which drawShapes
     * compares for parallelism, so keep the add order.
     */
    protected ArrayList<Line2D.Double> localizerStart;

    protected ArrayList<Line2D.Double> localizerRect;

    protected ArrayList<Line2D.Double> localizerEnd;

    /** series that we're paying attention to */
    protected ImageSeries mappedSeries;

    /**
     * 1-based indices of the images with the lowest and highest slice location, set by
     * setMappedSeries. Both are 0 when no series is mapped.
     */
    int minIndex;

    int maxIndex;

    ImageIcon indicator;

    /**
     * Geometry of the image being painted on
     */
    GeometryOfSlice geomOfImageToDrawOn;

    /**
     * Recomputed at the start of each paint and read by the helpers. paintAnnotation is
     * synchronized so concurrent paints cannot mix these values.
     */
    GeometryOfSlice geomOfImageToBeLocalized;

    Rectangle3d sliceOfImageToDrawOn;

    ImageAttributes attrsOfImageToDrawOn;

    /**
     * Creates a new instance of LocalizerAnnotation.
     * 
     * @param indicator icon representing the active status of this annotation
     */
    public LocalizerAnnotation(ImageIcon indicator) {
        this.indicator = indicator;
        
        // Lists start empty so drawShapes can test their size before any localization has run.
        localizerStart = new ArrayList<Line2D.Double>();
        localizerRect = new ArrayList<Line2D.Double>();
        localizerEnd = new ArrayList<Line2D.Double>();
    }

    /**
     * Get the layer belonging to this annotation.
     * 
     * @return name of layer to assign this annotation to
     */
    public String getLayer() {
        return LAYER;
    }

    /**
     * Get image associated with this annotation when the annotation is active
     * 
     * @param view view into which the cursor will be placed
     * @return icon represeting the active status of an annotation
     */
    public ImageIcon getActiveIndicator(JImageView view) {
        return indicator;
    }

    /**
     * Draws the outlines of the first, current and last slices of the mapped
     * series onto the given image.
     * 
     * @param viewer viewer displaying the annotation
     * @param model image model being displayed
     * @param graphics graphics context to paint into
     * @param bounds surface into which the model is painted
     * @param magnify magnification at which the image is being displayed
     * @param colors colors to use when rendering the cursor
     */
    public synchronized void paintAnnotation(JImagingViewer viewer, ImageModel model, Graphics2D graphics,
            Rectangle bounds, boolean magnify, ImageAnnotationColors colors) {
        // Color and stroke are saved first because drawShapes changes both. The early returns
        // below happen before any change.
        Color previousColor = graphics.getColor();
        Stroke previousStroke = graphics.getStroke();
        // get the image model that represents the displayed image
        // get the series that we're paying attention to

        if ((mappedSeries == null) || (model == mappedSeries.getCurrentImage(0)))
            return;

        // Both the painted model and the series' current image must be DicomImageModel instances,
        // and these casts sit outside the try below.
        DicomImageModel imageModelOfImageToBeLocalized = (DicomImageModel) mappedSeries.getCurrentImage(0);
        DicomImageModel imageModelOfImageToDrawOn = (DicomImageModel) model;

        this.geomOfImageToDrawOn = imageModelOfImageToDrawOn.getGeometry(false);

        geomOfImageToBeLocalized = imageModelOfImageToBeLocalized.getGeometry(false);

        sliceOfImageToDrawOn = geomOfImageToDrawOn.getSlicePlane();

        attrsOfImageToDrawOn = imageModelOfImageToDrawOn.getAttributes();

        try {
            // angle yields 0 to PI, so the test below must reject values near both ends of that
            // range.
            double diffAngle = Math.abs(geomOfImageToDrawOn.getNormal().angle(
                    geomOfImageToBeLocalized.getNormal()));

            boolean isOblique = diffAngle > LOCALIZATION_ANGLE_THRESHOLD
                    && diffAngle < Math.PI - LOCALIZATION_ANGLE_THRESHOLD;

            String frameIDOfImageToDrawOn = imageModelOfImageToDrawOn.getImageDefinition()
                    .getString(TAG_FRAME_OF_REFERENCE_UID);

            String frameIDOfLocalizedImage = imageModelOfImageToBeLocalized.getImageDefinition().getString(
                    TAG_FRAME_OF_REFERENCE_UID);

            // Positions in different frames of reference cannot be compared, so localization
            // requires equal UIDs.
            boolean haveSameFrameOfReference = frameIDOfImageToDrawOn != null
                    && frameIDOfImageToDrawOn.equals(frameIDOfLocalizedImage);

            if (!isOblique || !haveSameFrameOfReference)
                return;

            // Lists are cleared on every paint so lines from the previous paint are not drawn
            // again. They are recreated here if dispose set them to null.
            if (localizerStart != null)
                localizerStart.clear();
            else
                localizerStart = new ArrayList<Line2D.Double>();

            if (localizerRect != null)
                localizerRect.clear();
            else
                localizerRect = new ArrayList<Line2D.Double>();

            if (localizerEnd != null)
                localizerEnd.clear();
            else
                localizerEnd = new ArrayList<Line2D.Double>();

            // get geometry of the first image in series
            updateLocalizerShapes(graphics, mappedSeries.getGeometryAt(minIndex, false), START);

            // get geometry of the current image in series
            updateLocalizerShapes(graphics, imageModelOfImageToBeLocalized.getGeometry(false), RECT);

            // get geometry of the last image in series
            updateLocalizerShapes(graphics, mappedSeries.getGeometryAt(maxIndex, false), END);
        } catch (Exception e) {
            // A failure anywhere in localization is logged, and drawing still runs with whatever
            // the lists hold at that point.
            viewer.getClientContext().logException(e);
        }

        drawShapes(graphics);

        // restore settings
        graphics.setColor(previousColor);
        graphics.setStroke(previousStroke);
    }

    /**
     * @param id indicator of what shape should be updated
     */
    private void updateLocalizerShapes(Graphics2D graphics, GeometryOfSlice geomOfLocalizedImage, int id) {
        // Treats the slice as a slab of its thickness. Both faces are intersected with the
        // drawn-on plane, giving two edges joined by two cross lines. Nothing is added when either
        // face misses the plane.
        Rectangle3d slicePlaneOfLocalizedImage = geomOfLocalizedImage.getSlicePlane();

        // create a copy of the plane we will translate it
        Rectangle3d translated = new Rectangle3d(slicePlaneOfLocalizedImage);

        double thickness = geomOfLocalizedImage.getSliceThickness();

        // scale works in place, so each offset needs its own cloned vector.
        Vector3d toMinus = (Vector3d) geomOfLocalizedImage.getNormal().clone();
        Vector3d toPlus = (Vector3d) geomOfLocalizedImage.getNormal().clone();

        // toPlus is a full thickness because it is applied after toMinus. The net offsets are -t/2
        // and then +t/2 times the normal, so for t = 5 the faces sit at -2.5 and +2.5.
        toMinus.scale(-thickness / 2);
        toPlus.scale(thickness);

        // translate localized image plane half the slice thickness query
        // its intersection with image to be drawn on
        translated.translate(toMinus);

        LineSegment3d minusIntersection = sliceOfImageToDrawOn.intersection(translated);

        // translate localized image plane another full slice thickness and
        // query its intersection with image to be drawn on
        translated.translate(toPlus);

        LineSegment3d plusIntersection = sliceOfImageToDrawOn.intersection(translated);

        if ((minusIntersection != null) && (plusIntersection != null)) {
            Line2D.Double minusLine = geomOfImageToDrawOn.getImageLine(minusIntersection);

            Line2D.Double plusLine = geomOfImageToDrawOn.getImageLine(plusIntersection);

            Line2D.Double crossLine1;

            Line2D.Double crossLine2;

            // connect each end of the minus line with the nearest end of the
            // plus line so that the cross lines do not intersect
            if (minusLine.getP1().distance(plusLine.getP1()) < minusLine.getP1()
                    .distance(plusLine.getP2())) {
                // Example: minus (0,0)-(10,0) and plus (0,5)-(10,5). P1 to P1 is 5 and P1 to P2 is
                // about 11.2, so P1 pairs with P1.
                crossLine1 = new Line2D.Double(minusLine.getP1(), plusLine.getP1());

                crossLine2 = new Line2D.Double(minusLine.getP2(), plusLine.getP2());
            } else {
                crossLine1 = new Line2D.Double(minusLine.getP1(), plusLine.getP2());

                crossLine2 = new Line2D.Double(minusLine.getP2(), plusLine.getP1());
            }

            // START keeps only the minus face and END only the plus face, each with both cross
            // lines. RECT keeps both faces. Element 0 of each list is a face edge, which
            // drawShapes relies on.
            switch (id) {
                case START:
                    localizerStart.add(minusLine);
                    localizerStart.add(crossLine1);
                    localizerStart.add(crossLine2);
                    break;
                case RECT:
                    localizerRect.add(minusLine);
                    localizerRect.add(crossLine1);
                    localizerRect.add(crossLine2);
                    localizerRect.add(plusLine);
                    break;
                case END:
                    localizerEnd.add(plusLine);
                    localizerEnd.add(crossLine1);
                    localizerEnd.add(crossLine2);
                    break;
            }
        }
        // else Localized image does not cross the image being displayed
    }

    /**
     * Draws the boundary lines of the first and last slices when their edges
     * are parallel, then the outline of the current slice.
     */
    private void drawShapes(Graphics2D g) {
        // change here stroke and color
        g.setColor(EVO_COLOR_BOUNDARIES);
        g.setStroke(lineStroke);

        Line2D.Double temp;

        Point2D.Double startScreenPoint = new Point2D.Double();

        Point2D.Double endScreenPoint = new Point2D.Double();

        boolean isSeries = false;

        // The first and last slabs are drawn only when their face edges are parallel or
        // antiparallel on this image. Otherwise only the current slice is drawn.
        if (localizerStart.size() != 0) {
            Line2D.Double oppositeEdge = localizerStart.get(0);

            if (localizerEnd.size() != 0) {
                Line2D.Double oppositeEdgeEnd = localizerEnd.get(0);

                // compute the vector defined by the two localized points
                Vector3d rectVector = new Vector3d(oppositeEdge.x1, oppositeEdge.y1, 0);

                rectVector.sub(new Vector3d(oppositeEdge.x2, oppositeEdge.y2, 0));

                // compute vector defined by last points in series
                Vector3d endRectVector = new Vector3d(oppositeEdgeEnd.x1, oppositeEdgeEnd.y1, 0);

                endRectVector.sub(new Vector3d(oppositeEdgeEnd.x2, oppositeEdgeEnd.y2, 0));

                isSeries = VectorTools.areParallel(rectVector, endRectVector)
                        || VectorTools.areAntiParallel(rectVector, endRectVector);
            }
        }

        // draw first rect (if present) - from user draw line to top
        if ((localizerStart.size() != 0) && (isSeries)) // for each line
        {
            // Lines are stored in image coordinates and mapped to the screen at draw time. The two
            // point objects are reused, but their values are copied into a new line each time.
            for (Line2D.Double l : localizerStart) {
                attrsOfImageToDrawOn.imageToScreen(l.x1, l.y1, startScreenPoint);

                attrsOfImageToDrawOn.imageToScreen(l.x2, l.y2, endScreenPoint);

                temp = new Line2D.Double(startScreenPoint.x, startScreenPoint.y, endScreenPoint.x,
                        endScreenPoint.y);

                g.draw(temp);
            }
        }

        // draw third rect -from bottom to end of user drawn item
        if ((localizerEnd.size() != 0) && (isSeries)) // for each line
        {
            for (Line2D.Double l : localizerEnd) {
                attrsOfImageToDrawOn.imageToScreen(l.x1, l.y1, startScreenPoint);

                attrsOfImageToDrawOn.imageToScreen(l.x2, l.y2, endScreenPoint);

                temp = new Line2D.Double(startScreenPoint.x, startScreenPoint.y, endScreenPoint.x,
                        endScreenPoint.y);

                g.draw(temp);
            }
        }

        // The current slice is drawn last, so it lies on top of the boundary lines. It still uses
        // the dashed boundary stroke.
        g.setColor(EVO_COLOR_MAIN);

        // draw current rect
        if (localizerRect.size() != 0) // for each line
        {
            for (Line2D.Double l : localizerRect) {
                attrsOfImageToDrawOn.imageToScreen(l.x1, l.y1, startScreenPoint);

                attrsOfImageToDrawOn.imageToScreen(l.x2, l.y2, endScreenPoint);

                temp = new Line2D.Double(startScreenPoint.x, startScreenPoint.y, endScreenPoint.x,
                        endScreenPoint.y);

                g.draw(temp);
            }
        }
    }

    /**
     * Draw the point using the current graphics context at the given position.
     */
    protected void drawPoints(Graphics2D g, Point2D.Double p, ImageAttributes attrs, String text) {
        // change here stroke and color
        g.setColor(Color.RED);

        Point2D.Double screenPoint = new Point2D.Double();

        attrs.imageToScreen(p.getX(), p.getY(), screenPoint);

        double x = screenPoint.x;

        double y = screenPoint.y;

        // The ellipse's corner, not its center, is at the point, so the 6 by 6 dot extends right
        // and down.
        Ellipse2D pt = new Ellipse2D.Double(x, y, 6, 6);

        g.fill(pt);

        // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel.
        g.drawString(text, (int) (x + 0.5), (int) (y + 0.5));
    }

    /**
     * Paints the given line on the given image model, clipped to the image
     * borders.
     * 
     * @param g graphics object to paint into
     */

    protected void drawShape(ImageModel model, Graphics2D g, Line2D.Double shape) {
        Point2D.Double startScreenPoint = new Point2D.Double();

        Point2D.Double endScreenPoint = new Point2D.Double();

        ImageAttributes attrs = model.getAttributes();

        // bound them to image borders
        double imgWidth = model.getWidth();
        double imgHeight = model.getHeight();

        // bound to image border
        double startX = shape.x1;
        // Each coordinate is clamped on its own to 0..width or 0..height, so an endpoint outside
        // the image moves onto the border and the line's direction can change. With width 512, x =
        // -10 becomes 0 and x = 600 becomes 512.
        if (startX < 0)
            startX = 0;
        else if (startX > imgWidth)
            startX = imgWidth;
        double startY = shape.y1;
        if (startY < 0)
            startY = 0;
        else if (startY > imgHeight)
            startY = imgHeight;
        attrs.imageToScreen(startX, startY, startScreenPoint);

        double ss_x = startScreenPoint.x;
        double ss_y = startScreenPoint.y;

        startX = shape.x2;
        if (startX < 0)
            startX = 0;
        else if (startX > imgWidth)
            startX = imgWidth;
        startY = shape.y2;
        if (startY < 0)
            startY = 0;
        else if (startY > imgHeight)
            startY = imgHeight;
        attrs.imageToScreen(startX, startY, endScreenPoint);

        double se_x = endScreenPoint.x;
        double se_y = endScreenPoint.y;

        // Two endpoints beyond the same corner clamp to one point, giving a zero-length line.
        if ((ss_x != se_x) || (ss_y != se_y))
        // don't draw when the points coincide
        {
            g.draw(new Line2D.Double(ss_x, ss_y, se_x, se_y));
        }
    }

    public boolean pickableAt(JImageView viewer, ImageModel model, int x, int y) {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Update the outlines of the top, current and bottom slices of the mapped
     * series on the given model.
     * 
     * @param model image model on which the outlines are displayed
     */
    protected void updateMap(ImageModel model) {
        // Earlier results are cleared first, so an early return leaves no stale outlines.
        localizerShapes = null;
        localizerTopShape = null;
        localizerBottomShape = null;

        if (mappedSeries == null)
            return;

        boolean outlinesValid = false;

        try {
            DicomImageModel imageModel = (DicomImageModel) model;

            // compute the intersection with the top and bottom images
            GeometryOfSlice geometryOfSlice = new GeometryOfSlice(imageModel.getImageDefinition());

            DicomImageModel topImage = (DicomImageModel) mappedSeries.getImageAt(minIndex, false, 0);

            GeometryOfSlice topGeometry = new GeometryOfSlice(topImage.getImageDefinition());

            localizerPoster.setLocalizerGeometry(geometryOfSlice);

            ArrayList topList = localizerPoster.getOutlineOnLocalizerForThisGeometry(topGeometry);

            if (topList != null && topList.size() > 0) {
                localizerTopShape = (Line2D.Double) topList.get(0);
            }

            DicomImageModel midImage = (DicomImageModel) mappedSeries.getCurrentImage(0);

            GeometryOfSlice midGeometry = new GeometryOfSlice(midImage.getImageDefinition());

            localizerPoster.setLocalizerGeometry(geometryOfSlice);

            localizerShapes = localizerPoster.getOutlineOnLocalizerForThisGeometry(midGeometry);

            DicomImageModel bottomImage = (DicomImageModel) mappedSeries.getImageAt(maxIndex, false, 0);

            GeometryOfSlice bottomGeometry = new GeometryOfSlice(bottomImage.getImageDefinition());

            localizerPoster.setLocalizerGeometry(geometryOfSlice);

            ArrayList bottomList = localizerPoster.getOutlineOnLocalizerForThisGeometry(bottomGeometry);

            if (bottomList != null && bottomList.size() > 0) {
                localizerBottomShape = (Line2D.Double) bottomList.get(2);
            }

            // The outlines are kept only when both top and bottom edges exist and do not cross.
            // Crossing edges or any exception clears all three.
            if ((localizerTopShape != null) && (localizerBottomShape != null)
                    && !localizerTopShape.intersectsLine(localizerBottomShape))
                outlinesValid = true;

        } catch (Exception e) {

            // outlinesValid stays false here, so the block below clears the outlines.
            e.printStackTrace();
        }

        if (!outlinesValid) {
            localizerShapes = null;
            localizerTopShape = null;
            localizerBottomShape = null;
        }
    }

    public double getPositionX() {
        return 0;
    }

    public double getPositionY() {
        return 0;
    }

    public void setIndicator(ImageIcon indicator) {
        this.indicator = indicator;
    }

    public void setPosition(JImageView viewer, ImageModel model, double x, double y) {
    }

    public Rectangle2D.Double getBounds() {
        return null;
    }

    public void translate(JImageView viewer, ImageModel model, double x, double y) {
    }

    public void scale(JImageView viewer, ImageModel model, double x, double y) {
    }

    /**
     * Return the series associated with this annotation.
     */
    public ImageSeries getMappedSeries() {
        return mappedSeries;
    }

    /**
     * Set the series associated with this annotation and determine the
     * indexes of the images with the lowest and highest slice location.
     * 
     * @param series new series to map this annotation to
     */
    public void setMappedSeries(ImageSeries series) throws NoahException {
        // Series images are indexed from 1 to getImageCount().
        mappedSeries = series;

        if (series == null) {
            minIndex = 0;
            maxIndex = 0;
            return;
        }

        // These defaults hold when the loop never runs: an empty series leaves minIndex at 1 and
        // maxIndex at 0.
        minIndex = 1;
        double minLoc = Double.MAX_VALUE;
        maxIndex = series.getImageCount();
        // -MAX_VALUE rather than MIN_VALUE, which is the smallest positive double. Any finite
        // location beats this start value.
        double maxLoc = -Double.MAX_VALUE;
        for (int i = 1, n = series.getImageCount(); i <= n; i++) {
            double thisLoc = series.getImageDefinitionAt(i).getDouble(TAG_SLICE_LOCATION);

            // Strict comparisons keep the first index on ties, and a NaN location wins neither.
            // Example: locations 10, -5, 20 at indices 1..3 give minIndex 2 and maxIndex 3.
            if (thisLoc < minLoc) // if this location < current min
            {
                minLoc = thisLoc;

                minIndex = i;
            }

            if (thisLoc > maxLoc) // if this location > current max
            {
                maxLoc = thisLoc;

                maxIndex = i;
            }
        }
    }

    public void dispose() {
        super.dispose();
        localizerPoster = null;
        localizerTopShape = null;
        if (localizerShapes != null) {
            localizerShapes.clear();
            localizerShapes = null;
        }
        localizerBottomShape = null;
        mappedSeries = null;
        indicator = null;
        // If paintAnnotation runs after dispose, it recreates these three drawing lists.
        localizerStart = null;
        localizerRect = null;
        localizerEnd = null;
    }
}
