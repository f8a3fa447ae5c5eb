/*
 * Status record for an alert trigger with no fields of its own; clone only narrows the base copy.
 */
package com.dallara.wf.trigger.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class AlertTriggerStatus extends TriggerStatus {
	private static final long serialVersionUID = 2842379489843360381L;

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
		// Wraps whatever the base class writes in an object of its own, then returns the same
		// builder for chaining.
		b.startObject();
		super.encodeJSON(b).endObject();
		return b;
	}

	public AlertTriggerStatus(String name, int status) {
		super(name, status);
	}

	public Object clone() throws CloneNotSupportedException {
		AlertTriggerStatus obj = (AlertTriggerStatus) super.clone();
		return obj;
	}

}
