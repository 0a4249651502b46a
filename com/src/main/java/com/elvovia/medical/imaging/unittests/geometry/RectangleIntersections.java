/*
 * Checks Rectangle3d.intersection against hand-placed rectangles: a square A in the z=0 plane,
 * vertical rectangles that cross, miss or partly overlap it, and a large perpendicular pair AA and
 * BB. setup rebuilds every rectangle before each test, so any change E.negate() makes stays in its
 * own test. Each test checks both call orders against one expected segment.
 */
package com.elvovia.medical.imaging.unittests.geometry;

import com.elvovia.medical.imaging.model.geometry.LineSegment3d;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;

import javax.vecmath.Point3d;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RectangleIntersections {
	
	
	/**
	 * A spans x and y from -5 to 5 at z = 0.
	 */
	Point3d a1 = new Point3d(-5, -5, 0);
	Point3d a2 = new Point3d(5, -5, 0);
	Point3d a3 = new Point3d(5, 5, 0);
	Point3d a4 = new Point3d(-5, 5, 0);
	
	/**
	 * B lies in y = 0 with x from -8 to 8 and z from -5 to 5, so it crosses A along the x axis.
	 */
	Point3d b1 = new Point3d(-8, 0, 5);
	Point3d b2 = new Point3d(8, 0, 5);
	Point3d b3 = new Point3d(8, 0, -5);
	Point3d b4 = new Point3d(-8, 0, -5);
	
	/**
	 * C lies in y = 0 with z from 5 to 15, so it stays above z = 0 and never meets A.
	 */
	Point3d c1 = new Point3d(-8, 0, 15);
	Point3d c2 = new Point3d(8, 0, 15);
	Point3d c3 = new Point3d(8, 0, 5);
	Point3d c4 = new Point3d(-8, 0, 5);
	
	/**
	 * D stands on the line y = 1 + 0.5(x + 7), which enters A at (-5,2) and leaves at (1,5).
	 */
	Point3d d1 = new Point3d(-7,1,5);
	Point3d d2 = new Point3d(3,6,5);
	Point3d d3 = new Point3d(3,6,-5);
	Point3d d4 = new Point3d(-7,1,-5);
	
	/**
	 * E follows y = -1 + 0.5(x + 2) from (-2,-1), a point inside A, to A's edge at (5,2.5).
	 */
	Point3d e1 = new Point3d(-2,-1,5);
	Point3d e2 = new Point3d(12,6,5);
	Point3d e3 = new Point3d(12,6,-10);
	Point3d e4 = new Point3d(-2,-1,-10);
	
	
	/**
	 * AA lies in x = 15 and BB in z = 102.5, so they meet along x = 15, z = 102.5.
	 */
	Point3d aa1 = new Point3d(15, -198, 409);
	Point3d aa2 = new Point3d(15, 198, 409);
	Point3d aa3 = new Point3d(15, 198, 13);
	Point3d aa4 = new Point3d(15, -198, 13);
	
	Point3d bb1 = new Point3d(-193.5,-198,102.5);
	Point3d bb2 = new Point3d(202.5,-198,102.5);
	Point3d bb3 = new Point3d(202.5,198,102.5);
	Point3d bb4 = new Point3d(-193.5,198,102.5);
	
	Rectangle3d AA,BB,A,B,C,D,E;
	
	@Before
	public void setup()
	{
		AA = new Rectangle3d(aa1,aa2,aa3,aa4);
		BB = new Rectangle3d(bb1,bb2,bb3,bb4);
		
		A = new Rectangle3d(a1, a2, a3, a4);
		B = new Rectangle3d(b1, b2, b3, b4);
		C = new Rectangle3d(c1, c2, c3, c4);
		D = new Rectangle3d(d1,d2,d3,d4);
		E = new Rectangle3d(e1,e2,e3,e4);
	}
	
	/**
	 * The intersection of two perpendicular rectangles with
	 * real world coordinates must be the same in both directions.
	 */
	@Test
	public void realCaseScenario(){
		LineSegment3d ab = AA.intersection(BB);
		LineSegment3d ba = BB.intersection(AA);
		Assert.assertEquals(true,ab.equals(ba,true));
	}
	

	@Test
	public void insideRectangle()
	{
		LineSegment3d intersection = A.intersection(B);
		LineSegment3d res = new LineSegment3d(new Point3d(-5,0,0), new Point3d(5,0,0));
		
		
		// A clips B's 16 units of x to the 10 from -5 to 5, checked with zero tolerance.
		Assert.assertEquals(10.0,intersection.length(),0);
		Assert.assertEquals(true,intersection.equals(res, true));
		
		
		intersection = B.intersection(A);
		
		Assert.assertEquals(10.0,intersection.length(),0);
		Assert.assertEquals(true,intersection.equals(res, true));
		
	}
	
	@Test
	public void insideRectangleAngled()
	{
		LineSegment3d intersection = A.intersection(D);
		LineSegment3d res = new LineSegment3d(new Point3d(-5,2,0), new Point3d(1,5,0));
		
		Assert.assertEquals(true,intersection.equals(res, true,1e-6));
		
		
		intersection = D.intersection(A);
		Assert.assertEquals(true,intersection.equals(res, true,1e-6));
		
	}
	
	@Test
	public void partlyIntersectingRectangles()
	{
		LineSegment3d intersection = A.intersection(E);
		LineSegment3d res = new LineSegment3d(new Point3d(5,2.5,0), new Point3d(-2,-1,0));
		
		Assert.assertEquals(true,intersection.equals(res, true,1e-6));
		
		
		intersection = E.intersection(A);
		Assert.assertEquals(true,intersection.equals(res, true,1e-6));
		
		
		
		E.negate();
		intersection = E.intersection(A);
		Assert.assertEquals(true,intersection.equals(res, true,1e-6));
		
		
	}
	
	
	@Test
	public void noIntersection()
	{
		LineSegment3d intersection = A.intersection(C);
		// C never reaches z = 0, so no segment is expected.
		Assert.assertEquals(true,intersection == null);
		
		intersection = C.intersection(A);
		Assert.assertEquals(true,intersection == null);
	}
	

}
