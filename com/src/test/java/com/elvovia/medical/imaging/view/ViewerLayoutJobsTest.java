package com.elvovia.medical.imaging.view;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.client.hangingProtocol.HPscreenDefinition;
import com.elvovia.medical.apps.pacs.client.hangingProtocol.HPtabDefinitions;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsHangingProtocol;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.view.JEntitySelectionDialog;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opening exams in the viewer program and hanging their series: each series shows in its cell of
 * the grid chosen in the layout gallery, of the exam's hanging protocol, or of another exam of
 * the open patient loaded through the viewer's own "load exam" action. Series i of an exam has all pixels 500 + 1000 * i.
 */
public class ViewerLayoutJobsTest {

	static final String UID = "1.2.826.0.1.3680043.2.1125.15.3";

	/** Stored before the Examinations view first opens (it lists the exams of that moment). */
	static PtsImagingExamination four, knee, one, other;

	JImagingViewer viewer;

	@BeforeClass
	public static void storeExams() throws Exception {
		four = exam("1", null, 4);
		knee = exam("2", "KNEE HP", 3);
		one = exam("3", null, 1);
		other = exam("4", null, 2);
	}

	@After
	public void closeViewer() throws Exception {
		if (viewer != null)
			SwingUtilities.invokeAndWait(() -> viewer.setVisible(false));
	}

	/** Stores an exam of patient P1 with that many series of one slice and that study description. */
	static PtsImagingExamination exam(String study, String studyDescription, int count) throws Exception {
		Series[] series = new Series[count];
		for (int i = 0; i < count; i++) {
			int value = 500 + 1000 * i;
			series[i] = new Series(UID + study, UID + study + "." + (i + 1)) {
				@Override
				public DicomObject slice(int i) {
					DicomObject o = super.slice(i);
					if (studyDescription != null)
						o.putString(Tag.StudyDescription, VR.LO, studyDescription);
					return o;
				}
			};
			series[i].number = i + 1;
			series[i].description = "S" + (i + 1);
			series[i].slices = 1;
			series[i].pixel = (slice, index) -> value;
		}
		return store(series);
	}

	/** The grey the window of the series (centre 2048, width 4096) gives series i. */
	static int grey(int i) {
		return (500 + 1000 * i) * 256 / 4096;
	}

	/** The grey the view shows in its middle. */
	static int shown(JImageView v) throws Exception {
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
			v.paint(image.getGraphics());
			return image.getRGB(v.getWidth() / 2, v.getHeight() / 2) & 0xff;
		});
	}

	/** The views of the current image panel, once there are that many. */
	List<JImageView> views(int count) throws Exception {
		return waitFor(() -> onEdt(() -> {
			List<JImageView> views = viewer.getCurrentImageViewPanel().getViewLayout().getImageViews(false);
			return views.size() == count ? views : null;
		}));
	}

	/** Chooses the layout (e.g. "1X2") in the View task's layout gallery; gives the views of the current panel. */
	List<JImageView> layout(String name, int count) throws Exception {
		click(viewer, "Imaging.View.Layout.Grid");
		press(name);
		return views(count);
	}

	/** Asserts that the views fill a grid of that many columns row by row and show the greys of those series. */
	void assertShown(List<JImageView> views, int columns, int... series) throws Exception {
		assertEquals(series.length, views.size());
		Rectangle first = null;
		for (int i = 0; i < views.size(); i++) {
			JImageView v = views.get(i);
			Rectangle r = onEdt(() -> SwingUtilities.convertRectangle(v.getParent(), v.getBounds(), viewer.getCurrentImageViewPanel()));
			first = first == null ? r : first;
			assertEquals(first.x + i % columns * first.width, r.x, 2);
			assertEquals(first.y + i / columns * first.height, r.y, 2);
			assertEquals(grey(series[i]), shown(v), 1);
		}
		assertEquals(onEdt(() -> viewer.getCurrentImageViewPanel().getWidth()), columns * first.width, 4);
	}

	@Test
	public void chosenLayoutShowsEachSeriesInItsCell() throws Exception {
		viewer = showImages(four, 4);
		// the user clicks into the image panel, chooses one row of two and hangs the exam's series
		select(view(viewer, 0));
		List<JImageView> views = layout("1X2", 2);
		applyHangingProtocol(viewer);
		assertShown(views, 2, 0, 1);
		views = layout("2X2", 4);
		applyHangingProtocol(viewer);
		assertShown(views, 2, 0, 1, 2, 3);
	}

	/** "ShowImages2" opens a second viewer, linked to the first, with the selected exam. */
	@Test
	public void secondViewerOpensBesideTheFirst() throws Exception {
		viewer = showImages(one, 1);
		JImagingViewer second = showImages(other, 2, "ShowImages2");
		try {
			assertTrue(viewer.isShowing());
			assertTrue(onEdt(() -> second.getTitle()).endsWith(" 2"));
		} finally {
			SwingUtilities.invokeAndWait(() -> second.setVisible(false));
		}
	}

	@Test
	public void hangingProtocolOfTheExamOpensItsPanel() throws Exception {
		NoahContext ctx = context();
		// an MR protocol for studies named "knee": one row of two, series S3 left of S1
		EntityCollection hps = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.equipment.HangingProtocols");
		PtsModalityType mr = (PtsModalityType) AbstractEntity.findEntity(ctx,
				EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.equipment.ModalityTypes"), "code", "MR");
		PtsHangingProtocol hp = (PtsHangingProtocol) AbstractEntity.createEntity(ctx, hps, PtsHangingProtocol.class, mr);
		hp.setCode("HP15C");
		hp.setName("Knee");
		hp.setMatchStudyDescription("knee");
		HPtabDefinitions definitions = new HPtabDefinitions(1, 2);
		definitions.setScreenDefinition(0, new HPscreenDefinition("S3"));
		definitions.setScreenDefinition(1, new HPscreenDefinition("S1"));
		hp.setDefinitions(definitions);
		hps.putEntity(ctx, hp);
		viewer = showImages(knee, 3);
		int panels = onEdt(() -> viewer.getImagePanels().size());
		applyHangingProtocol(viewer);
		assertEquals(panels + 1, (int) onEdt(() -> viewer.getImagePanels().size()));
		assertShown(views(2), 2, 2, 0);
	}

	@Test
	public void examLoadedThroughTheViewerShowsItsSeries() throws Exception {
		viewer = showImages(one, 1);
		long patientUID = other.getPatientUID(context());
		// Patients task > "load exam": the user picks the patient's other exam in the selection dialog
		click(viewer, "Imaging.Patients.LoadExam");
		Window dialog = waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JEntitySelectionDialog && w.isShowing())
					return w;
			return null;
		}));
		waitFor(() -> onEdt(() -> {
			for (JTable t : findAll(dialog, JTable.class))
				for (int i = 0; i < t.getRowCount(); i++)
					if (((CollectionModel) t.getModel()).getUIDAt(i) == other.getUID()) {
						t.setRowSelectionInterval(i, i);
						return true;
					}
			return null;
		}));
		press("SelectEntity");
		waitFor(() -> onEdt(() -> viewer.getPatientViews().get(patientUID).getImageViewAt(2) != null ? true : null));
		// the patient's view shows the loaded exam: its hanging-protocol button fills the image panel
		applyHangingProtocol(viewer);
		List<JImageView> views = views(4);
		assertEquals(grey(0), shown(views.get(0)), 1);
		assertEquals(grey(1), shown(views.get(1)), 1);
	}

	/** Clicks the middle of the view with the key held (Ctrl or Shift), as a user extends the series selection. */
	static void clickHolding(JImageView v, int key) throws Exception {
		onEdt(() -> {
			int x = v.getWidth() / 2, y = v.getHeight() / 2;
			v.dispatchEvent(event(v, MouseEvent.MOUSE_PRESSED, key | InputEvent.BUTTON1_DOWN_MASK, x, y));
			v.dispatchEvent(event(v, MouseEvent.MOUSE_RELEASED, key, x, y));
			return null;
		});
		settle();
	}

	@Test
	public void shiftClickSelectsTheSeriesBackToTheNearestSelectedOne() throws Exception {
		viewer = showImages(four, 4);
		select(view(viewer, 0));
		List<JImageView> views = layout("2X2", 4);
		applyHangingProtocol(viewer);
		// the first series, Ctrl the third, then Shift the fourth: the range runs from the third
		select(views.get(0));
		clickHolding(views.get(2), InputEvent.CTRL_DOWN_MASK);
		clickHolding(views.get(3), InputEvent.SHIFT_DOWN_MASK);
		ContentSelectionModel selection = viewer.getContentSelection();
		for (int i = 0; i < 4; i++) {
			JImageView v = views.get(i);
			assertEquals("series " + i, i >= 2, onEdt(() -> selection.isSeriesSelected(v)));
		}
	}
}
