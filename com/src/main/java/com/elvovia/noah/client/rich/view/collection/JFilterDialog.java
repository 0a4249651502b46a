/*
 * Builds a filter form for a collection view from a script-generated entity class, shows it as a
 * modal dialog, and reads the result back into a CollectionViewFilter. prepare takes the chosen
 * field specs from the collection mode and makes sure the shared operator collections exist. It
 * then generates and compiles a class with apply flag, operator, value and second value properties
 * for each field, creates one instance, copies the current filter into it and builds a
 * three-column entity view spec. open runs prepare and shows the form, and getFilter later turns
 * the entity's values back into the filter. The three static operator collections are shared by
 * every dialog, and the generated scripts read them by field name.
 */
package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.dialog.FilterDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.LabelFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.script.ScriptingContext;
import com.elvovia.noah.common.string.OpenStringBuffer;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.immutable.ImmutableEntityCollection;

import java.awt.HeadlessException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Default rich client based implementation of the FilterDialog
 */
public class JFilterDialog extends JInfoViewDialog implements FilterDialog {

    private static final long serialVersionUID = -5660532322359661866L;
    /**
     * Operator collections shared by every dialog, filled by createOperators; the generated class
     * reads them as JFilterDialog.<name>, so these names must match the strings from
     * getOperatorsCollectionField.
     */
    public static EntityCollection numericFilterOps;
    public static EntityCollection stringFilterOps;
    public static EntityCollection booleanFilterOps;

    /**
     * Cache of compiled filter entity classes, keyed by class name. The key includes the filter
     * field names, so a class is reused only for the same collection, view, mode and filter fields.
     */
    static HashMap<String,Class> _classes = new HashMap<String,Class>();

    /**
     * Titles of the target fields, kept apart because the value specs have their titles cleared;
     * each one becomes the title of its operator column.
     */
    String[] _fieldTitles;
    /**
     * Field specs for the filter fields, in the order of the filterFields given to prepare; every
     * per-field method works by index into this array.
     */
    EntityFieldSpec[] _fieldSpecs;
    /**
     * Second-value specs at the same indexes as _fieldSpecs, renamed with a '2' suffix, used for
     * the upper bound of a "between" filter.
     */
    EntityFieldSpec[] _fieldSpecs2;
    /**
     * Reused buffers for the generated class name and source, cleared at the start of each build
     * in createEntityClass.
     */
    OpenStringBuffer _className;
    OpenStringBuffer _classScript;
    EntityViewSpec _formSpec;
    /**
     * Instance of the generated filter class; null until prepare succeeds or when class creation
     * failed, and getFilter and applyfilter skip their work while it is null.
     */
    Entity _filterEntity;
    EntityCollection _targetCollection;
    /**
     * Filter passed to prepare, or a new one built for the target collection; getFilter clears and
     * refills this object, so the caller's filter is updated in place.
     */
    CollectionViewFilter _filter;
    boolean _confirmed;

    public JFilterDialog(ClientFrame clientFrame,String title)
    throws HeadlessException {
        super(clientFrame,title,0,DEFAULT_MODALITY);
        initialize();
    }

    public JFilterDialog(InfoViewDialog parent,String title)
    throws HeadlessException {
        super(parent,title,0,DEFAULT_MODALITY);
        initialize();
    }
        
    /**
     * Resets per-dialog state; the field arrays, target collection and filter stay unset until
     * prepare fills them.
     */
    protected void initialize() {
        setResizable(false);
        _fieldSpecs = null;
        _fieldSpecs2 = null;
        _className = new OpenStringBuffer(256);
        _classScript = new OpenStringBuffer(1024);
        _formSpec = null;
        _filterEntity = null;
        _confirmed = false;
    }

    public void setConfirmed(boolean confirmed) {
        _confirmed = confirmed;
    }

    public boolean isConfirmed() {
        return _confirmed;
    }

    /**
     * Rebuilds _filter from the filter entity, field by field, using the same naming as the
     * generated accessors. For field "customer.name" it reads applyCustomer_nameFilter,
     * customer_nameOperator, customer_name and customer_name2. Any exception is logged and the
     * filter is cleared, so the caller gets an empty filter rather than a partial one.
     */
    public CollectionViewFilter getFilter() {
        NoahContext ctx = getClientContext();
        try {
            // Cleared first so that only the settings read from the entity below remain in the
            // filter.
            _filter.clear();
            if (_filterEntity != null) {
                int count = _fieldSpecs.length;
                for (int i=0; i<count; i++) {
                    // get filter definition from the entity
                    String filterField = _fieldSpecs[i].getFieldName();
                    // Only the first character is uppercased: "customer.name" becomes
                    // "Customer.name", and after the dot replacement below "Customer_name".
                    String fieldName = Character.toUpperCase(filterField.charAt(0)) + filterField.substring(1);
                    String filterField1 = filterField.replace('.','_');
                    String filterField2 = fieldName.replace('.','_');
                    // The generated apply field starts as true, so booleanValue below only sees
                    // null if something stored null in it.
                    Boolean filterApply = (Boolean)_filterEntity.getFieldValue(ctx,"apply" + filterField2 + "Filter");
                    FilterOperator filterOp = (FilterOperator)_filterEntity.getFieldValue(ctx,filterField1 + "Operator");
                    Object filterValue = _filterEntity.getFieldValue(ctx,filterField1);
                    Object filterValue2 = _filterEntity.getFieldValue(ctx,filterField1 + '2');
                    // update the filter
                    _filter.setFieldFilter(ctx,_fieldSpecs[i].getFieldName(),filterOp,filterValue,filterValue2,filterApply.booleanValue());
                }
            }
        }
        catch (Exception ex) {
            ctx.logException(ex);
            _filter.clear();
        }
        return _filter;
    }

    /**
     * Creates each operator collection only while its static field is null, so the first prepare
     * builds them from that target collection's EntityBase and later dialogs reuse them. Each is
     * indexed on "code" for getOperator lookups and on "name" for the dropdown. "eq" is put first
     * in all three.
     */
    protected void createOperators(NoahContext ctx,EntityBase eb)
    throws NoahException {
      if (numericFilterOps == null) {
          EntityCollection ec = eb.createVolatileEntityCollection(ctx,"noah.client.NumericFilterOps",FilterOperator.class);
          ec.createEntityIndex(ctx, "code");
          ec.createEntityIndex(ctx, "name");
          ec.putEntity(ctx, new FilterOperator(ctx,ec,"eq"));
          ec.putEntity(ctx, new FilterOperator(ctx,ec,"neq"));
          ec.putEntity(ctx, new FilterOperator(ctx,ec,"lt"));
          ec.putEntity(ctx, new FilterOperator(ctx,ec,"lte"));
          ec.putEntity(ctx, new FilterOperator(ctx,ec,"gt"));
          ec.putEntity(ctx, new FilterOperator(ctx,ec,"gte"));
          ec.putEntity(ctx, new FilterOperator(ctx,ec,"between"));
          // Assigned only after every operator is stored; if a put throws, the field stays null
          // and the next call rebuilds the whole collection.
          numericFilterOps = ec;
      }
      if (stringFilterOps == null) {
          EntityCollection ec = eb.createVolatileEntityCollection(ctx,"noah.client.StringFilterOps",FilterOperator.class);
          ec.createEntityIndex(ctx, "code");
          ec.createEntityIndex(ctx, "name");
          ec.putEntity(ctx, new FilterOperator(ctx,ec,"eq"));
          ec.putEntity(ctx, new FilterOperator(ctx,ec,"neq"));
          ec.putEntity(ctx, new FilterOperator(ctx,ec,"like"));
          stringFilterOps = ec;
      }
      if (booleanFilterOps == null) {
          EntityCollection ec = eb.createVolatileEntityCollection(ctx,"noah.client.BooleanFilterOps",FilterOperator.class);
          ec.createEntityIndex(ctx, "code");
          ec.createEntityIndex(ctx, "name");
          ec.putEntity(ctx, new FilterOperator(ctx,ec,"eq"));
          booleanFilterOps = ec;
      }
    }

    /**
     * Looks up an operator by code in the collection for the field's type, asking for at most one
     * match, which is then read at position 1. It returns null when nothing matches, for example
     * "like" asked of the numeric set; the generated getter then replaces a null operator with the
     * collection's entity at 1 the first time it is read.
     */
    protected FilterOperator getOperator(int fieldIndex,String operatorName)
    throws NoahException {
        NoahContext ctx = getClientContext();
        EntityCollection ec = getOperatorsCollection(fieldIndex);
        EntityFindConstraints ctr = ec.createConstraints(ctx);
        ctr.setExpression(ctr.eq(ctx,"code",operatorName));
        EntityFindSet  ops = ec.findEntities(ctx,ctr,1);
        if (ops.getSize() == 1) {
            return (FilterOperator)ops.getEntityAt(ctx,1);
        }
        return null;
    }

    /**
     * Inverse of getFilter: copies the apply flag, operator, value and second value of each field
     * from _filter into the filter entity, so the form opens with the current settings. An
     * exception is logged and stops the loop, leaving later fields at their generated defaults.
     */
    protected void applyfilter() {
        NoahContext ctx = getClientContext();
        try {
            if (_filterEntity != null) {
                int count = _fieldSpecs.length;
                for (int i=0; i<count; i++) {
                    // apply filter to the entity
                    String filterField = _fieldSpecs[i].getFieldName();
                    String fieldName = Character.toUpperCase(filterField.charAt(0)) + filterField.substring(1);
                    String filterField1 = filterField.replace('.','_');
                    String filterField2 = fieldName.replace('.','_');
                    boolean filterApply = _filter.getFieldApplyFlag(filterField);
                    _filterEntity.setFieldValue(ctx,"apply" + filterField2 + "Filter",Boolean.valueOf(filterApply));
                    // The filter stores operators in its own form; the code is taken from it and
                    // mapped back to the FilterOperator entity that the operator dropdown lists.
                    String opName = FilterOperator.getOperatorCode(_filter.getFieldFilter(filterField));
                    FilterOperator op = getOperator(i,opName);
                    _filterEntity.setFieldValue(ctx,filterField1 + "Operator",op);
                    Object filterValue = _filter.getFieldFilterValue(filterField);
                    _filterEntity.setFieldValue(ctx,filterField1,filterValue);
                    Object filterValue2 = _filter.getFieldFilterValue2(filterField);
                    _filterEntity.setFieldValue(ctx,filterField1 + '2',filterValue2);
                }
            }
        }
        catch (Exception ex) {
            ctx.logException(ex);
        }
    }

    /**
     * Appends the source for one filter field to _classScript. For a field "amount" it emits a
     * Boolean apply flag starting as true (getApplyAmountFilter/setApplyAmountFilter) and an
     * operator with a lazy default (getAmountOperator(ctx)/setAmountOperator). It also emits a
     * value and a second value of the target field's type (getAmount, getAmount2), an "and" label
     * getter, and canGet methods that are true only while the operator code equals
     * FilterOperator.BETWEEN.
     */
    protected void appendFieldAccessors(NoahContext ctx,Class<?> entityClass,int fieldIndex)
    throws Exception {
        String filterField = _fieldSpecs[fieldIndex].getFieldName();
        String fieldName = Character.toUpperCase(filterField.charAt(0)) + filterField.substring(1);
        // The value fields take the declared type of the matching field of the target entity
        // class, so filter values hold the same kind of object as the column being filtered.
        Class fieldClass = EntityFields.getField(entityClass,filterField).getType();
        String fieldClassName = fieldClass.getName();
        // Name of the static operator collection field that the generated getter reads when it
        // needs its default operator.
        String operatorsField = getOperatorsCollectionField(fieldIndex);
        // fieldName1 (dots turned into underscores) names the backing fields, and fieldName2 (also
        // capitalised) names the accessors, e.g. "customer.name" gives _customer_name and
        // getCustomer_name.
        String fieldName1 = filterField.replace('.','_');
        String fieldName2 = fieldName.replace('.','_');


        // add field apply accessors
        _classScript.append("    Boolean _apply").append(fieldName2).append("Filter = new Boolean(true)").appendNewLine().
            append("    public Boolean getApply").append(fieldName2).append("Filter() {").appendNewLine().
            append("        return _apply").append(fieldName2).append("Filter").appendNewLine().
            append("    }").appendNewLine().
            append("    public void setApply").append(fieldName2).append("Filter(Boolean applyFilter) {").appendNewLine().
            append("        _apply").append(fieldName2).append("Filter = applyFilter").appendNewLine().
            append("    }").appendNewLine();

        // add field operator accessors
        _classScript.append("    FilterOperator _").append(fieldName1).append("Operator").appendNewLine().
            append("    public FilterOperator").append(" get").append(fieldName2).append("Operator(NoahContext ctx) {").appendNewLine().
            append("        if (_").append(fieldName1).append("Operator == null) {").appendNewLine().
            append("            EntityCollection collection = JFilterDialog.").append(operatorsField).appendNewLine().
            append("            _").append(fieldName1).append("Operator = collection.getEntity(ctx, 1)").appendNewLine().
            append("        }").appendNewLine().
            append("        return _").append(fieldName1).append("Operator").appendNewLine().
            append("    }").appendNewLine().
            append("    public void set").append(fieldName2).append("Operator(FilterOperator value) {").appendNewLine().
            append("        _").append(fieldName1).append("Operator").append(" = value").appendNewLine().
            append("    }").appendNewLine();
            
        // add field accessors
        _classScript.append("    ").append(fieldClassName).append(" _").append(fieldName1).appendNewLine().
            append("    public ").append(fieldClassName).append(" get").append(fieldName2).append("() {").appendNewLine().
            append("        return _").append(fieldName1).appendNewLine().
            append("    }").appendNewLine().
            append("    public void set").append(fieldName2).append("(").append(fieldClassName).append(" value) {").appendNewLine().
            append("        _").append(fieldName1).append(" = value").appendNewLine().
            append("    }").appendNewLine().


            // add field AND label accessors
            append("    public String get").append(fieldName2).append("AndLabel() {").appendNewLine().
            append("        return StringDictionary.getInstance().getString(\"Label.FilterEntities.and\")").appendNewLine().
            append("    }").appendNewLine().
            append("    public boolean canGet").append(fieldName2).append("AndLabel(NoahContext ctx) {").appendNewLine().
            append("        FilterOperator op = get").append(fieldName2).append("Operator(ctx)").appendNewLine().
            append("        return op.getCode().equals(FilterOperator.BETWEEN)").appendNewLine().
            append("    }").appendNewLine();

        // add second value accessors
        _classScript.append("    ").append(fieldClassName).append(" _").append(fieldName1).append('2').appendNewLine().
            append("    public ").append(fieldClassName).append(" get").append(fieldName2).append('2').append("() {").appendNewLine().
            append("        return _").append(fieldName1).append('2').appendNewLine().
            append("    }").appendNewLine().
            append("    public void set").append(fieldName2).append('2').append("(").append(fieldClassName).append(" value) {").appendNewLine().
            append("        _").append(fieldName1).append('2').append(" = value").appendNewLine().
            append("    }").appendNewLine().

            // the second value is shown together with the AND label
            append("    public boolean canGet").append(fieldName2).append("2(NoahContext ctx) {").appendNewLine().
            append("        return canGet").append(fieldName2).append("AndLabel(ctx)").appendNewLine().
            append("    }").appendNewLine();
    }

    /**
     * Returns the filter entity class for this collection, view, mode and field list, compiling it
     * only on a cache miss. The generated class extends AbstractEntity, has a constructor taking
     * (NoahContext, EntityCollection), and carries the accessors from appendFieldAccessors for
     * each field. The source is compiled with the client frame's scripting context, and a compile
     * failure propagates to the caller.
     */
    protected Class<?> createEntityClass(CollectionViewModeSpec collectionModeSpec,String targetCollectionName,Class<?> targetEntityClass)
    throws Exception {
        NoahContext ctx = getClientContext();
        _className.clear();
        // For collection "sales.orders", view "orderList" and mode "Browse", the name starts with
        // "Filter_sales_orders_orderList_Browse", followed by "_" and each filter field name, after
        // dots turn into underscores. This keeps it a legal class name.
        _className.append("Filter_").append(targetCollectionName).append("_").append(collectionModeSpec.getViewSpec().getName()).
            append("_").append(collectionModeSpec.getModeName());
        for (int i=0; i<_fieldSpecs.length; i++) {
            _className.append("_").append(_fieldSpecs[i].getFieldName());
        }
        // The dots are replaced after all parts are appended, so dots in the collection name and
        // in field paths are covered too.
        _className.replace('.','_');
        String className = _className.toString();
        Class entityClass = _classes.get(className);
        // A cache hit skips both source generation and compilation.
        if (entityClass != null) {
            return entityClass;
        }
        // create the filter entity class script
        ScriptingContext sctx = getClientFrame().getScriptingContext();
        _classScript.clear();
        _classScript.append("package com.elvovia.noah.client.rich.view.collection").appendNewLine().
            append("import com.elvovia.noah.entities.AbstractEntity").appendNewLine().
            append("import com.elvovia.noah.entities.EntityCollection").appendNewLine().
            append("import com.elvovia.noah.common.NoahContext").appendNewLine().
            append("import com.elvovia.noah.common.StringDictionary").appendNewLine().
            append("import com.elvovia.noah.client.rich.view.collection.FilterOperator").appendNewLine().
            append("public class ").append(_className).append(" extends AbstractEntity {").appendNewLine().
            append("    public ").append(_className).
            append("(NoahContext ctx, EntityCollection collection) {").appendNewLine().
            append("        super(ctx, collection)").appendNewLine().
            append("    }").appendNewLine();
        // Field types are read from the target entity class, so the generated value properties
        // follow the entity being filtered.
        int count = _fieldSpecs.length;
        for (int i=0; i<count; i++) {
            appendFieldAccessors(ctx,targetEntityClass,i);
        }
        _classScript.append("}").appendNewLine();
        // compile the filter entity class
        entityClass = sctx.compileClass(_classScript.toString());
        // Stored only after a successful compile, so a failing script is rebuilt and compiled
        // again on the next attempt.
        _classes.put(className,entityClass);
        return entityClass;
    }

    /**
     * Creates the filter entity, or leaves _filterEntity null if any step fails; the exception is
     * logged and not rethrown, so callers check _filterEntity.
     */
    protected void createEntity(CollectionViewModeSpec collectionModeSpec,String targetCollectionName,Class<?> targetEntityClass) {
        NoahContext ctx = getClientContext();
        _filterEntity = null;
        try {
            Class entityClass = createEntityClass(collectionModeSpec,targetCollectionName,targetEntityClass);
            // create a temporal collection
            ImmutableEntityCollection collection = new ImmutableEntityCollection(
                         "noah.search.entities", entityClass, new Entity[0]
                     );
            // Looks up the constructor with the exact signature written into the generated source;
            // changing one without the other makes this lookup fail.
            Constructor ctor = entityClass.getConstructor(new Class[]{NoahContext.class,EntityCollection.class});
            _filterEntity = (Entity)ctor.newInstance(new Object[]{ctx,collection});
        }
        catch (Exception ex) {
            ctx.logException(ex);
        }
    }

    /**
     * Type codes 1 and 4 map to the numeric operator set, 2 to the string set and 3 to the boolean
     * set; any other code gives null. It must stay in step with getOperatorsCollection, because
     * the generated class reads the field named here.
     */
    protected String getOperatorsCollectionField(int fieldIndex) {
        String ops = null;
        int type = _fieldSpecs[fieldIndex].getType();
        if (type == 1 || type == 4) {
            ops = "numericFilterOps";
        }
        else if (type == 2) {
            ops = "stringFilterOps";
        }
        else if (type == 3) {
            ops = "booleanFilterOps";
        }
        return ops;
    }

    /**
     * Same type mapping as getOperatorsCollectionField, returning the static collection itself;
     * the result is null for other type codes or before createOperators has run.
     */
    protected EntityCollection getOperatorsCollection(int fieldIndex) {
        EntityCollection ec = null;
        int type = _fieldSpecs[fieldIndex].getType();
        if (type == 1 || type == 4) {
            ec = numericFilterOps;
        }
        else if (type == 2) {
            ec = stringFilterOps;
        }
        else if (type == 3) {
            ec = booleanFilterOps;
        }
        return ec;
    }

    /**
     * Wraps the operator collection for the field's type in a one-mode Browse collection view that
     * shows only the "name" column, for use as the option list of the operator dropdown.
     */
    protected CollectionViewSpec getFilterOperatorsSpec(int fieldIndex)
    throws NoahException {
        EntityCollection collection = getOperatorsCollection(fieldIndex);
        Class entityClass = FilterOperator.class;
        CollectionViewSpec collectionSpec = new CollectionViewSpec("noah.client.FilterOperators",null);
        collectionSpec.bindEntityCollection(getClientContext(),collection);
        CollectionViewModeSpec collectionModeSpec =
            new CollectionViewModeSpec(collectionSpec,"collectionview.Browse");
        StringFieldSpec fs = new StringFieldSpec(collection.getInfoSourceName(),entityClass,"name");
        collectionModeSpec.setFields(new EntityFieldSpec[]{fs});
        collectionSpec.addModeSpec(collectionModeSpec);
        return collectionSpec;
    }

    /**
     * Fills form row fieldIndex + 1 with three columns: an apply checkbox titled "+", the operator
     * dropdown titled with the target field's title, and a horizontal group of value, "and" label
     * and second value. Field names have dots replaced and the specs point at the generated class,
     * so they bind to the generated properties rather than to the target entity.
     */
    protected void setFieldFilterView(EntityViewModeSpec entityModeSpec,int fieldIndex)
    throws NoahException {
        // get the collection name and the filter entity class
        String collectionName = _fieldSpecs[fieldIndex].getCollectionName();
        // The generated filter class, not the target entity class, so every spec in this row is
        // resolved against the filter entity.
        Class entityClass = _filterEntity.getClass();
        // determine the field names to use
        String filterField = _fieldSpecs[fieldIndex].getFieldName();
        String fieldName = Character.toUpperCase(filterField.charAt(0)) + filterField.substring(1);
        String fieldName1 = filterField.replace('.','_');
        String fieldName2 = fieldName.replace('.','_');
        // apply flag
        BooleanFieldSpec fs1 =
            new BooleanFieldSpec(collectionName,entityClass,"apply" + fieldName2 + "Filter");
        fs1.setFieldTitle("+");
        entityModeSpec.setFieldAt(fieldIndex + 1,1,fs1);
        // get filter operators for the specified field
        CollectionViewSpec opsSpec = getFilterOperatorsSpec(fieldIndex);
        if (opsSpec == null) {
            return;
        }
        OptionsFieldSpec fs2 =
        new OptionsFieldSpec(collectionName,entityClass,fieldName1 + "Operator",
                opsSpec,"name","name",5,false);
        fs2.setFieldTitle(_fieldTitles[fieldIndex]);
        // The generated canGet...AndLabel and canGet...2 methods depend on the operator being
        // BETWEEN, so the form is refreshed when the operator changes.
        fs2.setRefreshOnChange(true);
        fs2.setWidth(15);
        entityModeSpec.setFieldAt(fieldIndex + 1,2,fs2);

        EntityFieldSpec[] horizontalFieldSpecs = new EntityFieldSpec[3];
        horizontalFieldSpecs[0] = _fieldSpecs[fieldIndex].clone();
        horizontalFieldSpecs[0].setFieldName(horizontalFieldSpecs[0].getFieldName().replace('.','_'));
        horizontalFieldSpecs[0].setEntityClass(_filterEntity.getClass());
        // Width is capped at 20 so the three parts fit on one row: a width of 40 becomes 20, while
        // 12 stays 12.
        horizontalFieldSpecs[0].setWidth(Math.min(horizontalFieldSpecs[0].getWidth(),20));
        // Not required, so a field can be left empty in the filter form even when the target field
        // is mandatory.
        horizontalFieldSpecs[0].setRequired(false);

        // Bound to the generated "and" label getter; its title is blank so only the label text
        // shows between the two values.
        horizontalFieldSpecs[1] = new LabelFieldSpec(collectionName,entityClass,fieldName1 + "AndLabel");
        horizontalFieldSpecs[1].setFieldTitle("");

        horizontalFieldSpecs[2] = _fieldSpecs2[fieldIndex].clone();
        horizontalFieldSpecs[2].setFieldName(horizontalFieldSpecs[2].getFieldName().replace('.','_'));
        horizontalFieldSpecs[2].setEntityClass(_filterEntity.getClass());
        horizontalFieldSpecs[2].setWidth(Math.min(horizontalFieldSpecs[2].getWidth(),20));
        horizontalFieldSpecs[2].setRequired(false);

        entityModeSpec.setFieldAt(fieldIndex + 1,3,horizontalFieldSpecs);
    }

    /**
     * Builds the form as one "entityview.Confirm" mode with one row per filter field and three
     * columns. Any exception is logged and null is returned, and open then shows nothing.
     */
    protected EntityViewSpec createViewSpec() {
        NoahContext ctx = getClientContext();
        EntityViewSpec entityViewSpec = null;
        try {
            entityViewSpec = new EntityViewSpec("noah.FindCriteria",null,_filterEntity.getClass());
            int count = _fieldSpecs.length;
            EntityViewModeSpec entityModeSpec =
                new EntityViewModeSpec(entityViewSpec,"entityview.Confirm",count,3);
            for (int i=0; i<count; i++) {
                setFieldFilterView(entityModeSpec,i);
            }
            entityViewSpec.addModeSpec(entityModeSpec);
        }
        catch (Exception ex) {
            entityViewSpec = null;
            ctx.logException(ex);
        }
        return entityViewSpec;
    }

    /**
     * Prepares the dialog state and returns false only when the target collection has no
     * EntityBase. It still returns true when the filter entity could not be created; _filterEntity
     * and _formSpec then stay null. Operators must exist before applyfilter and before the
     * generated class is used, _fieldSpecs must be filled before createEntity builds the class
     * name and accessors, and applyfilter runs before createViewSpec so the form starts with the
     * current filter values.
     */
    public boolean prepare(
            EntityCollection targetCollection,
            CollectionViewModeSpec collectionModeSpec,
            String[] filterFields,
            CollectionViewFilter filter)
    throws NoahException {
        // init input fields
        NoahContext ctx = getClientContext();
        EntityBase eb = targetCollection.getEntityBase(ctx);
        if (eb == null) {
            return false;
        }
        // create filter operators collections
        createOperators(ctx,eb);
        // init field arrays
        int count = filterFields.length;
        _fieldTitles = new String[count];
        _fieldSpecs = new EntityFieldSpec[count];
        _fieldSpecs2 = new EntityFieldSpec[count];
        // Reset on every prepare so a confirmation from an earlier use of this dialog does not
        // carry over.
        _confirmed = false;
        for (int i=0; i<count; i++) {
            EntityFieldSpec targetSpec = collectionModeSpec.getField(filterFields[i]);
            _fieldTitles[i] = targetSpec.getFieldTitle();
            _fieldSpecs[i] = targetSpec.clone();
            _fieldSpecs[i].setVisible(true);
            // The value spec's title is cleared because the title is shown on the operator column
            // instead.
            _fieldSpecs[i].setFieldTitle("");
            _fieldSpecs2[i] = targetSpec.clone();
            _fieldSpecs2[i].setVisible(true);
            // Renamed so "amount" becomes "amount2", matching the generated second-value property
            // once dots are replaced in setFieldFilterView.
            _fieldSpecs2[i].setFieldName(targetSpec.getFieldName() + '2');
            _fieldSpecs2[i].setFieldTitle("");
        }
        _targetCollection = targetCollection;
        Class targetEntityClass = _targetCollection.getEntityClass();
        // create filter entity
        createEntity(collectionModeSpec,_targetCollection.getInfoSourceName(),targetEntityClass);
        if (_filterEntity != null) {
            _filter = filter;
            if (_filter == null) {
                _filter = new CollectionViewFilter(ctx,_targetCollection);
            }
            applyfilter();
            // init view
            _formSpec = createViewSpec();
        }
        return true;
    }

    /**
     * Shows the form only when prepare succeeded and both the filter entity and the view spec
     * exist; otherwise it returns without showing anything or reporting to the caller.
     */
    public void open(CollectionView collectionView,String[] filterFields,CollectionViewFilter filter)
    throws NoahException {
        if (!prepare(collectionView.getEntityCollection(),
                (CollectionViewModeSpec)collectionView.getCurrentModeSpec(),
                filterFields,filter)) {
            return;
        }
        if (_filterEntity != null && _formSpec != null) {
            super.open(collectionView,new InfoViewsContents(_formSpec,"entityview.Confirm",_filterEntity));
        }
    }

    /**
     * Cancelling clears the confirmation, so isConfirmed reports false after the form is dismissed
     * this way.
     */
    protected void onCancel() {
        _confirmed = false;
    }

    /**
     * Returns false for every instance; the state set by prepare stays in this object until the
     * next prepare.
     */
    protected boolean isDisposable() {
        return false;
    }


}
