package com.elvovia.medical.apps.pacs.client.schedule.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.client.schedule.spec.ScheduleViewSpec;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivityBase;
import com.elvovia.medical.apps.pacs.launch.PTSLicense;
import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.SetupService;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.medical.apps.pacs.startup.JPtsDirectLoginDialog;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.apps.pacs.startup.jdbc.JdbcConfiguration;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerConfig;
import com.solterio.calendar.activity.Activity;
import com.solterio.calendar.activity.ActivityDepository;
import com.solterio.calendar.activity.view.ActivityView;
import com.solterio.calendar.datearea.DateGrid;
import com.solterio.calendar.datearea.ThemeDateArea;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The schedule view of the workstation over exams in H2: the day and week layouts show each exam
 * at its time, and dragging an exam reschedules it.
 */
public class JScheduleTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static NoahContext ctx;
	static long nine = todayAt(9, 0), halfPastEleven = todayAt(11, 30), two = todayAt(14, 0);
	static long exam1, exam2, exam3;
	static JSchedule schedule;
	static ThemeDateArea area;

	@BeforeClass
	public static void openScheduleOverExams() throws Exception {
		ctx = login().getClientContext();
		exam1 = putExam(ctx, nine, 30);
		exam2 = putExam(ctx, halfPastEleven, 45);
		exam3 = putExam(ctx, two, 30);
		schedule = openSchedule();
		area = (ThemeDateArea) schedule.mainCalendarContainer.getDateArea();
	}

	@Test(timeout = 180000)
	public void dayAndWeekLayoutsShowExamsAtTheirTimes() throws Exception {
		onEdt(() -> { schedule.setScheduleLayout("ShowSchedule1"); return null; });
		TreeMap<Long, Rectangle> day = examViews();
		DateGrid grid = area.getDateGrid();
		assertEquals(1, grid.getDayCount());
		assertEquals(new Rectangle(0, grid.getTimePos(0, nine), 0, 30), vertical(day.get(exam1)));
		assertEquals(new Rectangle(0, grid.getTimePos(0, halfPastEleven), 0, 45), vertical(day.get(exam2)));

		onEdt(() -> { schedule.setScheduleLayout("ShowSchedule7"); return null; });
		TreeMap<Long, Rectangle> week = examViews();
		grid = area.getDateGrid();
		assertEquals(7, grid.getDayCount());
		Rectangle today = grid.getCellRect(0, 0);
		for (Rectangle r : week.values())
			assertTrue(r.x >= today.x && r.x + r.width <= today.x + today.width);
		assertEquals(vertical(day.get(exam1)), vertical(week.get(exam1)));
		assertEquals(vertical(day.get(exam2)), vertical(week.get(exam2)));
	}

	/** A drag of 62 pixels (62 minutes in the day view) moves the exam by the view's 5-minute steps: one hour. */
	@Test(timeout = 180000)
	public void draggingAnExamReschedulesItUntilSaved() throws Exception {
		onEdt(() -> { schedule.setScheduleLayout("ShowSchedule1"); return null; });
		Rectangle r = examViews().get(exam3);
		int x = r.x + r.width / 2, y = r.y + r.height / 2;
		onEdt(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, x, y);
			mouse(MouseEvent.MOUSE_DRAGGED, x, y + 31);
			mouse(MouseEvent.MOUSE_DRAGGED, x, y + 62);
			mouse(MouseEvent.MOUSE_RELEASED, x, y + 62);
			return null;
		});
		ScheduledActivityBase base = (ScheduledActivityBase) schedule.getView().getInfoSource();
		assertTrue(base.isModified());
		PtsExamination exam = onEdt(() -> (PtsExamination) base.getScheduledActivity(ctx, activityOf(exam3)));
		assertEquals(new Date(two + 3600000L), exam.getStartDate(ctx));
		assertEquals(new Date(two + 3600000L + 30 * 60000L), exam.getEndDate(ctx));
	}

	static void mouse(int id, int x, int y) {
		area.dispatchEvent(new MouseEvent(area, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
				MouseEvent.BUTTON1));
	}

	static Activity activityOf(long examUID) {
		for (Activity a : ActivityDepository.getInstance().getActivities())
			if (((String) a.getID()).endsWith("." + examUID))
				return a;
		return null;
	}

	static Rectangle vertical(Rectangle r) {
		return new Rectangle(0, r.y, 0, r.height);
	}

	static long todayAt(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The bounds of the exams' activity views in the main calendar, by exam UID, once all three show. */
	static TreeMap<Long, Rectangle> examViews() throws Exception {
		return waitFor(() -> onEdt(() -> {
			TreeMap<Long, Rectangle> views = new TreeMap<>();
			for (ActivityView v : area.buildViews(area.getDateGrid())) {
				String id = (String) v.getModel().getID();
				views.put(Long.valueOf(id.substring(id.lastIndexOf('.') + 1)), v.bounds);
			}
			return views.size() == 3 ? views : null;
		}));
	}

	static long putExam(NoahContext ctx, long start, int minutes) throws Exception {
		EntityCollection patients = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Patients");
		PtsPatient patient = new PtsPatient(ctx, patients);
		patient.setLastName(ctx, "Patient " + minutes);
		patients.putEntity(ctx, patient);
		EntityCollection exams = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
		EntityCollection modalities = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.equipment.Modalities");
		PtsImagingExamination exam = new PtsImagingExamination(ctx, exams);
		exam.setPatient(ctx, patient);
		exam.setModality(ctx, (PtsModality) AbstractEntity.findEntity(ctx, modalities, "name", "PACS"));
		exam.setState(ctx, WorkflowService.getInstance().getStateMachine().getState(ctx, "120"));
		exam.setStartDate(ctx, new Date(start));
		exam.setEndDate(ctx, new Date(start + minutes * 60000L));
		exams.putEntity(ctx, exam);
		return exam.getUID();
	}

	/** As the workstation starts: its workflow, its local server on H2 in a temporary folder and its automatic local login. */
	static JClientFrame login() throws Exception {
		File home = tmp.getRoot();
		FileTools.setUserDir(home);
		WorkflowService.getInstance().init();
		EntitiesSetup.HOME_FOLDER = home;
		JdbcConfiguration.configureH2("elvovia", new File(home, "data"));
		PTSServerConfiguration configuration = new PTSServerConfiguration();
		configuration.setDefaultValues();
		configuration.setDefaultImageFolders();
		PTSInitializer.initialize("test", configuration, new PTSLicense(PTSLicense.Edition.WORKSTATION, null));
		ApplicationServerConfig config = new ApplicationServerConfig(configuration);
		config.setNodeDescription("test");
		config.setHomeFolder(home);
		config.setSystemBaseSpec(EntitiesSetup.DATABASE_SPEC);
		config.setLocalServer(true);
		ApplicationServer server = Noah.createApplicationServer(config);
		server.getHttpService().setPort(-1);
		server.registerService(SetupService.class);
		server.registerService(DicomServerService.class);
		server.startUp(null);
		JClientFrame frame = onEdt(() -> (JClientFrame) Noah.createClientFrame("pts.workstation", null, PTSInitializer.getTheme(),
				new JPtsDirectLoginDialog(PTSInitializer.getTheme(), "test", "Login", "@workstation", "@workstation".toCharArray(), server), null));
		onEdt(() -> { frame.setVisible(true); return null; });
		return frame;
	}

	static JSchedule openSchedule() throws Exception {
		JClientFrame frame = (JClientFrame) java.awt.Frame.getFrames()[java.awt.Frame.getFrames().length - 1];
		InfoView view = onEdt(() -> ((NoahClientFrameContext) frame.getFrameContext()).getViewContainer().open(
				new InfoViewsContents(frame.getFrameContext().getClient().getViewSpec("pts.schedule.ExamsSchedule"), ScheduleViewSpec.DEFAULT_MODE)));
		return waitFor(() -> onEdt(() -> find((Container) view, JSchedule.class)));
	}

	static <T> T find(Container parent, Class<T> type) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	static <T> T waitFor(Callable<T> probe) throws Exception {
		T value;
		while ((value = probe.call()) == null)
			Thread.sleep(100);
		return value;
	}
}
