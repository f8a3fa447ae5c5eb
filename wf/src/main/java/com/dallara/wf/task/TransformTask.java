package com.dallara.wf.task;

import com.dallara.wf.WorkflowTask;

/**
 * Main interface to TransformTask. Right now, the only methods are those
 * defined by WorkflowTask.
 */
public interface TransformTask extends WorkflowTask {
}
