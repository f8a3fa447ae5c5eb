// Stand-in for the platform library's datetime.TimeAndZoneAndTrigger (com.dallara.situate is not in the repository).
package com.dallara.situate.datetime;

/** A future run time and the trigger that causes it; ordered by time. */
public class TimeAndZoneAndTrigger implements Comparable<TimeAndZoneAndTrigger>
{
    private final TimeAndZone timeAndZone;
    private final String trigger;

    public TimeAndZoneAndTrigger(TimeAndZone timeAndZone, String trigger)
    {
        this.timeAndZone = timeAndZone;
        this.trigger = trigger;
    }

    public TimeAndZone getTimeAndZone()
    {
        return timeAndZone;
    }

    public String getTrigger()
    {
        return trigger;
    }

    @Override
    public int compareTo(TimeAndZoneAndTrigger o)
    {
        return Long.compare(timeAndZone.getTime(), o.timeAndZone.getTime());
    }
}
