/*
 * Adds a "Delay until:" row to the base formatter's custom parts for delay tasks that have not yet
 * finished.
 */
package com.dallara.wf.text.formatter;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.task.status.DelayTaskStatus;
import com.dallara.wf.text.FormatWriter;
import com.dallara.wf.text.Formatter;

import java.util.Date;

public class DelayTaskStatusFormatter extends Formatter {

	public DelayTaskStatusFormatter() {
		super();
	}

	public void paintCustomParts(FormatWriter formatWriter, TaskStatus status, Object obj)
	{
		super.paintCustomParts(formatWriter, status, obj);
		// Any other status type gets only the base output.
		if (status instanceof DelayTaskStatus == false) {
			return;
		}
		DelayTaskStatus delayStatus = (DelayTaskStatus)status;
		Date date = null;
		if (delayStatus.getDelayUntilInSecs() > 0) {
			// The 1000L literal keeps the seconds-to-milliseconds product in long arithmetic,
			// since 2,200,000 seconds is already past int range in milliseconds.
			date = new Date(delayStatus.getDelayUntilInSecs() * 1000L);
		}
		// The row is skipped once the task is COMPLETE, FAILED or CANCELED.
		if (status.getStatus() != TaskStatus.COMPLETE && status.getStatus() != TaskStatus.FAILED && status.getStatus() != TaskStatus.CANCELED) {
			formatWriter.addLabel("Delay until:");
			if (delayStatus.getDelayUntilInSecs() > 0) {
				String temp = formatWriter.getPrefTimeFormattedDateAndTimeSeconds().format(date);
				formatWriter.addValue(temp, null, null, 0);
			}
			else {
				// A delay of zero or less means the target time is not known yet.
				String temp = "calculating...";
				formatWriter.addValue(temp, null, null, 0);
			}
		}
	}
	
	public void paintInstanceParts(FormatWriter formatWriter, TaskStatus status, Object obj)
	{
		// Adds nothing beyond the base instance parts.
		super.paintInstanceParts(formatWriter, status, obj);
	}

}
