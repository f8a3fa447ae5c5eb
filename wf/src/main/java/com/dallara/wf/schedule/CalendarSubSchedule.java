/*
 * Schedules runs on the dates listed in a named calendar, which a CalendarProvider supplies on
 * each query. internalGetNextRuntime fetches the dates near the given time and either runs at each
 * date's own time, when the start hour is -1, or at the schedule's start time on matching days. On
 * that second path, shouldRunToday tests whether the current day is listed and nextRunDay finds
 * the next listed day. The same calendar name also drives JSON encoding, dependency queries,
 * isCalendarReferenced, equality and the text form.
 */
package com.dallara.wf.schedule;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.TimeFormatter;
import com.dallara.situate.calendar.CalendarDate;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

public class CalendarSubSchedule extends SubSchedule implements Serializable
{
	/**
	 * Name of the calendar whose dates pick the run days; when null, isCalendarReferenced never
	 * matches it and queryDependencies skips it.
	 */
	private String calendar;

	// increment this value any time you change the serial form of this class
	static final long serialVersionUID = -4240530723525993280L;

	@Override
	public JSONUtils.JBuilder encodeJSON(final JSONUtils.JBuilder b) throws NoJSONMappingException
	{
		b.startObject();
		// The base fields go into the same JSON object opened here, so the calendar name sits
		// beside them.
		super.encodeJSON(b);
		return b.append("calendar", calendar)
			.endObject();
	}

	@Override
	public JSONUtils.JReader decodeJSON(final JSONUtils.JReader jb) throws JSONException
	{
		super.decodeJSON(jb);
		calendar = jb.readString("calendar");
		return jb;
	}

	@Override
	public void queryDependencies(final DependencyQueryEngine e) {
    	super.queryDependencies(e);
    	if (calendar != null)
    	{
    		// 3: calendar scope
        	e.testMatch(DependencyQuery2.OBJ_CALENDAR, calendar);
    	}
	}

	@Override
	public boolean isCalendarReferenced(final String calendarName)
	{
		if (super.isCalendarReferenced(calendarName))
		{
			return true;
		}

		// With a null calendar only the base class can report a reference.
		return (calendar != null && calendar.equals(calendarName));
	}

	/**
	 * given the current time, returns the next time the job should be run.
	 */
	@Override
	public Date internalGetNextRuntime(Date from, final String timeZoneID, final CalendarProvider p)
	{
		final TimeZone z = getTimeZone(timeZoneID);

		// Dates are requested around from with 5 days of past included; a null list means no dates
		// are known, so no next run can be found.
		final List<CalendarDate> dates = p.getDates(calendar, from, 5);

		if (dates == null)
		{
			return null;
		}

		// Each calendar date carries its own time of day, so here the run time comes from the date
		// itself rather than from the schedule's start time.
		if (getStartHour() == -1) // use the times of the calendar dates
		{
			// sort calendar
			Collections.sort(dates);

			// One millisecond before the first valid day, so a date at its midnight still counts.
			if (beforeFromDate(from, z))
			{
				from = new Date(adjustToFromDate(z).getTime() - 1);
			}

			// now find the time of the next thing greater than from
			final Calendar c = Calendar.getInstance(z);
			// Dates are walked in sorted order, so the first one strictly after from is the
			// earliest next run; e.g. entries at 09:00 and 17:00 on one day with from at 12:00
			// yield the 17:00 entry. Every field down to milliseconds is set for each date, so
			// nothing from the previous date or the current clock leaks into c.
			for (CalendarDate d : dates)
			{
				c.set(Calendar.YEAR, d.getYear());
				c.set(Calendar.MONTH, d.getMonth() - 1);
				c.set(Calendar.DAY_OF_MONTH, d.getDay());
				c.set(Calendar.HOUR_OF_DAY, d.getHour());
				c.set(Calendar.MINUTE, d.getMinute());
				c.set(Calendar.SECOND, d.getSecond());
				c.set(Calendar.MILLISECOND, 0);
				Date dc = c.getTime();
				if (dc.getTime() > from.getTime())
				{
					return checkStillValid(dc, z);
				}
			}
			// No listed date lies after from.
			return null;
		}
		else
		{
			// Before the schedule's first valid day, from jumps to that day, which runs only if it
			// is itself a listed calendar date.
			if (beforeFromDate(from, z))
			{
				from = adjustToFromDate(z);
				if (shouldRunToday(from, z, dates))
				{
					return checkStillValid(runTimeToday(from, z), z);
				}
			}
			else
			{
				// On a listed day the run is today's start time if it is not yet reached, or the
				// next repeat while a repeat window is open.
				if (shouldRunToday(from, z, dates) && beforeRuntime(from, z))
				{
					Date d = runTimeToday(from, z);
					return checkStillValid(d, z);
				}
				else if (shouldRunToday(from, z, dates) && duringRepeat(from, z))
				{
					Date d = nextRepeat(from, z);
					return checkStillValid(d, z);
				}
			}

			// will run at some date in the future.
			return checkStillValid(runTimeToday(nextRunDay(from, z, dates), z), z);
		}
	}

	/**
	 * Matches from's year, month and day in zone z against each calendar date, ignoring their
	 * times and durations; CalendarDate months are 1-based, hence the +1 on Calendar.MONTH.
	 */
	private boolean shouldRunToday(final Date from, final TimeZone z, final List<CalendarDate> p)
	{
		final Calendar c = Calendar.getInstance(z);
		c.setTime(from);
		final int day = c.get(Calendar.DAY_OF_MONTH);
		final int month = c.get(Calendar.MONTH) + 1;
		final int year = c.get(Calendar.YEAR);

		final Iterator<CalendarDate> i = p.iterator();
		while (i.hasNext())
		{
			CalendarDate c2 = i.next();
			int day2 = c2.getDay();
			if (day != day2) {
				continue;
			}
			int month2 = c2.getMonth();
			if (month != month2) {
				continue;
			}
			int year2 = c2.getYear();
			if (year == year2) {
				return true;
			}
		}
		return false;
	}

	// find the closest date greater than from
	public Date nextRunDay(final Date from, final TimeZone z, final List<CalendarDate> dates)
	{
		// Days are compared as Julian day numbers, so only dates on a later day than from qualify,
		// even when a same-day entry is later in the day; among equal days the first one found is
		// kept because the test is strictly less.
		long t = julianDateOf(from, z);
		long tmin = Long.MAX_VALUE;
		CalendarDate dx = null;

		Iterator<CalendarDate> i = dates.iterator();
		while (i.hasNext())
		{
			CalendarDate d = i.next();

			long t2 = toJulian(d.getYear(), d.getMonth(), d.getDay());

			if (t2 > t && t2 < tmin)
			{
				tmin = t2;
				dx = d;
			}
		}

		if (dx == null)
		{
			return null;
		}

		// The result is midnight of the chosen day in zone z.
		Calendar c = Calendar.getInstance(z);
		c.set(Calendar.YEAR, dx.getYear());
		c.set(Calendar.MONTH, dx.getMonth() - 1);
		c.set(Calendar.DAY_OF_MONTH, dx.getDay());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c.getTime();
	}

	@Override
	public boolean isExcluded(final Date on, final String timeZoneID, final CalendarProvider p)
	{
		final TimeZone z = TimeZone.getTimeZone(timeZoneID);
		Calendar cx = Calendar.getInstance(z);
		cx.setTime(on);
		// The lookup is centred one day before on, with 10 days of past included.
		cx.add(Calendar.DAY_OF_WEEK, -1);
		List<CalendarDate> dates = p.getDates(calendar, cx.getTime(), 10);

		if (dates == null)
		{
			// no dates available; assume the day is not excluded.
			return false;
		}

		// on counts as excluded when it falls on any listed calendar date.
		return shouldRunToday(on, z, dates);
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
		// E.g. the include form for calendar Holidays reads "At <start time> on days in calendar,
		// Holidays," followed by the base class text.
		s += "n days in calendar, " + calendar + ",";
		s += super.toString();
		
		return s;
	}
	
	public String getCalendar()
	{
		return calendar;
	}

	public void setCalendar(final String calendar)
	{
		this.calendar = calendar;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		// Equal objects need the same calendar name and equal base fields.
		if (obj instanceof CalendarSubSchedule)
		{
			final CalendarSubSchedule other = (CalendarSubSchedule) obj;
			if (Objects.equals(calendar, other.getCalendar()))
			{
				return super.equals(obj);
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		int hash = 7;
		// Only the calendar feeds the hash; objects equal under equals share it, so they hash
		// alike.
		hash = 43 * hash + (this.calendar != null ? this.calendar.hashCode() : 0);
		return hash;
	}
}
