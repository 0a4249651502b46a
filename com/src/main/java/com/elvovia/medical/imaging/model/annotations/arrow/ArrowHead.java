package com.elvovia.medical.imaging.model.annotations.arrow;

import java.awt.Graphics;
import java.awt.Point;
import java.io.Serializable;

/**
 * Arrowheads are painted at p2 of the segment p1->p2. arrow_width and arrow_height are in pixels,
 * and subclasses may change them in their constructors.
 */
public abstract class ArrowHead implements Serializable {
    protected int arrow_width = 7;
    protected int arrow_height = 12;

    /**
     *  calculate the length of a line
     */
    public int getLineLength(Point p1, Point p2) {
        // Truncated to int, e.g. (0,0)-(1,1) gives 1, not 1.41.
        return (int) Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y));
    }

    /**
     *  find a point that is a given distance along a line
     */
    public Point pointAlongLine(Point p1, Point p2, int dist) {
        int length = getLineLength(p1, p2);
        int dist2 = dist;

        if (length == 0)
            return (p1);

        // Integer division truncates, e.g. p1 (0,0), p2 (10,0), dist 3 gives (3,0). A zero-length
        // segment returns p1 itself rather than a copy.
        return (new Point(p1.x + ((p2.x - p1.x) * dist2) / length,
                p1.y + ((p2.y - p1.y) * dist2) / length));
    }

    /**
     *  find the distance between two points
     */
    public double dist(int x1, int y1, int x2, int y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     *  find the length of a vector
     */
    public double dist(double dx, double dy) {
        return Math.sqrt(dx * dx + dy * dy);
    }

    public abstract void paint(Graphics g, Point p1, Point p2);

}
