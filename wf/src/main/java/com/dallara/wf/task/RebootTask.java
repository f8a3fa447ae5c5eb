/*
 * Reboots a remote agent through the workflow directory and reports progress through the task
 * status publisher. set stores the execution model, task reference, config and publisher, and must
 * run before run. run resolves the agent name, then schedules a chain on the execution model's
 * timer: a first uptime poll records a baseline, its success queues the reboot request, and the
 * reboot's continuation starts a second poll loop. That loop repeats every 5000 until the reported
 * value has moved past the baseline or the configured timeout expires. The canceled flag, the
 * baseline and the start time are shared across these asynchronous callbacks.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.TimeoutException;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.RebootTaskConfig;

import org.apache.commons.logging.Log;

public class RebootTask
    implements WorkflowTask
{

    /**
     * Sets the flag under this object's monitor, the same lock the directory callbacks take before
     * acting, so a result arriving after cancellation publishes nothing further.
     */
    public void cancel()
    {
        synchronized(this)
        {
            canceled = true;
        }

        p.update(new TaskStatus(TaskStatus.CANCELED));

    }

    public void notifyEvent(String guid)
    {
    }

    /**
     * Returning false declines to resume this task from a saved execution model.
     */
    public boolean restart(ExecutionModel em, int behavior)
    {
        return false; // don't resume
    }

    public void run()
    {

        p.update(new TaskStatus(TaskStatus.RUNNING));

        // The configured agent string is wrapped in an AnnotatedString and its value is expanded
        // against the task name; a DirectoryException fails the task before any directory call is
        // made.
        try {
	        String x = config.getAgent();

	        AnnotatedString as = new AnnotatedString();
	        as.setString(x);
	        assetName = em.expandString(tr.getName(), "agent", as.getValue(), true);
        } catch (DirectoryException ex) {
            TaskStatus s = new TaskStatus(TaskStatus.FAILED);
            s.setDescription("Unable to expand agent, " + ex.getMessage());
            p.update(s);
            return;

        }
        // A prevUptime of 0 tells getUptime that no baseline exists yet, and rebootStarted starts
        // the timeout window that covers both polls and the reboot itself.
        prevUptime = 0;
        rebootStarted = System.currentTimeMillis();

        // The nesting fixes the order of calls: baseline poll, then reboot, then getUptime(null)
        // for the completion loop. Each step starts only from the previous step's callback.
        em.setTimer(new Runnable()
        {
            public void run()
            {
                getUptime(new Runnable()
            {
                public void run()
                {
                    performReboot(new Runnable()
                    {
                        public void run()
                        {
                            getUptime(null);
                        }
                    });
                }
                });
            }
        }, 1);

        return;
    }

    /**
     * Must be called before run, because run and every callback read these fields.
     */
    public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher)
    {
        config = (RebootTaskConfig)taskRef.getTaskConfig();
        p = publisher;
        this.em = em;
        tr = taskRef;

    }

    /**
     * Sends a "getUptime" request to the agent asynchronously and handles the reply in the
     * listener; r is the continuation queued after a successful reply. The int result is always 0,
     * and outcomes are reported only through the publisher.
     */
    public int getUptime (final Runnable r)
    {
        try {
	        GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser())

	        {

                public Object run()
                {
                    DirName dn = null;
                    try {
                        // The agent is addressed by quoting assetName inside a host id, so run
                        // must already have set it.
                        dn = DirName.createFromString ("//host:id=\"" + assetName + "\"");
                    } catch (Exception e) {
                        TaskStatus s = new TaskStatus(TaskStatus.FAILED);
                        s.setDescription("Unable to parse agent name, " + e.getMessage());
                        p.update(s);
                        return null;
                    }
                    return em.getWorkflowInstance().getDirectory().execute(dn, new FutureResultListener()
                    {

                        public void onComplete(FutureResult fr)
                        {

                            // The check and return happen under the same lock that cancel uses, so
                            // no status is published after a cancel.
                            synchronized (RebootTask.this) {
	                            if (canceled)
	                                return;
                            }
                            if (fr.isError()) {
                                Throwable t = fr.getException();

	                            // A timeout is retried only once a baseline exists, because a
	                            // rebooting agent is expected not to answer. A timeout on the
	                            // baseline poll falls through to the failure branch.
	                            if (prevUptime != 0 && t instanceof TimeoutException) {
	                                if (log.isDebugEnabled())
	                                    log.debug("Timeout waiting for reboot. (t = " + (System.currentTimeMillis() - rebootStarted) + ")");
	                                // The timeout is configured in minutes: for example, 10 gives
	                                // 600000 ms, measured from when run started, not from the
	                                // reboot.
	                                if (System.currentTimeMillis() - rebootStarted > config.getTimeout() * 60 * 1000) {
	                                    TaskStatus s = new TaskStatus(TaskStatus.FAILED);
	                                    s.setDescription("Unable to communicate with agent.  Timeout.");
	                                    p.update(s);
	                                } else {
	                                    if (canceled)
	                                        return;
	                                    em.setTimer(new Runnable() {
	                                        public void run() {

	                                            // The retry passes along the same continuation, so
	                                            // the completion loop keeps r as null.
	                                            getUptime(r);

	                                        }
                                         },
	                                        5000);

	                                }

	                            } else {

	                                log.error("Unable to reboot", t);
	                                TaskStatus s = new TaskStatus(TaskStatus.FAILED);
	                                s.setDescription("Reboot operation Failed: " + t.getMessage());
	                                p.update(s);
	                            }

                            } else if (fr.isComplete()) {
                                Integer v = (Integer)fr.getResult();

	                            if (log.isDebugEnabled())
	                                log.debug("Uptime after poll is: " + v);

	                            // The first successful value becomes the baseline, and the reboot
	                            // runs only after it is stored.
	                            if (prevUptime == 0) {
	                                prevUptime = v;

	                            } else {
	                                curUptime = v;
	                                if (log.isDebugEnabled())
	                                    log.debug("curUptime: " + curUptime + ", prevUptime = " + prevUptime);
	                                // With prevUptime 1000, a value of 1006 completes the task,
	                                // while 1005 keeps polling until the timeout.
	                                if (curUptime > prevUptime + 5) {
	                                    // reset in boot time -- reboot completed
	                                    TaskStatus s = new TaskStatus(TaskStatus.COMPLETE);
	                                    p.update(s);
	                                } else {
	                                    if (System.currentTimeMillis() - rebootStarted > config.getTimeout() * 60 * 1000) {
	                                        TaskStatus s = new TaskStatus(TaskStatus.FAILED);
	                                        s.setDescription("Agent boot time unchanged after reboot");
	                                        p.update(s);
	                                    } else {
	                                        em.setTimer(new Runnable() {
	                                            public void run() {

	                                                getUptime(r);

	                                            }
	                                        },
	                                        5000);
	                                    }
	                                }
	                            }
	                            // This runs for every successful reply. In the baseline phase it
	                            // launches performReboot. In the completion loop r is null, so
	                            // nothing is queued.
	                            if (r != null)
	                                em.queueWork(r);
                            }
                        }

                    }

                    ,
                    "getUptime", null);
                }
            };

            g.execute();
        } catch (Throwable e) {
            // Failures while building or starting the guarded operation fail the task instead of
            // propagating to the timer.
            log.error("Unable to get uptime", e);
            TaskStatus s = new TaskStatus(TaskStatus.FAILED);
            s.setDescription("Uptime poll failed: " + e.getMessage());
            p.update(s);
        }
        return 0;
    }

    /**
     * Sends the "reboot" request under the effective user and, on an accepted or expected outcome,
     * publishes WAITING and hands control to r; always returns 0.
     */
    public int performReboot (final Runnable r)
    {
        log.debug ("starting reboot operation");
        try {
            GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser())
            {

                public Object run()
                {

                    DirName dn = null;
                    try {
                        dn = DirName.createFromString ("//host:id=\"" + assetName + "\"");
                    } catch (Exception e) {
                    }

                    return em.getWorkflowInstance().getDirectory().execute(dn, new FutureResultListener()
                    {

                        public void onComplete(FutureResult fr)
                        {
                            synchronized (RebootTask.this) {
                                if (canceled)
                                    return;
                            }
                            if (fr.isError()) {
                                Throwable t = fr.getException();

                                // Error code 43 is treated as a normal outcome of the reboot, not
                                // a failure, and the completion poll is delayed 3000 before it
                                // starts.
                                if (t instanceof DirectoryException && ((DirectoryException)t).getErrorCode() == 43)
                                {

                                    TaskStatus s = new TaskStatus(TaskStatus.WAITING);
                                    s.setDescription("Waiting for reboot to complete");
                                    p.update(s);
	                                if (r != null)
	                                    em.setTimer(r, 3000);
                                } else {

                                    log.error("Unable to reboot", t);
                                    TaskStatus s = new TaskStatus(TaskStatus.FAILED);
                                    s.setDescription("Reboot operation Failed, " + t.getMessage());
                                    p.update(s);
                                }
                            } else if (fr.isComplete()) {
								// A clean reply also moves to WAITING and queues the poll
								// immediately without the delay.
								TaskStatus s = new TaskStatus(TaskStatus.WAITING);
								p.update(s);
                                if (r != null)
                                    em.queueWork(r);
                            }
                        }
                    }

                    ,
                    "reboot", null);

                }
            };

            g.execute();
        } catch (Throwable e) {
            log.error("Unable to reboot", e);
            TaskStatus s = new TaskStatus(TaskStatus.FAILED);
            s.setDescription("Reboot operation Failed, " + e.getMessage());
            p.update(s);
        }

        return 0;
    }

    Workflow.TaskRef tr;
    private String assetName;
    private long rebootStarted;
    /**
     * Holds the baseline value from the first poll; 0 means no baseline yet, which also changes
     * how a timeout is handled.
     */
    private int prevUptime;
    private int curUptime;

    /**
     * Written in cancel and read in callbacks while holding this object's monitor.
     */
    private boolean canceled = false;
    private TaskStatusPublisher p;
    private RebootTaskConfig config;
    private ExecutionModel em;
    private static final Log log = LogFactory.getLog(RebootTask.class);

}
