/*
 * Status for a schedule trigger that records whether a run was started by hand, by whom, in which
 * time zone and whether it began late. encodeJSON writes these four values after the base-class
 * fields inside one object, and clone carries all four over to the copy. Every field has a plain
 * setter, and nothing here checks the time zone string.
 */
package com.dallara.wf.trigger.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class ScheduleTriggerStatus extends TriggerStatus {
	private static final long serialVersionUID = 2842379489843360384L;
	private boolean executedManually = false;
	private String executedBy = null;
	private boolean startedLate = false;
	private String timeZone = null;

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
		// Output order is the base fields, then executedManually, executedBy, timeZone and
		// startedLate; null strings are passed to append as they are.
		b.startObject();
		super.encodeJSON(b);
		return b.append("executedManually", executedManually)
				.append("executedBy", executedBy).append("timeZone", timeZone).append("startedLate", startedLate)
				.endObject();
	}

	public ScheduleTriggerStatus(String name, int status) {
		super(name, status);
	}

	public Object clone() throws CloneNotSupportedException {
		ScheduleTriggerStatus obj = (ScheduleTriggerStatus) super.clone();
		// Both branches leave the copy holding this object's value, null included; strings are
		// immutable, so sharing the reference is enough.
		if (executedBy != null) {
			obj.executedBy = executedBy;
		} else {
			obj.executedBy = null;
		}
		if (timeZone != null) {
			obj.timeZone = timeZone;
		} else {
			obj.timeZone = null;
		}
		obj.executedManually = executedManually;
		obj.startedLate = startedLate;
		return obj;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(String executedBy) {
		this.executedBy = executedBy;
	}

	public boolean isExecutedManually() {
		return executedManually;
	}

	public void setExecutedManually(boolean executedManually) {
		this.executedManually = executedManually;
	}

	public boolean isStartedLate() {
		return startedLate;
	}

	public void setStartedLate(boolean startedLate) {
		this.startedLate = startedLate;
	}
}
