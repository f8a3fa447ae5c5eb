package com.dallara.wf.var.api;

import com.dallara.situate.Acl;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowMgr;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * A clone of com.dallara.wf.Workflow
 *
 */
public class W
{
    /**
     * Wraps a workflow; the manager is used only by getGroup to resolve the group name.
     */
    public W(WorkflowMgr wm, Workflow wc)
    {

        w = wc;
        this.wm = wm;
    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public String getName(Principal p)
        throws PermissionDeniedException
    {

        // Every accessor checks Read on the workflow's ACL first, so nothing else is read from the
        // workflow for a principal without that permission.
        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getName();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public String getId(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getId();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public String getTimeZone(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getTimeZone();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public int getProtectDelay(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        // Exposed as the protect delay; the value is the workflow's protect setting as stored.
        return w.getProtect();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public int getDaysToKeep(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getDaysToKeep();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public int getAlertingMethod(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        // Exposed as the alerting method; the value is the workflow's alert setting as stored.
        return w.getAlert();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public String getEditorType(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getEditorType();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public String getApprovedBy(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getApprovedBy();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public Date getTimeApproved(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getTimeApproved();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public String getSubmittedBy(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getSubmittedBy();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public Date getTimeSubmitted(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getTimeSubmitted();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public Date getLastRun(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getLastRun();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public Date getNextRun(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getNextRun();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public String getLastRunBy(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getLastRunBy();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public int getCleanup(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getCleanup();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public int getConfirm(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getConfirm();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public int getNotify(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getNotify();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public String getNotifyWho(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getNotifyWho();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public String getNotifyWorkflow(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getNotifyWorkflow();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public String getNotifyWorkflowTrigger(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getNotifyWorkflowTrigger();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public String[] getKeywords(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        // Keywords are split on commas only: empty tokens are skipped and spaces are kept, so
        // "a,,b" gives {"a","b"} and "a, b" gives {"a"," b"}.
        StringTokenizer t = new StringTokenizer(w.getKeywords(), ",");
        // countTokens is taken before any token is consumed, so the array size matches the number
        // of tokens exactly.
        String[] s = new String[t.countTokens()];
        for (int i=0; i<s.length; i++)
        {
            s[i] = t.nextToken();
        }
        return s;

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public int getType(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getType();

    }

    /**
     * Returns the name of the workflow's group, looked up by the workflow's queue name and group
     * through the manager's group manager.
     */
    public String getGroup(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        com.dallara.wf.model.Group g = wm.getGroupMgr().findGroup(w.getQueueName(), w.getGroup());
        if (g != null)
        {
            return g.getName();
        }
        else
        {
            // "/" is returned when no group matches.
            return "/";
        }
    }

     /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public int getWorkflowDocumentVersion(Principal p)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getWorkflowDocumentVersion();

    }

    /**
     * This method returns information in a workflow visible only
     * to principals with read permission on the workflow.
     */
    public String getDescription(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.getDescription();

    }

    public boolean isAutoDelete(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, w.getAcl(), "Read", null, true);
        return w.isAutoDelete();

    }

    public final static int objectID = 20002;

    private final Workflow w;

    private final WorkflowMgr wm;

}
