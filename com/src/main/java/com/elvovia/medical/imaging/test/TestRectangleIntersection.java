/*
 * Builds two rectangles in 3D space, one in the plane y = -40 and the other in the plane z =
 * 5.7876, and prints the segment that r1.intersection returns for them.
 */
package com.elvovia.medical.imaging.test;

import com.elvovia.medical.imaging.model.geometry.LineSegment3d;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;

import javax.vecmath.Point3d;

public class TestRectangleIntersection {

	public static void main(String[] args) {
		Point3d p11 = new Point3d(-225, -40, 225);
		Point3d p12 = new Point3d(224.9994, -40, 225);
		Point3d p13 = new Point3d(224.9994, -40, -224.9994);
		Point3d p14 = new Point3d(-225, -40, -224.9994);

		Point3d p21 = new Point3d(-227.1620, -242.9580, 5.7876);
		Point3d p22 = new Point3d(227.8370, -242.9580, 5.7876);
		Point3d p23 = new Point3d(227.8370, 212.041, 5.7876);
		Point3d p24 = new Point3d(-227.1620, 212.041, 5.7876);

		Rectangle3d r1 = new Rectangle3d(p11, p12, p13, p14);
		Rectangle3d r2 = new Rectangle3d(p21, p22, p23, p24);

		r1.pointsCoplanar();
		r2.pointsCoplanar();
		// Geometrically, the two planes meet along y = -40, z = 5.7876, which both rectangles
		// cross for x from -225 to 224.9994.
		LineSegment3d resLine = r1.intersection(r2);
		System.out.println(resLine);
	}
}
