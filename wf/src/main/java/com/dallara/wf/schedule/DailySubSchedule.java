/*
 * Runs a job every N days, counted from the schedule's first valid date returned by getFrom.
 * internalGetNextRuntime moves from up to the start if needed, runs today when today's day count
 * is a multiple of every, and otherwise asks nextRunDay for the next such day. isExcluded reuses
 * the same day test.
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

public class DailySubSchedule extends SubSchedule implements Serializable
{
	/**
	 * Days between runs; it must be non-zero, since both day tests take a remainder by it and an
	 * integer remainder by zero throws ArithmeticException.
	 */
	private int every = 1;

	// increment this value any time you change the serial form of this class
	static final long serialVersionUID = 5587477254539977104L;

	public DailySubSchedule() {}

	@Override
	public JSONUtils.JBuilder encodeJSON(final JSONUtils.JBuilder b) throws NoJSONMappingException
	{
		b.startObject();
		super.encodeJSON(b);
		return b.append("every", every)
			.endObject();
	}

	@Override
	public JSONUtils.JReader decodeJSON(final JSONUtils.JReader jb) throws JSONException
	{
		super.decodeJSON(jb);
		every = jb.readInt("every");
		return jb;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof DailySubSchedule))
		{
			return false;
		}
		final DailySubSchedule d = (DailySubSchedule) obj;
		if (every != d.every)
		{
			return false;
		}
		return super.equals(obj);
	}

	/**
	 * given the current time, returns the next time the job should be run.
	 */
	@Override
	public Date internalGetNextRuntime(Date from, final String timeZoneID, final CalendarProvider p)
	{
		final TimeZone z = getTimeZone(timeZoneID);

		// Before the first valid date, from moves onto the start and runs there only if that day
		// lies on the cycle.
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
		final Calendar c2 = Calendar.getInstance(z);
		c2.setTime(from);

		// Both dates become Julian day numbers so the difference counts whole days across month
		// and year ends; e.g. a start of Jan 30 with every 3 makes Feb 2 a run day, as the
		// difference is 3.
		final long d1 = toJulian(getFrom().getYear(), getFrom().getMonth(), getFrom().getDay());
		final long d2 = toJulian(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH) + 1, c2.get(Calendar.DAY_OF_MONTH));

		boolean rv = (d2 - d1) % every == 0;
		return rv;
	}

	// find the closest date greater than from
	private Date nextRunDay(final Date from, final TimeZone z)
	{
		final Calendar c2 = Calendar.getInstance(z);
		c2.setTime(from);

		final long d1 = toJulian(getFrom().getYear(), getFrom().getMonth(), getFrom().getDay());
		final long d2 = toJulian(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH) + 1, c2.get(Calendar.DAY_OF_MONTH));

		// n is the number of days to the next multiple of every and is never 0: every 3 with a
		// difference of 4 gives 4 % 3 = 1 and n = 2, landing on 6, while a difference of 3 gives n
		// = 3, skipping today.
		final int n = every - (int) ((d2 - d1) % every);

		c2.setLenient(true);
		c2.add(Calendar.DAY_OF_YEAR, n);

		// The time of day of from is kept; only the date moves.
		return c2.getTime();
	}

	@Override
	public boolean isExcluded(final Date on, final String timeZoneID, final CalendarProvider p)
	{
		final TimeZone z = getTimeZone(timeZoneID);
		// The day counts as excluded when it lies on the every-N-days cycle.
		return shouldRunToday(on, z);
	}
	
	@Override
	public String getStringRepresentation(final boolean isInclude)
	{
		final SimpleDateFormat dateFormat = TimeFormatter.TIME_FORMAT_12_HOUR;
		final String s = getStringRepresentation(isInclude, dateFormat);
		
		return s;
	}
	
	@Override
	public String getStringRepresentation(final boolean isInclude, final SimpleDateFormat formatter)
	{
		String s = "";
		if (isInclude)
		{
			s += "At " + getStartTimeAsString(formatter) + " e";
		}
		else
		{
			s += "E";
		}
		s += "very ";
		// E.g. every 1 reads "Every day" and every 3 reads "Every 3 days" before the base class
		// text.
		if (every == 1)
		{
			s += "day";
		}
		else
		{
			s += every + " days";
		}
		s += super.toString();
		
		return s;
	}

	/**
	 * @return the number of days between runs
	 */
	public int getEvery()
	{
		return every;
	}

	/**
	 * @param every the every to set
	 */
	public void setEvery(int every)
	{
		this.every = every;
	}
}
