/*
 * Builds one sagittal header and checks that GeometryOfSlice maps a pixel to patient coordinates
 * and back, gives the far corner as p3, and has no position array once ImagePositionPatient is
 * removed.
 */
package com.elvovia.medical.imaging.model.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.geom.Point2D;

import javax.vecmath.Point3d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.Test;

/** Slice geometry from a DICOM header (PS3.3 C.7.6.2.1.1): pixel to patient coordinate and back. */
public class GeometryOfSliceTest {

	@Test
	public void mapsPixelToPatientAndBack() {
		DicomObject dcm = new BasicDicomObject();
		dcm.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] { 0, 1, 0, 0, 0, -1 }); // sagittal
		dcm.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { -20, -100, 50 });
		dcm.putDoubles(Tag.PixelSpacing, VR.DS, new double[] { 0.5, 0.8 }); // row spacing, column spacing
		dcm.putInt(Tag.Rows, VR.US, 256);
		dcm.putInt(Tag.Columns, VR.US, 128);
		GeometryOfSlice geometry = new GeometryOfSlice(dcm);

		// Column 10 steps 10 * 0.8 = 8 mm along the row direction (0, 1, 0), and row 20 steps 20 *
		// 0.5 = 10 mm along (0, 0, -1), giving (-20, -100 + 8, 50 - 10).
		Point3d p = geometry.getSlicePoint(10, 20); // column 10, row 20
		assertEquals(new Point3d(-20, -92, 40), p);
		Point2D.Double back = geometry.getImagePoint(p);
		assertEquals(10, back.x, 1e-9);
		assertEquals(20, back.y, 1e-9);
		// p3 lies a full 128 columns and 256 rows from the position, at the outer edge of the last
		// pixel.
		assertEquals(new Point3d(-20, -100 + 128 * 0.8, 50 - 256 * 0.5), geometry.getSlicePlane().p3);

		dcm.remove(Tag.ImagePositionPatient);
		assertNull(new GeometryOfSlice(dcm).getImagePositionPatientArray());
	}
}
