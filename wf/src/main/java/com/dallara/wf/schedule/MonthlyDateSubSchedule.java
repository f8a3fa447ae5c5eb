/*
 * Runs a job on chosen days of the month in chosen months, optionally also on each month's last
 * day, with every match shifted later by the inherited dayOffset. shouldRunToday undoes the offset
 * and tests one date; nextRunDay undoes it, searches forward month by month for the next selected
 * day, then reapplies it. internalGetNextRuntime combines them with the base class's start time,
 * repeat window and first valid date, and isExcluded reuses shouldRunToday. The days, months and
 * lastDayOfMonth fields also drive JSON, the text form and equality.
 */
package com.dallara.wf.schedule;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.TimeFormatter;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MonthlyDateSubSchedule extends SubSchedule implements Serializable
{
	/**
	 * Days of the month to run on, 1-based; null behaves like an empty list.
	 */
	private int[] days = null;
	/**
	 * Twelve flags indexed by Calendar.MONTH, so index 0 is January; it must be non-null with 12
	 * entries, as it is indexed without checks.
	 */
	private boolean[] months = null;
	/**
	 * When set, each enabled month's final day also matches, whatever its length.
	 */
	private boolean lastDayOfMonth = false;

	// increment this default serialVersionUID if you change the serial form of this class
	private static final long serialVersionUID = 4485491467911532231L;

	public MonthlyDateSubSchedule() {}

	@Override
	public JSONUtils.JBuilder encodeJSON(final JSONUtils.JBuilder b) throws NoJSONMappingException
	{
		b.startObject();
		super.encodeJSON(b);
		return b.append("days", days)
			.append("months", months)
			.append("lastDayOfMonth", lastDayOfMonth)
			.endObject();
	}

	@Override
	public JSONUtils.JReader decodeJSON(final JSONUtils.JReader jb) throws JSONException
	{
		super.decodeJSON(jb);
		days = jb.readIntegerArray("days");
		months = jb.readBooleanArray("months");
		lastDayOfMonth = jb.readBoolean("lastDayOfMonth");
		return jb;
	}

	@Override
	public void queryDependencies(final DependencyQueryEngine e) {
    	super.queryDependencies(e);
	}

    @Override
	public Date internalGetNextRuntime(Date from, final String timeZoneID, final CalendarProvider p)
	{
		final TimeZone z = getTimeZone(timeZoneID);
		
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

		// will run at some date in the future.
		return checkStillValid(runTimeToday(nextRunDay(from, z), z), z);
	}

	private boolean shouldRunToday(final Date from, final TimeZone z)
	{
		final Calendar c = Calendar.getInstance(z);
		c.setTime(from);
		
		// Subtracting dayOffset maps the date back onto a selected day; e.g. with day 15 selected
		// and dayOffset 2, the 17th matches because shifting it back gives the 15th.
		if (dayOffset != 0)
		{
			c.add(Calendar.DAY_OF_YEAR, -dayOffset);
		}
		
		final int month = c.get(Calendar.MONTH);
		if (!months[month])
		{
			return false;
		}
		
		final int day = c.get(Calendar.DAY_OF_MONTH);
		// getActualMaximum uses the shifted month and year, so the last day is 28 or 29 for
		// February and 30 or 31 otherwise.
		if (lastDayOfMonth && day == c.getActualMaximum(Calendar.DAY_OF_MONTH))
		{
			return true;
		}
		
		for (int i = 0; days != null && i < days.length; i++)
		{
			if (days[i] == day)
			{
				return true;
			}
		}
		
		return false;
	}
	
	private Date nextRunDay(final Date from, final TimeZone z)
	{
		final Calendar c = Calendar.getInstance(z);
		c.setTime(from);
		
		if (dayOffset != 0)
		{
			c.add(Calendar.DAY_OF_YEAR, -dayOffset);
		}
		
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int year = c.get(Calendar.YEAR);
		
		// 49 months span more than a full four-year leap cycle, so a day such as 29 that fits
		// February only in leap years can still be found.
		final int lim = 12*4+1; // number of months to search
		
		for (int k = 0; k < lim; k++)
		{
			if (months[month])
			{
				// find one
				boolean foundOne = false;
				
				int last = getLastDayOfMonth(month, year, z);
				// 99 lies above any day of month and means no candidate yet; only days after the
				// current day and within this month's length count, so day 31 is skipped in a
				// 30-day month.
				int fd = 99;
				for (int j = 0; days != null && j < days.length; j++)
				{
					foundOne = true;
					if (days[j] > day && days[j] <= last && days[j] < fd)
				    {
						fd = days[j];
				   	}
				}
				// The last day is offered only while the current day has not reached it.
				if (lastDayOfMonth)
				{
					foundOne = true;
					if (day < last && last < fd) 
					{
						fd = last;
					}
				}

				// foundOne stays false only when days is null or empty and lastDayOfMonth is off,
				// so no date could ever match and the search stops.
				if (!foundOne)
				{
					return null;
				}
				
				if (fd != 99)
				{
					// c keeps from's time of day; the offset is added back to give the real run
					// date. E.g. days {31} from April 10 skips April, which has 30 days, and
					// returns May 31.
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, month);
					c.set(Calendar.DAY_OF_MONTH, fd);
					if (dayOffset != 0)
					{
						c.add(Calendar.DAY_OF_YEAR, dayOffset);
					}
					return c.getTime();
				}
			}

			// move on to the next enabled month
			day = 0;
			// day was reset to 0 above so any selected day of the next month qualifies.
			month++;
			if (month == 12)
			{
				month = 0;
				year++;
			}
			int i;
			// Up to 13 steps skip disabled months; if all are disabled the loop runs out with i at
			// 13.
			for (i = 0; i < 13; i++)
			{
				if (!months[month])
				{
					month++;
					if (month == 12)
					{
						month = 0;
						year++;
					}
					continue;
				}
				break;
			}
			if (i == 13)
			{
				// no enabled months
				return null;	
			}
		}
		return null;
	}
	
	@Override
	public boolean isExcluded(final Date on, final String timeZoneID, final CalendarProvider p)
	{
		final TimeZone z = getTimeZone(timeZoneID);
		return shouldRunToday(on, z);
	}

	@Override
	public String getStringRepresentation(final boolean isInclude)
	{
		final SimpleDateFormat dateFormat = TimeFormatter.TIME_FORMAT_12_HOUR;
		String s = "";
		s = getStringRepresentation(isInclude, dateFormat);
		return s;
	}

	@Override
	public String getStringRepresentation(final boolean isInclude, final SimpleDateFormat formatter)
	{
		String s = "";
		if (isInclude)
		{
			s += "At " + getStartTimeAsString() + " o";
		}
		else
		{
			s += "O";
		}

		boolean once = false;
		// A null days is shown like an empty list. A list of 31 entries is shown as every day.
		final int[] days = this.days != null ? this.days : new int[0];
		// E.g. days {1, 15} with lastDayOfMonth set and every month enabled gives the exclude form
		// "On days 1, 15 and the last day of every month".
		if (days.length == 31)
		{
			s += "n every day";
		}
		else if (days.length == 0 && lastDayOfMonth)
		{
			s += "n the last day";
		}
		else
		{
			if (days.length > 1)
			{
				s += "n days ";
			}
			else
			{
				s += "n day ";
			}

			for (int i = 0; i < days.length; i++)
			{
				if (once)
				{
					s += ", ";
				}
				else
				{
					once = true;
				}
				s += days[i];
			}

			if (lastDayOfMonth)
			{
				s += " and the last day";
			}
		}

		boolean allMonths = true;
		// months is read here as well, so it must be non-null for the text form too.
		for (boolean bMonth : months)
		{
			allMonths = allMonths && bMonth;
		}

		if (allMonths)
		{
			s += " of every month";
		}
		else
		{
			s += " of " + fillPrintMask(months, 12, new String[] {
				"January",
				"February",
				"March",
				"April",
				"May",
				"June",
				"July",
				"August",
				"September",
				"October",
				"November",
				"December"});
		}

		s += super.toString();

		return s;
	}

	/**
	 * @return the days
	 */
	public int[] getDays()
	{
		return days;
	}

	/**
	 * @param days the days to set
	 */
	public void setDays(int[] days)
	{
		this.days = days;
	}

	public boolean getLastDayOfMonth()
	{
		return this.lastDayOfMonth;
	}

	public void setLastDayOfMonth(boolean lastDayofMonth)
	{
		this.lastDayOfMonth = lastDayofMonth;
	}

	public boolean[] getMonths()
	{
		return months;
	}

	public void setMonths(boolean[] months)
	{
		this.months = months;
	}

	@Override
    public boolean equals(final Object obj)
    {
		// Base fields are compared first, then the exact class, then the three fields declared
		// here.
		if (!super.equals(obj))
		{
			return false;
		}

        if (obj == null)
		{
            return false;
        }
        if (getClass() != obj.getClass())
		{
            return false;
        }
        final MonthlyDateSubSchedule other = (MonthlyDateSubSchedule) obj;
        if (!Arrays.equals(this.days, other.days))
        {
            return false;
        }
        if (!Arrays.equals(this.months, other.months))
        {
            return false;
        }
        if (this.lastDayOfMonth != other.lastDayOfMonth)
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int hash = 3;
        // The hash covers only this class's fields; objects equal under equals agree on them, so
        // they hash alike.
        hash = 11 * hash + Arrays.hashCode(this.days);
        hash = 11 * hash + Arrays.hashCode(this.months);
        hash = 11 * hash + (this.lastDayOfMonth ? 1 : 0);
        return hash;
    }
}
