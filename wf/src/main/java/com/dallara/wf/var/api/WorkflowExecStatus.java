/*
 * Wraps the task status of a step that ran another workflow. It adds the trigger name, the child
 * instance's guid, the parameters passed to the child, and a way to open the child instance as a
 * Wi.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Principal;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgrImpl;
import com.dallara.wf.task.WorkflowExecTaskStatus;

/**
 * This is a wrapper class for Workflow exec status.
 * 
 * @see Status
 * 
 */
public class WorkflowExecStatus extends Status
{

   private final WorkflowExecTaskStatus ws;

   /**
    * Class ID flag.
    */
   public final static int objectID = 200010;

   WorkflowExecStatus(WorkflowExecTaskStatus ws)
   {
      super(ws);
      this.ws = ws;
   }

   public String getTriggerName(Principal p)
   {
      return ws.getTriggerName();
   }

   public String getWorkflowInstanceGuid(Principal p)
   {
      return ws.getWorkflowGuid();
   }

   public String getWorkflowId(Principal p)
   {
      // Returns the same guid as getWorkflowInstanceGuid.
      return ws.getWorkflowGuid();
   }

   @Override
   public Wi getChildWorkflow()
   {
      // Resolves the guid through the manager singleton. It returns null when no guid was recorded
      // or no instance has that guid, and otherwise a Wi at that instance's current restart
      // number.
      WorkflowMgrImpl mgr = (WorkflowMgrImpl)WorkflowMgrImpl.instance;
      if (ws == null || ws.getWorkflowGuid() == null)
         return null;
      WorkflowInstance wi = mgr.getWorkflowInstance(ws.getWorkflowGuid());
      if (wi == null)
         return null;
      return new Wi(wi);
   }

   public String getPassedParameter(Principal p, String parameterName)
   {
      return ws.getVars().get(parameterName);
   }
}
