/*
 * Builds the client view specifications for personnel data and registers them in the spec
 * repository. The data covered is doctor titles and expertise, three doctor list variants,
 * clinics, operators, secretaries, MedicalPhysisists, nurses, departments with their staff lists,
 * and diagnosis templates. setupViews is the entry point and calls the define methods in a fixed
 * order, because later methods look up, by name, specs that earlier ones registered. Each define
 * method builds field specs, arranges them into collection modes and entity form grids, attaches
 * detail lists, buttons and filters, and then calls defineViewSpec. A nested filter limits the
 * requesting-doctors list to doctors whose isDiagnosing flag is false.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.client.diagnosis.ShowDiagnosisTemplateButton;
import com.elvovia.medical.apps.pacs.client.merge.MergeClinicsButton;
import com.elvovia.medical.apps.pacs.client.merge.MergeDoctorsButton;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.DepartmentFilter;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisTemplate;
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
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsMedicalPhysisist;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsNurse;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsOperator;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsSecretary;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.OrderByField;

import java.text.DecimalFormat;

/**
 * Every define method reads the context and repository held here: the context goes to the spec
 * factories and collection lookups, and the repository both receives new specs and supplies
 * earlier ones by name.
 */
public class PersonnelViewsSetup {
	/**
	 * These three values select the variant built by defineDoctorsViewSpec. Being final ints with
	 * constant initializers, they are compile-time constants and can serve as case labels in its
	 * switch.
	 */
	private final int DoctorNormal = 0;
	private final int DoctorRequesting = 1;
	private final int DoctorExaminationOrder = 2;

	/**
	 * Passed to every spec factory, every collection binding and every
	 * EntitiesSetup.getCollectionRef call in this class.
	 */
	NoahContext ctx;
	/**
	 * The instance returned by ClientSpecRepository.getInstance. Both defineViewSpec and
	 * getViewSpec go through it, so a spec registered by one method can be read back by a later
	 * one.
	 */
	ClientSpecRepository repository;

	/**
	 * The repository is fetched once here rather than in each method, so all define calls share
	 * the same instance.
	 */
	public PersonnelViewsSetup(NoahContext ctx) {
		this.ctx = ctx;
		this.repository = ClientSpecRepository.getInstance();
	}

	/**
	 * The call order is a dependency chain. Titles and expertise come before the doctors, whose
	 * form pickers read those two specs. The normal doctors spec comes before the clinic,
	 * department and assigned-doctor lists that pick a doctor from it. Each staff list comes
	 * before its department detail view. Every department detail view and the diagnosis templates
	 * list come before defineDepartmentsViewSpec, which gathers them. Moving a call below one of
	 * its readers makes that reader look up a name that is not yet registered.
	 */
	public void setupViews() throws NoahException {
		defineDoctorExpertiseViewSpec();
		defineDoctorTitlesViewSpec();

		// All three variants bind to the "pts.personnel.Doctors" collection reference. They differ
		// only in spec name, title key, view class and filter.
		defineDoctorsViewSpec(DoctorNormal);
		defineDoctorsViewSpec(DoctorRequesting);
		defineDoctorsViewSpec(DoctorExaminationOrder);

		// The clinic doctors detail view has to be registered before defineClinicsViewSpec fetches
		// it and attaches it to the clinic list.
		defineClinicDoctorsDetailsViewSpec();
		defineClinicsViewSpec();

		defineOperatorsViewSpec();
		defineSecretariesViewSpec();
		defineMedicalPhysisistsViewSpec();
		defineNursesViewSpec();
		defineDptDoctorsDetailsViewSpec();
		defineDptAssignedDoctorsDetailsViewSpec();
		defineDptOperatorsDetailsViewSpec();
		defineDptSecretariesDetailsViewSpec();
		defineDptPhysisistsDetailsViewSpec();
		defineDptNursesDetailsViewSpec();
		defineDiagnosisTemplateViewSpec();
		defineInsertDiagnosisTemplateViewSpec();
		defineDepartmentsViewSpec();

	}

	/**
	 * Doctor Expertise
	 * @throws NoahException 
	 */
	protected void defineDoctorExpertiseViewSpec() throws NoahException {
		// One required name field serves both as the only browse column and as the only form
		// field, placed at row 1, column 1 of a one-by-one form.
		Class entityClass = PtsDoctorExpertise.class;
		EntityFieldSpec namefs = new StringFieldSpec("pts.personnel.DoctorExpertise", entityClass, "name");
		namefs.setWidth(30);
		namefs.setRequired(true);

		// The factory takes the browse order and columns, then the entity name, the form grid
		// size, the form fields with one row and column pair each, the detail views (null here)
		// and a trailing flag.
		CollectionViewSpec viewSpec = CollectionViewSpec
				.createCollectionViewSpec(ctx, "pts.personnel.DoctorExpertise",
						"/com/elvovia/medical/apps/pacs/resources/icons/doctor_expertise.png",
						EntitiesSetup.getCollectionRef(ctx,
								"pts.personnel.DoctorExpertise"), entityClass,
						new OrderByField[] { new OrderByField("name") },
						new EntityFieldSpec[] { namefs },
						"pts.personnel.DoctorExpertise", 1, 1, new EntityFieldSpec[] { namefs },
						new int[][] { { 1, 1 } }, null, true);
		// Once registered, defineDoctorsViewSpec reads this spec back under
		// "pts.personnel.DoctorExpertise" as the source for its expertise picker.
		repository.defineViewSpec(viewSpec);
	}

	/**
	 * Doctor Titles
	 * @throws NoahException 
	 */
	protected void defineDoctorTitlesViewSpec() throws NoahException {
		Class entityClass = PtsDoctorTitle.class;
		// Rank is a NumberFieldSpec. The casts are needed because the variable is typed
		// EntityFieldSpec and setFormat exists only on the subclass.
		// DecimalFormat.getIntegerInstance gives a format with no fraction digits that rounds
		// half-even and parses only the integer part: 2.5 displays as 2, 3.5 as 4, and typing 3.7
		// parses as 3.
		EntityFieldSpec ranks = new NumberFieldSpec("pts.personnel.DoctorTitles", entityClass, "rank");
		ranks.setWidth(5);
		((NumberFieldSpec) ranks)
				.setFormat(DecimalFormat.getIntegerInstance());
		ranks.setRequired(true);

		EntityFieldSpec name = new StringFieldSpec("pts.personnel.DoctorTitles", entityClass, "name");
		name.setWidth(30);
		name.setRequired(true);

		// Rank and name sit on rows 1 and 2 of a two-row, one-column form. The list is still
		// sorted by name, not by rank.
		CollectionViewSpec viewSpec = CollectionViewSpec
				.createCollectionViewSpec(ctx, "pts.personnel.DoctorTitles",
						"/com/elvovia/medical/apps/pacs/resources/icons/titles.png",
						EntitiesSetup.getCollectionRef(ctx,
								"pts.personnel.DoctorTitles"), entityClass,
						new OrderByField[] { new OrderByField("name") },
						new EntityFieldSpec[] { ranks, name },
						"pts.personnel.DoctorTitle", 2, 1,
						new EntityFieldSpec[] { ranks, name },
						new int[][] { { 1, 1 }, { 2, 1 } }, null, true);
		// The entity spec created by the factory is fetched by class, so this setting has to
		// follow the factory call.
		viewSpec.getEntitySpec(entityClass).setAllowsMultipleInserts(true);
		// defineDoctorsViewSpec later reads this spec under "pts.personnel.DoctorTitles" for its
		// title picker.
		repository.defineViewSpec(viewSpec);
	}

	/**
	 * Clinics
	 * @throws NoahException 
	 */
	protected void defineClinicsViewSpec() throws NoahException {
		// name and entityName hold the same string, so both collection specs built in this method
		// carry the name "pts.personnel.Clinics", and both bind to the collection reference of
		// that name.
		String name = "pts.personnel.Clinics";
		String entityName = "pts.personnel.Clinics";
		Class entityClass = PtsClinic.class;

		// The first spec is built by hand with browse, select and confirm modes and no entity
		// form. The factory-built spec further down adds the form and detail list.
		CollectionViewSpec viewSpec = new CollectionViewSpec(
				name,
				"/com/elvovia/medical/apps/pacs/resources/icons/clinics.png");
		// The collection reference is looked up under the spec's own name.
		viewSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx,
				name));

		// define fields
		EntityFieldSpec code = new StringFieldSpec(name, entityClass, "code");
		code.setWidth(10);
		EntityFieldSpec name1 = new StringFieldSpec(name, entityClass, "name");
		name1.setWidth(30);
		EntityFieldSpec[] fields = new EntityFieldSpec[] { code, name1 };

		// define browse mode
		CollectionViewModeSpec modeSpec = new CollectionViewModeSpec(viewSpec,
				"collectionview.Browse");
		// The browse mode sorts by clinic name. The select and confirm modes are copied from it,
		// so they start with the same order and columns.
		modeSpec.setOrderByField(new OrderByField("name"));
		modeSpec.setFields(fields);
		viewSpec.addModeSpec(modeSpec);

		// define select mode
		modeSpec = modeSpec.copy("collectionview.Select");
		// copy gives the mode a new key; it still has to be added to the view on its own.
		viewSpec.addModeSpec(modeSpec);

		// define confirm mode
		modeSpec = modeSpec.copy("collectionview.Confirm");
		// fields[0] is the same code object already handed to the browse and select modes, not a
		// new field, so the width of 20 is set on that shared object.
		fields = new EntityFieldSpec[] { code, name1 };
		fields[0].setWidth(20);
		modeSpec.setFields(fields);
		viewSpec.addModeSpec(modeSpec);

		repository.defineViewSpec(viewSpec);

		// This is the spec registered by defineClinicDoctorsDetailsViewSpec. It becomes the only
		// detail list of the clinic form.
		DetailCollectionViewSpec detailViewSpec;
		detailViewSpec = (DetailCollectionViewSpec) repository
				.getViewSpec("pts.personnel.ClinicDoctors.detail");
		// Supplies the health organization choices. It is registered outside this class and must
		// already be in the repository.
		CollectionViewSpec healthOrganizationsView = (CollectionViewSpec) repository
				.getViewSpec("pts.personnel.HealthOrganizations.collectionView");

		EntityFieldSpec healthOrganization;
		// The form picks a whole health organization entity through this option field, labelled by
		// its name. The browse column below shows only that name, through the dotted path
		// healthOrganization.name.
		healthOrganization = new OptionsFieldSpec(entityName, entityClass,
				"healthOrganization", healthOrganizationsView, "name");
		healthOrganization.setRequired(true);

		EntityFieldSpec healthOrganizationName;
		healthOrganizationName = new StringFieldSpec(entityName, entityClass,
				"healthOrganization.name");
		((StringFieldSpec) healthOrganizationName).setWidth(20);

		EntityFieldSpec entityCode;
		entityCode = new StringFieldSpec(entityName, entityClass, "code");
		((StringFieldSpec) entityCode).setWidth(10);
		entityCode.setRequired(true);

		EntityFieldSpec entityName1;
		entityName1 = new StringFieldSpec(entityName, entityClass, "name");
		((StringFieldSpec) entityName1).setWidth(30);
		entityName1.setRequired(true);

		// Browse shows code, organization name and clinic name. The three-row, one-column form
		// puts code, the organization picker and the clinic name on rows 1 to 3, in the order of
		// the positions array.
		viewSpec = CollectionViewSpec.createCollectionViewSpec(ctx, entityName,
				"/com/elvovia/medical/apps/pacs/resources/icons/clinics.png",
				EntitiesSetup.getCollectionRef(ctx, "pts.personnel.Clinics"),
				entityClass,
				new OrderByField[] { new OrderByField("name") },
				new EntityFieldSpec[] { entityCode, healthOrganizationName, entityName1 },
				"pts.personnel.Clinic", 3, 1,
				new EntityFieldSpec[] { entityCode, healthOrganization, entityName1 },
				new int[][] { { 1, 1 }, { 2, 1 }, { 3, 1 } },
				new DetailInfoViewSpec[] { detailViewSpec }, true);

		// The helper reads the "collectionview.Browse" mode, so it relies on the factory having
		// created that mode on this spec.
		addClinicsMergeButton(viewSpec, entityClass);

		repository.defineViewSpec(viewSpec);

		// This lists clinics under a master record through the property names "clinics" and
		// "healthOrganization". It reuses the code and name field objects from above, and its form
		// uses the organization name column rather than the picker.
		DetailCollectionViewSpec collectionViewSpec;
		collectionViewSpec = DetailCollectionViewSpec
				.createDetailCollectionViewSpec(ctx,
						"pts.personnel.Clinics.detail.healthOrganization",
						null,
						EntitiesSetup.getCollectionRef(ctx,
								"pts.personnel.Clinics"),
						"clinics",
						"healthOrganization",
						entityClass,
						new OrderByField("name"),
						new EntityFieldSpec[] { entityCode, healthOrganizationName,
								entityName1 }, "pts.personnel.Clinics", 3, 1,
						new EntityFieldSpec[] { entityCode, healthOrganizationName,
								entityName1 },
						new int[][] { { 1, 1 }, { 2, 1 }, { 3, 1 } }, null);
		repository.defineViewSpec(collectionViewSpec);
	}

	/**
	 * Appends a separator and the clinic merge button to the main action bar of the browse mode.
	 * The mode lookup is used directly, so the spec must already hold a "collectionview.Browse"
	 * mode when this is called.
	 */
	protected void addClinicsMergeButton(CollectionViewSpec spec,
			Class entityClass) {
		ActionButtonSpec mergeButtonSpec = new ActionButtonSpec("MergeClinics",
				MergeClinicsButton.class);

		ActionBarSpec buttonBar = spec.getModeSpec(
				"collectionview.Browse").getMainActionBar();
		buttonBar.addSeparator();
		buttonBar.addAction(mergeButtonSpec);
	}
	
	/**
	 * Works the same way as the clinic helper but adds MergeDoctorsButton. defineDoctorsViewSpec
	 * calls it only after its three collection modes are in place.
	 */
	protected void addDoctorsMergeButton(CollectionViewSpec spec,
			Class entityClass) {
		ActionButtonSpec mergeButtonSpec = new ActionButtonSpec("MergeDoctors",
				MergeDoctorsButton.class);

		ActionBarSpec buttonBar = spec.getModeSpec(
				"collectionview.Browse").getMainActionBar();
		buttonBar.addSeparator();
		buttonBar.addAction(mergeButtonSpec);
	}

	/**
	 * Departments
	 * @throws NoahException 
	 */
	protected void defineDepartmentsViewSpec() throws NoahException {
		Class entityClass;
		EntityFieldSpec calendarColor;
		EntityFieldSpec reportName;
		EntityFieldSpec code;
		EntityFieldSpec departmentName;
		EntityFieldSpec departmentHeadName;
		EntityFieldSpec departmentHead;

		// Every detail list is fetched by name. The personnel detail specs and
		// "pts.patients.DiagnosisTemplates" are registered earlier in setupViews. Exam categories
		// and body parts come from other setup code and must already exist when this runs.
		DetailCollectionViewSpec doctorsSpec = ((DetailCollectionViewSpec) repository
				.getViewSpec("pts.personnel.DptDoctors.detail"));
		DetailCollectionViewSpec dptOperatorsSpec = (DetailCollectionViewSpec) repository
				.getViewSpec("pts.personnel.DptOperators.detail");
		DetailCollectionViewSpec dptSecretariesSpec = (DetailCollectionViewSpec) repository
				.getViewSpec("pts.personnel.DptSecretaries.detail");
		DetailCollectionViewSpec dptPhysisists = (DetailCollectionViewSpec) repository
				.getViewSpec("pts.personnel.DptPhysisists.detail");
		DetailCollectionViewSpec dptNurses = (DetailCollectionViewSpec) repository
				.getViewSpec("pts.personnel.DptNurses.detail");
		DetailCollectionViewSpec examCategoriesSpec = (DetailCollectionViewSpec) repository
				.getViewSpec("pts.patients.ExamCategories");
		DetailCollectionViewSpec bodyParts = (DetailCollectionViewSpec) repository
				.getViewSpec("pts.patients.BodyParts");
		DetailCollectionViewSpec assignedDoctors = (DetailCollectionViewSpec) repository
				.getViewSpec("pts.personnel.AssignedDoctors.detail");
		DetailCollectionViewSpec diagnosisTemplates = (DetailCollectionViewSpec) repository
				.getViewSpec("pts.patients.DiagnosisTemplates");
		
		// Typing shortcuts come from a static accessor of TypingShortcutsViewsSetup rather than
		// from the repository.
		DetailCollectionViewSpec typingShortcuts = TypingShortcutsViewsSetup
				.getTypingShortcutsDetailCollectionView();

		// Supplies the doctors for the department head picker. It is registered by
		// defineDoctorsViewSpec with the DoctorNormal kind.
		CollectionViewSpec doctorsViewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.personnel.Doctors");

		CollectionViewSpec viewSpec;

		String name = "pts.personnel.Departments";

		// define fields
		entityClass = PtsDepartment.class;
		code = new StringFieldSpec(name, entityClass, "code");
		((StringFieldSpec) code).setWidth(10);
		code.setRequired(true);
		departmentName = new StringFieldSpec(name, entityClass, "name");
		((StringFieldSpec) departmentName).setWidth(30);
		departmentName.setRequired(true);
		calendarColor = new StringFieldSpec(name, entityClass, "calendarColor");
		((StringFieldSpec) calendarColor).setWidth(10);
		reportName = new StringFieldSpec(name, entityClass, "reportName");
		((StringFieldSpec) reportName).setWidth(30);
		departmentName.setRequired(true);
		// The department head is chosen through a required picker labelled by the doctor's
		// fullName. The browse column reads the same fullName through the dotted path
		// departmentHead.fullName.
		departmentHead = new OptionsFieldSpec(name, entityClass, "departmentHead",
				doctorsViewSpec, "fullName");
		departmentHead.setRequired(true);
		departmentHeadName = new StringFieldSpec(name, entityClass, "departmentHead.fullName");
		((StringFieldSpec) departmentHeadName).setWidth(30);

		// Ten detail lists are passed to the factory in this array order: staff lists first, then
		// assigned doctors, exam categories, templates, body parts and typing shortcuts.
		DetailInfoViewSpec[] detailViewSpecs = new DetailInfoViewSpec[] {
				doctorsSpec, dptOperatorsSpec, dptSecretariesSpec,
				dptPhysisists, dptNurses, assignedDoctors, examCategoriesSpec, diagnosisTemplates,
				bodyParts, typingShortcuts};

		// The five form fields pair with the positions by index. Code is on row 1, name on row 2
		// and head on row 3. Row 4 holds reportName in column 1 and calendarColor in column 2,
		// which is why the grid is 4 rows by 2 columns.
		viewSpec = CollectionViewSpec.createCollectionViewSpec(
				ctx,
				name,
				"/com/elvovia/medical/apps/pacs/resources/icons/departments.png",
				EntitiesSetup.getCollectionRef(ctx, name), entityClass,
				new OrderByField[] { new OrderByField("name") },
				new EntityFieldSpec[] { code, departmentName, departmentHeadName },
				"pts.personnel.Department", 4, 2,
				new EntityFieldSpec[] { code, departmentName, departmentHead, reportName, calendarColor },
				new int[][] { { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 4, 2 } },
				detailViewSpecs, true);

		// The department list gets a DepartmentFilter, like the normal doctors list and the four
		// staff lists.
		viewSpec.setFilter(new DepartmentFilter());

		repository.defineViewSpec(viewSpec);
	}

	/**
	 * Clinic Doctors
	 * @throws NoahException 
	 */
	protected void defineClinicDoctorsDetailsViewSpec() throws NoahException {
		// Shows the link rows between a clinic and its doctors. The browse columns read the linked
		// doctor's names, title and expertise through dotted paths, and the one-field form only
		// picks the doctor.
		String name = "pts.personnel.ClinicDoctorRel";
		String entityName = "pts.personnel.ClinicDoctorRel";
		Class entityClass = PtsClinicDoctorRel.class;

		// Reads the normal doctors spec, which must be registered before this method runs.
		CollectionViewSpec doctors = (CollectionViewSpec) repository
				.getViewSpec("pts.personnel.Doctors");

		EntityFieldSpec firstName;
		firstName = new StringFieldSpec(entityName, entityClass, "doctor.firstName");
		((StringFieldSpec) firstName).setWidth(15);

		EntityFieldSpec lastName;
		lastName = new StringFieldSpec(entityName, entityClass, "doctor.lastName");
		((StringFieldSpec) lastName).setWidth(25);

		EntityFieldSpec title;
		title = new StringFieldSpec(
				"pts.personnel.ClinicDoctors.detail", entityClass,
				"doctor.title.name");
		((StringFieldSpec) title).setWidth(25);

		EntityFieldSpec expertise;
		expertise = new StringFieldSpec(entityName, entityClass,
				"doctor.expertise.name");
		((StringFieldSpec) expertise).setWidth(25);

		EntityFieldSpec doctor;
		doctor = new OptionsFieldSpec(entityName, entityClass, "doctor",
				doctors, "fullName");
		doctor.setRequired(true);

		DetailCollectionViewSpec viewSpec;
		// The detail view is built on the property names "doctors" and "clinic". Rows sort by the
		// linked doctor's last name.
		viewSpec = DetailCollectionViewSpec
				.createDetailCollectionViewSpec(
						ctx,
						"pts.personnel.ClinicDoctors.detail",
						null,
						EntitiesSetup.getCollectionRef(ctx, name),
						"doctors",
						"clinic",
						entityClass,
						new OrderByField("doctor.lastName"),
						new EntityFieldSpec[] { lastName, firstName, title, expertise },
						"pts.personnel.ClinicDoctorRel", 1, 1,
						new EntityFieldSpec[] { doctor }, new int[][] { { 1, 1 } }, null);
		repository.defineViewSpec(viewSpec);
	}

	/**
	 * Department Doctors
	 * @throws NoahException 
	 */
	protected void defineDptDoctorsDetailsViewSpec() throws NoahException {
		// Has the same shape as the clinic doctors detail view but is built on "doctors" and
		// "department". It is registered as "pts.personnel.DptDoctors.detail", the name
		// defineDepartmentsViewSpec looks up.
		String name = "pts.personnel.DptDoctorRel";
		String entityName = "pts.personnel.DptDoctorRel";
		Class entityClass = PtsDptDoctorRel.class;

		CollectionViewSpec doctors;
		doctors = (CollectionViewSpec) repository.getViewSpec("pts.personnel.Doctors");

		EntityFieldSpec firstName;
		firstName = new StringFieldSpec(entityName, entityClass, "doctor.firstName");
		((StringFieldSpec) firstName).setWidth(15);

		EntityFieldSpec lastName;
		lastName = new StringFieldSpec(entityName, entityClass, "doctor.lastName");
		((StringFieldSpec) lastName).setWidth(25);

		EntityFieldSpec title;
		title = new StringFieldSpec(
				"pts.personnel.DptDoctors.detail", entityClass, "doctor.title.name");
		((StringFieldSpec) title).setWidth(25);

		EntityFieldSpec expertise;
		expertise = new StringFieldSpec(entityName, entityClass,
				"doctor.expertise.name");
		((StringFieldSpec) expertise).setWidth(25);

		EntityFieldSpec doctor;
		doctor = new OptionsFieldSpec(entityName, entityClass, "doctor",
				doctors, "fullName");
		doctor.setRequired(true);

		DetailCollectionViewSpec collectionViewSpec;
		collectionViewSpec = DetailCollectionViewSpec.createDetailCollectionViewSpec(
				ctx,
				"pts.personnel.DptDoctors.detail",
				null,
				EntitiesSetup.getCollectionRef(ctx, name),
				"doctors",
				"department",
				entityClass,
				new OrderByField("doctor.lastName"),
				new EntityFieldSpec[] { lastName, firstName, title, expertise },
				"pts.personnel.DptDoctorRel", 1, 1,
				new EntityFieldSpec[] { doctor }, new int[][] { { 1, 1 } }, null);
		repository.defineViewSpec(collectionViewSpec);
	}

	/**
	 * Department Assigned Doctor
	 * @throws NoahException 
	 */
	protected void defineDptAssignedDoctorsDetailsViewSpec() throws NoahException {
		// Each row pairs a week day with a doctor for a department. The two-row form puts the week
		// day picker on row 1 and the doctor picker on row 2.
		String name = "pts.personnel.AssignedDoctors";
		String entityName = "pts.personnel.AssignedDoctors";
		Class entityClass = PtsAssignedDoctor.class;

		CollectionViewSpec doctorsViewSpec;
		doctorsViewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.personnel.Doctors");

		CollectionViewSpec weekDaysViewSpec;
		// Supplies the week day choices. It is registered outside this class.
		weekDaysViewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.parameters.WeekDays");

		EntityFieldSpec firstName;
		firstName = new StringFieldSpec(entityName, entityClass, "doctor.firstName");
		((StringFieldSpec) firstName).setWidth(15);

		EntityFieldSpec lastName;
		lastName = new StringFieldSpec(entityName, entityClass, "doctor.lastName");
		((StringFieldSpec) lastName).setWidth(25);

		EntityFieldSpec title;
		title = new StringFieldSpec(
				"pts.personnel.AssignedDoctors.detail", entityClass, "doctor.title.name");
		((StringFieldSpec) title).setWidth(25);

		EntityFieldSpec expertise;
		expertise = new StringFieldSpec(entityName, entityClass,
				"doctor.expertise.name");
		((StringFieldSpec) expertise).setWidth(25);

		EntityFieldSpec doctor;
		doctor = new OptionsFieldSpec(entityName, entityClass, "doctor",
				doctorsViewSpec, "fullName");
		doctor.setRequired(true);

		EntityFieldSpec weekDay;
		weekDay = new OptionsFieldSpec(entityName, entityClass, "weekDay",
				weekDaysViewSpec, "name", "name", 5, false);
		weekDay.setRequired(true);

		EntityFieldSpec weekDayDescription;
		weekDayDescription = new StringFieldSpec(entityName, entityClass, "weekDayDescription");
		((StringFieldSpec) weekDayDescription).setWidth(10);

		DetailCollectionViewSpec collectionViewSpec;
		// Rows sort by weekDay.code, so they follow the week days' code order rather than
		// alphabetical order. The browse column shows weekDayDescription instead of the code.
		collectionViewSpec = DetailCollectionViewSpec.createDetailCollectionViewSpec(
				ctx,
				"pts.personnel.AssignedDoctors.detail",
				null,
				EntitiesSetup.getCollectionRef(ctx, name),
				"assignedDoctors",
				"department",
				entityClass,
				new OrderByField("weekDay.code"),
				new EntityFieldSpec[] { weekDayDescription, lastName, firstName, title, expertise },
				"pts.personnel.AssignedDoctors", 2, 1,
				new EntityFieldSpec[] { weekDay, doctor }, new int[][] { { 1, 1 }, { 2, 1 } }, null);
		repository.defineViewSpec(collectionViewSpec);
	}

	/**
	 * Department Operator
	 * @throws NoahException 
	 */
	protected void defineDptOperatorsDetailsViewSpec() throws NoahException {
		// Link rows between a department and its operators. The picker reads
		// "pts.personnel.Operators", so defineOperatorsViewSpec has to run first.
		String name = "pts.personnel.DptOperatorRel";
		String entityName = "pts.personnel.DptOperatorRel";
		Class entityClass = PtsDptOperatorRel.class;

		CollectionViewSpec operatorsViewSpec;
		operatorsViewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.personnel.Operators");

		EntityFieldSpec firstName;
		firstName = new StringFieldSpec(entityName, entityClass, "operator.firstName");
		((StringFieldSpec) firstName).setWidth(15);

		EntityFieldSpec lastName;
		lastName = new StringFieldSpec(entityName, entityClass, "operator.lastName");
		((StringFieldSpec) lastName).setWidth(25);

		EntityFieldSpec operator;
		operator = new OptionsFieldSpec(entityName, entityClass, "operator",
				operatorsViewSpec, "fullName");
		operator.setRequired(true);

		DetailCollectionViewSpec collectionViewSpec;
		collectionViewSpec = DetailCollectionViewSpec.createDetailCollectionViewSpec(
				ctx,
				"pts.personnel.DptOperators.detail",
				null,
				EntitiesSetup.getCollectionRef(ctx, name),
				"operators",
				"department",
				entityClass,
				new OrderByField("operator.lastName"),
				new EntityFieldSpec[] { lastName, firstName }, "pts.personnel.DptOperatorRel", 1, 1,
				new EntityFieldSpec[] { operator }, new int[][] { { 1, 1 } }, null);
		repository.defineViewSpec(collectionViewSpec);
	}

	/**
	 * Department Secretary
	 * @throws NoahException 
	 */
	protected void defineDptSecretariesDetailsViewSpec() throws NoahException {
		// Link rows between a department and its secretaries, built like the operator view. The
		// picker depends on the spec from defineSecretariesViewSpec.
		String name = "pts.personnel.DptSecretaryRel";
		String entityName = "pts.personnel.DptSecretaryRel";
		Class entityClass = PtsDptSecretaryRel.class;

		CollectionViewSpec secretariesViewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.personnel.Secretaries");

		EntityFieldSpec firstName;
		firstName = new StringFieldSpec(entityName, entityClass, "secretary.firstName");
		((StringFieldSpec) firstName).setWidth(15);

		EntityFieldSpec lastName;
		lastName = new StringFieldSpec(entityName, entityClass, "secretary.lastName");
		((StringFieldSpec) lastName).setWidth(25);

		EntityFieldSpec secretary;
		secretary = new OptionsFieldSpec(entityName, entityClass, "secretary",
				secretariesViewSpec, "fullName");
		secretary.setRequired(true);

		DetailCollectionViewSpec collectionViewSpec;
		collectionViewSpec = DetailCollectionViewSpec.createDetailCollectionViewSpec(
				ctx,
				"pts.personnel.DptSecretaries.detail",
				null,
				EntitiesSetup.getCollectionRef(ctx, name),
				"secretaries",
				"department",
				entityClass,
				new OrderByField("secretary.lastName"),
				new EntityFieldSpec[] { lastName, firstName },
				"pts.personnel.DptSecretaryRel", 1, 1, new EntityFieldSpec[] { secretary },
				new int[][] { { 1, 1 } }, null);
		repository.defineViewSpec(collectionViewSpec);
	}

	/**
	 * Department Physisist
	 * @throws NoahException 
	 */
	protected void defineDptPhysisistsDetailsViewSpec() throws NoahException {
		// Link rows between a department and its MedicalPhysisists. The property path is
		// medicalPhysisist while the detail key is "physisists", and both must match the entity as
		// written.
		String name = "pts.personnel.DptPhysisistRel";
		String entityName = "pts.personnel.DptPhysisistRel";
		Class entityClass = PtsDptPhysisistRel.class;

		CollectionViewSpec physisistsViewSpec;
		physisistsViewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.personnel.MedicalPhysisists");

		EntityFieldSpec firstName;
		firstName = new StringFieldSpec(entityName, entityClass,
				"medicalPhysisist.firstName");
		((StringFieldSpec) firstName).setWidth(15);

		EntityFieldSpec lastName;
		lastName = new StringFieldSpec(entityName, entityClass,
				"medicalPhysisist.lastName");
		((StringFieldSpec) lastName).setWidth(25);

		EntityFieldSpec physisist;
		physisist = new OptionsFieldSpec(entityName, entityClass,
				"medicalPhysisist", physisistsViewSpec, "fullName");
		physisist.setRequired(true);

		DetailCollectionViewSpec collectionViewSpec;
		collectionViewSpec = DetailCollectionViewSpec.createDetailCollectionViewSpec(
				ctx,
				"pts.personnel.DptPhysisists.detail",
				null,
				EntitiesSetup.getCollectionRef(ctx, name),
				"physisists",
				"department",
				entityClass,
				new OrderByField("medicalPhysisist.lastName"),
				new EntityFieldSpec[] { lastName, firstName },
				"pts.personnel.DptPhysisistRel", 1, 1, new EntityFieldSpec[] { physisist },
				new int[][] { { 1, 1 } }, null);
		repository.defineViewSpec(collectionViewSpec);
	}

	/**
	 * Department Nurses
	 * @throws NoahException 
	 */
	protected void defineDptNursesDetailsViewSpec() throws NoahException {
		// Link rows between a department and its nurses. The picker depends on the spec from
		// defineNursesViewSpec.
		String name = "pts.personnel.DptNurseRel";
		String entityName = "pts.personnel.DptNurseRel";
		Class entityClass = PtsDptNurseRel.class;

		CollectionViewSpec nursesViewSpec;
		nursesViewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.personnel.Nurses");

		EntityFieldSpec firstName;
		firstName = new StringFieldSpec(entityName, entityClass, "nurse.firstName");
		((StringFieldSpec) firstName).setWidth(15);

		EntityFieldSpec lastName;
		lastName = new StringFieldSpec(entityName, entityClass, "nurse.lastName");
		((StringFieldSpec) lastName).setWidth(25);

		EntityFieldSpec nurse;
		nurse = new OptionsFieldSpec(entityName, entityClass, "nurse",
				nursesViewSpec, "fullName");
		nurse.setRequired(true);

		DetailCollectionViewSpec collectionViewSpec;
		collectionViewSpec = DetailCollectionViewSpec.createDetailCollectionViewSpec(
				ctx,
				"pts.personnel.DptNurses.detail",
				null,
				EntitiesSetup.getCollectionRef(ctx, name),
				"nurses",
				"department",
				entityClass,
				new OrderByField("nurse.lastName"),
				new EntityFieldSpec[] { lastName, firstName },
				"pts.personnel.DptNurseRel", 1, 1, new EntityFieldSpec[] { nurse },
				new int[][] { { 1, 1 } }, null);
		repository.defineViewSpec(collectionViewSpec);
	}

	/**
	 * Diagnosis Templates
	 * @throws NoahException 
	 */
	protected void defineDiagnosisTemplateViewSpec() throws NoahException {
		// A department's diagnosis templates as a detail list built on "templates" and
		// "department". Each template shows and edits only its required title.
		String name = "pts.patients.DiagnosisTemplates";
		Class entityClass = PtsDiagnosisTemplate.class;

		EntityFieldSpec templateTitle;
		templateTitle = new StringFieldSpec(name, entityClass, "title");
		((StringFieldSpec) templateTitle).setWidth(30);
		templateTitle.setRequired(true);

		DetailCollectionViewSpec collectionViewSpec;
		collectionViewSpec = DetailCollectionViewSpec.createDetailCollectionViewSpec(
				ctx, name, null, EntitiesSetup.getCollectionRef(ctx, name),
				"templates", "department", entityClass, new OrderByField("title"),
				new EntityFieldSpec[] { templateTitle },
				"pts.patients.DiagnosisTemplate", 1, 1, new EntityFieldSpec[] { templateTitle },
				new int[][] { { 1, 1 } }, null);
		// Both entity settings are applied to the spec the factory created, fetched by class. They
		// therefore have to follow the factory call and come before registration.
		collectionViewSpec.getEntitySpec(entityClass).setAllowsMultipleInserts(false);
		collectionViewSpec.getEntitySpec(entityClass).setEditAfterInsert(true);
		// Adds the ShowDiagnosis button to whichever of the view and edit entity modes the factory
		// produced.
		addDiagnosisTemplateDetailButtons(collectionViewSpec, entityClass);
		repository.defineViewSpec(collectionViewSpec);
	}

	/**
	 * Insert Diagnosis Templates
	 * @throws NoahException 
	 */
	protected void defineInsertDiagnosisTemplateViewSpec() throws NoahException {
		// A top-level list of the same template entities. It is bound to the
		// "pts.patients.DiagnosisTemplates" collection reference but registered under its own
		// name.
		String name = "pts.patients.InsertDiagnosisTemplates";
		Class entityClass = PtsDiagnosisTemplate.class;

		EntityFieldSpec templateTitle = new StringFieldSpec(name,
				entityClass, "title");
		((StringFieldSpec) templateTitle).setWidth(30);
		templateTitle.setRequired(true);

		CollectionViewSpec collectionViewSpec;
		// Unlike the other factory calls in this class, the trailing flag here is false.
		collectionViewSpec = CollectionViewSpec
				.createCollectionViewSpec(
						ctx,
						name,
						"/com/elvovia/medical/apps/pacs/resources/icons/templates.jpg",
						EntitiesSetup.getCollectionRef(
								ctx,
								"pts.patients.DiagnosisTemplates"),
						entityClass,
						new OrderByField[] { new OrderByField("title") },
						new EntityFieldSpec[] { templateTitle },
						"pts.patients.InsertDiagnosisTemplates", 1, 1,
						new EntityFieldSpec[] { templateTitle },
						new int[][] { { 1, 1 } }, null, false);
		collectionViewSpec.getEntitySpec(entityClass).setAllowsMultipleInserts(
				false);
		collectionViewSpec.getEntitySpec(entityClass).setEditAfterInsert(true);
		// A DepartmentFilter is added to this top-level list. The detail variant above gets no
		// filter, since it is reached through a department.
		collectionViewSpec.setFilter(new DepartmentFilter());
		addDiagnosisTemplateDetailButtons(collectionViewSpec, entityClass);
		repository.defineViewSpec(collectionViewSpec);
	}

	/**
	 * Adds one shared ShowDiagnosis button spec to both the view mode and the edit mode. Each mode
	 * is null-checked, so a spec that lacks either mode is skipped without error.
	 */
	protected void addDiagnosisTemplateDetailButtons(CollectionViewSpec spec,
			Class entityClass) {
		ActionButtonSpec showDiagnosisSpec = new ActionButtonSpec(
				"ShowDiagnosis", ShowDiagnosisTemplateButton.class);

		EntityViewModeSpec editSpec = (EntityViewModeSpec) spec.getEntitySpec(
				entityClass).getModeSpec("entityview.ViewEntity");
		if (editSpec != null) {
			ActionBarSpec buttonBar = editSpec.getMainActionBar();
			buttonBar.addSeparator();
			buttonBar.addAction(showDiagnosisSpec);
		}

		editSpec = (EntityViewModeSpec) spec.getEntitySpec(entityClass)
				.getModeSpec("entityview.EditEntity");
		if (editSpec != null) {
			ActionBarSpec buttonBar = editSpec.getMainActionBar();
			buttonBar.addSeparator();
			buttonBar.addAction(showDiagnosisSpec);
		}
	}

	/**
	 * Doctors
	 * @throws NoahException 
	 */
	protected void defineDoctorsViewSpec(int doctorsKind) throws NoahException {
		// Builds one of three doctor lists, selected by doctorsKind. All three share the browse
		// columns, merge button and seven-row add and edit form, and differ in spec name, title
		// key, view class and filter.
		String name = "";
		String entityName = "";
		CollectionViewSpec taxOfficesViewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.parameters.TaxOffices");
		CollectionViewSpec viewSpec;
		Class entityClass = PtsDoctor.class;
		// filter stays null for the examination order variant, so that variant's setFilter call
		// below receives null.
		CollectionViewSpec.DynamicFilter filter = null;

		CollectionViewSpec collectionViewSpec = null;
		// Only the three kind constants are handled. Any other value leaves collectionViewSpec
		// null, and the bind call below then throws NullPointerException.
		switch (doctorsKind) {
		case DoctorNormal:
			name = "pts.personnel.Doctors";
			entityName = "pts.personnel.Doctor";
			filter = new DepartmentFilter();
			collectionViewSpec = new CollectionViewSpec(
					name,
					"/com/elvovia/medical/apps/pacs/resources/icons/doctors.png");
			break;
		case DoctorRequesting:
			name = "pts.personnel.RequestingDoctors";
			entityName = "pts.personnel.RequestingDoctor";
			filter = new RequestingDocFilter();
			collectionViewSpec = new CollectionViewSpec(
					name,
					"/com/elvovia/medical/apps/pacs/resources/icons/doctors.png");
			break;
		// This variant is a DetailCollectionViewSpec built on the property names
		// "availableDoctors" and "clinic". It keeps the "pts.personnel.Doctor" title key of the
		// normal list.
		case DoctorExaminationOrder:
			name = "pts.personnel.Doctors.detail.ExaminationOrders";
			entityName = "pts.personnel.Doctor";
			collectionViewSpec = new DetailCollectionViewSpec(
					name,
					"/com/elvovia/medical/apps/pacs/resources/icons/doctors.png",
					"availableDoctors", "clinic");
			break;
		}

		// bind collection reference
		collectionViewSpec.bindEntityCollection(ctx,
				EntitiesSetup.getCollectionRef(ctx, "pts.personnel.Doctors"));

		// define fields
		collectionViewSpec.setAllowInsertOnSelection(true);

		EntityFieldSpec firstName;
		firstName = new StringFieldSpec(name, entityClass, "firstName");
		((StringFieldSpec) firstName).setWidth(15);

		EntityFieldSpec lastName;
		lastName = new StringFieldSpec(name, entityClass, "lastName");
		((StringFieldSpec) lastName).setWidth(25);

		EntityFieldSpec title;
		title = new StringFieldSpec(name, entityClass, "title.name");
		((StringFieldSpec) title).setWidth(25);

		EntityFieldSpec expertise;
		expertise = new StringFieldSpec(name, entityClass, "expertise.name");
		((StringFieldSpec) expertise).setWidth(25);
		EntityFieldSpec[] fields = new EntityFieldSpec[] { lastName, firstName,
				title, expertise };

		// define collection view browse mode
		CollectionViewModeSpec modeSpec = new CollectionViewModeSpec(
				collectionViewSpec, "collectionview.Browse");
		// The browse mode sorts by last name. The select and confirm modes below are copies with
		// the same order and columns.
		modeSpec.setOrderByField(new OrderByField("lastName"));
		modeSpec.setFields(fields);
		collectionViewSpec.addModeSpec(modeSpec);

		// define collection view select mode
		modeSpec = modeSpec.copy("collectionview.Select");
		collectionViewSpec.addModeSpec(modeSpec);

		// define collection view confirm mode
		modeSpec = modeSpec.copy("collectionview.Confirm");
		collectionViewSpec.addModeSpec(modeSpec);
		
		// The merge button lands on the browse mode's action bar, so this call must follow the
		// addModeSpec for browse.
		addDoctorsMergeButton(collectionViewSpec, entityClass);

		// define entity view
		EntityViewSpec entityViewSpec;
		String entityIcon = null;
		// This entity form spec has no icon. It becomes the collection view's entity spec near the
		// end of the method.
		entityViewSpec = new EntityViewSpec(name, entityIcon, entityClass);

		// create add entity mode
		EntityViewModeSpec entityModeSpec;
		// The form has seven rows because the placements below use rows 1 through 7: last name;
		// first and father name; title; expertise with the diagnosing flag; mobile phone;
		// identification type with number; tax registry number with tax office. Adding a row means
		// raising this count.
		int areaRows = 7;
		int areaCols = 2;
		entityModeSpec = new EntityViewModeSpec(entityViewSpec,
				"entityview.AddEntity", areaRows, areaCols);
		// {0} is filled from firstName and {1} from lastName, in array order, so the form title
		// reads the first name, a space, then the last name.
		entityModeSpec.setTitle("{0} {1}", entityName, new String[] {
				"firstName", "lastName" });

		// The form fields are new objects, separate from the browse fields. They carry a wider
		// last name (35 instead of 25) and required flags that the browse columns do not have.
		EntityFieldSpec lastNameTxt;
		lastNameTxt = new StringFieldSpec(name, entityClass, "lastName");
		((StringFieldSpec) lastNameTxt).setWidth(35);
		lastNameTxt.setRequired(true);
		// Calls with a third argument of 2 hold either one wide field or an array of two fields.
		// Three-argument calls place one field at a single row and column.
		entityModeSpec.setFieldAt(1, 1, 2, lastNameTxt);

		EntityFieldSpec firstNameTxt;
		firstNameTxt = new StringFieldSpec(name, entityClass, "firstName");
		((StringFieldSpec) firstNameTxt).setWidth(15);
		firstNameTxt.setRequired(true);
		entityModeSpec.setFieldAt(2, 1, firstNameTxt);

		EntityFieldSpec fatherNameTxt;
		fatherNameTxt = new StringFieldSpec(name, entityClass, "fatherName");
		((StringFieldSpec) fatherNameTxt).setWidth(15);
		entityModeSpec.setFieldAt(2, 2, fatherNameTxt);

		// viewSpec is reused for three lookups in turn: titles, expertise, then identification
		// types. Each option field is built right after its lookup, so it captures the spec
		// current at that point.
		viewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.personnel.DoctorTitles");
		EntityFieldSpec doctorTitle;
		doctorTitle = new OptionsFieldSpec(name, entityClass, "title",
				viewSpec, "name", "name", 20, false);
		((OptionsFieldSpec) doctorTitle).setWidth(35);
		entityModeSpec.setFieldAt(3, 1, 2, doctorTitle);

		viewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.personnel.DoctorExpertise");
		EntityFieldSpec doctorExpertise;
		doctorExpertise = new OptionsFieldSpec(name, entityClass, "expertise",
				viewSpec, "name", "name", 20, false);
		((OptionsFieldSpec) doctorExpertise).setWidth(20);
		entityModeSpec.setFieldAt(4, 1, doctorExpertise);

		EntityFieldSpec diagnosing;
		// A BooleanFieldSpec on the property diagnosing, placed beside expertise in column 2 of
		// row 4.
		diagnosing = new BooleanFieldSpec(name, entityClass, "diagnosing");
		entityModeSpec.setFieldAt(4, 2, diagnosing);

		EntityFieldSpec mobilePhone;
		mobilePhone = new StringFieldSpec(name, entityClass, "mobileTelNo");
		((StringFieldSpec) mobilePhone).setWidth(10);
		entityModeSpec.setFieldAt(5, 1, mobilePhone);

		viewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.parameters.IdentitificationTypes");
		EntityFieldSpec idTypeName;
		idTypeName = new OptionsFieldSpec(name, entityClass,
				"identificationType", viewSpec, "name", "name", 10, false);
		((OptionsFieldSpec) idTypeName).setWidth(8);
		EntityFieldSpec identitifationNo;
		identitifationNo = new StringFieldSpec(name, entityClass,
				"identitifationNo");
		((StringFieldSpec) identitifationNo).setWidth(10);
		// Identification type and number share row 6 as a two-field array. The type picker is
		// narrowed to width 8.
		entityModeSpec.setFieldAt(6, 1, 2, new EntityFieldSpec[] { idTypeName,
				identitifationNo });

		EntityFieldSpec taxregNo;
		taxregNo = new StringFieldSpec(name, entityClass, "taxRegistryNo");
		((StringFieldSpec) taxregNo).setWidth(10);
		EntityFieldSpec taxOffice;
		// The tax office picker uses the short OptionsFieldSpec constructor, taking only the
		// source spec and the name label.
		taxOffice = new OptionsFieldSpec(name, entityClass, "taxOffice",
				taxOfficesViewSpec, "name");
		entityModeSpec.setFieldAt(7, 1, 2, new EntityFieldSpec[] { taxregNo,
				taxOffice });

		// Addresses and events are attached as detail lists of the doctor form. The other staff
		// forms attach only addresses.
		entityModeSpec.addDetail((DetailInfoViewSpec) repository
				.getViewSpec("pts.parameters.Addresses"));
		entityModeSpec.addDetail((DetailInfoViewSpec) repository
				.getViewSpec("pts.basic.Events"));

		entityViewSpec.addModeSpec(entityModeSpec);

		// create edit entity mode
		entityModeSpec = entityModeSpec.copy("entityview.EditEntity");
		// The edit mode is copied only after every field and detail has been placed, so the add
		// and edit forms share the full layout.
		entityViewSpec.addModeSpec(entityModeSpec);

		// The entity spec and the filter are set on the collection view only after all its modes
		// exist. For the examination order variant the filter is null.
		collectionViewSpec.setEntitySpec(entityViewSpec);
		// collection view Filter
		collectionViewSpec.setFilter(filter);

		repository.defineViewSpec(collectionViewSpec);

	}

	/**
	 * Operators
	 * @throws NoahException 
	 */
	protected void defineOperatorsViewSpec() throws NoahException {
		// Builds the operator list and form. It follows the doctor pattern without title,
		// expertise, the diagnosing flag, the merge button and events, and the resulting spec is
		// the picker source for the operator detail view.
		String name = "pts.personnel.Operators";
		String entityName = "pts.personnel.Operator";
		EntityViewSpec entityViewSpec;
		CollectionViewSpec taxOfficesViewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.parameters.TaxOffices");
		CollectionViewSpec viewSpec;
		Class entityClass = PtsOperator.class;

		// create collection view
		CollectionViewSpec collectionViewSpec = new CollectionViewSpec(
				name,
				"/com/elvovia/medical/apps/pacs/resources/icons/operators.png");

		// bind collection reference
		collectionViewSpec.bindEntityCollection(ctx,
				EntitiesSetup.getCollectionRef(ctx, name));

		// define fields
		collectionViewSpec.setAllowInsertOnSelection(true);

		EntityFieldSpec firstName;
		firstName = new StringFieldSpec(name, entityClass, "firstName");
		((StringFieldSpec) firstName).setWidth(15);

		EntityFieldSpec lastName;
		lastName = new StringFieldSpec(name, entityClass, "lastName");
		((StringFieldSpec) lastName).setWidth(25);

		EntityFieldSpec[] fields = new EntityFieldSpec[] { lastName, firstName };

		// define collection view browse mode
		CollectionViewModeSpec modeSpec = new CollectionViewModeSpec(
				collectionViewSpec, "collectionview.Browse");
		modeSpec.setOrderByField(new OrderByField("lastName"));
		modeSpec.setFields(fields);
		collectionViewSpec.addModeSpec(modeSpec);

		// define collection view select mode
		modeSpec = modeSpec.copy("collectionview.Select");
		collectionViewSpec.addModeSpec(modeSpec);

		// define collection view confirm mode
		modeSpec = modeSpec.copy("collectionview.Confirm");
		collectionViewSpec.addModeSpec(modeSpec);

		// define entity view
		String entityIcon = null;

		entityViewSpec = new EntityViewSpec(name, entityIcon, entityClass);

		// create add entity mode
		EntityViewModeSpec entityModeSpec;
		// Five rows cover the placements below: names on rows 1 and 2, mobile phone on row 3,
		// identification on row 4 and tax data on row 5. The second column holds father name
		// beside first name on row 2.
		int rowCount = 5;
		int columnCount = 2;
		entityModeSpec = new EntityViewModeSpec(entityViewSpec,
				"entityview.AddEntity", rowCount, columnCount);
		entityModeSpec.setTitle("{0} {1}", entityName, new String[] {
				"firstName", "lastName" });

		EntityFieldSpec lastNameTxt;
		lastNameTxt = new StringFieldSpec(name, entityClass, "lastName");
		((StringFieldSpec) lastNameTxt).setWidth(35);
		lastNameTxt.setRequired(true);
		entityModeSpec.setFieldAt(1, 1, 2, lastNameTxt);

		EntityFieldSpec firstNameTxt;
		firstNameTxt = new StringFieldSpec(name, entityClass, "firstName");
		((StringFieldSpec) firstNameTxt).setWidth(15);
		firstNameTxt.setRequired(true);
		entityModeSpec.setFieldAt(2, 1, firstNameTxt);

		EntityFieldSpec fatherNameTxt;
		fatherNameTxt = new StringFieldSpec(name, entityClass, "fatherName");
		((StringFieldSpec) fatherNameTxt).setWidth(15);
		entityModeSpec.setFieldAt(2, 2, fatherNameTxt);

		EntityFieldSpec mobilePhone;
		mobilePhone = new StringFieldSpec(name, entityClass, "mobileTelNo");
		((StringFieldSpec) mobilePhone).setWidth(10);
		entityModeSpec.setFieldAt(3, 1, mobilePhone);

		viewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.parameters.IdentitificationTypes");
		EntityFieldSpec idTypeName;
		idTypeName = new OptionsFieldSpec(name, entityClass,
				"identificationType", viewSpec, "name", "name", 10, false);
		((OptionsFieldSpec) idTypeName).setWidth(8);
		EntityFieldSpec identitifationNo;
		identitifationNo = new StringFieldSpec(name, entityClass,
				"identitifationNo");
		((StringFieldSpec) identitifationNo).setWidth(10);
		entityModeSpec.setFieldAt(4, 1, 2, new EntityFieldSpec[] { idTypeName,
				identitifationNo });

		EntityFieldSpec taxregNo;
		taxregNo = new StringFieldSpec(name, entityClass, "taxRegistryNo");
		((StringFieldSpec) taxregNo).setWidth(10);
		EntityFieldSpec taxOffice;
		taxOffice = new OptionsFieldSpec(name, entityClass, "taxOffice",
				taxOfficesViewSpec, "name");
		entityModeSpec.setFieldAt(5, 1, 2, new EntityFieldSpec[] { taxregNo,
				taxOffice });

		// Only the addresses detail is attached here. "pts.parameters.Addresses" must already be
		// registered.
		entityModeSpec.addDetail((DetailInfoViewSpec) repository
				.getViewSpec("pts.parameters.Addresses"));

		entityViewSpec.addModeSpec(entityModeSpec);

		// create edit entity mode
		entityModeSpec = entityModeSpec.copy("entityview.EditEntity");
		entityViewSpec.addModeSpec(entityModeSpec);

		collectionViewSpec.setEntitySpec(entityViewSpec);

		// collection view Filter
		collectionViewSpec.setFilter(new DepartmentFilter());

		repository.defineViewSpec(collectionViewSpec);

	}

	/**
	 * Secretaries
	 * @throws NoahException 
	 */
	protected void defineSecretariesViewSpec() throws NoahException {
		// Line for line the same as the operator view apart from the names, icon and entity class.
		// A layout change made in one of the four staff views is not carried over to the others.
		String name = "pts.personnel.Secretaries";
		String entityName = "pts.personnel.Secretary";
		EntityViewSpec entityViewSpec;
		CollectionViewSpec taxOfficesViewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.parameters.TaxOffices");
		CollectionViewSpec viewSpec;
		Class entityClass = PtsSecretary.class;

		// create collection view
		CollectionViewSpec collectionViewSpec = new CollectionViewSpec(
				name,
				"/com/elvovia/medical/apps/pacs/resources/icons/secretaries.png");

		// bind collection reference
		collectionViewSpec.bindEntityCollection(ctx,
				EntitiesSetup.getCollectionRef(ctx, name));

		// define fields
		collectionViewSpec.setAllowInsertOnSelection(true);

		EntityFieldSpec firstName;
		firstName = new StringFieldSpec(name, entityClass, "firstName");
		((StringFieldSpec) firstName).setWidth(15);

		EntityFieldSpec lastName;
		lastName = new StringFieldSpec(name, entityClass, "lastName");
		((StringFieldSpec) lastName).setWidth(25);

		EntityFieldSpec[] fields = new EntityFieldSpec[] { lastName, firstName };

		// define collection view browse mode
		CollectionViewModeSpec modeSpec = new CollectionViewModeSpec(
				collectionViewSpec, "collectionview.Browse");
		modeSpec.setOrderByField(new OrderByField("lastName"));
		modeSpec.setFields(fields);
		collectionViewSpec.addModeSpec(modeSpec);

		// define collection view select mode
		modeSpec = modeSpec.copy("collectionview.Select");
		collectionViewSpec.addModeSpec(modeSpec);

		// define collection view confirm mode
		modeSpec = modeSpec.copy("collectionview.Confirm");
		collectionViewSpec.addModeSpec(modeSpec);

		// define entity view
		String entityIcon = null;

		entityViewSpec = new EntityViewSpec(name, entityIcon, entityClass);

		// create add entity mode
		EntityViewModeSpec entityModeSpec;
		// The same five-row, two-column grid as the operator form. Rows 1 to 5 are all filled
		// below.
		int rowCount = 5;
		int columnCount = 2;
		entityModeSpec = new EntityViewModeSpec(entityViewSpec,
				"entityview.AddEntity", rowCount, columnCount);
		entityModeSpec.setTitle("{0} {1}", entityName, new String[] {
				"firstName", "lastName" });

		EntityFieldSpec lastNameTxt;
		lastNameTxt = new StringFieldSpec(name, entityClass, "lastName");
		((StringFieldSpec) lastNameTxt).setWidth(35);
		lastNameTxt.setRequired(true);
		entityModeSpec.setFieldAt(1, 1, 2, lastNameTxt);

		EntityFieldSpec firstNameTxt;
		firstNameTxt = new StringFieldSpec(name, entityClass, "firstName");
		((StringFieldSpec) firstNameTxt).setWidth(15);
		firstNameTxt.setRequired(true);
		entityModeSpec.setFieldAt(2, 1, firstNameTxt);

		EntityFieldSpec fatherNameTxt;
		fatherNameTxt = new StringFieldSpec(name, entityClass, "fatherName");
		((StringFieldSpec) fatherNameTxt).setWidth(15);
		entityModeSpec.setFieldAt(2, 2, fatherNameTxt);

		EntityFieldSpec mobilePhone;
		mobilePhone = new StringFieldSpec(name, entityClass, "mobileTelNo");
		((StringFieldSpec) mobilePhone).setWidth(10);
		entityModeSpec.setFieldAt(3, 1, mobilePhone);

		viewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.parameters.IdentitificationTypes");
		EntityFieldSpec idTypeName;
		idTypeName = new OptionsFieldSpec(name, entityClass,
				"identificationType", viewSpec, "name", "name", 10, false);
		((OptionsFieldSpec) idTypeName).setWidth(8);
		EntityFieldSpec identitifationNo;
		identitifationNo = new StringFieldSpec(name, entityClass,
				"identitifationNo");
		((StringFieldSpec) identitifationNo).setWidth(10);
		entityModeSpec.setFieldAt(4, 1, 2, new EntityFieldSpec[] { idTypeName,
				identitifationNo });

		EntityFieldSpec taxregNo;
		taxregNo = new StringFieldSpec(name, entityClass, "taxRegistryNo");
		((StringFieldSpec) taxregNo).setWidth(10);
		EntityFieldSpec taxOffice;
		taxOffice = new OptionsFieldSpec(name, entityClass, "taxOffice",
				taxOfficesViewSpec, "name");
		entityModeSpec.setFieldAt(5, 1, 2, new EntityFieldSpec[] { taxregNo,
				taxOffice });

		entityModeSpec.addDetail((DetailInfoViewSpec) repository
				.getViewSpec("pts.parameters.Addresses"));

		entityViewSpec.addModeSpec(entityModeSpec);

		// create edit entity mode
		entityModeSpec = entityModeSpec.copy("entityview.EditEntity");
		entityViewSpec.addModeSpec(entityModeSpec);

		collectionViewSpec.setEntitySpec(entityViewSpec);

		// collection view Filter
		collectionViewSpec.setFilter(new DepartmentFilter());

		repository.defineViewSpec(collectionViewSpec);

	}

	/**
	 * Medical Physisists
	 * @throws NoahException 
	 */
	protected void defineMedicalPhysisistsViewSpec() throws NoahException {
		// Builds the MedicalPhysisists list and form with the same layout as the operators. It is
		// registered under "pts.personnel.MedicalPhysisists", the name the department detail
		// picker looks up.
		String name = "pts.personnel.MedicalPhysisists";
		String entityName = "pts.personnel.MedicalPhysisist";
		EntityViewSpec entityViewSpec;
		CollectionViewSpec taxOfficesViewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.parameters.TaxOffices");
		CollectionViewSpec viewSpec;
		Class entityClass = PtsMedicalPhysisist.class;

		// create collection view
		CollectionViewSpec collectionViewSpec = new CollectionViewSpec(
				name,
				"/com/elvovia/medical/apps/pacs/resources/icons/physisists.png");

		// bind collection reference
		collectionViewSpec.bindEntityCollection(ctx,
				EntitiesSetup.getCollectionRef(ctx, name));

		// define fields
		collectionViewSpec.setAllowInsertOnSelection(true);

		EntityFieldSpec firstName;
		firstName = new StringFieldSpec(name, entityClass, "firstName");
		((StringFieldSpec) firstName).setWidth(15);

		EntityFieldSpec lastName;
		lastName = new StringFieldSpec(name, entityClass, "lastName");
		((StringFieldSpec) lastName).setWidth(25);

		EntityFieldSpec[] fields = new EntityFieldSpec[] { lastName, firstName };

		// define collection view browse mode
		CollectionViewModeSpec modeSpec = new CollectionViewModeSpec(
				collectionViewSpec, "collectionview.Browse");
		modeSpec.setOrderByField(new OrderByField("lastName"));
		modeSpec.setFields(fields);
		collectionViewSpec.addModeSpec(modeSpec);

		// define collection view select mode
		modeSpec = modeSpec.copy("collectionview.Select");
		collectionViewSpec.addModeSpec(modeSpec);

		// define collection view confirm mode
		modeSpec = modeSpec.copy("collectionview.Confirm");
		collectionViewSpec.addModeSpec(modeSpec);

		// define entity view
		String entityIcon = null;

		entityViewSpec = new EntityViewSpec(name, entityIcon, entityClass);

		// create add entity mode
		EntityViewModeSpec entityModeSpec;
		// The five rows match the placements at rows 1 to 5 below.
		int rowCount = 5;
		int columnCount = 2;
		entityModeSpec = new EntityViewModeSpec(entityViewSpec,
				"entityview.AddEntity", rowCount, columnCount);
		entityModeSpec.setTitle("{0} {1}", entityName, new String[] {
				"firstName", "lastName" });

		EntityFieldSpec lastNameTxt;
		lastNameTxt = new StringFieldSpec(name, entityClass, "lastName");
		((StringFieldSpec) lastNameTxt).setWidth(35);
		lastNameTxt.setRequired(true);
		entityModeSpec.setFieldAt(1, 1, 2, lastNameTxt);

		EntityFieldSpec firstNameTxt;
		firstNameTxt = new StringFieldSpec(name, entityClass, "firstName");
		((StringFieldSpec) firstNameTxt).setWidth(15);
		firstNameTxt.setRequired(true);
		entityModeSpec.setFieldAt(2, 1, firstNameTxt);

		EntityFieldSpec fatherNameTxt;
		fatherNameTxt = new StringFieldSpec(name, entityClass, "fatherName");
		((StringFieldSpec) fatherNameTxt).setWidth(15);
		entityModeSpec.setFieldAt(2, 2, fatherNameTxt);

		EntityFieldSpec mobilePhone;
		mobilePhone = new StringFieldSpec(name, entityClass, "mobileTelNo");
		((StringFieldSpec) mobilePhone).setWidth(10);
		entityModeSpec.setFieldAt(3, 1, mobilePhone);

		viewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.parameters.IdentitificationTypes");
		EntityFieldSpec idTypeName;
		idTypeName = new OptionsFieldSpec(name, entityClass,
				"identificationType", viewSpec, "name", "name", 10, false);
		((OptionsFieldSpec) idTypeName).setWidth(8);
		EntityFieldSpec identitifationNo;
		identitifationNo = new StringFieldSpec(name, entityClass,
				"identitifationNo");
		((StringFieldSpec) identitifationNo).setWidth(10);
		entityModeSpec.setFieldAt(4, 1, 2, new EntityFieldSpec[] { idTypeName,
				identitifationNo });

		EntityFieldSpec taxregNo;
		taxregNo = new StringFieldSpec(name, entityClass, "taxRegistryNo");
		((StringFieldSpec) taxregNo).setWidth(10);
		EntityFieldSpec taxOffice;
		taxOffice = new OptionsFieldSpec(name, entityClass, "taxOffice",
				taxOfficesViewSpec, "name");
		entityModeSpec.setFieldAt(5, 1, 2, new EntityFieldSpec[] { taxregNo,
				taxOffice });

		entityModeSpec.addDetail((DetailInfoViewSpec) repository
				.getViewSpec("pts.parameters.Addresses"));

		entityViewSpec.addModeSpec(entityModeSpec);

		// create edit entity mode
		entityModeSpec = entityModeSpec.copy("entityview.EditEntity");
		entityViewSpec.addModeSpec(entityModeSpec);

		collectionViewSpec.setEntitySpec(entityViewSpec);

		// collection view Filter
		collectionViewSpec.setFilter(new DepartmentFilter());

		repository.defineViewSpec(collectionViewSpec);

	}

	/**
	 * Nurses
	 * @throws NoahException 
	 */
	protected void defineNursesViewSpec() throws NoahException {
		// Builds the nurse list and form with the same five-row layout. It is registered under
		// "pts.personnel.Nurses" for the department nurse picker.
		String name = "pts.personnel.Nurses";
		String entityName = "pts.personnel.Nurse";
		EntityViewSpec entityViewSpec;
		CollectionViewSpec taxOfficesViewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.parameters.TaxOffices");
		CollectionViewSpec viewSpec;
		Class entityClass = PtsNurse.class;

		// create collection view
		CollectionViewSpec collectionViewSpec = new CollectionViewSpec(name,
				"/com/elvovia/medical/apps/pacs/resources/icons/nurse.png");

		// bind collection reference
		collectionViewSpec.bindEntityCollection(ctx,
				EntitiesSetup.getCollectionRef(ctx, name));

		// define fields
		collectionViewSpec.setAllowInsertOnSelection(true);

		EntityFieldSpec firstName;
		firstName = new StringFieldSpec(name, entityClass, "firstName");
		((StringFieldSpec) firstName).setWidth(15);

		EntityFieldSpec lastName;
		lastName = new StringFieldSpec(name, entityClass, "lastName");
		((StringFieldSpec) lastName).setWidth(25);

		EntityFieldSpec[] fields = new EntityFieldSpec[] { lastName, firstName };

		// define collection view browse mode
		CollectionViewModeSpec modeSpec = new CollectionViewModeSpec(
				collectionViewSpec, "collectionview.Browse");
		modeSpec.setOrderByField(new OrderByField("lastName"));
		modeSpec.setFields(fields);
		collectionViewSpec.addModeSpec(modeSpec);

		// define collection view select mode
		modeSpec = modeSpec.copy("collectionview.Select");
		collectionViewSpec.addModeSpec(modeSpec);

		// define collection view confirm mode
		modeSpec = modeSpec.copy("collectionview.Confirm");
		collectionViewSpec.addModeSpec(modeSpec);

		// define entity view
		String entityIcon = null;

		entityViewSpec = new EntityViewSpec(name, entityIcon, entityClass);

		// create add entity mode
		EntityViewModeSpec entityModeSpec;
		int rowCount = 5;
		int columnCount = 2;
		entityModeSpec = new EntityViewModeSpec(entityViewSpec,
				"entityview.AddEntity", rowCount, columnCount);
		entityModeSpec.setTitle("{0} {1}", entityName, new String[] {
				"firstName", "lastName" });

		EntityFieldSpec lastNameTxt;
		lastNameTxt = new StringFieldSpec(name, entityClass, "lastName");
		((StringFieldSpec) lastNameTxt).setWidth(35);
		lastNameTxt.setRequired(true);
		entityModeSpec.setFieldAt(1, 1, 2, lastNameTxt);

		EntityFieldSpec firstNameTxt;
		firstNameTxt = new StringFieldSpec(name, entityClass, "firstName");
		((StringFieldSpec) firstNameTxt).setWidth(15);
		firstNameTxt.setRequired(true);
		entityModeSpec.setFieldAt(2, 1, firstNameTxt);

		EntityFieldSpec fatherNameTxt;
		fatherNameTxt = new StringFieldSpec(name, entityClass, "fatherName");
		((StringFieldSpec) fatherNameTxt).setWidth(15);
		entityModeSpec.setFieldAt(2, 2, fatherNameTxt);

		EntityFieldSpec mobilePhone;
		mobilePhone = new StringFieldSpec(name, entityClass, "mobileTelNo");
		((StringFieldSpec) mobilePhone).setWidth(10);
		entityModeSpec.setFieldAt(3, 1, mobilePhone);

		viewSpec = (CollectionViewSpec) repository
				.getViewSpec("pts.parameters.IdentitificationTypes");
		EntityFieldSpec idTypeName;
		idTypeName = new OptionsFieldSpec(name, entityClass,
				"identificationType", viewSpec, "name", "name", 10, false);
		((OptionsFieldSpec) idTypeName).setWidth(8);
		EntityFieldSpec identitifationNo;
		identitifationNo = new StringFieldSpec(name, entityClass,
				"identitifationNo");
		((StringFieldSpec) identitifationNo).setWidth(10);
		entityModeSpec.setFieldAt(4, 1, 2, new EntityFieldSpec[] { idTypeName,
				identitifationNo });

		EntityFieldSpec taxregNo;
		taxregNo = new StringFieldSpec(name, entityClass, "taxRegistryNo");
		((StringFieldSpec) taxregNo).setWidth(10);
		EntityFieldSpec taxOffice;
		taxOffice = new OptionsFieldSpec(name, entityClass, "taxOffice",
				taxOfficesViewSpec, "name");
		entityModeSpec.setFieldAt(5, 1, 2, new EntityFieldSpec[] { taxregNo,
				taxOffice });

		entityModeSpec.addDetail((DetailInfoViewSpec) repository
				.getViewSpec("pts.parameters.Addresses"));

		entityViewSpec.addModeSpec(entityModeSpec);

		// create edit entity mode
		entityModeSpec = entityModeSpec.copy("entityview.EditEntity");
		entityViewSpec.addModeSpec(entityModeSpec);

		collectionViewSpec.setEntitySpec(entityViewSpec);

		// collection view Filter
		collectionViewSpec.setFilter(new DepartmentFilter());

		// Registration comes after the entity spec and the filter are set, so the stored spec is
		// complete.
		repository.defineViewSpec(collectionViewSpec);

	}

	/**
	 * The dynamic filter of the requesting doctors list. Each call builds fresh constraints from
	 * the collection it is given and requires isDiagnosing to equal Boolean.FALSE, whatever the
	 * master entity is.
	 */
	static final class RequestingDocFilter implements CollectionViewSpec.DynamicFilter {
		/**
		 * A fixed serialization version id for instances of this filter.
		 */
		private static final long serialVersionUID = 849586873723209277L;

		@Override
		public EntityFindConstraints getFilter(NoahContext context,
				EntityCollection entityCollection, Entity masterEntity)
				throws NoahException {
			// The constraints come from the collection passed in, so the expression is built for
			// that collection's find.
			EntityFindConstraints filter = entityCollection.createConstraints(context);

			filter.setExpression(filter.eq(context, "isDiagnosing", Boolean.FALSE));

			return filter;
		}

	}
}
