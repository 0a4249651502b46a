/*
 * Builds the client view specifications for examination orders and registers them with the shared
 * spec repository. The constructor stores the context, takes the repository singleton and builds
 * every spec at once through initViews. After that, setupViews only publishes the finished
 * collection view, so it must be called after construction for the view to become available. The
 * option fields look up other views by name from the repository: priorities, statuses, mobilities,
 * patients, health organizations, clinics, doctors and the examinations detail. Those specs need
 * to be defined before this class is constructed.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.client.ShowPatientButton;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.ExamOrdersFilter;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExaminationOrder;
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
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.TimeFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

import java.text.SimpleDateFormat;

public class ExaminationOrderViewsSetup {

    /**
     * Context used to bind the collection and to resolve its reference in initCollectionView.
     */
    NoahContext ctx;
    ClientSpecRepository repository;
    /**
     * Null until initCollectionView runs in the constructor; setupViews registers this instance.
     */
    CollectionViewSpec examOrderViewSpecs;

    /**
     * Serves both as the key of the bound entity collection and as the first argument of every
     * field spec, so all fields resolve against the same collection.
     */
    private final String collectionName;
    private final Class<PtsExaminationOrder> entityClass;
    private final String icon;

    /**
     * All specs are built here, so any NoahException from a repository lookup or binding surfaces
     * at construction, not in setupViews.
     */
    public ExaminationOrderViewsSetup(NoahContext context) throws NoahException {
        ctx = context;
        repository = ClientSpecRepository.getInstance();

        collectionName = "pts.patients.ExaminationOrders";
        icon = "/com/elvovia/medical/apps/pacs/resources/icons/examinationOrders.png";
        entityClass = PtsExaminationOrder.class;
        
        // Must run after the assignments above, because initCollectionView reads collectionName,
        // icon, entityClass, ctx and repository.
        initViews();
    }
    
    private void initViews() throws NoahException {
        initCollectionView();
    }

    public void setupViews() throws NoahException {
        repository.defineViewSpec(examOrderViewSpecs);
    }    
    
    /**
     * Each field spec is created once and reused across several modes, so a setter called on one
     * field object reaches every mode holding that object.
     */
    protected void initCollectionView() throws NoahException {
        
        examOrderViewSpecs 
            = new CollectionViewSpec("pts.patients.ExaminationOrders.collectionView",
                                     icon);
        examOrderViewSpecs.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, collectionName));

        // Each lookup attribute gets a pair of fields. One is a read-only dotted path such as
        // "priority.name" for the browse columns. The other is an OptionsFieldSpec for editing,
        // which draws its choices from another registered view sorted by "sortedOrder" and shown
        // by "name".
        StringFieldSpec priorityNameField = new StringFieldSpec(collectionName,
                entityClass, "priority.name");
        priorityNameField.setWidth(10);
        CollectionViewSpec xpriorityView = (CollectionViewSpec)repository.getViewSpec(
                "pts.patients.ExamOrderPriorities");
        OptionsFieldSpec priorityField = new OptionsFieldSpec(collectionName,
                entityClass, "priority", xpriorityView, "sortedOrder", "name", 5, false);
        priorityField.setWidth(10);
        // The null option is turned off, so the list offers only entries of the priorities view.
        priorityField.setHasNullOption(false);

        StringFieldSpec statusNameField = new StringFieldSpec(collectionName,
                entityClass, "status.name");
        statusNameField.setWidth(10);
        CollectionViewSpec xstatusView = (CollectionViewSpec)repository.getViewSpec(
                "pts.patients.ExamOrderStatuses");
        OptionsFieldSpec statusField = new OptionsFieldSpec(collectionName,
                entityClass, "status", xstatusView, "sortedOrder", "name", 5, false);
        statusField.setWidth(10);
        statusField.setHasNullOption(false);

        StringFieldSpec mobilityNameField = new StringFieldSpec(collectionName,
                entityClass, "patientMobility.name");
        mobilityNameField.setWidth(10);
        CollectionViewSpec xmobilityView = (CollectionViewSpec)repository.getViewSpec(
                "pts.patients.PatientMobilities");
        OptionsFieldSpec mobilityField = new OptionsFieldSpec(collectionName,
                entityClass, "patientMobility", xmobilityView,
                "sortedOrder", "name", 5, false);
        mobilityField.setWidth(10);
        mobilityField.setHasNullOption(false);

        CollectionViewSpec xpatientView = (CollectionViewSpec)repository.getViewSpec(
                "pts.patients.Patients");
        OptionsFieldSpec patientField = new OptionsFieldSpec(collectionName, entityClass,
                "patient", xpatientView, "fullName");
        // Patient is the only lookup marked required; health organization, clinic and referring
        // doctor may stay unset.
        patientField.setRequired(true);
        patientField.setWidth(16);

        CollectionViewSpec xHOrgView = (CollectionViewSpec)repository.getViewSpec(
                "pts.personnel.HealthOrganizations.collectionView");
        OptionsFieldSpec hOrgField = new OptionsFieldSpec(collectionName, entityClass,
                "healthOrganization", xHOrgView, "name");
        hOrgField.setWidth(16);

        CollectionViewSpec xclinicView = (CollectionViewSpec)repository.getViewSpec(
                "pts.personnel.Clinics");
        OptionsFieldSpec clinicField = new OptionsFieldSpec(collectionName, entityClass,
                "clinic", xclinicView, "name");
        clinicField.setWidth(16);

        // This lookup is cast to DetailCollectionViewSpec rather than CollectionViewSpec, so a
        // spec of another type registered under this name fails with ClassCastException at
        // construction.
        DetailCollectionViewSpec xdoctorView = (DetailCollectionViewSpec)repository.getViewSpec(
                "pts.personnel.Doctors.detail.ExaminationOrders");
        OptionsFieldSpec referringDoctorField = new OptionsFieldSpec(collectionName, entityClass,
                "referringDoctor", xdoctorView, "fullName");
        referringDoctorField.setWidth(16);

        StringFieldSpec codeField = new StringFieldSpec(collectionName, entityClass, "code");
        codeField.setWidth(5);

        StringFieldSpec nameField = new StringFieldSpec(collectionName, entityClass, "name");
        // The three long text fields share width 55; name and previous findings also get a height
        // of 4 rows.
        nameField.setMultiLine(true);
        nameField.setWidth(55);
        nameField.setHeight(4);

        StringFieldSpec categorizationField = new StringFieldSpec(collectionName, entityClass, "categorization");
        categorizationField.setWidth(55);

        StringFieldSpec previousFindingsField = new StringFieldSpec(collectionName, entityClass, "previousFindings");
        previousFindingsField.setMultiLine(true);
        previousFindingsField.setWidth(55);
        previousFindingsField.setHeight(4);
        
        StringFieldSpec patientNameField = new StringFieldSpec(collectionName, entityClass,
                                                "patient.fullName");
        patientNameField.setWidth(30);
        StringFieldSpec hOrgNameField = new StringFieldSpec(collectionName, entityClass,
                                               "healthOrganization.name");
        hOrgNameField.setWidth(30);
        StringFieldSpec referringDoctorNameField = new StringFieldSpec(collectionName, entityClass,
                                               "referringDoctor.fullName");
        referringDoctorNameField.setWidth(30);

        DateFieldSpec orderedDateField
                = new DateFieldSpec(collectionName, entityClass, "orderedDate");
        orderedDateField.setWidth(7);
        // Each date field gets its own SimpleDateFormat, so 5 March 2024 shows as 05/03/2024; the
        // time field below shows 14:07 for that time.
        orderedDateField.setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        orderedDateField.setRequired(true);

        TimeFieldSpec orderedTimeField
                = new TimeFieldSpec(collectionName, entityClass, "orderedTime");
        orderedTimeField.setWidth(5);
        orderedTimeField.setFormat(new SimpleDateFormat("HH:mm"));
        orderedTimeField.setRequired(true);

        DateFieldSpec deadlineDateField
                = new DateFieldSpec(collectionName, entityClass, "deadlineDate");
        deadlineDateField.setWidth(7);
        deadlineDateField.setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        
        StringFieldSpec responsiblePersonField = new StringFieldSpec(collectionName, entityClass,
                                                "responsiblePerson");
        responsiblePersonField.setWidth(24);

        // Browse columns in display order; the dotted paths show names of related entities instead
        // of the option fields used for editing.
        EntityFieldSpec[] f = { codeField, orderedDateField, orderedTimeField, statusNameField,
            patientNameField, mobilityNameField, hOrgNameField, referringDoctorNameField,
            nameField, categorizationField, deadlineDateField, priorityNameField, responsiblePersonField};
        CollectionViewModeSpec browseMode 
                = new CollectionViewModeSpec(examOrderViewSpecs, "collectionview.Browse");
        browseMode.setOrderByField(new OrderByField("name"));
        browseMode.setFields(f);
        examOrderViewSpecs.addModeSpec(browseMode);
        // The filter is set on the whole collection view rather than on browseMode.
        examOrderViewSpecs.setFilter(new ExamOrdersFilter());
        
        CollectionViewModeSpec confirmMode 
                = browseMode.copy("collectionview.Confirm");
        EntityFieldSpec[] f1 = { codeField, nameField, orderedDateField, orderedTimeField, patientField };
        // f1[0] is the same codeField object given to browseMode and later placed in edit mode, so
        // this widens that shared object from 5 to 20 rather than a confirm-only copy.
        f1[0].setWidth(20);
        confirmMode.setFields(f1);
        examOrderViewSpecs.addModeSpec(confirmMode);
        
        EntityViewSpec entityViewSpec 
            = new EntityViewSpec("pts.patients.ExaminationOrders.entityView", null, entityClass);
        EntityViewModeSpec editMode 
                = new EntityViewModeSpec(entityViewSpec, "entityview.EditEntity", 9, 3);
        editMode.setTitle("pts.patients.ExaminationOrder");

        editMode.setFieldAt(1, 1, codeField);
        editMode.setFieldAt(1, 2, priorityField);
        // The ordered date and time share one cell through the array form.
        editMode.setFieldAt(2, 1, new EntityFieldSpec[] {orderedDateField, orderedTimeField});
        editMode.setFieldAt(2, 2, deadlineDateField);
        editMode.setFieldAt(3, 1, patientField);
        editMode.setFieldAt(3, 2, mobilityField);
        editMode.setFieldAt(4, 1, hOrgField);
        editMode.setFieldAt(4, 2, 2, clinicField);
        editMode.setFieldAt(5, 1, referringDoctorField);
        editMode.setFieldAt(5, 2, statusField);
        // Rows 6 to 9 and the clinic cell use the four-argument form, each taking a single long or
        // wide field.
        editMode.setFieldAt(6, 1, 2, categorizationField);
        editMode.setFieldAt(7, 1, 2, nameField);
        editMode.setFieldAt(8, 1, 2, previousFindingsField);
        editMode.setFieldAt(9, 1, 2, responsiblePersonField);

        DetailInfoViewSpec examDetail = (DetailInfoViewSpec)repository.getViewSpec(
                "pts.patients.Examinations.detail.ExaminationOrders");
        // Adds the examinations detail view to the edit form; its name must resolve to a
        // DetailInfoViewSpec or the cast fails.
        editMode.addDetail(examDetail);
        ActionBarSpec mainActionBar = editMode.getMainActionBar();
        ActionButtonSpec showPatBtn = new ActionButtonSpec("ShowPatient", ShowPatientButton.class);
        mainActionBar.addSeparator();
        // The ShowPatient action is added after a separator, so it sits apart from the bar's
        // existing actions.
        mainActionBar.addAction(showPatBtn);

        entityViewSpec.addModeSpec(editMode);
        EntityViewModeSpec addMode
                = editMode.copy("entityview.AddEntity");
        entityViewSpec.addModeSpec(addMode);
        EntityViewModeSpec viewMode 
                = addMode.copy("entityview.ViewEntity");
        ActionBarSpec viewMainActionBar = viewMode.getMainActionBar();
        viewMainActionBar.addSeparator();
        viewMainActionBar.addAction(showPatBtn);
        entityViewSpec.addModeSpec(viewMode);

        // Attaches the entity view to the collection view; nothing reaches the repository until
        // setupViews is called.
        examOrderViewSpecs.setEntitySpec(entityViewSpec);
    }
}
