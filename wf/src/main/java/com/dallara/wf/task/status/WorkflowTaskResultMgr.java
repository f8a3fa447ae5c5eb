/*
 * Contract for storing task statuses and fetching them by task name.
 */
package com.dallara.wf.task.status;

import com.dallara.wf.TaskStatus;

import java.util.Map;

public interface WorkflowTaskResultMgr {
	public void addResult(TaskStatus result);

	public void delResult(TaskStatus result);

	public Map<String, TaskStatus> getResults();

	public TaskStatus getResultByTaskname(String taskname);
}
