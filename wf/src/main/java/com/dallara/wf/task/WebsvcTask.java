/*
 * Runs a web service call as a workflow task. `set` must bind the execution model, task reference
 * and publisher before `run`. `run` publishes RUNNING and schedules `runWebsvc` on the execution
 * model's timer. `runWebsvc` looks up the configured endpoint, then, inside a `GuardedOperation`
 * built from the workflow's directory and effective user, creates a `LengthyOperationMonitor`
 * under a fresh GUID and invokes "exec" on the endpoint through `executeWithLengthyOp`. Statuses
 * from the monitor reach the publisher through `lenghyUpdate`, and the completion listener tells
 * the monitor whether the call succeeded or failed.
 */
package com.dallara.wf.task;

import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.EndpointData;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.LengthyOperationListener;
import com.dallara.wf.LengthyOperationMonitor;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.WebsvcTaskConfig;

import org.apache.commons.logging.Log;

public class WebsvcTask implements WorkflowTask, LengthyOperationListener {
	
	/*
	 * LengthyOperationListener implementation for monitoring our asynchronous operation
	 */
	@Override
	public void lenghyUpdate(TaskStatus taskStatus, Object userObject,
			Object detailStatus) {
		// Forwards the monitor's status to the publisher as it is; `userObject` and `detailStatus`
		// are not used.
		publisher.update(taskStatus);
	}
	
	/*
	 * WorkflowTask implementation
	 */
	
	private LengthyOperationMonitor lom;
	/**
	 * Generated inside the guarded operation and used three times: as the monitor's id, as the
	 * operation id, and inside the exec arguments.
	 */
	private String guid;
	
	/**
	 * Cancels Task
	 */
	public void cancel()
	{
		// The flag is read only at the top of `runWebsvc`, so a cancel after the exec call has
		// been issued does not stop the operation, though CANCELED is still published.
		canceled = true;
		publisher.update(new TaskStatus(TaskStatus.CANCELED));
	}

	/**
	 * Notify Event
	 */
	public void notifyEvent(String guid) 
	{    
		// nothing to do in this case.
	}

	/**
	 * Restart Task
	 */
	public boolean restart(
			ExecutionModel em,
			int behavior)
	{
	  // Restart not supported by this task type.
	  return false;
	}

	/**
	 * Runs this WebsvcTask.  Schedules "runWebsvc", which performs the web service call.
	 */
	public void run() {
		publisher.update(new TaskStatus(TaskStatus.RUNNING));
		
		// Defers the real work to the timer with a delay argument of 1, so `run` returns at once
		// and `runWebsvc` may run after `cancel`.
		em.setTimer(
				new Runnable() 
				{
					public void run()
					{
						WebsvcTask.this.runWebsvc();
					}
				}, 1);
		
	}

	/**
	 * Actually run this webservc task
	 */
	public void runWebsvc()
	{
		// A cancel before the timer fires skips the lookup and publishes nothing further.
		if (canceled)
		{
			return;
		}
		// lookup the situate id that represents this endpoint
		EndpointData endpoint;
		try
		{
			// Any exception from the lookup becomes a FAILED status whose description ends with
			// the exception message.
			endpoint = em.lookupEndpoint(config.getEndpoint());
		}
		catch (Exception ex)
		{
			// endpoint probably not found
			TaskStatus errStatus = new TaskStatus(TaskStatus.FAILED);
			errStatus.setDescription("Unable to expand body, " + ex.getMessage());
			publisher.update(errStatus);
			return;
		}
		
		// inputs are currently empty
		Attributes inputs = new Attributes();
		
		// On error it tells the monitor and publishes FAILED with the exception message; on
		// success it only calls `executeSucceeded` and publishes nothing itself.
		final FutureResultListener lomListener = new FutureResultListener() {
			@Override
			public void onComplete(FutureResult result) 
			{
				log.debug("WebSvcTask receives result from LOM: " + result.toString());
				if (result.isError())
				{
					// fail out task
					TaskStatus failStatus = new TaskStatus(TaskStatus.FAILED);
					failStatus.setDescription(result.getException().getMessage());
					lom.executeFailed();
					publisher.update(failStatus);
				}
				else
				{
					// success
					lom.executeSucceeded();
				}
			}
		};
		
		try 
		{
			GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser())
			{
				public Object run() 
				{
					try 
					{
						// Builds the directory name by wrapping the endpoint id in quotes inside
						// the endpoint selector.
						DirName dn = DirName.createFromString("//endpoint:id=\"" + endpoint.getId() + "\"");
						
						guid = SituateFactory.getInstance().makeGUID();
						// passing null as owner list
						lom = new LengthyOperationMonitor(em, 
						                                  dn, 
						                                  guid, 
						                                  "websvc", 
						                                  "" + config.getVerb(), 
						                                  WebsvcTask.this, 
						                                  null 
						                                  );
						
						// now call exec on that endpoint
						String sessionId = "s1";
						// The workflow's retention setting travels with the exec call as
						// `daysToKeep`.
						int daysToKeep   = em.getWorkflowInstance().getWorkflow().getDaysToKeep();
						
						// The exec arguments are, in order: session, instance id, task name, GUID,
						// URL, verb, days to keep, and the empty `inputs`.
						em.getWorkflowInstance().getDirectory().executeWithLengthyOp(
								dn, 
								guid, 
								lomListener,
								"exec", 
								new Object[] {	sessionId,
										em.getWorkflowInstance().getId(), 
										taskRef.getTaskName(), 
										guid,
										config.getUrl(), 
										config.getVerb(), 
										daysToKeep,
										inputs
								});
					}
					catch (Exception ex)
					{
						// Fail out task
						log.error("Unable to perform websvc operation", ex);
						TaskStatus failStatus = new TaskStatus(TaskStatus.FAILED);
						failStatus.setDescription(ex.getMessage());
						// `lom` is still null if the failure happened before the monitor was
						// constructed, for example in `DirName` parsing or GUID creation.
						if (lom != null)
						{
							lom.executeFailed();
						}
						publisher.update(failStatus);
					}
					return 0;
				}
			};
			g.execute();
		}
		catch (Throwable t) 
		{
		// Catches failures from constructing or executing the guarded operation itself; failures
		// inside its body are handled by the inner catch.
		log.error("Unable to send mail. ", t);
		TaskStatus failStatus = new TaskStatus(TaskStatus.FAILED);
		failStatus.setDescription(t.getMessage());
		publisher.update(failStatus);
		}
	}
	
	// Workflow task
	private volatile boolean canceled = false;
	private TaskStatusPublisher publisher;
	private WebsvcTaskConfig config;
	private ExecutionModel em;
	private Workflow.TaskRef taskRef;
	private static final Log log = LogFactory.getLog(WebsvcTask.class);
	
	/**
	 * Binds this task to its execution model, task reference and status publisher.
	 */
	public void set(
			ExecutionModel em,
			Workflow.TaskRef taskRef, 
			TaskStatusPublisher publisher) 
	{	
		this.taskRef = taskRef;
		// Throws `ClassCastException` if the task's config is not a `WebsvcTaskConfig`.
		this.config = (WebsvcTaskConfig)taskRef.getTaskConfig();
		this.publisher = publisher;
		this.em = em;
	}

}
