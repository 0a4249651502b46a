/*
 * Registers the client view specs for exam categories and the records linked to them: category
 * types, subcategories, check lists, user forms, body parts, and six suffixed variants each of the
 * available-category and available-subcategory views. Each define method builds field specs and
 * wraps them in a collection or detail-collection spec bound to an entity collection from
 * EntitiesSetup. It then hands the result to the shared repository. Later specs fetch earlier ones
 * from that repository by id, so the call order in setupViews is required: category types come
 * first, then the specs that the exam categories view embeds, then that view itself.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.client.merge.MergeCategoriesButton;
import com.elvovia.medical.apps.pacs.client.merge.MergeSubCategoriesButton;
import com.elvovia.medical.apps.pacs.entities.basic.PtsUserForm;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsBodyPart;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsCheckList;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategoryType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSubCategory;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

import java.text.DecimalFormat;

public class ExamCategoriesViewsSetup {
    /**
     * Passed to every collection lookup and detail-spec factory call, so all specs built by one
     * instance share the same context.
     */
    NoahContext ctx;
    ClientSpecRepository repository;

    public ExamCategoriesViewsSetup(NoahContext ctx) {
        this.ctx = ctx;
        // Every define method registers into this one repository instance, which is also where the
        // cross-spec lookups by id read from.
        this.repository = ClientSpecRepository.getInstance();
    }

    /**
     * The order here is load-bearing: defineExamCategoryTypesViewSpec must precede both the
     * available-categories variants and the exam categories view, which fetch its spec for their
     * type options. The subcategories, check lists and user forms specs must also exist before
     * defineExamCategoriesViewSpec looks them up as detail views.
     */
    public void setupViews() throws NoahException {
        defineExamCategoryTypesViewSpec();

        defineExamSubCategoriesViewSpec();
        defineCheckListsViewSpec();
        defineUserFormsViewSpec();
        defineAvailableCategoriesViewSpec();
        defineAvailableSubCategoriesViewSpec();
        defineExamCategoriesViewSpec();

        defineBodyPartsViewSpec();
        defineAvailableBodyPartsViewSpec();
    }

    /**
     * Code and name are both required, and the same two field instances serve as the list columns
     * and the detail form fields, so a width or required change here affects both.
     */
    protected void defineBodyPartsViewSpec() throws NoahException {
        Class entityClass = PtsBodyPart.class;
        StringFieldSpec codeFieldSpec = new StringFieldSpec("pts.patients.BodyParts", entityClass,
            "code");
        codeFieldSpec.setWidth(6);
        codeFieldSpec.setRequired(true);

        StringFieldSpec nameFieldSpec = new StringFieldSpec("pts.patients.BodyParts", entityClass,
            "name");
        nameFieldSpec.setWidth(30);
        nameFieldSpec.setRequired(true);

        // Each inner array of the last grid pairs by position with the detail field array: code
        // gets {1, 1} and name gets {2, 1}. Every first number stays within the 2 passed before
        // it, and every second number within the 1.
        DetailCollectionViewSpec bpViewSpec =
            DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx, "pts.patients.BodyParts",
                null, EntitiesSetup.getCollectionRef(ctx, "pts.patients.BodyParts"),
                "bodyParts", "department", entityClass,
                new OrderByField("name"),
                new EntityFieldSpec[] { codeFieldSpec, nameFieldSpec },
                "pts.patients.BodyPart", 2, 1, new EntityFieldSpec[] {
                    codeFieldSpec, nameFieldSpec }, new int[][] {
                    { 1, 1 }, { 2, 1 } }, null);
        // The flag is set on the entity spec taken from the finished view spec, and it is set
        // before registration so the registered spec carries it.
        bpViewSpec.getEntitySpec(entityClass).setAllowsMultipleInserts(true);
        this.repository.defineViewSpec(bpViewSpec);
    }

    /**
     * Reads the same pts.patients.BodyParts collection as the body parts view but under its own
     * view id and through availableBodyParts instead of bodyParts, so the two views can coexist in
     * the repository.
     */
    protected void defineAvailableBodyPartsViewSpec() throws NoahException {
        Class entityClass = PtsBodyPart.class;
        StringFieldSpec codeFieldSpec = new StringFieldSpec("pts.patients.AvailableBodyParts",
            entityClass, "code");
        codeFieldSpec.setWidth(6);
        codeFieldSpec.setRequired(true);

        StringFieldSpec nameFieldSpec = new StringFieldSpec("pts.patients.AvailableBodyParts",
            entityClass, "name");
        nameFieldSpec.setWidth(30);
        nameFieldSpec.setRequired(true);

        DetailCollectionViewSpec bpViewSpec =
            DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
                "pts.patients.AvailableBodyParts", null, EntitiesSetup.getCollectionRef(ctx,
                    "pts.patients.BodyParts"), "availableBodyParts",
                "department", entityClass, new OrderByField("name"),
                new EntityFieldSpec[] { codeFieldSpec, nameFieldSpec }, "pts.patients.BodyPart", 2, 1,
                new EntityFieldSpec[] { codeFieldSpec, nameFieldSpec }, new int[][] { { 1, 1 },
                    { 2, 1 } }, null);
        bpViewSpec.getEntitySpec(entityClass).setAllowsMultipleInserts(true);
        this.repository.defineViewSpec(bpViewSpec);
    }

    /**
     * Builds a plain browse-only list of type names, ordered by name; the category views later use
     * this registered spec as the source of their type options.
     */
    protected void defineExamCategoryTypesViewSpec() throws NoahException {
        Class entityClass = PtsExamCategoryType.class;
        StringFieldSpec nameFieldSpec = new StringFieldSpec("pts.patients.ExamCategoryTypes",
            entityClass, "name");
        nameFieldSpec.setWidth(30);

        CollectionViewSpec viewSpec =
            new CollectionViewSpec("pts.patients.ExamCategoryTypes", null);
        viewSpec.bindEntityCollection(ctx,
            EntitiesSetup.getCollectionRef(ctx, "pts.patients.ExamCategoryTypes"));
        EntityFieldSpec[] fields = { nameFieldSpec };
        // The mode must be filled in and added to the view spec before defineViewSpec, since
        // registration happens once at the end of the method.
        CollectionViewModeSpec browseModeSpec =
            new CollectionViewModeSpec(viewSpec, "collectionview.Browse");
        browseModeSpec.setOrderByField(new OrderByField("name"));
        browseModeSpec.setFields(fields);
        viewSpec.addModeSpec(browseModeSpec);
        this.repository.defineViewSpec(viewSpec);
    }

    protected void defineExamSubCategoriesViewSpec() throws NoahException {
        // This class never defines that id, so it has to be in the repository before setupViews
        // runs for the subcategories view to receive it as its detail view.
        DetailCollectionViewSpec accSubCatRelDetailViewSpec =
            (DetailCollectionViewSpec) this.repository
                .getViewSpec("pts.patients.SubCatAccCatRel.detail");
        Class entityClass = PtsExamSubCategory.class;
        StringFieldSpec codeFieldSpec = new StringFieldSpec("pts.patients.ExamSubCategories",
            entityClass, "code");
        codeFieldSpec.setWidth(6);

        StringFieldSpec nameFieldSpec = new StringFieldSpec("pts.patients.ExamSubCategories",
            entityClass, "name");
        nameFieldSpec.setWidth(15);

        StringFieldSpec descFieldSpec = new StringFieldSpec("pts.patients.ExamSubCategories",
            entityClass, "description");
        descFieldSpec.setWidth(40);
        StringFieldSpec reportTitleFieldSpec =
            new StringFieldSpec("pts.patients.ExamSubCategories", entityClass,
                "reportTitle");
        reportTitleFieldSpec.setWidth(40);
        StringFieldSpec reportSubtitleFieldSpec =
            new StringFieldSpec("pts.patients.ExamSubCategories", entityClass,
                "reportSubtitle");
        reportSubtitleFieldSpec.setWidth(40);
        NumberFieldSpec priceFieldSpec = new NumberFieldSpec("pts.patients.ExamSubCategories",
            entityClass, "price");
        priceFieldSpec.setWidth(10);
        // DecimalFormat with grouping and two fixed decimals shows a price of 1234.5 as 1,234.50
        // in a locale that uses commas for grouping.
        priceFieldSpec.setFormat(new DecimalFormat("#,##0.00"));
        NumberFieldSpec durationFieldSpec = new NumberFieldSpec("pts.patients.ExamSubCategories",
            entityClass, "duration");
        durationFieldSpec.setWidth(10);
        // With no decimals the pattern rounds half-even, so a duration of 12.7 shows as 13 and
        // 12.5 shows as 12.
        durationFieldSpec.setFormat(new DecimalFormat("#0"));

        // The list shows four columns while the detail form has seven fields, each paired by
        // position with one grid entry. The three 40-width text fields get three-number entries
        // such as {2, 1, 2}, and price and duration share row 5 as {5, 1} and {5, 2}. First
        // numbers stay within 5 and the rest within 2.
        DetailCollectionViewSpec viewSpec =
            DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
                "pts.patients.ExamSubCategories", null, EntitiesSetup.getCollectionRef(ctx,
                    "pts.patients.ExamSubCategories"), "subCategories",
                "category", entityClass, new OrderByField("name"),
                new EntityFieldSpec[] { codeFieldSpec, nameFieldSpec, priceFieldSpec,
                    durationFieldSpec }, "pts.patients.ExamSubCategory", 5, 2, new EntityFieldSpec[] {
                    codeFieldSpec, nameFieldSpec, descFieldSpec, reportTitleFieldSpec,
                    reportSubtitleFieldSpec, priceFieldSpec, durationFieldSpec }, new int[][] {
                    { 1, 1 }, { 1, 2 }, { 2, 1, 2 }, { 3, 1, 2 }, { 4, 1, 2 }, { 5, 1 }, { 5, 2 } },
                new DetailInfoViewSpec[] { accSubCatRelDetailViewSpec });

        // The button is added to the spec before registration, so the registered spec already
        // carries it.
        addSubCategoriesMergeButton(viewSpec, entityClass);
        this.repository.defineViewSpec(viewSpec);
    }

    /**
     * Relies on the spec already having a mode under the collectionview.Browse id; the separator
     * goes in first, so the merge button follows it at the end of the main action bar, and each
     * call appends another separator and button.
     */
    protected void addSubCategoriesMergeButton(CollectionViewSpec viewSpec, Class entityClass) {
        ActionButtonSpec mergeButtonSpec =
            new ActionButtonSpec("MergeSubCategories", MergeSubCategoriesButton.class);

        ActionBarSpec mainActionBarSpec =
            viewSpec.getModeSpec("collectionview.Browse").getMainActionBar();
        mainActionBarSpec.addSeparator();
        mainActionBarSpec.addAction(mergeButtonSpec);
    }

    /**
     * Same steps as the subcategory variant, differing only in the action name and the button
     * class the action uses.
     */
    protected void addCategoriesMergeButton(CollectionViewSpec viewSpec, Class entityClass) {
        ActionButtonSpec mergeButtonSpec =
            new ActionButtonSpec("MergeCategories", MergeCategoriesButton.class);

        ActionBarSpec mainActionBarSpec =
            viewSpec.getModeSpec("collectionview.Browse").getMainActionBar();
        mainActionBarSpec.addSeparator();
        mainActionBarSpec.addAction(mergeButtonSpec);
    }

    protected void defineCheckListsViewSpec() throws NoahException {
        Class entityClass = PtsCheckList.class;
        StringFieldSpec codeFieldSpec = new StringFieldSpec("pts.patients.CheckLists", entityClass,
            "code");
        codeFieldSpec.setWidth(6);

        StringFieldSpec nameFieldSpec = new StringFieldSpec("pts.patients.CheckLists", entityClass,
            "name");
        nameFieldSpec.setWidth(15);

        // Both grid entries sit on row 1, {1, 1} for code and {1, 2} for name, so the two fields
        // share one line in the detail form.
        DetailCollectionViewSpec viewSpec =
            DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx, "pts.patients.CheckLists",
                null, EntitiesSetup.getCollectionRef(ctx, "pts.patients.CheckLists"),
                "checkLists", "category", entityClass, new OrderByField(
                    "name"), new EntityFieldSpec[] { codeFieldSpec, nameFieldSpec },
                "pts.patients.CheckList", 2, 2, new EntityFieldSpec[] { codeFieldSpec, nameFieldSpec },
                new int[][] { { 1, 1 }, { 1, 2 }, }, null);
        this.repository.defineViewSpec(viewSpec);
    }

    protected void defineUserFormsViewSpec() throws NoahException {
        Class entityClass = PtsUserForm.class;

        StringFieldSpec codeFieldSpec = new StringFieldSpec("pts.basic.UserForms", entityClass,
            "code");
        codeFieldSpec.setWidth(6);

        StringFieldSpec nameFieldSpec = new StringFieldSpec("pts.basic.UserForms", entityClass,
            "name");
        nameFieldSpec.setWidth(15);

        StringFieldSpec descFieldSpec = new StringFieldSpec("pts.basic.UserForms", entityClass,
            "description");
        descFieldSpec.setWidth(40);

        StringFieldSpec formPagesFieldSpec = new StringFieldSpec("pts.basic.UserForms", entityClass,
            "formPages");
        formPagesFieldSpec.setWidth(40);
        // Height 4 together with multiLine makes formPages the only text area among these forms;
        // the other string fields are single-line.
        formPagesFieldSpec.setHeight(4);
        formPagesFieldSpec.setMultiLine(true);

        // The list shows code, name and description, while the detail form adds formPages.
        // Description and formPages get the three-number entries {2, 1, 2} and {3, 1, 2}, and code
        // and name share row 1.
        DetailCollectionViewSpec viewSpec =
            DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx, "pts.basic.UserForms", null,
                EntitiesSetup.getCollectionRef(ctx, "pts.basic.UserForms"), "userForms",
                "category", entityClass, new OrderByField("name"),
                new EntityFieldSpec[] { codeFieldSpec, nameFieldSpec, descFieldSpec },
                "pts.basic.UserForm", 3, 2, new EntityFieldSpec[] { codeFieldSpec, nameFieldSpec,
                    descFieldSpec, formPagesFieldSpec }, new int[][] { { 1, 1 }, { 1, 2 },
                    { 2, 1, 2 }, { 3, 1, 2 } }, null);
        this.repository.defineViewSpec(viewSpec);

    }

    /**
     * Registers six specs whose ids differ only by suffix: the empty string gives
     * pts.patients.AvailableCategories, and 1 through 5 give AvailableCategories1 to
     * AvailableCategories5.
     */
    protected void defineAvailableCategoriesViewSpec() throws NoahException {
        defineGenericAvailableCategoriesViewSpec("");
        defineGenericAvailableCategoriesViewSpec("1");
        defineGenericAvailableCategoriesViewSpec("2");
        defineGenericAvailableCategoriesViewSpec("3");
        defineGenericAvailableCategoriesViewSpec("4");
        defineGenericAvailableCategoriesViewSpec("5");
    }

    protected void defineGenericAvailableCategoriesViewSpec(String suffix) throws NoahException {
        // The suffix only changes the view id and the field specs' owner id; every variant still
        // reads pts.patients.ExamCategories through the same availableCategories and department
        // names.
        String viewSpecId = "pts.patients.AvailableCategories" + suffix;
        Class entityClass = PtsExamCategory.class;
        // Fetched from the repository by id, so defineExamCategoryTypesViewSpec must have run
        // before any variant is built.
        CollectionViewSpec catsTypesViewSpec =
            (CollectionViewSpec) this.repository.getViewSpec("pts.patients.ExamCategoryTypes");
        StringFieldSpec codeFieldSpec = new StringFieldSpec(viewSpecId, entityClass,
            "code");
        codeFieldSpec.setWidth(6);

        StringFieldSpec nameFieldSpec = new StringFieldSpec(viewSpecId, entityClass,
            "name");
        nameFieldSpec.setWidth(15);

        // Options for the type field come from the registered category types view, keyed and shown
        // by name.
        OptionsFieldSpec typeFieldSpec = new OptionsFieldSpec(viewSpecId, entityClass,
            "type", catsTypesViewSpec, "name",
            "name", 10, false);
        typeFieldSpec.setWidth(15);

        // The type field appears only in the detail form, on row 2 as {2, 1}, while the list shows
        // code and name alone.
        DetailCollectionViewSpec viewSpec =
            DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx, viewSpecId, null,
                EntitiesSetup.getCollectionRef(ctx, "pts.patients.ExamCategories"),
                "availableCategories", "department", entityClass,
                new OrderByField("name"), new EntityFieldSpec[] { codeFieldSpec,
                    nameFieldSpec }, "pts.patients.ExamCategory", 2, 2, new EntityFieldSpec[] {
                    codeFieldSpec, nameFieldSpec, typeFieldSpec }, new int[][] { { 1, 1 }, { 1, 2 },
                    { 2, 1 }, }, null);
        this.repository.defineViewSpec(viewSpec);
    }

    protected void defineAvailableSubCategoriesViewSpec() throws NoahException {
        defineGenericAvailableSubCategoriesViewSpec("");
        defineGenericAvailableSubCategoriesViewSpec("1");
        defineGenericAvailableSubCategoriesViewSpec("2");
        defineGenericAvailableSubCategoriesViewSpec("3");
        defineGenericAvailableSubCategoriesViewSpec("4");
        defineGenericAvailableSubCategoriesViewSpec("5");
    }

    protected void defineGenericAvailableSubCategoriesViewSpec(String suffix) throws NoahException {
        // Unlike the category variants, the suffix here also reaches the two property names passed
        // below: suffix 3 gives view id pts.patients.AvailableSubCategories3 with
        // availableSubCategories3 and category3, and the empty suffix gives the plain names.
        String viewSpecId = "pts.patients.AvailableSubCategories" + suffix;
        Class entityClass = PtsExamSubCategory.class;

        StringFieldSpec codeFieldSpec = new StringFieldSpec(viewSpecId, entityClass,
            "code");
        codeFieldSpec.setWidth(6);

        StringFieldSpec nameFieldSpec = new StringFieldSpec(viewSpecId, entityClass,
            "name");
        nameFieldSpec.setWidth(15);

        // Uses the same two-decimal grouped price format as the full subcategories view, so prices
        // read the same in both.
        NumberFieldSpec priceFieldSpec = new NumberFieldSpec(viewSpecId, entityClass,
            "price");
        priceFieldSpec.setWidth(10);
        priceFieldSpec.setFormat(new DecimalFormat("#,##0.00"));

        // the suffix selects both the collection and the back-reference field
        DetailCollectionViewSpec viewSpec =
            DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx, viewSpecId, null,
                EntitiesSetup.getCollectionRef(ctx, "pts.patients.ExamSubCategories"),
                "availableSubCategories" + suffix, "category"
                    + suffix, entityClass, new OrderByField("name"),
                new EntityFieldSpec[] { codeFieldSpec, nameFieldSpec, priceFieldSpec },
                "pts.patients.ExamSubCategory", 2, 2, new EntityFieldSpec[] { codeFieldSpec,
                    nameFieldSpec, priceFieldSpec }, new int[][] { { 1, 1 }, { 1, 2 }, { 2, 1 }, },
                null);
        this.repository.defineViewSpec(viewSpec);
    }

    protected void defineExamCategoriesViewSpec() throws NoahException {
        // All four lookups need specs registered earlier in setupViews; the casts assume the
        // category types spec is a CollectionViewSpec and the other three are
        // DetailCollectionViewSpecs, as their define methods create them.
        CollectionViewSpec catsTypesViewSpec =
            (CollectionViewSpec) this.repository.getViewSpec("pts.patients.ExamCategoryTypes");
        DetailCollectionViewSpec subCatsDetailViewSpec =
            (DetailCollectionViewSpec) this.repository.getViewSpec("pts.patients.ExamSubCategories");
        DetailCollectionViewSpec checkListsDetailViewSpec =
            (DetailCollectionViewSpec) this.repository.getViewSpec("pts.patients.CheckLists");
        DetailCollectionViewSpec userFormsDetailViewSpec =
            (DetailCollectionViewSpec) this.repository.getViewSpec("pts.basic.UserForms");

        Class entityClass = PtsExamCategory.class;
        StringFieldSpec codeFieldSpec = new StringFieldSpec("pts.patients.ExamCategories",
            entityClass, "code");
        codeFieldSpec.setWidth(6);

        StringFieldSpec nameFieldSpec = new StringFieldSpec("pts.patients.ExamCategories",
            entityClass, "name");
        nameFieldSpec.setWidth(15);

        StringFieldSpec descFieldSpec = new StringFieldSpec("pts.patients.ExamCategories",
            entityClass, "description");
        descFieldSpec.setWidth(40);

        // Built the same way as the type field in the available-categories variants, drawing its
        // options from the category types view by name.
        OptionsFieldSpec typeFieldSpec = new OptionsFieldSpec("pts.patients.ExamCategories",
            entityClass, "type", catsTypesViewSpec, "name",
            "name", 10, false);
        typeFieldSpec.setWidth(15);

        // Subcategories, check lists and user forms are attached as the three detail views, in
        // that order. The detail form puts code and name on row 1, description across {2, 1, 2}
        // and type at {3, 1}, within the 4 and 2 passed before the fields.
        DetailCollectionViewSpec viewSpec =
            DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
                "pts.patients.ExamCategories", null, EntitiesSetup.getCollectionRef(ctx,
                    "pts.patients.ExamCategories"), "examCategories",
                "department", entityClass, new OrderByField("name"),
                new EntityFieldSpec[] { codeFieldSpec, nameFieldSpec }, "pts.patients.ExamCategory", 4,
                2, new EntityFieldSpec[] { codeFieldSpec, nameFieldSpec, descFieldSpec, typeFieldSpec },
                new int[][] { { 1, 1 }, { 1, 2 }, { 2, 1, 2 }, { 3, 1 }, }, new DetailInfoViewSpec[] {
                    subCatsDetailViewSpec, checkListsDetailViewSpec, userFormsDetailViewSpec });
        // The merge button is added before registration, like the subcategories view, so the
        // registered spec already has it in its browse mode's main action bar.
        addCategoriesMergeButton(viewSpec, entityClass);

        // This flag is set last but before defineViewSpec, so the registered spec carries both it
        // and the merge button.
        viewSpec.setAllowInsertOnSelection(true);
        this.repository.defineViewSpec(viewSpec);
    }

}
