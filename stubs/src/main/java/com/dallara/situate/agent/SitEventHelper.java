// Stand-in for the platform's SitEventHelper (com.dallara.situate is not in the repository):
// events are delivered in this process to every registered listener.
package com.dallara.situate.agent;

import java.util.concurrent.CopyOnWriteArrayList;

import com.dallara.situate.SitEvent;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;

public class SitEventHelper
{
    private static final Log log = LogFactory.getLog(SitEventHelper.class);
    private static final CopyOnWriteArrayList<SitEventListener> listeners = new CopyOnWriteArrayList<SitEventListener>();

    public static void addSitEventListener(SitEventListener l)
    {
        listeners.addIfAbsent(l);
    }

    public static void removeSitEventListener(SitEventListener l)
    {
        listeners.remove(l);
    }

    public static void broadcastEvent(SitEvent e)
    {
        for (SitEventListener l : listeners)
        {
            try
            {
                l.handleEvent(e);
            }
            catch (RuntimeException ex)
            {
                log.error("SitEvent listener failed on " + e, ex);
            }
        }
    }
}
