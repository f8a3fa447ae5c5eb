/*
 * Container task that counts down exception-handling attempts taken from its configuration and
 * reports FAILED when none remain.
 */
package com.dallara.wf.task;

import com.dallara.situate.log.LogFactory;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.config.TryCatchTaskConfig;

import org.apache.commons.logging.Log;

public class TryCatchTask extends AbstractContainerTask {
	private static final Log log = LogFactory.getLog(TryCatchTask.class);
	private int remainingRetries = 0;
	private int totalRetries = 0;
        private int delay = 0;

	public void notifyEvent(String guid) {
		// unused
	}

	public synchronized void restartContainer() {
		log.info("TryCatchTask: container restarted");
		runContainer();
	}

	public void runContainer() {
		TryCatchTaskConfig tc = (TryCatchTaskConfig) getTaskRef()
				.getTaskConfig();
		totalRetries = tc.getRetries();
		// One attempt plus the configured retries, so retries 2 gives 3.
		remainingRetries = tc.getRetries()+1;
                delay = tc.getDelay(); 
		reportStatus(new TaskStatus(TaskStatus.RUNNING));
	}

	public void setHandledException(boolean handledException) {
		this.handledException = handledException;
		// The count drops on every call, whether or not the exception was handled; with retries 2,
		// the third handled call reaches 0 and reports FAILED.
		remainingRetries--;
		if (handledException && remainingRetries == 0)
			reportStatus(new TaskStatus(TaskStatus.FAILED));
	}

	public boolean canHandleException() {
		return true;
	}

	public int getRemainingRetries() {
		return remainingRetries;
	}

	public String getLoggingInfo() {
		// Gives the 1-based attempt number: with total 2, remaining 3 gives 1, remaining 1 gives
		// 3, and remaining 0 gives 4, which is capped to 3.
		int v = totalRetries - remainingRetries + 2;
		if (v > totalRetries + 1)
			v = totalRetries + 1;
		return "1,rc," + getTaskRef().getName() + "," + v;
	}
        public int getDelay() {
                return delay;
        }
}
