/*
 * Runs at a fixed interval of hours, minutes or seconds, counted from the sub-schedule's start
 * time each day. internalGetNextRuntime returns the start-day run when from lies before the start
 * date or before today's start time. Otherwise it asks nextRuntime for the next slot on the
 * start-time grid, and each result goes through checkStillValid. A slot that would fall on another
 * day is replaced by the next day's start time, so the grid restarts daily. isExcluded always
 * returns false.
 */
package com.dallara.wf.schedule;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.TimeFormatter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PeriodicSubSchedule extends SubSchedule implements Serializable
{
    public static final int EVERY_SCALE_HOURS = 0;
    public static final int EVERY_SCALE_MINUTES = 1;
    public static final int EVERY_SCALE_SECONDS = 2;

    /**
     * every and everyScale together give the interval; every must be positive and everyScale one
     * of the three constants, because nextRuntime takes a remainder by the interval in seconds and
     * a zero would throw ArithmeticException.
     */
    private int every;
    private int everyScale;

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.startObject();
        super.encodeJSON(b);
        return b.append("every", every).append("everyScale", everyScale).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        super.decodeJSON(jb);
        every = jb.readInt("every");
        everyScale = jb.readInt("everyScale");
        return jb;
    }

    public int getEveryScale()
    {
        return everyScale;
    }

    public void setEveryScale(int everyScale)
    {
        this.everyScale = everyScale;
    }

    @Override
    public Date internalGetNextRuntime(Date from, String timeZoneID, CalendarProvider provider)
    {
        TimeZone z = getTimeZone(timeZoneID);

        // Before the start date, the run is the start time on the day from adjustToFromDate,
        // without stepping the grid.
        if (beforeFromDate(from, z))
        {
            from = adjustToFromDate(z);
            return checkStillValid(runTimeToday(from, z), z);
        }

        if (beforeRuntime(from, z))
        {
            Date d = runTimeToday(from, z);
            return checkStillValid(d, z);
        }

        return checkStillValid(nextRuntime(from, z), z);
    }

    private Date nextRuntime(Date from, TimeZone z)
    {
        Calendar c = Calendar.getInstance(z);
        c.setTime(from);

        // Both values are seconds since midnight in zone z.
        int first = (getStartHour() * 60 + getStartMinute()) * 60 + getStartSecond();
        int now = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND);

        int date = c.get(Calendar.DAY_OF_MONTH);

        int e = 0;

        switch (everyScale)
        {
            case EVERY_SCALE_HOURS:
                e = every * 60 * 60;
                break;
            case EVERY_SCALE_MINUTES:
                e = every * 60;
                break;
            case EVERY_SCALE_SECONDS:
                e = every;
                break;
        }

        // Example: start 08:00 (28800), every 15 minutes (e = 900), now 08:20 (30000): rmd = 1200
        // % 900 = 300, so 600 seconds are added, giving 08:30. When now is exactly on a slot, rmd
        // is 0 and a full interval is added, so the result is later than from.
        int rmd = (now - first) % e;

        c.setLenient(true);
        c.add(Calendar.SECOND, e - rmd);

        int date2 = c.get(Calendar.DAY_OF_MONTH);

        // If the step changes the day of month, the grid is not carried over: the result is the
        // next calendar day at the start time.
        if (date != date2)
        {
            Calendar c2 = Calendar.getInstance(z);
            c2.setTime(from);
            c2.add(Calendar.DATE, 1);
            c2.set(Calendar.HOUR_OF_DAY, getStartHour());
            c2.set(Calendar.MINUTE, getStartMinute());
            c2.set(Calendar.SECOND, getStartSecond());
            return c2.getTime();
        }

        return c.getTime();

    }

    /**
     * Never blocks a date when used as an exclude entry.
     */
    @Override
    public boolean isExcluded(Date on, String timeZoneID, CalendarProvider provider)
    {
        return false;
    }

    @Override
    public String getStringRepresentation(boolean isInclude)
    {
        SimpleDateFormat dateFormat = TimeFormatter.TIME_FORMAT_12_HOUR;
        String s = "";
        s = getStringRepresentation(isInclude, dateFormat);
        return s;
    }

    @Override
    public String getStringRepresentation(boolean isInclude, SimpleDateFormat formatter)
    {
        String s = "";

        // Produces e.g. "At <start> repeating every 15 minutes"; an everyScale outside the three
        // constants leaves the unit off.
        if (isInclude)
            s += "At " + getStartTimeAsString() + " ";

        s += "repeating every " + every + " ";

        switch (everyScale)
        {
            case EVERY_SCALE_HOURS:
                s += "hours";
                break;
            case EVERY_SCALE_MINUTES:
                s += "minutes";
                break;
            case EVERY_SCALE_SECONDS:
                s += "seconds";
                break;
        }

        return s;
    }

    public int getEvery()
    {
        return every;
    }

    public void setEvery(int every)
    {
        this.every = every;
    }

    static final long serialVersionUID = -2100338077792027622L;

}
