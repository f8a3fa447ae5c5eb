/*
 * Publishes run-time forecasts for approved workflows through a directory object. The constructor
 * federates the instance into the initial directory, and execute dispatches three method names,
 * each taking a CalendarDate at args[0] and a TimeZone at args[1]. Every forecast ends in
 * getDailyRuntimes, which builds a one-day window and asks the ScheduleAnalyzer for each approved
 * workflow's future runtimes inside it. The monthly path calls it once per day of the month and
 * keeps at most 5 entries per day, while the yearly path calls it once per day of the year and
 * keeps only counts. A ScheduleAnalyzerException on any path makes execute return null instead of
 * a partial result.
 */
package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.DirectoryObject;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SearchHelper;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.calendar.CalendarDate;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.exceptions.ScheduleAnalyzerException;
import com.dallara.wf.schedule.ScheduleAnalyzer;
import com.dallara.wf.schedule.model.ScheduleDateEntry;
import com.dallara.wf.schedule.model.WorkflowScheduleDateEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

/**
 * Workflow Analyzer
 */
public class WorkflowAnalyzerImpl implements WorkflowAnalyzer {

    /**
     * The logger is registered under the WorkflowAnalyzer interface class rather than this
     * implementation class.
     */
    private static final Log log = LogFactory.getLog
    (com.dallara.wf.WorkflowAnalyzer.class);

    /**
     * Domain id returned by federate; resolve stamps it on every DirectoryObject it creates.
     */
    private final String domainId;
    private final WorkflowMgr workflowMgr;
    private final ScheduleAnalyzer scheduleAnalyzer;

    /**
     * Federation happens before workflowMgr and scheduleAnalyzer are assigned, so the directory
     * holds this instance while those fields are still unset.
     */
    public WorkflowAnalyzerImpl(WorkflowMgr workflowMgr,
            ScheduleAnalyzer scheduleAnalyzer) {
        // federate into the directory
        domainId = SituateFactory.getInstance().getInitialDirectory().federate
                (this, "workflowAnalyzer", true);
        this.workflowMgr = workflowMgr;
        this.scheduleAnalyzer = scheduleAnalyzer;
    }

    // Directory methods
    public DirectoryObject resolve(Principal prin,
            DirectoryObject parentDir, DirNameEntry ne)
            throws DirectoryException {
        // No lookup is done: any entry resolves to an object whose id is its "name" attribute.
        String id = ne.getStringAttribute("name");
        return new DirectoryObject(domainId, id);
    }

    /**
     * Adds nothing to results, so searching under this object lists no entries.
     */
    public void search(Principal p, SearchHelper sh,
            DirectoryObject parentDir, DirNameEntry jobEntry,
            DirectoryEnumeration results)
            throws DirectoryException 
    {
    }

    /**
     * Every object reports an empty attribute set.
     */
    public Attributes getAttributes(Principal prin,
            DirectoryObject dir) 
            throws DirectoryException 
    {
        return new Attributes();
    }

    /**
     * Every object gets a new, empty Acl.
     */
    public Acl getAcl(Principal prin, DirectoryObject dir)
            throws DirectoryException 
    {
        return new Acl();
    }

    public Object execute(Principal prin, DirectoryObject dir,
            String method, Object args[])
            throws Exception 
    {

        // The casts of args[0] and args[1] sit outside the try blocks, so a short or mistyped args
        // array throws out of execute rather than returning null.
        if (method.equals("getDailyRuntimes")) {
            if (log.isDebugEnabled()) {
                log.debug("WorkflowAnalyzer executing getDailyRuntimes()");
            }
            TimeZone tz = (TimeZone) args[1];
            CalendarDate date = (CalendarDate) args[0];
            try {
                // A limit of 0 is passed through unchanged to ScheduleAnalyzer.getFutureRuntimes.
                List<WorkflowScheduleDateEntry> entries = getDailyRuntimes(date, tz, 0);
                return entries;
            } catch (ScheduleAnalyzerException ex) {
                // Callers cannot tell a failed analysis from no data, because both reach them as
                // null.
                return null;
            }
        }
        if (method.equals("getMonthlyRuntimes")) {
            if (log.isDebugEnabled()) {
                log.debug("WorkflowAnalyzer executing getMonthlyRuntimes()");
            }
            TimeZone tz = (TimeZone)args[1];
            CalendarDate date = (CalendarDate)args[0];
            try {
				List<WorkflowScheduleDateEntry> entries = getMonthlyRuntimes(date, tz);
				return entries;
			}
			catch (ScheduleAnalyzerException ex) {
				return null;
			}
        }
        
        if (method.equals("getYearlyRuntimes")) {
            if (log.isDebugEnabled()) {
                log.debug("WorkflowAnalyzer executing getYearlyRuntimes()");
            }
            TimeZone tz = (TimeZone)args[1];
            CalendarDate date = (CalendarDate)args[0];
            try {
				// The array holds one count per day of the year, with index 0 for 1 January.
				Integer[] entries = getYearlyRuntimes(date, tz);
				return entries;
			}
			catch (ScheduleAnalyzerException ex) {
				return null;
			}
        }

        // Any method name other than the three above ends here.
        throw new NotImplementedException();
    }
     
    /**
     * Get daily runtimes for a specific date
     * @param date
     * @return
     */
    private List<WorkflowScheduleDateEntry> getDailyRuntimes(CalendarDate date, TimeZone tz, int limit)
        throws ScheduleAnalyzerException 
    {
        List<WorkflowScheduleDateEntry> allEntries = new ArrayList<WorkflowScheduleDateEntry>();

        // Both calendars start at the current instant in tz, and only the fields set below are
        // overwritten. CalendarDate months are 1-based while Calendar months are 0-based, hence
        // the -1: month 3 becomes Calendar.MARCH (2).
        Calendar from = Calendar.getInstance(tz);
        Calendar to = Calendar.getInstance(tz);
        from.set(Calendar.DATE, date.getDay());
        from.set(Calendar.MONTH, date.getMonth()-1);
        from.set(Calendar.YEAR, date.getYear());
        to.set(Calendar.DATE, date.getDay());
        to.set(Calendar.MONTH, date.getMonth()-1);
        to.set(Calendar.YEAR, date.getYear());
        // The window runs from 00:00:00.000 to 23:59:59 of the same day in tz.
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);

        List<WorkflowContainer> workflows = this.workflowMgr.getApprovedList();
        
        // Iteration locks the list object returned by the manager, so it is guarded against any
        // other code that synchronizes on the same list.
        synchronized(workflows) {
            for (WorkflowContainer wc : workflows) {
                // Workflows reporting no next runtime are skipped without consulting the
                // ScheduleAnalyzer.
                if (wc.nextRuntimeExists()) {
                    List<ScheduleDateEntry> entries =
                            this.scheduleAnalyzer.getFutureRuntimes(wc.getWorkflow(), from, to, limit);
                    List<WorkflowScheduleDateEntry> workflowEntries = new ArrayList<WorkflowScheduleDateEntry>();
                    for (ScheduleDateEntry sde : entries) {
                        // Each schedule entry is wrapped with the owning workflow's name and id.
                        // Results stay in workflow order and are not sorted here.
                        WorkflowScheduleDateEntry wsde = new WorkflowScheduleDateEntry(
                        		sde.getDate(), wc.getWorkflow().getName(), wc.getWorkflow().getId(), sde.getName());
                        workflowEntries.add(wsde);
                    }
                    allEntries.addAll(workflowEntries);
                }
            }
        }
        return allEntries;
    }
    
    /**
     * Get monthly workflow runtimes. For each day it will only return the
     * first 5 entries for all workflows
     * @param date
     * @return
     */
    private List<WorkflowScheduleDateEntry> getMonthlyRuntimes(CalendarDate date, 
    		TimeZone tz) 
    	throws ScheduleAnalyzerException 
	{

        List<WorkflowScheduleDateEntry> allEntries = new ArrayList<WorkflowScheduleDateEntry>();
        // Starting at day 1 makes getActualMaximum return the month's length, for example 29 for
        // February 2024.
        Calendar from = Calendar.getInstance(tz);
        from.set(Calendar.DATE, 1);
        from.set(Calendar.MONTH, date.getMonth()-1);
        from.set(Calendar.YEAR, date.getYear());
        int lastDayOfMonth = from.getActualMaximum(Calendar.DATE);
        int i = 1;
        
        if (log.isDebugEnabled()) {
            log.debug("Getting next runtimes for month: " + from.getTime());
        }
        while (i <= lastDayOfMonth) {
            // This changes the caller's CalendarDate in place. After the loop its day is the last
            // day of the month.
            date.setDay(i);
            // Each workflow is asked for at most 5 runs. getSortedDates then keeps the first 5
            // across all workflows in natural order: three workflows returning 5 runs each give 15
            // entries, of which 5 are kept.
            List<WorkflowScheduleDateEntry> entries = getDailyRuntimes(date, tz, 5);
            List<WorkflowScheduleDateEntry> sortedDay = getSortedDates(entries, 5);
            allEntries.addAll(sortedDay);
            i++;
        }

        if (log.isDebugEnabled()) {
            log.debug("Finished getting next runtimes for month: " + from.getTime());
        }
        return allEntries;
	}
    
    
    /**
     * Get yearly workflow runtimes. It only returns the number of runs per day
     * instead of the actual runtimes
     * @param date
     * @param tz
     * @return
     * @throws ScheduleAnalyzerException
     */
    private Integer[] getYearlyRuntimes(CalendarDate date, 
            TimeZone tz) 
        throws ScheduleAnalyzerException 
    {

        // The time of day stays at the current time. Only day 1, January and the requested year
        // are set.
        Calendar from = Calendar.getInstance(tz);
        from.set(Calendar.DAY_OF_YEAR, 1);
        from.set(Calendar.MONTH, Calendar.JANUARY);
        from.set(Calendar.YEAR, date.getYear());
        
        // The copy moves one year ahead, goes to day 1 and steps back one day, landing on 31
        // December. Its DAY_OF_YEAR is the length of the year: 365, or 366 for 2024.
        Calendar ffrom = Calendar.getInstance();
        ffrom.setTime(from.getTime());
        ffrom.add(Calendar.YEAR, 1);
        ffrom.set(Calendar.DAY_OF_YEAR, 1);
        ffrom.add(Calendar.DAY_OF_YEAR, -1);
        
        int lastDayOfYear = ffrom.get(Calendar.DAY_OF_YEAR);
        Integer[] days = new Integer[lastDayOfYear];
        
        if (log.isDebugEnabled()) {
            log.debug("Getting next runtimes for year: " + from.get(Calendar.YEAR) 
                            + " lastDay: " + lastDayOfYear);
        }
        
        // the day is set to the day of the year on each pass; the calendar rolls it into the right month
        CalendarDate calDate = new CalendarDate(from.get(Calendar.DATE), from.get(Calendar.MONTH)+1, from.get(Calendar.YEAR));
        
        // For day 45, for example, calDate gets day 45 with month January, which getDailyRuntimes
        // turns into 14 February.
        for (int day=1; day<=lastDayOfYear; day++) {
            from.set(Calendar.DAY_OF_YEAR, day);
            calDate.setDay(from.get(Calendar.DAY_OF_YEAR) );
            // A limit of 1 is passed on each call, and only the number of returned entries is kept
            // for that day.
            List<WorkflowScheduleDateEntry> entries = getDailyRuntimes(calDate, tz, 1);
            if (entries != null) {
                days[day-1] = entries.size();
            }
            else {
                days[day-1] = 0;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Finished getting next runtimes for year: " + from.get(Calendar.YEAR));
        }
        return days;
    }

    /**
     * Helper to return a sorted list for a subset of dates
     * @param dates
     * @param max
     * @return
     */
    private List<WorkflowScheduleDateEntry> getSortedDates(List<WorkflowScheduleDateEntry> dates, int max)
    {
        // The caller's list is sorted in place. When it already fits within max, that same list is
        // returned.
        Collections.sort(dates);
        if (dates.size() <= max) {
            return dates;
        }
        
        // else return only the max entries
        List<WorkflowScheduleDateEntry> subSetDates = new ArrayList<WorkflowScheduleDateEntry>(max);
        // Copies the first max entries of the sorted list. For 7 entries and max 5, indices 0 to 4
        // are kept.
        for (int i=0; i<max; i++) {
            subSetDates.add(dates.get(i));
        }
        return subSetDates;
    }
}
