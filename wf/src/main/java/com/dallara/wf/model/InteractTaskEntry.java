/*
 * Groups an interact task with its name, owning workflow and workflow instance id. All four fields
 * are final, set once in the constructor and only read back through getters.
 */
package com.dallara.wf.model;

import com.dallara.wf.Workflow;
import com.dallara.wf.task.InteractTask;

/**
 * Holds an interact task together with its workflow and workflow instance id
 */
public class InteractTaskEntry {

    private final InteractTask task;
    private final String taskName;
    private final Workflow workflow;
    private final String workflowInstanceId;

    /**
     * No argument is checked, so any of the four values may be null.
     */
    public InteractTaskEntry(InteractTask task, String taskName, Workflow workflow, String workflowInstanceId) {
        this.task = task;
        this.taskName = taskName;
        this.workflow = workflow;
        this.workflowInstanceId = workflowInstanceId;
    }

    public InteractTask getTask() {
        return task;
    }

    public String getTaskName() {
        return taskName;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public String getWorkflowInstanceId() {
        return workflowInstanceId;
    }
}
