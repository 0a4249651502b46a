package com.elvovia.medical.imaging.model.geometry;

import com.elvovia.medical.imaging.model.annotations.LocalizerPoster;

import java.awt.geom.Line2D;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Special LocalizerPoster that depicts a sourceImage as a Cube outline.
 * Useful to get a feeling of where a sourceImage might lie in 3-space relative to another
 * primary image.
 */
public class IntersectVolume extends LocalizerPoster {

	@Override
	public ArrayList<Line2D.Double> getOutlineOnLocalizerForThisGeometry(Vector3d rowDirection, Vector3d columnDirection,
			Point3d origin, Tuple3d voxelSize, double sliceThickness, Tuple3d dimensions) {
		// Corners come back in source space and must be moved into localizer space before the
		// plane intersection below, which works on localizer coordinates.
		Point3d[] intersectionsWithCube = getCornersOfSourceCubeInSourceSpace(rowDirection, columnDirection, origin, voxelSize, sliceThickness, dimensions);
		int iCorner = 0;
		for (Point3d corner : intersectionsWithCube) {
			intersectionsWithCube[iCorner++] = transformPointFromSourceSpaceIntoLocalizerSpace(corner);
		}
		ArrayList<Line2D.Double> outline2d = getIntersectionsOfCubeWithZPlane(intersectionsWithCube);
		if (outline2d.size() > 0) {
			return drawOutlineOnLocalizer(outline2d);
		} 
		// No intersection yields null rather than an empty list, so callers must check for null.
		return null;
	}
}
