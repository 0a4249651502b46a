package com.elvovia.medical.imaging.model.annotations.arrow;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

public class ArrowHeadTriangle extends ArrowHead {
    private static final long serialVersionUID = -8022799881471255631L;

    @Override
    public void paint(Graphics g, Point p1, Point p2) {
        int x3 = p2.x, x4 = p1.x, y3 = p2.y, y4 = p1.y;
        Polygon triangle;  // a triangle will be drawn to show the arrowhead.

        double dx = x3 - x4, dy = y3 - y4;
        double length = dist(dx, dy);
        // Endpoints are ints, so any two distinct points are at least 1 px apart; this acts as a
        // zero-length check.
        if (length <= 0.01)
            return;
        // The base center lies arrow_height px back from the tip, and the corners are arrow_width
        // px to each side of the axis.
        double arrown = arrow_height / length;
        double arrown2 = arrow_width / length;
        double arrtx = x3 - arrown * dx;
        double arrty = y3 - arrown * dy;
        int ax = (int) (arrtx - arrown2 * dy);  // coordinates of an edge of the base
        int ay = (int) (arrty + arrown2 * dx);
        int bx = (int) (arrtx + arrown2 * dy);  // coordinates of another edge of the base
        int by = (int) (arrty - arrown2 * dx);

        triangle = new Polygon();
        triangle.addPoint(x3, y3);   // tip of the triangle.
        triangle.addPoint(ax, ay);   // one corner of the base
        triangle.addPoint(bx, by);   // other corner of the base
        // Filling and then outlining also covers the edge pixels that fillPolygon alone leaves
        // out.
        g.fillPolygon(triangle);
        g.drawPolygon(triangle);
    }
}
