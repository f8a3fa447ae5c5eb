/*
 * Exposes a workflow definition to callers that pass a Principal, using the Workflow and the
 * WorkflowMgr it was built with. Each getter runs Acl.hasPermission for "Read" on the workflow's
 * own ACL before reading anything, and declares PermissionDeniedException for a caller that fails
 * the check. Most getters then return the stored value as is. getKeywords splits a comma list, and
 * getGroup turns the stored group value into a name through the manager's group manager.
 * formatTime renders a date in the workflow's time zone.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Acl;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowMgr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

public class W
{
   private final Log log = LogFactory.getLog(Senex.class);

   private final Workflow w;
   
   /**
    * Used only by getGroup, to reach the group manager.
    */
   private final WorkflowMgr wm;

   /**
    * Class ID flag.
    */
   public final static int objectID = 20002;

   /**
    * The manager comes first and the workflow second, the order in which Wi.getWorkflow passes the
    * instance's manager and workflow.
    */
   public W(WorkflowMgr wm, Workflow wc)
   {
      this.w = wc;
      this.wm = wm;
   }

   public String getName(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getName();
   }

   public String getId(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getId();
   }

   public String getTimeZone(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getTimeZone();
   }

   public int getProtectDelay(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getProtect();
   }

   public int getDaysToKeep(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getDaysToKeep();
   }

   public int getAlertingMethod(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getAlert();
   }

   public String getEditorType(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getEditorType();
   }

   public String getApprovedBy(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getApprovedBy();
   }

   public Date getTimeApproved(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getTimeApproved();
   }

   public String getSubmittedBy(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getSubmittedBy();
   }

   public Date getTimeSubmitted(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getTimeSubmitted();
   }

   public Date getLastRun(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getLastRun();
   }

   public Date getNextRun(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getNextRun();
   }

   public String getLastRunBy(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getLastRunBy();
   }

   public int getCleanup(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getCleanup();
   }

   public int getConfirm(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getConfirm();
   }

   public int getNotify(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getNotify();
   }

   public String getNotifyWho(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getNotifyWho();
   }

   public String getNotifyWorkflow(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getNotifyWorkflow();
   }

   public String getNotifyWorkflowTrigger(Principal p)
                 throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getNotifyWorkflowTrigger();
   }

   public String[] getKeywords(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      // StringTokenizer splits on commas, skips empty tokens and keeps spaces: "a,,b" gives ["a",
      // "b"], "a, b" gives ["a", " b"], and an empty string gives a zero-length array.
      StringTokenizer tokenizer = new StringTokenizer(w.getKeywords(), ",");
      // countTokens is read before any token is taken, so the array is sized exactly and the loop
      // never calls nextToken past the end.
      String[] keywords = new String[tokenizer.countTokens()];
      for (int i = 0; i < keywords.length; i++)
      {
         keywords[i] = tokenizer.nextToken();
      }
      return keywords;
   }

   public int getType(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getType();
   }

   public String getGroup(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      
      // Looks the group up by the workflow's queue name together with its stored group value.
      com.dallara.wf.model.Group group = wm.getGroupMgr().findGroup(w.getQueueName(), 
                                               w.getGroup());
      if (group != null)
         return group.getName();
      // When no group matches, "/" is returned instead of a name, so this branch never yields
      // null.
      return "/";
   }

   public int getWorkflowDocumentVersion(Principal p)
                 throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getWorkflowDocumentVersion();
   }

   public String getDescription(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.getDescription();
   }

   public boolean isAutoDelete(Principal p) throws PermissionDeniedException
   {
      Acl.hasPermission(p, w.getAcl(), "Read", null, true);
      return w.isAutoDelete();
   }

   /**
    * Return the formatted time in the workflow's time zone.
    * 
    * @param format A SimpleDateFormat pattern
    * @param date A java.util.Date
    * 
    * @throws WorkflowException
    */
   public String formatTime(Principal p, String format, Date date)
           throws WorkflowException 
   {
      try
      {
         // A new SimpleDateFormat is built on every call, so callers share no formatter state. An
         // invalid pattern throws IllegalArgumentException here, which is wrapped below.
         SimpleDateFormat sdf = new SimpleDateFormat(format);
         // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad zone string
         // formats in GMT instead of failing. Example: zone "Europe/Rome", pattern "HH:mm" and a
         // date at 12:00 UTC in January give "13:00".
         sdf.setTimeZone(TimeZone.getTimeZone(w.getTimeZone()));
         String rv = sdf.format(date);
         return rv;
      } catch (Exception ex)
      {
         // Any failure, such as a null date or a bad pattern, is rethrown as a WorkflowException
         // with the key "timeFormat", and the cause is kept.
         throw new WorkflowException("timeFormat", null, ex);
      }
   }

}
