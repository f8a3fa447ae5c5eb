/*
 * Registers itself with the initial directory as an alert listener on the root name "/", then
 * relays every alert callback, in registration order, to each listener added through addListener.
 * The listeners are kept in a plain ArrayList with no locking. A listener added twice receives
 * each callback twice, and removeListener drops only the first matching entry.
 */
package com.dallara.wf;

import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.alert.Alert;
import com.dallara.situate.alert.AlertDispatcher;
import com.dallara.situate.alert.AlertListener;

import java.util.ArrayList;

/**
 * This is the alert dispatcher - it listens for alerts and passes them on
 * to listeners.
 */
public class AlertDispatcherImpl implements AlertDispatcher
{

    /**
     * Constructs a new AlertDispatcherImpl
     */
    public AlertDispatcherImpl() throws DirectoryException
    {
        Directory d = SituateFactory.getInstance().getInitialDirectory();
        // Passing this from the constructor is possible because the listeners field initializer
        // runs before the constructor body. A callback that arrives before any addListener finds
        // an empty list and goes nowhere.
        d.addAlertListener(DirName.createFromString("/"), this);
    }

    // ======================================================================
    //
    //  Public Methods
    //
    // ======================================================================
    @Override
    public void alertUpdated(Alert alert)
    {
        // If a listener throws, the listeners after it miss this alert. If a listener adds or
        // removes a listener during this loop, the ArrayList iterator throws
        // ConcurrentModificationException.
        for ( AlertListener l : listeners )
            l.alertUpdated(alert);
    }

    @Override
    public void alertDestroyed(String guid)
    {
        for ( AlertListener l : listeners )
            l.alertDestroyed(guid);
    }

    @Override
    public void onAlertListenerConnected()
    {
        for ( AlertListener l : listeners )
            l.onAlertListenerConnected();
    }

    @Override
    public void onAlertListenerDisconnected()
    {
        for ( AlertListener l : listeners )
            l.onAlertListenerDisconnected();
    }

    @Override
    public void onStartSync()
    {
        for ( AlertListener l : listeners )
            l.onStartSync();
    }

    @Override
    public void onEndSync()
    {
        for ( AlertListener l : listeners )
            l.onEndSync();
    }
    
    @Override
    public void addListener(AlertListener l) 
    {
        listeners.add(l);
    }

    @Override
    public void removeListener(AlertListener l) 
    {
        listeners.remove(l);
    }
    
    // ======================================================================
    //
    //  Private Data
    //
    // ======================================================================
    private final ArrayList<AlertListener> listeners = new ArrayList<AlertListener>();
}
