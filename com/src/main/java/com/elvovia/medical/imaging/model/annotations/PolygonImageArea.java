/*
 * Keeps a polygon outline in image coordinates as two parallel double arrays (polygonX, polygonY)
 * whose first pointCount entries are valid, and mirrors them into a cached screen-space
 * java.awt.Polygon built by getScreenPolygon. Edits go through addPoint, insertPointAt, move and
 * movePoint, which check points with imagePointInRange and then call recalculate. Hit tests such
 * as containsScreenPoint, segmentForScreenPoint and pickableAt read the cache as last built, so it
 * must be rebuilt after edits. calculateArea, caclulateBounds, calculateCenter and
 * calculateAverageValue derive area, bounds, centroid and pixel statistics, and polygons this one
 * contains are cut out as holes.
 */
package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.lut.ImageModelLUT;
import com.elvovia.noah.common.tools.MathTools;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collection;

public class PolygonImageArea extends AbstractImageArea {

    private static final long serialVersionUID = 2669445593298186928L;
    /**
     * Image-space x of each vertex; capacity starts at 10 and doubles, so only indices below
     * pointCount hold vertices.
     */
    double polygonX[];
    double polygonY[];
    /**
     * Number of valid vertices in polygonX/polygonY; the screen cache's npoints is set from it on
     * each rebuild.
     */
    int pointCount = 0;
    int selectedPoint = -1;
    /**
     * Screen-space copy of the vertices; transient, so it is left out of serialization, and code
     * here treats null as not yet built.
     */
    transient Polygon screenPolygon = new Polygon();
    /**
     * Last area returned by getContainer, kept so calculateArea can recalculate both the old and
     * the new container when this shape changes.
     */
    transient ImageArea container;

    public PolygonImageArea() {
    }

    /**
     * After this, containsScreenPoint, pickableAt and segmentForScreenPoint return false or -1
     * until getScreenPolygon builds a fresh cache.
     */
    public void resetCaches() {
        screenPolygon = null;
        container = null;
    }

    @Override
    public boolean contains(ImageModel model, ImageArea area) {
        // Compares only with other polygons, in screen space, by testing each vertex of the other
        // polygon against this one; a polygon with no vertices counts as contained.
        if (area instanceof PolygonImageArea) {
            Polygon p1 = getScreenPolygon(model);
            Polygon p2 = ((PolygonImageArea) area).getScreenPolygon(model);
            // Each area owns its cached polygon, so equal references mean area is this one, which
            // is reported as not contained.
            if (p1 != p2) {
                for (int i = 0, n = p2.npoints; i < n; i++) {
                    if (!p1.contains(p2.xpoints[i], p2.ypoints[i])) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsPartially(ImageModel model, ImageArea area) {
        // Same vertex test as contains, but one vertex inside this polygon is enough.
        if (area instanceof PolygonImageArea) {
            Polygon p1 = getScreenPolygon(model);
            Polygon p2 = ((PolygonImageArea) area).getScreenPolygon(model);
            if (p1 != p2) {
                for (int i = 0, n = p2.npoints; i < n; i++) {
                    if (p1.contains(p2.xpoints[i], p2.ypoints[i])) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the index i of the first edge from vertex i to vertex i+1 (the last edge wraps to
     * vertex 0) that crosses a 4x4 square centred on the point; for (10,10) the square spans 8 to
     * 12 on each axis. The cache must be current for the result to match the vertices.
     */
    public int segmentForScreenPoint(int sx, int sy) {
        if (screenPolygon == null) {
            return -1;
        }
        int count = pointCount;
        int xpoints[] = screenPolygon.xpoints;
        int ypoints[] = screenPolygon.ypoints;
        // find first segment passing near the given point
        Line2D.Float line = new Line2D.Float();
        for (int i = 0; i < count; i++) {
            int j = (i < count - 1) ? i + 1 : 0;
            line.setLine(xpoints[i], ypoints[i], xpoints[j], ypoints[j]);
            if (line.intersects(sx - 2.0, sy - 2.0, 4.0, 4.0)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * n names an edge, as returned by segmentForScreenPoint, and the new vertex goes between
     * vertex n and n+1. With 4 vertices and n = 1, addPoint appends at index 4, n becomes 2,
     * indices 2..3 shift to 3..4 over the appended copy, and the point lands at index 2.
     */
    public void insertPointAt(ImageModel model, int n, double px, double py) {
        if (!imagePointInRange(model, px, py)) {
            return;
        }
        addPoint(model, px, py);

        // increment n and handle wraparound
        n++;
        // n equals the new count only when it was already one past the last old vertex; it then
        // wraps so the point becomes vertex 0.
        if (n == pointCount) {
            n = 0;
        }
        // put last point into new position
        System.arraycopy(polygonX, n, polygonX, n + 1, pointCount - 1 - n);
        polygonX[n] = px;
        System.arraycopy(polygonY, n, polygonY, n + 1, pointCount - 1 - n);
        polygonY[n] = py;
        // Dropping the cache makes getScreenPolygon allocate screen arrays sized for the new point
        // count.
        screenPolygon = null; // force rebuild of the screen polygon
        getScreenPolygon(model);
        recalculate(model);
    }

    /**
     * Appends a vertex; when capacity runs out both coordinate arrays double (10 to 20 when the
     * 11th point arrives) and the screen arrays are reallocated to the same capacity, their values
     * being filled later by getScreenPolygon.
     */
    public void addPoint(ImageModel model, double px, double py) {
        if (!imagePointInRange(model, px, py)) {
            return;
        }
        if (screenPolygon == null) {
            screenPolygon = new Polygon();
        }
        if (polygonX == null) {
            int initialSize = 10;
            polygonX = new double[initialSize];
            polygonY = new double[initialSize];
            screenPolygon.xpoints = new int[initialSize];
            screenPolygon.ypoints = new int[initialSize];
        } else if (pointCount >= polygonX.length) {
            int size = polygonX.length * 2;
            double newPolygonX[] = new double[size];
            System.arraycopy(polygonX, 0, newPolygonX, 0, pointCount);
            polygonX = newPolygonX;
            double newPolygonY[] = new double[size];
            System.arraycopy(polygonY, 0, newPolygonY, 0, pointCount);
            polygonY = newPolygonY;

            screenPolygon.xpoints = new int[size];
            screenPolygon.ypoints = new int[size];
        }
        polygonX[pointCount] = px;
        // Stores at the old count, then increments it, so the new vertex becomes valid only after
        // both coordinates are set.
        polygonY[pointCount++] = py;
        recalculate(model);
    }

    @Override
    public boolean containsScreenPoint(int x, int y) {
        return screenPolygon != null && screenPolygon.contains(x, y);
    }

    @Override
    public boolean screenLineIntersection(ImageModel model, int x1, int y1, int x2, int y2, Point p) {
        double m1, b1;
        boolean vert1;
        if (x2 != x1) {
            m1 = (double) (y2 - y1) / (x2 - x1);
            b1 = y1 - m1 * x1;
            vert1 = false;
        } else {
            m1 = 0.0;
            b1 = 0.0;
            vert1 = true;
        }
        for (int i = 0, n = screenPolygon.npoints; i < n; i++) {
            int j = i < n - 1 ? i + 1 : 0;
            int px1 = screenPolygon.xpoints[i];
            int py1 = screenPolygon.ypoints[i];
            int px2 = screenPolygon.xpoints[j];
            int py2 = screenPolygon.ypoints[j];

            double x, y;
            if (px2 != px1) { // find intersection of lines
                double m2 = (double) (py2 - py1) / (px2 - px1);
                // Parallel non-vertical lines never meet at a single point, so edges with equal
                // slope are skipped, including collinear overlaps.
                if (!vert1 && m1 == m2) {
                    continue;
                }
                double b2 = py1 - m2 * px1;

                if (vert1) { // intersection of first vertical line with segment
                    x = x1;
                    y = m2 * x + b2;
                } else {
                    x = (b2 - b1) / (m1 - m2);
                    y = m1 * x + b1;
                }
            } else {
                // intersection of second vertical line with first line
                if (vert1) {
                    // Both lines vertical, so they are parallel and the edge is skipped.
                    continue;
                }
                x = px1;
                y = m1 * x + b1;
            }

            // The crossing lies on both infinite lines, so falling inside both segments' bounding
            // boxes is enough to show it lies on both segments.
            if (x >= Math.min(x1, x2) && x <= Math.max(x1, x2)
                    && y >= Math.min(y1, y2) && y <= Math.max(y1, y2)
                    && x >= Math.min(px1, px2) && x <= Math.max(px1, px2)
                    && y >= Math.min(py1, py2) && y <= Math.max(py1, py2)) {
                // Adding 0.5 before the int cast rounds half up for non-negative coordinates.
                p.x = (int) (x + 0.5);
                p.y = (int) (y + 0.5);
                return true;
            }
        }
        return false;
    }

    /**
     * Works in image space, converting both the screen point and the pixel tolerance, so it does
     * not need the screen cache; it returns the first vertex in index order within range, not the
     * nearest one.
     */
    public int pickVertex(ImageModel model, int x, int y, int maxDistance) {
        ImageAttributes attributes = model.getAttributes();
        Point2D.Double p = new Point2D.Double();
        attributes.screenToImage(x, y, p);
        double maxImageDistance = attributes.screenToImageD(maxDistance);
        for (int i = 0; i < pointCount; i++) {
            if (MathTools.distance(polygonX[i], polygonY[i], p.x, p.y)
                    <= maxImageDistance) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when a vertex is within maxDistance or the point lies inside the cached outline; with
     * no cache nothing can be picked.
     */
    public boolean pickableAt(ImageModel model, int x, int y, int maxDistance) {
        if (screenPolygon == null) {
            return false;
        }
        return (pickVertex(model, x, y, maxDistance) >= 0)
                || screenPolygon.contains(x, y);
    }

    /**
     * All or nothing: if any shifted vertex would fall out of range, no vertex moves and nothing
     * is recalculated.
     */
    public void move(ImageModel model, double dx, double dy) {
        int n = pointCount;
        double imageXP[] = polygonX;
        double imageYP[] = polygonY;
        boolean move = true;
        for (int i = 0; i < n; i++) {
            if (!imagePointInRange(model, imageXP[i] + dx, imageYP[i] + dy)) {
                move = false;
                break;
            }
        }
        if (move) {
            for (int i = 0; i < n; i++) {
                imageXP[i] += dx;
                imageYP[i] += dy;
            }
            recalculate(model);
        }
    }

    /**
     * index must be below pointCount; out-of-range targets leave the vertex and derived values
     * unchanged.
     */
    public void movePoint(ImageModel model, int index, double ix, double iy) {
        if (imagePointInRange(model, ix, iy)) {
            polygonX[index] = ix;
            polygonY[index] = iy;
            recalculate(model);
        }
    }

    /**
     * Returns screen coordinates abstracted into a polygon.
     *
     * @param model the model
     * @return the polygon
     */
    public Polygon getScreenPolygon(ImageModel model) {

        // Existing arrays are reused when large enough, so they may be longer than pointCount and
        // npoints marks the valid prefix.
        if (screenPolygon == null) {

            screenPolygon = new Polygon();
            screenPolygon.npoints = pointCount;
            screenPolygon.xpoints = new int[pointCount];
            screenPolygon.ypoints = new int[pointCount];
        } else if (screenPolygon.xpoints.length < pointCount) {
            screenPolygon.xpoints = new int[pointCount];
            screenPolygon.ypoints = new int[pointCount];
        }
        // now transform points arrays
        model.getAttributes().imageToScreen(polygonX, polygonY, pointCount,
                screenPolygon.xpoints, screenPolygon.ypoints);

        // now in screen coordinates
        screenPolygon.npoints = pointCount;
        // Polygon caches its bounding box and the coordinate arrays were changed directly, so
        // invalidate discards the stale box that contains and getBounds would otherwise use.
        screenPolygon.invalidate();
        return screenPolygon;
    }

    @Override
    protected void calculateArea(ImageModel model) {
        // Starts from the pixel-based area and subtracts the area of each annotation's region that
        // passes the contains test, so nested polygons count as holes.
        area = calculateAreaFromPixels(model);

        // subtract the areas of all areas contained by this
        Collection<?> c = model.getAttributes().getAnnotationList().getAnnotations();
        if (c != null) {
            for (ImageAnnotation an : (Collection<ImageAnnotation>) c) {
                if (an instanceof ImageAreaAnnotation) {
                    ImageArea area = ((ImageAreaAnnotation) an).getImageArea();
                    // Skips this region, which is itself among the annotations.
                    if (area != this) {
                        if (contains(model, area)) {
                            this.area -= area.getArea();
                        }
                    }
                }
            }
        }
        // recalculate the previous and the current container
        if (container != null) {
            ((PolygonImageArea) container).recalculate(model);
        }
        // The container is recalculated before and after the lookup so that a region this shape
        // left and the one it now lies in both update their hole areas.
        container = getContainer(model);
        if (container != null) {
            ((PolygonImageArea) container).recalculate(model);
        }
    }

    @Override
    protected void caclulateBounds() {
        // Integer sentinels start the min/max search; with no points they remain, giving x =
        // Integer.MAX_VALUE and a negative width.
        double minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE,
                maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;

        int count = pointCount;
        double px[] = polygonX;
        double py[] = polygonY;

        for (int i = 0; i < count; i++) {
            double d = px[i];
            if (d < minX) {
                minX = d;
            }
            if (d > maxX) {
                maxX = d;
            }
            d = py[i];
            if (d < minY) {
                minY = d;
            }
            if (d > maxY) {
                maxY = d;
            }
        }

        bounds.x = minX;
        bounds.y = minY;
        bounds.width = maxX - minX;
        bounds.height = maxY - minY;
    }

    @Override
    protected void calculateCenter() {

        int count = pointCount;
        double px[] = polygonX;
        double py[] = polygonY;
        double A = 0;
        double Cx = 0, Cy = 0;

        // compute centroid (also called barycenter)
        for (int i = 0; i < count; i++) {

            // The modulo closes the outline with the edge from the last vertex back to vertex 0.
            int j = (i + 1) % count;
            // Centroid: Cx = sum((xi + xj) * (xi*yj - xj*yi)) / (6A). Square
            // (0,0),(2,0),(2,2),(0,2) with A = 4: sums are 24 and 24, times 1/24, giving (1,1).
            // A is the signed area of the vertices, built from the same terms, so its sign
            // matches the sums; a zero area or a result outside the box falls back below.
            double tmp = (px[i] * py[j] - px[j] * py[i]);
            A += tmp / 2.0;
            Cx += (px[i] + px[j]) * tmp;
            Cy += (py[i] + py[j]) * tmp;
        }
        // With zero area f is infinite and the sums become NaN or infinite, which is why the test
        // below checks A == 0 before the range.
        double f = 1.0 / (6.0 * A);
        Cx *= f;
        Cy *= f;

        // fall back to the center of the bounds if the area is zero or the centroid lies outside them
        if ((A == 0) || (Cx < bounds.x) || (Cx > bounds.x + bounds.width)
                || (Cy < bounds.y) || (Cy > bounds.y + bounds.height)) {
            Cx = bounds.x + bounds.width / 2;
            Cy = bounds.y + bounds.height / 2;
        }
        centerX = Cx;
        centerY = Cy;
    }

    /**
     * Returns 'physical' number of points of this polygon.
     *
     * @return the number of points
     */
    public int getPointCount() {
        return pointCount;
    }

    /**
     * Fills rows relative to baseY with the x crossings of each non-horizontal edge on every
     * integer scanline between the rounded lowest and highest y, then sorts each row. Called for
     * this polygon and for each contained one into the same rows, so inner crossings fall between
     * outer ones and the pairs then bound spans with holes.
     */
    protected void scanConvert(PolygonImageArea area, int baseY, int[][] lines, int[] lineLengths) {
        int count = area.pointCount;
        double px[] = area.polygonX;
        double py[] = area.polygonY;

        // Fewer than two vertices form no edge.
        if (count < 2) {
            return;
        }

        // find min and max y
        double minY = py[0];
        double maxY = py[0];
        for (int i = 1; i < count; i++) {
            if (py[i] < minY) {
                minY = py[i];
            }
            if (py[i] > maxY) {
                maxY = py[i];
            }
        }

        // check for each scanline y(minY) <= y <= y(maxY)
        int startY = (int) Math.round(minY);
        int endY = (int) Math.round(maxY);
        for (int y = startY; y <= endY; y++) {

            // find intersections of scanline with boundaries

            // check each segment
            for (int j = 0; j < count; j++) {

                int i1, i2;
                if (j == 0) {
                    //	First segment connects last point with first point
                    i1 = count - 1;
                    i2 = 0;
                } else {
                    //	Other ith segment connects (i-1)th point with ith point
                    i1 = j - 1;
                    i2 = j;
                }

                double y1 = py[i1];
                double y2 = py[i2];

                // Create pairs of coordinates so that y1 < y2
                double x1, x2;
                if (y1 < y2) {
                    x1 = px[i1];
                    x2 = px[i2];
                } else if (y1 > y2) {
                    double swap;
                    swap = y2;
                    y2 = y1;
                    y1 = swap;
                    x1 = px[i2];
                    x2 = px[i1];
                } else {
                    // y1 == y2
                    continue;
                }

                // Does segment intersect with current scanline ?
                // Condition y1 <= y <= y2 is too strong, since shared end points would be counted twice
                // ==> y1 <= y < y2
                if (((y1 <= y) && (y < y2))
                        // However on the topmost scanline the upper end point
                        // of the segment is counted as well
                        || ((y == maxY) && (y1 < y) && (y <= y2))) {
                    // intersection with edge and pixels (rounded)
                    int cx = (int) Math.round((x1 + (x2 - x1) * (y - y1) / (y2 - y1)));
                    // Linear interpolation along the edge; for the edge (0,0)-(10,10) at y = 4, x
                    // = 0 + 10 * 4 / 10 = 4.
                    int cy = Math.round(y);
                    plotPoint(cx, cy, lines, baseY, lineLengths);
                }
            }
            // Sorting puts crossings from all edges and polygons in left-to-right order, so
            // consecutive pairs bound inside spans.
            Arrays.sort(lines[y - baseY], 0, lineLengths[y - baseY]);
        }
    }

    /**
     * Appends cx to the row for cy unless it equals the last stored crossing, which drops an
     * immediately repeated crossing; a full row doubles its capacity.
     */
    protected void plotPoint(int cx, int cy, int[][] lines, int baseY, int[] lineLengths) {
        int idx = cy - baseY;
        int len = lineLengths[idx];
        int[] line = lines[idx];
        if (len == 0 || line[len - 1] != cx) {
            if (len == line.length) { // grow array
                line = new int[len * 2];
                System.arraycopy(lines[idx], 0, line, 0, len);
                lines[idx] = line;
            }
            line[len] = cx;
            lineLengths[idx]++;
        }
    }

    /**
     * Resets the statistics, scan-converts this polygon minus contained ones, converts each
     * covered buffer pixel to a value, stores it in valueMatrix and updates a running mean and
     * variance over pixels the LUT does not exclude.
     */
    @Override
    protected void calculateAverageValue(ImageModel model) {
        minValue = 0;
        maxValue = 0;
        averageValue = 0;
        variance = 0;
        stdDeviation = 0;

        int n = pointCount;
        if (n == 0) {
            return;
        }

        // allocate arrays for scan-conversion
        int height = (int) (Math.round(bounds.y + bounds.height)
                - Math.round(bounds.y)) + 2;
        if (height == 0) {
            averageValue = 0;
        }
        int offsetY = (int) Math.round(bounds.y);
        int width = (int) (Math.round(bounds.x + bounds.width)
                - Math.round(bounds.x)) + 2;
        if (width == 0) {
            height = 0;
            averageValue = 0;
        }
        int offsetX = (int) Math.round(bounds.x);

        createValueMatrix(width, height);
        // get all points contained by this polygon, do it via scan-conversion
        int lines[][] = new int[height][];
        int lineLengths[] = new int[height];
        for (int i = 0; i < height; i++) {
            // Each row starts with room for one crossing per vertex; plotPoint grows it when
            // contained polygons add more.
            lines[i] = new int[n];
        }
        scanConvert(this, offsetY, lines, lineLengths);

        Collection<ImageArea> areas = getContainedAreas(model);
        for (ImageArea a : areas) {
            scanConvert((PolygonImageArea) a, offsetY, lines, lineLengths);
        }
        Object buffer = null;
        try {
            buffer = model.getSource().getBuffer();
        } catch (Exception ex) {
            // If the buffer cannot be read, the statistics stay at the zeros set above.
            return;
        }
        if (buffer == null) {
            return;
        }

        double value;
        double M = 0, S = 0;
        int k;
        long pixelCount = 0;

        int bufferType = model.getSource().getImageType();
        boolean signed = model.getSource().isSigned();
        int imageWidth = model.getWidth();
        // Sentinels for the min/max search; replaced by zeros below if no pixel is counted.
        minValue = Integer.MAX_VALUE;
        maxValue = Integer.MIN_VALUE;
        double R = 0, G = 0, B = 0;

        boolean exclReject = false;
        ImageModelLUT lut = model.getSeries().getImageLUT();
        if (lut != null) {
            // When the LUT affects regions of interest, pixels it excludes are left out of the
            // statistics.
            exclReject = lut.affectsROIs();
        }

        double slope = model.getSource().getValuesSlope();
        double intercept = model.getSource().getValuesIntercept();
        double scaleF = model.getAttributes().getValuesScaleFactor();
        double scaleO = model.getAttributes().getValuesScaleOffset();
        // w/o interpolation
        for (int j = 0; j < height; j++) {
            // Index of the first pixel of image row offsetY + j in the flat, row-major buffer.
            int offs = (offsetY + j) * imageWidth;
            int val = 0;
            if (lineLengths[j] > 1) {
                // Sorted crossings are taken two at a time as inclusive spans; a row [3,7,10,12]
                // covers pixels 3..7 and 10..12, and a trailing odd crossing becomes a
                // single-pixel span.
                for (int i = 0; i < lineLengths[j];) {
                    int x1 = lines[j][i++];
                    int x2 = x1;
                    if (i < lineLengths[j]) {
                        x2 = lines[j][i++];
                    }
                    for (int x = x1; x <= x2; x++) {
                        if (bufferType == 1) {
                            // RGB pixel: use the vector length of the color components
                            k = ((int[]) buffer)[offs + x];
                            R = (k >> 16) & 0xff;
                            G = (k >> 8) & 0xff;
                            B = k & 0xff;
                            // Colour magnitude; pure red (255,0,0) gives 255.
                            val = (int) (Math.sqrt((R * R + G * G + B * B)) + 0.5);
                        } else if (bufferType == 11) {
                            // Unsigned 16-bit values run to 65535, so they are not sign-extended.
                            k = signed ? ((short[]) buffer)[offs + x] : ((short[]) buffer)[offs + x] & 0xFFFF;
                            val = k;
                        } else if (bufferType == 10) {
                            // Java bytes are signed, so the byte is masked: a raw 0xFF reads as 255.
                            k = ((byte[]) buffer)[offs + x] & 0xFF;
                            val = k;
                        }

                        // Undoes the display scale and offset, then applies slope and intercept;
                        // with offset 0, factor 1, slope 1 and intercept -1024, a raw 1000 becomes
                        // -24.
                        value = ((val - scaleO) / scaleF) * slope + intercept;
                        valueMatrix[j][x - offsetX] = value;
                        // Excluded pixels are still stored in valueMatrix but are not counted; the
                        // value is rounded to a short for the LUT check.
                        if (exclReject && lut.excludeFromROIs((short) (value + 0.5))) {
                            continue;
                        }
                        pixelCount++;
                        // Welford's method for running variance
                        double MK1 = M;
                        M += (value - M) / (pixelCount);
                        S += (value - M) * (value - MK1);

                        if (value < minValue) {
                            minValue = value;
                        }
                        if (value > maxValue) {
                            maxValue = value;
                        }
                    }
                }
            } else if (lineLengths[j] == 1) {
                // A row with one crossing contributes just that pixel, converted and counted as in
                // the span loop.
                if (bufferType == 1) {
                    k = ((int[]) buffer)[offs + lines[j][0]];
                    R = (k >> 16) & 0xff;
                    G = (k >> 8) & 0xff;
                    B = (k & 0xff);
                    val = (int) (Math.sqrt((R * R + G * G + B * B)) + 0.5);
                } else if (bufferType == 11) {
                    k = signed ? ((short[]) buffer)[offs + lines[j][0]] : ((short[]) buffer)[offs + lines[j][0]] & 0xFFFF;
                    val = k;
                } else if (bufferType == 10) {
                    k = ((byte[]) buffer)[offs + lines[j][0]] & 0xFF;
                    val = k;
                }

                value = ((val - scaleO) / scaleF) * slope + intercept;
                k = lines[j][0];
                valueMatrix[j][k - offsetX] = value;
                if (exclReject && lut.excludeFromROIs((short) (value + 0.5))) {
                    continue;
                }

                pixelCount++;

                // Welford's method for running variance
                double MK1 = M;
                M += (value - M) / (pixelCount);
                S += (value - M) * (value - MK1);

                if (value < minValue) {
                    minValue = value;
                }
                if (value > maxValue) {
                    maxValue = value;
                }
            }
        }
        // pixelArea counts only pixels included in the statistics, not those the LUT excluded.
        pixelArea = pixelCount;
        if (pixelCount > 0) {
            this.averageValue = M;
            // Sample variance with divisor n - 1; a single pixel gives 0.
            this.variance = pixelCount > 1 ? (S / (pixelCount - 1)) : 0;
            this.stdDeviation = Math.sqrt(variance);
        } else {
            minValue = 0;
            maxValue = 0;
        }
    }

    @Override
    public PolygonImageArea clone() {
        try {
            PolygonImageArea other = (PolygonImageArea) super.clone();
            other.polygonX = polygonX != null ? polygonX.clone() : null;
            other.polygonY = polygonY != null ? polygonY.clone() : null;
            other.screenPolygon
                    = screenPolygon != null
                            ? new Polygon(screenPolygon.xpoints, screenPolygon.ypoints,
                                    screenPolygon.npoints) : null;
            if (other.screenPolygon != null) {
                other.screenPolygon.invalidate();
            }
            other.bounds = bounds.clone();
            return other;
        } catch (Exception e) {
            // CloneNotSupportedException and any other failure are rethrown as InternalError.
            throw new InternalError("PolygonArea.clone(): " + e.getMessage());
        }
    }

    @Override
    public void dispose() {
        // Nulls the vertex arrays and screen cache before the superclass cleanup; the vertex
        // arrays are read without null checks elsewhere, so the object should not be edited or
        // measured afterwards.
        polygonX = null;
        polygonY = null;
        screenPolygon = null;
        super.dispose();
    }
}
