package com.dallara.wf.trigger;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.Any;
import com.dallara.situate.AnyMap;
import com.dallara.situate.AssetData;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.BusyException;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.SitEvent;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.Timer;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.monitor.Alert;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.task.TaskData;
import com.dallara.wf.AppAuxData;
import com.dallara.wf.InstanceStartupInfo;
import com.dallara.wf.SysdListener;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Trigger;
import com.dallara.wf.TriggerType;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.WorkflowUtils;
import com.dallara.wf.config.RemoteExecConfig;
import com.dallara.wf.config.SysdTriggerConfig;
import com.dallara.wf.rootcause.RootCauses;
import com.dallara.wf.task.status.SysdStatus;
import com.dallara.wf.trigger.status.SysdTriggerStatus;
import com.dallara.wf.trigger.status.TriggerStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.logging.Log;

public class SysdTrigger
    extends Trigger
    implements Runnable {

    private int restartDelay = 30000; // restart after 30 seconds
    private static final Log log2 = LogFactory.getLog(SysdTrigger.class);
    private boolean registeredListener = false;
    private int actualState = STATE_UNKNOWN;
    private int lastNotifyState = WorkflowMgr.SYSD_STATE_NEVER_SET; // the last notify state we told
    private String logDir = null;
    private int pid = 0; // current pid (valid when running)
    private int cond = 0; // current exit condition (valid when stopped)
    private Date started = new Date(0);
    private String cannotStartWhy; // current cannot start why (required for some condition codes)
    private Date exited = new Date(0);
    private int signal; // last signal (when stopped)
    private int status; // last exit status (when stopped)
    private Alert recoverAlert = null;
    private Alert stateAlert = null;
    private boolean disarmed = false;
    private boolean canceled = false;
    private long initialCancelTime = 0;
    private long hardCancelTime = 0;
    private long hardCancelSent = 0;
    private long softCancelSent = 0;
    private long lastStartTry = 0;
    private boolean locked = false;
    private final LinkedList<String> activeActions = new LinkedList<String>();
    private String assetId = null;
    private String assetName = null;
    private int startAttempts = 0;
    private Timer timer = null;
    private String lastReportedAlert = null;
    private boolean canManuallyRun = false;
    private Attributes startupParameters = null; // these will always be used for the next auto run
    private boolean upOnce = false;
    private int startCount = 0;
    private int maxStartCount = 10000;
    private boolean assetReconnected = false;
    private boolean assetDisconnected = false;
    private boolean assetIsConnected = true;
    final LinkedList<SitEvent> eventList = new LinkedList<SitEvent>();
    private TaskData lastTaskData = null;
    private final HashMap<String, RootCauses> verbStatus = new HashMap<String, RootCauses>();
    // in the case of jumpstart, the subState is used to report the readiness of the app.
    // 0 = my substate unknown
    // 1 = starting up
    // 2 = app ready
    // 3 = cannot verify if ready
    private int subState = WorkflowMgr.APP_STATE_INITIALIZING; // start as starting up


    // queued when the asset reconnects
    private Runnable reconnectRunnable = new Runnable() {
        public void    run() {
            synchronized(SysdTrigger.this) {
                    assetDisconnected = false;
                    assetReconnected = true;
            }
            timer.resetIfEarlier(1);
        }
    };


    // queued when the asset disconnects
    private Runnable disconnectRunnable =
        new Runnable() {
        public void    run() {
            synchronized(SysdTrigger.this) {
                    assetDisconnected = true;
                    assetReconnected = false;
            }
            timer.resetIfEarlier(1);
        }
    };



    public SysdTrigger(WorkflowMgr wm, WorkflowContainer w, Workflow.TriggerRef tr) {
        super(wm, w, tr);
        // All state processing runs on this timer. resetIfEarlier is the only way a pass gets
        // scheduled.
        timer = ThreadPool.createTimer(new Runnable() {
            public void run() {
                SysdTrigger.this.run();
            }
        });
    }


    @Override
    public boolean isEnabled() {
        return true; // always on for now
    }

    @Override
    public void setEnabled(boolean enabled) {
        // turn the trigger on or off
    }

    /**
     * Only "systemd" events for this workflow's id are queued for the timer. Connection events are
     * matched by asset id, and only after recovery has set assetId.
     */
    SitEventListener eventListener = new SitEventListener() {
        @Override
        public void handleEvent(SitEvent se) {
            if (se.getCls()!=null && se.getCls().equals("systemd") && se.getGuid().equals(getContainer().getWorkflow().getId())) {
                if (isTrace())
                try {
                    log2.info(getContainer().getUniqueName() + ": sysd_start: handleEvent()" + JSONUtils.convertToJSON(4, null, se));
                } catch (NoJSONMappingException nje) {}
                synchronized(eventList) {
                    eventList.addLast(se);
                }
                timer.resetIfEarlier(1);
            }
            else if ("RECONNECTED".equals(se.getCls()) && (assetId != null) && assetId.equals(se.getAssetId())) {
                // asset is now reconnected
                ThreadPool.queueWork(reconnectRunnable);
            }
            else if ("DISCONNECTED".equals(se.getCls()) && (assetId != null) && assetId.equals(se.getAssetId())) {
                ThreadPool.queueWork(disconnectRunnable);
            }
        }
    };


    @Override
    public synchronized int arm() {
        // called by runtime when workflow is armed
        startCount = 0; // resets with app is re-armed
        disarmed = false;
        SysdTriggerConfig tc = (SysdTriggerConfig)getTriggerRef().getTriggerConfig();
        // The configured delay is in seconds. A delay of 0 means no wait; a negative one becomes
        // one second.
        restartDelay = tc.getRestartDelay() * 1000;
        if (restartDelay < 0) {
            restartDelay = 1000; // a negative delay defaults to one second
        }
        if (tc.isRestartOnFailure()) {
            maxStartCount = tc.getMaxRestarts();
        }
        else {
            // Without restart on failure, one start is allowed per arm.
            maxStartCount = 1;
        }
        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": " + tr.getName() + ", ARM");
        }
        getContainer().addSysdTrigger(this);
        // Only the "start" trigger runs the state loop. Its first pass is one second after arm.
        if (tr.getTriggerName().equals("start")) {
            if (isDebug()) {
                log2.info(getContainer().getUniqueName() + ": " + tr.getName() + ", setting timer!");
            }
            timer.resetIfEarlier(1000);
        }

        return 1;
    }

    @Override
    public synchronized void disarm() {
        // A repeated disarm does nothing. The timer pass it schedules finds disarmed set and
        // closes the trigger.
        if (disarmed) {
            return;
        }

        super.disarm();
        // called by runtime when workflow is disarmed
        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": " + tr.getName() + ", DISARM");
        }
        disarmed = true;
        if (tr.getTriggerName().equals("start")) {
            timer.resetIfEarlier(1000);
        }
    }

    @Override
    public boolean isAutoTrigger() {
        return true; // this trigger creates new instances on it's own. it is not a manual trigger
    }

    public void run() {
        boolean trace = isTrace();
        boolean debug = isDebug();

        Thread.currentThread().setContextClassLoader(SysdTrigger.class.getClassLoader());

        if (debug) {
            log2.info(getContainer().getUniqueName() + ": " + tr.getName() + ", timer run() called");
        }

        {
            if (disarmed) {
                if (debug) {
                    log2.info(getContainer().getUniqueName() + ": " + tr.getName() + ", disarmed trigger will close");
                }
                close();
                return;
            }
        }

        try {
            Principal up = getUserContext();
            if (up == null) {
                if (debug) {
                    log2.info(getContainer().getUniqueName() + ": " + tr.getName() + ", there is no security context so we are dead");
                }
                // With no run-as user the trigger does nothing and does not reschedule itself.
                // Stopped is reported only if no real state was ever learned, so a known state is
                // kept.
                if ((actualState == STATE_UNKNOWN) || (actualState == STATE_NOT_IMPLEMENTED)) {
                    if (debug) {
                        log2.info(getContainer().getUniqueName() + ": " + tr.getName() + ", never been started so reporting down");
                    }
                    actualState = STATE_STOPPED;
                    reportStatus();
                }
                canManuallyRun = false;
                return;
            }
        } catch (DirectoryException x) {
            log2.error(getContainer().getUniqueName() + ": " + tr.getName() + ": Unexpected exception getting user context", x);
        }

        // canManuallyRun must be true before reportStatus, because addAttributes publishes it as
        // sysdCanManuallyRun.
        if (!canManuallyRun) {
            if (debug) {
                log2.info(getContainer().getUniqueName() + ": " + tr.getName() + ", calling reportStatus from run");
            }
            canManuallyRun = true;
            reportStatus(); // this will allow the manual trigger through
        }

        int fireAgain = -1;
        long now = System.currentTimeMillis();


        // first look at the event list because a status we have already gotten may
        // not be the latest.
        
        for(boolean done = false; !done; ) {
            done = true;
            SitEvent e = null;
            synchronized(eventList) {
                if (!eventList.isEmpty()) {
                    e = eventList.removeFirst();
                }
            }

            if (e != null) {
                // there was an event!
                handleSystemdEvent(e);
                done = false;
            }
        }

        // All state decisions below are made under this object's lock. The timer is reset only
        // after the lock is released.
        synchronized(this) {

            int ds = getContainer().getSysdExpectedState();

            if (debug) {
                log2.info(getContainer().getUniqueName() + ": start_trigger: " + "trigger updating: " + "curState = " + stateOf(actualState) + ", desiredState = " + stateOf(ds) + ", reportedState = " + stateOf(lastNotifyState) + ", activeActions = " + activeActions.size() + ", canceled = " + canceled + ", assetReconnected = " + assetReconnected + ", assetDisconnected = " + assetDisconnected);
            }

            // While locked, nothing is processed and no alert or notify changes are made. The
            // trigger just rechecks every second.
            if (locked) {
                // this trigger is locked. Check back in a second hoping to get unlocked.
                if (debug) {
                    log2.info(getContainer().getUniqueName() + ": start_trigger: " + "we were locked, trying again later");
                }
                fireAgain = 1000;
            }
            else {

                // The event listener is registered on the first unlocked pass and removed in
                // close.
                if (!registeredListener) {
                    getWorkflowManager().addEventListener(eventListener);
                    registeredListener = true;
                    if (debug) {
                        log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", listener registered");
                    }
                }

                // This returns without setting fireAgain. The next pass is scheduled only by
                // recoverState's listener or by its own error paths, so every recovery path must
                // reset the timer or the trigger stalls in STATE_UNKNOWN.
                if (actualState == STATE_UNKNOWN) {
                    // the state of the app must be recovered before anything else is done
                    if (trace) {
                        log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", state is unknown, must recover state");
                    }
                    reportStatus(); // to stop manual run
                    recoverState(); // go get the last know state
                    return; // bail if and when the state is known
                }

                //
                // check for machine reconnect sequence
                //
                if (assetReconnected) {
                    // we have reconnected. currently we will just send our metadata again
                    if (debug) {
                        log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", assetReconnected, sending state");
                    }
                    assetReconnected = false;
                    assetIsConnected = true;
                    // Dropping to STATE_UNKNOWN makes the pass one second later recover the state
                    // from the agent again. The reconnect and disconnect runnables always set
                    // these two flags as opposites.
                    actualState = STATE_UNKNOWN; // just recycles the trigger for now so we start up again when timer fires below.
                    reportStatus();
                    fireAgain = 1000;
                }

                if (assetDisconnected) {
                    // we have disconnected
                    if (debug) {
                        log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", asset disconnected, sending state");
                    }
                    // While assetIsConnected is false, the state processing below is skipped
                    // entirely. The 40 second recheck keeps the alert and notify logic running
                    // until a reconnect event arrives.
                    assetIsConnected = false;
                    assetDisconnected = false;
                    actualState = STATE_UNKNOWN; // clear to unknown because we are disconnected and need to reset when reconnect.
                    reportStatus();
                    fireAgain = 40000;
                }

                if (assetIsConnected) {
                    if (trace) {
                        log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", asset is ok, entering state processing");
                    }

                    if (ds == EXPECTED_STATE_RUNNING) {

                        // sanity check
                        if ((actualState != STATE_STOPPED) && (actualState != STATE_FAILED)) {
                            fireAgain = 15000;
                        }
                        else {
                            if (trace) {
                                log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", desired state is running");
                            }

                            if (!activeActions.isEmpty()) {
                                // an action (like stop) is still working
                                fireAgain = 10000; // check again in ten seconds
                                if (isTrace()) {
                                    log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", there are active actions, will do nothing");
                                }
                            }
                            else if (appStillRunningWithAppmonDead) {
                                log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", while the appmon container is dead, the process it starts is still running. Either kill that process and let situate restart it or stop and start this one to create another.");
                            }
                            else if (maxStartCount == -1 || startCount < maxStartCount) {
                                // is there an existing wait?
                                if (lastStartTry != 0) {
                                    // wait for the delay period to expire
                                    if ((now - lastStartTry) < restartDelay) {
                                        // This waits out the rest of the restart delay plus one
                                        // millisecond, so the next pass finds the delay fully
                                        // expired. For example, with restartDelay 30000 and the
                                        // last try 12000 ms ago, fireAgain is 18001.
                                        fireAgain = (int)(restartDelay - (now - lastStartTry) + 1);
                                        if (trace) {
                                            log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", Minimum delay not met, will do nothing");
                                        }
                                    }
                                    else {
                                        if (trace) {
                                            log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", will try and start");
                                        }
                                        // fireStart is called while this object's lock is held. It
                                        // locks the object again, which is allowed because the
                                        // lock is reentrant.
                                        fireStart();
                                    }
                                }
                                else {
                                    // start right away
                                    if (trace) {
                                        log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", will try and start");
                                    }
                                    fireStart();
                                }
                            }
                        }
                    }
                    else if (ds == EXPECTED_STATE_STOPPED) {
                        if (debug) {
                            log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", Desired state is stopped");
                        }

                        // reset the startup counters
                        startCount = 0;
                        updateStartCount();
                        startAttempts = 0;
                        appStillRunningWithAppmonDead = false;

                        // make sure the app or the action is down
                        if (actualState == STATE_FAILED) {
                            if (trace) {
                                log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", state is failed, will report state");
                            }
                            actualState = STATE_STOPPED; // it's dead now
                            // lastNotifyState is set directly here, before updateNotify runs, so
                            // leaving a failed or stopped state while stopped is expected raises
                            // no notification.
                            lastNotifyState = STATE_STOPPED;
                            reportStatus();
                            // there is nothing more to do but to wait for a possible change in desired state
                        }
                        else if (actualState == STATE_NOT_IMPLEMENTED) {
                            if (trace) {
                                log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", state is not implemented, will change to down");
                            }
                            // STATE_NOT_IMPLEMENTED is kept so recovery is never retried, but the
                            // notify state is recorded as stopped.
                            actualState = STATE_NOT_IMPLEMENTED; // it's unknown
                            lastNotifyState = STATE_STOPPED;
                            reportStatus();
                        }
                        else if (actualState == STATE_STOPPED) {
                            if (trace) {
                                log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", state is stopped, do nothing");
                            }
                            lastNotifyState = STATE_STOPPED;
                        }
                        else if (actualState == STATE_RUNNING) {
                            if (trace) {
                                log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", state is running");
                            }

                            // is there are any actions running
                            if (!activeActions.isEmpty()) {
                                // an action (like stop) is still working
                                fireAgain = 10000; // check again in ten seconds
                                if (trace) {
                                    log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", there are active actions, will do nothing");
                                }
                            }

                            // we are running but we are supposed to stop. Check to see if it's time to do
                            // a hard kill
                            if ((hardCancelTime != 0) && (System.currentTimeMillis() >= hardCancelTime)) {
                                if (debug) {
                                    log2.info(getContainer().getUniqueName() + ": start_trigger: executing hard kill");
                                }
                                hardCancelTime = 0; // only call once
                                fireHardKill();
                            }
                            else if (!canceled && activeActions.isEmpty() && (actualState == STATE_RUNNING)) { // never cancel more than once and never while actions are queued
                                if (debug) {
                                    log2.info(getContainer().getUniqueName() + ": start_trigger: executing stop");
                                }
                                fireStop();
                            }

                            if (hardCancelTime != 0) {
                                // we need to check again
                                fireAgain = (int)(hardCancelTime - now + 1);
                            }

                            if (trace) {
                                log2.info(getContainer().getUniqueName() + ": start_trigger: " + "fireAgain = " + fireAgain + ", lastNotifyState = " + lastNotifyState);
                            }
                        }
                    }
                }

                // set the alert.
                String s = null;
                // A null code closes the state alert. Running while running is expected, or
                // stopped while stopped is expected, raises no alert.
                if (ds == EXPECTED_STATE_RUNNING) {
                    switch (actualState) {
                        case STATE_UNKNOWN:
                            s = "1.20.2.2.1";
                            break;
                        case STATE_RUNNING:
                            break;
                        case STATE_STOPPED:
                            s = "1.20.2.2.2";
                            break;
                        case STATE_FAILED:
                            if (startAttempts>1)
                                s = "1.20.2.2.3";
                            else
                                s = "1.20.2.2.2";
                            break;
                        default:
                            break;
                    }
                }
                else if (ds == EXPECTED_STATE_STOPPED) {
                    switch (actualState) {
                        case STATE_UNKNOWN:
                            s = "1.20.2.2.1";
                            break;
                        case STATE_STOPPED:
                            break;
                        case STATE_RUNNING:
                            s = "1.20.2.2.4";
                            break;
                        default:
                            break;
                    }
                }

                if (s == null) {
                    if (stateAlert != null) {
                        stateAlert.close();
                        stateAlert = null;
                        lastReportedAlert = null;
                    }
                }
                else {
                    // The alert is updated only when its code changes, so repeated passes do not
                    // send it again.
                    if ((lastReportedAlert == null) || (!lastReportedAlert.equals(s))) {
                        if (stateAlert == null) {
                            stateAlert = getContainer().createForWorkflow();
                        }
                        stateAlert.update(2, 0, s);
                    }
                    lastReportedAlert = s;
                }
                updateNotify();
            }
        }
        // A fireAgain of zero or less means this pass scheduled no further run.
        if (fireAgain > 0) {
            timer.resetIfEarlier(fireAgain);
        }
    }

    
    /**
     * called to delete this workflow
     */
    public void close() {
        if (isTrace()) {
            log2.error(getContainer().getUniqueName() + ": start_trigger: close() called");
        }

        // someone is deleting this template
        getWorkflowManager().removeEventListener(eventListener);

        // close still clears every pending action when the app is running.
        if (actualState == STATE_RUNNING) {
            // somebody is killing this job without stopping the app properly
            log2.error(getContainer().getUniqueName() + ": start_trigger: close called on running sysd entry");
        }
        
        synchronized(this) {
            canceled = false;
            initialCancelTime = 0;
            hardCancelTime = 0;
            hardCancelSent = 0;
            softCancelSent = 0;
            activeActions.clear();
            registeredListener = false;
        }

        // closeout alerts
        if (recoverAlert != null) {
            recoverAlert.close();
        }
        if (stateAlert != null) {
            stateAlert.close();
        }
        if (isDebug()) {
            log2.error(getContainer().getUniqueName() + ": start_trigger: close() called, trigger is dead");
        }
    }

    public void notifyContainerChanged() {
        // the backing container asset has changed in some way.
        // call this to reload an update, etc.
        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": start_trigger: notify container changed");
        }
        synchronized(this) {
            // A running state is kept. Any other state is forced to unknown, so the next pass
            // recovers it from the agent.
            if (actualState != STATE_RUNNING) {
                actualState = STATE_UNKNOWN; // force a check on next run so something fires with an accurate state
            }
            lastStartTry = 0;
            canceled = false;
            initialCancelTime = 0;
            hardCancelTime = 0;
            hardCancelSent = 0;
            softCancelSent = 0;
            lastTaskData = null;

            // reload the config
            Workflow.TriggerRef r;
            // The trigger configuration is reloaded by name. If the name is no longer found, the
            // old reference is kept.
            r = WorkflowUtils.findTrigger(getContainer().getWorkflow(), getTriggerRef().getName());
            if (r!=null) {
                tr = r;
                if (isDebug()) {
                    try {
                        log2.info(getContainer().getUniqueName() + ": updated with new trigger configuration: " + JSONUtils.convertToJSON(2, null, tr));
                    } catch (NoJSONMappingException nje) {
                        log2.info(getContainer().getUniqueName() + ": unable to log new trigger config",nje);
                    }
                }
            }
            else if (isDebug())
                log2.info(getContainer().getUniqueName() + ": unable to update trigger config");
            SysdTriggerConfig tc = (SysdTriggerConfig) getTriggerRef().getTriggerConfig();
            restartDelay = tc.getRestartDelay() * 1000;
            if (restartDelay < 0) {
                restartDelay = 1000; // a negative delay defaults to one second
            }
            if (tc.isRestartOnFailure()) {
                maxStartCount = tc.getMaxRestarts();
            }
            else {
                maxStartCount = 1;
            }
        }
        reportStatus(); // allows user to fire immediately if expected state hasn't yet been updated (because of timer)
        timer.resetIfEarlier(1); // update as soon as possible
    }

    @Override
    public Principal getUserContext() throws DirectoryException {
        // get the user context in which to fire the trigger.
        // there is none when the workflow has no run-as user.

        PrincipalName suid = w.getRunAsUser();
        // A null result here is what run() treats as having no security context.
        if (suid == null) {
            return null;
        }
        else
            return super.getUserContext();
    }

    private void fireStart() {
        // trigger a start workflow.
        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": start_trigger: fireStart");
        }

        synchronized(this) {
            lastStartTry = System.currentTimeMillis();
            canceled = false;
            initialCancelTime = 0;
            hardCancelTime = 0;
            hardCancelSent = 0;
            softCancelSent = 0;
            lastTaskData = null;
            // startAttempts counts starts since the app was last available. startCount counts
            // starts against maxStartCount and is persisted.
            startAttempts++;
            subState = WorkflowMgr.APP_STATE_INITIALIZING; // starting up
            activeActions.add("start");
            verbStatus.clear();
            startCount++;
            updateStartCount();
        }
        reportStatus(); // gets the correct state to the container

        // create the instance
        InstanceStartupInfo isi = InstanceStartupInfo.makeSysdAction(this);
        try {
            // Everything from the first '@' on is dropped. Because x must be greater than 0, a
            // name starting with '@' is kept whole.
            String p = getUserContext().getLoginUserS();
            int x=p.indexOf('@');
            if (x>0)
                p = p.substring(0, x);
            w.fireTrigger(this, p, null, null, this.startupParameters, isi);
        } catch (DirectoryException ex) {
            log2.error(getContainer().getUniqueName() + ": start_trigger: Unexpected exception firing trigger for start", ex);
        }
    }

    private void fireStop() {
        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": start_trigger: fireStop");
        }
        
        synchronized(this) {
            activeActions.add("stop");
        }
        reportStatus(); // allows the UI to update to the correct state if more than one change has occurred

        boolean handled = false;

        // CASES: We target an agent directly and run a task there
        // We target an agent directly and call the kill() API
        Workflow.TaskRef taskRef = WorkflowUtils.findTask(getContainer().getWorkflow(), "stop_task");
        if (taskRef != null) {
            RemoteExecConfig rc = (RemoteExecConfig) taskRef.getTaskConfig();

            // An empty command in stop_task means the app is stopped by cancelling its task on the
            // asset, not by running a stop command.
            if (rc.getCommand().isEmpty()) {
                // This is kill


                if (isDebug()) {
                    log2.info(getContainer().getUniqueName() + ": start_trigger: action is to cancel");
                }

                // execute the cancel command
                synchronized(this) {
                    canceled = true;
                    initialCancelTime = System.currentTimeMillis();
                    // The hard kill is scheduled only when the initial cancel is soft (behavior 0)
                    // and a delay is configured. For example, a cancel delay of 20 gives a hard
                    // kill 20000 ms after the soft one. Otherwise the initial kill is the only
                    // one.
                    if (rc.getInitialCancelBehavior() == 0 && rc.getCancelDelay() > 0) {
                        hardCancelTime = initialCancelTime + rc.getCancelDelay() * 1000;
                        timer.resetIfEarlier(rc.getCancelDelay() * 1000);
                    }
                }
                kill(rc.getInitialCancelBehavior());
                reportStatus(); // update to UI that the action running has changed
                handled = true;
            }
        }

        // If there is no stop_task, or its command is not empty, the stop is delegated to the
        // container's "stop" trigger with the current startup parameters.
        if (!handled) {
            canceled = true;
            // run the stop trigger's command
            if (isDebug()) {
                log2.info(getContainer().getUniqueName() + ": start_trigger: fireStop running command");
            }
            SysdTrigger t = getContainer().getSysdTrigger("stop");
            t.fireFromStart(startupParameters);
        }
    }

    void fireHardKill() {
        // execute the cancel command
        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": start_trigger: hardKill()");
        }

        synchronized(this) {
            // kill() only issues an asynchronous request, so "kill" is listed in activeActions
            // only while that request is being sent.
            activeActions.add("kill");
        }
        reportStatus();

        kill(1);

        synchronized(this) {
            activeActions.remove("kill");
        }
        reportStatus(); // for the UI
    }

    FutureResultListener killFRL = new FutureResultListener() {
        @Override
        public void onComplete(FutureResult result) {
            // On error the pending actions are cleared as if the kill had worked, so the state
            // loop is not blocked, and a recheck is made in three seconds. Both branches clear
            // every action, not just the kill.
            if (result.isError()) {
                log2.error(getContainer().getUniqueName() + ": start_trigger: Unable to cancel sysd task", result.getException());

                // act as if it worked
                synchronized(SysdTrigger.this) {
                    activeActions.clear();
                }
                timer.resetIfEarlier(3000);
            }
            else {
                synchronized(SysdTrigger.this) {
                    activeActions.clear();
                }
                if (isDebug()) {
                    log2.info(getContainer().getUniqueName() + ": start_trigger: kill request completed successfully");
                }
            }
        }
    };

    /**
     * Issue a kill request to the given asset with the given strength
     * 
     * @param strength 0 if soft, 1 if hard
     */
    void kill(final int strength) {
        // Strength 0 stamps the soft cancel time. Any other value stamps the hard cancel time.
        Date d = new Date();
        if (strength==0)
            softCancelSent = d.getTime();
        else
            hardCancelSent = d.getTime();

        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": start_trigger: kill() strength = " + strength);
        }

        // go run the cancel
        try {
            GuardedOperation g = new GuardedOperation(getDirectory(), getUserContext()) {
                @Override
                public Object run() {
                    // find the host or asset
                    Workflow w = getContainer().getWorkflow();
                    DirName dn;
                    try {
                        // assetId is known only after recoverState has found the asset.
                        dn = DirName.createFromString("//host:id=\"" + assetId + "\"/task:taskId=\"" + w.getId() + "\""); // hard code for now
                    } catch (DirectoryException ex) {
                        if (isDebug()) {
                            log2.info(getContainer().getUniqueName() + ": start_trigger: Unexpected error forming DN to kill sysd", ex);
                        }
                        return null;
                    }

                    // Exceptions from execute are handled like an error reply to the completion
                    // listener.
                    try {
                        //invoke the kill command
                        SysdTrigger.this.getDirectory().execute(dn, killFRL, "cancel", new Object[] { strength });
                    } catch (Exception xx) {
                        log2.error(getContainer().getUniqueName() + ": start_trigger: Unable to cancel sysd task", xx);
                        synchronized(SysdTrigger.this) {
                            activeActions.clear();
                        }
                        timer.resetIfEarlier(3000);
                    }
                    return null;
                }
            };
            g.execute();
        }
        catch (Throwable ex) {
            log2.error(getContainer().getUniqueName() + ": start_trigger: Unexpected error forming DN to kill sysd (2)", ex);
            timer.resetIfEarlier(30000);
        }
    }

    private void fireFromStart(Attributes at) {
        // This starts a single part, not a list of parts. this is what the stop part does.
        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": " + tr.getName() + ": fireFommStart");
        }
        InstanceStartupInfo isi = InstanceStartupInfo.makeSysdAction(this);
        try {
            String p = getUserContext().getLoginUserS();
            int x = p.indexOf('@');
            if (x > 0) {
                p = p.substring(0, x);
            }
            w.fireTrigger(this, p, null, null, at, isi);
        } catch (DirectoryException ex) {
            log2.error(getContainer().getUniqueName() + ": start_trigger: fireFromStart() failed", ex);
        }
    }

    /**
     * This is called when the trigger needs to update a start bar icon with the
     * actual state if the actual state is not yet known.
     * <p>
     * For this we issue a task status query
     */
    FutureResultListener recoverStateFRL = new FutureResultListener() {
        @Override
        public void onComplete(FutureResult result) {
            if (result.isError()) {

                Exception t = result.getException();
                // STATE_NOT_IMPLEMENTED ends recovery for good, because run() recovers only while
                // the state is unknown.
                if (t instanceof NotImplementedException) {
                    log2.error(getContainer().getUniqueName() + ": start_trigger: updateState() was not implemted for this OS");

                    // routers, switches, etc.
                    actualState = STATE_NOT_IMPLEMENTED; // we can't tell now but stop trying
                    activeActions.clear();
                    reportStatus();
                    timer.resetIfEarlier(1000);
                    if (recoverAlert != null) {
                        recoverAlert.close();
                        recoverAlert = null;
                    }

                } else if (((Object) t) instanceof BusyException) {
                    // retry
                    log2.error(getContainer().getUniqueName() + ": start_trigger: updateState() agent replied busy. Will try again");
                    // After a busy reply the state stays unknown, so the next run recovers again.
                    timer.resetIfEarlier(5000);
                } else if (t instanceof NotFoundException) {
                    // app not running
                    log2.error(getContainer().getUniqueName() + ": start_trigger: updateState() did not find this one running. Setting to stopped");
                    actualState = STATE_STOPPED;
                    activeActions.clear();
                    reportStatus();
                    timer.resetIfEarlier(1000);

                    // the reverse in case the alert was added for a timeout after the below action (just to be safe)
                    if (recoverAlert != null) {
                        recoverAlert.close();
                        recoverAlert = null;
                    }
                } else {
                    log2.error(getContainer().getUniqueName() + ": start_trigger: updateState() unexpected reply", t);
                    // alert this and try again later
                    if (recoverAlert == null) {
                        recoverAlert = getContainer().createForWorkflow(); // report the problem
                    }
                    if (recoverAlert != null) {
                        recoverAlert.setException(t);
                        recoverAlert.update(2, 0, "1.20.2.2.1");
                    }
                    timer.resetIfEarlier(30000);
                }
            } else {
                // A successful reply closes an alert left by an earlier failed attempt.
                if (recoverAlert != null) {
                    // we got a response though so there is no problem now. This only happens if the first try failed
                    recoverAlert.close();
                    recoverAlert = null;
                }
                TaskData d = (TaskData) result.getResult();
                if (d.getExitCondition() == 1) {
                    // this task is still running, remember its pid
                    pid = d.getPid();
                }
                if (isDebug()) {
                    try {
                        log2.info(getContainer().getUniqueName() + ": start_trigger: recover state received a task status: " + JSONUtils.convertToJSON(0, null, d));
                    } catch (NoJSONMappingException nje) {}
                }

                decodeTaskData(d);

                reportStatus();

                // fire the trigger again now. this call should re-schedule this restart later unless the restart was only due to the fact that this was not set.
                timer.resetIfEarlier(1000);
            }
        }
    };


    private void recoverState() {
        // ask the agent for the status of the running job

        restoreAuxData(); // get ready to use the parameters

        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": " + tr.getName() + ": recoverState()");
        }

        try {
            // run all this as a guarded operation
            {
                GuardedOperation g = new GuardedOperation(getDirectory(), getUserContext()) {
                    @Override
                    public Object run() throws Exception {
                        Workflow w = getContainer().getWorkflow();
                        Any ax = null;
                        // The asset name comes from the "$asset" startup parameter restored from
                        // aux data just before this call. Without it, recovery retries every 30
                        // seconds and the state stays unknown.
                        if (startupParameters!=null) {
                            ax = startupParameters.getAttribute("$asset");
                        }
                        if (ax==null) {
                            // There is no asset property! So how did this get here!
                            if (recoverAlert==null)
                                recoverAlert = getContainer().createForWorkflow();
                            if (recoverAlert != null) {
                                recoverAlert.update(2, 0, "1.20.2.2.6"); // reuse one of these for now
                            }
                            timer.resetIfEarlier(30000);
                            return null;
                        }
                        if (isDebug()) {
                            log2.info(getContainer().getUniqueName() + ": after asset lookup, ax = " + ax);
                        }
                        AnnotatedString as = new AnnotatedString();
                        as.setValue(ax.getString());
                        String host = as.getValue();
                        if (isDebug()) {
                            log2.info(getContainer().getUniqueName() + ": looking up asset = " + host);
                        }
                        AssetData ai = lookupAsset(host);
                        // An asset that cannot be looked up is reported as stopped, so recovery
                        // ends and run() goes on to state processing while the alert is raised.
                        if (ai == null) {
                            log2.info(getContainer().getUniqueName() + ": start_trigger: updateState() asset lookup failed");
                            actualState = STATE_STOPPED;
                            reportStatus();
                            timer.resetIfEarlier(10000); // ten seconds later

                            if (recoverAlert == null) {
                                recoverAlert = getContainer().createForWorkflow();
                            }
                            if (recoverAlert != null) {
                                recoverAlert.update(2, 0, "1.20.2.1.2");
                            }
                            return null;
                        }

                        // The asset id and name are persisted so they are kept in aux data. kill()
                        // and the reconnect events depend on assetId.
                        assetId = ai.getId();
                        assetName = ai.getName();
                        assureAuxData(assetId, assetName, null, null);
                        if (isDebug())
                            log2.info(getContainer().getUniqueName() + ": start_trigger: host = " + assetId);

                        DirName dn;
                        try {
                            dn = DirName.createFromString("//host:id=\"" + assetId + "\"/task:taskId=\"" + w.getId() + "\""); // hard code for now
                        } catch (DirectoryException ex) {
                            log2.error(getContainer().getUniqueName() + ": start_trigger: Unexpected error forming DN to recover state", ex);
                            return null;
                        }

                        // NOW go get the status from the agent
                        // this does a directed agent call with reply.
                        FutureResultListener frl = recoverStateFRL;
                        Object[] o = new Object[0];
                        SysdTrigger.this.getDirectory().execute(dn, frl, "sysdStatus", o);
                        return null;
                    }
                };
                g.execute();
            }
        } catch (Throwable ex) {
            log2.error(getContainer().getUniqueName() + ": start_trigger: Error recovering state. Will try again", ex);
            timer.resetIfEarlier(5000);
        }
    }


    /**
     * Handles a systemd status event for this workflow.
     * 
     * @param se
     */
    public void handleSystemdEvent(SitEvent se) {
        // Events that arrive after disarm are dropped.
        synchronized(this) {
            if (disarmed) {
                return;
            }
        }

        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": start_trigger: handleSystemdEvent: " + se);
        }
        // this is a task report
        try {
            TaskData d = (TaskData) se.getObject();
            if (isDebug()) {
                log2.info(getContainer().getUniqueName() + ": start_trigger: handle event: " + JSONUtils.convertToJSON(0, null, d));
            }

            decodeTaskData(d); // sets actualState and related properties

            reportStatus();

            // A five second recheck lets run() act on the new state.
            timer.resetIfEarlier(5000); // in five seconds

        } catch (NoJSONMappingException ex) {
            log2.error("Unable to decode taskData", ex);
        }
    }


    public synchronized void setAppAvailable() {
        subState = WorkflowMgr.APP_STATE_AVAILABLE; // available now
        actualState = STATE_RUNNING;
        upOnce = true;
        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": appIsAvailable");
        }

        // reset the start attempts. We NEVER want this to complain
        startAttempts = 0;

        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": start_trigger: " + tr.getName() + ", is now running long enough to be fully up.");
        }
        updateNotify();
    }



    public void updateNotify() {
        int notify = getContainer().getWorkflow().getNotify();
        int ds = getContainer().getSysdExpectedState();

        if (isTrace()) {
                    log2.info(getContainer().getUniqueName() + ": start_trigger: " + "updateNotify(): " + "curState = " + stateOf(actualState) + ", desiredState = " + stateOf(ds) + ", reportedState = " + stateOf(lastNotifyState) + ", notify = " + notify);
        }

        // if the app is supposed to be running and it came down after having been up,
        // fire the notify action
        if ((ds==EXPECTED_STATE_RUNNING) && upOnce && ((actualState==STATE_FAILED) || (actualState==STATE_STOPPED)) && (lastNotifyState!=actualState)) {
            upOnce=false;
            if ((notify == 2) || (notify == 4)) {
                // we were up, we are down!
                log2.info(getContainer().getUniqueName() + ": start_trigger: app came down after a successful startup. Will send notify");
                try {
                    getWorkflowManager().runNotifyActionNoInstance(getUserContext(), getContainer(), buildVarSet());
                } catch (DirectoryException ex) {
                    log2.error("Unexpected exception trying to fire notify workflow", ex);
                }
            }
        }

        
        // we are supposed to be running but the app has failed after more than two start attempts
        if ((ds==EXPECTED_STATE_RUNNING) && (startAttempts > 2) && (actualState==STATE_FAILED) && (lastNotifyState!=STATE_FAILED)) {

            if ((notify==2) || (notify==4)) {
                log2.info(getContainer().getUniqueName() + ": start_trigger: app failed to start after three attempts. Will send notify");
                try {
                    getWorkflowManager().runNotifyActionNoInstance(getUserContext(), getContainer(), buildVarSet());
                } catch (DirectoryException ex) {
                    log2.error("Unexpected exception trying to fire notify workflow", ex);
                }
            }
        }

        // if the task crashed or was stopped and it came back up then
        // trigger the up notification (if up was specified)
        if ((actualState==STATE_RUNNING)
                && subState==WorkflowMgr.APP_STATE_AVAILABLE // this is the important part
                && ((lastNotifyState==STATE_FAILED) || (lastNotifyState==STATE_STOPPED))
                && ((notify==2) || (notify==1))
                ) {
            log2.info(getContainer().getUniqueName() + ": start_trigger: app returned to available after a failure. Will send notify");
            try {
                getWorkflowManager().runNotifyActionNoInstance(getUserContext(), getContainer(), buildVarSet());
            } catch (DirectoryException ex) {
                log2.error("Unexpected exception trying to fire notify workflow", ex);
            }
        }

        // Notices fire only on state edges, because each check compares against this value.
        lastNotifyState = actualState; // you do not need to notify more than once
    }

    public void restoreAuxData() {
        AppAuxData ad = (AppAuxData) getContainer().getWorkflow().getAuxData();
        if (ad!=null) {
            startupParameters = ad.getParameters();
            // The start count is restored from aux data, so the restart limit holds across a
            // reload of the trigger.
            startCount = ad.getStartCount();
        }
    }

    /**
     * Aux data is created on first use. The start count is always written and the container is
     * told, so it can persist the change.
     */
    public void updateStartCount() {
        AppAuxData ad = (AppAuxData) getContainer().getWorkflow().getAuxData();
        if (ad==null) {
            ad = new AppAuxData();
            getContainer().getWorkflow().setAuxData(ad);
        }
        ad.setStartCount(startCount);
        getContainer().auxDataChanged();
    }

    /**
     * Null arguments leave the stored values unchanged. The start count is always overwritten with
     * the current one.
     */
    public void assureAuxData(String assetId, String assetName, String logDir, Attributes parameters) {
        AppAuxData ad = (AppAuxData) getContainer().getWorkflow().getAuxData();
        if (ad==null) {
            ad = new AppAuxData();
            getContainer().getWorkflow().setAuxData(ad);
        }
        ad.setStartCount(startCount);
        if (assetId!=null)
            ad.setAssetId(assetId);
        if (assetName!=null)
            ad.setAssetName(assetName);
        if (logDir!=null)
            ad.setLogDir(logDir);
        if (parameters!=null)
            ad.setParameters(parameters);

        getContainer().auxDataChanged();
    }

    public void decodeTaskData(TaskData d) {
        synchronized(this) {
            // The last decoded task data is kept for getStatus. It is cleared on each new start
            // and on a container change.
            lastTaskData = d;

            cond = d.getExitCondition();
            if (isTrace()) {
                try {
                    log2.info(getContainer().getUniqueName() + ": start_trigger: decode task, data = " + JSONUtils.convertToJSON(2, null, d));
                } catch (NoJSONMappingException nje) {}
            }

            switch (d.getExitCondition()) {

                // Condition 1 is the only one that stores the log directory in aux data.
                case 1: {
                    // the process has been launched
                    appStillRunningWithAppmonDead = false;
                    logDir = d.getLogfile();
                    assureAuxData(null, null, logDir, null);
                    pid = d.getPid();
                    started = d.getTimeStarted();
                    if (started==null)
                        started = new Date(0); // jan 1 1 970, but without the time zone problems
                    actualState = STATE_RUNNING;
                }
                break;

                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 19:
                {
                    appStillRunningWithAppmonDead = false;
                    // started holds milliseconds but setTimeStarted receives seconds, e.g. 90000
                    // ms becomes 90. A zero start time (never started) is left untouched in the
                    // task data.
                    if (started.getTime()!=0)
                        d.setTimeStarted(started.getTime() / 1000);
                    cannotStartWhy = d.getCannotStartWhy();
                    actualState = STATE_FAILED; // there was a bad problem. This was a failure
                }
                break;
                case 15: {
                    appStillRunningWithAppmonDead = false;
                    // permanent ok
                    pid = d.getPid();
                    started = d.getTimeStarted();
                    if (started==null)
                        started = new Date(0); // jan 1 1 970, but without the time zone problems
                    actualState = STATE_RUNNING;
                    // setAppAvailable is called with this lock held. It also resets startAttempts
                    // and runs updateNotify.
                    setAppAvailable();
                    cannotStartWhy = d.getCannotStartWhy();
                }
                break;

                case 16: {
                    appStillRunningWithAppmonDead = false;
                    // permanent ok
                    pid = d.getPid();
                    started = d.getTimeStarted();
                    if (started==null)
                        started = new Date(0); // jan 1 1 970, but without the time zone problems
                    actualState = STATE_RUNNING;
                    subState = WorkflowMgr.APP_STATE_UNAVAILABLE; // we were unable to verify any jumpstart properties and we are up
                    actualState = STATE_RUNNING;
                    cannotStartWhy = d.getCannotStartWhy();
                }
                    break;

                // Condition 17 changes only the sub state and reason. actualState and pid are left
                // as they were.
                case 17: {
                    appStillRunningWithAppmonDead = false;
                    // we couldn't get the service to become available
                    subState = WorkflowMgr.APP_STATE_UNAVAILABLE; // hung because of a failed jumpstart step
                    cannotStartWhy = d.getCannotStartWhy();
                }
                break;

                // This branch falls through into the 22/23 block. The pid, start time and running
                // state set here are then overwritten: actualState ends as STATE_STOPPED. Because
                // the condition is 18 and not 23, appStillRunningWithAppmonDead ends true and pid
                // is kept.
                case 18: {
                    appStillRunningWithAppmonDead = false;
                    subState = WorkflowMgr.APP_STATE_AVAILABLE; // came up and then died because of a fail after
                    cannotStartWhy = d.getCannotStartWhy();

                    pid = d.getPid();
                    started = d.getTimeStarted();
                    if (started==null)
                        started = new Date(0); // jan 1 1 970, but without the time zone problems
                    actualState = STATE_RUNNING;
                }
                // falls through: the process is treated as dead on the asset
                case 22:
                case 23: {
                    if (started.getTime()!=0)
                        d.setTimeStarted(started.getTime() / 1000); // send it back with the right data
                    activeActions.remove("stop");
                    exited = d.getTimeExited();
                    signal = 0;
                    status = 0;
                    // Only condition 23 clears the pid. Conditions 22 and 18 keep it and set
                    // appStillRunningWithAppmonDead, which makes run() refuse automatic restarts.
                    // The flag is cleared when the expected state turns to stopped, or by the next
                    // decoded condition other than 18 or 22.
                    if (d.getExitCondition() == 23) {
                        pid = 0;
                        appStillRunningWithAppmonDead = false;
                    }
                    else {
                        appStillRunningWithAppmonDead = true; // cleared when the stop cancels
                    }
                    if (isTrace()) {
                        log2.info(getContainer().getUniqueName() + ": start_trigger: sysd dead on asset");
                    }
                    actualState = STATE_STOPPED;
                }
                break;

                // Every exit condition not listed above ends here and clears the pid.
                default: {
                    appStillRunningWithAppmonDead = false;
                    if (started.getTime()!=0)
                        d.setTimeStarted(started.getTime() / 1000);
                    activeActions.remove("stop");
                    exited = d.getTimeExited();
                    signal = d.getExitStatus();
                    status = d.getExitStatus();
                    pid = 0;
                    if (isTrace()) {
                        log2.info(getContainer().getUniqueName() + ": start_trigger: edited = " + exited + ", status = " + status);
                    }
                    // a non-zero exit that we did not cancel is a failure
                    if (!canceled && (d.getExitCondition() == 2) && ((signal != 0) || (status != 0))) {
                        actualState = STATE_FAILED;
                        break;
                    }
                    actualState = STATE_STOPPED;
                }
                break;
            }
        }
    }

    public boolean appStillRunningWithAppmonDead = false;

    public SysdStatus getStatus() {
        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": start_trigger: getStatus()");
        }
        try {
            String s = "";
           synchronized(this) {
                for(String a : activeActions) {
                    if (!s.isEmpty())
                        s+=",";
                    s += a;
                }
           }
            // An empty TaskData is substituted before the first task report, so the status can
            // always be built.
            if (lastTaskData == null) {
                lastTaskData = new TaskData();
            }
            SysdStatus ss = new SysdStatus(getContainer().getWorkflow(), lastTaskData, s, verbStatus);
            if (isDebug()) {
                log2.info(getContainer().getUniqueName() + ": sysd_start: will return SysdStatus: " + JSONUtils.convertToJSON(4, null, ss));
            }
            return ss;
        } catch (NoJSONMappingException ex) {
            log2.error("Unable to return status to caller",ex);
            return null;
        }
    }


    private void addAttributes(AnyMap at) {
        Attribute att;
        if (started!=null)
            att = new Attribute(started.getTime());
        else
            att = new Attribute(0);
        // Time attributes carry milliseconds and are typed with the same MTS type.
        att.setMtsType(13);
        at.setAttribute("sysdStarted", att);

        if (exited!=null)
            att = new Attribute(exited.getTime());
        else
            att = new Attribute(0);
        att.setMtsType(13);
        at.setAttribute("sysdExited", att);

        at.setAttribute("sysdExitSignal", signal);
        at.setAttribute("sysdExitStatus", status);
        at.setAttribute("sysdCannotStartWhy", cannotStartWhy);
        at.setAttribute("sysdCondition", cond);
        at.setAttribute("sysdPid", pid);
        at.setAttribute("sysdLogDir", logDir);
        at.setAttribute("sysdAssetId", assetId);
        at.setAttribute("sysdAssetName", assetName);
        String s = "";
        synchronized(this) {
            for(String a : activeActions) {
                if (!s.isEmpty())
                    s+=",";
                s += a;
            }
        }
        at.setAttribute("sysdActiveActions", s);
        at.setAttribute("sysdExpectedState", getContainer().getSysdExpectedState());
        at.setAttribute("sysdActualState", actualState);
        at.setAttribute("sysdCanManuallyRun", canManuallyRun);
        at.setAttribute("sysdSubState", subState);

        // needed for start by one user, stop as another so the right queue gets the stop
        Principal p;
        try {
            p = getUserContext();
            // sysdUser is left out when there is no user context or the lookup fails.
            if (p!=null)
                if (p.getSituateUser()!=null)
                    at.setAttribute("sysdUser", p.getSituateUser().getName());
        } catch (DirectoryException ex) {
        }

        Attribute a;
        a = new Attribute(hardCancelSent);
        a.setMtsType(13);
        at.setAttribute("sysdHardCancelSent", a);

        a = new Attribute(softCancelSent);
        a.setMtsType(13);
        at.setAttribute("sysdSoftCancelSent", a);

        at.setAttribute("startCount", startCount);
        at.setAttribute("maxStartCount", maxStartCount);
        long n = 0;
        // A next retry time is published only while running is expected, the app is down and at
        // least one start was made. For example, with lastStartTry T and a 30000 ms delay it is T
        // + 30000; otherwise it is 0.
        if ((getContainer().getSysdExpectedState() == EXPECTED_STATE_RUNNING) && ((actualState == STATE_STOPPED) || (actualState == STATE_FAILED)) && (startCount > 0)) {
            n = lastStartTry + restartDelay;
        }
        a = new Attribute(n);
        a.setMtsType(13);
        at.setAttribute("nextStartRetry", a);

    }


    // these are the properties that will be reported to the workflow as the properties of workflow start node
    public Attributes getSysdAttributes() {
        Attributes a  = new Attributes();
        addAttributes(a);
        return a;
    }

    // this build the set of attributes for a notify alert
    private CAnyMap buildVarSet() {
        CAnyMap at = new CAnyMap();
        addAttributes(at);
        return at;
    }

    /**
     * Report the current state of the workflow to the manager process
     */
    public void reportStatus() {
        Attributes at = new Attributes();
        addAttributes(at);
        getContainer().reportSydStatus(actualState, subState, at);
    }

    @Override
    public TriggerType type() {
        return TriggerType.SYSD;
    }

    @Override
    public TriggerStatus createTriggerStatus(Principal caller, Date lastRun, String user, InstanceStartupInfo isi, AnyMap paramVars) {
        SysdTriggerStatus s = new SysdTriggerStatus(tr.getTriggerName(), TaskStatus.INITIAL, tr.getName());
        return s;
    }


    /**
     * Notify this trigger that an action running within this workflow has made a state change. 
     * 
     * @param instance
     * @param state
     * @param taskData 
     */
    public void notifyActionChange(WorkflowInstance instance, int state, TaskData taskData) {
        String triggerName = instance.getTriggerName();
        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": sysd_start: notifyActionChange, triggerName = " + triggerName + ", state = " + state + ", taskData = " + taskData);
        }

        // add this action to the active actions while it is running
        synchronized(this) {
            // State 3 adds the action's trigger name once. Any other state removes it.
            if (state == WorkflowMgr.QSTATUS_RUNNING) {
                if (!activeActions.contains(triggerName)) {
                    activeActions.add(triggerName);
                }
            }
            else {
                if (activeActions.contains(triggerName)) {
                    activeActions.remove(triggerName);
                }
            }
        }

        try {
            RootCauses rc = wm.getRootCauses(wm.getAdminUser(), instance.getId(), instance.getWorkflow().getId(), 1);
            // Root causes are kept per trigger name until the next start clears them.
            verbStatus.put(triggerName, rc);
        } catch (NotFoundException ex) {
            log2.error(getContainer().getUniqueName() + ": sysd_start: unable to perform RCA on application workflow", ex);
        }

        reportStatus();

        timer.resetIfEarlier(1); // run the loop as fast as possible in case something changed
    }


    /**
     * Lock the state of this workflow for a conditional unlock
     */
    public synchronized void lock() {
        locked = true;
    }

    /**
     * Unlock this trigger
     */
    public synchronized void unlock() {
        locked = false;
        timer.resetIfEarlier(1);
    }


    public boolean canDelete() {
        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": sysd_start: canDelete() actualState = " + stateOf(actualState) + ", active = " + activeActions.size() + ", locked = " + locked);
        }
        // Deletion needs a stopped or unknown state, no pending actions and the trigger locked.
        boolean rv = ((actualState==STATE_STOPPED) || (actualState==STATE_UNKNOWN)) && (activeActions.isEmpty() && locked);
        if (isDebug()) {
            log2.info(getContainer().getUniqueName() + ": sysd_start: canDelete() returning rv = " + rv);
        }
        return rv;
    }

    public static String stateOf(int x) {
        switch (x) {
            case STATE_UNKNOWN:
                return "Unknown";
            case STATE_RUNNING:
                return "Running";
            case STATE_STOPPED:
                return "Stopped";
            case STATE_FAILED:
                return "Failed";
            case STATE_NOT_IMPLEMENTED:
                return "Not Implemented";
            default:
                // The lower-case text marks a value that is not one of the states.
                return "unknown";
        }
    }

    public int getActualState() {
        return actualState;
    }

    @Override
    public boolean isDebug() {
        // Without properties both debug and trace are off, whatever the base class says.
        SituateProperties situateProperties = wm.getSituateProperties();
        if (situateProperties != null) {
            return super.isDebug() || situateProperties.isDebugEnabled("log_sysd");
        }
        else {
            return false;
        }
    }

    @Override
    public boolean isTrace() {
        SituateProperties situateProperties = wm.getSituateProperties();
        if (situateProperties != null) {
            return super.isTrace() || situateProperties.isTraceEnabled("log_sysd");
        }
        else {
            return false;
        }
    }

    /**
     * Store the parameters that will be used for the next run
     */
    public void setParameters(AnyMap passedParams) {
        // A persistable copy is stored, and each later automatic start uses it.
        startupParameters = passedParams.convertPersistable();
        assureAuxData(null, null, null, startupParameters);
    }

    /**
     * Allow a caller to see the asset this is running on.
     */
    public String getAssetId() {
        return assetId;
    }

    public void killApplication(boolean hard) {
        kill(hard?1:0);
        reportStatus();
    }

    public void updateListener(SysdListener c) {
        c.sysdStateChanged(actualState, subState, null);
    }

    public void resetIfError() {
        // Only a failed state changes. The next pass then treats the app as stopped.
        if (actualState == STATE_FAILED) {
            actualState = STATE_STOPPED;
        }
    }


    /**
     * These values are compared with the container's expected state. The actual state values are
     * published as sysdActualState and passed to reportSydStatus, so changing them changes what is
     * reported.
     */
    private static final int EXPECTED_STATE_STOPPED = 2;
    private static final int EXPECTED_STATE_RUNNING = 1;

    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_RUNNING = 1; // running and should be
    private static final int STATE_STOPPED = 2; // stopped and should be
    private static final int STATE_FAILED = 3; // stopped and should be running
    private static final int STATE_NOT_IMPLEMENTED = 4;

}
