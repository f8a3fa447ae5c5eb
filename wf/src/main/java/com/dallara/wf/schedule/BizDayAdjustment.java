package com.dallara.wf.schedule;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.calendar.CalendarDate;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

// TODO: rename this class. BDA is not exactly a subschedule.
public class BizDayAdjustment
	implements Cloneable, Serializable, JSONSupport
{
	private static final long serialVersionUID = 662199436355884437L;

    /**
     * Indexed by the value of schedule.getDOW, with Sunday at index 0 to match the labels in
     * getStringRepresentation. The default marks Monday to Friday as business days. isBizDay
     * requires exactly 7 entries.
     */
    private boolean[] daysMask = { false, true, true, true, true, true, false };
    private String calendar = null;
    private int action = ADJUST_NONE;
    private int thenAdjust = 0;
    
    public static final int ADJUST_NONE = 0;
    public static final int ADJUST_DAY_BEFORE =	1;
    public static final int ADJUST_DAY_AFTER =	2;
    
	public JSONUtils.JBuilder encodeJSON(final JSONUtils.JBuilder b) throws NoJSONMappingException
	{
		b.startObject();
		return b.append("daysMask", daysMask)
			.append("calendar", calendar)
			.append("action", action)
			.append("thenAdjust", thenAdjust)
			.endObject();
	}
	
	public JSONUtils.JReader decodeJSON(final JSONUtils.JReader jb) throws JSONException
	{
		daysMask = jb.readBooleanArray("daysMask");
		calendar = jb.readString("calendar");
		action = jb.readInt("action");
		// thenAdjust is optional in the JSON. When it is absent the field keeps its current value,
		// which is 0 for a new instance.
		if (jb.hasMember("thenAdjust"))
		{
			thenAdjust = jb.readInt("thenAdjust");
		}
		return jb;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone is shallow, so the daysMask array is copied to keep the clone independent.
		final BizDayAdjustment bda = (BizDayAdjustment) super.clone();
		if (daysMask != null)
		{
			bda.daysMask = daysMask.clone();
		}
		
		return bda;
	}
	
	public int getThenAdjust()
	{
		return thenAdjust;
	}

	public void setThenAdjust(int thenAdjust)
	{
		this.thenAdjust = thenAdjust;
	}

	public boolean[] getDaysMask()
	{
		return daysMask;
	}

	public void setDaysMask(boolean[] daysMask)
	{
		this.daysMask = daysMask;
	}

	public String getCalendar()
	{
		return calendar;
	}

	public void setCalendar(String calendar)
	{
		this.calendar = calendar;
	}

	public int getAction()
	{
		return action;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public boolean isBizDay(final SubSchedule schedule, final Calendar cal, final CalendarProvider provider)
	{
		// see if its on a biz day just based on the dow
		// i think start hour/minute is not relevant.		
	    long jday = SubSchedule.toJulian(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		final int dow = schedule.getDOW(jday);
		// A null mask, or one whose length is not 7, means no day counts as a business day.
		if (daysMask == null || daysMask.length != 7 || !daysMask[dow])
		{
			return false;
		}
		
		// next look in the list of calendar days, if any, for an all-day event.
		// If you find any, that makes the day not a biz day.
		if (calendar != null)
		{
			// for now our calendar date code only gets whole days.
			// so if we find any full days that exist on this date,
			// we say that the day is not a business day. 
			final List<CalendarDate> dates = provider.getDates(calendar, cal.getTime(), 10);
	
			// no dates available. assume its a biz day.
			if (dates == null)
			{
				// When the provider has no dates, only the weekday test decides.
				return true;
			}
			
			// find any all-day event on this date.
			final int day = cal.get(Calendar.DAY_OF_MONTH);
			final int month = cal.get(Calendar.MONTH) + 1;
			final int year = cal.get(Calendar.YEAR);
			for (CalendarDate d : dates)
			{
				// Only entries with duration -1 or 86400 make the day a non-business day. Shorter
				// entries on the same date are ignored.
				if (year == d.getYear() && month == d.getMonth() && day == d.getDay())
				{
					// TODO: think about if there is a scenario where this check is bad. Maybe should go a little further than midnight?
					if (d.getDuration() == -1 || d.getDuration() == 86400)
					{
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	public String getStringRepresentation()
	{
		if (action == ADJUST_NONE)
		{
			return "";
		}
		
		String ss = " (if not a business day in ";

		ss += SubSchedule.fillPrintMask(daysMask, 7, new String[] {
				"Sunday",
				"Monday",
				"Tuesday",
				"Wednesday",
				"Thursday",
				"Friday",
				"Saturday"});

		if (calendar != null)
		{
			ss += " or on days in " + calendar;
		}

		ss += ", ";
		// Any action other than ADJUST_DAY_BEFORE, including unknown values, is described as next
		// business day.
		if (action == ADJUST_DAY_BEFORE)
		{
			ss += "run the previous business day";
		}
		else
		{
			ss += "run on the next business day";
		}
		
		// The sign of thenAdjust gives the direction. For example, -2 renders as "subtract 2
		// additional business days".
		if (thenAdjust != 0)
		{
			ss += ", then ";
        	if (thenAdjust > 0)
        	{
                ss += "add";
        	}
        	else
        	{
        		ss += "subtract";
        	}
        	ss += " " + Math.abs(thenAdjust);
			ss += " additional business day";
			if (Math.abs(thenAdjust) > 1)
			{
				ss += "s";
			}
        }

		ss += ")";
		return ss;
	}

    @Override
    public int hashCode()
    {
        // thenAdjust is left out of the hash. Equal objects still hash equally, because equals
        // also requires equal action, calendar and mask.
        int hash = 7;
        hash = 37 * hash + Arrays.hashCode(this.daysMask);
        hash = 37 * hash + Objects.hashCode(this.calendar);
        hash = 37 * hash + this.action;
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final BizDayAdjustment other = (BizDayAdjustment) obj;
        if (this.action != other.action)
        {
            return false;
        }
        if (this.thenAdjust != other.thenAdjust)
        {
            return false;
        }
        if (!Objects.equals(this.calendar, other.calendar))
        {
            return false;
        }
        if (!Arrays.equals(this.daysMask, other.daysMask))
        {
            return false;
        }
        return true;
    }
	
	public void queryDependencies(final DependencyQueryEngine e) {
		if (calendar != null)
		{
			// 3: calendar scope
        	e.testMatch(DependencyQuery2.OBJ_CALENDAR, calendar);
		}
	}
}
