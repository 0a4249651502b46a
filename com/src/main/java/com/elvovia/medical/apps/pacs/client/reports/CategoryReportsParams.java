/*
 * Holds the filter settings for the exam-category statistics report and builds the report's
 * queries from them. One shared instance is created lazily by getInfoSource, seeded with January
 * of the current year through the current month and no category or department. The UI changes it
 * through the setters. getCategoryStats and getCategoryStatsTotal read that state to query
 * "pts.reporting.CategoryReporting" with the same month range and optional filters.
 * getAvailableCategories lists the categories a user can pick, narrowed by the chosen department.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsCategoryReporting;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.view.InfoSourceProvider;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.ref.EntityRef;

import java.util.Calendar;
import java.util.Date;

public class CategoryReportsParams extends AbstractEntity implements
        InfoSourceProvider
{

    private static final long serialVersionUID = -2502682073155195988L;

    /**
     * One instance held in a static field, so every caller of getInfoSource in this JVM shares the
     * same parameter values, whatever context or parent info source they pass.
     */
    static CategoryReportsParams instance;

    /**
     * Months here are 1-based (January is 1), matching the values the constructor sets; year and
     * month pairs are only combined in the two query methods.
     */
    int startYear;

    int startMonth;

    int endYear;

    int endMonth;

    /**
     * Optional report filters; when no category or department is set, the matching constraint is
     * left out of the query.
     */
    EntityRef<PtsExamCategory> categoryRef;

    EntityRef<PtsDepartment> departmentRef;

    /**
     * Creates the shared instance on the first call, using that caller's context and a null entity
     * collection; later calls return the same object and ignore their arguments.
     */
    @Override
    public InfoSource getInfoSource(NoahContext context, InfoSource infoSource)
            throws NoahException
    {

        if (instance == null)
        {
            instance = new CategoryReportsParams(context, null);
        }
        return instance;
    }

    /**
     * The no-argument form sets no fields, so the date range stays at zero and both refs stay null
     * until assigned elsewhere.
     */
    public CategoryReportsParams()
    {
    }

    protected CategoryReportsParams(NoahContext context,
            EntityCollection entityCollection) throws NoahException
    {
        super(context, entityCollection);
        // The default range runs from January of the current year to the current month.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        startYear = cal.get(Calendar.YEAR);
        startMonth = 1;
        endYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so the +1 brings it into the 1-based range used here; in
        // March it returns 2 and endMonth becomes 3.
        endMonth = cal.get(Calendar.MONTH) + 1;

        // Both refs start with no entity set, so a fresh instance applies neither the category nor
        // the department filter.
        categoryRef = new EntityRef<PtsExamCategory>();
        departmentRef = new EntityRef<PtsDepartment>();
    }

    /**
     * Builds a view over the category reporting records whose totalMonths lies between the start
     * and end month. It also narrows the view to the chosen category and department when they are
     * set, and groups the rows down to year and month.
     */
    public EntityCollection getCategoryStats(NoahContext context)
            throws NoahException
    {
        EntityBase ptsBase = EntitiesSetup.getPtsBase(context);
        EntityCollection coll =
                ptsBase.getEntityCollection(context,
                        "pts.reporting.CategoryReporting");
        EntityFindConstraints constraints = coll.createConstraints(context);

        // Each year and month pair is converted by PtsCategoryReporting.getTotalMonths into the
        // same scale as the stored totalMonths field, so the whole range becomes one between
        // condition instead of separate year and month comparisons.
        int start = PtsCategoryReporting.getTotalMonths(startYear, startMonth);
        int end = PtsCategoryReporting.getTotalMonths(endYear, endMonth);

        constraints.setExpression(constraints.between("totalMonths", start,
            end));

        // Each optional filter is ANDed onto the range expression; the ref is read again for the
        // value, so both reads go through the context.
        if (getCategory(context) != null)
        {
            constraints.andExpression(constraints.eq(
                context,
                "category",
                getCategory(context)));
        }
        if (getDepartment(context) != null)
        {
            constraints.andExpression(constraints.eq(
                context,
                "department",
                getDepartment(context)));
        }

        // The order of the grouping fields sets the report's nesting: department, then category,
        // then sub-category, then year and month. Reordering these calls changes the group
        // hierarchy.
        OrderByField orderBy = new OrderByField("department.name");
        orderBy.setGrouping(true);
        constraints.getSorting().addOrderByField(orderBy);

        orderBy = new OrderByField("category.name");
        orderBy.setGrouping(true);
        constraints.getSorting().addOrderByField(orderBy);

        orderBy = new OrderByField("subCategory.name");
        orderBy.setGrouping(true);
        constraints.getSorting().addOrderByField(orderBy);

        orderBy = new OrderByField("year");
        orderBy.setGrouping(true);
        constraints.getSorting().addOrderByField(orderBy);

        orderBy = new OrderByField("month");
        orderBy.setGrouping(true);
        constraints.getSorting().addOrderByField(orderBy);

        return ptsBase.createEntityCollectionView(
            context,
            "pts.reporting.CategoryReporting",
            coll,
            constraints);

    }

    /**
     * Builds the same range and filter query as getCategoryStats, but over a separate view meant
     * for the totals part of the report.
     */
    public EntityCollection getCategoryStatsTotal(NoahContext context)
            throws NoahException
    {
        EntityBase ptsBase = EntitiesSetup.getPtsBase(context);
        EntityCollection coll =
                ptsBase.getEntityCollection(context,
                        "pts.reporting.CategoryReporting");
        EntityFindConstraints constraints = coll.createConstraints(context);

        int start = PtsCategoryReporting.getTotalMonths(startYear, startMonth);
        int end = PtsCategoryReporting.getTotalMonths(endYear, endMonth);

        constraints.setExpression(constraints.between("totalMonths", start,
            end));

        if (getCategory(context) != null)
        {
            constraints.andExpression(constraints.eq(
                context,
                "category",
                getCategory(context)));
        }
        if (getDepartment(context) != null)
        {
            constraints.andExpression(constraints.eq(
                context,
                "department",
                getDepartment(context)));
        }
        // Only department, category and sub-category are grouped here. Without year and month,
        // rows for one sub-category fall in a single group across the whole range.
        OrderByField orderBy = new OrderByField("department.name");
        orderBy.setGrouping(true);
        constraints.getSorting().addOrderByField(orderBy);

        orderBy = new OrderByField("category.name");
        orderBy.setGrouping(true);
        constraints.getSorting().addOrderByField(orderBy);

        orderBy = new OrderByField("subCategory.name");
        orderBy.setGrouping(true);
        constraints.getSorting().addOrderByField(orderBy);

        return ptsBase.createEntityCollectionView(
            context,
            "pts.reporting.CategoryReporting",
            coll,
            constraints);
    }

    public int getEndMonth()
    {
        return endMonth;
    }

    public void setEndMonth(int endMonth)
    {
        this.endMonth = endMonth;
    }

    public int getEndYear()
    {
        return endYear;
    }

    public void setEndYear(int endYear)
    {
        this.endYear = endYear;
    }

    public int getStartMonth()
    {
        return startMonth;
    }

    public void setStartMonth(int startMonth)
    {
        this.startMonth = startMonth;
    }

    public int getStartYear()
    {
        return startYear;
    }

    public void setStartYear(int startYear)
    {
        this.startYear = startYear;
    }

    /**
     * Reads through the ref with the given context; the query methods and getAvailableCategories
     * use this to decide whether to add a department constraint.
     */
    public PtsDepartment getDepartment(NoahContext context)
            throws NoahException
    {
        return departmentRef.get(context);
    }

    public void setDepartment(NoahContext context, PtsDepartment department)
            throws NoahException
    {
        this.departmentRef.set(context, department);
    }

    public PtsExamCategory getCategory(NoahContext context)
            throws NoahException
    {
        return categoryRef.get(context);
    }

    public void setCategory(NoahContext context, PtsExamCategory category)
            throws NoahException
    {
        this.categoryRef.set(context, category);
    }

    /**
     * Supplies the category choices for the report, limited to exam categories whose type code is
     * "RIS" and, once a department is chosen, to that department's categories.
     */
    public EntityCollection getAvailableCategories(NoahContext context)
            throws NoahException
    {

        EntityBase ptsBase = EntitiesSetup.getPtsBase(context);

        EntityCollection list =
                ptsBase.getEntityCollection(
                    context,
                    "pts.patients.ExamCategories");
        EntityFindConstraints constraints =
                list.createConstraints(context);
        constraints.setExpression(constraints.eq(
            context,
            "type.code",
            "RIS"));

        // The null check covers an instance made with the no-argument constructor, where
        // departmentRef was never created; an empty ref adds no department constraint.
        if (departmentRef != null && !departmentRef.isNull())
        {
            constraints.andExpression(constraints.eq(
                context,
                "department",
                getDepartment(context)));
        }

        return ptsBase.createEntityCollectionView(
            context,
            "pts.patients.ExamCategories",
            list,
            constraints);
    }

}
