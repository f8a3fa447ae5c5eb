/*
 * Builds a UTC workflow with one schedule trigger per sub-schedule kind and asks
 * ScheduleAnalyzerImpl for every run between 2 and 10 March 2026. The runs are turned into "name
 * instant" strings and compared in the order the analyzer returns them. A workflow whose only
 * trigger has an empty schedule must yield no runs.
 */
package com.dallara.wf.schedule;

import com.dallara.situate.calendar.CalendarDate;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowImpl;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.schedule.model.ScheduleDateEntry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * ScheduleAnalyzerImpl lists the runs of each kind of sub-schedule between two dates (all times UTC).
 */
public class ScheduleAnalyzerImplTest {

    /**
     * Twelve entries enable every month.
     */
    private static final boolean[] ALL_MONTHS = { true, true, true, true, true, true, true, true, true, true, true, true };

    /** The calendars a test hands in: "closing" holds 4 and 7 March 2026. */
    static final CalendarProvider CALENDARS = (name, around, daysInPast) -> "closing".equals(name)
            ? new ArrayList<>(Arrays.asList(new CalendarDate(7, 3, 2026), new CalendarDate(4, 3, 2026))) : null;

    /**
     * Every sub-schedule starts on 1 March 2026 at the given time; the periodic one replaces this
     * start date.
     */
    static <T extends SubSchedule> T at(T s, int hour, int minute) {
        s.setFrom(new CalendarDate(1, 3, 2026));
        s.setStartHour(hour);
        s.setStartMinute(minute);
        return s;
    }

    static void addTrigger(Workflow w, String name, SubSchedule... include) {
        Schedule schedule = new Schedule();
        schedule.getIncludeSchedules().addAll(Arrays.asList(include));
        ScheduleTriggerConfigObject config = new ScheduleTriggerConfigObject();
        config.setSchedule(schedule);
        w.addTrigger(new Workflow.TriggerRef(name, "com.dallara.wf.trigger.ScheduleTrigger", config));
    }

    static Calendar utc(String instant) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(Instant.parse(instant).toEpochMilli());
        return c;
    }

    static List<String> runs(List<ScheduleDateEntry> entries) {
        List<String> r = new ArrayList<>();
        for (ScheduleDateEntry e : entries)
            r.add(e.getName() + " " + e.getDate().toInstant());
        return r;
    }

    @Test
    public void testNextRuntimesOfEachKind() throws Exception {
        WorkflowImpl w = new WorkflowImpl("wf-s", "Scheduled");
        w.setTimeZone("UTC");

        // Every second day from 1 March falls on 3, 5, 7 and 9 March inside the window.
        DailySubSchedule daily = at(new DailySubSchedule(), 2, 0);
        daily.setEvery(2);
        addTrigger(w, "daily", daily);

        WeeklySubSchedule weekly = at(new WeeklySubSchedule(), 9, 30);
        weekly.setDaysMask(new boolean[] { false, true, false, false, false, true, false });
        addTrigger(w, "weekly", weekly);

        MonthlyDateSubSchedule monthlyDate = at(new MonthlyDateSubSchedule(), 12, 0);
        // The days are unsorted; only the 5th lies in the window.
        monthlyDate.setDays(new int[] { 20, 5 });
        monthlyDate.setMonths(ALL_MONTHS);
        addTrigger(w, "monthlyDate", monthlyDate);

        MonthlyWeekdaySubSchedule firstTuesday = at(new MonthlyWeekdaySubSchedule(), 18, 0);
        firstTuesday.setNWeek(MonthlyWeekdaySubSchedule.FIRST_WEEK_OF_MONTH);
        firstTuesday.setWDay(2);
        firstTuesday.setMonths(ALL_MONTHS);
        addTrigger(w, "monthlyWeekday", firstTuesday);

        PeriodicSubSchedule periodic = at(new PeriodicSubSchedule(), 20, 0);
        // From and until are both 2 March, so runs every 2 hours from 20:00 give 20:00 and 22:00,
        // and the next run, at midnight, is already 3 March.
        periodic.setFrom(new CalendarDate(2, 3, 2026));
        periodic.setUntil(new CalendarDate(2, 3, 2026));
        periodic.setEvery(2);
        periodic.setEveryScale(PeriodicSubSchedule.EVERY_SCALE_HOURS);
        addTrigger(w, "periodic", periodic);

        CalendarSubSchedule closing = at(new CalendarSubSchedule(), 7, 0);
        closing.setCalendar("closing");
        addTrigger(w, "calendar", closing);

        ScheduleAnalyzerImpl analyzer = new ScheduleAnalyzerImpl(CALENDARS);
        List<ScheduleDateEntry> dates = analyzer.getFutureRuntimes(w, utc("2026-03-02T00:00:00Z"),
                utc("2026-03-10T00:00:00Z"));

        assertEquals(Arrays.asList(
                "daily 2026-03-03T02:00:00Z", "daily 2026-03-05T02:00:00Z", "daily 2026-03-07T02:00:00Z",
                "daily 2026-03-09T02:00:00Z",
                "weekly 2026-03-02T09:30:00Z", "weekly 2026-03-06T09:30:00Z", "weekly 2026-03-09T09:30:00Z",
                "monthlyDate 2026-03-05T12:00:00Z",
                "monthlyWeekday 2026-03-03T18:00:00Z",
                "periodic 2026-03-02T20:00:00Z", "periodic 2026-03-02T22:00:00Z",
                "calendar 2026-03-04T07:00:00Z", "calendar 2026-03-07T07:00:00Z"), runs(dates));

        WorkflowImpl empty = new WorkflowImpl("wf-e", "Empty schedule");
        empty.setTimeZone("UTC");
        addTrigger(empty, "none");
        // This overload takes epoch seconds and a count of 5; an empty include list produces no
        // runs.
        assertEquals(Collections.emptyList(),
                analyzer.getFutureRuntimes(Instant.parse("2026-03-02T00:00:00Z").getEpochSecond(), empty, 5));
    }
}
