/*
 * Checks that a user form filled from an exam's user-forms tab stores its fields for that exam. It
 * stores a category, a form of that category with formPages set to FindingsPage, a patient, and an
 * exam in that category. It then opens the exam's edit form on the user-forms detail and presses
 * FillUserForm on the form's row. Text goes into the findings page of the UserFormsFiller dialog,
 * the dialog is closed through a window-closing event, and FormTools is polled for the stored
 * fields.
 */
package com.elvovia.medical.apps.pacs.client.forms;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.*;
import static com.elvovia.medical.imaging.ViewerFixture.find;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.entities.basic.PtsUserForm;
import com.elvovia.medical.apps.pacs.entities.basic.PtsUserFormField;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.forms.FindingsPage;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import org.junit.Test;

/**
 * A user form of the exam's category filled from the exam's user-forms tab ("FillUserForm"): its
 * pages (loaded by name from the forms package) show in a dialog, and on closing it their fields
 * are stored for the exam.
 */
public class FillUserFormTest {

	@Test
	public void filledFormFieldsAreStoredForTheExam() throws Exception {
		NoahContext ctx = ctx();
		PtsExamCategory ct = (PtsExamCategory) put(collection("pts.patients.ExamCategories"), "code", "CT", "name", "CT");
		// The form's category is the exam's own category ct, and its formPages names the page
		// class that is looked up later.
		PtsUserForm consent = (PtsUserForm) put(collection("pts.basic.UserForms"), "code", "F1", "name", "Findings", "category", ct,
				"formPages", "FindingsPage");
		PtsPatient patient = (PtsPatient) put(collection("pts.patients.Patients"), "lastName", "Formed");
		// The exam's state is taken from the workflow state machine by the code "120", as stored.
		PtsExamination exam = (PtsExamination) put(collection("pts.patients.Examinations"), "patient", patient, "category", ct,
				"modality", AbstractEntity.findEntity(ctx, collection("pts.equipment.Modalities"), "name", "PACS"),
				"state", WorkflowService.getInstance().getStateMachine().getState(ctx, "120"));

		// editing selects the exam and opens its edit form; detail selects the user-forms tab and
		// returns it once it shows.
		InfoView forms = detail(editing(open("pts.patients.Examinations"), exam.getUID()), "pts.basic.UserForms_detail");
		select(forms, consent.getUID());
		press(forms, "FillUserForm");
		// Waits for the showing filler window that the queued press opens.
		UserFormsFiller filler = dialog(UserFormsFiller.class);
		FindingsPage page = onEdt(() -> find(filler, FindingsPage.class));
		// Setting the text and closing run in one event-thread task, so the text is already in the
		// field when the closing handler runs.
		onEdt(() -> {
			page.findings.setText("No contrast reaction");
			// The close goes through WINDOW_CLOSING, as a click on the window's close box does, so
			// the window's closing handling runs.
			filler.dispatchEvent(new WindowEvent(filler, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		// Polls until getFilledFormFields returns a map for the form "Findings" and this exam; the
		// map is keyed by field name.
		HashMap<String, PtsUserFormField> fields = waitFor(() -> FormTools.getFilledFormFields(ctx, "Findings", exam));
		// The "findings" entry must carry the text typed into the page's findings field.
		assertEquals("No contrast reaction", fields.get("findings").getStringValue());
	}
}
