package com.dallara.wf.schedule;

import com.dallara.situate.calendar.CalendarDate;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The weekday rules of MonthlyWeekdaySubSchedule: the n-th and the last given weekday of a month (times UTC).
 */
public class MonthlyWeekdaySubScheduleTest {

    private static MonthlyWeekdaySubSchedule rule(int nWeek, int wDay) {
        MonthlyWeekdaySubSchedule s = new MonthlyWeekdaySubSchedule();
        s.setFrom(new CalendarDate(1, 1, 2026));
        s.setStartHour(9);
        s.setNWeek(nWeek);
        s.setWDay(wDay);
        boolean[] months = new boolean[12];
        Arrays.fill(months, true);
        s.setMonths(months);
        return s;
    }

    private static Date next(SubSchedule s, String from) {
        return s.getNextRuntime(Date.from(Instant.parse(from)), "UTC", null);
    }

    @Test
    public void testLastWeekdayOfMonth() {
        // March 2026 ends on a Tuesday; its last Friday is the 27th
        MonthlyWeekdaySubSchedule lastFriday = rule(MonthlyWeekdaySubSchedule.LAST_WEEK_OF_MONTH, 5);
        assertEquals(Instant.parse("2026-03-27T09:00:00Z"), next(lastFriday, "2026-03-02T00:00:00Z").toInstant());
        assertEquals(Instant.parse("2026-04-24T09:00:00Z"), next(lastFriday, "2026-03-27T09:00:00Z").toInstant());
        assertTrue(lastFriday.isExcluded(Date.from(Instant.parse("2026-03-27T15:00:00Z")), "UTC", null));
    }

    @Test
    public void testFirstWeekdayWhenMonthStartsMidweek() {
        // April 2026 starts on a Wednesday; its first Monday is the 6th
        MonthlyWeekdaySubSchedule firstMonday = rule(MonthlyWeekdaySubSchedule.FIRST_WEEK_OF_MONTH, 1);
        assertEquals(Instant.parse("2026-04-06T09:00:00Z"), next(firstMonday, "2026-04-02T00:00:00Z").toInstant());
        assertEquals(Instant.parse("2026-04-06T09:00:00Z"), next(firstMonday, "2026-04-06T00:00:00Z").toInstant());
        assertTrue(firstMonday.isExcluded(Date.from(Instant.parse("2026-04-06T15:00:00Z")), "UTC", null));
    }

    @Test
    public void testFifthWeekdaySkipsMonthsWithOnlyFour() {
        // February 2026 has four Mondays; the next fifth Monday is 30 March
        MonthlyWeekdaySubSchedule fifthMonday = rule(MonthlyWeekdaySubSchedule.FIFTH_WEEK_OF_MONTH, 1);
        assertEquals(Instant.parse("2026-03-30T09:00:00Z"), next(fifthMonday, "2026-02-02T00:00:00Z").toInstant());
    }
}
