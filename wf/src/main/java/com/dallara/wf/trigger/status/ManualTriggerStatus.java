/*
 * Status for a manual trigger that also records who ran it; that name is added to the JSON after
 * the base-class fields and copied on clone.
 */
package com.dallara.wf.trigger.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class ManualTriggerStatus extends TriggerStatus {
	private static final long serialVersionUID = 2842379489843360383L;
	private String executedBy;

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
		// Opens an object, lets the base class write into it, appends executedBy (null if never
		// set) and closes it.
		b.startObject();
		super.encodeJSON(b);
		return b.append("executedBy", executedBy).endObject();
	}

	public ManualTriggerStatus(String name, int status) {
		super(name, status);
	}

	public Object clone() throws CloneNotSupportedException {
		ManualTriggerStatus obj = (ManualTriggerStatus) super.clone();
		obj.executedBy = executedBy;
		return obj;
	}

	public String getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(String executedBy) {
		this.executedBy = executedBy;
	}
}
