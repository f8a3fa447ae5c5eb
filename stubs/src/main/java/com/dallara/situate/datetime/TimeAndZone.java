// Stand-in for the platform library's datetime.TimeAndZone (com.dallara.situate is not in the repository).
package com.dallara.situate.datetime;

import java.util.Date;

/** An instant (milliseconds since 1970) and the id of the time zone it was computed in. */
public class TimeAndZone
{
    private long time;
    private String zoneId;

    public TimeAndZone()
    {
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public String getZoneId()
    {
        return zoneId;
    }

    public void setZoneId(String zoneId)
    {
        this.zoneId = zoneId;
    }

    public Date getAsDate()
    {
        return new Date(time);
    }
}
