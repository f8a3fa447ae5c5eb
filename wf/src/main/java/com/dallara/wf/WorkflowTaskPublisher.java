/*
 * Forwards status updates for one task reference to an ExecutionModel, stamping the time and task
 * name first and routing container tasks, with their container task, through containerTaskUpdate.
 */
package com.dallara.wf;

import com.dallara.wf.task.AbstractContainerTask;

public class WorkflowTaskPublisher implements TaskStatusPublisher
{
	ExecutionModel em;
	Workflow.TaskRef tr;
	boolean finalStatus=false;
	boolean container;
	AbstractContainerTask ct;
	
	public WorkflowTaskPublisher(ExecutionModel em, Workflow.TaskRef tr, boolean container, AbstractContainerTask ct)
	{
		this.em=em;
		this.tr=tr;
		this.container=container;
		this.ct=ct;
	}


    @Override
    public void update(TaskStatus newStatus)
    {
    	// The status object is changed in place, so the caller's instance carries the time and
    	// task name afterwards.
    	newStatus.updateTime();
    	newStatus.setTaskName(tr.getTaskName());
    	if(this.container)
    		em.containerTaskUpdate(ct, newStatus);
      else
      	em.taskUpdate(newStatus);
    }

    public boolean isFinalStatus(){return finalStatus;}
    
   
}
