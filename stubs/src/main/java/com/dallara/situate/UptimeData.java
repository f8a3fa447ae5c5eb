// Stand-in for the platform's UptimeData, the load and uptime of a host (com.dallara.situate is not
// in the repository).
package com.dallara.situate;

import java.io.Serializable;

public class UptimeData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final double one;
    private final long uptimeSeconds;

    public UptimeData(double one, long uptimeSeconds)
    {
        this.one = one;
        this.uptimeSeconds = uptimeSeconds;
    }

    /** The 1-minute load average. */
    public double getOne()
    {
        return one;
    }

    public long getUptimeSeconds()
    {
        return uptimeSeconds;
    }
}
