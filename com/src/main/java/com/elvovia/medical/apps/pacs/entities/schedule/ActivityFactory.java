/*
 * Converts one examination row (a Values object holding the fields in fieldNames) into calendar
 * activities, and converts an edited date range back into that row. Callers first pass a row to
 * setValues; every other method reads or writes that current row. Category IDs come from the row's
 * department, modality, present diagnosing doctor and operator. createActivities builds either one
 * activity per category or a single activity carrying all categories, each with an HTML
 * description and a plain-text summary. Start and end are always derived from the date, time and
 * duration fields.
 */
package com.elvovia.medical.apps.pacs.entities.schedule;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsOperator;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.Values;
import com.solterio.calendar.activity.Activity;
import com.solterio.calendar.activity.DefaultActivity;
import com.solterio.util.dates.ImmutableDateRange;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class ActivityFactory {
    /**
     * When true, createActivities makes a separate activity for each category ID; when false, it
     * makes one activity with all of them.
     */
    boolean useSingleCategory;
    String[] fieldNames;
    Values values;


    public ActivityFactory(boolean useSingleCategory) {
        this.useSingleCategory = useSingleCategory;
        // These are the columns requested when examinations are queried. Every getValue call in
        // this class reads one of them.
        fieldNames = new String[]{
                "modality.UID",
                "diagnosingDoctor.UID",
                "diagDocPresence",
                "operator.UID",
                "date",
                "time",
                "duration",
                "categorization",
                "state.name",
                "modality.name",
                "patient.fullName",
                "diagnosingDoctor.fullName",
                "operator.fullName",
                "examModalityType",
                "category.department.UID",
                "clinic.name"
        };
    }

    public boolean useSingleCategory() {
        return useSingleCategory;
    }

    public void setUseSingleCategory(boolean useSingleCategory) {
        this.useSingleCategory = useSingleCategory;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public void setValues(Values values) {
        this.values = values;
    }

    /**
     * Splits the range start into the date-only and time-only fields and stores the length in
     * whole minutes. For example, a range from 09:00 to 10:30 gives 5,400,000 ms / 1000 / 60 = 90.
     * Any remaining seconds are truncated by the int cast.
     */
    public void updateValues(ImmutableDateRange dateRange) throws NoahException {
        Date start = dateRange.getStartTime();
        values.setValue("date", DateTools.stripTime(start));
        values.setValue("time", DateTools.stripDate(start));
        Date end = dateRange.getEndTime(false);
        values.setValue("duration", (int) ((end.getTime() - start.getTime()) / 1000d / 60d));
    }

    /**
     * Computes the end as start plus duration minutes. For example, a duration of 90 adds
     * 5,400,000 ms. A negative duration is printed as illegal and treated as 0, so the end equals
     * the start.
     */
    protected Date getEndDate() throws NoahException {
        int duration = ((Integer) values.getValue("duration")).intValue();
        if (duration < 0) {
            System.out.println("Illegal duration");
            duration = 0;
        }
        return new Date(getStartDate().getTime() + (duration * 60 * 1000));
    }

    /**
     * Both the date and time fields are required here, since the start is rebuilt from the date
     * part of one and the time part of the other.
     */
    protected Date getStartDate() throws NoahException {
        Date date = (Date) values.getValue("date");
        Date time = (Date) values.getValue("time");
        return DateTools.combineDateTime(date, time);
    }

    public void updateScheduledActivity(NoahContext context, ScheduledActivity ent) throws NoahException {
        ent.setStartDate(context, getStartDate());
        ent.setEndDate(context, getEndDate());
    }

    /**
     * Loads the entity by the row's UID, copies in the start and end recomputed from the row, and
     * puts the entity back into the collection. Only these two dates are written.
     */
    public void saveValues(NoahContext context, EntityCollection collection) throws NoahException {
        ScheduledActivity ent = (ScheduledActivity) collection.getEntity(context, values.getUID());

        ent.setStartDate(context, getStartDate());
        ent.setEndDate(context, getEndDate());

        collection.putEntity(context, ent);
    }

    /**
     * The plain UID as a string. ActivitiesManager parses this form back without needing a prefix.
     */
    public Object getActivityID() {
        return String.valueOf(values.getUID());
    }

    /**
     * Category IDs are collected in a fixed order: department, modality, diagnosing doctor,
     * operator. Each is added only when its UID is present. The doctor is also skipped unless
     * diagDocPresence is true. The result can therefore hold zero to four IDs.
     */
    public Object[] getCategoryIDs() throws NoahException {
        Vector categoryIDs = new Vector(3);

        Long catDepartmentUID = (Long) values.getValue("category.department.UID");
        if (catDepartmentUID != null) {
            Object depCatID = CategoriesManager.getCategoryID(PtsDepartment.class, catDepartmentUID.longValue());
            categoryIDs.add(depCatID);
        }
        Long modalityUID = (Long) values.getValue("modality.UID");
        if (modalityUID != null) {
            Object catID = CategoriesManager.getCategoryID(PtsModality.class, modalityUID.longValue());
            categoryIDs.add(catID);
        }
        Long docUID = (Long) values.getValue("diagnosingDoctor.UID");
        boolean presence = ((Boolean) values.getValue("diagDocPresence")).booleanValue();
        if (docUID != null && presence) {
            Object catID = CategoriesManager.getCategoryID(PtsDoctor.class, docUID.longValue());
            categoryIDs.add(catID);
        }
        Long operUID = (Long) values.getValue("operator.UID");
        if (operUID != null) {
            Object catID = CategoriesManager.getCategoryID(PtsOperator.class, operUID.longValue());
            categoryIDs.add(catID);
        }

        int size = categoryIDs.size();

        Object[] idArr = new Object[size];
        for (int i = 0; i < size; i++) {
            idArr[i] = categoryIDs.elementAt(i);
        }
        return idArr;
    }

    /**
     * The range uses the JVM default time zone and locale.
     */
    public ImmutableDateRange getDateRange() throws NoahException {
        Object execTime = null;
        long start = getStartDate().getTime();
        long end = getEndDate().getTime();
        return new ImmutableDateRange(start, end, false, TimeZone.getDefault(), Locale.getDefault());
    }


    protected String null2empty(String value) {
        return (value != null) ? value : "";
    }

    /**
     * Builds an HTML table with one row per field, using labels from the string dictionary. The
     * date row shows the full start date but only the end time, for example "05/03/2024 09:00 -
     * 10:30". Name rows are omitted when the value is null, while categorization and state always
     * appear, as empty text if missing.
     */
    public String getDescription(Object categoryID) throws NoahException {
        StringDictionary dict = StringDictionary.getInstance();
        StringBuffer descr = new StringBuffer();
        descr.append("<html>");
        descr.append("<table cellpadding=1 cellspacing=0>");

        Date startDate = getStartDate();
        Date endDate = getEndDate();
        if (startDate != null && endDate != null) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
            descr.append("<tr><td>").append(dict.getString("Collection.pts.patients.Examinations.date"));
            descr.append("</td><td>&nbsp;&nbsp;").append(dateFormatter.format(startDate)).append(" - ").append(timeFormatter.format(endDate));
            descr.append("</td></tr>");
        }
        descr.append("<tr><td>").append(dict.getString("Collection.pts.patients.Examinations.duration"));
        descr.append("</td><td>&nbsp;&nbsp;").append(values.getValue("duration"));
        descr.append("</td></tr>");

        String patientName = (String) values.getValue("patient.fullName");
        if (patientName != null) {
            descr.append("<tr><td>").append(dict.getString("Collection.pts.patients.Examinations.patient"));
            descr.append("</td><td>&nbsp;&nbsp;<b>").append(null2empty(patientName)).append("</b>");
            descr.append("</td></tr>");
        }
        String clinicName = (String) values.getValue("clinic.name");
        if (clinicName != null) {
            descr.append("<tr><td>").append(dict.getString("Collection.pts.patients.Examinations.clinic"));
            descr.append("</td><td>&nbsp;&nbsp;<b>").append(null2empty(clinicName)).append("</b>");
            descr.append("</td></tr>");
        }
        descr.append("<tr><td>").append(dict.getString("Collection.pts.patients.Examinations.categorization"));
        descr.append("</td><td>&nbsp;&nbsp;").append(null2empty((String) values.getValue("categorization")));
        descr.append("</td></tr>");
        descr.append("<tr><td>").append(dict.getString("Collection.pts.patients.Examinations.state"));
        descr.append("</td><td>&nbsp;&nbsp;").append(null2empty((String) values.getValue("state.name")));
        descr.append("</td></tr>");
        String modalityName = (String) values.getValue("modality.name");
        if (modalityName != null) {
            descr.append("<tr><td>").append(dict.getString("Collection.pts.patients.Examinations.modality"));
            descr.append("</td><td>&nbsp;&nbsp;").append(null2empty(modalityName));
            descr.append("</td></tr>");
        }
        String doctorName = (String) values.getValue("diagnosingDoctor.fullName");
        if (doctorName != null) {
            descr.append("<tr><td>").append(dict.getString("Collection.pts.patients.Examinations.diagnosingDoctor"));
            descr.append("</td><td>&nbsp;&nbsp;").append(null2empty(doctorName));
            descr.append("</td></tr>");
        }
        String operName = (String) values.getValue("operator.fullName");
        if (operName != null) {
            descr.append("<tr><td>").append(dict.getString("Collection.pts.patients.Examinations.operator"));
            descr.append("</td><td>&nbsp;&nbsp;").append(null2empty(operName));
            descr.append("</td></tr>");
        }

        descr.append("</table>");
        descr.append("</html>");
        return descr.toString();
    }

    /**
     * Builds a short multi-line text. For example, patient P, clinic C, type CT, categorization X
     * and doctor D give "P - (C)\nCT: X\n+D". The first line break is always present, even when
     * patient and clinic are missing.
     */
    public String getSummary(Object categoryID) throws NoahException {

        StringBuffer summary = new StringBuffer();

        String patientName = (String) values.getValue("patient.fullName");
        if (patientName != null) {
            summary.append(patientName);
        }

        String clinicName = (String) values.getValue("clinic.name");
        if (clinicName != null) {
            summary.append(" - (").append(clinicName).append(")");
        }

        summary.append("\n");

        String examType = (String) values.getValue("examModalityType");
        if (examType != null) {
            summary.append(examType);
        }
        String categorization = (String) values.getValue("categorization");
        if (categorization != null) {
            summary.append(": ").append(categorization);
        }
        String doctorName = (String) values.getValue("diagnosingDoctor.fullName");
        if (doctorName != null) {
            summary.append("\n+").append(doctorName);
        }

        return summary.toString();
    }

    /**
     * In single-category mode, each activity's ID is its category ID, a dot, then the examination
     * UID, for example "Doctors.5.42". A row with no categories then yields an empty array, so the
     * examination does not appear. In the other mode, exactly one activity is returned; without
     * categories it keeps no category IDs, description or summary.
     */
    public Activity[] createActivities() throws NoahException {
        Object[] categoryIDs = getCategoryIDs();

        Activity[] activities;

        if (useSingleCategory) {
            int length = categoryIDs.length;
            activities = new Activity[length];
            for (int i = 0; i < length; i++) {
                Object catID = categoryIDs[i];
                String actID = catID.toString() + "." + getActivityID().toString();
                Activity activity = new DefaultActivity(getDateRange(), actID);
                activity.setCategoryIDs(new Object[]{catID});
                activity.setDescription(getDescription(catID));
                activity.setSummary(getSummary(catID));
                activities[i] = activity;
            }
        } else {
            Activity activity = new DefaultActivity(getDateRange(), getActivityID());
            if (categoryIDs.length > 0) {
                activity.setCategoryIDs(categoryIDs);
                activity.setDescription(getDescription(categoryIDs[0]));
                activity.setSummary(getSummary(categoryIDs[0]));
            }
            activities = new Activity[]{activity};
        }
        return activities;
    }

}
