/*
 * Extends WorkflowTask without adding any methods, so it only tags implementing task types.
 */
package com.dallara.wf.task;

import com.dallara.wf.WorkflowTask;

public interface ScheduleTask extends WorkflowTask {
}
