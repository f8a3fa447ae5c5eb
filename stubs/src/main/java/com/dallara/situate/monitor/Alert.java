// Stand-in for the platform's monitor.Alert, an alert an object raises and clears
// (com.dallara.situate is not in the repository). Each update is delivered in process, as an
// alert.Alert, to the alert listeners registered on the Directory; close clears it.
package com.dallara.situate.monitor;

import java.util.ArrayList;
import java.util.List;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.alert.AlertListener;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;

public class Alert
{
    private static final Log log = LogFactory.getLog(Alert.class);

    private final DirName parent;
    private final boolean deliver;
    private String guid;
    private Throwable exception;

    Alert(DirName parent, boolean deliver)
    {
        this.parent = parent;
        this.deliver = deliver;
    }

    public synchronized void update(int severity, int flags, String id, Attribute[] args)
    {
        if (guid == null)
            guid = SituateFactory.getInstance().makeGUID();
        List<Object> a = new ArrayList<Object>();
        if (args != null)
            for (Attribute x : args)
                a.add(x == null ? null : x.toString());
        com.dallara.situate.alert.Alert alert = new com.dallara.situate.alert.Alert(guid, id, severity,
                String.valueOf(parent), a.toArray());
        log.info("Alert raised: " + alert + (exception == null ? "" : ": " + exception));
        if (deliver)
            for (AlertListener l : Directory.getAlertListeners())
                l.alertUpdated(alert);
    }

    public void update(int severity, int flags, String id)
    {
        update(severity, flags, id, new Attribute[0]);
    }

    public synchronized void setException(Throwable t)
    {
        exception = t;
    }

    public synchronized void close()
    {
        if (guid == null)
            return;
        log.info("Alert cleared: " + guid);
        if (deliver)
            for (AlertListener l : Directory.getAlertListeners())
                l.alertDestroyed(guid);
        guid = null;
    }
}
