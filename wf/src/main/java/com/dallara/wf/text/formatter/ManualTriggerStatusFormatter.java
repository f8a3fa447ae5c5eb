/*
 * Extends the trigger formatter with an "Executed by:" row for manual triggers. Both paint methods
 * simply delegate to the parent.
 */
package com.dallara.wf.text.formatter;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.text.FormatWriter;
import com.dallara.wf.trigger.status.ManualTriggerStatus;

public class ManualTriggerStatusFormatter extends TriggerStatusFormatter {

	public ManualTriggerStatusFormatter() {
	}

	public void paintCustomParts(FormatWriter formatWriter, TaskStatus status, Object obj) {
		super.paintCustomParts(formatWriter, status, obj);
	}

	public void writeExecutedBy(FormatWriter formatWriter, TaskStatus status) {
		// Casts without checking, so the status must be a ManualTriggerStatus or a
		// ClassCastException is thrown.
		ManualTriggerStatus triggerStatus = (ManualTriggerStatus)status;
		formatWriter.addLabel("Executed by:");
		// Passes no colour and mode 0, so the text is black in normal style.
		formatWriter.addValue(triggerStatus.getExecutedBy(), null, null, 0);
	}

	public void paintInstanceParts(FormatWriter formatWriter, TaskStatus status, Object obj) {
		super.paintInstanceParts(formatWriter, status, obj);
	}
}
