/*
 * Status for a trigger fired by another workflow, recording the calling workflow, its id and the
 * calling trigger. The three strings are set through setters after construction, copied on clone
 * and written into the JSON object after the base-class fields.
 */
package com.dallara.wf.trigger.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class WorkflowTriggerStatus extends TriggerStatus {
	private static final long serialVersionUID = 2842379489843360385L;

	public WorkflowTriggerStatus(String triggerName, int status) {
		super(triggerName, status);
	}

	public Object clone() throws CloneNotSupportedException {
		WorkflowTriggerStatus obj = (WorkflowTriggerStatus) super.clone();
		// Each of the three if/else pairs leaves the copy with this object's value, null included;
		// the strings are shared, which is enough because they are immutable.
		if (callingWorkflow != null) {
			obj.callingWorkflow = callingWorkflow;
		} else {
			obj.callingWorkflow = null;
		}
		if (callingWorkflowId != null) {
			obj.callingWorkflowId = callingWorkflowId;
		} else {
			obj.callingWorkflowId = null;
		}
		if (callingTrigger != null) {
			obj.callingTrigger = callingTrigger;
		} else {
			obj.callingTrigger = null;
		}
		return obj;
	}

	public String getCallingWorkflowId() {
		return callingWorkflowId;
	}

	public void setCallingWorkflowId(String callingWorkflowId) {
		this.callingWorkflowId = callingWorkflowId;
	}

	private String callingWorkflow;
	private String callingTrigger;
	private String callingWorkflowId;

	public String getCallingWorkflow() {
		return callingWorkflow;
	}

	public void setCallingWorkflow(String callingWorkflow) {
		this.callingWorkflow = callingWorkflow;
	}

	public String getCallingTrigger() {
		return callingTrigger;
	}

	public void setCallingTrigger(String callingTrigger) {
		this.callingTrigger = callingTrigger;
	}

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
		// Keys appear in the order callingWorkflow, callingTrigger, callingWorkflowId, and any
		// field never set is passed as null.
		b.startObject();
		super.encodeJSON(b);
		return b.append("callingWorkflow", callingWorkflow)
				.append("callingTrigger", callingTrigger).append("callingWorkflowId", callingWorkflowId).endObject();
	}
}
