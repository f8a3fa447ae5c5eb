/*
 * Runs one asynchronous job per resolved host, with at most the configured concurrency running at
 * once, and publishes a combined status that holds one entry per host. set must come first because
 * it supplies the execution model, task reference, publisher and concurrency. run resolves the
 * host list and each host's asset, then startMoreTasks fills free slots by queueing prepareTask,
 * which calls the subclass's startTask. Its listener calls taskComplete, which records the outcome
 * through taskFailed and calls startMoreTasks again. The tracking list, running count and final
 * flag are shared across worker threads and guarded by this object's monitor.
 */
package com.dallara.wf.task;

import com.dallara.situate.AssetData;
import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.AbstractConcurrentTaskConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public abstract class AbstractConcurrentTask implements 
    WorkflowTask
{
    public void notifyEvent(String guid) {
    }

    public void cancel() {
        // Running jobs are not interrupted; startMoreTasks stops starting new ones and publishes
        // CANCELED once the running count reaches zero.
        canceled = true;
    }

    public void run() {
        publisher.update(new TaskStatus(TaskStatus.RUNNING));

        // Resolve the list of hosts to deliver to
        try {
            // On failure the method returns before trackingData exists, so no job is ever started.
            hosts = em.expandHostList(tr.getTaskName(), "assets", atc.getHostList());
        }
        catch (DirectoryException ex) {
            TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
            ts.setDescription("assetExpand", null);
            ts.setException(ex);
            publisher.update(ts);
            return;
        }

        // Index i in trackingData, hosts and masterStatus's host entries all refer to the same
        // host; prepareTask and taskComplete depend on that alignment.
        trackingData = new ArrayList<>(hosts.size());
        masterStatus = new AbstractConcurrentTaskStatus(TaskStatus.RUNNING, hosts);

        // One failed asset lookup fails the whole task, and no host is started, including hosts
        // already looked up.
        for (String h : hosts) {
            try {
                TrackingData t = new TrackingData();
                t.ad = em.lookupAsset(h);
                trackingData.add(t);
            }
            catch (WorkflowException ex) {
                masterStatus.setStatus(TaskStatus.FAILED);
                masterStatus.setDescription("assetLookup", new Attribute[] { new Attribute(h) });
                masterStatus.setException(ex);
                publisher.update(masterStatus);
                return;
            }
        }

        publisher.update(masterStatus);

        startMoreTasks();
    }

    /**
     * Used internally to track information on each host delivery.
     */
    private static class TrackingData {
        public FutureResult fr;
        public AssetData ad;
        public boolean running = false;
        public boolean failed = false;
        public boolean succeeded = false;
        public int busyFailures = 0;
        public int waitFailures = 0;
    }

    /**
     * Determine if an asynchronous request failed or succeeded.
     *
     * @param fr the object containing the result of the task.
     * @return true if the task failed, false if it succeeded.
     */
    public abstract boolean taskFailed(FutureResult fr);

    /**
     * Called from the result listener on whatever thread completes the job; it frees the job's
     * slot before deciding the outcome.
     */
    public void taskComplete(int index) {
        synchronized(this) {
            TrackingData t =  trackingData.get(index);
            AbstractConcurrentTaskStatus.HostStatus hs = masterStatus.getHostStatus(index);
            t.running = false;
            tasksRunning--;
     
            // Did a major failure occur in the network task code?  This should not happen, but
            // it might.
            if (t.fr.isError()) {
                Exception e = t.fr.getException();
                log.error("An unexpected error caused the task not to run", e);

                // Store some status for this actual task, and keep a reference in the master
                // host data.
                TaskStatus tx = new TaskStatus(TaskStatus.FAILED);
                tx.setDescription("taskWorker", null);
                tx.setException(new WorkflowException("unexpectedThrow", null, t.fr.getException()));
                hs.setTaskStatus(tx);
            }

            // For example, if isError is true and taskFailed returns true, the host keeps the
            // taskWorker status; if isError is false and taskFailed is true, a plain FAILED is
            // stored.
            if (taskFailed(t.fr)) {
                // Mark this workflow as failed, keeping the error status stored above if any
                if (!t.fr.isError()) hs.setTaskStatus(new TaskStatus(TaskStatus.FAILED));
                t.failed = true;
            }
            else
            {
                // The task succeeded
                t.succeeded = true;
                hs.setTaskStatus(new TaskStatus(TaskStatus.COMPLETE));
            }
        } // Synchronized 

        // Publishing and refilling happen outside the lock; startMoreTasks starts the next pending
        // host or publishes the final status.
        publisher.update(masterStatus);
        
        startMoreTasks();

    }

    private void startMoreTasks() {
           // See if more runners need to be created

        if (canceled) {
            synchronized(this) {
                if (tasksRunning == 0) publisher.update(new TaskStatus(TaskStatus.CANCELED));    // All tasks are done
            }
            return;
        }
        boolean complete = true;
        boolean oneFailed = false;
        boolean publishFinal = false;
        synchronized(this) {
            // Pending hosts are started in index order: with five hosts and concurrency two, hosts
            // 0 and 1 start first, and each completion starts the next one.
            for (int i = 0; i < trackingData.size(); i++) {
                TrackingData t = trackingData.get(i);
                if (t.running == false) {
                    // Running entries never clear complete, so the tasksRunning check below is
                    // what keeps the final status from going out while jobs are still running.
                    if (t.failed) oneFailed = true;
                    if ((t.succeeded==false) && (t.failed==false)) {
                        complete = false;
                        if (tasksRunning < concurrency) {
                            t.running = true;
                            // The slot is counted before the work is queued, so a second scan
                            // cannot overfill it while prepareTask is still waiting to run.
                            tasksRunning++;
                            AbstractConcurrentTaskStatus.HostStatus hs = masterStatus.getHostStatus(i);
                            hs.setTaskStatus(new TaskStatus(TaskStatus.RUNNING));
                            publisher.update(masterStatus);
                            // The copy is final so the anonymous Runnable can capture it; the work
                            // runs on the execution model's queue, not on this thread.
                            final int ii = i;
                            em.queueWork(new Runnable() {
                                public void run() {
                                    prepareTask(ii);
                                }
                            }) ;
                       }
                    }
                }
            }
            // Several completions can reach this point together; finalPublished lets exactly one
            // of them publish FAILED or COMPLETE.
            if (complete && tasksRunning == 0 && !finalPublished) {
                finalPublished = true;
                publishFinal = true;
            }
        }

        if (publishFinal) {
            // All tasks are done
            if (oneFailed) masterStatus.setStatus(TaskStatus.FAILED);
            else masterStatus.setStatus(TaskStatus.COMPLETE);
            publisher.update(masterStatus);
        }
    }

    private void prepareTask(final int index) {
        final TrackingData t = trackingData.get(index);
        AbstractConcurrentTaskStatus.HostStatus hs = masterStatus.getHostStatus(index);
        try
        {
            // Start the task specific work
            FutureResultListener l = new FutureResultListener() {
                // The listener writes t.fr itself, so taskComplete sees the result even if the job
                // finishes before startTask returns.
                public void onComplete(FutureResult result) {
                    t.fr = result;
                    taskComplete(index);
                }
            };
            FutureResult fr = startTask(t.ad, l, (AbstractConcurrentTaskConfig)tr.getTaskConfig());
            
            synchronized(this) {
                t.fr = fr;
            }
        }
        catch (Exception ex) {
            log.error("Unpexected exception starting a concurrent task", ex);

            synchronized(this) {
                t.failed = true;
                tasksRunning--;
            }
            
            TaskStatus tx = new TaskStatus(TaskStatus.FAILED);
            tx.setDescription("taskWorker", null);
            tx.setException(new WorkflowException("unexpectedThrow", null, ex));

            hs.setTaskStatus(tx);

            publisher.update(masterStatus);
            startMoreTasks();
        }
    }

    /**
     * Concurrency is read only here; a value of zero or less means startMoreTasks starts no job.
     */
    public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {
        this.tr = taskRef; 
        this.em = em;

        this.publisher = publisher;

        atc = (AbstractConcurrentTaskConfig)tr.getTaskConfig();

        concurrency = atc.getConcurrency();

    }

    public boolean restart(ExecutionModel em, int behavior) {
        return false;
    }

    //
    // Private
    //
    
    private boolean canceled = false;

    private AbstractConcurrentTaskConfig atc;

     /** Task reference */
    private Workflow.TaskRef tr;

    protected ExecutionModel em;
    /**
     * Holds the overall state and one HostStatus per host; it is published again after every
     * change to a host.
     */
    private AbstractConcurrentTaskStatus masterStatus;

    /**
     * Override this to start a task asynchronously.  The returned future result
     * is stored in the tracking data element.
     *****/
    public abstract FutureResult startTask(AssetData ad, FutureResultListener l, AbstractConcurrentTaskConfig atc) throws DirectoryException;


    private TaskStatusPublisher publisher;

    /**
     * Incremented when a host is marked running and decremented when its job completes or fails to
     * start; read and written under this object's lock.
     */
    private int tasksRunning = 0;

    /**
     * Set once under the lock so that the final status is published a single time.
     */
    private boolean finalPublished = false;
    
    // Current state of each transfer.  The array index correlates to the hosts array.
    private ArrayList<TrackingData> trackingData;

    /** List of the actual hostnames that we deliver to */
    private List<String> hosts;

    private int concurrency = 0;
 
    private static final Log log = LogFactory.getLog(FileTransferTask.class);
}
