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

/**
 * Definition of a sub schedule that runs on particular days of the week
 */
public class WeeklySubSchedule extends SubSchedule implements Serializable
{
    /**
     * Writes the base-class fields into the same JSON object before daysMask and every, so the
     * output is one flat object. decodeJSON reads the base fields first in the same way.
     */
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.startObject();
        super.encodeJSON(b);
        b.append("daysMask",daysMask);
        b.append("every",every);
        return b.endObject();
    }
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        super.decodeJSON(jb);
        // The decoded array replaces the mask as is. shouldRunToday and equals index it from 0 to
        // 6, so it needs seven entries, with Sunday first.
        this.daysMask = jb.readBooleanArray("daysMask");
        this.every = jb.readInt("every");
        return jb;
    }
    /**
     * Index 0 is Sunday and index 6 is Saturday, following Calendar.DAY_OF_WEEK minus one. The
     * default runs every day.
     */
    private boolean[] daysMask = {true, true, true, true, true, true, true};

    /**
     * Week interval: 1 runs every week and 2 every other week. It is used as a divisor, so zero
     * makes the week checks throw ArithmeticException.
     */
    private int every = 1;

    private static final long serialVersionUID = -3209870671169982657L;

    public boolean[] getDaysMask()
    {
        return daysMask;
    }

    public int getEvery()
    {
        return every;
    }

    public void setEvery(int every)
    {
        this.every = every;
    }

    public void setDaysMask(boolean[] daysMask)
    {
        this.daysMask = daysMask;
    }

    /**
     * This method returns the runtime to use immediately after
     * the passed in time
     * 
     * @param from The time from which the next runtime is to be computed
     * @param timeZoneID The time zone to compute the runtime in
     * @param provider Used to check if date is available
     * 
     * @return The runtime to use immediately after the passed in time
     */
    @Override
    public Date internalGetNextRuntime(Date from, String timeZoneID, CalendarProvider provider)
    {
    	// The cases are tried in order. First, a time before the schedule's start moves to the
    	// start day. Next come today's run time, then a repeat still under way today. Anything
    	// that falls through, including a start day that isn't a run day, uses the next run day.
    	TimeZone z = getTimeZone(timeZoneID);
    	Date d;
    	if(beforeFromDate(from,z))
    	{
    		from = adjustToFromDate(z);
    		if( shouldRunToday(from,z) )
    		{
    			d = runTimeToday(from, z);
    			return checkStillValid(d, z);
    		}
    	}
    	else if( shouldRunToday(from,z) && beforeRuntime(from, z) )
    	{
    		d = runTimeToday(from, z);
    		return checkStillValid(d, z);
    	}
    	else if( shouldRunToday(from, z) && duringRepeat(from, z) )
    	{
    		d = nextRepeat(from, z);
    		return checkStillValid(d, z);
    	}
    	return checkStillValid(runTimeToday(nextRunDay(from, z), z), z);
    }
    
    /**
     * Checks to see if a schedule should run on the day of a given date
     * 
     * @param from The date from which the reference to the sub schedule is to be made
     * @param z The time zone to use
     * 
     * @return true if the sub schedule should run on the day indicated in from, false if not
     */
    private boolean shouldRunToday(Date from, TimeZone z)
    {
        Calendar c1 = Calendar.getInstance(z);
        c1.setTime(from);
        // As in nextRunDay, the day is matched after moving it back by dayOffset.
        if(dayOffset != 0)
        	c1.add(Calendar.DAY_OF_YEAR, -dayOffset);

        // Calendar.MONTH is zero-based, so add one to get 1..12.
        long week1 = getWeek(c1.get(Calendar.DAY_OF_MONTH),
        					c1.get(Calendar.MONTH) + 1,
        					c1.get(Calendar.YEAR));

        long week2 = getWeek(getFrom().getDay(),getFrom().getMonth(),getFrom().getYear());
        // A day counts only in run weeks, counted from the start date's week. For example, with
        // every=2, start week 100 and current week 103, 3 % 2 = 1, so that week is skipped.
        if( ((week1 - week2) % every) != 0) 
        {
        	return false;
        }

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives the mask index.
        return daysMask[c1.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * This method returns the date after Date from that is
     * on the next day of the week + every interval to run the week
     * 
     * @param from The date from which the next run day is to be computed
     * @param z The time zone to use
     * 
     * @return The date after Date from that is on the next day of the week + every interval to run the week,
     *         or null if no such day is found
     */        	
    public Date nextRunDay(Date from, TimeZone z)
    {
        Calendar c = Calendar.getInstance(z);
        c.setTime(from);
        // The date is shifted back by dayOffset for the week arithmetic. It is shifted forward
        // again just before returning.
        if(dayOffset != 0)
        {
        	// Gone forward.  Go backwards.
        	c.add(Calendar.DAY_OF_YEAR,-dayOffset);
        }

        long jday = toJulian(c.get(Calendar.YEAR),c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        long week1 = getWeek(jday);
        int dow1 = getDOW(jday);
        long week2 = getWeek(getFrom().getDay(),getFrom().getMonth(),getFrom().getYear());

        // Weeks until the next run week, from 0 to every-1. For example, with every=3, a
        // difference of 4 gives (3 - 1) % 3 = 2, and a difference of 3 gives 0, meaning this week
        // runs.
        long n = (every - (week1 - week2) % every) % every;
        c.setLenient(true);
        // Not in a run week: jump to the Saturday that ends the last skip week, so that the first
        // day tried below is the Sunday that starts the next run week. dow1 is reset to match.
        if(n > 0)
        {
            n--;
            // skip to the day before the next run week
            n = (6 - dow1) + n*7;
            c.add(Calendar.DAY_OF_MONTH, (int)n);
            jday += n;
            dow1 = 6;
        }

        int i = 1;
        jday++;
        //We want to check to see if the next step (jday)
        //is during a "skip" week. Adjust the position
        //to jump past skipped weeks. The goal is to find
        //the day of month for the first day of a "run" week
        //
        while(daysMask != null && i < 7 * (every + 1))
        {
            week1 = getWeek(jday);
            // Stepping into a skip week advances i past whole skipped weeks. This is checked before
            // the day is tried, so the Sunday after a run week's Saturday is skipped as well.
            n = (every - (week1 - week2) % every) % every;
            if(n > 0)
            {
                i += 7 * n;
                week2 = week1;   // Set the week for the newly found week
            }

            int x = (dow1 + i) % 7;

            // A mask shorter than seven gives null instead of an index exception.
            if(x >= daysMask.length)
            {
                return null;
            }

            if(daysMask[x])
            {
                c.setLenient(true);
                c.add(Calendar.DAY_OF_MONTH,i);

                if(dayOffset != 0)
                {
                	c.add(Calendar.DAY_OF_YEAR, dayOffset);
                }

                return c.getTime();
            }

            jday++; // inc days
            i++;
        }
        return null;
    }

    /**
     * Checks to see if the day indicated by on is covered by
     * the sub schedule
     *
     * @param on The date to check
     * @param timeZoneID The timezone to represent the date in
     * @param provider Used to check if date is available
     *
     * @return true if the sub schedule covers the day indicated in the on field, false if not
     */
    @Override
    public boolean isExcluded(Date on, String timeZoneID, CalendarProvider provider) {
    	TimeZone z = getTimeZone(timeZoneID);
        // True exactly when the day falls on a masked weekday in a run week.
        return shouldRunToday(on, z);
    }

    @Override
    public String getStringRepresentation(boolean isInclude)
    {
        // Uses the 12-hour time format by default.
        SimpleDateFormat dateFormat = TimeFormatter.TIME_FORMAT_12_HOUR;
        String ss = "";
        ss = getStringRepresentation(isInclude, dateFormat);

        return ss;
    }

    @Override
    public String getStringRepresentation(boolean isInclude, SimpleDateFormat formatter)
    {
        String ss = "";

        if(isInclude)
        {
            ss += "At " + getStartTimeAsString() + " o";
        }
        else
        {
            ss += "O";
        }

        // Completes either "At <time> on " or "On " with the shared "n ".
        ss += "n ";
        String s = fillPrintMask(daysMask, 7, new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"});
        String sss = super.toString();
        return ss + s + sss;
    }
    /**
     * Overrides equals from base class.  Performs a comparison of important fields
     * @param obj - the object to compare to for equality
     * @return <code>true</code> if all important fields equals, otherwise <code>false</code>.
     */
     @Override
     public boolean equals(Object obj)
    {
        if( obj instanceof WeeklySubSchedule)
        {
            WeeklySubSchedule wss = (WeeklySubSchedule)obj;
            if( this.getEvery() != wss.getEvery() ) return false;
            // Compares exactly seven entries, so both masks must hold at least seven.
            for( int i = 0; i < 7; i++ )
            {
                if( daysMask[i] != wss.getDaysMask()[i] ) return false;
            }

            return super.equals(obj);

        }
        else
        {
            return false;
        }
    }

}
