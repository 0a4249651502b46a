/*
 * Holds the parameters for the daily examinations report: one day with no time of day and an
 * optional modality. It turns them into a query over "pts.patients.Examinations". A single shared
 * instance comes from getInfoSource. On creation it is set to today and may preselect a modality
 * from the current user's departments. getExams reads the day and modality each time it runs, so
 * changes made through the setters show up on the next query.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.view.InfoSourceProvider;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.ref.EntityRef;

import java.util.Calendar;
import java.util.Date;

public class DailyExamsReportParams extends AbstractEntity implements
        InfoSourceProvider
{

    private static final long serialVersionUID = -5706091281511144783L;

    /**
     * Static, so all callers of getInfoSource share one set of parameters for the life of the JVM.
     */
    static DailyExamsReportParams instance;

    /**
     * Always stored after DateTools.stripTime, both here in the constructor and in setDay, so
     * getExams can treat it as the start of a day.
     */
    Date day;

    EntityRef<PtsModality> modalityRef;

    @Override
    public InfoSource getInfoSource(NoahContext context,
            InfoSource parentInfoSource) throws NoahException
    {

        // The first caller's context builds the instance; its user decides which modality is
        // preselected, and later callers get that same instance.
        if (instance == null)
        {
            instance = new DailyExamsReportParams(context, null);
        }
        return instance;
    }

    public DailyExamsReportParams()
    {
    }

    protected DailyExamsReportParams(NoahContext context,
            EntityCollection entityCollection) throws NoahException
    {
        super(context, entityCollection);
        // Defaults the report to the current day.
        day = DateTools.stripTime(new Date());

        modalityRef = new EntityRef<PtsModality>();

        // preselect a modality from the departments of the current user
        if (context.getUser().getPerson(context) != null)
        {
            // Modalities are matched by department membership: any modality whose department is
            // among the user's departments qualifies.
            EntityCollection modalities =
                    EntitiesSetup.getPtsBase(context).getEntityCollection(
                        context,
                        "pts.equipment.Modalities");
            EntityFindConstraints constraints =
                    modalities.createConstraints(context);
            constraints.andExpression(constraints.in(
                context,
                "department",
                ((PtsPerson) context.getUser().getPerson(context))
                    .getDepartments(context)));

            // Takes the first entity (index 1) of at most 10 matching modalities; with none, no
            // modality is preselected.
            EntityFindSet found = modalities.findEntities(
                    context,
                    constraints,
                    10);
            // With no matching modality the ref stays empty and getExams does not filter by
            // modality.
            if (found.getSize() > 0)
                setModality(
                    context,
                    (PtsModality) found.getEntityAt(
                        context,
                        1));
        }
    }

    /**
     * Returns a view of the examinations dated within the chosen day, optionally limited to one
     * modality and sorted by time.
     */
    public EntityCollection getExams(NoahContext context) throws NoahException
    {
        // range covers the whole selected day, 00:00 to 23:59
        Calendar start = Calendar.getInstance();
        start.setTime(day);
        // Calendar.HOUR is the 12-hour field; `day` has had its time stripped, so setting it to 0
        // with the minute at 0 gives the start of that day. Seconds and milliseconds are not set
        // here and come from `day`.
        start.set(Calendar.HOUR, 0);
        start.set(Calendar.MINUTE, 0);

        Calendar end = Calendar.getInstance();
        end.setTime(day);
        // Hour 11 with PM gives 23 on the 24-hour clock, so with minute 59 the end point is 23:59
        // of the same day.
        end.set(Calendar.HOUR, 11);
        end.set(Calendar.AM_PM, Calendar.PM);
        end.set(Calendar.MINUTE, 59);

        EntityBase ptsBase = EntitiesSetup.getPtsBase(context);
        EntityCollection coll =
                ptsBase.getEntityCollection(
                    context,
                    "pts.patients.Examinations");

        EntityFindConstraints constraints = coll.createConstraints(context);

        constraints.setExpression(constraints.between(
            "date",
            start.getTime(),
            end.getTime()));
        // The modality constraint is added only when one is set, whether it came from the
        // constructor's preselection or from setModality.
        if (getModality(context) != null)
        {
            constraints.andExpression(constraints.eq(
                context,
                "modality",
                getModality(context)));
        }

        // Sorted by the exam's time field, not grouped, so the view is a flat list of the day's
        // exams.
        OrderByField orderBy = new OrderByField("time");
        constraints.getSorting().addOrderByField(orderBy);

        return ptsBase.createEntityCollectionView(
            context,
            "pts.patients.Examinations",
            coll,
            constraints);
    }

    public PtsModality getModality(NoahContext context) throws NoahException
    {
        return modalityRef.get(context);
    }

    public void setModality(NoahContext context, PtsModality modality)
            throws NoahException
    {
        modalityRef.set(context, modality);
    }

    public Date getDay()
    {
        return day;
    }

    /**
     * The time part is removed on every assignment, so a date such as 14:30 on some day is stored
     * as that day, and getExams then covers the whole day.
     */
    public void setDay(Date date)
    {
        day = DateTools.stripTime(date);
    }

}
