/*
 * Builds the client view specs for consumables, consumable types, warehouse adjustment types,
 * warehouse adjustments, the inventory list and two detail grids of warehouse actions, and defines
 * the top-level specs in the ClientSpecRepository. Construction does all the building. initViews
 * first creates and binds the consumables and adjustments collection specs. It then runs the init
 * methods in a fixed order, because later methods read specs that earlier ones store in fields or
 * define in the repository by name. Some specs are defined as soon as they are built; the rest
 * wait for setupViews.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.client.FinalizeWarehouseAdjustmentButton;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsConsumable;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsConsumableType;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsInventoryRecord;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsWarehouseAction;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsWarehouseAdjustment;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsWarehouseAdjustmentType;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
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
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class ConsumablesViewsSetup {
    NoahContext ctx;
    ClientSpecRepository repository;

    /**
     * Created and bound in initViews before any init method runs, because the consumable pickers
     * in both detail grids use it as their option source. initConsumablesViewSpecs later adds its
     * modes and entity view.
     */
    CollectionViewSpec consumableCollectionViewSpecs;
    /**
     * Null until initConsumableTypesViewSpecs runs. initConsumablesViewSpecs reads it for the type
     * picker, so that order in initViews must hold.
     */
    CollectionViewSpec consumableTypeCollectionViewSpecs;
    /**
     * Created in initViews. initWhouseAdjustmentsViewSpecs fills in its modes, Finalize action and
     * entity view.
     */
    CollectionViewSpec whouseAdjustmentsCollectionViewSpecs;

    /**
     * Static, so each construction replaces the value seen by all callers of the static getters.
     * The getters return null until the first instance is built.
     */
    static DetailCollectionViewSpec examConsumableDetailCollectionView;
    static DetailCollectionViewSpec whouseConsumableDetailCollectionView;

    /**
     * All specs are built here, so an instance is complete on return. setupViews is then needed to
     * define the specs not already defined during construction.
     */
    public ConsumablesViewsSetup(NoahContext ctx) throws NoahException {

        this.ctx = ctx;
        repository = ClientSpecRepository.getInstance();

        initViews();
    }

    /**
     * Builds the grid of warehouse actions shown under an examination, passing "consumables" and
     * "examination" as the link names and sorting rows by consumable name. Browse shows quantity,
     * name, unit and total cost. The edit layout is four rows of one column, so each of the four
     * edit fields gets its own row at the positions given. It is not defined here; setupViews
     * defines it.
     */
    private void initExamConsumableDetailCollectionView() throws NoahException {
        String fCls = "pts.equipment.WherehouseActions";
        Class entityCls = PtsWarehouseAction.class;

        NumberFieldSpec qtyField = new NumberFieldSpec(fCls, entityCls, "quantity");
        qtyField.setWidth(5);

        StringFieldSpec consumableNameField = new StringFieldSpec(fCls, entityCls, "consumable.name");
        
        StringFieldSpec unitField = new StringFieldSpec(fCls, entityCls, "consumable.unit");
        unitField.setWidth(8);

        NumberFieldSpec costField = new NumberFieldSpec(fCls, entityCls, "totalCost");
        costField.setWidth(8);

        // Picker over consumableCollectionViewSpecs, so initViews must create that spec first.
        // Options are sorted by type name and labeled by name, and no empty entry is offered.
        OptionsFieldSpec consumableNameField1 = new OptionsFieldSpec(fCls, entityCls, "consumable",
                        consumableCollectionViewSpecs, "type.name", "name", 10, false);
        consumableNameField1.setWidth(35);
        consumableNameField1.setHasNullOption(false);
        consumableNameField1.setRefreshOnChange(true);

        NumberFieldSpec priceField1 = new NumberFieldSpec(fCls, entityCls, "consumable.price");
        priceField1.setWidth(7);
        // Grouped with two decimals, so 1234.5 shows as 1,234.50. It is read-only because it shows
        // the chosen consumable's own price.
        priceField1.setFormat(new DecimalFormat("#,##0.00"));
        priceField1.setEditable(false);

        NumberFieldSpec qtyField1 = new NumberFieldSpec(fCls, entityCls, "quantity");
        qtyField1.setWidth(7);
        qtyField1.setIntegerFormat();
        // Shown without decimals; with DecimalFormat's default half-even rounding, 12.7 displays
        // as 13.
        qtyField1.setFormat(new DecimalFormat("#0"));
        qtyField1.setRefreshOnChange(true);

        NumberFieldSpec totalCostField1 = new NumberFieldSpec(fCls, entityCls, "totalCost");
        totalCostField1.setWidth(7);
        totalCostField1.setFormat(new DecimalFormat("#,##0.00"));

        examConsumableDetailCollectionView
                = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
                        "pts.equipment.WherehouseActions_forExam_detail", null,
                        EntitiesSetup.getCollectionRef(ctx, "pts.equipment.WherehouseActions"),
                        "consumables", "examination", entityCls, new OrderByField("consumable.name"),
                        new EntityFieldSpec[]{qtyField, consumableNameField, unitField, costField},
                        "pts.equipment.WherehouseAction", 4, 1,
                        new EntityFieldSpec[]{consumableNameField1, priceField1, qtyField1, totalCostField1},
                        new int[][]{{1, 1}, {2, 1}, {3, 1}, {4, 1}}, null);
    }

    /**
     * Builds the item grid for a warehouse adjustment, linked through "consumables" and
     * "wherehouseAdjustment" and sorted by consumable name. Browse shows type, name, unit and
     * quantity. The edit layout is one row of two columns, with the description picker at {1,1}
     * and quantity beside it at {1,2}. Unlike the exam grid, it is defined in the repository at
     * once, because initWhouseAdjustmentsViewSpecs fetches it by name.
     */
    private void initWarehouseConsumableDetailCollectionView() throws NoahException {
        String fCls = "pts.equipment.WherehouseActions";
        Class entityCls = PtsWarehouseAction.class;

        NumberFieldSpec qtyField = new NumberFieldSpec(fCls, entityCls, "quantity");
        qtyField.setWidth(5);

        StringFieldSpec consumableNameField = new StringFieldSpec(fCls, entityCls, "consumable.name");

        StringFieldSpec consumableTypeField = new StringFieldSpec(fCls, entityCls, "consumable.type.name");
        
        StringFieldSpec unitField = new StringFieldSpec(fCls, entityCls, "consumable.unit");
        
        // Consumables are picked by their description here, not by name as in the exam grid.
        OptionsFieldSpec consumableDescField1 = new OptionsFieldSpec(fCls, entityCls, "consumable",
                consumableCollectionViewSpecs, "description");
        consumableDescField1.setWidth(35);
        consumableDescField1.setHasNullOption(false);
        consumableDescField1.setRefreshOnChange(true);

        NumberFieldSpec qtyField1 = new NumberFieldSpec(fCls, entityCls, "quantity");
        qtyField1.setWidth(7);
        qtyField1.setIntegerFormat();
        qtyField1.setFormat(new DecimalFormat("#0"));
        qtyField1.setRefreshOnChange(true);

        whouseConsumableDetailCollectionView
                = DetailCollectionViewSpec.createDetailCollectionViewSpec(ctx,
                        "pts.equipment.WherehouseActions_forWherehouse_detail", null,
                        EntitiesSetup.getCollectionRef(ctx, "pts.equipment.WherehouseActions"),
                        "consumables", "wherehouseAdjustment", entityCls, new OrderByField("consumable.name"),
                        new EntityFieldSpec[]{consumableTypeField, consumableNameField, unitField, qtyField}, "pts.equipment.WherehouseAction", 1, 2,
                        new EntityFieldSpec[]{consumableDescField1, qtyField1},
                        new int[][]{{1, 1}, {1, 2}}, null);

        repository.defineViewSpec(whouseConsumableDetailCollectionView);
    }

    /**
     * Both bound collection specs are created before the init calls, because the detail grids and
     * the Add forms reference them. Call order matters: adjustment types must be defined before
     * initWhouseAdjustmentsViewSpecs looks them up, consumable types must exist before
     * initConsumablesViewSpecs builds its type picker, and the warehouse detail grid must be
     * defined before the adjustments Add form attaches it.
     */
    private void initViews() throws NoahException {
        consumableCollectionViewSpecs = new CollectionViewSpec("pts.equipment.Consumables",
                "/com/elvovia/medical/apps/pacs/resources/icons/band_aid.png");
        consumableCollectionViewSpecs.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.equipment.Consumables"));

        whouseAdjustmentsCollectionViewSpecs
                = new CollectionViewSpec("pts.equipment.WherehouseAdjustments",
                        "/com/elvovia/medical/apps/pacs/resources/icons/box.png");
        whouseAdjustmentsCollectionViewSpecs.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, "pts.equipment.WherehouseAdjustments"));

        initWarehouseAdjustmentTypesViewSpec();
        initConsumableTypesViewSpecs();
        initConsumablesViewSpecs();
        initWarehouseConsumableDetailCollectionView();
        initExamConsumableDetailCollectionView();
        initWhouseAdjustmentsViewSpecs();
        initInventoryViewSpecs();
    }

    /**
     * Builds a browse-only list of adjustment types, with one name column ordered by name and no
     * icon. It is defined immediately under its id so the type picker in
     * initWhouseAdjustmentsViewSpecs can fetch it.
     */
    protected void initWarehouseAdjustmentTypesViewSpec() throws NoahException {
        String fClsID = "pts.equipment.WherehouseAdjustmentTypes";
        Class entityCls = PtsWarehouseAdjustmentType.class;

        StringFieldSpec nameField1 = new StringFieldSpec(fClsID, entityCls, "name");
        nameField1.setWidth(30);

        CollectionViewSpec colSpec = new CollectionViewSpec(fClsID, null);
        colSpec.bindEntityCollection(ctx,
                EntitiesSetup.getCollectionRef(ctx, fClsID));

        EntityFieldSpec[] allFields = new EntityFieldSpec[]{nameField1};

        CollectionViewModeSpec modeSpec
                = new CollectionViewModeSpec(colSpec, "collectionview.Browse");
        modeSpec.setOrderByField(new OrderByField("name"));
        modeSpec.setFields(allFields);
        colSpec.addModeSpec(modeSpec);

        ClientSpecRepository.getInstance().defineViewSpec(colSpec);
    }

    /**
     * Defines the five specs held in fields; call it only after construction, which fills them.
     * The adjustment types and inventory specs are not included, because they were defined during
     * construction. The warehouse detail grid, also defined then, is passed again.
     */
    public void setupViews() throws NoahException {
        repository.defineViewSpec(consumableTypeCollectionViewSpecs);
        repository.defineViewSpec(consumableCollectionViewSpecs);
        repository.defineViewSpec(whouseConsumableDetailCollectionView);
        repository.defineViewSpec(whouseAdjustmentsCollectionViewSpecs);
        repository.defineViewSpec(examConsumableDetailCollectionView);
    }

    public static CollectionViewSpec getExamConsumableDetailCollectionView() {
        return examConsumableDetailCollectionView;
    }

    public static CollectionViewSpec getWarehouseConsumableDetailCollectionView() {
        return whouseConsumableDetailCollectionView;
    }

    /**
     * Built in one factory call: a required 50-wide name column in Browse, sorted by name, with
     * the same field object as the single cell of a 1-by-1 entity form. setupViews defines it
     * later.
     */
    protected void initConsumableTypesViewSpecs() throws NoahException {
        String fCls = "pts.equipment.ConsumableTypes";
        Class entityCls = PtsConsumableType.class;

        StringFieldSpec nameField1 = new StringFieldSpec(fCls, entityCls, "name");
        nameField1.setWidth(50);
        nameField1.setRequired(true);

        consumableTypeCollectionViewSpecs
                = CollectionViewSpec.createCollectionViewSpec(ctx, "pts.equipment.ConsumableTypes",
                        "/com/elvovia/medical/apps/pacs/resources/icons/box_tall.png",
                        EntitiesSetup.getCollectionRef(ctx, "pts.equipment.ConsumableTypes"),
                        entityCls, new OrderByField[]{new OrderByField("name")},
                        new EntityFieldSpec[]{nameField1}, "pts.equipment.ConsumableType", 1, 1,
                        new EntityFieldSpec[]{nameField1}, new int[][]{{1, 1}}, null, true);
    }

    /**
     * Completes consumableCollectionViewSpecs with three list modes and an Add/Edit form. Browse
     * lists name, type, unit, price and reorder quantity, sorted by name. Select is a copy of
     * Browse, and Confirm is a copy of Select narrowed to name and type.
     */
    protected void initConsumablesViewSpecs() throws NoahException {
        String fCls = "pts.equipment.Consumables";
        Class entityCls = PtsConsumable.class;

        StringFieldSpec nameField1 = new StringFieldSpec(fCls, entityCls, "name");
        nameField1.setWidth(50);

        StringFieldSpec consumableTypeField1 = new StringFieldSpec(fCls, entityCls, "type.name");

        StringFieldSpec unitField1 = new StringFieldSpec(fCls, entityCls, "unit");
        unitField1.setWidth(30);

        NumberFieldSpec priceField1 = new NumberFieldSpec(fCls, entityCls, "price");
        priceField1.setWidth(10);
        priceField1.setFormat(new DecimalFormat("#,##0.00"));

        NumberFieldSpec reorderQtyField1 = new NumberFieldSpec(fCls, entityCls, "reorderQuantity");
        reorderQtyField1.setWidth(5);
        // getIntegerInstance rounds to whole numbers and groups digits by locale, so 1234 shows as
        // 1,234 in an English locale.
        reorderQtyField1.setFormat(DecimalFormat.getIntegerInstance());

        EntityFieldSpec[] allFields = new EntityFieldSpec[]{nameField1,
            consumableTypeField1, unitField1, priceField1, reorderQtyField1};

        CollectionViewModeSpec modeSpec
                = new CollectionViewModeSpec(consumableCollectionViewSpecs, "collectionview.Browse");
        modeSpec.setOrderByField(new OrderByField("name"));
        modeSpec.setFields(allFields);
        consumableCollectionViewSpecs.addModeSpec(modeSpec);

        CollectionViewModeSpec modeSpec2 = modeSpec.copy("collectionview.Select");
        consumableCollectionViewSpecs.addModeSpec(modeSpec2);

        CollectionViewModeSpec modeSpec3 = modeSpec2.copy("collectionview.Confirm");
        // A fresh name field is built so its width of 20 applies only to Confirm, leaving
        // nameField1 at 50 for Browse.
        EntityFieldSpec[] allFields8 = new EntityFieldSpec[]{
            new StringFieldSpec(fCls, entityCls, "name"), consumableTypeField1};
        allFields8[0].setWidth(20);
        modeSpec3.setFields(allFields8);
        consumableCollectionViewSpecs.addModeSpec(modeSpec3);

        EntityViewSpec entitySpec
                = new EntityViewSpec("pts.equipment.Consumables", null, entityCls);

        // The Add form is a grid of three rows by two columns.
        EntityViewModeSpec addEntityModeSpec = new EntityViewModeSpec(entitySpec,
                "entityview.AddEntity", 3, 2);
        addEntityModeSpec.setTitle("pts.equipment.Consumable");

        EntityFieldSpec nameField2 = new StringFieldSpec(fCls, entityCls, "name");
        nameField2.setWidth(32);
        nameField2.setRequired(true);

        // Picker over consumableTypeCollectionViewSpecs, which is null unless
        // initConsumableTypesViewSpecs ran first. Types are sorted and labeled by name, and no
        // empty entry is offered.
        OptionsFieldSpec categoryField2 = new OptionsFieldSpec(fCls, PtsConsumable.class, "type",
                consumableTypeCollectionViewSpecs, "name", "name", 10, false);
        categoryField2.setWidth(15);
        categoryField2.setRefreshOnChange(true);
        categoryField2.setHasNullOption(false);

        StringFieldSpec unitField2 = new StringFieldSpec(fCls, entityCls, "unit");
        unitField2.setWidth(10);
        unitField2.setRequired(true);

        NumberFieldSpec priceField2 = new NumberFieldSpec(fCls, entityCls, "price");
        priceField2.setWidth(10);
        priceField2.setFormat(new DecimalFormat("#,##0.00"));
        priceField2.setRequired(true);

        NumberFieldSpec priceField3 = new NumberFieldSpec(fCls, entityCls, "price");
        priceField3.setWidth(10);
        priceField3.setFormat(new DecimalFormat("#,##0.00"));
        priceField3.setRequired(true);

        NumberFieldSpec reorderQtyField2 = new NumberFieldSpec(fCls, entityCls, "reorderQuantity");
        reorderQtyField2.setWidth(8);
        reorderQtyField2.setFormat(DecimalFormat.getIntegerInstance());
        reorderQtyField2.setRequired(true);

        addEntityModeSpec.setFieldAt(1, 1, 2, new EntityFieldSpec[]{nameField2});
        addEntityModeSpec.setFieldAt(2, 1, 2, new EntityFieldSpec[]{categoryField2, unitField2});
        addEntityModeSpec.setFieldAt(3, 1, 2, new EntityFieldSpec[]{priceField2});
        addEntityModeSpec.setFieldAt(3, 1, 2, new EntityFieldSpec[]{priceField3, reorderQtyField2});

        entitySpec.addModeSpec(addEntityModeSpec);
        // The Edit form is a copy of the Add form, so the layout built above serves both.
        entitySpec.addModeSpec(addEntityModeSpec.copy("entityview.EditEntity"));

        consumableCollectionViewSpecs.setEntitySpec(entitySpec);
    }

    /**
     * Builds a read-only inventory list of consumable records showing current quantity, reorder
     * quantity and the reorderDiff value, sorted by type, then name, then unit. It is defined in
     * the repository right away and is not part of setupViews.
     */
    protected void initInventoryViewSpecs() throws NoahException {
        String fCls = "pts.equipment.Inventory";
        Class entityCls = PtsInventoryRecord.class;

        // The variable names here do not follow their bindings: consumableCodeField shows
        // consumableName at width 3, and consumableNameField shows consumableUnit.
        StringFieldSpec consumableCodeField = new StringFieldSpec(fCls, entityCls, "consumableName");
        consumableCodeField.setWidth(3);

        StringFieldSpec consumableTypeField = new StringFieldSpec(fCls, entityCls, "consumableType");
        consumableTypeField.setWidth(30);

        StringFieldSpec consumableNameField = new StringFieldSpec(fCls, entityCls, "consumableUnit");
        consumableNameField.setWidth(30);

        NumberFieldSpec curQtyField = new NumberFieldSpec(fCls, entityCls, "currentQuantity");
        curQtyField.setWidth(5);
        curQtyField.setIntegerFormat();

        NumberFieldSpec reorderQtyField = new NumberFieldSpec(fCls, entityCls, "reorderQuantity");
        reorderQtyField.setWidth(5);
        reorderQtyField.setIntegerFormat();
        
        NumberFieldSpec reorderDiffField = new NumberFieldSpec(fCls, entityCls, "reorderDiff");
        reorderDiffField.setWidth(5);
        reorderDiffField.setIntegerFormat();
        
        CollectionViewSpec inventoryColViewSpec
                = new CollectionViewSpec(fCls, "/com/elvovia/medical/apps/pacs/resources/icons/inventory.png");

        inventoryColViewSpec.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, fCls));

        // The list has no title and does not allow inserting from a selection.
        inventoryColViewSpec.setTitle(null);
        inventoryColViewSpec.setAllowInsertOnSelection(false);

        CollectionViewModeSpec modeSpec
                = new CollectionViewModeSpec(inventoryColViewSpec, "collectionview.Browse");

        modeSpec.setOrderByFields(new OrderByField[]{new OrderByField("consumableType"),
                    new OrderByField("consumableName"),
                    new OrderByField("consumableUnit")});

        EntityFieldSpec[] allFields = new EntityFieldSpec[]{consumableTypeField,
                    consumableCodeField, consumableNameField, curQtyField, reorderQtyField, reorderDiffField};

        modeSpec.setFields(allFields);

        // Clears whatever actions the Browse mode's main bar starts with, leaving the list without
        // action buttons.
        modeSpec.getMainActionBar().removeAllActions();

        inventoryColViewSpec.addModeSpec(modeSpec);

        repository.defineViewSpec(inventoryColViewSpec);
    }

    /**
     * Completes whouseAdjustmentsCollectionViewSpecs. Browse lists date, document id, supplier and
     * finalized flag, sorted by document date. Select copies Browse, Confirm copies Select without
     * the flag, and Browse gets a Finalize button. The Add/Edit form places the header fields on a
     * 4-by-2 grid and attaches the warehouse item grid as its detail.
     */
    protected void initWhouseAdjustmentsViewSpecs() throws NoahException {
        String fCls = "pts.equipment.WherehouseAdjustments";
        Class entityCls = PtsWarehouseAdjustment.class;

        DateFieldSpec dateFieldSpec1 = new DateFieldSpec(fCls, entityCls, "documentDate");
        dateFieldSpec1.setWidth(8);
        // Day first, then month, then a four-digit year, separated by slashes.
        dateFieldSpec1.setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        dateFieldSpec1.setRequired(true);

        // Looked up by id, so initWarehouseAdjustmentTypesViewSpec must have defined it before
        // this runs. Options are sorted by sortedOrder and labeled by name.
        CollectionViewSpec typeSpec = (CollectionViewSpec)
                repository.getViewSpec("pts.equipment.WherehouseAdjustmentTypes");
        OptionsFieldSpec typeFieldSpec1 = new OptionsFieldSpec(fCls, entityCls, "type", typeSpec,
                "sortedOrder", "name", 5, false);
        typeFieldSpec1.setWidth(15);
        typeFieldSpec1.setHasNullOption(false);

        StringFieldSpec docIDFieldSpec1 = new StringFieldSpec(fCls, entityCls, "documentID");
        docIDFieldSpec1.setWidth(8);
        docIDFieldSpec1.setRequired(true);

        StringFieldSpec supplierFieldSpec1 = new StringFieldSpec(fCls, entityCls, "supplier");
        supplierFieldSpec1.setWidth(25);

        StringFieldSpec commentsFieldSpec1 = new StringFieldSpec(fCls, entityCls, "comments");
        commentsFieldSpec1.setMultiLine(true);
        commentsFieldSpec1.setWidth(50);
        commentsFieldSpec1.setHeight(5);
        
        DateFieldSpec finalizedDateFieldSpec1 = new DateFieldSpec(fCls, entityCls, "finalizedDate");
        finalizedDateFieldSpec1.setWidth(12);
        // Unlike documentDate, this includes the time as 24-hour hours and minutes.
        finalizedDateFieldSpec1.setFormat(new SimpleDateFormat("dd/MM/yyyy HH:mm"));

        BooleanFieldSpec completedFieldSpec1 = new BooleanFieldSpec(fCls, entityCls, "finalized");
        
        EntityFieldSpec[] allFields = new EntityFieldSpec[]{dateFieldSpec1, 
            docIDFieldSpec1, supplierFieldSpec1, completedFieldSpec1};

        CollectionViewModeSpec defaultViewSpec
                = new CollectionViewModeSpec(whouseAdjustmentsCollectionViewSpecs, "collectionview.Browse");
        defaultViewSpec.setOrderByField(new OrderByField("documentDate"));
        defaultViewSpec.setFields(allFields);

        whouseAdjustmentsCollectionViewSpecs.addModeSpec(defaultViewSpec);

        CollectionViewModeSpec modeSpec2 = defaultViewSpec.copy("collectionview.Select");

        whouseAdjustmentsCollectionViewSpecs.addModeSpec(modeSpec2);

        CollectionViewModeSpec modeSpec3 = modeSpec2.copy("collectionview.Confirm");
        EntityFieldSpec[] allFields8 = new EntityFieldSpec[]{dateFieldSpec1, docIDFieldSpec1, supplierFieldSpec1};

        modeSpec3.setFields(allFields8);

        // Fetched back by its mode name, so it relies on the Browse mode added above being found
        // under that name.
        ActionBarSpec browseModeActionBar = whouseAdjustmentsCollectionViewSpecs.
                getModeSpec("collectionview.Browse").getMainActionBar();
        
        // The button's behavior lives in FinalizeWarehouseAdjustmentButton; the separator keeps it
        // apart from the bar's existing actions.
        ActionButtonSpec finalizeAction = new ActionButtonSpec("FinalizeWhouseAdjs", FinalizeWarehouseAdjustmentButton.class);
        
        browseModeActionBar.addSeparator();
        browseModeActionBar.addAction(finalizeAction);
        
        whouseAdjustmentsCollectionViewSpecs.addModeSpec(modeSpec3);
        
        EntityViewSpec entitySpec
                = new EntityViewSpec(fCls, null, entityCls);

        EntityViewModeSpec addEntityModeSpec = new EntityViewModeSpec(entitySpec,
                "entityview.AddEntity", 4, 2);
        addEntityModeSpec.setTitle("pts.equipment.WherehouseAdjustment");

        // Row 1 holds date and type, row 2 document id and supplier, row 3 only the finalized date
        // in column 1, and row 4 the multi-line comments box.
        addEntityModeSpec.setFieldAt(1, 1, dateFieldSpec1);
        addEntityModeSpec.setFieldAt(1, 2, typeFieldSpec1);

        addEntityModeSpec.setFieldAt(2, 1, docIDFieldSpec1);
        addEntityModeSpec.setFieldAt(2, 2, supplierFieldSpec1);
        
        addEntityModeSpec.setFieldAt(3, 1, finalizedDateFieldSpec1);
        
        addEntityModeSpec.setFieldAt(4, 1, 2, commentsFieldSpec1);

        // Fetched by name from the repository, which works only because
        // initWarehouseConsumableDetailCollectionView defined it earlier. The cast assumes the
        // spec under that id is a DetailCollectionViewSpec.
        DetailCollectionViewSpec consumableDetailSpec
                = (DetailCollectionViewSpec) ClientSpecRepository.
                        getInstance().getViewSpec("pts.equipment.WherehouseActions_forWherehouse_detail");

        addEntityModeSpec.addDetail(consumableDetailSpec);

        entitySpec.addModeSpec(addEntityModeSpec);
        entitySpec.addModeSpec(addEntityModeSpec.copy("entityview.EditEntity"));

        whouseAdjustmentsCollectionViewSpecs.setEntitySpec(entitySpec);
    }
}
