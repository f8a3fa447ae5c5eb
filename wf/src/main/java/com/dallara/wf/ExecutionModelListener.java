package com.dallara.wf;

/**
 * This is an interface of objects wishing to be informed of the completion
 * and state of an ExecutionModel.
 *
 */
public interface ExecutionModelListener
{
    /**
     * This is called to inform the monitor that a complete task, workflow,
     * or component has been exeucted.  This is only called for the end to
     * end status of the task, workflow, or component.  Any intermediate task
     * status information comes from the WorkflowLog or task log streams.
     *
     * @param status The task status that has completed.
     */
    void taskComplete(TaskStatus status);


}
