// Stand-in for the platform's AlertDispatcher (com.dallara.situate is not in the repository).
package com.dallara.situate.alert;

public interface AlertDispatcher extends AlertListener
{
    void addListener(AlertListener l);

    void removeListener(AlertListener l);
}
