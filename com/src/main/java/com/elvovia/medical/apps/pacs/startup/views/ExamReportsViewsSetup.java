/*
 * Builds the client view specs for the exam, daily exam, price list, billing, insurance and
 * category report screens, and registers them in one setupViews pass. Each define method creates
 * field specs, wraps them in a collection view mode or an entity view, and hands the result to the
 * shared repository with defineViewSpec. Parameter forms look up their option lists and detail
 * views from that same repository by name, so a list or detail definition has to run before the
 * form that embeds it. The context stored at construction is passed to every collection binding
 * and entity view factory call.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.client.reports.BillingReportsParams;
import com.elvovia.medical.apps.pacs.client.reports.BillingReportsRefreshButton;
import com.elvovia.medical.apps.pacs.client.reports.CategoryReportRefreshButton;
import com.elvovia.medical.apps.pacs.client.reports.CategoryReportsParams;
import com.elvovia.medical.apps.pacs.client.reports.DailyExamsReportParams;
import com.elvovia.medical.apps.pacs.client.reports.DailyExamsReportRefreshButton;
import com.elvovia.medical.apps.pacs.client.reports.ExamReportsParams;
import com.elvovia.medical.apps.pacs.client.reports.ExamReportsRefreshButton;
import com.elvovia.medical.apps.pacs.client.reports.InsuranceReportRefreshButton;
import com.elvovia.medical.apps.pacs.client.reports.InsuranceReportsParams;
import com.elvovia.medical.apps.pacs.client.reports.PriceListReportParams;
import com.elvovia.medical.apps.pacs.client.reports.PriceListReportRefreshButton;
import com.elvovia.medical.apps.pacs.client.reports.PtsReportButtons;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSubCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsBillingReporting;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsBillingReportingGroupBySelection;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsCategoryReporting;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsInsuranceReporting;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsReportingGroupBySelection;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsStatisticalReporting;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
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
import java.util.Vector;

/**
 * Registers the client view specs for the report screens in the shared ClientSpecRepository. These
 * are the group-by option lists, the detail collection views that show report rows, the print
 * collection views, and the parameter entity views that embed the detail views.
 */
public class ExamReportsViewsSetup {
    /**
     * Context passed to every getCollectionRef, bindEntityCollection and createEntityViewSpec call
     * below. The constructor sets it and no method here reassigns it, so all specs built by one
     * instance share one context.
     */
    NoahContext ctx;
    /**
     * Repository that every define method writes to through defineViewSpec and that the parameter
     * methods read back through getViewSpec. A lookup by name can only find what this repository
     * holds when the lookup runs, which is why setupViews fixes the call order.
     */
    ClientSpecRepository repository;

    /**
     * The repository comes from ClientSpecRepository.getInstance(), so every spec defined here
     * lands in the same repository that other setup code reads from and writes to.
     */
    public ExamReportsViewsSetup(NoahContext ctx) {
        // The context is only stored here. No view is built until setupViews is called, so
        // constructing this object by itself registers nothing.
        this.ctx = ctx;
        repository = ClientSpecRepository.getInstance();
    }

    /**
     * Order matters here: several define methods fetch specs registered by earlier ones through
     * repository.getViewSpec. Each group-by list and each detail or print collection view must be
     * defined before the parameter view that embeds it. Moving a params call above its detail
     * calls hands it a spec that is not yet registered.
     */
    public void setupViews() throws NoahException {
        // Defined first because defineParamsViewSpec fetches "pts.reporting.GroupBySelectionTypes"
        // to fill the group-by options field.
        defineGroupBySelectionViewSpec();

        // None of the detail or print methods calls getViewSpec, so their order within a group can
        // change freely. Only the params call that closes each group depends on them.
        defineExamStatsDetailViewSpec();
        defineAnalyticalExamStatsDetailViewSpec();
        // The two print layouts bind the same collection refs as the detail views, but the exam
        // params form fetches only the two detail names. No method here looks these print specs
        // up.
        defineExamStatsReportViewSpec();
        defineExamStatsAnalyticalReportViewSpec();
        // Runs after the four statistical definitions above because it fetches the
        // "pts.reporting.StatisticalReporting" and "pts.reporting.AnalyticalStatisticalReporting"
        // detail views.
        defineParamsViewSpec();

        // The daily exams detail and print views both bind the "pts.reporting.DailyExams"
        // collection ref. The print view is registered under its own "Print" name.
        defineDailyExamsDetailViewSpec();
        defineDailyExamsPrintViewSpec();
        // Runs after the daily exams detail definition, whose "pts.reporting.DailyExams" spec it
        // embeds.
        defineDailyExamsReportParamsViewSpec();

        // Price list group: a detail view, a print layout, then a form whose only field is a
        // department filter.
        definePriceListDetailViewSpec();
        definePriceListPrintViewSpec();
        // Runs after the price list detail definition, whose "pts.reporting.PriceLists" spec it
        // embeds.
        definePriceListReportParamsViewSpec();

        // The billing group-by list is a separate spec from the exam list defined first, with its
        // own entity class and its own collection ref name.
        defineBillingGroupBySelectionViewSpec();
        defineAnalyticalBillingDetailViewSpec();
        defineBillingDetailViewSpec();
        // Print layouts for billing totals and per-month revenue. Each reuses the collection ref
        // of its matching detail view.
        defineBillingReportViewSpec();
        defineAnalyticalBillingReportViewSpec();
        // Runs after the billing group-by list and both billing detail views, which it looks up by
        // name.
        defineBillingParamsViewSpec();

        // The insurance and category groups register no print layouts in this class, only their
        // two detail views and a parameter form.
        defineAnalyticalInsuranceDetailViewSpec();
        defineInsuranceDetailViewSpec();
        // Runs after both insurance detail views, which it looks up by name.
        defineInsuranceParamsViewSpec();

        // Any define call that throws NoahException ends setupViews at that call, because nothing
        // here catches it. The definitions after it never run.
        defineCategoryDetailViewSpec();
        defineAnalyticalCategoryDetailViewSpec();
        // Runs after both category detail views, which it looks up by name.
        defineCategoryParamsViewSpec();
    }

    /**
     * Option list of group-by choices for the exam report parameters. It has one name column and
     * only a Browse mode.
     */
    protected void defineGroupBySelectionViewSpec() throws NoahException {
        // The entity class is used only by the name field spec. The collection view itself is
        // built from a view name and a collection ref.
        Class entityClass = PtsReportingGroupBySelection.class;

        // The field spec takes the same name string as the view and reads the entity's name
        // property. The width of 30 matches the billing group-by list.
        StringFieldSpec name = new StringFieldSpec(
                "pts.reporting.GroupBySelectionTypes", entityClass, "name");
        name.setWidth(30);

        // The second constructor argument is null here, as it is for every collection and detail
        // collection view built in this class.
        CollectionViewSpec collectionViewSpec = new CollectionViewSpec(
                "pts.reporting.GroupBySelectionTypes", null
        );
        // The view is bound to the collection ref registered under the same name. That one string
        // identifies both the data and the spec that defineParamsViewSpec fetches.
        collectionViewSpec.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.reporting.GroupBySelectionTypes"));
        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                name
        };

        // Only a Browse mode is added. Unlike the detail views, this list gets no setDefaultMode
        // call and no action bar changes.
        CollectionViewModeSpec cvms = new CollectionViewModeSpec(collectionViewSpec, "collectionview.Browse");
        cvms.setFields(entityFieldSpecs);
        collectionViewSpec.addModeSpec(cvms);

        repository.defineViewSpec(collectionViewSpec);
    }

    /**
     * Parameter form for exam reports: department, doctor and modality filters, a start and end
     * month and year, and the group-by choice. The totals and per-month detail views are embedded
     * below the form.
     */
    protected void defineParamsViewSpec() throws NoahException {
        // The parameters class is the entity class of every field spec on this form. It is also
        // passed as the info source provider after the view is created.
        Class entityClass = ExamReportsParams.class;

        // Both casts throw ClassCastException during setup if the name maps to a spec that is not
        // a DetailInfoViewSpec. The detail methods register DetailCollectionViewSpec objects under
        // these two names, so the casts depend on that type.
        DetailInfoViewSpec detailView = (DetailInfoViewSpec) repository.getViewSpec("pts.reporting.AnalyticalStatisticalReporting");
        DetailInfoViewSpec statsDetail = (DetailInfoViewSpec) repository.getViewSpec("pts.reporting.StatisticalReporting");

        // These collection views are not defined in this class, so they must already be in the
        // repository before setupViews runs. The same holds for the department, insurance
        // institute and category lists used by the other parameter views.
        CollectionViewSpec doctor = (CollectionViewSpec) repository.getViewSpec("pts.personnel.Doctors");
        // The modality selector is fed from "pts.equipment.ModalitiesOnly". The daily exams form
        // uses the same list.
        CollectionViewSpec modality = (CollectionViewSpec) repository.getViewSpec("pts.equipment.ModalitiesOnly");
        CollectionViewSpec department = (CollectionViewSpec) repository.getViewSpec("pts.personnel.Departments");

        // Every field spec on this form shares the name "pts.patients.ExamReports", which is also
        // the view name given to createEntityViewSpec below.
        OptionsFieldSpec modalityFS = new OptionsFieldSpec(
                "pts.patients.ExamReports", entityClass, "modality", modality, "name");

        // Doctor entries are named by the fullName property. Department and modality entries use
        // name.
        OptionsFieldSpec doctorFS = new OptionsFieldSpec(
                "pts.patients.ExamReports", entityClass, "doctor", doctor, "fullName");
        OptionsFieldSpec departmentFS = new OptionsFieldSpec(
                "pts.patients.ExamReports", entityClass, "department", department, "name");

        // Month and year are four separate number fields rather than one date field, so each is
        // entered and formatted on its own.
        NumberFieldSpec startMonthFS = new NumberFieldSpec(
                "pts.patients.ExamReports", entityClass, "startMonth"
        );
        startMonthFS.setWidth(5);
        // The integer instance prints month numbers without decimals; a fractional value would be
        // rounded half-even.
        startMonthFS.setFormat(DecimalFormat.getIntegerInstance());

        NumberFieldSpec startYearFS = new NumberFieldSpec(
                "pts.patients.ExamReports", entityClass, "startYear"
        );
        startYearFS.setWidth(5);
        // "####" keeps a four-digit year free of grouping separators, e.g. 1234 prints as "1234".
        startYearFS.setFormat(new DecimalFormat("####"));

        NumberFieldSpec endMonthFS = new NumberFieldSpec(
                "pts.patients.ExamReports", entityClass, "endMonth"
        );
        endMonthFS.setWidth(5);
        // The end month takes the same integer format as the start month, so both print whole
        // numbers the same way.
        endMonthFS.setFormat(DecimalFormat.getIntegerInstance());

        NumberFieldSpec endYearFS = new NumberFieldSpec(
                "pts.patients.ExamReports", entityClass, "endYear"
        );
        endYearFS.setWidth(5);
        endYearFS.setFormat(new DecimalFormat("####"));

        // The list registered by defineGroupBySelectionViewSpec supplies the choices for the
        // group-by field. It is looked up here, well after the three filter lists fetched above.
        CollectionViewSpec groupByCVS = (CollectionViewSpec) repository.getViewSpec(
                "pts.reporting.GroupBySelectionTypes");
        // Unlike the three filter fields, this field uses the longer constructor: the name
        // property is given twice, followed by 5 and false.
        OptionsFieldSpec groupBySelectionFS = new OptionsFieldSpec(
                "pts.patients.ExamReports",
                entityClass,
                "groupBySelection",
                groupByCVS,
                "name",
                "name",
                5, false);

        // The group-by list offers no empty choice, so the parameters always carry one of the
        // listed group-by values.
        groupBySelectionFS.setHasNullOption(false);

        // Each field pairs with the entry at the same index in mainInfoLabels. Both arrays must
        // keep the same length and order; inserting a field here without a matching label entry
        // shifts every later field's placement.
        EntityFieldSpec[] mainInfoFields = new EntityFieldSpec[]{
                departmentFS,
                startMonthFS,
                startYearFS,
                doctorFS,
                endMonthFS,
                endYearFS,
                modalityFS,
                groupBySelectionFS
        };

        // One entry per field in mainInfoFields, with values kept within the 3, 3 passed to
        // createEntityViewSpec. The group-by entry is the only one with a third number.
        int[][] mainInfoLabels = new int[][]{
                {1,1}, {1,2}, {1,3},
                {2,1}, {2,2}, {2,3},
                {3,1}, {3,2,2}
        };

        // The totals view is passed before the analytical one; this array's order is the order
        // handed to createEntityViewSpec.
        DetailInfoViewSpec[] detailsInfoViewSpec = {
                statsDetail,
                detailView
        };

        // The view name is passed twice, first as the spec name and again after the entity class.
        // The icon path is a resource path string specific to this form.
        EntityViewSpec evs = EntityViewSpec.createEntityViewSpec(
                ctx,
                "pts.patients.ExamReports",
                "/com/elvovia/medical/apps/pacs/resources/icons/examStats.png",
                entityClass, "pts.patients.ExamReports",
                3, 3,
                mainInfoFields,
                mainInfoLabels,
                detailsInfoViewSpec);

        // The info source provider is the same parameters class used as the entity class of every
        // field above.
        evs.setInfoSourceProvider(ExamReportsParams.class);
        // The form opens in edit mode, so the report parameters can be changed as soon as the view
        // is shown.
        evs.setDefaultMode("entityview.EditEntity");
        // This relies on createEntityViewSpec having created a mode named "entityview.EditEntity",
        // the same name made the default just above.
        ActionBarSpec evmsAB = evs.getModeSpec("entityview.EditEntity").getMainActionBar();
        // The mode's default actions are cleared so that the refresh button is the only action on
        // the parameter form.
        evmsAB.removeAllActions();
        // The refresh action is given as a button class, not an instance. Every parameter form in
        // this class names its action "RefreshEntities" and differs only in the class.
        evmsAB.addAction(new ActionButtonSpec("RefreshEntities", ExamReportsRefreshButton.class));

        // The form is registered only after its action bar is final, so the stored spec already
        // holds its single refresh button.
        repository.defineViewSpec(evs);
    }

    /**
     * Detail view for department exam statistics broken down by year and month. It is embedded by
     * the exam report parameter view and bound to the
     * "pts.reporting.AnalyticalStatisticalReporting" collection.
     */
    protected void defineAnalyticalExamStatsDetailViewSpec() throws NoahException {
        // Rows are PtsStatisticalReporting objects, the same entity class as the totals view. The
        // two views differ in collection ref, columns and sort keys.
        Class entityClass = PtsStatisticalReporting.class;

        // The name registered here is the one defineParamsViewSpec fetches into its detailView
        // variable, which it places second in the embedded views.
        DetailCollectionViewSpec stats = new DetailCollectionViewSpec(
                "pts.reporting.AnalyticalStatisticalReporting", null, "examStats");
        stats.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.reporting.AnalyticalStatisticalReporting"));

        // The add order of obFields is the order of the sort keys, because the loop below copies
        // the Vector into the array index by index. Rows sort by department name, then year, then
        // month.
        Vector obFields = new Vector();

        // department.name is a dotted path from each row to its department's name. It is both the
        // first column and the first sort key.
        StringFieldSpec depName = new StringFieldSpec(
                "pts.reporting.AnalyticalStatisticalReporting", entityClass, "department.name");
        depName.setWidth(40);
        obFields.add(new OrderByField("department.name"));

        NumberFieldSpec year = new NumberFieldSpec(
                "pts.reporting.AnalyticalStatisticalReporting", entityClass, "year");
        year.setWidth(5);
        // "####" prints the year with no grouping separator and no fraction digits, e.g. 1234
        // prints as "1234", not "1,234".
        year.setFormat(new DecimalFormat("####"));
        obFields.add(new OrderByField("year"));

        NumberFieldSpec month = new NumberFieldSpec(
                "pts.reporting.AnalyticalStatisticalReporting", entityClass, "month");
        month.setWidth(5);
        // The month uses the same "####" format as the year, so a month value of 7 prints as "7"
        // with no leading zero.
        month.setFormat(new DecimalFormat("####"));
        obFields.add(new OrderByField("month"));

        // The column reads each row's counter.sum property. Both counters take the integer format,
        // while year and month take "####".
        NumberFieldSpec counter = new NumberFieldSpec(
                "pts.reporting.AnalyticalStatisticalReporting", entityClass, "counter.sum");
        counter.setWidth(5);
        // The integer instance drops fraction digits and rounds half-even, e.g. 2.5 shows as "2"
        // and 3.5 as "4".
        counter.setFormat(DecimalFormat.getIntegerInstance());

        NumberFieldSpec seriesCounter = new NumberFieldSpec(
                "pts.reporting.AnalyticalStatisticalReporting", entityClass, "seriesCounter.sum");
        seriesCounter.setWidth(5);
        seriesCounter.setFormat(DecimalFormat.getIntegerInstance());


        // The column order here is set apart from the sort keys. Adding a column to this array
        // does not change the sort unless an OrderByField is also added to obFields.
        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                depName, year, month, counter, seriesCounter
        };

        // The copy keeps insertion order; an empty Vector would give an empty array and no sort
        // keys.
        OrderByField[] obf = new OrderByField[obFields.size()];
        for (int i = 0; i < obFields.size(); i++) {
            obf[i] = (OrderByField) obFields.elementAt(i);
        }

        // The detail view has a single "collectionview.View" mode, which is also made the default
        // below.
        CollectionViewModeSpec cvs = new CollectionViewModeSpec(stats, "collectionview.View");
        cvs.setFields(entityFieldSpecs);
        // The sort keys are set on this View mode object. A mode added later would carry no sort
        // keys unless it gets its own setOrderByFields call.
        cvs.setOrderByFields(obf);
        stats.addModeSpec(cvs);
        stats.setDefaultMode("collectionview.View");
        ActionBarSpec abs = stats.getModeSpec("collectionview.View").getMainActionBar();
        // Only the report button remains on this view's action bar; the mode's default actions are
        // removed.
        abs.removeAllActions();
        // Every detail view in this class names its action "ExamStatsReport". The button class
        // passed with it is what differs, here DptAnalyticalStats.
        abs.addAction(new ActionButtonSpec("ExamStatsReport", PtsReportButtons.DptAnalyticalStats.class));

        repository.defineViewSpec(stats);
    }

    /**
     * Detail view for department exam totals with no year or month columns. It is embedded first
     * in the exam report parameter view.
     */
    protected void defineExamStatsDetailViewSpec() throws NoahException {
        // Same entity class as the per-month view. This one shows only department totals.
        Class entityClass = PtsStatisticalReporting.class;

        // Registered as "pts.reporting.StatisticalReporting", the name the exam params form
        // fetches into statsDetail and places first.
        DetailCollectionViewSpec stats = new DetailCollectionViewSpec(
                "pts.reporting.StatisticalReporting", null, "examStatsTotal");
        stats.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.reporting.StatisticalReporting"));

        // Only department.name is added, so rows sort on one key and no tie-breaking key is set.
        Vector obFields = new Vector();

        StringFieldSpec depName = new StringFieldSpec(
                "pts.reporting.StatisticalReporting", entityClass, "department.name");
        depName.setWidth(40);
        obFields.add(new OrderByField("department.name"));

        NumberFieldSpec counter = new NumberFieldSpec(
                "pts.reporting.StatisticalReporting", entityClass, "counter.sum");
        counter.setWidth(5);
        // Counts use the integer format, so a sum of 12 prints as "12". Grouping of larger values
        // follows the default locale.
        counter.setFormat(DecimalFormat.getIntegerInstance());

        NumberFieldSpec seriesCounter = new NumberFieldSpec(
                "pts.reporting.StatisticalReporting", entityClass, "seriesCounter.sum");
        seriesCounter.setWidth(5);
        seriesCounter.setFormat(DecimalFormat.getIntegerInstance());


        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                depName, counter, seriesCounter
        };

        // The loop copies a one-element Vector into a one-element array that holds the department
        // name key.
        OrderByField[] obf = new OrderByField[obFields.size()];
        for (int i = 0; i < obFields.size(); i++) {
            obf[i] = (OrderByField) obFields.elementAt(i);
        }

        CollectionViewModeSpec cvs = new CollectionViewModeSpec(stats, "collectionview.View");
        cvs.setFields(entityFieldSpecs);
        cvs.setOrderByFields(obf);
        stats.addModeSpec(cvs);
        stats.setDefaultMode("collectionview.View");
        ActionBarSpec abs = stats.getModeSpec("collectionview.View").getMainActionBar();
        abs.removeAllActions();
        // DptExamStats is the report button for the totals view, just as DptAnalyticalStats is for
        // the per-month view.
        abs.addAction(new ActionButtonSpec("ExamStatsReport", PtsReportButtons.DptExamStats.class));
        repository.defineViewSpec(stats);
    }

    /**
     * Print layout of the department totals, bound to the same collection as the
     * StatisticalReporting detail view so both list the same rows. It has only a Browse mode and
     * its action bar is left as created.
     */
    protected void defineExamStatsReportViewSpec() throws NoahException {
        // Same row class and columns as the totals detail view, laid out for printing.
        Class entityClass = PtsStatisticalReporting.class;

        // Total Results
        CollectionViewSpec statsReport = new CollectionViewSpec("pts.reporting.StatisticalReportingPrint", null);
        statsReport.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.reporting.StatisticalReporting"));
        // The columns are gathered in a Vector here, like the sort keys, so the column order is
        // the order of the entityFieldSpecs.add calls below.
        Vector entityFieldSpecs = new Vector();
        Vector obFields = new Vector();

        // The field specs take the detail view's name "pts.reporting.StatisticalReporting", not
        // the print view's name.
        StringFieldSpec depName = new StringFieldSpec(
                "pts.reporting.StatisticalReporting", entityClass, "department.name");
        depName.setWidth(40);
        entityFieldSpecs.add(depName);
        obFields.add(new OrderByField("department.name"));

        NumberFieldSpec counter = new NumberFieldSpec(
                "pts.reporting.StatisticalReporting", entityClass, "counter.sum");
        counter.setWidth(5);
        counter.setFormat(DecimalFormat.getIntegerInstance());
        entityFieldSpecs.add(counter);

        NumberFieldSpec seriesCounter = new NumberFieldSpec(
                "pts.reporting.StatisticalReporting", entityClass, "seriesCounter.sum");
        seriesCounter.setWidth(5);
        seriesCounter.setFormat(DecimalFormat.getIntegerInstance());
        entityFieldSpecs.add(seriesCounter);

        // Copies the three columns in add order: department name, counter, then series counter.
        EntityFieldSpec[] efs = new EntityFieldSpec[entityFieldSpecs.size()];
        for (int i = 0; i < entityFieldSpecs.size(); i++) {
            efs[i] = (EntityFieldSpec) entityFieldSpecs.elementAt(i);
        }

        OrderByField[] obf = new OrderByField[obFields.size()];
        for (int i = 0; i < obFields.size(); i++) {
            obf[i] = (OrderByField) obFields.elementAt(i);
        }

        // Uses Browse as its only mode and as its default, where the detail views use View.
        CollectionViewModeSpec cvs = new CollectionViewModeSpec(statsReport, "collectionview.Browse");
        cvs.setFields(efs);
        cvs.setOrderByFields(obf);
        statsReport.addModeSpec(cvs);
        statsReport.setDefaultMode("collectionview.Browse");
        repository.defineViewSpec(statsReport);
    }

    /**
     * Print layout of the per-month statistics, bound to the same collection as the
     * AnalyticalStatisticalReporting detail view; rows keep the department, year, month sort.
     */
    protected void defineExamStatsAnalyticalReportViewSpec() throws NoahException {
        // Same row class as the per-month detail view, with the same five columns laid out for
        // printing.
        Class entityClass = PtsStatisticalReporting.class;

        // Registered as "pts.reporting.AnalyticalReportingPrint", a name without "Statistical"
        // even though it binds the AnalyticalStatisticalReporting collection. Any lookup must use
        // this exact string.
        CollectionViewSpec statsReport = new CollectionViewSpec("pts.reporting.AnalyticalReportingPrint", null);
        statsReport.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.reporting.AnalyticalStatisticalReporting"));
        Vector entityFieldSpecs = new Vector();
        Vector obFields = new Vector();

        StringFieldSpec depName = new StringFieldSpec(
                "pts.reporting.AnalyticalStatisticalReporting", entityClass, "department.name");
        depName.setWidth(40);
        entityFieldSpecs.add(depName);
        obFields.add(new OrderByField("department.name"));

        NumberFieldSpec year = new NumberFieldSpec(
                "pts.reporting.AnalyticalStatisticalReporting", entityClass, "year");
        year.setWidth(5);
        // Here the year and month use the integer instance, which applies the default locale's
        // grouping. The per-month detail view formats them with "####" instead.
        year.setFormat(DecimalFormat.getIntegerInstance());
        entityFieldSpecs.add(year);
        obFields.add(new OrderByField("year"));

        NumberFieldSpec month = new NumberFieldSpec(
                "pts.reporting.AnalyticalStatisticalReporting", entityClass, "month");
        month.setWidth(5);
        month.setFormat(DecimalFormat.getIntegerInstance());
        entityFieldSpecs.add(month);
        obFields.add(new OrderByField("month"));

        NumberFieldSpec counter = new NumberFieldSpec(
                "pts.reporting.AnalyticalStatisticalReporting", entityClass, "counter.sum");
        counter.setWidth(5);
        counter.setFormat(DecimalFormat.getIntegerInstance());
        entityFieldSpecs.add(counter);

        NumberFieldSpec seriesCounter = new NumberFieldSpec(
                "pts.reporting.AnalyticalStatisticalReporting", entityClass, "seriesCounter.sum");
        seriesCounter.setWidth(5);
        seriesCounter.setFormat(DecimalFormat.getIntegerInstance());
        entityFieldSpecs.add(seriesCounter);

        // The field and sort Vectors are filled together, so the first three columns and the three
        // sort keys come in the same order.
        EntityFieldSpec[] efs = new EntityFieldSpec[entityFieldSpecs.size()];
        for (int i = 0; i < entityFieldSpecs.size(); i++) {
            efs[i] = (EntityFieldSpec) entityFieldSpecs.elementAt(i);
        }

        OrderByField[] obf = new OrderByField[obFields.size()];
        for (int i = 0; i < obFields.size(); i++) {
            obf[i] = (OrderByField) obFields.elementAt(i);
        }

        // Browse mode with default sort keys and no action bar changes, as in the totals print
        // layout.
        CollectionViewModeSpec cvs = new CollectionViewModeSpec(statsReport, "collectionview.Browse");
        cvs.setFields(efs);
        cvs.setOrderByFields(obf);
        statsReport.addModeSpec(cvs);
        statsReport.setDefaultMode("collectionview.Browse");
        repository.defineViewSpec(statsReport);
    }

    /**
     * Parameter form for the daily exams report: a modality filter and a day, laid out in one row
     * of two cells, with the daily exams detail view embedded.
     */
    protected void defineDailyExamsReportParamsViewSpec() throws NoahException {
        // The parameters class is both the entity class of the two fields and the info source
        // provider set below.
        Class entityClass = DailyExamsReportParams.class;

        // The daily exams detail view is the only embedded view, so the details array below has
        // one entry.
        DetailInfoViewSpec detailView = (DetailInfoViewSpec) repository.getViewSpec("pts.reporting.DailyExams");
        CollectionViewSpec modality = (CollectionViewSpec) repository.getViewSpec("pts.equipment.ModalitiesOnly");

        // Both field specs on this form share the name "pts.patients.DailyExamsReports", which
        // createEntityViewSpec also receives.
        OptionsFieldSpec modalityFS = new OptionsFieldSpec(
                "pts.patients.DailyExamsReports", entityClass, "modality", modality, "name");

        // A single day field takes the place of the month and year range used by the monthly
        // forms.
        DateFieldSpec dateFS = new DateFieldSpec(
                "pts.patients.DailyExamsReports", entityClass, "day"
        );
        dateFS.setWidth(10);
        // Day first, then month, then a four-digit year, separated by slashes.
        dateFS.setFormat(new SimpleDateFormat("dd/MM/yyyy"));

        EntityFieldSpec[] mainInfoFields = new EntityFieldSpec[]{
                modalityFS,
                dateFS
        };

        // Two label entries for two fields, row 1 columns 1 and 2, within the 1, 2 passed to
        // createEntityViewSpec.
        int[][] mainInfoLabels = new int[][]{
                {1,1}, {1,2}
        };

        DetailInfoViewSpec[] detailsInfoViewSpec = {
                detailView
        };

        EntityViewSpec evs = EntityViewSpec.createEntityViewSpec(
                ctx,
                "pts.patients.DailyExamsReports",
                "/com/elvovia/medical/apps/pacs/resources/icons/daily_reports.png",
                entityClass, "pts.patients.DailyExamsReports",
                1, 2,
                mainInfoFields,
                mainInfoLabels,
                detailsInfoViewSpec);

        // The provider, edit default and single refresh action follow the exam form. Only the
        // button class differs here: DailyExamsReportRefreshButton.
        evs.setInfoSourceProvider(DailyExamsReportParams.class);
        evs.setDefaultMode("entityview.EditEntity");
        ActionBarSpec evmsAB = evs.getModeSpec("entityview.EditEntity").getMainActionBar();
        evmsAB.removeAllActions();
        evmsAB.addAction(new ActionButtonSpec("RefreshEntities", DailyExamsReportRefreshButton.class));

        repository.defineViewSpec(evs);
    }

    /**
     * Detail view listing individual examinations, with weekday, date and time leading the
     * columns.
     */
    protected void defineDailyExamsDetailViewSpec() throws NoahException {
        // Each row is a PtsExamination, so columns reach related records through dotted paths such
        // as patient.patientID and modality.department.name.
        Class entityClass = PtsExamination.class;

        // Registered as "pts.reporting.DailyExams", the name the daily exams form fetches. The
        // print view reuses this name for its field specs and collection ref.
        DetailCollectionViewSpec stats = new DetailCollectionViewSpec(
                "pts.reporting.DailyExams", null,
                "exams");
        stats.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.reporting.DailyExams"));

        StringFieldSpec uid = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "UID");
        uid.setWidth(8);

        StringFieldSpec examID = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "examID");
        examID.setWidth(8);

        StringFieldSpec category = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "category.name");
        category.setWidth(20);

        StringFieldSpec subCategory = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "subCategory.name");
        subCategory.setWidth(20);

        StringFieldSpec dayOfTheWeek = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "dayOfTheWeek");
        dayOfTheWeek.setWidth(10);

        // Date and time are separate columns with separate formats, so the date column shows no
        // time and the time column shows no date.
        DateFieldSpec date = new DateFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "date");
        date.setWidth(10);
        // dd and MM pad with zeros, so day 5 of month 3 shows as 05/03 followed by the four-digit
        // year.
        date.setFormat(new SimpleDateFormat("dd/MM/yyyy"));

        TimeFieldSpec time = new TimeFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "time");
        time.setWidth(8);
        // "HH:mm" shows a 24-hour clock with seconds dropped, e.g. 14:05.
        time.setFormat(new SimpleDateFormat("HH:mm"));

        StringFieldSpec patID = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "patient.patientID");
        patID.setWidth(10);

        // The patient name comes from fullNameLatin. At width 40 it is the widest column in this
        // view.
        StringFieldSpec patName = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "patient.fullNameLatin");
        patName.setWidth(40);

        StringFieldSpec modality = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "modality.name");
        modality.setWidth(20);

        // The department column is taken from the modality's department, through the modality
        // relation of each exam.
        StringFieldSpec modalityDpt = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "modality.department.name");
        modalityDpt.setWidth(20);

        StringFieldSpec clinic = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "clinic.name");
        clinic.setWidth(20);

        // The UID column appears here; the print layout shows examID in the same position instead.
        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                dayOfTheWeek, date, time, uid, category, subCategory, patID, patName, modality, modalityDpt, clinic
        };

        // The detail view uses View mode with a report button, while the print view uses Browse
        // mode and leaves its action bar unchanged.
        CollectionViewModeSpec cvs = new CollectionViewModeSpec(stats, "collectionview.View");
        cvs.setFields(entityFieldSpecs);
        // Time is the only sort key, so rows with equal times have no further ordering set here.
        OrderByField[] obf = new OrderByField[]{
                new OrderByField("time")
        };
        cvs.setOrderByFields(obf);
        stats.addModeSpec(cvs);
        stats.setDefaultMode("collectionview.View");
        ActionBarSpec abs = stats.getModeSpec("collectionview.View").getMainActionBar();
        abs.removeAllActions();
        // PtsReportButtons.DailyExams pairs with this list, as DptExamStats does with the exam
        // totals view.
        abs.addAction(new ActionButtonSpec("ExamStatsReport", PtsReportButtons.DailyExams.class));
        repository.defineViewSpec(stats);
    }

    /**
     * Print layout of the daily exams list, bound to the same "pts.reporting.DailyExams"
     * collection as the detail view and also sorted by time alone.
     */
    protected void defineDailyExamsPrintViewSpec() throws NoahException {
        // Same row class as the daily exams detail view.
        Class entityClass = PtsExamination.class;

        // The field specs below take the detail view's name "pts.reporting.DailyExams", not this
        // print name.
        CollectionViewSpec cvs = new CollectionViewSpec("pts.reporting.DailyExamsPrint", null);
        cvs.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx,
                "pts.reporting.DailyExams"));

        StringFieldSpec examID = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "examID");
        // examID is width 10 here, wider than the width-8 UID column that holds the same position
        // on screen.
        examID.setWidth(10);

        StringFieldSpec category = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "category.name");
        category.setWidth(20);

        StringFieldSpec subCategory = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "subCategory.name");
        subCategory.setWidth(20);

        StringFieldSpec dayOfTheWeek = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "dayOfTheWeek");
        // The day of the week is width 20 here, against 10 in the detail view.
        dayOfTheWeek.setWidth(20);

        DateFieldSpec date = new DateFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "date");
        date.setWidth(10);
        date.setFormat(new SimpleDateFormat("dd/MM/yyyy"));

        TimeFieldSpec time = new TimeFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "time");
        // Width 5 fits the "HH:mm" output, which is always five characters because both parts pad
        // with zeros, e.g. 09:30.
        time.setWidth(5);
        time.setFormat(new SimpleDateFormat("HH:mm"));

        StringFieldSpec patID = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "patient.patientID");
        patID.setWidth(10);

        StringFieldSpec patName = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "patient.fullNameLatin");
        patName.setWidth(40);

        StringFieldSpec modality = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "modality.name");
        modality.setWidth(20);

        StringFieldSpec modalityDpt = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "modality.department.name");
        modalityDpt.setWidth(20);

        StringFieldSpec clinic = new StringFieldSpec(
                "pts.reporting.DailyExams",
                entityClass, "clinic.name");
        clinic.setWidth(20);


        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                dayOfTheWeek, date, time, examID, category, subCategory, patID, patName, modality, modalityDpt, clinic
        };

        // Browse mode with the time sort key. It gets no report button, unlike the detail view's
        // View mode.
        CollectionViewModeSpec cvms = new CollectionViewModeSpec(cvs, "collectionview.Browse");
        cvms.setFields(entityFieldSpecs);
        OrderByField[] obf = new OrderByField[]{
                new OrderByField("time")
        };
        cvms.setOrderByFields(obf);
        cvs.addModeSpec(cvms);
        cvs.setDefaultMode("collectionview.Browse");
        repository.defineViewSpec(cvs);
    }



    /**
     * Parameter form for the price list report, with a department filter as its only field.
     */
    protected void definePriceListReportParamsViewSpec() throws NoahException {
        // The parameters class is the field's entity class and the info source provider.
        Class entityClass = PriceListReportParams.class;

        // The price list detail view is the only embedded view. It is fetched by its registered
        // name "pts.reporting.PriceLists".
        DetailInfoViewSpec detailView = (DetailInfoViewSpec) repository.getViewSpec("pts.reporting.PriceLists");
        CollectionViewSpec department = (CollectionViewSpec) repository.getViewSpec("pts.personnel.Departments");

        // The field name "pts.personnel.PriceListReports" uses the personnel prefix and matches
        // the view name passed to createEntityViewSpec below.
        OptionsFieldSpec departmentFS = new OptionsFieldSpec(
                "pts.personnel.PriceListReports", entityClass, "department", department, "name");

        EntityFieldSpec[] mainInfoFields = new EntityFieldSpec[]{
                departmentFS
        };

        // One label for one field in a grid of 1 by 2, so the second column of the row holds no
        // field.
        int[][] mainInfoLabels = new int[][]{
                {1,1}
        };

        DetailInfoViewSpec[] detailsInfoViewSpec = {
                detailView
        };

        EntityViewSpec evs = EntityViewSpec.createEntityViewSpec(
                ctx,
                "pts.personnel.PriceListReports",
                "/com/elvovia/medical/apps/pacs/resources/icons/priceList.png",
                entityClass, "pts.personnel.PriceListReports",
                1, 2,
                mainInfoFields,
                mainInfoLabels,
                detailsInfoViewSpec);

        // The provider, edit default and single refresh action follow the other forms, with
        // PriceListReportRefreshButton as the action.
        evs.setInfoSourceProvider(PriceListReportParams.class);
        evs.setDefaultMode("entityview.EditEntity");
        ActionBarSpec evmsAB = evs.getModeSpec("entityview.EditEntity").getMainActionBar();
        evmsAB.removeAllActions();
        evmsAB.addAction(new ActionButtonSpec("RefreshEntities", PriceListReportRefreshButton.class));

        repository.defineViewSpec(evs);
    }

    /**
     * Detail view of the price list with one row per subcategory and its price.
     */
    protected void definePriceListDetailViewSpec() throws NoahException {
        // Rows are PtsExamSubCategory objects. The subcategory's own name fills the subCategory
        // column, and the category and department come through category paths.
        Class entityClass = PtsExamSubCategory.class;

        // Registered as "pts.reporting.PriceLists", the name the price list form fetches.
        DetailCollectionViewSpec stats = new DetailCollectionViewSpec(
                "pts.reporting.PriceLists", null,
                "priceList");
        stats.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.reporting.PriceLists"));

        StringFieldSpec department = new StringFieldSpec(
                "pts.reporting.PriceLists",
                entityClass, "category.department.name");
        // The department is reached through the subcategory's category, so a subcategory shows the
        // department of its category.
        department.setWidth(20);

        StringFieldSpec category = new StringFieldSpec(
                "pts.reporting.PriceLists",
                entityClass, "category.name");
        category.setWidth(20);

        StringFieldSpec subCategory = new StringFieldSpec(
                "pts.reporting.PriceLists",
                entityClass, "name");
        subCategory.setWidth(20);

        NumberFieldSpec price = new NumberFieldSpec(
                "pts.reporting.PriceLists",
                entityClass, "price");
        price.setWidth(10);
        // "#,##0.00" groups thousands and always shows two decimals, e.g. 1234.5 prints as
        // "1,234.50" and 0 as "0.00".
        price.setFormat(new DecimalFormat("#,##0.00"));

        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                department, category, subCategory, price
        };

        // View mode with the price list report button. The print layout holds the same four
        // columns in Browse mode.
        CollectionViewModeSpec cvs = new CollectionViewModeSpec(stats, "collectionview.View");
        cvs.setFields(entityFieldSpecs);
        // Only the category name sorts the rows, so categories with the same name from different
        // departments interleave.
        OrderByField[] obf = new OrderByField[]{
                new OrderByField("category.name")
        };
        cvs.setOrderByFields(obf);
        stats.addModeSpec(cvs);
        stats.setDefaultMode("collectionview.View");
        ActionBarSpec abs = stats.getModeSpec("collectionview.View").getMainActionBar();
        abs.removeAllActions();
        // PtsReportButtons.PriceList is the report button for this view.
        abs.addAction(new ActionButtonSpec("ExamStatsReport", PtsReportButtons.PriceList.class));
        repository.defineViewSpec(stats);
    }

    /**
     * Print layout of the price list, bound to the same "pts.reporting.PriceLists" collection as
     * the detail view.
     */
    protected void definePriceListPrintViewSpec() throws NoahException {
        // Same row class and columns as the price list detail view.
        Class entityClass = PtsExamSubCategory.class;

        // Registered as "pts.reporting.PriceListsPrint" and bound to the detail view's collection
        // ref, so both list the same subcategories.
        CollectionViewSpec cvs = new CollectionViewSpec("pts.reporting.PriceListsPrint", null);
        cvs.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx,
                "pts.reporting.PriceLists"));

        StringFieldSpec department = new StringFieldSpec(
                "pts.reporting.PriceLists",
                entityClass, "category.department.name");
        department.setWidth(20);

        StringFieldSpec category = new StringFieldSpec(
                "pts.reporting.PriceLists",
                entityClass, "category.name");
        category.setWidth(20);

        StringFieldSpec subCategory = new StringFieldSpec(
                "pts.reporting.PriceLists",
                entityClass, "name");
        subCategory.setWidth(20);

        NumberFieldSpec price = new NumberFieldSpec(
                "pts.reporting.PriceListsPrint",
                entityClass, "price");
        price.setWidth(10);
        // Uses the same "#,##0.00" pattern as the detail view, so printed and on-screen prices
        // match. For example, 99.999 rounds half-even to "100.00".
        price.setFormat(new DecimalFormat("#,##0.00"));

        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                department, category, subCategory, price
        };

        CollectionViewModeSpec cvms = new CollectionViewModeSpec(cvs, "collectionview.Browse");
        cvms.setFields(entityFieldSpecs);
        // Sorted by category name only, like the detail view.
        OrderByField[] obf = new OrderByField[]{
                new OrderByField("category.name")
        };
        cvms.setOrderByFields(obf);
        cvs.addModeSpec(cvms);
        cvs.setDefaultMode("collectionview.Browse");
        repository.defineViewSpec(cvs);
    }


    /**
     * Option list of group-by choices for the billing report, built the same way as the exam
     * report list.
     */
    protected void defineBillingGroupBySelectionViewSpec() throws NoahException {
        // Has the same shape as the exam group-by list: one name column of width 30, a Browse mode
        // and no default mode.
        Class entityClass = PtsBillingReportingGroupBySelection.class;

        StringFieldSpec name = new StringFieldSpec(
                "pts.reporting.BillingGroupBySelectionTypes", entityClass, "name");
        name.setWidth(30);

        CollectionViewSpec collectionViewSpec = new CollectionViewSpec(
                "pts.reporting.BillingGroupBySelectionTypes", null
        );
        // Bound to the "pts.reporting.BillingGroupBySelectionTypes" collection ref, a different
        // name from the one the exam list binds.
        collectionViewSpec.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.reporting.BillingGroupBySelectionTypes"));
        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                name
        };

        CollectionViewModeSpec cvms = new CollectionViewModeSpec(collectionViewSpec, "collectionview.Browse");
        cvms.setFields(entityFieldSpecs);
        collectionViewSpec.addModeSpec(cvms);

        // After this call the billing form can fetch the list by its registered name.
        repository.defineViewSpec(collectionViewSpec);
    }

    /**
     * Parameter form for billing reports: department and a start and end month and year, with the
     * totals and per-month revenue detail views embedded.
     */
    protected void defineBillingParamsViewSpec() throws NoahException {
        // The parameters class is the entity class of every field spec on this form and the info
        // source provider set below.
        Class entityClass = BillingReportsParams.class;

        // Both detail casts rely on the billing detail methods having registered
        // DetailInfoViewSpec-compatible specs under these names. Otherwise the cast throws during
        // setup.
        DetailInfoViewSpec detailView = (DetailInfoViewSpec) repository.getViewSpec("pts.reporting.AnalyticalBillingReporting");
        DetailInfoViewSpec reportDetail = (DetailInfoViewSpec) repository.getViewSpec("pts.reporting.BillingReporting");

        CollectionViewSpec doctor = (CollectionViewSpec) repository.getViewSpec("pts.personnel.Doctors");
        CollectionViewSpec department = (CollectionViewSpec) repository.getViewSpec("pts.personnel.Departments");

        OptionsFieldSpec doctorFS = new OptionsFieldSpec(
                "pts.patients.BillingReports", entityClass, "doctor", doctor, "fullName");
        OptionsFieldSpec departmentFS = new OptionsFieldSpec(
                "pts.patients.BillingReports", entityClass, "department", department, "name");

        // The start and end month and year fields use the same widths and formats as on the exam
        // form: integer months, "####" years.
        NumberFieldSpec startMonthFS = new NumberFieldSpec(
                "pts.patients.BillingReports", entityClass, "startMonth"
        );
        startMonthFS.setWidth(5);
        startMonthFS.setFormat(DecimalFormat.getIntegerInstance());

        NumberFieldSpec startYearFS = new NumberFieldSpec(
                "pts.patients.BillingReports", entityClass, "startYear"
        );
        startYearFS.setWidth(5);
        startYearFS.setFormat(new DecimalFormat("####"));

        NumberFieldSpec endMonthFS = new NumberFieldSpec(
                "pts.patients.BillingReports", entityClass, "endMonth"
        );
        endMonthFS.setWidth(5);
        endMonthFS.setFormat(DecimalFormat.getIntegerInstance());

        NumberFieldSpec endYearFS = new NumberFieldSpec(
                "pts.patients.BillingReports", entityClass, "endYear"
        );
        endYearFS.setWidth(5);
        endYearFS.setFormat(new DecimalFormat("####"));

        CollectionViewSpec groupByCVS = (CollectionViewSpec) repository.getViewSpec(
                "pts.reporting.BillingGroupBySelectionTypes");
        OptionsFieldSpec groupBySelectionFS = new OptionsFieldSpec(
                "pts.patients.BillingReports",
                entityClass,
                "groupBySelection",
                groupByCVS,
                "name",
                "name",
                5, false);
        groupBySelectionFS.setHasNullOption(false);


        // The field list and the label list below must stay the same length and in the same order.
        EntityFieldSpec[] mainInfoFields = new EntityFieldSpec[]{
                departmentFS,
                startMonthFS,
                startYearFS,
                endMonthFS,
                endYearFS
        };

        // One entry per field in mainInfoFields, five in all. Row 2 starts at column 2, so the end
        // month and year sit under the start month and year within the 2, 3 passed to
        // createEntityViewSpec.
        int[][] mainInfoLabels = new int[][]{
                {1,1}, {1,2}, {1,3},
                {2,2}, {2,3}
        };

        // The totals view comes first and the per-month view second, the same order the exam,
        // insurance and category forms use.
        DetailInfoViewSpec[] detailsInfoViewSpec = {
                reportDetail,
                detailView
        };

        // A 2 by 3 grid, one row fewer than the exam form, which fills a third row with the
        // modality and group-by fields.
        EntityViewSpec evs = EntityViewSpec.createEntityViewSpec(
                ctx,
                "pts.patients.BillingReports",
                "/com/elvovia/medical/apps/pacs/resources/icons/billingStats.png",
                entityClass, "pts.patients.BillingReports",
                2, 3,
                mainInfoFields,
                mainInfoLabels,
                detailsInfoViewSpec);

        evs.setInfoSourceProvider(BillingReportsParams.class);
        evs.setDefaultMode("entityview.EditEntity");
        ActionBarSpec evmsAB = evs.getModeSpec("entityview.EditEntity").getMainActionBar();
        evmsAB.removeAllActions();
        // BillingReportsRefreshButton is the only action left on the billing form's edit mode.
        evmsAB.addAction(new ActionButtonSpec("RefreshEntities", BillingReportsRefreshButton.class));

        repository.defineViewSpec(evs);
    }

    /**
     * Detail view of department revenue by year and month, sorted by department name, year, then
     * month.
     */
    protected void defineAnalyticalBillingDetailViewSpec() throws NoahException {
        // Rows are PtsBillingReporting objects, shared with the totals view and both billing print
        // layouts.
        Class entityClass = PtsBillingReporting.class;

        // Registered as "pts.reporting.AnalyticalBillingReporting", the name the billing form
        // fetches into detailView and places second.
        DetailCollectionViewSpec stats = new DetailCollectionViewSpec(
                "pts.reporting.AnalyticalBillingReporting", null, "billingStats");
        stats.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.reporting.AnalyticalBillingReporting"));

        Vector obFields = new Vector();

        StringFieldSpec depName = new StringFieldSpec(
                "pts.reporting.AnalyticalBillingReporting", entityClass, "department.name");
        depName.setWidth(40);
        obFields.add(new OrderByField("department.name"));

        NumberFieldSpec year = new NumberFieldSpec(
                "pts.reporting.AnalyticalBillingReporting", entityClass, "year");
        year.setWidth(5);
        // "####" keeps the year free of grouping separators, as in the other per-month detail
        // views.
        year.setFormat(new DecimalFormat("####"));
        obFields.add(new OrderByField("year"));

        NumberFieldSpec month = new NumberFieldSpec(
                "pts.reporting.AnalyticalBillingReporting", entityClass, "month");
        month.setWidth(5);
        month.setFormat(new DecimalFormat("####"));
        obFields.add(new OrderByField("month"));

        // This column holds revenue, not a count, and is shown with two decimals, e.g. 1234.5 as
        // "1,234.50".
        NumberFieldSpec totalRevenue = new NumberFieldSpec(
                "pts.reporting.AnalyticalBillingReporting", entityClass, "totalRevenue.sum");
        totalRevenue.setWidth(5);
        totalRevenue.setFormat(new DecimalFormat("#,##0.00"));

        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                depName, year, month, totalRevenue
        };

        OrderByField[] obf = new OrderByField[obFields.size()];
        for (int i = 0; i < obFields.size(); i++) {
            obf[i] = (OrderByField) obFields.elementAt(i);
        }

        // View mode, made the default, with the three sort keys copied from obFields.
        CollectionViewModeSpec cvs = new CollectionViewModeSpec(stats, "collectionview.View");
        cvs.setFields(entityFieldSpecs);
        cvs.setOrderByFields(obf);
        stats.addModeSpec(cvs);
        stats.setDefaultMode("collectionview.View");
        ActionBarSpec abs = stats.getModeSpec("collectionview.View").getMainActionBar();
        abs.removeAllActions();
        // BillingDptAnalyticalStats is the report button for this per-month revenue view.
        abs.addAction(new ActionButtonSpec("ExamStatsReport", PtsReportButtons.BillingDptAnalyticalStats.class));

        repository.defineViewSpec(stats);
    }

    /**
     * Detail view of total revenue per department, sorted by department name only.
     */
    protected void defineBillingDetailViewSpec() throws NoahException {
        // Same row class as the per-month billing view, with department totals only.
        Class entityClass = PtsBillingReporting.class;

        // Registered as "pts.reporting.BillingReporting", which the billing form fetches into
        // reportDetail and places first.
        DetailCollectionViewSpec stats = new DetailCollectionViewSpec(
                "pts.reporting.BillingReporting", null, "billingStatsTotal");
        stats.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.reporting.BillingReporting"));

        Vector obFields = new Vector();

        StringFieldSpec depName = new StringFieldSpec(
                "pts.reporting.BillingReporting", entityClass, "department.name");
        depName.setWidth(40);
        obFields.add(new OrderByField("department.name"));

        NumberFieldSpec totalRevenue = new NumberFieldSpec(
                "pts.reporting.BillingReporting", entityClass, "totalRevenue.sum");
        totalRevenue.setWidth(5);
        // Revenue uses "#,##0.00", so a sum of 0 prints as "0.00" and 1234567.891 prints as
        // "1,234,567.89".
        totalRevenue.setFormat(new DecimalFormat("#,##0.00"));


        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                depName, totalRevenue
        };

        OrderByField[] obf = new OrderByField[obFields.size()];
        for (int i = 0; i < obFields.size(); i++) {
            obf[i] = (OrderByField) obFields.elementAt(i);
        }

        CollectionViewModeSpec cvs = new CollectionViewModeSpec(stats, "collectionview.View");
        cvs.setFields(entityFieldSpecs);
        cvs.setOrderByFields(obf);
        stats.addModeSpec(cvs);
        stats.setDefaultMode("collectionview.View");
        ActionBarSpec abs = stats.getModeSpec("collectionview.View").getMainActionBar();
        abs.removeAllActions();
        // BillingDptStats is the report button for the revenue totals view.
        abs.addAction(new ActionButtonSpec("ExamStatsReport", PtsReportButtons.BillingDptStats.class));
        repository.defineViewSpec(stats);
    }

    /**
     * Print layout of the department revenue totals, bound to the same collection as the
     * BillingReporting detail view.
     */
    protected void defineBillingReportViewSpec() throws NoahException {
        // Same row class and two columns as the billing totals detail view, laid out for printing.
        Class entityClass = PtsBillingReporting.class;

        // Total Results
        CollectionViewSpec statsReport = new CollectionViewSpec("pts.reporting.BillingReportingPrint", null);
        // The field specs below take the detail view's name "pts.reporting.BillingReporting"
        // rather than the print name.
        statsReport.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.reporting.BillingReporting"));
        Vector entityFieldSpecs = new Vector();
        Vector obFields = new Vector();

        StringFieldSpec depName = new StringFieldSpec(
                "pts.reporting.BillingReporting", entityClass, "department.name");
        depName.setWidth(40);
        entityFieldSpecs.add(depName);
        obFields.add(new OrderByField("department.name"));

        NumberFieldSpec totalRevenue = new NumberFieldSpec(
                "pts.reporting.BillingReporting", entityClass, "totalRevenue.sum");
        totalRevenue.setWidth(5);
        totalRevenue.setFormat(new DecimalFormat("#,##0.00"));
        entityFieldSpecs.add(totalRevenue);

        // Copies the two columns in add order: department name, then total revenue.
        EntityFieldSpec[] efs = new EntityFieldSpec[entityFieldSpecs.size()];
        for (int i = 0; i < entityFieldSpecs.size(); i++) {
            efs[i] = (EntityFieldSpec) entityFieldSpecs.elementAt(i);
        }

        OrderByField[] obf = new OrderByField[obFields.size()];
        for (int i = 0; i < obFields.size(); i++) {
            obf[i] = (OrderByField) obFields.elementAt(i);
        }

        // Browse mode is the only mode and the default, and the action bar is left as created.
        CollectionViewModeSpec cvs = new CollectionViewModeSpec(statsReport, "collectionview.Browse");
        cvs.setFields(efs);
        cvs.setOrderByFields(obf);
        statsReport.addModeSpec(cvs);
        statsReport.setDefaultMode("collectionview.Browse");
        repository.defineViewSpec(statsReport);
    }

    /**
     * Print layout of revenue by year and month, bound to the same collection as the
     * AnalyticalBillingReporting detail view.
     */
    protected void defineAnalyticalBillingReportViewSpec() throws NoahException {
        Class entityClass = PtsBillingReporting.class;

        // Registered as "pts.reporting.AnalyticalBillingReportingPrint". Its collection ref
        // matches the per-month billing detail view.
        CollectionViewSpec statsReport = new CollectionViewSpec("pts.reporting.AnalyticalBillingReportingPrint", null);
        statsReport.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.reporting.AnalyticalBillingReporting"));
        Vector entityFieldSpecs = new Vector();
        Vector obFields = new Vector();

        StringFieldSpec depName = new StringFieldSpec(
                "pts.reporting.AnalyticalBillingReporting", entityClass, "department.name");
        depName.setWidth(40);
        entityFieldSpecs.add(depName);
        obFields.add(new OrderByField("department.name"));

        NumberFieldSpec year = new NumberFieldSpec(
                "pts.reporting.AnalyticalBillingReporting", entityClass, "year");
        year.setWidth(5);
        // The year and month here use the integer instance with default-locale grouping, while the
        // billing detail view uses "####".
        year.setFormat(DecimalFormat.getIntegerInstance());
        entityFieldSpecs.add(year);
        obFields.add(new OrderByField("year"));

        NumberFieldSpec month = new NumberFieldSpec(
                "pts.reporting.AnalyticalBillingReporting", entityClass, "month");
        month.setWidth(5);
        month.setFormat(DecimalFormat.getIntegerInstance());
        entityFieldSpecs.add(month);
        obFields.add(new OrderByField("month"));

        NumberFieldSpec totalRevenue = new NumberFieldSpec(
                "pts.reporting.AnalyticalBillingReporting", entityClass, "totalRevenue.sum");
        totalRevenue.setWidth(5);
        totalRevenue.setFormat(new DecimalFormat("#,##0.00"));
        entityFieldSpecs.add(totalRevenue);

        // The columns and sort keys come from Vectors filled together, so the first three columns
        // match the three sort keys in order.
        EntityFieldSpec[] efs = new EntityFieldSpec[entityFieldSpecs.size()];
        for (int i = 0; i < entityFieldSpecs.size(); i++) {
            efs[i] = (EntityFieldSpec) entityFieldSpecs.elementAt(i);
        }

        OrderByField[] obf = new OrderByField[obFields.size()];
        for (int i = 0; i < obFields.size(); i++) {
            obf[i] = (OrderByField) obFields.elementAt(i);
        }

        CollectionViewModeSpec cvs = new CollectionViewModeSpec(statsReport, "collectionview.Browse");
        cvs.setFields(efs);
        cvs.setOrderByFields(obf);
        statsReport.addModeSpec(cvs);
        statsReport.setDefaultMode("collectionview.Browse");
        repository.defineViewSpec(statsReport);
    }

    /**
     * Parameter form for insurance reports: department and insurance filters and a start and end
     * month and year, with the totals and per-month detail views embedded.
     */
    protected void defineInsuranceParamsViewSpec() throws NoahException {
        // The parameters class is the entity class of every field spec and the info source
        // provider set below.
        Class entityClass = InsuranceReportsParams.class;

        // Both detail views are fetched by the names the two insurance detail methods register.
        // The casts fail during setup if those names hold another spec type.
        DetailInfoViewSpec detailView = (DetailInfoViewSpec) repository.getViewSpec("pts.reporting.AnalyticalInsuranceReporting");
        DetailInfoViewSpec statsDetail = (DetailInfoViewSpec) repository.getViewSpec("pts.reporting.InsuranceReporting");
        CollectionViewSpec insuranceRef = (CollectionViewSpec) repository.getViewSpec(
                "pts.patients.InsuranceInstitutes");
        CollectionViewSpec department = (CollectionViewSpec) repository.getViewSpec("pts.personnel.Departments");

        // The insurance entries are named by the name property of the institutes list.
        OptionsFieldSpec insuranceFS = new OptionsFieldSpec(
                "pts.patients.InsuranceReports", entityClass, "insurance", insuranceRef, "name");

        OptionsFieldSpec departmentFS = new OptionsFieldSpec(
                "pts.patients.InsuranceReports", entityClass, "department", department, "name");

        NumberFieldSpec startMonthFS = new NumberFieldSpec(
                "pts.patients.InsuranceReports", entityClass, "startMonth"
        );
        startMonthFS.setWidth(5);
        startMonthFS.setFormat(DecimalFormat.getIntegerInstance());

        NumberFieldSpec startYearFS = new NumberFieldSpec(
                "pts.patients.InsuranceReports", entityClass, "startYear"
        );
        startYearFS.setWidth(5);
        startYearFS.setFormat(new DecimalFormat("####"));

        NumberFieldSpec endMonthFS = new NumberFieldSpec(
                "pts.patients.InsuranceReports", entityClass, "endMonth"
        );
        endMonthFS.setWidth(5);
        endMonthFS.setFormat(DecimalFormat.getIntegerInstance());

        NumberFieldSpec endYearFS = new NumberFieldSpec(
                "pts.patients.InsuranceReports", entityClass, "endYear"
        );
        endYearFS.setWidth(5);
        endYearFS.setFormat(new DecimalFormat("####"));


        // Fields pair index-by-index with mainInfoLabels below; the insurance selector takes the
        // first cell of the second row.
        EntityFieldSpec[] mainInfoFields = new EntityFieldSpec[]{
                departmentFS,
                startMonthFS,
                startYearFS,
                insuranceFS,
                endMonthFS,
                endYearFS
        };

        // Six labels for six fields, filling a 2 by 3 grid row by row, which matches the 2, 3
        // passed to createEntityViewSpec.
        int[][] mainInfoLabels = new int[][]{
                {1,1}, {1,2}, {1,3},
                {2,1}, {2,2}, {2,3}
        };

        // The totals view comes first, then the per-month view, as on the exam and billing forms.
        DetailInfoViewSpec[] detailsInfoViewSpec = {
                statsDetail,
                detailView
        };

        EntityViewSpec evs = EntityViewSpec.createEntityViewSpec(
                ctx,
                "pts.patients.InsuranceReports",
                "/com/elvovia/medical/apps/pacs/resources/icons/insuranceStats.png",
                entityClass, "pts.patients.InsuranceReports",
                2, 3,
                mainInfoFields,
                mainInfoLabels,
                detailsInfoViewSpec);

        evs.setInfoSourceProvider(InsuranceReportsParams.class);
        evs.setDefaultMode("entityview.EditEntity");
        ActionBarSpec evmsAB = evs.getModeSpec("entityview.EditEntity").getMainActionBar();
        evmsAB.removeAllActions();
        // InsuranceReportRefreshButton is the only action on the insurance form's edit mode.
        evmsAB.addAction(new ActionButtonSpec("RefreshEntities", InsuranceReportRefreshButton.class));

        repository.defineViewSpec(evs);
    }

    /**
     * Detail view of insurance figures by department, insurance, year and month, sorted in that
     * key order.
     */
    protected void defineAnalyticalInsuranceDetailViewSpec() throws NoahException {
        // Rows are PtsInsuranceReporting objects. Each carries a count and a money amount.
        Class entityClass = PtsInsuranceReporting.class;

        // Registered as "pts.reporting.AnalyticalInsuranceReporting", which the insurance form
        // fetches into detailView.
        DetailCollectionViewSpec stats = new DetailCollectionViewSpec(
                "pts.reporting.AnalyticalInsuranceReporting", null, "insuranceStats");
        stats.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.reporting.AnalyticalInsuranceReporting"));

        // Four sort keys in add order: department name, insurance name, year, month. Rows for one
        // department and insurer therefore run in time order.
        Vector obFields = new Vector();

        StringFieldSpec depName = new StringFieldSpec(
                "pts.reporting.AnalyticalInsuranceReporting",
                entityClass, "department.name");
        depName.setWidth(40);
        obFields.add(new OrderByField("department.name"));

        StringFieldSpec insuranceName = new StringFieldSpec(
                "pts.reporting.AnalyticalInsuranceReporting",
                entityClass, "insurance.name");
        insuranceName.setWidth(40);
        obFields.add(new OrderByField("insurance.name"));

        NumberFieldSpec year = new NumberFieldSpec(
                "pts.reporting.AnalyticalInsuranceReporting",
                entityClass, "year");
        year.setWidth(5);
        year.setFormat(new DecimalFormat("####"));
        obFields.add(new OrderByField("year"));

        NumberFieldSpec month = new NumberFieldSpec(
                "pts.reporting.AnalyticalInsuranceReporting",
                entityClass, "month");
        month.setWidth(5);
        month.setFormat(new DecimalFormat("####"));
        obFields.add(new OrderByField("month"));

        NumberFieldSpec counter = new NumberFieldSpec(
                "pts.reporting.AnalyticalInsuranceReporting",
                entityClass, "count.sum");
        // count.sum is a whole number and printed without decimals.
        counter.setWidth(5);
        counter.setFormat(DecimalFormat.getIntegerInstance());

        // This column holds amount.sum, a money value, and is shown with two decimals, e.g. 1234.5
        // as "1,234.50".
        NumberFieldSpec amount = new NumberFieldSpec(
                "pts.reporting.AnalyticalInsuranceReporting",
                entityClass, "amount.sum");
        amount.setWidth(5);
        amount.setFormat(new DecimalFormat("#,##0.00"));


        // The columns follow the four sort keys, then the count and the amount.
        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                depName, insuranceName, year, month, counter, amount
        };

        OrderByField[] obf = new OrderByField[obFields.size()];
        for (int i = 0; i < obFields.size(); i++) {
            obf[i] = (OrderByField) obFields.elementAt(i);
        }

        CollectionViewModeSpec cvs = new CollectionViewModeSpec(stats, "collectionview.View");
        cvs.setFields(entityFieldSpecs);
        cvs.setOrderByFields(obf);
        stats.addModeSpec(cvs);
        stats.setDefaultMode("collectionview.View");
        ActionBarSpec abs = stats.getModeSpec("collectionview.View").getMainActionBar();
        abs.removeAllActions();
        // InsuranceDptAnalyticalStats is the report button for this per-month insurance view.
        abs.addAction(new ActionButtonSpec("ExamStatsReport", PtsReportButtons.InsuranceDptAnalyticalStats.class));

        repository.defineViewSpec(stats);
    }

    /**
     * Detail view of insurance totals per department and insurance, with no year or month columns.
     */
    protected void defineInsuranceDetailViewSpec() throws NoahException {
        // Same row class as the per-month insurance view, showing totals per department and
        // insurer.
        Class entityClass = PtsInsuranceReporting.class;

        // Registered as "pts.reporting.InsuranceReporting", which the insurance form fetches into
        // statsDetail and places first.
        DetailCollectionViewSpec stats = new DetailCollectionViewSpec(
                "pts.reporting.InsuranceReporting", null, "insuranceStatsTotal");
        stats.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.reporting.InsuranceReporting"));

        // Two sort keys, department name then insurance name, so each department's rows group
        // together with insurers in name order.
        Vector obFields = new Vector();

        StringFieldSpec depName = new StringFieldSpec(
                "pts.reporting.InsuranceReporting", entityClass, "department.name");
        depName.setWidth(40);
        obFields.add(new OrderByField("department.name"));

        StringFieldSpec insuranceName = new StringFieldSpec(
                "pts.reporting.InsuranceReporting", entityClass, "insurance.name");
        insuranceName.setWidth(40);
        obFields.add(new OrderByField("insurance.name"));

        NumberFieldSpec counter = new NumberFieldSpec(
                "pts.reporting.InsuranceReporting", entityClass, "count.sum");
        counter.setWidth(5);
        counter.setFormat(DecimalFormat.getIntegerInstance());

        NumberFieldSpec amount = new NumberFieldSpec(
                "pts.reporting.InsuranceReporting", entityClass, "amount.sum");
        amount.setWidth(5);
        // The amount uses "#,##0.00", e.g. 1234.5 prints as "1,234.50", while the count beside it
        // prints as a whole number.
        amount.setFormat(new DecimalFormat("#,##0.00"));


        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                depName, insuranceName, counter, amount
        };

        OrderByField[] obf = new OrderByField[obFields.size()];
        for (int i = 0; i < obFields.size(); i++) {
            obf[i] = (OrderByField) obFields.elementAt(i);
        }

        CollectionViewModeSpec cvs = new CollectionViewModeSpec(stats, "collectionview.View");
        cvs.setFields(entityFieldSpecs);
        cvs.setOrderByFields(obf);
        stats.addModeSpec(cvs);
        stats.setDefaultMode("collectionview.View");
        ActionBarSpec abs = stats.getModeSpec("collectionview.View").getMainActionBar();
        abs.removeAllActions();
        // InsuranceDptStats is the report button for the insurance totals view.
        abs.addAction(new ActionButtonSpec("ExamStatsReport", PtsReportButtons.InsuranceDptStats.class));
        repository.defineViewSpec(stats);
    }

    /**
     * Parameter form for category reports: department and category filters and a start and end
     * month and year, with the totals and per-month detail views embedded.
     */
    protected void defineCategoryParamsViewSpec() throws NoahException {
        // The parameters class is the entity class of every field spec and the info source
        // provider set below.
        Class entityClass = CategoryReportsParams.class;

        // Both detail views are fetched by the names the two category detail methods register,
        // which setupViews defines just before this call.
        DetailInfoViewSpec detailView = (DetailInfoViewSpec) repository.getViewSpec("pts.reporting.AnalyticalCategoryReporting");
        DetailInfoViewSpec statsDetail = (DetailInfoViewSpec) repository.getViewSpec("pts.reporting.CategoryReporting");
        // The category selector's entries come from "pts.patients.AvailableCategories" and are
        // named by their name property.
        CollectionViewSpec categoryRef = (CollectionViewSpec) repository.getViewSpec(
                "pts.patients.AvailableCategories");
        CollectionViewSpec department = (CollectionViewSpec) repository.getViewSpec("pts.personnel.Departments");

        OptionsFieldSpec categoryFS = new OptionsFieldSpec(
                "pts.patients.CategoryReports", entityClass, "category", categoryRef, "name");

        OptionsFieldSpec departmentFS = new OptionsFieldSpec(
                "pts.patients.CategoryReports", entityClass, "department", department, "name");

        NumberFieldSpec startMonthFS = new NumberFieldSpec(
                "pts.patients.CategoryReports", entityClass, "startMonth"
        );
        startMonthFS.setWidth(5);
        startMonthFS.setFormat(DecimalFormat.getIntegerInstance());

        NumberFieldSpec startYearFS = new NumberFieldSpec(
                "pts.patients.CategoryReports", entityClass, "startYear"
        );
        startYearFS.setWidth(5);
        startYearFS.setFormat(new DecimalFormat("####"));

        NumberFieldSpec endMonthFS = new NumberFieldSpec(
                "pts.patients.CategoryReports", entityClass, "endMonth"
        );
        endMonthFS.setWidth(5);
        endMonthFS.setFormat(DecimalFormat.getIntegerInstance());

        NumberFieldSpec endYearFS = new NumberFieldSpec(
                "pts.patients.CategoryReports", entityClass, "endYear"
        );
        endYearFS.setWidth(5);
        endYearFS.setFormat(new DecimalFormat("####"));


        // Fields pair index-by-index with mainInfoLabels below; the category selector takes the
        // first cell of the second row.
        EntityFieldSpec[] mainInfoFields = new EntityFieldSpec[]{
                departmentFS,
                startMonthFS,
                startYearFS,
                categoryFS,
                endMonthFS,
                endYearFS
        };

        // Six labels for six fields in a 2 by 3 grid. The department and category selectors take
        // column 1 of each row.
        int[][] mainInfoLabels = new int[][]{
                {1,1}, {1,2}, {1,3},
                {2,1}, {2,2}, {2,3}
        };

        DetailInfoViewSpec[] detailsInfoViewSpec = {
                statsDetail,
                detailView
        };

        // Same grid size and embedded view order as the insurance form, with the category icon and
        // view name.
        EntityViewSpec evs = EntityViewSpec.createEntityViewSpec(
                ctx,
                "pts.patients.CategoryReports",
                "/com/elvovia/medical/apps/pacs/resources/icons/categoryStats.png",
                entityClass, "pts.patients.CategoryReports",
                2, 3,
                mainInfoFields,
                mainInfoLabels,
                detailsInfoViewSpec);

        evs.setInfoSourceProvider(CategoryReportsParams.class);
        evs.setDefaultMode("entityview.EditEntity");
        ActionBarSpec evmsAB = evs.getModeSpec("entityview.EditEntity").getMainActionBar();
        evmsAB.removeAllActions();
        // CategoryReportRefreshButton is the only action on the category form's edit mode.
        evmsAB.addAction(new ActionButtonSpec("RefreshEntities", CategoryReportRefreshButton.class));

        repository.defineViewSpec(evs);
    }

    /**
     * Detail view of exam counts by department, category, subcategory, year and month, sorted in
     * that key order.
     */
    protected void defineAnalyticalCategoryDetailViewSpec() throws NoahException {
        // Rows are PtsCategoryReporting objects. Each gives an exam count for a department,
        // category and subcategory.
        Class entityClass = PtsCategoryReporting.class;

        // Registered as "pts.reporting.AnalyticalCategoryReporting", which the category form
        // fetches into detailView.
        DetailCollectionViewSpec stats = new DetailCollectionViewSpec(
                "pts.reporting.AnalyticalCategoryReporting", null, "categoryStats");
        stats.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.reporting.AnalyticalCategoryReporting"));

        // Five sort keys in add order: department, category and subcategory names, then year and
        // month.
        Vector obFields = new Vector();

        StringFieldSpec depName = new StringFieldSpec(
                "pts.reporting.AnalyticalCategoryReporting",
                entityClass, "department.name");
        depName.setWidth(40);
        obFields.add(new OrderByField("department.name"));

        StringFieldSpec categoryName = new StringFieldSpec(
                "pts.reporting.AnalyticalCategoryReporting",
                entityClass, "category.name");
        categoryName.setWidth(30);
        obFields.add(new OrderByField("category.name"));

        StringFieldSpec subCategoryName = new StringFieldSpec(
                "pts.reporting.AnalyticalCategoryReporting",
                entityClass, "subCategory.name");
        subCategoryName.setWidth(30);
        obFields.add(new OrderByField("subCategory.name"));

        NumberFieldSpec year = new NumberFieldSpec(
                "pts.reporting.AnalyticalCategoryReporting",
                entityClass, "year");
        year.setWidth(5);
        year.setFormat(new DecimalFormat("####"));
        obFields.add(new OrderByField("year"));

        NumberFieldSpec month = new NumberFieldSpec(
                "pts.reporting.AnalyticalCategoryReporting",
                entityClass, "month");
        month.setWidth(5);
        month.setFormat(new DecimalFormat("####"));
        obFields.add(new OrderByField("month"));

        // Only counter.sum is shown as a figure. This view has no series counter or amount column.
        NumberFieldSpec counter = new NumberFieldSpec(
                "pts.reporting.AnalyticalCategoryReporting",
                entityClass, "counter.sum");
        counter.setWidth(5);
        counter.setFormat(DecimalFormat.getIntegerInstance());

        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                depName, categoryName, subCategoryName, year, month, counter
        };

        OrderByField[] obf = new OrderByField[obFields.size()];
        for (int i = 0; i < obFields.size(); i++) {
            obf[i] = (OrderByField) obFields.elementAt(i);
        }

        CollectionViewModeSpec cvs = new CollectionViewModeSpec(stats, "collectionview.View");
        cvs.setFields(entityFieldSpecs);
        cvs.setOrderByFields(obf);
        stats.addModeSpec(cvs);
        stats.setDefaultMode("collectionview.View");
        ActionBarSpec abs = stats.getModeSpec("collectionview.View").getMainActionBar();
        abs.removeAllActions();
        // CategoryDptAnalyticalStats is the report button for this per-month category view.
        abs.addAction(new ActionButtonSpec("ExamStatsReport", PtsReportButtons.CategoryDptAnalyticalStats.class));

        repository.defineViewSpec(stats);
    }

    /**
     * Detail view of exam counts by department, category and subcategory, with no year or month
     * columns.
     */
    protected void defineCategoryDetailViewSpec() throws NoahException {
        // Same row class as the per-month category view, showing totals without a time breakdown.
        Class entityClass = PtsCategoryReporting.class;

        // Registered as "pts.reporting.CategoryReporting", which the category form fetches into
        // statsDetail and places first.
        DetailCollectionViewSpec stats = new DetailCollectionViewSpec(
                "pts.reporting.CategoryReporting", null, "categoryStatsTotal");
        stats.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.reporting.CategoryReporting"));

        // Three sort keys in add order: department name, category name, subcategory name.
        Vector obFields = new Vector();

        StringFieldSpec depName = new StringFieldSpec(
                "pts.reporting.CategoryReporting",
                entityClass, "department.name");
        depName.setWidth(40);
        obFields.add(new OrderByField("department.name"));

        StringFieldSpec categoryName = new StringFieldSpec(
                "pts.reporting.CategoryReporting",
                entityClass, "category.name");
        categoryName.setWidth(30);
        obFields.add(new OrderByField("category.name"));

        StringFieldSpec subCategoryName = new StringFieldSpec(
                "pts.reporting.CategoryReporting",
                entityClass, "subCategory.name");
        subCategoryName.setWidth(30);
        obFields.add(new OrderByField("subCategory.name"));

        NumberFieldSpec counter = new NumberFieldSpec(
                "pts.reporting.CategoryReporting",
                entityClass, "counter.sum");
        counter.setWidth(5);
        // The integer format shows the count as a whole number, e.g. a sum of 42 prints as "42".
        counter.setFormat(DecimalFormat.getIntegerInstance());


        // Column order here matches the sort key order set through obFields.
        EntityFieldSpec[] entityFieldSpecs = new EntityFieldSpec[]{
                depName, categoryName, subCategoryName, counter
        };

        OrderByField[] obf = new OrderByField[obFields.size()];
        for (int i = 0; i < obFields.size(); i++) {
            obf[i] = (OrderByField) obFields.elementAt(i);
        }

        CollectionViewModeSpec cvs = new CollectionViewModeSpec(stats, "collectionview.View");
        cvs.setFields(entityFieldSpecs);
        cvs.setOrderByFields(obf);
        stats.addModeSpec(cvs);
        stats.setDefaultMode("collectionview.View");
        ActionBarSpec abs = stats.getModeSpec("collectionview.View").getMainActionBar();
        abs.removeAllActions();
        // CategoryDptStats is the report button for the category totals view.
        abs.addAction(new ActionButtonSpec("ExamStatsReport", PtsReportButtons.CategoryDptStats.class));
        repository.defineViewSpec(stats);
    }

}
