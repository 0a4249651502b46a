/*
 * Runs the report and PDF jobs of a rich client logged in to a test application server and checks
 * the text each job outputs. Setup points the home folder at the reports path's grandparent and
 * packs src/main/client into www/client.zip, with each .jrxml compiled beside it. It then updates
 * the client's files from the server's HTTP port, logs in as admin and stores one patient with two
 * exams and one consumable use. Each test opens a view and presses a report button. It then reads
 * either the JasperPrint held by the report view or the first page of the PDF the job writes into
 * the temp reports folder. The PDF jobs end with an alert that no PDF reader was found, and pdf()
 * dismisses it. The static fields are set once and shared by every test.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.TestServer;
import com.elvovia.medical.apps.pacs.client.PdfWarehouseInventory;
import com.elvovia.medical.apps.pacs.client.StartupTools;
import com.elvovia.medical.apps.pacs.client.WorkstationFixture;
import com.elvovia.medical.apps.pacs.entities.basic.PtsCurrency;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsConsumable;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsConsumableType;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsWarehouseAction;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisText;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSubCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsInsuranceInstitute;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.medical.apps.pacs.startup.JPtsDirectLoginDialog;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JActionButton;
import com.elvovia.noah.client.rich.view.JConfirmSelectionDialog;
import com.elvovia.noah.client.rich.view.action.SubActionModel.SubAction;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.JEntityView;
import com.elvovia.noah.client.rich.view.report.JReportView;
import com.elvovia.noah.client.rich.view.report.NoahJRReport;
import com.elvovia.noah.client.rich.view.text.JTextView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.domain.common.SimpleMeasuredValue;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.ApplicationServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * The report and document jobs of a client of the RIS-PACS server, each started from its button on
 * data in H2: the client bundle (the report sources compiled as the build compiles them, the
 * templates) reaches the client's reports folder from the server's www/client.zip.
 */
public class ReportJobsTest {
	/**
	 * The logged-in client's frame; open() works in its view container and runTask runs jobs
	 * through it.
	 */
	static JClientFrame frame;
	static NoahContext ctx;
	static File pdfs;
	/**
	 * The current year and month; the month is 1-based, since Calendar.MONTH counts from 0 (March
	 * gives "3"). The exams are dated now, so the analytical rows carry these values.
	 */
	static String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), month = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
	/**
	 * UIDs of the stored patient and exam; exam ends up as the second of the two exams stored.
	 */
	static long patient, exam;
	/**
	 * The patient ID given when the patient was stored; it replaces "PID" in the expected rows.
	 */
	static String pid;

	@BeforeClass
	public static void clientOfTheServer() throws Exception {
		ApplicationServer server = TestServer.get();
		// the client's home, as REPORTS_PATH was taken from it
		EntitiesSetup.HOME_FOLDER = PTSInitializer.REPORTS_PATH.getParentFile().getParentFile();
		// The PDF jobs write here; pdf() lists this folder before and after a job to find the new
		// file.
		pdfs = new File(EntitiesSetup.getTempFolder(), "reports");
		FileTools.ensureFolderExists(pdfs);
		// The zip is written under the user dir's www folder before its MD5 is made and the client
		// files are fetched from the server's HTTP port.
		publishClientBundle(FileTools.getUserDirFileSpec("www/client.zip"));
		StartupTools.createClientZipMD5();
		StartupTools.updateFiles("localhost", server.getHttpService().getPort());
		// The frame is built on the event thread with a direct login dialog that carries the admin
		// credentials and the server object.
		frame = onEdt(() -> (JClientFrame) Noah.createClientFrame("pts.workstation", null, PTSInitializer.getTheme(),
				new JPtsDirectLoginDialog(PTSInitializer.getTheme(), "test", "Login", "admin", "admin".toCharArray(), server), null));
		// The frame has to be visible: showing() and the waits check isShowing, which is false in
		// a hidden frame.
		onEdt(() -> { frame.setVisible(true); return null; });
		// The logged-in client's context, used for every entity call in these tests.
		ctx = frame.getClientContext();
		putData();
	}

	/** The client bundle as the build packs it: the client folder, with each report compiled. */
	static void publishClientBundle(File zip) throws Exception {
		// A relative path, resolved against the working folder the tests run in.
		Path sources = Paths.get("src/main/client");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)); Stream<Path> files = Files.walk(sources)) {
			// skip(1) drops the walk's first element, the sources folder itself. The Iterable cast
			// of the iterator lets the stream be walked with for-each while try-with-resources
			// closes it.
			for (Path f : (Iterable<Path>) files.skip(1)::iterator) {
				String name = sources.relativize(f).toString();
				// Directory entries end in "/", which is how zip entries mark directories.
				out.putNextEntry(new ZipEntry(Files.isDirectory(f) ? name + "/" : name));
				if (!Files.isDirectory(f))
					Files.copy(f, out);
				// Each report source is copied and also compiled into a sibling entry, so a.jrxml
				// in the zip is followed by a.jasper.
				if (name.endsWith(".jrxml")) {
					out.putNextEntry(new ZipEntry(name.replace(".jrxml", ".jasper")));
					JasperCompileManager.compileReportToStream(Files.newInputStream(f), out);
				}
			}
		}
	}

	/**
	 * Stores the data that the expected rows are built on: department RAD, a diagnosing doctor, an
	 * insurer with patient share 25 and CT/Head priced 50 EUR. It also stores patient Doe Jane
	 * with two exams, a diagnosis on the second exam, and a use of 3 boxes of gauze by that exam.
	 */
	static void putData() throws Exception {
		EntityBase base = EntitiesSetup.getPtsBase(ctx);
		PtsCurrency eur = PtsCurrency.getCurrency(ctx, base, "EUR");
		PtsDepartment radiology = new PtsDepartment(ctx, base.getEntityCollection(ctx, "pts.personnel.Departments"));
		radiology.setName("Radiology");
		radiology.setCode("RAD");
		// put returns the stored copy read back from its collection; later links use that copy.
		radiology = (PtsDepartment) put(radiology);
		PtsDoctor doctor = new PtsDoctor(ctx, base.getEntityCollection(ctx, "pts.personnel.Doctors"));
		doctor.setLastName(ctx, "Smith");
		doctor.setFirstName(ctx, "John");
		doctor.setDiagnosing(true);
		doctor = (PtsDoctor) put(doctor);
		PtsInsuranceInstitute insurance = new PtsInsuranceInstitute(ctx, base.getEntityCollection(ctx, "pts.patients.InsuranceInstitutes"));
		insurance.setName("Mutual");
		insurance.setPatientShare(25);
		insurance = (PtsInsuranceInstitute) put(insurance);
		PtsExamCategory ct = new PtsExamCategory(ctx, base.getEntityCollection(ctx, "pts.patients.ExamCategories"), null);
		ct.setName("CT");
		ct.setCode("CT");
		ct.setDepartment(ctx, radiology);
		ct = (PtsExamCategory) put(ct);
		PtsExamSubCategory head = new PtsExamSubCategory(ctx, base.getEntityCollection(ctx, "pts.patients.ExamSubCategories"), ct);
		head.setName("Head");
		head.setCode("CTH");
		head.setPrice(new SimpleMeasuredValue(ctx, 50.0, eur));
		head = (PtsExamSubCategory) put(head);
		PtsPatient p = new PtsPatient(ctx, base.getEntityCollection(ctx, "pts.patients.Patients"));
		p.setLastName(ctx, "Doe");
		p.setFirstName(ctx, "Jane");
		p = (PtsPatient) put(p);
		patient = p.getUID();
		pid = p.getPatientID();
		EntityCollection exams = base.getEntityCollection(ctx, "pts.patients.Examinations");
		// Two exams, so the count columns expect 2, and the billing rows expect 100.00, twice the
		// 50.00 price.
		for (int i = 0; i < 2; i++) {
			PtsImagingExamination e = new PtsImagingExamination(ctx, exams, p);
			e.setModality(ctx, (PtsModality) AbstractEntity.findEntity(ctx, base.getEntityCollection(ctx, "pts.equipment.Modalities"), "name", "PACS"));
			e.setCategory(ctx, ct);
			e.setSubCategory(ctx, head);
			e.setDiagnosingDoctor(ctx, doctor);
			e.setFirstDiagnosingDoctor(ctx, doctor);
			e.setInsurance(ctx, insurance);
			e.setExamPrice(ctx, head.getPrice());
			// The state comes from the state machine by the code "120"; it is set before the exam
			// is stored.
			e.setState(ctx, WorkflowService.getInstance().getStateMachine().getState(ctx, "120"), false);
			e.setDate(ctx, new Date());
			e.setTime(ctx, new Date());
			// put returns the stored copy, and updateStatistics is called on that copy.
			e = (PtsImagingExamination) put(e);
			e.updateStatistics(ctx);
			exam = e.getUID();
		}
		// Reloads the second exam so that its diagnosis text is taken from the stored record.
		PtsImagingExamination e = (PtsImagingExamination) exams.getEntity(ctx, exam);
		PtsDiagnosisText text = e.getDiagnosisText(ctx);
		text.setText("<p>No acute findings.</p>");
		text.setExamination(ctx, e);
		// The text is stored first and linked to the exam; the exam is then stored again holding
		// the stored text.
		e.setDiagnosisText(ctx, (PtsDiagnosisText) put(text));
		put(e);
		EntityCollection types = base.getEntityCollection(ctx, "pts.equipment.ConsumableTypes");
		PtsConsumable gauze = new PtsConsumable(ctx, base.getEntityCollection(ctx, "pts.equipment.Consumables"), "Gauze",
				(PtsConsumableType) types.findEntities(ctx, types.createConstraints(ctx), 1).getEntityAt(ctx, 1), "box", new SimpleMeasuredValue(ctx, 2.0, eur));
		PtsWarehouseAction use = new PtsWarehouseAction(ctx, base.getEntityCollection(ctx, "pts.equipment.WherehouseActions"), null);
		use.setConsumable(ctx, (PtsConsumable) put(gauze));
		use.setExamination(ctx, e);
		// The use takes 3 boxes for the exam, and no insertion adds any, so the inventory test
		// expects -3.
		use.setQuantity(ctx, 3);
		put(use);
	}

	/**
	 * Stores the entity and returns the copy read back by the UID that putEntity returns.
	 */
	static Entity put(Entity e) throws Exception {
		return e.getCollection().getEntity(ctx, e.getCollection().putEntity(ctx, e));
	}

	/**
	 * Statistics views: the view, its group-by code (null: left as it is; "-": no RefreshEntities), the
	 * detail whose report button is pressed, the report it opens and the rows it holds (PID: the
	 * patient's ID).
	 */
	static final String[][] STATISTICS = {
			{ "pts.patients.ExamReports", "0", "pts.reporting.StatisticalReporting", "DptStatistical", "Radiology|2|0" },
			{ "pts.patients.ExamReports", "0", "pts.reporting.AnalyticalStatisticalReporting", "DptAnalytical", "Radiology|" + year + "|" + month + "|2|0" },
			{ "pts.patients.ExamReports", "1", "pts.reporting.StatisticalReporting", "DocStatistical", "Smith John|2|0" },
			{ "pts.patients.ExamReports", "1", "pts.reporting.AnalyticalStatisticalReporting", "DocAnalytical", "Smith John|" + year + "|" + month + "|2|0" },
			{ "pts.patients.ExamReports", "2", "pts.reporting.StatisticalReporting", "ModStatistical", "PACS|2|0" },
			{ "pts.patients.ExamReports", "2", "pts.reporting.AnalyticalStatisticalReporting", "ModAnalytical", "PACS|" + year + "|" + month + "|2|0" },
			{ "pts.patients.ExamReports", "3", "pts.reporting.StatisticalReporting", "DptDocStatistical", "Radiology|Smith John|2|0" },
			{ "pts.patients.ExamReports", "3", "pts.reporting.AnalyticalStatisticalReporting", "DptDocAnalytical", "Radiology|Smith John|" + year + "|" + month + "|2|0" },
			{ "pts.patients.ExamReports", "4", "pts.reporting.StatisticalReporting", "DocDptStatistical", "Smith John|Radiology|2|0" },
			{ "pts.patients.ExamReports", "4", "pts.reporting.AnalyticalStatisticalReporting", "DocDptAnalytical", "Smith John|Radiology|" + year + "|" + month + "|2|0" },
			{ "pts.patients.ExamReports", "5", "pts.reporting.StatisticalReporting", "DptModStatistical", "Radiology|PACS|2|0" },
			{ "pts.patients.ExamReports", "5", "pts.reporting.AnalyticalStatisticalReporting", "DptModAnalytical", "Radiology|PACS|" + year + "|" + month + "|2|0" },
			{ "pts.patients.CategoryReports", null, "pts.reporting.CategoryReporting", "CategoryStatistical", "Radiology|CT|Head|2" },
			{ "pts.patients.CategoryReports", null, "pts.reporting.AnalyticalCategoryReporting", "CategoryAnalytical", "Radiology|CT|Head|" + year + "|" + month + "|2" },
			{ "pts.patients.BillingReports", "-", "pts.reporting.BillingReporting", "x1", "Radiology|100.00" },
			{ "pts.patients.BillingReports", "-", "pts.reporting.AnalyticalBillingReporting", "BillingDptAnalytical", "Radiology|" + year + "|" + month + "|100.00" },
			{ "pts.patients.BillingReports", null, "pts.reporting.BillingReporting", "BillingDptStatistical", "Radiology|100.00" },
			{ "pts.patients.BillingReports", null, "pts.reporting.AnalyticalBillingReporting", "BillingDptAnalytical", "Radiology|" + year + "|" + month + "|100.00" },
			{ "pts.patients.InsuranceReports", null, "pts.reporting.InsuranceReporting", "InsuranceStatistical", "Radiology|Mutual|2|50.00" },
			{ "pts.patients.InsuranceReports", null, "pts.reporting.AnalyticalInsuranceReporting", "InsuranceAnalytical", "Radiology|Mutual|" + year + "|" + month + "|2|50.00" },
			{ "pts.patients.DailyExamsReports", null, "pts.reporting.DailyExams", "DailyExams", "CT|Head|PID|DOE JANE|PACS" },
			{ "pts.personnel.PriceListReports", null, "pts.reporting.PriceLists", "PriceList", "Radiology|CT|Head|50.00" },
	};

	/**
	 * For each STATISTICS row, opens the view in edit mode, sets its grouping and refreshes it as
	 * the row says. It then presses ExamStatsReport on the named detail and checks the report's
	 * name and text.
	 */
	@Test(timeout = 600000)
	public void statisticsReportsHoldTheRowsOfTheirViews() throws Exception {
		for (String[] row : STATISTICS) {
			// These views open as entity views, whose form holds the groupBySelection element.
			InfoView view = open(row[0], "entityview.EditEntity");
			if (!"-".equals(row[1])) {
				// A null code keeps the view's current grouping but still refreshes it; only "-"
				// skips both steps.
				if (row[1] != null)
					onEdt(() -> {
						((JEntityView) view).getForm().getFormElement("groupBySelection").setFieldValue(AbstractEntity.findEntity(ctx,
								EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.reporting.GroupBySelectionTypes"), "code", row[1]));
						return null;
					});
				// The refresh waits for the UPDATE reload, so the detail holds the grouping's rows
				// before its report is made.
				WorkstationFixture.refresh(view);
			}
			InfoView detail = onEdt(() -> {
				for (InfoView d : ((JEntityView) view).getDetailViews())
					if (d.getSpec().getName().equals(row[2]))
						return d;
				return null;
			});
			JasperPrint print = report(detail, "ExamStatsReport");
			assertEquals(row[3], print.getName());
			// texts() joins element texts with "|", so a row such as "Radiology|2|0" must appear
			// as consecutive elements on the first page.
			assertTrue(texts(print), texts(print).contains(row[4].replace("PID", pid)));
		}
	}

	/** The report button of the doctors' list prints the listed doctors. */
	@Test(timeout = 120000)
	public void doctorsListReportHoldsTheDoctors() throws Exception {
		// Opened in browse mode, where the collection's report button prints the listed doctors.
		JasperPrint print = report(open("pts.personnel.DoctorExams", "collectionview.Browse"), "DoctorExamsReport");
		assertEquals("DoctorExams", print.getName());
		assertTrue(texts(print), texts(print).contains("Smith|John||true"));
	}

	/** The diagnosis history of the selected patient: a PDF of the patient's exams and diagnoses, then the search for a PDF reader. */
	@Test(timeout = 120000)
	public void patientHistoryPdfHoldsTheExamsAndDiagnoses() throws Exception {
		// The class's own select() seeks the row by UID at once, without waiting for it to be
		// listed.
		InfoView patients = open("pts.patients.Patients", "collectionview.Browse");
		select(patients, patient);
		String text = pdf(() -> {
			JActionButton button = find((Container) patients, JActionButton.class, "PatientReports");
			// A mouse click, not doClick: the button offers its sub-actions in a popup that the
			// click shows.
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			// The shown popup's items are JMenuItems whose actions are SubActions; the item whose
			// value is DiagnosisHistory is clicked.
			for (Component item : showing(JPopupMenu.class).getComponents())
				if ("DiagnosisHistory".equals(((SubAction) ((JMenuItem) item).getAction()).getValue()))
					((JMenuItem) item).doClick(0);
		});
		assertTrue(text, text.contains("Doe Jane (" + pid + ")") && text.contains("CT : Head") && text.contains("No acute findings.") && text.contains("Smith John"));
	}

	/** "DiagnosisReport" on the exam list, then "PreviewDiagnosis" and "PrintDiagnosis" in the diagnosis dialog: PDFs of the diagnosis. */
	@Test(timeout = 180000)
	public void diagnosisPdfsHoldTheDiagnosis() throws Exception {
		InfoView exams = open("pts.patients.Examinations", "collectionview.Browse");
		select(exams, exam);
		// Each pdf() call lists the folder anew, so each of the three jobs here is checked against
		// its own new file.
		assertDiagnosis(pdf(() -> exams.performAction("DiagnosisReport")));
		onEdt(() -> { exams.performAction("ShowDiagnosis"); return null; });
		// ShowDiagnosis opens the diagnosis dialog; its text view is waited for among the showing
		// windows.
		JTextView diagnosis = waitFor(() -> onEdt(() -> showing(JTextView.class)));
		assertDiagnosis(pdf(() -> diagnosis.performAction("PreviewDiagnosis")));
		assertDiagnosis(pdf(() -> diagnosis.performAction("PrintDiagnosis")));
		// Closed through WINDOW_CLOSING so that a later showing() lookup does not find this view.
		onEdt(() -> { Window w = SwingUtilities.getWindowAncestor(diagnosis); w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)); return null; });
	}

	static void assertDiagnosis(String text) {
		assertTrue(text, text.contains("Radiology") && text.contains("Doe Jane (" + pid + ")") && text.contains("CT : Head") && text.contains("No acute findings.")
				&& text.contains("Smith John"));
	}

	/** The warehouse inventory of the inventory view as a PDF. */
	@Test(timeout = 120000)
	public void inventoryPdfHoldsTheStock() throws Exception {
		InfoView inventory = open("pts.equipment.Inventory", "collectionview.Browse");
		// PdfWarehouseInventory runs as a frame task on the inventory view and writes the stock
		// PDF.
		String text = pdf(() -> frame.runTask(inventory, new PdfWarehouseInventory()));
		assertTrue(text, text.contains("Gauze") && text.contains("box") && text.contains("-3"));
	}

	/** A client whose server does not answer keeps the reports it has. */
	@Test
	public void updateWithoutServerKeepsTheReports() throws Exception {
		// No server answers on a free port, and the files from setup must remain after the failed
		// update.
		StartupTools.updateFiles("localhost", TestServer.freePort());
		assertTrue(new File(PTSInitializer.REPORTS_PATH, "DptStatistical.jasper").exists());
		assertTrue(new File(PTSInitializer.REPORTS_PATH, "templates/diagnosis/index.st").exists());
	}

	static InfoView open(String name, String mode) throws Exception {
		return onEdt(() -> ((NoahClientFrameContext) frame.getFrameContext()).getViewContainer().open(
				new InfoViewsContents(frame.getFrameContext().getClient().getViewSpec(name), mode)));
	}

	static void select(InfoView view, long uid) throws Exception {
		onEdt(() -> {
			// The name argument is null, so the first table below the view is used; seek gives the
			// row holding that UID.
			JTable table = find((Container) view, JTable.class, null);
			int row = ((CollectionModel) table.getModel()).seek("UID", uid);
			table.setRowSelectionInterval(row, row);
			return null;
		});
	}

	/**
	 * Runs the job on the event thread; it writes a new PDF into the reports temp folder, then finds no PDF
	 * reader and says so. Returns the text of the PDF.
	 */
	static String pdf(Runnable job) throws Exception {
		List<File> before = Arrays.asList(pdfs.listFiles());
		onEdt(() -> { job.run(); return null; });
		// Polls until an alert dialog shows, then takes its first view, an entity view that holds
		// the message.
		EntityView message = (EntityView) waitFor(() -> onEdt(() -> {
			JConfirmSelectionDialog alert = showing(JConfirmSelectionDialog.class);
			return alert != null ? alert.getTopViewContainer().getFirstView() : null;
		}));
		// The alert must say that no PDF reader was found, which is how every PDF job here ends.
		assertEquals(StringDictionary.getInstance().getString("Alert.AcrobatReader.CannotFind"), message.getEntity().getFieldValue(ctx, "message"));
		// OK until the alert is gone: an alert just shown from the task's thread may not take the first press yet
		waitFor(() -> onEdt(() -> {
			// The default action is pressed on each poll until the alert is hidden.
			if (!((Component) message).isShowing())
				return true;
			message.performDefaultAction();
			return null;
		}));
		// the PDF is written and closed before the alert
		for (File f : pdfs.listFiles())
			if (f.getName().endsWith(".pdf") && !before.contains(f))
				return new PdfTextExtractor(new PdfReader(f.getPath())).getTextFromPage(1);
		throw new AssertionError("no PDF");
	}

	/** The report that the button opens in its dialog, which is then closed. */
	static JasperPrint report(InfoView view, String action) throws Exception {
		onEdt(() -> { view.performAction(action); return null; });
		JReportView reportView = waitFor(() -> onEdt(() -> showing(JReportView.class)));
		// The report view's source is a NoahJRReport, which holds the filled JasperPrint.
		JasperPrint print = ((NoahJRReport) reportView.getInfoSource()).getJasperPrint();
		onEdt(() -> { Window w = SwingUtilities.getWindowAncestor(reportView); w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)); return null; });
		// Waiting until the view is hidden keeps the next report() or showing() call from finding
		// this one.
		waitFor(() -> onEdt(() -> reportView.isShowing() ? null : true));
		return print;
	}

	/** The texts of the report's elements in order, joined by "|". */
	static String texts(JasperPrint print) {
		StringBuilder b = new StringBuilder();
		// Only the first page is read, and every element on it is cast to JRPrintText; each text
		// is trimmed.
		for (JRPrintElement e : print.getPages().get(0).getElements())
			b.append(b.length() > 0 ? "|" : "").append(((JRPrintText) e).getFullText().trim());
		return b.toString();
	}

	/** The first showing window, or component in a showing window, of the type. */
	static <T> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			// Windows that are not showing are skipped; a window of the type is returned itself,
			// otherwise its components are searched.
			T found = !w.isShowing() ? null : type.isInstance(w) ? type.cast(w) : find(w, type, null);
			// The match must also be showing itself, because a hidden component inside a showing
			// window does not count.
			if (found != null && ((Component) found).isShowing())
				return found;
		}
		return null;
	}

	/** The first component of the type (and name, unless null) below the parent. */
	static <T> T find(Container parent, Class<T> type, String name) {
		// Depth-first in component order: each child is tested before its own descendants are
		// searched.
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c) && (name == null || name.equals(c.getName())))
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type, name) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
