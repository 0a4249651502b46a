/*
 * Models a schedule entry that is either a one-off span or a recurring slot, and keeps a Quartz
 * cron expression and a short preview of upcoming fire times in step with its fields. The date,
 * time, all-day, daily, weekly and monthly setters store their value and then call
 * updateCronExpression. That method runs checkCronCorrectness, then stores either a seven-field
 * cron string or a localized error message, and finally calls explodeEvent to list the next eight
 * occurrences. The recurrence flag, pattern, yearly, recurrence-window and duration-unit setters
 * only store their value, so those changes reach the cron text only when a recomputing setter next
 * runs. The canGet methods say which fields apply: times only when not all-day, pattern fields
 * only when recurring with the matching pattern, and category versus busy reason by the available
 * flag.
 */
package com.elvovia.medical.apps.pacs.entities.schedule;

import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsDayName;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsDayType;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsDurationUnit;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsEventBusyType;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsEventRecurrencePattern;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsHour;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsMinute;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsMonthName;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsWeekCardinal;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSubCategory;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormat;
import org.quartz.CronExpression;

/**
 * References to lookup entities such as hours, minutes, day names and month names are held as
 * EntityRef fields and resolved through a NoahContext on every get, so most accessors take a
 * context and may throw NoahException.
 */
public class PtsEvent extends AbstractEntity
{
    private static final long serialVersionUID = 2040772443090446240L;

    /**
     * Entity the event is attached to; it may be null after the two-argument constructor, which is
     * why setEntity and getEntity both check it before use.
     */
    EntityRef<Entity>                        entityRef;
                                             
    /**
     * Selects which group of fields applies: when true the exam category and subcategory are
     * relevant, when false the busy reason, as the canGet predicates at the end of the class
     * state.
     */
    boolean                                  available;
    EntityRef<PtsExamCategory>               availableForCategoryRef;
    EntityRef<PtsExamSubCategory>            availableForSubCategoryRef;
    EntityRef<PtsEventBusyType>              unavailableBecauseRef;
                                             
    Date                                     startDate;
    EntityRef<PtsHour>                       startHourRef;
    EntityRef<PtsMinute>                     startMinuteRef;
    Date                                     endDate;
    EntityRef<PtsHour>                       endHourRef;
    EntityRef<PtsMinute>                     endMinuteRef;
    /**
     * Written by updateCronExpression: one full day for recurring all-day events, the time-of-day
     * span for recurring timed events, and the full start-to-end span for one-off events.
     */
    Duration                                 eventDuration;
    EntityRef<PtsDurationUnit>               durationUnitRef;
    boolean                                  allDay;
                                             
    boolean                                  recurrence;
    EntityRef<PtsEventRecurrencePattern>     recurrencePatternRef;
    /**
     * The daily rule has two exclusive forms, every N days here or a day type in dailyDayTypeRef;
     * each setter zeroes or nulls the other so updateCronExpression sees only one.
     */
    int                                      dailyEveryDays;
    EntityRef<PtsDayType>                    dailyDayTypeRef;
    int                                      weeklyEveryWeeks;
    boolean                                  weeklyMon;
    boolean                                  weeklyTue;
    boolean                                  weeklyWed;
    boolean                                  weeklyThu;
    boolean                                  weeklyFri;
    boolean                                  weeklySat;
    boolean                                  weeklySun;
    /**
     * The monthly rule has two exclusive forms: a day of month with monthlyEveryMonth as its month
     * step, or a week cardinal and day name with monthlyEveryMonth2 as their step; the setters of
     * one form clear the other.
     */
    int                                      monthlyDate;
    int                                      monthlyEveryMonth;
    EntityRef<PtsWeekCardinal>               monthlyWeekCardinalRef;
    EntityRef<PtsDayName>                    monthlyDayRef;
    int                                      monthlyEveryMonth2;
    EntityRef<PtsMonthName>                  yearlyMonthRef;
    int                                      yearlyDate;
    EntityRef<PtsWeekCardinal>               yearlyWeekCardinalRef;
    EntityRef<PtsDayName>                    yearlyDayRef;
    EntityRef<PtsMonthName>                  yearlyMonth2Ref;
    Date                                     recurrenceStartDate;
    boolean                                  endlessRecurrence;
    int                                      recurrenceCount;
    Date                                     recurrenceEndDate;
    /**
     * Holds either the Quartz expression built by updateCronExpression or, when validation failed,
     * the dictionary message for the error code, so callers cannot assume it parses.
     */
    String                                   cronExpression;
    String                                   description;

    /**
     * Newline-separated preview of upcoming fire times followed by the cron text; being transient
     * it is not serialized and stays null after deserialization until explodeEvent runs again.
     */
    transient String                         explodedEvents;

    /**
     * Leaves every field at its Java default, including the reference fields; only getEntity and
     * getDailyDayType guard against a null reference, so the other ref-based accessors need their
     * refs created before use.
     */
    @SuppressWarnings("unchecked")
    public PtsEvent(NoahContext context, EntityCollection collection) throws NoahException
    {
        super(context, collection);
    }

    /**
     * Creates a new event for today: start, end and recurrence start hold today's date with the
     * time stripped, both times resolve to hour 0 and minute 0, the week step is 1 and the
     * duration is zero. Empty refs are created so the later set calls have a target.
     */
    public PtsEvent(NoahContext context, EntityCollection parentCollection, Entity entity) throws NoahException
    {
        super(context, parentCollection);
        availableForCategoryRef = new EntityRef<PtsExamCategory>();
        availableForSubCategoryRef = new EntityRef<PtsExamSubCategory>();
        unavailableBecauseRef = new EntityRef<PtsEventBusyType>();
        startDate = DateTools.stripTime(new Date());
        startHourRef = new EntityRef<PtsHour>(context, PtsHour.getHour(context, 0));
        startMinuteRef = new EntityRef<PtsMinute>(context, PtsMinute.getMinute(context, 0));
        endDate = DateTools.stripTime(new Date());
        endHourRef = new EntityRef<PtsHour>(context, PtsHour.getHour(context, 0));
        endMinuteRef = new EntityRef<PtsMinute>(context, PtsMinute.getMinute(context, 0));
        durationUnitRef = new EntityRef<PtsDurationUnit>();
        recurrencePatternRef = new EntityRef<PtsEventRecurrencePattern>();
        dailyDayTypeRef = new EntityRef<PtsDayType>();
        monthlyWeekCardinalRef = new EntityRef<PtsWeekCardinal>();
        monthlyDayRef = new EntityRef<PtsDayName>();
        yearlyMonthRef = new EntityRef<PtsMonthName>();
        yearlyWeekCardinalRef = new EntityRef<PtsWeekCardinal>();
        yearlyDayRef = new EntityRef<PtsDayName>();
        yearlyMonth2Ref = new EntityRef<PtsMonthName>();
        recurrenceStartDate = DateTools.stripTime(new Date());
        eventDuration = new Duration(0L);
        weeklyEveryWeeks = 1;
        entityRef = new EntityRef<Entity>();
        // A null entity leaves entityRef empty instead of failing.
        if (entity != null)
        {
            setEntity(context, entity);
        }
        // cronExpression is still null at this point, so the preview is built from the fallback
        // expression inside explodeEvent.
        explodeEvent();
    }

    /**
     * Fills explodedEvents with up to eight upcoming fire times of the stored expression, one per
     * line in the pattern day name, day, month name, year, hours:minutes, followed by the
     * expression itself in parentheses.
     */
    private void explodeEvent()
    {
        try
        {
            String expression = getCronExpression();
            // A null expression occurs before any recomputing setter has run; the fallback fires
            // at 10:15 on the last day of every month, so the preview still has content.
            if (expression == null)
                expression = "0 15 10 L * ?";
            
            CronExpression cronExpression = new CronExpression(expression);
            // Starts one millisecond before the start date because getNextValidTimeAfter returns
            // only times strictly after its argument; a fire time exactly at the start instant
            // would otherwise be skipped.
            Date nextDate = new Date(new DateTime(getStartDate()).minus(1).getMillis());
            StringBuilder builder = new StringBuilder();
            DateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm");
            PeriodFormat.getDefault().withLocale(Locale.getDefault());
            // Each pass feeds the previous result back in, so the eight times come out in
            // ascending order, each strictly later than the one before.
            for (int i=0; i<8; i++)
            {
                nextDate = cronExpression.getNextValidTimeAfter(nextDate);
                // Quartz returns null when no later fire time exists, for example a one-off
                // expression whose year has passed; the list then stops short and only the cron
                // trailer follows.
                if (nextDate == null)
                    break;
                builder.append(formatter.format(nextDate));
                builder.append("\n");
            }
            builder.append("(cron: ").append(expression).append(")");
            setExplodedEvents(builder.toString());
        }
        catch (ParseException e)
        {
            // A stored validation message is not a cron expression and normally fails to parse
            // here, so the preview then shows just that message without a list of times.
            setExplodedEvents(getCronExpression());
        }
    }

    /**
     * Creates the reference on first use when the field is null, otherwise reuses it, so this
     * works after either constructor.
     */
    public void setEntity(NoahContext context, Entity entity) throws NoahException
    {
        if (entityRef == null)
            entityRef = new EntityRef<Entity>(context, entity);
        else
            entityRef.set(context, entity);
    }

    public Entity getEntity(NoahContext context) throws NoahException
    {
        return entityRef != null ? entityRef.get(context) : null;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public PtsHour getStartHour(NoahContext context) throws NoahException
    {
        return startHourRef.get(context);
    }

    /**
     * Like the other time and date setters, stores the value and then recomputes cron, duration
     * and preview. The hour is later read by parsing the lookup's name as an integer, so the
     * entity's name must be numeric.
     */
    public void setStartHour(NoahContext context, PtsHour hour) throws NoahException
    {
        startHourRef.set(context, hour);
        updateCronExpression(context);
    }

    /**
     * Time-of-day fields apply only to events that are not all-day; the other three time
     * predicates below follow the same rule.
     */
    public boolean canGetStartHour(NoahContext context) throws NoahException
    {
        return !isAllDay();
    }

    public PtsMinute getStartMinute(NoahContext context) throws NoahException
    {
        return startMinuteRef.get(context);
    }

    public void setStartMinute(NoahContext context, PtsMinute minute) throws NoahException
    {
        startMinuteRef.set(context, minute);
        updateCronExpression(context);
    }

    public boolean canGetStartMinute(NoahContext context) throws NoahException
    {
        return !isAllDay();
    }

    public PtsHour getEndHour(NoahContext context) throws NoahException
    {
        return endHourRef.get(context);
    }

    public boolean canGetEndHour(NoahContext context) throws NoahException
    {
        return !isAllDay();
    }

    public void setEndHour(NoahContext context, PtsHour hour) throws NoahException
    {
        endHourRef.set(context, hour);
        updateCronExpression(context);
    }

    public PtsMinute getEndMinute(NoahContext context) throws NoahException
    {
        return endMinuteRef.get(context);
    }

    public boolean canGetEndMinute(NoahContext context) throws NoahException
    {
        return !isAllDay();
    }

    public void setEndMinute(NoahContext context, PtsMinute minute) throws NoahException
    {
        endMinuteRef.set(context, minute);
        updateCronExpression(context);
    }

    /**
     * Only the calendar day is kept; the time of day always comes from the hour and minute lookups
     * when the cron and duration are built.
     */
    public void setStartDate(NoahContext context, Date startDate) throws NoahException
    {
        this.startDate = DateTools.stripTime(startDate);
        updateCronExpression(context);
    }

    /**
     * Duration applies only to recurring timed events; for one-off events the span follows from
     * the end date and time instead.
     */
    public boolean canGetDuration(NoahContext context) throws NoahException
    {
        return getRecurrence() && !isAllDay();
    }

    public boolean isAllDay()
    {
        return allDay;
    }

    /**
     * Switching to all-day changes both the cron form and eventDuration on the next line, for
     * example to a full day for a recurring event.
     */
    public void setAllDay(NoahContext context, boolean allDay) throws NoahException
    {
        this.allDay = allDay;
        updateCronExpression(context);
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public void setEndDate(NoahContext context, Date endDate) throws NoahException
    {
        this.endDate = DateTools.stripTime(endDate);
        updateCronExpression(context);
    }

    /**
     * The end date applies only to one-off events; recurring occurrences end on their own start
     * day, since both times are built on the start date during validation and cron building.
     */
    public boolean canGetEndDate(NoahContext context) throws NoahException
    {
        return !getRecurrence();
    }

    public boolean getRecurrence()
    {
        return recurrence;
    }

    /**
     * Only stores the flag; the cron text switches between one-off and recurring form when a
     * recomputing setter next runs.
     */
    public void setRecurrence(NoahContext context, boolean recurrence) throws NoahException
    {
        this.recurrence = recurrence;
    }

    public int getDailyEveryDays()
    {
        return dailyEveryDays;
    }

    /**
     * Choosing an interval drops the day-type choice by nulling its reference entirely, which is
     * why the day-type getter and setter check for null.
     */
    public void setDailyEveryDays(NoahContext context, int dailyEveryDays) throws NoahException
    {
        this.dailyEveryDays = dailyEveryDays;
        dailyDayTypeRef = null;
        updateCronExpression(context);
    }

    public boolean canGetDailyEveryDays(NoahContext context) throws NoahException
    {
        // The pattern is resolved and equals is called on it, so a pattern must be set whenever
        // recurrence is on; the same holds for every pattern-specific predicate and for the checks
        // in checkCronCorrectness.
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.DAILY);
    }

    public int getWeeklyEveryWeeks()
    {
        return weeklyEveryWeeks;
    }

    /**
     * A step of 0 fails validation with SCH004; a step above 1 is appended to the day list in the
     * cron text, while 1 adds nothing.
     */
    public void setWeeklyEveryWeeks(NoahContext context, int weeklyEveryWeeks) throws NoahException
    {
        this.weeklyEveryWeeks = weeklyEveryWeeks;
        updateCronExpression(context);
    }

    public boolean canGetWeeklyEveryWeeks(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.WEEKLY);
    }

    public boolean isWeeklyMon()
    {
        return weeklyMon;
    }

    /**
     * Each weekday flag setter recomputes the cron; with all seven flags cleared, validation
     * returns SCH005 and the cron field holds that message instead of an expression.
     */
    public void setWeeklyMon(NoahContext context, boolean weeklyMon) throws NoahException
    {
        this.weeklyMon = weeklyMon;
        updateCronExpression(context);
    }

    public boolean canGetWeeklyMon(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.WEEKLY);
    }

    public boolean isWeeklyTue()
    {
        return weeklyTue;
    }

    public void setWeeklyTue(NoahContext context, boolean weeklyTue) throws NoahException
    {
        this.weeklyTue = weeklyTue;
        updateCronExpression(context);
    }

    public boolean canGetWeeklyTue(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.WEEKLY);
    }

    public boolean isWeeklyWed()
    {
        return weeklyWed;
    }

    public void setWeeklyWed(NoahContext context, boolean weeklyWed) throws NoahException
    {
        this.weeklyWed = weeklyWed;
        updateCronExpression(context);
    }

    public boolean canGetWeeklyWed(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.WEEKLY);
    }

    public boolean isWeeklyThu()
    {
        return weeklyThu;
    }

    public void setWeeklyThu(NoahContext context, boolean weeklyThu) throws NoahException
    {
        this.weeklyThu = weeklyThu;
        updateCronExpression(context);
    }

    public boolean canGetWeeklyThu(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.WEEKLY);
    }

    public boolean isWeeklyFri()
    {
        return weeklyFri;
    }

    public void setWeeklyFri(NoahContext context, boolean weeklyFri) throws NoahException
    {
        this.weeklyFri = weeklyFri;
        updateCronExpression(context);
    }

    public boolean canGetWeeklyFri(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.WEEKLY);
    }

    public boolean isWeeklySat()
    {
        return weeklySat;
    }

    public void setWeeklySat(NoahContext context, boolean weeklySat) throws NoahException
    {
        this.weeklySat = weeklySat;
        updateCronExpression(context);
    }

    public boolean canGetWeeklySat(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.WEEKLY);
    }

    public boolean isWeeklySun()
    {
        return weeklySun;
    }

    public void setWeeklySun(NoahContext context, boolean weeklySun) throws NoahException
    {
        this.weeklySun = weeklySun;
        updateCronExpression(context);
    }

    public boolean canGetWeeklySun(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.WEEKLY);
    }

    public int getMonthlyDate()
    {
        return monthlyDate;
    }

    /**
     * Picking a day of month clears the weekday form (cardinal, day name and its month step) so
     * the two monthly forms never mix in validation or cron building.
     */
    public void setMonthlyDate(NoahContext context, int monthlyDate) throws NoahException
    {
        this.monthlyDate = monthlyDate;
        monthlyWeekCardinalRef.set(context, null);
        monthlyDayRef.set(context, null);
        monthlyEveryMonth2 = 0;
        updateCronExpression(context);
    }

    public boolean canGetMonthlyDate(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.MONTHLY);
    }

    public int getMonthlyEveryMonth()
    {
        return monthlyEveryMonth;
    }

    /**
     * Also part of the day-of-month form, so it clears the same weekday fields as setMonthlyDate
     * before recomputing.
     */
    public void setMonthlyEveryMonth(NoahContext context, int monthlyEveryMonth) throws NoahException
    {
        this.monthlyEveryMonth = monthlyEveryMonth;
        monthlyWeekCardinalRef.set(context, null);
        monthlyDayRef.set(context, null);
        monthlyEveryMonth2 = 0;
        updateCronExpression(context);
    }

    public boolean canGetMonthlyEveryMonth(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.MONTHLY);
    }

    public int getMonthlyEveryMonth2()
    {
        return monthlyEveryMonth2;
    }

    /**
     * Belongs to the weekday form, so it zeroes the day-of-month date and its step.
     */
    public void setMonthlyEveryMonth2(NoahContext context, int monthlyEveryMonth2) throws NoahException
    {
        this.monthlyEveryMonth2 = monthlyEveryMonth2;
        monthlyDate = 0;
        monthlyEveryMonth = 0;
        updateCronExpression(context);
    }

    public boolean canGetMonthlyEveryMonth2(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.MONTHLY);
    }

    public int getYearlyDate()
    {
        return yearlyDate;
    }

    /**
     * Stores only; yearly values reach the cron text when a recomputing setter next runs.
     */
    public void setYearlyDate(int yearlyDate)
    {
        this.yearlyDate = yearlyDate;
    }

    public boolean canGetYearlyDate(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.YEARLY);
    }

    public Date getRecurrenceStartDate()
    {
        return recurrenceStartDate;
    }

    /**
     * Keeps the calendar day only, like the other date setters.
     */
    public void setRecurrenceStartDate(Date recurrenceStartDate)
    {
        this.recurrenceStartDate = DateTools.stripTime(recurrenceStartDate);
    }

    public boolean canGetRecurrenceStartDate(NoahContext context) throws NoahException
    {
        return getRecurrence();
    }

    public int getRecurrenceCount()
    {
        return recurrenceCount;
    }

    public void setRecurrenceCount(int recurrenceCount)
    {
        this.recurrenceCount = recurrenceCount;
    }

    public boolean canGetRecurrenceCount(NoahContext context) throws NoahException
    {
        return getRecurrence();
    }

    public Date getRecurrenceEndDate()
    {
        return recurrenceEndDate;
    }

    public void setRecurrenceEndDate(Date recurrenceEndDate)
    {
        this.recurrenceEndDate = DateTools.stripTime(recurrenceEndDate);
    }

    public boolean canGetRecurrenceEndDate(NoahContext context) throws NoahException
    {
        return getRecurrence();
    }

    public PtsDurationUnit getDurationUnit(NoahContext context) throws NoahException
    {
        return durationUnitRef.get(context);
    }

    public void setDurationUnit(NoahContext context, PtsDurationUnit durationUnit) throws NoahException
    {
        durationUnitRef.set(context, durationUnit);
    }

    public boolean canGetDurationUnit(NoahContext context) throws NoahException
    {
        return getRecurrence() && !isAllDay();
    }

    public PtsEventRecurrencePattern getRecurrencePattern(NoahContext context) throws NoahException
    {
        return recurrencePatternRef.get(context);
    }

    public void setRecurrencePattern(NoahContext context, PtsEventRecurrencePattern recurrencePattern) throws NoahException
    {
        this.recurrencePatternRef.set(context, recurrencePattern);
    }

    public boolean canGetRecurrencePattern()
    {
        return getRecurrence();
    }

    /**
     * Returns null when setDailyEveryDays has dropped the reference, rather than resolving through
     * a missing ref.
     */
    public PtsDayType getDailyDayType(NoahContext context) throws NoahException
    {
        if (dailyDayTypeRef == null)
            return null;
        return dailyDayTypeRef.get(context);
    }

    /**
     * Recreates the reference if an interval choice had nulled it, then zeroes the interval so the
     * day-type branch is the one taken in updateCronExpression.
     */
    public void setDailyDayType(NoahContext context, PtsDayType dailyDayType) throws NoahException
    {
        if (dailyDayTypeRef == null)
            dailyDayTypeRef = new EntityRef<PtsDayType>(context, dailyDayType);
        else
            dailyDayTypeRef.set(context, dailyDayType);
        dailyEveryDays = 0;
        updateCronExpression(context);
    }

    public boolean canGetDailyDayType(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.DAILY);
    }

    public PtsWeekCardinal getMonthlyWeekCardinal(NoahContext context) throws NoahException
    {
        return monthlyWeekCardinalRef.get(context);
    }

    /**
     * Part of the weekday form: zeroes the day-of-month date and its step, but keeps the weekday
     * form's own month step.
     */
    public void setMonthlyWeekCardinal(NoahContext context, PtsWeekCardinal monthlyWeekCardinal) throws NoahException
    {
        this.monthlyWeekCardinalRef.set(context, monthlyWeekCardinal);
        monthlyDate = 0;
        monthlyEveryMonth = 0;
        updateCronExpression(context);
    }

    public boolean canGetMonthlyWeekCardinal(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.MONTHLY);
    }

    public PtsDayName getMonthlyDay(NoahContext context) throws NoahException
    {
        return monthlyDayRef.get(context);
    }

    /**
     * Same clearing as setMonthlyWeekCardinal, since the day name belongs to the weekday form.
     */
    public void setMonthlyDay(NoahContext context, PtsDayName monthlyDay) throws NoahException
    {
        this.monthlyDayRef.set(context, monthlyDay);
        monthlyDate = 0;
        monthlyEveryMonth = 0;
        updateCronExpression(context);
    }

    public boolean canGetMonthlyDay(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.MONTHLY);
    }

    public PtsMonthName getYearlyMonth(NoahContext context) throws NoahException
    {
        return yearlyMonthRef.get(context);
    }

    /**
     * Choosing a month for the yearly date form clears the week cardinal, day name and second
     * month of the other yearly form; it stores only and does not recompute the cron.
     */
    public void setYearlyMonth(NoahContext context, PtsMonthName yearlyMonth) throws NoahException
    {
        this.yearlyMonthRef.set(context, yearlyMonth);
        yearlyWeekCardinalRef.set(context, null);
        yearlyDayRef.set(context, null);
        yearlyMonth2Ref.set(context, null);
    }

    public boolean canGetYearlyMonth(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.YEARLY);
    }

    public PtsWeekCardinal getYearlyWeekCardinal(NoahContext context) throws NoahException
    {
        return yearlyWeekCardinalRef.get(context);
    }

    public void setYearlyWeekCardinal(NoahContext context, PtsWeekCardinal yearlyWeekCardinal) throws NoahException
    {
        this.yearlyWeekCardinalRef.set(context, yearlyWeekCardinal);
    }

    public boolean canGetYearlyWeekCardinal(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.YEARLY);
    }

    public PtsDayName getYearlyDay(NoahContext context) throws NoahException
    {
        return yearlyDayRef.get(context);
    }

    public void setYearlyDay(NoahContext context, PtsDayName yearlyDay) throws NoahException
    {
        this.yearlyDayRef.set(context, yearlyDay);
    }

    public boolean canGetYearlyDay(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.YEARLY);
    }

    public PtsMonthName getYearlyMonth2(NoahContext context) throws NoahException
    {
        return yearlyMonth2Ref.get(context);
    }

    public void setYearlyMonth2(NoahContext context, PtsMonthName yearlyMonth2) throws NoahException
    {
        this.yearlyMonth2Ref.set(context, yearlyMonth2);
    }

    public boolean canGetYearlyMonth2(NoahContext context) throws NoahException
    {
        return getRecurrence() && getRecurrencePattern(context).equals(PtsEventRecurrencePattern.YEARLY);
    }

    public String getCronExpression()
    {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression)
    {
        this.cronExpression = cronExpression;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isEndlessRecurrence()
    {
        return endlessRecurrence;
    }

    public void setEndlessRecurrence(boolean endlessRecurrence)
    {
        this.endlessRecurrence = endlessRecurrence;
    }

    @Override
    public void validate(NoahContext context) throws NoahException
    {
        String cronError = checkCronCorrectness(context);
        if (cronError != null)
        {
            context.handleException(cronError);
        }
    }

    /**
     * Returns an error code or null. The checks run in sequence, and each failure overwrites the
     * previous code, so the last failing check wins. For example, a daily event with neither
     * interval nor day type and with a start after its end yields SCH001, not SCH003.
     */
    private String checkCronCorrectness(NoahContext context) throws NoahException
    {
        String cronError = null;
        if (getRecurrence())
        {
            DateTime startDay = new DateTime(getStartDate());
            // Hours and minutes are read by parsing the lookup entity's name as an integer. Both
            // recurring times are placed on the start date, so a daily rule starting at 09:00 and
            // ending at 08:00 gives SCH001.
            DateTime startTime = new DateTime(startDay.getYear(), startDay.getMonthOfYear(), startDay.getDayOfMonth(), Integer.parseInt(getStartHour(context).getName()), Integer
                .parseInt(getStartMinute(context).getName()), 0, 0);
            DateTime endTime = new DateTime(startDay.getYear(), startDay.getMonthOfYear(), startDay.getDayOfMonth(), Integer.parseInt(getEndHour(context).getName()), Integer
                .parseInt(getEndMinute(context).getName()), 0, 0);
            if (getRecurrencePattern(context).equals(PtsEventRecurrencePattern.DAILY))
            {
                if (getDailyEveryDays() == 0 && getDailyDayType(context) == null)
                {
                    cronError = "SCH003"; // all empty
                }
                if (startTime.isAfter(endTime))
                {
                    cronError = "SCH001"; // invalid dates
                }
            }
            else if (getRecurrencePattern(context).equals(PtsEventRecurrencePattern.WEEKLY))
            {
                if (getWeeklyEveryWeeks() == 0)
                {
                    cronError = "SCH004"; // week interval missing
                }
                // The step and day checks are independent; with both missing, SCH005 overwrites
                // SCH004.
                if (!isWeeklyMon() && !isWeeklyTue() && !isWeeklyWed() && !isWeeklyThu() && !isWeeklyFri() && !isWeeklySat() && !isWeeklySun())
                {
                    cronError = "SCH005"; // all empty
                }
            }
            else if (getRecurrencePattern(context).equals(PtsEventRecurrencePattern.MONTHLY))
            {
                // SCH006 applies when no monthly field is filled. Otherwise SCH007 applies unless
                // one form is complete: date and month step both non-zero, or cardinal, day name
                // and weekday step all set. For example, date 15 with step 0 and no weekday fields
                // gives SCH007.
                if (getMonthlyDate() == 0 && getMonthlyEveryMonth() == 0 && getMonthlyWeekCardinal(context) == null && getMonthlyDay(context) == null
                    && getMonthlyEveryMonth2() == 0)
                {
                    cronError = "SCH006"; // all empty
                }
                else if ((getMonthlyDate() == 0 || getMonthlyEveryMonth() == 0)
                    && (getMonthlyWeekCardinal(context) == null || getMonthlyDay(context) == null || getMonthlyEveryMonth2() == 0))
                {
                    cronError = "SCH007"; // partially filled
                }
            }
            else if (getRecurrencePattern(context).equals(PtsEventRecurrencePattern.YEARLY))
            {

            }
        }
        else
        {
            DateTime startDay = new DateTime(getStartDate());
            DateTime endDay = new DateTime(getEndDate());
            if (!isAllDay())
            {
                String startMinute;
                String endHour;
                String endMinute;
                // A missing start minute, end hour or end minute counts as 0, while the start hour
                // is read without such a default.
                startMinute = getStartMinute(context) == null ? "0" : getStartMinute(context).getName();
                endHour = getEndHour(context) == null ? "0" : getEndHour(context).getName();
                endMinute = getEndMinute(context) == null ? "0" : getEndMinute(context).getName();
                DateTime startTime = new DateTime(startDay.getYear(), startDay.getMonthOfYear(), startDay.getDayOfMonth(), Integer.parseInt(getStartHour(context).getName()), Integer
                    .parseInt(startMinute), 0, 0);
                DateTime endTime = new DateTime(endDay.getYear(), endDay.getMonthOfYear(), endDay.getDayOfMonth(), Integer.parseInt(endHour), Integer.parseInt(endMinute), 0, 0);
                // Compared as full date-times, so an end time earlier in the day is accepted when
                // the end date is later.
                if (endTime.isBefore(startTime))
                {
                    cronError = "SCH001"; // invalid dates
                }
                Duration eventDuration = new Duration(startTime, endTime);
                // A zero-length span, such as the same day with equal start and end times, is
                // rejected with SCH002.
                if (eventDuration.getMillis() == 0)
                    cronError = "SCH002"; // incorrect duration
            }
            else
            {
                // All-day events compare only the days, so start and end on the same day are
                // allowed.
                if (endDay.isBefore(startDay))
                    cronError = "SCH001"; // invalid dates
            }
        }
        return cronError;
    }

    /**
     * Repeats the one-off checks of checkCronCorrectness but hands each failing code straight to
     * context.handleException instead of returning it; recurring events pass through unchecked,
     * and all four time refs are read without null defaults.
     */
    private void updateDescription(NoahContext context) throws NoahException
    {
        if (!getRecurrence())
        {
            DateTime startDay = new DateTime(getStartDate());
            DateTime endDay = new DateTime(getEndDate());
            if (!isAllDay())
            {
                DateTime startTime = new DateTime(startDay.getYear(), startDay.getMonthOfYear(), startDay.getDayOfMonth(), Integer.parseInt(getStartHour(context).getName()), Integer
                    .parseInt(getStartMinute(context).getName()), 0, 0);
                DateTime endTime = new DateTime(endDay.getYear(), endDay.getMonthOfYear(), endDay.getDayOfMonth(), Integer.parseInt(getEndHour(context).getName()), Integer
                    .parseInt(getEndMinute(context).getName()), 0, 0);

                if (endTime.isBefore(startTime))
                {
                    context.handleException("SCH001");
                }
                Duration eventDuration = new Duration(startTime, endTime);
                if (eventDuration.getMillis() == 0)
                    context.handleException("SCH002");
            }
            else
            {
                if (endDay.isBefore(startDay))
                    context.handleException("SCH001");
            }
        }
    }

    /**
     * Central recomputation behind the time, date and rule setters. It validates, then writes
     * eventDuration and a Quartz cron string with seven fields (seconds, minutes, hours, day of
     * month, month, day of week, year), or the localized error text on failure, and ends by
     * refreshing the preview.
     */
    private void updateCronExpression(NoahContext context) throws NoahException
    {
        StringBuilder builder = new StringBuilder();
        String cronError = checkCronCorrectness(context);
        if (cronError == null)
        {
            if (getRecurrence())
            {
                DateTime startDay = new DateTime(getStartDate());
                DateTime startTime;
                if (isAllDay())
                {
                    startTime = new DateTime(startDay.getYear(), startDay.getMonthOfYear(), startDay.getDayOfMonth(), 0, 0, 0, 0);
                    // Recurring all-day occurrences start at midnight of the start day and last
                    // exactly one day in milliseconds.
                    setEventDuration(new Duration(DateTimeConstants.MILLIS_PER_DAY));
                }
                else
                {
                    // Start and end are placed on the same day, so the duration is the time-of-day
                    // difference: 09:00 to 10:30 gives 90 minutes.
                    startTime = new DateTime(startDay.getYear(), startDay.getMonthOfYear(), startDay.getDayOfMonth(), Integer.parseInt(getStartHour(context).getName()), Integer
                        .parseInt(getStartMinute(context).getName()), 0, 0);
                    DateTime endTime = new DateTime(startDay.getYear(), startDay.getMonthOfYear(), startDay.getDayOfMonth(), Integer.parseInt(getEndHour(context).getName()), Integer
                        .parseInt(getEndMinute(context).getName()), 0, 0);
                    setEventDuration(new Duration(startTime, endTime));
                }

                if (getRecurrencePattern(context).equals(PtsEventRecurrencePattern.DAILY))
                {
                    if (getDailyEveryDays() != 0)
                    {
                        builder.append("0 ");
                        builder.append(startTime.getMinuteOfHour() + " ");
                        builder.append(startTime.getHourOfDay() + " ");
                        builder.append("*/" + getDailyEveryDays());
                        builder.append(" *");
                        builder.append(" ?");
                        builder.append(" *");
                    }
                    else if (getDailyDayType(context) != null)
                    {
                        // The day-type form puts ? in day of month and the days in day of week, so
                        // a 09:30 weekday rule yields the fields 0, 30, 9, ?, *, MON-FRI, *, with
                        // the appended pieces leaving doubled spaces between some fields.
                        builder.append("0 ");
                        builder.append(startTime.getMinuteOfHour() + " ");
                        builder.append(startTime.getHourOfDay() + " ");
                        builder.append(" ?");
                        builder.append(" * ");
                        // Any day type other than WEEKDAY produces the weekend days.
                        if (getDailyDayType(context).equals(PtsDayType.WEEKDAY))
                        {
                            builder.append("MON-FRI");
                        }
                        else
                        {
                            builder.append("SAT,SUN");
                        }
                        builder.append(" *");
                    }
                }
                else if (getRecurrencePattern(context).equals(PtsEventRecurrencePattern.WEEKLY))
                {
                    // Weekly rules use ? for day of month and a comma list of the ticked days in
                    // day of week, in fixed Monday-to-Sunday order.
                    builder.append("0 ");
                    builder.append(startTime.getMinuteOfHour() + " ");
                    builder.append(startTime.getHourOfDay() + " ");
                    builder.append(" ?");
                    builder.append(" * ");
                    StringBuilder daysBuilder = new StringBuilder();
                    if (isWeeklyMon())
                    {
                        daysBuilder.append("MON,");
                    }
                    if (isWeeklyTue())
                    {
                        daysBuilder.append("TUE,");
                    }
                    if (isWeeklyWed())
                    {
                        daysBuilder.append("WED,");
                    }
                    if (isWeeklyThu())
                    {
                        daysBuilder.append("THU,");
                    }
                    if (isWeeklyFri())
                    {
                        daysBuilder.append("FRI,");
                    }
                    if (isWeeklySat())
                    {
                        daysBuilder.append("SAT,");
                    }
                    if (isWeeklySun())
                    {
                        daysBuilder.append("SUN,");
                    }
                    // Drops the trailing comma. The builder cannot be empty here because SCH005
                    // blocks validation when no day is ticked, and substring would throw on an
                    // empty builder.
                    builder.append(daysBuilder.substring(0, daysBuilder.length() - 1));

                    // With Monday and Wednesday every 2 weeks at 08:00 the day field becomes
                    // MON,WED/2 and the whole string 0 0 8 ? * MON,WED/2 * (spacing aside).
                    if (getWeeklyEveryWeeks() > 1)
                    {
                        builder.append("/").append(getWeeklyEveryWeeks());
                    }
                    builder.append(" *");
                }
                else if (getRecurrencePattern(context).equals(PtsEventRecurrencePattern.MONTHLY))
                {
                    builder.append("0 ");
                    builder.append(startTime.getMinuteOfHour() + " ");
                    builder.append(startTime.getHourOfDay() + " ");
                    if (getMonthlyDate() != 0)
                    {
                        builder.append(getMonthlyDate());
                        if (getMonthlyEveryMonth() > 1)
                        {
                            builder.append(" */").append(getMonthlyEveryMonth());
                        }
                        else
                        {
                            builder.append(" *");
                        }
                        builder.append(" ? *");
                    }
                    else
                    {
                        // Reached only with monthlyDate 0, so validation has already required
                        // cardinal, day name and weekday step to all be set and both lookups
                        // resolve. The cardinal supplies its cron letter and the day its cron day
                        // name.
                        String weekCardinal = getMonthlyWeekCardinal(context).getCronLetter();
                        String dayOfWeek = getMonthlyDay(context).getCronDayName();
                        String monthStepTxt = getMonthlyEveryMonth2() > 1 ? " */" + getMonthlyEveryMonth2() : " *";

                        // DAY puts the cardinal itself in day of month and ? in day of week.
                        if (dayOfWeek.equals("DAY"))
                        {
                            builder.append(" ").append(weekCardinal);
                            builder.append(monthStepTxt);
                            builder.append(" ?");
                        }
                        else
                        {
                            if (dayOfWeek.equals("WDY"))
                            {
                                // WDY appends W to the cardinal, the Quartz nearest-weekday
                                // modifier, again leaving day of week as ?.
                                builder.append(" ").append(weekCardinal).append("W");
                                builder.append(monthStepTxt);
                                builder.append(" ?");
                            }
                            else
                            {
                                if (dayOfWeek.equals("END"))
                                {
                                    // END uses day of week 1#n,7#n; in Quartz numbering 1 is
                                    // Sunday and 7 Saturday, so this picks both the nth Sunday and
                                    // the nth Saturday.
                                    builder.append(" ?");
                                    builder.append(monthStepTxt);
                                    builder.append(" ").append("1#").append(weekCardinal).append(",7#").append(weekCardinal);
                                }
                                else if (weekCardinal.equals("L"))
                                {
                                    // A cardinal of L becomes the Quartz last-weekday form, so a
                                    // day name of FRI would give FRIL, the last Friday of the
                                    // month.
                                    builder.append(" ?");
                                    builder.append(monthStepTxt);
                                    builder.append(" ").append(dayOfWeek).append("L");
                                }
                                else
                                {
                                    // Other cardinals use Quartz nth-weekday syntax, so a day name
                                    // of MON with cardinal 2 would give MON#2.
                                    builder.append(" ?");
                                    builder.append(monthStepTxt);
                                    builder.append(" ").append(dayOfWeek).append("#").append(weekCardinal);
                                }
                            }
                        }
                        builder.append(" *");
                    }
                }
                else if (getRecurrencePattern(context).equals(PtsEventRecurrencePattern.YEARLY))
                {
                    builder.append("0 ");
                    builder.append(startTime.getMinuteOfHour() + " ");
                    builder.append(startTime.getHourOfDay() + " ");

                    // The month's sorted order is written as the month number; yearly date 10 with
                    // a month whose sorted order is 3 gives 10 3 ? before the year field.
                    if (getYearlyMonth(context) != null)
                    {
                        builder.append(getYearlyDate()).append(" ").append(getYearlyMonth(context).getSortedOrder()).append(" ?");
                    }
                    builder.append(" *");
                }
            }
            else
            {
                DateTime startDay = new DateTime(getStartDate());
                DateTime endDay = new DateTime(getEndDate());
                if (isAllDay())
                {
                    // One-off all-day events fire once at midnight of the start day, with the year
                    // field limiting the expression to that single year.
                    builder.append("0 0 0 ");
                    builder.append(startDay.getDayOfMonth()).append(" ");
                    builder.append(startDay.getMonthOfYear()).append(" ? ");
                    builder.append(startDay.getYearOfEra());
                    // Duration runs to the start of the day after the end date, so start and end
                    // on the same day last one full day and a span over three dates lasts three
                    // days.
                    setEventDuration(new Duration(startDay, endDay.plusDays(1)));
                }
                else
                {
                    // Same null defaults as in checkCronCorrectness, so validation and building
                    // read identical times.
                    String startMinute = getStartMinute(context) == null ? "0" : getStartMinute(context).getName();
                    String endHour = getEndHour(context) == null ? "0" : getEndHour(context).getName();
                    String endMinute = getEndMinute(context) == null ? "0" : getEndMinute(context).getName();
                    DateTime startTime = new DateTime(startDay.getYear(), startDay.getMonthOfYear(), startDay.getDayOfMonth(), Integer.parseInt(getStartHour(context).getName()), Integer
                        .parseInt(startMinute), 0, 0);
                    DateTime endTime = new DateTime(endDay.getYear(), endDay.getMonthOfYear(), endDay.getDayOfMonth(), Integer.parseInt(endHour), Integer.parseInt(endMinute), 0, 0);
                    // Seconds come from the built start time and are always 0, since the time is
                    // built with zero seconds.
                    builder.append(startTime.getSecondOfMinute()).append(" ");
                    builder.append(startTime.getMinuteOfHour()).append(" ");
                    builder.append(startTime.getHourOfDay()).append(" ");
                    builder.append(startDay.getDayOfMonth()).append(" ");
                    builder.append(startDay.getMonthOfYear()).append(" ? ");
                    builder.append(startDay.getYearOfEra());
                    setEventDuration(new Duration(startTime, endTime));
                }
            }
        }
        else
        {
            // On failure the cron field holds the dictionary text for the code, and eventDuration
            // keeps whatever value it had before.
            builder.append(StringDictionary.getInstance().getString(cronError));
        }
        setCronExpression(builder.toString());
        // Runs on both paths, so the preview shows either the next fire times or the error text.
        explodeEvent();
    }

    public String getExplodedEvents()
    {
        return explodedEvents;
    }

    public void setExplodedEvents(String explodedEvents)
    {
        this.explodedEvents = explodedEvents;
    }

    public Duration getEventDuration()
    {
        return eventDuration;
    }

    /**
     * Overwritten by every successful run of updateCronExpression, so a value set here lasts only
     * until the next recomputing setter.
     */
    public void setEventDuration(Duration eventDuration)
    {
        this.eventDuration = eventDuration;
    }

    public boolean getAvailable()
    {
        return available;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    /**
     * Setting a category clears any subcategory, so a subcategory must be set after its category
     * to survive.
     */
    public void setAvailableForCategory(NoahContext context, PtsExamCategory cat) throws NoahException
    {
        availableForCategoryRef.set(context, cat);
        availableForSubCategoryRef.setNull();
    }

    public void setAvailableForSubCategory(NoahContext context, PtsExamSubCategory subCat) throws NoahException
    {
        availableForSubCategoryRef.set(context, subCat);
    }

    public void setUnavailableBecause(NoahContext context, PtsEventBusyType busyType) throws NoahException
    {
        unavailableBecauseRef.set(context, busyType);
    }

    public PtsExamCategory getAvailableForCategory(NoahContext context) throws NoahException
    {
        return availableForCategoryRef.get(context);
    }

    public PtsEventBusyType getUnavailableBecause(NoahContext context) throws NoahException
    {
        return unavailableBecauseRef.get(context);
    }

    public PtsExamSubCategory getAvailableForSubCategory(NoahContext context) throws NoahException
    {
        return availableForSubCategoryRef.get(context);
    }

    /**
     * Category and subcategory apply only to available slots, and the busy reason below only to
     * unavailable ones.
     */
    public boolean canGetAvailableForCategory(NoahContext context) throws NoahException
    {
        return getAvailable();
    }

    public boolean canGetAvailableForSubCategory(NoahContext context) throws NoahException
    {
        return getAvailable();
    }

    public boolean canGetUnavailableBecause(NoahContext context) throws NoahException
    {
        return !getAvailable();
    }
}
