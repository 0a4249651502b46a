/*
 * Models a rectangle in 3D as a plane (corner p1 plus the normal held by Plane3d) with three more
 * corners, with p1 to p4 taken in order around the edge. It offers clipping, intersection, rigid
 * moves and export of edge vectors. Clipping works edge by edge: each of the edges p1p2, p2p3,
 * p3p4 and p4p1 is intersected with a line and the distinct hits are kept, and the segment and
 * rectangle-rectangle variants build on that. translate and rotate, and the moves built on them,
 * recompute normal afterwards so the inherited plane follows the corners.
 */
package com.elvovia.medical.imaging.model.geometry;

import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Rectangle3d extends Plane3d
{
    /**
     * The remaining corners, each its own copy of the constructor argument; p1 is inherited from
     * the plane, p1→p2 is the width edge and p1→p4 the height edge.
     */
    public Point3d p2;
    public Point3d p3;
    public Point3d p4;

    public Rectangle3d( Point3d p1, Point3d p2, Point3d p3,  Point3d p4 )
    {
        // The normal comes from p1, p2 and p4, so the winding of the corners decides its sign,
        // e.g. p1(-2,1,0), p2(2,1,0), p4(-2,-1,0) give (4,0,0)×(0,-2,0), which normalises to
        // (0,0,-1).
        super(p1, VectorTools.normal(p1, p2, p4));
        this.p2 = new Point3d(p2);
        this.p3 = new Point3d(p3);
        this.p4 = new Point3d(p4);
    }

    /**
     * Compares the unit normal of triangle p1,p2,p3 with the negated unit normal of triangle
     * p2,p4,p3, component by component within EPSILON; a corner lifted out of the plane tilts one
     * triangle and breaks the match.
     */
    public boolean pointsCoplanar()
    {
        Vector3d v1 = VectorTools.normal(p1, p2, p3);
        Vector3d v2 = VectorTools.normal(p2, p4, p3);

        v2.negate();
        return v1.epsilonEquals(v2, VectorTools.EPSILON);
    }

    public Rectangle3d(Rectangle3d rect)
    {
        // Goes through the main constructor, so p2, p3 and p4 are copied rather than shared with
        // rect.
        this(rect.p1, rect.p2, rect.p3, rect.p4);
    }

    public void negate()
    {
        super.negate();

        // reverse the corner order so it matches the flipped normal
        Point3d oldP1 = p1;
        Point3d oldP2 = p2;

        // Example: corners A,B,C,D become D,C,B,A, which keeps p1→p2→p3→p4 a closed loop run
        // backwards.
        p1 = p4;
        p2 = p3;
        p3 = oldP2;
        p4 = oldP1;
    }

    public void translate(Vector3d v)
    {
        // Corners are shifted in place, so anyone holding one of these Point3d objects sees it
        // move too.
        p1.add(v);
        p2.add(v);
        p3.add(v);
        p4.add(v);

        // Rebuilt from p1, p2, p3; for a rectangle p3−p1 equals (p2−p1)+(p4−p1), so this matches
        // the constructor's p1,p2,p4 normal up to rounding.
        normal = VectorTools.normal(p1, p2, p3);
    }

    /**
     * The carrying line is clipped first, and the result is then overlapped with l by asking which
     * segment or endpoint lies inside the other; null when the line misses the edges or the pieces
     * do not overlap.
     */
    public LineSegment3d clip( LineSegment3d l )
    {
        LineSegment3d tmp = clip((Line3d)l);
        if (tmp == null)
            return null;

        if (l.contains(tmp))
            return tmp;
        else if (tmp.contains(l))
            return l;
        else if (tmp.contains(l.point))
        {
            // l.point lies in the clipped piece, so the overlap runs from it to whichever end of
            // tmp lies on l.
            if (l.contains(tmp.point))
                return new LineSegment3d(l.point, tmp.point);
            return new LineSegment3d(l.point, tmp.point2);
        }
        else if (tmp.contains(l.point2))
        {
            // Mirror of the case above, starting from l.point2.
            if (l.contains(tmp.point))
                return new LineSegment3d(l.point2, tmp.point);
            return new LineSegment3d(l.point2, tmp.point2);
        }
        else
        {
            return null;
        }
    }

    /**
     * Endpoints are tested against the corners' bounding box, not the exact rectangle. If both are
     * inside, the segment is copied. If one is inside, the result runs from it to the first edge
     * hit in the order p1p2, p2p3, p3p4, p4p1. If neither is inside, it falls back to
     * clip(LineSegment3d).
     */
    public LineSegment3d clipWithlLineSegment(LineSegment3d line)
    {
        boolean p1hit = this.containsPoint(line.point);
        boolean p2hit = this.containsPoint(line.point2);

        if (p1hit && p2hit)
            return new LineSegment3d(line.point, line.point2);
        else if (p1hit || p2hit)
        {
            Point3d hp = p1hit ? line.point : line.point2;

            LineSegment3d[] lines = new LineSegment3d[]
            {
                new LineSegment3d(p1, p2),
                new LineSegment3d(p2, p3),
                new LineSegment3d(p3, p4),
                new LineSegment3d(p4, p1)
            };

            Point3d ip = null;
            int ix = 0;

            // Stops at the first edge that reports an intersection, so hits on later edges are not
            // considered.
            while (ix < lines.length && ip == null)
            {
                ip = lines[ix++].intersection(line);
            }

            if (ip == null)
                return null;

            return new LineSegment3d(hp, ip);
        }
        else
        {
            return this.clip(line);
        }
    }

    /**
     * Intersects the infinite line with each edge and keeps each hit that differs by more than
     * EPSILON from those already found.
     */
    public LineSegment3d clip( Line3d l )
    {
        LineSegment3d[] lines = new LineSegment3d[]
        {
            new LineSegment3d(p1, p2),
            new LineSegment3d(p2, p3),
            new LineSegment3d(p3, p4),
            new LineSegment3d(p4, p1)
        };

        ArrayList<Point3d> pl = new ArrayList<Point3d>(10);
        for( int i = 0; i < lines.length; i++ )
        {
            LineSegment3d line = lines[i];
            Point3d p = line.intersection(l);
            
            // A line through a corner hits both edges meeting there; the near-duplicate check
            // counts that corner once, e.g. the diagonal through p1 and p3 yields four hits but
            // two distinct points.
            if ( p != null && !containsClose(pl, p) )
            {
                pl.add(p);
            }
        }

        // Any number of distinct edge hits other than two gives null.
        if ( pl.size() == 2 )
        {
            return new LineSegment3d(pl.get(0), pl.get(1));
        }
        else
            return null;
    }

    /**
     * Linear scan; true when some stored point matches p within EPSILON in every component.
     */
    private static boolean containsClose( ArrayList<Point3d> pl, Point3d p )
    {
        for (Point3d q : pl)
        {
            if (q.epsilonEquals(p, VectorTools.EPSILON))
                return true;
        }
        return false;
    }

    /**
     * Tests point against the axis-aligned box spanned by the four corners, widened by EPSILON on
     * each side, with no in-plane check. For corners (±2,±1,0), (1.5,-0.5,0) passes, while (0,0,5)
     * fails on z.
     */
    public boolean containsPoint( Point3d point )
    {
        double xmin = p1.x;
        double ymin = p1.y;
        double zmin = p1.z;

        double xmax = p1.x;
        double ymax = p1.y;
        double zmax = p1.z;

        if ( p2.x < xmin)
            xmin = p2.x;
        if ( p3.x < xmin)
            xmin = p3.x;
        if ( p4.x < xmin)
            xmin = p4.x;

        if ( p2.x > xmax)
            xmax = p2.x;
        if ( p3.x > xmax)
            xmax = p3.x;
        if ( p4.x > xmax)
            xmax = p4.x;


        if ( p2.y < ymin)
            ymin = p2.y;
        if ( p3.y < ymin)
            ymin = p3.y;
        if ( p4.y < ymin)
            ymin = p4.y;

        if ( p2.y > ymax)
            ymax = p2.y;
        if ( p3.y > ymax)
            ymax = p3.y;
        if ( p4.y > ymax)
            ymax = p4.y;



        if ( p2.z < zmin)
            zmin = p2.z;
        if ( p3.z < zmin)
            zmin = p3.z;
        if ( p4.z < zmin)
            zmin = p4.z;

        if ( p2.z > zmax)
            zmax = p2.z;
        if ( p3.z > zmax)
            zmax = p3.z;
        if ( p4.z > zmax)
            zmax = p4.z;

        if ( point.x < xmin-VectorTools.EPSILON ||  point.x > xmax+VectorTools.EPSILON )
            return false;
        if ( point.y < ymin-VectorTools.EPSILON ||  point.y > ymax+VectorTools.EPSILON )
            return false;
        if ( point.z < zmin-VectorTools.EPSILON ||  point.z > zmax+VectorTools.EPSILON )
            return false;

        return true;
    }

	/**
	 * Returns the plane-line hit point, or null when the plane yields none or the point falls
	 * outside the corners' bounding box.
	 */
	public Object intersectWithLine(Line3d line)
    {
        Point3d p = intersection(line);
        if (p == null)
            return null;
        return containsPoint(p) ? p : null;
    }

    /**
     * The line where the two planes meet is clipped first to r's edges and then, as a segment, to
     * this rectangle; null at whichever stage finds nothing.
     */
    public LineSegment3d intersection(Rectangle3d r)
    {
        Line3d l = super.intersection(r);
        if (l == null)
            return null;

        LineSegment3d ls = r.clip(l);
        if (ls == null)
            return null;

        return this.clip(ls);
    }

    /**
     * Length of edge p1→p2, e.g. 4 for p1(-2,1,0), p2(2,1,0); getHeight measures p1→p4 the same
     * way.
     */
    public double getWidth()
    {
        return (VectorTools.direction(p1, p2)).length();
    }

    public double getHeight()
    {
        return (VectorTools.direction(p1, p4)).length();
    }

    /**
     * Pushes the rectangle r units along its normal, rotates it by a1 about a line through c
     * parallel to p1−p4, then by a2 about a line through c parallel to p1−p2. The second axis is
     * read after the first rotation, so swapping the angles gives a different result.
     */
    public void moveSpherical(Point3d c, double r, double a1, double a2)
    {
        Vector3d v1 = new Vector3d(normal);
        v1.scale(r);

        this.translate(v1);

        Vector3d v2 = new Vector3d(p1);
        v2.sub(p4);
        rotate(new Line3d(c, v2), a1);

        Vector3d v3 = new Vector3d(p1);
        v3.sub(p2);
        rotate(new Line3d(c, v3), a2);
    }

    public void rotate(Line3d axis, double angle)
    {
        // Each corner is replaced by a new point, so references to the old corners no longer
        // follow the rectangle.
        p1 = new Point3d(VectorTools.rotate(p1, axis, angle));
        p2 = new Point3d(VectorTools.rotate(p2, axis, angle));
        p3 = new Point3d(VectorTools.rotate(p3, axis, angle));
        p4 = new Point3d(VectorTools.rotate(p4, axis, angle));

        // Uses the same p1, p2, p4 triple as the constructor.
        normal = VectorTools.normal(p1 , p2, p4);
    }

    public void rotateOnOwnX(double angle)
    {
        // The axis runs through the midpoints of edges p1p4 and p2p3, parallel to the width edge
        // and through the centre.
        Point3d lm = new LineSegment3d(p1, p4).interpolate(0.5);
        Point3d hm = new LineSegment3d(p2, p3).interpolate(0.5);
        LineSegment3d l = new LineSegment3d(lm, hm);
        rotate(l, angle);
    }

    public void rotateOnOwnY(double angle)
    {
        // The axis runs through the midpoints of p1p2 and p4p3, parallel to the height edge p1→p4.
        Point3d lm = new LineSegment3d(p1, p2).interpolate(0.5);
        Point3d hm = new LineSegment3d(p4, p3).interpolate(0.5);
        LineSegment3d l = new LineSegment3d(lm, hm);
        rotate(l, angle);
    }

    public void rotateOnOwnZ(double angle)
    {
        // The midpoint of diagonal p1p3 serves as the centre, and the axis is the normal through
        // it, so the rectangle turns within its own plane.
        Point3d c = new LineSegment3d(p1, p3).interpolate(0.5);
        rotate(new Line3d(c, normal), angle);
    }

    public Point3d getCenterPoint()
    {
        // Where the two diagonals cross, e.g. (0,0,0) for corners (±2,±1,0).
        return new LineSegment3d(p1, p3).intersection(new LineSegment3d(p2, p4));
    }

    public CoordinateSystem3d getCoordinateSystem()
    {
        // Origin p1, with the unnormalised edge vectors p1→p2 and p1→p4 and the unit normal as the
        // three axes.
        return new CoordinateSystem3d(p1, VectorTools.direction(p1, p2), VectorTools.direction(p1, p4), normal);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("Rectangle coords:\n");
        // Up to four decimals with trailing zeros dropped, e.g. 2.0 prints as 2.
        DecimalFormat df = new DecimalFormat("#.####");

        sb.append("  p1 -> (").append(df.format(p1.x)).append(", ").append(df.format(p1.y)).append(", ").append(df.format(p1.z)).append("),\n");
        sb.append("  p2 -> (").append(df.format(p2.x)).append(", ").append(df.format(p2.y)).append(", ").append(df.format(p2.z)).append("),\n");
        sb.append("  p3 -> (").append(df.format(p3.x)).append(", ").append(df.format(p3.y)).append(", ").append(df.format(p3.z)).append("),\n");
        sb.append("  p4 -> (").append(df.format(p4.x)).append(", ").append(df.format(p4.y)).append(", ").append(df.format(p4.z)).append(") with\n");

        sb.append("  normal -> (").append(df.format(normal.x)).append(", ").append(df.format(normal.y)).append(", ").append(df.format(normal.z)).append(")\n");

        return sb.toString();
    }

    public double[] getXYvectors()
    {
        // Unnormalised edges, p1→p2 first and then p1→p4, e.g. (4,0,0, 0,-2,0) for the 4 by 2
        // rectangle above.
        double[] res = new double[6];
        Vector3d v1 = VectorTools.direction(p1, p2);
        Vector3d v4 = VectorTools.direction(p1, p4);

        res[0] = v1.x;
        res[1] = v1.y;
        res[2] = v1.z;

        res[3] = v4.x;
        res[4] = v4.y;
        res[5] = v4.z;

        return res;
    }

    /**
     * The position is simply corner p1's coordinates.
     */
    public double[] getImagePositionPatient()
    {
        double[] res = new double[3];
        p1.get(res);
        return  res;
    }

    /**
     * The same two edge directions as getXYvectors, scaled to unit length, e.g. (1,0,0, 0,-1,0)
     * for that rectangle.
     */
    public double[] getImageOrientationPatient()
    {
        double[] tr = new double[3];
        double[] br = new double[3];

        Vector3d tr1 = VectorTools.direction(p1, p2);
        tr1.normalize();
        Vector3d br1 = VectorTools.direction(p1, p4);
        br1.normalize();

        tr1.get(tr);
        br1.get(br);

        double[] res = new double[6];

        res[0] = tr[0];
        res[1] = tr[1];
        res[2] = tr[2];

        res[3] = br[0];
        res[4] = br[1];
        res[5] = br[2];

        return res;
    }
}
