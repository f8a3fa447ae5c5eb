package com.dallara.wf.var.api;

import com.dallara.situate.Acl;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgrImpl;
import com.dallara.wf.task.RemoteExecTaskStatus;
import com.dallara.wf.task.WorkflowExecTaskStatus;

import java.util.Date;

public class Wi 
{
   private final WorkflowInstance wi;
   private final int restartNumber;
   
   /**
    * Class ID flag.
    */
   public final static int objectID = 20001;

   public Wi(WorkflowInstance wi)
   {
      this.wi = wi;
      this.restartNumber = wi.getRestartNumber();
   }

   public Wi(WorkflowInstance wi, int restartNumber)
   {
      this.restartNumber = restartNumber;
      this.wi = wi;
   }

   public String getName(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);
      return wi.getName();
   }

   public String getRunBy(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);
      return wi.getRunBy();
   }

   public String getId(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);
      return wi.getId();
   }

   public Date getTimeStarted(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);
      return wi.getTimeStarted();
   }

   public Date getTimeStopped(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);
      return wi.getTimeStopped();
   }

   /**
    * Get the last task status
    */
   public Status getLastTaskStatus(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);
      TaskStatus status = wi.getLog().getLastTaskStatus(restartNumber);
      if (status != null)
         return new Status(status);
      return null;
   }
   
   /**
    * Factory for creating a more specific status wrapper.
    * 
    */
   static public Status factoryStatus(TaskStatus ts)
   {
      if (ts == null)
         return null;
      else if (ts instanceof RemoteExecTaskStatus)
         return new RemoteExecStatus((RemoteExecTaskStatus)ts);
      else if (ts instanceof WorkflowExecTaskStatus)
         return new WorkflowExecStatus((WorkflowExecTaskStatus)ts);
      return new Status(ts);
   }
   
   /**
    * Get the status of a task by name for this run.
    * 
    * @return A Status, possibly a remote exec status, or workflow exec status.
    */
   public Status getStatus(Principal p, String objectName) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);      
      TaskStatus status = wi.getLog().getTaskStatus(restartNumber, objectName);
      return factoryStatus(status);
   }

   /**
    * @return A Status, possibly a remote exec status, or workflow exec status.
    */
   public Status getTaskStatus(Principal p, String objectName, int instance) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);            
      TaskStatus status = wi.getLog().getTaskStatus(restartNumber, objectName, instance);
      return factoryStatus(status);
   }

   /**
    * @return A Status, possibly a remote exec status, or workflow exec status.
    */
   public Status getTaskStatus(Principal p, String objectName, String thread, int instance) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);                  
      TaskStatus status = wi.getLog().getTaskStatus(restartNumber, objectName, thread, instance);
      return factoryStatus(status);
   }

   /**
    * Get the trigger status from the first run
    */
   public Status getTriggerStatus(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);                        
      TaskStatus status = wi.getLog().getTaskStatus(1, wi.getTriggerName());
      return factoryStatus(status);
   }

   /**
    * Get the workflow status for this run
    */
   public Status getWorkflowStatus(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);
      TaskStatus status = wi.getLog().getWorkflowStatus(restartNumber);
      return factoryStatus(status);
   }

   /**
    * Get a run by number
    * 
    * @param run A valid restart #
    * @return A new Wi or null if run is invalid
    */
   public Wi getRun(Principal p, int run) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);                              
      if (run <= 0 || run > wi.getRestartNumber())
         return null;   
      return new Wi(wi, run);
   }
   /**
    * Get the prior run for this workflow instance
    * 
    * @return A new Wi or null if there is no prior run
    */
   public Wi getPriorRun(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);                                    
      if (restartNumber <= 1)
         return null;
      return new Wi(wi, restartNumber - 1);
   }

   /**
    * @return # runs for this workflow instance.
    */
   public int getRuns(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);                                          
      return restartNumber;
   }

   /**
    * Returns workflow for this workflow instance
    */
   public W getWorkflow(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);                                                
      return new W(wi.getManager(), wi.getWorkflow());
   }

   /**
    * Report this workflow instance to CI under the given id
    */
   public boolean reportToCI(Principal p, String ciId) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);
      wi.reportToCI(ciId);
      return true;
   }
   
   /**
    * Confirm the workflow instance
    */
   public void confirm(Principal p) throws DirectoryException
   {
      WorkflowMgrImpl mgr = (WorkflowMgrImpl)WorkflowMgrImpl.instance;
      
      mgr.confirm(p, wi.getId());
   }

   /**
    * Check if the task has completed.
    */
   public boolean isComplete(Principal p, String objectName) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);                                                
      TaskStatus status = wi.getLog().getTaskStatus(restartNumber, objectName);
      if (status == null)
         return false;
      return status.getStatus() == TaskStatus.COMPLETE;
   }

   /**
    * Check if the task exists and is in a failed state.
    */
   public boolean isFailed(Principal p, String objectName) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);                                                
      TaskStatus status = wi.getLog().getTaskStatus(restartNumber, objectName);
      if (status == null)
         return false;
      return status.getStatus() == TaskStatus.FAILED;
   }

   /**
    * Check if the task exists and is in a cancelled state.
    */
   public boolean isCanceled(Principal p, String objectName) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);                                                
      TaskStatus status = wi.getLog().getTaskStatus(restartNumber, objectName);
      if (status == null)
         return false;
      return status.getStatus() == TaskStatus.CANCELED;
   }

   /**
    * Check if the task exists and is in a running state
    */
   public boolean isRunning(Principal p, String objectName) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wi.getWorkflow().getAcl(), "Read", null, true);                                                
      TaskStatus status = wi.getLog().getTaskStatus(restartNumber, objectName);
      if (status == null)
         return false;
      return status.getStatus() == TaskStatus.CANCELING || 
            status.getStatus() == TaskStatus.RUNNING || 
            status.getStatus() == TaskStatus.WAITING;
   }
}
