package com.dallara.wf;

import com.dallara.situate.DirectoryException;
import com.dallara.situate.Principal;

import java.util.Date;
import java.util.List;

public interface ApprovalEngine {

  /**
   * Adds the principal provided onto the approved list and returns the list of
   * approval requirements still needed for the workflow, or can be used to
   * determine if the workflow is not approved (by checking if the list is
   * empty)
   *
   * @param principal the caller trying to approve
   * @param workflow the workflow to approve
   * @param currentTime the current time
   * @return the updated list of approval requirements still needed
   */
  public List<ApprovalRequirement> tryApprove(
    Principal principal, Workflow workflow, Date currentTime) 
    throws DirectoryException;
  
  /**
   * Variant of tryApprove that works on detached lists instead of a Workflow. In
   * ApprovalEngineImpl, approvals and metReqs are modified in place. The returned list holds the
   * requirements still unmet, so an empty list means everything was satisfied.
   */
  public List<ApprovalRequirement> testApprove(
    Principal principal, List<Workflow.ApprovalEntry> approvals, 
    List<ApprovalRequirement> requirements, List<ApprovalRequirement> metReqs) 
    throws DirectoryException;

  /**
   * Discovers the requirements for a given workflow. Once the requirements are
   * known, and given the current approvals on the workflow, arbitrary checks
   * can be applied for determining if the workflow is ready to activate or
   * not.
   * 
   * @param wf the workflow to check requirements against
   * @return a list of approval requirements needed to satisfy a workflow
   */
  public List<ApprovalRequirement> getApprovalRequirements(Workflow wf);

  /**
   * Gives the workflow manager to the approval engine.
   * 
   * @param wfm the workflow manager
   */
  public void setWorkflowMgr(WorkflowMgr wfm);

}
