/*
 * Records a notification aimed at another workflow (its id, name, trigger, an instance id and a
 * who value) on top of a TaskStatus that starts as RUNNING. equals and hashCode compare the
 * superclass state plus notifyWorkflow, notifyTrigger and instanceId, while clone, toString and
 * encodeJSON also carry who, with clone and encodeJSON carrying notifyWorkflowName as well.
 */
package com.dallara.wf.task.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;

import java.util.Date;
import java.util.Objects;

public class NotifyStatus extends TaskStatus
{
   /**
    * Arguments are all strings, in the order notifyWorkflow, notifyWorkflowName, notifyTrigger,
    * instanceId, who; swapping two still compiles but stores them under the wrong fields. The task
    * name is fixed to <notify> and the time to the moment of construction.
    */
   public NotifyStatus(String notifyWorkflow, String notifyWorkflowName, String notifyTrigger, String instanceId, String who)
   {
      super(RUNNING);
      super.setTaskName("<notify>");
      super.setTime(new Date());
      this.notifyTrigger = notifyTrigger;
      this.notifyWorkflow = notifyWorkflow;
      this.notifyWorkflowName = notifyWorkflowName;
      this.instanceId = instanceId;
      this.who = who;
   }

   public String getInstanceId()
   {
      return instanceId;
   }

   public void setInstanceId(String instanceId)
   {
      this.instanceId = instanceId;
   }

   public String getNotifyWorkflow()
   {
      return notifyWorkflow;
   }

   public void setNotifyWorkflow(String notifyWorkflow)
   {
      this.notifyWorkflow = notifyWorkflow;
   }

   public String getNotifyTrigger()
   {
      return notifyTrigger;
   }

   public void setNotifyTrigger(String notifyTrigger)
   {
      this.notifyTrigger = notifyTrigger;
   }

   public String getWho()
   {
      return who;
   }

   public void setWho(String who)
   {
      this.who = who;
   }

   public String getNotifyWorkflowName()
   {
      return notifyWorkflowName;
   }

   public void setNotifyWorkflowName(String notifyWorkflowName)
   {
      this.notifyWorkflowName = notifyWorkflowName;
   }

   @Override
   public int hashCode()
   {
      // Mixes in the same three fields that equals compares, using 31 as the multiplier;
      // Objects.hashCode gives 0 for a null field. Changing any of them through a setter after the
      // object is placed in a hashed collection changes its hash.
      int hash = super.hashCode();
      hash = 31 * hash + Objects.hashCode(this.notifyWorkflow);
      hash = 31 * hash + Objects.hashCode(this.notifyTrigger);
      hash = 31 * hash + Objects.hashCode(this.instanceId);
      return hash;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (obj == null)
      {
         return false;
      }
      // Exact class match, so a subclass instance never equals a NotifyStatus even with identical
      // fields.
      if (getClass() != obj.getClass())
      {
         return false;
      }
      final NotifyStatus other = (NotifyStatus) obj;
      if (!super.equals(obj))
      {
         return false;
      }
      // who and notifyWorkflowName are not compared, so two statuses that differ only in those
      // count as equal.
      if (!Objects.equals(this.notifyWorkflow, other.notifyWorkflow))
      {
         return false;
      }
      if (!Objects.equals(this.notifyTrigger, other.notifyTrigger))
      {
         return false;
      }
      if (!Objects.equals(this.instanceId, other.instanceId))
      {
         return false;
      }
      return true;
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      NotifyStatus s = (NotifyStatus) super.clone();
      // All copied fields are immutable strings, so plain assignment is enough.
      s.notifyWorkflow = notifyWorkflow;
      s.notifyTrigger = notifyTrigger;
      s.instanceId = instanceId;
      s.who = who;
      s.notifyWorkflowName = notifyWorkflowName;
      return s;
   }

   @Override
   public String toString()
   {
      String s = super.toString();
      s += "\n";
      s += "notifyWorkflow: " + notifyWorkflow + "\n";
      s += "notifyTrigger: " + notifyTrigger + "\n";
      s += "Instance Id: " + instanceId + "\n";
      s += "Who: " + who + "\n";
      return s;
   }

   @Override
   public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
   {
      b.startObject();
      super.encodeJSON(b);
      return b.append("notifyWorkflow", notifyWorkflow)
            .append("notifyWorkflowName", notifyWorkflowName)
            .append("notifyTrigger", notifyTrigger)
            .append("instanceId", instanceId)
            .append("who", who).endObject();
   }

   private String notifyWorkflow;
   private String notifyWorkflowName;
   private String notifyTrigger;
   private String instanceId;
   private String who;

   private static final long serialVersionUID = -7772573948435093485L;
}
