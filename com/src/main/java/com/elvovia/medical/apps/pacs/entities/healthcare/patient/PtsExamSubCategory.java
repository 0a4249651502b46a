/*
 * Subcategory of an examination category. It holds a code, a name, report title and subtitle, a
 * description, a price with a currency, and a duration. Links to accounting categories live as
 * rows in the "pts.patients.SubCatAccCatRel" collection, filtered by subCategory equal to this
 * entity. The filtered view is built on first request and cached. onAfterRemove deletes those same
 * rows when the subcategory is removed. validate requires code, name and category before the
 * entity is accepted.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.basic.PtsCurrency;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.domain.common.MeasuredValue;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * Subcategory of an examination category.
 */
public class PtsExamSubCategory extends AbstractEntity {

    static final long serialVersionUID = -5201919367906759089L;

    String code;
    String name;
    String reportTitle;
    String reportSubtitle;
    String description;
    EntityRef<PtsExamCategory> categoryRef;
    /**
     * Transient, so it is null after deserialization; getPriceUnit rebuilds it with the same EUR
     * default the constructor sets.
     */
    transient EntityRef<PtsCurrency> currencyRef;
    MeasuredValue price;
    int duration;
    /**
     * Starts at 0 and gates canSetPrice: a price may be set only while no accounting categories
     * are counted.
     */
    int accCategoriesCount;
    /**
     * Transient cache of the relation view. It is null after construction and after
     * deserialization, and the next getAccountingCategories call rebuilds it.
     */
    transient EntityCollection accountingCategories;

    public PtsExamSubCategory(NoahContext context, EntityCollection collection, Entity parent) throws NoahException {
        super(context, collection);

        categoryRef = new EntityRef<PtsExamCategory>();
        currencyRef = new EntityRef<PtsCurrency>();
        // Every new subcategory defaults to EUR, looked up in this entity's own base.
        currencyRef.set(context, PtsCurrency.getCurrency(context, getBase(context), "EUR"));

        // Only a PtsExamCategory parent sets the category; any other parent or null leaves it
        // empty, and validate then rejects the entity.
        if (parent instanceof PtsExamCategory) {
            setCategory(context, (PtsExamCategory)parent);
        }

        duration = 0;
        accCategoriesCount = 0;
    }

    public EntityCollection getAccountingCategories(NoahContext context) throws NoahException {
        // Built on the first call; later calls return the same view object instead of querying
        // again.
        if (accountingCategories == null) {
            EntityCollection relations = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.SubCatAccCatRel");
            EntityFindConstraints constraints = relations.createConstraints(context);
            // Selects only relation rows whose subCategory is this entity; onAfterRemove uses the
            // same filter for deletion.
            constraints.setExpression(constraints.eq(context, "subCategory", this));
            accountingCategories = createView(context, "pts.patients.SubCatAccCatRel", relations, constraints);
        }
        return accountingCategories;
    }

    public MeasuredValue getPrice() {
        return price;
    }

    public MeasureUnit getPriceUnit(NoahContext context) throws NoahException {
        // the reference is transient, so it is rebuilt after deserialization
        if (currencyRef == null) {
            currencyRef = new EntityRef<PtsCurrency>();
            currencyRef.set(context, PtsCurrency.getCurrency(context, getBase(context), "EUR"));
        }

        return currencyRef.get(context);
    }

    public boolean canSetPrice(NoahContext context) throws NoahException {
        // A count of 0 returns true; a count of 2 returns false.
        if (accCategoriesCount == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does not consult canSetPrice, so a caller that needs that rule must call canSetPrice first.
     */
    public void setPrice(MeasuredValue price) {
        this.price = price;
    }

    public PtsExamCategory getCategory(NoahContext context) throws NoahException {
        return categoryRef.get(context);
    }

    public void setCategory(NoahContext context, PtsExamCategory category) throws NoahException {
        categoryRef.set(context, category);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public String getReportSubtitle() {
        return reportSubtitle;
    }

    public void setReportSubtitle(String reportSubtitle) {
        this.reportSubtitle = reportSubtitle;
    }

    @Override
    public void validate(NoahContext context) throws NoahException {
        // Category is checked by field name, like code and name, so a subcategory created without
        // a category parent fails validation until setCategory is called.
        assertNotEmpty(context, "code");
        assertNotEmpty(context, "name");
        assertNotEmpty(context, "category");
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        // Negative values are clamped: -5 becomes 0, while 30 stays 30.
        this.duration = Math.max(0, duration);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAccCategoriesCount() {
        return accCategoriesCount;
    }

    @Override
    public void onAfterRemove(NoahContext context) throws NoahException {
        // Runs after removal and deletes every accounting relation row that points at this
        // subcategory, so no link rows outlive it.
        EntityCollection relations = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.SubCatAccCatRel");
        EntityFindConstraints constraints = relations.createConstraints(context);
        constraints.setExpression(constraints.eq(context, "subCategory", this));
        relations.removeEntities(context, constraints);
    }
}
