package com.dallara.wf.schedule;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.datetime.TimeAndZone;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Describes when a job is to be run.
 */
public class Schedule implements Cloneable, Serializable, JSONSupport
{
    private ArrayList<SubSchedule> includeSchedules = new ArrayList<SubSchedule>();
    private ArrayList<SubSchedule> excludeSchedules = new ArrayList<SubSchedule>();

    private String timeZoneID;
    private boolean preventConcurrency = true;

    public static String[] getTimeZoneIDs()
    {
        return TimeZone.getAvailableIDs();
    }

    public ArrayList<SubSchedule> getExcludeSchedules()
    {
        return excludeSchedules;
    }

    public void setExcludeSchedules(ArrayList<SubSchedule> excludeSchedules)
    {
        this.excludeSchedules = excludeSchedules;
    }

    public ArrayList<SubSchedule> getIncludeSchedules()
    {
        return includeSchedules;
    }

    public void setIncludeSchedules(ArrayList<SubSchedule> includeSchedules)
    {
        this.includeSchedules = includeSchedules;
    }

    /**
     * Precedence is the schedule's own zone, then a non-empty caller default, then the JVM default
     * zone.
     */
    private String getTimeZoneID(String vs)
    {
        if (timeZoneID != null)
            return timeZoneID;

        if (vs != null && vs.length() > 0)
            return vs;

        return TimeZone.getDefault().getID();
    }

    /**
     * Get the next time this schedule will run.
     * 
     * @param result time and zone to which the result will be set
     * @param from time to start from
     * @param provider calendar provider enabling schedules to be based on calendars
     * @param defaultTimeZoneID the zone to use if one not set on the scedule
     * @return true if a time was determined OK, false if no valid run time could be
     * determined
     */
    public boolean getNextRuntime(TimeAndZone result, Date from, CalendarProvider provider, String defaultTimeZoneID)
    {
        String z = getTimeZoneID(defaultTimeZoneID);
        Date d = getNextRuntime(from, provider, defaultTimeZoneID, z);
        if (d != null)
        {
            result.setTime(d.getTime());
            result.setZoneId(z);
            return true;
        }
        return false;
    }

    /**
     * Get the next time this schedule will run.
     * 
     * @param from time to start from
     * @param provider calendar provider enabling schedules to be based on calendars
     * @param defaultTimeZoneID the zone to use if one not set on the scedule
     * @return a date, or null if there is no next run time.
     */
    public Date getNextRuntime(Date from, CalendarProvider provider, String defaultTimeZoneID)
    {
        String z = getTimeZoneID(defaultTimeZoneID);
        Date d = getNextRuntime(from, provider, defaultTimeZoneID, z);
        return d;
    }

    private Date getNextRuntime(Date from, CalendarProvider provider, String defaultTimeZoneID, String z)
    {
        // Each pass asks every include entry for its next time after from and keeps the earliest
        // one that is not excluded. If every candidate is excluded or none exists, from moves to
        // the next midnight in zone z and the pass repeats. Fifty passes bound the search, so it
        // looks roughly 50 days ahead at most.
        Date selected = null;

        // to avoid infinite loop, only try up to 50 times
        for (int i = 0; i < 50; i++)
        {
            Date nextDate = null;
            if (includeSchedules != null)
            {
                for (SubSchedule s : includeSchedules)
                {
                    // The zone passed is the resolved zone z, not the raw default.
                    Date d = s.getNextRuntime(from, z, provider);
                    if (d != null)
                    {
                        if (nextDate == null)
                            nextDate = d;
                        else if (d.compareTo(nextDate) < 0)
                            nextDate = d;

                        if (nextDate != null)
                        {
                            // The exclusion test and the selection use d; nextDate only marks that
                            // some candidate existed.
                            if (!isExcluded(d, provider, defaultTimeZoneID))
                            {
                                if (selected == null)
                                    selected = d;
                                else if (d.compareTo(selected) < 0)
                                    selected = d;
                            }
                        }
                    }
                }

                // An excluded earlier candidate may be followed by a run of its own before selected,
                // so selected is returned only once no candidate comes before it.
                if (selected != null && (nextDate == null || !selected.after(nextDate)))
                {
                    return selected;
                }

                // reset
                Calendar moveFrom = Calendar.getInstance(TimeZone.getTimeZone(z));
                // Next day at 00:00:00 in zone z; milliseconds are carried over from from.
                moveFrom.setTime(from);
                moveFrom.add(Calendar.DAY_OF_YEAR, 1);
                moveFrom.set(Calendar.HOUR_OF_DAY, 0);
                moveFrom.set(Calendar.MINUTE, 0);
                moveFrom.set(Calendar.SECOND, 0);
                from = moveFrom.getTime();

                nextDate = from;
            }

            from = nextDate;
            // Only a null includeSchedules leaves nextDate null here; an empty list keeps looping
            // until all 50 passes are used.
            if (nextDate == null)
                return null;
        }

        // could not work out a next date
        return null;
    }

    private boolean isExcluded(Date d, CalendarProvider provider, String defaultTimeZoneID)
    {
        // c1 holds the candidate instant d, so an exclude entry applies only if it is valid at
        // d.
        java.util.Calendar c1 = java.util.Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneID(defaultTimeZoneID)));
        c1.setTime(d);
        if (excludeSchedules != null)
        {
            for (SubSchedule s : excludeSchedules)
            {

                if (isSubScheduleValid(s, c1.getTime(), c1.getTimeZone()) && s.isExcluded(d, getTimeZoneID(defaultTimeZoneID), provider))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public String getTimeZoneID()
    {
        return timeZoneID;
    }

    public void setTimeZoneID(String timeZoneID)
    {
        this.timeZoneID = timeZoneID;
    }

    public boolean isPreventConcurrency()
    {
        return preventConcurrency;
    }

    public void setPreventConcurrency(boolean preventConcurrency)
    {
        this.preventConcurrency = preventConcurrency;
    }

    private boolean isSubScheduleValid(SubSchedule ss, Date d, TimeZone tz)
    {
        if (ss.beforeFromDate(d, tz))
            return false;

        if (ss.checkStillValid(d, tz) == null)
            return false;

        return true;
    }

    @Override
    public Object clone()
    {
        Schedule s = new Schedule();

        // ArrayList.clone is shallow, so the copy shares the same SubSchedule objects with the
        // original.
        s.excludeSchedules = (ArrayList<SubSchedule>) excludeSchedules.clone();
        s.includeSchedules = (ArrayList<SubSchedule>) includeSchedules.clone();

        if (timeZoneID == null)
            s.timeZoneID = null;
        else
            s.timeZoneID = new String(timeZoneID);

        s.setPreventConcurrency(isPreventConcurrency());
        return s;
    }

    /**
     * Is a given calendar referenced somewhere inside this schedule
     */
    public boolean isCalendarReferenced(String name)
    {
        for (SubSchedule s : includeSchedules)
        {
            if (s.isCalendarReferenced(name))
                return true;
        }
        for (SubSchedule s : excludeSchedules)
        {
            if (s.isCalendarReferenced(name))
                return true;
        }
        return false;
    }

    static final long serialVersionUID = 3081244430726495383L;

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.startObject();
        return b.append("includeSchedules", includeSchedules).append("excludeSchedules", excludeSchedules).append("timeZoneID", timeZoneID).append("preventConcurrency",
                preventConcurrency).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        // The keys match encodeJSON; each list is rebuilt as SubSchedule elements.
        includeSchedules = jb.readArrayList(SubSchedule.class, "includeSchedules");
        excludeSchedules = jb.readArrayList(SubSchedule.class, "excludeSchedules");
        timeZoneID = jb.readString("timeZoneID");
        preventConcurrency = jb.readBoolean("preventConcurrency");
        return jb;
    }

    public void queryDependencies(DependencyQueryEngine e)
    {
        // 10 is the schedule time zone parameter id
        if (timeZoneID != null)
            e.testMatch(DependencyQuery2.OBJ_TIMEZONE, timeZoneID);

        for (SubSchedule s : includeSchedules)
            s.queryDependencies(e);

        for (SubSchedule s : excludeSchedules)
            s.queryDependencies(e);
    }
}
