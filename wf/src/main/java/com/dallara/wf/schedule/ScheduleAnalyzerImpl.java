package com.dallara.wf.schedule;

import com.dallara.situate.log.LogFactory;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.exceptions.ScheduleAnalyzerException;
import com.dallara.wf.schedule.model.ScheduleDateEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.logging.Log;

public class ScheduleAnalyzerImpl implements ScheduleAnalyzer
    {
	private final Log log = LogFactory.getLog(getClass());
    
    /**
     * calProvider is required because every schedule lookup passes it through. Null is rejected at
     * construction.
     */
    public ScheduleAnalyzerImpl(CalendarProvider calProvider) throws ScheduleAnalyzerException
        {
        if ( calProvider == null ) {
            String errMsg = "Unable instantiate ScheduleAnalyzer, CalendarProvider object is null";
            throw new ScheduleAnalyzerException( errMsg );
         }

        this.calendarProvider = calProvider;
        }
    

    /**
     * Gets the future runtimes for all the schedule triggers in a workflow
     * that have the trigger enabled.
     */
    public List<ScheduleDateEntry> getFutureRuntimes( Workflow workflow, Calendar futureDate)
        throws ScheduleAnalyzerException
        {
        if ( workflow == null || futureDate == null ) {
            String errMsg = "Unable to get future runtimes, workflow or future date object is null";
            throw new ScheduleAnalyzerException( errMsg );
            }

        // futureDate must be strictly after now, and a value equal to now is rejected too. The
        // null start passed below makes the search begin at now.
        if ( isFutureDateValid( futureDate ) == false ) {
            String errMsg = "Unable to get future runtimes, future date is older than current date";
            throw new ScheduleAnalyzerException( errMsg );
        }

        // Use current date
        return getFutureRuntimes( workflow, null, futureDate );
        }


    /*
     * Gets the future runtimes for all the schedule triggers in a workflow
     * that have the trigger enabled (with no limit).
     *
     * If startDate is null, then current date is used.
     */
    public List<ScheduleDateEntry> getFutureRuntimes(
                                     Workflow workflow, Calendar startDate, Calendar futureDate)
    throws ScheduleAnalyzerException
        {
        // Limit max with '0' meaning no-max
        return getFutureRuntimes( workflow, startDate, futureDate, 0 );
        }


    /*
     * Gets the future runtimes for all the schedule triggers in a workflow
     * that have the trigger enabled.
     *
     * If startDate is null, then current date is used.
     *
     * And up total number to 'limit'. This is used to allow for count usage,
     * where we need max.
     */
    public List<ScheduleDateEntry> getFutureRuntimes(
        Workflow workflow,
        Calendar startDate,
        Calendar futureDate,
        int limit)
    throws ScheduleAnalyzerException
        {
        List<ScheduleDateEntry> futureDates = new ArrayList<ScheduleDateEntry>();

        if ( workflow == null || futureDate == null ) {
            String errMsg = "Unable to get future runtimes, workflow or future date object is null";
            throw new ScheduleAnalyzerException( errMsg );
         }

        // A startDate equal to futureDate is allowed. A null startDate becomes now, read in
        // futureDate's zone.
        if ( startDate != null ) {
            if ( startDate.getTimeInMillis() > futureDate.getTimeInMillis() ) {
               String errMsg =
                   "Unable to get future runtimes, future date is older than start date";
               throw new ScheduleAnalyzerException( errMsg );
            }
         }
         else {
            Calendar tmp = java.util.Calendar.getInstance(futureDate.getTimeZone());
            startDate = tmp;
         }

        
        List<Workflow.TriggerRef> triggerRefs = workflow.getTriggers();
        // The limit is checked against the entries each trigger adds on its own. Example: with
        // limit 3, trigger A yields 3 and trigger B yields 3, so 6 are collected and the sort
        // below keeps the earliest 3.
        for ( Workflow.TriggerRef tr : triggerRefs ) {
            boolean multipleCountReached = false;
            int startSize = futureDates.size();
            // Each trigger starts its own search from startDate.
            Date dt = startDate.getTime();
                
            // Skip disabled or manual triggers
            if ( !tr.isTriggerEnabled() || tr.isTriggerManual() ) {
               continue;
            }

            WorkflowConfigObject configObject = tr.getTriggerConfig();
            if (configObject instanceof ScheduleTriggerConfigObject) {
                ScheduleTriggerConfigObject stco = (ScheduleTriggerConfigObject) configObject;

                // In the possibility that the schedule object is null, don't process.
                if (stco != null && stco.getSchedule() != null) {
                    // Gets all the future times until its at the limit (futureDate)
                    while ( dt.getTime() < futureDate.getTimeInMillis() && !multipleCountReached )
                        {
                        // Gets the next Date
                        Date nextDate = stco.getSchedule().getNextRuntime( dt, calendarProvider,
                                                                           workflow.getTimeZone() );

                        // A date past futureDate is dropped but still becomes dt, which ends the
                        // while loop on its next test. The loop advances only as far as each
                        // returned date moves past dt.
                        if (nextDate != null)
                            {
                            // If its before or equal to the passed in futureDate, keep it
                            if ( nextDate.getTime() <= futureDate.getTimeInMillis() ) {
                                ScheduleDateEntry sde = new ScheduleDateEntry( nextDate, tr.getTriggerName() );
                                futureDates.add( sde );
                                }

                            // Set dt to the nextDate (so the nextRunTime has
                            // something to re-start from)
                            dt = nextDate;
                            }
                        else
                            {
                            // We got nothing back from the schedule, so there
                            // must be no more dates around.
                            multipleCountReached = true;
                            }


                        // Break out of the loop if we reach our max
                        if ( limit > 0 && limit <= futureDates.size() - startSize ) {
                            multipleCountReached = true;
                        }

                    } // end while

                }
            }
        }

        // Check if limit is set and has been surpassed.
        if ( limit > 0 ) {
           // Only a positive limit sorts. With limit 0 the list comes back unsorted, grouped by
           // trigger in trigger order.
           return getSortedDates( futureDates, limit );
        }

        return futureDates;
        }


    /*
     * Gets the future runtimes for all the schedule triggers in a workflow
     * that have the trigger enabled (note: this will number of future dates equal to
     * count limit).
     */
    public List<ScheduleDateEntry> getFutureRuntimes( Workflow workflow, int nextRunCount )
    throws ScheduleAnalyzerException
        {
        // This truncates to whole seconds. For example, 12,345 ms becomes 12 s, so the search
        // starts at 12,000 ms.
        Date d = new Date();
        return getFutureRuntimes( d.getTime() / 1000L, workflow, nextRunCount );
        }


    /**
     * Gets the future runtimes for all the schedule triggers in a workflow
     * that have the trigger enabled.
     *
     * And use 'count' for total number of dates.
     */
    public List<ScheduleDateEntry> getFutureRuntimes(
                                     long seconds, Workflow workflow, int count)
    throws ScheduleAnalyzerException
        {
        List<ScheduleDateEntry> futureDates = new ArrayList<ScheduleDateEntry>();

        if ( workflow == null ) {
            String errMsg = "Unable to get future runtimes, workflow object is null";
            throw new ScheduleAnalyzerException( errMsg );
            }

        // A count below 1 returns an empty list without reading the workflow's triggers.
        if ( count < 1 ) {
            return futureDates;
        }
        
        List<Workflow.TriggerRef> triggerRefs = workflow.getTriggers();
        
        // Each trigger contributes up to count dates, and the merged list is sorted and cut to
        // count. Example: 2 triggers with count 3 collect up to 6 dates and return the earliest 3.
        for ( Workflow.TriggerRef tr : triggerRefs ) {
            int multipleCount = 0;
            // seconds is an epoch value in whole seconds, so 90 becomes 90,000 ms.
            Date dt = new Date(seconds*1000);
            
            // Skip disabled or manual triggers
            if ( !tr.isTriggerEnabled() || tr.isTriggerManual() ) {
               continue;
            }
            
            WorkflowConfigObject configObject = tr.getTriggerConfig();
            if (configObject instanceof ScheduleTriggerConfigObject) {
                ScheduleTriggerConfigObject stco = (ScheduleTriggerConfigObject) configObject;

                // In the possibility that the schedule object is null, don't process.
                if (stco != null && stco.getSchedule() != null) {
                    // Gets all the future times until its at the limit.
                    while (multipleCount < count)
                        {
                        Schedule schedule = stco.getSchedule();
                        if (schedule != null) {
                            // Gets the next date after dt
                            Date nextDate = stco.getSchedule().getNextRuntime( dt, calendarProvider,
                                                                               workflow.getTimeZone() );

                            multipleCount++;
                            if (nextDate == null) {
                                // We got nothing back from the schedule, so there
                                // must be no more dates around.
                                break;
                                }
    
                            // Add our new date
                            ScheduleDateEntry sde = new ScheduleDateEntry( nextDate, tr.getTriggerName() );
                            futureDates.add( sde );
    
                            // Set dt to the nextDate (for nextRunTime)
                            dt = nextDate;

                        }
                        else {
                            log.error("ERROR: Invalid schedule within schedule trigger. " + tr.getName());
                            break;
                        }


                    } // end while

                }
            }
        }
        return getSortedDates( futureDates, count );
        }

    
    /**
     * Returns true if the date is after the current date
     */
    private boolean isFutureDateValid( Calendar futureDate )
        {
        // Null counts as not in the future.
        if ( futureDate == null ) {
            return false;
        }
            
        // Lets get the current date/time.
        Calendar now = java.util.Calendar.getInstance(futureDate.getTimeZone());
        
        // Copy the current Date (so that the original date can be used
        // elsewhere).
        Calendar currentTime = new GregorianCalendar(now.getTimeZone());
        currentTime.setTimeInMillis(now.getTimeInMillis());
        
        // The date must be strictly later than now; a value equal to now gives false.
        if ( futureDate.getTimeInMillis() > currentTime.getTimeInMillis() ) {
            return true;
        }
        
        return false;
        }


    /**
     * Sorts the list of ScheduleDateEntry dates and puts only the first
     * 'count' date object in a new list.
     *
     * Note: Returns the same list if count is not less than the size of
     * the passed in list
     */
    public List<ScheduleDateEntry> getSortedDates( List<ScheduleDateEntry> dates, int count )
    {
       // Gets the dates sorted
       Collections.sort( dates );

       // Check if we don't need to truncate the dates, return
       if ( dates.size() <= count ) {
          // The caller's list was already sorted in place above. That same list is returned when
          // it has count or fewer entries.
          return dates;
       }

       // Prepare new list for dates
       List<ScheduleDateEntry> subSetDates = new ArrayList<ScheduleDateEntry>(count);

       // Add the dates to subSetDates
       for (int x=0; x<count; x++) {
          // Copies the first count entries into a new list. count must not be negative, or the
          // ArrayList constructor above throws.
          subSetDates.add(dates.get(x));
       }

       return subSetDates;
    }

    
    // Our own private instance of a calendar provider.
    private CalendarProvider calendarProvider;
    }
