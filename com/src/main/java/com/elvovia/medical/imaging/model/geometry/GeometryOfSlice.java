package com.elvovia.medical.imaging.model.geometry;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Geometry of one image slice in patient space (mm), as DICOM PS3.3 C.7.6.2 defines it: the row
 * vector runs along a row (to the right), the column vector down a column, and the image position
 * is the centre of the first transmitted pixel (TLHC). Image space is (column, row) in pixels, so
 * pixel (x, y) lies at TLHC + row * x * spacing.x + column * y * spacing.y. Voxel spacing and
 * dimensions are kept in that order: x along a row (column spacing, Columns), y down a column
 * (row spacing, Rows).
 */
public class GeometryOfSlice {

	Vector3d row;
	Vector3d column;
	Vector3d normal;
	Point3d tlhc;
	double[] imagePosition;
	Tuple3d voxelSpacing;
	Tuple3d dimensions;
	double sliceThickness;

	/**
	 * Reads Image Orientation, Image Position, Pixel Spacing, Slice Thickness, Rows and Columns.
	 * Without Image Position the corner is taken as the origin and getImagePositionPatientArray
	 * gives null.
	 */
	public GeometryOfSlice(DicomObject def) {
		double[] o = def.getDoubles(Tag.ImageOrientationPatient);
		double[] ps = def.getDoubles(Tag.PixelSpacing, new double[] { 1, 1 });
		imagePosition = def.getDoubles(Tag.ImagePositionPatient);
		sliceThickness = def.getDouble(Tag.SliceThickness, 0);
		init(new Vector3d(o[0], o[1], o[2]), new Vector3d(o[3], o[4], o[5]),
				imagePosition != null ? new Point3d(imagePosition) : new Point3d(),
				new Vector3d(ps[1], ps[0], sliceThickness),
				new Vector3d(def.getInt(Tag.Columns), def.getInt(Tag.Rows), 1));
	}

	public GeometryOfSlice(Vector3d row, Vector3d column, Point3d tlhc, Tuple3d voxelSpacing,
			double sliceThickness, Tuple3d dimensions) {
		this.sliceThickness = sliceThickness;
		init(row, column, tlhc, voxelSpacing, dimensions);
		imagePosition = new double[3];
		tlhc.get(imagePosition);
	}

	private void init(Vector3d row, Vector3d column, Point3d tlhc, Tuple3d voxelSpacing, Tuple3d dimensions) {
		this.row = new Vector3d(row);
		this.column = new Vector3d(column);
		this.tlhc = new Point3d(tlhc);
		this.voxelSpacing = new Vector3d(voxelSpacing);
		this.dimensions = new Vector3d(dimensions);
		normal = new Vector3d();
		normal.cross(this.row, this.column);
		normal.normalize();
	}

	/** Image Position (Patient), or null when the header had none */
	public double[] getImagePositionPatientArray() {
		return imagePosition == null ? null : imagePosition.clone();
	}

	/** Row direction cosines, then column direction cosines */
	public double[] getImageOrientationPatient() {
		return new double[] { row.x, row.y, row.z, column.x, column.y, column.z };
	}

	public Point3d getImagePositionPatient() {
		return new Point3d(tlhc);
	}

	public Vector3d getNormal() {
		return new Vector3d(normal);
	}

	/** p1 = TLHC, p2 at the end of the first row, p3 opposite p1, p4 at the end of the first column */
	public Rectangle3d getSlicePlane() {
		Point3d p2 = getSlicePoint(dimensions.x, 0);
		Point3d p4 = getSlicePoint(0, dimensions.y);
		return new Rectangle3d(tlhc, p2, getSlicePoint(dimensions.x, dimensions.y), p4);
	}

	public double getSliceThickness() {
		return sliceThickness;
	}

	public Tuple3d getVoxelSpacing() {
		return voxelSpacing;
	}

	public Tuple3d getDimensions() {
		return dimensions;
	}

	/** Origin TLHC, axes row, column and normal, in mm */
	public CoordinateSystem3d getCoordinateSystem() {
		return new CoordinateSystem3d(tlhc, row, column, normal);
	}

	/** Patient point to image pixel coordinates (x = column, y = row) */
	public Point2D.Double getImagePoint(Point3d p) {
		Vector3d v = new Vector3d(p);
		v.sub(tlhc);
		return new Point2D.Double(v.dot(row) / voxelSpacing.x, v.dot(column) / voxelSpacing.y);
	}

	/** Image pixel coordinates to the patient point */
	public Point3d getSlicePoint(double x, double y) {
		Point3d p = new Point3d(tlhc);
		p.scaleAdd(x * voxelSpacing.x, row, p);
		p.scaleAdd(y * voxelSpacing.y, column, p);
		return p;
	}

	public Line2D.Double getImageLine(LineSegment3d segment) {
		return new Line2D.Double(getImagePoint(segment.point), getImagePoint(segment.point2));
	}

	@Override
	public String toString() {
		return "Geometry of slice: [TLHC: " + tlhc + ", row: " + row + ", column: " + column + ", normal: " + normal
				+ ", spacing: " + voxelSpacing + ", thickness: " + sliceThickness + ", dimensions: " + dimensions + "]";
	}
}
