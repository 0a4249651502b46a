/*
 * Loads scheduled examinations into the shared calendar activity depository for whatever date
 * range the calendar subscribes to, and keeps track of activities the user has moved until they
 * are written back. When a subscription is added, the depository's activities are removed and
 * rebuilt from a filtered examinations query. Each examination becomes one or more activities
 * through a single reused ActivityFactory. Dragging an activity fires a base-date-range change
 * that is recorded in modifiedActivities. saveChanges later writes those recorded values back to
 * the examination entities. Because the factory keeps one current Values object, every use of it
 * here is preceded by setValues.
 */
package com.elvovia.medical.apps.pacs.entities.schedule;

import com.elvovia.medical.apps.pacs.client.schedule.view.JScheduleView;
import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamState;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.UserProfile;
import com.solterio.calendar.activity.AbstractActivity;
import com.solterio.calendar.activity.Activity;
import com.solterio.calendar.activity.ActivityDepository;
import com.solterio.calendar.activity.ActivityList;
import com.solterio.calendar.activity.iofilter.ActivitySubscription;
import com.solterio.util.dates.ImmutableDateRange;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivitiesManager implements PropertyChangeListener {
    JScheduleView view;
    ActivityDepository depository;
    EntityCollection activities;

    // ids - activities index
    HashMap<Object, Activity[]> activityIndex;
    /**
     * Unsaved edits, keyed by the examination UID as a Long and holding the edited field Values.
     * Insertion order is kept, so saveChanges writes entries in the order in which each
     * examination was first moved.
     */
    LinkedHashMap<Object, Values> modifiedActivities;
    /**
     * Shared converter between a Values row and activities; it has no per-call state other than
     * the last Values passed to setValues.
     */
    ActivityFactory factory;

    /**
     * Registers as a listener both on the depository (subscription events) and statically on all
     * activities (date-range changes), so one instance receives every event that propagateChange
     * needs to handle.
     */
    public ActivitiesManager(JScheduleView view) throws NoahException {
        this.view = view;
        this.depository = ActivityDepository.getInstance();
        depository.addPropertyChangeListener(this);

        NoahContext context = view.getContext();

        activities = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.Examinations");

        AbstractActivity.addStaticPropertyChangeListener(this, true);
        activityIndex = new HashMap<Object, Activity[]>();
        modifiedActivities = new LinkedHashMap<Object, Values>();

        // The flag true makes the factory create one activity per category for each examination,
        // which is why activity IDs here can carry a category prefix.
        factory = new ActivityFactory(true);
    }

    /**
     * Rebuilds the description only for activities whose examination has unsaved edits, so the
     * shown dates match the edited values; otherwise the existing description is returned
     * unchanged.
     */
    public String updateActivityDescription(NoahContext context, Activity activity) throws NoahException {
        long uid = getScheduledActivityUID(activity.getID());
        Object key = new Long(uid);
        Values values = modifiedActivities.get(key);
        if (values != null) {
            Object[] categoryIDs = activity.getCategoryIDs();
            factory.setValues(values);
            activity.setDescription(factory.getDescription(categoryIDs[0]));
        }
        return activity.getDescription();
    }

    /**
     * Takes the text after the last dot as the UID, so both ID forms the factory produces resolve
     * to the same examination. For example, "Modalities.7.42" gives 42, and "42" also gives 42. A
     * non-numeric tail throws NumberFormatException.
     */
    public long getScheduledActivityUID(Object activityID) {
        String id = (String) activityID;
        long uid;
        int from = id.lastIndexOf('.');
        if (from >= 0) {
            uid = Long.parseLong(id.substring(from + 1));
        } else {
            uid = Long.parseLong(id);
        }
        return uid;
    }

    /**
     * Loads the stored entity and, if the examination has unsaved edits, overlays the edited start
     * and end onto it. This means callers see the pending times before they are saved.
     */
    public ScheduledActivity getScheduledActivity(NoahContext context, Object activityID) throws NoahException {
        long uid = getScheduledActivityUID(activityID);
        ScheduledActivity ent = (ScheduledActivity) activities.getEntity(context, uid);
        Object key = new Long(uid);
        Values values = modifiedActivities.get(key);
        if (values != null) {
            factory.setValues(values);
            factory.updateScheduledActivity(context, ent);
        }
        return ent;
    }

    /**
     * Drops the pending edit for one examination after it has been saved elsewhere, so saveChanges
     * will not write it again.
     */
    public void activitySaved(ScheduledActivity activity) {
        Object key = new Long(activity.getUID());
        modifiedActivities.remove(key);
    }

    /**
     * Each pending Values is loaded into the factory and written as new start and end dates on its
     * entity.
     */
    public void saveChanges(NoahContext context) throws NoahException {
        Iterator iter = modifiedActivities.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            Values values = (Values) entry.getValue();
            factory.setValues(values);
            factory.saveValues(context, activities);
        }
        // Clearing happens only after the loop; if a save throws, the pending edits stay, so
        // isModified remains true.
        modifiedActivities.clear();
    }

    public void refresh(ImmutableDateRange dateRange) {
        addActivities(dateRange);
    }

    public boolean isModified() {
        return !modifiedActivities.isEmpty();
    }

    /**
     * Removes every activity currently held by the depository, including ones not added by this
     * manager.
     */
    public void clearActivities() {
        ActivityList activityList = depository.getActivities();
        int size = activityList.size();
        for (int i = 0; i < size; i++) {
            Activity activity = (Activity) activityList.get(i);
            depository.removeBrokedActivity(activity);
        }
    }

    /**
     * Queries examinations dated within the range and turns each result into activities registered
     * with the depository. Errors are logged and not rethrown, so a failed query leaves the
     * calendar with whatever was added up to that point.
     */
    protected void addActivities(ImmutableDateRange dateRange) {
        NoahContext context = view.getContext();
        try {
            // The index is reset before the user check, so with no logged-in user the method
            // returns with an empty index and no activities.
            activityIndex.clear();

            UserProfile user = context.getUser();
            if (user == null) {
                return;
            }

            EntityFindConstraints constraints = activities.createConstraints(context);
            Date startDate = dateRange.getStart().getTime();
            Date endDate = dateRange.getEnd(true).getTime();
            constraints.setExpression(constraints.and(
                    constraints.gte("date", startDate),
                    constraints.lte("date", endDate)));

            // System administrators see every examination in the range. Other users with a linked
            // person only see examinations whose modality department or category department is
            // among that person's departments.
            boolean isAdmin = user.hasRole(context, "SystemAdministrator");
            if (!isAdmin) {
                PtsPerson person = (PtsPerson) user.getPerson(context);
                if (person != null) {
                    constraints.andExpression(constraints.or(
                            constraints.in(context, "modality.department", person.getDepartments(context)),
                            constraints.in(context, "category.department", person.getDepartments(context))
                    ));
                }
            }

            // Examinations in the workflow states looked up by the codes "110" and "220" are
            // excluded from the calendar.
            PtsExamState state = WorkflowService.getInstance().getStateMachine().getState(context, "110");
            constraints.andExpression(constraints.neq(context, "state", new EntityRef<PtsExamState>(context, state)));

            state = WorkflowService.getInstance().getStateMachine().getState(context, "220");
            constraints.andExpression(constraints.neq(context, "state", new EntityRef<PtsExamState>(context, state)));

            ValuesFindSet valuesSet = activities.findValues(context, factory.getFieldNames(), constraints, 100);

            int size = valuesSet.getSize();
            // The find set is read with indices from 1 to size inclusive.
            for (int i = 1; i <= size; i++) {
                Values values = valuesSet.getValuesAt(context, i);
                long uid = values.getUID();
                Object id = new Long(uid);
                // Pending edits take precedence over the freshly fetched row, so a refresh keeps
                // activities the user has moved but not yet saved.
                if (modifiedActivities.containsKey(id)) {
                    values = modifiedActivities.get(id);
                }
                factory.setValues(values);

                Activity[] activitiesSet = factory.createActivities();
                activityIndex.put(id, activitiesSet);

                int length = activitiesSet.length;
                for (int aix = 0; aix < length; aix++) {
                    Activity anActivity = activitiesSet[aix];
                    depository.addBrokedActivity(anActivity, this);
                }
            }
        } catch (Exception e) {
            context.logException(e);
        }
    }


    /**
     * The subscription_added event triggers a full rebuild for the subscription's range. The
     * BASE_DATE_RANGE event means an activity was moved or resized and must be recorded.
     */
    public void propertyChange(PropertyChangeEvent e) {
        String type = e.getPropertyName();

        if (type.equals("subscription_removed")) {
            // nothing to do when a subscription is removed
        } else if (type.equals("subscription_added")) {
            ActivitySubscription sub = (ActivitySubscription) e.getNewValue();
            clearActivities();
            addActivities(sub.getDateRange());

        } else if (type.equals(AbstractActivity.BASE_DATE_RANGE.getName())) {
            updateScheduledActivity((Activity) e.getSource(), (ImmutableDateRange) e.getNewValue());
        }
    }

    /**
     * Records a moved activity by updating the examination's date, time and duration in its
     * pending Values. The same range is then applied to the other activities built from that
     * examination, one per category, so they stay in step.
     */
    protected void updateScheduledActivity(Activity activity, ImmutableDateRange range) {
        NoahContext context = view.getContext();
        try {
            Object key = new Long(getScheduledActivityUID(activity.getID()));

            // The examination's values are fetched from storage only on the first move; later
            // moves edit the same pending Values.
            Values values = modifiedActivities.get(key);
            if (values == null) {
                long uid = getScheduledActivityUID(activity.getID());
                values = activities.getValues(context, factory.getFieldNames(), null, new long[]{uid}).getValues(context, 0);
                modifiedActivities.put(key, values);
            }
            factory.setValues(values);
            factory.updateValues(range);

            // The sibling activities come from the index filled by addActivities. The moved
            // activity itself is skipped because it already has the new range.
            Activity[] activitiesInSeries = activityIndex.get(key);
            int length = activitiesInSeries.length;
            for (int aix = 0; aix < length; aix++) {
                Activity curAct = activitiesInSeries[aix];
                if (curAct != activity) {
                    curAct.setBaseDateRange(range);
                }
            }

        } catch (Exception e) {
            context.logException(e);
        }
    }
}
