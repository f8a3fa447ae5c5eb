/*
 * Script-facing access to the workflow manager: find wraps an approved workflow in a WorkflowVar
 * and returns null when none matches, while queue lookups pass straight through.
 */
package com.dallara.wf.api;

import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowMgrImpl;

public class WorkflowNamespace {
    private WorkflowMgrImpl mgr;

    public WorkflowVar find(String wfguid) {
	WorkflowContainer wc = mgr.getApprovedWorkflow(wfguid);
	if (wc == null)
	    return null;
	return new WorkflowVar(wc);
    }

    public String[] queueMembers(String queue) {
	return mgr.getQueueMembers(queue);
    }

    public String[] queueMembersAsNames(String queue) {
	return mgr.getQueueMembersAsNames(queue);
    }

    public WorkflowNamespace(WorkflowMgrImpl mgr) {
	this.mgr = mgr;
    }
}
