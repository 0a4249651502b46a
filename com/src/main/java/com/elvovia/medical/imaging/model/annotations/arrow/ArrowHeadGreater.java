package com.elvovia.medical.imaging.model.annotations.arrow;

import java.awt.Graphics;
import java.awt.Point;

/**
 * An open chevron: two strokes meeting at the tip, with no fill.
 */
public class ArrowHeadGreater extends ArrowHead {
    private static final long serialVersionUID = 5352664972395560385L;

    @Override
    public void paint(Graphics g, Point p1, Point p2) {

        int x3 = p2.x, x4 = p1.x, y3 = p2.y, y4 = p1.y;

        // The basic idea of the code is to find the unit vector that is
        // in the opposite direction from the line that is to have the
        // arrowhead drawn on it.  The arrowhead is drawn as two lines.
        // Then two unit vectors at right angles to the first
        // are found and are used to find the open ends of the two lines.

        double dx = x3 - x4, dy = y3 - y4;
        double length = dist(dx, dy);
        // A zero-length line has no direction; returning here avoids dividing by zero below.
        if (length == 0)
            return;
        // With length 60, arrown is 0.2, so the open ends sit 12 px back from the tip and 7 px to
        // either side.
        double arrown = arrow_height / length;
        double arrown2 = arrow_width / length;
        double arrtx = x3 - arrown * dx;
        double arrty = y3 - arrown * dy;
        // The (int) casts truncate toward zero rather than round.
        int ax = (int) (arrtx - arrown2 * dy);  // coordinates of an edge of the base
        int ay = (int) (arrty + arrown2 * dx);
        int bx = (int) (arrtx + arrown2 * dy);  // coordinates of another edge of the base
        int by = (int) (arrty - arrown2 * dx);

        g.drawLine(ax, ay, x3, y3);
        g.drawLine(bx, by, x3, y3);
    }
}
