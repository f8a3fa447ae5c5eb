/*
 * Explains a failed call to another workflow. It always adds one root cause for the calling task,
 * tagged with a WorkflowExecEntity for the called run. When the status carries no description, it
 * analyzes the child's run 1 through the analyzer and nests that result as the cause.
 */
package com.dallara.wf.rootcause.plugins;

import com.dallara.situate.NotFoundException;
import com.dallara.situate.Principal;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowUtils;
import com.dallara.wf.rootcause.AnalyzerPlugin;
import com.dallara.wf.rootcause.RootCause;
import com.dallara.wf.rootcause.RootCauseAnalyzer;
import com.dallara.wf.rootcause.RootCauses;
import com.dallara.wf.rootcause.WorkflowExecEntity;
import com.dallara.wf.task.WorkflowExecTaskStatus;

import org.apache.commons.logging.Log;

public class WorkflowExec implements AnalyzerPlugin
{
    private static final Log log = LogFactory.getLog(WorkflowExec.class);
	public WorkflowExec()
	{
	}

	@Override
	public int getType()
	{
		// task plugin
		return AP_TASK;
	}

	@Override
    public Class getObjectClass()
    {
        return WorkflowExecTaskStatus.class;
    }

    @Override
    public void analyze(Principal caller, RootCauseAnalyzer rca, Workflow w, TaskStatus ts, RootCauses rcs)
    {
        WorkflowExecTaskStatus r = (WorkflowExecTaskStatus) ts;
        
        boolean childStarted = false;
        String ud = null;
        int valid = ts.getValid();
        // description present
        if ((valid & TaskStatus.VALID_DESCRIPTION_EXT) != 0 ||
            (valid & TaskStatus.VALID_DESCRIPTION) != 0)
        {
            ud = ts.getLocalizedDescription();
        }
        
        // A missing description is taken as the child having started, which turns on the nested
        // analysis below.
        if (ud == null)
        {
        	ud = "The called workflow failed"; 
        	childStarted = true;
        }

        Workflow.TaskRef tr = WorkflowUtils.findTask(w, r.getTaskName());
        RootCause rc = new RootCause(ts, tr, ud);
        rc.addSubEntity(new WorkflowExecEntity(r.getWorkflowGuid(),
        		r.getWorkflowId(), r.getWorkflowName(), r.getTriggerName()));

        if (childStarted)
        {
        	try
        	{
		        // Recursive call into the analyzer for run number 1 of the child instance; a child
		        // that calls further workflows nests deeper the same way.
		        RootCauses sc = rca.getRootCauses(caller, r.getWorkflowGuid(),
		        		r.getWorkflowId(), 1);
		        rc.setCausedBy(sc);
        	}
        	catch (NotFoundException ne)
        	{
        		// child log not found: no nested causes
        	}
        }
        
        // Added whether or not the nested analysis succeeded.
        rcs.add(rc);
    }
}
