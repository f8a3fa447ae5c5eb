/*
 * Fans a workflow out from a split task into child execution models, then reports one status back
 * once the matching join's synchronize condition holds. run() reads the SplitConfig and finds the
 * matching join. It then builds children, one per taken edge, per list item and edge, or per query
 * result, queues them in toStart and publishes a RUNNING SplitTaskStatus. startMore() moves queued
 * children into the running list while the concurrency limit allows, and the children report back
 * through the ExecutionModelMonitor callbacks, which update waitingStrat, record failures and may
 * cancel siblings. testComplete() publishes the final status once, and restart() rebuilds the
 * queues from toRestart so failed or canceled children can run again. set() must be called before
 * run(), because run(), restart() and the callbacks all read em, taskRef and publisher.
 */
package com.dallara.wf.task;

import com.dallara.situate.Any;
import com.dallara.situate.AnyArray;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Edge;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.ExecutionModelMonitor;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow.EdgeRef;
import com.dallara.wf.Workflow.TaskRef;
import com.dallara.wf.WorkflowFactory;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.JoinConfig;
import com.dallara.wf.config.SplitConfig;
import com.dallara.wf.task.status.SplitTaskStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Acts both as the workflow task and as the monitor of each child it starts; most changes to the
 * queues and counters below happen inside synchronized (this) blocks.
 */
public class SplitTask implements WorkflowTask, ExecutionModelMonitor
{
    /**
     * Bookkeeping for one child branch: the child execution model, the task and edge it starts at,
     * the iterator value as a string and the persistable form of that value. The string is null
     * for path and query splits, and the persistable value is set only by the non-legacy for-every
     * split.
     */
    static class SplitInfo
    {
        String variableName;
        ExecutionModel em;
        TaskRef taskRef;
        EdgeRef edgeRef;
        Any persistableAny;

        public SplitInfo(ExecutionModel em, TaskRef taskRef, EdgeRef edgeRef, String variableName, Any persistableAny)
        {
            super();
            this.em = em;
            this.taskRef = taskRef;
            this.edgeRef = edgeRef;
            this.variableName = variableName;
            this.persistableAny = persistableAny;
        }
        public ExecutionModel getEm()
        {
            return em;
        }
        public void setEm(ExecutionModel em)
        {
            this.em = em;
        }
        public TaskRef getTaskRef()
        {
            return taskRef;
        }
        public void setTaskRef(TaskRef taskRef)
        {
            this.taskRef = taskRef;
        }
        public EdgeRef getEdgeRef()
        {
            return edgeRef;
        }
        public void setEdgeRef(EdgeRef edgeRef)
        {
            this.edgeRef = edgeRef;
        }
        /**
         * Returns the iterator value label; restart() uses it to rebuild the iterator list of the
         * new status.
         */
        public String getVar()
        {
            return variableName;
        }
        public Any getPersistableAny()
        {
            return persistableAny;
        }
    }

    /**
     * Children created but not yet started; startMore() takes them from the head in creation
     * order, and cancel or fail handling may empty it.
     */
    private final LinkedList<SplitInfo> toStart = new LinkedList<SplitInfo>();
    /**
     * Children that ended FAILED or CANCELED, or were dropped from toStart by fail handling;
     * restart() moves them back into toStart or children.
     */
    private final LinkedList<SplitInfo> toRestart = new LinkedList<SplitInfo>();
    /**
     * Status published for the split itself; run() and restart() build it as RUNNING, and
     * testComplete() later sets the final state on this same object before publishing it.
     */
    private SplitTaskStatus masterStatus;
    /**
     * Children that have been started and have not yet been reported finished; its size is what
     * the concurrency limit is compared against.
     */
    private final LinkedList<SplitInfo> children = new LinkedList<SplitInfo>();

    /**
     * Number of children the join still waits for; the join condition is met when it reaches zero.
     * Children flagged as not connected at the split are left out of this count.
     */
    private int waitingStrat = 0;
    /**
     * Number of children queued by run(), unconnected ones included; testComplete() subtracts
     * waitingStrat from it to count finished children for a numeric synchronize mode.
     */
    private int totalStrat = 0;
    private ExecutionModel em;
    private TaskRef taskRef;
    /**
     * Set when a contributing child ends in anything but COMPLETE; it turns the final status into
     * FAILED unless canceled is also set.
     */
    private boolean failed = false;
    /**
     * Set by cancel(); it stops startMore() from starting more children and makes the final status
     * CANCELED.
     */
    private boolean canceled = false;
    /**
     * Keeps testComplete() from publishing the final status more than once per run or restart.
     */
    private boolean dispatchedFinalStatus = false;
    // join synchronize setting: -1 all, -2 connected, otherwise the number of children to wait for
    private int synchronizeMode = JoinConfig.SYNCHRONIZE_ALL;
    /**
     * Maximum number of running children, read from SplitConfig in run(); startMore() treats -1 or
     * 0 as no limit.
     */
    private int concurrency = Integer.MAX_VALUE;
    /**
     * Matching join task, or null when the split has none; with a null join every child counts
     * toward the outcome.
     */
    private TaskRef join;
    /**
     * Set only by an ONLY_FAILED restart, so that startMore() calls continueAtFailure() instead of
     * start().
     */
    private boolean useContinue = false;
    private TaskStatusPublisher publisher;
    /**
     * Logs under the ExecutionModel category, so split messages appear among the execution model's
     * output.
     */
    private static final Log log = LogFactory.getLog(ExecutionModel.class);
    /**
     * Last element of the execution model path of the first child added, copied into every
     * SplitTaskStatus; it stays -1 until a child is added.
     */
    private int firstIndex = -1;

    /**
     * Queues a new child without starting it. Example: if the first child's path is [0, 3, 7],
     * firstIndex becomes 7 and later children leave it unchanged.
     */
    private void add(ExecutionModel em, TaskRef taskRef, EdgeRef edgeRef, String variableName, Any pa)
    {
        if (firstIndex == -1)
        {
            int ep[] = em.getExecutionModelPath();
            firstIndex = ep[ep.length - 1];
        }

        SplitInfo s = new SplitInfo(em, taskRef, edgeRef, variableName, pa);
        toStart.add(s);
    }

    /**
     * Compared against FAIL_STOP and FAIL_CANCEL in notifyStrategyComplete(); any other value lets
     * the remaining children keep running after a failure.
     */
    private int failBehavior;

    /**
     * Cancels the split: running and queued children are copied and the shared state is reset
     * under the lock, then the calls to children and the parent are made from the copies after the
     * lock is released. Working on copies keeps the loops below off the shared lists while child
     * callbacks may change them.
     */
    public void cancel()
    {
        ArrayList<SplitInfo> el = new ArrayList<SplitInfo>();
        ArrayList<SplitInfo> notStarted = new ArrayList<SplitInfo>();
        synchronized (this)
        {
            canceled = true;
            el.addAll(children);
            notStarted.addAll(toStart);
            toStart.clear();
            // waitingStrat is recounted as the number of running connected children, because the
            // queued ones are removed here and never started.
            waitingStrat = 0;
            for (SplitInfo s: children)
            {
                if (!s.getEm().isNotConnectAtSplit()) waitingStrat++;
            }
        }

        log.debug(em.getUniqueName() + ": Split canceled: " + getMessages());

        for (SplitInfo i: el)
        {
            log.debug(em.getUniqueName() + ": Split delivering cancel() to: " + i.getEm().getUniqueName());
            i.getEm().cancel();
        }
        // Unstarted children get no cancel(); instead the parent execution model is notified of
        // each one's completion directly.
        for (SplitInfo i: notStarted)
        {
            log.debug(em.getUniqueName() + ": Split delivering notify complete() to unstarted: " + i.getEm().getUniqueName());
            em.notifyExecutionComplete(i.getEm());
        }
    }

    /**
     * Prepares the split to run again after rem, the restarted execution model, and returns false
     * only for RESTART_BEHAVIOR_FULL, where none of the split's children are reused. All other
     * behaviors return true.
     */
    public boolean restart(ExecutionModel rem, int behavior)
    {
        if (log.isDebugEnabled())
        {
            log.debug(em.getUniqueName() + ": ^^^^ split task restarted, restarted em = " + rem.getUniqueName() + ", splits = " + Arrays.toString(em.getInitiatingSplits()) + ", behavior = " + behavior);
            log.debug(em.getUniqueName() + ": ... " + getMessages());
        }

        // Sets the resume point to the join again, as run() does; without a join it is left
        // unchanged.
        if (join != null)
        {
            em.setResumeAfter(join.getTaskName());
        }

        // The final-status flags are cleared for every behavior, FULL included, so that a later
        // testComplete() can publish again.
        dispatchedFinalStatus = false;
        canceled = false;
        failed = false;

        final ArrayList<String> iterList = new ArrayList<String>();
        // Stays null unless the SUBSEQUENCE branch finds persistable iterator values.
        ArrayList<Any> persistableAnyList = null;

        // A behavior value that matches no case skips every branch and returns true with only the
        // flags cleared.
        switch (behavior)
        {
            case WorkflowMgr.RESTART_BEHAVIOR_FULL:
                log.debug(em.getUniqueName() + ": Split restart is ready to go after RESTART_BEHAVIOR_FULL: " + getMessages());
                return false;

            // Every child in toRestart is reset and queued again; waitingStrat counts only the
            // connected ones. Example: 3 restarted children with 1 unconnected give waitingStrat =
            // 2.
            case WorkflowMgr.RESTART_BEHAVIOR_ONLY_FAILED:
            {
                synchronized (this)
                {
                    int nonjoins = 0;

                    toStart.clear();
                    toStart.addAll(toRestart);
                    toRestart.clear();
                    for (SplitInfo s: toStart)
                    {
                        s.getEm().resetForRestartFromSplit();
                        if (s.getVar() != null) iterList.add(s.getVar());
                        if (s.getEm().isNotConnectAtSplit()) nonjoins++;
                    }
                    waitingStrat = toStart.size() - nonjoins;
                    useContinue = true;
                }

                final ArrayList<Any> pal = persistableAnyList;

                // Building the status and starting the children happen later on the parent's work
                // queue, after this method has released the lock, so toStart.size() is read when
                // the work runs.
                em.queueWork(new Runnable()
                {
                    public void run()
                    {
                        log.debug(em.getUniqueName() + ": Split restart is ready to go after RESTART_BEHAVIOR_ONLY_MODIFIED: " + getMessages());
                        SplitConfig sc = (SplitConfig)taskRef.getTaskConfig();
                        // The new RUNNING status lists only the iterator values of the restarted
                        // children.
                        masterStatus = new SplitTaskStatus(
                                TaskStatus.RUNNING,
                                sc.getKind(),
                                iterList,
                                toStart.size(),
                                pal);

                        masterStatus.setFirstIndex(firstIndex);

                        try
                        {
                            log.debug("reporting new split status");
                            // A separate copy is published, while masterStatus itself stays
                            // available for testComplete() to set the final state on.
                            publisher.update((SplitTaskStatus)masterStatus.clone());
                        }
                        catch (CloneNotSupportedException exx)
                        {
                            log.error("Unable to report status", exx);
                        }

                        // Starts queued children up to the concurrency limit; the rest start
                        // later, as earlier ones finish and testComplete() calls startMore()
                        // again.
                        startMore();
                    }
                });

                break;
            }

            // Only the recorded failed or canceled children for which contains(rem) is true return
            // to children. They go straight into children instead of toStart, so startMore() does
            // not start them again. Children that stay in toRestart put their failed or canceled
            // state back into the flags, so the final status still reflects them.
            case WorkflowMgr.RESTART_BEHAVIOR_SUBSEQUENCE:
                synchronized (this)
                {
                    boolean found = false;
                    int nonjoins = 0;

                    // re-insert, re-list, etc. any restarted components
                    for (Iterator<SplitInfo> i = toRestart.iterator(); i.hasNext(); )
                    {
                        SplitInfo s = i.next();

                        log.debug(em.getUniqueName() + ": testing subseq: " +
                                Arrays.toString(s.getEm().getExecutionModelPath()) +
                                ", " +
                                Arrays.toString(s.getEm().getInitiatingSplits()));

                        if (s.getEm().contains(rem))
                        {
                            found = true;
                            i.remove();
                            children.add(s);
                            if (s.getEm().isNotConnectAtSplit()) nonjoins++;
                            if (s.getVar() != null)
                            {
                                iterList.add(s.getVar());

                                if (s.getPersistableAny() != null)
                                {
                                    if (persistableAnyList == null) persistableAnyList = new ArrayList<Any>();
                                    persistableAnyList.add(s.getPersistableAny());
                                }
                            }
                        }
                        else
                        {
                            if (s.getEm().getFinalEmStatus() == TaskStatus.FAILED) failed = true;
                            if (s.getEm().getFinalEmStatus() == TaskStatus.CANCELED) canceled = true;
                        }
                    }

                    // No match means rem belongs to none of the recorded failed children; this is
                    // logged with a stack trace and the restart carries on.
                    if (!found)
                    {
                        log.error(em.getUniqueName() + ": Logic error right here.  Em not found in restart", new Exception());
                    }

                    // Example: 2 children still running plus 1 re-added, none of them unconnected,
                    // give waitingStrat = 3.
                    waitingStrat = children.size() - nonjoins;

                    log.debug(em.getUniqueName() + ": Split restart is ready to go after RESTART_BEHAVIOR_SUBSEQUENCE: " + getMessages());

                    SplitConfig sc = (SplitConfig)taskRef.getTaskConfig();
                    // Unlike the ONLY_FAILED branch, the status is built and published right away,
                    // while the lock is held.
                    masterStatus = new SplitTaskStatus(
                            TaskStatus.RUNNING,
                            sc.getKind(),
                            iterList,
                            toStart.size(),
                            persistableAnyList);

                    masterStatus.setFirstIndex(firstIndex);

                    try
                    {
                        log.debug("reporting new split status");
                        publisher.update((SplitTaskStatus)masterStatus.clone());
                    }
                    catch (CloneNotSupportedException exx)
                    {
                        log.error("Unable to report status", exx);
                    }
                }

                break;
        }

        log.debug(em.getUniqueName() + ": Split restart restart() will return true");
        return true;
    }

    /**
     * Events are ignored by the split.
     */
    public void notifyEvent(String guid)
    {
    }

    /**
     * Builds the children for the configured split kind, then publishes RUNNING, sets the counters
     * and starts the first batch. A setup failure publishes FAILED and returns before any child
     * starts. An edge expression error instead reports a failed edge status and skips only that
     * edge.
     */
    public void run()
    {
        final ArrayList<String> iterList = new ArrayList<String>();
        ArrayList<Any> persistableAnyList = null;

        WorkflowInstance wi = em.getWorkflowInstance();
        WorkflowMgr m = em.getWorkflowInstance().getManager();
        WorkflowFactory wf = m.getWorkflowFactory();
        SplitConfig splitConfig = (SplitConfig)taskRef.getTaskConfig();

        // Without a configuration the split fails at once and creates no children.
        if (splitConfig == null)
        {
            TaskStatus ts;
            ts = new TaskStatus(TaskStatus.FAILED);
            ts.setDescription("missingConfig", null);
            publisher.update(ts);
            return;
        }

        failBehavior = splitConfig.getFailBehavior();
        concurrency = splitConfig.getConcurrency();

        // The join found here sets each child's goal task and the synchronize mode used for
        // counting; without one the parent gets no resume point and every child contributes.
        join = wi.findMatchingJoin(taskRef.getTaskName());
        if (join != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug(em.getUniqueName() + ": found matching join task: " + join.getTaskName());
            }
            em.setResumeAfter(join.getTaskName());
            JoinConfig jc = (JoinConfig)join.getTaskConfig();
            // A join without its own configuration keeps the SYNCHRONIZE_ALL default.
            if (jc != null)
            {
                synchronizeMode = jc.getSynchronize();
            }
        }
        else
        {
            em.setResumeAfterNone(true);
            if (log.isDebugEnabled())
            {
                log.debug(em.getUniqueName() + ": no matching join task was found");
            }
        }

        // Outgoing edges of the split; each kind below turns them into children in a different
        // way.
        List<EdgeRef> l = wi.findEdgesFrom(taskRef.getTaskName());
        // Counts children flagged as not connected at the split; they are queued and started, but
        // subtracted from waitingStrat so the join does not wait on them.
        int nonjoins = 0;

        boolean legacy = splitConfig.isUseLegacy();

        // When bit value 2 is clear in the workflow options, the legacy list handling is used even
        // if the configuration asks for the other one.
        if ((em.getWorkflowOptions() & 2) == 0)
        {
            legacy = true;
        }

        // One child per outgoing edge whose expression evaluates true; an edge evaluating false is
        // skipped without notifying anyone.
        if (splitConfig.getKind() == SplitConfig.SPLIT_KIND_EACH_PATH)
        {
            for (EdgeRef er: l)
            {
                Edge e;
                try
                {
                    e = wf.createEdge(em, er);
                }
                catch (DirectoryException ex)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(em.getUniqueName() + ": could not create edge: " + er.getEdgeName());
                    }

                    TaskStatus taskStatus = new TaskStatus(TaskStatus.FAILED);
                    taskStatus.setDescription("edgeCreateFailed", new Attribute[]{new Attribute(er.getEdgeName())});
                    taskStatus.setException(ex);
                    publisher.update(taskStatus);
                    return;
                }

                try
                {
                    if (e.evaluate())
                    {
                        TaskRef tr = wi.findTaskRefByName(er.getToTask());
                        ExecutionModel cem;
                        try
                        {
                            cem = wf.createExecutionModel(em, tr, taskRef.getTaskName());
                        }
                        catch (DirectoryException ex)
                        {
                            TaskStatus taskStatus = new TaskStatus(TaskStatus.FAILED);
                            taskStatus.setDescription("unableToCreateEm", null);
                            taskStatus.setException(ex);
                            publisher.update(taskStatus);
                            return;
                        }
                        // The split becomes the child's monitor, so the child's completion comes
                        // back to notifyStrategyComplete() and notifyExecutionComplete().
                        cem.addMonitor(this);
                        if (join != null)
                        {
                            cem.setGoalTask(join.getTaskName());
                            // Under SYNCHRONIZE_CONNECTED, a child whose start task is not on a
                            // goal path to the join is flagged, so it is left out of the waiting
                            // count.
                            if (synchronizeMode == JoinConfig.SYNCHRONIZE_CONNECTED &&
                                !cem.isGoalPath(tr.getTaskName()))
                            {
                                cem.setNotConnectedAtSplit(true);
                                nonjoins++;
                                if (log.isDebugEnabled())
                                {
                                    log.debug(cem.getUniqueName() + ": config == SYNCHRONIZE_CONNECTED and no edge contribution, nonjoins = " + nonjoins);
                                }
                            }
                        }
                        add(cem, tr, er, null, null);
                    }
                }
                catch (WorkflowException ex)
                {
                    // An expression error does not fail the split itself; it becomes a FAILED edge
                    // status on the parent, named after the edge, and the loop moves on to the
                    // next edge.
                    log.debug(em.getUniqueName() + ": Split will not start subsequence due to exception in trigger", ex);
                    TaskStatus es = new TaskStatus(TaskStatus.FAILED);
                    es.setEdgeStatus(true);
                    es.setError(ex.getError());
                    es.setDescription("edgeExpression", null);
                    es.setException(ex);
                    es.setExecutionModelPath(em.getExecutionModelPath());
                    es.setInitiatingSplits(em.getInitiatingSplits());
                    es.setTaskName(er.getEdgeName());
                    es.updateTime();
                    em.edgeUpdate(es);
                }
            }
        }
        else if (splitConfig.getKind() == SplitConfig.SPLIT_KIND_FOREVERY && legacy)
        {
            String listVariable = splitConfig.getListVariable();
            List list;
            try
            {
                // The list is read by the variable engine against the parent's legacy variable
                // set.
                list = em.getWorkflowInstance().getManager().getVarEngine().getVariableAsListLegacy(listVariable, em.getLegacyVariableSet());
            }
            catch (DirectoryException ex)
            {
                TaskStatus taskStatus = new TaskStatus(TaskStatus.FAILED);
                taskStatus.setDescription("splitForeachListFailed", new Attribute[]{new Attribute(listVariable)});
                taskStatus.setException(ex);
                publisher.update(taskStatus);
                return;
            }

            log.debug(em.getUniqueName() + ": processing split-task items: " + list.toString());

            for (Iterator k = list.iterator(); k.hasNext(); )
            {
                Object obj = k.next();
                for (Iterator<EdgeRef> i = l.iterator(); i.hasNext(); )
                {
                    EdgeRef er = i.next();
                    Edge e;
                    try
                    {
                        e = wf.createEdge(em, er);
                    }
                    catch (DirectoryException ex)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(em.getUniqueName() + ": could not create edge: " + er.getEdgeName());
                        }

                        TaskStatus taskStatus = new TaskStatus(TaskStatus.FAILED);
                        taskStatus.setDescription("edgeCreateFailed", new Attribute[]{new Attribute(er.getEdgeName())});
                        taskStatus.setException(ex);
                        publisher.update(taskStatus);
                        return;
                    }

                    TaskRef tr = wi.findTaskRefByName(er.getToTask());
                    ExecutionModel cem;
                    try
                    {
                        cem = wf.createExecutionModel(em, tr, taskRef.getTaskName());
                    }
                    catch (DirectoryException ex)
                    {
                        TaskStatus taskStatus = new TaskStatus(TaskStatus.FAILED);
                        taskStatus.setDescription("unableToCreateEm", null);
                        taskStatus.setException(ex);
                        publisher.update(taskStatus);
                        return;
                    }

                    try
                    {
                        // The item's string form goes into iterList for each child created, before
                        // the edge is evaluated and whatever its result.
                        cem.getLegacyVariableSet().defineVariable(splitConfig.getIteratorVariable(), obj);
                        iterList.add(obj.toString());
                    }
                    catch (ReadOnlyVariableSetException ex)
                    {
                        TaskStatus ts;
                        ts = new TaskStatus(TaskStatus.FAILED);
                        ts.setDescription("assignVar", new Attribute[]{new Attribute(splitConfig.getIteratorVariable())});
                        ts.setException(new WorkflowException("varNoWrite",
                                new Attribute[]{new Attribute(splitConfig.getIteratorVariable())}));
                        publisher.update(ts);
                    }
                    try
                    {
                        if (e.evaluate())
                        {
                            cem.addMonitor(this);
                            if (join != null)
                            {
                                cem.setGoalTask(join.getTaskName());
                            }
                            if (synchronizeMode == JoinConfig.SYNCHRONIZE_CONNECTED &&
                                !cem.isGoalPath(tr.getTaskName()))
                            {
                                cem.setNotConnectedAtSplit(true);
                                nonjoins++;
                                if (log.isDebugEnabled())
                                {
                                    log.debug(cem.getUniqueName() + ": config == SYNCHRONIZE_CONNECTED and no edge contribution, nonjoins = " + nonjoins);
                                }
                            }
                            add(cem, tr, er, obj.toString(), null);
                        }
                        else
                        {
                            em.notifyNeverStarted(cem);
                        }
                    }
                    catch (WorkflowException ex)
                    {
                        log.debug(em.getUniqueName() + ": Split will not start subsequence due to exception in trigger", ex);
                        TaskStatus es = new TaskStatus(TaskStatus.FAILED);
                        es.setEdgeStatus(true);
                        es.setError(ex.getError());
                        es.setDescription("edgeExpression", null);
                        es.setException(ex);
                        es.setExecutionModelPath(em.getExecutionModelPath());
                        es.setInitiatingSplits(em.getInitiatingSplits());
                        es.setTaskName(er.getEdgeName());
                        es.updateTime();
                        em.edgeUpdate(es);
                    }
                }
            }
        }
        else if (splitConfig.getKind() == SplitConfig.SPLIT_KIND_FOREVERY && !legacy)
        {
            String listVariable = splitConfig.getListVariable();
            AnyArray aa;
            try
            {
                aa = em.getWorkflowInstance().getManager().getVarEngine().getVariableAsList(em.getVarEvalContext(), taskRef.getName(), "list", splitConfig.getListVariable(), em.getWiVs());
            }
            catch (DirectoryException ex)
            {
                TaskStatus taskStatus = new TaskStatus(TaskStatus.FAILED);
                taskStatus.setDescription("splitForeachListFailed", new Attribute[]{new Attribute(listVariable)});
                taskStatus.setException(ex);
                publisher.update(taskStatus);
                return;
            }

            for (int ix = 0; ix < aa.size(); ix++)
            {
                Any a = aa.get(ix);

                for (Iterator<EdgeRef> i = l.iterator(); i.hasNext(); )
                {
                    EdgeRef er = i.next();

                    TaskRef tr = wi.findTaskRefByName(er.getToTask());
                    ExecutionModel cem;
                    try
                    {
                        cem = wf.createExecutionModel(em, tr, taskRef.getTaskName());
                    }
                    catch (DirectoryException ex)
                    {
                        TaskStatus taskStatus = new TaskStatus(TaskStatus.FAILED);
                        taskStatus.setDescription("unableToCreateEm", null);
                        taskStatus.setException(ex);
                        publisher.update(taskStatus);
                        return;
                    }

                    Any pa;
                    try
                    {
                        cem.getWiVs().defineVariable(splitConfig.getIteratorVariable(), a);
                        iterList.add(a.toString());
                        if (persistableAnyList == null) persistableAnyList = new ArrayList<Any>();
                        // The persistable form is kept both in the status list and in the child's
                        // SplitInfo, which lets a SUBSEQUENCE restart rebuild persistableAnyList.
                        persistableAnyList.add(pa = a.convertPersistable());
                    }
                    catch (ReadOnlyVariableSetException ex)
                    {
                        TaskStatus ts;
                        ts = new TaskStatus(TaskStatus.FAILED);
                        ts.setDescription("assignVar", new Attribute[]{new Attribute(splitConfig.getIteratorVariable())});
                        ts.setException(new WorkflowException("varNoWrite",
                                new Attribute[]{new Attribute(splitConfig.getIteratorVariable())}));
                        publisher.update(ts);
                        // Here a read-only variable set ends run() after publishing FAILED, before
                        // any queued child is started.
                        return;
                    }

                    Edge e;
                    try
                    {
                        e = wf.createEdge(cem, er);
                    }
                    catch (DirectoryException ex)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(em.getUniqueName() + ": could not create edge: " + er.getEdgeName());
                        }

                        TaskStatus taskStatus = new TaskStatus(TaskStatus.FAILED);
                        taskStatus.setDescription("edgeCreateFailed", new Attribute[]{new Attribute(er.getEdgeName())});
                        taskStatus.setException(ex);
                        publisher.update(taskStatus);
                        return;
                    }

                    try
                    {
                        if (e.evaluate())
                        {
                            cem.addMonitor(this);
                            if (join != null)
                            {
                                cem.setGoalTask(join.getTaskName());
                            }
                            if (synchronizeMode == JoinConfig.SYNCHRONIZE_CONNECTED &&
                                !cem.isGoalPath(tr.getTaskName()))
                            {
                                cem.setNotConnectedAtSplit(true);
                                nonjoins++;
                                if (log.isDebugEnabled())
                                {
                                    log.debug(cem.getUniqueName() + ": config == SYNCHRONIZE_CONNECTED and no edge contribution, nonjoins = " + nonjoins);
                                }
                            }
                            add(cem, tr, er, a.toString(), pa);
                        }
                        else
                        {
                            em.notifyNeverStarted(cem);
                        }
                    }
                    catch (WorkflowException ex)
                    {
                        log.debug(em.getUniqueName() + ": Split will not start subsequence due to exception in trigger", ex);
                        TaskStatus es = new TaskStatus(TaskStatus.FAILED);
                        es.setEdgeStatus(true);
                        es.setError(ex.getError());
                        es.setDescription("edgeExpression", null);
                        es.setException(ex);
                        es.setExecutionModelPath(em.getExecutionModelPath());
                        es.setInitiatingSplits(em.getInitiatingSplits());
                        es.setTaskName(er.getEdgeName());
                        es.updateTime();
                        em.edgeUpdate(es);
                    }
                }
            }
        }
        else if (splitConfig.getKind() == SplitConfig.SPLIT_KIND_QUERY)
        {
            try
            {
                DirName dn = DirName.createFromString(splitConfig.getQuery());
                DirectoryEnumeration sr = em.getWorkflowInstance().getDirectory().search(dn, false, null);
                while (sr.next())
                {
                    DirNameEntry dne = sr.getName();
                    Attributes attrs = sr.getAttributes();
                    boolean found = false;

                    for (Iterator<EdgeRef> i = l.iterator(); !found && i.hasNext(); )
                    {
                        EdgeRef er = i.next();
                        Edge e;

                        try
                        {
                            e = wf.createEdge(em, er);
                        }
                        catch (DirectoryException ex)
                        {
                            if (log.isDebugEnabled())
                            {
                                log.debug(em.getUniqueName() + ": could not create edge: " + er.getEdgeName());
                            }

                            TaskStatus taskStatus = new TaskStatus(TaskStatus.FAILED);
                            taskStatus.setDescription("edgeCreateFailed", new Attribute[]{new Attribute(er.getEdgeName())});
                            taskStatus.setException(ex);
                            publisher.update(taskStatus);
                            return;
                        }

                        TaskRef tr = wi.findTaskRefByName(er.getToTask());
                        ExecutionModel cem = null;
                        String attrName = null;
                        try
                        {
                            cem = wf.createExecutionModel(em, tr, taskRef.getTaskName());
                        }
                        catch (DirectoryException ex)
                        {
                            TaskStatus taskStatus = new TaskStatus(TaskStatus.FAILED);
                            taskStatus.setDescription("unableToCreateEm", null);
                            taskStatus.setException(ex);
                            publisher.update(taskStatus);
                            return;
                        }

                        try
                        {
                            String[] keys = dne.getAttributeNames();
                            for (int j = 0; j < keys.length; j++)
                            {
                                cem.getLegacyVariableSet().defineVariable(keys[j], dne.getStringAttribute(keys[j]));
                            }

                            String[] attrKeys = attrs.getAttributeNames();
                            if (attrKeys != null)
                            {
                                for (String attrKey : attrKeys)
                                {
                                    // Tracks the attribute being copied so the error below can
                                    // name it; it stays null if the failure happens while copying
                                    // the name attributes.
                                    attrName = attrKey;
                                    Any attr = attrs.getAttribute(attrKey);
                                    if (attr != null)
                                    {
                                        // Only types 2 to 7 are copied, each through its own
                                        // getter: getBoolean, getInt32, getInt64, getFloat,
                                        // getDouble and getString in that order. An attribute of
                                        // any other type is not defined in the child.
                                        switch (attr.getType())
                                        {
                                            case 2:
                                                cem.getLegacyVariableSet().defineVariable(attrKey, attr.getBoolean());
                                                break;
                                            case 3:
                                                cem.getLegacyVariableSet().defineVariable(attrKey, attr.getInt32());
                                                break;
                                            case 4:
                                                cem.getLegacyVariableSet().defineVariable(attrKey, attr.getInt64());
                                                break;
                                            case 5:
                                                cem.getLegacyVariableSet().defineVariable(attrKey, attr.getFloat());
                                                break;
                                            case 6:
                                                cem.getLegacyVariableSet().defineVariable(attrKey, attr.getDouble());
                                                break;
                                            case 7:
                                                cem.getLegacyVariableSet().defineVariable(attrKey, attr.getString());
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        catch (ReadOnlyVariableSetException eeex)
                        {
                            TaskStatus ts;
                            ts = new TaskStatus(TaskStatus.FAILED);
                            ts.setDescription("assignVar", new Attribute[]{new Attribute(attrName)});
                            ts.setException(new WorkflowException("varNoWrite",
                                    new Attribute[]{new Attribute(attrName)}));
                            publisher.update(ts);
                        }

                        if (e.evaluate())
                        {
                            found = true;
                            cem.addMonitor(this);
                            if (join != null)
                            {
                                cem.setGoalTask(join.getTaskName());
                            }
                            add(cem, tr, er, null, null);
                        }
                    }
                }
            }
            catch (DirectoryException ex2)
            {
                TaskStatus ts;
                ts = new TaskStatus(TaskStatus.FAILED);
                ts.setDescription("splitSearch", null);
                ts.setException(ex2);
                publisher.update(ts);
            }
        }

        // The RUNNING status carries the iterator values, the number of queued children and, for a
        // non-legacy for-every split, their persistable values.
        masterStatus = new SplitTaskStatus(
                TaskStatus.RUNNING,
                splitConfig.getKind(),
                iterList,
                toStart.size(),
                persistableAnyList);

        masterStatus.setFirstIndex(firstIndex);

        try
        {
            publisher.update((SplitTaskStatus)masterStatus.clone());
        }
        catch (CloneNotSupportedException exx)
        {
            // A clone failure is only logged, and the split goes on without having published
            // RUNNING.
            log.debug(em.getUniqueName() + ": Split got a fatal clone error", exx);
        }

        // Example: 5 queued children with 2 unconnected give totalStrat = 5 and waitingStrat = 3.
        waitingStrat = toStart.size();
        totalStrat = waitingStrat;
        waitingStrat -= nonjoins;

        log.debug(em.getUniqueName() + ": Split start() is all ready to go: " + getMessages());

        // With no children toStart is empty and waitingStrat is 0, so the testComplete() call
        // below publishes the final status straight away.
        startMore();

        testComplete(); // in case children complete before parent completes
    }

    /**
     * Starts queued children in FIFO order while the running count is below the concurrency limit,
     * and does nothing once canceled. It is called from run(), restart() and every testComplete(),
     * so each finished child frees a slot that the next call fills. Example: concurrency 2 with 5
     * queued starts 2 now, and one more each time a child leaves children.
     */
    private void startMore()
    {
        synchronized (this)
        {
            if (canceled) return;

            log.debug(em.getUniqueName() + ": Split startMore() will start more children: " + getMessages());

            // a concurrency of -1 or 0 means no limit
            while ((concurrency == -1 ||
                   concurrency == 0 ||
                   children.size() < concurrency) &&
                  (toStart.size() > 0))
            {
                SplitInfo si = toStart.remove();
    
                // continueAtFailure() resumes a restarted child, while start() begins a new one at
                // its task and edge; either way the child enters children while the lock is still
                // held.
                if (useContinue)
                {
                    si.getEm().continueAtFailure();
                }
                else
                {
                    si.getEm().start(si.getTaskRef(), si.getEdgeRef());
                }
                children.add(si);
            }
        }
    }

    /**
     * Called when a child finishes. It removes the child from children and keeps it in toRestart
     * if it FAILED or was CANCELED. It then updates failed and the waiting count, applies the fail
     * behavior and checks for completion.
     */
    public void notifyStrategyComplete(ExecutionModel e, TaskStatus finalStatus)
    {
        if (log.isDebugEnabled())
        {
            log.debug(em.getUniqueName() + ": Split: child (" + finalStatus.getExecutionModelPathAsString()+ ") called notify strategy complete in split.  hadGoal: " + finalStatus.hadGoal());
            log.debug(em.getUniqueName() + ": Split at beginning of notifyStrategyComplete: " + getMessages());
        }

        // A child contributes to the outcome if it reached the join's goal or there is no join; a
        // child that never reached the goal cannot fail the split.
        boolean contribute = (finalStatus.hadGoal() || join == null);

        synchronized (this)
        {
            for (Iterator<SplitInfo> i = children.iterator(); i.hasNext(); )
            {
                SplitInfo s = i.next();
                // Children are matched by identity of their execution model.
                if (s.getEm() == e)
                {
                    i.remove();
                    if ((e.getFinalEmStatus() == TaskStatus.FAILED) ||
                        (e.getFinalEmStatus() == TaskStatus.CANCELED))
                    {
                        toRestart.add(s);
                    }
                }
            }
        }

        if (contribute)
        {
            if (finalStatus.getStatus() == TaskStatus.CANCELED)
            {
                if (!canceled) failed = true;
                if (log.isDebugEnabled())
                {
                    log.debug(em.getUniqueName() + ": Split: canceled EM (" + finalStatus.getExecutionModelPathAsString() + ") will cause cancel flag to be set in join");
                }
            }
            // Every status other than COMPLETE, CANCELED included, sets failed for a contributing
            // child; a CANCELED final status for the split depends only on its own canceled flag.
            if (finalStatus.getStatus() != TaskStatus.COMPLETE)
            {
                failed = true;
                if (log.isDebugEnabled())
                {
                    log.debug(em.getUniqueName() + ": Split: canceled EM (" + finalStatus.getExecutionModelPathAsString() + "); failure in EM will cause fail flag to be set in join");
                }
            }
        }

        synchronized (this)
        {
            // Under SYNCHRONIZE_CONNECTED with a join, unconnected children were never counted, so
            // only connected ones decrement; in every other mode each finished child decrements.
            if ((join != null) && (synchronizeMode == JoinConfig.SYNCHRONIZE_CONNECTED))
            {
                if (log.isDebugEnabled())
                {
                    log.debug(em.getUniqueName() + ": Split: join is SYNCHRONIZE_CONNECTED and contribute = " + contribute);
                }
                if (!e.isNotConnectAtSplit()) waitingStrat--;
            }
            else
            {
                waitingStrat--;
            }
        }

        log.debug(em.getUniqueName() + ": Split at end of notifyStrategyComplete: " + getMessages());

        // if we have to cancel other branches, then do it

        if ((failed) && (!canceled))
        {
            ArrayList<SplitInfo> toCancel = new ArrayList<SplitInfo>();
            synchronized (this)
            {
                if ((failBehavior == SplitConfig.FAIL_STOP) || (failBehavior == SplitConfig.FAIL_CANCEL))
                {
                    for (Iterator<SplitInfo> i = toStart.iterator(); i.hasNext(); )
                    {
                        SplitInfo s = i.next();
                        i.remove();
                        toRestart.add(s);
                        em.notifyNeverStarted(s.getEm());
                        if (!s.em.isNotConnectAtSplit()) waitingStrat--;
                    }
                }

                if (failBehavior == SplitConfig.FAIL_CANCEL)
                {
                    // As in cancel(), the waiting count becomes the number of running connected
                    // children. Example: 3 running children with 1 unconnected give waitingStrat =
                    // 2.
                    waitingStrat = 0;
                    for (SplitInfo s: children)
                    {
                        toCancel.add(s);
                        if (!s.getEm().isNotConnectAtSplit()) waitingStrat++;
                    }
                }
            }
            // The cancel() calls are made after the lock has been released.
            for (SplitInfo i: toCancel)
            {
                log.debug(em.getUniqueName() + ": Split delivering cancel() to: " + i.getEm().getUniqueName());
                i.getEm().cancel();
            }
        }

        testComplete();
    }

    /**
     * Builds a one-line dump of counters and flags for debug logging; a numeric synchronize mode
     * prints an empty name.
     */
    private String getMessages()
    {
        String synchronizeName = "";
        switch (synchronizeMode)
        {
            case JoinConfig.SYNCHRONIZE_ALL: synchronizeName = "SYNCHRONIZE_ALL"; break;
            case JoinConfig.SYNCHRONIZE_CONNECTED: synchronizeName = "SYNCHRONIZE_CONNECTED"; break;
        }
        return "waitingStrat = " + waitingStrat + ", " +
                "totalStrat = " + totalStrat + ", " +
                "des = " + synchronizeName + ", " +
                "dispatchedFinalStatus = " + dispatchedFinalStatus + ", " +
                "children = " + children.size() + ", " +
                "toStart = " + toStart.size() + ", " +
                "toRestart = " + toRestart.size() + ", " +
                "failed = " + failed + ", " +
                "canceled = " + canceled;
    }

    /**
     * Publishes the final status once the join condition holds: either nothing is left to wait
     * for, or, with a numeric synchronize mode, exactly that many children have finished. Example:
     * totalStrat 5, synchronize 3 and waitingStrat 2 give 5 - 2 = 3, which completes before the
     * last two children finish.
     */
    public void testComplete()
    {
        log.debug(em.getUniqueName() + ": Split: testComplete: before startMore: " + getMessages());
        // Called first, so the slot of a finished child is refilled before completion is checked.
        startMore();

        synchronized (this)
        {
            if (log.isDebugEnabled())
            {
                log.info(em.getUniqueName() + ": Split: testComplete, " + getMessages());
            }
            if ((waitingStrat == 0) ||
                ((synchronizeMode != JoinConfig.SYNCHRONIZE_ALL) &&
                 ((totalStrat - waitingStrat) == synchronizeMode)))
            {
                // Once the status has been dispatched, later calls return here; only restart()
                // clears the flag.
                if (dispatchedFinalStatus) return;
                dispatchedFinalStatus = true;
                if (log.isDebugEnabled())
                {
                    log.info(em.getUniqueName() + ": Split: join condition satisfied in split");
                }
                // CANCELED takes precedence over FAILED, and FAILED over COMPLETE.
                if (canceled)
                {
                    masterStatus.setStatus(TaskStatus.CANCELED);
                }
                else if (failed)
                {
                    masterStatus.setStatus(TaskStatus.FAILED);
                }
                else
                {
                    masterStatus.setStatus(TaskStatus.COMPLETE);
                }

                // The status is set under the lock but published later from the parent's work
                // queue, and masterStatus itself is published instead of a copy.
                em.queueWork(new Runnable()
                {
                    public void run()
                    {
                        if (log.isDebugEnabled())
                        {
                            log.info(em.getUniqueName() + ": Split: testComplete: before dispatch: " + getMessages());
                        }
                        publisher.update(masterStatus);
                    }
                });
            }
        }
    }

    /**
     * Only moves a FAILED or CANCELED child from children into toRestart; it leaves waitingStrat,
     * the flags and testComplete() alone. A child reported both here and to
     * notifyStrategyComplete() is moved at most once, because the second call no longer finds it
     * in children.
     */
    public void notifyExecutionComplete(ExecutionModel e)
    {
        // we only care about completions so we can keep track of restarted tasks.

        log.debug(em.getUniqueName() + ": Split: notifyExecutionComplete: em = " + e.getUniqueName() + ", " + getMessages());

        boolean found = false;
        synchronized (this)
        {
            for (Iterator<SplitInfo> i = children.iterator(); i.hasNext(); )
            {
                SplitInfo s = i.next();
                if (s.getEm() == e)
                {
                    i.remove();
                    if ((e.getFinalEmStatus() == TaskStatus.FAILED) ||
                        (e.getFinalEmStatus() == TaskStatus.CANCELED))
                    {
                        toRestart.add(s);
                        found = true;
                    }
                }
            }
        }

        log.debug(em.getUniqueName() + ": Split: notifyExecutionComplete: found = " + found + ", " + getMessages());
    }

    /**
     * Internal failures of children are ignored by the split.
     */
    public void notifyInternalFailure(ExecutionModel em, TaskStatus t)
    {
    }

    /**
     * Must be called before run(): it supplies the parent execution model, this split's task
     * reference and the publisher used for the split's own status updates.
     */
    public void set(ExecutionModel em, TaskRef taskRef, TaskStatusPublisher publisher)
    {
        this.taskRef = taskRef;
        this.publisher = publisher;
        this.em = em;
    }
}
