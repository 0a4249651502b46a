package com.elvovia.medical.imaging.model.annotations.arrow;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

public class ArrowHeadDiamond extends ArrowHead {
    private static final long serialVersionUID = -8173951857315532764L;

    /**
     * Longer and narrower than the default 12 x 7 head.
     */
    public ArrowHeadDiamond() {
        super();
        arrow_height = 20;
        arrow_width = 5;

    }


    @Override
    public void paint(Graphics g, Point p1, Point p2) {
        int x3 = p2.x, x4 = p1.x, y3 = p2.y, y4 = p1.y;
        Polygon diamond;  // polygon will be drawn to show a diamond

        // The basic idea of the code is to find the unit vector that is
        // in the opposite direction from the line that is to have the
        // arrowhead drawn on it.  The arrowhead is drawn as a diamond.
        // Then two unit vectors at right angles to the first
        // are found and are used to form the base of the diamond.

        double dx = x3 - x4, dy = y3 - y4;
        double length = dist(dx, dy);
        if (length == 0)
            return;
        // arrow_height / 2 is integer division, 20 / 2 = 10. With a line length of 100, arrown is
        // 0.1, so the side corners sit 10 px back from the tip.
        double arrown = arrow_height / 2 / length;
        // Each side corner lies arrow_width px from the axis, perpendicular to it, so the diamond
        // is 2 * arrow_width wide.
        double arrown2 = (1.0) * arrow_width / length;
        double arrtx = x3 - arrown * dx;
        double arrty = y3 - arrown * dy;
        int ax = (int) (arrtx - arrown2 * dy);  // coordinates of an edge of the base
        int ay = (int) (arrty + arrown2 * dx);
        int bx = (int) (arrtx + arrown2 * dy);  // coordinates of another edge of the base
        int by = (int) (arrty - arrown2 * dx);

        // The back corner is a full arrow_height back from the tip along the line, rounded by
        // pointAlongLine's integer math.
        Point np = pointAlongLine(p2, p1, arrow_height);

        diamond = new Polygon();  // a polygon to represent the diamond
        diamond.addPoint(x3, y3);        // the tip of the diamond
        diamond.addPoint(ax, ay);        // one corner of the base
        diamond.addPoint(np.x, np.y);    // the back corner of the diamond
        diamond.addPoint(bx, by);        // the other corner of the base
        // Filling and then outlining also covers the edge pixels that fillPolygon alone leaves
        // out.
        g.fillPolygon(diamond);
        g.drawPolygon(diamond);
    }
}
