package com.elvovia.medical.imaging.processors.mpr;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImage;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.imaging.ViewerFixture;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.processors.FusionProcessor;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.find.EntityFindSet;

import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * MPR of the workstation's viewer (Process task, "MPR") on a stored axial 8 x 8 x 6 volume, 1 mm apart, whose voxel
 * (x, y, z) holds 1000 + 100 h + 10 y + x with h = 2 z (a sample half-way between two slices holds
 * the odd h between): the sagittal view shows one x with y across and h (head up) down its rows, the
 * coronal view one y with x across, the axial view one h.
 */
public class MprJobTest {

	/** Images › Save of the output series needs the workstation's licence. */
	@ClassRule
	public static final TestRule WORKSTATION = ViewerFixture.inWorkstation();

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

	/** Stores the volume under the study, shows it and opens Process › MPR; gives the MPR layout. */
	static ImageViewMPRLayout openMpr(String study) throws Exception {
		// a volume needs the patient position (here head first supine) to know its axes
		Series series = new Series(study, study + ".1") {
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
		return mpr;
	}

	@Test
	public void mprShowsTheReformattedPlanes() throws Exception {
		ImageViewMPRLayout mpr = openMpr("1.2.826.0.1.3680043.2.1125.15.30");
		// each view opens on the image through the volume's centre: the volume spans the pixels' edges
		// across (x and y 0..8 mm) and the slices' positions along z (0..5 mm)
		for (JImageView v : onEdt(() -> mpr.getImageViews(false))) {
			ImageSeries s = v.getSeries();
			Rectangle3d plane = onEdt(() -> s.getGeometryAt(s.getCurrentImageIndex()).getSlicePlane());
			assertEquals(plane.toString(), 0, plane.distanceFrom(new Point3d(4, 4, 2.5)), 1e-3);
		}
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

	@Test
	public void exportedImageLeavesTheShownImageToItsSlice() throws Exception {
		ImageViewMPRLayout mpr = openMpr("1.2.826.0.1.3680043.2.1125.15.33");
		ImageSeries s = onEdt(() -> mpr.getImageViews(false).get(2).getSeries());
		// an export renders the next image as its own instance, then the view pages on to it
		int next = onEdt(() -> s.getCurrentImageIndex()) + 1;
		onEdt(() -> s.getImageAt(next, true, 0));
		assertEquals(next, onEdt(() -> s.getImageAt(next, false, 0)).getNumber());
	}

	@Test
	public void imageDefinitionTakesTheSliceLocationOfItsImage() throws Exception {
		ImageViewMPRLayout mpr = openMpr("1.2.826.0.1.3680043.2.1125.15.34");
		ImageSeries s = onEdt(() -> mpr.getImageViews(false).get(2).getSeries());
		onEdt(() -> {
			mpr.outputVisible.doClick();
			mpr.outputGapEdit.setValue(1.0);
			mpr.updateAlgorithm();
			return null;
		});
		double shown = onEdt(() -> ((DicomImageModel) s.getImageAt(2, false, 0)).getImageDefinition()).getDouble(Tag.SliceLocation);
		assertEquals(shown, onEdt(() -> s.getImageDefinitionAt(2)).getDouble(Tag.SliceLocation), 1e-3);
	}

	@Test
	public void closingTheMprPanelDisposesItsGenerators() throws Exception {
		ImageViewMPRLayout mpr = openMpr("1.2.826.0.1.3680043.2.1125.15.32");
		JImagingViewer viewer = onEdt(() -> mpr.getPanel().getViewer());
		List<MprGenerator> generators = onEdt(() -> mpr.getImageViews(false).stream()
				.map(v -> ((MprImageSeries) v.getSeries()).getMprGenerator()).collect(Collectors.toList()));
		// the panel tab's close button, confirmed
		SwingUtilities.invokeLater(() -> viewer.onCloseDockable(viewer.getCurrentImageViewPanel()));
		press("OK");
		// a disposed generator lets go of its viewer
		waitFor(() -> generators.stream().allMatch(g -> g.viewer == null) ? true : null);
	}

	@Test
	public void savedOutputSeriesHoldsItsOwnImages() throws Exception {
		ImageViewMPRLayout mpr = openMpr("1.2.826.0.1.3680043.2.1125.15.31");
		NoahContext ctx = context();
		JImageView main = onEdt(() -> mpr.getImageViews(false).get(2));
		// more output slices than the newest image's id, so that new image numbers reach ids stored before
		EntityFindSet volume = ((MprImageSeries) main.getSeries()).getVolume().getOriginalSeriesEntity().getSeriesImagesSet(ctx);
		long newest = 0;
		for (int i = 1; i <= volume.getSize(); i++)
			newest = Math.max(newest, volume.getEntityAt(ctx, i).getUID());
		int slices = (int) newest + 4;
		onEdt(() -> {
			mpr.outputVisible.doClick();
			mpr.outputSlicesEdit.setValue(slices);
			mpr.updateAlgorithm();
			return null;
		});
		select(main);
		click(main.getViewer(), "Imaging.Images.Save");
		// the save job puts the stored series entity into the series
		EntityFindSet images = waitFor(() -> {
			PtsMedicalImageSeries saved = ((MprImageSeries) main.getSeries()).getSeriesEntity(ctx);
			return saved.isPersistent() && saved.getSeriesImagesSet(ctx).getSize() == slices ? saved.getSeriesImagesSet(ctx) : null;
		});
		Set<String> uids = new HashSet<>();
		for (int i = 1; i <= slices; i++) {
			PtsMedicalImage image = (PtsMedicalImage) images.getEntityAt(ctx, i);
			try (DicomInputStream in = new DicomInputStream(
					new GZIPInputStream(image.getImageFileNames(ctx).getImageFileInputStream()))) {
				DicomObject o = in.readDicomObject();
				assertEquals(image.getInstanceUID(), o.getString(Tag.SOPInstanceUID));
				assertEquals(image.getImageNumber(), o.getInt(Tag.InstanceNumber));
				uids.add(image.getInstanceUID());
			}
		}
		assertEquals(slices, uids.size());
	}

	@Test
	public void fusedImageWritesItsOwnPixels() throws Exception {
		Series first = new Series("1.2.826.0.1.3680043.2.1125.15.41", "1.2.826.0.1.3680043.2.1125.15.41.1");
		Series second = new Series(first.studyUID, first.studyUID + ".2");
		second.number = 2;
		first.slices = second.slices = 1;
		first.pixel = (slice, index) -> 1000;
		second.pixel = (slice, index) -> 3000;
		PtsImagingExamination exam = store(first, second);
		listNewExams();
		JImagingViewer viewer = showImages(exam, 2);
		applyHangingProtocol(viewer);
		FusionProcessor fusion = new FusionProcessor(context());
		fusion.setOutputSeriesBaseName("Fusion");
		fusion.setWeight1(1);
		fusion.setWeight2(1);
		// both series selected, as fusion needs
		JImageView firstView = view(viewer, 0), secondView = view(viewer, 1);
		onEdt(() -> {
			ContentSelectionModel selection = viewer.getContentSelection();
			selection.clearSelection();
			selection.addSeriesSelection(firstView, false);
			selection.addSeriesSelection(secondView, false);
			return null;
		});
		fusion.processImages(viewer);
		// the fusion panel's third view shows the output series
		DicomImageModel fused = waitFor(() -> onEdt(() -> {
			List<JImageView> views = viewer.getCurrentImageViewPanel().getViewLayout().getImageViews(false);
			ImageSeries output = views.size() == 3 ? views.get(2).getSeries() : null;
			return output != null && output.getImageCount() == 1 ? (DicomImageModel) output.getImageAt(1, false, 0) : null;
		}));
		settle();
		// the pixels written for a save are the fused 2000s, little endian
		byte[] pixels = onEdt(() -> fused.getImagePixels());
		assertEquals(2000, (pixels[0] & 0xff) | (pixels[1] & 0xff) << 8);
	}
}
