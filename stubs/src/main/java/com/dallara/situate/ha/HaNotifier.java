// Stand-in for the platform's HaNotifier, the heartbeat sink of the HA service (com.dallara.situate
// is not in the repository).
package com.dallara.situate.ha;

public interface HaNotifier
{
    void timestamp(long ts);
}
