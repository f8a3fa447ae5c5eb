/*
 * Fallback analyzer for failed task statuses with no class-specific plugin; unlike the edge
 * default, it always adds exactly one root cause.
 */
package com.dallara.wf.rootcause.plugins;

import com.dallara.situate.Principal;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowUtils;
import com.dallara.wf.rootcause.AnalyzerPlugin;
import com.dallara.wf.rootcause.RootCause;
import com.dallara.wf.rootcause.RootCauseAnalyzer;
import com.dallara.wf.rootcause.RootCauses;

public class DefaultTask implements AnalyzerPlugin
{
	public DefaultTask()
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
        // Null makes this the default task plugin in findPlugin.
        return null;
    }

    @Override
    public void analyze(Principal caller, RootCauseAnalyzer rca, Workflow w, TaskStatus ts, RootCauses rcs)
    {
        Workflow.TaskRef tr = WorkflowUtils.findTask(w, ts.getTaskName());
        
        String ud = null;
        int valid = ts.getValid();
        // description present
        if ((valid & TaskStatus.VALID_DESCRIPTION_EXT) != 0 ||
            (valid & TaskStatus.VALID_DESCRIPTION) != 0)
        {
            ud = ts.getLocalizedDescription();
        }
            
        if (ud == null)
        {
        	if (ts.isFinalState() &&
        		ts.getStatus() != TaskStatus.COMPLETE)
        	{
        		
        	}
        	// Without a description, the text is built from the status, so a failed task reads as
        	// Task followed by the name TaskStatus.nameForStatus gives for FAILED.
        	ud = "Task " + TaskStatus.nameForStatus(ts.getStatus());
        }
        
        if (ud != null)
        {
	        RootCause rc = new RootCause(ts, tr, ud);
	        rcs.add(rc);
        }
    }
}
