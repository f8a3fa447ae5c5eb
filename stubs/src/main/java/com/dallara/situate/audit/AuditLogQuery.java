// Stand-in for the platform's audit log query (com.dallara.situate is not in the repository).
package com.dallara.situate.audit;

import com.dallara.situate.Any;
import com.dallara.situate.Attributes;
import com.dallara.situate.TypeException;

import java.util.Calendar;
import java.util.Date;

/**
 * A query over a time window. The window comes from the disposition, a named range relative to
 * now (0 any time, 1 yesterday, 2 today, 3 tomorrow, 4 the last hour, 5 the next hour, 6 the
 * last week, 7 the next week), or, for 20 (custom), from the start and end given. computeDates
 * fixes the window for a given now. The attributes carry the filters of the search and an
 * optional "limit" (default 1000).
 */
public class AuditLogQuery
{
    public static final int ANY = 0;
    public static final int CUSTOM = 20;
    private static final String[] NAMES = {
        "any", "yesterday", "today", "tomorrow", "lastHour", "nextHour", "lastWeek", "nextWeek"
    };
    private static final int DEFAULT_LIMIT = 1000;
    private static final long HOUR = 60L * 60 * 1000;
    private static final long WEEK = 7 * 24 * HOUR;

    private final int disposition;
    private Date start;
    private Date end;
    private Date now;
    private final boolean newestFirst; // kept as given; nothing in this repository reads it
    private final Attributes attributes;

    public AuditLogQuery(int disposition, Date start, Date end, boolean newestFirst, Attributes attributes)
    {
        this.disposition = disposition;
        this.start = start;
        this.end = end;
        this.newestFirst = newestFirst;
        this.attributes = (attributes != null) ? attributes : new Attributes();
        computeDates(new Date());
    }

    /** The disposition with this name (case ignored), "custom" for 20, or 0 (any) for an unknown name. */
    public static int getDispositionByName(String name)
    {
        if (name == null)
        {
            return ANY;
        }
        if (name.equalsIgnoreCase("custom"))
        {
            return CUSTOM;
        }
        for (int i = 0; i < NAMES.length; i++)
        {
            if (NAMES[i].equalsIgnoreCase(name))
            {
                return i;
            }
        }
        return ANY;
    }

    /** Fixes the window of a named disposition relative to now; a custom window stays as given. */
    public void computeDates(Date now)
    {
        this.now = now;
        long t = now.getTime();
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        switch (disposition)
        {
            case 1:
                end = c.getTime();
                c.add(Calendar.DAY_OF_MONTH, -1);
                start = c.getTime();
                break;
            case 2:
                start = c.getTime();
                c.add(Calendar.DAY_OF_MONTH, 1);
                end = c.getTime();
                break;
            case 3:
                c.add(Calendar.DAY_OF_MONTH, 1);
                start = c.getTime();
                c.add(Calendar.DAY_OF_MONTH, 1);
                end = c.getTime();
                break;
            case 4:
                start = new Date(t - HOUR);
                end = new Date(t);
                break;
            case 5:
                start = new Date(t);
                end = new Date(t + HOUR);
                break;
            case 6:
                start = new Date(t - WEEK);
                end = new Date(t);
                break;
            case 7:
                start = new Date(t);
                end = new Date(t + WEEK);
                break;
            case CUSTOM:
                if (start == null)
                {
                    start = new Date(0);
                }
                if (end == null)
                {
                    end = new Date(Long.MAX_VALUE);
                }
                break;
            default:
                start = new Date(0);
                end = new Date(Long.MAX_VALUE);
                break;
        }
    }

    public int getDisposition()
    {
        return disposition;
    }

    public Date getStart()
    {
        return start;
    }

    public Date getEnd()
    {
        return end;
    }

    public Date getNow()
    {
        return now;
    }

    public Attributes getAttributes()
    {
        return attributes;
    }

    /** The attribute "limit" when it is an integer, else 1000. */
    public int getLimit()
    {
        Any a = attributes.getAttribute("limit");
        if (a != null)
        {
            try
            {
                return a.getInt32();
            }
            catch (TypeException e)
            {
                // not a number: the default applies
            }
        }
        return DEFAULT_LIMIT;
    }

    /** Whether the window reaches past now, so that future runs fall in it. */
    public boolean isFuture()
    {
        return end.after(now);
    }

    /** Whether now lies in the window, so that what runs now falls in it. */
    public boolean isRunning()
    {
        return !start.after(now) && !end.before(now);
    }
}
