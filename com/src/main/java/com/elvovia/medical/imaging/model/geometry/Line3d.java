/*
 * An infinite line stored as a base point plus the inherited Vector3d components, which act as its
 * direction; interpolate, projection and intersection all return the point at some multiple of
 * that direction from the base point.
 */
package com.elvovia.medical.imaging.model.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Line3d extends Vector3d {

	/**
	 * Infinite line in 3d space defined by a point and a direction
	 */
	private static final long serialVersionUID = 2609581735708257049L;
	public Point3d point;
	
	public Line3d(Point3d point, Vector3d dir)
	{
		super(dir);
		// Copies the point so later changes to the caller's Point3d do not move the line.
		this.point = new Point3d(point);
	}

	public Point3d interpolate(double fraction)
	{
		Point3d p1 = new Point3d(this.point);
		Point3d p2 = new Point3d(this.point);
		p2.add(this);
		// Yields point + fraction * direction, so point (0,0,0), direction (2,0,0) and fraction
		// 0.5 give (1,0,0).
		p1.interpolate(p2, fraction);
		return p1;
	}
	
	public Point3d projection(Point3d point)
	{
		Vector3d diff = VectorTools.direction(this.point, point);
		double dot = diff.dot(this);
		// project 'dot' in terms of magnitude of 'this' vector
		dot /= this.lengthSquared();
		return interpolate(dot);
	}
	
	public Point3d intersection(Line3d other)
	{
		Vector3d thisDir = new Vector3d(this);
		Vector3d otherDir = other;
		Vector3d diff = VectorTools.direction(this.point, other.point);
		Vector3d cross1 = new Vector3d();
		cross1.cross(diff, otherDir);
		Vector3d cross2 = new Vector3d();
		cross2.cross(thisDir, otherDir);
		double lengthsq = cross2.lengthSquared();
		// A near-zero squared cross product of the two directions leaves no unique fraction, so
		// null is returned.
		if (Math.abs(lengthsq) < 0.000001)
		{
			// lines are parallel
			return null;
		}
		double dot = cross1.dot(cross2);
		dot /= lengthsq;
		// scale to "world" magnitude
		thisDir.scale(dot);
		Point3d intersection = new Point3d(this.point);
		intersection.add(thisDir);
		return intersection;
	}
	
	public String toString()
	{
		return "Line3d: [point: " + this.point + ", dir: " + super.toString() + "]";
	}
	
}
