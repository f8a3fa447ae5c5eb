/*
 * Task status for a REST call, holding the expanded URL, operation and input, a result string and
 * a numeric code.
 */
package com.dallara.wf.task.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;

public class RestTaskStatus extends TaskStatus
{
   public RestTaskStatus(int status)
   {
      super(status);
   }

   public String getExpandedInput()
   {
      return expandedInput;
   }

   public void setExpandedInput(String expandedInput)
   {
      this.expandedInput = expandedInput;
   }

   public String getResult()
   {
      return result;
   }

   public void setResult(String result)
   {
      this.result = result;
   }

   /**
    * code is 0 until setCode is called.
    */
   public int getCode()
   {
      return code;
   }

   public void setCode(int code)
   {
      this.code = code;
   }

   public String getExpandedURL()
   {
      return expandedURL;
   }

   public void setExpandedURL(String expandedURL)
   {
      this.expandedURL = expandedURL;
   }

   public String getOperation()
   {
      return operation;
   }

   public void setOperation(String operation)
   {
      this.operation = operation;
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      // Adds nothing to super.clone; the fields are strings and an int, so sharing them gives the
      // clone the same values.
      Object o = super.clone();
      RestTaskStatus obj = (RestTaskStatus) o;
      return o;
   }

   @Override
   public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
   {
      // Writes expandedInput, result and code inside the object opened here; expandedURL and
      // operation are not included in the JSON.
      b.startObject();
      super.encodeJSON(b);
      return b.append("expandedInput", expandedInput)
            .append("result", result)
            .append("code", code)
            .endObject();
   }

   private String expandedInput;
   private String result;
   private String expandedURL;
   private String operation;
   private int code;

   private static final long serialVersionUID = -7772573922235183485L;
}
