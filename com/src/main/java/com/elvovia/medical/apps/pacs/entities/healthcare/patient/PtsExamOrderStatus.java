/*
 * Drop-down dictionary of examination order states, covering ordered, scheduled, in progress,
 * completed and canceled. loadDefaultValues builds one entry per state, with the name and sort
 * position read from the string dictionary. It inserts each entry only when no entry with that
 * name exists yet. getStatus reads the "pts.patients.ExamOrderStatuses" collection from the base
 * returned by EntitiesSetup and finds an entry by its name. The same name constants serve both the
 * seeding and the lookups.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;

/**
 * Order state dictionary.
 */
public class PtsExamOrderStatus extends PtsDropDownListItem {

    private static final long serialVersionUID = 3065475758755568220L;

    public PtsExamOrderStatus(NoahContext context, EntityCollection collection) throws NoahException {
        super(context, collection);
    }

    public PtsExamOrderStatus(String name) {
        super(name);
    }

    /**
     * Resolved from the string dictionary at class load; these strings are what gets stored in the
     * name field and what getStatus matches against.
     */
    public static final String ORDERED = dict.getString("Entity.pts.patients.ExamOrderStatus.Ordered");
    public static final String SCHEDULED = dict.getString("Entity.pts.patients.ExamOrderStatus.Scheduled");
    public static final String INPROGRESS = dict.getString("Entity.pts.patients.ExamOrderStatus.InProgress");
    public static final String COMPLETED = dict.getString("Entity.pts.patients.ExamOrderStatus.Completed");
    public static final String CANCELED = dict.getString("Entity.pts.patients.ExamOrderStatus.Canceled");

    /**
     * The five inserts run in sequence inside a single try block. A bad order value or a failed
     * insert stops the rest. For example, if the completed order text cannot be parsed, ordered,
     * scheduled and in progress stay stored, while completed and canceled are skipped. The
     * exception is only logged and never rethrown, so callers cannot see that seeding was partial.
     */
    public static void loadDefaultValues(NoahContext context, EntityCollection orderState) {
        try {
            PtsExamOrderStatus ordered = new PtsExamOrderStatus(context, orderState);
            ordered.setName(ORDERED);
            ordered.setSortedOrder(Integer.parseInt(dict.getString("Entity.pts.patients.ExamOrderStatus.Ordered.order")));
            // Duplicate check on "name" keeps repeated startup seeding from creating a second copy
            // of a state.
            putEntityIfNotExists(context, orderState, ordered, "name");

            PtsExamOrderStatus scheduled = new PtsExamOrderStatus(context, orderState);
            scheduled.setName(SCHEDULED);
            scheduled.setSortedOrder(Integer.parseInt(dict.getString("Entity.pts.patients.ExamOrderStatus.Scheduled.order")));
            putEntityIfNotExists(context, orderState, scheduled, "name");

            PtsExamOrderStatus inProgress = new PtsExamOrderStatus(context, orderState);
            inProgress.setName(INPROGRESS);
            inProgress.setSortedOrder(Integer.parseInt(dict.getString("Entity.pts.patients.ExamOrderStatus.InProgress.order")));
            putEntityIfNotExists(context, orderState, inProgress, "name");

            PtsExamOrderStatus completed = new PtsExamOrderStatus(context, orderState);
            completed.setName(COMPLETED);
            completed.setSortedOrder(Integer.parseInt(dict.getString("Entity.pts.patients.ExamOrderStatus.Completed.order")));
            putEntityIfNotExists(context, orderState, completed, "name");

            PtsExamOrderStatus canceled = new PtsExamOrderStatus(context, orderState);
            canceled.setName(CANCELED);
            canceled.setSortedOrder(Integer.parseInt(dict.getString("Entity.pts.patients.ExamOrderStatus.Canceled.order")));
            putEntityIfNotExists(context, orderState, canceled, "name");
        }
        catch (NoahException e) {
            context.logException(e);
        }
        catch (NumberFormatException e) {
            context.logException(e);
        }
    }

    /**
     * Exact name match on the stored name, so pass one of the constants above to find a seeded
     * state.
     */
    public static PtsExamOrderStatus getStatus(NoahContext context, String statusName) throws NoahException {
        EntityCollection orderStatuses = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.ExamOrderStatuses");
        return (PtsExamOrderStatus)findEntity(context, orderStatuses, "name", statusName);
    }
}
