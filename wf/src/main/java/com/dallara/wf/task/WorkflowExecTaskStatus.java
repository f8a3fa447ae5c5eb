/*
 * Extends the task status with the child workflow's trigger name, name, instance GUID and id, plus
 * a map of passed variables stored as strings. `WorkflowExecTask` fills it in while preparing and
 * starting the child. `clone` gives the copy its own variable map, and `encodeJSON` writes the
 * parent's fields and then these into one JSON object, with the GUID under "workflowInstanceId".
 */
package com.dallara.wf.task;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;

import java.util.HashMap;
import java.util.Map;

public class WorkflowExecTaskStatus extends TaskStatus
{
  
	public WorkflowExecTaskStatus(int status)
	{
		super(status);
	}

	public String getTriggerName()
	{
		return triggerName;
	}

	public void setTriggerName(String triggerName)
	{
		this.triggerName = triggerName;
	}

	public String getWorkflowGuid()
	{
		return workflowGuid;
	}

	public void setWorkflowGuid(String workflowGuid)
	{
		this.workflowGuid = workflowGuid;
	}

	/**
	 * Return the name of the workflow that was executed
	 */
	public String getWorkflowName()
	{
		return workflowName;
	}

	public void setWorkflowName(String workflowName)
	{
		this.workflowName = workflowName;
	}

	/**
	 * Records a passed variable as its string form.
	 */
	public void recordVar(String key, Object val)
	{
		// Uses `val.toString()`, so a null value throws `NullPointerException`; recording the same
		// key again overwrites the earlier value.
		vars.put(key, val.toString());
	}
	
	/**
	 * Returns the recorded variables.
	 */
	public HashMap<String, String> getVars()
	{
		// Returns the live map, so changes made through it show up in this status and in its JSON.
		return vars;
	}
	
	public Object clone() 
	  throws CloneNotSupportedException
	{
		WorkflowExecTaskStatus s = (WorkflowExecTaskStatus)super.clone();
		s.triggerName = triggerName;
		s.workflowGuid = workflowGuid;
		s.workflowName = workflowName;
		// A new map keeps the clone's variable record separate; copying the entries is enough
		// because the values are immutable strings.
		s.vars = new HashMap<String,String>();
		for (Map.Entry<String,String> e : vars.entrySet())
			s.vars.put(e.getKey(), e.getValue());
		return s;
	}
	
	public String toString()
	{
		// Adds only the workflow and trigger names; the GUID, id and variables are left out.
		String s = super.toString();
		s += "\n";
		s += "Workflow Name: " + workflowName + "\n";
		s += "Trigger Name: " + triggerName + "\n";
		return s;
	}	

	private static final long serialVersionUID = -5412573948435093485L;
	/**
	 * Serialize this object into JSon format
	 */
	public JSONUtils.JBuilder encodeJSON(
			JSONUtils.JBuilder jb) 
	  throws NoJSONMappingException
	{
		// The parent's fields are written between `startObject` and `endObject`, so they end up in
		// the same JSON object as these.
		jb.startObject();
		super.encodeJSON(jb);
		return jb.append("triggerName", triggerName).
		  append("workflowName", workflowName).
		  append("workflowInstanceId", workflowGuid).
		  append("workflowId", workflowId).
		  append("vars", vars).
		  endObject();
	}	
	
	public void setWorkflowId(String wid) {
		this.workflowId = wid;
	}
	public String getWorkflowId() {
		return this.workflowId;
	}
	private String triggerName;
	private String workflowGuid;
	private String workflowId;
	private String workflowName;
	private HashMap<String,String> vars = new HashMap<String,String>();
}
