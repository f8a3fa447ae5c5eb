/*
 * Task status for a CSV-to-database task that carries arrays of errors and warnings alongside the
 * base TaskStatus fields.
 */
package com.dallara.wf.task.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;

public class CSVToDbTaskStatus extends TaskStatus
{
   public CSVToDbTaskStatus(int status)
   {
      super(status);
   }

   public com.dallara.situate.sel.Error[] getErrors()
   {
      return errors;
   }

   /**
    * Keeps the given array reference; the array is not copied.
    */
   public void setErrors(com.dallara.situate.sel.Error[] errors)
   {
      this.errors = errors;
   }

   public com.dallara.situate.sel.Error[] getWarnings()
   {
      return warnings;
   }

   public void setWarnings(com.dallara.situate.sel.Error[] warnings)
   {
      this.warnings = warnings;
   }

   @Override
   public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException
   {
      // Writes only the superclass fields inside a new object; the errors and warnings arrays are
      // not part of the JSON.
      jb.startObject();
      super.encodeJSON(jb);
      jb.endObject();
      return jb;
   }

   com.dallara.situate.sel.Error [] errors, warnings;

   private static final long serialVersionUID = -744998334183892677L;
}
