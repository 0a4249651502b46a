/*
 * Exercises the 3D slice geometry classes by hand and prints the intermediate results for
 * inspection. testGeometry, the only test main runs, reads one CT file, rebuilds its slice
 * rectangle in slice-local coordinates, tilts it 45 degrees about its horizontal midline, maps it
 * back to global coordinates, builds a second slice geometry from it and intersects the two
 * planes. testClip and testCS do the same on a unit square at z = 10 rotated 90 degrees; testCS
 * also prints the intersection's local coordinates and its fractional position along two edges.
 */
package com.elvovia.medical.apps.pacs.test;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.geometry.CoordinateSystem3d;
import com.elvovia.medical.imaging.model.geometry.GeometryOfSlice;
import com.elvovia.medical.imaging.model.geometry.Line3d;
import com.elvovia.medical.imaging.model.geometry.LineSegment3d;
import com.elvovia.medical.imaging.model.geometry.Plane3d;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.model.geometry.VectorTools;
import com.elvovia.medical.imaging.model.source.ImageVirtualBufferManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomInputStream;

public class GeometryTest
{
	public static void main(String[] args) throws Exception
	{
		testGeometry();
	}
	
	public static void testGeometry() throws Exception
	{
		// The buffer manager instance is created with a swap directory before any image model is
		// built.
		ImageVirtualBufferManager.createInstance(new File("c:\\temp\\images\\swap"));

		DicomInputStream reader = new DicomInputStream(new BufferedInputStream(new FileInputStream("c:\\temp\\images\\ct.dcm")));
		DicomObject dobj = reader.readDicomObject();
		DicomImageModel model = new DicomImageModel(dobj, reader.getTransferSyntax());
		GeometryOfSlice geom = model.getGeometry();
		System.out.println(geom);
		
		// Physical size is pixel count times pixel spacing, for example 512 columns at 0.5 spacing
		// give 256.
		double wReal = model.getWidth() * model.getAttributes().getPixelWidth();
		double hReal = model.getHeight() * model.getAttributes().getPixelHeight();
		
		CoordinateSystem3d globalCS = geom.getCoordinateSystem();
		Rectangle3d rectGlobal = geom.getSlicePlane();
		System.out.println(rectGlobal);
		
		// The four corners run (0,0), (w,0), (w,h), (0,h) in the slice's own plane z = 0, so
		// thisToGlobal places them in patient space.
		Point3d cTL = new Point3d(0, 0, 0);
		System.out.println(globalCS.thisToGlobal(cTL));
		
		Point3d cBL = new Point3d(wReal, 0, 0);
		System.out.println(globalCS.thisToGlobal(cBL));
		
		Point3d cBR = new Point3d(wReal, hReal, 0);
		Point3d cTR = new Point3d(0, hReal, 0);
		
		Rectangle3d rect = new Rectangle3d(cTL, cBL, cBR, cTR);
		System.out.println(rect);
		
		// The axis passes through (0, h/2, 0) along +x, the horizontal midline, so a 45 degree
		// turn tips one half of the rectangle out of the plane and the other half into it.
		Point3d rpoint = new Point3d(0, hReal/2.0, 0);
		Vector3d rdirection = VectorTools.direction(rpoint, new Point3d(wReal, hReal/2.0, 0));
		Rectangle3d rRect = VectorTools.rotateRectangle3D(rect, new Line3d(rpoint, rdirection), Math.toRadians(45.0));
		System.out.println(rRect);
		
		// Rotation is done in local coordinates and only the result is mapped to global space.
		Rectangle3d rectGlobalDup = globalCS.thisToGlobal(rRect);
		System.out.println(rectGlobalDup);
		
		// Unit row and column directions of the tilted rectangle, taken along edges p1 to p2 and
		// p1 to p4.
		Vector3d dX = VectorTools.direction(rectGlobalDup.p1, rectGlobalDup.p2);
		dX.normalize();
		Vector3d dY = VectorTools.direction(rectGlobalDup.p1, rectGlobalDup.p4);
		dY.normalize();
		// Spacing is given as (pixelHeight, pixelWidth, 0) and size as (height, width, 1), both
		// with height first.
		Point3d iPsy = new Point3d(model.getAttributes().getPixelHeight(), model.getAttributes().getPixelWidth(), 0.0);
		GeometryOfSlice duplicate = new GeometryOfSlice(dX, dY, rectGlobalDup.p1, iPsy, 
				geom.getSliceThickness(), new Point3d(model.getHeight(), model.getWidth(), 1));
		System.out.println(duplicate);
		System.out.println(duplicate.getSlicePlane());
		System.out.println();
		
		Rectangle3d parentRect = geom.getSlicePlane();
		Rectangle3d childRect = duplicate.getSlicePlane();
		// Intersecting the two bounded rectangles yields a segment; the Plane3d cast below selects
		// the plane overload, which yields an unbounded line.
		LineSegment3d interLS = parentRect.intersection(childRect);
		System.out.println(interLS);
		
		Line3d interLine = parentRect.intersection((Plane3d) childRect); 
		System.out.println(interLine);
		
		// Moves 1000 units from the line's point along its direction; Line3d is passed as a tuple,
		// so its own components serve as the direction.
		Point3d interP = new Point3d(interLine.point);
		Vector3d interV = new Vector3d(interLine);
		interV.scale(1000.0);
		interP.add(interV);
		System.out.println(interP);
	}
	
	public static void testClip()
	{
		// A unit square lying in the plane z = 10.
		Point3d cTL = new Point3d(0, 0, 10);
		Point3d cBL = new Point3d(1, 0, 10);
		Point3d cBR = new Point3d(1, 1, 10);
		Point3d cTR = new Point3d(0, 1, 10);

		Rectangle3d rect = new Rectangle3d(cTL, cBL, cBR, cTR);
		
		// midL is (0.5, 0, 10) and midR is (0.5, 1, 10), so the rotation axis runs along y through
		// x = 0.5.
		Point3d midL = new Point3d(cTL);
		midL.interpolate(cBL, 0.5);
		Point3d midR = new Point3d(cTR);
		midR.interpolate(cBR, 0.5);
		
		Vector3d dir = VectorTools.direction(midL, midR);
		
		// A 90 degree turn stands the square upright in the plane x = 0.5, reaching z from 9.5 to
		// 10.5.
		Rectangle3d rRect = VectorTools.rotateRectangle3D(rect, new Line3d(midL, dir), Math.toRadians(90.0));
		// The flat square is shifted only after the rotated one was computed, moving it to x from
		// 0.2 to 1.2, which still crosses the plane x = 0.5.
		rect.translate(new Vector3d(0.2, 0.0, 0.0));
		LineSegment3d in = rect.intersection(rRect);
		System.out.println(in);
	}
	
	public static void testCS()
	{
		Point3d cTL = new Point3d(0, 0, 10);
		Point3d cBL = new Point3d(1, 0, 10);
		Point3d cBR = new Point3d(1, 1, 10);
		Point3d cTR = new Point3d(0, 1, 10);

		Rectangle3d rect = new Rectangle3d(cTL, cBL, cBR, cTR);
		
		Point3d midL = new Point3d(cTL);
		midL.interpolate(cBL, 0.5);
		Point3d midR = new Point3d(cTR);
		midR.interpolate(cBR, 0.5);
		
		Vector3d dir = VectorTools.direction(midL, midR);
		
		Rectangle3d rRect = VectorTools.rotateRectangle3D(rect, new Line3d(midL, dir), Math.toRadians(90.0));
		
		// Without the shift, the intersection lies on the rotation axis, from (0.5, 0, 10) to
		// (0.5, 1, 10).
		LineSegment3d in = rect.intersection(rRect);
		CoordinateSystem3d localCS = rRect.getCoordinateSystem();
		Point3d lp = localCS.globalToThis(in.point);
		Point3d lp2 = localCS.globalToThis(in.point2);
		Point3d vTL = localCS.globalToThis(rRect.p1);
		localCS.thisToGlobal(vTL);
		System.out.println(lp);
		System.out.println(lp2);
		System.out.println(vTL);
		
		LineSegment3d lineP1P2 = new LineSegment3d(rRect.p1, rRect.p2);
		LineSegment3d lineP1P4 = new LineSegment3d(rRect.p1, rRect.p4);
		Point3d op = lineP1P2.projection(in.point);
		Point3d xp = lineP1P4.projection(in.point);
		// Each ratio is the distance from p1 to the projected point divided by the edge length,
		// giving a fraction along edge p1-p2 (v1) or p1-p4 (v2); lengths are unsigned, so a
		// projection before p1 also gives a positive value.
		double v1 = VectorTools.direction(rRect.p1, op).length() / VectorTools.direction(rRect.p1, rRect.p2).length();
		double v2 = VectorTools.direction(rRect.p1, xp).length() / VectorTools.direction(rRect.p1, rRect.p4).length();
		
		// The same two fractions are computed for the segment's other end, giving v3 and v4.
		op = lineP1P2.projection(in.point2);
		xp = lineP1P4.projection(in.point2);
		double v3 = VectorTools.direction(rRect.p1, op).length() / VectorTools.direction(rRect.p1, rRect.p2).length();
		double v4 = VectorTools.direction(rRect.p1, xp).length() / VectorTools.direction(rRect.p1, rRect.p4).length();
		System.out.println(v1 + "," + v2  + " -> " + v3 + "," + v4);
	}
}
