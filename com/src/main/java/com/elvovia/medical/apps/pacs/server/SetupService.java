/*
 * Configures the PACS server application at startup. start() sets up the active entity base and
 * optionally rebuilds text-search indexes. It then creates the security roles, registers one
 * client spec per role and lists the client update files. On full editions it also sets up the
 * persons collection and runs the startup script. Last it registers three servlets and the
 * background processes. The license's viewer and workstation flags decide which of these steps
 * run, and each helper opens its own service context and closes it in a finally block.
 */
package com.elvovia.medical.apps.pacs.server;

import com.elvovia.medical.apps.pacs.client.transfer.ExamTransferProcess;
import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.launch.PTSLicense;
import com.elvovia.medical.apps.pacs.server.dicom.query.DicomRetrieveProcess;
import com.elvovia.medical.apps.pacs.server.dicom.storage.DicomSendProcess;
import com.elvovia.medical.apps.pacs.server.http.ExamDiagnosisServlet;
import com.elvovia.medical.apps.pacs.server.http.MobileServlet;
import com.elvovia.medical.apps.pacs.server.http.UserFormsServlet;
import com.elvovia.medical.apps.pacs.server.process.EnforceRetentionPeriodProcess;
import com.elvovia.medical.apps.pacs.server.process.GenerateStatisticsProcess;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.apps.pacs.startup.WorkstationConfig;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.spec.ClientSpec;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.navigate.SwitchBarSectionSpec;
import com.elvovia.noah.client.spec.navigate.SwitchBarSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.services.AbstractService;
import com.elvovia.noah.server.services.JServiceConsole;
import com.elvovia.noah.server.services.client.ClientService;
import com.elvovia.noah.server.services.entities.EntitiesService;
import com.elvovia.noah.server.services.process.ProcessService;
import com.elvovia.noah.server.services.security.SecurityService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SetupService extends AbstractService {
	/**
	 * Built-in user names that setupSecurity creates only when the server is local; each is
	 * created with a password made from its own name.
	 */
	public static final String USER_VIEWER = "@viewer";
	public static final String USER_WORKSTATION = "@workstation";
	/**
	 * Role identifiers used both as security role names in setupSecurity and as client-spec view
	 * points in getClientSpec, which matches them with equals, so the two uses must stay identical
	 * strings.
	 */
	public static final String OPERATOR = "Operator";
	public static final String SECRETARY = "Secretary";
	public static final String DIAGNOSIS_TYPIST = "DiagnosisTypist";
	public static final String A_DIAGNOSING_DOCTOR = "ADiagnosingDoctor";
	public static final String B_DIAGNOSING_DOCTOR = "BDiagnosingDoctor";
	public static final String REFERRING_DOCTOR = "ReferringDoctor";
	public static final String DEPARTMENT_HEAD = "DepartmentHead";
	public static final String MEDICAL_PHYSISIST = "MedicalPhysisist";
	public static final String VIEWER = "Viewer";
	public static final String DATA_VIEWER = "DataViewer";

	public SetupService(ApplicationServer server, final long applicationId) {
		super(server, applicationId);
	}

	@Override public String getName() {
		return "Setup";
	}

	/**
	 * Order matters: the entity base must be active before reindexing, security setup and the
	 * persons collection, all of which read from it. If any step in the try throws, the context is
	 * still closed, but the exception propagates, so the servlets and processes below are never
	 * registered.
	 */
	@Override public void start(final ProgressReporter reporter) throws NoahException {
		final boolean viewer = PTSInitializer.getLicense().isViewer(), workstation = PTSInitializer.getLicense()
				.isWorkstation();
		reporter.reportSubProgressMessage("Entities");
		EntitiesService entitiesSvc = getServer().getEntitiesService();
		final NoahContext ctx = createServiceContext();
		try {
			// The fourth constructor argument is true for every edition except the viewer;
			// setupActiveBase runs inside the EntitySession's process() so its work executes
			// within that session.
			final EntitiesSetup entitiesSetup = new EntitiesSetup(this, entitiesSvc, false, !viewer);
			new EntitySession(ctx) {
				@Override protected void process() throws NoahException {
					entitiesSetup.setupActiveBase(ctx);
				}
			}.execute();
			// Reindexing runs only when the startup configuration asks for it; otherwise existing
			// text indexes are left as they are.
			if (PTSInitializer.getStartUpConfiguration(ctx).getTextSearchReindex()) {
				reindexTextSearch(ctx);
			}
			SecurityService securitySvc = getServer().getSecurityService();
			setupSecurity(securitySvc);
			reporter.reportSubProgressMessage("Clients");
			ClientService clientSvc = getServer().getClientService();
			setupClientSpecs(clientSvc);
			setupClientUpdate(ctx, clientSvc);
			// The persons collection and the startup script are skipped for viewer and workstation
			// licenses, so only full editions get them.
			if (!viewer && !workstation) {
				setupPersonsForSecurity(securitySvc);
			}
			if (!viewer && !workstation) {
				reporter.reportSubProgressMessage("Startup Script");
				runStartupScript(ctx);
			}
		} finally {
			ctx.close();
		}
		// The servlets are registered for every edition, after the setup context has been closed;
		// setupProcesses opens a fresh context of its own.
		getServer().getHttpService().registerServlet("/mobile", MobileServlet.class);
		getServer().getHttpService().registerServlet("/diagnosispdf", ExamDiagnosisServlet.class);
		getServer().getHttpService().registerServlet("/forms", UserFormsServlet.class);
		reporter.reportSubProgressMessage("Processes");
		ProcessService processSvc = getServer().getProcessService();
		setupProcesses(processSvc, reporter);
	}


	/**
	 * Any exception, including I/O errors from the index files, goes to ctx.handleException
	 * instead of propagating directly out of the try block.
	 */
	protected void reindexTextSearch(NoahContext ctx) throws NoahException {
		try {
			EntityBase base = EntitiesSetup.getPtsBase(ctx);
			// Bases whose provider UID is not 2 return here, so no reindexing of any kind happens
			// for them.
			if (base.getProviderUID() != 2) {
				return;
			}

			// With native text search the work is delegated to TextSearchReindexer; otherwise the
			// key and map files are rebuilt in the home folder.
			if (((JdbcEntityBaseSpec) base.getSpec()).hasNativeTextSearch()) {
				TextSearchReindexer reindexer = new TextSearchReindexer();
				reindexer.reindexTextSearch(ctx);
			} else {
				// FileOutputStream without append truncates, so each run overwrites ts_keys.txt
				// and ts_map.txt from scratch; both files are written in the Cp1253 charset.
				Writer text = new OutputStreamWriter(
						new BufferedOutputStream(new FileOutputStream(new File(EntitiesSetup.HOME_FOLDER, "ts_keys.txt"))),
						"Cp1253");
				Writer map = new OutputStreamWriter(
						new BufferedOutputStream(new FileOutputStream(new File(EntitiesSetup.HOME_FOLDER, "ts_map.txt"))),
						"Cp1253");

				// Patients and then Examinations write into the same two writers, so both
				// collections' entries end up in one key file and one map file.
				JdbcEntityCollection coll = (JdbcEntityCollection) base.getEntityCollection(ctx, "pts.patients.Patients");
				coll.updateTextIndexes(ctx, text, map);
				coll = (JdbcEntityCollection) base.getEntityCollection(ctx, "pts.patients.Examinations");
				coll.updateTextIndexes(ctx, text, map);
				text.close();
				map.close();
			}
		} catch (Exception e) {
			ctx.handleException(e);
		}
	}

	/**
	 * The startup.groovy file is optional: if it is absent the method returns without doing
	 * anything. When present, the script sees a single variable named ctx.
	 */
	protected void runStartupScript(final NoahContext ctx) throws NoahException {
		File scriptFile = new File(EntitiesSetup.HOME_FOLDER, "startup.groovy");
		if (!scriptFile.exists()) {
			return;
		}
		try {
			String scriptCode = FileTools.loadTextFile(scriptFile);
			HashMap<String, Object> vars = new HashMap<String, Object>();
			vars.put("ctx", ctx);
			Noah.createScriptingContext(vars).evaluateShell(scriptCode);
		} catch (Throwable e) {
			ctx.handleException(e);
		}
	}

	/**
	 * The statistics process is registered only on full editions; the retention, DICOM retrieve,
	 * DICOM send and exam transfer processes are registered for every edition, each preceded by a
	 * status message.
	 */
	protected void setupProcesses(ProcessService processSvc, final ProgressReporter reporter) throws NoahException {
		final boolean viewer = PTSInitializer.getLicense().isViewer(), workstation = PTSInitializer.getLicense()
				.isWorkstation();
		final NoahContext ctx = this.createServiceContext();
		try {
			if (!viewer && !workstation) {
				GenerateStatisticsProcess.registerProcess(ctx);
			}

			reporter.reportStatusMessage("Retention Period Process");
			EnforceRetentionPeriodProcess.registerProcess(ctx);
			reporter.reportStatusMessage("Dicom Retrieve Process");
			DicomRetrieveProcess.registerProcess(ctx);
			reporter.reportStatusMessage("Dicom Send Process");
			DicomSendProcess.registerProcess(ctx);
			reporter.reportStatusMessage("Exam Transfer Process");
			ExamTransferProcess.registerProcess(ctx);
		} finally {
			ctx.close();
		}
	}


	/**
	 * Names the directories and single files that the client service adds for client updating; the
	 * paths are passed as given.
	 */
	protected void setupClientUpdate(NoahContext ctx, ClientService clientSvc) throws NoahException {
		clientSvc.addClientUpdateDirectories(ctx, new String[] {"lib", "reports", "reports/img", "reports/css",
				"reports/templates/common", "reports/templates/diagnosis", "reports/templates/patientExamHistory",
				"processors", "processors/lut", "dictionaries"});
		clientSvc.addClientUpdateFiles(ctx, new String[] {"ElvoviaStation.exe", "ElvoviaView.exe", "ElvoviaView.ico",
				"JMatLink.dll", "jre/lib/ext/vecmath.jar", "workflow.bin"});
	}

	/**
	 * Creates the ten role constants, each labelled from the string dictionary under
	 * Label.pts.security plus the role name. SystemAdministrator is not among them, yet it is used
	 * here and in setupClientSpecs.
	 */
	protected void setupSecurity(SecurityService securitySvc) throws NoahException {

		final NoahContext ctx = this.createServiceContext();
		try {
			StringDictionary L = StringDictionary.getInstance();
			securitySvc.createRole(ctx, OPERATOR, L.getString("Label.pts.security.Operator"), true);
			securitySvc.createRole(ctx, SECRETARY, L.getString("Label.pts.security.Secretary"), true);
			securitySvc.createRole(ctx, DIAGNOSIS_TYPIST, L.getString("Label.pts.security.DiagnosisTypist"), true);
			securitySvc.createRole(ctx, A_DIAGNOSING_DOCTOR, L.getString("Label.pts.security.ADiagnosingDoctor"), true);
			securitySvc.createRole(ctx, B_DIAGNOSING_DOCTOR, L.getString("Label.pts.security.BDiagnosingDoctor"), true);
			securitySvc.createRole(ctx, REFERRING_DOCTOR, L.getString("Label.pts.security.ReferringDoctor"), true);
			securitySvc.createRole(ctx, DEPARTMENT_HEAD, L.getString("Label.pts.security.DepartmentHead"), true);
			securitySvc.createRole(ctx, MEDICAL_PHYSISIST, L.getString("Label.pts.security.MedicalPhysisist"), true);
			securitySvc.createRole(ctx, VIEWER, L.getString("Label.pts.security.Viewer"), true);
			securitySvc.createRole(ctx, DATA_VIEWER, L.getString("Label.pts.security.DataViewer"), true);
			// Only a local server gets the two built-in profiles: the viewer user gets the Viewer
			// role and the workstation user gets SystemAdministrator.
			if (ctx.getServer().isLocal()) {
				securitySvc.createUserProfile(ctx, USER_VIEWER, USER_VIEWER.toCharArray(), "", false);
				securitySvc.assignUserProfileRole(ctx, USER_VIEWER, "Viewer");
				securitySvc.createUserProfile(ctx, USER_WORKSTATION, USER_WORKSTATION.toCharArray() , "", false);
				securitySvc.assignUserProfileRole(ctx, USER_WORKSTATION, "SystemAdministrator");
			}
			// Runs after all roles and profiles exist, so the full-name update also covers the
			// profiles just created.
			securitySvc.updateUserFullnames(ctx);
		} finally {
			ctx.close();
		}
	}

	/**
	 * Builds a union collection named pts.security.UserPersons over doctors, operators,
	 * secretaries and medical physicists, typed as PtsPerson. The security service is given it
	 * with two columns: fullName at width 40 and type at width 10.
	 */
	protected void setupPersonsForSecurity(SecurityService securitySvc) throws NoahException {

		final NoahContext ctx = this.createServiceContext();
		try {
			EntityBase base = EntitiesSetup.getPtsBase(ctx);
			EntityCollection coll = base.createEntityCollectionUnion(ctx,
					"pts.security.UserPersons", new EntityCollectionRef[] {
							base.getEntityCollection(ctx, "pts.personnel.Doctors").getCollectionRef(ctx),
							base.getEntityCollection(ctx, "pts.personnel.Operators").getCollectionRef(ctx),
							base.getEntityCollection(ctx, "pts.personnel.Secretaries").getCollectionRef(ctx),
							base.getEntityCollection(ctx, "pts.personnel.MedicalPhysisists").getCollectionRef(ctx)},
					PtsPerson.class);

			StringFieldSpec fullNameFS = new StringFieldSpec("pts.security.UserPersons", PtsPerson.class, "fullName");
			fullNameFS.setWidth(40);
			StringFieldSpec personTypeFS = new StringFieldSpec("pts.security.UserPersons", PtsPerson.class, "type");
			personTypeFS.setWidth(10);
			securitySvc.setPersonsCollection(ctx, coll, new EntityFieldSpec[] {fullNameFS, personTypeFS});

		} finally {
			ctx.close();
		}
	}

	/**
	 * The loop sets each edition in turn and calls setupViews, so views exist for every edition.
	 * The repository is then reset to SERVER_STANDARD, so all getViewSpec lookups in getClientSpec
	 * run under that edition. Ten specs are registered; DATA_VIEWER gets a role but no client
	 * spec.
	 */
	protected void setupClientSpecs(ClientService clientSvc) throws NoahException {

		final NoahContext ctx = this.createServiceContext();
		try {
			ClientSpecRepository repo = ClientSpecRepository.getInstance();
			for (PTSLicense.Edition prod : PTSLicense.Edition.values()) {
				repo.setEdition(prod);
				PTSInitializer.setupViews(ctx);
			}

			repo.setEdition(PTSLicense.Edition.SERVER_STANDARD);
			clientSvc.registerClientSpec(ctx, getClientSpec(REFERRING_DOCTOR));
			clientSvc.registerClientSpec(ctx, getClientSpec(OPERATOR));
			clientSvc.registerClientSpec(ctx, getClientSpec(A_DIAGNOSING_DOCTOR));
			clientSvc.registerClientSpec(ctx, getClientSpec(B_DIAGNOSING_DOCTOR));
			clientSvc.registerClientSpec(ctx, getClientSpec(MEDICAL_PHYSISIST));
			clientSvc.registerClientSpec(ctx, getClientSpec(DEPARTMENT_HEAD));
			clientSvc.registerClientSpec(ctx, getClientSpec(SECRETARY));
			clientSvc.registerClientSpec(ctx, getClientSpec(DIAGNOSIS_TYPIST));
			clientSvc.registerClientSpec(ctx, getClientSpec("SystemAdministrator"));
			clientSvc.registerClientSpec(ctx, getClientSpec(VIEWER));
		} finally {
			ctx.close();
		}
	}

	/**
	 * Builds a client spec for one view point: window size, popular collections, then switch-bar
	 * sections in a fixed order. The order is patients, reports, personnel, equipment, warehouse,
	 * parameters and security. Each section depends on localAccess, the view point and the
	 * license; a view point that matches none of the conditions ends up with an empty switch bar.
	 */
	protected ClientSpec getClientSpec(final String viewPoint) throws NoahException {
		PTSLicense licn = PTSInitializer.getLicense();
		boolean viewer = licn.isViewer();
		boolean workstation = licn.isWorkstation();

		boolean fullAccess = !viewer && !workstation;
		ClientSpec spec = new ClientSpec(viewPoint);
		// Limited editions may have their local workstation sections disabled by configuration
		boolean localAccess = !WorkstationConfig.getBoolean("Application", "DisableLocalWorkstationAccess")
				|| fullAccess;
		// Secretary and diagnosis typist start at 800x600; every other view point starts at
		// 1024x768.
		if (viewPoint.equals(SECRETARY) || viewPoint.equals(DIAGNOSIS_TYPIST)) {
			spec.setInitialWidth(800);
			spec.setInitialHeight(600);
		} else {
			spec.setInitialWidth(1024);
			spec.setInitialHeight(768);
		}

		// A viewer license leaves this list empty; other licenses get Examinations and Patients,
		// in that order.
		ArrayList popularColls = new ArrayList();
		if (!viewer) {
			popularColls.add("pts.patients.Examinations");
			popularColls.add("pts.patients.Patients");
		}
		spec.setPopularCollectionNames(popularColls);

		SwitchBarSectionSpec sectionSpec;
		SwitchBarSpec bar = spec.getSwitchBar();
		ClientSpecRepository repo = ClientSpecRepository.getInstance();
		// The patients section goes to every listed view point; DepartmentHead is not in the list,
		// so it gets no patients section. A workstation license with DisableLocalWorkstationAccess
		// set makes localAccess false, and then no section is built at all.
		if (localAccess && (viewPoint.equals("SystemAdministrator") || viewPoint.equals(REFERRING_DOCTOR)
				|| viewPoint.equals(MEDICAL_PHYSISIST) || viewPoint.equals(A_DIAGNOSING_DOCTOR)
				|| viewPoint.equals(B_DIAGNOSING_DOCTOR) || viewPoint.equals(SECRETARY)
				|| viewPoint.equals(DIAGNOSIS_TYPIST) || viewPoint.equals(OPERATOR) || viewPoint.equals(VIEWER))) {
			sectionSpec = new SwitchBarSectionSpec("pts.patients");
			bar.addSection(sectionSpec);
			// With RIS and a non-workstation license, the schedule goes to admin and secretary,
			// and orders go to admin, secretary and referring doctor. Pending exams go to everyone
			// except viewer and referring doctor.
			if (licn.hasRIS()) {
				if (viewPoint.equals("SystemAdministrator") || viewPoint.equals(SECRETARY)) if (!workstation)
					sectionSpec.addInfoView(repo.getViewSpec("pts.schedule.ExamsSchedule"));
				if (viewPoint.equals("SystemAdministrator") || viewPoint.equals(SECRETARY)
						|| viewPoint.equals(REFERRING_DOCTOR)) if (!workstation)
					sectionSpec.addInfoView(repo.getViewSpec("pts.patients.ExaminationOrders.collectionView"));
				if (!viewPoint.equals(VIEWER) && !viewPoint.equals(REFERRING_DOCTOR)) if (!workstation)
					sectionSpec.addInfoView(repo.getViewSpec("pts.patients.Examinations_Pending"));
			}
			// The view order depends on RIS: with RIS, Patients comes before Examinations; without
			// RIS, Examinations comes first. In both cases the referring doctor never gets
			// Patients.
			if (licn.hasRIS()) {
				if (!viewPoint.equals(REFERRING_DOCTOR)) sectionSpec.addInfoView(repo.getViewSpec("pts.patients.Patients"));
				sectionSpec.addInfoView(repo.getViewSpec("pts.patients.Examinations"));
			} else {
				sectionSpec.addInfoView(repo.getViewSpec("pts.patients.Examinations"));
				if (!viewPoint.equals(REFERRING_DOCTOR)) {
					sectionSpec.addInfoView(repo.getViewSpec("pts.patients.Patients"));
				}
			}
			if (!viewPoint.equals(VIEWER) && !viewPoint.equals(REFERRING_DOCTOR)) {
				sectionSpec.addInfoView(repo.getViewSpec("pts.patients.DicomQuery"));
			}
			// The daily reports and voice recordings views need both RIS and a non-workstation
			// license. Voice recordings additionally reach the two diagnosing-doctor view points.
			if ((viewPoint.equals("SystemAdministrator") || viewPoint.equals(SECRETARY)) && licn.hasRIS())
				if (!workstation)
					sectionSpec.addInfoView(repo.getViewSpec("pts.patients.DailyExamsReports"));
			if ((viewPoint.equals("SystemAdministrator") || viewPoint.equals(SECRETARY)
					|| viewPoint.equals(A_DIAGNOSING_DOCTOR) || viewPoint.equals(B_DIAGNOSING_DOCTOR)) && licn.hasRIS())
				if (!workstation)
					sectionSpec.addInfoView(repo.getViewSpec("pts.patients.DiagnosisVoiceRecs"));
		}

		// The reports section reaches every view point except viewer and referring doctor,
		// DepartmentHead included, and always opens with the process status view.
		if (localAccess && !viewPoint.equals(VIEWER) && !viewPoint.equals(REFERRING_DOCTOR)) {
			sectionSpec = new SwitchBarSectionSpec("pts.reports");
			bar.addSection(sectionSpec);
			sectionSpec.addInfoView(repo.getViewSpec("noah.processes.Status"));
			if (licn.hasRIS() && !workstation)
				if (viewPoint.equals("SystemAdministrator") || viewPoint.equals(B_DIAGNOSING_DOCTOR))
					sectionSpec.addInfoView(repo.getViewSpec("pts.personnel.DoctorExams"));
			if ((viewPoint.equals("SystemAdministrator") || viewPoint.equals(SECRETARY)) && licn.hasRIS()) {
				if (!workstation) {
					sectionSpec.addInfoView(repo.getViewSpec("pts.patients.ExamReports"));
					sectionSpec.addInfoView(repo.getViewSpec("pts.patients.CategoryReports"));
					sectionSpec.addInfoView(repo.getViewSpec("pts.patients.BillingReports"));
					sectionSpec.addInfoView(repo.getViewSpec("pts.patients.InsuranceReports"));
					sectionSpec.addInfoView(repo.getViewSpec("pts.personnel.PriceListReports"));
				}
			}
		}
		// For the B diagnosing doctor both inner blocks are skipped, so its personnel section
		// holds only HealthOrganizations.
		if (localAccess
				&& (viewPoint.equals("SystemAdministrator") || viewPoint.equals(SECRETARY) || viewPoint
						.equals(B_DIAGNOSING_DOCTOR))) {
			sectionSpec = new SwitchBarSectionSpec("pts.personnel");
			bar.addSection(sectionSpec);
			sectionSpec.addInfoView(repo.getViewSpec("pts.personnel.HealthOrganizations.collectionView"));
			if (!viewPoint.equals(B_DIAGNOSING_DOCTOR)) {
				sectionSpec.addInfoView(repo.getViewSpec("pts.personnel.Clinics"));
				sectionSpec.addInfoView(repo.getViewSpec("pts.personnel.Departments"));
				sectionSpec.addInfoView(repo.getViewSpec("pts.personnel.Doctors"));
			}
			if (!viewPoint.equals(B_DIAGNOSING_DOCTOR)) {
				sectionSpec.addInfoView(repo.getViewSpec("pts.personnel.Operators"));
				sectionSpec.addInfoView(repo.getViewSpec("pts.personnel.Secretaries"));
				sectionSpec.addInfoView(repo.getViewSpec("pts.personnel.MedicalPhysisists"));
				sectionSpec.addInfoView(repo.getViewSpec("pts.personnel.Nurses"));
			}
		}
		// The equipment section is built for workstation licenses too, unlike the warehouse
		// section below, which requires a non-workstation license.
		if (localAccess && (viewPoint.equals("SystemAdministrator") || viewPoint.equals(OPERATOR))) {
			sectionSpec = new SwitchBarSectionSpec("pts.equipment");
			bar.addSection(sectionSpec);
			sectionSpec.addInfoView(repo.getViewSpec("pts.equipment.ModalityTypes"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.equipment.Modalities"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.print.PrintConfigurations"));
		}
		if (localAccess && !workstation
				&& (viewPoint.equals("SystemAdministrator") || viewPoint.equals(SECRETARY) || viewPoint
						.equals(OPERATOR))) {
			sectionSpec = new SwitchBarSectionSpec("pts.wherehouse");
			bar.addSection(sectionSpec);
			sectionSpec.addInfoView(repo.getViewSpec("pts.equipment.WherehouseAdjustments"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.equipment.Consumables"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.equipment.ConsumableTypes"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.equipment.Inventory"));
		}
		if (localAccess && (viewPoint.equals("SystemAdministrator") || viewPoint.equals(SECRETARY))) {
			sectionSpec = new SwitchBarSectionSpec("pts.parameters");
			bar.addSection(sectionSpec);
			sectionSpec.addInfoView(repo.getViewSpec("pts.personnel.DoctorExpertise"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.personnel.DoctorTitles"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.patients.Organs"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.patients.Diseases"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.patients.InsuranceInstitutes"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.patients.HealthRecordTypes"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.parameters.ZipCodes"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.parameters.Countries"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.parameters.TaxOffices"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.basic.EventBusyTypes"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.parameters.Projects"));
			sectionSpec.addInfoView(repo.getViewSpec("pts.basic.AccountingCategories.collectionView"));
		}

		// The audit section depends on fullAccess, not localAccess, so only the administrator on a
		// full edition ever sees it.
		if (viewPoint.equals("SystemAdministrator") && fullAccess) {
			sectionSpec = new SwitchBarSectionSpec("pts.security");
			bar.addSection(sectionSpec);
			sectionSpec.addInfoView(repo.getViewSpec("pts.security.AuditRecords"));
		}
		return spec;
	}

	/**
	 * Nothing is stopped; the contexts opened during start are already closed by then.
	 */
	@Override public void stop() throws NoahException {
	}

	@Override public String toString() {
		return "Setup Service";
	}

	/**
	 * Returns null, so this service supplies no console object.
	 */
	public JServiceConsole createConsole(ServerConsole console) {
		return null;
	}

	/**
	 * Prints the current user and every key with its values to standard output, and does nothing
	 * else with the data. It returns true, or false after logging any Exception.
	 */
	public boolean submitUserForm(Map<String, String[]> data) {
		NoahContext ctx = createServiceContext();
		try {
			System.out.println("Massaging incoming form data....");
			System.out.println("User is: " + ctx.getUser().getName());
			for (String key : data.keySet()) {
				String[] value = data.get(key);
				System.out.println(key + " is: ");
				// A key mapped to a null array makes this loop throw a NullPointerException, which
				// the catch turns into a false result.
				for (String v : value)
					System.out.println("   Value is: " + v);
			}
			return true;
		} catch (Exception e) {
			ctx.logException(e);
			return false;
		} finally {
			// A failure while closing is ignored, so the true or false already chosen is still
			// returned.
			try {
				ctx.close();
			} catch (NoahException e) {
			}
		}
	}
}
