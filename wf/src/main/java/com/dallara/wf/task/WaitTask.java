/*
 * Implements a workflow task that waits until every configured condition on other tasks' outcomes
 * is met, then reports COMPLETE or FAILED. set copies the conditions, and run publishes RUNNING
 * then WAITING before registering as an execution model listener. Each taskComplete event removes
 * the conditions it satisfies, holding the lock on the condition list. When the list is empty,
 * queued work unregisters the listener and publishes the final status once.
 */
package com.dallara.wf.task;

import com.dallara.wf.ExecutionModel;
import com.dallara.wf.ExecutionModelListener;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.WaitTaskConfig;

import java.util.ArrayList;
import java.util.Iterator;

public class WaitTask implements WorkflowTask, ExecutionModelListener
{
    public void set(ExecutionModel em,
	     Workflow.TaskRef taskRef,
	     TaskStatusPublisher publisher)
    {
	this.publisher = publisher;
	this.em = em;
	this.taskRef = taskRef;
	WaitTaskConfig taskConfig =
	    (WaitTaskConfig) this.taskRef.getTaskConfig();
	WaitTaskConfig.Condition[] condConfig =
	    taskConfig.getConditions().toArray(new WaitTaskConfig.Condition[0]);
	for (WaitTaskConfig.Condition c : condConfig)
	{
	    // The list holds its own copies, because entries are removed from it as they are met.
	    conds.add(new WaitTaskConfig.Condition(new String(c.getTaskName()), c.getCondition()));
	}
    } // set()


    public void  cancel() 
    {
	em.removeExecutionModelListener(this);
	publisher.update(new TaskStatus(TaskStatus.CANCELED));
    } // cancel()

    public void notifyEvent(String guid)
    {
    }

    public boolean restart(ExecutionModel em, int reason)
    {
	return false;
    }

    public void run() 
    {
	publisher.update(new TaskStatus(TaskStatus.RUNNING));
	publisher.update(new TaskStatus(TaskStatus.WAITING));
	em.addExecutionModelListener(this);
	// Checks at once, so a task with no conditions completes without waiting for any event.
	evaluate();
    } // run()
    
      public void evaluate()
    {
	final WaitTask waitTask = this;
	synchronized(conds)
	{
	    if (conds.size() == 0)
	    {
		// Guards against publishing twice, since evaluate runs from run and after each removed
		// condition.
		if (completeReturned)
		    return;
		completeReturned = true;
		em.queueWork(new Runnable() {
			public void run() {
			    em.removeExecutionModelListener(waitTask);
			    if (failed)
			    {
				publisher.update(new TaskStatus(TaskStatus.FAILED));
			    }
			    else
				publisher.update(new TaskStatus(TaskStatus.COMPLETE));
			}
		    });
	    }
	}
    } // evaluate()

    public void taskComplete(TaskStatus event)
    {
	String taskName = event.getTaskName();
	synchronized(conds)
	{
	    Iterator<WaitTaskConfig.Condition> it =
		conds.iterator();
	    while (it.hasNext())
	    {
		WaitTaskConfig.Condition c = it.next();
		if (c.getTaskName().equals(taskName))
		{
		    boolean done = false;
		    int s = event.getStatus();
		    if (c.getCondition() == WaitTaskConfig.COND_DONE)
		    {
			done = true;
		    }
		    else if (c.getCondition() == WaitTaskConfig.COND_SUCCESS && event.getStatus() == TaskStatus.COMPLETE)
		    {
			done = true;
		    }
		    else if (c.getCondition() == WaitTaskConfig.COND_FAILURE && event.getStatus() == TaskStatus.FAILED)
		    {
			done = true;
		    }
		    else if (c.getCondition() == WaitTaskConfig.COND_SUCCESS && event.getStatus() == TaskStatus.FAILED)
		    {
			done = true;
			this.failed = true;
		    }
		    if (done)
		    {
			// Removing through the iterator keeps the loop valid, and evaluate re-enters the same
			// monitor because Java locks are reentrant.
			it.remove();
			evaluate();
		    }
		}
	    }
	}
    }

    private Workflow.TaskRef taskRef;

    private ArrayList<WaitTaskConfig.Condition> conds =
	new ArrayList<WaitTaskConfig.Condition>();
    private TaskStatusPublisher publisher;
    private ExecutionModel em;
    private boolean completeReturned = false;
    /**
     * Set when a success condition sees a failure, and read only when the final status is
     * published.
     */
    private boolean failed = false;
} // class WaitTask
