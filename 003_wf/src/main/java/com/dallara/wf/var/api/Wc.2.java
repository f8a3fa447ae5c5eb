package com.dallara.wf.var.api;

import com.dallara.situate.Acl;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.WorkflowContainer;

import org.apache.commons.logging.Log;

/**
 * Represents a workflow container.
 */
public class Wc
{

    /**
     * Create a new <code>Wc</code>
     */
    public Wc(WorkflowContainer wi)
    {

        wc = wi;
        // Logs the container at info level each time a wrapper is built.
        log.info("\n\nWC = " + wi);
    }

    /**
     * This method returns the name of the workflow.
     */
    public String getName(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p,
                          (wc.getWorkflow().getAcl()),
                          "Read", null, true);
        return wc.getWorkflow().getName();

    }

    /**
     * This method returns the id of the workflow.
     */
    public String getId(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wc.getWorkflow().getAcl()), "Read", null, true);
        return wc.getWorkflow().getId();

    }

    /**
     * The returned W checks Read again on every getter, so each principal that uses it needs their
     * own permission.
     */
    public W getWorkflow(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wc.getWorkflow().getAcl()), "Read", null, true);
        return new W(wc.getWorkflowMgr(), wc.getWorkflow());
    }

    /**
     * Returns the workflow manager's instance count for the workflow.
     */
    public int getRunningInstanceCount(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wc.getWorkflow().getAcl()), "Read", null, true);
        // The count is keyed by the workflow's id.
        return wc.getWorkflowMgr().getInstanceCount(wc.getWorkflow().getId());
    }

    public final static int objectID = 20001;

    private final WorkflowContainer wc;

    private final Log log = LogFactory.getLog(getClass());

}
