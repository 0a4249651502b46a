/*
 * Drives "save as a new series" end to end in the workstation and then checks what the server
 * stored. The test stores one series, opens and hangs it, selects its view and fires the action.
 * It then fills the option pane's number and text fields and confirms. Once the patient view shows
 * a second thumbnail, it reads the new series entity and its gzipped image files back from
 * storage.
 */
package com.elvovia.medical.imaging.view.actions.images;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImage;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.ViewerFixture;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.find.EntityFindSet;

import java.awt.Window;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * "Save as a new series" in the workstation's viewer (Images task): the selected series is copied
 * into a series the user numbers and describes, stored through the server, and listed among the
 * exam's thumbnails.
 */
public class SaveNewSeriesJobTest {

	/**
	 * As a ClassRule, the workstation environment from inWorkstation wraps the whole class rather
	 * than each test.
	 */
	@ClassRule
	public static final TestRule WORKSTATION = ViewerFixture.inWorkstation();

	@Test
	public void selectedImagesAreStoredAsANewListedSeries() throws Exception {
		Series s = new Series("1.2.826.0.1.3680043.2.1125.15.11", "1.2.826.0.1.3680043.2.1125.15.11.1");
		s.patientID = "N1";
		PtsImagingExamination exam = store(s);
		JImagingViewer viewer = showImages(exam, 1);
		applyHangingProtocol(viewer);
		select(view(viewer, 0));
		// The button is found by the action's NAME constant, so a renamed action is still found.
		press(ActionSaveNewSeries.NAME);
		// the user numbers and describes the new series, then confirms
		JOptionPane pane = waitFor(() -> onEdt(() -> {
			// Scans all windows until a showing one holds a JOptionPane; waitFor keeps polling
			// while the lambda yields null.
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JOptionPane.class) != null)
					return find(w, JOptionPane.class);
			return null;
		}));
		onEdt(() -> {
			JFormattedTextField number = find(pane, JFormattedTextField.class);
			number.setText("7");
			// commitEdit moves the typed text into the field's value, which setText alone does
			// not; unparsable text would throw ParseException here.
			number.commitEdit();
			// The number field is skipped by identity because a JFormattedTextField is also a
			// JTextField; every other text field gets the description.
			for (JTextField f : findAll(pane, JTextField.class))
				if (f != number)
					f.setText("Copy");
			// The first button found in the pane is the one clicked to confirm.
			findAll(pane, JButton.class).get(0).doClick();
			return null;
		});
		// the patient view lists it once the save job has stored it
		waitFor(() -> onEdt(() -> thumbnails(viewer) == 2 ? true : null));
		NoahContext ctx = context();
		// Looked up by its description, so "Copy" must name only this series in the collection.
		PtsMedicalImageSeries copy = (PtsMedicalImageSeries) AbstractEntity.findEntity(ctx,
				EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.MedicalImageSeries"), "description", "Copy");
		assertEquals(7, copy.getNumber());
		assertEquals(exam.getUID(), copy.getExamination(ctx).getUID());
		EntityFindSet images = copy.getSeriesImagesSet(ctx);
		// Three images, the fixture's default slice count, which this series keeps.
		assertEquals(3, images.getSize());
		// each stored (gzipped) file holds the pixels of its image, under the new series' UIDs
		for (int i = 1; i <= 3; i++) {
			// Entity indices start at 1, hence slice i - 1 for the source.
			PtsMedicalImage image = (PtsMedicalImage) images.getEntityAt(ctx, i);
			try (DicomInputStream in = new DicomInputStream(
					new GZIPInputStream(image.getImageFileNames(ctx).getImageFileInputStream()))) {
				DicomObject o = in.readDicomObject();
				assertArrayEquals(s.slice(i - 1).getBytes(Tag.PixelData), o.getBytes(Tag.PixelData));
				assertEquals(copy.getSeriesInstanceUID(), o.getString(Tag.SeriesInstanceUID));
				assertEquals(7, o.getInt(Tag.SeriesNumber));
				assertEquals("Copy", o.getString(Tag.SeriesDescription));
				assertEquals(image.getInstanceUID(), o.getString(Tag.SOPInstanceUID));
				// The copy gets a new SOP instance UID, the one its entity records, rather than
				// the source slice's.
				assertNotEquals(s.slice(i - 1).getString(Tag.SOPInstanceUID), o.getString(Tag.SOPInstanceUID));
			}
		}
	}
}
