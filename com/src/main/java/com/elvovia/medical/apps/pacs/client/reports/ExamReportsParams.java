/*
 * Holds the filter and grouping settings for the examination statistics report and builds the
 * queries over "pts.reporting.StatisticalReporting". A single shared instance is created lazily by
 * getInfoSource, starting with January of the current year through the current month. At that
 * point no doctor, modality or department is set and no group-by selection is made. getExamStats
 * and getExamStatsTotal apply the same month range and optional filters, then turn the group-by
 * selection's code into leading grouping fields. Only getExamStats adds year and month grouping
 * after them.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsReportingGroupBySelection;
import com.elvovia.medical.apps.pacs.entities.healthcare.reporting.PtsStatisticalReporting;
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

public class ExamReportsParams extends AbstractEntity implements
        InfoSourceProvider
{

    private static final long serialVersionUID = 1501709102567390234L;

    /**
     * Static, so every caller of getInfoSource shares these settings for the life of the JVM.
     */
    static ExamReportsParams instance;

    /**
     * Months are 1-based (January is 1); each year and month pair is combined only in the query
     * methods.
     */
    int startYear;

    int startMonth;

    int endYear;

    int endMonth;

    /**
     * Optional filters; a ref with no entity adds no constraint to the query.
     */
    EntityRef<PtsDoctor> doctorRef;

    EntityRef<PtsModality> modalityRef;

    EntityRef<PtsDepartment> departmentRef;

    /**
     * Chooses the leading grouping by its code, "0" through "5"; null is handled the same as "0",
     * grouping by department.
     */
    PtsReportingGroupBySelection groupBySelection;

    /**
     * Builds the instance on the first call with that caller's context and a null entity
     * collection; later calls return it unchanged.
     */
    @Override
    public InfoSource getInfoSource(NoahContext context,
            InfoSource parentInfoSource) throws NoahException
    {
        if (instance == null)
        {
            instance = new ExamReportsParams(context, null);
        }
        return instance;
    }

    /**
     * Sets no fields, so the refs stay null and the range stays at zero when this form is used.
     */
    public ExamReportsParams()
    {
    }

    protected ExamReportsParams(NoahContext context,
            EntityCollection entityCollection) throws NoahException
    {
        super(context, entityCollection);
        // The defaults run from January of the current year to the current month; Calendar.MONTH
        // is zero-based, so in October it gives 9 and endMonth becomes 10.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        startYear = cal.get(Calendar.YEAR);
        startMonth = 1;
        endYear = cal.get(Calendar.YEAR);
        endMonth = cal.get(Calendar.MONTH) + 1;

        // All three refs start with no entity set, so a fresh instance reports on every doctor,
        // modality and department.
        doctorRef = new EntityRef<PtsDoctor>();
        modalityRef = new EntityRef<PtsModality>();
        departmentRef = new EntityRef<PtsDepartment>();
    }

    /**
     * Builds a view of the statistical reporting rows within the month range and the set filters.
     * The rows are grouped first by the fields picked through groupBySelection, then by year and
     * month.
     */
    public EntityCollection getExamStats(NoahContext context)
            throws NoahException
    {
        EntityBase ptsBase = EntitiesSetup.getPtsBase(context);
        EntityCollection coll =
                ptsBase.getEntityCollection(context,
                        "pts.reporting.StatisticalReporting");
        EntityFindConstraints constraints = coll.createConstraints(context);

        // PtsStatisticalReporting.getTotalMonths maps each year and month pair onto the scale of
        // the stored totalMonths field, so the range is a single between condition.
        int start =
                PtsStatisticalReporting.getTotalMonths(startYear, startMonth);
        int end = PtsStatisticalReporting.getTotalMonths(endYear, endMonth);

        constraints.setExpression(constraints.between("totalMonths", start,
            end));

        // Each set filter is ANDed onto the range; the filters are independent, so setting a
        // doctor and a department keeps only rows that match both.
        if (getDoctor(context) != null)
        {
            constraints.andExpression(constraints.eq(
                context,
                "doctor",
                getDoctor(context)));
        }
        if (getModality(context) != null)
        {
            constraints.andExpression(constraints.eq(
                context,
                "modality",
                getModality(context)));
        }
        if (getDepartment(context) != null)
        {
            constraints.andExpression(constraints.eq(
                context,
                "department",
                getDepartment(context)));
        }

        // The code is read again for each branch, and at most one branch matches. "1" groups by
        // doctor, "2" by modality, "3" by department then doctor, "4" by doctor then department,
        // and "5" by department then modality. A code outside "0" to "5" adds no leading grouping.
        if (groupBySelection == null
            || groupBySelection.getCode(context).equals("0"))
        {
            // Code "0" and the null case both use department as the only leading group.
            OrderByField orderBy = new OrderByField("department.name");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);
        }
        if (groupBySelection != null
            && groupBySelection.getCode(context).equals("1"))
        {
            OrderByField orderBy = new OrderByField("doctor.fullName");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);
        }
        if (groupBySelection != null
            && groupBySelection.getCode(context).equals("2"))
        {
            OrderByField orderBy = new OrderByField("modality.name");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);
        }
        if (groupBySelection != null
            && groupBySelection.getCode(context).equals("3"))
        {
            // Codes "3" and "4" use the same two fields in opposite order; the first field added
            // becomes the outer group.
            OrderByField orderBy = new OrderByField("department.name");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);

            orderBy = new OrderByField("doctor.fullName");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);
        }
        if (groupBySelection != null
            && groupBySelection.getCode(context).equals("4"))
        {
            OrderByField orderBy = new OrderByField("doctor.fullName");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);

            orderBy = new OrderByField("department.name");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);

        }
        if (groupBySelection != null
            && groupBySelection.getCode(context).equals("5"))
        {
            OrderByField orderBy = new OrderByField("department.name");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);

            orderBy = new OrderByField("modality.name");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);
        }

        // Year and month always follow the chosen leading groups, so for code "2" the nesting is
        // modality, then year, then month.
        OrderByField orderBy = new OrderByField("year");
        orderBy.setGrouping(true);
        constraints.getSorting().addOrderByField(orderBy);

        orderBy = new OrderByField("month");
        orderBy.setGrouping(true);
        constraints.getSorting().addOrderByField(orderBy);

        return ptsBase.createEntityCollectionView(
            context,
            "pts.reporting.StatisticalReporting",
            coll,
            constraints);

    }

    /**
     * Repeats the range, filter and leading-grouping logic of getExamStats but leaves out the year
     * and month grouping. Each group therefore spans the whole selected range, for the totals part
     * of the report.
     */
    public EntityCollection getExamStatsTotal(NoahContext context)
            throws NoahException
    {
        EntityBase ptsBase = EntitiesSetup.getPtsBase(context);
        EntityCollection coll =
                ptsBase.getEntityCollection(context,
                        "pts.reporting.StatisticalReporting");
        EntityFindConstraints constraints = coll.createConstraints(context);

        int start =
                PtsStatisticalReporting.getTotalMonths(startYear, startMonth);
        int end = PtsStatisticalReporting.getTotalMonths(endYear, endMonth);

        constraints.setExpression(constraints.between("totalMonths", start,
            end));

        if (getDoctor(context) != null)
        {
            constraints.andExpression(constraints.eq(
                context,
                "doctor",
                getDoctor(context)));
        }
        if (getModality(context) != null)
        {
            constraints.andExpression(constraints.eq(
                context,
                "modality",
                getModality(context)));
        }
        if (getDepartment(context) != null)
        {
            constraints.andExpression(constraints.eq(
                context,
                "department",
                getDepartment(context)));
        }

        // This branch chain must stay the same as the one in getExamStats so the totals line up
        // with the detailed groups; it maps the same codes to the same fields.
        if (groupBySelection == null
            || groupBySelection.getCode(context).equals("0"))
        {
            OrderByField orderBy = new OrderByField("department.name");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);
        }
        if (groupBySelection != null
            && groupBySelection.getCode(context).equals("1"))
        {
            OrderByField orderBy = new OrderByField("doctor.fullName");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);
        }
        if (groupBySelection != null
            && groupBySelection.getCode(context).equals("2"))
        {
            OrderByField orderBy = new OrderByField("modality.name");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);
        }
        if (groupBySelection != null
            && groupBySelection.getCode(context).equals("3"))
        {
            OrderByField orderBy = new OrderByField("department.name");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);

            orderBy = new OrderByField("doctor.fullName");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);
        }
        if (groupBySelection != null
            && groupBySelection.getCode(context).equals("4"))
        {
            OrderByField orderBy = new OrderByField("doctor.fullName");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);

            orderBy = new OrderByField("department.name");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);

        }
        if (groupBySelection != null
            && groupBySelection.getCode(context).equals("5"))
        {
            OrderByField orderBy = new OrderByField("department.name");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);

            orderBy = new OrderByField("modality.name");
            orderBy.setGrouping(true);
            constraints.getSorting().addOrderByField(orderBy);
        }

        // The view is built from the same collection name as the detail query; only the sorting
        // differs.
        return ptsBase.createEntityCollectionView(
            context,
            "pts.reporting.StatisticalReporting",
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

    public PtsDoctor getDoctor(NoahContext context) throws NoahException
    {
        return doctorRef.get(context);
    }

    public void setDoctor(NoahContext context, PtsDoctor doctor)
            throws NoahException
    {
        this.doctorRef.set(context, doctor);
    }

    public PtsModality getModality(NoahContext context) throws NoahException
    {
        return modalityRef.get(context);
    }

    public void setModality(NoahContext context, PtsModality modality)
            throws NoahException
    {
        this.modalityRef.set(context, modality);
    }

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

    /**
     * The context argument is not used; the stored selection is returned directly and may be null.
     */
    public PtsReportingGroupBySelection getGroupBySelection(NoahContext context)
            throws NoahException
    {
        return groupBySelection;
    }

    /**
     * Stored as given; null is accepted and makes both query methods group by department.
     */
    public void setGroupBySelection(NoahContext context,
            PtsReportingGroupBySelection value) throws NoahException
    {
        this.groupBySelection = value;
    }

}
