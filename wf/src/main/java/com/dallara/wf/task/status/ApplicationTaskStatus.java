/*
 * Holds an application task's outcome as a TaskStatus plus the workflow name, instance GUID,
 * workflow id, trigger name and a map of recorded variables; clone copies the map while encodeJSON
 * writes it whole.
 */
package com.dallara.wf.task.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;

import java.util.HashMap;
import java.util.Map;

public class ApplicationTaskStatus extends TaskStatus
{
   private static final long serialVersionUID = -5412571118435293375L;

   public ApplicationTaskStatus(int status)
   {
      super(status);
   }

   public String getTriggerName()
   {
      return triggerName;
   }

   public void setTriggerName(String triggerName)
   {
      this.triggerName = triggerName;
   }

   public String getWorkflowGuid()
   {
      return workflowGuid;
   }

   public void setWorkflowGuid(String workflowGuid)
   {
      this.workflowGuid = workflowGuid;
   }

   public String getWorkflowName()
   {
      return workflowName;
   }

   public void setWorkflowName(String workflowName)
   {
      this.workflowName = workflowName;
   }

   /**
    * Stores value.toString(), so value must not be null; a later call with the same key replaces
    * the earlier text.
    */
   public void recordVar(String key, Object value)
   {
      vars.put(key, value.toString());
   }

   /**
    * Returns the map itself, so changes made through it show up in this status and in its JSON.
    */
   public HashMap<String, String> getVars()
   {
      return vars;
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      ApplicationTaskStatus s = (ApplicationTaskStatus) super.clone();
      s.triggerName = triggerName;
      s.workflowGuid = workflowGuid;
      s.workflowName = workflowName;
      // A fresh map is filled entry by entry so the clone and the original do not share one vars
      // map; the strings themselves are immutable and can be shared.
      s.vars = new HashMap<>();
      for (Map.Entry<String, String> e : vars.entrySet())
         s.vars.put(e.getKey(), e.getValue());

      return s;
   }

   @Override
   public String toString()
   {
      String s = super.toString();
      s += "\n";
      s += "Workflow Name: " + workflowName + "\n";
      s += "Trigger Name: " + triggerName + "\n";
      return s;
   }

   @Override
   public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
   {
      // super.encodeJSON runs after startObject and before endObject, so what it writes lands in
      // the object opened here, next to the fields below.
      b.startObject();
      super.encodeJSON(b);
      // workflowInstanceId is written from workflowGuid and workflowId from the workflowId field.
      return b.append("triggerName", triggerName)
            .append("workflowName", workflowName)
            .append("workflowInstanceId", workflowGuid)
            .append("workflowId", workflowId)
            .append("vars", vars)
            .endObject();
   }

   /**
    * Package-private, so only code in this package can set the workflow id.
    */
   void setWorkflowId(String wid)
   {
      this.workflowId = wid;
   }

   public String getWorkflowId()
   {
      return this.workflowId;
   }

   private HashMap<String, String> vars = new HashMap<>();

   private String triggerName;
   private String workflowName;
   private String workflowGuid;
   private String workflowId;

   /*
    * ERRORS
    */
   public static final String controlFailure       = "controlFailure";
   public static final String decodeApplication    = "decodeApplication";
   public static final String decodeAsset          = "decodeAsset";
   public static final String assetExpand          = "assetExpand";
   public static final String missingApplication   = "missingApplication";
   public static final String parameterEvalFailed  = "parameterEvalFailed";
}
