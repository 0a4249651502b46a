package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.geometry.CoordinateSystem3d;
import com.elvovia.medical.imaging.model.geometry.GeometryOfSlice;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.model.geometry.VectorTools;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Draws the outline of a source slice on a localizer image. Source points are moved into the
 * localizer's own space (origin at its TLHC, axes row, column and normal, in mm), where the
 * localizer plane is z = 0, and from there into the localizer's pixel coordinates.
 */
public abstract class LocalizerPoster {

	protected GeometryOfSlice localizerGeometry;
	protected CoordinateSystem3d localizerSpace;

	public void setLocalizerGeometry(GeometryOfSlice geometry) {
		localizerGeometry = geometry;
		localizerSpace = geometry.getCoordinateSystem();
	}

	public ArrayList<Line2D.Double> getOutlineOnLocalizerForThisGeometry(GeometryOfSlice source) {
		double[] o = source.getImageOrientationPatient();
		return getOutlineOnLocalizerForThisGeometry(new Vector3d(o[0], o[1], o[2]), new Vector3d(o[3], o[4], o[5]),
				source.getImagePositionPatient(), source.getVoxelSpacing(), source.getSliceThickness(), source.getDimensions());
	}

	public abstract ArrayList<Line2D.Double> getOutlineOnLocalizerForThisGeometry(Vector3d row, Vector3d column,
			Point3d tlhc, Tuple3d voxelSpacing, double sliceThickness, Tuple3d dimensions);

	/** The four corners of the source slice in patient space, in order around it */
	protected Point3d[] getCornersOfSourceRectangleInSourceSpace(Vector3d row, Vector3d column, Point3d tlhc,
			Tuple3d voxelSpacing, Tuple3d dimensions) {
		Rectangle3d r = new GeometryOfSlice(row, column, tlhc, voxelSpacing, 0, dimensions).getSlicePlane();
		return new Point3d[] { r.p1, r.p2, r.p3, r.p4 };
	}

	/** The slice as a slab of its thickness: corners 0-3 half a thickness behind it, 4-7 in front */
	protected Point3d[] getCornersOfSourceCubeInSourceSpace(Vector3d row, Vector3d column, Point3d tlhc,
			Tuple3d voxelSpacing, double sliceThickness, Tuple3d dimensions) {
		Point3d[] face = getCornersOfSourceRectangleInSourceSpace(row, column, tlhc, voxelSpacing, dimensions);
		Vector3d normal = new Vector3d();
		normal.cross(row, column);
		normal.normalize();
		Point3d[] cube = new Point3d[8];
		for (int i = 0; i < 4; i++) {
			cube[i] = new Point3d(face[i]);
			cube[i].scaleAdd(-sliceThickness / 2, normal, cube[i]);
			cube[i + 4] = new Point3d(face[i]);
			cube[i + 4].scaleAdd(sliceThickness / 2, normal, cube[i + 4]);
		}
		return cube;
	}

	protected Point3d transformPointFromSourceSpaceIntoLocalizerSpace(Point3d p) {
		return localizerSpace.globalToThis(p);
	}

	/** A point of the localizer plane (mm) to localizer pixel coordinates */
	protected Point2D.Double transformPointInLocalizerPlaneIntoImageSpace(Point3d p) {
		Tuple3d spacing = localizerGeometry.getVoxelSpacing();
		return new Point2D.Double(p.x / spacing.x, p.y / spacing.y);
	}

	/**
	 * Cuts the 12 edges of a cube given in localizer space with the plane z = 0 and joins the cut
	 * points into a closed outline (in mm of the localizer plane).
	 */
	protected ArrayList<Line2D.Double> getIntersectionsOfCubeWithZPlane(Point3d[] corners) {
		ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
		for (int i = 0; i < 4; i++) {
			int[][] edges = { { i, (i + 1) % 4 }, { i + 4, (i + 1) % 4 + 4 }, { i, i + 4 } };
			for (int[] e : edges) {
				Point3d a = corners[e[0]], b = corners[e[1]];
				if (a.z == 0 && b.z == 0) {
					addPoint(points, a.x, a.y);
					addPoint(points, b.x, b.y);
				} else if ((a.z <= 0 && b.z >= 0) || (a.z >= 0 && b.z <= 0)) {
					double t = a.z / (a.z - b.z);
					addPoint(points, a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
				}
			}
		}
		ArrayList<Line2D.Double> lines = new ArrayList<Line2D.Double>();
		if (points.size() < 2) {
			return lines;
		}
		// the cut of a convex solid is a convex polygon: order its corners by angle around the centre
		double cx = 0, cy = 0;
		for (Point2D.Double p : points) {
			cx += p.x / points.size();
			cy += p.y / points.size();
		}
		final double mx = cx, my = cy;
		points.sort((p, q) -> Double.compare(Math.atan2(p.y - my, p.x - mx), Math.atan2(q.y - my, q.x - mx)));
		int n = points.size() == 2 ? 1 : points.size();
		for (int i = 0; i < n; i++) {
			lines.add(new Line2D.Double(points.get(i), points.get((i + 1) % points.size())));
		}
		return lines;
	}

	private static void addPoint(ArrayList<Point2D.Double> points, double x, double y) {
		for (Point2D.Double p : points) {
			if (Math.abs(p.x - x) < VectorTools.EPSILON && Math.abs(p.y - y) < VectorTools.EPSILON) {
				return;
			}
		}
		points.add(new Point2D.Double(x, y));
	}

	/** Localizer-plane lines (mm) to localizer pixel coordinates */
	protected ArrayList<Line2D.Double> drawOutlineOnLocalizer(ArrayList<Line2D.Double> lines) {
		ArrayList<Line2D.Double> outline = new ArrayList<Line2D.Double>(lines.size());
		for (Line2D.Double l : lines) {
			outline.add(new Line2D.Double(transformPointInLocalizerPlaneIntoImageSpace(new Point3d(l.x1, l.y1, 0)),
					transformPointInLocalizerPlaneIntoImageSpace(new Point3d(l.x2, l.y2, 0))));
		}
		return outline;
	}
}
