/*
 * Contract for one root-cause analysis step: getType reports AP_EDGE or AP_TASK, and analyze
 * receives the user, the calling analyzer, the workflow, a task status and a RootCauses instance.
 */
package com.dallara.wf.rootcause;

import com.dallara.situate.Principal;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;

public interface AnalyzerPlugin
{
    public static final int AP_EDGE = 0x01;
    public static final int AP_TASK = 0x02;

    public int getType();
    public Class getObjectClass();

    public abstract void analyze(Principal authenticatedUser,
            RootCauseAnalyzer rootCauseAnalyzer,
            Workflow workflow,
            TaskStatus taskStatus,
            RootCauses sc);
}
