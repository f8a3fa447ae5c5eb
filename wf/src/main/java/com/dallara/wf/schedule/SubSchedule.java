package com.dallara.wf.schedule;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.TimeFormatter;
import com.dallara.situate.calendar.CalendarDate;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * One rule of a Schedule (daily, weekly, monthly, periodic, calendar). It holds what all rules
 * share: the days it is valid (from .. until, whole days in the schedule's zone), the time of day
 * it runs (startHour -1 means the times of the calendar's dates), an optional repeat during the
 * day (repeatMode 1: every repeatEvery minutes until repeatUntilHour:repeatUntilMinute), a shift
 * of the run days by dayOffset days and an optional business-day adjustment.
 */
public abstract class SubSchedule implements Serializable, JSONSupport
{
    static final long serialVersionUID = 1L;

    private CalendarDate from;
    private CalendarDate until;
    private int startHour;
    private int startMinute;
    private int startSecond;
    private int repeatMode;
    private int repeatEvery;
    private int repeatUntilHour;
    private int repeatUntilMinute;
    protected int dayOffset;
    private BizDayAdjustment bizDayAdjustment;

    /**
     * Returns the first run time after from, or null if there is none. The subclass finds the
     * run; a business-day adjustment, if set, then moves it.
     */
    public Date getNextRuntime(Date from, String timeZoneID, CalendarProvider provider)
    {
        if (bizDayAdjustment == null || bizDayAdjustment.getAction() == BizDayAdjustment.ADJUST_NONE)
        {
            return internalGetNextRuntime(from, timeZoneID, provider);
        }
        TimeZone z = getTimeZone(timeZoneID);
        // An adjustment may move a run before from; then the rule's following run is tried.
        Date d = from;
        for (int i = 0; i < 50 && d != null; i++)
        {
            d = internalGetNextRuntime(d, timeZoneID, provider);
            if (d == null)
            {
                return null;
            }
            Date adjusted = adjustToBizDay(d, z, provider);
            if (adjusted != null && adjusted.after(from))
            {
                return adjusted;
            }
        }
        return null;
    }

    public abstract Date internalGetNextRuntime(Date from, String timeZoneID, CalendarProvider provider);

    /**
     * True when this rule, used as an exclusion, covers the day of on.
     */
    public abstract boolean isExcluded(Date on, String timeZoneID, CalendarProvider provider);

    public abstract String getStringRepresentation(boolean isInclude);

    public abstract String getStringRepresentation(boolean isInclude, SimpleDateFormat formatter);

    public boolean isCalendarReferenced(String calendarName)
    {
        return bizDayAdjustment != null && bizDayAdjustment.getCalendar() != null
                && bizDayAdjustment.getCalendar().equals(calendarName);
    }

    public void queryDependencies(DependencyQueryEngine e)
    {
        if (bizDayAdjustment != null)
        {
            bizDayAdjustment.queryDependencies(e);
        }
    }

    /**
     * Moves d to a business day (the one before or after, as the adjustment says), then by
     * thenAdjust further business days. Null if none is found within a year.
     */
    private Date adjustToBizDay(Date d, TimeZone z, CalendarProvider provider)
    {
        Calendar c = Calendar.getInstance(z);
        c.setTime(d);
        int step = bizDayAdjustment.getAction() == BizDayAdjustment.ADJUST_DAY_BEFORE ? -1 : 1;
        int n = 0;
        while (!bizDayAdjustment.isBizDay(this, c, provider))
        {
            if (++n > 366)
            {
                return null;
            }
            c.add(Calendar.DAY_OF_YEAR, step);
        }
        int then = bizDayAdjustment.getThenAdjust();
        int dir = then < 0 ? -1 : 1;
        for (int k = 0; k < Math.abs(then); k++)
        {
            n = 0;
            do
            {
                if (++n > 366)
                {
                    return null;
                }
                c.add(Calendar.DAY_OF_YEAR, dir);
            } while (!bizDayAdjustment.isBizDay(this, c, provider));
        }
        return c.getTime();
    }

    // ---------------------------------------------------------------- helpers for the rules

    protected TimeZone getTimeZone(String timeZoneID)
    {
        return timeZoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneID);
    }

    /**
     * Midnight in z at the start of the given day.
     */
    private static Date startOfDay(CalendarDate day, TimeZone z)
    {
        Calendar c = Calendar.getInstance(z);
        c.clear();
        c.set(day.getYear(), day.getMonth() - 1, day.getDay(), 0, 0, 0);
        return c.getTime();
    }

    /**
     * True when d lies before the first valid day.
     */
    protected boolean beforeFromDate(Date d, TimeZone z)
    {
        return from != null && d.before(startOfDay(from, z));
    }

    /**
     * The start of the first valid day.
     */
    protected Date adjustToFromDate(TimeZone z)
    {
        return startOfDay(from, z);
    }

    /**
     * d itself, or null when d is null or after the last valid day.
     */
    protected Date checkStillValid(Date d, TimeZone z)
    {
        if (d == null || until == null)
        {
            return d;
        }
        Calendar c = Calendar.getInstance(z);
        c.setTime(startOfDay(until, z));
        c.add(Calendar.DAY_OF_YEAR, 1);
        return d.before(c.getTime()) ? d : null;
    }

    /**
     * The start time on the day of d (in z), or null when d is null.
     */
    protected Date runTimeToday(Date d, TimeZone z)
    {
        if (d == null)
        {
            return null;
        }
        Calendar c = Calendar.getInstance(z);
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, startHour);
        c.set(Calendar.MINUTE, startMinute);
        c.set(Calendar.SECOND, startSecond);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    protected boolean beforeRuntime(Date d, TimeZone z)
    {
        return d.before(runTimeToday(d, z));
    }

    /**
     * True when d is inside today's repeat window and a repeat is still to come.
     */
    protected boolean duringRepeat(Date d, TimeZone z)
    {
        return nextRepeat(d, z) != null;
    }

    /**
     * The first repeat after d on the day of d, or null when repeats are off or over for the day.
     */
    protected Date nextRepeat(Date d, TimeZone z)
    {
        if (repeatMode == 0 || repeatEvery <= 0)
        {
            return null;
        }
        Date first = runTimeToday(d, z);
        if (d.before(first))
        {
            return null;
        }
        Calendar end = Calendar.getInstance(z);
        end.setTime(d);
        end.set(Calendar.HOUR_OF_DAY, repeatUntilHour);
        end.set(Calendar.MINUTE, repeatUntilMinute);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        long step = repeatEvery * 60000L;
        long k = (d.getTime() - first.getTime()) / step + 1;
        Date next = new Date(first.getTime() + k * step);
        return next.after(end.getTime()) ? null : next;
    }

    /**
     * Days in month (0-based, as Calendar.MONTH) of year.
     */
    protected int getLastDayOfMonth(int month, int year, TimeZone z)
    {
        Calendar c = Calendar.getInstance(z);
        c.clear();
        c.set(year, month, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Calendar.DAY_OF_WEEK (1 = Sunday) of the first day of month (0-based).
     */
    protected int getFirstDOWinMonth(int month, int year, TimeZone z)
    {
        Calendar c = Calendar.getInstance(z);
        c.clear();
        c.set(year, month, 1);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Day of week of the last day of month (0-based), counted from 0 = Sunday like wDay.
     */
    protected int getLastDOWinMonth(int month, int year, TimeZone z)
    {
        Calendar c = Calendar.getInstance(z);
        c.clear();
        c.set(year, month, getLastDayOfMonth(month, year, z));
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Julian day number of a date (month 1-12).
     */
    static long toJulian(int year, int month, int day)
    {
        long a = (14 - month) / 12;
        long y = year + 4800 - a;
        long m = month + 12 * a - 3;
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    protected long julianDateOf(Date d, TimeZone z)
    {
        Calendar c = Calendar.getInstance(z);
        c.setTime(d);
        return toJulian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Day of week of a Julian day number, 0 = Sunday.
     */
    static int getDOW(long jday)
    {
        return (int) ((jday + 1) % 7);
    }

    /**
     * Number of the week (weeks start on Sunday) that holds the Julian day.
     */
    static long getWeek(long jday)
    {
        return (jday + 1) / 7;
    }

    static long getWeek(int day, int month, int year)
    {
        return getWeek(toJulian(year, month, day));
    }

    /**
     * The names whose mask entry is set, joined with ", ".
     */
    static String fillPrintMask(boolean[] mask, int n, String[] names)
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; mask != null && i < n && i < mask.length; i++)
        {
            if (mask[i])
            {
                if (s.length() > 0)
                {
                    s.append(", ");
                }
                s.append(names[i]);
            }
        }
        return s.toString();
    }

    public CalendarDate getFrom()
    {
        return from;
    }

    public void setFrom(CalendarDate from)
    {
        this.from = from;
    }

    public void setUntil(CalendarDate until)
    {
        this.until = until;
    }

    public int getStartHour()
    {
        return startHour;
    }

    public void setStartHour(int startHour)
    {
        this.startHour = startHour;
    }

    public int getStartMinute()
    {
        return startMinute;
    }

    public void setStartMinute(int startMinute)
    {
        this.startMinute = startMinute;
    }

    public int getStartSecond()
    {
        return startSecond;
    }

    public void setStartSecond(int startSecond)
    {
        this.startSecond = startSecond;
    }

    public void setRepeatMode(int repeatMode)
    {
        this.repeatMode = repeatMode;
    }

    protected String getStartTimeAsString()
    {
        return getStartTimeAsString(TimeFormatter.TIME_FORMAT_12_HOUR);
    }

    protected String getStartTimeAsString(SimpleDateFormat formatter)
    {
        if (startHour < 0)
        {
            return "the calendar's times";
        }
        SimpleDateFormat f = (SimpleDateFormat) formatter.clone();
        Calendar c = Calendar.getInstance(f.getTimeZone());
        c.set(Calendar.HOUR_OF_DAY, startHour);
        c.set(Calendar.MINUTE, startMinute);
        c.set(Calendar.SECOND, startSecond);
        return f.format(c.getTime());
    }

    private static String dateString(CalendarDate d)
    {
        return d.getMonth() + "/" + d.getDay() + "/" + d.getYear();
    }

    /**
     * The part of the description that all rules share (repeat, offset, adjustment, valid days).
     */
    @Override
    public String toString()
    {
        String s = "";
        if (repeatMode != 0 && repeatEvery > 0)
        {
            s += ", repeating every " + repeatEvery + " minutes until "
                    + String.format("%d:%02d", repeatUntilHour, repeatUntilMinute);
        }
        if (dayOffset != 0)
        {
            s += ", offset by " + dayOffset + " days";
        }
        if (bizDayAdjustment != null)
        {
            s += bizDayAdjustment.getStringRepresentation();
        }
        if (from != null)
        {
            s += " starting " + dateString(from);
        }
        if (until != null)
        {
            s += " until " + dateString(until);
        }
        return s;
    }

    /**
     * Writes the shared fields into the object the subclass has opened.
     */
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.append("from", from).append("until", until).append("startHour", startHour).append("startMinute", startMinute)
                .append("startSecond", startSecond).append("repeatMode", repeatMode)
                .append("repeatEvery", repeatEvery).append("repeatUntilHour", repeatUntilHour)
                .append("repeatUntilMinute", repeatUntilMinute).append("dayOffset", dayOffset)
                .append("bizDayAdjustment", bizDayAdjustment);
        return b;
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        from = jb.readObject(CalendarDate.class, "from");
        until = jb.readObject(CalendarDate.class, "until");
        startHour = jb.readInt("startHour");
        startMinute = jb.readInt("startMinute");
        startSecond = jb.readInt("startSecond");
        repeatMode = jb.readInt("repeatMode");
        repeatEvery = jb.readInt("repeatEvery");
        repeatUntilHour = jb.readInt("repeatUntilHour");
        repeatUntilMinute = jb.readInt("repeatUntilMinute");
        dayOffset = jb.readInt("dayOffset");
        bizDayAdjustment = jb.readObject(BizDayAdjustment.class, "bizDayAdjustment");
        return jb;
    }

    private static boolean sameDay(CalendarDate a, CalendarDate b)
    {
        if (a == null || b == null)
        {
            return a == b;
        }
        return a.getYear() == b.getYear() && a.getMonth() == b.getMonth() && a.getDay() == b.getDay();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SubSchedule))
        {
            return false;
        }
        SubSchedule o = (SubSchedule) obj;
        return sameDay(from, o.from) && sameDay(until, o.until) && startHour == o.startHour
                && startMinute == o.startMinute && startSecond == o.startSecond
                && repeatMode == o.repeatMode && repeatEvery == o.repeatEvery
                && repeatUntilHour == o.repeatUntilHour && repeatUntilMinute == o.repeatUntilMinute
                && dayOffset == o.dayOffset && Objects.equals(bizDayAdjustment, o.bizDayAdjustment);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(startHour, startMinute, startSecond, repeatMode, dayOffset);
    }
}
