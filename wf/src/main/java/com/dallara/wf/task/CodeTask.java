/*
 * A task whose run does no work: set keeps the execution model, task reference and publisher, and
 * cancel publishes CANCELED through that publisher, so set must be called first.
 */
package com.dallara.wf.task;

import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;

public class CodeTask implements
    WorkflowTask
{
    public void notifyEvent(String guid) {
    
    }

    public boolean restart(ExecutionModel em, int behavior) {
        return false;
    }
    
    public void run() {
        // Not implemented!
        

    }

    public void cancel() {
        // CANCELED is reported at once, whether or not anything ran.
        TaskStatus ts = new TaskStatus(TaskStatus.CANCELED);
        publisher.update(ts);
    }

    public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {
        this.publisher = publisher;
        this.taskRef = taskRef;
        this.em = em;
    }

    // Private Components
    ExecutionModel em;
    private TaskStatusPublisher publisher;
    private Workflow.TaskRef taskRef;
}
