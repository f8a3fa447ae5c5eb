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
 * A schedule's next run is the earliest run of its include rules on a day no exclude rule covers (times UTC).
 */
public class ScheduleTest {

    private static List<String> runs(Schedule s, String from, int count) {
        List<String> r = new ArrayList<>();
        Date d = Date.from(Instant.parse(from));
        for (int i = 0; i < count; i++) {
            d = s.getNextRuntime(d, null, "UTC");
            r.add(d.toInstant().toString());
        }
        return r;
    }

    @Test
    public void testExcludedDaysAcrossIncludeRules() {
        Schedule s = new Schedule();
        DailySubSchedule daily = new DailySubSchedule();
        daily.setFrom(new CalendarDate(1, 3, 2026));
        daily.setStartHour(8);
        s.getIncludeSchedules().add(daily);
        MonthlyDateSubSchedule seventh = new MonthlyDateSubSchedule();
        seventh.setFrom(new CalendarDate(1, 3, 2026));
        seventh.setStartHour(6);
        seventh.setDays(new int[] { 7 });
        boolean[] months = new boolean[12];
        Arrays.fill(months, true);
        seventh.setMonths(months);
        s.getIncludeSchedules().add(seventh);
        WeeklySubSchedule weekends = new WeeklySubSchedule();
        // an exclude rule counts only while it is valid at the time of the call (Schedule.isExcluded)
        weekends.setFrom(new CalendarDate(1, 1, 2020));
        weekends.setDaysMask(new boolean[] { true, false, false, false, false, false, true });
        s.getExcludeSchedules().add(weekends);

        // Saturday 7 March is excluded for both rules; the daily rule's Monday run comes before the 7th of April
        assertEquals(Arrays.asList("2026-03-09T08:00:00Z", "2026-03-10T08:00:00Z"),
                runs(s, "2026-03-06T09:00:00Z", 2));
        assertEquals(Arrays.asList("2026-04-07T06:00:00Z", "2026-04-07T08:00:00Z"),
                runs(s, "2026-04-06T09:00:00Z", 2));
    }
}
