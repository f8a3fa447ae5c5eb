/*
 * Ends a workflow step by publishing a status chosen from its config. set must be called before
 * run or cancel, because both use the publisher and task reference it stores. Events are ignored.
 */
package com.dallara.wf.task;

import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.StopConfig;

public class StopTask implements WorkflowTask {
    private TaskStatusPublisher p;
    private Workflow.TaskRef r;

    public void cancel() {
        p.update(new TaskStatus(TaskStatus.CANCELED));
    }

    public void notifyEvent(String guid) {
    }

    /**
     * A final status of 3 publishes 3, and any other value publishes 6. Status 1 is always
     * published first.
     */
    public void run() {
        // The cast expects the task reference to carry a StopConfig; any other config type throws
        // ClassCastException.
        StopConfig sc = (StopConfig) r.getTaskConfig();
        p.update(new TaskStatus(TaskStatus.RUNNING));
        if (sc.getFinalStatus() == TaskStatus.COMPLETE) {
            p.update(new TaskStatus(TaskStatus.COMPLETE));
        } else {
            p.update(new TaskStatus(TaskStatus.FAILED));
        }
    }

    public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {
        this.r = taskRef;
        this.p = publisher;
    }

    /**
     * Returns false for any model and behavior.
     */
    public boolean restart(ExecutionModel em, int behavior) {
        return false;
    } 
}
