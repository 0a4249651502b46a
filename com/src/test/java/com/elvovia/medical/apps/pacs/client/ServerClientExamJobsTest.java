/*
 * Drives a client frame of the shared test server through exam views that need server-side roles:
 * ordered exams, the exam order, auto-scheduling and workflow steps. Class setup creates the user
 * "typist" with two roles and opens one frame logged in as that user, and its client context is
 * then used by every helper. `exam` and `collection` store entities directly through that context,
 * while `open`, `button` and `click` drive the Swing views. Each test stores its data first, then
 * presses named buttons and uses `waitFor` to poll until the stored exam or the dialogs reach the
 * expected state.
 */
package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.confirm;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.dialog;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.editing;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.form;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.pick;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.press;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.refresh;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.select;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.uids;
import static com.elvovia.medical.imaging.ViewerFixture.findAll;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elvovia.medical.apps.pacs.TestServer;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExaminationOrder;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.entities.schedule.PtsScheduledExaminationSuggestion;
import com.elvovia.medical.apps.pacs.entities.schedule.PtsSchedulingFilter;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.scheduler.DateTimeTools;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.medical.apps.pacs.startup.JPtsDirectLoginDialog;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JConfirmSelectionDialog;
import com.elvovia.noah.client.rich.view.JEntitySelectionDialog;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.server.ApplicationServer;

import java.awt.Container;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The exam jobs that the RIS-PACS server's clients have and the workstation's edition has not:
 * ordered exams, the exam order, auto-scheduling and the workflow, in a client frame of the server
 * (TestServer) logged in as a user with the Secretary and DiagnosisTypist roles.
 */
public class ServerClientExamJobsTest {
	/**
	 * Static and set once for the class, so every test runs in the same session and the patients
	 * and exams stored by earlier tests stay in the collections for later ones.
	 */
	static JClientFrame frame;
	/**
	 * Client context of the frame; every helper reads and writes entities through it, so it is set
	 * only after the frame is shown and must be ready before any test runs.
	 */
	static NoahContext ctx;

	@BeforeClass
	public static void clientOfTheServer() throws Exception {
		ApplicationServer server = TestServer.get();
		NoahContext service = TestServer.serviceContext();
		// The service context is closed in the finally block even when creating the profile or
		// assigning a role fails.
		try {
			// The role assignments below refer to this profile, so it has to be created first.
			server.getSecurityService().createUserProfile(service, "typist", "typist".toCharArray(), "", false);
			server.getSecurityService().assignUserProfileRole(service, "typist", "Secretary");
			server.getSecurityService().assignUserProfileRole(service, "typist", "DiagnosisTypist");
		} finally {
			service.close();
		}
		// The direct login dialog already carries the user name and password, so no login form has
		// to be answered before the frame is usable.
		frame = onEdt(() -> (JClientFrame) Noah.createClientFrame("pts.workstation", null, PTSInitializer.getTheme(),
				new JPtsDirectLoginDialog(PTSInitializer.getTheme(), "test", "Login", "typist", "typist".toCharArray(), server), null));
		onEdt(() -> { frame.setVisible(true); return null; });
		ctx = frame.getClientContext();
	}

	/** Opens the view of that name (or brings the open one up to date). */
	static InfoView open(String name) throws Exception {
		// Opens the view in browse mode in the container of the frame's current context; the
		// refresh afterwards makes the list show entities stored just before.
		InfoView view = onEdt(() -> ((NoahClientFrameContext) frame.getFrameContext()).getViewContainer().open(
				new InfoViewsContents(frame.getFrameContext().getClient().getViewSpec(name), CollectionViewSpec.BROWSE_MODE)));
		refresh(view);
		return view;
	}

	static EntityCollection collection(String name) throws Exception {
		return EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, name);
	}

	/**
	 * Stores a new patient first, because the exam refers to it, then an exam on the modality
	 * named "PACS" in the given workflow state; with a start date the end is `minutes` later, e.g.
	 * 120 gives an end 7,200,000 ms after the start.
	 */
	static PtsImagingExamination exam(String state, Date start, int minutes) throws Exception {
		EntityCollection patients = collection("pts.patients.Patients");
		PtsPatient p = new PtsPatient(ctx, patients);
		p.setLastName(ctx, "Patient " + state);
		// putEntity returns the UID, and getEntity reads back the stored copy, which is what the
		// exam must point to.
		p = (PtsPatient) patients.getEntity(ctx, patients.putEntity(ctx, p));
		EntityCollection exams = collection("pts.patients.Examinations");
		PtsImagingExamination exam = new PtsImagingExamination(ctx, exams);
		exam.setPatient(ctx, p);
		exam.setModality(ctx, (PtsModality) AbstractEntity.findEntity(ctx, collection("pts.equipment.Modalities"), "name", "PACS"));
		exam.setState(ctx, WorkflowService.getInstance().getStateMachine().getState(ctx, state));
		if (start != null) {
			exam.setStartDate(ctx, start);
			// The L suffix keeps the multiplication in long arithmetic.
			exam.setEndDate(ctx, new Date(start.getTime() + minutes * 60000L));
		}
		return (PtsImagingExamination) exams.getEntity(ctx, exams.putEntity(ctx, exam));
	}

	/**
	 * Rereads the exam from its collection, so the waits see the state saved by the server-side
	 * action and not the copy held by an open form.
	 */
	static PtsExamination stored(long uid) throws Exception {
		return (PtsExamination) collection("pts.patients.Examinations").getEntity(ctx, uid);
	}

	/** Waits for the button of that name in the view. */
	static JButton button(Object view, String name) throws Exception {
		return waitFor(() -> onEdt(() -> {
			for (JButton b : findAll((Container) view, JButton.class))
				if (name.equals(b.getName()))
					return b;
			return null;
		}));
	}

	static void click(JButton button) {
		// Queued on the event thread instead of being waited for, because a click that opens a
		// modal dialog would not return until that dialog closes.
		SwingUtilities.invokeLater(button::doClick);
	}

	@Test
	public void showExaminationOrderOpensTheOrderOfTheExam() throws Exception {
		PtsImagingExamination exam = exam("120", null, 0);
		EntityCollection orders = collection("pts.patients.ExaminationOrders");
		PtsExaminationOrder o = new PtsExaminationOrder(ctx, orders);
		o.setPatient(ctx, exam.getPatient(ctx));
		o = (PtsExaminationOrder) orders.getEntity(ctx, orders.putEntity(ctx, o));
		// The link is stored only by the second putEntity below; without it the form would have no
		// order to show.
		exam.setExaminationOrder(ctx, o);
		exam.getCollection().putEntity(ctx, exam);
		EntityView form = editing(open("pts.patients.Examinations"), exam.getUID());
		press((InfoView) form, "ShowExaminationOrder");
		JInfoViewDialog d = dialog(JInfoViewDialog.class);
		assertEquals(o.getUID(), ExamJobsTest.shown(d));
		onEdt(() -> { d.closeDialog(); return null; });
	}

	/** The ordered exam picked in the add form takes the new exam's date and time and becomes scheduled (120). */
	@Test
	public void orderedExamTakesTheDateOfTheNewExam() throws Exception {
		PtsImagingExamination ordered = exam("110", null, 0);
		InfoView exams = open("pts.patients.Examinations");
		press(exams, "AddEntity");
		// The add form is found by its entity not yet being persistent; its proposed date is read
		// before the ordered exam is picked, since that is the date the ordered exam must take.
		EntityView form = form(exams, "entityview.AddEntity", e -> !e.isPersistent());
		Date date = onEdt(() -> ((PtsExamination) form.getEntity()).getDate(ctx));
		press((InfoView) form, "OrderedExams");
		pick(dialog(JEntitySelectionDialog.class), ordered.getUID());
		// After the pick, the same view edits the ordered exam, recognised by its UID.
		form(exams, "entityview.EditEntity", e -> e.getUID() == ordered.getUID());
		press((InfoView) form, "SaveEntity");
		// The state is checked first, so the date comparison runs only once the save has reached
		// the stored exam.
		waitFor(() -> "120".equals(stored(ordered.getUID()).getState(ctx).getCode(ctx)) ? true : null);
		assertEquals(date, stored(ordered.getUID()).getDate(ctx));
	}

	/** With the modality busy from now for two hours, the first suggested slot starts when it is free again. */
	@Test
	public void autoScheduleSuggestsTheFirstFreeSlotOfTheModality() throws Exception {
		DateTime busy = DateTimeTools.getPreviousTimeThreshold(new DateTime(), 5);
		// The PACS modality is busy for 120 minutes from `busy`; e.g. busy at 10:05 means the
		// first free slot, and so the expected start, is 12:05.
		exam("120", busy.toDate(), 120);
		PtsImagingExamination exam = exam("150", null, 0);
		EntityView form = editing(open("pts.patients.Examinations"), exam.getUID());
		press((InfoView) form, "AutoScheduleExam");
		JInfoViewDialog d = dialog(JInfoViewDialog.class);
		// The dialog's first view is the scheduling filter form, and the suggestions are its first
		// detail view, which appears and fills later, hence the separate waits.
		EntityView filter = waitFor(() -> onEdt(() -> (EntityView) d.getTopViewContainer().getFirstView()));
		InfoView suggestions = waitFor(() -> onEdt(() -> filter.getDetailViews().isEmpty() ? null : filter.getDetailViews().get(0)));
		long first = waitFor(() -> uids(suggestions).isEmpty() ? null : uids(suggestions).get(0));
		select(suggestions, first);
		press(suggestions, "SelectScheduledSuggestion");
		waitFor(() -> onEdt(() -> d.isShowing() ? null : true));
		// Compares the start date of the form's entity, which the chosen suggestion sets, and not
		// the stored exam.
		assertEquals(busy.plusHours(2).toDate(), onEdt(() -> ((PtsExamination) form.getEntity()).getStartDate(ctx)));
	}

	/** An exam of the modality later on the window's last day, after its end, leaves the window free to its end. */
	@Test
	public void autoScheduleIgnoresBusyTimeAfterTheWindow() throws Exception {
		// Window from 12:00 to 14:00 two days ahead, with the modality busy only from 15:00 to
		// 15:30.
		DateTime end = new DateTime().plusDays(2).withTime(14, 0, 0, 0);
		exam("120", end.plusHours(1).toDate(), 30);
		// The filter is built and queried directly rather than through the dialog, for an exam in
		// state 150 that has no date.
		PtsSchedulingFilter filter = new PtsSchedulingFilter(ctx, null, exam("150", null, 0));
		filter.setModality(ctx, (PtsModality) AbstractEntity.findEntity(ctx, collection("pts.equipment.Modalities"), "name", "PACS"));
		filter.setStartDate(end.minusHours(2).toDate());
		filter.setEndDate(end.toDate());
		EntityFindSet found = filter.getSuggestions(ctx).getEntities(ctx, 100);
		// Indexes in the find set run from 1 to getSize(), so this is the last suggestion, which
		// must reach the window's end at 14:00.
		assertEquals(end.toDate(), ((PtsScheduledExaminationSuggestion) found.getEntityAt(ctx, found.getSize())).getEndTime());
	}

	/**
	 * From 120 the user's roles allow 110, 220 and 150 (Secretary) and 190 (DiagnosisTypist, the
	 * heaviest edge); from 190 only 210 (Secretary); from 210 nothing.
	 */
	@Test
	public void advanceWorkflowFollowsTheHeaviestEdgeOfTheUsersRoles() throws Exception {
		PtsImagingExamination exam = exam("120", null, 0);
		InfoView exams = open("pts.patients.Examinations");
		EntityView form = editing(exams, exam.getUID());
		// the workflow button is named after the state it leads to
		click(button(form, "State_190"));
		// The step needs confirming before the state is written.
		confirm(dialog(JConfirmSelectionDialog.class));
		waitFor(() -> "190".equals(stored(exam.getUID()).getState(ctx).getCode(ctx)) ? true : null);
		// the list shows the stored exam once the task has refreshed it and the frame leaves its wait mode
		waitFor(() -> onEdt(() -> ((RootPaneContainer) frame).getGlassPane().isVisible() ? null : true));

		select(exams, exam.getUID());
		press(exams, "ShowDiagnosis");
		JInfoViewDialog d = dialog(JInfoViewDialog.class);
		// The diagnosis dialog's view at index 2 holds the workflow buttons for the exam now in
		// state 190.
		InfoView text = waitFor(() -> onEdt(() -> d.getTopViewContainer().getViewAt(null, 2)));
		JButton advance = button(text, "State_210");
		click(advance);
		// The confirmation is looked up with the diagnosis dialog given as an argument, since that
		// dialog is the one in front.
		confirm(dialog(JConfirmSelectionDialog.class, d));
		waitFor(() -> "210".equals(stored(exam.getUID()).getState(ctx).getCode(ctx)) ? true : null);
		// The button is disabled only after the state change is processed, so the wait comes
		// before the assertion; in 210 the user has no further step.
		waitFor(() -> onEdt(() -> advance.isEnabled() ? null : true));
		assertFalse(onEdt(() -> advance.isEnabled()));
	}
}
