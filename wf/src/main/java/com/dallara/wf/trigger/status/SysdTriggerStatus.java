/*
 * Status for a trigger that also takes a verb string at construction; the verb has no accessor
 * here and is only carried over on clone.
 */
package com.dallara.wf.trigger.status;

public class SysdTriggerStatus extends TriggerStatus {
	private static final long serialVersionUID = 982889489842361319L;
	private String verb;

	public SysdTriggerStatus(String name, int status, String verb) {
		super(name, status);
		this.verb = verb;
	}

	public Object clone() throws CloneNotSupportedException {
		SysdTriggerStatus obj = (SysdTriggerStatus) super.clone();
		obj.verb = verb;
		return obj;
	}
}
