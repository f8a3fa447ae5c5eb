package com.dallara.wf;

import com.dallara.wf.publishing.WorkflowPublisher;

/**
 * Use this interface to handle updates to the status of a task executing
 * on the workflow server. 
 * 
 */
public interface TaskStatusPublisher extends WorkflowPublisher
{

    /**
     * Called with each status change of a task running on this server.
     */
    public void update(TaskStatus taskStatus);

}
