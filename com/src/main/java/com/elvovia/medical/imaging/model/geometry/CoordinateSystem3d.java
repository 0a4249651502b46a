package com.elvovia.medical.imaging.model.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The fields are public and mutable, and every method reads them live.
 */
public class CoordinateSystem3d {

	public Point3d origin;
	public Vector3d xAxis;
	public Vector3d yAxis;
	public Vector3d zAxis;

	public CoordinateSystem3d(final Point3d origin, final Vector3d xAxis,
			final Vector3d yAxis, final Vector3d zAxis) {

		// The inputs are copied, so later changes to the caller's objects do not affect this
		// system.
		this.origin = new Point3d(origin);

		this.xAxis = new Vector3d(xAxis);
		// Axes are stored as unit vectors. The conversions are inverses of each other only if the
		// axes are also mutually orthogonal.
		this.xAxis.normalize();

		this.yAxis = new Vector3d(yAxis);
		this.yAxis.normalize();

		this.zAxis = new Vector3d(zAxis);
		this.zAxis.normalize();
	}

	/**
	 * Takes a point with global coordinates as input and returns a point in this
	 * coordinate system. Note that the point returned has its coordinates in this coordinate
	 * system; the point itself is still in the global coordinate system.
	 * 
	 * @param point
	 */
	public Point3d globalToThis(final Point3d point) {

		final Vector3d vector = new Vector3d(point);
		vector.sub(this.origin);

		// Subtracts the origin, then projects onto each axis. Example: with origin (1,0,0) and
		// standard axes, (3,2,0) maps to (2,2,0).
		return new Point3d(xAxis.dot(vector), yAxis.dot(vector), zAxis
				.dot(vector));
	}

	/**
	 * Takes a vector with global coordinates as input and returns a vector in this
	 * coordinate system. Note that the vector returned has its coordinates in this coordinate
	 * system; the vector itself is still in the global coordinate system.
	 * 
	 * @param vector
	 */
	public Vector3d globalToThis(final Vector3d vector) {

		return new Vector3d(xAxis.dot(vector), yAxis.dot(vector), zAxis
				.dot(vector));
	}

	/**
	 * Takes a point with this system coordinates and returns a point with global coordinates.
	 * 
	 * @param localPoint
	 */
	public Point3d thisToGlobal(final Point3d localPoint) {

		final Vector3d xContribution = new Vector3d(this.xAxis);
		xContribution.scale(localPoint.x);

		final Vector3d yContribution = new Vector3d(this.yAxis);
		yContribution.scale(localPoint.y);

		final Vector3d zContribution = new Vector3d(this.zAxis);
		zContribution.scale(localPoint.z);

		// Computes origin + x*xAxis + y*yAxis + z*zAxis.
		final Point3d returnPoint = new Point3d(this.origin);
		returnPoint.add(xContribution);
		returnPoint.add(yContribution);
		returnPoint.add(zContribution);

		return returnPoint;
	}

	/**
	 * Takes a rectangle3d in this system coordinates and returns a rectangle3d in global
	 * coordinates.
	 * 
	 * @param thisSystemRect
	 */
	public Rectangle3d thisToGlobal(final Rectangle3d thisSystemRect) {
		// Each corner is mapped on its own.
		return new Rectangle3d(this.thisToGlobal(thisSystemRect.p1), this
				.thisToGlobal(thisSystemRect.p2), this
				.thisToGlobal(thisSystemRect.p3), this
				.thisToGlobal(thisSystemRect.p4));
	}

	/**
	 * Takes a rectangle3d in global coordinates and returns a rectangle3d in this system
	 * coordinates.
	 * 
	 * @param globalSystemRect
	 */
	public Rectangle3d globalToThis(final Rectangle3d globalSystemRect) {
		return new Rectangle3d(this.globalToThis(globalSystemRect.p1), this
				.globalToThis(globalSystemRect.p2), this
				.globalToThis(globalSystemRect.p3), this
				.globalToThis(globalSystemRect.p4));
	}

	@Override
	public String toString() {
		final StringBuilder ret = new StringBuilder();
		ret.append("Coordinate system: [Origin: ");
		ret.append(this.origin).append(", ");
		ret.append("xAxis: ").append(this.xAxis).append(", ");
		ret.append("yAxis: ").append(this.yAxis).append(", ");
		ret.append("zAxis: ").append(this.zAxis).append("]");
		return ret.toString();
	}

	/**
	 * Negates the z-axis.
	 */
	public void negateZaxis() {
		// Afterwards, z coordinates from either conversion change sign for the same point.
		zAxis.negate();
	}
}
