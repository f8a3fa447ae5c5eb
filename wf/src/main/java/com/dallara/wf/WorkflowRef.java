package com.dallara.wf;

/**
 * This class contains the workflow Info for use in the workflowList
 */
public interface WorkflowRef
{
    /**
     * The workflow name
     */
    public String getName();
}
