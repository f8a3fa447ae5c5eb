/*
 * Runs a container task that switches the effective principal of its frame to another user. The
 * user expression from the config is expanded and logged in as a service user. The switch is
 * recorded in the audit log, and the resulting principal is set on the frame. Failures at any step
 * are reported as FAILED. On success, this method reports nothing beyond RUNNING.
 */
package com.dallara.wf.task;

import com.dallara.situate.Principal;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.Frame;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.config.SubstituteUserTaskConfig;

import java.util.Date;

import org.apache.commons.logging.Log;

public class SubstituteUserTask extends AbstractContainerTask {

	private static final Log log = LogFactory.getLog(SubstituteUserTask.class);

	@Override
	public void notifyEvent(String guid) {
	}
	
	@Override
	public void restartContainer() {
		// A restart evaluates the user and logs in again from scratch.
		runContainer();
	}

	@Override
	public void runContainer() {
		reportStatus(new TaskStatus(TaskStatus.RUNNING));
		
		SubstituteUserTaskConfig tc = (SubstituteUserTaskConfig) getTaskRef().getTaskConfig();
		if(tc == null) {
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("Invalid task config");
			reportStatus(ts);
			return;
		}
			
		String user;
		try {
			user = em.expandString(taskRef.getName(), "user", tc.getUser(), true);
		} catch(Exception ex) {
			log.info("User expression failed to evaluate.", ex);
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("user expression evaluation failed: " + ex.getMessage());
			reportStatus(ts);
			return;
		}
		
		Frame frame = getFrame();
		try {
			Principal principal = em.loginServiceUser(user);
			if(principal == null) {
				// Throwing here sends a null login result through the same failure handling as a
				// login exception.
				throw new Exception();
			}
			
			Date d = new Date();
			// The audit entry records the configured user text in both user fields, with identical
			// start and end times in epoch seconds.
			em.getWorkflowInstance().getManager().getAuditLogger().log(
					em.getWorkflowInstance().getId(), 
					em.getWorkflowInstance().getWorkflow().getId(),
					tc.getUser(),
					tc.getUser(),
					getTaskRef().getTaskClassname(), 
					getTaskRef().getTaskName(), 
					d.getTime() / 1000, 
					d.getTime() / 1000, 
					0);

			
			frame.setEffectivePrincipal(principal);
		} catch(Exception ex) {
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("Unable to login as the provided user");
			reportStatus(ts);
			log.info("Unable to login using user, " + tc.getUser(), ex);
		}
	}
}
