/*
 * Validates workflow definitions held in a ValidationSession, adding a ValidationError to an entry
 * for each rule its workflow breaks instead of stopping at the first failure. validate first
 * gathers the ids of every workflow in the session, then runs validateWorkflow on each entry, so
 * one workflow's dependency checks can resolve references to another workflow validated alongside
 * it. validateWorkflow checks names, queue, group, triggers, edges, tasks, ACL, run-as user, time
 * zone and notification settings, then queries the workflow's dependencies. Where the session
 * allows it, it gathers replacements for missing dependencies, applies them to the workflow and
 * stores them on the entry. The forSubmit flag adds checks that apply only on submit: read-only
 * queues, the reserved group "2", write permission on the group and name conflicts.
 */
package com.dallara.wf.validate.server;

import com.dallara.situate.Acl;
import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.GroupMgr;
import com.dallara.wf.Queue;
import com.dallara.wf.Workflow;
import com.dallara.wf.Workflow.EdgeRef;
import com.dallara.wf.Workflow.TaskRef;
import com.dallara.wf.Workflow.TriggerRef;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.WorkflowUtils;
import com.dallara.wf.config.ExpressionEdgeConfig;
import com.dallara.wf.config.TriggerConfigObject;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.dependency.Dependency2;
import com.dallara.wf.dependency.DependencyLookup;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;
import com.dallara.wf.dependency.Replacement;
import com.dallara.wf.dependency.server.DependencyLookupServerImpl;
import com.dallara.wf.dependency.server.DependencyQueryEngineImpl;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.model.Group;
import com.dallara.wf.validate.Fix;
import com.dallara.wf.validate.ValidationEngine;
import com.dallara.wf.validate.ValidationError;
import com.dallara.wf.validate.ValidationSession;
import com.dallara.wf.validate.ValidationSession.ValidationEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Holds the domain used to judge ACL validity, the lookup used for user and dependency existence
 * and for finding replacements, the workflow manager for name conflicts and dependency queries,
 * and the group manager for resolving groups; none of them is reassigned after construction.
 */
public class ValidationEngineImpl implements ValidationEngine {

	private static final Log log = LogFactory.getLog(DependencyLookupServerImpl.class);

	private final String domain;
	private final DependencyLookup lookup;
	private final WorkflowMgr wfm;
	private final GroupMgr groupMgr;

	public ValidationEngineImpl(String domain, WorkflowMgr wfm, GroupMgr gm, DependencyLookup lookup) {
		this.lookup = lookup;
		this.domain = domain;
		this.wfm = wfm;
		this.groupMgr = gm;
	}

	@Override
	public void validate(Principal caller, ValidationSession vs, boolean forSubmit) {

		// Ids are gathered before any entry is validated, so the first workflow's dependencies can
		// already resolve to the last workflow in the session; entries without a workflow
		// contribute no id.
		ArrayList<String> additionalWorkflowIds = new ArrayList<String>();

		for(ValidationEntry e : vs.getEntries()) {
			if(e.getWorkflow() != null) {
				additionalWorkflowIds.add(e.getWorkflow().getId());
			}
		}

		for(ValidationEntry e : vs.getEntries()) {
			validateWorkflow(caller, vs, e, additionalWorkflowIds, forSubmit);
		}

	}

	/**
	 * Triggers, edges and tasks share one namespace here, so a trigger and a task with the same
	 * name clash. existingRef is skipped by identity rather than equality, so when two distinct
	 * refs share a name, each finds the other and both are reported as duplicates.
	 */
	private boolean isUnique(Workflow w, Object existingRef, String name) {
		// A missing name is reported as illegal instead.
		if(name == null) { return true; }
		for(TriggerRef t : w.getTriggers()) {
			if(t == existingRef) { continue; }
			if(name.equals(t.getTriggerName())) {
				return false;
			}
		}
		for(EdgeRef e : w.getEdges()) {
			if(e == existingRef) { continue; }
			if(name.equals(e.getEdgeName())) {
				return false;
			}
		}

		for(TaskRef t : w.getTasks()) {
			if(t == existingRef) { continue; }
			if(name.equals(t.getTaskName())) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	private void validateWorkflow(Principal caller, ValidationSession s, ValidationEntry e,
			ArrayList<String> additionalWorkflowIds, boolean forSubmit) {

		Workflow w = e.getWorkflow();

		// Errors never short-circuit: every check below runs and adds to the same entry, so one
		// workflow can collect many errors.
		if(!isValidObjectName(w.getName())) {
			ValidationError ve = new ValidationError();
			ve.setInvalidWhy("illegalObjectName", null);
			e.add(ve);
		}

		if(w.getQueueName() == null || w.getQueueName().isEmpty()) {
			ValidationError ve = new ValidationError();
			ve.setInvalidWhy("nullOrEmptyQueueName", null);
			e.add(ve);
		}
		Queue queue = WorkflowQueueList.getQueue(w.getQueueName());
		// queueDoesNotExist is reported only for a non-empty name, so an empty queue name yields
		// just nullOrEmptyQueueName.
		if(w.getQueueName() != null && !w.getQueueName().isEmpty()) {
			if(queue == null) {
				ValidationError ve = new ValidationError();
				ve.setInvalidWhy("queueDoesNotExist", new Attribute[] { new Attribute(w.getQueueName()) } );
				e.add(ve);
			}
		}

		if(forSubmit) {
			// When the queue could not be found, the read-only check is skipped; that case has
			// already been reported.
			if(queue != null && queue.isReadOnly()) {
				ValidationError ve = new ValidationError();
				ve.setInvalidWhy("queueReadOnly", new Attribute[] { new Attribute(w.getQueueName()) } );
				e.add(ve);
			}
		}

		if(w.getGroup() == null || w.getGroup().isEmpty()) {
			ValidationError ve = new ValidationError();
			ve.setInvalidWhy("nullOrEmptyGroup", null);
			e.add(ve);
		}

		if(forSubmit) {
			if(w.getGroup() != null && w.getGroup().equals("2")) {
				ValidationError ve = new ValidationError();
				ve.setInvalidWhy("lostAndFoundIsReadOnly", null);
				e.add(ve);
			}
		}

		Group g = null;
		// Only null is excluded here, so an empty group string still reaches findGroup and can add
		// groupNotFound next to nullOrEmptyGroup.
		if(w.getGroup() != null && w.getQueueName() != null) {
			g = groupMgr.findGroup(w.getQueueName(), w.getGroup());
			if(g == null) {
				ValidationError ve = new ValidationError();
				ve.setInvalidWhy("groupNotFound", new Attribute[] { new Attribute(w.getGroup()) } );
				e.add(ve);
			}
		}

		if(forSubmit) {

			// The Write permission check runs only when the group resolved; a
			// PermissionDeniedException from it becomes groupPermissionDenied on the entry.
			if(g != null) {
				try {
					Acl a = g.getAcl();
					if(a == null) {
						ValidationError ve = new ValidationError();
						ve.setInvalidWhy("missingGroupAcl", new Attribute[] { new Attribute(w.getGroup()) } );
						e.add(ve);
					}
					Acl.hasPermission(caller, g.getAcl(), "Write", null);
				} catch (PermissionDeniedException ex) {
					ValidationError ve = new ValidationError();
					ve.setInvalidWhy("groupPermissionDenied", null);
					e.add(ve);
				}
			}

			// The conflict check needs an id, so a workflow without one skips it.
			if(w.getId() != null && w.getGroup() != null && w.getQueueName() != null) {
				if(wfm.containsConflictingName(w.getId(), w.getName(), w.getQueueName(), w.getGroup())) {
					ValidationError ve = new ValidationError();
					ve.setInvalidWhy("nameInUse", null);
					e.add(ve);
				}
			}
		}

		List<TriggerRef> triggerList = w.getTriggers();
		if(triggerList == null || triggerList.isEmpty()) {
			ValidationError ve = new ValidationError();
			ve.setInvalidWhy("emptyTriggerList", null);
			e.add(ve);
		}
		if(triggerList != null) {
			for(TriggerRef t : triggerList) {
				if(!isValidObjectName(t.getTriggerName())) {
					ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_TRIGGER, t.getTriggerName());
					ve.setInvalidWhy("illegalObjectName", null);
					e.add(ve);
				}
				// Each trigger is checked three ways: name syntax, the WorkflowUtils outgoing-edge
				// check, and uniqueness across triggers, edges and tasks.
				if(!WorkflowUtils.hasOneOutgoingEdge(w, t.getTriggerName())) {
					ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_TRIGGER, t.getTriggerName());
					ve.setInvalidWhy("noOutgoingEdge", null);
					e.add(ve);
				}
				if(!isUnique(w, t, t.getTriggerName())) {
					ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_TRIGGER, t.getTriggerName());
					ve.setInvalidWhy("duplicateObjectName", null);
					e.add(ve);
				}
			}
		}

		// option bits: 1 allows Velocity expressions, 2 allows JavaScript
		boolean allowVelocity = (w.getOptions() & 1) != 0;
		boolean allowJS = (w.getOptions() & 2) != 0;

		List<EdgeRef> edgeList = w.getEdges();
		if(edgeList != null && !edgeList.isEmpty()) {
			for(EdgeRef r : edgeList) {
				if(!isValidObjectName(r.getEdgeName())) {
					ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_EDGE, r.getEdgeName());
					ve.setInvalidWhy("illegalObjectName", null);
					e.add(ve);
				}
				// A null config gets missingConfig; instanceof is false for null, so the
				// interpreter checks below are then skipped.
				WorkflowConfigObject wc = r.getEdgeConfigObject();
				if(wc == null) {
					ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_EDGE, r.getEdgeName());
					ve.setInvalidWhy("missingConfig", null);
					e.add(ve);
				}
				if(wc instanceof ExpressionEdgeConfig) {
					ExpressionEdgeConfig ec = (ExpressionEdgeConfig)wc;
					// The else-if chain gives each expression edge at most one interpreter error:
					// a method of 0 gives badInterpMethod, otherwise the JS or template method is
					// rejected when its option bit is clear.
					if(ec.getMethod() == 0) {
						ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_EDGE, r.getEdgeName());
						ve.setInvalidWhy("badInterpMethod", null);
						e.add(ve);
					} else 	if(ec.getMethod() == TriggerVarMap.METHOD_JS_EXPRESSION && !allowJS) {
						ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_EDGE, r.getEdgeName());
						ve.setInvalidWhy("illegalInterpreter", null);
						e.add(ve);
					} else 	if(ec.getMethod() == TriggerVarMap.METHOD_TEMPLATE && !allowVelocity) {
						ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_EDGE, r.getEdgeName());
						ve.setInvalidWhy("illegalInterpreter", null);
						e.add(ve);
					}
				}
				if(!isUnique(w, r, r.getEdgeName())) {
					ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_EDGE, r.getEdgeName());
					ve.setInvalidWhy("duplicateObjectName", null);
					e.add(ve);
				}
			}
		}

		if(w.getTasks() != null && !w.getTasks().isEmpty()) {
			for(TaskRef r : w.getTasks()) {
				if(!isValidObjectName(r.getTaskName())) {
					ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_TASK, r.getTaskName());
					ve.setInvalidWhy("illegalObjectName", null);
					e.add(ve);
				}
				if(r.getTaskConfig() == null) {
					ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_TASK, r.getTaskName());
					ve.setInvalidWhy("missingConfig", null);
					e.add(ve);
				}
				// Tasks that WorkflowUtils.isGroup accepts are exempt from needing an incoming
				// edge.
				if(!WorkflowUtils.isGroup(w, r) && !WorkflowUtils.hasIncomingEdge(w, r.getTaskName())) {
					ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_TASK, r.getTaskName());
					ve.setInvalidWhy("noIncomingEdge", null);
					e.add(ve);
				}
				if(!isUnique(w, r, r.getTaskName())) {
					ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_TASK, r.getTaskName());
					ve.setInvalidWhy("duplicateObjectName", null);
					e.add(ve);
				}
			}
		} else {
			ValidationError ve = new ValidationError();
			ve.setInvalidWhy("emptyTaskList", null);
			e.add(ve);
		}

		Acl a = w.getAcl();
		if(a == null) {
			ValidationError ve = new ValidationError();
			ve.setInvalidWhy("missingAcl", null);
			e.add(ve);
		}
		// ACL validity is judged against this engine's domain.
		if(a != null && !a.isValid(domain)) {
			ValidationError ve = new ValidationError();
			ve.setInvalidWhy("invalidAcl", null);
			e.add(ve);
		}

		// For documents older than version 8 with no explicit run-as user, the user named by the
		// ACL's SUID setting stands in. For example, a version 7 workflow with the SUID flag set
		// and an SUID user present has that user's name checked for existence below.
		String suid = w.getRunAsUser();
		if(suid == null && w.getWorkflowDocumentVersion() < 8 && a != null && a.isFlagSet("SUID")) {
			PrincipalName pn = a.getSuidUser();
			if(pn != null) {
				suid = pn.getName();
			}
		}
		try {
			// The existence check runs with a null principal. A PermissionDeniedException gives
			// the same runAsUser error as a missing user.
			if(suid != null && !lookup.exists(null, DependencyQuery2.OBJ_USER, suid, null)) {
				ValidationError ve = new ValidationError();
				ve.setInvalidWhy("runAsUser", null);
				e.add(ve);
			}
		} catch(PermissionDeniedException ex) {
			ValidationError ve = new ValidationError();
			ve.setInvalidWhy("runAsUser", null);
			e.add(ve);
		}

		// If any trigger requires variables, the workflow must have a run-as user, either explicit
		// or SUID-derived. Only one mustBeSUID error is added, however many triggers need it.
		boolean requiresVars = false;
		if(triggerList != null) {
			for(TriggerRef tr : triggerList) {
				TriggerConfigObject tc = (TriggerConfigObject)tr.getTriggerConfig();
				if(tc == null) {
					ValidationError ve = new ValidationError(DependencyQuery2.ENTITY_TRIGGER, tr.getTriggerName());
					ve.setInvalidWhy("missingConfig", null);
					e.add(ve);
				}
				if(tr.isTriggerRequiresVariables()) {
					requiresVars = true;
				}
			}
			if(requiresVars) {
				if(suid == null || suid.isEmpty()) {
					ValidationError ve = new ValidationError();
					ve.setInvalidWhy("mustBeSUID", null);
					e.add(ve);
				}
			}
		}

		if(w.getTimeZone() == null) {
			ValidationError ve = new ValidationError();
			ve.setInvalidWhy("invalidTimezone", null);
			e.add(ve);
		}

		// notifications
		if(w.getNotify() != 3) {

			if(w.getNotifyWho() == null) {
				ValidationError ve = new ValidationError();
				ve.setInvalidWhy("notifyWhoMissing", null);
				e.add(ve);
			}

			if(w.getNotifyWorkflow() == null) {
				ValidationError ve = new ValidationError();
				ve.setInvalidWhy("notifyWorkflowMissing", null);
				e.add(ve);
			}

			if(w.getNotifyWorkflowTrigger() == null) {
				ValidationError ve = new ValidationError();
				ve.setInvalidWhy("notifyWorkflowTriggerMissing", null);
				e.add(ve);
			}
		}

		// dependencies
		DependencyQuery2 query = new DependencyQuery2(DependencyQuery2.OBJ_ALL, "*", DependencyQuery2.LEVEL_OBJECT);
		// OBJ_ALL with "*" at object level collects every dependency. queryDependencies fills the
		// engine, and its results are read in the loop below.
		DependencyQueryEngine qe = new DependencyQueryEngineImpl(wfm, caller, query);
		e.getWorkflow().queryDependencies(qe);
		// Only the explicit run-as user is logged in here. p stays null when there is none or the
		// login fails, and the existence checks then run with a null principal.
		Principal p = null;
		if(e.getWorkflow().getRunAsUser() != null && !e.getWorkflow().getRunAsUser().isEmpty()) {
			try {
				p = lookup.loginUser(e.getWorkflow().getRunAsUser());
			} catch(DirectoryException ex) {
				ValidationError ve = new ValidationError();
				ve.setInvalidWhy("unableToLogin", null);
				e.add(ve);
			}
		}
		ReplaceSession rs = new ReplaceSession();

		// For each dependency that does not exist: if the session holds a fix for it, the fix
		// target must exist or missingFix is added. Without a fix and with tryFixes set, a
		// replacement found by the lookup is queued, and none gives missingDependency. With
		// tryFixes off, missingDependency is reported directly.
		for(Dependency2 d : qe.getResults()) {
			try {
				// does link point to internal/external workflow
				if(!lookup.exists(p, d.getObjType(), d.getObjectId(), additionalWorkflowIds)) {

					Fix fix = findFix(s, d);
					if(fix == null) {
						// if no fix, check if allowed to try fixes and do a replacement
						if(s.isTryFixes()) {
							try {
								Replacement r = lookup.findReplacement(d, e.getWorkflow());
								if(r != null) {
									rs.addReplacement(r);
								} else {
									ValidationError ve = new ValidationError(d.getEntity(), d.getWorkflowObjectName());
									ve.setInvalidWhy("missingDependency", null);
									ve.setDependency(d);
									e.add(ve);
								}
							} catch(WorkflowException ex) {
								ValidationError ve = new ValidationError(d.getEntity(), d.getWorkflowObjectName());
								ve.setDependency(d);
								// The exception's message key suffix chooses the reason: no match
								// gives missingDependency, several matches give moreThanOne. The
								// error is added with the dependency attached in both cases.
								if(ex.getUserMessageKey().endsWith("importNoMatch")) {
									ve.setInvalidWhy("missingDependency", null);
								} else if(ex.getUserMessageKey().endsWith("importMoreThanOneMatch")) {
									ve.setInvalidWhy("moreThanOne", null);
								}
								e.add(ve);
							}
						} else {
							// report the missing dependency
							ValidationError ve = new ValidationError(d.getEntity(), d.getWorkflowObjectName());
							ve.setInvalidWhy("missingDependency", null);
							ve.setDependency(d);
							e.add(ve);
						}
					} else {
						// if a fix, check if new object id is exists (again might pickup internal)
						if(!lookup.exists(p, fix.getType(), fix.getToObjectId(), additionalWorkflowIds)) {
							ValidationError ve = new ValidationError(d.getEntity(), d.getWorkflowObjectName());
							ve.setInvalidWhy("missingFix", null);
							ve.setDependency(d);
							e.add(ve);
						}
					}
				}
			} catch(PermissionDeniedException ex) {
				ValidationError ve = new ValidationError(d.getEntity(), d.getWorkflowObjectName());
				ve.setInvalidWhy("permissionDenied", null);
				ve.setDependency(d);
				e.add(ve);
			}
		}

		// Replacements are applied only after every dependency has been examined, so the query
		// results are not changed during the loop. The same session, even an empty one, is stored
		// on the entry as the record of what was substituted.
		e.getWorkflow().replace(rs);
		e.setReplaceSession(rs);
	}

	/**
	 * Returns the first fix whose type and source id match the dependency, so with duplicate fixes
	 * the session's list order decides; a null fix list means no fix.
	 */
	private Fix findFix(ValidationSession s, Dependency2 d) {
		if(s.getFixes() == null) { return null; }
		for(Fix f : s.getFixes()) {
			if(d.getObjType() == f.getType() && d.getObjectId().equals(f.getFromObjectId())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Accepts a name that starts with a Java identifier start character and continues with
	 * identifier characters or hyphens. For example, "my-task1" passes, while "1task", "-a" and "a
	 * b" fail at the first character or at the space; null and empty names fail.
	 */
	private boolean isValidObjectName(String s) {
		if(s == null || s.isEmpty()) { return false; }
		if(!Character.isJavaIdentifierStart(s.charAt(0))) { return false; }
		for(int i=1;i < s.length();i++) {
			if(!Character.isJavaIdentifierPart(s.charAt(i)) && s.charAt(i) != '-') { return false; }
		}
		return true;
	}
}
