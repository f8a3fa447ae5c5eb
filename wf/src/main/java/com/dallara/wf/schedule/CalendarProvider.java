package com.dallara.wf.schedule;

import com.dallara.situate.calendar.CalendarDate;

import java.util.Date;
import java.util.List;

/**
 * A null result means no dates are available. Callers handle it differently: isBizDay treats the
 * day as a business day, and CalendarSubSchedule returns no next run.
 */
public interface CalendarProvider
{
	/**
	 * Returns the dates of the named calendar around the given date.
	 *
	 * @param calendarName name of the calendar to return dates for
	 * @param around date that serves as a guide of what dates to return
	 * @param daysInPast how many days before around to include
	 * @return a list of all relevant dates, or null if none are available.
	 */
	public List<CalendarDate> getDates(String calendarName, Date around, int daysInPast);
}
