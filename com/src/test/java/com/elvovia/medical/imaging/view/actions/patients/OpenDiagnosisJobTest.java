/*
 * Checks that the viewer's open-diagnosis action shows a diagnosis saved against an exam. The test
 * stores a one-series exam and writes a diagnosis text entity linked both ways to it. It then
 * opens the exam's images, selects the first view and clicks the action. Finally it polls the
 * showing info-view dialogs on the event thread until one holds an editor pane whose document
 * contains the saved text.
 */
package com.elvovia.medical.imaging.view.actions.patients;

import static com.elvovia.medical.imaging.UserInput.*;
import static com.elvovia.medical.imaging.ViewerFixture.*;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisText;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JEditorPane;

import org.junit.Test;

/**
 * The viewer's "open diagnosis" (Patients task) on the series of an exam whose diagnosis is
 * written: the diagnosis dialog shows the exam's text.
 */
public class OpenDiagnosisJobTest {

	@Test
	public void diagnosisOfTheExamShows() throws Exception {
		Series s = new Series("1.2.826.0.1.3680043.2.1125.15.9", "1.2.826.0.1.3680043.2.1125.15.9.1");
		s.patientID = "D1";
		PtsImagingExamination exam = store(s);
		// the diagnosis as the workstation's diagnosis dialog saves it
		NoahContext ctx = context();
		// Diagnosis texts are kept in their own collection of the base, apart from the exam's
		// collection.
		EntityCollection texts = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.DiagnosisTexts");
		PtsDiagnosisText text = new PtsDiagnosisText(ctx, texts);
		text.setText("Small cyst in the left kidney");
		// The link runs both ways: the text names its exam here, and the exam is given the stored
		// text below.
		text.setExamination(ctx, exam);
		// putEntity's result is used to fetch the stored text back, and that fetched entity, not
		// the local object, is set on the exam.
		exam.setDiagnosisText(ctx, (PtsDiagnosisText) texts.getEntity(ctx, texts.putEntity(ctx, text)));
		// The exam is put back into its own collection so the new diagnosis link is stored before
		// the viewer opens it.
		exam.getCollection().putEntity(ctx, exam);

		JImagingViewer viewer = showImages(exam, 1);
		applyHangingProtocol(viewer);
		select(view(viewer, 0));
		click(viewer, ActionOpenDiagnosis.NAME);
		// The lambda gives null while no matching dialog shows, which keeps waitFor polling.
		// Windows and Swing documents are read on the event thread.
		assertTrue(waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JInfoViewDialog && w.isShowing()) {
					// Every showing JInfoViewDialog is checked, so an unrelated dialog without the
					// pane or text does not end the search.
					InfoView v = ((JInfoViewDialog) w).getTopViewContainer().getViewAt(null, 2);
					JEditorPane pane = v == null ? null : find((Container) v, JEditorPane.class);
					if (pane != null && pane.getDocument().getText(0, pane.getDocument().getLength())
							.contains("Small cyst in the left kidney"))
						return true;
				}
			return null;
		})));
	}
}
