/*
 * Callback for the start and completion of a workflow run. Completion passes the run address,
 * notify data and one status constant: 1 succeeded, 2 failed, 3 canceled.
 */
package com.dallara.wf;

/**
 * Listens for workflow start and completion events
 * 
 */
public interface WorkflowCompletionListener {
    public static final int CL_SUCCEEDED = 1;
    public static final int CL_FAILED = 2;
    public static final int CL_CANCELED = 3;
    public void workflowComplete(String runQualifiedAddress, String notifyData, int completionStatus);
    public void workflowStarted(String runQualifiedAddress, String runId, String notifyData);
}
