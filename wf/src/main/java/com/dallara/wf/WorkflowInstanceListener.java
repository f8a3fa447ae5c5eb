package com.dallara.wf;

/**
 * Callback notified when a workflow instance's status changes.
 */
public interface WorkflowInstanceListener
{
    /**
     * Notification when the workflow status changes.
     * 
     * @param wi the workflow instance
     * @param status the new status
     */
    void statusChanged(WorkflowInstance wi, TaskStatus status);
}
