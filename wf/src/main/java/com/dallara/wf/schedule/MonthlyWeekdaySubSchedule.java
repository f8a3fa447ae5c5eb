/*
 * Decides whether a date falls on a chosen occurrence (n-th, last or every) of a weekday in a set
 * of selected months, finds the next such run time, writes its settings to JSON and describes them
 * in English. internalGetNextRuntime picks one of three results: a run later on the start day, the
 * next repeat from nextRepeat, or the run time on the day found by nextRunDay. Each result passes
 * through checkStillValid. shouldRunToday and nextRunDay both shift the date back by dayOffset
 * before testing, and nextRunDay shifts the found day forward again, so the weekday rule is
 * matched dayOffset days before the actual run. isExcluded reuses shouldRunToday, so an exclude
 * entry blocks exactly the days an include entry would run on.
 */
package com.dallara.wf.schedule;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.TimeFormatter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MonthlyWeekdaySubSchedule extends SubSchedule implements Serializable
{
    /**
     * Values for nWeek: 0 to 4 select the first to fifth occurrence of wDay in the month,
     * LAST_WEEK_OF_MONTH its final occurrence and EVERY_WEEK_OF_MONTH every occurrence.
     */
    public static final int FIRST_WEEK_OF_MONTH = 0;
    public static final int SECOND_WEEK_OF_MONTH = 1;
    public static final int THIRD_WEEK_OF_MONTH = 2;
    public static final int FOURTH_WEEK_OF_MONTH = 3;
    public static final int FIFTH_WEEK_OF_MONTH = 4;
    public static final int LAST_WEEK_OF_MONTH = 5;
    public static final int EVERY_WEEK_OF_MONTH = 6;

    /**
     * Indexed by Calendar.MONTH, so index 0 is January; shouldRunToday and nextRunDay index it
     * directly, so it needs at least 12 entries.
     */
    private boolean[] months;
    private int nWeek;
    /**
     * Day of week from 0 for Sunday to 6 for Saturday, compared against Calendar.DAY_OF_WEEK minus
     * one.
     */
    private int wDay;

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        // The base class writes its fields into the object opened here, so startObject must come
        // before super.encodeJSON and endObject after this class's own fields.
        b.startObject();
        super.encodeJSON(b);
        return b.append("nWeek", nWeek).append("wDay", wDay).append("months", months).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        super.decodeJSON(jb);
        nWeek = jb.readInt("nWeek");
        wDay = jb.readInt("wDay");
        months = jb.readBooleanArray("months");
        return jb;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || getClass() != obj.getClass())
            return false;
        final MonthlyWeekdaySubSchedule other = (MonthlyWeekdaySubSchedule) obj;
        // Arrays.equals compares the month flags element by element, so separate arrays with equal
        // contents count as equal; super.equals checks the inherited fields last.
        if (!Arrays.equals(this.months, other.months))
            return false;
        if (this.nWeek != other.nWeek)
            return false;
        if (this.wDay != other.wDay)
            return false;
        return super.equals(obj);
    }

    @Override
    public Date internalGetNextRuntime(Date from, String timeZoneID, CalendarProvider provider)
    {
        TimeZone z = getTimeZone(timeZoneID);

        // When from lies before the sub-schedule's start date, only the day from adjustToFromDate
        // is tested here, and the code then falls back to nextRunDay.
        if (beforeFromDate(from, z))
        {
            from = adjustToFromDate(z);
            if (shouldRunToday(from, z))
            {
                return checkStillValid(runTimeToday(from, z), z);
            }
        }
        else
        {
            if (shouldRunToday(from, z) && beforeRuntime(from, z))
            {
                Date d = runTimeToday(from, z);
                return checkStillValid(d, z);
            }
            else if (shouldRunToday(from, z) && duringRepeat(from, z))
            {
                Date d = nextRepeat(from, z);
                return checkStillValid(d, z);
            }
        }

        // Reached when the current day doesn't match, or when its run and repeats are over;
        // nextRunDay looks for a matching day strictly after from's day.
        return checkStillValid(runTimeToday(nextRunDay(from, z), z), z);
    }

    private boolean shouldRunToday(Date from, TimeZone z)
    {
        Calendar c = Calendar.getInstance(z);
        c.setTime(from);
        // Undo dayOffset so the weekday rule is tested against the day the offset counts from;
        // e.g. with dayOffset 2, a Wednesday run matches a Monday rule.
        if (dayOffset != 0)
            c.add(Calendar.DAY_OF_YEAR, -dayOffset);

        int month = c.get(Calendar.MONTH);
        if (months[month] == false)
            return false;

        int wom = c.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        // DAY_OF_WEEK_IN_MONTH is 1-based (days 1-7 are 1, 8-14 are 2), the same n-th weekday that
        // nextRunDay counts, hence wom - 1. EVERY_WEEK_OF_MONTH (6) skips the week test entirely.
        if (nWeek < LAST_WEEK_OF_MONTH && nWeek != (wom - 1))
            return false;
        // The last wDay is the month's last day stepped back n days, where n is ldow minus wDay
        // brought into 0..6; e.g. lday 31, ldow 1, wDay 3 gives n = -2 + 7 = 5, so day 26.
        if (nWeek == LAST_WEEK_OF_MONTH)
        {
            int ldow = getLastDOWinMonth(month, c.get(Calendar.YEAR), z);
            int lday = getLastDayOfMonth(month, c.get(Calendar.YEAR), z); // last day
                                                                          // of month
            int n = ldow - wDay;
            if (n < 0)
                n += 7;
            lday = lday - n;
            if (c.get(Calendar.DAY_OF_MONTH) != lday)
                return false;
        }
        // Even after the week test passes, the weekday itself must equal wDay; Calendar numbers
        // Sunday as 1, hence the minus one.
        int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (dow != wDay)
            return false;
        return true;
    }

    /**
     * Searches the rest of from's offset-shifted month first, then the following 12 months, and
     * returns the found day moved forward by dayOffset; the time of day is left as in from.
     * Returns null when none of those months yields a day.
     */
    private Date nextRunDay(Date from, TimeZone z)
    {
        Calendar c = Calendar.getInstance(z);
        c.setTime(from);
        if (dayOffset != 0)
            c.add(Calendar.DAY_OF_YEAR, -dayOffset);

        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        if (nWeek == LAST_WEEK_OF_MONTH)
        {
            if (months[month])
            {
                int ldow = getLastDOWinMonth(month, year, z);
                int lday = getLastDayOfMonth(month, year, z); // last day of
                                                              // month
                int n = ldow - wDay;
                if (n < 0)
                    n += 7;
                lday = lday - n;

                int day2 = c.get(Calendar.DATE);
                // Only a strictly later day counts: on the last wDay itself the search moves on to
                // later months.
                if (lday > day2)
                {
                    c.set(Calendar.DATE, lday);
                    if (dayOffset != 0)
                        c.add(Calendar.DAY_OF_YEAR, dayOffset);
                    return c.getTime();
                }
            }
        }
        else if (nWeek == EVERY_WEEK_OF_MONTH)
        {
            if (months[month])
            {
                int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
                // x is 1 to 7 days ahead; e.g. dow 3 and wDay 3 give x = 7, the same weekday next
                // week and never today.
                int x = wDay - dow;
                if (x <= 0)
                    x += 7;
                c.add(Calendar.DATE, x);
                // Adding x can cross into the next month; if that month isn't selected, the month
                // loop below takes over.
                if (months[c.get(Calendar.MONTH)])
                {
                    if (dayOffset != 0)
                        c.add(Calendar.DAY_OF_YEAR, dayOffset);
                    return c.getTime();
                }
            }
        }
        else
        {
            // The arithmetic treats first as the weekday of the month's 1st in wDay's numbering; a
            // wDay earlier in the week than first only occurs first in the following week, so
            // nWeek is bumped. E.g. first 3, wDay 1, nWeek 0: adjN 1, day1 = 7 + 1 - 3 + 1 = 6.
            int first = getFirstDOWinMonth(month, year, z) - 1;
            int adjN = wDay < first ? nWeek + 1 : nWeek;
            int day1 = adjN * 7 + wDay - first + 1;

            int day2 = c.get(Calendar.DATE);
            // For FIFTH_WEEK_OF_MONTH, day1 can pass the month's end; that month then has no run
            // and the search moves on.
            if ((months[month] && day1 > day2 && day1 <= getLastDayOfMonth(month, year, z)))
            {
                c.set(Calendar.DATE, day1);
                if (dayOffset != 0)
                    c.add(Calendar.DAY_OF_YEAR, dayOffset);
                return c.getTime();
            }
        }

        // Check Over the next 12 months
        for (int i = 0; i < 12; i++)
        {
            // month is advanced before the first test, so the 12 passes cover the following twelve
            // months and end at the same month a year later.
            if (++month == 12)
            {
                month = 0;
                year++;
            }
            if (months[month])
            {
                // YEAR, MONTH and DATE are all set before any field is read back, so the chosen
                // day number is applied to the new month.
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                if (nWeek == LAST_WEEK_OF_MONTH)
                {
                    int ldow = getLastDOWinMonth(month, year, z);
                    int lday = getLastDayOfMonth(month, year, z); // last day of
                                                                  // month
                    int n = ldow - wDay;
                    if (n < 0)
                        n += 7;
                    lday = lday - n;
                    c.set(Calendar.DATE, lday);
                    if (dayOffset != 0)
                        c.add(Calendar.DAY_OF_YEAR, dayOffset);
                    return c.getTime();
                }
                else if (nWeek == EVERY_WEEK_OF_MONTH)
                {
                    int first = getFirstDOWinMonth(month, year, z) - 1;
                    // Only the first occurrence is wanted here, so adjN is just 0 or 1.
                    int adjN = wDay < first ? 1 : 0;
                    int day1 = adjN * 7 + wDay - first + 1;
                    c.set(Calendar.DATE, day1);
                    if (dayOffset != 0)
                        c.add(Calendar.DAY_OF_YEAR, dayOffset);
                    return c.getTime();
                }
                else
                {
                    int first = getFirstDOWinMonth(month, year, z) - 1;
                    int adjN = wDay < first ? nWeek + 1 : nWeek;
                    int day1 = adjN * 7 + wDay - first + 1;
                    // Months without a fifth occurrence are skipped rather than rolled into the
                    // next month.
                    if (day1 > getLastDayOfMonth(month, year, z))
                        continue;
                    c.set(Calendar.DATE, day1);
                    if (dayOffset != 0)
                        c.add(Calendar.DAY_OF_YEAR, dayOffset);
                    return c.getTime();
                }
            }
        }

        return null;
    }

    /**
     * Used when this sub-schedule sits in an exclude list: a date is excluded exactly when its day
     * matches the rule, whatever its time of day.
     */
    @Override
    public boolean isExcluded(Date on, String timeZoneID, CalendarProvider provider)
    {
        TimeZone z = getTimeZone(timeZoneID);
        return shouldRunToday(on, z);
    }

    /**
     * The array is returned and stored without copying, so changes through either reference affect
     * this schedule.
     */
    public boolean[] getMonths()
    {
        return months;
    }

    public void setMonths(boolean[] months)
    {
        this.months = months;
    }

    public int getNWeek()
    {
        return nWeek;
    }

    public void setNWeek(int nWeek)
    {
        this.nWeek = nWeek;
    }

    public int getWDay()
    {
        return wDay;
    }

    public void setWDay(int wDay)
    {
        this.wDay = wDay;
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

        // The pieces join as "At <start time> On ..." or just "On ...", e.g. "On the last Friday
        // in March", followed by the base class text.
        if (isInclude)
            s += "At " + getStartTimeAsString() + " O";
        else
            s += "O";

        s += "n";

        if (nWeek == EVERY_WEEK_OF_MONTH)
            s += " every ";
        else
        {
            s += " the ";
            // A value outside 0 to 5 adds no ordinal word.
            switch (nWeek)
            {
                case FIRST_WEEK_OF_MONTH:
                    s += "first";
                    break;
                case SECOND_WEEK_OF_MONTH:
                    s += "second";
                    break;
                case THIRD_WEEK_OF_MONTH:
                    s += "third";
                    break;
                case FOURTH_WEEK_OF_MONTH:
                    s += "fourth";
                    break;
                case FIFTH_WEEK_OF_MONTH:
                    s += "fifth";
                    break;
                case LAST_WEEK_OF_MONTH:
                    s += "last";
                    break;
            }
            s += " ";
        }

        // wDay is zero based, starting at Sunday
        switch (wDay)
        {
            case 0:
                s += "Sunday";
                break;
            case 1:
                s += "Monday";
                break;
            case 2:
                s += "Tuesday";
                break;
            case 3:
                s += "Wednesday";
                break;
            case 4:
                s += "Thursday";
                break;
            case 5:
                s += "Friday";
                break;
            case 6:
                s += "Saturday";
                break;
        }

        // If every flag is true (an empty array also counts), the text reads "of every month";
        // otherwise fillPrintMask lists the selected month names.
        boolean allMonths = true;
        for (boolean bMonth : months)
        {
            allMonths = allMonths && bMonth;
        }

        if (allMonths)
            s += " of every month";
        else
            s += " in "
                    + fillPrintMask(months, 12, new String[] { "January", "Feburary", "March", "April", "May", "June", "July", "August", "September", "October", "November",
                            "December" });

        s += super.toString();

        return s;
    }

    static final long serialVersionUID = -3879499793409947153L;

}
