/*
 * Base class for workflow tasks that contain other work. run logs in test mode and then hands off
 * to runContainer. Status flows through reportStatus, which forwards updates to the publisher
 * until a final state has been seen; after that the done flag drops them. set must be called
 * first, because run, reportStatus and the other logging methods all dereference em. restart
 * resets done and handledException for group restarts, and forceException marks the task done and
 * passes a status copy to the execution model on a pool thread.
 */
package com.dallara.wf.task;

import com.dallara.situate.ThreadPool;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Frame;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.WorkflowTask;

import org.apache.commons.logging.Log;

public abstract class AbstractContainerTask implements WorkflowTask
{
	private final static Log log = LogFactory.getLog(AbstractContainerTask.class);

	@Override
	public void cancel()
	{
		// Only records the request. Subclasses read it through isCanceled.
		canceled = true;
	}

	@Override
	public boolean restart(ExecutionModel em, int behavior)
	{
		log.debug("Restart called in abstract continer.  em = " + em.getUniqueName() + ", behavior = " + behavior);
		// Only group restart behavior is accepted. Any other behavior returns false and leaves the
		// state as it was.
		if ( behavior != WorkflowMgr.RESTART_BEHAVIOR_GROUP)
		{
			return false;
		}
		// The reset holds the same monitor as reportStatus and forceException, so it cannot
		// interleave with a status report in progress.
		synchronized (this)
		{
			this.done = false;
			this.handledException = false;
		}
		restartContainer();
		return true;
	}
	
	@Override
	public final void run()
	{
		if (em.getWorkflowInstance().getManager().isTestMode())
      {
         String cn = this.getClass().getName();
         // Produces the simple class name, for example com.dallara.wf.task.Foo becomes Foo. With
         // no package, lastIndexOf gives -1 and substring(0) keeps the whole name.
         int ix = cn.lastIndexOf('.');
         cn = cn.substring(ix + 1);
         log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ " + cn + ": run() called");
      }
		runContainer();
	}

	public abstract void runContainer();
	public abstract void restartContainer();
	
	public synchronized void reportStatus(TaskStatus ts)
	{
		if (em.getWorkflowInstance().getManager().isTestMode())
      {
         String cn = this.getClass().getName();
         int ix = cn.lastIndexOf('.');
         cn = cn.substring(ix + 1);
         log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ " + cn + ": reportStatus() called, done = "
                  + this.done + ", status = " + ts);
      }
		// The final status itself is published, because done is set only after the update. For
		// example, RUNNING and then COMPLETE are both sent, but a later FAILED is dropped.
		if ( !done)
		{
			publisher.update(ts);
		}
		if ( ts.isFinalState())
		{
			this.done = true;
		}
	}

	public void setFrame(Frame frame)
	{
		this.frame = frame;
	}

	public Frame getFrame()
	{
		return frame;
	}
	
	public void notifyExecutionComplete(ExecutionModel e)
	{
		if (em.getWorkflowInstance().getManager().isTestMode())
      {
         String cn = this.getClass().getName();
         int ix = cn.lastIndexOf('.');
         cn = cn.substring(ix + 1);
         log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ " + cn + ": notifyExecutionComplete()");
      }
		// Completion goes through reportStatus, so a completion that arrives after a final state
		// is not published.
		reportStatus(getCompleteStatus());
	}
	
	public TaskStatus getCompleteStatus()
	{
		return new TaskStatus(TaskStatus.COMPLETE);
	}

	@Override
	public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher)
	{
		this.em = em;
		this.taskRef = taskRef;
		this.publisher = publisher;
	}

	public Workflow.TaskRef getTaskRef()
	{
		return taskRef;
	}

	protected boolean isCanceled()
	{
		return canceled;
	}
	
	public boolean canHandleException()
	{
		return false; // default result.
	}
	
	public boolean getHandledException()
	{
		return handledException;
	}
	
	public void setHandledException(boolean handledException)
	{
		// Setting the flag to true also reports getFailedStatus(). Setting it to false only clears
		// the flag.
		if (em.getWorkflowInstance().getManager().isTestMode())
      {
         String cn = this.getClass().getName();
         int ix = cn.lastIndexOf('.');
         cn = cn.substring(ix + 1);
         log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ " + cn + ": setHandledException(" + handledException + ")");
      }
		this.handledException = handledException;
		if (handledException)
		{
			reportStatus(getFailedStatus());
		}
	}
	
	public TaskStatus getFailedStatus()
	{
		return new TaskStatus(TaskStatus.FAILED);
	}
	
	public int getRemainingRetries()
	{
		return 0; // Abstract container does not support retry
	}

	public int getDelay()
	{
		return 0;
	}
	
	public String getLoggingInfo()
	{
		return null;
	}
	
	public synchronized void forceException(TaskStatus ts)
	{
		if (em.getWorkflowInstance().getManager().isTestMode())
      {
         String cn = this.getClass().getName();
         int ix = cn.lastIndexOf('.');
         cn = cn.substring(ix + 1);
         log.info(em.getWorkflowInstance().getUniqueName() + ": ^^^^ " + cn + ": forceException(), done = " + done + ", ts = " + ts);
      }
		// done is checked and set under the lock, so only the first call forwards anything, and
		// reportStatus publishes nothing afterwards.
		if ( !done)
		{
			done = true;
			TaskStatus tsx;
			try
			{
				// The clone gives the queued work its own snapshot of the status. If cloning
				// fails, the error is logged and done stays true, so the task publishes no further
				// status.
				tsx = (TaskStatus)ts.clone();
			} catch (CloneNotSupportedException e)
			{
				log.error(em.getWorkflowInstance().getUniqueName() + ": Unexpected error cloning task status", e);
				return;
			}
			// em.forceException runs on a pool thread, outside this object's monitor.
			ThreadPool.queueWork(new Runnable()
			{
				@Override
				public void run()
				{
					em.forceException(AbstractContainerTask.this, tsx);
				}
			});
		}
	}

	protected ExecutionModel em;
	private TaskStatusPublisher publisher;
	protected Workflow.TaskRef taskRef;
	private Frame frame;
	private boolean canceled;
	protected boolean handledException = false;
	private boolean done = false;
}
