/*
 * Gives read-only access to a workflow container's workflow. Each method first checks the caller
 * for Read permission against the workflow's ACL, and every method declares
 * PermissionDeniedException.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Acl;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.wf.WorkflowContainer;

public class Wc 
{
   private final WorkflowContainer wc;
   
   /**
    * Class ID flag.  
    */
   public final static int objectID = 20001;

   public Wc(WorkflowContainer wi)
   {
      this.wc = wi;
   }

   public String getName(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wc.getWorkflow().getAcl(), "Read", null, true);
      return wc.getWorkflow().getName();
   }

   public String getId(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wc.getWorkflow().getAcl(), "Read", null, true);
      return wc.getWorkflow().getId();
   }

   public W getWorkflow(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wc.getWorkflow().getAcl(), "Read", null, true);
      // The returned W pairs the container's workflow manager with its workflow.
      return new W(wc.getWorkflowMgr(), wc.getWorkflow());
   }

   public int getRunningInstanceCount(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, wc.getWorkflow().getAcl(), "Read", null, true);      
      // Asks the container's workflow manager for the instance count recorded under this
      // workflow's id.
      return wc.getWorkflowMgr().getInstanceCount(wc.getWorkflow().getId());
   }
}
