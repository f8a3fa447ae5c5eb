/*
 * Gives scripts a read-only view of a TaskStatus, where each getter forwards to the wrapped status
 * and reads it at call time. A few getters turn values into script-friendly forms. getCausedBy
 * wraps the cause in a new Status, getType turns the kind of status into an upper-case label, and
 * toJSON renders the whole status as JSON text.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.wf.TaskStatus;

import java.util.Date;

/**
 * This is a wrapper class for TaskStatus.
 *
 */
public class Status
{
   protected final TaskStatus ts;

   /**
    * Class ID flag.
    */
   public final static int objectID = 20003;

   public Status(TaskStatus ts)
   {
      this.ts = ts;
   }
   
   public String getDescription(Principal p) throws PermissionDeniedException
   {
      return ts.getLocalizedDescription();
   }

   public int getValid(Principal p) throws PermissionDeniedException
   {
      return ts.getValid();
   }

   public String getThread(Principal p) throws PermissionDeniedException
   {
      return ts.getExecutionModelPathAsString();
   }

   public String getObjectName(Principal p) throws PermissionDeniedException
   {
      return ts.getTaskName();
   }

   public String[] getChildWorkflowChain(Principal p) throws PermissionDeniedException
   {
      return ts.getChildWorkflowChain();
   }

   public Date getTime(Principal p) throws PermissionDeniedException
   {
      return ts.getTime();
   }

   public boolean hadGoal(Principal p) throws PermissionDeniedException
   {
      return ts.hadGoal();
   }


   public String[] getIteratingSplits(Principal p) throws PermissionDeniedException
   {
      return ts.getInitiatingSplits();
   }

   public boolean isStrategyFinal(Principal p) throws PermissionDeniedException
   {
      return ts.isStrategyFinal();
   }

   public String getFrameInfo(Principal p) throws PermissionDeniedException
   {
      return ts.getFrameInfo();
   }

   public Status getCausedBy(Principal p) throws PermissionDeniedException
   {
      // A new wrapper is made on every call, so two calls give two different Status objects around
      // the same cause.
      return new Status(ts.getCausedBy());
   }

   public com.dallara.situate.sel.Error getError(Principal p) throws PermissionDeniedException
   {
      return ts.getError();
   }

   public String getName(Principal p)
   {
      // The name comes from TaskStatus.nameForStatus, not from the labels that
      // TaskStatusVariableSet builds itself.
      return TaskStatus.nameForStatus(ts.getStatus());
   }
   
   public TaskLog getTaskLog(Principal p)
   {
      return null;
   }
   
   public Wi getChildWorkflow()
   {
      return null;
   }

   public String toJSON(Principal p)
   {
      JSONUtils.JBuilder j = JSONUtils.create(2, null);
      try
      {
         ts.encodeJSON(j);
      } catch (NoJSONMappingException x)
      {
         // The checked mapping exception is rethrown unchecked as IllegalStateException.
         throw new IllegalStateException(x);
      }
      return j.toString();
   }
   
   public String getType(Principal p) 
   {
      String xs = "TASK";
      // Trigger is tested before workflow, edge and strategy, and the first true check wins. With
      // none true, the label stays "TASK". This order differs from TaskStatusVariableSet.typeName,
      // which tests workflow first.
      if (ts.isTriggerStatus())
         xs = "TRIGGER";
      else if (ts.isWorkflowStatus())
         xs = "WORKFLOW";
      else if (ts.isEdgeStatus())
         xs = "EDGE";
      else if (ts.isStrategyFinal())
         xs = "STRATEGY";
      return xs;
   }
}
