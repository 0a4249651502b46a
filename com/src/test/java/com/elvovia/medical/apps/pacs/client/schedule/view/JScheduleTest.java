/*
 * Drives the workstation's exam schedule view in tests. A class setup stores three exams for today
 * at 9:00, 11:30 and 14:00, then opens the view over them. Each test switches the calendar layout
 * through the view's buttons or the overview calendar, then works on the exam views that the main
 * date area builds. User input is simulated by mouse events dispatched straight to that date area
 * and by clicks queued on the event thread. Results are read back on the event thread from the
 * calendar grid and from the stored examinations collection. The static fields are shared by all
 * tests, so the setup must run before any helper, and exams that one test adds or moves stay for
 * the tests after it.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.collection;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.dialog;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.fill;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.frame;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.home;
import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.press;
import static com.elvovia.medical.imaging.ViewerFixture.find;
import static com.elvovia.medical.imaging.ViewerFixture.findAll;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.client.schedule.spec.ScheduleViewSpec;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamState;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivityBase;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.solterio.calendar.activity.Activity;
import com.solterio.calendar.activity.ActivityDepository;
import com.solterio.calendar.activity.view.ActivityView;
import com.solterio.calendar.datearea.DateGrid;
import com.solterio.calendar.datearea.ThemeDateArea;
import com.solterio.util.dates.DateRange;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The schedule view of the workstation ("pts.schedule.ExamsSchedule") over exams in H2: the day,
 * week and month layouts show each exam at its time; an exam is added by a double click on a free
 * time, edited and deleted from its menu, moved by dragging and stored by the save button; the
 * print button prints the calendar.
 */
public class JScheduleTest {
	/**
	 * Client context of the workstation frame; every entity read and write in the helpers passes
	 * it.
	 */
	static NoahContext ctx;
	/**
	 * Start instants in local time today, computed once when the class loads, so every test
	 * compares against the same values.
	 */
	static long nine = todayAt(9, 0), halfPastEleven = todayAt(11, 30), two = todayAt(14, 0);
	/**
	 * UIDs returned by putExam for the seeded exams; examViews yields a result only once all three
	 * have views.
	 */
	static long exam1, exam2, exam3;
	/**
	 * The opened schedule view, target of the layout, save, refresh and print button presses.
	 */
	static InfoView view;
	static JSchedule schedule;
	/**
	 * Main calendar's date area; mouse events are dispatched to it and activity views are built
	 * from its current grid.
	 */
	static ThemeDateArea area;

	@BeforeClass
	public static void openScheduleOverExams() throws Exception {
		JClientFrame frame = frame();
		ctx = frame.getClientContext();
		// Durations of 30, 45 and 30 minutes are what the day-layout assertions compare with the
		// pixel heights of the views.
		exam1 = putExam(nine, 30);
		exam2 = putExam(halfPastEleven, 45);
		exam3 = putExam(two, 30);
		// Opened on the event thread with the schedule spec in its default mode; the returned
		// InfoView is kept for later presses.
		view = onEdt(() -> ((NoahClientFrameContext) frame.getFrameContext()).getViewContainer().open(
				new InfoViewsContents(frame.getFrameContext().getClient().getViewSpec("pts.schedule.ExamsSchedule"), ScheduleViewSpec.DEFAULT_MODE)));
		// The lookup lambda yields null while the view holds no JSchedule yet, so waitFor repeats
		// it.
		schedule = waitFor(() -> onEdt(() -> find((Container) view, JSchedule.class)));
		// The cast assumes a ThemeDateArea; all grid reads and view building use this one area.
		area = (ThemeDateArea) schedule.mainCalendarContainer.getDateArea();
	}

	/** Presses a layout button of the view and waits until the calendar shows that many days. */
	static DateGrid layout(String button, int days) throws Exception {
		press(view, button);
		// The grid is returned only once its day count matches, so a caller never reads the grid
		// of the previous layout, e.g. layout("ShowSchedule7", 7) waits for a seven-day grid.
		return waitFor(() -> onEdt(() -> area.getDateGrid().getDayCount() == days ? area.getDateGrid() : null));
	}

	/** The day layout on today, chosen in the overview calendar as a user picks a day there. */
	static DateGrid today() throws Exception {
		layout("ShowSchedule1", 1);
		// Today is picked through the overview calendar's date area, as a user's pick there, with
		// a range starting at the current time.
		onEdt(() -> {
			DateRange today = new DateRange(System.currentTimeMillis(), null, null);
			today.setSize(44, 1, 1002);
			schedule.overviewContainer.getDateArea().setDateRangeSelection(today.getImmutable(), 2, true);
			return null;
		});
		// The wait ends only when the grid's first day starts at today's midnight, todayAt(0, 0).
		return waitFor(() -> onEdt(() -> area.getDateGrid().getDayStart(0) == todayAt(0, 0) ? area.getDateGrid() : null));
	}

	@Test(timeout = 180000)
	public void dayWeekAndMonthLayoutsShowExamsAtTheirTimes() throws Exception {
		DateGrid grid = today();
		TreeMap<Long, Rectangle> day = examViews();
		// vertical zeroes x and width, so only top and height are compared; exam2 at 11:30 lasting
		// 45 minutes must start at 11:30's grid position and be 45 pixels high.
		assertEquals(new Rectangle(0, grid.getTimePos(0, nine), 0, 30), vertical(day.get(exam1)));
		assertEquals(new Rectangle(0, grid.getTimePos(0, halfPastEleven), 0, 45), vertical(day.get(exam2)));

		grid = layout("ShowSchedule7", 7);
		TreeMap<Long, Rectangle> week = examViews();
		// Cell (0, 0) is taken as today's column; every exam view must lie horizontally inside it.
		Rectangle today = grid.getCellRect(0, 0);
		for (Rectangle r : week.values())
			assertTrue(r.x >= today.x && r.x + r.width <= today.x + today.width);
		// The week layout must keep the day layout's vertical positions and heights.
		assertEquals(vertical(day.get(exam1)), vertical(week.get(exam1)));
		assertEquals(vertical(day.get(exam2)), vertical(week.get(exam2)));

		// the month's weeks, each exam in the cell of its day
		press(view, "ShowSchedule31");
		waitFor(() -> onEdt(() -> {
			DateGrid month = area.getDateGrid();
			// The month layout has no fixed day count, so any grid of at least 28 days is
			// accepted.
			if (month.getDayCount() < 28)
				return null;
			int todays = 0;
			// Walks forward until the next day starts after 9:00, ending at today's index; if the
			// grid starts three days before today, todays ends at 3.
			while (month.getDayStart(todays + 1) <= nine)
				todays++;
			Rectangle cell = month.getCellRect(todays, 0);
			List<ActivityView> views = area.buildViews(month);
			// At least three, because exams added by other tests may show too; true ends the wait,
			// null keeps it going.
			return views.size() >= 3 && views.stream().allMatch(v -> cell.contains(v.bounds.x, v.bounds.y)) ? true : null;
		}));
	}

	/** A drag of 62 pixels (62 minutes in the day view) moves the exam by the view's 5-minute steps: one hour, stored by SaveSchedule. */
	@Test(timeout = 180000)
	public void draggingAnExamReschedulesItAndSaveStoresIt() throws Exception {
		today();
		Rectangle r = examViews().get(exam3);
		int x = r.x + r.width / 2, y = r.y + r.height / 2;
		onEdt(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1);
			// The drag runs in two 31-pixel steps inside one event-thread task, and mouse gives
			// the release no button mask; expected result: 14:00 plus 3600000 ms, so 15:00 to
			// 15:30.
			mouse(MouseEvent.MOUSE_DRAGGED, x, y + 31, MouseEvent.BUTTON1);
			mouse(MouseEvent.MOUSE_DRAGGED, x, y + 62, MouseEvent.BUTTON1);
			mouse(MouseEvent.MOUSE_RELEASED, x, y + 62, MouseEvent.BUTTON1);
			return null;
		});
		// The move is first checked in the view's info source, which must report itself modified,
		// before anything is saved.
		ScheduledActivityBase base = (ScheduledActivityBase) schedule.getView().getInfoSource();
		assertTrue(base.isModified());
		// activityOf maps the exam UID to its calendar activity, whose exam reflects the unsaved
		// move.
		PtsExamination exam = onEdt(() -> (PtsExamination) base.getScheduledActivity(ctx, activityOf(exam3)));
		assertEquals(new Date(two + 3600000L), exam.getStartDate(ctx));
		assertEquals(new Date(two + 3600000L + 30 * 60000L), exam.getEndDate(ctx));
		press(view, "SaveSchedule");
		// The stored copy is read back from the examinations collection until its start is 15:00.
		waitFor(() -> stored(exam3).getStartDate(ctx).getTime() == two + 3600000L ? true : null);
	}

	/** A double click at 16:00 opens the add form on an exam of that time, which is stored. */
	@Test(timeout = 180000)
	public void doubleClickAddsAnExamAtItsTime() throws Exception {
		DateGrid grid = today();
		long four = todayAt(16, 0);
		// One pixel below 16:00's position, so the click lies within the time that starts at
		// 16:00.
		int y = onEdt(() -> grid.getTimePos(0, four)) + 1;
		Rectangle day = onEdt(() -> grid.getCellRect(0, 0));
		// A single MOUSE_CLICKED with click count 2, queued by invokeLater so the test thread can
		// go on to wait for the dialog.
		SwingUtilities.invokeLater(() -> area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				day.x + day.width / 2, y, 2, false, MouseEvent.BUTTON1)));
		JInfoViewDialog d = dialog(JInfoViewDialog.class);
		EntityView form = onEdt(() -> (EntityView) d.getTopViewContainer().getFirstView());
		// The new exam in the form must already carry 16:00 before any field is filled.
		assertEquals(new Date(four), onEdt(() -> ((PtsExamination) form.getEntity()).getStartDate(ctx)));
		fill(form, "patient", patient("Added"), "modality", pacs(), "state", scheduled());
		press((InfoView) form, "InsertEntity");
		// The UID is taken only once the entity is persistent, after the insert.
		long uid = waitFor(() -> onEdt(() -> form.getEntity().isPersistent() ? form.getEntity().getUID() : null));
		assertEquals(new Date(four), stored(uid).getStartDate(ctx));
		onEdt(() -> { d.closeDialog(); return null; });
	}

	/** The exam's menu opens it in the edit form, whose changes are stored, and deletes it once confirmed. */
	@Test(timeout = 180000)
	public void examMenuEditsAndDeletesTheExam() throws Exception {
		today();
		// Stored after the view is open, so RefreshEntities is pressed and the wait lasts until
		// its view appears.
		long exam = putExam(todayAt(18, 0), 30);
		press(view, "RefreshEntities");
		waitFor(() -> examViews().containsKey(exam) ? true : null);
		menu(exam, EditExamAction.class);
		JInfoViewDialog d = dialog(JInfoViewDialog.class);
		EntityView form = onEdt(() -> (EntityView) d.getTopViewContainer().getFirstView());
		assertEquals(exam, form.getEntity().getUID());
		fill(form, "duration", 45);
		press((InfoView) form, "SaveEntity");
		waitFor(() -> stored(exam).getDuration(ctx) == 45 ? true : null);
		onEdt(() -> { d.closeDialog(); return null; });

		menu(exam, DeleteExamAction.class);
		// The confirmation is any showing JDialog that contains a JOptionPane.
		JDialog question = waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && find(w, JOptionPane.class) != null)
					return (JDialog) w;
			return null;
		}));
		// Setting the pane's value to YES_OPTION answers the question as its yes button would.
		onEdt(() -> { find(question, JOptionPane.class).setValue(JOptionPane.YES_OPTION); return null; });
		// Deletion shows as getEntity throwing NoahException for the UID; while the exam is still
		// returned, the lambda yields null.
		waitFor(() -> {
			try {
				collection("pts.patients.Examinations").getEntity(ctx, exam);
				return null;
			} catch (NoahException gone) {
				return true;
			}
		});
	}

	/** The print preview's print button prints the calendar on a page of the printer (here one that writes PostScript to a file). */
	@Test(timeout = 180000)
	public void printButtonPrintsTheCalendar() throws Exception {
		File ps = new File(home, "schedule.ps");
		// Set before printing so FilePrinter's default service writes PostScript into schedule.ps
		// under home.
		System.setProperty(FilePrinter.FILE, ps.getPath());
		press(view, "PrintSchedule");
		JSchedulePrinting preview = waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JSchedulePrinting && w.isShowing())
					return (JSchedulePrinting) w;
			return null;
		}));
		// Identity check: the preview shows the schedule's own main calendar container.
		assertTrue(preview.getPreviewContainer() == schedule.mainCalendarContainer);
		click(preview, "Print!");
		// the print dialog, answered with its print button
		JDialog printDialog = waitFor(() -> onEdt(() -> {
			// The print dialog is recognised by the JDK's internal class name
			// sun.print.ServiceDialog.
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && w.getClass().getName().equals("sun.print.ServiceDialog"))
					return (JDialog) w;
			return null;
		}));
		click(printDialog, "Print");
		String page = waitFor(() -> {
			// Read as ISO-8859-1 so each byte maps to one char; the lambda yields null until the
			// file exists and holds %%EOF.
			String text = ps.exists() ? new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1") : "";
			return text.contains("%%EOF") ? text : null;
		});
		// The PostScript header and a marker for page 1 must both be present.
		assertTrue(page.startsWith("%!PS") && page.contains("%%Page: 1"));
		onEdt(() -> { preview.dispose(); return null; });
	}

	/**
	 * Clicks every JButton of the window whose text equals the given one; each click is queued
	 * after the search task, so the search finishes before any click runs.
	 */
	static void click(Container window, String text) throws Exception {
		onEdt(() -> {
			for (AbstractButton b : findAll(window, AbstractButton.class))
				if (text.equals(b.getText()) && b instanceof JButton)
					SwingUtilities.invokeLater(b::doClick);
			return null;
		});
	}

	/** Right-clicks the exam in the calendar and chooses the item of that action in its menu. */
	static void menu(long exam, Class<?> action) throws Exception {
		// examViews also waits for the three seeded exams before returning bounds.
		Rectangle r = examViews().get(exam);
		onEdt(() -> {
			// A right-button press and release at the centre of the exam's view; the release
			// carries no modifier mask.
			mouse(MouseEvent.MOUSE_PRESSED, r.x + r.width / 2, r.y + r.height / 2, MouseEvent.BUTTON3);
			mouse(MouseEvent.MOUSE_RELEASED, r.x + r.width / 2, r.y + r.height / 2, MouseEvent.BUTTON3);
			return null;
		});
		// Searches every showing window and matches the item by the class of its action, not by
		// its text.
		JMenuItem item = waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (JMenuItem i : findAll(w, JMenuItem.class))
						if (action.isInstance(i.getAction()) && i.isShowing())
							return i;
			return null;
		}));
		SwingUtilities.invokeLater(item::doClick);
	}

	static void mouse(int id, int x, int y, int button) {
		// BUTTON1 gets the button-1 mask and any other button the button-3 mask; releases carry
		// modifiers 0, and click count is always 1 with no popup trigger.
		int down = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		area.dispatchEvent(new MouseEvent(area, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : down, x, y, 1,
				false, button));
	}

	/**
	 * Returns the first activity whose string ID ends in a dot and the exam UID, or null when none
	 * does.
	 */
	static Activity activityOf(long examUID) {
		for (Activity a : ActivityDepository.getInstance().getActivities())
			if (((String) a.getID()).endsWith("." + examUID))
				return a;
		return null;
	}

	static Rectangle vertical(Rectangle r) {
		return new Rectangle(0, r.y, 0, r.height);
	}

	/**
	 * Uses the default time zone with today's date; todayAt(14, 0) is 14:00:00.000 local time.
	 */
	static long todayAt(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The bounds of the exams' activity views in the main calendar, by exam UID, once the first three show. */
	static TreeMap<Long, Rectangle> examViews() throws Exception {
		return waitFor(() -> onEdt(() -> {
			TreeMap<Long, Rectangle> views = new TreeMap<>();
			for (ActivityView v : area.buildViews(area.getDateGrid())) {
				// The exam UID is the text after the last dot of the activity ID; the map is keyed
				// and sorted by it.
				String id = (String) v.getModel().getID();
				views.put(Long.valueOf(id.substring(id.lastIndexOf('.') + 1)), v.bounds);
			}
			return views.keySet().containsAll(java.util.List.of(exam1, exam2, exam3)) ? views : null;
		}));
	}

	static PtsExamination stored(long uid) throws Exception {
		// Reads the collection rather than the view, so it shows what was saved.
		return (PtsExamination) collection("pts.patients.Examinations").getEntity(ctx, uid);
	}

	static PtsPatient patient(String name) throws Exception {
		EntityCollection patients = collection("pts.patients.Patients");
		PtsPatient patient = new PtsPatient(ctx, patients);
		patient.setLastName(ctx, name);
		// putEntity returns the new UID, by which the stored patient is read back.
		return (PtsPatient) patients.getEntity(ctx, patients.putEntity(ctx, patient));
	}

	static PtsModality pacs() throws Exception {
		// The modality is found by its name field equal to "PACS".
		return (PtsModality) AbstractEntity.findEntity(ctx, collection("pts.equipment.Modalities"), "name", "PACS");
	}

	static PtsExamState scheduled() throws Exception {
		// Looked up by the id "120" in the workflow's state machine; seeded and added exams get
		// this same state.
		return WorkflowService.getInstance().getStateMachine().getState(ctx, "120");
	}

	/**
	 * Each exam gets a new patient named after its duration, e.g. "Patient 30"; the end is start
	 * plus minutes times 60000 ms (30 gives 1800000), and putEntity's return is used as the UID.
	 */
	static long putExam(long start, int minutes) throws Exception {
		EntityCollection exams = collection("pts.patients.Examinations");
		PtsImagingExamination exam = new PtsImagingExamination(ctx, exams);
		exam.setPatient(ctx, patient("Patient " + minutes));
		exam.setModality(ctx, pacs());
		exam.setState(ctx, scheduled());
		exam.setStartDate(ctx, new Date(start));
		exam.setEndDate(ctx, new Date(start + minutes * 60000L));
		return exams.putEntity(ctx, exam);
	}
}
