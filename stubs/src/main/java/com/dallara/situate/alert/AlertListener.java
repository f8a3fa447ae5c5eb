// Stand-in for the platform's AlertListener (com.dallara.situate is not in the repository).
package com.dallara.situate.alert;

public interface AlertListener
{
    void alertUpdated(Alert alert);

    void alertDestroyed(String guid);

    void onAlertListenerConnected();

    void onAlertListenerDisconnected();

    void onStartSync();

    void onEndSync();
}
