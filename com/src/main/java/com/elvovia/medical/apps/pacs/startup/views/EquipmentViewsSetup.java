/*
 * Registers the client view specs for the equipment entities (DICOM port types, DICOM ports,
 * modality window presets, hanging protocols, modality types, and two modality views) in the
 * shared client spec repository. Each define method builds field specs for one entity class,
 * assembles them into a collection or detail-collection view, and passes the result to
 * repository.defineViewSpec. Several methods look up views registered earlier in the same
 * repository by name, either as option sources for reference fields or as nested detail views. For
 * that reason setupViews must call them in its fixed order, and the personnel, events, patient
 * category and print format views they read must already be registered. The only state an instance
 * holds is the context and the repository singleton.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.client.hangingProtocol.HangingProtocolLayoutButton;
import com.elvovia.medical.apps.pacs.client.merge.MergeModalitiesButton;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPort;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsDicomPortType;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsHangingProtocol;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityType;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityWindowPreset;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.DepartmentFilter;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

import java.text.DecimalFormat;

public class EquipmentViewsSetup {

    /**
     * Passed to every view factory and to EntitiesSetup.getCollectionRef so that each view is
     * bound to an entity collection within this context.
     */
    NoahContext ctx;
    /**
     * Taken from ClientSpecRepository.getInstance(), so every view defined here lands in the same
     * repository that the other setup classes read from and write to.
     */
    ClientSpecRepository repository;

    public EquipmentViewsSetup(NoahContext ctx) {
        this.ctx = ctx;
        this.repository = ClientSpecRepository.getInstance();
    }

    /**
     * The order is a dependency chain: ports read DicomPortTypes; modality types read
     * WindowPresets and HangingProtocols; modalities read ModalityTypes and DicomPorts. Moving a
     * call earlier than the views it looks up breaks that lookup.
     */
    public void setupViews() throws NoahException {
        defineDicomPortTypesViewSpec();
        defineDicomPortsViewSpec();
        defineModalityWindowPresetsViewSpec();
        defineHangingProtocolsViewSpec();
        defineModalityTypesViewSpec();
        // Two calls register two separate views over the same entity collection,
        // "pts.equipment.ModalitiesOnly" first and then "pts.equipment.Modalities". They differ
        // only in name and in the flag passed to the department filter.
        defineModalitiesViewSpec(true);
        defineModalitiesViewSpec(false);
    }

    /**
     * Builds one modality view. The browse list shows twelve columns, which include read-only
     * dotted paths such as operator.fullName. The add/edit form lays out twelve editable fields on
     * a grid, with DICOM ports and events nested as detail views.
     */
    protected void defineModalitiesViewSpec(boolean onlyModalityDevices) throws NoahException {
        CollectionViewSpec operatorsViewSpec;
        CollectionViewSpec doctorsViewSpec;
        CollectionViewSpec departmentsViewSpec;
        CollectionViewSpec modalitiesViewSpec;

        // Each lookup is cast straight to CollectionViewSpec or DetailCollectionViewSpec, so the
        // named view must already be registered as that kind of spec when this runs.
        operatorsViewSpec = (CollectionViewSpec) repository.getViewSpec("pts.personnel.Operators");
        doctorsViewSpec = (CollectionViewSpec) repository.getViewSpec("pts.personnel.Doctors");
        departmentsViewSpec = (CollectionViewSpec) repository.getViewSpec("pts.personnel.Departments");

        DetailCollectionViewSpec dicomPortsView = (DetailCollectionViewSpec)repository.getViewSpec("pts.equipment.DicomPorts");
        DetailCollectionViewSpec eventsView = (DetailCollectionViewSpec)repository.getViewSpec("pts.basic.Events");

        // For example, onlyModalityDevices = true gives "pts.equipment.ModalitiesOnly", and false
        // gives "pts.equipment.Modalities".
        String viewName = onlyModalityDevices ? "pts.equipment.ModalitiesOnly" : "pts.equipment.Modalities";
        Class entityClass = PtsModality.class;

        // Every field spec here is keyed to "pts.equipment.Modalities" whatever viewName is, so
        // both modality views share one set of field keys.
        StringFieldSpec nameField = new StringFieldSpec("pts.equipment.Modalities", entityClass, "name");
        nameField.setWidth(20);
        nameField.setTextConverter(null);

        CollectionViewSpec modalityTypesView = (CollectionViewSpec)repository.getViewSpec("pts.equipment.ModalityTypes");
        // The edit form uses this options field, which picks a modality type from the
        // ModalityTypes view by its name. The browse list instead shows typeNameField, the dotted
        // path type.name. Operator, doctor and department follow the same split between an options
        // field and a string column.
        OptionsFieldSpec typeField = new OptionsFieldSpec("pts.equipment.Modalities", entityClass, "type", modalityTypesView, "name", "name", 5, false);
        StringFieldSpec typeNameField = new StringFieldSpec("pts.equipment.Modalities", entityClass, "type.name");
        typeNameField.setWidth(15);

        StringFieldSpec manufacturerField = new StringFieldSpec("pts.equipment.Modalities", entityClass, "manufacturer");
        manufacturerField.setWidth(15);
        manufacturerField.setTextConverter(null);
        StringFieldSpec modelField = new StringFieldSpec("pts.equipment.Modalities", entityClass, "model");
        modelField.setWidth(10);
        modelField.setTextConverter(null);

        StringFieldSpec hostField = new StringFieldSpec("pts.equipment.Modalities", entityClass, "host");
        hostField.setWidth(15);

        OptionsFieldSpec operatorField = new OptionsFieldSpec("pts.equipment.Modalities", entityClass, "operator", operatorsViewSpec, "fullName");
        OptionsFieldSpec ddField = new OptionsFieldSpec("pts.equipment.Modalities", entityClass, "diagnosingDoctor", doctorsViewSpec, "fullName");
        OptionsFieldSpec departmentField = new OptionsFieldSpec("pts.equipment.Modalities", entityClass, "department", departmentsViewSpec, "name");

        StringFieldSpec nOperatorField = new StringFieldSpec("pts.equipment.Modalities", entityClass, "operator.fullName");
        nOperatorField.setWidth(40);
        StringFieldSpec nDdField = new StringFieldSpec("pts.equipment.Modalities", entityClass, "diagnosingDoctor.fullName");
        nDdField.setWidth(40);

        BooleanFieldSpec userWsField = new BooleanFieldSpec("pts.equipment.Modalities", entityClass, "userWorkstation");
        userWsField.setWidth(15);

        BooleanFieldSpec activeField = new BooleanFieldSpec("pts.equipment.Modalities", entityClass, "active");
        activeField.setWidth(8);

        StringFieldSpec nDepartmentField = new StringFieldSpec("pts.equipment.Modalities", entityClass, "department.name");
        nDepartmentField.setWidth(40);
        StringFieldSpec calendarColorField = new StringFieldSpec("pts.equipment.Modalities", entityClass, "calendarColor");
        calendarColorField.setWidth(10);
        // Appears only in the browse columns and not on the form, so transferedFrom is shown but
        // cannot be edited here.
        StringFieldSpec transferedFromName = new StringFieldSpec("pts.equipment.Modalities", entityClass, "transferedFrom.name");

        NumberFieldSpec retentionWorkDaysField = new NumberFieldSpec("pts.equipment.Modalities", entityClass, "retentionWorkDays");
        // Integer format with width 6 keeps the retention day count whole in both the list and the
        // form.
        retentionWorkDaysField.setIntegerFormat();
        retentionWorkDaysField.setWidth(6);

        // The 7 and 2 match the largest row and column used in the grid below. Each int array is
        // matched by position to the form field array. For example, the seventh field,
        // operatorField, sits at {4, 1, 1} beside activeField at {4, 2, 1}. The ninth, ddField, at
        // {5, 1, 2}, has row 5 to itself.
        modalitiesViewSpec = CollectionViewSpec.createCollectionViewSpec(ctx, viewName,
            "/com/elvovia/medical/apps/pacs/resources/icons/modalities.png",
            EntitiesSetup.getCollectionRef(ctx, "pts.equipment.Modalities"),
            PtsModality.class, new OrderByField[] {
            new OrderByField("name")},
            new EntityFieldSpec[] {nameField, hostField, typeNameField, manufacturerField, modelField, nDepartmentField, nOperatorField, nDdField, transferedFromName, userWsField, activeField, retentionWorkDaysField},
            "pts.equipment.Modality", 7, 2,
            new EntityFieldSpec[] {nameField, typeField, manufacturerField, modelField, hostField, userWsField, operatorField, activeField,
                ddField, departmentField, calendarColorField, retentionWorkDaysField}, new int[][] {
            {1, 1}, {1, 2}, {2, 1}, {2, 2}, {3, 1}, {3, 2}, {4, 1, 1}, {4, 2, 1}, {5, 1, 2}, {6, 1, 1}, {6, 2, 1}, {7, 1, 2}},
            new DetailInfoViewSpec[] { dicomPortsView, eventsView }, true);

        // The merge button is added only to the Browse mode's main bar, after a separator, so it
        // acts from the list rather than from the entity form.
        ActionBarSpec mabs = modalitiesViewSpec.getModeSpec("collectionview.Browse").getMainActionBar();

        ActionButtonSpec mergeModalities = new ActionButtonSpec("MergeModalities", MergeModalitiesButton.class);
        mabs.addSeparator();
        mabs.addAction(mergeModalities);
        // The flag is inverted: ModalitiesOnly gets new DepartmentFilter(false) and Modalities
        // gets new DepartmentFilter(true).
        modalitiesViewSpec.setFilter(new DepartmentFilter(!onlyModalityDevices));

        // Registration comes after the merge button and the filter are attached, so the spec is
        // stored with both already set.
        repository.defineViewSpec(modalitiesViewSpec);

    }
    
    /**
     * Needs the window preset and hanging protocol views already registered, because both are
     * nested here as detail views under each modality type.
     */
    protected void defineModalityTypesViewSpec() throws NoahException {

        Class entityClass = PtsModalityType.class;
        DetailCollectionViewSpec presetsViewSpec = (DetailCollectionViewSpec)repository.getViewSpec("pts.equipment.ModalityWindowPresets");
        DetailCollectionViewSpec protocolsViewSpec = (DetailCollectionViewSpec)repository.getViewSpec("pts.equipment.HangingProtocols");
        StringFieldSpec codeField = new StringFieldSpec("pts.equipment.ModalityTypes", entityClass, "code");
        codeField.setWidth(3);
        StringFieldSpec nameField = new StringFieldSpec("pts.equipment.ModalityTypes", entityClass, "name");
        nameField.setWidth(30);
        // minValue and maxValue use integer format at width 5. On the form they share row 2, at
        // {2, 1} and {2, 2}, below code and name on row 1.
        NumberFieldSpec minValueField = new NumberFieldSpec("pts.equipment.ModalityTypes", entityClass, "minValue");
        minValueField.setWidth(5);
        minValueField.setIntegerFormat();

        NumberFieldSpec maxValueField = new NumberFieldSpec("pts.equipment.ModalityTypes", entityClass, "maxValue");
        maxValueField.setWidth(5);
        maxValueField.setIntegerFormat();

        CollectionViewSpec modalityTypesViewSpec = CollectionViewSpec.createCollectionViewSpec(ctx, "pts.equipment.ModalityTypes",
            "/com/elvovia/medical/apps/pacs/resources/icons/modalityType.png",
            EntitiesSetup.getCollectionRef(ctx, "pts.equipment.ModalityTypes"),
           entityClass,
            new OrderByField[]{
                    new OrderByField("name")
            },
            new EntityFieldSpec[]{
                codeField, nameField, minValueField, maxValueField},
                "pts.equipment.Modality", 2, 2,
                new EntityFieldSpec[]{
                    codeField, nameField, minValueField, maxValueField
                },
                new int[][]{
                        {1, 1},
                        {1, 2},
                        {2, 1},
                        {2, 2},

                },
                new DetailInfoViewSpec[] {presetsViewSpec, protocolsViewSpec}, true);

        repository.defineViewSpec(modalityTypesViewSpec);
    }

    /**
     * All three fields are required. Name is placed at {1, 1, 2}, alone on row 1, while width and
     * center share row 2. The empty detail array means a preset has no nested views of its own.
     */
    protected void defineModalityWindowPresetsViewSpec() throws NoahException {

        Class entityClass = PtsModalityWindowPreset.class;
        StringFieldSpec nameField = new StringFieldSpec("pts.equipment.ModalityWindowPresets", entityClass, "name");
        nameField.setWidth(30);
        nameField.setRequired(true);
        NumberFieldSpec widthField = new NumberFieldSpec("pts.equipment.ModalityWindowPresets", entityClass, "width");
        widthField.setWidth(5);
        widthField.setIntegerFormat();
        widthField.setRequired(true);
        NumberFieldSpec centerField = new NumberFieldSpec("pts.equipment.ModalityWindowPresets", entityClass, "center");
        centerField.setWidth(5);
        centerField.setIntegerFormat();
        centerField.setRequired(true);

        // Defined as a detail collection under a modality type, using the property names
        // "windowPresets" and "modalityType". Entries are ordered by name.
        DetailCollectionViewSpec presetsViewSpec = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx, "pts.equipment.ModalityWindowPresets",
            "/com/elvovia/medical/apps/pacs/resources/icons/modalityType.png",
            EntitiesSetup.getCollectionRef(ctx, "pts.equipment.ModalityWindowPresets"),
            "windowPresets", "modalityType",
            PtsModalityWindowPreset.class,
            new OrderByField("name"),
            new EntityFieldSpec[]{nameField, widthField, centerField},
            "pts.equipment.ModalityWindowPreset", 2, 2,
            new EntityFieldSpec[]{nameField, widthField, centerField}, new int[][]{
            {1, 1, 2}, {2, 1}, {2, 2}},
        new DetailInfoViewSpec[0]);

        repository.defineViewSpec(presetsViewSpec);
    }
    
    /**
     * Builds the hanging protocol detail view, which is nested under modality types. It then adds
     * a layout button to both the add-entity and edit-entity forms.
     */
    protected void defineHangingProtocolsViewSpec() throws NoahException {

        Class entityClass = PtsHangingProtocol.class;

        // These three lookups need the patient category, subcategory and print format views to be
        // registered before setupViews runs.
        CollectionViewSpec categoriesViewSpec = (CollectionViewSpec)repository.getViewSpec("pts.patients.AvailableCategories");
        CollectionViewSpec subCategoriesViewSpec = (CollectionViewSpec)repository.getViewSpec("pts.patients.AvailableSubCategories");

        CollectionViewSpec printViewSpec = (CollectionViewSpec)repository.getViewSpec("pts.print.PrintFormat");

        StringFieldSpec codeField = new StringFieldSpec("pts.equipment.HangingProtocols", entityClass, "code");
        codeField.setWidth(10);
        codeField.setRequired(true);
        StringFieldSpec nameField = new StringFieldSpec("pts.equipment.HangingProtocols", entityClass, "name");
        nameField.setWidth(30);
        nameField.setRequired(true);
        StringFieldSpec descriptionField = new StringFieldSpec("pts.equipment.HangingProtocols", entityClass, "description");
        descriptionField.setWidth(40);
        // A multi-line field five lines high; on the form it has row 2 to itself at {2, 1, 2}.
        descriptionField.setHeight(5);
        descriptionField.setMultiLine(true);

        StringFieldSpec matchStudyDescriptionField = new StringFieldSpec("pts.equipment.HangingProtocols", entityClass, "matchStudyDescription");
        matchStudyDescriptionField.setWidth(30);
        matchStudyDescriptionField.setRequired(true);

        OptionsFieldSpec matchStudyCategoryField = new OptionsFieldSpec("pts.equipment.HangingProtocols", entityClass, "matchStudyCategory", categoriesViewSpec, "name", "name", 10, false);
        matchStudyCategoryField.setRefreshOnChange(true);
        matchStudyCategoryField.setWidth(20);
        OptionsFieldSpec matchStudySubCategoryField = new OptionsFieldSpec("pts.equipment.HangingProtocols", entityClass, "matchStudySubCategory", subCategoriesViewSpec, "name");
        matchStudySubCategoryField.setRefreshOnChange(true);
        matchStudySubCategoryField.setWidth(20);

        // Layout options come from the print format view and are listed by name.
        OptionsFieldSpec layoutField = new OptionsFieldSpec("pts.equipment.HangingProtocols", entityClass, "layout", printViewSpec, "name", "name", 10, false);
        matchStudySubCategoryField.setRefreshOnChange(true);
        layoutField.setWidth(20);

        // The browse list shows only code, name and matchStudyDescription. The form places code
        // and name on row 1, description on row 2, the match string on row 3, and layout at row 4,
        // column 1.
        DetailCollectionViewSpec hangingProtocolsViewSpec = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
            "pts.equipment.HangingProtocols",
            "/com/elvovia/medical/apps/pacs/resources/icons/modalityType.png",
            EntitiesSetup.getCollectionRef(ctx, "pts.equipment.HangingProtocols"),
            "hangingProtocols", "modalityType",
            entityClass,
            new OrderByField("name"),
            new EntityFieldSpec[]{codeField, nameField, matchStudyDescriptionField},
            "pts.equipment.HangingProtocol", 4, 2,
            new EntityFieldSpec[]{codeField, nameField, descriptionField, matchStudyDescriptionField, layoutField},
                new int[][]
            {
                { 1, 1},
                { 1, 2},
                { 2, 1, 2},
                { 3, 1, 2},
                { 4, 1 }
            },
        new DetailInfoViewSpec[0]);

        // The spec is registered first and then changed through the same object: the entity spec
        // for PtsHangingProtocol is fetched from it to add the buttons.
        repository.defineViewSpec(hangingProtocolsViewSpec);

        // One ActionButtonSpec instance is added to both the add and edit forms, each time after a
        // separator. This makes the layout button available both when creating a protocol and when
        // editing one.
        ActionButtonSpec layoutButtonSpec = new ActionButtonSpec("HangingProtocolLayout", HangingProtocolLayoutButton.class);
        InfoViewModeSpec add = hangingProtocolsViewSpec.getEntitySpec(entityClass).getModeSpec("entityview.AddEntity");
        InfoViewModeSpec edit = hangingProtocolsViewSpec.getEntitySpec(entityClass).getModeSpec("entityview.EditEntity");

        ActionBarSpec mabs = add.getMainActionBar();
        mabs.addSeparator();
        mabs.addAction(layoutButtonSpec);

        mabs = edit.getMainActionBar();
        mabs.addSeparator();
        mabs.addAction(layoutButtonSpec);
    }

    /**
     * Built by hand rather than through a factory. It has only a Browse mode that lists the name
     * column ordered by name, and no icon or entity form. Its registered name is the option source
     * for the port type field on DICOM ports.
     */
    void defineDicomPortTypesViewSpec() throws NoahException {
        Class entityClass = PtsDicomPortType.class;

        StringFieldSpec dicomPortTypeNameField = new StringFieldSpec("pts.equipment.DicomPortTypes", entityClass,
            "name");
        dicomPortTypeNameField.setWidth(30);
        dicomPortTypeNameField.setTextConverter(null);
        CollectionViewSpec viewSpec = new CollectionViewSpec("pts.equipment.DicomPortTypes", null);
        // Binds the view to its entity collection before the browse mode is added, so the mode is
        // attached to a view that already has data.
        viewSpec.bindEntityCollection(ctx,
            EntitiesSetup.getCollectionRef(ctx, "pts.equipment.DicomPortTypes"));
        EntityFieldSpec[] fields = new EntityFieldSpec[]{
            dicomPortTypeNameField};
        CollectionViewModeSpec browseModeSpec = new CollectionViewModeSpec(viewSpec,
            "collectionview.Browse");
        browseModeSpec.setOrderByField(new OrderByField("name"));
        browseModeSpec.setFields(fields);
        viewSpec.addModeSpec(browseModeSpec);

        repository.defineViewSpec(viewSpec);
    }
    /**
     * Builds the DICOM port detail view with a null icon; the modality views nest it as a detail.
     * It depends on DicomPortTypes already being registered, because the required type field draws
     * its options from there.
     */
    protected void defineDicomPortsViewSpec() throws NoahException {
        String dicomPortIcon = null;
        Class entityClass = PtsDicomPort.class;

        CollectionViewSpec portTypeViewSpec = (CollectionViewSpec)repository.getViewSpec("pts.equipment.DicomPortTypes");

        // The form edits the type through this options field, while the list shows the type.name
        // string column from typeNameField.
        OptionsFieldSpec typeField = new OptionsFieldSpec("pts.equipment.DicomPorts", entityClass, "type", portTypeViewSpec, "name", "name", 5, false);
        typeField.setRequired(true);

        StringFieldSpec typeNameField = new StringFieldSpec("pts.equipment.DicomPorts", entityClass, "type.name");
        typeNameField.setWidth(20);

        StringFieldSpec aeTitleField = new StringFieldSpec("pts.equipment.DicomPorts", entityClass, "dicomAETitle");
        aeTitleField.setWidth(20);
        aeTitleField.setRequired(true);
        aeTitleField.setTextConverter(null);

        NumberFieldSpec portField = new NumberFieldSpec("pts.equipment.DicomPorts", entityClass, "dicomPort");
        // The pattern has no grouping separator and no fraction digits, so port 11112 is shown as
        // "11112" and not "11,112". A fractional value would be rounded to a whole number.
        portField.setFormat(new DecimalFormat("####0"));
        portField.setRequired(true);

        // Entries are ordered by dicomAETitle. On the form, type has row 1 to itself, and the AE
        // title and port share row 2.
        DetailCollectionViewSpec portsViewSpec = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
            "pts.equipment.DicomPorts",
           dicomPortIcon,
            EntitiesSetup.getCollectionRef(ctx, "pts.equipment.DicomPorts"),
            "dicomPorts", "modality",
            entityClass,
            new OrderByField("dicomAETitle"),
            new EntityFieldSpec[]{typeNameField, aeTitleField, portField},
            "pts.equipment.DicomPort", 2, 2,
            new EntityFieldSpec[]{typeField, aeTitleField, portField},
            new int[][]{{1, 1},{2, 1}, {2, 2}},
            null);

        repository.defineViewSpec(portsViewSpec);
    }

}
