package com.elvovia.medical.imaging.view.actions.view.synchronizer;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;

import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Localizer lines and synchronisation sets of the viewer (View task), on two series of one study
 * shown side by side (layout 1X2): a coronal localizer shows the line of the axial slice that the
 * other view shows, and two axial series in a sync set scroll together.
 */
public class SynchronizationJobsTest {

	static PtsImagingExamination localized, pair;
	JImagingViewer viewer;

	/** Stores both studies and lists them in the Examinations view. */
	@BeforeClass
	public static void storeExams() throws Exception {
		// a coronal localizer 8 wide and 16 high, from z = 10 down to z = -6, and three axial slices at z = 0, 1, 2
		Series localizer = series("1.1", 1);
		localizer.rows = 16;
		localizer.orientation = new double[] { 1, 0, 0, 0, 0, -1 };
		localizer.position = new double[] { 0, 4, 10 };
		localized = store(localizer, series("1.2", 3));
		pair = store(series("2.1", 4), series("2.2", 4));
		listNewExams();
	}

	@After
	public void closeViewer() throws Exception {
		if (viewer != null)
			SwingUtilities.invokeAndWait(() -> viewer.setVisible(false));
	}

	/** A series of n slices numbered n, in study "...15.32" + the uid's first digit and that study's frame of reference. */
	static Series series(String uid, int n) {
		Series s = new Series("1.2.826.0.1.3680043.2.1125.15.32" + uid.charAt(0), "1.2.826.0.1.3680043.2.1125.15.32" + uid) {
			public DicomObject slice(int i) {
				DicomObject o = super.slice(i);
				o.putString(Tag.FrameOfReferenceUID, VR.UI, studyUID + ".9");
				return o;
			}
		};
		s.number = s.slices = n;
		s.pixel = (slice, index) -> 1000;
		return s;
	}

	/** Opens the series side by side, selects both views and gives them. */
	static List<JImageView> sideBySide(JImagingViewer viewer) throws Exception {
		select(view(viewer, 0));
		click(viewer, "Imaging.View.Layout.Grid");
		press("1X2");
		waitFor(() -> onEdt(() -> viewer.getCurrentImageViewPanel().getViewLayout().getImageViews(false).size() == 2 ? true : null));
		applyHangingProtocol(viewer);
		click(viewer, "Imaging.View.SelectAll");
		return onEdt(() -> viewer.getCurrentImageViewPanel().getViewLayout().getImageViews(false));
	}

	/** Turns the mouse wheel one step down over the view, as a user scrolls to the next image. */
	static void scroll(JImageView v) throws Exception {
		onEdt(() -> {
			v.dispatchEvent(new MouseWheelEvent(v, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 10, 10, 0,
					false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
			return null;
		});
		settle();
	}

	/** The mean view row of the localizer line's colour in the painted view, or -1 without one. */
	static double lineRow(JImageView v) throws Exception {
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
			v.paint(image.getGraphics());
			double sum = 0;
			int n = 0;
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++)
					if ((image.getRGB(x, y) & 0xffffff) == (LocalizerAnnotation.EVO_COLOR_MAIN.getRGB() & 0xffffff)) {
						sum += y;
						n++;
					}
			return n == 0 ? -1 : sum / n;
		});
	}

	@Test
	public void localizerShowsTheLineOfTheCurrentSlice() throws Exception {
		viewer = showImages(localized, 2);
		List<JImageView> views = sideBySide(viewer);
		click(viewer, "Imaging.View.AddLocalizerSynchronizer");
		// slice z (1 thick) lies at localizer row 10 - z: its outline is centred there, within half a row
		double[] rowsAt = screen(views.get(0), 0, 10, 0, 9, 0, 8);
		double halfRow = (rowsAt[1] - rowsAt[3]) / 2;
		for (int z = 1; z <= 2; z++) {
			scroll(views.get(1));
			double row = rowsAt[2 * z + 1];
			waitFor(() -> Math.abs(lineRow(views.get(0)) - row) < halfRow ? true : null);
		}
	}

	@Test
	public void viewsOfASyncSetScrollTogether() throws Exception {
		viewer = showImages(pair, 2);
		List<JImageView> views = sideBySide(viewer);
		// the sync settings offer the selected views as the current set: the user adds it
		click(viewer, "Imaging.View.Synchronizer");
		press("Imaging.View.AddSyncSet");
		waitFor(() -> onEdt(() -> viewer.getSynchronizationManager().getSyncSets().size() == 1 ? true : null));
		scroll(views.get(0));
		scroll(views.get(0));
		assertEquals(3, views.get(0).getSeries().getCurrentImageIndex());
		waitFor(() -> onEdt(() -> views.get(1).getSeries().getCurrentImageIndex() == 3 ? true : null));
	}
}
