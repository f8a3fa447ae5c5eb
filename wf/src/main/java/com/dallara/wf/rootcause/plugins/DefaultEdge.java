/*
 * Fallback analyzer for failed edges that have no more specific plugin. It looks up the edge by
 * the status's task name and adds one root cause with the localized description when either
 * description flag is set; otherwise it adds nothing.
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

public class DefaultEdge implements AnalyzerPlugin
{

    @Override
    public int getType()
    {
        // edge plugin
        return AP_EDGE;
    }

    @Override
    public Class getObjectClass()
    {
        // A null object class marks this as the default edge plugin in findPlugin.
        return null;
    }

    @Override
    public void analyze(Principal caller, RootCauseAnalyzer rca, Workflow w, TaskStatus ts, RootCauses rcs)
    {
        Workflow.EdgeRef er= WorkflowUtils.findEdge(w, ts.getTaskName());
        
        String ud = null;
        int valid = ts.getValid();
        // description present
        if ((valid & TaskStatus.VALID_DESCRIPTION_EXT) != 0 ||
            (valid & TaskStatus.VALID_DESCRIPTION) != 0)
        {
            ud = ts.getLocalizedDescription();
        }

        if (ud != null)
        {
            RootCause rc;
            
            rc = new RootCause(ts, er, ud);
            rcs.add(rc);
        }
    }
}
