/*
 * Builds the client list view of doctors with their pending exam counts, plus a form for adding
 * and editing a doctor, and registers it in the shared ClientSpecRepository. The list is bound to
 * the doctors entity collection and has Browse, Select and Confirm modes; Select and Confirm are
 * copies of Browse. The form pulls option lists and detail views that must already be registered
 * under their keys, such as titles, expertise, tax offices, identification types, examinations and
 * addresses. A report button is put on the Browse bar, and a DoctorsMonitoringFilter is attached
 * before registration.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.client.reports.PtsReportButtons;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.DoctorsMonitoringFilter;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

public class DoctorMonitoringViewsSetup {

    /**
     * The context is needed to bind the collection and to resolve its collection reference.
     */
    NoahContext ctx;
    ClientSpecRepository repository;

    public DoctorMonitoringViewsSetup(NoahContext ctx) {
        this.ctx = ctx;
        // The repository comes from getInstance, so specs registered elsewhere can be fetched here
        // by key.
        repository = ClientSpecRepository.getInstance();
    }

    public void setupViews() throws NoahException {

        defineDoctorExamsViewSpec();
    }

    /**
     * ******************************************************* Pts doctor view
     * *******************************************************
     */

    protected void defineDoctorExamsViewSpec() throws NoahException {

        // Fetched at the start but only used for the tax office options near the end; the key must
        // already be registered before this runs.
        CollectionViewSpec taxOfficesViewSpec = (CollectionViewSpec) repository
                .getViewSpec("pts.parameters.TaxOffices");

        Class entityClass = PtsDoctor.class;

        // The list is bound to the "pts.personnel.Doctors" collection through
        // EntitiesSetup.getCollectionRef.
        CollectionViewSpec spec = new CollectionViewSpec(
                "pts.personnel.DoctorExams",
                "/com/elvovia/medical/apps/pacs/resources/icons/sub_doctors.png");
        spec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx,
                "pts.personnel.Doctors"));

        StringFieldSpec firstNameField = new StringFieldSpec(
                "pts.personnel.DoctorExams", entityClass, "firstName");
        firstNameField.setWidth(15);

        StringFieldSpec lastNameField = new StringFieldSpec(
                "pts.personnel.DoctorExams", entityClass, "lastName");
        lastNameField.setWidth(20);

        StringFieldSpec titleNameField = new StringFieldSpec(
                "pts.personnel.DoctorExams", entityClass, "title.name");
        titleNameField.setWidth(15);

        StringFieldSpec expertiseNameField = new StringFieldSpec(
                "pts.personnel.DoctorExams", entityClass,
                "expertise.name");
        expertiseNameField.setWidth(10);

        // The two pending counts are number fields with width 5 but, unlike the DICOM views, no
        // integer format.
        NumberFieldSpec pendingDiagnosisExamsField = new NumberFieldSpec(
                "pts.personnel.DoctorExams", entityClass,
                "pendingDiagnosisExams");
        pendingDiagnosisExamsField.setWidth(5);

        NumberFieldSpec pendingVerificationExamsField = new NumberFieldSpec(
                "pts.personnel.DoctorExams", entityClass,
                "pendingVerificationExams");
        pendingVerificationExamsField.setWidth(5);

        BooleanFieldSpec diagnosingField = new BooleanFieldSpec(
                "pts.personnel.DoctorExams", entityClass, "diagnosing");
        diagnosingField.setWidth(5);

        // Column order for the list, starting with last name then first name.
        EntityFieldSpec specs[] = {lastNameField, firstNameField,
                titleNameField, diagnosingField, expertiseNameField,
                pendingDiagnosisExamsField, pendingVerificationExamsField};

        CollectionViewModeSpec browseModeSpec = new CollectionViewModeSpec(
                spec, "collectionview.Browse");
        // A single sort key: doctors are listed by their number of exams pending diagnosis.
        browseModeSpec
                .setOrderByField(new OrderByField("pendingDiagnosisExams"));
        browseModeSpec.setFields(specs);
        spec.addModeSpec(browseModeSpec);

        // Copied only after fields and ordering are set, so Select gets both; Confirm is then
        // copied from Select.
        CollectionViewModeSpec selectModeSpec = browseModeSpec
                .copy("collectionview.Select");
        spec.addModeSpec(selectModeSpec);

        spec.addModeSpec(selectModeSpec.copy("collectionview.Confirm"));

        // Runs after the Select and Confirm copies are made, and it looks up the Browse mode by
        // name.
        addDoctorExamsReportButtons(spec);

        EntityViewSpec entityViewSpec = new EntityViewSpec(
                "pts.personnel.DoctorExams", null,
                entityClass);

        // The form is a 7-row, 2-column grid; the calls below fill it row by row.
        EntityViewModeSpec addModeSpec = new EntityViewModeSpec(entityViewSpec,
                "entityview.AddEntity", 7, 2);
        // The title pattern's {0} and {1} take firstName and lastName in that order, so a doctor
        // shows as first name followed by last name.
        addModeSpec.setTitle("{0} {1}", "pts.personnel.DoctorExam",
                new String[]{"firstName", "lastName"});

        EntityFieldSpec lastNameEditField = new StringFieldSpec(
                "pts.personnel.DoctorExams", entityClass, "lastName");
        lastNameEditField.setWidth(35);
        // Rows 1, 3, 6 and 7 use the four-argument setFieldAt with 2 as the third value, and none
        // of them places anything in column 2; rows 2, 4 and 5 set single cells.
        addModeSpec.setFieldAt(1, 1, 2, lastNameEditField);

        EntityFieldSpec firstNameEditField = new StringFieldSpec(
                "pts.personnel.DoctorExams", entityClass, "firstName");
        firstNameEditField.setWidth(15);
        addModeSpec.setFieldAt(2, 1, firstNameEditField);

        EntityFieldSpec fatherNameField = new StringFieldSpec(
                "pts.personnel.DoctorExams", entityClass, "fatherName");
        fatherNameField.setWidth(15);
        addModeSpec.setFieldAt(2, 2, fatherNameField);

        CollectionViewSpec titlesViewSpec = (CollectionViewSpec) repository
                .getViewSpec("pts.personnel.DoctorTitles");
        EntityFieldSpec titleField = new OptionsFieldSpec(
                "pts.personnel.DoctorExams", entityClass, "title",
                titlesViewSpec, "name", "name", 20, false);
        titleField.setWidth(35);
        addModeSpec.setFieldAt(3, 1, 2, titleField);

        CollectionViewSpec expertiseViewSpec = (CollectionViewSpec) repository
                .getViewSpec("pts.personnel.DoctorExpertise");
        EntityFieldSpec expertiseField = new OptionsFieldSpec(
                "pts.personnel.DoctorExams", entityClass, "expertise",
                expertiseViewSpec, "name", "name", 20, false);
        expertiseField.setWidth(20);
        addModeSpec.setFieldAt(4, 1, expertiseField);
        // The diagnosing checkbox is created inline at row 4, column 2, with no width set.
        addModeSpec.setFieldAt(4, 2, new BooleanFieldSpec(
                "pts.personnel.DoctorExams", entityClass, "diagnosing"));

        EntityFieldSpec mobileTelNoField = new StringFieldSpec(
                "pts.personnel.DoctorExams", entityClass, "mobileTelNo");
        mobileTelNoField.setWidth(10);
        addModeSpec.setFieldAt(5, 1, mobileTelNoField);

        CollectionViewSpec identificationTypesViewSpec = (CollectionViewSpec) repository
                .getViewSpec("pts.parameters.IdentitificationTypes");
        // Row 6 takes an array of two fields, the identification type options and the number, both
        // placed through one call.
        EntityFieldSpec identificationFields[] = {new OptionsFieldSpec(
                "pts.personnel.DoctorExams", entityClass,
                "identificationType", identificationTypesViewSpec, "name",
                "name", 10, false),
                new StringFieldSpec("pts.personnel.DoctorExams", entityClass,
                        "identitifationNo")};
        identificationFields[0].setWidth(8);
        identificationFields[1].setWidth(10);
        addModeSpec.setFieldAt(6, 1, 2, identificationFields);

        // The tax office options use the shorter OptionsFieldSpec constructor, and only the
        // registry number gets a width.
        EntityFieldSpec taxFields[] = {new StringFieldSpec(
                "pts.personnel.DoctorExams", entityClass, "taxRegistryNo"),
                new OptionsFieldSpec("pts.personnel.DoctorExams", entityClass,
                        "taxOffice", taxOfficesViewSpec, "name")};
        taxFields[0].setWidth(10);
        addModeSpec.setFieldAt(7, 1, 2, taxFields);

        // Examinations are added as a detail before addresses; both keys must already be in the
        // repository.
        addModeSpec.addDetail((DetailInfoViewSpec) repository
                .getViewSpec("pts.patients.Examinations_Doc_Detail"));
        addModeSpec.addDetail((DetailInfoViewSpec) repository
                .getViewSpec("pts.parameters.Addresses"));
        entityViewSpec.addModeSpec(addModeSpec);

        // The edit mode is copied only after all fields and details are set on the add mode.
        entityViewSpec.addModeSpec(addModeSpec
                .copy("entityview.EditEntity"));

        spec.setEntitySpec(entityViewSpec);
        // The collection view is given a DoctorsMonitoringFilter before the spec is registered.
        spec.setFilter(new DoctorsMonitoringFilter());

        repository.defineViewSpec(spec);
    }

    /**
     * Changes the Browse mode's main action bar only.
     */
    protected void addDoctorExamsReportButtons(CollectionViewSpec spec) {

        ActionButtonSpec reportButton = new ActionButtonSpec(
                "DoctorExamsReport", PtsReportButtons.DoctorExams.class);

        CollectionViewModeSpec modeSpec = (CollectionViewModeSpec) spec
                .getModeSpec("collectionview.Browse");

        // If no Browse mode is registered under that name, the method changes nothing.
        if (modeSpec != null) {

            ActionBarSpec mainActionBar = modeSpec.getMainActionBar();

            // The add and delete actions are removed by name, and a separator goes in before the
            // report button so it stands apart from the remaining actions.
            mainActionBar.removeAction("AddEntity");
            mainActionBar.removeAction("DeleteEntity");
            mainActionBar.addSeparator();
            mainActionBar.addAction(reportButton);
        }
    }
}
