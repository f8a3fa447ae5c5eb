/*
 * Contract for a container that wraps one workflow together with its manager and queue. It exposes
 * logging flags, cached tags and query variable contexts, and takes change notices for CIs and
 * groups.
 */
package com.dallara.wf;

import java.util.List;

public interface WorkflowBaseContainer {
	WorkflowMgr getWorkflowMgr();
	boolean isTraceEnabled();
	boolean isDebugEnabled();
	Queue getQueue();
	String getUniqueName();
	void notifyCIChange(String changedCIName);
	void notifyGroupChange(String groupName);
	Workflow getWorkflow();
	List<QueryVariableContext> getQueryVariableContexts();
    String getTagsAsString();
    Workflow.Tag[] getTags();
}
