/*
 * Extends DirectorySPI with calls that add an interactive task for an object id, workflow and task
 * reference, and remove it again.
 */
package com.dallara.wf;

import com.dallara.situate.DirectorySPI;
import com.dallara.wf.task.InteractTask;

public interface WorkflowInteractMgr extends DirectorySPI
{
    static final int ADD_NOTIFY = 0;
    static final int REMOVE_NOTIFY = 1;
    public void addTask(InteractTask task, String objectId, Workflow workflow, String taskRef);
    public void removeTask(InteractTask task);
}
