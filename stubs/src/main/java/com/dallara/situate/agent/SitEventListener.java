// Stand-in for the platform's SitEventListener (com.dallara.situate is not in the repository).
package com.dallara.situate.agent;

import com.dallara.situate.SitEvent;

public interface SitEventListener
{
    void handleEvent(SitEvent e);
}
