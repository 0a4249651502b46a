/*
 * Builds an entity view spec for a parameter entry form from declarations made by a subclass.
 * getParametersViewSpec clears earlier declarations and calls defineParameters and defineActions.
 * Those hooks call setParameterViewGrid, defineParameterView and defineAction to record fields and
 * buttons. The result is one "entityview.Confirm" mode laid out on the declared grid.
 * createOptionList and createOptionsFieldSpec help build choice fields: a volatile collection of
 * ParameterOption entities indexed by label, and a field spec that lists them by label.
 */
package com.elvovia.noah.client.rich.view;

import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.ActionControlSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.find.OrderByField;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public abstract class ParametersEntity extends AbstractEntity {

    /**
     * Grid size read by getParametersViewSpec after defineParameters runs, so calling
     * setParameterViewGrid inside that hook is in time; left at 0 if never set.
     */
    int paramRows;
    int paramColumns;
    /**
     * Declarations collected by the define methods; getParametersViewSpec clears both lists before
     * each build so repeated calls do not duplicate entries.
     */
    ArrayList<ParameterView> parameterViews = new ArrayList<ParameterView>(5);
    ArrayList<ActionButtonSpec> actionSpecs = new ArrayList<ActionButtonSpec>(2);

    public ParametersEntity(NoahContext ctx) throws NoahException {
        super(ctx, null);
    }

    protected abstract void defineParameters(String viewName);

    protected abstract void defineActions();

    protected void setParameterViewGrid(int rows, int columns) {
        paramRows = rows;
        paramColumns = columns;
    }

    protected abstract EntityBase getEntityBase(NoahContext ctx)
            throws NoahException;

    /**
     * Fills a volatile collection with one ParameterOption per value, creating the entities inside
     * an EntitySession run by execute(). A null values array yields an empty collection. labels
     * needs at least as many entries as values. With addNumericalIndex, labels get a 1-based
     * prefix and must be non-null: index 0 with label "Red" becomes "1(Red)", index 11 gives
     * "12(...)". The "##0" pattern adds no grouping or leading zeros.
     */
    protected EntityCollection createOptionList(NoahContext ctx,
                                                String collectionName, Object[] values, String[] labels,
                                                boolean addNumericalIndex) throws NoahException {
        EntityBase base = getEntityBase(ctx);
        EntityCollection options = base.createVolatileEntityCollection(ctx,
                collectionName, ParameterOption.class);
        // The label index is created before any option is put, so every option added below is
        // indexed by label.
        options.createEntityIndex(ctx, "label");
        new EntitySession(ctx) {
            protected void process() throws NoahException {
                NumberFormat format = new DecimalFormat("##0");
                int length = values != null ? values.length : 0;
                for (int i = 0; i < length; i++) {
                    ParameterOption opt = new ParameterOption(ctx, options);
                    if (addNumericalIndex) {
                        opt.setLabel(format.format(i + 1) + "("
                                + labels[i].toString() + ")");
                    } else {
                        opt.setLabel(labels[i]);
                    }
                    opt.setValue(values[i]);
                    options.putEntity(ctx, opt);
                }
            }
        }.execute();
        return options;
    }

    /**
     * Builds a choice field whose options are shown in a one-column browse view of ParameterOption
     * labels, 30 wide. The view is optionally ordered by label. The view and its collection share
     * collName.
     */
    protected OptionsFieldSpec createOptionsFieldSpec(String paramName,
                                                      Class valueClass, String collName, String optionsSource,
                                                      boolean orderByLabel, boolean allowEmpty) {
        StringFieldSpec fSpec = new StringFieldSpec(collName,
                ParameterOption.class, "label");
        fSpec.setWidth(30);
        CollectionViewSpec viewSpec = new DetailCollectionViewSpec(collName,
                null, collName);
        EntityFieldSpec[] fields = new EntityFieldSpec[]{fSpec};
        CollectionViewModeSpec modeSpec = new CollectionViewModeSpec(viewSpec,
                "collectionview.Browse");
        if (orderByLabel)
            modeSpec.setOrderByField(new OrderByField("label"));
        modeSpec.setFields(fields);
        viewSpec.addModeSpec(modeSpec);
        return new OptionsFieldSpec(paramName, valueClass, optionsSource, viewSpec,
                (String) null, "label", 20, allowEmpty);
    }

    protected void defineParameterView(EntityFieldSpec fieldSpec, int row,
                                       int column) {
        defineParameterView(fieldSpec, row, column, 1, 1);
    }

    protected void defineParameterView(EntityFieldSpec fieldSpec, int row,
                                       int column, int columnSpan) {
        defineParameterView(fieldSpec, row, column, 1, columnSpan);
    }

    protected void defineParameterView(EntityFieldSpec fieldSpec, int row,
                                       int column, int rowSpan, int columnSpan) {
        defineParameterView(new EntityFieldSpec[]{fieldSpec}, row, column,
                rowSpan, columnSpan);
    }

    /**
     * Records one grid cell, possibly spanning rows and columns, for one or more fields. The
     * shorter overloads default both spans to 1; the four-argument form treats its last argument
     * as the column span, with a row span of 1.
     */
    protected void defineParameterView(EntityFieldSpec[] fieldSpecs, int row,
                                       int column, int rowSpan, int columnSpan) {
        ParameterView v = new ParameterView();
        v.fieldSpecs = fieldSpecs;
        v.row = row;
        v.column = column;
        v.columnSpan = columnSpan;
        v.rowSpan = rowSpan;
        parameterViews.add(v);
    }

    /**
     * Each defined action becomes a button on the form's main action bar, in definition order.
     */
    protected void defineAction(String imageName, Class controller,
                                ActionControlSpec.Parameters parameters) {
        ActionButtonSpec buttonSpec = new ActionButtonSpec(imageName,
                controller);
        buttonSpec.setParameters(parameters);
        actionSpecs.add(buttonSpec);
    }

    /**
     * Rebuilds the spec from scratch on every call by clearing the lists and rerunning both define
     * hooks. Each recorded cell is placed with setFieldAt. Buttons are appended after a separator
     * only when at least one action was defined. The mode title is cleared, and the view is marked
     * not to refresh its parent.
     */
    public EntityViewSpec getParametersViewSpec(NoahContext ctx, String viewName,
                                                Class proxy) throws NoahException {
        parameterViews.clear();
        actionSpecs.clear();
        defineParameters(viewName);
        defineActions();
        EntityViewSpec entitySpec = new EntityViewSpec(viewName, (String) null,
                proxy);
        EntityViewModeSpec modeSpec = new EntityViewModeSpec(entitySpec,
                "entityview.Confirm", paramRows, paramColumns);
        modeSpec.setTitle(null);
        for (ParameterView view : parameterViews) {
            modeSpec.setFieldAt(view.row, view.column, view.rowSpan,
                    view.columnSpan, view.fieldSpecs);
        }
        if (!actionSpecs.isEmpty()) {
            ActionBarSpec barSpec = modeSpec.getMainActionBar();
            barSpec.addSeparator();
            for (ActionButtonSpec spec : actionSpecs) {
                barSpec.addAction(spec);
            }
        }
        entitySpec.addModeSpec(modeSpec);
        entitySpec.setRefreshesParentView(false);
        return entitySpec;
    }

    /**
     * Only the parameter view list is released; the action list is left as is.
     */
    public void dispose() {
        if (parameterViews != null) {
            parameterViews.clear();
            parameterViews = null;
        }
    }

    /**
     * Position and span of one form cell; spans default to 1, though defineParameterView always
     * sets them.
     */
    static class ParameterView {

        EntityFieldSpec[] fieldSpecs;
        int row;
        int column;
        int columnSpan = 1;
        int rowSpan = 1;
    }

    /**
     * One selectable option: label is what the option list shows and is indexed on; value is the
     * object the choice stands for.
     */
    public static class ParameterOption extends AbstractEntity {
        private static final long serialVersionUID = 2942275664142410476L;
        String label;
        Object value;

        public ParameterOption(NoahContext ctx, EntityCollection parentCollection)
                throws NoahException {
            super(ctx, parentCollection);
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        /**
         * Returns the label, so any display that falls back to toString shows the same text as the
         * list.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
