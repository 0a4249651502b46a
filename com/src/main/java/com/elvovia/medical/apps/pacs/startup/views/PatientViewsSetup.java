/*
 * Builds the client view specs for the patient and examination screens and stores each one in the
 * shared ClientSpecRepository under a string name. Each define method creates field specs and
 * arranges them into browse columns and grid-placed form cells. It then attaches modes and detail
 * tabs and calls defineViewSpec. Later methods fetch earlier specs back by name, as options
 * sources for choosers or as detail tabs. The repository's install flags and the current user's
 * ReferringDoctor role decide which action buttons each bar carries, and addExamDetailButtons
 * holds most of that logic for the exam lists. The voice recording list also reads workstation.ini
 * to decide whether its import and export buttons appear.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.client.AdvanceWorkflowButton;
import com.elvovia.medical.apps.pacs.client.BurnExamCDButton;
import com.elvovia.medical.apps.pacs.client.ExportDicomButton;
import com.elvovia.medical.apps.pacs.client.OrderedExamsButton;
import com.elvovia.medical.apps.pacs.client.PerformRecordingExport;
import com.elvovia.medical.apps.pacs.client.RefreshRecordingImport;
import com.elvovia.medical.apps.pacs.client.ShowExamOrderButton;
import com.elvovia.medical.apps.pacs.client.ShowExaminationButton;
import com.elvovia.medical.apps.pacs.client.ShowPatientButton;
import com.elvovia.medical.apps.pacs.client.WorkflowButtonSpec;
import com.elvovia.medical.apps.pacs.client.diagnosis.PrintDiagnosisButton;
import com.elvovia.medical.apps.pacs.client.diagnosis.ShowDiagnosisButton;
import com.elvovia.medical.apps.pacs.client.forms.FillUserFormButton;
import com.elvovia.medical.apps.pacs.client.images.ImportDicomExamsButton;
import com.elvovia.medical.apps.pacs.client.images.ShowImages2Button;
import com.elvovia.medical.apps.pacs.client.images.ShowImagesButton;
import com.elvovia.medical.apps.pacs.client.merge.MergeInsuranceInstitutesButton;
import com.elvovia.medical.apps.pacs.client.merge.MergePatientsButton;
import com.elvovia.medical.apps.pacs.client.reports.Html2JasperConverter;
import com.elvovia.medical.apps.pacs.client.reports.PatientReportsButton;
import com.elvovia.medical.apps.pacs.client.schedule.AutoScheduleExamButton;
import com.elvovia.medical.apps.pacs.client.schedule.spec.ScheduleViewSpec;
import com.elvovia.medical.apps.pacs.client.transfer.ExamTransferButton;
import com.elvovia.medical.apps.pacs.entities.basic.PtsUserForm;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.DepartmentFilter;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.ExamStatesFilter;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PendingExamsFilter;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisVoiceRec;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDisease;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCheckListRel;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSeries;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamOrderPriority;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamOrderStatus;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamPriority;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamState;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsHealthRecord;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsHealthRecordType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsInsuranceInstitute;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsOrgan;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatientMobility;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.view.load.DownloadImagesButton;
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
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.SoundFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.TimeFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.IniEditor;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.OrderByField;

import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Builds and registers in the ClientSpecRepository the client view specs for patients,
 * examinations, their detail lists, print layouts, lookup tables, voice recordings and the exam
 * schedule. Views are registered by name, and several methods read back specs registered earlier,
 * so setupViews fixes the order.
 */
public class PatientViewsSetup {

    /**
     * Context handed to every getCollectionRef, bindEntityCollection and createConstraints call in
     * this class. addExamDetailButtons also reads its user for the role check. Only the
     * constructor sets it, and nothing here changes it afterwards.
     */
    NoahContext ctx;
    /**
     * Target of every defineViewSpec and source of every getViewSpec here. It is also where the
     * install flags isViewer, isWorkstation and isClinicalViewer come from, so this one instance
     * decides both which specs exist and which buttons they carry.
     */
    ClientSpecRepository repository;
    /**
     * info_type values for defineExaminationsViewSpec. That method's switch matches the literals 0
     * and 1, so these values must not change.
     */
    private final int EXAMINATION_NORMAL = 0;
    private final int EXAMINATION_PENDING = 1;
    /**
     * These values are case labels in defineExaminationsDetailViewSpec. They compile only because
     * they are final and initialised with constants. They are a separate numbering from
     * EXAMINATION_NORMAL/PENDING, even though two of the values coincide.
     */
    private final int EXAMINATION_DETAIL_NORMAL = 0;
    private final int EXAMINATION_DETAIL_DOCTOR = 1;
    /**
     * EXAMORDER is the only detail variant that setupViews builds after both top-level exam lists.
     * It is also the one whose browse columns come from the final else branch in
     * defineExaminationsDetailViewSpec.
     */
    private final int EXAMINATION_DETAIL_EXAMORDER = 2;

    /**
     * The repository is the shared instance from ClientSpecRepository.getInstance(). Every view
     * defined here goes into it, and every cross-reference is looked up from it.
     */
    public PatientViewsSetup(NoahContext ctx) {
        // Only stores references. Nothing is defined until setupViews runs, so creating the object
        // leaves the repository unchanged.
        this.ctx = ctx;
        this.repository = ClientSpecRepository.getInstance();
    }

    /**
     * Order matters here. Later methods fetch earlier specs from the repository by name. Patients
     * needs InsuranceInstitutes, Examinations_Detail and HealthRecords_Detail. The exam views need
     * Organs, Diseases, ExamStates, ExamPriorities, ExamSeries, ExamCheckList_detail and
     * UserForms_detail. The doctor detail and the exam views also look up Patients. Voice
     * recordings copy the Examinations spec. Moving a call earlier than its dependencies leaves it
     * reading a spec that has not been defined yet.
     */
    public void setupViews() throws NoahException {
        // Organs and Diseases look nothing up, so they can open the sequence. The exam forms later
        // read both as options sources for the organ and disease choosers.
        defineOrgansViewSpec();
        defineDiseaseViewSpec();
        // HealthRecordTypes has to be registered before defineHealthRecordsDetailViewSpec, whose
        // type chooser fetches it by name.
        defineHealthRecordTypesViewSpec();
        // ExamStates is read as the state chooser's source by every exam detail variant and by
        // both top-level exam lists, so it has to come before all of them.
        defineExamStatesViewSpec();
        // InsuranceInstitutes is read by definePatientsViewSpec for the insurance chooser, by the
        // DOCTOR detail variant for its read-only insurance row, and by both top-level exam lists.
        defineInsuranceInstitutesViewSpec();
        // ExamPriorities feeds the priority chooser on every exam form, so it has to come before
        // the first defineExaminationsDetailViewSpec call.
        defineExamPrioritiesViewSpec();
        // Nothing else in this class reads the exam order priorities, exam order statuses or
        // patient mobilities lists. As far as this class's lookups go, their position in the
        // sequence is free.
        defineExamOrderPrioritiesViewSpec();
        defineExamOrderStatusesViewSpec();
        definePatientMobilitiesViewSpec();
        // The series, check list and user form specs are fetched as detail tabs by the exam views,
        // so all three are registered before the first exam detail call.
        defineExamSeriesDetailsViewSpec();
        defineExamCheckListDetailsViewSpec();
        defineUserFormsDetailsViewSpec();
        // Health records and the NORMAL exam detail are both attached as detail tabs to the
        // patient add form, so both have to exist before definePatientsViewSpec runs.
        defineHealthRecordsDetailViewSpec();
        defineExaminationsDetailViewSpec(EXAMINATION_DETAIL_NORMAL);
        definePatientsViewSpec();
        // The three print specs fetch nothing from the repository. Their only ordering need is to
        // exist before something asks for them by name.
        definePatientsHistoryPrintViewSpec();
        definePatientsHistoryDetailPrintViewSpec();
        definePatientsDiagHistoryDetailPrintViewSpec();
        // The DOCTOR variant looks up Patients and InsuranceInstitutes for its read-only patient
        // rows, so it has to follow definePatientsViewSpec.
        defineExaminationsDetailViewSpec(EXAMINATION_DETAIL_DOCTOR);
        // This call and the next both read Patients for the patient chooser. This one registers
        // pts.patients.Examinations, which defineVoiceRecsViewSpec later copies.
        defineExaminationsViewSpec(EXAMINATION_NORMAL);
        defineExaminationsViewSpec(EXAMINATION_PENDING);
        // The EXAMORDER variant looks up neither Patients nor InsuranceInstitutes. Every spec it
        // does read is registered earlier in this sequence.
        defineExaminationsDetailViewSpec(EXAMINATION_DETAIL_EXAMORDER);
        defineVoiceRecsViewSpec();
        defineExaminationsPrintViewSpec();
        // The schedule spec reads nothing from the repository, so placing it last is not forced by
        // any dependency.
        defineScheduleViewSpec();
    }

    /**
     * Defines the voice recording list. It browses recordings not yet tied to an examination. The
     * form lets the user pick an undiagnosed exam and play the recording back. Import and export
     * actions are offered only when workstation.ini names the directories.
     */
    protected void defineVoiceRecsViewSpec() throws NoahException {
        // Class key used both to build the field specs and to reach the EditEntity and ViewEntity
        // modes through getEntitySpec further down.
        Class entityClass = PtsDiagnosisVoiceRec.class;
        // This collection is used only to create the two constraint objects below. The view itself
        // is bound through the getCollectionRef argument passed to createCollectionViewSpec.
        EntityCollection ec = EntitiesSetup.getPtsBase(ctx)
                .getEntityCollection(ctx, "pts.patients.DiagnosisVoiceRecs");
        // Needs defineExaminationsViewSpec(EXAMINATION_NORMAL) to have registered this name first,
        // which is why this method is called after it in setupViews.
        CollectionViewSpec examinationsView = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.Examinations");
        // The Examinations spec is copied under its own name before filtering. The options list
        // below can then show only exams whose diagnosisText is null without touching the spec
        // registered for the Examinations view.
        examinationsView = examinationsView.copy("pts.patients.Examinations", true);
        EntityFindConstraints ec_examinations = ec.createConstraints(ctx);
        ec_examinations.setExpression(ec_examinations.eq(ctx, "diagnosisText", null));
        examinationsView.setFilter(ec_examinations);
        // filename is a 12-wide string column. The same spec object serves as a browse column and
        // as the form cell {1, 1}, so a setting changed on it affects both places.
        EntityFieldSpec filename = new StringFieldSpec("pts.patients.DiagnosisVoiceRecs", entityClass,
                "filename");
        ((StringFieldSpec) filename).setWidth(12);
        // date is a plain string field, not a DateFieldSpec, and is made read-only. The user sees
        // it in the browse list and at {1, 2} in the form but cannot change it.
        EntityFieldSpec date = new StringFieldSpec("pts.patients.DiagnosisVoiceRecs", entityClass,
                "date");
        ((StringFieldSpec) date).setWidth(30);
        ((StringFieldSpec) date).setEditable(false);
        // The examination chooser lists the filtered copy and shows each exam's longDescription.
        EntityFieldSpec examination = new OptionsFieldSpec("pts.patients.DiagnosisVoiceRecs",
                entityClass, "examination", examinationsView, "longDescription");
        ((OptionsFieldSpec) examination).setWidth(70);
        // The browse list shows only filename and date. examination appears only in the form, at
        // {2, 1, 2} of the two-row, two-column layout.
        EntityFieldSpec fs[] = {filename, date};
        // Rows are ordered by uid. The form is 2 rows by 2 columns, and the null in the detail-tab
        // position means no tabs are attached, unlike the top-level exam lists that pass an array
        // there.
        CollectionViewSpec cvs = CollectionViewSpec.createCollectionViewSpec(ctx,
                "pts.patients.DiagnosisVoiceRecs",
                "/com/elvovia/medical/apps/pacs/resources/icons/voicerecs.png",
                EntitiesSetup.getCollectionRef(ctx, "pts.patients.DiagnosisVoiceRecs"),
                entityClass, new OrderByField[]{new OrderByField("uid")}, fs,
                "pts.patients.DiagnosisVoiceRecs", 2, 2,
                new EntityFieldSpec[]{filename, date, examination},
                new int[][]{{1, 1}, {1, 2}, {2, 1, 2}}, null, true);
        // Recordings enter this list only through the import action, so inserting from a selection
        // dialog is turned off.
        cvs.setAllowInsertOnSelection(false);
        // Only recordings with no examination assigned appear in this list. Once a recording is
        // linked to an exam, it drops out of the view.
        EntityFindConstraints ec_exams = ec.createConstraints(ctx);
        ec_exams.setExpression(ec_exams.eq(ctx, "examination", null));
        cvs.setFilter(ec_exams);
        // Both stay null unless the ini file loads and has the section. The two checks below read
        // them only after the try block has finished.
        String recordingDir = null;
        String exportDir = null;
        // Any failure to load or read workstation.ini leaves both directories null, and neither
        // import nor export is offered. A section that is present enables each button separately,
        // depending on whether its own value is non-null.
        try {
            IniEditor iniEditor = new IniEditor();
            iniEditor.load("workstation.ini");
            // Only this one section is consulted. InputDirectory controls the import button and
            // OutputDirectory controls the export button, one key each.
            if (iniEditor.hasSection("SiemensDictation")) {
                recordingDir = iniEditor.get("SiemensDictation", "InputDirectory");
                exportDir = iniEditor.get("SiemensDictation", "OutputDirectory");
            }
        } catch (Exception e) {
            // no usable workstation.ini: dictation actions stay off
        }
        // Manual add and delete are removed from the browse bar. Rows come from the recording
        // import and leave by being assigned.
        ActionBarSpec actionbar = cvs.getModeSpec(
                "collectionview.Browse").getMainActionBar();
        actionbar.removeAction("AddEntity");
        actionbar.removeAction("DeleteEntity");
        // Example: if the section yields a value for InputDirectory and null for OutputDirectory,
        // only RefreshRecordingImport is added to the browse bar.
        if (recordingDir != null) {
            actionbar.addAction(new ActionButtonSpec("RefreshRecordingImport",
                    RefreshRecordingImport.class));
        }
        if (exportDir != null) {
            actionbar.addAction(new ActionButtonSpec("PerformRecordingExport",
                    PerformRecordingExport.class));
        }
        ActionButtonSpec examinationButton = new ActionButtonSpec("ShowExamination",
                ShowExaminationButton.class);
        ActionButtonSpec diagnosisButton = new ActionButtonSpec("ShowDiagnosis",
                ShowDiagnosisButton.class);
        // The sound header field goes on EditEntity only. Playback is available while editing, and
        // recording is switched off on it.
        EntityViewModeSpec entityViewMode = (EntityViewModeSpec) cvs.getEntitySpec(entityClass).
                getModeSpec("entityview.EditEntity");
        // recording is built for the header only. It is neither a browse column nor a form cell in
        // the createCollectionViewSpec call above.
        SoundFieldSpec recording = new SoundFieldSpec("pts.patients.DiagnosisVoiceRecs", entityClass,
                "recording");
        recording.setCanRecord(false);
        entityViewMode.setHeaderFields(new EntityFieldSpec[]{recording});
        // entityViewMode is reused: first EditEntity for the header, then ViewEntity and
        // EditEntity again when the two buttons are added.
        entityViewMode = (EntityViewModeSpec) cvs.getEntitySpec(entityClass).
                getModeSpec("entityview.ViewEntity");
        // Both entity modes get the same two button instances. The null check covers an entity
        // spec without that mode.
        if (entityViewMode != null) {
            actionbar = entityViewMode.getMainActionBar();
            actionbar.addAction(examinationButton);
            actionbar.addAction(diagnosisButton);
        }
        entityViewMode = (EntityViewModeSpec) cvs.getEntitySpec(entityClass).
                getModeSpec("entityview.EditEntity");
        if (entityViewMode != null) {
            actionbar = entityViewMode.getMainActionBar();
            actionbar.addAction(examinationButton);
            actionbar.addAction(diagnosisButton);
        }
        // All bar and header edits happen before this call, so the spec that goes into the
        // repository already holds its final action set.
        repository.defineViewSpec(cvs);
    }

    /**
     * Defines the Organs lookup table: code (6 wide) and name (30 wide), both required, ordered by
     * name. Exam forms use it through "pts.patients.Organs".
     */
    protected void defineOrgansViewSpec() throws NoahException {
        Class organEntityClass = PtsOrgan.class;
        // code and name are both required. Each spec object serves as both a browse column and a
        // form cell, so the width and required flag apply in both places.
        StringFieldSpec code = new StringFieldSpec("pts.patients.Organs",
                organEntityClass, "code");
        code.setWidth(6);
        code.setRequired(true);
        StringFieldSpec name = new StringFieldSpec("pts.patients.Organs",
                organEntityClass, "name");
        name.setWidth(30);
        name.setRequired(true);
        // The form is 2 rows by 1 column, with code at {1, 1} and name at {2, 1}. The browse list
        // is ordered by name, and the null passes no detail tabs.
        CollectionViewSpec organsView = CollectionViewSpec.createCollectionViewSpec(ctx,
                "pts.patients.Organs",
                "/com/elvovia/medical/apps/pacs/resources/icons/organs.png",
                EntitiesSetup.getCollectionRef(ctx, "pts.patients.Organs"),
                organEntityClass,
                new OrderByField[]{new OrderByField("name")},
                new EntityFieldSpec[]{code, name},
                "pts.patients.Organs", 2, 1,
                new EntityFieldSpec[]{code, name},
                new int[][]{{1, 1}, {2, 1}}, null, true);
        // Lets the user add several organs in a row without closing the form.
        organsView.getEntitySpec(organEntityClass).setAllowsMultipleInserts(true);
        repository.defineViewSpec(organsView);
    }

    /**
     * Defines the Diseases lookup, shaped like Organs. Exam forms read it back through
     * "pts.patients.Diseases".
     */
    protected void defineDiseaseViewSpec() throws NoahException {
        Class entityClass = PtsDisease.class;
        StringFieldSpec code = new StringFieldSpec("pts.patients.Diseases",
                entityClass, "code");
        code.setWidth(6);
        code.setRequired(true);
        StringFieldSpec name = new StringFieldSpec("pts.patients.Diseases",
                entityClass, "name");
        name.setWidth(30);
        name.setRequired(true);
        // The arguments mirror Organs. The title label is the singular pts.patients.Disease, while
        // the view is registered under the plural pts.patients.Diseases.
        CollectionViewSpec diseaseView = CollectionViewSpec.createCollectionViewSpec(ctx,
                "pts.patients.Diseases",
                "/com/elvovia/medical/apps/pacs/resources/icons/disease.png",
                EntitiesSetup.getCollectionRef(ctx, "pts.patients.Diseases"),
                entityClass,
                new OrderByField[]{new OrderByField("name")},
                new EntityFieldSpec[]{code, name},
                "pts.patients.Disease", 2, 1,
                new EntityFieldSpec[]{code, name},
                new int[][]{{1, 1}, {2, 1}}, null, true);
        // Lets the user add several diseases in a row without closing the form.
        diseaseView.getEntitySpec(entityClass).setAllowsMultipleInserts(true);
        repository.defineViewSpec(diseaseView);
    }

    /**
     * Defines the single-field list of health record types. The health record form's type chooser
     * reads it.
     */
    protected void defineHealthRecordTypesViewSpec() throws NoahException {
        Class entityClass = PtsHealthRecordType.class;
        // type is declared as EntityFieldSpec, so setWidth needs the StringFieldSpec cast while
        // setRequired is called directly on the base type.
        EntityFieldSpec type = new StringFieldSpec("pts.patients.HealthRecordTypes",
                entityClass, "name");
        ((StringFieldSpec) type).setWidth(30);
        type.setRequired(true);
        // A 1-by-1 form holds only the name, under the singular title label
        // pts.patients.HealthRecordType. The same spec object is both the browse column and the
        // form cell.
        CollectionViewSpec hrTypesView = CollectionViewSpec.createCollectionViewSpec(ctx,
                "pts.patients.HealthRecordTypes",
                "/com/elvovia/medical/apps/pacs/resources/icons/health_rec_types.png",
                EntitiesSetup.getCollectionRef(ctx, "pts.patients.HealthRecordTypes"),
                entityClass,
                new OrderByField[]{new OrderByField("name")},
                new EntityFieldSpec[]{type},
                "pts.patients.HealthRecordType", 1, 1,
                new EntityFieldSpec[]{type},
                new int[][]{{1, 1}}, null, true);
        repository.defineViewSpec(hrTypesView);
    }

    /**
     * Defines the insurance institutes list, with a merge action. Patients and examinations both
     * pick insurances from this spec, so it has to be registered before them.
     */
    protected void defineInsuranceInstitutesViewSpec() throws NoahException {
        Class entityClass = PtsInsuranceInstitute.class;
        StringFieldSpec name = new StringFieldSpec("pts.patients.InsuranceInstitutes",
                entityClass, "name");
        name.setWidth(30);
        name.setRequired(true);
        // patientShare is a number field, 10 wide. It is both the second browse column and the
        // form cell at {2, 1}.
        NumberFieldSpec patientShare = new NumberFieldSpec("pts.patients.InsuranceInstitutes",
                entityClass, "patientShare");
        patientShare.setWidth(10);
        // Example: a patientShare of 1234.5 is shown as "1,234.50", with separators following the
        // default locale.
        patientShare.setFormat(new DecimalFormat("#,##0.00"));
        // Two rows by one column: name at {1, 1} and patientShare at {2, 1}. Rows are ordered by
        // name, and no detail tabs are passed.
        CollectionViewSpec instView = CollectionViewSpec.createCollectionViewSpec(ctx,
                "pts.patients.InsuranceInstitutes",
                "/com/elvovia/medical/apps/pacs/resources/icons/insurance_inst.png",
                EntitiesSetup.getCollectionRef(ctx, "pts.patients.InsuranceInstitutes"),
                entityClass,
                new OrderByField[]{new OrderByField("name")},
                new EntityFieldSpec[]{name, patientShare},
                "pts.patients.InsuranceInstitute", 2, 1,
                new EntityFieldSpec[]{name, patientShare},
                new int[][]{{1, 1}, {2, 1}}, null, true);
        // The merge action is added before registration, so the spec stored under
        // pts.patients.InsuranceInstitutes already carries it when Patients and the exam views
        // fetch it.
        addInsurancesMergeButton(instView, entityClass);
        repository.defineViewSpec(instView);
    }

    /**
     * Adds a merge action, after a separator, to the browse bar only. The entity forms are left
     * unchanged. entityClass is not used.
     */
    protected void addInsurancesMergeButton(CollectionViewSpec instView, Class entityClass) {
        ActionButtonSpec mergeInsurances = new ActionButtonSpec("MergeInsurances",
                MergeInsuranceInstitutesButton.class);
        // Only the Browse mode's main bar is touched. The separator goes in first, so the merge
        // button sits after a divider rather than right next to the default actions.
        ActionBarSpec actionBar = instView.getModeSpec("collectionview.Browse").getMainActionBar();
        actionBar.addSeparator();
        actionBar.addAction(mergeInsurances);
    }

    /**
     * Defines the exam state list. The exam views later take it as the options source for "state".
     */
    protected void defineExamStatesViewSpec() throws NoahException {
        Class entityClass = PtsExamState.class;
        EntityFieldSpec name = new StringFieldSpec("pts.patients.ExamStates",
                entityClass, "name");
        ((StringFieldSpec) name).setWidth(30);
        // Unlike the other lookups, no icon path is given. The single name field is both the
        // browse column and the one cell of the 1-by-1 form.
        CollectionViewSpec stateView = CollectionViewSpec.createCollectionViewSpec(ctx,
                "pts.patients.ExamStates", null,
                EntitiesSetup.getCollectionRef(ctx, "pts.patients.ExamStates"), entityClass,
                new OrderByField[]{new OrderByField("name")},
                new EntityFieldSpec[]{name},
                "pts.patients.ExamStates", 1, 1,
                new EntityFieldSpec[]{name},
                new int[][]{{1, 1}}, null, true);
        repository.defineViewSpec(stateView);
    }

    /**
     * Defines the Patients view. It sets the browse columns, a 12-row add/edit form with the
     * examination and health record lists attached, and per-install action sets. Viewer installs
     * lose add, edit and delete. Workstations lose patient reports. Clinical viewers lose the
     * image actions in the browse bar.
     */
    protected void definePatientsViewSpec() throws NoahException {
        // The three install flags are read once into locals. Every branch below tests these locals
        // rather than asking the repository again.
        boolean viewer = repository.isViewer();
        boolean workstation = repository.isWorkstation();
        boolean clinical = repository.isClinicalViewer();
        // These specs are defined outside this class. They are read here as options sources for
        // the patient form.
        CollectionViewSpec taxOffices = (CollectionViewSpec) repository.getViewSpec("pts.parameters.TaxOffices");
        CollectionViewSpec projects = (CollectionViewSpec) repository.getViewSpec("pts.parameters.Projects");
        CollectionViewSpec insInstitutes = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.InsuranceInstitutes");
        Class patientEntityClass = PtsPatient.class;
        // Built with the plain constructor instead of createCollectionViewSpec. The browse mode,
        // the entity view with its two modes, and the Select and Confirm modes are therefore all
        // assembled by hand below.
        CollectionViewSpec pcv = new CollectionViewSpec("pts.patients.Patients",
                "/com/elvovia/medical/apps/pacs/resources/icons/patients.png");
        // Bound to the same Patients collection reference that definePatientsHistoryPrintViewSpec
        // uses for the print source.
        pcv.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.patients.Patients"));
        // Insert and update are both allowed from a selection dialog. This differs from the voice
        // recordings list, which turns insert on selection off.
        pcv.setAllowInsertOnSelection(true);
        pcv.setAllowUpdateOnSelection(true);
        // The browse specs created here are separate objects from the form specs built later for
        // the same properties, so widths and converters set on one never reach the other. For
        // example, lastName is 25 wide in the browse list and 35 wide in the form.
        EntityFieldSpec pid = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "patientID");
        ((StringFieldSpec) pid).setWidth(8);
        ((StringFieldSpec) pid).setAllowCopyWhenNotEditable(true);
        EntityFieldSpec sid = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "secondaryPatientID");
        ((StringFieldSpec) sid).setWidth(8);
        ((StringFieldSpec) sid).setAllowCopyWhenNotEditable(true);
        EntityFieldSpec firstName = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "firstName");
        ((StringFieldSpec) firstName).setWidth(15);
        ((StringFieldSpec) firstName).setUpperCaseConverter();
        EntityFieldSpec fatherName = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "fatherName");
        ((StringFieldSpec) fatherName).setWidth(15);
        ((StringFieldSpec) fatherName).setUpperCaseConverter();
        EntityFieldSpec motherName = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "motherName");
        ((StringFieldSpec) motherName).setWidth(15);
        ((StringFieldSpec) motherName).setUpperCaseConverter();
        EntityFieldSpec lastName = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "lastName");
        ((StringFieldSpec) lastName).setWidth(25);
        ((StringFieldSpec) lastName).setUpperCaseConverter();
        EntityFieldSpec engFullName = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "fullNameLatin");
        ((StringFieldSpec) engFullName).setWidth(30);
        // insurance.name is a dotted path through the insurance relation, shown as a plain string
        // column. The form instead uses an options field on insurance that picks from
        // InsuranceInstitutes.
        EntityFieldSpec inst = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "insurance.name");
        ((StringFieldSpec) inst).setWidth(15);
        EntityFieldSpec mobileTel = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "mobileTelNo");
        ((StringFieldSpec) mobileTel).setWidth(15);
        EntityFieldSpec tel = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "telephoneNo");
        ((StringFieldSpec) tel).setWidth(15);
        // amka holds insuranceNumber. It is 10 wide here, and the separate form spec at {4, 2} is
        // also 10 wide.
        EntityFieldSpec amka = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "insuranceNumber");
        ((StringFieldSpec) amka).setWidth(10);
        EntityFieldSpec finalDiag = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "finalDiagnosis");
        ((StringFieldSpec) finalDiag).setVisible(false);
        EntityFieldSpec possibleDiag = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "possibleDiagnosis");
        ((StringFieldSpec) possibleDiag).setVisible(false);
        EntityFieldSpec telephone = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "telephone");
        ((StringFieldSpec) telephone).setWidth(20);
        EntityFieldSpec mobile = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "mobile");
        ((StringFieldSpec) mobile).setWidth(20);
        EntityFieldSpec address = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "address");
        ((StringFieldSpec) address).setWidth(30);
        // transferedFrom.name is spelled as the property is. It is a browse column only and has no
        // place on the form.
        EntityFieldSpec transferedFrom = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "transferedFrom.name");
        ((StringFieldSpec) transferedFrom).setWidth(15);
        EntityFieldSpec proj = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "project.name");
        // finalDiagnosis and possibleDiagnosis are listed as browse columns but made invisible.
        EntityFieldSpec clfs[] = {pid, sid, lastName, firstName,
                fatherName, motherName, engFullName, inst, amka,
                mobileTel, tel, transferedFrom, proj, finalDiag, possibleDiag, address};
        // The browse mode is ordered by lastName and asks for a preferred size of 750 by 220.
        // Select and Confirm are copied from this mode further down.
        CollectionViewModeSpec mode = new CollectionViewModeSpec(pcv, "collectionview.Browse");
        mode.setOrderByField(new OrderByField("lastName"));
        mode.setFields(clfs);
        mode.setPreferredSize(new Dimension(750, 220));
        pcv.addModeSpec(mode);
        // This is the browse bar before the entity spec is attached. After setEntitySpec, it is
        // fetched again through mode for the add, edit and delete changes.
        ActionBarSpec actionBar = pcv.getModeSpec("collectionview.Browse").getMainActionBar();
        // Image actions in the browse bar depend on the install type. Clinical viewers get neither
        // ShowImages button. Only non-viewers get DownloadImages.
        if (clinical == false) {
            // ShowImages and ShowImages2 are added for every install that is not a clinical
            // viewer, plain viewers included.
            actionBar.addAction(new ActionButtonSpec("ShowImages", ShowImagesButton.class));
            actionBar.addAction(new ActionButtonSpec("ShowImages2", ShowImages2Button.class));
            if (viewer == false) {
                actionBar.addAction(new ActionButtonSpec("DownloadImages",
                        DownloadImagesButton.class));
            }
        }
        // Transfer, CD export and DICOM export come after a separator and only on non-viewer
        // installs, whatever the clinical flag says.
        if (viewer == false) {
            actionBar.addSeparator();
            actionBar.addAction(new ActionButtonSpec("TransferExams", ExamTransferButton.class));
            actionBar.addAction(new ActionButtonSpec("ExportTo", BurnExamCDButton.class));
            actionBar.addAction(new ActionButtonSpec("DicomTo", ExportDicomButton.class));
        }
        // After a patient is inserted, the form stays open for editing rather than closing.
        EntityViewSpec entityView = new EntityViewSpec("pts.patients.Patients", null, patientEntityClass);
        entityView.setEditAfterInsert(true);
        // 12 rows by 2 columns. Row 1 holds the IDs, 2 the names, 3 the parents and sex, 4 the
        // insurance, 5 the birth date and age, 6 the identification, 7 the tax data, 8 the
        // diagnoses, 9 the anamnesis, 10 the phones, 11 the address, and 12 the project and
        // secondary ID.
        EntityViewModeSpec eviewMode = new EntityViewModeSpec(entityView,
                "entityview.AddEntity", 12, 2);
        // The title fills {0} with lastName and {1} with firstName after the
        // "pts.patients.Patient" label.
        eviewMode.setTitle("{0} {1}", "pts.patients.Patient",
                new String[]{"lastName", "firstName"});
        // Row 1 takes a two-field array with the span argument 2: patientID 8 wide and
        // fullNameLatin 40 wide. Both can be copied when not editable.
        EntityFieldSpec[] fs = new EntityFieldSpec[2];
        fs[0] = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "patientID");
        fs[1] = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "fullNameLatin");
        fs[0].setWidth(8);
        ((StringFieldSpec) fs[0]).setAllowCopyWhenNotEditable(true);
        ((StringFieldSpec) fs[0]).setUpperCaseConverter();
        fs[1].setWidth(40);
        ((StringFieldSpec) fs[1]).setAllowCopyWhenNotEditable(true);
        eviewMode.setFieldAt(1, 1, 2, fs);
        // fs is reassigned to a new array for each row. The array already passed to setFieldAt is
        // a separate object and is not altered by the reassignment.
        fs = new EntityFieldSpec[2];
        fs[0] = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "lastName");
        fs[1] = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "firstName");
        // In the form, lastName and firstName are required and uppercased. The browse specs for
        // the same properties are not marked required.
        fs[0].setWidth(35);
        fs[0].setRequired(true);
        ((StringFieldSpec) fs[0]).setUpperCaseConverter();
        fs[1].setWidth(14);
        fs[1].setRequired(true);
        ((StringFieldSpec) fs[1]).setUpperCaseConverter();
        eviewMode.setFieldAt(2, 1, 2, fs);
        // Sexes, IdentitificationTypes, TaxOffices and Projects are registered by other setup code
        // and have to be in the repository before this method runs.
        CollectionViewSpec sexes = (CollectionViewSpec) repository.getViewSpec("pts.parameters.Sexes");
        fs = new EntityFieldSpec[3];
        fs[0] = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "fatherName");
        fs[1] = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "motherName");
        fs[2] = new OptionsFieldSpec("pts.patients.Patients",
                patientEntityClass, "sex", sexes, "name", "name", 10, false);
        fs[0].setWidth(12);
        // Changing fatherName refreshes the form. motherName and sex in the same row do not
        // trigger a refresh.
        fs[0].setRefreshOnChange(true);
        ((StringFieldSpec) fs[0]).setUpperCaseConverter();
        fs[1].setWidth(12);
        ((StringFieldSpec) fs[1]).setUpperCaseConverter();
        // sex is 5 wide and can be left empty through the null option. Its choices come from the
        // name field of the Sexes spec.
        fs[2].setWidth(5);
        ((OptionsFieldSpec) fs[2]).setHasNullOption(true);
        eviewMode.setFieldAt(3, 1, 2, fs);
        EntityFieldSpec ins = new OptionsFieldSpec("pts.patients.Patients",
                patientEntityClass, "insurance", insInstitutes, "name", "name", 10, false);
        ins.setWidth(15);
        // Row 4 is set one cell at a time: insurance in column 1, insuranceNumber in column 2.
        eviewMode.setFieldAt(4, 1, ins);
        EntityFieldSpec ains = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "insuranceNumber");
        ains.setWidth(10);
        eviewMode.setFieldAt(4, 2, ains);
        fs = new EntityFieldSpec[2];
        fs[0] = new DateFieldSpec("pts.patients.Patients",
                patientEntityClass, "birthDate");
        fs[1] = new NumberFieldSpec("pts.patients.Patients",
                patientEntityClass, "age");
        fs[0].setWidth(7);
        ((DateFieldSpec) fs[0]).setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        // birthDate and age both trigger a form refresh when changed, so each is redrawn when the
        // other is edited.
        fs[0].setRefreshOnChange(true);
        fs[1].setWidth(3);
        fs[1].setRefreshOnChange(true);
        ((NumberFieldSpec) fs[1]).setIntegerFormat();
        eviewMode.setFieldAt(5, 1, 2, fs);
        // The view name is used exactly as spelled, IdentitificationTypes. A lookup under any
        // other spelling would be a different key in the repository.
        CollectionViewSpec idTypesView = (CollectionViewSpec) repository.
                getViewSpec("pts.parameters.IdentitificationTypes");
        fs = new EntityFieldSpec[2];
        // Row 6 holds the identificationType chooser, 8 wide, and the number field
        // identitifationNo, spelled as the property is, 10 wide.
        fs[0] = new OptionsFieldSpec("pts.patients.Patients",
                patientEntityClass, "identificationType", idTypesView, "name", "name", 10, false);
        fs[1] = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "identitifationNo");
        fs[0].setWidth(8);
        fs[1].setWidth(10);
        eviewMode.setFieldAt(6, 1, 2, fs);
        fs = new EntityFieldSpec[2];
        // Row 7 holds taxRegistryNo, 10 wide, and a taxOffice chooser fed from TaxOffices with no
        // width set.
        fs[0] = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "taxRegistryNo");
        fs[1] = new OptionsFieldSpec("pts.patients.Patients",
                patientEntityClass, "taxOffice", taxOffices, "name");
        fs[0].setWidth(10);
        eviewMode.setFieldAt(7, 1, 2, fs);
        // finalDiagnosis is hidden in the browse list but editable here as a 3-line, 23-wide
        // field.
        EntityFieldSpec fd = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "finalDiagnosis");
        ((StringFieldSpec) fd).setMultiLine(true);
        fd.setWidth(23);
        fd.setHeight(3);
        // Row 8 puts the two multi-line diagnoses side by side, each 23 wide and 3 lines high.
        eviewMode.setFieldAt(8, 1, fd);
        EntityFieldSpec pd = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "possibleDiagnosis");
        ((StringFieldSpec) pd).setMultiLine(true);
        pd.setWidth(23);
        pd.setHeight(3);
        eviewMode.setFieldAt(8, 2, pd);
        // healthRecordSummary, held in the variable anamnesis, spans row 9. It is 50 wide and 5
        // lines high.
        EntityFieldSpec anamnesis = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "healthRecordSummary");
        ((StringFieldSpec) anamnesis).setMultiLine(true);
        anamnesis.setWidth(50);
        anamnesis.setHeight(5);
        eviewMode.setFieldAt(9, 1, 2, anamnesis);
        fs = new EntityFieldSpec[2];
        // Row 10 shows telephoneNo and mobileTelNo, 20 wide each, under the span argument 2.
        fs[0] = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "telephoneNo");
        fs[1] = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "mobileTelNo");
        fs[0].setWidth(20);
        fs[1].setWidth(20);
        eviewMode.setFieldAt(10, 1, 2, fs);
        // Row 11 holds address as a 4-line field, 50 wide, spanning both columns.
        fs = new EntityFieldSpec[1];
        fs[0] = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "address");
        ((StringFieldSpec) fs[0]).setMultiLine(true);
        fs[0].setWidth(50);
        fs[0].setHeight(4);
        eviewMode.setFieldAt(11, 1, 2, fs);
        fs = new EntityFieldSpec[1];
        fs[0] = new OptionsFieldSpec("pts.patients.Patients",
                patientEntityClass, "project", projects, "name");
        fs[0].setWidth(20);
        eviewMode.setFieldAt(12, 1, 2, fs);
        EntityFieldSpec s = new StringFieldSpec("pts.patients.Patients",
                patientEntityClass, "secondaryPatientID");
        s.setWidth(10);
        ((StringFieldSpec) s).setUpperCaseConverter();
        // Row 12 column 1 holds the project; the secondary ID shares the row in column 2.
        eviewMode.setFieldAt(12, 2, 1, s);
        // These detail lists were registered earlier in setupViews. The exam list is the
        // patient-master variant, related by "exams" and "patient".
        eviewMode.addDetail((DetailInfoViewSpec) repository.getViewSpec("pts.patients.Examinations_Detail"));
        eviewMode.addDetail((DetailInfoViewSpec) repository.getViewSpec("pts.patients.HealthRecords_Detail"));
        // Add form bar: PatientReports appears only when the install is neither a viewer nor a
        // workstation. Then come a separator and the transfer and export group. Viewers get
        // nothing added here.
        if (viewer == false) {
            actionBar = eviewMode.getMainActionBar();
            if (workstation == false) {
                actionBar.addAction(new ActionButtonSpec("PatientReports", PatientReportsButton.class));
            }
            actionBar.addSeparator();
            actionBar.addAction(new ActionButtonSpec("TransferExams", ExamTransferButton.class));
            actionBar.addAction(new ActionButtonSpec("ExportTo", BurnExamCDButton.class));
            actionBar.addAction(new ActionButtonSpec("DicomTo", ExportDicomButton.class));
        }
        // The add mode goes into the entity view before it is copied, so EditEntity is taken from
        // a mode that already holds the full layout and detail tabs.
        entityView.addModeSpec(eviewMode);
        // EditEntity is derived from the add form, so both share the 12-row layout and detail
        // lists.
        EntityViewModeSpec emode = eviewMode.copy("entityview.EditEntity");
        if (viewer == false) {
            actionBar = emode.getMainActionBar();
            if (workstation == false) {
                actionBar.addAction(new ActionButtonSpec("PatientReports", PatientReportsButton.class));
            }
            actionBar.addSeparator();
            actionBar.addAction(new ActionButtonSpec("TransferExams", ExamTransferButton.class));
            actionBar.addAction(new ActionButtonSpec("ExportTo", BurnExamCDButton.class));
            actionBar.addAction(new ActionButtonSpec("DicomTo", ExportDicomButton.class));
        }
        entityView.addModeSpec(emode);
        // The entity spec is attached only after both modes are complete. The audit call at the
        // end of the method reaches it through pcv, not through these locals.
        pcv.setEntitySpec(entityView);
        // From here on, actionBar is the browse mode's bar. Viewer installs keep only ViewEntity
        // as the default action. Other installs get the patient-specific add, edit and delete
        // buttons under the standard action names.
        actionBar = mode.getMainActionBar();
        if (viewer == true) {
            actionBar.removeAction("AddEntity");
            actionBar.removeAction("EditEntity");
            actionBar.removeAction("DeleteEntity");
            actionBar.setDefaultActionName("ViewEntity");
        } else {
            // replaceAction keeps the standard names AddEntity, DeleteEntity and EditEntity, so
            // other code can still find the actions by name, while binding them to the
            // patient-specific classes in PatientButtons.
            actionBar.replaceAction("AddEntity",
                    new ActionButtonSpec("AddEntity",
                            PatientButtons.AddPatientButton.class));
            actionBar.replaceAction("DeleteEntity",
                    new ActionButtonSpec("DeleteEntity",
                            PatientButtons.DeletePatientButton.class));
            actionBar.replaceAction("EditEntity",
                    new ActionButtonSpec("EditEntity",
                            PatientButtons.EditPatientButton.class));
        }
        // Patient reports need neither a viewer nor a workstation install. Merging patients only
        // needs a non-viewer.
        if (viewer == false) {
            ActionButtonSpec patientReports = new ActionButtonSpec("PatientReports",
                    PatientReportsButton.class);
            // Each group gets its own separator. On a workstation PatientReports is skipped, so
            // the first separator is followed directly by the second.
            actionBar.addSeparator();
            if (workstation == false) {
                actionBar.addAction(patientReports);
            }
            ActionButtonSpec mergePatients = new ActionButtonSpec("MergePatients",
                    MergePatientsButton.class);
            actionBar.addSeparator();
            actionBar.addAction(mergePatients);
        }
        // Select is derived from the browse mode only after that mode's bar has been customised
        // above.
        CollectionViewModeSpec selectMode = mode.copy(
                "collectionview.Select");
        pcv.addModeSpec(selectMode);
        if (viewer == true) {
            actionBar = selectMode.getMainActionBar();
            actionBar.removeAction("AddEntity");
            actionBar.removeAction("EditEntity");
            actionBar.removeAction("DeleteEntity");
            actionBar.setDefaultActionName("ViewEntity");
        } else {
            actionBar.replaceAction("AddEntity",
                    new ActionButtonSpec("AddEntity",
                            PatientButtons.AddPatientButton.class));
            actionBar.replaceAction("DeleteEntity",
                    new ActionButtonSpec("DeleteEntity",
                            PatientButtons.DeletePatientButton.class));
            actionBar.replaceAction("EditEntity",
                    new ActionButtonSpec("EditEntity",
                            PatientButtons.EditPatientButton.class));
        }
        // Confirm is taken from Select, so it follows Select's action set.
        pcv.addModeSpec(selectMode.copy("collectionview.Confirm"));
        repository.defineViewSpec(pcv);
        // Auditing is set on the spec after defineViewSpec has been called with it.
        pcv.getEntitySpec(patientEntityClass).setAuditableOperation(3);
        // Deletes and views are also audited. These are the same three audit settings that both
        // top-level exam lists receive.
        pcv.setAuditableDelete(true);
        pcv.setAuditableView(true);
    }

    /**
     * Defines the exam list printed under each patient in the history report. It is a detail of
     * relation "exams" with only a Browse mode.
     */
    protected void definePatientsHistoryDetailPrintViewSpec() throws NoahException {
        Class examEntityClass = PtsExamination.class;
        // The three-argument constructor names only the detail relation exams and gives no master
        // relation. Examinations_Detail, by contrast, names patient as master.
        DetailCollectionViewSpec exams = new DetailCollectionViewSpec(
                "pts.patients.PatientHistoryDetailPrint", null, "exams");
        // Bound to the same Examinations collection as the on-screen exam lists.
        exams.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.patients.Examinations"));
        EntityFieldSpec examID = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "examID");
        ((StringFieldSpec) examID).setWidth(10);
        EntityFieldSpec clinic = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "subCategory.name");
        ((StringFieldSpec) clinic).setWidth(20);
        EntityFieldSpec date = new DateFieldSpec("pts.patients.Examinations",
                examEntityClass, "date");
        ((DateFieldSpec) date).setWidth(10);
        ((DateFieldSpec) date).setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        EntityFieldSpec time = new TimeFieldSpec("pts.patients.Examinations",
                examEntityClass, "time");
        ((TimeFieldSpec) time).setWidth(5);
        ((TimeFieldSpec) time).setFormat(new SimpleDateFormat("HH:mm"));
        EntityFieldSpec modality = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "examModalityType");
        ((StringFieldSpec) modality).setWidth(20);
        ((StringFieldSpec) modality).setUpperCaseConverter();
        // comments is the only column here with no width set.
        EntityFieldSpec comments = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "comments");
        EntityFieldSpec fs[] = {examID, date, time, modality, clinic, comments};
        // A single Browse mode is built and made the default. No entity spec and no other modes
        // are added.
        CollectionViewModeSpec mode = new CollectionViewModeSpec(exams, "collectionview.Browse");
        mode.setFields(fs);
        // Exams are ordered by date and then by time, with the same flags as the diagnosis variant
        // below.
        OrderByField obfs[] = {new OrderByField("date", false), new OrderByField("time", false)};
        mode.setOrderByFields(obfs);
        exams.addModeSpec(mode);
        exams.setDefaultMode("collectionview.Browse");
        repository.defineViewSpec(exams);
    }

    /**
     * Same as the history detail print, plus the diagnosis text and both diagnosing doctors.
     */
    protected void definePatientsDiagHistoryDetailPrintViewSpec() throws NoahException {
        Class examEntityClass = PtsExamination.class;
        DetailCollectionViewSpec exams = new DetailCollectionViewSpec(
                "pts.patients.PatientDiagHistoryDetailPrint", null, "exams");
        exams.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.patients.Examinations"));
        EntityFieldSpec examID = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "examID");
        ((StringFieldSpec) examID).setWidth(10);
        EntityFieldSpec clinic = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "subCategory.name");
        ((StringFieldSpec) clinic).setWidth(20);
        EntityFieldSpec date = new DateFieldSpec("pts.patients.Examinations",
                examEntityClass, "date");
        ((DateFieldSpec) date).setWidth(10);
        ((DateFieldSpec) date).setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        EntityFieldSpec time = new TimeFieldSpec("pts.patients.Examinations",
                examEntityClass, "time");
        ((TimeFieldSpec) time).setWidth(5);
        ((TimeFieldSpec) time).setFormat(new SimpleDateFormat("HH:mm"));
        EntityFieldSpec modality = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "examModalityType");
        ((StringFieldSpec) modality).setWidth(20);
        ((StringFieldSpec) modality).setUpperCaseConverter();
        EntityFieldSpec comments = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "comments");
        // The stored diagnosis text is passed through Html2JasperConverter.ValueConverter before
        // it reaches the print layout.
        EntityFieldSpec diagnosis = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "diagnosisText.text");
        ((StringFieldSpec) diagnosis).setTextConverter(new Html2JasperConverter.ValueConverter());
        // Both doctors are read through dotted paths and shown 25 wide: firstDiagnosingDoctor
        // first, then diagnosingDoctor.
        EntityFieldSpec firstDiagnosingDoctor = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "firstDiagnosingDoctor.fullName");
        ((StringFieldSpec) firstDiagnosingDoctor).setWidth(25);
        EntityFieldSpec diagnosingDoctor = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "diagnosingDoctor.fullName");
        ((StringFieldSpec) diagnosingDoctor).setWidth(25);
        // Nine columns: the six of the plain history detail, then the converted diagnosis and the
        // two doctor names.
        EntityFieldSpec fs[] = {examID, date, time, modality, clinic, comments, diagnosis, firstDiagnosingDoctor, diagnosingDoctor};
        CollectionViewModeSpec mode = new CollectionViewModeSpec(exams, "collectionview.Browse");
        mode.setFields(fs);
        OrderByField obfs[] = {new OrderByField("date", false), new OrderByField("time", false)};
        mode.setOrderByFields(obfs);
        exams.addModeSpec(mode);
        exams.setDefaultMode("collectionview.Browse");
        repository.defineViewSpec(exams);
    }

    /**
     * Defines the patient-level print source for the history report. The "exams" column refers to
     * the relation that the two detail print views are built on.
     */
    protected void definePatientsHistoryPrintViewSpec() throws NoahException {
        Class patientEntityClass = PtsPatient.class;
        // Plain constructor with no icon, bound to the Patients collection.
        CollectionViewSpec patientsHistory = new CollectionViewSpec(
                "pts.patients.PatientHistoryPrint", null);
        patientsHistory.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.patients.Patients"));
        // The insert and update flags match those of the on-screen Patients view.
        patientsHistory.setAllowInsertOnSelection(true);
        patientsHistory.setAllowUpdateOnSelection(true);
        // The patient UID is printed with an integer format.
        EntityFieldSpec patientUID = new NumberFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "UID");
        ((NumberFieldSpec) patientUID).setIntegerFormat();
        EntityFieldSpec pid = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "patientID");
        ((StringFieldSpec) pid).setWidth(8);
        ((StringFieldSpec) pid).setAllowCopyWhenNotEditable(true);
        EntityFieldSpec lastName = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "lastName");
        ((StringFieldSpec) lastName).setWidth(15);
        ((StringFieldSpec) lastName).setUpperCaseConverter();
        EntityFieldSpec firstName = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "firstName");
        ((StringFieldSpec) firstName).setWidth(15);
        ((StringFieldSpec) firstName).setUpperCaseConverter();
        EntityFieldSpec fatherName = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "fatherName");
        ((StringFieldSpec) fatherName).setWidth(15);
        ((StringFieldSpec) fatherName).setUpperCaseConverter();
        EntityFieldSpec motherName = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "motherName");
        ((StringFieldSpec) motherName).setWidth(15);
        ((StringFieldSpec) motherName).setUpperCaseConverter();
        EntityFieldSpec lastNameLatin = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "lastNameLatin");
        ((StringFieldSpec) lastNameLatin).setWidth(15);
        EntityFieldSpec firstNameLatin = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "firstNameLatin");
        ((StringFieldSpec) firstNameLatin).setWidth(15);
        EntityFieldSpec fatherNameLatin = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "fatherNameLatin");
        ((StringFieldSpec) fatherNameLatin).setWidth(15);
        EntityFieldSpec fullNameLatin = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "fullNameLatin");
        ((StringFieldSpec) fullNameLatin).setWidth(15);
        EntityFieldSpec inst = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "insurance.name");
        ((StringFieldSpec) inst).setWidth(15);
        EntityFieldSpec amka = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "insuranceNumber");
        ((StringFieldSpec) amka).setWidth(10);
        EntityFieldSpec birthDate = new DateFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "birthDate");
        ((DateFieldSpec) birthDate).setWidth(7);
        ((DateFieldSpec) birthDate).setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        ((DateFieldSpec) birthDate).setRefreshOnChange(true);
        EntityFieldSpec age = new NumberFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "age");
        ((NumberFieldSpec) age).setWidth(2);
        ((NumberFieldSpec) age).setIntegerFormat();
        EntityFieldSpec finalDiag = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "finalDiagnosis");
        ((StringFieldSpec) finalDiag).setWidth(80);
        EntityFieldSpec possibleDiag = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "possibleDiagnosis");
        ((StringFieldSpec) possibleDiag).setWidth(80);
        // exams is a string spec on the relation itself, with no width. It is the last entry in
        // the column list.
        EntityFieldSpec examinations = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "exams");
        EntityFieldSpec anamnesis = new StringFieldSpec("pts.patients.PatientHistoryPrint",
                patientEntityClass, "healthRecordSummary");
        ((StringFieldSpec) anamnesis).setWidth(80);
        // Eighteen columns in this order. The trailing comma after examinations is allowed in a
        // Java array initializer and adds no element.
        EntityFieldSpec pcols[] = {patientUID, pid, lastName, firstName, fatherName, motherName,
            lastNameLatin, firstNameLatin, fatherNameLatin, fullNameLatin, inst, amka, birthDate,
            age, finalDiag, possibleDiag, anamnesis, examinations,};
        CollectionViewModeSpec mode = new CollectionViewModeSpec(patientsHistory,
                "collectionview.Browse");
        // Rows are ordered by fullName, while the on-screen Patients list orders by lastName.
        mode.setOrderByField(new OrderByField("fullName"));
        mode.setFields(pcols);
        patientsHistory.addModeSpec(mode);
        mode.copy("collectionview.Select");
        repository.defineViewSpec(patientsHistory);
    }

    /**
     * Defines one of three examination detail lists, chosen by detail_type. NORMAL lists a
     * patient's exams. DOCTOR lists exams with no master relation and adds patient columns and
     * read-only patient fields. EXAMORDER lists the exams available to an examination order. Each
     * call registers a spec under its own collName.
     */
    protected void defineExaminationsDetailViewSpec(int detail_type) throws NoahException {
        // Any value outside the three constants leaves empty relation fields and registers under
        // the NORMAL name.
        String detailRelationField = "";
        String masterRelationField = "";
        String collName = "pts.patients.Examinations_Detail";

        // Example: setupViews passes EXAMINATION_DETAIL_DOCTOR, value 1. That selects the exams
        // relation, a null master and the name pts.patients.Examinations_Doc_Detail.
        switch (detail_type) {
            case EXAMINATION_DETAIL_NORMAL:
                detailRelationField = "exams";
                masterRelationField = "patient";
                collName = "pts.patients.Examinations_Detail";
                break;
            case EXAMINATION_DETAIL_DOCTOR:
                detailRelationField = "exams";
                // With no master relation, the exams are not shown under a patient. That is why
                // only this variant adds patient columns and rows 13–14 below.
                masterRelationField = null;
                collName = "pts.patients.Examinations_Doc_Detail";
                break;
            case EXAMINATION_DETAIL_EXAMORDER:
                // availableExaminations is the detail relation and examinationOrder the master, so
                // this list hangs under an examination order rather than under a patient.
                detailRelationField = "availableExaminations";
                masterRelationField = "examinationOrder";
                collName = "pts.patients.Examinations.detail.ExaminationOrders";
                break;
        }

        // Options sources for the exam form. All of them must already be in the repository. The
        // ones not defined in this class come from other setup code.
        CollectionViewSpec doctors = (CollectionViewSpec) repository.
                getViewSpec("pts.personnel.Doctors");
        CollectionViewSpec requestingDoctors = (CollectionViewSpec) repository.
                getViewSpec("pts.personnel.RequestingDoctors");
        CollectionViewSpec operators = (CollectionViewSpec) repository.
                getViewSpec("pts.personnel.Operators");
        CollectionViewSpec modalities = (CollectionViewSpec) repository.
                getViewSpec("pts.equipment.ModalitiesOnly");
        CollectionViewSpec categories = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableCategories");
        CollectionViewSpec categories1 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableCategories1");
        CollectionViewSpec categories2 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableCategories2");
        CollectionViewSpec categories3 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableCategories3");
        CollectionViewSpec categories4 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableCategories4");
        CollectionViewSpec categories5 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableCategories5");
        CollectionViewSpec subcategories = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableSubCategories");
        CollectionViewSpec subcategories1 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableSubCategories1");
        CollectionViewSpec subcategories2 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableSubCategories2");
        CollectionViewSpec subcategories3 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableSubCategories3");
        CollectionViewSpec subcategories4 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableSubCategories4");
        CollectionViewSpec subcategories5 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableSubCategories5");
        CollectionViewSpec clinics = (CollectionViewSpec) repository.
                getViewSpec("pts.personnel.Clinics");
        CollectionViewSpec bodyParts = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableBodyParts");
        CollectionViewSpec organs = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.Organs");
        CollectionViewSpec diseases = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.Diseases");
        CollectionViewSpec medicalPhysisists = (CollectionViewSpec) repository.
                getViewSpec("pts.personnel.MedicalPhysisists");
        CollectionViewSpec nurses = (CollectionViewSpec) repository.
                getViewSpec("pts.personnel.Nurses");
        CollectionViewSpec priorities = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.ExamPriorities");
        CollectionViewSpec projects = (CollectionViewSpec) repository.
                getViewSpec("pts.parameters.Projects");

        // Detail tabs attached to the exam form. Check list and series are defined earlier in
        // setupViews.
        DetailCollectionViewSpec checkList = (DetailCollectionViewSpec) repository.
                getViewSpec("pts.patients.ExamCheckList_detail");
        // The consumables tab is registered elsewhere under exactly this name, and the cast
        // expects a detail collection spec.
        DetailCollectionViewSpec consumables = (DetailCollectionViewSpec) repository.
                getViewSpec("pts.equipment.WherehouseActions_forExam_detail");
        DetailCollectionViewSpec series = (DetailCollectionViewSpec) repository.
                getViewSpec("pts.patients.ExamSeries");

        // Fields are typed against PtsImagingExamination while the list is bound to the
        // "pts.patients.Examinations" collection.
        Class entityClass = PtsImagingExamination.class;
        // Four-argument constructor: name, the exams.jpg icon, the detail relation and the master
        // relation. For the DOCTOR variant the master passed here is null.
        DetailCollectionViewSpec exams = new DetailCollectionViewSpec(collName,
                "/com/elvovia/medical/apps/pacs/resources/icons/exams.jpg",
                detailRelationField, masterRelationField);
        exams.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.patients.Examinations"));
        // These are browse column specs. The form builds its own specs for the same properties
        // (eid, date2, time2 and others), so browse and form settings stay independent. examID is
        // 10 wide here and 15 wide in the top-level lists.
        EntityFieldSpec examID = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "examID");
        ((StringFieldSpec) examID).setWidth(10);
        EntityFieldSpec secID = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "secondaryExamID");
        ((StringFieldSpec) secID).setWidth(10);
        EntityFieldSpec date = new DateFieldSpec("pts.patients.Examinations",
                entityClass, "date");
        ((DateFieldSpec) date).setWidth(10);
        ((DateFieldSpec) date).setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        ((DateFieldSpec) date).setRequired(true);
        EntityFieldSpec time = new TimeFieldSpec("pts.patients.Examinations",
                entityClass, "time");
        ((TimeFieldSpec) time).setWidth(7);
        ((TimeFieldSpec) time).setFormat(new SimpleDateFormat("HH:mm"));
        ((TimeFieldSpec) time).setRequired(true);
        // This is the same ExamStates object that defineExaminationsViewSpec later gives an
        // ExamStatesFilter. In setupViews, the NORMAL and DOCTOR variants are built before that
        // call and the EXAMORDER variant after it.
        CollectionViewSpec examStates = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.ExamStates");
        // state appears only in the form, at {12, 2}, where it is required and 25 wide. The browse
        // list shows statename instead.
        EntityFieldSpec state = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "state", examStates, "name");
        ((OptionsFieldSpec) state).setWidth(25);
        ((OptionsFieldSpec) state).setRequired(true);
        EntityFieldSpec mtype = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "modality.name");
        ((StringFieldSpec) mtype).setWidth(20);
        // examModalityType is 4 wide and uppercased. modality.name, held in mtype, is its 20-wide
        // companion column.
        EntityFieldSpec modality = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "examModalityType");
        ((StringFieldSpec) modality).setWidth(4);
        ((StringFieldSpec) modality).setUpperCaseConverter();
        EntityFieldSpec statename = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "state.name");
        ((StringFieldSpec) statename).setWidth(10);
        EntityFieldSpec categoryName = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "categorization");
        ((StringFieldSpec) categoryName).setWidth(30);
        EntityFieldSpec priority = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "priority.name");
        ((StringFieldSpec) priority).setWidth(15);
        EntityFieldSpec bodyPart = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "bodyPart.name");
        ((StringFieldSpec) bodyPart).setWidth(20);
        EntityFieldSpec organ = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "organ.name");
        ((StringFieldSpec) organ).setWidth(20);
        EntityFieldSpec disease = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "disease.name");
        ((StringFieldSpec) disease).setWidth(20);
        EntityFieldSpec isEveningExam = new BooleanFieldSpec("pts.patients.Examinations",
                entityClass, "isEveningExam");
        ((BooleanFieldSpec) isEveningExam).setWidth(5);
        EntityFieldSpec clinic = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "clinic.name");
        ((StringFieldSpec) clinic).setWidth(15);
        EntityFieldSpec requestingDoctor = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "requestingDoctor.fullName");
        ((StringFieldSpec) requestingDoctor).setWidth(25);
        // firstDoc reads diagnosingDoctor and doc reads firstDiagnosingDoctor. In all three column
        // arrays, doc comes before firstDoc.
        EntityFieldSpec firstDoc = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "diagnosingDoctor.fullName");
        ((StringFieldSpec) firstDoc).setWidth(25);
        EntityFieldSpec doc = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "firstDiagnosingDoctor.fullName");
        ((StringFieldSpec) doc).setWidth(25);
        EntityFieldSpec smallDesc = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "studyDescription");
        ((StringFieldSpec) smallDesc).setWidth(30);
        // hidden column carrying the diagnosis text
        EntityFieldSpec diagnosisText = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "diagnosisText.text");
        ((StringFieldSpec) diagnosisText).setVisible(false);
        EntityFieldSpec externalStorage = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "externalStorageLocation");
        ((StringFieldSpec) externalStorage).setWidth(20);
        // examOrderCode is part of the NORMAL and DOCTOR column sets only.
        EntityFieldSpec examOrderCode = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "examinationOrder.code");
        ((StringFieldSpec) examOrderCode).setWidth(8);

        // Browse columns per variant. The doctor list adds patient ID and name. The exam-order
        // list drops the order code, body part, evening flag, organ, disease, clinic, requesting
        // doctor and storage location. All three keep the hidden diagnosisText column last.
        EntityFieldSpec fs[];
        // DOCTOR has 23 columns, with patient ID and full name inserted after the modality name.
        // NORMAL has the same columns without those two, 21 in all.
        if (detail_type == EXAMINATION_DETAIL_DOCTOR) {
            EntityFieldSpec lastName = new StringFieldSpec("pts.patients.Examinations",
                    entityClass, "patient.fullName");
            ((StringFieldSpec) lastName).setWidth(30);
            EntityFieldSpec patId = new StringFieldSpec("pts.patients.Examinations",
                    entityClass, "patient.patientID");
            ((StringFieldSpec) patId).setWidth(10);
            fs = new EntityFieldSpec[]{examID, secID, examOrderCode, date,
                        time, statename, modality, mtype, patId, lastName, categoryName, bodyPart,
                        isEveningExam, priority, smallDesc, organ, disease, doc, firstDoc,
                        clinic, requestingDoctor, externalStorage, diagnosisText};
        } else if (detail_type == EXAMINATION_DETAIL_NORMAL) {
            fs = new EntityFieldSpec[]{examID, secID, examOrderCode, date,
                        time, statename, modality, mtype, categoryName, bodyPart,
                        isEveningExam, priority, smallDesc, organ, disease, doc, firstDoc,
                        clinic, requestingDoctor, externalStorage, diagnosisText};
        } else {
            // This branch covers EXAMORDER and also any detail_type outside the three constants.
            // It gives 13 columns.
            fs = new EntityFieldSpec[]{examID, secID, date,
                        time, statename, modality, mtype, categoryName, priority, smallDesc,
                        doc, firstDoc, diagnosisText};
        }
        CollectionViewModeSpec mode = new CollectionViewModeSpec(exams, "collectionview.Browse");
        // Ordered by date only, using the one-argument OrderByField. The top-level lists order by
        // date and then time, each passed with false.
        mode.setOrderByField(new OrderByField("date"));
        mode.setFields(fs);
        exams.addModeSpec(mode);
        // The entity spec is named with collName, so each variant's form carries its own name.
        EntityViewSpec viewSpec = new EntityViewSpec(collName, null, entityClass);
        // 25 rows by 2 columns. The row numbers follow the same grid as the main Examinations
        // form: body part row 9, organ and disease row 10, date and time row 11, duration and
        // state row 12, patient rows 13–14, age 15, height and weight 16, referral 17, doctors
        // 18–19, and modality 20.
        EntityViewModeSpec viewMode = new EntityViewModeSpec(viewSpec, "entityview.ViewEntity", 25, 2);
        // The title has no format and no fields, only the label pts.patients.Examination.
        viewMode.setTitle(null, "pts.patients.Examination", null);
        EntityFieldSpec eid = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "examID");
        ((StringFieldSpec) eid).setWidth(10);
        ((StringFieldSpec) eid).setAllowCopyWhenNotEditable(true);
        // Rows 1–7 hold the exam ID and priority, then each category in column 1 next to its
        // subcategory in column 2.
        viewMode.setFieldAt(1, 1, eid);
        // Row 1 holds the exam ID at {1, 1}, copyable when not editable, and the priority chooser
        // at {1, 2}, which is fed from ExamPriorities.
        OptionsFieldSpec eprioritySpec = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "priority", priorities, "name",
                "name", 10, false);
        eprioritySpec.setWidth(20);
        viewMode.setFieldAt(1, 2, eprioritySpec);
        OptionsFieldSpec ecategory = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "category", categories, "name",
                "name", 10, false);
        ecategory.setWidth(20);
        // Each category and subcategory chooser refreshes the form when its value changes. The six
        // category and subcategory pairs fill rows 2 to 7.
        ecategory.setRefreshOnChange(true);
        viewMode.setFieldAt(2, 1, ecategory);
        OptionsFieldSpec ecategory1 = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "category1", categories1, "name",
                "name", 10, false);
        ecategory1.setRefreshOnChange(true);
        ecategory1.setWidth(20);
        viewMode.setFieldAt(3, 1, ecategory1);
        OptionsFieldSpec ecategory2 = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "category2", categories2, "name",
                "name", 10, false);
        ecategory2.setRefreshOnChange(true);
        ecategory2.setWidth(20);
        viewMode.setFieldAt(4, 1, ecategory2);
        OptionsFieldSpec ecategory3 = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "category3", categories3, "name",
                "name", 10, false);
        ecategory3.setRefreshOnChange(true);
        ecategory3.setWidth(20);
        viewMode.setFieldAt(5, 1, ecategory3);
        OptionsFieldSpec ecategory4 = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "category4", categories4, "name",
                "name", 10, false);
        ecategory4.setRefreshOnChange(true);
        ecategory4.setWidth(20);
        viewMode.setFieldAt(6, 1, ecategory4);
        OptionsFieldSpec ecategory5 = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "category5", categories5, "name",
                "name", 10, false);
        ecategory5.setRefreshOnChange(true);
        ecategory5.setWidth(20);
        viewMode.setFieldAt(7, 1, ecategory5);
        // Subcategory choosers use the five-argument constructor that shows name. The category
        // choosers also pass name, 10 and false.
        OptionsFieldSpec esubcategory = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "subCategory", subcategories, "name");
        esubcategory.setRefreshOnChange(true);
        esubcategory.setWidth(20);
        viewMode.setFieldAt(2, 2, esubcategory);
        OptionsFieldSpec esubcategory1 = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "subCategory1", subcategories1, "name");
        esubcategory1.setRefreshOnChange(true);
        esubcategory1.setWidth(20);
        viewMode.setFieldAt(3, 2, esubcategory1);
        OptionsFieldSpec esubcategory2 = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "subCategory2", subcategories2, "name");
        esubcategory2.setRefreshOnChange(true);
        esubcategory2.setWidth(20);
        viewMode.setFieldAt(4, 2, esubcategory2);
        OptionsFieldSpec esubcategory3 = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "subCategory3", subcategories3, "name");
        esubcategory3.setRefreshOnChange(true);
        esubcategory3.setWidth(20);
        viewMode.setFieldAt(5, 2, esubcategory3);
        OptionsFieldSpec esubcategory4 = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "subCategory4", subcategories4, "name");
        esubcategory4.setRefreshOnChange(true);
        esubcategory4.setWidth(20);
        viewMode.setFieldAt(6, 2, esubcategory4);
        OptionsFieldSpec esubcategory5 = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "subCategory5", subcategories5, "name");
        esubcategory5.setRefreshOnChange(true);
        esubcategory5.setWidth(20);
        viewMode.setFieldAt(7, 2, esubcategory5);
        EntityFieldSpec esmalldesc = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "studyDescription");
        ((StringFieldSpec) esmalldesc).setWidth(65);
        // The study description is placed at row 8 with a span argument of 2.
        viewMode.setFieldAt(8, 1, 2, esmalldesc);
        OptionsFieldSpec ebodyPart = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "bodyPart", bodyParts, "name",
                "name", 10, false);
        ebodyPart.setWidth(20);
        viewMode.setFieldAt(9, 1, ebodyPart);
        // The evening flag is shown at {9, 2} but cannot be edited. Its browse column is a
        // separate, 5-wide spec.
        EntityFieldSpec eisEveningPart = new BooleanFieldSpec("pts.patients.Examinations",
                entityClass, "isEveningExam");
        eisEveningPart.setEditable(false);
        viewMode.setFieldAt(9, 2, eisEveningPart);
        OptionsFieldSpec eorgan = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "organ", organs, "name", "name", 10, false);
        eorgan.setWidth(20);
        viewMode.setFieldAt(10, 1, eorgan);
        OptionsFieldSpec edisease = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "disease", diseases, "name", "name", 10, false);
        edisease.setWidth(20);
        viewMode.setFieldAt(10, 2, edisease);
        // date2 is the form's date field. It is required, formatted dd/MM/yyyy and refreshes the
        // form when changed. time2 at {11, 2} is 5 wide, against 7 for the browse column.
        EntityFieldSpec date2 = new DateFieldSpec("pts.patients.Examinations",
                entityClass, "date");
        ((DateFieldSpec) date2).setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        ((DateFieldSpec) date2).setWidth(10);
        ((DateFieldSpec) date2).setRequired(true);
        ((DateFieldSpec) date2).setRefreshOnChange(true);
        viewMode.setFieldAt(11, 1, date2);
        EntityFieldSpec time2 = new TimeFieldSpec("pts.patients.Examinations",
                entityClass, "time");
        ((TimeFieldSpec) time2).setFormat(new SimpleDateFormat("HH:mm"));
        ((TimeFieldSpec) time2).setWidth(5);
        ((TimeFieldSpec) time2).setRequired(true);
        viewMode.setFieldAt(11, 2, time2);
        // duration uses the locale's integer format. For example, 45 shows as 45 and 1200 shows
        // with grouping, as 1,200 in an English locale.
        EntityFieldSpec duration = new NumberFieldSpec("pts.patients.Examinations",
                entityClass, "duration");
        ((NumberFieldSpec) duration).setFormat(DecimalFormat.
                getIntegerInstance());
        duration.setWidth(5);
        viewMode.setFieldAt(12, 1, duration);
        viewMode.setFieldAt(12, 2, state);
        // Only the doctor variant shows the patient, read-only. In the other variants, the patient
        // comes from the master record.
        if (detail_type == EXAMINATION_DETAIL_DOCTOR) {
            // Patients and InsuranceInstitutes are looked up only in this branch. That is why only
            // the DOCTOR variant has to follow definePatientsViewSpec in setupViews.
            CollectionViewSpec pts = (CollectionViewSpec) repository.
                    getViewSpec("pts.patients.Patients");
            CollectionViewSpec insurances = (CollectionViewSpec) repository.
                    getViewSpec("pts.patients.InsuranceInstitutes");
            EntityFieldSpec patID = new StringFieldSpec("pts.patients.Examinations",
                    entityClass, "patient.patientID");
            ((StringFieldSpec) patID).setWidth(10);
            ((StringFieldSpec) patID).setEditable(false);
            viewMode.setFieldAt(13, 1, patID);
            // The patient chooser at {13, 2} shows fullName and filters by lastName, but it is
            // read-only, so the exam's patient cannot be changed from this form.
            OptionsFieldSpec patient = new OptionsFieldSpec(
                    "pts.patients.Examinations", entityClass, "patient", pts, "fullName");
            patient.setFilterField("lastName");
            patient.setEditable(false);
            viewMode.setFieldAt(13, 2, patient);
            EntityFieldSpec patientName = new StringFieldSpec("pts.patients.Examinations",
                    entityClass, "patient.fullNameLatin");
            ((StringFieldSpec) patientName).setWidth(20);
            ((StringFieldSpec) patientName).setEditable(false);
            viewMode.setFieldAt(14, 1, patientName);
            // Row 14 holds fullNameLatin at {14, 1} and the insurance chooser at {14, 2}, both
            // read-only.
            OptionsFieldSpec insurance = new OptionsFieldSpec(
                    "pts.patients.Examinations", entityClass, "insurance", insurances, "name",
                    "name", 10, false);
            insurance.setEditable(false);
            viewMode.setFieldAt(14, 2, insurance);
        }
        // Age, height and weight are labelled under collName rather than
        // "pts.patients.Examinations".
        NumberFieldSpec patientAge = new NumberFieldSpec(collName, entityClass, "patientAge");
        // Age is 3 wide with integer format at {15, 1}. Nothing is placed at {15, 2}.
        patientAge.setWidth(3);
        patientAge.setIntegerFormat();
        viewMode.setFieldAt(15, 1, patientAge);
        NumberFieldSpec patientHeight = new NumberFieldSpec(collName, entityClass, "patientHeight");
        patientHeight.setWidth(5);
        // Height uses the pattern 0.00, so 1.754 shows as 1.75 and 2 shows as 2.00.
        patientHeight.setFormat(new DecimalFormat("0.00"));
        viewMode.setFieldAt(16, 1, patientHeight);
        NumberFieldSpec patientWeight = new NumberFieldSpec(collName, entityClass, "patientWeight");
        patientWeight.setWidth(5);
        // Weight uses the pattern ##0.0, so 72.44 shows as 72.4 and 80 shows as 80.0.
        patientWeight.setFormat(new DecimalFormat("##0.0"));
        viewMode.setFieldAt(16, 2, patientWeight);
        // The exam-order variant leaves row 17 empty: no requesting doctor and no clinic.
        if (detail_type != EXAMINATION_DETAIL_EXAMORDER) {
            viewMode.setFieldAt(17, 1, new OptionsFieldSpec(
                    "pts.patients.Examinations", entityClass, "requestingDoctor", requestingDoctors,
                    "fullName"));
            viewMode.setFieldAt(17, 2, new OptionsFieldSpec(
                    "pts.patients.Examinations", entityClass, "clinic", clinics, "name"));
        }
        // Both diagnosing doctor choosers draw from the same Doctors spec by fullName.
        // firstDiagnosingDoctor sits at {18, 1} beside nurse, and diagnosingDoctor at {19, 1}
        // beside diagDocPresence.
        viewMode.setFieldAt(18, 1, new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "firstDiagnosingDoctor", doctors,
                "fullName"));
        viewMode.setFieldAt(18, 2, new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "nurse", nurses, "fullName"));
        viewMode.setFieldAt(19, 1, new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "diagnosingDoctor", doctors,
                "fullName"));
        viewMode.setFieldAt(19, 2, new BooleanFieldSpec(
                "pts.patients.Examinations", entityClass, "diagDocPresence"));
        // The modality chooser at {20, 1} refreshes the form on change. Its refresh flag is set
        // just after placement, on the same object, and the operator chooser sits beside it.
        EntityFieldSpec modalities2 = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "modality", modalities, "name");
        viewMode.setFieldAt(20, 1, modalities2);
        ((OptionsFieldSpec) modalities2).setRefreshOnChange(true);
        viewMode.setFieldAt(20, 2, new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "operator", operators,
                "fullName"));
        // Row 21 pairs the medicalPhysisist chooser with its presence flag.
        viewMode.setFieldAt(21, 1, new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "medicalPhysisist", medicalPhysisists,
                "fullName"));
        viewMode.setFieldAt(21, 2, new BooleanFieldSpec(
                "pts.patients.Examinations", entityClass, "medicalPhysisistPresence"));
        // comments spans row 22. It is 70 wide and 6 lines high.
        EntityFieldSpec comments2 = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "comments");
        ((StringFieldSpec) comments2).setMultiLine(true);
        ((StringFieldSpec) comments2).setWidth(70);
        ((StringFieldSpec) comments2).setHeight(6);
        viewMode.setFieldAt(22, 1, 2, comments2);
        // Row 23 holds companionName and externalStorageLocation, 20 wide each.
        EntityFieldSpec companionName = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "companionName");
        ((StringFieldSpec) companionName).setWidth(20);
        viewMode.setFieldAt(23, 1, companionName);
        EntityFieldSpec extStorage = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "externalStorageLocation");
        ((StringFieldSpec) extStorage).setWidth(20);
        viewMode.setFieldAt(23, 2, extStorage);
        // examPrice refreshes the form on change, and patientPrice beside it is read-only. Both
        // use #,##0.00, so 80 shows as 80.00.
        EntityFieldSpec examPrice = new NumberFieldSpec("pts.patients.Examinations",
                entityClass, "examPrice");
        ((NumberFieldSpec) examPrice).setWidth(10);
        ((NumberFieldSpec) examPrice).setFormat(new DecimalFormat("#,##0.00"));
        ((NumberFieldSpec) examPrice).setRefreshOnChange(true);
        viewMode.setFieldAt(24, 1, examPrice);
        EntityFieldSpec patientPrice = new NumberFieldSpec("pts.patients.Examinations",
                entityClass, "patientPrice");
        ((NumberFieldSpec) patientPrice).setWidth(10);
        ((NumberFieldSpec) patientPrice).setEditable(false);
        ((NumberFieldSpec) patientPrice).setFormat(new DecimalFormat("#,##0.00"));
        viewMode.setFieldAt(24, 2, patientPrice);
        // project at {25, 1} is labelled under collName. The secondary exam ID at {25, 2} is
        // uppercased and 10 wide.
        OptionsFieldSpec eprojectSpec = new OptionsFieldSpec(collName, entityClass, "project",
                projects, "name");
        eprojectSpec.setWidth(20);
        viewMode.setFieldAt(25, 1, eprojectSpec);
        EntityFieldSpec esecID = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "secondaryExamID");
        ((StringFieldSpec) esecID).setWidth(10);
        ((StringFieldSpec) esecID).setUpperCaseConverter();
        viewMode.setFieldAt(25, 2, esecID);
        // The detail tabs appear in this order: series, consumables, check list.
        viewMode.addDetail(series);
        viewMode.addDetail(consumables);
        viewMode.addDetail(checkList);
        // ViewEntity is added first, and the next two modes are copies taken from it.
        viewSpec.addModeSpec(viewMode);
        // AddEntity is derived from ViewEntity, and EditEntity from AddEntity, so all three forms
        // share the 25-row layout and detail tabs. Their action bars are only specialised later in
        // addExamDetailButtons.
        EntityViewModeSpec addMode = viewMode.copy("entityview.AddEntity");
        viewSpec.addModeSpec(addMode);
        viewSpec.addModeSpec(addMode.copy("entityview.EditEntity"));
        // Select and Confirm are derived from Browse before addExamDetailButtons runs. That method
        // only edits the Browse bar and the entity modes, so these two keep the default actions.
        mode = mode.copy("collectionview.Select");
        exams.addModeSpec(mode);
        exams.addModeSpec(mode.copy("collectionview.Confirm"));
        // setEntitySpec must come before addExamDetailButtons, which reaches the ViewEntity,
        // EditEntity and AddEntity modes through cvs.getEntitySpec(entityClass).
        exams.setEntitySpec(viewSpec);
        // Browse is the default mode for all three variants.
        exams.setDefaultMode("collectionview.Browse");
        addExamDetailButtons(exams, entityClass);
        // Registration comes only after addExamDetailButtons has edited the bars, so the
        // repository receives the final action sets.
        repository.defineViewSpec(exams);
    }

    /**
     * Defines a patient's health records as a detail list, related by "healthRecords" and
     * "patient", with a 2-row form.
     */
    protected void defineHealthRecordsDetailViewSpec() throws NoahException {
        Class hrEntityClass = PtsHealthRecord.class;
        // Four-argument constructor: the list hangs under a patient through healthRecords and
        // patient, with the health_rec_types.jpg icon.
        DetailCollectionViewSpec healthRecord = new DetailCollectionViewSpec(
                "pts.patients.HealthRecords_Detail",
                "/com/elvovia/medical/apps/pacs/resources/icons/health_rec_types.jpg",
                "healthRecords", "patient");
        // Bound to the HealthRecords collection, and the browse list is ordered by date.
        healthRecord.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.patients.HealthRecords"));
        EntityFieldSpec date = new DateFieldSpec("pts.patients.HealthRecords",
                hrEntityClass, "date");
        ((DateFieldSpec) date).setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        // type.name is a string column for the browse list. The form uses an options field on type
        // instead.
        EntityFieldSpec type = new StringFieldSpec("pts.patients.HealthRecords",
                hrEntityClass, "type.name");
        ((StringFieldSpec) type).setWidth(20);
        EntityFieldSpec comment = new StringFieldSpec("pts.patients.HealthRecords",
                hrEntityClass, "comments");
        ((StringFieldSpec) comment).setWidth(55);
        EntityFieldSpec fs[] = {date, type, comment};
        CollectionViewModeSpec mode = new CollectionViewModeSpec(healthRecord,
                "collectionview.Browse");
        mode.setOrderByField(new OrderByField("date"));
        mode.setFields(fs);
        healthRecord.addModeSpec(mode);
        // Confirm and Select are both taken from the Browse mode, so they show the same date, type
        // and comment columns.
        CollectionViewModeSpec viewMode = mode.copy("collectionview.Confirm");
        healthRecord.addModeSpec(viewMode);
        viewMode = mode.copy("collectionview.Select");
        healthRecord.addModeSpec(viewMode);
        // The entity spec takes the detail list's name, not the collection's.
        EntityViewSpec viewSpec = new EntityViewSpec("pts.patients.HealthRecords_Detail", null, hrEntityClass);
        // The form has 2 rows. Row 1 holds the date and type; row 2 holds the comment spanning
        // both columns.
        EntityViewModeSpec emode = new EntityViewModeSpec(viewSpec, "entityview.ViewEntity", 2, 2);
        emode.setTitle(null, "pts.patients.HealthRecord", null);
        // date and comment are rebuilt for the form, so browse settings do not carry over. comment
        // is 55 wide in the browse list and 40 wide in the form.
        date = new DateFieldSpec("pts.patients.HealthRecords",
                hrEntityClass, "date");
        ((DateFieldSpec) date).setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        emode.setFieldAt(1, 1, date);
        CollectionViewSpec types = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.HealthRecordTypes");
        // The type chooser draws names from HealthRecordTypes and is labelled under the detail
        // list's name.
        type = new OptionsFieldSpec("pts.patients.HealthRecords_Detail",
                hrEntityClass, "type", types, "name", "name", 10, false);
        ((OptionsFieldSpec) type).setWidth(20);
        emode.setFieldAt(1, 2, type);
        comment = new StringFieldSpec("pts.patients.HealthRecords",
                hrEntityClass, "comments");
        ((StringFieldSpec) comment).setWidth(40);
        emode.setFieldAt(2, 1, 2, comment);
        viewSpec.addModeSpec(emode);
        // AddEntity and EditEntity reuse the view form's layout.
        EntityViewModeSpec addMode = emode.copy("entityview.AddEntity");
        viewSpec.addModeSpec(addMode);
        viewSpec.addModeSpec(addMode.copy("entityview.EditEntity"));
        // The entity spec is attached only after all three modes are in it, and Browse is then
        // made the default.
        healthRecord.setEntitySpec(viewSpec);
        healthRecord.setDefaultMode("collectionview.Browse");
        repository.defineViewSpec(healthRecord);
    }

    /**
     * Check list rows are not added or removed by hand from this list. Only the "checked" flag is
     * edited. entityClass is not used.
     */
    protected void addExamCheckListDetailButtons(CollectionViewSpec cvs, Class entityClass) {
        ActionBarSpec actionbar = cvs.getModeSpec(
                "collectionview.Browse").getMainActionBar();
        // Only the Browse bar changes. EditEntity is left in place.
        actionbar.removeAction("AddEntity");
        actionbar.removeAction("DeleteEntity");
    }

    /**
     * Filling in a form is the only action left in the user form list, and it runs when a row is
     * opened. entityClass is not used.
     */
    protected void addUserFormsDetailButtons(CollectionViewSpec cvs, Class entityClass) {
        ActionBarSpec actionbar = cvs.getModeSpec(
                "collectionview.Browse").getMainActionBar();
        // removeAllActions clears the defaults first, so FillUserForm ends up as the only action,
        // and the default action name set next refers to it.
        actionbar.removeAllActions();
        actionbar.addAction(new ActionButtonSpec("FillUserForm",
                FillUserFormButton.class));
        actionbar.setDefaultActionName("FillUserForm");
    }

    /**
     * Removes add and delete from the browse bar of the consumables list returned by
     * ConsumablesViewsSetup.getExamConsumableDetailCollectionView().
     */
    protected void addExamConsumableDetailButtons() {
        // The consumables list is fetched from a static accessor on ConsumablesViewsSetup, not
        // from the repository.
        CollectionViewSpec cvs = ConsumablesViewsSetup.getExamConsumableDetailCollectionView();
        ActionBarSpec actionbar = cvs.getModeSpec(
                "collectionview.Browse").getMainActionBar();
        actionbar.removeAction("AddEntity");
        actionbar.removeAction("DeleteEntity");
    }

    /**
     * Adds actions to an exam list and its entity forms. The choice depends on the install type
     * (viewer, clinical viewer, workstation), on whether the user has the ReferringDoctor role,
     * and on which exam view cvs is, told apart by name.
     */
    protected void addExamDetailButtons(CollectionViewSpec cvs, Class entityClass) throws NoahException {
        // The install flags and the role are read again on each call. Within this class, one call
        // is made per exam view.
        boolean isViewer = repository.isViewer();
        boolean isClinicalViewer = repository.isClinicalViewer();
        // The role is read from the context's user while the views are built. The resulting action
        // set reflects that user.
        boolean isReferrer = ctx.getUser().hasRole(ctx, "ReferringDoctor");
        boolean isWorkstation = repository.isWorkstation();
        String cname = cvs.getName();
        // The flags below compare the view name against exact strings. These are the names given
        // to the specs in defineExaminationsDetailViewSpec and defineExaminationsViewSpec.
        // Renaming a view there silently changes which buttons it gets here.
        boolean isDetail = cname.equals("pts.patients.Examinations_Detail");
        boolean isDoctor = cname.equals("pts.patients.Examinations_Doc_Detail");
        boolean isPending = cname.equals("pts.patients.Examinations_Pending");
        boolean isMain = cname.equals("pts.patients.Examinations");
        boolean isExamOrder = cname.equals("pts.patients.Examinations.detail.ExaminationOrders");
        // Most button specs are built once here and added to several bars (browse, ViewEntity,
        // EditEntity), so the same object appears in more than one place. The browse bar's
        // ExportTo and DicomTo are fresh instances.
        ActionButtonSpec showImages = new ActionButtonSpec("ShowImages",
                ShowImagesButton.class);
        ActionButtonSpec showImages2 = new ActionButtonSpec("ShowImages2",
                ShowImages2Button.class);
        ActionButtonSpec showDiagnosis = new ActionButtonSpec("ShowDiagnosis",
                ShowDiagnosisButton.class);
        ActionButtonSpec orderExams = new ActionButtonSpec("OrderedExams",
                OrderedExamsButton.class);
        // autoScheduler stays null for viewers. It is only ever added inside branches guarded by
        // isViewer == false, so the null never reaches addAction. Keep that guard on any new place
        // that adds it.
        ActionButtonSpec autoScheduler = null;
        if (isViewer == false) {
            autoScheduler = new ActionButtonSpec("AutoScheduleExam",
                    AutoScheduleExamButton.class);
        }
        ActionButtonSpec diagnosisreport = new ActionButtonSpec("DiagnosisReport",
                PrintDiagnosisButton.class);
        ActionButtonSpec showPatientButton = new ActionButtonSpec("ShowPatient",
                ShowPatientButton.class);
        ActionButtonSpec showExamOrder = new ActionButtonSpec("ShowExaminationOrder",
                ShowExamOrderButton.class);
        // The workflow action uses WorkflowButtonSpec rather than a plain ActionButtonSpec, and it
        // is only added to the entity forms.
        WorkflowButtonSpec workflowButton = new WorkflowButtonSpec("AdvanceWorkflow",
                AdvanceWorkflowButton.class);
        ActionButtonSpec burnCD = new ActionButtonSpec("ExportTo",
                BurnExamCDButton.class);
        ActionButtonSpec exportDicom = new ActionButtonSpec("DicomTo",
                ExportDicomButton.class);
        ActionButtonSpec examTransfer = new ActionButtonSpec("TransferExams",
                ExamTransferButton.class);
        ActionButtonSpec downloadImages = new ActionButtonSpec("DownloadImages",
                DownloadImagesButton.class);
        // The Browse bar is handled first: add, edit and delete, then the image and diagnosis
        // actions, then the optional groups.
        ActionBarSpec actionBar = cvs.getModeSpec(
                "collectionview.Browse").getMainActionBar();
        // Only the patient and main exam lists, outside viewer installs and for non-referring
        // users, get the exam-specific add and delete buttons. Doctor and pending lists, viewers
        // and referring doctors have add and delete removed.
        if (isDoctor == false && isPending == false && isViewer == false && isReferrer == false) {
            // Example: for Examinations_Detail with a non-viewer, non-referring user, all four
            // tested flags are false, so add and delete become AddExamButton and DeleteExamButton.
            actionBar.replaceAction("AddEntity",
                    new ActionButtonSpec("AddEntity",
                            PatientButtons.AddExamButton.class));
            actionBar.replaceAction("DeleteEntity",
                    new ActionButtonSpec("DeleteEntity",
                            PatientButtons.DeleteExamButton.class));
        } else {
            actionBar.removeAction("AddEntity");
            actionBar.removeAction("DeleteEntity");
        }
        // Editing stays available to referring doctors and in the pending list. It is removed only
        // in the doctor list and on viewer installs.
        if (isDoctor == false && isViewer == false) {
            // Example: in the pending list on a full install, isDoctor and isViewer are false, so
            // EditEntity becomes EditExamButton even though add and delete were removed above.
            actionBar.replaceAction("EditEntity",
                    new ActionButtonSpec("EditEntity",
                            PatientButtons.EditExamButton.class));
        } else {
            actionBar.removeAction("EditEntity");
        }
        // Both image viewers go on the Browse bar for every install, clinical viewers included.
        // DownloadImages needs a non-viewer.
        actionBar.addAction(showImages);
        actionBar.addAction(showImages2);
        if (isViewer == false) {
            actionBar.addAction(downloadImages);
        }
        actionBar.addAction(showDiagnosis);
        // DiagnosisReport needs an install that is neither a viewer nor a workstation.
        if ((isViewer == false) && (isWorkstation == false)) {
            actionBar.addAction(diagnosisreport);
        }
        // The order, transfer and export group appears only in the patient, main and pending
        // lists. The doctor and exam-order variants never get it.
        if (isViewer == false && (isDetail || isMain || isPending)) {
            // Example: Examinations_Detail on a non-viewer workstation gets a separator, no
            // ShowExaminationOrder, then TransferExams, ExportTo and DicomTo.
            actionBar.addSeparator();
            if (isWorkstation == false) {
                actionBar.addAction(showExamOrder);
            }
            actionBar.addAction(examTransfer);
            actionBar.addAction(new ActionButtonSpec("ExportTo",
                    BurnExamCDButton.class));
            actionBar.addAction(new ActionButtonSpec("DicomTo",
                    ExportDicomButton.class));
        }
        // DICOM import is offered only in the main Examinations list.
        if (isMain && (isViewer == false)) {
            actionBar.addSeparator();
            actionBar.addAction(new ActionButtonSpec("ImportDicomExams",
                    ImportDicomExamsButton.class));
        }
        // Viewers have no EditEntity, so opening a row falls back to viewing it.
        if (isViewer == true) {
            actionBar.setDefaultActionName("ViewEntity");
        }
        // getEntitySpec must already hold the entity spec. Each mode is fetched by name and
        // skipped when it is absent.
        EntityViewModeSpec emode = (EntityViewModeSpec) cvs.getEntitySpec(entityClass).
                getModeSpec("entityview.ViewEntity");
        if (emode != null) {
            actionBar = emode.getMainActionBar();
            actionBar.addSeparator();
            // The clinical-viewer flag hides the image actions in the entity forms. The browse bar
            // above still gets them.
            if (isClinicalViewer == false) {
                actionBar.addAction(showImages);
                actionBar.addAction(showImages2);
                if (isViewer == false) {
                    actionBar.addAction(downloadImages);
                }
            }
            actionBar.addAction(showDiagnosis);
            actionBar.addSeparator();
            actionBar.addSeparator();
            // ShowPatient is added for every install, viewers included, after two separators.
            actionBar.addAction(showPatientButton);
            // The view form gets TransferExams. The edit form below does not, and gets
            // AutoScheduleExam instead on non-workstation installs.
            if (isViewer == false) {
                if (isWorkstation == false) {
                    actionBar.addAction(showExamOrder);
                    actionBar.addAction(workflowButton);
                }
                actionBar.addAction(examTransfer);
                actionBar.addAction(burnCD);
                actionBar.addAction(exportDicom);
            }
        }
        // EditEntity matches ViewEntity up to ShowPatient. After that, a non-viewer,
        // non-workstation install gets ShowExaminationOrder, AdvanceWorkflow, ExportTo, DicomTo, a
        // separator and AutoScheduleExam.
        emode = (EntityViewModeSpec) cvs.getEntitySpec(entityClass).getModeSpec("entityview.EditEntity");
        if (emode != null) {
            actionBar = emode.getMainActionBar();
            actionBar.addSeparator();
            if (isClinicalViewer == false) {
                actionBar.addAction(showImages);
                actionBar.addAction(showImages2);
                if (isViewer == false) {
                    actionBar.addAction(downloadImages);
                }
            }
            actionBar.addAction(showDiagnosis);
            actionBar.addSeparator();
            actionBar.addSeparator();
            actionBar.addAction(showPatientButton);
            if (isViewer == false) {
                if (isWorkstation == false) {
                    actionBar.addAction(showExamOrder);
                    actionBar.addAction(workflowButton);
                }
                actionBar.addAction(burnCD);
                actionBar.addAction(exportDicom);
                if (isWorkstation == false) {
                    actionBar.addSeparator();
                    actionBar.addAction(autoScheduler);
                }
            }
        }
        // Example: the pending list on a non-viewer, non-workstation install gets a separator,
        // OrderedExams and AutoScheduleExam on its add form. The same list on a workstation gets
        // nothing here.
        emode = (EntityViewModeSpec) cvs.getEntitySpec(entityClass).getModeSpec("entityview.AddEntity");
        if (emode != null) {
            // The exam-order variant's add form gets neither OrderedExams nor AutoScheduleExam.
            if (isExamOrder == false) {
                actionBar = emode.getMainActionBar();
                if (isViewer == false && isWorkstation == false) {
                    actionBar.addSeparator();
                    actionBar.addAction(orderExams);
                    actionBar.addAction(autoScheduler);
                }
            }
        }
    }

    /**
     * Defines the top-level exam lists. info_type 0 gives "pts.patients.Examinations", filtered by
     * DepartmentFilter. info_type 1 gives "pts.patients.Examinations_Pending", filtered by
     * PendingExamsFilter and with its own dictionary title. Both share one 26-row form with
     * series, consumables, check list and user form tabs.
     */
    protected void defineExaminationsViewSpec(int info_type) throws NoahException {
        // The dictionary is used only to look up the pending list's title.
        StringDictionary dictionary = StringDictionary.getInstance();
        // Patients has to be registered already, because it feeds the patient chooser at {13, 2}.
        CollectionViewSpec patients = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.Patients");
        CollectionViewSpec doctors = (CollectionViewSpec) repository.
                getViewSpec("pts.personnel.Doctors");
        CollectionViewSpec requestingDoctors = (CollectionViewSpec) repository.
                getViewSpec("pts.personnel.RequestingDoctors");
        CollectionViewSpec operators = (CollectionViewSpec) repository.
                getViewSpec("pts.personnel.Operators");
        CollectionViewSpec modalities = (CollectionViewSpec) repository.
                getViewSpec("pts.equipment.ModalitiesOnly");
        CollectionViewSpec categories = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableCategories");
        CollectionViewSpec categories1 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableCategories1");
        CollectionViewSpec categories2 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableCategories2");
        CollectionViewSpec categories3 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableCategories3");
        CollectionViewSpec categories4 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableCategories4");
        CollectionViewSpec categories5 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableCategories5");
        CollectionViewSpec subcategories = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableSubCategories");
        CollectionViewSpec subcategories1 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableSubCategories1");
        CollectionViewSpec subcategories2 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableSubCategories2");
        CollectionViewSpec subcategories3 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableSubCategories3");
        CollectionViewSpec subcategories4 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableSubCategories4");
        CollectionViewSpec subcategories5 = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableSubCategories5");
        CollectionViewSpec clinics = (CollectionViewSpec) repository.
                getViewSpec("pts.personnel.Clinics");
        CollectionViewSpec bodyParts = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.AvailableBodyParts");
        CollectionViewSpec organs = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.Organs");
        CollectionViewSpec diseases = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.Diseases");
        CollectionViewSpec medicalPhysisists = (CollectionViewSpec) repository.
                getViewSpec("pts.personnel.MedicalPhysisists");
        CollectionViewSpec nurses = (CollectionViewSpec) repository.
                getViewSpec("pts.personnel.Nurses");
        CollectionViewSpec priorities = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.ExamPriorities");
        CollectionViewSpec insurances = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.InsuranceInstitutes");
        CollectionViewSpec projects = (CollectionViewSpec) repository.
                getViewSpec("pts.parameters.Projects");

        DetailCollectionViewSpec checkList = (DetailCollectionViewSpec) repository.
                getViewSpec("pts.patients.ExamCheckList_detail");
        // The user forms tab is attached only to the top-level lists. The detail variants use
        // series, consumables and check list.
        DetailCollectionViewSpec userForms = (DetailCollectionViewSpec) repository.
                getViewSpec("pts.basic.UserForms_detail");

        DetailCollectionViewSpec consumables = (DetailCollectionViewSpec) repository.
                getViewSpec("pts.equipment.WherehouseActions_forExam_detail");
        DetailCollectionViewSpec series = (DetailCollectionViewSpec) repository.
                getViewSpec("pts.patients.ExamSeries");
        Class entityClass = PtsImagingExamination.class;
        // Defaults are an empty name and icon path, no filter and no custom title. Cases 0 and 1
        // overwrite them.
        String viewName = "";
        String iconClassPath = "";
        CollectionViewSpec.DynamicFilter filter = null;
        String defaultTitle = null;

        // Any other value leaves viewName empty and filter null.
        switch (info_type) {
            case 0:  // exams
                viewName = "pts.patients.Examinations";
                iconClassPath = "/com/elvovia/medical/apps/pacs/resources/icons/exams.png";
                // DepartmentFilter and PendingExamsFilter are held as a
                // CollectionViewSpec.DynamicFilter and applied to the view only after it is built.
                filter = new DepartmentFilter();
                break;
            case 1:  // pending exams
                viewName = "pts.patients.Examinations_Pending";
                iconClassPath = "/com/elvovia/medical/apps/pacs/resources/icons/exams2.png";
                // The pending list gets its title from the dictionary key
                // "Collection.pts.patients.Examinations_Pending". The normal list keeps the
                // default title.
                defaultTitle = dictionary.getString("Collection.pts.patients.Examinations_Pending");
                filter = new PendingExamsFilter();
                break;
        }
        // examID and secID are 15 wide, copyable when not editable and uppercased. The detail
        // lists show them 10 wide.
        EntityFieldSpec examID = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "examID");
        ((StringFieldSpec) examID).setWidth(15);
        ((StringFieldSpec) examID).setAllowCopyWhenNotEditable(true);
        ((StringFieldSpec) examID).setUpperCaseConverter();
        EntityFieldSpec secID = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "secondaryExamID");
        ((StringFieldSpec) secID).setWidth(15);
        ((StringFieldSpec) secID).setAllowCopyWhenNotEditable(true);
        ((StringFieldSpec) secID).setUpperCaseConverter();
        EntityFieldSpec category = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "category", categories, "name", "name", 10, false);
        ((OptionsFieldSpec) category).setRefreshOnChange(true);
        ((OptionsFieldSpec) category).setWidth(20);
        EntityFieldSpec category1 = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "category1", categories1, "name", "name", 10, false);
        ((OptionsFieldSpec) category1).setRefreshOnChange(true);
        ((OptionsFieldSpec) category1).setWidth(20);
        EntityFieldSpec category2 = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "category2", categories2, "name", "name", 10, false);
        ((OptionsFieldSpec) category2).setRefreshOnChange(true);
        ((OptionsFieldSpec) category2).setWidth(20);
        EntityFieldSpec category3 = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "category3", categories3, "name", "name", 10, false);
        ((OptionsFieldSpec) category3).setRefreshOnChange(true);
        ((OptionsFieldSpec) category3).setWidth(20);
        EntityFieldSpec category4 = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "category4", categories4, "name", "name", 10, false);
        ((OptionsFieldSpec) category4).setRefreshOnChange(true);
        ((OptionsFieldSpec) category4).setWidth(20);
        EntityFieldSpec category5 = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "category5", categories5, "name", "name", 10, false);
        ((OptionsFieldSpec) category5).setRefreshOnChange(true);
        ((OptionsFieldSpec) category5).setWidth(20);
        EntityFieldSpec subcategory = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "subCategory", subcategories, "name");
        ((OptionsFieldSpec) subcategory).setRefreshOnChange(true);
        ((OptionsFieldSpec) subcategory).setWidth(20);
        EntityFieldSpec subcategory1 = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "subCategory1", subcategories1, "name");
        ((OptionsFieldSpec) subcategory1).setRefreshOnChange(true);
        ((OptionsFieldSpec) subcategory1).setWidth(20);
        EntityFieldSpec subcategory2 = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "subCategory2", subcategories2, "name");
        ((OptionsFieldSpec) subcategory2).setRefreshOnChange(true);
        ((OptionsFieldSpec) subcategory2).setWidth(20);
        EntityFieldSpec subcategory3 = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "subCategory3", subcategories3, "name");
        ((OptionsFieldSpec) subcategory3).setRefreshOnChange(true);
        ((OptionsFieldSpec) subcategory3).setWidth(20);
        EntityFieldSpec subcategory4 = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "subCategory4", subcategories4, "name");
        ((OptionsFieldSpec) subcategory4).setRefreshOnChange(true);
        ((OptionsFieldSpec) subcategory4).setWidth(20);
        EntityFieldSpec subcategory5 = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "subCategory5", subcategories5, "name");
        ((OptionsFieldSpec) subcategory5).setRefreshOnChange(true);
        ((OptionsFieldSpec) subcategory5).setWidth(20);
        // There is one performed flag per category. Each flag joins its category and subcategory
        // in a single form cell through the catFields arrays.
        EntityFieldSpec catPerformed = new BooleanFieldSpec(
                "pts.patients.Examinations", entityClass, "categoryPerformed");
        EntityFieldSpec catPerformed1 = new BooleanFieldSpec(
                "pts.patients.Examinations", entityClass, "category1Performed");
        EntityFieldSpec catPerformed2 = new BooleanFieldSpec(
                "pts.patients.Examinations", entityClass, "category2Performed");
        EntityFieldSpec catPerformed3 = new BooleanFieldSpec(
                "pts.patients.Examinations", entityClass, "category3Performed");
        EntityFieldSpec catPerformed4 = new BooleanFieldSpec(
                "pts.patients.Examinations", entityClass, "category4Performed");
        EntityFieldSpec catPerformed5 = new BooleanFieldSpec(
                "pts.patients.Examinations", entityClass, "category5Performed");
        // Many properties get two specs: an options chooser for the form and a dotted-path string
        // with a 2 suffix for the browse columns. Priority, bodyPart, organ and disease all follow
        // this pattern.
        EntityFieldSpec examPriority = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "priority", priorities, "name", "name", 10, false);
        ((OptionsFieldSpec) examPriority).setWidth(20);
        EntityFieldSpec examPriority2 = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "priority.name");
        ((StringFieldSpec) examPriority2).setWidth(15);
        EntityFieldSpec bodyPart = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "bodyPart", bodyParts, "name", "name", 10, false);
        ((OptionsFieldSpec) bodyPart).setWidth(20);
        EntityFieldSpec bodyPart2 = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "bodyPart.name");
        ((StringFieldSpec) bodyPart2).setWidth(20);
        EntityFieldSpec organ = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "organ", organs, "name", "name", 10, false);
        ((OptionsFieldSpec) organ).setWidth(20);
        EntityFieldSpec organ2 = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "organ.name");
        ((StringFieldSpec) organ2).setWidth(20);
        EntityFieldSpec disease = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "disease", diseases, "name", "name", 10, false);
        ((OptionsFieldSpec) disease).setWidth(20);
        EntityFieldSpec disease2 = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "disease.name");
        ((StringFieldSpec) disease2).setWidth(20);
        // date is required and refreshes the form on change. The same object is both a browse
        // column and the first field of the dateFields cell.
        EntityFieldSpec date = new DateFieldSpec("pts.patients.Examinations",
                entityClass, "date");
        ((DateFieldSpec) date).setWidth(10);
        ((DateFieldSpec) date).setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        ((DateFieldSpec) date).setRequired(true);
        ((DateFieldSpec) date).setRefreshOnChange(true);
        EntityFieldSpec time = new TimeFieldSpec("pts.patients.Examinations",
                entityClass, "time");
        ((TimeFieldSpec) time).setWidth(7);
        ((TimeFieldSpec) time).setFormat(new SimpleDateFormat("HH:mm"));
        ((TimeFieldSpec) time).setRequired(true);
        // esExists holds appointmentVerification. It is the first browse column and the third
        // field of the dateFields cell.
        EntityFieldSpec esExists = new BooleanFieldSpec(
                "pts.patients.Examinations", entityClass, "appointmentVerification");
        ((BooleanFieldSpec) esExists).setWidth(5);
        EntityFieldSpec duration = new NumberFieldSpec("pts.patients.Examinations",
                entityClass, "duration");
        ((NumberFieldSpec) duration).setWidth(5);
        ((NumberFieldSpec) duration).setFormat(DecimalFormat.getIntegerInstance());
        EntityFieldSpec isEveningPart = new BooleanFieldSpec("pts.patients.Examinations",
                entityClass, "isEveningExam");
        ((BooleanFieldSpec) isEveningPart).setWidth(5);
        // This sets ExamStatesFilter on the spec object returned for ExamStates, not on a copy
        // made here. It runs once for the normal call and again for the pending call.
        CollectionViewSpec examStates = (CollectionViewSpec) repository.
                getViewSpec("pts.patients.ExamStates");
        examStates.setFilter(new ExamStatesFilter());
        // state has no width here and is required. state2 is its 15-wide browse column.
        EntityFieldSpec state = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "state", examStates, "name");
        ((OptionsFieldSpec) state).setRequired(true);
        EntityFieldSpec state2 = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "state.name");
        ((StringFieldSpec) state2).setWidth(15);
        EntityFieldSpec companionName = new StringFieldSpec(
                "pts.patients.Examinations", entityClass, "companionName");
        ((StringFieldSpec) companionName).setWidth(20);
        EntityFieldSpec externalStorage = new StringFieldSpec(
                "pts.patients.Examinations", entityClass, "externalStorageLocation");
        ((StringFieldSpec) externalStorage).setWidth(20);
        // Patients are picked by fullName and filtered by typing the last name. Changing the
        // patient refreshes the form.
        EntityFieldSpec patient = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "patient", patients, "fullName");
        ((OptionsFieldSpec) patient).setFilterField("lastName");
        ((OptionsFieldSpec) patient).setRefreshOnChange(true);
        // clinic and requestingDoctor are the form choosers at {17, 2} and {17, 1}. Their browse
        // columns are clinic2 and reqDocName.
        EntityFieldSpec clinic = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "clinic", clinics, "name");
        EntityFieldSpec requestingDoctor = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "requestingDoctor", requestingDoctors,
                "fullName");
        // firstDoc chooses diagnosingDoctor and doc chooses firstDiagnosingDoctor, both listing
        // the Doctors spec by fullName. doc goes to {18, 1} and firstDoc to {19, 1}.
        EntityFieldSpec firstDoc = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "diagnosingDoctor", doctors, "fullName");
        EntityFieldSpec doc = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "firstDiagnosingDoctor",
                doctors, "fullName");
        // Insurance can be left empty. Changing it refreshes the form, as does changing examPrice.
        EntityFieldSpec insurance = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "insurance", insurances, "name",
                "name", 10, false);
        ((OptionsFieldSpec) insurance).setRefreshOnChange(true);
        ((OptionsFieldSpec) insurance).setHasNullOption(true);
        ((OptionsFieldSpec) patient).setRequired(true);
        EntityFieldSpec clinic2 = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "clinic.name");
        ((StringFieldSpec) clinic2).setWidth(15);
        EntityFieldSpec fatherName = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "patient.fatherName");
        ((StringFieldSpec) fatherName).setWidth(20);
        EntityFieldSpec motherName = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "patient.motherName");
        ((StringFieldSpec) motherName).setWidth(20);
        // Two specs are made for each patient ID. patID and sid are read-only form fields. patID2
        // and sid2 are the browse columns.
        EntityFieldSpec patID = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "patient.patientID");
        ((StringFieldSpec) patID).setWidth(10);
        ((StringFieldSpec) patID).setEditable(false);
        EntityFieldSpec sid = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "patient.secondaryPatientID");
        ((StringFieldSpec) sid).setWidth(10);
        ((StringFieldSpec) sid).setEditable(false);
        EntityFieldSpec patID2 = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "patient.patientID");
        ((StringFieldSpec) patID2).setWidth(10);
        EntityFieldSpec sid2 = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "patient.secondaryPatientID");
        ((StringFieldSpec) sid2).setWidth(10);
        ((OptionsFieldSpec) patient).setRefreshOnChange(true);
        // lastName holds patient.fullNameLatin. It goes to {14, 1} and can be copied when not
        // editable.
        EntityFieldSpec lastName = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "patient.fullNameLatin");
        ((StringFieldSpec) lastName).setWidth(20);
        ((StringFieldSpec) lastName).setAllowCopyWhenNotEditable(true);
        // Age, height and weight are labelled under viewName, so the normal and pending lists each
        // use their own name.
        EntityFieldSpec patientAge = new NumberFieldSpec(viewName, entityClass, "patientAge");
        ((NumberFieldSpec) patientAge).setWidth(3);
        ((NumberFieldSpec) patientAge).setIntegerFormat();
        // For info_type 1 these three specs are labelled under pts.patients.Examinations_Pending.
        // Height at {16, 1} uses 0.00, weight at {16, 2} uses ##0.0, and patientAge sits at {14,
        // 2}.
        EntityFieldSpec patientHeight = new NumberFieldSpec(viewName, entityClass, "patientHeight");
        ((NumberFieldSpec) patientHeight).setWidth(5);
        ((NumberFieldSpec) patientHeight).setFormat(new DecimalFormat("0.00"));
        EntityFieldSpec patientWeight = new NumberFieldSpec(viewName, entityClass, "patientWeight");
        ((NumberFieldSpec) patientWeight).setWidth(5);
        ((NumberFieldSpec) patientWeight).setFormat(new DecimalFormat("##0.0"));
        // The three doctor-name browse columns are 40 wide. firstDocName comes before diagDocName
        // in the browse list.
        EntityFieldSpec reqDocName = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "requestingDoctor.fullName");
        ((StringFieldSpec) reqDocName).setWidth(40);
        EntityFieldSpec diagDocName = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "diagnosingDoctor.fullName");
        ((StringFieldSpec) diagDocName).setWidth(40);
        EntityFieldSpec firstDocName = new StringFieldSpec(
                "pts.patients.Examinations", entityClass, "firstDiagnosingDoctor.fullName");
        ((StringFieldSpec) firstDocName).setWidth(40);
        // diagDocPresence sits at {19, 2} and medicalPhysisistPresence at {21, 2}, each beside its
        // person chooser.
        EntityFieldSpec diagDocExists = new BooleanFieldSpec(
                "pts.patients.Examinations", entityClass, "diagDocPresence");
        EntityFieldSpec medicalPhysisistExists = new BooleanFieldSpec(
                "pts.patients.Examinations", entityClass, "medicalPhysisistPresence");
        // operator goes to {20, 2}, medicalPhysisist to {21, 1} and nurse to {18, 2}. operatorName
        // and physisistName are the 40-wide browse columns for the first two.
        EntityFieldSpec operator = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "operator", operators, "fullName");
        EntityFieldSpec medicalPhysisist = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "medicalPhysisist",
                medicalPhysisists, "fullName");
        EntityFieldSpec nurse = new OptionsFieldSpec("pts.patients.Examinations",
                entityClass, "nurse", nurses, "fullName");
        EntityFieldSpec operatorName = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "operator.fullName");
        ((StringFieldSpec) operatorName).setWidth(40);
        EntityFieldSpec physisistName = new StringFieldSpec(
                "pts.patients.Examinations", entityClass, "medicalPhysisist.fullName");
        ((StringFieldSpec) physisistName).setWidth(40);
        // studyDescription is both a browse column and the form cell spanning row 8, 64 wide in
        // both places.
        EntityFieldSpec studyDescription = new StringFieldSpec(
                "pts.patients.Examinations", entityClass, "studyDescription");
        ((StringFieldSpec) studyDescription).setWidth(64);
        EntityFieldSpec categoryName = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "categorization");
        ((StringFieldSpec) categoryName).setWidth(30);
        // The modality chooser at {20, 1} refreshes the form on change. modality (modality.name)
        // and modality2 (examModalityType) are the browse columns.
        EntityFieldSpec modalities2 = new OptionsFieldSpec(
                "pts.patients.Examinations", entityClass, "modality", modalities, "name");
        ((OptionsFieldSpec) modalities2).setRefreshOnChange(true);
        EntityFieldSpec modality = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "modality.name");
        ((StringFieldSpec) modality).setWidth(20);
        EntityFieldSpec modality2 = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "examModalityType");
        ((StringFieldSpec) modality2).setWidth(4);
        ((StringFieldSpec) modality2).setUpperCaseConverter();
        // comments2 spans row 23, 64 wide and 6 lines high. This is one row lower than in the
        // detail form, because dap and exposureTime take row 22 here.
        EntityFieldSpec comments2 = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "comments");
        ((StringFieldSpec) comments2).setMultiLine(true);
        ((StringFieldSpec) comments2).setWidth(64);
        ((StringFieldSpec) comments2).setHeight(6);
        EntityFieldSpec examPrice = new NumberFieldSpec(
                "pts.patients.Examinations", entityClass, "examPrice");
        ((NumberFieldSpec) examPrice).setWidth(10);
        ((NumberFieldSpec) examPrice).setFormat(new DecimalFormat("#,##0.00"));
        ((NumberFieldSpec) examPrice).setRefreshOnChange(true);
        EntityFieldSpec patientPrice = new NumberFieldSpec(
                "pts.patients.Examinations", entityClass, "patientPrice");
        ((NumberFieldSpec) patientPrice).setWidth(10);
        ((NumberFieldSpec) patientPrice).setEditable(false);
        ((NumberFieldSpec) patientPrice).setFormat(new DecimalFormat("#,##0.00"));
        // dap uses ##0.0, so 12.34 shows as 12.3. It sits at {22, 1} and is also a browse column,
        // as is exposureTime at {22, 2}.
        EntityFieldSpec DAP = new NumberFieldSpec(
                "pts.patients.Examinations", entityClass, "dap");
        ((NumberFieldSpec) DAP).setWidth(5);
        ((NumberFieldSpec) DAP).setFormat(new DecimalFormat("##0.0"));
        EntityFieldSpec expTime = new NumberFieldSpec(
                "pts.patients.Examinations", entityClass, "exposureTime");
        ((NumberFieldSpec) expTime).setWidth(5);
        ((NumberFieldSpec) expTime).setIntegerFormat();
        // eprojectSpec is the browse column project.name. The form uses projectSpec2 at {26, 1},
        // which is labelled under viewName.
        EntityFieldSpec eprojectSpec = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "project.name");
        // esecID is the form's secondary exam ID at {26, 2}. secID is the browse column for the
        // same property.
        EntityFieldSpec esecID = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "secondaryExamID");
        ((StringFieldSpec) esecID).setWidth(10);
        ((StringFieldSpec) esecID).setUpperCaseConverter();
        EntityFieldSpec transferedFrom = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "transferedFrom.name");
        EntityFieldSpec diagnosisText = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "diagnosisText.text");
        ((StringFieldSpec) diagnosisText).setVisible(false);
        EntityFieldSpec projectSpec2 = new OptionsFieldSpec(viewName, entityClass, "project", projects, "name");
        ((OptionsFieldSpec) projectSpec2).setWidth(20);
        // patientFullName reads patient.lastName and patientFullName2 reads patient.firstName, 30
        // and 20 wide, both uppercased. Both are browse columns only.
        EntityFieldSpec patientFullName = new StringFieldSpec(
                "pts.patients.Examinations", entityClass, "patient.lastName");
        ((StringFieldSpec) patientFullName).setWidth(30);
        ((StringFieldSpec) patientFullName).setUpperCaseConverter();
        EntityFieldSpec patientFullName2 = new StringFieldSpec(
                "pts.patients.Examinations", entityClass, "patient.firstName");
        ((StringFieldSpec) patientFullName2).setWidth(20);
        ((StringFieldSpec) patientFullName2).setUpperCaseConverter();
        EntityFieldSpec examOrderCode = new StringFieldSpec("pts.patients.Examinations",
                entityClass, "examinationOrder.code");
        ((StringFieldSpec) examOrderCode).setWidth(8);

        // Each group fills one form cell. It holds a category, its subcategory and whether it was
        // performed. dateFields does the same for date, time and appointmentVerification.
        EntityFieldSpec catFields[] = {category, subcategory, catPerformed};
        EntityFieldSpec catFields1[] = {category1, subcategory1, catPerformed1};
        EntityFieldSpec catFields2[] = {category2, subcategory2, catPerformed2};
        EntityFieldSpec catFields3[] = {category3, subcategory3, catPerformed3};
        EntityFieldSpec catFields4[] = {category4, subcategory4, catPerformed4};
        EntityFieldSpec catFields5[] = {category5, subcategory5, catPerformed5};
        EntityFieldSpec dateFields[] = {date, time, esExists};
        // Browse columns, newest first by date then time. The appointment flag comes first, and
        // the hidden diagnosisText comes last.
        EntityFieldSpec fs[] = new EntityFieldSpec[]{esExists, examID, secID, examOrderCode, date,
                    time, state2, patID2, sid2, patientFullName, patientFullName2, fatherName,
                    motherName, categoryName, bodyPart2, isEveningPart, modality2, modality,
                    examPriority2, studyDescription, organ2, disease2, DAP, expTime, firstDocName,
                    diagDocName, clinic2, reqDocName, operatorName, physisistName, externalStorage,
                    transferedFrom, eprojectSpec, diagnosisText};

        // Entries in the int[][] layout pair by position with the Object[] of form fields. Both
        // arrays have 42 entries, so a new form field needs a layout entry at the same index. Each
        // entry is {row, column} or {row, column, 2}. For example, dateFields is the 14th field
        // and goes to {11, 1, 2}, and patient is the 18th and goes to {13, 2}. The arrays of three
        // fields (category groups, dateFields) share one cell each.
        CollectionViewSpec cvs = CollectionViewSpec.createCollectionViewSpec(ctx, viewName,
                iconClassPath, EntitiesSetup.getCollectionRef(ctx, "pts.patients.Examinations"),
                entityClass, new OrderByField[]{new OrderByField("date", false),
                    new OrderByField("time", false)}, fs, "pts.patients.Examination", 26, 3,
                new Object[]{examID, examPriority, catFields, catFields1,
                    catFields2, catFields3, catFields4, catFields5, studyDescription,
                    bodyPart, isEveningPart, organ, disease, dateFields, duration, state,
                    patID, patient, lastName, patientAge, insurance, patientHeight,
                    patientWeight, requestingDoctor, clinic, doc, nurse, firstDoc, diagDocExists,
                    modalities2, operator, medicalPhysisist, medicalPhysisistExists, DAP, expTime,
                    comments2, companionName, externalStorage, examPrice, patientPrice, projectSpec2, esecID},
                new int[][]{{1, 1}, {1, 2}, {2, 1, 2}, {3, 1, 2}, {4, 1, 2},
                    {5, 1, 2}, {6, 1, 2}, {7, 1, 2}, {8, 1, 2}, {9, 1}, {9, 2},
                    {10, 1}, {10, 2}, {11, 1, 2}, {12, 1}, {12, 2}, {13, 1},
                    {13, 2}, {14, 1}, {14, 2}, {15, 1}, {16, 1}, {16, 2}, {17, 1},
                    {17, 2}, {18, 1}, {18, 2}, {19, 1}, {19, 2}, {20, 1}, {20, 2},
                    {21, 1}, {21, 2}, {22, 1}, {22, 2}, {23, 1, 2}, {24, 1}, {24, 2},
                    {25, 1}, {25, 2}, {26, 1}, {26, 2}},
                new DetailInfoViewSpec[]{series, consumables, checkList, userForms},
                false);
        // After inserting an exam, the form closes instead of staying open for editing.
        cvs.getEntitySpec(entityClass).setEditAfterInsert(false);
        ((CollectionViewModeSpec) cvs.getModeSpec("collectionview.Select")).
                setPreferredSize(new Dimension(750, 220));
        // The form built above has 26 rows and a column count of 3, and every layout position
        // names column 1 or 2. Its tabs are series, consumables, check list and user forms, in
        // that order. For info_type 0 defaultTitle is null, and the title from creation stays.
        if (defaultTitle != null) {
            cvs.setTitle(defaultTitle);
        }
        // The filter chosen in the switch is set after creation and replaces nothing set here. For
        // an unmatched info_type, it is null.
        cvs.setFilter(filter);
        // Buttons are chosen by viewName. "pts.patients.Examinations" gets the DICOM import, and
        // both names get the order, transfer and export group.
        addExamDetailButtons(cvs, entityClass);
        // These are the same audit settings as the Patients view, but here they are applied before
        // registration rather than after it.
        cvs.getEntitySpec(entityClass).setAuditableOperation(3);
        cvs.setAuditableDelete(true);
        cvs.setAuditableView(true);
        // Registration follows the buttons and audit flags, so both the normal and the pending
        // spec go in complete.
        repository.defineViewSpec(cvs);
    }

    /**
     * A browse-only list of exam priorities, ordered by name. The exam forms use it as the
     * priority options source. No entity form is attached.
     */
    protected void defineExamPrioritiesViewSpec() throws NoahException {
        Class entityClass = PtsExamPriority.class;
        EntityFieldSpec name = new StringFieldSpec("pts.patients.ExamPriorities",
                entityClass, "name");
        ((StringFieldSpec) name).setWidth(30);
        // Uses the plain constructor with no icon and a single Browse mode. Nothing in this method
        // adds Select or Confirm modes.
        CollectionViewSpec priorityView = new CollectionViewSpec("pts.patients.ExamPriorities", null);
        priorityView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.patients.ExamPriorities"));
        EntityFieldSpec fs[] = {name};
        CollectionViewModeSpec mode = new CollectionViewModeSpec(priorityView, "collectionview.Browse");
        mode.setOrderByField(new OrderByField("name"));
        mode.setFields(fs);
        priorityView.addModeSpec(mode);
        repository.defineViewSpec(priorityView);
    }

    /**
     * A browse-only list of exam order priorities, ordered by name, with no entity form.
     */
    protected void defineExamOrderPrioritiesViewSpec() throws NoahException {
        Class entityClass = PtsExamOrderPriority.class;
        EntityFieldSpec name = new StringFieldSpec("pts.patients.ExamOrderPriorities",
                entityClass, "name");
        ((StringFieldSpec) name).setWidth(30);
        // Same shape as ExamPriorities, bound to the ExamOrderPriorities collection.
        CollectionViewSpec priorityView = new CollectionViewSpec("pts.patients.ExamOrderPriorities", null);
        priorityView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.patients.ExamOrderPriorities"));
        EntityFieldSpec fs[] = {name};
        CollectionViewModeSpec mode = new CollectionViewModeSpec(priorityView, "collectionview.Browse");
        mode.setOrderByField(new OrderByField("name"));
        mode.setFields(fs);
        priorityView.addModeSpec(mode);
        repository.defineViewSpec(priorityView);
    }

    /**
     * A browse-only list of exam order statuses, ordered by name, with no entity form.
     */
    protected void defineExamOrderStatusesViewSpec() throws NoahException {
        Class entityClass = PtsExamOrderStatus.class;
        EntityFieldSpec name = new StringFieldSpec("pts.patients.ExamOrderStatuses",
                entityClass, "name");
        ((StringFieldSpec) name).setWidth(30);
        // Same shape again, bound to the ExamOrderStatuses collection.
        CollectionViewSpec statusView = new CollectionViewSpec("pts.patients.ExamOrderStatuses", null);
        statusView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.patients.ExamOrderStatuses"));
        EntityFieldSpec fs[] = {name};
        CollectionViewModeSpec mode = new CollectionViewModeSpec(statusView, "collectionview.Browse");
        mode.setOrderByField(new OrderByField("name"));
        mode.setFields(fs);
        statusView.addModeSpec(mode);
        repository.defineViewSpec(statusView);
    }

    /**
     * A browse-only list of patient mobilities, ordered by name, with no entity form.
     */
    protected void definePatientMobilitiesViewSpec() throws NoahException {
        Class entityClass = PtsPatientMobility.class;
        EntityFieldSpec name = new StringFieldSpec("pts.patients.PatientMobilities",
                entityClass, "name");
        ((StringFieldSpec) name).setWidth(30);
        // Same shape, bound to the PatientMobilities collection. The local name statusView is the
        // same as in the order status method.
        CollectionViewSpec statusView = new CollectionViewSpec("pts.patients.PatientMobilities", null);
        statusView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.patients.PatientMobilities"));
        EntityFieldSpec fs[] = {name};
        CollectionViewModeSpec mode = new CollectionViewModeSpec(statusView, "collectionview.Browse");
        mode.setOrderByField(new OrderByField("name"));
        mode.setFields(fs);
        statusView.addModeSpec(mode);
        repository.defineViewSpec(statusView);
    }

    /**
     * Defines the check list shown on each exam. It is a detail from relation "checkList" back to
     * "examination". Its form shows the item name read-only next to the editable checked flag.
     */
    protected void defineExamCheckListDetailsViewSpec() throws NoahException {
        Class entityClass = PtsExamCheckListRel.class;
        // checkList.code is 6 wide and appears only as a browse column. The form shows the name
        // and the checked flag.
        StringFieldSpec key = new StringFieldSpec("pts.patients.ExamCheckListRel",
                entityClass, "checkList.code");
        key.setWidth(6);
        StringFieldSpec name = new StringFieldSpec("pts.patients.ExamCheckListRel",
                entityClass, "checkList.name");
        name.setWidth(15);
        name.setEditable(false);
        BooleanFieldSpec checked = new BooleanFieldSpec("pts.patients.ExamCheckListRel",
                entityClass, "checked");
        // The list hangs under an exam through checkList and examination and is ordered by name.
        // Its form is 1 row by 2 columns, with the read-only name at {1, 1} and checked at {1, 2},
        // and it has no detail tabs.
        DetailCollectionViewSpec checkList = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
                "pts.patients.ExamCheckList_detail",
                null,
                EntitiesSetup.getCollectionRef(ctx, "pts.patients.ExamCheckListRel"),
                "checkList", "examination",
                entityClass, new OrderByField("name"),
                new EntityFieldSpec[]{key, name, checked},
                "pts.patients.ExamCheckListRel", 1, 2,
                new EntityFieldSpec[]{name, checked},
                new int[][]{{1, 1}, {1, 2}}, null);
        // The bar is adjusted before registration, so the exam views that fetch this spec later
        // see the reduced bar.
        addExamCheckListDetailButtons(checkList, entityClass);
        repository.defineViewSpec(checkList);
    }

    /**
     * Defines the user forms tab on each exam, related by "userForm" and "examination". Name and
     * description are read-only, and filling in a form is the only action.
     */
    protected void defineUserFormsDetailsViewSpec() throws NoahException {
        Class entityClass = PtsUserForm.class;
        // code is a 6-wide browse column only. name and description, both read-only, fill the
        // form.
        StringFieldSpec key = new StringFieldSpec("pts.basic.UserForms",
                entityClass, "code");
        key.setWidth(6);
        StringFieldSpec name = new StringFieldSpec("pts.basic.UserForms",
                entityClass, "name");
        name.setWidth(15);
        name.setEditable(false);
        StringFieldSpec desc = new StringFieldSpec("pts.basic.UserForms",
                entityClass, "description");
        desc.setWidth(40);
        desc.setEditable(false);
        // Related by userForm and examination and ordered by name. The form is 2 rows by 2
        // columns, with name at {1, 1} and description spanning row 2.
        DetailCollectionViewSpec userForms = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
                "pts.basic.UserForms_detail",
                null,
                EntitiesSetup.getCollectionRef(ctx, "pts.basic.UserForms"),
                "userForm", "examination",
                entityClass, new OrderByField("name"),
                new EntityFieldSpec[]{key, name, desc},
                "pts.basic.UserForm", 2, 2,
                new EntityFieldSpec[]{name, desc},
                new int[][]{{1, 1}, {2, 1, 2}}, null);
        addUserFormsDetailButtons(userForms, entityClass);
        repository.defineViewSpec(userForms);
    }

    /**
     * Defines the series tab on each exam, related by "examSeriesList" and "examination" and
     * ordered by series number. All actions are removed, so the list is read-only.
     */
    protected void defineExamSeriesDetailsViewSpec() throws NoahException {
        Class entityClass = PtsExamSeries.class;
        StringFieldSpec desc = new StringFieldSpec("pts.patients.ExamSeries",
                entityClass, "description");
        desc.setWidth(20);
        StringFieldSpec protocol = new StringFieldSpec("pts.patients.ExamSeries",
                entityClass, "protocolName");
        protocol.setWidth(15);
        NumberFieldSpec num = new NumberFieldSpec("pts.patients.ExamSeries",
                entityClass, "number");
        // Example: a series number of 12.6 is shown as "13". An image count of 1500 is shown as
        // "1500", with no grouping.
        num.setFormat(new DecimalFormat("#####"));
        NumberFieldSpec imageCount = new NumberFieldSpec("pts.patients.ExamSeries",
                entityClass, "imageCount");
        imageCount.setFormat(new DecimalFormat("###0"));
        // Ordered by number. The browse list shows number, description, protocol and image count,
        // while the 1-by-1 form shows only the number.
        DetailCollectionViewSpec series = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
                "pts.patients.ExamSeries",
                null,
                EntitiesSetup.getCollectionRef(ctx, "pts.patients.ExamSeries"),
                "examSeriesList", "examination",
                entityClass, new OrderByField("number"),
                new EntityFieldSpec[]{num, desc, protocol, imageCount},
                "pts.patients.ExamSeries", 1, 1,
                new EntityFieldSpec[]{num},
                new int[][]{{1, 1}}, null);
        // removeAllActions leaves the Browse bar with no actions at all, including the defaults
        // that the check list and consumables lists keep.
        ActionBarSpec actions = series.getModeSpec("collectionview.Browse").getMainActionBar();
        actions.removeAllActions();
        repository.defineViewSpec(series);
    }

    /**
     * Defines the flat per-exam source for the exam print layout. It holds patient data,
     * department, report name, both doctors with their titles, and the diagnosis converted for
     * printing.
     */
    protected void defineExaminationsPrintViewSpec() throws NoahException {
        Class examEntityClass = PtsImagingExamination.class;
        // No icon. Bound to the Examinations collection and typed against PtsImagingExamination,
        // like the on-screen exam lists.
        CollectionViewSpec examls = new CollectionViewSpec("pts.patients.ExaminationPrint", null);
        examls.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.patients.Examinations"));
        EntityFieldSpec examID = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "examID");
        EntityFieldSpec category = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "category.name");
        EntityFieldSpec subcategory = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "subCategory.name");
        EntityFieldSpec date = new DateFieldSpec("pts.patients.Examinations",
                examEntityClass, "date");
        ((DateFieldSpec) date).setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        EntityFieldSpec lastName = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "patient.lastName");
        ((StringFieldSpec) lastName).setWidth(40);
        ((StringFieldSpec) lastName).setUpperCaseConverter();
        EntityFieldSpec firstName = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "patient.firstName");
        ((StringFieldSpec) firstName).setWidth(40);
        ((StringFieldSpec) firstName).setUpperCaseConverter();
        EntityFieldSpec fatherName = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "patient.fatherName");
        ((StringFieldSpec) fatherName).setWidth(40);
        ((StringFieldSpec) fatherName).setUpperCaseConverter();
        EntityFieldSpec birthDate = new DateFieldSpec("pts.patients.Examinations",
                examEntityClass, "patient.birthDate");
        ((DateFieldSpec) birthDate).setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        // patientAge is labelled under pts.patients.ExaminationPrint, while the other columns use
        // pts.patients.Examinations.
        EntityFieldSpec age = new NumberFieldSpec("pts.patients.ExaminationPrint",
                examEntityClass, "patientAge");
        ((NumberFieldSpec) age).setWidth(2);
        ((NumberFieldSpec) age).setIntegerFormat();
        EntityFieldSpec patientID = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "patient.patientID");
        EntityFieldSpec suplPatientID = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "patient.secondaryPatientID");
        EntityFieldSpec patientIns = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "patient.insurance.name");
        EntityFieldSpec clinic = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "clinic.name");
        // doc and docTitle read firstDiagnosingDoctor's name and title. firstDoc and firstDocTitle
        // read diagnosingDoctor's.
        EntityFieldSpec doc = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "firstDiagnosingDoctor.fullName");
        EntityFieldSpec docTitle = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "firstDiagnosingDoctor.title.name");
        EntityFieldSpec firstDoc = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "diagnosingDoctor.fullName");
        EntityFieldSpec firstDocTitle = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "diagnosingDoctor.title.name");
        // The department name and report name come through the exam's modality, so each exam
        // prints under its modality's department.
        EntityFieldSpec dep = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "modality.department.name");
        EntityFieldSpec reportName = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "modality.department.reportName");
        EntityFieldSpec diagnosisText = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "diagnosisText.text");
        ((StringFieldSpec) diagnosisText).setTextConverter(new Html2JasperConverter.ValueConverter());
        // secretary is reached through the diagnosis text, not through the exam itself.
        EntityFieldSpec secretary = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "diagnosisText.secretary.fullName");
        EntityFieldSpec externalStorageLocation = new StringFieldSpec("pts.patients.Examinations",
                examEntityClass, "externalStorageLocation");
        // Twenty-two columns in this order, most of them with no width set. Browse is the default
        // mode.
        EntityFieldSpec fs[] = {examID, reportName, dep, date, patientID, suplPatientID, lastName, firstName, fatherName,
            birthDate, age, patientIns, category, subcategory, doc, docTitle, firstDoc, firstDocTitle, clinic, diagnosisText, secretary, externalStorageLocation};
        CollectionViewModeSpec mode = new CollectionViewModeSpec(examls, "collectionview.Browse");
        mode.setFields(fs);
        examls.addModeSpec(mode);
        examls.setDefaultMode("collectionview.Browse");
        repository.defineViewSpec(examls);
    }

    /**
     * Registers the exam schedule view under "pts.schedule.ExamsSchedule". It declares no
     * NoahException, unlike the other define methods.
     */
    protected void defineScheduleViewSpec() {
        // Only a name and an icon path are given, and nothing else is set on the schedule spec
        // before it is registered.
        ScheduleViewSpec schedule = new ScheduleViewSpec("pts.schedule.ExamsSchedule",
                "/com/elvovia/medical/apps/pacs/resources/icons/calendar.png");
        repository.defineViewSpec(schedule);
    }
}
