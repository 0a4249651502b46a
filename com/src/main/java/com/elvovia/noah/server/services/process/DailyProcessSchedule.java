/*
 * Describes a process schedule that fires once a day at a set local hour and minute. It gives a
 * one-day repeat period, a start delay counted from the current clock, and a localized description
 * of the time.
 */
package com.elvovia.noah.server.services.process;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DailyProcessSchedule extends ServerProcessSchedule {

    private static final long serialVersionUID = 2484003499483546506L;

    /**
     * Hour of day and minute of the run. The setters do not check ranges, so values outside 0–23
     * and 0–59 just shift the computed delay.
     */
    int hour;
    int minutes;

    public DailyProcessSchedule(NoahContext ctx, String name, String processName, int hour, int minutes)
            throws NoahException {
        super(ctx, name, processName);
        setHour(hour);
        setMinutes(minutes);
    }

    public DailyProcessSchedule(NoahContext ctx, EntityCollection collection) throws NoahException {
        super(ctx, collection);
    }

    @Override
    public String getScheduleDescription(NoahContext context) throws NoahException {
        StringDictionary sd = StringDictionary.getInstance();
        return sd.getFormattedString("Label.process.schedule.daily",
                new String[] { String.valueOf(hour), String.valueOf(minutes) });
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    @Override
    public long getPeriod(NoahContext context) throws NoahException {
        return (24 * 60 * 60 * 1000);
    }

    @Override
    public long getStartDelay(NoahContext context) throws NoahException {
        GregorianCalendar cal = new GregorianCalendar();
        int currMin = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);

        // Minutes until the target, times 60,000 ms. The seconds of the current time are ignored.
        // Example: a target of 02:30 (150) at 23:00 (1380) gives -73,800,000 ms.
        long delay = ((hour * 60) + minutes - currMin) * 60L * 1000L;

        // A time already passed today rolls over to tomorrow: -73,800,000 plus one day is
        // 12,600,000 ms, or 3.5 hours. A match in the current minute gives 0.
        if (delay < 0)
            delay = getPeriod(context) + delay;

        return delay;
    }
}
