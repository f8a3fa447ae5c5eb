/*
 * Declares group management per workflow: adding, changing and removing groups, with
 * DirectoryException on failure. It also finds a group by context and name, builds tags and the
 * group stack, and registers queues.
 */
package com.dallara.wf;

import com.dallara.situate.DirectoryException;
import com.dallara.wf.model.Group;

import java.util.List;

public interface GroupMgr {

    public Group [] getGroups(String workflowName);
    
    public  void addGroup(String workflowName, Group g) throws DirectoryException;

    public void modifyGroup(String workflowName, Group g) throws DirectoryException;

    public void removeGroup(String workflowName, String name) throws DirectoryException;

    public void addQueue(Queue q);
    
    public Group findGroup(String contextName, String groupName);

    public void setWorkflowMgr(WorkflowMgrImpl workflowMgrImpl);

    public String getLostGroup(String name);

    public List<Workflow.Tag> buildTags(String contextName, String groupName);

    public List<String> getGroupStack(String workflowName, String groupName);

    /**
     * Interface fields are implicitly public static final, so this is one constant shared by every
     * implementation.
     */
    public static final String DEFAULT_QUEUE_NAME = "Master";
}
