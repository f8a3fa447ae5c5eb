package com.dallara.wf.var.api;

import com.dallara.wf.WorkflowMgr;

/**
 * Represents a live Workflow Manager.
 *
 */
public class Wm
{

    /**
     * Create a new <code>Wm</code>
     */
    public Wm(WorkflowMgr wm)
    {
    }

    public final static int objectID = 20000;


}
