/*
 * Declares how to list a workflow's upcoming run times, either up to a cutoff date or as a count
 * of next runs, plus a helper that sorts entries and keeps the earliest ones.
 */
package com.dallara.wf.schedule;

import com.dallara.wf.Workflow;
import com.dallara.wf.exceptions.ScheduleAnalyzerException;
import com.dallara.wf.schedule.model.ScheduleDateEntry;

import java.util.Calendar;
import java.util.List;

public interface ScheduleAnalyzer {
    public java.util.List<ScheduleDateEntry> getFutureRuntimes( Workflow w, Calendar futureDate ) throws ScheduleAnalyzerException;

    public java.util.List<ScheduleDateEntry> getFutureRuntimes( Workflow w, Calendar startDate, Calendar futureDate ) throws ScheduleAnalyzerException;

    /**
     * In ScheduleAnalyzerImpl a limit of 0 or less means no cap; a positive limit caps each
     * trigger, and then the merged sorted list.
     */
    public java.util.List<ScheduleDateEntry> getFutureRuntimes( Workflow w, Calendar startDate, Calendar futureDate, int limit) throws ScheduleAnalyzerException;

    public java.util.List<ScheduleDateEntry> getFutureRuntimes( Workflow w, int nextRunCount) throws ScheduleAnalyzerException;

    /**
     * seconds is the start instant in epoch seconds; the overload without it passes the current
     * time.
     */
    public java.util.List<ScheduleDateEntry> getFutureRuntimes( long seconds, Workflow w, int nextRunCount) throws ScheduleAnalyzerException;

    public java.util.List<ScheduleDateEntry> getSortedDates(java.util.List<ScheduleDateEntry> dates, int limit);
    }
