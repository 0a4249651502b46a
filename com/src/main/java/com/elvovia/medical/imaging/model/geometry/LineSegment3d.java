/*
 * A bounded line between point and point2 that reuses the infinite-line math of Line3d and then
 * filters results by whether they fall between the endpoints; contains is the shared test behind
 * intersection, parameter and the segment overload of contains.
 */
package com.elvovia.medical.imaging.model.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class LineSegment3d extends Line3d {

	/**
	 * Bounded version of a vanilla Line3d
	 */
	private static final long serialVersionUID = -6360997835738615361L;
	public Point3d point2;
	
	
	public LineSegment3d(Point3d point1, Point3d point2)
	{
		super(point1, VectorTools.direction(point1, point2));
		this.point2 = new Point3d(point2);
	}
	
	public Point3d intersection(Line3d otherLine)
	{
		Point3d intersection = super.intersection(otherLine);
		if (intersection == null)
			return null;
		// Only this segment's extent is checked, so the other line is treated as infinite even
		// when it is a segment.
		return contains(intersection) ? intersection : null;
	}
	
	/**
	 * Returns true if this segment shares an endpoint with the given segment,
	 * so it works like a vertex connection between polygons.
	 */
	public boolean connectedTo(LineSegment3d lineSegment)
	{
		Point3d diff = new Point3d();
		diff.sub(this.point, lineSegment.point);
		if (VectorTools.isZero(diff))
			return true;
		diff.sub(this.point, lineSegment.point2);
		if (VectorTools.isZero(diff))
			return true;
		diff.sub(this.point2, lineSegment.point);
		if (VectorTools.isZero(diff))
			return true;
		diff.sub(this.point2, lineSegment.point2);
		if (VectorTools.isZero(diff))
			return true;
		return false;
	}
	
	public boolean contains(Point3d point)
	{
		Vector3d p1 = VectorTools.direction(point, this.point);
		Vector3d p2 = VectorTools.direction(point, this.point2);
		// A point counts as inside when within 1e-6 of an endpoint or when the vectors toward the
		// two endpoints point opposite ways, meaning it lies between them.
		return (p1.length() < 0.000001 || p2.length() < 0.000001 || VectorTools.areAntiParallel(p1, p2));
	}
	
	public boolean contains(LineSegment3d lineSegment)
	{
		if (lineSegment == null)
			return false;
		return (contains(lineSegment.point) && contains(lineSegment.point2));
	}
	
	public double parameter(Point3d point)
	{
		if (contains(point))
		{
			double distA = this.point.distance(point);
			double distB = this.point.distance(this.point2);
			// Fraction of the length measured from point, e.g. endpoints (0,0,0) and (4,0,0) with
			// (1,0,0) give 0.25; -1 marks points outside.
			return (distA / distB);
		}
		return -1;
	}
	
	public String toString()
	{
		return "LineSegment3D: [p1: " + this.point + ", p2: " + this.point2 + ", dir: " + super.toString() + "]";
	}
	
	/**
	 * These are overloads, not overrides of Object.equals, so hash-based collections never call
	 * them; eps 0 demands exact coordinates.
	 */
	public boolean equals(LineSegment3d obj) {
		return equals(obj, false, 0);
	}
	
	public boolean equals(LineSegment3d obj, boolean assumeReversedCoupling) {
		return equals(obj, assumeReversedCoupling, 0);
	}

	public boolean equals(LineSegment3d obj, double eps) {
		return equals(obj, false, eps);
	}

	public boolean equals(LineSegment3d obj, boolean assumeReversedCoupling, double eps) {
		if (assumeReversedCoupling) {
			// The swapped pairing is tried only when obj.point is not within eps of this.point.
			if (obj.point.distance(this.point) <= eps)
				if (obj.point2.distance(this.point2) <= eps)
					return true;
				else
					return false;
			else if (obj.point.distance(this.point2) <= eps)
				if (obj.point2.distance(this.point) <= eps)
					return true;
				else
					return false;
			else
				return false;
				
		} else {
			if (obj.point.distance(this.point) <= eps && obj.point2.distance(this.point2) <= eps)
				return true;
			else 
				return false;
		}
	}


}
