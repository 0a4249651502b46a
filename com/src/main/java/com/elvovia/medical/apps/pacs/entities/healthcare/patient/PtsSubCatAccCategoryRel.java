package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.basic.PtsAccountingCategory;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.SimpleMeasuredValue;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * Relationship between PatientExamSubCategory and PatientAccountingCategory
 * entities.
 *
 *
 */
public class PtsSubCatAccCategoryRel extends AbstractEntity {

    private static final long serialVersionUID = -897909124672975597L;
    EntityRef<PtsExamSubCategory> subCategoryRef;
    EntityRef<PtsAccountingCategory> accountingCategoryRef;

    /**
     * Initializes a new instance of PtsSubCatAccCategoryRel. If a secondParty
     * is passed it will be set as subcategory
     *
     * @param context
     * @param collection
     * @param secondParty can be a PtsExamSubCategory or other
     * @throws NoahException
     */
    public PtsSubCatAccCategoryRel(NoahContext context, EntityCollection collection, Entity secondParty) throws NoahException {
        super(context, collection);
        subCategoryRef = new EntityRef<PtsExamSubCategory>();
        this.accountingCategoryRef = new EntityRef<PtsAccountingCategory>();
        // Any other kind of secondParty is ignored, and the subcategory stays empty until it is
        // set.
        if (secondParty instanceof PtsExamSubCategory) {
            setSubCategory(context, (PtsExamSubCategory) secondParty);
        }
    }

    /**
     * @return the accountingCategory
     * @throws NoahException
     */
    public PtsAccountingCategory getAccountingCategory(NoahContext context) throws NoahException {
        return accountingCategoryRef.get(context);
    }

    /**
     * @param accountingCategory the accountingCategory to set
     */
    public void setAccountingCategory(NoahContext context, PtsAccountingCategory accountingCategory) throws NoahException {
        accountingCategoryRef.set(context, accountingCategory);
    }

    /**
     * @return the subCategory
     * @throws NoahException
     */
    public PtsExamSubCategory getSubCategory(NoahContext context) throws NoahException {
        return subCategoryRef.get(context);
    }

    /**
     * @param subCategory the subCategory to set
     */
    public void setSubCategory(NoahContext context, PtsExamSubCategory subCategory) throws NoahException {
        this.subCategoryRef.set(context, subCategory);
    }

    /**
     * Validation code
     *
     * @param context
     * @throws NoahException
     */
    @Override
    public void onBeforeInsert(NoahContext context) throws NoahException {
        validateRequiredFields(context);
    }

    @Override
    public void onBeforeUpdate(NoahContext context) throws NoahException {
        // Validation runs first, so a rejected update leaves the subcategory price untouched. The
        // stored relation's charge is subtracted here and the new one added in onAfterUpdate,
        // leaving the count unchanged and the price reflecting the current accounting category.
        validateRequiredFields(context);
        /*
         * Remove the stored charge here; the new one is added after the update
         */
        ((PtsSubCatAccCategoryRel) getCollection().getEntity(context, getUID())).removeAccountingCategoryCharge(context);
    }

    /**
     * Since price is stored into subcategory, we need to compute it here.
     *
     * @param context
     * @throws NoahException
     */
    @Override
    public void onAfterInsert(NoahContext context) throws NoahException {
        addAccountingCategoryCharge(context);
    }

    @Override
    public void onAfterUpdate(NoahContext context) throws NoahException {
        addAccountingCategoryCharge(context);
    }

    @Override
    public void onAfterRemove(NoahContext context) throws NoahException {
        removeAccountingCategoryCharge(context);
    }

    /**
     * The subcategory price is the sum of the prices of its linked accounting categories, and
     * accCategoriesCount counts the links. Example: linking prices 10 and then 15 gives 10 and
     * then 25, with count 2. If either reference is missing, nothing changes.
     */
    private void addAccountingCategoryCharge(NoahContext context) throws NoahException {
        PtsExamSubCategory subCategory = getSubCategory(context);
        PtsAccountingCategory accountingCategory = getAccountingCategory(context);
        // update subcategory
        if (subCategory == null || accountingCategory == null) {
            return;
        }
        if (subCategory.getAccCategoriesCount() == 0) {
            // The first link copies the accounting category's price, unit included. Later links
            // add to the value in the subcategory's own unit.
            subCategory.setPrice(accountingCategory.getPrice());
        } else {
            // add this price to existing price
            double price = subCategory.getPrice().getValue().doubleValue() + accountingCategory.getPrice().getValue().doubleValue();
            subCategory.setPrice(new SimpleMeasuredValue(context, price, subCategory.getPriceUnit(context)));
        }
        subCategory.accCategoriesCount++;
        subCategory.getCollection().putEntity(context, subCategory);
    }

    /**
     * Reverses addAccountingCategoryCharge. Example: price 25, count 2, removing the 15 link gives
     * 10, count 1. When the count reaches 0 the price stays as a number rather than null.
     */
    private void removeAccountingCategoryCharge(NoahContext context) throws NoahException {
        PtsExamSubCategory subCategory = getSubCategory(context);
        PtsAccountingCategory accountingCategory = getAccountingCategory(context);
        // update subcategory
        if (subCategory == null || accountingCategory == null) {
            return;
        }
        // subtract this price from existing price
        double price = subCategory.getPrice().getValue().doubleValue() - accountingCategory.getPrice().getValue().doubleValue();
        subCategory.setPrice(new SimpleMeasuredValue(context, price, subCategory.getPriceUnit(context)));
        subCategory.accCategoriesCount--;
        subCategory.getCollection().putEntity(context, subCategory);
    }

    /*
     * Validates required fields
     */
    public void validateRequiredFields(NoahContext context) throws NoahException {
        assertNotEmpty(context, "subCategory");
        assertNotEmpty(context, "accountingCategory");
        
    }
}
