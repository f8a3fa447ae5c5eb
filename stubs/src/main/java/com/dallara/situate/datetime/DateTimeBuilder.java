// Stand-in for the platform library's datetime.DateTimeBuilder (com.dallara.situate is not in the repository).
package com.dallara.situate.datetime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date in a time zone with a display pattern (SimpleDateFormat); toString gives the formatted
 * date, which is what templates print. The default pattern is yyyyMMdd.
 */
public class DateTimeBuilder extends Date
{
    private static final long serialVersionUID = 1L;

    private final TimeZone timeZone;
    private String pattern = "yyyyMMdd";

    public DateTimeBuilder(TimeZone timeZone)
    {
        super();
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    public void setPattern(String pattern)
    {
        this.pattern = pattern;
    }

    /** Moves the time to the beginning of its day in the time zone. */
    public void setBOD()
    {
        Calendar c = Calendar.getInstance(timeZone);
        c.setTimeInMillis(getTime());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        setTime(c.getTimeInMillis());
    }

    @Override
    public String toString()
    {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(timeZone);
        return f.format(this);
    }
}
