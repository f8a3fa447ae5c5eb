package com.dallara.wf;

import com.dallara.wf.Workflow.TaskRef;

/**
 * This describes the interface that must be followed
 * by workflow tasks
 */
public interface WorkflowTask {
    /**
     * set the workflow task data
     * @param em the execution model
     * @param task the task reference
     * @param ts the task status publisher
     */
    public void set(ExecutionModel em, 
            TaskRef task,
            TaskStatusPublisher ts);
        
    /**
     * run the workflow
     */
    public void run();
        
    /**
     * Cancel the workflow
     */
    public void cancel();
            
    /**
     * Restart workflow execution
     * @param em    the parent Executionmodel
     * @param taskStatusState the behavior of a failed task after a restart
     */
    public boolean restart(final ExecutionModel em, 
                           final int taskStatusState);
     /**
      * Notify a named event
      */
     public void notifyEvent(String eventName);
}
