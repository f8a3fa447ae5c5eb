package com.dallara.wf;

import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.Principal;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.ha.HaNotifier;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.task.status.NotifyStatus;
import com.dallara.wf.trigger.ScheduleTrigger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

public class WorkflowMgrImpl implements WorkflowMgr, SitEventListener, SituatePropertiesListener {

    private int daysOfJobsToKeep = 30;
    private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);
    protected String installPath;
    private TimerThread timerThread;
    private long lastSecond = System.currentTimeMillis()/1000L;
    private final LinkedList<HistoryEntry> historyList = new LinkedList<HistoryEntry>();
    private final LinkedList<WorkflowInstance> activeList = new LinkedList<WorkflowInstance>();
    private final LinkedList<WorkflowInstance> recentList = new LinkedList<WorkflowInstance>();
    private final LinkedList<WorkflowInstance> unconfirmedList = new LinkedList<WorkflowInstance>();
    private final LinkedList<TimerQueueEntry> timerQueue = new LinkedList<TimerQueueEntry>();
    private boolean historyListChanged = false;
    private AuditLogger al;
    protected ModuleClassLoader mcl;
    private HaNotifier ha;

    @Override
    public void runNotifyActions(WorkflowInstance wi) {
        AbstractVariableSet v = wi.getLegacyVariableSet();
        if (v==null) {
            v = new VariableSet();
        }
        NotifyStatus ns = null;

        // Read-only variable sets are skipped silently here. The same values are defined again
        // below when a notify workflow is started.
        try {
            if (wi.isFailed()) {
                v.defineVariable("finalState", "failed");
            } else if (wi.isCanceled()) {
                v.defineVariable("finalState", "canceled");
            } else {
                v.defineVariable("finalState", "succeeded");
            }
            v.defineVariable("timeStopped", wi.getTimeStopped());
            v.defineVariable("calTimeStopped", wi.getCalTimeStopped());
        } catch (ReadOnlyVariableSetException e) {
            // ignored
        }

        Workflow ww = wi.getWorkflow();
        int post = ww.getNotify();
        // 1 == success, 4 == failure, 2 == completion (either)
        if (post==2 || post==4 && wi.isFailed() || post==1 && wi.isSucceeded()) {
            String wfn = ww.getNotifyWorkflow();
            if (wfn!=null) {
                WorkflowContainer wc = getApprovedWorkflowByName(ww.getQueueName(), wfn, wi.getGroup() , ww.getSearchWorkflowGroups());
                if (wc!=null) {
                    Trigger t = wc.getTriggerByName(ww.getNotifyWorkflowTrigger());
                    // A missing or disabled trigger starts nothing. It is recorded as a
                    // NotifyStatus with a null instance id and an attached exception.
                    if (t==null || !t.isEnabled()) {
                        if (t==null) {
                            log.error(wi.getUniqueName()+": unable to find post execution workflow trigger");
                            ns = new NotifyStatus(ww.getNotifyWorkflow(), wc.getWorkflow().getName(), ww.getNotifyWorkflowTrigger(), null, ww.getNotifyWho());
                            ns.setException(new WorkflowException("notifyTriggerMissing", new Attribute [] { new Attribute(ww.getNotifyWorkflowTrigger())}));
                        } else {
                            log.error(wi.getUniqueName()+": trigger "+ww.getNotifyWorkflowTrigger()+" in workflow "+wfn+" was disabled.  No notify action can be called" );
                            ns = new NotifyStatus(ww.getNotifyWorkflow(), wc.getWorkflow().getName(), ww.getNotifyWorkflowTrigger(), null, ww.getNotifyWho());
                            ns.setException(new WorkflowException("notifyTriggerDisabled", new Attribute [] { new Attribute(ww.getNotifyWorkflowTrigger())}));
                        }
                    } else {
                        // The notify map carries only "who". The parent-instance values go into
                        // the inherited variable set v.
                        AnyMap notifyVarSet = new CAnyMap();
                        try {
                            if (wi.isFailed()) {
                                v.defineVariable("finalState", "failed");
                            } else if (wi.isCanceled()) {
                                v.defineVariable("finalState", "canceled");
                            } else {
                                v.defineVariable("finalState", "succeeded");
                            }
                            v.defineVariable("who", ww.getNotifyWho());
                            notifyVarSet.setAttribute("who", ww.getNotifyWho());
                            v.defineVariable("pId", wi.getId());
                            v.defineVariable("pTimeStarted", wi.getTimeStarted());
                            v.defineVariable("pCalTimeStarted", wi.getCalTimeStarted());
                            v.defineVariable("pTimeStopped", wi.getTimeStopped());
                            v.defineVariable("pCalTimeStopped", wi.getCalTimeStopped());
                            v.defineVariable("pTriggerName", wi.getTriggerName());
                            v.defineVariable("pWorkflow", wi.getWorkflow());
                            v.defineVariable("pTriggerRef", wi.getTriggerRef());
                        } catch (ReadOnlyVariableSetException ex) {
                            log.error(wi.getUniqueName()+": Unexpected error assigning one or more post execution variables", ex);
                        }
                        InstanceStartupInfo isi = InstanceStartupInfo.makeNotifyInfo(wi, notifyVarSet, wi.getContainer());
                        String id = internalExecuteWorkflow(wi.getInitialUser(), wc, null, v, null, new Date(), "<Notify>", null, t, false, isi);
                        ns = new NotifyStatus(ww.getNotifyWorkflow(), wc.getWorkflow().getName(), ww.getNotifyWorkflowTrigger(), id, ww.getNotifyWho());
                    }
                } else {
                    log.error(wi.getUniqueName()+": unable to find post execution workflow: "+wfn);
                    ns = new NotifyStatus(ww.getNotifyWorkflow(), "<unknown>", ww.getNotifyWorkflowTrigger(), null, ww.getNotifyWho());
                    ns.setException(new WorkflowException("notifyWorkflowMissing", new Attribute [] { new Attribute(ww.getNotifyWorkflow())}));
                }
            } else {
                // With no notify workflow name configured, the status records
                // notifyWorkflowMissing with a null name.
                ns = new NotifyStatus(ww.getNotifyWorkflow(), "<unknown>", ww.getNotifyWorkflowTrigger(), null, ww.getNotifyWho());
                ns.setException(new WorkflowException("notifyWorkflowMissing", new Attribute [] { new Attribute(ww.getNotifyWorkflow())}));
            }
        }
        // ns stays null when the notify setting does not match the final state, and then nothing
        // is recorded.
        if (ns!=null) {
            wi.addNotifyStatus(ns);
        }
    }

    /**
     * Runs the notify workflow of the given workflow without a running instance.
     * @param caller Principal calling
     * @param w WorkflowContainer who's notify should be run
     * @param notifyVarSet CAnyMap of variables to use as the "notify" variables at startup
     */
    @Override
    public void runNotifyActionNoInstance(Principal caller, WorkflowContainer w, CAnyMap notifyVarSet) {
        Workflow ww =w.getWorkflow();

        String wfn = ww.getNotifyWorkflow();
        if (wfn!=null) {
            WorkflowContainer wc = getApprovedWorkflowByName(ww.getQueueName(), wfn, ww.getGroup() , ww.getSearchWorkflowGroups());
            if (wc!=null) {
                Trigger t = wc.getTriggerByName(ww.getNotifyWorkflowTrigger());
                if (t==null || !t.isEnabled()) {
                    if (t==null) {
                        log.error(w.getUniqueName()+": unable to find post execution workflow trigger");
                    } else {
                        log.error(w.getUniqueName()+": trigger "+ww.getNotifyWorkflowTrigger()+" in workflow "+wfn+" was disabled.  No notify action can be called" );
                    }
                } else {
                    if (notifyVarSet==null) {
                        notifyVarSet = new CAnyMap();
                    }
                    notifyVarSet.setAttribute("who", ww.getNotifyWho());
                    InstanceStartupInfo isi = InstanceStartupInfo.makeNotifyInfo(ww, notifyVarSet, w);
                    internalExecuteWorkflow(caller, wc, null, null, null, new Date(), "<Notify>", null, t, false, isi);
                }
            } else {
                log.error(w.getUniqueName()+": unable to find post execution workflow: "+wfn);
            }
        }
    }

    /**
     * timeout is in milliseconds. Returns null if the instance has not reached a final state in
     * the recent list by the deadline. Interrupts are swallowed and waiting resumes until the
     * deadline.
     */
    public WorkflowInstance waitComplete(String iid, int timeout) {
        long t = System.currentTimeMillis()+timeout;
        synchronized (recentList) {
            while (System.currentTimeMillis()<t) {
                for (Iterator i=recentList.iterator(); i.hasNext(); ) {
                    WorkflowInstance wi = (WorkflowInstance)i.next();
                    if (wi.getId().equals(iid)) {
                        if (wi.isCanceled() || wi.isFailed() || wi.isSucceeded()) {
                            return wi;
                        }
                    }
                }
                try {
                    // Wakes on a notify of recentList or when the remaining time runs out, then
                    // rescans.
                    recentList.wait(t-System.currentTimeMillis());
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
        return null;
    }

    @Override
    public Principal loginUser(String name) {
        // Requires this class to have been loaded by a ModuleClassLoader; otherwise the cast
        // throws ClassCastException.
        ModuleClassLoader cl = (ModuleClassLoader)this.getClass().getClassLoader();
        return cl.loginServiceUser(name);
    }

    Principal adminUser = null;
    @Override
    public Principal getAdminUser() {
        // The login happens once and the result is reused on later calls.
        if (adminUser==null) {
            ModuleClassLoader cl = (ModuleClassLoader)this.getClass().getClassLoader();
            adminUser = cl.loginServiceUser("Administrator");
        }
        return adminUser;
    }

    public void testCleanup() {
        long now = System.currentTimeMillis();

        if (log.isDebugEnabled()) {
            log.debug("Cleaning up lists: unconfirmed, recent and history");
        }

        ArrayList<WorkflowInstance> toClean = new ArrayList<WorkflowInstance>();
        synchronized (unconfirmedList) {
            // process at most 250 entries per pass
            int limit = 250;
            int cnt = 0;
            Iterator<WorkflowInstance> i = unconfirmedList.iterator();
            while (i.hasNext() && cnt<limit) {
                WorkflowInstance w = i.next();
                if (w.shouldCleanup(now)) {
                    toClean.add(w);
                    cnt++;
                }
            }
        }
        for (WorkflowInstance w: toClean) {
            synchronized (unconfirmedList) {
                unconfirmedList.remove(w);
                w.setInUnconfirmedList(false);
            }

            // Each auto-confirmed instance is confirmed, removed from its queue's unconfirmed set,
            // notified with 2 and audited.
            w.confirm();
            Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());
            q.removeUnconfirmed(w);

            sendNotify(w, 2);
            if (al!=null) {
                al.log(1|(w.getWorkflow().getAlert()==2?256:0), null, null, w.getId(), w.getWorkflow().getName(), w.getWorkflow().getGroup(),
                        "WorkflowInstance", null, AuditLogger.KEYS_WORKFLOWINSTANCE,
                        new String [] {
                            w.getWorkflow().getName(), w.getWorkflow().getId(),
                            w.getId(), "CONFIRMED", w.getTriggerName(), w.getRunBy(),
                            ""+w.getWorkflow().getTimeApproved().getTime(), w.getWorkflow().getApprovedBy(),
                            ""+w.getWorkflow().getTimeSubmitted().getTime(), w.getWorkflow().getSubmittedBy(),
                            ""+w.getTimeStarted().getTime(), w.getTriggerTimeZone()
                        },
                        null, "Workflow "+w.getWorkflow().getName()+" was auto-confirmed",
                        null, null);
            }
        }

        int rl = 0;
        if (log.isDebugEnabled()) {
            // Size is read without the lock and only for the debug message.
            rl = recentList.size();
        }
        synchronized (recentList) {
            for (Iterator<WorkflowInstance> i=recentList.iterator(); i.hasNext(); ) {
                WorkflowInstance wi = i.next();
                long then = wi.getTimeStopped().getTime();
                // Instances leave the recent list 300,000 ms (5 minutes) after they stopped.
                if (now-then>300000L) {
                    log.debug(wi.getUniqueName()+": removed from recent list");
                    i.remove();
                    wi.setInRecentList(false);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("RecentList: before clean: "+rl+", after clean: "+recentList.size());
        }

        // Retention in milliseconds, computed in long so it cannot overflow int: 30 days is
        // 30*24*60*60*1000 = 2,592,000,000, which is more than Integer.MAX_VALUE.
        long stk = ((long)daysOfJobsToKeep)*24L*60L*60L*1000L;
        synchronized (historyList) {
            // At most 1000 history entries are expired per pass. The remainder are left for later
            // passes.
            int limit = 1000;
            int cnt = 0;

            Iterator<HistoryEntry> i=historyList.iterator();
            while (cnt<limit && i.hasNext()) {
                HistoryEntry e = i.next();
                if ((e.startTime+stk)<now) {
                    i.remove();
                    historyListChanged = true;
                    File idxFile;
                    idxFile = new File(installPath
                            +"/data/"
                            +"workflows"
                            +"/execlogs/"
                            +e.getId()
                            +".idx");
                    // Both the .idx and the .ser execution-log files of an expired entry are
                    // deleted. A failed delete is ignored.
                    idxFile.delete();
                    idxFile = new File(installPath
                            +"/data/"
                            +"workflows"
                            +"/execlogs/"
                            +e.getId()
                            +".ser");
                    idxFile.delete();
                    cnt++;
                    log.debug("Cleaning up old execlog: "+idxFile.getPath());
                }
            }
        }

        // Called on every pass. historyListChanged records whether any entry was removed.
        saveHistoryList();
    }

    @Override
    public void waitForStop(String workflowInstanceId) {
        while (true) {
            boolean found = false;
            synchronized (activeList) {
                for (Iterator<WorkflowInstance> i = activeList.iterator(); i.hasNext(); ) {
                    WorkflowInstance data = i.next();
                    if (data.getId().equals(workflowInstanceId)) {
                        found = true;
                    }
                }
            }
            if (!found) {
                break;
            }
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    class TimerQueueEntry {
        private long second; // time of our schedule
        private ScheduleTrigger tr;

        /**
         * Runs on a pool thread. The trigger is rescheduled before it fires or is skipped, so a
         * paused queue does not stop future ticks from being queued. Audit flag 256 is added when
         * the workflow's alert level is 2.
         */
        public void fire(final long t) {
            ThreadPool.queueWork(new Runnable() {
                @Override
                public void run() {
                    tr.reschedule(t);
                    Queue q = tr.getOwningWorkflow().getQueue();
                    if (!q.isPaused()) {
                        tr.fire(t);
                    } else {
                        WorkflowMgrImpl.this.getAuditLogger();
                        WorkflowContainer wi = tr.getOwningWorkflow();
                        wi.updateNextRuntime();
                        WorkflowMgrImpl.this.al.log(1|(wi.getWorkflow().getAlert()==2?256:0), null, null, wi.getWorkflow().getId(),
                                wi.getWorkflow().getName(), wi.getWorkflow().getGroup(),
                                "WorkflowInstance", null, AuditLogger.KEYS_WORKFLOWINSTANCE,
                                new String [] {
                                    wi.getWorkflow().getName(), wi.getWorkflow().getId(),
                                    wi.getWorkflow().getId(), "", tr.getName(), null,
                                    ""+wi.getWorkflow().getTimeApproved().getTime(), wi.getWorkflow().getApprovedBy(),
                                    ""+wi.getWorkflow().getTimeSubmitted().getTime(), wi.getWorkflow().getSubmittedBy(),
                                    ""+t
                                },
                                null, "Skipped "+tr.getOwningWorkflow().getWorkflow().getName()+". Queue is paused",
                                null, null);
                    }
                }
            });
        }

        /**
         * Returns the associated trigger.
         * @return ScheduleTrigger
         */
        public ScheduleTrigger getScheduleTrigger() {
            return tr;
        }

        /**
         * Equality and hash use only the trigger; the scheduled second is ignored. schedule()
         * relies on this to replace a trigger's earlier entry.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof TimerQueueEntry) {
                if (tr.equals(((TimerQueueEntry) o).tr)) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 47 * hash + (this.tr != null ? this.tr.hashCode() : 0);
            return hash;
        }

    }

    @Override
    public void schedule(ScheduleTrigger t, long runtime) {
        TimerQueueEntry e = new TimerQueueEntry();
        e.tr = t;
        e.second = runtime;
        synchronized (timerQueue) {
            //remove trigger from queue (if needed)
            if (timerQueue.contains(e)) {
                timerQueue.remove(e);
            }
            // Insert before the first entry with a strictly later second. Entries due in the same
            // second stay in the order they were scheduled. Example: seconds [10,20,30] with
            // runtime 20 gives [10,20,new,30].
            ListIterator<TimerQueueEntry> i = timerQueue.listIterator();
            while (i.hasNext()) {
                TimerQueueEntry e2 = i.next();
                if (e2.second>runtime) {
                    if (i.hasPrevious()) {
                        i.previous();
                        i.add(e);
                    } else {
                        timerQueue.add(0,e);
                    }
                    return;
                }
            }
            // No later entry exists, or the queue is empty, so the entry goes at the end.
            timerQueue.add(e);
        }
    }

    /**
     * Removes all queue entries of the given trigger.
     * @param t ScheduleTrigger
     */
    @Override
    public void unSchedule(ScheduleTrigger t) {
        synchronized(timerQueue) {
            // Matches by reference, not by equals().
            for (Iterator<TimerQueueEntry> i = timerQueue.iterator(); i.hasNext(); ) {
                TimerQueueEntry e = i.next();
                if (e.tr==t) {
                    i.remove();
                }
            }
        }
    }

    long lastHaTs = -1;

    private void runTimer() {
        long lastHeapCheck = 0;

        long seconds = System.currentTimeMillis()/1000;

        Vector<TimerQueueEntry> toFire = new Vector<TimerQueueEntry>();
        File f = new File(installPath+"/.dump_heap");
        while (timerThread.isRunning()) {
            long t = System.currentTimeMillis();
            long currentTimeSeconds = (t/1000);

            // The dump-request file is checked at most about once a minute. It is deleted before
            // dumping, so each file that is created produces one dump.
            if (lastHeapCheck==0 || (currentTimeSeconds-lastHeapCheck)>60) {
                lastHeapCheck = currentTimeSeconds;

                if (f.exists()) {
                    f.delete();
                    HeapDumper.dumpHeap();
                }
            }

            // all timers are stored in seconds
            while (seconds<=currentTimeSeconds) {
                long change = currentTimeSeconds - seconds;
                if (change>300) {
                    log.warn("WARNING!!! A significant time change has occurred and the timer queue will reset to current time. Time changed in seconds: "+change);
                    seconds = currentTimeSeconds;
                }


                lastSecond = seconds;
                mcl.setLastTick(lastSecond);

                synchronized (timerQueue) {
                    boolean found;
                    do {
                        found = false;
                        // The queue is kept sorted by second, so draining stops at the first entry
                        // that is still in the future. Entries are collected under the lock and
                        // fired after it is released.
                        TimerQueueEntry e = timerQueue.peek();
                        if (e!=null && e.second<=seconds) {
                            toFire.add(e);
                            timerQueue.remove();
                            found = true;
                        }
                    } while (found);
                }

                Iterator<TimerQueueEntry> i = toFire.iterator();
                while (i.hasNext()) {
                    TimerQueueEntry tqe = i.next();
                    tqe.fire(seconds);
                }
                toFire.removeAllElements();

                seconds++;
            }



            if (ha!=null) {
                // At most one HA timestamp is sent per 10 seconds. The send runs on a pool thread
                // so it cannot delay the tick loop.
                if (lastHaTs==-1 || ((t-lastHaTs)>10000)) {
                    lastHaTs = t; // this sets a "roughly" once in 10 second event
                    ThreadPool.queueWork(new Runnable() {
                        @Override
                        public void run() {
                            ha.timestamp(lastHaTs);
                        }
                    });
                }
            }

            // compute fractional amount of time needed to sleep with a min/max of 0 <-> 1
            long t2 = System.currentTimeMillis();
            // Sleep for whatever remains of the one-second slot that began at t, clamped to
            // 0..1000 ms. Example: t=10,000,250 and t2=10,000,600 gives a sleep of 650 ms. An
            // overrun gives 0, and the loop runs again at once.
            long s = (t+1000)-t2;
            if (s<0) {
                s = 0;
            } else if (s>1000) {
                s=1000;
            }


            if (s>0) {
                try {
                    Thread.sleep(s);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
    }

    @Override
    public void executeTriggeredWorkflow(Trigger trigger, String id, long tick) {
        WorkflowContainer c = getApprovedWorkflow(id);
        if (c==null) {
            return;
        }
        // Bit 1 of the administrative disable mask is an admin hold: nothing runs, and the next
        // runtime is not updated.
        if ((c.getWorkflow().getAdministrativeDisableMask()&1)!=0) {
            log.info(c.getUniqueName()+": workflow will not run due to admin hold, trigger = "+trigger.getName());
            return;
        }
        boolean doIt = false;
        // The active and run-again check-and-set happens under the activeList lock, so concurrent
        // ticks agree on whether to start.
        synchronized (activeList) {
            if (trigger.isActive() && trigger.isEnabled()) {
                if (trigger.preventMultipleExecution()) {
                    // While an instance is running, only one extra run is remembered. Further
                    // ticks are dropped with a log line.
                    if (trigger.isRunAgain()) {
                        log.info(c.getUniqueName()+" Instance already in progress (another already queued), trigger = "+trigger.getName());
                    } else {
                        log.info(c.getUniqueName()+" Instance already in progress (will start another when other completes), trigger = "+trigger.getName());
                        trigger.setRunAgain(true);
                    }
                } else {
                    doIt = true;
                    trigger.setActive(true);
                }
            } else {
                doIt = true;
                trigger.setActive(true);
            }
        }
        if (!doIt) {
            // The next runtime is recalculated whether or not an instance was started.
            c.updateNextRuntime();
        } else {
            // tick is in seconds and Date needs milliseconds.
            Date dt = new Date(tick*1000);
            InstanceStartupInfo isi = InstanceStartupInfo.makeRegularScheduleInfo(dt, ((ScheduleTrigger)trigger).getTimeZone());
            this.internalExecuteWorkflow(null, c, null, null, null, dt, "<Schedule>", null, trigger, false, isi);
            c.updateNextRuntime();
        }
    }

    /**
     * startTime is in epoch milliseconds and is compared against the retention period in
     * testCleanup().
     */
    public class HistoryEntry {
        private final String name; //workflow name
        private final String id; // instance id
        private final String wfId;
        private final long startTime;
        private boolean upgraded;

        public HistoryEntry(String name, String id, String workflowId, long startTime, boolean upgraded) {
            this.name = name;
            this.id = id;
            this.wfId = workflowId;
            this.startTime = startTime;
            this.upgraded = upgraded;
        }

        public HistoryEntry(String name, String id, String workflowId, Date startTime) {
            this.name = name;
            this.id = id;
            this.wfId = workflowId;
            this.startTime = startTime.getTime();
            this.upgraded = false;
        }

        public boolean isUpgraded() {
            return upgraded;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public long getStartTime() {
            return startTime;
        }

        private String getWfId() {
            return wfId;
        }

        private void setUpgraded(boolean b) {
            this.upgraded = b;
        }

    }

}
