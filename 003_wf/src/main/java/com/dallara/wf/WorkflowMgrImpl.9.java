package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Attribute;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.BadArgumentException;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.Situate;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.model.Group;
import com.dallara.wf.validate.ValidationEngine;
import com.dallara.wf.validate.ValidationError;
import com.dallara.wf.validate.ValidationSession;
import java.util.Date;
import java.util.LinkedList;

import org.apache.commons.logging.Log;

/**
 * Class that contains a list of Workflows that are stored in memory.
 **/
public class WorkflowMgrImpl implements WorkflowMgr, SitEventListener, SituatePropertiesListener {
	private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);

	// Submitted and approved workflows, guarded by this
	private final LinkedList<WorkflowBaseContainer> submittedList = new LinkedList<WorkflowBaseContainer>();
	private final LinkedList<WorkflowContainer> approvedList = new LinkedList<WorkflowContainer>();
	
	private AuditLogger al;
	protected ModuleClassLoader mcl;
	
	private String domain;
	protected GroupMgr groupMgr = null;

	/**
	 * Adds a Workflow to the submitted list of the manager.
	 * 
	 * @param caller    Who is making the call?  May be null when deploying.
	 * @param w         Workflow to submit
	 */
	@Override
	public void submit(Principal caller, Workflow w) throws DirectoryException {
		
		// If null, default to group 1
		if (w.getGroup() == null ) {
			// A missing group defaults to "1", so the checks below always see a group. Only an
			// explicit "2" reaches the lost-and-found rejection.
			w.setGroup("1");
		}
		
		// Group 2, do not use, cannot submit into 2, that is the lost and found group
		if (w.getGroup() != null) {
			if (w.getGroup().equals("2")) {
				throw new WorkflowException("lostAndFound", null);
			}
		}

		//acl can be null or ""
		if( w.getAcl() == null || "".equals( w.getAcl().encodedAcl ) ) {
			//no acl defined, so build one from the Caller
			WorkflowUtils.AclAndUser aau = WorkflowUtils.buildAclForNewWorkflow(caller);
			w.setAcl(aau.acl);
			// The run-as user is replaced only when the built ACL supplies one. Otherwise the
			// workflow's own value stays.
			if (aau.user != null) {
				w.setRunAsUser(aau.user);
			}
		}
		
		// Validate
		try {
			// Validation failures are logged with id and name, then rethrown unchanged.
			WorkflowUtils.isValid(domain, w);
		} catch (WorkflowException ex) {
			// Log, and re-throw. Log here is debugging failures
			log.error("Invalid workflow, unable to submit, workflow id = " + w.getId() + ", workflow name = " + w.getName(), ex);
			throw ex; 
		}
		
		// Only administrators may resubmit a workflow that is in a read-only queue
		Workflow existingWf = findSubmittedWorkflowById(w.getId());
		// Only the entry currently in the submitted list is compared. A non-administrator cannot
		// replace a submitted workflow whose queue is read-only.
		if (existingWf != null && 
		              WorkflowQueueList.isReadOnly(existingWf.getQueueName()) && 
			          !caller.containsSituateGroup("Administrators")) {
			throw new PermissionDeniedException("readOnlyQueue", null);
		}

		// Check that the builtin queue is not used
		if (w.getType() == -1 && !caller.containsSituateGroup("Administrators")) {
			log.warn("User is not an administrator, cannot submit workflow to builting queue");
			throw new PermissionDeniedException("builtinWorkflow", null);
		}
		
		// Ensure that if the group is not NULL, that the group exists
		if (w.getGroup() != null && w.getGroup().length() > 0) {

			// The group is looked up within the workflow's own queue. A group of the same name in
			// another queue does not satisfy this check.
			Group g = groupMgr.findGroup(w.getQueueName(), w.getGroup());
			if (null == g) {
				throw new WorkflowException("groupOrQueueNotExist", new Attribute[0]);
			}
			
			//
			// Check that the caller can write into the group
			//
			try {
				Acl a = g.getAcl();
				if (null == a) {
					log.error("Error: the acl returned on group, w.getGroup(), was null");
				}
				// A denial arrives as PermissionDeniedException and is rethrown as
				// workflowGroupWrite with the group name attached.
				Acl.hasPermission(caller, g.getAcl(), "Write", null);
			} catch (PermissionDeniedException ex) {
				throw new PermissionDeniedException("workflowGroupWrite", new Attribute[] {
						new Attribute(g.getName())
				}, ex);
			}
		}
		
		// containsChanges ends up true only when an approved workflow with the same id already
		// exists, marking a changed version of an approved workflow.
		w.setContainsChanges(false);
		if (caller != null) {
			w.setSubmittedBy(caller.getLoginUser().getName());
		} else {
			// This placeholder is recorded when there is no caller, as during deployment.
			w.setSubmittedBy("<SituateDeployer>");
		}
		w.setTimeSubmitted(new Date());
		// Set approvals to false, if this is a new submission
		w.removeApprovalsOnSubmission();

		// amd is 0 for a first submission and becomes 1 only when an earlier submitted entry with
		// the same id is replaced. sendNotify receives it, so listeners can tell a resubmission
		// from a new one.
		int amd = 0;
		WorkflowContainer w3 = getApprovedWorkflow(w.getId());
		if (w3 != null) {
			w.setContainsChanges(true);
		}

		// Remove it if it's in submitted, and place it on the end of the list
		WorkflowBaseContainer w2 = getSubmittedWorkflow(w.getId());
		if (w2 != null) {
			amd = 1;
			synchronized (this) {
				submittedList.remove(w2);
			}
		}
		// Reject another workflow with the same name in the same group
		synchronized (this) {
			// Only a different id with the same name in a matching group is rejected. The entry
			// with the same id was already removed above, and the id check skips it as well.
			for (WorkflowBaseContainer wbc0 : submittedList) {
				if (!w.getId().equals(wbc0.getWorkflow().getId())) {
					if (wbc0.getWorkflow().getName().equals(w.getName())) {
						if (isGroupMatch(wbc0.getWorkflow(), w)) {
							// Throw an error
							log.warn("Unable to submit workflow, another workflow with the same name already exists in submitted queue");
							throw new WorkflowException("workflowSubmittedNameAlreadyExistsInGroup", null);
						}
					}
				}
			}
			// Check Approved
			for (WorkflowContainer wc0 : approvedList) {
				if (!w.getId().equals(wc0.getWorkflow().getId())) {
					if (wc0.getWorkflow().getName().equals(w.getName())) {
						if (isGroupMatch(wc0.getWorkflow(), w)) {
							// Approved entries that are copies (getCopyOf set) never block a name.
							// Only an original approved workflow does.
							if (wc0.getWorkflow().getCopyOf() == null) { //copies are skipped
								// Throw an error
								log.warn("Unable to submit workflow, another workflow with the same name already exists in approved queue");
								throw new WorkflowException("workflowApprovedNameAlreadyExistsInGroup", null);
							}
						}
					}
				}
			}
		}

		Queue q = WorkflowQueueList.getQueue(w.getQueueName());
		WorkflowBaseContainer c = null;
		c = new WorkflowBaseContainerImpl(this, q, w);
		submittedList.add(c);
		log.info(getUniqueName(w) + ": submitted by " + w.getSubmittedBy());
		q.saveSubmitted(w);
		
		// Notify listeners
		sendNotify(w, true, amd);

		if (null != al) {
			// Audit event 257 records the replaced submitted workflow as the previous value, or
			// null for a first submission. The user name is null when there is no caller, as
			// during deployment.
			al.log(257, null, null, w.getId(), w.getName(), w.getGroup(),
                       "Workflow", (caller!=null) ? caller.getSituateUser().getName() : null, AuditLogger.KEYS_WORKFLOW,
                       new String[] { w.getName(), w.getId() }, (w2 != null) ? w2.getWorkflow() : null, "Workflow, " + w.getName() + ", was submitted", null, null);
		}
	}
	
	private ValidationEngine ve;
	
	/**
	 * Separate validation method
	 */
	public void validateWorkflows(Principal caller, ValidationSession vs) {
		log.info("Asked to validate session");
		ve.validate(caller, vs, false);
	}
	
	public boolean isSubmitApproveDebug() {
		// Debug output is on if either the logger is at debug level or the module flag
		// log_submit_approve is set.
		return (log.isDebugEnabled() || mcl.isDebugEnabled("log_submit_approve"));
	}
	
	/**
	 * This is a batch submit. Validation and all list updates happen under one lock. On validation
	 * errors the session is returned and nothing changes. On success it returns null.
	 */
	public ValidationSession submitWorkflowsOld(Principal caller, Workflow[] w) throws DirectoryException {
		ValidationSession vs = new ValidationSession();
		boolean debug = isSubmitApproveDebug();
			
		if (w == null || w.length == 0) {
			if (debug) {
				log.info("WFM: submitWorkflows called with an empty or null workflow list");
			}
			return vs;
		}
		vs.addWorkflows(w);
		
		WorkflowBaseContainer old[] = new WorkflowBaseContainer[w.length];
		
		int amd[] = new int[w.length];
		for (int i=0; i<w.length; i++) {
			amd[i] = 0;
			if( w[i] != null && (w[i].getAcl() == null || "".equals( w[i].getAcl().encodedAcl )) ) {
				//no acl defined, so build one from the Caller
				WorkflowUtils.AclAndUser aau = WorkflowUtils.buildAclForNewWorkflow(caller);
				w[i].setAcl(aau.acl);
			}
		}
		
		// One timestamp is shared by every workflow in the batch.
		Date now = new Date();
		synchronized (this) {
			// Validation runs while holding the lock, so the list it checks is the same list the
			// following loop modifies.
			ve.validate(caller, vs, true);
			if (debug) {
				log.info("WFM: User " + caller.getSituateUser().getName());
				for (int i = 0 ; i < w.length; i++) {
					log.info("WFM:     submitting: " + w[i].getName() + ", id = " + w[i].getId());
				}
			}
			
			// If there are validation errors, return
			if (vs.containsErrors()) {
				if (debug) {
					for (ValidationSession.ValidationEntry e : vs.getEntries()) {
						if (e.getValidationErrors() != null && e.getValidationErrors().size() > 0) {
							log.info("WFM: workflow: " + e.getWorkflow().getName() + ", id = " + e.getWorkflow().getId() + ": ");
							for (ValidationError vex : e.getValidationErrors()) {
								try {
									log.info("    " + JSONUtils.convertToJSON(2, null, vex));
								} catch (NoJSONMappingException e1) {
								}
							}
						}
					}
				}
				return vs;
			}

			Queue queue = null;
			String qn = null;
			
			// The submit operations cannot cross queues
			for (Workflow wx : w) {
				// The queue comes from the first workflow. Any later workflow naming a different
				// queue rejects the whole batch before anything is added or saved.
				if (qn == null) {
					qn = wx.getQueueName();
					queue = WorkflowQueueList.getQueue(wx.getQueueName());
				} else if (!qn.equals(wx.getQueueName())){
					throw new WorkflowException("submitCrossesQueues", null);
				}
			}
			
			// If the queue is not found, fail
			if (queue == null) {
				throw new WorkflowException("queueNotFound", null);
			}
			
			// OK, add/save
			for (int i=0; i<w.length; i++) {
				Workflow wx = w[i];
				WorkflowBaseContainer existingSubmitted = getSubmittedWorkflow(wx.getId());
				WorkflowContainer existingApproved = findApplicationTemplate(wx.getId());

				wx.setContainsChanges(false);
				wx.setSubmittedBy(caller.getLoginUser().getName());
				wx.setTimeSubmitted(now);
				wx.removeApprovalsOnSubmission();
					
				if (existingApproved != null) {
					wx.setContainsChanges(true);
				}
					
				if (existingSubmitted != null) {
					amd[i] = 1;
					submittedList.remove(existingSubmitted);
					old[i] = existingSubmitted; 
				}

				WorkflowBaseContainer c = new WorkflowBaseContainerImpl(this, queue, w[i]);
				submittedList.add(c);
				queue.saveSubmitted(wx);
			}
		}
		// This runs after the synchronized block, so sendNotify and the audit logger are called
		// without holding the manager's lock.
		for (int i=0; i<w.length; i++) {
			Workflow wx = w[i];
			log.info(getUniqueName(wx) + ": submitted by " + wx.getSubmittedBy());
			sendNotify(wx, true, amd[i]);
			
			Workflow oldWf = null;
			if (old[i] != null) { oldWf = old[i].getWorkflow(); }
			if (null != al) {
				al.log(257, null, null, wx.getId(), wx.getName(), wx.getGroup(),
	                       "Workflow", caller.getSituateUser().getName(), AuditLogger.KEYS_WORKFLOW,
	                       new String[] { wx.getName(), wx.getId() }, oldWf, "Workflow, " + wx.getName() + ", was submitted", null, null);
			}
		}
		return null;
	}

	
	/**
	 * This works like submitWorkflowsOld, but null entries raise BadArgumentException, missing ids
	 * get a GUID, and a null encodedAcl counts as no ACL. The cleaned session is returned on
	 * success too.
	 */
	public ValidationSession createWorkflows(Principal caller, Workflow[] w) throws DirectoryException {
		ValidationSession vs = new ValidationSession();
		boolean debug = isSubmitApproveDebug();
			
		if (w == null || w.length == 0) {
			if (debug) {
				log.info("WFM: submitWorkflows called with an empty or null workflow list");
			}
			return vs;
		}
		
		Situate s = SituateFactory.getInstance();
		
		WorkflowBaseContainer old[] = new WorkflowBaseContainer[w.length];
		int amd[] = new int[w.length];
		for (int i=0; i<w.length; i++) {
			Workflow wx = w[i];
			
			if (wx == null) {
				throw new BadArgumentException();
			}
			
			if (wx.getId() == null || wx.getId().isEmpty()) {
				wx.setId(s.makeGUID());
			}

			amd[i] = 0;
			if (wx.getAcl() == null || 
					wx.getAcl().encodedAcl == null ||
					wx.getAcl().encodedAcl.isEmpty() ) {
				//no acl defined, so build one from the Caller
				WorkflowUtils.AclAndUser aau = WorkflowUtils.buildAclForNewWorkflow(caller);
				w[i].setAcl(aau.acl);
			}
		}
		
		vs.addWorkflows(w);
		
		Date now = new Date();
		synchronized (this) {
			ve.validate(caller, vs, true);
			if (debug) {
				log.info("WFM: User " + caller.getSituateUser().getName());
				for (int i = 0 ; i < w.length; i++) {
					log.info("WFM: createWorkflows: submitting: " + w[i].getName() + ", id = " + w[i].getId());
				}
			}
			
			// If there are validation errors, return
			if (vs.containsErrors()) {
				// Inner error detail is stripped before the session goes back to the caller.
				vs.cleanup();  //remove all inner error info (not needed in this call)  
				if (debug) {
					try {
						log.info("WFM: createWorkflows: validation error: " + JSONUtils.convertToJSON(2, null, vs));
					} catch (NoJSONMappingException e1) {
					}
				}
				return vs;
			}

			Queue queue = null;
			String qn = null;
			
			// The submit operations cannot cross queues
			for (Workflow wx : w) {
				if (qn == null) {
					qn = wx.getQueueName();
					queue = WorkflowQueueList.getQueue(wx.getQueueName());
				} else if (!qn.equals(wx.getQueueName())){
					throw new WorkflowException("submitCrossesQueues", null);
				}
			}
			
			// If the queue is not found, fail
			if (queue == null) {
				throw new WorkflowException("queueNotFound", null);
			}
			
			// OK, add/save
			for (int i=0; i<w.length; i++) {
				Workflow wx = w[i];
				WorkflowBaseContainer existingSubmitted = getSubmittedWorkflow(wx.getId());
				WorkflowContainer existingApproved = findApplicationTemplate(wx.getId());

				wx.setContainsChanges(false);
				wx.setSubmittedBy(caller.getLoginUser().getName());
				wx.setTimeSubmitted(now);
				wx.removeApprovalsOnSubmission();
					
				if (existingApproved != null) {
					wx.setContainsChanges(true);
				}
					
				if (existingSubmitted != null) {
					amd[i] = 1;
					submittedList.remove(existingSubmitted);
					old[i] = existingSubmitted; 
				}

				WorkflowBaseContainer c = new WorkflowBaseContainerImpl(this, queue, w[i]);
				submittedList.add(c);
				queue.saveSubmitted(wx);
			}
		}
		for (int i=0; i<w.length; i++) {
			Workflow wx = w[i];
			log.info(getUniqueName(wx) + ": submitted by " + wx.getSubmittedBy());
			sendNotify(wx, true, amd[i]);
			
			Workflow oldWf = null;
			if (old[i] != null) { oldWf = old[i].getWorkflow(); }
			if (null != al) {
				al.log(257, null, null, wx.getId(), wx.getName(), wx.getGroup(),
	                       "Workflow", caller.getSituateUser().getName(), AuditLogger.KEYS_WORKFLOW,
	                       new String[] { wx.getName(), wx.getId() }, oldWf, "Workflow, " + wx.getName() + ", was submitted", null, null);
			}
		}
		vs.cleanup();  //remove all inner error info (not needed in this call)
		return vs;
	}
	
	/**
	 * preserveAcl keeps the submitted ACL and is allowed only for members of Administrators.
	 * Otherwise the ACL is rebuilt from the caller.
	 */
	public ValidationSession newWorkflows(Principal caller, Workflow[] w, boolean preserveAcl) throws DirectoryException {
		boolean debug = isSubmitApproveDebug();
		if (preserveAcl) {
			if (!caller.containsSituateGroup("Administrators")) {
				if (debug) {
					log.error("WFM: submitWorkflows: preserveAcl requested but caller is not an Administrator");
				}
				throw new PermissionDeniedException();
			}
		}
			
		ValidationSession vs = new ValidationSession();
		if (w == null || w.length == 0) {
			if (debug) {
				log.info("WFM: submitWorkflows: called with an empty or null workflow list");
			}
			return vs;
		}
		
		Situate s = SituateFactory.getInstance();
		for (int i=0; i<w.length; i++) {
			Workflow wx = w[i];
			
			if (wx == null) {
				throw new BadArgumentException();
			}
			// Every input is copied and given a new GUID, and the caller's array entries are
			// replaced by these copies. The result is always new workflows, never replacements.
			wx = wx.copyForNew();
			wx.setId(s.makeGUID());
			
			if (preserveAcl) {
				log.warn("Warning: submit on workflow " + wx.getId() + ", name = " + wx.getName() + ", preserve ACL set to true");
				// The preserved ACL is moved to this manager's domain.
				wx.getAcl().changeSituateDomain(domain);
				// For document versions below 8 the run-as user comes from the ACL's suid user,
				// when one is set.
				if (wx.getWorkflowDocumentVersion() < 8) { //older documents: take runAsUser from the suid user of the acl
					Acl a = wx.getAcl();
					if (a.isSuid()) {
						PrincipalName pn = a.getSuidUser();
						if (pn != null) {
							wx.setRunAsUser( pn.getName() );
						}
					}
				}
			} else {
				WorkflowUtils.AclAndUser aau = WorkflowUtils.buildAclForNewWorkflow(caller);
				Acl a = aau.acl;
				String u = aau.user;

				//append the runasuser for older workflows only
				if (u == null) { 
					u = caller.getSituateUser().getName();
				}
				
				if (wx.getWorkflowDocumentVersion() < 8) {
					//new workflow, and old document format. see if runasuser, or acl is suid
					if (wx.getRunAsUser() != null || (wx.getAcl() != null && wx.getAcl().isSuid())) {
						wx.setRunAsUser(u);  
					}
				}
				wx.setAcl(a);
			}
			
			w[i] = wx;
		}
		
		vs.addWorkflows(w);
		
		Date now = new Date();
		synchronized (this) {
			ve.validate(caller, vs, true);
			if (debug) {
				log.info("WFM: User " + caller.getSituateUser().getName());
				for (int i = 0 ; i < w.length; i++) {
					log.info("WFM: createWorkflows: submitting: " + w[i].getName() + ", id = " + w[i].getId());
				}
			}
			
			// If there are validation errors, return
			if (vs.containsErrors()) {
				vs.cleanup();  //remove all inner error info (not needed in this call)  
				if (debug) {
					try {
						log.info("WFM: createWorkflows: validation error: " + JSONUtils.convertToJSON(2, null, vs));
					} catch (NoJSONMappingException e1) {
					}
				}
				return vs;
			}

			Queue queue = null;
			String qn = null;
			
			// The submit operations cannot cross queues
			for (Workflow wx : w) {
				if (qn == null) {
					qn = wx.getQueueName();
					queue = WorkflowQueueList.getQueue(wx.getQueueName());
				} else if (!qn.equals(wx.getQueueName())){
					throw new WorkflowException("submitCrossesQueues", null);
				}
			}
			
			// If the queue is not found, fail
			if (queue == null) {
				throw new WorkflowException("queueNotFound", null);
			}
			
			// OK, add/save
			for (int i=0; i<w.length; i++) {
				Workflow wx = w[i];

				wx.setContainsChanges(false);
				wx.setSubmittedBy(caller.getLoginUser().getName());
				wx.setTimeSubmitted(now);
				wx.removeApprovalsOnSubmission();

				WorkflowBaseContainer c = new WorkflowBaseContainerImpl(this, queue, w[i]);
				submittedList.add(c);
				queue.saveSubmitted(wx);
			}
		}
		for (int i=0; i<w.length; i++) {
			Workflow wx = w[i];
			log.info(getUniqueName(wx) + ": submitted by " + wx.getSubmittedBy());
			sendNotify(wx, true, 0);
		
			if (null != al) {
				al.log(257, null, null, wx.getId(), wx.getName(), wx.getGroup(),
	                       "Workflow", caller.getSituateUser().getName(), AuditLogger.KEYS_WORKFLOW,
	                       new String[] { wx.getName(), wx.getId() }, null, "Workflow, " + wx.getName() + ", was submitted", null, null);
			}
		}
		vs.cleanup();  //remove all inner error info (not needed in this call)
		return vs;
	}

}
