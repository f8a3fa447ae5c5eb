/*
 * Keeps task statuses in a HashMap keyed by task name, so adding a status whose name is already
 * stored replaces the earlier one.
 */
package com.dallara.wf.task.status;

import com.dallara.wf.TaskStatus;

import java.util.HashMap;
import java.util.Map;

public class WorkflowTaskResultMgrImpl implements WorkflowTaskResultMgr {

	private Map<String, TaskStatus> taskResults;

	public WorkflowTaskResultMgrImpl() {
		super();
		taskResults = new HashMap<String, TaskStatus>();
	}

	@Override
	public void addResult(TaskStatus result)
	{
		if (null != result){
			taskResults.put(result.getTaskName(), result);
		}

	}

	@Override
	public void delResult(TaskStatus result)
	{
		if (null != result){
			// Removes by task name, so whatever status is stored under that name goes, not only
			// this instance.
			taskResults.remove(result.getTaskName());
		}
	}


	/**
	 * @return Map<String, TaskStatus> the taskResults
	 */
	@Override
	public Map<String, TaskStatus> getResults() {
		// Returns the live map, so changes made through it change this manager.
		return taskResults;
	}

	@Override
	public TaskStatus getResultByTaskname(String taskname)
	{
		if (null == taskname && !"".equals(taskname)){
			return null;
		}

		return taskResults.get(taskname);
	}
}
