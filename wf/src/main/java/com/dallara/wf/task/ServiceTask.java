/*
 * Sends a service control command (start, stop, pause, continue, restart or set start type) to a
 * service on an asset, running it as the workflow's effective user. Each run attempt builds the
 * target directory name, creates a new guid and a LengthyOperationMonitor, and starts the
 * operation. A BusyException result schedules the whole run again. Progress comes back through
 * lenghyUpdate, which forwards only COMPLETE and FAILED, or CANCELED once cancel has been called.
 * guid, dn and canceled are shared between run, cancel and lenghyUpdate, and are read and written
 * under the instance lock.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.BusyException;
import com.dallara.situate.DirName;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.LengthyOperationListener;
import com.dallara.wf.LengthyOperationMonitor;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.ServiceTaskConfig;

import org.apache.commons.logging.Log;

/**
 * Runs a service control command on an asset as a lengthy directory operation. Only the final or
 * cancelled status from the monitor is forwarded to the publisher.
 */
public class ServiceTask implements WorkflowTask, LengthyOperationListener {

	private static final Log log = LogFactory.getLog(ServiceTask.class);
	
	
	private Workflow.TaskRef taskRef;
	private ExecutionModel execModel;

	/**
	 * Replaced on each run attempt, including busy retries; the result listener reads this field
	 * when a result arrives, so it reports to the most recently created monitor.
	 */
	public LengthyOperationMonitor lom= null;

	private DirName getDn(final ServiceTaskConfig config) {
		try {
			// Both asset and service are expanded, and the asset is then passed through
			// remapAsset. For example, a remapped asset a1 and service s1 give
			// //host:id="a1"/service:name="s1".
			String assetName = execModel.expandString(taskRef.getName(), "asset", config.getAsset(), true);
			AnnotatedString annotatedAsset = new AnnotatedString();
			annotatedAsset.setString(assetName);
			String svc = execModel.expandString(taskRef.getName(), "service", config.getService(), true);
			
			String av = annotatedAsset.getValue();
			av = execModel.remapAsset(av);
			
			// Any exception while expanding or parsing is rethrown as an IllegalStateException.
			String dnString = "//host:id=\"" + av + "\"/service:name=\"" + svc + "\"";
			return DirName.createFromString(dnString);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to resolve asset or service: " + e.getMessage(), e);
		}
	}

	
	@Override
	public void notifyEvent(String guid) {
	}

	@Override
	public boolean restart(ExecutionModel em, int behavior) {
		return false;
	}
	
	boolean doneStart = false;
	
	/**
	 * Counts busy results across all attempts and is never reset. The first ten busy results each
	 * schedule a retry; the eleventh fails the task.
	 */
	int busyTrys = 0;
	
	String guid;
	
	boolean canceled = false;
	
	DirName dn;
	
	@Override
	public void run() {
		// Published again on each busy retry, because a retry calls run from the start.
		publisher.update(new TaskStatus(TaskStatus.RUNNING));
		
		final ServiceTaskConfig config = (ServiceTaskConfig)taskRef.getTaskConfig();
		
		// listener for the operation result
		final FutureResultListener listener = new FutureResultListener() {
			@Override
			public void onComplete(FutureResult fr) {
				if(fr.isError()) {
					Exception e = fr.getException();
					if(e instanceof BusyException) {
						
						// retry the whole task later while the agent is busy
						if(busyTrys++ < 10) {
							// The retry is scheduled on a ThreadPool timer with a delay of 5000
							// and builds a new guid, dn and monitor.
							ThreadPool.setTimer(new Runnable() {
								public void run() {
									ServiceTask.this.run();
								}
							}, 5000);
						}
						else {
							lom.executeFailed();
							TaskStatus ts = new TaskStatus(TaskStatus.FAILED);							
							ts.setDescription("Agent is too busy to execute service operation after 10 tries");
							publisher.update(ts);
						}
					}
					else {
						// Non-busy errors publish FAILED directly with the exception's localized
						// message, then report the failure to the monitor.
						TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
						
						ts.setDescription(
								"Unable to execute service operation: " + fr.getException().getLocalizedMessage());
						
						publisher.update(ts);
						lom.executeFailed();
					}
				}
				else {
					lom.executeSucceeded();
				}
			}
		};
		

		try {
			String command = null;
			// Start type stays 0 for every action except ENABLE and DISABLE. An action that
			// matches no case leaves command null.
			int startType = 0;
			// Actions 4 and 5 both send setType. Action 4 uses the configured start type, and
			// action 5 always sends 4. Any other command sends start type 0.
			switch(config.getAction()) {
				case ServiceTaskConfig.START:
					command = "start";
					break;
					
				case ServiceTaskConfig.STOP:
					command = "stop";
					break;
					
				case ServiceTaskConfig.PAUSE:
					command = "pause";
					break;
					
				case ServiceTaskConfig.CONTINUE:
					command = "continue";
					break;
					
				case ServiceTaskConfig.ENABLE:
					command = "setType";
					startType = config.getStartType();
					break;
					
				case ServiceTaskConfig.DISABLE:
					command = "setType";
					startType = 4;
					break;
					
				case ServiceTaskConfig.RESTART:
					command = "restart";
					break;
			}
			

			final String finalCommand = command;
			// Boxed so it can go into the Object[] argument list.
			final Integer startTypeArg = startType;
			
			// The directory operation runs as the workflow's effective user.
			GuardedOperation g = new GuardedOperation(execModel.getWorkflowInstance().getDirectory(), execModel.getEffectiveUser()) {
				public Object run() {
					String newGuid = SituateFactory.getInstance().makeGUID();
					DirName newDn = getDn(config);
					boolean wasCanceled;
					// The cancel check and the guid and dn assignment happen under the lock cancel
					// uses, so cancel sees either no guid and only sets the flag, or a guid and
					// sends a cancel for it.
					synchronized(ServiceTask.this) {
						wasCanceled = canceled;
						if(!wasCanceled) {
							guid = newGuid;
							dn = newDn;
						}
					}
					if(wasCanceled) {
						// When cancelled before starting, no operation is sent and CANCELED is
						// published here.
						publisher.update(new TaskStatus(TaskStatus.CANCELED));
						return null;
					}
					lom = new LengthyOperationMonitor(execModel, newDn, newGuid, "service",
							finalCommand, ServiceTask.this, null);
	
					// Arguments are the guid, the configured timeout and the start type, and
					// results reach the listener above.
					FutureResult fr = execModel.getWorkflowInstance().getDirectory().executeWithLengthyOp(
							newDn, newGuid, listener, finalCommand,
							new Object[]{newGuid, config.getTimeout(), startTypeArg});
					
					fr.setTimeout(90);
					return null;
				}
			};
			g.execute();
			
		} catch(Throwable t) {
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription(t.getMessage());
			publisher.update(ts);
		}
	}

	@Override
	public void cancel() {
		String currentGuid = null;
		DirName currentDn = null;
		
		// guid is read under the same lock that lenghyUpdate uses to check canceled. If cancel
		// arrives before run() assigns a guid, it only sets the flag, and the next update is
		// published as cancelled.
		synchronized(this) {
			this.canceled = true;
			currentGuid = guid;
			currentDn = dn;
		}
		
		// With no guid yet, nothing has been sent, so there is nothing to cancel remotely.
		if(currentGuid == null) {
			return;
		}
		
		final FutureResultListener cancelListener = new FutureResultListener() {
			@Override
			public void onComplete(FutureResult fr) {
				// not necessary to handle this
			}
		};
		final String gg = currentGuid;
		final DirName cdn = currentDn;
		
		try {		
			new GuardedOperation(execModel.getWorkflowInstance().getDirectory(), execModel.getEffectiveUser()) {
				public Object run() throws Exception {
					// The cancel result is ignored, and any failure to send it is swallowed.
					execModel.getWorkflowInstance().getDirectory().execute(cdn, cancelListener, "cancel", new Object[]{gg});
					return null;
				}
			}.execute();
		} catch(Throwable t) {}
	}

	public Workflow.TaskRef getTaskRef() {
		return taskRef;
	}
	
	TaskStatusPublisher publisher;
	
	@Override
	public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {
		this.taskRef = taskRef;
		this.publisher = publisher;
		execModel = em;
	}
	
	@Override
	public void lenghyUpdate(TaskStatus taskStatus, Object userObject, Object detailStatus) {
		log.debug(">> lengthy update received: " + taskStatus.toString());
		log.debug(">> lengthy update received2: " + taskStatus);
		TaskStatus toPublish = null;
		
		// Once cancelled, every update is published as CANCELED whatever its status. Without
		// cancel, only COMPLETE and FAILED are forwarded and all other statuses are dropped.
		synchronized(this) {
			if(canceled) {
				toPublish = new TaskStatus(TaskStatus.CANCELED);
			}
			else if(taskStatus.getStatus() == TaskStatus.COMPLETE) {
				toPublish = taskStatus;
			}
			else if(taskStatus.getStatus() == TaskStatus.FAILED) {
				toPublish = taskStatus;
			}
		}
		
		if(toPublish != null) publisher.update(toPublish);
	}
}
