/*
 * Holds the result of one root-cause analysis: the identity of the workflow run, display metadata
 * copied from its definition, the optional trigger, and the RootCause entries in the order they
 * were added. The analyzer in this package fills it through the package-private setters. It can be
 * written out as JSON but cannot be read back.
 */
package com.dallara.wf.rootcause;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RootCauses implements JSONSupport, Serializable
{
	private static final long serialVersionUID = 4729942740585906776L;

	private final String workflowInstanceId;
	private final String workflowId;
	private final String workflowName;
	/**
	 * Null when no trigger status was seen for the run; setTrigger sets both trigger fields
	 * together.
	 */
	private TaskStatus triggerStatus;
	private Workflow.TriggerRef triggerRef;
	private final ArrayList<RootCause> rootCauses = new ArrayList<RootCause>();
	
	private String editorType;
	private String description;
	/**
	 * Zero until setOptions is called.
	 */
	private int options;
	
	
	public RootCauses(String workflowInstanceId, String workflowId, String workflowName)
	{
		this.workflowInstanceId = workflowInstanceId;
		this.workflowId = workflowId;
		this.workflowName = workflowName;
	}
	
	public void add(RootCause rc)
	{
		rootCauses.add(rc);
	}

	void setTrigger(TaskStatus triggerStatus, Workflow.TriggerRef tr)
	{
	    this.triggerStatus = triggerStatus;
	    this.triggerRef = tr;
	}
	
	
	public TaskStatus getTriggerStatus()
    {
        return triggerStatus;
    }

    public Workflow.TriggerRef getTriggerRef()
    {
        return triggerRef;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this object.
     */
    public List<RootCause> getRootCauses()
    {
        return rootCauses;
    }

    public String getWorkflowInstanceId()
	{
		return workflowInstanceId;
	}
	public String getWorkflowId() {
		return workflowId;
	}
	public String getWorkflowName() {
		return workflowName;
	}
	
	/**
	 * Writes all fields into one JSON object, with the root cause list nested under rootCauses.
	 */
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
	{
		return b.startObject()
		   .append("triggerStatus", triggerStatus)
    	   .append("triggerRef", triggerRef)
    	   .append("rootCauses", rootCauses)
    	   .append("workflowInstanceId", workflowInstanceId)
    	   .append("workflowId", workflowId)
    	   .append("workflowName", workflowName)
    	   
    	   .append("editorType", editorType)
    	   .append("options", options)
    	   .append("description", description)
    	   
    	   .endObject();
	}

	/**
	 * Always throws JSONException, so this type can only be written to JSON.
	 */
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
	{
		throw new JSONException("Makes no sense to read RootCauses");
	}

    public String getEditorType()
    {
        return editorType;
    }

    public String getDescription()
    {
        return description;
    }

    public int getOptions()
    {
        return options;
    }

    void setEditorType(String editorType)
    {
        this.editorType = editorType;
    }

    void setOptions(int options)
    {
        this.options = options;
    }

    void setDescription(String description)
    {
        this.description = description;
    }
}
