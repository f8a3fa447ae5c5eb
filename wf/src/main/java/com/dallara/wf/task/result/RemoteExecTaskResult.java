/*
 * Collects integer command results under string keys for one named task and reduces them to a
 * single int.
 */
package com.dallara.wf.task.result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RemoteExecTaskResult {
	String taskName;
	Map<String,Integer> result = new HashMap<String,Integer>();
	
	public RemoteExecTaskResult(){
		
	}
	
	public RemoteExecTaskResult(String taskName){
		this.taskName = taskName;
	}
	
	/**
	 * Returns the value of whichever key HashMap iteration yields first, which need not be the
	 * first one added; with no results it returns -1.
	 */
	public int getResult(){
		Iterator<String> i = result.keySet().iterator();
		
		if(i.hasNext()){
			String firstEntry = i.next();
			
			return result.get(firstEntry);
		}
		return -1;
	}
	
	public void addResult(String key, Integer cmdResult){
		synchronized(result){
		result.put(key, cmdResult);
		}
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String name) {
		this.taskName = name;
	}
	

}
