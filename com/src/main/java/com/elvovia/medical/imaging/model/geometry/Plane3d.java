/*
 * Represents an infinite plane as a point on it plus a normal that need not be of unit length. It
 * answers distance, containment, projection, parallelism and intersection queries. Near-zero tests
 * go through VectorTools.isZero, and the line and single-plane intersections return null for
 * parallel inputs.
 */
package com.elvovia.medical.imaging.model.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Plane3d {
	/**
	 * Copies both arguments, so later changes to the caller's point or vector do not move the
	 * plane.
	 */
	public Plane3d(Point3d p1, Vector3d v) {
		this.p1 = new Point3d(p1);
		this.normal = new Vector3d(v);
	}

	public Plane3d(Plane3d p) {
		this.p1 = new Point3d(p.p1);
		this.normal = new Vector3d(p.normal);
	}

	/**
	 * Flips the normal in place, which changes the sign of distanceFrom.
	 */
	public void negate() {
		normal.negate();
	}




	/**
	 * Planes count as equal when their normals are parallel or opposite and the other plane's
	 * point lies on this one.
	 */
	public boolean equals(Plane3d other) {

		if (!parallelTo(other))
			return false;
		return containsPoint(other.p1);
	}

	/**
	 * Signed distance along the normal, divided by its length: with p1 at the origin and normal
	 * (0,0,2), the point (1,1,3) gives 6/2 = 3.
	 */
	public double distanceFrom(Point3d p) {
		Vector3d q = new Vector3d(p);
		q.sub(p1);
		return q.dot(normal)/normal.length();
	}

	public boolean parallelTo(Plane3d p) {
		Vector3d v = new Vector3d();

		v.cross(normal, p.normal);
		return VectorTools.isZero(v);
	}

	public boolean antiparallelTo(Plane3d p) {
		Vector3d v = new Vector3d();
		Vector3d w = new Vector3d();

		w.negate(p.normal);
		v.cross(normal, w);
		// Needs both a zero cross product and a negative dot product, so normals that point the
		// same way are excluded.
		return VectorTools.isZero(v) && normal.dot(p.normal) < 0.0;
	}

	public boolean containsPoint(Point3d p) {
		return VectorTools.isZero(distanceFrom(p));
	}

	public Point3d projection(Point3d p) {
		double d = distanceFrom(p);
		Vector3d v = new Vector3d(normal);

		v.normalize();
		v.scale(d);

		Point3d q = new Point3d(p);

		q.sub(v);

		return q;
	}

	public Rectangle3d projection(Rectangle3d r) {
		return new Rectangle3d(projection(r.p1), projection(r.p2), projection(r.p3), projection(r.p4));
	}

	/**
	 * Solves t = n·(p1 − point) / n·lineA, with lineA itself used as the direction, and passes t
	 * to interpolate.
	 */
	public Point3d intersection(Line3d lineA) {
		Vector3d v = new Vector3d(p1);

		v.sub(lineA.point);

		double numerator	=	normal.dot(v);
		double denominator	=	normal.dot(lineA);

		if (!VectorTools.isZero(denominator)) {
			return lineA.interpolate(numerator/denominator);
		}
		return null;
	}

	/**
	 * Builds a helper line inside planeA through the projections of the origin and of the point at
	 * this normal's coordinates, then meets it with this plane to get a point on the shared line.
	 */
	public Line3d intersection_alternate(Plane3d planeA) {
		if (this.parallelTo(planeA)) {
			return null;
		}
		Vector3d v = new Vector3d();

		v.cross(normal, planeA.normal);
		Point3d q;
		q = planeA.projection(new Point3d(0.0, 0.0, 0.0));
		Point3d r;
		r = planeA.projection(new Point3d(normal.x, normal.y, normal.z));
		Line3d l = new Line3d(q, VectorTools.direction(q, r));
		q = intersection(l);
		return new Line3d(q, v);
	}



	public Line3d intersection(Plane3d planeA) {
		double a, b, c, a1, b1, c1, d1, d2;

		Vector3d v;
		v = new Vector3d();
		v.cross(this.normal, planeA.normal);
		a = (v.x >= 0.0 ? v.x : -v.x);
		b = (v.y >= 0.0 ? v.y : -v.y);
		c = (v.z >= 0.0 ? v.z : -v.z);
		// Nearly parallel normals give no single line, and both branches return null.
		if (a + b + c < 0.000001) {
			v = new Vector3d();
			v.sub(planeA.p1, p1);
			if (this.normal.dot(v) == 0) {
				return null;
			}
			return null;
		}

		// solve on the coordinate plane of the largest direction component
		int maxc;
		// Picks the largest direction component so the divisor below is the biggest one; ties fall
		// to later axes.
		if (a > b) {
			if (a > c) {
				maxc = 1;
			}
			else {
				maxc = 3;
			}
		}
		else if (b > c) {
			maxc = 2;
		}
		else {
			maxc = 3;
		}

		Point3d p = new Point3d();
		// d1 and d2 are the constants in n·x + d = 0 for each plane.
		d1 = -this.normal.dot(new Vector3d(this.p1));
		d2 = -planeA.normal.dot(new Vector3d(planeA.p1));
		a1 = this.normal.x;
		b1 = this.normal.y;
		c1 = this.normal.z;
		switch (maxc) {
			case 1:
				// Zeroing one coordinate leaves two linear equations in the other two, solved by
				// Cramer's rule with the matching cross-product component as the determinant.
				p.x = 0.0;
				p.y = (d2 * c1 - d1 * planeA.normal.z) / v.x;
				p.z = (d1 * planeA.normal.y - d2 * b1) / v.x;
				break;
			case 2:
				p.x = (d1 * planeA.normal.z - d2 * c1) / v.y;
				p.y = 0.0;
				p.z = (d2 * a1 - d1 * planeA.normal.x) / v.y;
				break;
			case 3:
				p.x = (d2 * b1 - d1 * planeA.normal.y) / v.z;
				p.y = (d1 * planeA.normal.x - d2 * a1) / v.z;
				p.z = 0.0;
				break;
		}
		return new Line3d(p, v);

	}

	public Point3d intersection(Plane3d plane1, Plane3d plane2) {
		return intersection(plane1.intersection(plane2));
	}

	/**
	 * Angle between the normals, in radians from 0 to π.
	 */
	public double angle(Plane3d plane) throws IllegalArgumentException {
		return this.normal.angle(plane.normal);
	}

	public Vector3d normal;

	public Point3d p1;

}
