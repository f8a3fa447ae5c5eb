// Stand-in for the platform's test alert factory (com.dallara.situate is not in the repository):
// its alerts are only logged, never delivered to listeners.
package com.dallara.situate.monitor.testing;

import com.dallara.situate.DirName;
import com.dallara.situate.monitor.Alert;
import com.dallara.situate.monitor.AlertFactory;

public class TestAlertFactory
{
    public static Alert createAlert(DirName parent)
    {
        return AlertFactory.createTestAlert(parent);
    }
}
