/*
 * Defines the two ways a refiner turns task output into workflow data: from a result stream into a
 * returned value, or from a file into variables held by the execution model. Implementations here
 * throw notImplemented or do nothing for a path they do not support.
 */
package com.dallara.wf.refiner;

import com.dallara.situate.Any;
import com.dallara.situate.SitFile;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.var.VarEvalContext;

import java.io.InputStream;

public interface Refiner
{
    Any refine(VarEvalContext vc, String debugObjectName,
                      InputStream resultStream,
                      int workflowOptions,
                      WorkflowConfigObject refinerConfig)
        throws WorkflowException;
    
    void refine(SitFile inputFile, Workflow.TaskRef task, Workflow.RefinerRef refinerRef,
                      ExecutionModel em)
        throws WorkflowException;
}
