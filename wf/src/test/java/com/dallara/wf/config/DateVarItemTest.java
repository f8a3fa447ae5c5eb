package com.dallara.wf.config;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Date variable steps onto the n-th or the last given weekday of a month (times UTC). */
public class DateVarItemTest {

    private static Instant roundUp(int weekOfMonth, int weekday, String from) throws Exception {
        DateVarItem.Transaction t = new DateVarItem.Transaction();
        t.setKind(DateVarItem.Transaction.K_WEEKS_OF_MONTH);
        t.setAction(DateVarItem.Transaction.ACTION_ROUND_UP);
        t.setWeekOfMonth(weekOfMonth);
        t.setDayOfMonth(weekday);
        boolean[] months = new boolean[12];
        Arrays.fill(months, true);
        t.setMonthsOfYear(months);
        return t.compute(Date.from(Instant.parse(from)), Calendar.getInstance(TimeZone.getTimeZone("UTC")), null).toInstant();
    }

    @Test
    public void testFirstAndLastWeekdayOfTheMonth() throws Exception {
        // April 2026 starts on a Wednesday; its first Monday is the 6th
        assertEquals(Instant.parse("2026-04-06T00:00:00Z"), roundUp(0, 1, "2026-04-02T00:00:00Z"));
        // the last Friday of March 2026 is the 27th
        assertEquals(Instant.parse("2026-03-27T00:00:00Z"), roundUp(5, 5, "2026-03-02T00:00:00Z"));
    }
}
