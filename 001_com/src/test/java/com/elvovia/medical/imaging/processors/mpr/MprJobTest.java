package com.elvovia.medical.imaging.processors.mpr;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.Set;
import java.util.stream.IntStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.Test;

/**
 * MPR of the viewer (Process task, "MPR") on a stored axial 8 x 8 x 6 volume, 1 mm apart, whose voxel
 * (x, y, z) holds 1000 + 100 h + 10 y + x with h = 2 z (a sample half-way between two slices holds
 * the odd h between): the sagittal view shows one x with y across and h (head up) down its rows, the
 * coronal view one y with x across, the axial view one h.
 */
public class MprJobTest {

	/**
	 * Checks that the rendered pixels of the plane (the samples inside the volume) are voxels whose
	 * axis across equals the column, whose axis down moves by downStep a row and whose third axis is
	 * fixed; gives the count of such pixels.
	 */
	static int plane(ImageModel image, int across, int down, int downStep) throws Exception {
		short[] b = onEdt(() -> (short[]) image.getSource().getBuffer());
		int w = image.getWidth(), n = 0;
		Set<Integer> fixed = new HashSet<>();
		for (int i = 0; i < b.length; i++)
			if (b[i] != 0) {
				int v = b[i] - 1000, r = i / w, c = i % w;
				int[] xyz = { v % 10, v / 10 % 10, v / 100 };
				int[] key = xyz.clone();
				key[across] -= c;
				key[down] -= downStep * r;
				fixed.add(key[0] * 10000 + key[1] * 100 + key[2]);
				n++;
			}
		assertEquals("one plane " + fixed, 1, fixed.size());
		return n;
	}

	@Test
	public void mprShowsTheReformattedPlanes() throws Exception {
		// a volume needs the patient position (here head first supine) to know its axes
		Series series = new Series("1.2.826.0.1.3680043.2.1125.15.30", "1.2.826.0.1.3680043.2.1125.15.30.1") {
			public DicomObject slice(int i) {
				DicomObject o = super.slice(i);
				o.putString(Tag.PatientPosition, VR.CS, "HFS");
				return o;
			}
		};
		series.slices = 6;
		series.pixel = (z, index) -> 1000 + 200 * z + 10 * (index / 8) + index % 8;
		PtsImagingExamination exam = store(series);
		listNewExams();
		JImagingViewer viewer = showImages(exam, 1);
		applyHangingProtocol(viewer);
		select(view(viewer, 0));
		click(viewer, "Imaging.Process.MPR");
		ImageViewMPRLayout mpr = waitFor(() -> onEdt(() -> viewer.getCurrentImageViewPanel().getViewLayout() instanceof ImageViewMPRLayout
				? (ImageViewMPRLayout) viewer.getCurrentImageViewPanel().getViewLayout() : null));
		waitLoaded(viewer);
		// views: sagittal, coronal, axial, 8 mm high; samples past the slices and on the far faces stay background
		ImageModel[] images = onEdt(() -> mpr.getImageViews(false).stream().map(v -> v.getCurrentImage()).toArray(ImageModel[]::new));
		// the sagittal view spans the first slice (values below 1200 only next to it) to the last (above
		// 1877 only next to it), and holds no value outside the series' 1000..2077
		short[] sagittal = onEdt(() -> (short[]) images[0].getSource().getBuffer());
		IntSummaryStatistics values = IntStream.range(0, sagittal.length).map(i -> sagittal[i]).filter(v -> v != 0).summaryStatistics();
		assertTrue(values.toString(), values.getMin() >= 1000 && values.getMin() < 1200 && values.getMax() > 1877 && values.getMax() <= 2077);
		assertTrue(plane(images[0], 1, 2, -2) >= 5 * 7);
		assertTrue(plane(images[1], 0, 2, -2) >= 5 * 7);
		assertTrue(plane(images[2], 0, 1, 1) >= 7 * 7);
	}
}
