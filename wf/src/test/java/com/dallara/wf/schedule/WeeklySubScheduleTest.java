package com.dallara.wf.schedule;

import com.dallara.situate.calendar.CalendarDate;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A weekly rule that runs every n-th week (weeks start on Sunday) at the week's edges (times UTC).
 */
public class WeeklySubScheduleTest {

    private static List<String> runs(SubSchedule s, String from, int count) {
        List<String> r = new ArrayList<>();
        Date d = Date.from(Instant.parse(from));
        for (int i = 0; i < count; i++) {
            d = s.getNextRuntime(d, "UTC", null);
            r.add(d.toInstant().toString().substring(0, 10));
        }
        return r;
    }

    @Test
    public void testEveryThirdWeekOnSaturdayAndSunday() {
        // run weeks start on Sunday 1, 22 March and 12 April 2026; the weeks between are skipped
        WeeklySubSchedule s = new WeeklySubSchedule();
        s.setFrom(new CalendarDate(2, 3, 2026));
        s.setStartHour(9);
        s.setEvery(3);
        s.setDaysMask(new boolean[] { true, false, false, false, false, false, true });

        assertEquals(Arrays.asList("2026-03-07", "2026-03-22", "2026-03-28", "2026-04-12"),
                runs(s, "2026-03-02T00:00:00Z", 4));
        // from inside a skipped week, on a weekday and on its Sunday
        assertEquals(Arrays.asList("2026-03-22"), runs(s, "2026-03-10T00:00:00Z", 1));
        assertEquals(Arrays.asList("2026-03-22"), runs(s, "2026-03-15T10:00:00Z", 1));
    }

    @Test
    public void testDayOffsetMovesTheRunDay() {
        // Mondays moved on by two days run on Wednesdays
        WeeklySubSchedule s = new WeeklySubSchedule();
        s.setFrom(new CalendarDate(2, 3, 2026));
        s.setStartHour(9);
        s.setDaysMask(new boolean[] { false, true, false, false, false, false, false });
        s.dayOffset = 2;

        assertEquals(Arrays.asList("2026-03-04", "2026-03-11"), runs(s, "2026-03-02T00:00:00Z", 2));
    }
}
