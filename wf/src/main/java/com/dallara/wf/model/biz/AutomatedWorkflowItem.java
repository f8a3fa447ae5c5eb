package com.dallara.wf.model.biz;

/**
 * Workflow item that points at another workflow by ID and fires it through a named trigger.
 */
public class AutomatedWorkflowItem extends WorkflowItem
{
    /** The ID of the workflow this automated WF item links to */
    private String workflowId;

    /** The name of the trigger */
    private String triggerName;


}
