/*
 * Wraps one WorkflowContainer found by WorkflowNamespace.find.
 */
package com.dallara.wf.api;

import com.dallara.wf.WorkflowContainer;

public class WorkflowVar {
    private WorkflowContainer c;

    public WorkflowVar(WorkflowContainer c) {
	this.c = c;
    }

}
