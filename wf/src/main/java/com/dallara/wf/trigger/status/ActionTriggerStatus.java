/*
 * Marks the status of an action trigger; it adds no fields, so clone only narrows the type of the
 * base-class copy.
 */
package com.dallara.wf.trigger.status;

public class ActionTriggerStatus extends TriggerStatus {
	private static final long serialVersionUID = 2842379489843360380L;

	public ActionTriggerStatus(String name, int status) {
		super(name, status);
	}

	public Object clone() throws CloneNotSupportedException {
		ActionTriggerStatus obj = (ActionTriggerStatus) super.clone();
		return obj;
	}
}
