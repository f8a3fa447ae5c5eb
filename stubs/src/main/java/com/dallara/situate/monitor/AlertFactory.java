// Stand-in for the platform's monitor.AlertFactory (com.dallara.situate is not in the repository).
package com.dallara.situate.monitor;

import com.dallara.situate.DirName;

public class AlertFactory
{
    public static Alert createAlert(DirName parent)
    {
        return new Alert(parent, true);
    }

    /** An alert that is only logged (for TestAlertFactory). */
    public static Alert createTestAlert(DirName parent)
    {
        return new Alert(parent, false);
    }
}
