/*
 * Builds the client view specifications for querying DICOM nodes and registers each one in the
 * shared ClientSpecRepository under a string key. The series list, the study list, a modality
 * option list and a search form are built in turn, and later specs fetch earlier ones from the
 * repository by key and nest them. The study list embeds the series list as a detail, and the
 * search form embeds the study list and takes its modality choices from the modality list.
 * setupViews fixes the call order those lookups need.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.client.images.DicomQueryRefreshButton;
import com.elvovia.medical.apps.pacs.client.images.DicomRetrieveButton;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.dicom.query.DicomQueryParams;
import com.elvovia.medical.apps.pacs.server.dicom.query.DicomQuerySeries;
import com.elvovia.medical.apps.pacs.server.dicom.query.DicomQueryStudy;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.TimeFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Keeps no state beyond the context and the repository handle; setupViews is the entry point that
 * registers all four specs.
 */
public class DicomQueryViewsSetup {

    /**
     * The context is passed on to the factory calls createEntityViewSpec,
     * createDetailCollectionViewSpec and EntitiesSetup.getCollectionRef.
     */
    NoahContext ctx;
    ClientSpecRepository repository;

    public DicomQueryViewsSetup(NoahContext ctx) {

        this.ctx = ctx;
        // The repository comes from getInstance, so any spec defined here can later be fetched by
        // its key from anywhere that uses the same instance.
        repository = ClientSpecRepository.getInstance();
    }

    /**
     * The order matters: studies fetch "pts.patients.DicomSeries", and the search form fetches
     * both "pts.patients.DicomStudies" and "pts.patients.AvailableModalities", so each of those
     * must be defined before it is looked up.
     */
    public void setupViews() throws NoahException {

        defineAvailableModalitiesViewSpec();
        defineDicomSeriesDetailViewSpec();
        defineDicomStudiesDetailViewSpec();
        defineParamsViewSpec();
    }

    /*
     * Dicom series
     */

    protected void defineDicomSeriesDetailViewSpec() throws NoahException {

        Class entityClass = DicomQuerySeries.class;

        // The key "pts.patients.DicomSeries" is both the repository name that
        // defineDicomStudiesDetailViewSpec fetches and the first argument of every field spec
        // below.
        DetailCollectionViewSpec spec = new DetailCollectionViewSpec(
                "pts.patients.DicomSeries", null, "series");
        spec.setTitle("Collection.pts.patients.DicomSeries");

        StringFieldSpec modalityField = new StringFieldSpec(
                "pts.patients.DicomSeries", entityClass, "modality");
        modalityField.setWidth(3);
        StringFieldSpec descriptionField = new StringFieldSpec(
                "pts.patients.DicomSeries", entityClass, "description");
        descriptionField.setWidth(15);

        NumberFieldSpec seriesNumberField = new NumberFieldSpec(
                "pts.patients.DicomSeries", entityClass, "seriesNumber");
        seriesNumberField.setWidth(3);
        // Series number and image count are counts, so both are shown with an integer format
        // rather than a decimal one.
        seriesNumberField.setIntegerFormat();
        StringFieldSpec bodyPartField = new StringFieldSpec(
                "pts.patients.DicomSeries", entityClass, "bodyPart");
        bodyPartField.setWidth(10);
        NumberFieldSpec imagesNumberField = new NumberFieldSpec(
                "pts.patients.DicomSeries", entityClass, "imagesNumber");
        imagesNumberField.setWidth(3);
        imagesNumberField.setIntegerFormat();

        // The fields reach the mode in this array's order, series number first, not in the order
        // they were built above.
        EntityFieldSpec specs[] = {seriesNumberField, modalityField,
                descriptionField, bodyPartField, imagesNumberField};

        CollectionViewModeSpec browseModeSpec = new CollectionViewModeSpec(
                spec, "collectionview.View");
        browseModeSpec.setFields(specs);

        // Rows sort on seriesDate first; seriesTime only decides between series that share a date.
        // Both keys pass false.
        browseModeSpec.setOrderByFields(new OrderByField[]{new OrderByField(
                "seriesDate", false), new OrderByField("seriesTime", false)});

        // The mode has to be added before it is named the default and before getModeSpec below can
        // find it by the same name.
        spec.addModeSpec(browseModeSpec);
        spec.setDefaultMode("collectionview.View");

        InfoViewModeSpec modeSpec = spec.getModeSpec("collectionview.View");
        ActionBarSpec mainActionBar = modeSpec.getMainActionBar();
        // The main bar is emptied first, so the retrieve button ends up as its only action; the
        // study list below appends the same button without clearing.
        mainActionBar.removeAllActions();
        mainActionBar.addAction(new ActionButtonSpec("RetrieveDicomNodes",
                DicomRetrieveButton.class));
        // The top action bar is left with no actions.
        modeSpec.getTopActionBar().removeAllActions();

        // The series spec must be registered before the study list fetches it.
        repository.defineViewSpec(spec);
    }

    /*
     * Dicom Studies
     */

    protected void defineDicomStudiesDetailViewSpec() throws NoahException {

        Class entityClass = DicomQueryStudy.class;

        // Relies on defineDicomSeriesDetailViewSpec having run; the cast throws ClassCastException
        // if the stored spec is not a DetailInfoViewSpec.
        DetailInfoViewSpec seriesViewSpec = (DetailInfoViewSpec) repository
                .getViewSpec("pts.patients.DicomSeries");

        DetailCollectionViewSpec spec = new DetailCollectionViewSpec(
                "pts.patients.DicomStudies", null, "studies");
        spec.setTitle("Collection.pts.patients.DicomStudies");

        // Each field spec built here is used twice, in the list columns and in the single-study
        // entity layout.
        DateFieldSpec studyDateField = new DateFieldSpec(
                "pts.patients.DicomStudies", entityClass, "studyDate");
        studyDateField.setWidth(10);
        studyDateField.setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        TimeFieldSpec studyTimeField = new TimeFieldSpec(
                "pts.patients.DicomStudies", entityClass, "studyTime");
        studyTimeField.setWidth(7);
        studyTimeField.setFormat(new SimpleDateFormat("HH:mm"));
        StringFieldSpec examIdField = new StringFieldSpec(
                "pts.patients.DicomStudies", entityClass, "examID");
        examIdField.setWidth(10);

        StringFieldSpec patientNameField = new StringFieldSpec(
                "pts.patients.DicomStudies", entityClass, "patientName");
        patientNameField.setWidth(20);

        StringFieldSpec patientIdField = new StringFieldSpec(
                "pts.patients.DicomStudies", entityClass, "patientID");
        patientIdField.setWidth(10);

        StringFieldSpec modalityField = new StringFieldSpec(
                "pts.patients.DicomStudies", entityClass, "modality");
        modalityField.setWidth(3);
        StringFieldSpec descriptionField = new StringFieldSpec(
                "pts.patients.DicomStudies", entityClass, "description");
        descriptionField.setWidth(15);

        DateFieldSpec patientBirthDateField = new DateFieldSpec(
                "pts.patients.DicomStudies", entityClass, "patientBirthDate");
        patientBirthDateField.setWidth(10);
        patientBirthDateField.setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        NumberFieldSpec patientAgeField = new NumberFieldSpec(
                "pts.patients.DicomStudies", entityClass, "patientAge");
        patientAgeField.setWidth(3);
        patientAgeField.setIntegerFormat();
        // The path "patientSex.name" shows the name property of the related sex value rather than
        // the object itself.
        StringFieldSpec patientSexField = new StringFieldSpec(
                "pts.patients.DicomStudies", entityClass,
                "patientSex.name");
        patientSexField.setWidth(5);
        NumberFieldSpec patientWeightField = new NumberFieldSpec(
                "pts.patients.DicomStudies", entityClass,
                "patientWeight");
        patientWeightField.setWidth(5);
        // The pattern "##0.0" always keeps one decimal, so a weight of 72.46 shows as "72.5" and
        // 80 shows as "80.0".
        patientWeightField.setFormat(new DecimalFormat("##0.0"));

        // Column order for the study list, starting with exam ID, date and time.
        EntityFieldSpec specs[] = {examIdField, studyDateField, studyTimeField,
                modalityField, descriptionField, patientIdField,
                patientNameField, patientSexField, patientBirthDateField,
                patientAgeField, patientWeightField};

        CollectionViewModeSpec collectionModeSpec = new CollectionViewModeSpec(
                spec, "collectionview.View");
        collectionModeSpec.setFields(specs);

        collectionModeSpec.setOrderByFields(new OrderByField[]{new OrderByField(
                "studyDate", false), new OrderByField("studyTime", false)});

        spec.addModeSpec(collectionModeSpec);

        // The entity layout is a 4-row, 3-column grid, and each pair gives the row and column of
        // the field at the same index. For example, examID is at {1, 1}, modality at {2, 1},
        // patientSex at {3, 3} and patientWeight at {4, 3}. Row 2 holds only two fields. The
        // series spec fetched above is attached as the detail.
        EntityViewSpec entityViewSpec = EntityViewSpec.createEntityViewSpec(
                ctx, "pts.patients.DicomStudies", entityClass,
                "pts.patients.DicomStudy", 4, 3, new EntityFieldSpec[]{
                        examIdField, studyDateField, studyTimeField,
                        modalityField, descriptionField, patientIdField,
                        patientNameField, patientSexField, patientBirthDateField,
                        patientAgeField, patientWeightField}, new int[][]{
                        {1, 1}, {1, 2}, {1, 3}, {2, 1}, {2, 2}, {3, 1},
                        {3, 2}, {3, 3}, {4, 1}, {4, 2}, {4, 3}},
                new DetailInfoViewSpec[]{seriesViewSpec});
        // The factory creates an "entityview.AddEntity" mode. A copy named "entityview.ViewEntity"
        // is added and made the default, so an opened study starts in that mode.
        EntityViewModeSpec addModeSpec = (EntityViewModeSpec) entityViewSpec
                .getModeSpec("entityview.AddEntity");
        entityViewSpec.addModeSpec(addModeSpec.copy("entityview.ViewEntity"));
        entityViewSpec.setDefaultMode("entityview.ViewEntity");

        spec.setEntitySpec(entityViewSpec);
        spec.setDefaultMode("collectionview.View");

        // Unlike the series list, the main bar keeps its existing actions and the retrieve button
        // is appended.
        InfoViewModeSpec modeSpec = spec.getModeSpec("collectionview.View");
        modeSpec.getMainActionBar().addAction(
                new ActionButtonSpec("RetrieveDicomNodes",
                        DicomRetrieveButton.class));
        modeSpec.getTopActionBar().removeAllActions();

        repository.defineViewSpec(spec);
    }

    /*
     * Available modalities view
     */

    protected void defineAvailableModalitiesViewSpec() throws NoahException {

        Class entityClass = PtsModality.class;

        // Name, manufacturer and model have their text converter set to null; only type.name keeps
        // whatever converter the field spec starts with.
        StringFieldSpec modalityNameField = new StringFieldSpec(
                "pts.patients.AvailableModalities", entityClass, "name");
        modalityNameField.setWidth(20);
        modalityNameField.setTextConverter(null);

        StringFieldSpec typeNameField = new StringFieldSpec(
                "pts.patients.AvailableModalities", entityClass, "type.name");
        typeNameField.setWidth(15);

        StringFieldSpec manufacturerField = new StringFieldSpec(
                "pts.patients.AvailableModalities", entityClass,
                "manufacturer");
        manufacturerField.setWidth(15);
        manufacturerField.setTextConverter(null);

        StringFieldSpec modelField = new StringFieldSpec(
                "pts.patients.AvailableModalities", entityClass, "model");
        modelField.setWidth(10);
        modelField.setTextConverter(null);

        // Binds the list to the "pts.equipment.Modalities" collection, ordered by name, with four
        // columns. Its entity view is a 1-by-1 grid whose only field is the modality name at {1,
        // 1}.
        DetailCollectionViewSpec modalitiesViewSpec = DetailCollectionViewSpec
                .createDetailCollectionViewSpec(ctx,
                        "pts.patients.AvailableModalities",
                        null,
                        EntitiesSetup.getCollectionRef(ctx,
                                "pts.equipment.Modalities"),
                        "availableModalities",
                        null,
                        entityClass,
                        new OrderByField("name"),
                        new EntityFieldSpec[]{modalityNameField,
                                typeNameField, manufacturerField, modelField},
                        "pts.patients.Modality",
                        1,
                        1,
                        new EntityFieldSpec[]{modalityNameField},
                        new int[][]{{1, 1}},
                        null);

        // Must be registered before defineParamsViewSpec fetches it for the modality options.
        repository.defineViewSpec(modalitiesViewSpec);
    }

    /*
     * Dicom Query Search Form
     */

    protected void defineParamsViewSpec() throws NoahException {

        Class entityClass = DicomQueryParams.class;

        // Both lookups depend on the study list and the modality list having been defined earlier
        // in setupViews; the casts throw if the stored types differ.
        DetailInfoViewSpec studiesViewSpec = (DetailInfoViewSpec) repository
                .getViewSpec("pts.patients.DicomStudies");

        CollectionViewSpec modalitiesViewSpec = (CollectionViewSpec) repository
                .getViewSpec("pts.patients.AvailableModalities");

        // The modality choices come from the available-modalities spec, with "name" passed for
        // both of its property arguments.
        OptionsFieldSpec modalityField = new OptionsFieldSpec(
                "pts.patients.DicomQuery", entityClass, "modality",
                modalitiesViewSpec, "name", "name", 5, false);

        StringFieldSpec examIdField = new StringFieldSpec(
                "pts.patients.DicomQuery", entityClass, "examID");
        examIdField.setWidth(10);

        StringFieldSpec patientIdField = new StringFieldSpec(
                "pts.patients.DicomQuery", entityClass, "patientID");
        patientIdField.setWidth(10);

        DateFieldSpec baseDateField = new DateFieldSpec(
                "pts.patients.DicomQuery", entityClass, "baseDate");
        baseDateField.setWidth(10);
        baseDateField.setFormat(new SimpleDateFormat("dd/MM/yyyy"));

        // spanDays is shown as an integer and, unlike the other text and date fields, gets no
        // width.
        NumberFieldSpec spanDaysField = new NumberFieldSpec(
                "pts.patients.DicomQuery", entityClass, "spanDays");
        spanDaysField.setIntegerFormat();

        StringFieldSpec patientLastNameField = new StringFieldSpec(
                "pts.patients.DicomQuery", entityClass, "patientLastName");
        patientLastNameField.setWidth(20);

        // The form is a 2-row, 3-column grid: exam ID, base date and span days fill row 1, and
        // patient ID, last name and modality fill row 2. The study list is attached as its detail.
        EntityViewSpec entityViewSpec = EntityViewSpec.createEntityViewSpec(
                ctx, "pts.patients.DicomQuery",
                "/com/elvovia/medical/apps/pacs/resources/icons/dicomQuery.png",
                entityClass, "pts.patients.DicomQuery", 2, 3,
                new EntityFieldSpec[]{examIdField, baseDateField,
                        spanDaysField, patientIdField, patientLastNameField,
                        modalityField}, new int[][]{{1, 1}, {1, 2}, {1, 3},
                {2, 1}, {2, 2}, {2, 3}},
                new DetailInfoViewSpec[]{studiesViewSpec});

        entityViewSpec.setInfoSourceProvider(DicomQueryParams.class);

        // The form opens in edit mode, and that mode's main bar is cleared so the refresh button
        // is its only action.
        entityViewSpec.setDefaultMode("entityview.EditEntity");
        InfoViewModeSpec modeSpec = entityViewSpec
                .getModeSpec("entityview.EditEntity");
        ActionBarSpec mainActionBar = modeSpec.getMainActionBar();
        mainActionBar.removeAllActions();
        mainActionBar.addAction(new ActionButtonSpec("RefreshEntities",
                DicomQueryRefreshButton.class));

        repository.defineViewSpec(entityViewSpec);
    }
}
