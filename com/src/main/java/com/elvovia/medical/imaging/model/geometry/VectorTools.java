/*
 * Static vector helpers on javax.vecmath types, shared by the geometry classes: tolerance tests
 * against EPSILON, normals, and rotation about an arbitrary line. Point rotation reduces to vector
 * rotation by projecting onto the axis first, and rectangle rotation applies that to each corner.
 * generateCarousel uses these to build a ring of tilted rectangle copies spread around an axis.
 */
package com.elvovia.medical.imaging.model.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

public class VectorTools
{
	/**
	 * Absolute tolerance shared by the near-zero, direction and point-equality tests here and in
	 * Rectangle3d.
	 */
	public static final double EPSILON = 0.000001;

	public static final Point3d ORIGIN = new Point3d();

	public static boolean isZero(double value)
	{
		return Math.abs(value) < EPSILON;
	}

	public static boolean isZero(Tuple3d v)
	{
		return Math.abs(v.x) < EPSILON && Math.abs(v.y) < EPSILON && Math.abs(v.z) < EPSILON;
	}

	/**
	 * Normalised copies are compared, so length does not matter. True only for the same direction,
	 * e.g. (1,0,0) and (3,0,0); (1,0,0) and (-1,0,0) count as anti-parallel instead. A zero vector
	 * normalises to NaN and gives false.
	 */
	public static boolean areParallel(Vector3d v1, Vector3d v2)
	{
		Vector3d n1 = new Vector3d(v1);
		n1.normalize();

		Vector3d n2 = new Vector3d(v2);
		n2.normalize();

		double d = Math.abs(n1.dot(n2)-1);

		return d < EPSILON;
	}

	public static boolean arePerpendicular(Vector3d v1, Vector3d v2)
	{
		Vector3d n1 = new Vector3d(v1);
		n1.normalize();

		Vector3d n2 = new Vector3d(v2);
		n2.normalize();

		double d = Math.abs(n1.dot(n2));

		return d < EPSILON;
	}

	public static boolean areAntiParallel(Vector3d v1, Vector3d v2)
	{
		Vector3d n1 = new Vector3d(v1);
		n1.normalize();

		Vector3d n2 = new Vector3d(v2);
		n2.normalize();

		double d = Math.abs(n1.dot(n2)+1);

		return d < EPSILON;
	}

	/**
	 * The cross product of p1→p2 and p1→p3, normalised, so the sign follows the winding of the
	 * three points.
	 */
	public static Vector3d normal(Point3d p1, Point3d p2, Point3d p3)
	{
		Vector3d v = new Vector3d();

		Vector3d v1 = direction(p1, p2);
		Vector3d v2 = direction(p1, p3);

		v.cross(v1, v2);
		v.normalize();

		return v;
	}

	/**
	 * Rotates about a direction through the origin taken from the axis object's x, y and z
	 * components; no translation is applied.
	 */
	public static Vector3d rotate(Vector3d v, Line3d axis, double angle)
	{
		Matrix3d m = new Matrix3d();

		AxisAngle4d rot = new AxisAngle4d(axis.x, axis.y, axis.z, angle);
		m.set(rot);

		Vector3d tmp = new Vector3d();
		m.transform(v, tmp);
		return tmp;
	}

	public static Point3d rotate(Point3d p, Line3d axis, double angle)
	{
		// Rotates p about a line that need not pass through the origin: take the foot point on the
		// axis, rotate the offset from it, then add the offset back.
		Point3d ip = axis.projection(p);
		Vector3d tmp = direction(ip, p);
		tmp = rotate(tmp, axis, angle);
		ip.add(tmp);
		return ip;
	}

	/**
	 * Turns v counterclockwise by angle about the pivot axis, e.g. v(1,0), pivot(0,0), angle π/2
	 * gives about (0,1); the caller's v is left shifted by −axis.
	 */
	public static Vector2d rotate(Vector2d v, Vector2d axis, double angle)
	{
		v.sub(axis);

		Vector2d res = new Vector2d();

		res.x = v.x * Math.cos(angle) - v.y * Math.sin(angle);
		res.y = v.x * Math.sin(angle) + v.y * Math.cos(angle);

		res.add(axis);
		return res;
	}

	/**
	 * Returns a new rectangle and leaves r as it was; the constructor rebuilds the normal from the
	 * rotated corners.
	 */
	public static Rectangle3d rotateRectangle3D(Rectangle3d r, Line3d axis, double angle)
	{
		Point3d a = new Point3d(rotate(r.p1, axis, angle));
		Point3d b = new Point3d(rotate(r.p2, axis, angle));
		Point3d c = new Point3d(rotate(r.p3, axis, angle));
		Point3d d = new Point3d(rotate(r.p4, axis, angle));

		return  new Rectangle3d(a, b, c, d);
	}

//  ================================================================================================================
// 	=== Helpers
//	================================================================================================================

	public static Vector3d direction(Point3d p1, Point3d p2)
	{
		Vector3d v = new Vector3d(p2);
		v.sub(p1);
		return v;
	}

	/**
	 * Returns null for fewer than one plane. The step is −2π/planes, so for 5 planes the copies
	 * sit at 0°, −72°, −144°, −216° and −288° about the axis.
	 */
	public static Rectangle3d[] generateCarousel(Rectangle3d rect, Point3d center, double distance, int planes)
	{
		if (planes < 1)
			return null;

		Rectangle3d[] carousel = new Rectangle3d[planes];
		double angle=-2*Math.PI;
		double deltaAngle = angle/planes;

		if (center == null)
			center = rect.getCenterPoint();

		// The axis passes through center along the input's normal, taken before the copy is
		// tilted.
		Line3d axis = new Line3d(center, rect.normal);

		Rectangle3d r = new Rectangle3d(rect);
		Vector3d v = direction(r.getCenterPoint(), center);
		r.translate(v);

		double rotateAngle = Math.toRadians(90);
		// A 90° turn about its own width axis stands the copy up so its plane contains the axis
		// direction; the shift of −distance along its new normal then moves it that far off the
		// axis.
		r.rotateOnOwnX(rotateAngle);

		Vector3d v1 = new Vector3d(r.normal);
		v1.scale(-distance);
		r.translate(v1);

		for (int i=0; i< planes; i++)
		{
			carousel[i] = rotateRectangle3D(r, axis, i*deltaAngle+Math.toRadians(0));
		}

		return carousel;
	}

//  ===================================================================================================================
// 	=== Tests
//	===================================================================================================================

	public static void main(String[] args)
	{
		// Builds a 4 by 2 rectangle in z=0 and generates five carousel planes at distance 2; the
		// result is discarded.
		Point3d a = new Point3d(-2, 1, 0);
		Point3d b = new Point3d( 2, 1, 0);
		Point3d c = new Point3d( 2,-1, 0);
		Point3d d = new Point3d(-2,-1, 0);
		Rectangle3d reqt = new Rectangle3d(a, b, c, d);
		generateCarousel(reqt, null, 2,5);
	}
}
