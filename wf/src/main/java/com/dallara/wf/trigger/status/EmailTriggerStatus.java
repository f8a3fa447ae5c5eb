/*
 * Marks the status of an email trigger; it adds no fields, so clone only narrows the type of the
 * base-class copy.
 */
package com.dallara.wf.trigger.status;

public class EmailTriggerStatus extends TriggerStatus {
	private static final long serialVersionUID = 2842379499841320688L;

	public EmailTriggerStatus(String name, int status) {
		super(name, status);
	}

	public Object clone() throws CloneNotSupportedException {
		EmailTriggerStatus obj = (EmailTriggerStatus) super.clone();
		return obj;
	}

}
