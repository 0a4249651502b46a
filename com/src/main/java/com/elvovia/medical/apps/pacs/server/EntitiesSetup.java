/*
 * Builds and seeds the server's entity database at startup. setupActiveBase finds or registers the
 * base described by the static DATABASE_SPEC, sets its audit trail and opens it. It then runs the
 * setup methods in a fixed order; each one creates its named collections on the first run,
 * declares their field mappings, requests indexes and puts in fixed lookup rows. Collections are
 * found by dotted names such as pts.patients.Examinations and stored in evo_* tables, and mappings
 * link collections to each other by those names. On provider 2 the base is reached through JDBC:
 * some lookup tables are emptied before setup and two SQL views are made before the view-backed
 * collections are declared.
 */
package com.elvovia.medical.apps.pacs.server;

import com.elvovia.medical.apps.pacs.entities.basic.PtsAccountingCategory;
import com.elvovia.medical.apps.pacs.entities.basic.PtsAddress;
import com.elvovia.medical.apps.pacs.entities.basic.PtsAddressType;
import com.elvovia.medical.apps.pacs.entities.basic.PtsCountry;
import com.elvovia.medical.apps.pacs.entities.basic.PtsCurrency;
import com.elvovia.medical.apps.pacs.entities.basic.PtsIdentificationType;
import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.entities.basic.PtsProject;
import com.elvovia.medical.apps.pacs.entities.basic.PtsServerName;
import com.elvovia.medical.apps.pacs.entities.basic.PtsSex;
import com.elvovia.medical.apps.pacs.entities.basic.PtsTaxOffice;
import com.elvovia.medical.apps.pacs.entities.basic.PtsTypingShortcut;
import com.elvovia.medical.apps.pacs.entities.basic.PtsUserForm;
import com.elvovia.medical.apps.pacs.entities.basic.PtsUserFormField;
import com.elvovia.medical.apps.pacs.entities.basic.PtsWeekDay;
import com.elvovia.medical.apps.pacs.entities.basic.PtsZipCode;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsDayName;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsDayType;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsDurationUnit;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsEventBusyType;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsEventRecurrencePattern;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsHour;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsMinute;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsMonthName;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsWeekCardinal;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsConsumable;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsConsumableType;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPort;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPortType;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsHangingProtocol;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsInventoryRecord;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityType;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityWindowPreset;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsWarehouseAction;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsWarehouseAdjustment;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsWarehouseAdjustmentType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsBodyPart;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsCheckList;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisTemplate;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisText;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisVoiceRec;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisVoiceRecData;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDisease;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategoryType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCheckListRel;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamOrderPriority;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamOrderStatus;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamPriority;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSeries;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamState;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSubCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExaminationOrder;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsHealthRecord;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsHealthRecordType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsInsuranceInstitute;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImage;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsOrgan;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatientMobility;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsSubCatAccCategoryRel;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsAssignedDoctor;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsClinic;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsClinicDoctorRel;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctorExpertise;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctorTitle;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDptDoctorRel;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDptNurseRel;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDptOperatorRel;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDptPhysisistRel;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDptSecretaryRel;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsHealthOrganization;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsMedicalPhysisist;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsNurse;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsOperator;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsSecretary;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPostscriptPrinter;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintBorder;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintConfiguration;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmDestination;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmOrientation;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmSize;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFormat;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintMagnificationType;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintMedium;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintPriority;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintResolution;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintSmoothing;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintTrim;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsBillingReporting;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsBillingReportingGroupBySelection;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsCategoryReporting;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsInsuranceReporting;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsReportingGroupBySelection;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsStatisticalReporting;
import com.elvovia.medical.apps.pacs.entities.schedule.PtsEvent;
import com.elvovia.medical.apps.pacs.entities.security.PtsAuditOperation;
import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.medical.apps.pacs.entities.security.PtsSecAction;
import com.elvovia.medical.apps.pacs.entities.security.PtsSecObject;
import com.elvovia.medical.apps.pacs.entities.security.PtsSecRight;
import com.elvovia.medical.apps.pacs.entities.security.PtsSecRole;
import com.elvovia.medical.apps.pacs.entities.security.PtsSecUser;
import com.elvovia.medical.apps.pacs.server.dicom.storage.StorageSCPConsumer;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.domain.common.address.AddressType;
import com.elvovia.noah.domain.common.person.IdentificationType;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.ref.ReferentialConstraint;
import com.elvovia.noah.entities.spec.EntityBaseSpec;
import com.elvovia.noah.entities.spec.JfxEntityBaseSpec;
import com.elvovia.noah.entities.spec.jdbc.CharacterFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.ComputedFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.DateTimeFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.DecimalFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.EntityRefMapping;
import com.elvovia.noah.entities.spec.jdbc.FieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcCollectionSpec;
import com.elvovia.noah.entities.spec.jdbc.ReferencedFieldMapping;
import com.elvovia.noah.server.services.entities.EntitiesService;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Holds the services and flags for one setup run, plus static settings that any code in the server
 * can read. setupActiveBase is the entry point, and every other instance method is a step it
 * calls. The constructor is protected, so instances come from this package or from a subclass.
 * DATABASE_SPEC must be set before setupActiveBase, getPtsBase or getCollectionRef runs; otherwise
 * their first use of it throws a NullPointerException.
 */
public class EntitiesSetup {

	/**
	 * Schema prefix pasted into every raw SQL statement in createViews and
	 * clearOldParameterValues, e.g. elvovia.evo_inventory. The JdbcCollectionSpec table names
	 * below carry no schema, so those statements reach the collection tables only while the tables
	 * sit in this schema.
	 */
	public static final String DATABASE_SCHEMA_NAME = "elvovia";
	/**
	 * Root folder for server files, under which getTempFolder places temp. Nothing in this class
	 * assigns it. While it is null, getTempFolder falls back to a relative temp path.
	 */
	public static File HOME_FOLDER;
	/**
	 * Description of the base to open. Its provider number picks the branches in setupActiveBase:
	 * provider 1 gets the reliability, checkpoint and folder settings and is cast to
	 * JfxEntityBaseSpec, while provider 2 gets the table clean-up, the SQL views and the index
	 * sync. Its provider and name together are the key that setupActiveBase and getPtsBase use to
	 * look the base up.
	 */
	public static EntityBaseSpec DATABASE_SPEC;
	final StringDictionary dict = StringDictionary.getInstance();
	/**
	 * Cache for getTempFolder. It stays null until the first call. Because the field is public,
	 * other code can replace it, and getTempFolder then returns that File as it is.
	 */
	public static File tempFolder;

	/**
	 * Builds HOME_FOLDER/temp on the first call and returns the cached File on every later call.
	 * When HOME_FOLDER is still null, java.io.File treats the null parent as absent, so the result
	 * is the relative path temp, resolved against the working directory of the process.
	 */
	public static File getTempFolder() {
		if (tempFolder == null) {
			tempFolder = new File(HOME_FOLDER, "temp");
			try {
				// The cache field is set before this call. If the folder cannot be made, the
				// exception is dropped and the same File still comes back, now and on every later
				// call, because nothing retries the creation. A caller may therefore get a File
				// that names a folder which does not exist.
				FileTools.ensureFolderExists(tempFolder);
			} catch (Exception e) {
			}
		}
		return tempFolder;
	}

	/**
	 * Asks the entities service of the context's node for the base, keyed by the provider and name
	 * of DATABASE_SPEC; setupActiveBase looks up and creates the base with the same key. Nothing
	 * here registers or opens the base.
	 */
	public static EntityBase getPtsBase(NoahContext context) throws NoahException {
		return context.getNode().getEntitiesService().getEntityBase(DATABASE_SPEC.getProvider(), DATABASE_SPEC.getName());
	}

	/**
	 * Builds a reference to one collection of the active base from the base's provider UID, the
	 * base UID and a collection name such as pts.patients.Examinations. The name is not checked
	 * here, so a misspelt name still yields a reference object.
	 */
	public static EntityCollectionRef getCollectionRef(NoahContext context, String collectionName) throws NoahException {
		EntityBase base = getPtsBase(context);
		return new EntityCollectionRef(base.getProviderUID(), base.getUID(), collectionName);
	}

	/**
	 * Setup service handed in by the creator. The setup methods below take a parameter of the same
	 * name but of type EntitiesService, which hides this field inside them.
	 */
	SetupService service;
	/**
	 * Entities service that setupActiveBase uses to find or create the base. It is also passed on
	 * to every setup method as their service argument.
	 */
	EntitiesService entities;
	boolean useMemoryMapping;
	/**
	 * Handed to the base as its max-reliability setting. This happens only on the provider 1 path,
	 * and only when the base was not already open.
	 */
	boolean maxReliability;

	protected EntitiesSetup(SetupService service, EntitiesService entities, boolean useMemoryMapping, boolean maxReliability) {
		this.service = service;
		this.entities = entities;
		this.useMemoryMapping = useMemoryMapping;
		this.maxReliability = maxReliability;
	}

	/**
	 * Runs the startup steps in a fixed order. It finds or registers the base, sets its audit
	 * trail and opens it if it is closed. On provider 2 it then empties the reloadable lookup
	 * tables. Next it sets up the collections group by group. On provider 2 it creates the SQL
	 * views and syncs indexes, and last it applies the constraints. Order matters: the security
	 * step reads four collections made in the personnel step, and the table clean-up must come
	 * before the loaders that refill those tables.
	 */
	protected void setupActiveBase(NoahContext context) throws NoahException {
		// ensure base is registered
		EntityBase base = entities.getEntityBase(DATABASE_SPEC.getProvider(), DATABASE_SPEC.getName());
		// A base the entities service already knows is reused; otherwise one is registered from
		// DATABASE_SPEC. In both cases the base may still be closed, which the isOpen check below
		// handles.
		if ((base == null)) {
			base = entities.createEntityBase(DATABASE_SPEC);
		}

		// enable/disable audit trail
		boolean viewerMode = (PTSInitializer.getLicense().isViewer());
		boolean workstationMode = (PTSInitializer.getLicense().isWorkstation());
		// Audit trail is on only when all three conditions are false. For example, a license that
		// is neither viewer nor workstation with DEBUG off gives true, while a viewer license, a
		// workstation license or DEBUG on gives false. This runs on every call, before the open
		// below.
		base.setAuditTrailEnabled(context, (!viewerMode) && (!workstationMode) && (!PTSInitializer.DEBUG));

		// open base
		File databaseFolder = null;
		if (!base.isOpen()) {
			// Provider 1 is the one whose spec the code casts to JfxEntityBaseSpec to read a
			// folder location. Reliability, checkpoint period and folder are set only when the
			// base is not yet open, so a base that is already open keeps its earlier settings.
			if (DATABASE_SPEC.getProvider() == 1) {
				// JFX settings
				base.setMaxReliability(maxReliability);
				base.setCheckpointPeriod(30 * 60 * 1000); // checkpoint every 30 minutes
				// For every other provider databaseFolder stays null, and that null is what each
				// setup method below receives as its last argument.
				databaseFolder = new File(((JfxEntityBaseSpec) DATABASE_SPEC).getLocation());

				try {
					FileTools.ensureFolderExists(databaseFolder);
				} catch (Exception ex) {
					// A folder that cannot be made is reported through the context, but base.open
					// still runs on the next line.
					context.handleException(ex);
				}
			}
			base.open(context);
		}

		// clear old parameter values
		if (DATABASE_SPEC.getProvider() == 2) {
			clearOldParameterValues(context, base);
		}

		//#region setup collections for Active base
		setupParameters(context, entities, base, databaseFolder);
		setupPersonnelEntities(context, entities, base, databaseFolder);
		setupPatientEntities(context, entities, base, databaseFolder);
		setupEquipmentEntities(context, entities, base, databaseFolder);
		setupReportingEntities(context, entities, base, databaseFolder);
		setupPrintEntities(context, entities, base, databaseFolder);
		setupBillingReportingEntities(context, entities, base, databaseFolder);
		setupSecurityEntities(context, entities, base, databaseFolder);

		// more entities setup
		if (DATABASE_SPEC.getProvider() == 2) {
			createViews(context, base);
		}
		setupPatientViews(context, entities, base, databaseFolder);
		setupEquipmentViews(context, entities, base, databaseFolder);

		// Placed after every createEntityIndex call of this run, including those in the two view
		// methods, so the sync comes after all index requests.
		if (DATABASE_SPEC.getProvider() == 2) {
			base.synchronizeIndexes(context);
		}

		(new EntitiesConstraintsSetup()).setupActiveBaseConstraints(context, base);
		//#endregion

		// more setup
		StorageSCPConsumer.getDefaultDepartment(context, base);
	}

	/**
	 * Creates the SQL views evo_inventory and evo_examseries through a connection taken from the
	 * base, so the base must be a JdbcEntityBase; setupActiveBase calls this only on provider 2.
	 * Each create view has its own try, so the second still runs when the first fails. Plain
	 * create view fails on a name that already exists, which is what happens on later starts. Each
	 * view adds constant jfx columns next to its data: jfxclassuid 0, and jfxversion,
	 * jfxdefversion and the three jfxorigin columns all 1.
	 */
	protected void createViews(NoahContext context, EntityBase base) throws NoahException {
		Connection connection = ((JdbcEntityBase) base).getConnection(context);
		try {
			Statement statement = connection.createStatement();
			try {
				// One inventory row per consumable, grouped by type name, name, unit and reorder
				// quantity, with jfxuid numbered by ROW_NUMBER over consumable name, so a row's
				// uid can shift when consumables are added. Only actions on a finalized adjustment
				// or tied to an examination count. An action without an examination whose
				// adjustment typeRef is 1 adds its quantity, and every other counted action
				// subtracts it. Example: an adjustment of 10 plus an examination using 3 gives
				// currentQuantity 7, and with reorderQuantity 5, reorderDiff is 2.
				statement.executeUpdate(
					new StringBuilder()
						.append("create view " + DATABASE_SCHEMA_NAME + ".evo_inventory as SELECT ")
						.append("0 as jfxclassuid, ROW_NUMBER() OVER (ORDER BY cons.name) AS jfxuid, 1 as jfxversion, 1 as jfxdefversion, 1 as jfxorigin_buid, 1 as jfxorigin_cuid, 1 as jfxorigin, ")
						.append(" cons.name as consumableName, ")
						.append("constypes.name as consumableType, cons.unit as consumableUnit, ")
						.append("sum(case when ((wacts.examinationRef is Null) and (wadjs.typeRef = 1)) then quantity else -quantity end) as currentQuantity, ")
						.append("cons.reorderQuantity as reorderQuantity, ")
						.append("(sum(case when ((wacts.examinationRef is Null) and (wadjs.typeRef = 1)) then quantity else -quantity end) - cons.reorderQuantity) as reorderDiff ")
						.append("FROM " + DATABASE_SCHEMA_NAME + ".evo_whouseactions as wacts join " + DATABASE_SCHEMA_NAME + ".evo_consumables as cons on wacts.consumableRef=cons.jfxuid ")
						.append("left join " + DATABASE_SCHEMA_NAME + ".evo_whouseadjusts as wadjs on wacts.wherehouseAdjustmentRef = wadjs.jfxuid ")
						.append("left join " + DATABASE_SCHEMA_NAME + ".evo_consumabletypes as constypes on cons.consumableTypeRef = constypes.jfxuid ")
						.append("where  wadjs.finalized = 1 or wacts.examinationRef is not null group by constypes.name, cons.name, cons.unit, cons.reorderQuantity")
						.toString());
			} catch (Exception e) {
			}
			try {
				// One row per image series, with imageCount from count(*) over the inner join to
				// evo_medimages. A series with no images yet therefore has no row at all, rather
				// than a count of 0. jfxuid is the series' own jfxuid. seriesRef and
				// examinationRef are the columns mapped for MedicalImages and MedicalImageSeries
				// in setupPatientEntities, so renaming either mapping changes what this SQL has to
				// name.
				statement.executeUpdate(
					new StringBuilder()
						.append("create view " + DATABASE_SCHEMA_NAME + ".evo_examseries as select ")
						.append("0 as jfxclassuid, 1 as jfxversion, 1 as jfxdefversion, 1 as jfxorigin_buid, 1 as jfxorigin_cuid, 1 as jfxorigin, ")
						.append("series.jfxuid, series.number, series.description, series.protocolName, series.examinationRef, count(*) as imageCount ")
						.append("from " + DATABASE_SCHEMA_NAME + ".evo_medimageseries as series join " + DATABASE_SCHEMA_NAME + ".evo_medimages as images on images.seriesRef = series.jfxuid ")
						.append("group by series.jfxuid, series.number, series.description, series.protocolName, series.examinationRef")
						.toString());
			} catch (Exception e) {
			}
			// Reached whenever createStatement succeeded, because each view above catches its own
			// failure.
			statement.close();
		} catch (Exception e) {
		} finally {
			try {
				// Runs in finally, so the connection is closed whether or not the statements
				// worked; a failure while closing is ignored.
				connection.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Empties the tables of the eight schedule lookups, print resolutions, film orientations and
	 * audit operations; the setup methods refill each of them with loadDefaultValues. All eleven
	 * deletes share one try, so the first one that fails ends the run and the tables after it keep
	 * their rows. A missing table makes its delete fail, e.g. before the collections are first
	 * created. The table names here must match the names given in the JdbcCollectionSpec calls
	 * below.
	 */
	protected void clearOldParameterValues(NoahContext context, EntityBase base) throws NoahException {
		Connection connection = ((JdbcEntityBase) base).getConnection(context);
		try {
			Statement statement = connection.createStatement();
			statement.executeUpdate("delete FROM " + DATABASE_SCHEMA_NAME + ".evo_sched_days");
			statement.executeUpdate("delete FROM " + DATABASE_SCHEMA_NAME + ".evo_sched_daytypes");
			statement.executeUpdate("delete FROM " + DATABASE_SCHEMA_NAME + ".evo_sched_durunits");
			statement.executeUpdate("delete FROM " + DATABASE_SCHEMA_NAME + ".evo_sched_hours");
			statement.executeUpdate("delete FROM " + DATABASE_SCHEMA_NAME + ".evo_sched_minutes");
			statement.executeUpdate("delete FROM " + DATABASE_SCHEMA_NAME + ".evo_sched_months");
			statement.executeUpdate("delete FROM " + DATABASE_SCHEMA_NAME + ".evo_sched_recpatterns");
			statement.executeUpdate("delete FROM " + DATABASE_SCHEMA_NAME + ".evo_sched_weekcards");
			statement.executeUpdate("delete FROM " + DATABASE_SCHEMA_NAME + ".evo_printresolutions");
			statement.executeUpdate("delete FROM " + DATABASE_SCHEMA_NAME + ".evo_printfilmorient");
			// This table backs pts.security.AuditOperations, whose unique code and name indexes
			// are requested in setupSecurityEntities just before its defaults are loaded again.
			statement.executeUpdate("delete FROM " + DATABASE_SCHEMA_NAME + ".evo_secauditopers");
		} catch (Exception e) {
		} finally {
			try {
				connection.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Sets up the general lookups (server names, countries, currencies, week days, zip codes, tax
	 * offices, health record types, address types and addresses, identification types, sexes,
	 * typing shortcuts, projects) and puts fixed rows into some of them. Each block follows the
	 * pattern used throughout this class. It looks the collection up by dotted name and creates it
	 * from a spec only when it is missing. It then requests indexes and puts seed rows on every
	 * run. Field mappings sit inside the creation branch, so this code never applies a changed
	 * mapping to a collection that already exists.
	 */
	protected void setupParameters(NoahContext context, EntitiesService service, EntityBase base, File databaseFolder) throws NoahException {

		// Local instance that hides the dict field. Seeded names come from its translated labels,
		// so the stored text depends on the dictionary that is loaded when this runs.
		StringDictionary dict = StringDictionary.getInstance();
		//#region ServerNames
		{
			EntityCollection ServerNames = base.getEntityCollection(context, "pts.parameters.ServerNames");
			if (ServerNames == null) {
				ServerNames = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.parameters.ServerNames",
																"evo_servernames",
																PtsServerName.class));
			}
			// Index requests sit outside the creation branch and run on each start, so an index
			// added here is also requested on databases that already exist. ServerNames indexes
			// code without the true flag used on Countries below.
			ServerNames.createEntityIndex(context, "code");
		}
		//#endregion

		//#region Countries
		{
			EntityCollection Countries = base.getEntityCollection(context, "pts.parameters.Countries");
			if (Countries == null) {
				Countries = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.parameters.Countries",
																"evo_countries",
																PtsCountry.class));
			}
			// true asks for a unique index; the consumables index later in this class pairs the
			// same flag with a note about preventing duplicates. Countries is therefore keyed on
			// name.
			Countries.createEntityIndex(context, "name", true);
		}
		//#endregion

		//#region Currencies
		{
			EntityCollection Currencies = base.getEntityCollection(context, "pts.parameters.Currencies");
			if (Currencies == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.parameters.Currencies",
						"evo_currencies",
						PtsCurrency.class);
				// The precision field is stored in the column numprc. No mapping is declared for
				// the other currency fields.
				collectionSpec.setFieldMapping(new FieldMapping("precision", "numprc"));
				Currencies = base.createEntityCollection(context, collectionSpec);
			}
			Currencies.createEntityIndex(context, "name", true);

			// One currency row is seeded on every run: name EUR, precision 12, scale 2, and a
			// one-character symbol built from a char code. putEntityIfNotExists is told to match
			// on name, the field of the unique index just above.
			PtsCurrency EUR = new PtsCurrency(context, Currencies);
			EUR.setName(context, "EUR");
			EUR.setSymbol(context, String.valueOf((char) 8364));
			EUR.setPrecision(context, 12);
			EUR.setScale(context, 2);

			AbstractEntity.putEntityIfNotExists(context, Currencies, EUR, "name");
		}
		//#endregion

		//#region WeekDays
		{
			EntityCollection WeekDays = base.getEntityCollection(context, "pts.parameters.WeekDays");
			if (WeekDays == null) {
				WeekDays = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.parameters.WeekDays",
																"evo_weekdays",
																PtsWeekDay.class));
			}
			WeekDays.createEntityIndex(context, "code", true);

			// Seven rows are keyed on the unique code index, with codes 1 to 7. The variable SUN
			// holds 1, MON holds 2 and SAT holds 7, the same numbering as the day constants of
			// java.util.Calendar. Only the code is set here. AssignedDoctors refers to these rows
			// through weekDayRef.
			PtsWeekDay MON = new PtsWeekDay(context, WeekDays);
			MON.setCode(context, 2);
			AbstractEntity.putEntityIfNotExists(context, WeekDays, MON, "code");

			PtsWeekDay TUE = new PtsWeekDay(context, WeekDays);
			TUE.setCode(context, 3);
			AbstractEntity.putEntityIfNotExists(context, WeekDays, TUE, "code");

			PtsWeekDay WED = new PtsWeekDay(context, WeekDays);
			WED.setCode(context, 4);
			AbstractEntity.putEntityIfNotExists(context, WeekDays, WED, "code");

			PtsWeekDay THU = new PtsWeekDay(context, WeekDays);
			THU.setCode(context, 5);
			AbstractEntity.putEntityIfNotExists(context, WeekDays, THU, "code");

			PtsWeekDay FRI = new PtsWeekDay(context, WeekDays);
			FRI.setCode(context, 6);
			AbstractEntity.putEntityIfNotExists(context, WeekDays, FRI, "code");

			PtsWeekDay SAT = new PtsWeekDay(context, WeekDays);
			SAT.setCode(context, 7);
			AbstractEntity.putEntityIfNotExists(context, WeekDays, SAT, "code");

			PtsWeekDay SUN = new PtsWeekDay(context, WeekDays);
			SUN.setCode(context, 1);
			AbstractEntity.putEntityIfNotExists(context, WeekDays, SUN, "code");
		}
		//#endregion

		//#region ZipCodes
		{
			EntityCollection ZipCodes = base.getEntityCollection(context, "pts.parameters.ZipCodes");
			if (ZipCodes == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.parameters.ZipCodes",
						"evo_zipcodes",
						PtsZipCode.class);

				// countryRef links each zip code to a Countries row. Indexes in this class name a
				// ref field without its Ref suffix, so the country index below matches countryRef.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "countryRef", "pts.parameters.Countries"));

				ZipCodes = base.createEntityCollection(context, collectionSpec);
			}
			ZipCodes.createEntityIndex(context, "code", true);
			ZipCodes.createEntityIndex(context, "city");
			ZipCodes.createEntityIndex(context, "country");

			// Countries is created earlier in this same method, so this lookup has a collection to
			// attach the constraint to. The constraint names ZipCodes and its country field and is
			// added on every run.
			EntityCollection Countries = base.getEntityCollection(context, "pts.parameters.Countries");
			Countries.addReferentialConstraint(context, new ReferentialConstraint(context, ZipCodes, "country"));
		}
		//#endregion

		//#region TaxOffices
		{
			EntityCollection TaxOffices = base.getEntityCollection(context, "pts.parameters.TaxOffices");
			if (TaxOffices == null) {
				TaxOffices = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.parameters.TaxOffices",
																"evo_taxoffices",
																PtsTaxOffice.class));
			}
			TaxOffices.createEntityIndex(context, "name", true);
		}
		//#endregion

		//#region HealthRecordTypes
		{
			EntityCollection HealthRecordTypes = base.getEntityCollection(context, "pts.patients.HealthRecordTypes");
			if (HealthRecordTypes == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.HealthRecordTypes",
						"evo_healthrectypes",
						PtsHealthRecordType.class);

				// typeRef points back into HealthRecordTypes itself, so one type can refer to
				// another, and type.name is read through that same ref. HealthRecords later maps
				// its own typeRef to this collection.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "typeRef", "pts.patients.HealthRecordTypes"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("type.name", "typeRef"));

				HealthRecordTypes = base.createEntityCollection(context, collectionSpec);
			}
			HealthRecordTypes.createEntityIndex(context, "name", true);
		}
		//#endregion

		//#region Addresses
		{
			EntityCollection AddressTypes = base.getEntityCollection(context, "pts.parameters.AddressTypes");
			if (AddressTypes == null) {
				AddressTypes = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.parameters.AddressTypes",
																"evo_addrtypes",
																PtsAddressType.class));
			}
			AddressTypes.createEntityIndex(context, "name", true);

			// Two address types come from translated labels and are matched on the unique name. A
			// label whose text changes between runs, for example after a language switch, no
			// longer matches the earlier row.
			AddressType HOME = new PtsAddressType(context, AddressTypes);
			HOME.setName(context, dict.getString("Entity.pts.parameters.AddressTypes.Home.label"));

			AbstractEntity.putEntityIfNotExists(context, AddressTypes, HOME, "name");

			AddressType WORK = new PtsAddressType(context, AddressTypes);
			WORK.setName(context, dict.getString("Entity.pts.parameters.AddressTypes.work.label"));

			AbstractEntity.putEntityIfNotExists(context, AddressTypes, WORK, "name");

			EntityCollection Addresses = base.getEntityCollection(context, "pts.parameters.Addresses");
			if (Addresses == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.parameters.Addresses",
						"evo_addresses",
						PtsAddress.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "typeRef", "pts.parameters.AddressTypes"));

				// personRef gets no target collection and uses REFERENCE_STYLE_COLLECTION, so
				// unlike typeRef, zipCodeRef and countryRef it is not tied to one named
				// collection. Addresses are indexed on person and streetName on every run.
				EntityRefMapping personRef = new EntityRefMapping(context, "personRef", null);
				personRef.setReferenceStyle(EntityRefMapping.REFERENCE_STYLE_COLLECTION);
				collectionSpec.setFieldMapping(personRef);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "zipCodeRef", "pts.parameters.ZipCodes"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "countryRef", "pts.parameters.Countries"));

				Addresses = base.createEntityCollection(context, collectionSpec);
			}
			Addresses.createEntityIndex(context, "person");
			Addresses.createEntityIndex(context, "streetName");
		}
		//#endregion

		//#region IdentitificationTypes
		{
			EntityCollection IdentitificationTypes = base.getEntityCollection(context, "pts.parameters.IdentitificationTypes");
			if (IdentitificationTypes == null) {
				IdentitificationTypes = base.createEntityCollection(context, new JdbcCollectionSpec(
																		"pts.parameters.IdentitificationTypes",
																		"evo_identtypes",
																		PtsIdentificationType.class));
			}
			IdentitificationTypes.createEntityIndex(context, "name", true);

			// Three identification types come from translated labels and are matched on the unique
			// name. Doctors, Operators, Secretaries, MedicalPhysisists, Nurses and Patients all
			// map identificationTypeRef to this collection by the exact name
			// pts.parameters.IdentitificationTypes, so any new reference must use that same
			// spelling.
			IdentificationType POLICE = new PtsIdentificationType(context, IdentitificationTypes);
			POLICE.setName(context, dict.getString("Entity.pts.parameters.IdentificationTypes.Police.label"));
			AbstractEntity.putEntityIfNotExists(context, IdentitificationTypes, POLICE, "name");

			IdentificationType MILITARY = new PtsIdentificationType(context, IdentitificationTypes);
			MILITARY.setName(context, dict.getString("Entity.pts.parameters.IdentificationTypes.Military.label"));
			AbstractEntity.putEntityIfNotExists(context, IdentitificationTypes, MILITARY, "name");

			IdentificationType PASSPORT = new PtsIdentificationType(context, IdentitificationTypes);
			PASSPORT.setName(context, dict.getString("Entity.pts.parameters.IdentificationTypes.Passport.label"));
			AbstractEntity.putEntityIfNotExists(context, IdentitificationTypes, PASSPORT, "name");
		}
		//#endregion

		//#region Sexes
		{
			EntityCollection Sexes = base.getEntityCollection(context, "pts.parameters.Sexes");
			if (Sexes == null) {
				Sexes = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.parameters.Sexes",
																"evo_sexes",
																PtsSex.class));
			}
			Sexes.createEntityIndex(context, "name", true);

			// Sexes are found by translated label first. When a row is found, code 1 is written
			// onto it and it is saved again, so an existing row without a code gets one. When none
			// is found, a new row with label and code 1 is put, matched this time on code.
			// Example: an empty collection gains one row with code 1, and a row already carrying
			// the label is only updated.
			PtsSex Male = (PtsSex) AbstractEntity.findEntity(context, Sexes, "name", dict.getString("Entity.pts.parameters.Sexes.Male.label"));
			if (Male != null) {
				Male.setCode(1);
				Sexes.putEntity(context, Male);
			} else {
				PtsSex MALE = new PtsSex(context, Sexes);
				MALE.setName(context, dict.getString("Entity.pts.parameters.Sexes.Male.label"));
				MALE.setCode(1);

				AbstractEntity.putEntityIfNotExists(context, Sexes, MALE, "code");
			}

			// Same steps with code 2. If the stored row's label is in another language than the
			// dictionary now in use, the name lookup misses and the else branch tries a new row,
			// which putEntityIfNotExists compares by code, not name.
			PtsSex FEMALE = (PtsSex) AbstractEntity.findEntity(context, Sexes, "name", dict.getString("Entity.pts.parameters.Sexes.Female.label"));
			if (FEMALE != null) {
				FEMALE.setCode(2);
				Sexes.putEntity(context, FEMALE);
			} else {
				PtsSex female = new PtsSex(context, Sexes);
				female.setName(context, dict.getString("Entity.pts.parameters.Sexes.Female.label"));
				female.setCode(2);

				AbstractEntity.putEntityIfNotExists(context, Sexes, female, "code");
			}
		}
		//#endregion

		//#region TypingShortcuts
		{
			EntityCollection TypingShortcuts = base.getEntityCollection(context, "pts.parameters.TypingShortcuts");
			if (TypingShortcuts == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.parameters.TypingShortcuts",
						"evo_typeshortcuts",
						PtsTypingShortcut.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));

				TypingShortcuts = base.createEntityCollection(context, collectionSpec);
			}
			// The unique index covers department and code together, so a shortcut code may appear
			// once in each department. departmentRef names pts.personnel.Departments, which
			// setupPersonnelEntities sets up after this method.
			TypingShortcuts.createEntityIndex(context, new String[] {"department","code" }, true);
		}
		//#endregion

		//#region Projects
		{
			EntityCollection Projects = base.getEntityCollection(context, "pts.parameters.Projects");
			if (Projects == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.parameters.Projects",
						"evo_projects",
						PtsProject.class);

				// transferedFromRef points at ServerNames. Patients, Examinations and Modalities
				// map a field of the same name to the same collection.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "transferedFromRef", "pts.parameters.ServerNames"));

				Projects = base.createEntityCollection(context, collectionSpec);
			}
			Projects.createEntityIndex(context, "name");
		}
		//#endregion
	}

	/**
	 * Sets up audit operations, security objects, actions, roles, users, rights and audit records;
	 * after the index requests, each entity class's default loader runs on every start. Rights
	 * come after roles, users, objects and actions because their mappings point at all four. This
	 * must run after setupPersonnelEntities: the user collection's union is built from four
	 * personnel collections that are fetched without a null check.
	 */
	protected void setupSecurityEntities(NoahContext context, EntitiesService service, EntityBase base, File databaseFolder) throws NoahException {
		//#region AuditOperations
		{
			EntityCollection AuditOperations = base.getEntityCollection(context, "pts.security.AuditOperations");
			if (AuditOperations == null) {
				AuditOperations = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.security.AuditOperations",
																"evo_secauditopers",
																PtsAuditOperation.class));
			}
			// Both code and name are unique. On provider 2 clearOldParameterValues has emptied
			// this table, so loadDefaultValues fills it again here on each start.
			AuditOperations.createEntityIndex(context, "code", true);
			AuditOperations.createEntityIndex(context, "name", true);

			PtsAuditOperation.loadDefaultValues(context, AuditOperations);
		}
		//#endregion

		//#region SecurityObjects
		{
			EntityCollection SecurityObjects = base.getEntityCollection(context, "pts.security.SecurityObjects");
			if (SecurityObjects == null) {
				SecurityObjects = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.security.SecurityObjects",
																"evo_secobjects",
																PtsSecObject.class));
			}

			// Objects, actions and roles index code without the unique flag. createDefaultEntries
			// gets the collection on every run, whether or not it was just created.
			SecurityObjects.createEntityIndex(context, "code");

			PtsSecObject.createDefaultEntries(context, SecurityObjects);
		}
		//#endregion

		//#region SecurityActions
		{
			EntityCollection SecurityActions = base.getEntityCollection(context, "pts.security.SecurityActions");
			if (SecurityActions == null) {
				SecurityActions = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.security.SecurityActions",
																"evo_secactions",
																PtsSecAction.class));
			}

			SecurityActions.createEntityIndex(context, "code");

			PtsSecAction.createDefaultEntries(context, SecurityActions);
		}
		//#endregion

		//#region SecurityRoles
		{
			EntityCollection SecurityRoles = base.getEntityCollection(context, "pts.security.SecurityRoles");
			if (SecurityRoles == null) {
				SecurityRoles = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.security.SecurityRoles",
																"evo_secroles",
																PtsSecRole.class));
			}

			SecurityRoles.createEntityIndex(context, "code");

			PtsSecRole.createDefaultEntries(context, SecurityRoles);
		}
		//#endregion

		//#region SecurityUsers
		{
			EntityCollection SecurityUsers = base.getEntityCollection(context, "pts.security.SecurityUsers");
			if (SecurityUsers == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.security.SecurityUsers",
						"evo_secusers",
						PtsSecUser.class);

				// On first creation a union collection, pts.security.SecurityUserPersons, is made
				// over Doctors, Operators, Secretaries and MedicalPhysisists and typed as
				// PtsPerson; Nurses are not part of it. The user's personRef then points at this
				// union, so one login can belong to a person from any of those four collections.
				// The union is built only inside this creation branch.
				EntityCollection UserPersons = base.createEntityCollectionUnion(context,
																				"pts.security.SecurityUserPersons",
																				new EntityCollectionRef[] {
																					base.getEntityCollection(context, "pts.personnel.Doctors").getCollectionRef(context),
																					base.getEntityCollection(context, "pts.personnel.Operators").getCollectionRef(context),
																					base.getEntityCollection(context, "pts.personnel.Secretaries").getCollectionRef(context),
																					base.getEntityCollection(context, "pts.personnel.MedicalPhysisists").getCollectionRef(context)
																				},
																				PtsPerson.class);
				// This constructor form takes personRef twice, then the name person, and the
				// union's collection ref in place of a collection name string.
				collectionSpec.setFieldMapping(
					new EntityRefMapping(
						"personRef",
						"personRef",
						"person",
						UserPersons.getCollectionRef(context)));
				SecurityUsers = base.createEntityCollection(context, collectionSpec);
			}

			SecurityUsers.createEntityIndex(context, "login");

			PtsSecUser.createDefaultEntries(context, SecurityUsers);
		}
		//#endregion

		//#region SecurityRights
		{
			EntityCollection SecurityRights = base.getEntityCollection(context, "pts.security.SecurityRights");
			if (SecurityRights == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.security.SecurityRights",
						"evo_secrights",
						PtsSecRight.class);

				// Each right can refer to a role, a user, an object and an action. All four are
				// indexed on every run, and createDefaultEntries runs last in the security chain,
				// after the four collections it refers to have their own entries.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "roleRef", "pts.security.SecurityRoles"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "userRef", "pts.security.SecurityUsers"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "objectRef", "pts.security.SecurityObjects"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "actionRef", "pts.security.SecurityActions"));

				SecurityRights = base.createEntityCollection(context, collectionSpec);
			}

			SecurityRights.createEntityIndex(context, "role");
			SecurityRights.createEntityIndex(context, "user");
			SecurityRights.createEntityIndex(context, "object");
			SecurityRights.createEntityIndex(context, "action");

			PtsSecRight.createDefaultEntries(context, SecurityRights);
		}
		//#endregion

		//#region AuditRecords
		{
			EntityCollection AuditRecords = base.getEntityCollection(context, "pts.security.AuditRecords");
			if (AuditRecords == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.security.AuditRecords",
						"evo_secauditrecs",
						PtsAuditRecord.class);

				collectionSpec.setFieldMapping(new DateTimeFieldMapping("auditDate", "auditDate"));
				// Date and time of an audit entry are kept in two fields. auditTime keeps only the
				// time part through setStoreTimeOnly, the same split used for examTime and
				// orderedTime.
				DateTimeFieldMapping auditTime = new DateTimeFieldMapping("auditTime", "auditTime");
				auditTime.setStoreTimeOnly(true);
				collectionSpec.setFieldMapping(auditTime);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "operationRef", "pts.security.AuditOperations"));

				AuditRecords = base.createEntityCollection(context, collectionSpec);
			}
			// Nine single-field indexes are requested on each start with no default rows loaded.
			// operation.name is a path through operationRef into AuditOperations.
			AuditRecords.createEntityIndex(context, "auditDate");
			AuditRecords.createEntityIndex(context, "auditTime");
			AuditRecords.createEntityIndex(context, "userName");
			AuditRecords.createEntityIndex(context, "loginName");
			AuditRecords.createEntityIndex(context, "operation");
			AuditRecords.createEntityIndex(context, "item");
			AuditRecords.createEntityIndex(context, "operation.name");
			AuditRecords.createEntityIndex(context, "contentsBefore");
			AuditRecords.createEntityIndex(context, "contentsAfter");
		}
		//#endregion
	}

	/**
	 * Sets up organisations, clinics, departments, doctor titles and expertise, five staff
	 * collections (Doctors, Operators, Secretaries, MedicalPhysisists, Nurses), assigned doctors,
	 * and six relation collections. Those relations link clinics to doctors, and departments to
	 * each kind of staff. Each of the six gets a unique index over its two ends, so the same pair
	 * cannot be stored twice.
	 */
	protected void setupPersonnelEntities(NoahContext context, EntitiesService service, EntityBase base, File databaseFolder) throws NoahException {
		//#region HealthOrganization
		{
			EntityCollection HealthOrganizations = base.getEntityCollection(context, "pts.personnel.HealthOrganizations");
			if (HealthOrganizations == null) {
				HealthOrganizations = base.createEntityCollection(context, new JdbcCollectionSpec(
																	"pts.personnel.HealthOrganizations",
																	"evo_healthorgs",
																	PtsHealthOrganization.class));
			}
			// HealthOrganizations, Clinics and Departments have the same index shape: code is
			// unique and name is not, so two entries may share a name but not a code.
			HealthOrganizations.createEntityIndex(context, "code", true);
			HealthOrganizations.createEntityIndex(context, "name");
		}
		//#endregion

		//#region Clinics
		{
			EntityCollection Clinics = base.getEntityCollection(context, "pts.personnel.Clinics");
			if (Clinics == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.Clinics",
						"evo_clinics",
						PtsClinic.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "healthOrganizationRef", "pts.personnel.HealthOrganizations"));

				Clinics = base.createEntityCollection(context, collectionSpec);
			}
			Clinics.createEntityIndex(context, "code", true);
			Clinics.createEntityIndex(context, "name");
		}
		//#endregion

		//#region Departments
		{
			EntityCollection Departments = base.getEntityCollection(context, "pts.personnel.Departments");
			if (Departments == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.Departments",
						"evo_departments",
						PtsDepartment.class);

				// departmentHeadRef refers by name to pts.personnel.Doctors, a collection set up
				// further down in this method.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentHeadRef", "pts.personnel.Doctors"));

				Departments = base.createEntityCollection(context, collectionSpec);
			}
			Departments.createEntityIndex(context, "code", true);
			Departments.createEntityIndex(context, "name");
		}
		//#endregion

		//#region DoctorTitles
		{
			EntityCollection DoctorTitles = base.getEntityCollection(context, "pts.personnel.DoctorTitles");
			if (DoctorTitles == null) {
				DoctorTitles = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.personnel.DoctorTitles",
																"evo_doctitles",
																PtsDoctorTitle.class));
			}
			// rank is indexed without the unique flag, so two titles may share a rank, while names
			// are unique.
			DoctorTitles.createEntityIndex(context, "rank");
			DoctorTitles.createEntityIndex(context, "name", true);
		}
		//#endregion

		//#region Doctors
		{
			EntityCollection Doctors = base.getEntityCollection(context, "pts.personnel.Doctors");
			if (Doctors == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.Doctors",
						"evo_doctors",
						PtsDoctor.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "titleRef", "pts.personnel.DoctorTitles"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "expertiseRef", "pts.personnel.DoctorExpertise"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "identificationTypeRef", "pts.parameters.IdentitificationTypes"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "taxOfficeRef", "pts.parameters.TaxOffices"));
				// isDiagnosing is given a third name, diagnosing, and the index below uses that
				// third name rather than the column name.
				collectionSpec.setFieldMapping(new FieldMapping("isDiagnosing", "isDiagnosing", "diagnosing"));

				Doctors = base.createEntityCollection(context, collectionSpec);
			}
			Doctors.createEntityIndex(context, "lastName");
			Doctors.createEntityIndex(context, "firstName");
			Doctors.createEntityIndex(context, "diagnosing");
			Doctors.createEntityIndex(context, "fullName");
		}
		//#endregion

		//#region ClinicDoctorRel
		{
			EntityCollection ClinicDoctorRel = base.getEntityCollection(context, "pts.personnel.ClinicDoctorRel");
			if (ClinicDoctorRel == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.ClinicDoctorRel",
						"evo_clinicdocrel",
						PtsClinicDoctorRel.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "clinicRef", "pts.personnel.Clinics"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "doctorRef", "pts.personnel.Doctors"));
				// These paths go two hops. doctor.expertise.name follows doctorRef into Doctors
				// and then expertiseRef into DoctorExpertise; the title path goes through titleRef
				// in the same way. DptDoctorRel repeats both mappings.
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("doctor.expertise.name", "doctorRef", new ReferencedFieldMapping("expertise.name", "expertiseRef")));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("doctor.title.name", "doctorRef", new ReferencedFieldMapping("title.name", "titleRef")));

				ClinicDoctorRel = base.createEntityCollection(context, collectionSpec);
			}
			// A clinic and doctor pair is unique, so adding the same doctor to the same clinic
			// twice is blocked by this index.
			ClinicDoctorRel.createEntityIndex(context, new String[] { "clinic", "doctor" }, true);
		}
		//#endregion

		//#region DptDoctorRel
		{
			EntityCollection DptDoctorRel = base.getEntityCollection(context, "pts.personnel.DptDoctorRel");
			if (DptDoctorRel == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.DptDoctorRel",
						"evo_dptdocrel",
						PtsDptDoctorRel.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "doctorRef", "pts.personnel.Doctors"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("doctor.expertise.name", "doctorRef", new ReferencedFieldMapping("expertise.name", "expertiseRef")));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("doctor.title.name", "doctorRef", new ReferencedFieldMapping("title.name", "titleRef")));

				DptDoctorRel = base.createEntityCollection(context, collectionSpec);
			}
			DptDoctorRel.createEntityIndex(context, new String[] { "department", "doctor" }, true);
		}
		//#endregion

		//#region DoctorExpertise
		{
			EntityCollection DoctorExpertise = base.getEntityCollection(context, "pts.personnel.DoctorExpertise");
			if (DoctorExpertise == null) {
				DoctorExpertise = base.createEntityCollection(context, new JdbcCollectionSpec(
																	"pts.personnel.DoctorExpertise",
																	"evo_docexpertise",
																	PtsDoctorExpertise.class));
			}
			DoctorExpertise.createEntityIndex(context, "name", true);
		}
		//#endregion

		//#region AssignedDoctors
		{
			EntityCollection AssignedDoctors = base.getEntityCollection(context, "pts.personnel.AssignedDoctors");
			if (AssignedDoctors == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.AssignedDoctors",
						"evo_assigneddocs",
						PtsAssignedDoctor.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "doctorRef", "pts.personnel.Doctors"));
				// weekDayRef points at the seven WeekDays rows seeded in setupParameters.
				// AssignedDoctors has only single-field indexes, so no index here rules out the
				// same doctor, department and day appearing twice.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "weekDayRef", "pts.parameters.WeekDays"));

				AssignedDoctors = base.createEntityCollection(context, collectionSpec);
			}
			AssignedDoctors.createEntityIndex(context, "department");
			AssignedDoctors.createEntityIndex(context, "doctor");
			AssignedDoctors.createEntityIndex(context, "weekDay");
		}
		//#endregion

		//#region Operators
		{
			// Operators, Secretaries, MedicalPhysisists and Nurses are set up the same way. Each
			// maps an identification type and a tax office and indexes lastName, firstName and
			// fullName. Doctors adds title, expertise and the diagnosing flag to that shape.
			EntityCollection Operators = base.getEntityCollection(context, "pts.personnel.Operators");
			if (Operators == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.Operators",
						"evo_operators",
						PtsOperator.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "identificationTypeRef", "pts.parameters.IdentitificationTypes"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "taxOfficeRef", "pts.parameters.TaxOffices"));

				Operators = base.createEntityCollection(context, collectionSpec);
			}
			Operators.createEntityIndex(context, "lastName");
			Operators.createEntityIndex(context, "firstName");
			Operators.createEntityIndex(context, "fullName");
		}
		//#endregion

		//#region DptOperatorRel
		{
			EntityCollection DptOperatorRel = base.getEntityCollection(context, "pts.personnel.DptOperatorRel");
			if (DptOperatorRel == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.DptOperatorRel",
						"evo_dptoperatorrel",
						PtsDptOperatorRel.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "operatorRef", "pts.personnel.Operators"));

				DptOperatorRel = base.createEntityCollection(context, collectionSpec);
			}
			DptOperatorRel.createEntityIndex(context, new String[] { "department", "operator" }, true);
		}
		//#endregion

		//#region Secretaries
		{
			EntityCollection Secretaries = base.getEntityCollection(context, "pts.personnel.Secretaries");
			if (Secretaries == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.Secretaries",
						"evo_secretaries",
						PtsSecretary.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "identificationTypeRef", "pts.parameters.IdentitificationTypes"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "taxOfficeRef", "pts.parameters.TaxOffices"));

				Secretaries = base.createEntityCollection(context, collectionSpec);
			}
			Secretaries.createEntityIndex(context, "lastName");
			Secretaries.createEntityIndex(context, "firstName");
			Secretaries.createEntityIndex(context, "fullName");
		}
		//#endregion

		//#region DptSecretaryRel
		{
			EntityCollection DptSecretaryRel = base.getEntityCollection(context, "pts.personnel.DptSecretaryRel");
			if (DptSecretaryRel == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.DptSecretaryRel",
						"evo_dptsecretaryrel",
						PtsDptSecretaryRel.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "secretaryRef", "pts.personnel.Secretaries"));

				DptSecretaryRel = base.createEntityCollection(context, collectionSpec);
			}
			DptSecretaryRel.createEntityIndex(context, new String[] { "department", "secretary" }, true);
		}
		//#endregion

		//#region MedicalPhysisists
		{
			EntityCollection MedicalPhysisists = base.getEntityCollection(context, "pts.personnel.MedicalPhysisists");
			if (MedicalPhysisists == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.MedicalPhysisists",
						"evo_medphysisists",
						PtsMedicalPhysisist.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "identificationTypeRef", "pts.parameters.IdentitificationTypes"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "taxOfficeRef", "pts.parameters.TaxOffices"));

				MedicalPhysisists = base.createEntityCollection(context, collectionSpec);
			}
			MedicalPhysisists.createEntityIndex(context, "lastName");
			MedicalPhysisists.createEntityIndex(context, "firstName");
			MedicalPhysisists.createEntityIndex(context, "fullName");
		}
		//#endregion

		//#region DptPhysisistRel
		{
			EntityCollection DptPhysisistRel = base.getEntityCollection(context, "pts.personnel.DptPhysisistRel");
			if (DptPhysisistRel == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.DptPhysisistRel",
						"evo_dptphysistrel",
						PtsDptPhysisistRel.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "medicalPhysisistRef", "pts.personnel.MedicalPhysisists"));

				DptPhysisistRel = base.createEntityCollection(context, collectionSpec);
			}
			DptPhysisistRel.createEntityIndex(context, new String[] { "department", "medicalPhysisist" }, true);
		}
		//#endregion

		//#region Nurses
		{
			EntityCollection Nurses = base.getEntityCollection(context, "pts.personnel.Nurses");
			if (Nurses == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.Nurses",
						"evo_nurses",
						PtsNurse.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "identificationTypeRef", "pts.parameters.IdentitificationTypes"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "taxOfficeRef", "pts.parameters.TaxOffices"));

				Nurses = base.createEntityCollection(context, collectionSpec);
			}
			Nurses.createEntityIndex(context, "lastName");
			Nurses.createEntityIndex(context, "firstName");
			Nurses.createEntityIndex(context, "fullName");
		}
		//#endregion

		//#region DptNurseRel
		{
			EntityCollection DptNurseRel = base.getEntityCollection(context, "pts.personnel.DptNurseRel");
			if (DptNurseRel == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.personnel.DptNurseRel",
						"evo_dptnurserel",
						PtsDptNurseRel.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "nurseRef", "pts.personnel.Nurses"));

				DptNurseRel = base.createEntityCollection(context, collectionSpec);
			}
			DptNurseRel.createEntityIndex(context, new String[] { "department", "nurse" }, true);
		}
		//#endregion
	}

	/**
	 * Sets up the largest group: patient lookups, patients, insurance, exam categories and
	 * pricing, forms and check lists, examination orders, schedule lookups and events,
	 * examinations, images, series, voice recordings, and diagnosis texts and templates. Many
	 * blocks here request no index at all. For UserForms and MedicalImages, indexes are requested
	 * only when the collection is first created, unlike the blocks that request them on every
	 * start.
	 */
	protected void setupPatientEntities(NoahContext context, EntitiesService service, EntityBase base, File databaseFolder) throws NoahException {
		//#region PatientMobilities
		{
			EntityCollection PatientMobilities = base.getEntityCollection(context, "pts.patients.PatientMobilities");
			if (PatientMobilities == null) {
				PatientMobilities = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.patients.PatientMobilities",
																"evo_patientmobils",
																PtsPatientMobility.class));
			}
			// loadDefaultValues runs on every start, with no index requested first.
			PtsPatientMobility.loadDefaultValues(context, PatientMobilities);
		}
		//#endregion

		//#region Patients
		{
			EntityCollection Patients = base.getEntityCollection(context, "pts.patients.Patients");
			if (Patients == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.Patients",
						"evo_patients",
						PtsPatient.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "sexRef", "pts.parameters.Sexes"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "insuranceRef", "pts.patients.InsuranceInstitutes"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("insurance.name", "insuranceRef"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "identificationTypeRef", "pts.parameters.IdentitificationTypes"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "taxOfficeRef", "pts.parameters.TaxOffices"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "projectRef", "pts.parameters.Projects"));
				// Long text fields get explicit lengths: 16384 for the health record summary, and
				// 8192 for the final and possible diagnosis and their IDX companions. No length is
				// declared here for the other patient fields.
				collectionSpec.setFieldMapping(new CharacterFieldMapping("healthRecordSummary", "healthRecordSummary", 16384));
				collectionSpec.setFieldMapping(new CharacterFieldMapping("finalDiagnosis", "finalDiagnosis", 8192));
				collectionSpec.setFieldMapping(new CharacterFieldMapping("finalDiagnosisIDX", "finalDiagnosisIDX", 8192));
				collectionSpec.setFieldMapping(new CharacterFieldMapping("possibleDiagnosis", "possibleDiagnosis", 8192));
				collectionSpec.setFieldMapping(new CharacterFieldMapping("possibleDiagnosisIDX", "possibleDiagnosisIDX", 8192));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "projectRef", "pts.parameters.Projects"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("project.name", "projectRef"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "transferedFromRef", "pts.parameters.ServerNames"));

				Patients = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region InsuranceInstitutes
		{
			EntityCollection InsuranceInstitutes = base.getEntityCollection(context, "pts.patients.InsuranceInstitutes");
			if (InsuranceInstitutes == null) {
				InsuranceInstitutes = base.createEntityCollection(context, new JdbcCollectionSpec(
																	"pts.patients.InsuranceInstitutes",
																	"evo_insuranceinst",
																	PtsInsuranceInstitute.class));
			}
		}
		//#endregion

		//#region ExamPriorities
		{
			EntityCollection ExamPriorities = base.getEntityCollection(context, "pts.patients.ExamPriorities");
			if (ExamPriorities == null) {
				ExamPriorities = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.patients.ExamPriorities",
																"evo_exampriorities",
																PtsExamPriority.class));
			}
		}
		//#endregion

		//#region BodyParts
		{
			EntityCollection BodyParts = base.getEntityCollection(context, "pts.patients.BodyParts");
			if (BodyParts == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.BodyParts", 
						"evo_bodyparts",
						PtsBodyPart.class);
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				BodyParts = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region Organs
		{
			EntityCollection Organs = base.getEntityCollection(context, "pts.patients.Organs");
			if (Organs == null) {
				Organs = base.createEntityCollection(context, new JdbcCollectionSpec(
															"pts.patients.Organs",
															"evo_organs",
															PtsOrgan.class));
			}
		}
		//#endregion

		//#region Diseases
		{
			EntityCollection Diseases = base.getEntityCollection(context, "pts.patients.Diseases");
			if (Diseases == null) {
				Diseases = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.patients.Diseases",
																"evo_diseases",
																PtsDisease.class));
			}
		}
		//#endregion

		//#region ExamStates
		{
			EntityCollection ExamStates = base.getEntityCollection(context, "pts.patients.ExamStates");
			if (ExamStates == null) {
				ExamStates = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.patients.ExamStates",
																"evo_examstates",
																PtsExamState.class));
			}
		}
		//#endregion

		//#region ExamCategoryTypes
		{
			EntityCollection ExamCategoryTypes = base.getEntityCollection(context, "pts.patients.ExamCategoryTypes");
			if (ExamCategoryTypes == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.ExamCategoryTypes",
						"evo_examcattypes",
						PtsExamCategoryType.class);

				// Category types, sub categories, accounting categories and consumables all map
				// price with the arguments 8 and 2. Examinations uses the same for examPrice and
				// patientPrice, and WherehouseActions for totalCost.
				collectionSpec.setFieldMapping(new DecimalFieldMapping("price", "price", 8, 2));

				ExamCategoryTypes = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region ExamCategories
		{
			EntityCollection ExamCategories = base.getEntityCollection(context, "pts.patients.ExamCategories");
			if (ExamCategories == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.ExamCategories",
						"evo_examcats",
						PtsExamCategory.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "typeRef", "pts.patients.ExamCategoryTypes"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));

				ExamCategories = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region ExamSubCategories
		{
			EntityCollection SubCategories = base.getEntityCollection(context, "pts.patients.ExamSubCategories");
			if (SubCategories == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.ExamSubCategories",
						"evo_examsubcats",
						PtsExamSubCategory.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "categoryRef", "pts.patients.ExamCategories"));
				// These paths follow categoryRef to ExamCategories and then departmentRef to
				// Departments, giving each sub category its department's UID and name although no
				// departmentRef is mapped on sub categories themselves. Examinations declares the
				// same two paths.
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("category.department.UID", "categoryRef", new ReferencedFieldMapping("department.UID", "departmentRef")));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("category.department.name", "categoryRef", new ReferencedFieldMapping("department.name", "departmentRef")));
				collectionSpec.setFieldMapping(new DecimalFieldMapping("price", "price", 8, 2));

				SubCategories = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region AccountingCategories
		{
			// The collection sits under pts.basic but is set up with the patient entities; name
			// and code are both unique. SubCatAccCatRel below links sub categories to these rows,
			// with each pair unique.
			EntityCollection AccountingCategories = base.getEntityCollection(context, "pts.basic.AccountingCategories");
			if (AccountingCategories == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.basic.AccountingCategories",
						"evo_accountingcats",
						PtsAccountingCategory.class);

				collectionSpec.setFieldMapping(new DecimalFieldMapping("price", "price", 8, 2));

				AccountingCategories = base.createEntityCollection(context, collectionSpec);
			}
			AccountingCategories.createEntityIndex(context, "name", true);
			AccountingCategories.createEntityIndex(context, "code", true);
		}
		//#endregion

		//#region SubCatAccCategoryRel
		{
			EntityCollection SubCatAccCatRel = base.getEntityCollection(context, "pts.patients.SubCatAccCatRel");
			if (SubCatAccCatRel == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.SubCatAccCatRel",
						"evo_subcatacccatrel",
						PtsSubCatAccCategoryRel.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "subCategoryRef", "pts.patients.ExamSubCategories"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "accountingCategoryRef", "pts.basic.AccountingCategories"));

				SubCatAccCatRel = base.createEntityCollection(context, collectionSpec);
			}
			SubCatAccCatRel.createEntityIndex(context, new String[] { "subCategory", "accountingCategory" }, true);
		}
		//#endregion

		//#region UserForms
		{
			EntityCollection UserForms = base.getEntityCollection(context, "pts.basic.UserForms");
			if (UserForms == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.basic.UserForms",
						"evo_userforms",
						PtsUserForm.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "categoryRef", "pts.patients.ExamCategories"));

				UserForms = base.createEntityCollection(context, collectionSpec);

				// These two indexes are requested only when the collection is created, so a
				// database that already has UserForms never gets them requested by this code.
				UserForms.createEntityIndex(context, "code");
				UserForms.createEntityIndex(context, "formPages");
			}
		}
		//#endregion

		//#region UserFormFields
		{
			EntityCollection UserFormFields = base.getEntityCollection(context, "pts.basic.UserFormFields");
			if (UserFormFields == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.basic.UserFormFields",
						"evo_userformfields",
						PtsUserFormField.class);

				// A form field row can point at an examination and a form. Examinations is set up
				// later in this method and is referred to by its collection name.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "examinationRef", "pts.patients.Examinations"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "formRef", "pts.basic.UserForms"));

				UserFormFields = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region CheckLists
		{
			EntityCollection CheckLists = base.getEntityCollection(context, "pts.patients.CheckLists");
			if (CheckLists == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.CheckLists",
						"evo_checklists",
						PtsCheckList.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "categoryRef", "pts.patients.ExamCategories"));

				CheckLists = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region ExamOrderStatuses
		{
			EntityCollection ExamOrderStatuses = base.getEntityCollection(context, "pts.patients.ExamOrderStatuses");
			if (ExamOrderStatuses == null) {
				ExamOrderStatuses = base.createEntityCollection(context, new JdbcCollectionSpec(
																		"pts.patients.ExamOrderStatuses",
																		"evo_examorderstatus",
																		PtsExamOrderStatus.class));
			}
			PtsExamOrderStatus.loadDefaultValues(context, ExamOrderStatuses);
		}
		//#endregion

		//#region ExamOrderPriorities
		{
			EntityCollection ExamOrderPriorities = base.getEntityCollection(context, "pts.patients.ExamOrderPriorities");
			if (ExamOrderPriorities == null) {
				ExamOrderPriorities = base.createEntityCollection(context, new JdbcCollectionSpec(
																		"pts.patients.ExamOrderPriorities",
																		"evo_examorderpriors",
																		PtsExamOrderPriority.class));
			}
			PtsExamOrderPriority.loadDefaultValues(context, ExamOrderPriorities);
		}
		//#endregion

		//#region ExaminationOrders
		{
			EntityCollection ExaminationOrders = base.getEntityCollection(context, "pts.patients.ExaminationOrders");
			if (ExaminationOrders == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.ExaminationOrders",
						"evo_examorders",
						PtsExaminationOrder.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "priorityRef", "pts.patients.ExamOrderPriorities"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "statusRef", "pts.patients.ExamOrderStatuses"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "patientRef", "pts.patients.Patients"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "patientMobilityRef", "pts.patients.PatientMobilities"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "healthOrganizationRef", "pts.personnel.HealthOrganizations"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "clinicRef", "pts.personnel.Clinics"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "referringDoctorRef", "pts.personnel.Doctors"));
				// Dates use the three-name DateTimeFieldMapping form. orderedTime keeps only the
				// time part, so the moment of an order is split across orderedDate and
				// orderedTime. Status and priority refer to collections whose defaults were loaded
				// just above.
				collectionSpec.setFieldMapping(new DateTimeFieldMapping("orderedDate", "orderedDate", "orderedDate"));
				collectionSpec.setFieldMapping(new DateTimeFieldMapping("deadlineDate", "deadlineDate", "deadlineDate"));
				DateTimeFieldMapping startTime = new DateTimeFieldMapping("orderedTime", "orderedTime", "orderedTime");
				startTime.setStoreTimeOnly(true);
				collectionSpec.setFieldMapping(startTime);

				ExaminationOrders = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region Hours
		{
			// Hours and the seven schedule lookups after it (minutes, duration units, recurrence
			// patterns, day types, week cardinals, day names, month names) each get a unique name
			// index and then loadDefaultValues. On provider 2 their tables were emptied at the
			// start of setupActiveBase.
			EntityCollection Hours = base.getEntityCollection(context, "pts.basic.scheduling.hours");
			if (Hours == null) {
				Hours = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.basic.scheduling.hours",
																"evo_sched_hours",
																PtsHour.class));
			}
			Hours.createEntityIndex(context, "name", true);
			PtsHour.loadDefaultValues(context, Hours);
		}
		//#endregion

		//#region Minutes
		{
			EntityCollection Minutes = base.getEntityCollection(context, "pts.basic.scheduling.minutes");
			if (Minutes == null) {
				Minutes = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.basic.scheduling.minutes",
																"evo_sched_minutes",
																PtsMinute.class));
			}
			Minutes.createEntityIndex(context, "name", true);
			PtsMinute.loadDefaultValues(context, Minutes);
		}
		//#endregion

		//#region DurationUnits
		{
			EntityCollection DurationUnits = base.getEntityCollection(context, "pts.basic.scheduling.durationUnits");
			if (DurationUnits == null) {
				DurationUnits = base.createEntityCollection(context, new JdbcCollectionSpec(
																	"pts.basic.scheduling.durationUnits",
																	"evo_sched_durunits",
																	PtsDurationUnit.class));
			}
			DurationUnits.createEntityIndex(context, "name", true);
			PtsDurationUnit.loadDefaultValues(context, DurationUnits);
		}
		//#endregion

		//#region RecurrencePatterns
		{
			EntityCollection RecurrencePatterns = base.getEntityCollection(context, "pts.basic.scheduling.recurrencePatterns");
			if (RecurrencePatterns == null) {
				RecurrencePatterns = base.createEntityCollection(context, new JdbcCollectionSpec(
																		"pts.basic.scheduling.recurrencePatterns",
																		"evo_sched_recpatterns",
																		PtsEventRecurrencePattern.class));
			}
			RecurrencePatterns.createEntityIndex(context, "name", true);
			PtsEventRecurrencePattern.loadDefaultValues(context, RecurrencePatterns);
		}
		//#endregion

		//#region DayTypes
		{
			EntityCollection DayTypes = base.getEntityCollection(context, "pts.basic.scheduling.dayTypes");
			if (DayTypes == null) {
				DayTypes = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.basic.scheduling.dayTypes",
																"evo_sched_daytypes",
																PtsDayType.class));
			}
			DayTypes.createEntityIndex(context, "name", true);
			PtsDayType.loadDefaultValues(context, DayTypes);
		}
		//#endregion

		//#region WeekCardinals
		{
			EntityCollection WeekCardinals = base.getEntityCollection(context, "pts.basic.scheduling.weekCardinals");
			if (WeekCardinals == null) {
				WeekCardinals = base.createEntityCollection(context, new JdbcCollectionSpec(
																	"pts.basic.scheduling.weekCardinals",
																	"evo_sched_weekcards",
																	PtsWeekCardinal.class));
			}
			WeekCardinals.createEntityIndex(context, "name", true);
			PtsWeekCardinal.loadDefaultValues(context, WeekCardinals);
		}
		//#endregion

		//#region DayNames
		{
			EntityCollection DayNames = base.getEntityCollection(context, "pts.basic.scheduling.dayNames");
			if (DayNames == null) {
				DayNames = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.basic.scheduling.dayNames",
																"evo_sched_days",
																PtsDayName.class));
			}
			DayNames.createEntityIndex(context, "name", true);
			PtsDayName.loadDefaultValues(context, DayNames);
		}
		//#endregion

		//#region MonthNames
		{
			EntityCollection MonthNames = base.getEntityCollection(context, "pts.basic.scheduling.monthNames");
			if (MonthNames == null) {
				MonthNames = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.basic.scheduling.monthNames",
																"evo_sched_months",
																PtsMonthName.class));
			}
			MonthNames.createEntityIndex(context, "name", true);
			PtsMonthName.loadDefaultValues(context, MonthNames);
		}
		//#endregion

		//#region EventBusyTypes
		{
			EntityCollection EventBusyTypes = base.getEntityCollection(context, "pts.basic.EventBusyTypes");
			if (EventBusyTypes == null) {
				EventBusyTypes = base.createEntityCollection(context, new JdbcCollectionSpec(
																	"pts.basic.EventBusyTypes",
																	"evo_eventbusytypes",
																	PtsEventBusyType.class));
			}
			EventBusyTypes.createEntityIndex(context, "name", true);
			// This loader is loadDefaults, not loadDefaultValues, and its table is not one of
			// those that clearOldParameterValues empties, so its rows stay from one start to the
			// next.
			PtsEventBusyType.loadDefaults(context, EventBusyTypes);
		}
		//#endregion

		//#region Events
		{
			EntityCollection Events = base.getEntityCollection(context, "pts.basic.Events");
			if (Events == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.basic.Events",
						"evo_events",
						PtsEvent.class);

				// Scheduled for EntityRef
				EntityRefMapping entityRef = new EntityRefMapping(context, "entityRef", null);
				// entityRef gets no fixed target and uses the collection reference style, so an
				// event is not tied to one collection; Addresses uses the same arrangement for
				// personRef.
				entityRef.setReferenceStyle(EntityRefMapping.REFERENCE_STYLE_COLLECTION);
				collectionSpec.setFieldMapping(entityRef);

				// Unavailability
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "unavailableBecauseRef", "pts.basic.EventBusyTypes"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("unavailableBecause.name", "unavailableBecauseRef"));

				// Availability
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "availableForCategoryRef", "pts.patients.ExamCategories"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("availableForCategory.name", "availableForCategoryRef"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "availableForSubCategoryRef", "pts.patients.ExamSubCategories"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("availableForSubCategory.name", "availableForSubCategoryRef"));

				// Date range
				collectionSpec.setFieldMapping(new DateTimeFieldMapping("startDate", "startDate", "startDate"));
				collectionSpec.setFieldMapping(new DateTimeFieldMapping("endDate", "endDate", "endDate"));

				// Times
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "startHourRef", "pts.basic.scheduling.hours"));
				// Start and end times are not stored as time values. They are refs to rows of the
				// hours and minutes lookups, one pair for the start and one for the end.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "startMinuteRef", "pts.basic.scheduling.minutes"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "endHourRef", "pts.basic.scheduling.hours"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "endMinuteRef", "pts.basic.scheduling.minutes"));

				// recurrence
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "durationUnitRef", "pts.basic.scheduling.durationUnits"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "recurrencePatternRef", "pts.basic.scheduling.recurrencePatterns"));

				// recurrence type selections
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "dailyDayTypeRef", "pts.basic.scheduling.dayTypes"));

				// Monthly recurrence picks a week cardinal and a day name. Yearly recurrence uses
				// a month, a cardinal, a day and a second month, yearlyMonth2Ref. All of these
				// point at schedule lookups loaded earlier in this method.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "monthlyWeekCardinalRef", "pts.basic.scheduling.weekCardinals"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "monthlyDayRef", "pts.basic.scheduling.dayNames"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "yearlyMonthRef", "pts.basic.scheduling.monthNames"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "yearlyWeekCardinalRef", "pts.basic.scheduling.weekCardinals"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "yearlyDayRef", "pts.basic.scheduling.dayNames"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "yearlyMonth2Ref", "pts.basic.scheduling.monthNames"));

				// recurrence range
				collectionSpec.setFieldMapping(new DateTimeFieldMapping("recurrenceStartDate", "recurrenceStartDate", "recurrenceStartDate"));
				collectionSpec.setFieldMapping(new DateTimeFieldMapping("recurrenceEndDate", "recurrenceEndDate", "recurrenceEndDate"));

				Events = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region Examinations
		{
			EntityCollection Examinations = base.getEntityCollection(context, "pts.patients.Examinations");
			if (Examinations == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.Examinations",
						"evo_examinations",
						PtsExamination.class);

				// Declares PtsImagingExamination as an entity subclass that this collection stores
				// alongside PtsExamination.
				collectionSpec.setEntitySubClasses(new Class[] { PtsImagingExamination.class });

				// examDate and examTime are given the third names date and time; the
				// MedicalImageSeries mapping reads examination.date with that same name.
				DateTimeFieldMapping examDate = new DateTimeFieldMapping("examDate", "examDate", "date");
				collectionSpec.setFieldMapping(examDate);
				DateTimeFieldMapping examTime = new DateTimeFieldMapping("examTime", "examTime", "time");
				examTime.setStoreTimeOnly(true);
				collectionSpec.setFieldMapping(examTime);
				collectionSpec.setFieldMapping(new FieldMapping("seriesCount", "seriesCount", "imageSeriesCount"));
				collectionSpec.setFieldMapping(new FieldMapping("examDuration", "examDuration", "duration"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "stateRef", "pts.patients.ExamStates"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "patientRef", "pts.patients.Patients"));
				// patientAge is a ComputedFieldMapping with no column named. The sex and insurance
				// name paths go through patientRef into Patients and then through sexRef or
				// insuranceRef.
				collectionSpec.setFieldMapping(new ComputedFieldMapping("patientAge"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("patient.sex.name", "patientRef", new ReferencedFieldMapping("sex.name", "sexRef")));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("patient.insurance.name", "patientRef", new ReferencedFieldMapping("insurance.name", "insuranceRef")));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "priorityRef", "pts.patients.ExamPriorities"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "clinicRef", "pts.personnel.Clinics"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "requestingDoctorRef", "pts.personnel.Doctors"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "examinationOrderRef", "pts.patients.ExaminationOrders"));

				collectionSpec.setFieldMapping(new ReferencedFieldMapping("requestingDoctor.title.name", "requestingDoctorRef", new ReferencedFieldMapping("title.name", "titleRef")));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "firstDiagnosingDoctorRef", "pts.personnel.Doctors"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("firstDiagnosingDoctor.title.name", "firstDiagnosingDoctorRef", new ReferencedFieldMapping("title.name", "titleRef")));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "diagnosingDoctorRef", "pts.personnel.Doctors"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("diagnosingDoctor.title.name", "diagnosingDoctorRef", new ReferencedFieldMapping("title.name", "titleRef")));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "medicalPhysisistRef", "pts.personnel.MedicalPhysisists"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "nurseRef", "pts.personnel.Nurses"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "operatorRef", "pts.personnel.Operators"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "modalityRef", "pts.equipment.Modalities"));
				// These two use the three-string form, reaching a ref one hop away under the names
				// modality.department and category.department; the others nest a second
				// ReferencedFieldMapping. Modality type code, report name and department name all
				// go through modalityRef and then the modality's own refs.
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("modality.departmentRef", "modality.department", "modalityRef"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("category.departmentRef", "category.department", "categoryRef"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("category.department.UID", "categoryRef", new ReferencedFieldMapping("department.UID", "departmentRef")));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("category.department.name", "categoryRef", new ReferencedFieldMapping("department.name", "departmentRef")));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("modality.type.code", "modalityRef", new ReferencedFieldMapping("type.code", "typeRef")));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("modality.department.reportName", "modalityRef", new ReferencedFieldMapping("department.reportName", "departmentRef")));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("modality.department.name", "modalityRef", new ReferencedFieldMapping("department.name", "departmentRef")));

				// Besides categoryRef there are five numbered category refs and five numbered sub
				// category refs, all into the same two collections. Each category ref is paired
				// with a name path below; the sub category refs are not.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "categoryRef", "pts.patients.ExamCategories"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "category1Ref", "pts.patients.ExamCategories"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "category2Ref", "pts.patients.ExamCategories"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "category3Ref", "pts.patients.ExamCategories"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "category4Ref", "pts.patients.ExamCategories"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "category5Ref", "pts.patients.ExamCategories"));

				collectionSpec.setFieldMapping(new ReferencedFieldMapping("category.name", "categoryRef"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("category1.name", "category1Ref"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("category2.name", "category2Ref"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("category3.name", "category3Ref"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("category4.name", "category4Ref"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("category5.name", "category5Ref"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "subCategoryRef", "pts.patients.ExamSubCategories"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "subCategory1Ref", "pts.patients.ExamSubCategories"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "subCategory2Ref", "pts.patients.ExamSubCategories"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "subCategory3Ref", "pts.patients.ExamSubCategories"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "subCategory4Ref", "pts.patients.ExamSubCategories"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "subCategory5Ref", "pts.patients.ExamSubCategories"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "bodyPartRef", "pts.patients.BodyParts"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "organRef", "pts.patients.Organs"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "diseaseRef", "pts.patients.Diseases"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "insuranceRef", "pts.patients.InsuranceInstitutes"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "currencyRef", "pts.parameters.Currencies"));

				// The voice recording and diagnosis text refs point at collections set up further
				// down. diagnosisText.secretary.fullName follows diagnosisTextRef and then
				// secretaryRef to give the full name of the text's secretary.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "diagnosisVoiceRecRef", "pts.patients.DiagnosisVoiceRecs"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "diagnosisTextRef", "pts.patients.DiagnosisTexts"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("diagnosisText.secretary.fullName", "diagnosisTextRef", new ReferencedFieldMapping("secretary.fullName", "secretaryRef")));

				collectionSpec.setFieldMapping(new CharacterFieldMapping("comments", "comments", 8192));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "projectRef", "pts.parameters.Projects"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "transferedFromRef", "pts.parameters.ServerNames"));
				collectionSpec.setFieldMapping(new DecimalFieldMapping("examPrice", "examPrice", 8, 2));
				collectionSpec.setFieldMapping(new DecimalFieldMapping("patientPrice", "patientPrice", 8, 2));

				Examinations = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region HealthRecords
		{
			EntityCollection HealthRecords = base.getEntityCollection(context, "pts.patients.HealthRecords");
			if (HealthRecords == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.HealthRecords",
						"evo_healthrecs",
						PtsHealthRecord.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "typeRef", "pts.patients.HealthRecordTypes"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "patientRef", "pts.patients.Patients"));

				HealthRecords = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region MedicalImages
		{
			EntityCollection MedicalImages = base.getEntityCollection(context, "pts.patients.MedicalImages");
			if (MedicalImages == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.MedicalImages",
						"evo_medimages",
						PtsMedicalImage.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "examinationRef", "pts.patients.Examinations"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "seriesRef", "pts.patients.MedicalImageSeries"));

				MedicalImages = base.createEntityCollection(context, collectionSpec);

				// These are requested only on creation. The unique pair of series and number means
				// two images in one series cannot share a number. seriesRef is the column that the
				// evo_examseries view joins on.
				MedicalImages.createEntityIndex(context, "series");
				MedicalImages.createEntityIndex(context, "examination");
				MedicalImages.createEntityIndex(context, new String[] { "series", "number" }, true);
			}
		}
		//#endregion

		//#region MedicalImageSeries
		{
			EntityCollection MedicalImageSeries = base.getEntityCollection(context, "pts.patients.MedicalImageSeries");
			if (MedicalImageSeries == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.MedicalImageSeries",
						"evo_medimageseries",
						PtsMedicalImageSeries.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "examinationRef", "pts.patients.Examinations"));

				// The series copies fields of its examination: the date through the date name, the
				// modality, and the patient's two IDs through a second hop. examinationRef is also
				// the column evo_examseries groups by.
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("examination.examDate", "examination.date", "examinationRef"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("examination.modality", "examinationRef"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("examination.patient.patientID", "examinationRef", new ReferencedFieldMapping("patient.patientID", "patientRef")));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("examination.patient.secondaryPatientID", "examinationRef", new ReferencedFieldMapping("patient.secondaryPatientID", "patientRef")));

				MedicalImageSeries = base.createEntityCollection(context, collectionSpec);
			}

			// Unlike the image indexes above, these two are requested on every start.
			MedicalImageSeries.createEntityIndex(context, "seriesInstanceUID");
			MedicalImageSeries.createEntityIndex(context, "examination");
		}
		//#endregion

		//#region DiagnosisVoiceRecsData
		{
			EntityCollection DiagnosisVoiceRecsData = base.getEntityCollection(context, "pts.patients.DiagnosisVoiceRecsData");
			if (DiagnosisVoiceRecsData == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.DiagnosisVoiceRecsData",
						"evo_diagvoicerecsdata",
						PtsDiagnosisVoiceRecData.class);

				DiagnosisVoiceRecsData = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region DiagnosisVoiceRecs
		{
			EntityCollection DiagnosisVoiceRecs = base.getEntityCollection(context, "pts.patients.DiagnosisVoiceRecs");
			if (DiagnosisVoiceRecs == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.DiagnosisVoiceRecs",
						"evo_diagvoicerecs",
						PtsDiagnosisVoiceRec.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "examinationRef", "pts.patients.Examinations"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "recordingRef", "pts.patients.DiagnosisVoiceRecsData"));

				DiagnosisVoiceRecs = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region DiagnosisTexts
		{
			EntityCollection DiagnosisTexts = base.getEntityCollection(context, "pts.patients.DiagnosisTexts");
			if (DiagnosisTexts == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.DiagnosisTexts",
						"evo_diagtexts",
						PtsDiagnosisText.class);

				// The text and its IDX companion get the largest declared length, 128 * 1024 =
				// 131072. templateRef points at DiagnosisTemplates, which in turn maps
				// diagnosisTextRef back to this collection.
				collectionSpec.setFieldMapping(new CharacterFieldMapping("text", "text", 128 * 1024));
				collectionSpec.setFieldMapping(new CharacterFieldMapping("textIDX", "textIDX", 128 * 1024));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "examinationRef", "pts.patients.Examinations"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "secretaryRef", "pts.personnel.Secretaries"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "templateRef", "pts.patients.DiagnosisTemplates"));

				DiagnosisTexts = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region DiagTemplates
		{
			EntityCollection DiagnosisTemplates = base.getEntityCollection(context, "pts.patients.DiagnosisTemplates");
			if (DiagnosisTemplates == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.DiagnosisTemplates",
						"evo_diagtemplates",
						PtsDiagnosisTemplate.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "diagnosisTextRef", "pts.patients.DiagnosisTexts"));

				DiagnosisTemplates = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion

		//#region ExamCheckListRel
		{
			EntityCollection ExamCheckListRel = base.getEntityCollection(context, "pts.patients.ExamCheckListRel");
			if (ExamCheckListRel == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.patients.ExamCheckListRel",
						"evo_examchklistrel",
						PtsExamCheckListRel.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "examinationRef", "pts.patients.Examinations"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "checkListRef", "pts.patients.CheckLists"));

				ExamCheckListRel = base.createEntityCollection(context, collectionSpec);
			}
		}
		//#endregion
	}

	/**
	 * Declares pts.patients.ExamSeries over the evo_examseries view, with setView(true), an
	 * examinationRef mapping and three indexes, all only on first creation. The whole body sits in
	 * a try whose catch discards any exception. A failure here, such as on a provider where
	 * createViews did not run, therefore does not stop startup.
	 */
	protected void setupPatientViews(NoahContext context, EntitiesService service, EntityBase base, File databaseFolder) throws NoahException {
		try {
			//#region ExamSeries
			{
				EntityCollection ExamSeries = base.getEntityCollection(context, "pts.patients.ExamSeries");
				if (ExamSeries == null) {
					JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
							"pts.patients.ExamSeries",
							"evo_examseries",
							PtsExamSeries.class);

					collectionSpec.setView(true);
					collectionSpec.setFieldMapping(new EntityRefMapping(context, "examinationRef", "pts.patients.Examinations"));

					ExamSeries = base.createEntityCollection(context, collectionSpec);
					ExamSeries.createEntityIndex(context, "number");
					ExamSeries.createEntityIndex(context, "description");
					ExamSeries.createEntityIndex(context, "protocolName");
				}
			}
			//#endregion
		} catch (Exception e) {
		}
	}

	/**
	 * Declares pts.equipment.Inventory over the evo_inventory view. The indexes name the column
	 * aliases from createViews, so renaming an alias there means renaming it here too. Any failure
	 * is discarded, as in setupPatientViews.
	 */
	protected void setupEquipmentViews(NoahContext context, EntitiesService service, EntityBase base, File databaseFolder) throws NoahException {
		try {
			//#region Inventory
			{
				EntityCollection Inventory = base.getEntityCollection(context, "pts.equipment.Inventory");
				if (Inventory == null) {
					JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
							"pts.equipment.Inventory",
							"evo_inventory",
							PtsInventoryRecord.class);

					collectionSpec.setView(true);
					Inventory = base.createEntityCollection(context, collectionSpec);
					Inventory.createEntityIndex(context, "consumableName");
					Inventory.createEntityIndex(context, "consumableType");
					Inventory.createEntityIndex(context, "consumableUnit");
					Inventory.createEntityIndex(context, "currentQuantity");
					Inventory.createEntityIndex(context, "reorderQuantity");
					Inventory.createEntityIndex(context, "reorderDiff");
				}
			}
			//#endregion
		} catch (Exception e) {
		}
	}

	/**
	 * Sets up modalities and their types, window presets, hanging protocols, DICOM ports and port
	 * types, consumables and their types, and warehouse actions, adjustments and adjustment types.
	 * Modality and port types are seeded by inline putEntityIfNotExists calls; consumable and
	 * adjustment types are seeded by loader methods. The consumables, actions and adjustments
	 * tables are the ones the evo_inventory view reads.
	 */
	protected void setupEquipmentEntities(NoahContext context, EntitiesService service, EntityBase base, File databaseFolder) throws NoahException {
		//#region Modalities
		{
			EntityCollection Modalities = base.getEntityCollection(context, "pts.equipment.Modalities");
			if (Modalities == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.equipment.Modalities",
						"evo_modalities",
						PtsModality.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "operatorRef", "pts.personnel.Operators"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "diagnosingDoctorRef", "pts.personnel.Doctors"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "typeRef", "pts.equipment.ModalityTypes"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "transferedFromRef", "pts.parameters.ServerNames"));

				Modalities = base.createEntityCollection(context, collectionSpec);
			}
			// The type.code index is a path through typeRef into ModalityTypes, which the next
			// block sets up and seeds.
			Modalities.createEntityIndex(context, "name");
			Modalities.createEntityIndex(context, "manufacturer");
			Modalities.createEntityIndex(context, "model");
			Modalities.createEntityIndex(context, "type.code");
			Modalities.createEntityIndex(context, "department");
		}
		//#endregion

		//#region ModalityTypes
		{
			EntityCollection ModalityTypes = base.getEntityCollection(context, "pts.equipment.ModalityTypes");
			if (ModalityTypes == null) {
				ModalityTypes = base.createEntityCollection(context, new JdbcCollectionSpec(
																				"pts.equipment.ModalityTypes",
																				"evo_modtypes",
																				PtsModalityType.class));
			}
			ModalityTypes.createEntityIndex(context, "code", true);

			// Twelve type codes are seeded, each matched on the unique code. Variable names and
			// codes do not always agree: RX holds XR, XT holds OT and xx holds XX; only the stored
			// code matters.
			PtsModalityType MR = new PtsModalityType(context, ModalityTypes);
			MR.setCode(context, "MR");
			AbstractEntity.putEntityIfNotExists(context, ModalityTypes, MR, "code");

			PtsModalityType CT = new PtsModalityType(context, ModalityTypes);
			CT.setCode(context, "CT");
			AbstractEntity.putEntityIfNotExists(context, ModalityTypes, CT, "code");

			PtsModalityType US = new PtsModalityType(context, ModalityTypes);
			US.setCode(context, "US");
			AbstractEntity.putEntityIfNotExists(context, ModalityTypes, US, "code");

			PtsModalityType NM = new PtsModalityType(context, ModalityTypes);
			NM.setCode(context, "NM");
			AbstractEntity.putEntityIfNotExists(context, ModalityTypes, NM, "code");

			PtsModalityType RX = new PtsModalityType(context, ModalityTypes);
			RX.setCode(context, "XR");
			AbstractEntity.putEntityIfNotExists(context, ModalityTypes, RX, "code");

			PtsModalityType CR = new PtsModalityType(context, ModalityTypes);
			CR.setCode(context, "CR");
			AbstractEntity.putEntityIfNotExists(context, ModalityTypes, CR, "code");

			PtsModalityType XA = new PtsModalityType(context, ModalityTypes);
			XA.setCode(context, "XA");
			AbstractEntity.putEntityIfNotExists(context, ModalityTypes, XA, "code");

			PtsModalityType RF = new PtsModalityType(context, ModalityTypes);
			RF.setCode(context, "RF");
			AbstractEntity.putEntityIfNotExists(context, ModalityTypes, RF, "code");

			PtsModalityType ES = new PtsModalityType(context, ModalityTypes);
			ES.setCode(context, "ES");
			AbstractEntity.putEntityIfNotExists(context, ModalityTypes, ES, "code");

			PtsModalityType MG = new PtsModalityType(context, ModalityTypes);
			MG.setCode(context, "MG");
			AbstractEntity.putEntityIfNotExists(context, ModalityTypes, MG, "code");

			PtsModalityType XT = new PtsModalityType(context, ModalityTypes);
			XT.setCode(context, "OT");
			AbstractEntity.putEntityIfNotExists(context, ModalityTypes, XT, "code");

			PtsModalityType xx = new PtsModalityType(context, ModalityTypes);
			xx.setCode(context, "XX");
			AbstractEntity.putEntityIfNotExists(context, ModalityTypes, xx, "code");
		}
		//#endregion

		//#region ModalityWindowPresets
		{
			EntityCollection ModalityWindowPresets = base.getEntityCollection(context, "pts.equipment.ModalityWindowPresets");
			if (ModalityWindowPresets == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.equipment.ModalityWindowPresets",
						"evo_modwinpresets",
						PtsModalityWindowPreset.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "modalityTypeRef", "pts.equipment.ModalityTypes"));

				ModalityWindowPresets = base.createEntityCollection(context, collectionSpec);
			}
			// name is unique across all presets, not per modality type, because the index covers
			// name alone.
			ModalityWindowPresets.createEntityIndex(context, "name", true);
		}
		//#endregion

		//#region HangingProtocols
		{
			EntityCollection HangingProtocols = base.getEntityCollection(context, "pts.equipment.HangingProtocols");
			if (HangingProtocols == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.equipment.HangingProtocols",
						"evo_hangprotocols",
						PtsHangingProtocol.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "modalityTypeRef", "pts.equipment.ModalityTypes"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "matchStudyCategoryRef", "pts.patients.ExamCategories"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("matchStudyCategory.name", "matchStudyCategoryRef"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "matchStudySubCategoryRef", "pts.patients.ExamSubCategories"));

				// layoutRef points at pts.print.PrintFormat, which setupPrintEntities sets up
				// later in setupActiveBase.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "layoutRef", "pts.print.PrintFormat"));

				HangingProtocols = base.createEntityCollection(context, collectionSpec);
			}
			HangingProtocols.createEntityIndex(context, "name", true);
		}
		//#endregion

		//#region DicomPorts
		{
			EntityCollection DicomPorts = base.getEntityCollection(context, "pts.equipment.DicomPorts");
			if (DicomPorts == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.equipment.DicomPorts",
						"evo_dcmports",
						PtsDicomPort.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "modalityRef", "pts.equipment.Modalities"));
				// This path goes through the port's modalityRef and then the modality's typeRef
				// into ModalityTypes. Ports are indexed by modality and by dicomAETitle, neither
				// of them unique.
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("modality.type.code", "modalityRef", new ReferencedFieldMapping("type.code", "typeRef")));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "typeRef", "pts.equipment.DicomPortTypes"));

				DicomPorts = base.createEntityCollection(context, collectionSpec);
			}
			DicomPorts.createEntityIndex(context, "modality");
			DicomPorts.createEntityIndex(context, "dicomAETitle");
		}
		//#endregion

		//#region DicomPortTypes
		{
			EntityCollection DicomPortTypes = base.getEntityCollection(context, "pts.equipment.DicomPortTypes");
			if (DicomPortTypes == null) {
				DicomPortTypes = base.createEntityCollection(context, new JdbcCollectionSpec(
																		"pts.equipment.DicomPortTypes",
																		"evo_dcmporttypes",
																		PtsDicomPortType.class));
			}
			DicomPortTypes.createEntityIndex(context, "code", true);

			// Seven port type codes, each pairing a service (STORAGE, STORAGE_CMT, QUERY,
			// WORKLIST) with SCP or SCU; storage commitment has only the SCP entry. DicomPorts'
			// typeRef points at these rows.
			PtsDicomPortType STORAGE_SCP = new PtsDicomPortType(context, DicomPortTypes);
			STORAGE_SCP.setCode(context, "STORAGE_SCP");
			AbstractEntity.putEntityIfNotExists(context, DicomPortTypes, STORAGE_SCP, "code");

			PtsDicomPortType STORAGE_CMT_SCP = new PtsDicomPortType(context, DicomPortTypes);
			STORAGE_CMT_SCP.setCode(context, "STORAGE_CMT_SCP");
			AbstractEntity.putEntityIfNotExists(context, DicomPortTypes, STORAGE_CMT_SCP, "code");

			PtsDicomPortType STORAGE_SCU = new PtsDicomPortType(context, DicomPortTypes);
			STORAGE_SCU.setCode(context, "STORAGE_SCU");
			AbstractEntity.putEntityIfNotExists(context, DicomPortTypes, STORAGE_SCU, "code");

			PtsDicomPortType QUERY_SCP = new PtsDicomPortType(context, DicomPortTypes);
			QUERY_SCP.setCode(context, "QUERY_SCP");
			AbstractEntity.putEntityIfNotExists(context, DicomPortTypes, QUERY_SCP, "code");

			PtsDicomPortType QUERY_SCU = new PtsDicomPortType(context, DicomPortTypes);
			QUERY_SCU.setCode(context, "QUERY_SCU");
			AbstractEntity.putEntityIfNotExists(context, DicomPortTypes, QUERY_SCU, "code");

			PtsDicomPortType WORKLIST_SCP = new PtsDicomPortType(context, DicomPortTypes);
			WORKLIST_SCP.setCode(context, "WORKLIST_SCP");
			AbstractEntity.putEntityIfNotExists(context, DicomPortTypes, WORKLIST_SCP, "code");

			PtsDicomPortType WORKLIST_SCU = new PtsDicomPortType(context, DicomPortTypes);
			WORKLIST_SCU.setCode(context, "WORKLIST_SCU");
			AbstractEntity.putEntityIfNotExists(context, DicomPortTypes, WORKLIST_SCU, "code");
		}
		//#endregion

		//#region ConsumableTypes
		{
			EntityCollection ConsumableTypes = base.getEntityCollection(context, "pts.equipment.ConsumableTypes");
			if (ConsumableTypes == null) {
				ConsumableTypes = base.createEntityCollection(context, new JdbcCollectionSpec(
																	"pts.equipment.ConsumableTypes",
																	"evo_consumabletypes",
																	PtsConsumableType.class));
			}
			ConsumableTypes.createEntityIndex(context, "name", true);

			PtsConsumableType.loadDefaults(context, ConsumableTypes);
		}
		//#endregion

		//#region Consumables
		{
			EntityCollection Consumables = base.getEntityCollection(context, "pts.equipment.Consumables");
			if (Consumables == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.equipment.Consumables",
						"evo_consumables",
						PtsConsumable.class);

				// The ref is given the name type, which is why the paths here and in the indexes
				// read type.name. The column consumableTypeRef is the one the inventory view joins
				// to evo_consumabletypes, and description is computed with no column named.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "consumableTypeRef", "type", "pts.equipment.ConsumableTypes"));
				collectionSpec.setFieldMapping(new ReferencedFieldMapping("type.name", "consumableTypeRef"));

				collectionSpec.setFieldMapping(new DecimalFieldMapping("price", "price", 8, 2));

				collectionSpec.setFieldMapping(new ComputedFieldMapping("description"));

				Consumables = base.createEntityCollection(context, collectionSpec);
			}
			Consumables.createEntityIndex(context, "name");
			Consumables.createEntityIndex(context, "type.name");
			Consumables.createEntityIndex(context, new String[] { "type.name", "name" }, true); // HINT: this index ensures that there will be no duplicate of consumable
		}
		//#endregion

		//#region WherehouseActions
		{
			EntityCollection WherehouseActions = base.getEntityCollection(context, "pts.equipment.WherehouseActions");
			if (WherehouseActions == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.equipment.WherehouseActions",
						"evo_whouseactions",
						PtsWarehouseAction.class);

				// An action can refer to an examination, an adjustment and a consumable. The
				// inventory view counts it only when its adjustment is finalized or its
				// examinationRef is set. The consumable.* indexes are two-hop paths through
				// consumableRef.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "examinationRef", "pts.patients.Examinations"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "wherehouseAdjustmentRef", "pts.equipment.WherehouseAdjustments"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "consumableRef", "pts.equipment.Consumables"));

				collectionSpec.setFieldMapping(new DecimalFieldMapping("totalCost", "totalCost", 8, 2));

				collectionSpec.setFieldMapping(new ComputedFieldMapping("consumable.description"));

				WherehouseActions = base.createEntityCollection(context, collectionSpec);
			}
			WherehouseActions.createEntityIndex(context, "consumable.type.name");
			WherehouseActions.createEntityIndex(context, "consumable.name");
		}
		//#endregion

		//#region WherehouseAdjustmentTypes
		{
			EntityCollection WherehouseAdjustmentTypes = base.getEntityCollection(context, "pts.equipment.WherehouseAdjustmentTypes");
			if (WherehouseAdjustmentTypes == null) {
				WherehouseAdjustmentTypes = base.createEntityCollection(context, new JdbcCollectionSpec(
																		"pts.equipment.WherehouseAdjustmentTypes",
																		"evo_whouseadjusttypes",
																		PtsWarehouseAdjustmentType.class));
			}
			// The inventory view joins refs on jfxuid and adds the quantities of adjustments whose
			// typeRef is 1. The adjustment type row with jfxuid 1 therefore decides which
			// adjustments raise stock in that view.
			PtsWarehouseAdjustmentType.loadDefaultValues(context, WherehouseAdjustmentTypes);
		}
		//#endregion

		//#region WherehouseAdjustments
		{
			EntityCollection WherehouseAdjustments = base.getEntityCollection(context, "pts.equipment.WherehouseAdjustments");
			if (WherehouseAdjustments == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.equipment.WherehouseAdjustments",
						"evo_whouseadjusts",
						PtsWarehouseAdjustment.class);

				// Both dates keep full date-time values, with no setStoreTimeOnly. The finalized
				// flag indexed below is the column the inventory view filters on with finalized =
				// 1.
				collectionSpec.setFieldMapping(new DateTimeFieldMapping("documentDate", "documentDate"));
				collectionSpec.setFieldMapping(new DateTimeFieldMapping("finalizedDate", "finalizedDate"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "typeRef", "pts.equipment.WherehouseAdjustmentTypes"));

				WherehouseAdjustments = base.createEntityCollection(context, collectionSpec);
			}
			WherehouseAdjustments.createEntityIndex(context, "documentID");
			WherehouseAdjustments.createEntityIndex(context, "documentDate");
			WherehouseAdjustments.createEntityIndex(context, "supplier");
			WherehouseAdjustments.createEntityIndex(context, "finalized");
			WherehouseAdjustments.createEntityIndex(context, "finalizedDate");
		}
		//#endregion
	}

	/**
	 * Sets up statistical reporting. It seeds a group-by lookup with six codes, then creates the
	 * StatisticalReporting collection, whose rows are keyed by year and month with department,
	 * doctor and modality refs.
	 */
	protected void setupReportingEntities(NoahContext context, EntitiesService service, EntityBase base, File databaseFolder) throws NoahException {
		//#region GroupBySelections
		{
			EntityCollection GroupBySelectionTypes = base.getEntityCollection(context, "pts.reporting.GroupBySelectionTypes");
			if (GroupBySelectionTypes == null) {
				GroupBySelectionTypes = base.createEntityCollection(context, new JdbcCollectionSpec(
																	"pts.reporting.GroupBySelectionTypes",
																	"evo_groupseltypes",
																	PtsReportingGroupBySelection.class));
			}
			GroupBySelectionTypes.createEntityIndex(context, "code", true);

			// The codes are the strings 0 to 5, stored as text, so they compare as strings. The
			// variables holding them are named NONE, DOCTOR, MODALITY, DEPARTMENT, YEAR and MONTH.
			PtsReportingGroupBySelection NONE = new PtsReportingGroupBySelection(context, GroupBySelectionTypes);
			NONE.setCode(context, "0");
			AbstractEntity.putEntityIfNotExists(context, GroupBySelectionTypes, NONE, "code");

			PtsReportingGroupBySelection DOCTOR = new PtsReportingGroupBySelection(context, GroupBySelectionTypes);
			DOCTOR.setCode(context, "1");
			AbstractEntity.putEntityIfNotExists(context, GroupBySelectionTypes, DOCTOR, "code");

			PtsReportingGroupBySelection MODALITY = new PtsReportingGroupBySelection(context, GroupBySelectionTypes);
			MODALITY.setCode(context, "2");
			AbstractEntity.putEntityIfNotExists(context, GroupBySelectionTypes, MODALITY, "code");

			PtsReportingGroupBySelection DEPARTMENT = new PtsReportingGroupBySelection(context, GroupBySelectionTypes);
			DEPARTMENT.setCode(context, "3");
			AbstractEntity.putEntityIfNotExists(context, GroupBySelectionTypes, DEPARTMENT, "code");

			PtsReportingGroupBySelection YEAR = new PtsReportingGroupBySelection(context, GroupBySelectionTypes);
			YEAR.setCode(context, "4");
			AbstractEntity.putEntityIfNotExists(context, GroupBySelectionTypes, YEAR, "code");

			PtsReportingGroupBySelection MONTH = new PtsReportingGroupBySelection(context, GroupBySelectionTypes);
			MONTH.setCode(context, "5");
			AbstractEntity.putEntityIfNotExists(context, GroupBySelectionTypes, MONTH, "code");
		}
		//#endregion

		//#region StatisticalReportings
		{
			EntityCollection StatisticalReportings = base.getEntityCollection(context, "pts.reporting.StatisticalReporting");
			if (StatisticalReportings == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.reporting.StatisticalReporting",
						"evo_statreporting",
						PtsStatisticalReporting.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "doctorRef", "pts.personnel.Doctors"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "modalityRef", "pts.equipment.Modalities"));

				// year and month go to the columns r_year and r_month, while the indexes below use
				// the field names year and month.
				collectionSpec.setFieldMapping(new FieldMapping("year", "r_year"));
				collectionSpec.setFieldMapping(new FieldMapping("month", "r_month"));

				StatisticalReportings = base.createEntityCollection(context, collectionSpec);
			}
			StatisticalReportings.createEntityIndex(context, "department.name");
			StatisticalReportings.createEntityIndex(context, "doctor.fullName");
			StatisticalReportings.createEntityIndex(context, "modality.name");

			StatisticalReportings.createEntityIndex(context, "year");
			StatisticalReportings.createEntityIndex(context, "month");

			StatisticalReportings.createEntityIndex(context, "doctor");
			StatisticalReportings.createEntityIndex(context, "modality");
			StatisticalReportings.createEntityIndex(context, "department");
			// The combined year and month index has no unique flag, so several rows may share one
			// period.
			StatisticalReportings.createEntityIndex(context, new String[] { "year", "month" });

			StatisticalReportings.createEntityIndex(context, "totalMonths");
		}
		//#endregion
	}

	/**
	 * Sets up twelve print collections, from priorities through printers, each with a unique name
	 * index and loadDefaultValues on every start. It then sets up PrintConfigurations, which
	 * refers to all twelve plus a department.
	 */
	protected void setupPrintEntities(NoahContext context, EntitiesService service, EntityBase base, File databaseFolder) throws NoahException {
		StringDictionary dict = StringDictionary.getInstance();
		//#region PrintPriorities
		{
			EntityCollection Priorities = base.getEntityCollection(context, "pts.print.PrintPriorities");
			if (Priorities == null) {
				Priorities = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.print.PrintPriorities",
																"evo_printpriorities",
																PtsPrintPriority.class));
			}
			Priorities.createEntityIndex(context, "name", true);

			PtsPrintPriority.loadDefaultValues(context, Priorities);
		}
		//#endregion

		//#region PrintResolutions
		{
			// Resolutions and film orientations are the only print lookups whose tables
			// clearOldParameterValues empties on provider 2. Their rows are therefore rebuilt each
			// start, while the other print lookups keep theirs.
			EntityCollection Resolutions = base.getEntityCollection(context, "pts.print.PrintResolutions");
			if (Resolutions == null) {
				Resolutions = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.print.PrintResolutions",
																"evo_printresolutions",
																PtsPrintResolution.class));
			}
			Resolutions.createEntityIndex(context, "name", true);

			PtsPrintResolution.loadDefaultValues(context, Resolutions);
		}
		//#endregion

		//#region PrintSmoothing
		{
			EntityCollection PrintSmoothing = base.getEntityCollection(context, "pts.print.PrintSmoothing");
			if (PrintSmoothing == null) {
				PrintSmoothing = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.print.PrintSmoothing",
																"evo_printsmoothing",
																PtsPrintSmoothing.class));
			}
			PrintSmoothing.createEntityIndex(context, "name", true);

			PtsPrintSmoothing.loadDefaultValues(context, PrintSmoothing);
		}
		//#endregion

		//#region PrintTriming
		{
			EntityCollection PrintTriming = base.getEntityCollection(context, "pts.print.PrintTriming");
			if (PrintTriming == null) {
				PrintTriming = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.print.PrintTriming",
																"evo_printtriming",
																PtsPrintTrim.class));
			}
			PrintTriming.createEntityIndex(context, "name", true);

			PtsPrintTrim.loadDefaultValues(context, PrintTriming);
		}
		//#endregion

		//#region PrintBorder
		{
			EntityCollection PrintBorder = base.getEntityCollection(context, "pts.print.PrintBorder");
			if (PrintBorder == null) {
				PrintBorder = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.print.PrintBorder",
																"evo_printborder",
																PtsPrintBorder.class));
			}
			PrintBorder.createEntityIndex(context, "name", true);

			PtsPrintBorder.loadDefaultValues(context, PrintBorder);
		}
		//#endregion

		//#region PrintFilmDestination
		{
			EntityCollection PrintFilmDestination = base.getEntityCollection(context, "pts.print.PrintFilmDestination");
			if (PrintFilmDestination == null) {
				PrintFilmDestination = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.print.PrintFilmDestination",
																"evo_printfilmdest",
																PtsPrintFilmDestination.class));
			}
			PrintFilmDestination.createEntityIndex(context, "name", true);

			PtsPrintFilmDestination.loadDefaultValues(context, PrintFilmDestination);
		}
		//#endregion

		//#region PrintFilmSize
		{
			EntityCollection PrintFilmSize = base.getEntityCollection(context, "pts.print.PrintFilmSize");
			if (PrintFilmSize == null) {
				PrintFilmSize = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.print.PrintFilmSize",
																"evo_printfilmsize",
																PtsPrintFilmSize.class));
			}
			PrintFilmSize.createEntityIndex(context, "name", true);

			PtsPrintFilmSize.loadDefaultValues(context, PrintFilmSize);
		}
		//#endregion

		//#region PrintMagnificationType
		{
			EntityCollection PrintMagnificationType = base.getEntityCollection(context, "pts.print.PrintMagnificationType");
			if (PrintMagnificationType == null) {
				PrintMagnificationType = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.print.PrintMagnificationType",
																"evo_printmagntype",
																PtsPrintMagnificationType.class));
			}
			PrintMagnificationType.createEntityIndex(context, "name", true);

			PtsPrintMagnificationType.loadDefaultValues(context, PrintMagnificationType);
		}
		//#endregion

		//#region PrintMedium
		{
			EntityCollection PrintMedium = base.getEntityCollection(context, "pts.print.PrintMedium");
			if (PrintMedium == null) {
				PrintMedium = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.print.PrintMedium",
																"evo_printmedium",
																PtsPrintMedium.class));
			}
			PrintMedium.createEntityIndex(context, "name", true);

			PtsPrintMedium.loadDefaultValues(context, PrintMedium);
		}
		//#endregion

		//#region FilmOrientations
		{
			EntityCollection FilmOrientations = base.getEntityCollection(context, "pts.print.FilmOrientation");
			if (FilmOrientations == null) {
				FilmOrientations = base.createEntityCollection(context, new JdbcCollectionSpec(
																"pts.print.FilmOrientation",
																"evo_printfilmorient",
																PtsPrintFilmOrientation.class));
			}
			FilmOrientations.createEntityIndex(context, "name", true);

			PtsPrintFilmOrientation.loadDefaultValues(context, FilmOrientations);
		}
		//#endregion

		//#region PrintFormat
		{
			EntityCollection PrintFormat = base.getEntityCollection(context, "pts.print.PrintFormat");
			if (PrintFormat == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.print.PrintFormat",
						"evo_printformat",
						PtsPrintFormat.class);

				// rows and cols go to the columns f_rows and f_cols. HangingProtocols' layoutRef
				// and PrintConfigurations' formatRef both point at this collection.
				collectionSpec.setFieldMapping(new FieldMapping("rows", "f_rows"));
				collectionSpec.setFieldMapping(new FieldMapping("cols", "f_cols"));

				PrintFormat = base.createEntityCollection(context, collectionSpec);
			}
			PrintFormat.createEntityIndex(context, "name", true);
			PtsPrintFormat.loadDefaultValues(context, PrintFormat);
		}
		//#endregion

		//#region Printers
		{
			EntityCollection Printers = base.getEntityCollection(context, "pts.print.Printers");
			if (Printers == null) {
				Printers = base.createEntityCollection(context, new JdbcCollectionSpec(
														"pts.print.Printers",
														"evo_printers",
														PtsPostscriptPrinter.class));
			}
			Printers.createEntityIndex(context, "name", true);

			PtsPostscriptPrinter.loadDefaultValues(context, Printers);
		}
		//#endregion

		//#region PrintConfigurations
		{
			EntityCollection PrintConfigurations = base.getEntityCollection(context, "pts.print.PrintConfigurations");
			if (PrintConfigurations == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.print.PrintConfigurations",
						"evo_printconfig",
						PtsPrintConfiguration.class);

				// Besides the department, a configuration holds one ref into each of the twelve
				// print collections above, all declared only at creation. It is indexed by name
				// and department, neither of them unique.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "priorityRef", "pts.print.PrintPriorities"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "borderRef", "pts.print.PrintBorder"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "filmDestinationRef", "pts.print.PrintFilmDestination"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "filmOrientationRef", "pts.print.FilmOrientation"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "filmSizeRef", "pts.print.PrintFilmSize"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "formatRef", "pts.print.PrintFormat"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "magnificationTypeRef", "pts.print.PrintMagnificationType"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "mediumRef", "pts.print.PrintMedium"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "resolutionRef", "pts.print.PrintResolutions"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "smoothingRef", "pts.print.PrintSmoothing"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "trimRef", "pts.print.PrintTriming"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "printerRef", "pts.print.Printers"));

				PrintConfigurations = base.createEntityCollection(context, collectionSpec);
			}
			PrintConfigurations.createEntityIndex(context, "name");
			PrintConfigurations.createEntityIndex(context, "department");
		}
		//#endregion
	}

	/**
	 * Sets up billing group-by codes and three reporting collections: billing by department and
	 * doctor, insurance by department and insurance institute, and category by department,
	 * category and sub category. Each stores year and month in r_year and r_month and requests the
	 * same period indexes plus a totalMonths index.
	 */
	protected void setupBillingReportingEntities(NoahContext context, EntitiesService service, EntityBase base, File databaseFolder) throws NoahException {
		//#region BillingGroupBySelectionTypes
		{
			EntityCollection GroupBySelectionTypes = base.getEntityCollection(context, "pts.reporting.BillingGroupBySelectionTypes");
			if (GroupBySelectionTypes == null) {
				GroupBySelectionTypes = base.createEntityCollection(context, new JdbcCollectionSpec(
																	"pts.reporting.BillingGroupBySelectionTypes",
																	"evo_billgroupseltypes",
																	PtsBillingReportingGroupBySelection.class));
			}
			GroupBySelectionTypes.createEntityIndex(context, "code", true);

			PtsBillingReportingGroupBySelection NONE = new PtsBillingReportingGroupBySelection(context, GroupBySelectionTypes);
			NONE.setCode(context, "0");
			AbstractEntity.putEntityIfNotExists(context, GroupBySelectionTypes, NONE, "code");

			PtsBillingReportingGroupBySelection DOCTOR = new PtsBillingReportingGroupBySelection(context, GroupBySelectionTypes);
			DOCTOR.setCode(context, "1");
			AbstractEntity.putEntityIfNotExists(context, GroupBySelectionTypes, DOCTOR, "code");

			// Billing codes run from 0 to 3 and do not line up with the statistical ones. Here
			// code 2 is held by DEPARTMENT, whereas in setupReportingEntities code 2 is held by
			// MODALITY, so a code has to be read against its own collection.
			PtsBillingReportingGroupBySelection DEPARTMENT = new PtsBillingReportingGroupBySelection(context, GroupBySelectionTypes);
			DEPARTMENT.setCode(context, "2");
			AbstractEntity.putEntityIfNotExists(context, GroupBySelectionTypes, DEPARTMENT, "code");

			PtsBillingReportingGroupBySelection YEAR = new PtsBillingReportingGroupBySelection(context, GroupBySelectionTypes);
			YEAR.setCode(context, "3");
			AbstractEntity.putEntityIfNotExists(context, GroupBySelectionTypes, YEAR, "code");
		}
		//#endregion

		//#region BillingReportings
		{
			// Stored in evo_statbilling. Its indexes are those of StatisticalReporting without the
			// modality ones.
			EntityCollection BillingReportings = base.getEntityCollection(context, "pts.reporting.BillingReporting");
			if (BillingReportings == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.reporting.BillingReporting",
						"evo_statbilling",
						PtsBillingReporting.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "doctorRef", "pts.personnel.Doctors"));

				collectionSpec.setFieldMapping(new FieldMapping("year", "r_year"));
				collectionSpec.setFieldMapping(new FieldMapping("month", "r_month"));

				BillingReportings = base.createEntityCollection(context, collectionSpec);
			}

			BillingReportings.createEntityIndex(context, "department.name");
			BillingReportings.createEntityIndex(context, "doctor.fullName");

			BillingReportings.createEntityIndex(context, "year");
			BillingReportings.createEntityIndex(context, "month");

			BillingReportings.createEntityIndex(context, "doctor");
			BillingReportings.createEntityIndex(context, "department");
			BillingReportings.createEntityIndex(context, new String[] { "year", "month" });

			BillingReportings.createEntityIndex(context, "totalMonths");
		}
		//#endregion

		//#region InsuranceReportings
		{
			EntityCollection InsuranceReportings = base.getEntityCollection(context, "pts.reporting.InsuranceReporting");
			if (InsuranceReportings == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.reporting.InsuranceReporting",
						"evo_statinsurance",
						PtsInsuranceReporting.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				// insuranceRef points at pts.patients.InsuranceInstitutes from
				// setupPatientEntities. The collection is indexed on department and insurance but
				// has no name path for the insurance.
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "insuranceRef", "pts.patients.InsuranceInstitutes"));

				collectionSpec.setFieldMapping(new FieldMapping("year", "r_year"));
				collectionSpec.setFieldMapping(new FieldMapping("month", "r_month"));

				InsuranceReportings = base.createEntityCollection(context, collectionSpec);
			}
			InsuranceReportings.createEntityIndex(context, "department.name");

			InsuranceReportings.createEntityIndex(context, "year");
			InsuranceReportings.createEntityIndex(context, "month");

			InsuranceReportings.createEntityIndex(context, "department");
			InsuranceReportings.createEntityIndex(context, "insurance");
			InsuranceReportings.createEntityIndex(context, new String[] { "year", "month" });

			InsuranceReportings.createEntityIndex(context, "totalMonths");
		}
		//#endregion

		//#region CategoryReportings
		{
			EntityCollection CategoryReportings = base.getEntityCollection(context, "pts.reporting.CategoryReporting");
			if (CategoryReportings == null) {
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(
						"pts.reporting.CategoryReporting",
						"evo_statcategory",
						PtsCategoryReporting.class);

				collectionSpec.setFieldMapping(new EntityRefMapping(context, "departmentRef", "pts.personnel.Departments"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "categoryRef", "pts.patients.ExamCategories"));
				collectionSpec.setFieldMapping(new EntityRefMapping(context, "subCategoryRef", "pts.patients.ExamSubCategories"));

				collectionSpec.setFieldMapping(new FieldMapping("year", "r_year"));
				collectionSpec.setFieldMapping(new FieldMapping("month", "r_month"));

				CategoryReportings = base.createEntityCollection(context, collectionSpec);
			}
			CategoryReportings.createEntityIndex(context, "department.name");
			// category.name and subCategory.name are paths through categoryRef and subCategoryRef
			// into the exam category collections; the plain category and subCategory indexes below
			// cover the refs themselves.
			CategoryReportings.createEntityIndex(context, "category.name");
			CategoryReportings.createEntityIndex(context, "subCategory.name");

			CategoryReportings.createEntityIndex(context, "year");
			CategoryReportings.createEntityIndex(context, "month");

			CategoryReportings.createEntityIndex(context, "department");
			CategoryReportings.createEntityIndex(context, "category");
			CategoryReportings.createEntityIndex(context, "subCategory");
			CategoryReportings.createEntityIndex(context, new String[] { "year", "month" });

			CategoryReportings.createEntityIndex(context, "totalMonths");
		}
		//#endregion
	}
}
