/*
 * Task status for a report template task holding the generated report, its directory name, a
 * warning message and a saved flag, all written to JSON by encodeJSON.
 */
package com.dallara.wf.task.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;

public class ReportTemplateTaskStatus extends TaskStatus
{
   @Override
   public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
   {
      // super.encodeJSON runs inside the object opened here, so base and report fields share one
      // JSON object.
      b.startObject();
      super.encodeJSON(b);
      return  b.append("generatedReport", generatedReport)
            .append("dirName", dirName)
            .append("warningMessage", warningMessage)
            .append("saved", saved).endObject();
   }

   public ReportTemplateTaskStatus(int status)
   {
      super(status);
   }

   public String getDirName()
   {
      return dirName;
   }

   public void setDirName(String dirName)
   {
      this.dirName = dirName;
   }

   public String getGeneratedReport()
   {
      return generatedReport;
   }

   public void setGeneratedReport(String generatedReport)
   {
      this.generatedReport = generatedReport;
   }

   public String getWarningMessage()
   {
      return warningMessage;
   }

   public void setWarningMessage(String warningMessage)
   {
      this.warningMessage = warningMessage;
   }

   public boolean isSaved()
   {
      return saved;
   }

   public void setSaved(boolean save)
   {
      this.saved = save;
   }

   /**
    * All fields start empty, with null strings and saved false, until the task sets them.
    */
   private String generatedReport = null;
   private String dirName = null;
   private String warningMessage = null;
   private boolean saved = false;

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      ReportTemplateTaskStatus taskStatus = (ReportTemplateTaskStatus) super.clone();
      // dirName is set only when non-null and saved is always set; generatedReport and
      // warningMessage are left as super.clone produced them.
      if(this.dirName != null) taskStatus.setDirName(this.dirName);
      taskStatus.setSaved(saved);
      return taskStatus;
   }

   static final long serialVersionUID = -992586103806574557L;
}
