/*
 * Builds a RootCauses report for one run of a workflow instance by replaying that instance's past
 * execution log. getRootCauses reads log records in batches and passes each one to processRecord.
 * processRecord fills a Session with the last trigger status, the first workflow status, and the
 * failed task and edge statuses of that run. Each collected status then becomes RootCause entries,
 * taken from its exception or description or, when neither applies, produced by the plugin that
 * findPlugin picks. Plugins receive this analyzer back, so they can call gatherOutput for log
 * tails or call getRootCauses again for a called workflow.
 */
package com.dallara.wf.rootcause;

import com.dallara.situate.AssetData;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.Principal;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.ExecutionLog;
import com.dallara.wf.PastLogMgr;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowLogRecord;
import com.dallara.wf.WorkflowMgrImpl;
import com.dallara.wf.WorkflowStatus;
import com.dallara.wf.WorkflowUtils;
import com.dallara.wf.rootcause.plugins.DefaultEdge;
import com.dallara.wf.rootcause.plugins.DefaultTask;
import com.dallara.wf.rootcause.plugins.FileXfer;
import com.dallara.wf.rootcause.plugins.RemoteExec;
import com.dallara.wf.rootcause.plugins.WorkflowExec;
import com.dallara.wf.var.api.TaskLog;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.logging.Log;

public class RootCauseAnalyzerImpl implements RootCauseAnalyzer
{
	private final String installPath;
	/**
	 * Searched in this order by findPlugin; the order decides which default wins when more than
	 * one plugin of a type has no object class.
	 */
	private final ArrayList<AnalyzerPlugin> plugins = new ArrayList<AnalyzerPlugin>();
	
	private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);


	/**
	 * Per-call scratch state of getRootCauses; every call makes a new one, so nested calls made
	 * from plugins do not share it.
	 */
	public class Session
	{
	    /**
	     * Last trigger status seen in the run; a later one replaces an earlier one.
	     */
	    private TaskStatus triggerStatus;
	    /**
	     * Only the first workflow status of the run is kept; it supplies the Workflow definition
	     * used to resolve task, edge and trigger names.
	     */
	    private WorkflowStatus firstWorkflowStatus;
	    /**
	     * Failed task and edge statuses in log order; each one is turned into root causes after
	     * the replay.
	     */
	    ArrayList<TaskStatus> interesting = new ArrayList<TaskStatus>();
	}
	
	/**
	 * Registers the built-in plugins in the order findPlugin searches them, so where a new plugin
	 * is added here affects which default it can replace.
	 */
	public RootCauseAnalyzerImpl(String installPath)
	{
		this.installPath = installPath;
		plugins.add(new DefaultEdge());
	    plugins.add(new DefaultTask());
	    plugins.add(new RemoteExec());
	    plugins.add(new WorkflowExec());
	    plugins.add(new FileXfer());
	}

	public RootCauses getRunningUpdate(Principal caller, String instanceId, String workflowId, int runNumber) throws NotFoundException
	{
		WorkflowInstance wi = null;
		return null;
	}

	@Override
	public RootCauses getRootCauses(Principal caller, String instanceId, String workflowId, int runNumber) throws NotFoundException
	{
		log.debug("RCA: get root causes for iid = " + instanceId + ", wid = " + workflowId + ", instance = " + runNumber);

		// ---
		// - read in pastlog and examine
		// -
	    // 
		ExecutionLog execLog = PastLogMgr.getLog(instanceId, workflowId);

		Session session = new Session();

		boolean done = false;
		int updateCnt = 0;
		while (!done)
		{
			// Asks for records from index updateCnt onward; a null or empty batch ends the replay.
			WorkflowLogRecord r[] = execLog.getUpdatesSince(updateCnt);
			if (r == null || r.length == 0)
			{
			    done = true;
			}
			else
			{
			    for (int i = 0; i < r.length; i++)
			    {
				    // Moves the cursor past the record just read, so after a batch holding indices
				    // 0 to 4 the next call asks from 5 and no record is processed twice.
				    updateCnt = r[i].getIndex() + 1;
				    processRecord(session, r[i], runNumber);
			    }
			}
		} // while

		// ---
		// - analyze stuff & assemble into a root cause clause
		//
        if (session.firstWorkflowStatus == null)
        {
            throw new NotFoundException("No workflow status for run " + runNumber);
        }
        Workflow w = session.firstWorkflowStatus.getWorkflow();
        // Requires that a workflow status for this run was seen in the log; otherwise
        // NotFoundException is thrown above.
        RootCauses rcs = new RootCauses(instanceId, workflowId, session.firstWorkflowStatus.getWorkflow().getName());
        rcs.setEditorType(w.getEditorType());
        rcs.setOptions(w.getOptions());
        rcs.setDescription(w.getDescription());

        // Both checks below run independently, so a status with an exception and a description
        // yields two root causes; the plugin is asked only when neither produced one.
        for (TaskStatus s : session.interesting)
        {
            boolean found = false;

            int valid = s.getValid();
            // exception info present
            if ((valid & TaskStatus.VALID_EXCEPTION) != 0)
            {
                TaskStatus.ExceptionInfo x[] = s.getExceptionInfo();

                // TODO: handle multiple exceptions properly.
                if (x != null && x.length >= 1)
                {
                    // Only the first entry's message becomes the root cause text; a set flag with
                    // a null or empty array adds nothing here.
                    TaskStatus.ExceptionInfo xi = x[0];
                    String ud = xi.getMessage();

                    RootCause rc;
                    found = true;
                    // Edge statuses are resolved against the workflow's edges and task statuses
                    // against its tasks, both by the status's task name.
                    if (s.isEdgeStatus())
                    {
                        Workflow.EdgeRef er = WorkflowUtils.findEdge(w, s.getTaskName());
                        rc = new RootCause(s,er, ud);
                    }
                    else
                    {
                        Workflow.TaskRef tr = WorkflowUtils.findTask(w, s.getTaskName());
                        rc = new RootCause(s, tr, ud);
                    }
                    rcs.add(rc);
                }

            } // if

            // description present
            if ((valid & 9) != 0)
            {
                // Uses the JVM default locale for the text.
                String ud = s.getLocalizedDescription(Locale.getDefault());
                RootCause rc;

                found = true;
                if (s.isEdgeStatus())
                {
                    Workflow.EdgeRef er = WorkflowUtils.findEdge(w, s.getTaskName());
                    rc = new RootCause(s,er, ud);
                }
                else
                {
                    Workflow.TaskRef tr = WorkflowUtils.findTask(w, s.getTaskName());
                    rc = new RootCause(s, tr, ud);
                }
                rcs.add(rc);
            } // if

            if (!found)
            {
                // Picks the plugin for this status; a class-specific plugin is preferred over a
                // default one, as described at findPlugin.
                AnalyzerPlugin p = findPlugin(s);
                p.analyze(caller, this, w, s, rcs);
            }
        } // for

        // The trigger is attached last, and only if one was seen for this run.
        if (session.triggerStatus != null)
        {
            Workflow.TriggerRef tr = WorkflowUtils.findTrigger(w, session.triggerStatus.getTaskName());
            rcs.setTrigger(session.triggerStatus, tr);
        }

		return rcs;

	} // getRootCauses()

	/**
	 * Returns the first plugin whose type matches edge or task and whose object class equals the
	 * status's exact runtime class; a subclass does not match. Failing that, it returns the last
	 * matching-type plugin with no object class, or null if there is none. With the constructor's
	 * list, a status whose class is exactly RemoteExecTaskStatus returns RemoteExec before
	 * FileXfer is reached.
	 */
	private AnalyzerPlugin findPlugin(TaskStatus ts)
	{
	    AnalyzerPlugin def = null;

        // plugin type 1 handles edges, type 2 handles tasks; no object class means default
        for (AnalyzerPlugin p : plugins)
        {
            if (ts.isEdgeStatus() && p.getType() == AnalyzerPlugin.AP_EDGE)
            {
                if (p.getObjectClass() == null)
                {
                    def = p;
                }
                else if (p.getObjectClass() == ts.getClass())
                {
                    return p;
                }
            }
            if (!ts.isEdgeStatus() && p.getType() == AnalyzerPlugin.AP_TASK)
            {
                if (p.getObjectClass() == null)
                {
                    def = p;
                }
                else if (p.getObjectClass() == ts.getClass())
                {
                    return p;
                }
            }
        }
        return def;
    }

    /**
     * Decides whether a log record belongs in the session; the checks run in order and the first
     * one that fails drops the record.
     */
    private void processRecord(Session session, WorkflowLogRecord r, int runNumber)
    {
        log.info("RCA: processs record: " + r.getIndex());

        TaskStatus ts = r.getTaskStatus();

        // check execution model and run number
        if (ts.getExecutionModelPath()[0] != runNumber)
        {
            return;
        }

        // Statuses caused by another status are skipped, so only originating statuses are
        // reported.
        if (ts.getCausedBy() != null)
        {
            return;
        }

        if (ts.isEdgeStatus())
        {
            // Only failed edges are collected; any other edge state is dropped.
            if (ts.getStatus() != TaskStatus.FAILED)
                return;

            if (log.isDebugEnabled())
            {
                try
                {
                    log.debug("RCA: added to interesting list: " +
                        JSONUtils.convertToJSON(2, null, ts));
                }
                catch (NoJSONMappingException e)
                {
                }
            }
            session.interesting.add(ts);
        }
        else
        {
            // task
            if (!ts.isStrategyFinal())
            {
                // Strategy-final task statuses are ignored. Among the rest, a trigger status
                // overwrites the stored one and a workflow status is stored only if none is yet; a
                // later workflow status matches none of these branches and is dropped.
                if (ts.isTriggerStatus())
                {
                    session.triggerStatus = ts;
                }
                else if (session.firstWorkflowStatus == null &&
                         ts.isWorkflowStatus())
                {
                    session.firstWorkflowStatus = (WorkflowStatus) ts;
                }
                else if (!ts.isWorkflowStatus())
                {
                    // Non-workflow task statuses are kept only when FAILED.
                    if (ts.getStatus() != TaskStatus.FAILED)
                        return;

                    if (log.isDebugEnabled())
                    {
                        try
                        {
                            log.debug("RCA: added to interesting list: " +
                                JSONUtils.convertToJSON(2, null, ts));
                        }
                        catch (NoJSONMappingException e)
                        {
                        }
                    }
                    session.interesting.add(ts);
                }
            }
        }
    }

    @Override
    public String gatherOutput(Principal caller, AssetData ad, String logfile)
    {
	    // Reads the log file named by logfile for the asset's id; the result is the tail TaskLog
	    // returns for the count 25, which plugins attach as a root cause's output.
	    TaskLog tl = new TaskLog(ad.getId(), logfile);

        return tl.tail(caller, 25);
    }
}
