/*
 * Describes a called workflow run as a sub-entity of a root cause. It carries the run's instance
 * id, workflow id, workflow name and trigger name, and encodes them to JSON together with the base
 * Entity fields.
 */
package com.dallara.wf.rootcause;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class WorkflowExecEntity extends Entity
{
	private static final long serialVersionUID = -7094541575216977708L;
	private final String workflowInstanceId;
	private final String workflowId;
	private final String workflowName;
	private final String triggerName;
	
	/**
	 * Arguments come in the order instance id, workflow id, workflow name, trigger name;
	 * WorkflowExec passes the child's workflow GUID as the instance id.
	 */
	public WorkflowExecEntity(String workflowInstanceId, String workflowId, String workflowName, String triggerName)
	{
		this.workflowId = workflowId;
		this.workflowInstanceId = workflowInstanceId;
		this.workflowName = workflowName;
		this.triggerName = triggerName;
	}

	@Override
	public int getType()
	{
		// workflow entity type
		return ENTITY_WORKFLOW;
	}

	@Override
	public String getLabel()
	{
		return "Workflow";
	}
	
	@Override
	public String getDisplayValue()
	{
		// Joins name and trigger with a slash, so workflow Build started by trigger Daily shows as
		// Build/Daily; a null part appears as the text null.
		return workflowName + "/" + triggerName;
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public String getTriggerName() {
		return triggerName;
	}
	
	public String getWorkflowInstanceId()
	{
		return workflowInstanceId;
	}

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
	{
		// The object is opened here and super.encodeJSON runs before the own fields, so whatever
		// the base class appends lands inside this same object, which is closed at the end.
		b.startObject();
		super.encodeJSON(b);
		return b.append("workflowId", workflowId)
		   .append("workflowInstanceId", workflowInstanceId)
		   .append("workflowName", workflowName)
		   .append("triggerName", triggerName)
		   .endObject();
	}
}
