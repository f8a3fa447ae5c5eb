/*
 * Runs child tasks under a hard deadline and an optional earlier soft deadline. runContainer reads
 * the timeout config and turns each value into seconds, by script evaluation when workflow option
 * bit 2 is set, by string expansion otherwise, or by parsing it directly. It then reports the
 * deadlines and arms softRunnable and hardRunnable through em.setTimer. The hard timer fails the
 * task through forceException; the soft timer raises an alert or starts another workflow.
 * notifyExecutionComplete sets the done flags and removes the timers. The flags and masterStatus
 * are shared with timer threads, so the methods that touch them lock on the task instance.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.monitor.Alert;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.WorkflowCompletionListener;
import com.dallara.wf.config.TimeoutTaskConfig;
import com.dallara.wf.task.status.TimeoutTaskStatus;
import com.dallara.wf.var.VarEngine;

import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

public class TimeoutTask extends AbstractContainerTask {

    private final static Log log = LogFactory.getLog(TimeoutTask.class);
    /**
     * Status object that the task mutates as it runs, replaced on each runContainer; most reports
     * pass a clone, while the failure paths pass this object itself.
     */
    private TimeoutTaskStatus masterStatus;
    /**
     * Set once the task completes, fails during setup, or hits the hard timeout; timeout and
     * softTimeout return early while it is set.
     */
    private boolean done = false;
    /**
     * Guards the soft action so it runs at most once; set when it fires and also when execution
     * completes.
     */
    private boolean softActionDone = false;
    /**
     * Set only when the soft action really ran, and unlike softActionDone never set by completion;
     * restartContainer copies it into softActionDone.
     */
    private boolean softActionFired = false;
    private TimeoutTaskConfig tc;
    /**
     * Alert raised by the SOFT_ALERT action; notifyExecutionComplete closes it and clears it.
     */
    private Alert softAlert = null;
    /**
     * Handle returned by em.setTimer and later passed to ThreadPool.removeAllTimers; stays null
     * when no soft timer was armed.
     */
    private Runnable realSoftRunnable = null;
    private Runnable realHardRunnable = null;

    /**
     * done is cleared and softActionDone is cleared unless the soft action fired, so a soft action
     * that already fired before the restart will not fire again.
     */
    @Override
    public synchronized void restartContainer() {
        this.done = false;
        this.softActionDone = softActionFired;
        if (em.getWorkflowInstance().isDebugEnabled()) {
            log.info(getUniqueName() + ": restartContainer()");
        }
        // Called while holding the task lock; the synchronized block inside runContainer re-enters
        // the same monitor because Java monitors are reentrant.
        this.runContainer();
    }

    @Override
    public void notifyEvent(String guid) {
    }

    @Override
    public void runContainer() {
        if (em.getWorkflowInstance().isDebugEnabled()) {
            log.info(getUniqueName() + ": runContainer()");
        }
        // A fresh status on each run drops the deadlines, action and child-workflow fields of any
        // earlier run.
        masterStatus = new TimeoutTaskStatus(TaskStatus.RUNNING);
        try {
            // If cloning fails, the RUNNING report is skipped and setup continues.
            reportStatus((TimeoutTaskStatus) masterStatus.clone());
        } catch (CloneNotSupportedException ex) {
        }
        tc = (TimeoutTaskConfig) this.getTaskRef().getTaskConfig();

        // A missing config fails the task before any timer is armed; unlike the later failures,
        // done is left unset here.
        if (tc == null) {
            TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
            ts.setDescription("Invalid task config");
            reportStatus(ts);
            return;
        }

        int seconds = 0;
        if (tc.isExpression()) {
            // Option bit 2: expressions are evaluated as JavaScript
            if ((em.getWorkflowOptions() & 2) != 0) {
                try {
                    // The evaluation is keyed as "task/<name>/expression", so evaluations for
                    // different tasks stay apart.
                    seconds = em.evaluateInt32(
                            "task/" + getTaskRef().getName() + "/expression", tc.getTimeout());
                } catch (WorkflowException ex) {
                    this.done = true;
                    masterStatus.setStatus(TaskStatus.FAILED);
                    masterStatus.setDescription("badTimeout", new Attribute[]{new Attribute("hard")});
                    masterStatus.setException(ex);
                    reportStatus(masterStatus);
                    return;
                }
            } else {
                try {
                    // The expanded text still goes through parseSeconds, so an expansion that
                    // yields "1:30" gives 90 seconds.
                    String s = em.expandString(taskRef.getName(), "timeout", tc.getTimeout(), true);
                    seconds = parseSeconds(s);
                } catch (DirectoryException ex) {
                    log.info("Hard timeout expression failed to evaluate.", ex);
                    masterStatus.setStatus(TaskStatus.FAILED);
                    masterStatus.setDescription("badTimeout", new Attribute[]{new Attribute("hard")});
                    reportStatus(masterStatus);
                    this.done = true;
                    return;
                }
            }
        } else {
            String s = tc.getTimeout();
            try {
                seconds = parseSeconds(s);
            } catch (WorkflowException ex) {
                masterStatus.setStatus(TaskStatus.FAILED);
                masterStatus.setDescription("badTimeout", new Attribute[]{new Attribute("hard")});
                reportStatus(masterStatus);
                this.done = true;
                return;
            }
        }       
        // -1 means no soft deadline; it keeps this value when the soft timeout string is null or
        // empty.
        int softSeconds = -1;

        if (tc.getSoftTimeout() != null && !tc.getSoftTimeout().isEmpty()) {
            if (tc.isSoftExpression()) {
                if ((em.getWorkflowOptions() & 2) != 0) {
                    try {
                        softSeconds = em.evaluateInt32(
                                "task/" + getTaskRef().getName() + "/softTimeoutExpression", tc.
                                getSoftTimeout());
                    } catch (WorkflowException ex) {
                        this.done = true;
                        masterStatus.setStatus(TaskStatus.FAILED);
                        masterStatus.setDescription("badTimeout",
                                new Attribute[]{new Attribute("soft")});
                        masterStatus.setException(ex);
                        reportStatus(masterStatus);
                        return;
                    }
                } else {
                    try {
                        String s = em.expandString(taskRef.getName(), "timeout", tc.getSoftTimeout(), true);
                        softSeconds = parseSeconds(s);
                    } catch (DirectoryException ex) {
                        log.info("Soft Timeout expression failed to evaluate.", ex);
                        masterStatus.setStatus(TaskStatus.FAILED);
                        masterStatus.setDescription("badTimeout", new Attribute[]{new Attribute("soft")});
                        reportStatus(masterStatus);
                        this.done = true;
                        return;
                    }
                }
            } else {
                String s = tc.getSoftTimeout();
                try {
                    softSeconds = parseSeconds(s);
                } catch (WorkflowException xx) {
                    masterStatus.setStatus(TaskStatus.FAILED);
                    masterStatus.setDescription("badTimeout", new Attribute[]{new Attribute("soft")});
                    reportStatus(masterStatus);
                    this.done = true;
                    return;
                }
            }
        }        


        java.util.Date now = new Date();

        if (em.getWorkflowInstance().isDebugEnabled()) {
            log.info(getUniqueName() + ": start timeout timers, hard = " + seconds + ", soft = " + softSeconds);
        }

        synchronized (this) {

            // The soft timer is armed only when it would fire strictly before the hard one: soft
            // 30 with hard 90 arms both, while soft 90 with hard 90 arms only the hard timer.
            if (softSeconds >= 0) {
                if (softSeconds <seconds) {
                    // The deadline is stored as epoch milliseconds, e.g. now + 30 * 1000 for a
                    // 30-second soft timeout.
                    masterStatus.setSoftTimeoutTime(softSeconds * 1000 + now.getTime());
                    realSoftRunnable = em.setTimer(softRunnable, softSeconds * 1000);
                }
            }

            // A negative hard value, such as a parsed "-5", arms no hard timer; 0 arms one with
            // zero delay.
            if (seconds >= 0) {
                masterStatus.setHardTimoutTime(seconds * 1000 + now.getTime());
                realHardRunnable = em.setTimer(hardRunnable, seconds * 1000);
            }

            try {
                // This second report carries the deadlines set above, so observers see when each
                // timer will fire.
                this.reportStatus((TaskStatus) masterStatus.clone());
            } catch (CloneNotSupportedException ex) {
            }
        }
    }

    /**
     * Accepts a plain integer, "M:S" or "H:M:S": "90" gives 90, "2:30" gives 150 and "1:02:03"
     * gives 3723. The fields are not range-checked, so "0:75" gives 75. StringTokenizer skips
     * empty tokens, so "1::2" has two tokens and gives 62.
     */
    public int parseSeconds(String s) throws WorkflowException {
        int t = 0;
        try {
            if (s.contains(":")) {
                StringTokenizer tx = new StringTokenizer(s, ":");
                if (tx.countTokens() == 2) {
                    t = /* MINUTES */ Integer.parseInt(tx.nextToken()) * 60 + /* SECONDS */ Integer.
                            parseInt(
                            tx.nextToken());
                } else if (tx.countTokens() == 3) {
                     /* HOURS */ t = Integer.parseInt(tx.nextToken()) * 60 * 60 + /* MINUTES */ Integer.
                            parseInt(
                            tx.nextToken()) * 60 + /* SECONDS */ Integer.parseInt(tx.nextToken());
                } else {
                    throw new WorkflowException("invalidWorkflow");
                }
            } else {
                t = Integer.parseInt(s);
            }
        } catch (Throwable x) {
             throw new WorkflowException("invalidWorkflow");

        }

        return t;
    }

    /**
     * Runs on the hard timer thread; the lock and the done check make the failure happen at most
     * once, even if completion races with the timer.
     */
    protected synchronized void timeout() {
        if (em.getWorkflowInstance().isDebugEnabled()) {
            log.info(getUniqueName() + ": timeout() called");
        }
        if (done) {
            return;
        } else {
            done = true;
            if (em.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueName() + ": will call forceException");
            }
            masterStatus.setStatus(TaskStatus.FAILED);
            masterStatus.setDescription("timeoutTaskTimedOut", null);
            // Passes masterStatus itself rather than a clone, so its FAILED state stays in the
            // task.
            forceException(masterStatus);
            return;
        }
    }

    /**
     * Created once when the task is constructed and reused on every run; em.setTimer gets this
     * wrapper and returns the handle stored in realSoftRunnable.
     */
    private final Runnable softRunnable = new Runnable() {
        @Override
        public void run() {
            softTimeout();
        }
    };

    private final Runnable hardRunnable = new Runnable() {
        @Override
        public void run() {
            timeout();
        }
    };

    @Override
    public TaskStatus getCompleteStatus() {
        // Only the copy is marked complete: a failed setup published masterStatus itself, and the
        // log must keep that failure. null if it cannot be cloned.
        try {
            TaskStatus ts = (TaskStatus) masterStatus.clone();
            ts.setStatus(TaskStatus.COMPLETE);
            return ts;
        } catch (CloneNotSupportedException xx) {
            return null;
        }
    }

    @Override
    public TaskStatus getFailedStatus() {
        // Unlike getCompleteStatus, this changes masterStatus itself before cloning it, so the
        // task stays FAILED afterwards.
        masterStatus.setStatus(TaskStatus.FAILED);
        try {
            return (TaskStatus) masterStatus.clone();
        } catch (CloneNotSupportedException xx) {
            return null;
        }
    }

    protected synchronized void softTimeout() {
        if (em.getWorkflowInstance().isDebugEnabled()) {
            log.info(getUniqueName() + ": softTimeout() called");
        }
        // A task that already completed or hit its hard timeout takes no soft action.
        if (done) {
            return;
        }
        if (softActionDone) {
            return;
        }
        softActionDone = true;
        // Recorded separately so a restart after the action has fired does not run it again.
        softActionFired = true;

        // The chosen action is stored in the status, so the reports below show which soft action
        // ran.
        masterStatus.setAction(tc.getSoftAction());

        switch (tc.getSoftAction()) {
            case TimeoutTaskConfig.SOFT_ALERT:
                if (em.getWorkflowInstance().isDebugEnabled()) {
                    log.info(getUniqueName() + ": softTimeout, raised alert");
                }
                // The alert is kept in softAlert so that completion can close it.
                softAlert = em.getWorkflowInstance().createForWorkflow();
                softAlert.update(2, 0, "1.21.2.1", new Attribute[0]);
                try {
                    reportStatus((TaskStatus) masterStatus.clone());
                } catch (CloneNotSupportedException ex) {
                }
                break;
            case TimeoutTaskConfig.SOFT_WORKFLOW:
                if (em.getWorkflowInstance().isDebugEnabled()) {
                    log.info(getUniqueName() + ": softTimeout, will execute workfow alert");
                }
                // Runs while this method still holds the task lock.
                runSoftWorkfow();
                break;
            default:
                //-- Do nothing drop on the floor
                break;
        }
    }

    @Override
    public synchronized void notifyExecutionComplete(ExecutionModel e) {
        if (softAlert != null) {
            if (em.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueName() + ": notifyExecutionComplete called, soft alert closed");
            }
            softAlert.close();
            softAlert = null;
        }

        if (em.getWorkflowInstance().isDebugEnabled()) {
            log.info(getUniqueName() + ": notifyExecutionComplete called, setting flags to prevent fire");
        }
        // Both flags are set under the lock before the timers are removed, so a timer thread
        // already waiting on the lock returns early once it gets in.
        softActionDone = true;
        done = true;

        if (em.getWorkflowInstance().isDebugEnabled()) {
            log.info(getUniqueName() + ": notifyExecutionComplete removing any timers");
        }
        if (this.realSoftRunnable != null) {
            ThreadPool.removeAllTimers(realSoftRunnable);
        }
        ThreadPool.removeAllTimers(realHardRunnable);
        // The parent's completion handling runs only after the timers are gone and the flags are
        // set.
        super.notifyExecutionComplete(e);
    }

    public String getUniqueName() {
        // Joins the workflow instance name and the task name, e.g. "inst7/Wait".
        return em.getWorkflowInstance().getUniqueName() + "/" + getTaskRef().getTaskName();
    }

    public void runSoftWorkfow() {
        // Never assigned here, so the child workflow always receives null for this argument.
        AbstractVariableSet v = null;           
        AnyMap passedParams = new CAnyMap();

        // The trigger and workflow ids go into the status before the launch, so a failed launch
        // still shows what was attempted.
        masterStatus.setTriggerName(tc.getSoftTriggerId());
        masterStatus.setWorkflowId(tc.getSoftWorkflowId());

        // Checks the options of the workflow definition, not em.getWorkflowOptions; when bit 2 is
        // clear the child gets the empty map created above.
        if ((em.getWorkflowInstance().getWorkflow().getOptions() & 2) != 0) {
            if (em.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueName() + ": Will inject variables from JS");
            }
            VarEngine ve = em.getWorkflowInstance().getManager().getVarEngine();
            try {
                // Null parameters are only logged; buildParameters is still called with them.
                if (tc == null || tc.getSoftWorkflowParameters() == null) {
                    log.warn(getUniqueName() + ": WorkflowExecTask: paramters are null");
                }
                passedParams = ve.buildParameters(em.getVc(), getTaskRef().getTaskName(),
                        em.getWiVs(), tc.getSoftWorkflowParameters());
            } catch (WorkflowException ex) {
                masterStatus.setStatus(TaskStatus.FAILED);
                masterStatus.setDescription("parameterEvalFailed", null);
                masterStatus.setException(ex);
                reportStatus(masterStatus);
                return;
            }
        }
        // Checked after parameter building, so a workflow with both bits set builds parameters and
        // then fails anyway.
        if ((em.getWorkflowInstance().getWorkflow().getOptions() & 1) != 0) {
            // Velocity is not currently supported.
            masterStatus.setStatus(TaskStatus.FAILED);
            masterStatus.setDescription("velocityUnsupported", null);
            reportStatus(masterStatus);
            return;
        }

        // Only the start event is used: it records the child's instance id and name under the task
        // lock, because it may arrive on another thread.
        WorkflowCompletionListener wcl = new WorkflowCompletionListener() {

            @Override
            public void workflowComplete(String workflowInstanceId,
                    String workflowInstanceGuid, int status) {
            }

            @Override
            public void workflowStarted(String workflowInstanceId,
                    String workflowId,
                    String workflowName) {
                synchronized (TimeoutTask.this) {
                    masterStatus.setWorkflowInstanceId(workflowInstanceId);
                    masterStatus.setWorkflowName(workflowName);
                    try {
                        reportStatus((TaskStatus) masterStatus.clone());
                    } catch (CloneNotSupportedException xxx) {
                    }
                    if (em.getWorkflowInstance().isDebugEnabled()) {
                        log.info(getUniqueName() + ": child workflow started ok: id = " + workflowInstanceId);
                    }

                }

            }
        };

        if (em.getWorkflowInstance().isDebugEnabled()) {
            log.info(getUniqueName() + ": calling execute another workflow");
        }

        try {
            if (em.getWorkflowInstance().isDebugEnabled()) {
                log.info("JS params are: " + passedParams);
                log.info("Velocity params are: " + v);
                log.info("-- Calling executeAnotherWorkflow --");
            }
            // The child is launched under this task's name, with the soft workflow id and trigger
            // id from the config.
            em.executeAnotherWorkflow(getTaskRef().getTaskName(), tc.getSoftWorkflowId()
                    , tc.getSoftTriggerId(), v, passedParams, wcl);

        } catch (DirectoryException ex) {
            // A failed launch marks the status FAILED but leaves done unset, so the hard timer can
            // still fire later.
            masterStatus.setStatus(TaskStatus.FAILED);
            masterStatus.setException(ex);
            masterStatus.setDescription("unableToStartChildWorkflow", null);
            try {
                this.reportStatus((TaskStatus) masterStatus.clone());
            } catch (CloneNotSupportedException xx) {
            }
        }
       
    }
}
