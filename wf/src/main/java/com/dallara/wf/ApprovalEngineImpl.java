/*
 * Decides which approval requirements a workflow still needs after a principal approves it.
 * getApprovalRequirements collects requirements from the workflow's first ACL owner, its run-as
 * user and the configs of its triggers and tasks. tryApprove appends the caller's approval entry
 * to the workflow, drops requirements already met, tests each remaining one against every approval
 * entry, and records newly met ones on the workflow. testApprove runs the same test on lists
 * passed in rather than on a workflow. setWorkflowMgr should be called first: it supplies the
 * approve_assets setting, the lookup of approved workflows and the domain used to rebuild each
 * approver's principal.
 */
package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Attribute;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.SituateFactory;
import com.dallara.wf.Workflow.ApprovalEntry;
import com.dallara.wf.Workflow.TaskRef;
import com.dallara.wf.Workflow.TriggerRef;
import com.dallara.wf.approval.ApprovalPrincipal;
import com.dallara.wf.approval.ApprovalType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApprovalEngineImpl implements ApprovalEngine {
  private static final Log log = LogFactory.getLog(ApprovalEngineImpl.class);

  public ApprovalEngineImpl() {
  }

  /**
   * Both stay null until setWorkflowMgr or setDomain is called; without wfm the approve_assets
   * flag is read as false, and without a domain principals are built with a null domain.
   */
  private WorkflowMgr wfm;
  private String domain;

  /**
   * setWorkflowMgr
   */
  public void setWorkflowMgr(WorkflowMgr workflowMgr) {
    wfm = workflowMgr;
    // Overwrites any domain set earlier through setDomain, so setDomain must come after this call
    // to override it.
    domain = wfm.getDomain();    
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }
  
  public ApprovalEntry addApprovalToList(
    Principal caller, List<ApprovalEntry> approvals) 
  {
    // The entry records the caller's login name, the current time and the caller's groups;
    // findPrincipal later builds a principal from the stored name and groups.
    ApprovalEntry approvalEntry = new ApprovalEntry(
      caller.getLoginUser().getName(), new Date(), 
      caller.getSituateGroups());
    approvals.add(approvalEntry);
    try {
      log.info("created approval entry: "+
        JSONUtils.convertToJSON(2, null, approvalEntry));
    } catch (NoJSONMappingException ex) {
      Logger.getLogger(ApprovalEngineImpl.class.getName()).
        log(Level.SEVERE, null, ex);
    }
    return approvalEntry;
  }
  
  /**
   * testApprove
   * 
   * @param caller user doing the approval
   * @param approvals approval entries to check, the caller's entry is added
   * @param inRequirements requirements to satisfy
   * @param metRequirements requirements already met, newly met ones are added
   * @return List<ApprovalRequirement> unfulfilled approval requirements
   * 
   * @throws com.dallara.situate.DirectoryException
   */
  public List<ApprovalRequirement> testApprove(
    Principal caller, List<ApprovalEntry> approvals, 
    List<ApprovalRequirement> inRequirements, List<ApprovalRequirement> metRequirements) 
    throws DirectoryException 
  {
    boolean approveAssets = false;
    if (wfm != null) {
      approveAssets = wfm.getSituateProperties().getBooleanProperty(
        "approve_assets", false);
    }
    ArrayList<ApprovalRequirement> requirements = null; 
    // The caller's entry is added before the loop so it is tested together with the earlier
    // approvals.
    ApprovalEntry approvalEntry = addApprovalToList(caller, approvals);
    // Copies the incoming requirements so removals below never change the caller's list;
    // metRequirements and approvals, by contrast, are modified in place.
    requirements = new ArrayList<ApprovalRequirement>();
    for (ApprovalRequirement r:inRequirements) requirements.add(r);
    List<ApprovalRequirement> metReqs = metRequirements;
    /* remove from requirements that have now been met */
    for (ApprovalRequirement ar : metReqs) {
      // Uses ApprovalRequirement equality, so a met requirement removes an equal one even when it
      // is a different object.
      if (requirements.contains(ar)) {
        requirements.remove(ar);
      }
    }
    // Snapshot of the outstanding count, compared at the end to tell whether this call met
    // anything new.
    int numOfReqOutstanding = requirements.size();
    Iterator<ApprovalRequirement> i = requirements.iterator();
    if (log.isDebugEnabled()) {
      log.debug("Total required: " + requirements.size());
    }
    // loop thru all the approval requirements for that workflow
    while (i.hasNext()) {
      String why = null;
      ApprovalRequirement r = i.next();
      if (log.isDebugEnabled()) {
        log.info("Required approval: " + r.getName());
      }
      Acl a = null;
      // An ACL is fetched only for USER and WORKFLOW requirements and for ASSET requirements whose
      // name passes isGuid; GROUP and POLICY are judged from principals alone.
      if (r.getKind() != ApprovalType.GROUP &&
        r.getKind() != ApprovalType.POLICY &&
        (r.getKind() != ApprovalType.ASSET ||
          /* assets are only looked up when named by guid */
          isGuid(r.getName()))) {
        try {
          a = findAcl(r);
        } catch (NotFoundException ex) {
          // A missing workflow is recorded as the reason and the loop goes on with a null ACL; for
          // other kinds the lookup error ends the whole call.
          if (r.getKind() == ApprovalType.WORKFLOW) {
            why = "Workflow, " + r.getName() + ", could not be found";
          } else {
            throw ex;
          }
        }
      }
      boolean approvedPass = false;
      // The requirement counts as met when at least one approval entry passes it, not necessarily
      // the caller's entry.
      for (ApprovalEntry ae : approvals) {
        // whether this entry approved
        boolean approved = true;
        if (log.isDebugEnabled()) {
          log.debug("Checking approver " + ae.getUser());
        }
        if (log.isDebugEnabled() && approvalEntry == ae) {
          log.debug("Checking the caller's approval entry");
        }
        Principal p = findPrincipal(ae);
        // Assets pass outright when approve_assets is off; when it is on and no ACL was fetched,
        // they pass only if the caller holds the APA policy; with an ACL they fall through to the
        // permission checks at the end.
        if (r.getKind() == ApprovalType.ASSET && !approveAssets) {
          approved = true;
        } else if (r.getKind() == ApprovalType.ASSET && a == null) {
          if (approveAssets) {
            if (caller.isPolicySet("APA")) {
              approved = true;
            } else {
              approved = false;
            }
          } else {
            approved = true;
          }
        } else if (r.getKind() == ApprovalType.GROUP) {
          // The Administrators shortcut and the policy test read the caller's policies for every
          // entry, while group membership is read from the entry's own principal.
          if (r.getName().equals("Administrators") &&
            caller.isPolicySet("APA")) {
            approved = true;
          } else if (!p.containsSituateGroup(r.getName())) {
            approved = false;
            why = "User " + p.getSituateUser().getName() +
              " is not a member of group " + r.getName();
          }
        } else if (r.getKind() == ApprovalType.POLICY) {
          if (caller.isPolicySet(r.getName())) {
            approved = true;
          } else {
            approved = false;
            why = "Policy " + r.getName() +
              " is not set for user " + p.getSituateUser().getName();
          }
        } else {
          // Every listed operation must be permitted by the ACL; a single denial marks this entry
          // as not approving, and only a denial on the caller's entry sets the reason.
          for (int j = 0; j < r.getOperations().length; j++) {
            try {
              if (log.isDebugEnabled()) {
                log.debug("find principal for: " + ae.getUser());
                log.debug("principal is: " + p.getLoginUser());
                log.debug("groups:");
                String[] sg = p.getSituateGroups();
                for (int ix = 0; ix < sg.length; ix++) {
                  log.debug("    " + sg[ix]);
                }
                log.debug("Checking acl for operation: " + r.getOperations()[j]);
              }
              // Denial is signalled by PermissionDeniedException, caught per operation so the
              // remaining operations are still checked and logged.
              Acl.hasPermission(p, a, r.getOperations()[j], null, true);
              if (log.isDebugEnabled()) {
                log.debug("Succeeded");
              }
            } catch (PermissionDeniedException ex) {
              if (log.isDebugEnabled()) {
                log.debug("User " + ae.getUser() +
                  " does not satisfy requirement: " +
                  r.getOperations()[j] + " -- " + r.getName());
              }
              if (approvalEntry == ae && why == null) {
                why = "User does not have permission for operation: " +
                  r.getOperations()[j];
              }
              approved = false;
            }
          }
        }
        if (approved) {
          approvedPass = true;
        }
      }
      if (approvedPass) {
        if (log.isDebugEnabled()) {
          log.debug("Caller met the current requirement.");
        }
        /* we must add to met requirements */
        metRequirements.add(r);
        // Removing through the iterator keeps the ongoing iteration valid instead of raising
        // ConcurrentModificationException.
        i.remove();
      }
      // A reason is stored on the requirement even if another entry met it, so a met requirement
      // may still carry a whyFailed text.
      if (why != null) {
        r.setWhyFailed(why);
      }
    }
    if (requirements.size() > 0) {
      log.info("Left with " + requirements.size() + " unsatisfied");
    }
    // If nothing new was met the caller's entry is taken back out, so approvals that change
    // nothing do not pile up; with three outstanding and none met, the size stays 3 and the entry
    // is removed. An empty requirement list also matches, since 0 equals 0.
    if (requirements.size() == numOfReqOutstanding) {
      // no requirement satisfied, remove the approval at the end
      approvals.remove(approvalEntry);
    }
    return requirements;
  }

  /**
   * Treats a name as a guid when splitting on dashes gives exactly five pieces: a-b-c-d-e passes,
   * a-b-c does not; StringTokenizer skips empty pieces, so a--b-c-d-e also passes.
   */
  public boolean isGuid(String guid) {
    StringTokenizer t = new StringTokenizer(guid, "-");
    if (t.countTokens() != 5) {
      return false;
    }
    return true;
  }
    
  /**
   * tryApprove
   * 
   * @param caller user doing the approval
   * @param w workflow to approve
   * @param now the current time
   * @return List<ApprovalRequirement> unfulfilled approval requirements
   * 
   * @throws com.dallara.situate.DirectoryException
   */
  public List<ApprovalRequirement> tryApprove(
    Principal caller, Workflow w, Date now)
    throws DirectoryException {

    // Logged before the null check, so a null caller produces no log line here.
    if (caller != null) {
      log.info("tryApprove called by " + caller.getLoginUserS());
    }
    boolean approveAssets = false;
    if (wfm != null) {
      approveAssets = wfm.getSituateProperties().getBooleanProperty(
        "approve_assets", false);
    }
    // Caller and workflow are checked before the workflow's approval list is changed; a null
    // caller is a permission error, a null workflow a not-found error.
    if (caller == null) {
      throw new PermissionDeniedException("noPrincipal", null);
    }
    if (w == null) {
      throw new NotFoundException("missingWorkflow", null);
    }

    // Add the supplied approver.
    ApprovalEntry approvalEntry = null;
    try {
      log.info("before approve, approvers are: "+
        JSONUtils.convertToJSON(2, null, w.getApprovals()));
    } catch (NoJSONMappingException e) {
    }
    // The entry is appended to the workflow's own list, so it stays on the workflow unless it is
    // removed at the end.
    approvalEntry = addApprovalToList(caller, w.getApprovals());
    List<ApprovalRequirement> requirements = getApprovalRequirements(w);
    try {
      log.info("Requirements are: "+
        JSONUtils.convertToJSON(2, null, requirements));
    } catch (NoJSONMappingException e) {
    }

    // The annotation silences an unchecked-conversion warning on the list the workflow returns.
    @SuppressWarnings("unchecked")
    List<ApprovalRequirement> metReqs = w.getMetRequirements();
    /* remove from requirements that have now been met */
    for (ApprovalRequirement ar : metReqs) {
      if (requirements.contains(ar)) {
        requirements.remove(ar);
      }
    }
    int numOfReqOutstanding = requirements.size();
    List<ApprovalEntry> approvals = w.getApprovals();
    Iterator<ApprovalRequirement> i = requirements.iterator();
    if (log.isDebugEnabled()) {
      log.debug("Total required: " + requirements.size());
    }
    // loop thru all the approval requirements for that workflow
    while (i.hasNext()) {
      String why = null;
      ApprovalRequirement r = i.next();
      if (log.isDebugEnabled()) {
        log.info("Required approval: " + r.getName());
      }
      Acl a = null;
      if (r.getKind() != ApprovalType.GROUP &&
        r.getKind() != ApprovalType.POLICY &&
        (r.getKind() != ApprovalType.ASSET ||
          /* assets are only looked up when named by guid */
          isGuid(r.getName()))) {
        try {
          a = findAcl(r);
        } catch (NotFoundException ex) {
          if (r.getKind() == ApprovalType.WORKFLOW) {
            why = "Workflow, " + r.getName() + ", could not be found";
          } else {
            throw ex;
          }
        }
      }
      boolean approvedPass = false;
      boolean approved = false;
      // Same per-entry test as testApprove, but newly met requirements go to the workflow through
      // addMetRequirement.
      for (ApprovalEntry ae : approvals) {
        // whether this entry approved
        approved = true;
        if (log.isDebugEnabled()) {
          log.debug("Checking approver " + ae.getUser());
        }
        if (log.isDebugEnabled() && approvalEntry == ae) {
          log.debug("Checking the caller's approval entry");
        }
        Principal p = findPrincipal(ae);
        if (r.getKind() == ApprovalType.ASSET && !approveAssets) {
          approved = true;
        } else if (r.getKind() == ApprovalType.ASSET && a == null) {
          if (approveAssets) {
            if (caller.isPolicySet("APA")) {
              approved = true;
            } else {
              approved = false;
            }
          } else {
            approved = true;
          }
        } else if (r.getKind() == ApprovalType.GROUP) {
          if (r.getName().equals("Administrators") &&
            caller.isPolicySet("APA")) {
            approved = true;
          } else if (!p.containsSituateGroup(r.getName())) {
            approved = false;
            why = "User " + p.getSituateUser().getName() +
              " is not a member of group " + r.getName();
          }
        } else if (r.getKind() == ApprovalType.POLICY) {
          if (caller.isPolicySet(r.getName())) {
            approved = true;
          } else {
            approved = false;
            why = "Policy " + r.getName() +
              " is not set for user " + p.getSituateUser().getName();
          }
        } else {
          for (int j = 0; j < r.getOperations().length; j++) {
            try {
              if (log.isDebugEnabled()) {
                log.debug("find principal for: " + ae.getUser());
                log.debug("principal is: " + p.getLoginUser());
                log.debug("groups:");
                String[] sg = p.getSituateGroups();
                for (int ix = 0; ix < sg.length; ix++) {
                  log.debug("    " + sg[ix]);
                }
                log.debug("Checking acl for operation: " + r.getOperations()[j]);
              }
              Acl.hasPermission(p, a, r.getOperations()[j], null, true);
              if (log.isDebugEnabled()) {
                log.debug("Succeeded");
              }
            } catch (PermissionDeniedException ex) {
              if (log.isDebugEnabled()) {
                log.debug("User " + ae.getUser() +
                  " does not satisfy requirement: " +
                  r.getOperations()[j] + " -- " + r.getName());
              }
              if (approvalEntry == ae && why == null) {
                why = "User does not have permission for operation: " +
                  r.getOperations()[j];
              }
              approved = false;
            }
          }
        }
        if (approved) {
          approvedPass = true;
        }
      }
      if (approvedPass) {
        if (log.isDebugEnabled()) {
          log.debug("Caller met the current requirement.");
        }
        /* we must add to met requirements */
        w.addMetRequirement(r);
        i.remove();
      }
      if (why != null) {
        r.setWhyFailed(why);
      }
    }
    if (requirements.size() > 0) {
      log.info("Left with " + requirements.size() + " unsatisfied");
    }
    // Same rollback as testApprove: the caller's entry leaves the workflow's list when no
    // requirement was newly met.
    if (requirements.size() == numOfReqOutstanding) {
      // no requirement satisfied, remove the approval at the end
      approvals.remove(approvalEntry);
    }
    return requirements;
  }

  /**
   * getApprovalRequirements
   * 
   * @param w the workflow instance to get the requirements for
   * @return List<ApprovalRequirement> the requirements for the workflow
   */
  public List<ApprovalRequirement> getApprovalRequirements(Workflow w) {
    // Checked only when assertions are enabled; otherwise a null workflow fails at the first
    // getter call.
    assert w != null;
    ArrayList<ApprovalRequirement> requirements =
      new ArrayList<ApprovalRequirement>();
    // Use the owner/acl of the workflow as one of the requirements.
    if (w.getAcl() != null) {
      // Only the first owner becomes a requirement, needing Execute and Read on that user's ACL;
      // an empty or missing owner name adds nothing.
      PrincipalName[] pNames = w.getAcl().getOwners();
      if (pNames != null && pNames.length > 0) {
        String user = pNames[0].getName();
        if (user != null && user.length() > 0) {
          ApprovalRequirement ar = new ApprovalRequirement(
            ApprovalType.USER, user,
            new String[]{"Execute", "Read"});
          requirements.add(ar);
        }
      }
    }

    // Add the run-as user requirement.
    if (w.getRunAsUser() != null) {
      // Owner and run-as requirements are added without a duplicate check, unlike those from
      // triggers and tasks.
      ApprovalRequirement ar = new ApprovalRequirement(
        ApprovalType.USER, w.getRunAsUser(),
        new String[]{"Execute", "Read"});
      requirements.add(ar);
    }
    // Add the trigger requirements.
    for (TriggerRef t : w.getTriggers()) {
      WorkflowConfigObject c = t.getTriggerConfig();
      if (c != null) {
        // Each config reports its own requirements given the workflow manager; a null array is
        // skipped and entries equal to one already present are dropped.
        ApprovalRequirement[] ar = c.getApprovalRequirements(wfm);
        for (int i = 0; ar != null && i < ar.length; i++) {
          if (!requirements.contains(ar[i])) {
            requirements.add(ar[i]);
          }
        }
      }
    }
    // Then add the tasks requirements
    for (TaskRef t : w.getTasks()) {
      WorkflowConfigObject c = t.getTaskConfig();
      if (c != null) {
        ApprovalRequirement[] ar = c.getApprovalRequirements(wfm);
        for (int i = 0; ar != null && i < ar.length; i++) {
          if (!requirements.contains(ar[i])) {
            requirements.add(ar[i]);
          }
        }
      }
    }
    // remove self as approval requirement
    Iterator<ApprovalRequirement> i = requirements.iterator();
    while (i.hasNext()) {
      ApprovalRequirement ar = i.next();
      // Drops WORKFLOW requirements that name this same workflow, so it never has to be found
      // among approved workflows in order to approve itself.
      if (ar.getKind() == ApprovalType.WORKFLOW &&
        ar.getName().equals(w.getName())) {
        i.remove();
      }
    }

    return requirements;
  }

  protected Principal findPrincipal(ApprovalEntry ae) {
    try {
      log.info("findPrincipal: "+
        JSONUtils.convertToJSON(2, null, ae));
    } catch (NoJSONMappingException ex) {
      Logger.getLogger(ApprovalEngineImpl.class.getName()).log(Level.SEVERE, null, ex);
    }
    return new ApprovalPrincipal(domain, ae.getUser(), ae.getGroups());
  }
  
  protected Acl findAcl(ApprovalRequirement ar) throws DirectoryException {
    // Lookup errors become PermissionDeniedException carrying the kind and name, except a workflow
    // NotFoundException, which is rethrown unchanged so callers can record a could-not-be-found
    // reason; any other kind, such as GROUP or POLICY, is an error here.
    switch (ar.getKind()) {
      case ApprovalType.USER:
        try {
          return getAclForUser(ar.getName());
        } catch (DirectoryException ex) {
          throw new PermissionDeniedException("missingACL",
            new Attribute[]{new Attribute("User: " + ar.getName())}, ex);
        }
      case ApprovalType.ASSET:
        try {
          return getAclForAsset(ar.getName());
        } catch (DirectoryException ex) {
          throw new PermissionDeniedException("missingACL",
            new Attribute[]{new Attribute("Asset: " + ar.getName())}, ex);
        }
      case ApprovalType.WORKFLOW:
        try {
          return getAclForWorkflow(ar.getName());
        } catch (NotFoundException ex) {
          throw ex;
        } catch (DirectoryException ex) {
          throw new PermissionDeniedException("missingACL",
            new Attribute[]{new Attribute("Workflow: " + ar.getName())}, ex);
        }
      default:
        throw new PermissionDeniedException("missingACL",
          new Attribute[]{new Attribute("Unknown Kind: " + ar.getKind())});
    }
  }

  protected Acl getAclForWorkflow(String id) throws DirectoryException {
    // Find a workflow that has been approved.
    Workflow w = wfm.findApprovedWorkflowById(id);
    if (w == null) {
      throw new PermissionDeniedException("invalidACL",
        new Attribute[]{new Attribute(id)});
    }
    // Return the ACL.
    return w.getAcl();
  }

  protected Acl getAclForUser(String name) throws DirectoryException {
    // Builds a directory name of the form /user:id="name" and asks the initial directory for its
    // ACL; a null ACL becomes invalidACL.
    DirName dn = DirName.createFromString(
      "/user:id=\"" + name + "\"");
    Acl acl = SituateFactory.getInstance().
      getInitialDirectory().getAcl(dn);
    if (acl == null) {
      throw new PermissionDeniedException("invalidACL",
        new Attribute[]{new Attribute("User: " + name)});
    }
    return acl;
  }

  protected Acl getAclForAsset(String name) throws DirectoryException {
    // Same lookup as getAclForUser, under the asset branch of the directory.
    DirName dn = DirName.createFromString(
      "/asset:id=\"" + name + "\"");
    Acl acl = SituateFactory.getInstance().
      getInitialDirectory().getAcl(dn);
    if (acl == null) {
      throw new PermissionDeniedException("invalidACL",
        new Attribute[]{new Attribute("Asset: " + name)});
    }
    return acl;
  }
}
