/*
 * Status for an event trigger that also records an event type and a target string, both fixed at
 * construction and exposed read-only.
 */
package com.dallara.wf.trigger.status;

public class EventTriggerStatus extends TriggerStatus {
	private static final long serialVersionUID = 982379489843361381L;

	public EventTriggerStatus(String name, int status, int eventType,
			String eventTarget) {
		super(name, status);
		this.eventType = eventType;
		this.eventTarget = eventTarget;
	}

	public int getEventType() {
		return eventType;
	}

	public String getEventTarget() {
		return eventTarget;
	}

	public Object clone() throws CloneNotSupportedException {
		EventTriggerStatus obj = (EventTriggerStatus) super.clone();
		// The int is copied by value and the immutable string by reference, so the clone matches
		// the original.
		obj.eventTarget = eventTarget;
		obj.eventType = eventType;
		return obj;
	}

	private int eventType = 0;
	private String eventTarget;
}
