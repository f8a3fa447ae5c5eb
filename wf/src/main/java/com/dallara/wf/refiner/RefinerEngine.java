/*
 * Declares a single refine operation that receives the workflow manager, a root name map, a
 * variable set, an evaluation context, the refiner reference, workflow option bits, a result
 * variable name, and lists of file names and default values, reporting failure as
 * WorkflowException.
 */
package com.dallara.wf.refiner;

import com.dallara.situate.AnyMap;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.var.VarEvalContext;

import java.util.ArrayList;

public interface RefinerEngine
{
    void refine(WorkflowMgr workflowMgr,
                       AnyMap rootNameSet,
                       AbstractVariableSet rvs,
                       VarEvalContext vc,
                       Workflow.RefinerRef config,
                       int workflowOptions,
                       String requestResultVarName,
                       ArrayList<String> fileNames,
                       ArrayList<String> defaultValues)
        throws WorkflowException;
}
