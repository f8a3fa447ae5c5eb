/*
 * Tracks one long-running directory operation, identified by a guid, until it reaches a final
 * status, and reports each status change to a LengthyOperationListener. Pushed events arrive
 * through handleEvent. After executeSucceeded, a timer repeatedly issues "eventGetStatus" with
 * this object as the callback, and onComplete feeds any SitEvent result into the same handling
 * with fromPoll set. A pushed final status triggers an asynchronous "eventRemove" before cleanup,
 * while a polled final status or a terminal error cleans up directly. The complete flag, rechecked
 * under the monitor's lock, keeps a final status from being delivered twice, and a null em marks a
 * released monitor.
 */
package com.dallara.wf;

import com.dallara.situate.Attribute;
import com.dallara.situate.BusyException;
import com.dallara.situate.DirName;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.SitEvent;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.TimeoutException;
import com.dallara.situate.WorkloadItem;
import com.dallara.situate.log.LogFactory;

import org.apache.commons.logging.Log;

public class LengthyOperationMonitor implements FutureResultListener, WorkloadItem {
    /**
     * Poll interval in milliseconds: 5 * 60 * 1000 = 300000, five minutes between status requests.
     */
    static final int POLL_RATE = 5 * 60 * 1000;
    /**
     * Number of TimeoutException results onComplete tolerates before failing the operation; a
     * BusyException resets the count.
     */
    static final int MAX_TIMEOUTS = 3;

    private DirName dn;

    /**
     * Set once a final status is seen or the operation fails; it stops event handling and polling.
     */
    private boolean complete = false;
    /**
     * Nulled by cleanup; several paths test it for null to detect a monitor that is already
     * released.
     */
    private ExecutionModel em;
    private final String guid;
    private String objectcls;
    private String operation;
    private LengthyOperationListener listener;
    /**
     * Counts TimeoutException results; a value above zero also selects the
     * "taskStatusUnknownRetries" description when the operation is finally failed.
     */
    private int timeouts = 0;
    private Object userObject;
    private String asset;
    /**
     * Set by RESTART or RECONNECTED events for this monitor's asset; onComplete checks restart
     * first, then reconnect, to pick the failure description.
     */
    private boolean gotRestart = false;
    private boolean gotReconnect = false;

    private static final Log log = LogFactory.getLog(LengthyOperationMonitor.class);
    private boolean debug;

    public LengthyOperationMonitor(ExecutionModel em, DirName dn, String guid, String objectcls, String operation, LengthyOperationListener listener, Object userObject) {
        SituateProperties p;
        p = em.getWorkflowInstance().getManager().getSituateProperties();
        // Level 1 or 2 turns on informational tracing; the default of 3 leaves it off.
        int ll = p.getLevelProperty("log_lom", 3);
        debug = (ll == 2 || ll == 1);

        this.guid = guid;
        this.objectcls = objectcls;
        this.operation = operation;
        this.listener = listener;
        this.dn = dn;
        this.userObject = userObject;
        this.em = em;

        try {
            // Only a first path entry of class "host" ties the monitor to an asset id. For any
            // other class, or if the lookup throws DirectoryException, asset stays null and pushed
            // events are not filtered by asset id.
            DirNameEntry dne = dn.get(0);

            if (dne.getClassname().equals("host")) {
                asset = dne.getStringAttribute("id");
            } else {
                asset = null;
            }
        } catch (DirectoryException e) { }

        if (debug) log.info(em.getUniqueName() + ": LOM: " + guid + ", adding lenghy operation monitor");
        // Registers with the workflow manager; cleanup undoes this with
        // removeLengthyOperationMonitor.
        em.getWorkflowInstance().getManager().addLengthyOperationMonitor(this);

    }

    /**
     * One poll tick: unless the operation is complete, it requests the current status and re-arms
     * the timer. Polling therefore repeats every POLL_RATE milliseconds until completion, or until
     * cleanup removes the timer.
     */
    private class QueuePollRunnable implements Runnable {
        public void run() {
            synchronized (LengthyOperationMonitor.this) {
                if (complete) return;
            }
            getEventStatus();
            queuePoll();
        }
    }

    private final QueuePollRunnable queuePollRunnable = new QueuePollRunnable();

    private void queuePoll() {
        if (debug) log.info(em.getUniqueName() + ": LOM: " + guid + ", queue poll");
        ThreadPool.setTimer(queuePollRunnable, POLL_RATE, this);
    }

    /**
     * Runs "eventGetStatus" for the guid against dn as the effective user, with this object as the
     * callback. Any Throwable is swallowed and not retried here; the next armed poll tick issues a
     * new request.
     */
    private void getEventStatus() {
        if (debug && em != null) log.info(em.getUniqueName() + ": LOM: " + guid + ", get event status");

        try {
            GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser()) {
                public Object run() throws Throwable {
                    em.getWorkflowInstance().getDirectory().execute(dn, LengthyOperationMonitor.this, "eventGetStatus", new Object[]{guid});
                    return null;
                }
            };
            g.execute();
        } catch (Throwable e) { }
    }

    public String getGuid() {
        return guid;
    }

    public String getObjectcls() {
        return objectcls;
    }

    public void setObjectcls(String objectcls) {
        this.objectcls = objectcls;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public LengthyOperationListener getListener() {
        return listener;
    }

    public void setListener(LengthyOperationListener listener) {
        this.listener = listener;
    }

    public void handleEvent(SitEvent event) {
        handleEvent(event, false);
    }
    /**
     * fromPoll is true for status-request results and false for events pushed through the public
     * handleEvent. Only pushed events go through the asset checks.
     */
    private void handleEvent(SitEvent event, boolean fromPoll) {
        if (complete) return;
        if (em == null) return;
        if (debug) log.info(em.getUniqueName() + ": handleEvent in lengthy op was called: event = " + event + ", from poll = " + fromPoll);

        // RESTART and RECONNECTED never carry a status. For this monitor's asset they set a flag
        // and request the status 5000 ms later; for any other asset they are ignored.
        if (event.getCls().equals("RESTART")) {
            if (asset != null && asset.equals(event.getAssetId())) {
                gotRestart = true;

                ThreadPool.setTimer(new Runnable() {
                    public void run() {
                        if (debug) log.info(em.getUniqueName() + ": LOM: calling getEventStatus() due to RESTART event");
                        getEventStatus();
                    }
                }, 5000);
            }

            return;
        } else if (event.getCls().equals("RECONNECTED")) {
            if (asset != null && asset.equals(event.getAssetId())) {
                gotReconnect = true;

                ThreadPool.setTimer(new Runnable() {
                    public void run() {
                        if (debug) log.info(em.getUniqueName() + ": LOM: calling getEventStatus() due to RECONNECT event");
                        getEventStatus();
                    }
                }, 5000);
            }

            return;
        }

        String xasset = event.getAssetName();

        if (!fromPoll && xasset == null) {
            return;
        }

        // Example: a pushed event whose asset id is "h2" is dropped when asset is "h1", but
        // accepted when asset is null.
        if (!fromPoll && asset != null && !asset.equals(event.getAssetId())) {
            return;
        }

        // map the event update type onto a task status code
        int status= TaskStatus.INITIAL;
        // Update types 1 to 4 map to NOTICE, COMPLETE, FAILED and CANCELED. Any other value leaves
        // INITIAL, which counts as final below because only NOTICE keeps the operation open.
        switch (event.getUpdateType()) {
            case 1:
                status = TaskStatus.NOTICE;
                break;
            case 2:
                status = TaskStatus.COMPLETE;
                break;
            case 3:
                status = TaskStatus.FAILED;
                break;
            case 4:
                status = TaskStatus.CANCELED;
                break;
            default:
                break;
        }

        TaskStatus ts;
        // Only a failure carries the event's description text, under the "fromSitEvent" key.
        if (status != TaskStatus.FAILED) {
            ts = new TaskStatus(status);
        } else {
            ts = new TaskStatus(status);
            ts.setDescription("fromSitEvent", new Attribute[] { new Attribute(event.getDescription()) });
        }
        ts.setTaskLog(event.getTaskLog());

        boolean doRemove = false;
        // The flag is checked again under the lock because a poll result and a pushed event can
        // both pass the unlocked check at the top. Only the first final status reaches the
        // listener.
        synchronized (this) {
           if (complete) {
                // logic error
                log.info(event.getGuid() + ": Lengthy op already complete");
                return;
            }
            complete = status != TaskStatus.NOTICE;
            if (debug) log.info(event.getGuid() + ": Lengthy op, complete = " + complete);

            if (debug) log.info(em.getUniqueName() + ": LOM: " + guid + ", calling lenghy update in partner class: " + ts.toString() + ", listener = " + listener);
            if (listener != null) {
                // The listener runs while this object's lock is held, so it is serialized with
                // other status deliveries.
                listener.lenghyUpdate(ts, userObject, event.getObject());
            }

            if (em == null) return;

            // A pushed final status schedules the directory removal once; removeOutstanding stops
            // a second one, and the removal itself runs after the lock is released.
            if (complete && !fromPoll && !removeOutstanding) {
                removeOutstanding = true;
                doRemove = true;
            }

            // A polled final status cleans up at once without removeEvent. If a removal is already
            // pending, that removal's own cleanup releases the monitor instead.
            if (complete && fromPoll && !removeOutstanding) {
                cleanup();
            }
        }

        if (doRemove) {
            removeEvent();
        }
    }

    private boolean removeOutstanding = false;

    /**
     * Releases the monitor once; a second call finds em null and logs an error with a stack trace.
     * Timers are removed, the manager registration is dropped and the trace is logged before em is
     * nulled, because each of these steps needs em.
     */
    private void cleanup() {
        synchronized (this) {
            if (em == null) {
                log.error("LOM: " + guid + ", logic error, cleanup() already called from", new Exception());
                return;
            }
        }
        ThreadPool.removeAllTimers(queuePollRunnable);
        em.getWorkflowInstance().getManager().removeLengthyOperationMonitor(this);        
        if (debug) log.info(em.getUniqueName() + ": LOM: " + guid + ", calling cleanup()");
        listener = null;
        em = null;
        asset = null;
        dn = null;
        objectcls = null;
        operation = null;
        userObject = null;
    }

    /**
     * Sends "eventRemove" for the guid on a pool thread, then cleans up. em and dn are copied
     * under the lock inside the guarded operation because cleanup may null them meanwhile.
     */
    private void removeEvent() {

        synchronized (this) {
            if (em == null) return;
        }

        if (debug) log.info(em.getUniqueName() + ": LOM: " + guid + ", calling remove");

        ThreadPool.queueWork(new Runnable() {
            public void run() {
                try {
                    synchronized (LengthyOperationMonitor.this) {
                        if (em == null) return;
                    }

                    GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser()) {
                        public Object run() throws Throwable {
                            final ExecutionModel xem;
                            final DirName xdn;
                            synchronized (LengthyOperationMonitor.this) {
                                if (em == null) return null;
                                xem = em;
                                xdn = dn;
                            }
                            xem.getWorkflowInstance().getDirectory().execute(xdn, null, "eventRemove", new Object[] {guid});
                            cleanup();
                            return null;
                        }
                    };

                    g.execute();
                } catch (Throwable t) {
                    synchronized (LengthyOperationMonitor.this) {
                        if (em == null) return;
                    }
                    log.error(em.getUniqueName() + ": LOM: " + guid + ", failed to remove LOM", t);
                    cleanup();
                }
            }
        });
    }

    /**
     * Starts polling only if no final status has been seen; each tick then re-arms itself.
     */
    public void executeSucceeded() {
       boolean c;
       synchronized (this) {
           c = complete;
       }
        if (!c) queuePoll();
    }

    /**
     * Marks the operation complete and releases the monitor without notifying the listener.
     */
    public void executeFailed() {
        if (debug) log.info(em.getUniqueName() + ": LOM: executeFailed()");
        complete = true;
        cleanup();
    }

    /**
     * Error results are classified first. With MAX_TIMEOUTS of 3, timeouts seen with the count at
     * 0, 1 and 2 are ignored, and the fourth fails the operation. A busy answer resets the count
     * and is ignored.
     */
    public void onComplete(FutureResult fr) {
        if (debug) log.info(em.getUniqueName() + ": LOM: safety timer fired.  timeouts = " + timeouts);
        if (fr.isError()) {
            if (debug) log.info(em.getUniqueName() + ": LOM: " + guid + ", processing error", fr.getException());
            synchronized (this) {
                Exception e = fr.getException();
                if (e instanceof TimeoutException) {
                    if (debug) log.info(em.getUniqueName() + ": LOM: " + guid + " is a timeout! timeouts = " + timeouts);
                    if (timeouts++ < MAX_TIMEOUTS) {
                        if (debug) log.info(em.getUniqueName() + ": LOM: " + guid + " less than max. This is OK");
                        return;
                    }
                } else if (e instanceof BusyException) {
                    if (debug) log.info(em.getUniqueName() + ": LOM: operation is busy");
                    timeouts = 0;
                    return;
                }

                if (complete) {
                    // logic error
                    log.info("LOM: " + guid + ", operation is already complete (2)");
                    return;
                }

                complete = true;
                if (debug) log.info(em.getUniqueName() + ": LOM: " + guid + " marking the operation complete");
            }

            // The description follows this precedence: restart, reconnect, any earlier timeout,
            // NotFoundException, then the generic case. Example: a NotFoundException after one
            // earlier timeout reports "taskStatusUnknownRetries".
            TaskStatus ts;
            if (gotRestart) {
                ts = new TaskStatus(TaskStatus.FAILED);
                ts.setDescription("taskStatusUnknownRestarted", null);
            } else if (gotReconnect) {
                ts = new TaskStatus(TaskStatus.FAILED);
                ts.setDescription("taskStatusUnknownReconnect", null);
            } else if (timeouts > 0) {
                ts = new TaskStatus(TaskStatus.FAILED);
                ts.setDescription("taskStatusUnknownRetries", null);
            } else if (fr.getException() instanceof NotFoundException) {
                ts = new TaskStatus(TaskStatus.FAILED);
                ts.setDescription("taskStatusUnknownRecord", null);
            } else {
                ts = new TaskStatus(TaskStatus.FAILED);
                ts.setDescription("taskStatusUnknownXona", null);
            }

            if (debug) log.info(em.getUniqueName() + ": LOM: " + guid + " reporting failed task status: " + ts);
            if (listener != null) {
                listener.lenghyUpdate(ts, userObject, null);
            }

            cleanup();

            return;
        }

        final SitEvent event = (SitEvent) fr.getResult();

        if (debug) log.info(em.getUniqueName() + ": LOM: " + guid + " poll thread processing event: " + event);

        // A successful result with no event changes nothing; the timer keeps polling.
        if (event != null) {
            handleEvent(event, true);
        }
    }

    /**
     * Delegates to the thread pool's preferred concurrency.
     */
    public int getMaxConcurrency() {
       return ThreadPool.getPreferredConcurrency();
    }
}
