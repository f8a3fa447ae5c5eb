/*
 * Runtime holder for one workflow. It builds the workflow's variable sets, creates, arms and
 * tracks its triggers, and answers queries about trigger state, next run times and attributes. For
 * a workflow that acts as a system, ready() keeps one managed copy per application dependency: it
 * creates copies from application templates, approves the new ones and shuts down managed children
 * that no dependency references any more. For an application copy, the start SysdTrigger carries
 * the state: controlApplication and setEnableAll set the expected state, and reportSydStatus
 * records the actual state and finishes a pending shutdownAndDestroy. ready() must follow
 * construction before any trigger exists; when it replaces a prior container it takes over that
 * container's managed copies, trigger flags and queued runs.
 */
package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.Any;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DangerLevel;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.SitEvent;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.UserPrompt2;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SitEventHelper;
import com.dallara.situate.audit.AuditLogQuery;
import com.dallara.situate.cmdb2.CMDBException;
import com.dallara.situate.datetime.TimeAndZone;
import com.dallara.situate.datetime.TimeAndZoneAndTrigger;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.monitor.Alert;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.task.TaskData;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.config.ApplicationTaskConfig;
import com.dallara.wf.config.ManualTriggerConfig;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.config.TriggerConfigObject;
import com.dallara.wf.dependency.Dependency2;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.server.DependencyQueryEngineImpl;
import com.dallara.wf.schedule.CalendarProvider;
import com.dallara.wf.schedule.Schedule;
import com.dallara.wf.task.status.SysdStatus;
import com.dallara.wf.trigger.ScheduleTrigger;
import com.dallara.wf.trigger.SysdTrigger;
import com.dallara.wf.var.VarEvalContext;
import com.dallara.wf.var.log.RecordEntry;

import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

public class WorkflowContainerImpl extends WorkflowBaseContainerImpl implements
		WorkflowContainer {
	private static final Log log = LogFactory.getLog(WorkflowContainerImpl.class);
	/**
	 * Set by updateNextRuntime when at least one enabled trigger reports a next execution time;
	 * nextRuntimeExists, getAttributes and hasNextExecution read it.
	 */
	private boolean hasNextRuntime;

	/**
	 * Live Trigger objects, created only in ready(). The list itself is the monitor for every scan
	 * or change, and unready() disarms the triggers without removing them from it.
	 */
	private final LinkedList<Trigger> triggerList = new LinkedList<Trigger>();

	private final WorkflowFactory factory;
	/**
	 * Filled once by the constructor from the workflow definition and passed to the group
	 * injection in buildVarSet. notifyCIChange and notifyGroupChange scan it by type code to
	 * decide whether the variable sets must be rebuilt.
	 */
	private final List<RuntimeResource> runtimeResources = new ArrayList<RuntimeResource>();
	/**
	 * Built by buildVarSet only when workflow option bit 1 is set; null until then.
	 */
	private AbstractVariableSet legacyRootSet;
	/**
	 * Built by buildVarSet only when workflow option bit 2 is set; getRunAsUser uses the null
	 * state of both sets to decide whether it must build them first.
	 */
	private AbstractVariableSet wcVarSet;
	/**
	 * Non-null exactly while the last variable set build failed; isContainerError tests it, and
	 * the next build that reaches the end of buildVarSet closes and clears it.
	 */
	private Alert rootVarSetAlert = null;
	/**
	 * Alert raised by notifyComplete for an unsuccessful run and closed again by the next
	 * successful one.
	 */
	private Alert lastStatus = null;
	/**
	 * Guarded by this; lets the managed-copy and trigger setup in ready() run only once per
	 * container, and updateTriggers acts only once it is true.
	 */
	private boolean readyCalled = false;
	/**
	 * Recomputed on each updateNextRuntime: true when an enabled trigger is both active and set to
	 * run again.
	 */
	private boolean isInQueue = false;

	/**
	 * What the user asked the application to be (running or stopped), as opposed to
	 * sysdActualState. The constructor overwrites this default from the workflow's systemd-enabled
	 * flag.
	 */
	private int sysdExpectedState = WorkflowMgr.SYSD_STATE_RUNNING;

	// Collection of triggers for SystemD. Only the startTrigger is supported in
	// workflowSystemD.
	private HashMap<String, SysdTrigger> sdTriggers = null;

	/**
	 * Attributes from the most recent reportSydStatus call; getAttributes copies them over its own
	 * entries.
	 */
	private Attributes additionalAttrs = null;

	/**
	 * Forwards a security change for one user to every live trigger while holding the trigger list
	 * lock.
	 */
	@Override
	public void notifyUserSecurityChange(String userName) {
		log.info(getUniqueName() + ", notify security change, size = "
				+ triggerList.size());
		synchronized (triggerList) {
			for (Trigger t : triggerList) {
				t.notifyUserSecurityChange(userName);
			}
		}
	}

	/**
	 * One application dependency of a system workflow and the container that serves it. ready()
	 * treats the three flags as per-pass markers: found keeps the entry in the list, created asks
	 * for its container to be readied, and copyFound records that an existing managed child was
	 * matched, so the container needs no approval.
	 */
	public class ManagedCopy {
		private boolean created;
		private final Dependency2 dependency;
		private WorkflowContainer container;
		private boolean found;
        boolean copyFound;
        
        
		private Alert managedCopyAlert;

		/**
		 * A copy built during a ready() pass starts found and created but not copyFound, so it
		 * survives the cleanup loop and its container receives ready(null).
		 */
		public ManagedCopy(Dependency2 d) {
			this.dependency = d;
			this.found = true;
			this.created = true;
			copyFound = false;
		}

		public boolean isCopyFound() {
            return copyFound;
        }

        public void setCopyFound(boolean copyFound) {
            this.copyFound = copyFound;
        }

        public Dependency2 getDependency() {
			return dependency;
		}

		public boolean isFound() {
			return found;
		}

		public void setFound(boolean found) {
			this.found = found;
		}

		public WorkflowContainer getContainer() {
			return container;
		}

		public boolean isCreated() {
			return created;
		}

		public void setCreated(boolean created) {
			this.created = created;
		}

		private void setContainer(WorkflowContainer c) {
			this.container = c;
		}

		/**
		 * Only the not-found alert is released; the container is shut down or removed by the
		 * callers.
		 */
		private void destroy() {
			clearNotFoundAlert();
		}

		/**
		 * Lazily creates a single alert through the outer container and updates it on each call,
		 * so repeated misses reuse one alert per copy.
		 */
		private void setNotFoundAlert() {
			if (managedCopyAlert == null) {
				managedCopyAlert = WorkflowContainerImpl.this.createForWorkflow();
			}
			managedCopyAlert.update(2, 0, "1.20.2.2.5", new Attribute[0]);
		}

		/**
		 * Closes the alert and drops the reference so a later miss starts a fresh one.
		 */
		private void clearNotFoundAlert() {
			if (managedCopyAlert != null) {
				managedCopyAlert.close();
				managedCopyAlert = null;
			}
		}
	}

	/**
	 * Guarded by its own monitor. Filled in ready(), carried over from a prior container, and
	 * emptied by delete().
	 */
	private final ArrayList<ManagedCopy> managedCopies = new ArrayList<ManagedCopy>();

	/**
	 * Context for ordinary variable evaluation; expressions run as the principal that getPrincipal
	 * returns for this container.
	 */
	public class EmVarEvalContext implements VarEvalContext {
		@Override
		public Principal getEffectiveUser() {
			return WorkflowContainerImpl.this.getPrincipal();
		}

		@Override
		public int getLogLevel() {
			// The level starts at 3; option bit 4 lowers it to 2 and bit 8 to 1, and bit 8 wins
			// when both are set. Example: options 12 has both bits, so the result is 1.
			int logLevel = 3;
			if ((w.getOptions() & 4) != 0) {
				logLevel = 2;
			}
			if ((w.getOptions() & 8) != 0) {
				logLevel = 1;
			}

			return logLevel;
		}

		@Override
		public void log(RecordEntry re) {
			// Only levels below 3 keep records. They collect in the outer container's debugRecords
			// under the vc lock until buildVarSet clears them and copyDebugToLog copies them out.
			if (getLogLevel() >= 3) {
				return;
			}
			synchronized (vc) {
				if (debugRecords == null) {
					debugRecords = new ArrayList<RecordEntry>();
				}
				debugRecords.add(re);
			}
		}
	}

	/**
	 * Same logging rules as EmVarEvalContext, but evaluation runs as the manager's admin user;
	 * getRunAsUser uses it while it expands the run-as user itself.
	 */
	public class PreStartEmVarEvalContext implements VarEvalContext {
		@Override
		public Principal getEffectiveUser() {
			return WorkflowContainerImpl.this.wfm.getAdminUser();
		}

		@Override
		public int getLogLevel() {
			int logLevel = 3;
			if ((w.getOptions() & 4) != 0) {
				logLevel = 2;
			}
			if ((w.getOptions() & 8) != 0) {
				logLevel = 1;
			}

			return logLevel;
		}

		@Override
		public void log(RecordEntry re) {
			if (getLogLevel() >= 3) {
				return;
			}
			// Locks on the outer vc, not on this object, so records from both context types go to
			// the one shared list under one lock.
			synchronized (vc) {
				if (debugRecords == null) {
					debugRecords = new ArrayList<RecordEntry>();
				}
				debugRecords.add(re);
			}
		}
	}

	/**
	 * The workflow manager may be null; then the time zone checks and the variable set build are
	 * skipped, though the runtime resources are still collected.
	 */
	public WorkflowContainerImpl(WorkflowMgr workflowMgr, Queue q, Workflow w,
			WorkflowFactory f) {
		super(workflowMgr, q, w);
		this.factory = f;
		// The expected sysd state follows the stored systemd-enabled flag, so a container rebuilt
		// for a disabled application starts out stopped.
		this.sysdExpectedState = w.getSystemdEnabled() ? WorkflowMgr.SYSD_STATE_RUNNING : WorkflowMgr.SYSD_STATE_STOPPED;

		// Collect the runtime resources of the workflow.
		w.findRuntimeResources(runtimeResources);

		// Check the time zones of the dependencies.
		if (workflowMgr != null) {
			// Finds every time zone the workflow refers to, queried at workflow level as the admin
			// user, and has the manager check each zone id.
			DependencyQuery2 query = new DependencyQuery2(DependencyQuery2.OBJ_TIMEZONE, "*", DependencyQuery2.LEVEL_WORKFLOW);
			DependencyQueryEngine e = new DependencyQueryEngineImpl(wfm,
					wfm.getAdminUser(), query);
			getWorkflow().queryDependencies(e);
			for (Dependency2 d : e.getResults()) {
				wfm.checkTimezone(d.getObjectId());
			}

			// Runtime resources can depend upon aux data, so the varSet is
			// built here
			buildVarSet(false, null);
		}
	}

	/**
	 * Sysd support
	 * 
	 */
	@Override
	public synchronized void addSysdTrigger(SysdTrigger trigger) {
		// Created on first use; a trigger with a name already present replaces the earlier one.
		// The rest of the class looks up only the name "start".
		if (sdTriggers == null) {
			sdTriggers = new HashMap<String, SysdTrigger>();
		}
		sdTriggers.put(trigger.getName(), trigger);
	}

	/**
	 * throws NotFoundException when there is no trigger
	 * 
	 * @return SysdStatus
	 */
	@Override
	public SysdStatus getSysdStatus() throws NotFoundException {
		// Only the start trigger carries the status.
		SysdTrigger s = getSysdTrigger("start");
		if (s != null) {
			return s.getStatus();
		} else {
			log.info(getUniqueName() + ": getSysdStatus() no start trigger found");
			throw new NotFoundException();
		}
	}

	/**
	 * Returns the current set of sysd attributes from the start trigger.
	 */
	@Override
	public Attributes getSysdAttributes() {
	    // Returns null rather than throwing when there is no start trigger, unlike getSysdStatus.
	    SysdTrigger t = getSysdTrigger("start");
        if (t==null) {
            return null;
        }
        return t.getSysdAttributes();
	}

	@Override
	public synchronized SysdTrigger getSysdTrigger(String verb) {
		if (sdTriggers != null) {
			return sdTriggers.get(verb);
		}
		return null;
	}

	@Override
	public int getSysdExpectedState() {
		return sysdExpectedState;
	}

	@Override
	public void setSysdExpectedState(int desiredState) {
		// Only stores the value; it does not notify the start trigger or send a change notice, as
		// controlApplication and setEnableAll do.
		sysdExpectedState = desiredState;
	}

	/*
	 * Returns the current state of the application from the start trigger
	 */
	@Override
	public int getSysdActualState() {
		// Returns 0 when there is no start trigger.
		SysdTrigger t = getSysdTrigger("start");
		if (t == null) {
			return 0;
		}
		return t.getActualState();
	}

	@Override
	public void auxDataChanged() {
		if (isDebugEnabled()) {
			try {
				log.debug(getUniqueName() + ": aux data changed: "
						+ JSONUtils.convertToJSON(2, null,
								w.getAuxData()));
			} catch (NoJSONMappingException ex) {
				log.error(getUniqueName() + ": Unable to convert aux data to JSON", ex);
			}
		}
		wfm.auxDataChanged(this);
	}

	/**
	 * Last actual state given to reportSydStatus, starting as unknown. shutdownAndDestroy finishes
	 * the teardown at once only when this is not the running state.
	 */
	private int sysdActualState = WorkflowMgr.SYSD_STATE_UNKNOWN;

	/**
	 * Makes unready() act once; ready() resets it so a container that replaces an unreadied one
	 * can be unreadied again.
	 */
	private boolean unreadyCalled = false;

	/**
	 * Called with each actual sysd state. It records the state and attributes, completes a pending
	 * teardown, informs listeners, sends a change notice and, when needCIBuild is set, rebuilds
	 * CIs.
	 */
	@Override
	public void reportSydStatus(int actualState, int subState,
			final Attributes at) {
		// Written before the lock is taken, so shutdownAndDestroy called from within the switch
		// below already sees the new value.
		sysdActualState = actualState;
		synchronized (this) {
			if (isDebugEnabled()) {
				log.debug(getUniqueName() + ": sysd state change, actualState = "
						+ actualState + ", needCIBuild = " + needCIBuild);
			}

			additionalAttrs = at;
			switch (actualState) {
			// With a teardown pending, an unknown state ends the call early: listeners are not
			// told, no notice is sent and no CI build runs.
			case WorkflowMgr.SYSD_STATE_UNKNOWN:
				if (shutdownDestroy) {
					return;
				}
				break;
			// With a teardown pending, a stopped application lets shutdownAndDestroy proceed: the
			// actual state is no longer running, so it unreadies and deletes the copy.
			case WorkflowMgr.SYSD_STATE_STOPPED:
				if (shutdownDestroy) {
					shutdownAndDestroy();
				}
				break;
			// A failed application is torn down the same way as a stopped one.
			case WorkflowMgr.SYSD_STATE_FAILED:
				if (shutdownDestroy) {
					shutdownAndDestroy();
				}
				break;
			default:
				break;
			}
		}
		// Each listener runs in its own try block, so one failing listener does not keep the
		// others from being told.
		synchronized (sysdListeners) {
			for (SysdListener l : sysdListeners) {
				try {
					l.sysdStateChanged(actualState, subState, at);
				} catch (Throwable ex) {
					log.error("Unexpected exception dispatching sysd change event",
							ex);
				}
			}
		}

		wfm.sendNotify(this, false, 1);
		if (needCIBuild) {
			buildCIs();
		}
	}

	/**
	 * Only applications forward instance state changes, and only to the start trigger; other
	 * workflows ignore them.
	 */
	@Override
	public void setState(WorkflowInstance wi, int state, TaskData lastTaskData) {
		if (WorkflowUtils.isApplication(wi.getWorkflow())) {
			SysdTrigger st = getSysdTrigger("start");
			if (st != null) {
				st.notifyActionChange(wi, state, lastTaskData);
			}
		}
	}

	/*
	 * Throws exception if not allowed to delete.
	 * 
	 * @throws WorkflowException
	 */
	@Override
	public boolean canDelete(Workflow replacement, List<WorkflowContainer> locks)
			throws WorkflowException {
		if (isDebugEnabled()) {
			log.info(getUniqueName() + ": canDelete called");
		}

		// A workflow whose group is the string "2" may always be deleted, before any of the type
		// checks below.
		if ("2".equals(getWorkflow().getGroup())) {
			return true;
		}

		// Applications are never deletable through this path; the exception carries the message
		// key and no attributes.
		if (WorkflowUtils.isApplication(getWorkflow())) {
			throw new WorkflowException("cannotDeleteApplication", new Attribute[0]);
		} else if (WorkflowUtils.isApplicationTemplate(getWorkflow())) {
			/*
			 * Return true if it is being approved (There will be a replacement)
			 */
			if (replacement != null) {
				if (isDebugEnabled())
					log
							.info(getUniqueName()
									+ ": canDelete: its an application template that is being approved, not removed. This is OK.");
				return true;
			}

			if (isDebugEnabled())
				log
						.info(getUniqueName()
								+ ": canDelete: its an application template so we need to be sure no applications exist that use this template");
			// Looks for applications that name this template id, queried as the admin user.
			DependencyQuery2 query = new DependencyQuery2(DependencyQuery2.OBJ_APPLICATION, w.getId(), DependencyQuery2.LEVEL_WORKFLOW);
			List<Dependency2> results = wfm.queryDependencies(wfm
					.getAdminUser(), query, false);
			if (isDebugEnabled()) {
				try {
					log
							.info(getUniqueName()
									+ ": canDelete: query results are: "
									+ JSONUtils.convertToJSON(
											2, null,
											results));
				} catch (NoJSONMappingException ex) {
					log.error("Unexpected error converting query response to JSON for logging", ex);
				}
			}

			// Only the first dependency is named in the exception, even when several applications
			// use the template.
			if (results.isEmpty()) {
				return true;
			}

			Dependency2 d = results.get(0);
			throw new WorkflowException("cannotDeleteTemplateInUse",
					new Attribute[] {
							new Attribute(d.getWorkflowName()),
							new Attribute(d.getWorkflowId()) });
		} else if (WorkflowUtils.isSystem(getWorkflow())) {
			// Check if any apps in production are running
			if (isDebugEnabled()) {
				log
						.info(getUniqueName()
								+ ": canDelete: its a system so there can be no running applications");
			}

			WorkflowContainer found = null;
			// The start trigger of every managed copy is locked before any is checked, so no copy
			// can change state between the checks. When locks is given, they are recorded in it
			// and still held when this method returns or throws, so the caller can release them.
			// Otherwise they are released once the checks are done.
			synchronized (managedCopies) {

				// LOCK ALL APPLICATIONS
				for (ManagedCopy mc : managedCopies) {
					WorkflowContainer c = mc.getContainer();
					if (c != null) {
						c.lock();
						if (locks != null) {
							locks.add(c);
						}
					}
				}

				// The scan does not stop at the first match; found ends up as the last copy whose
				// start trigger refuses deletion.
				for (ManagedCopy mc : managedCopies) {
					WorkflowContainerImpl c = (WorkflowContainerImpl) mc
							.getContainer();
					if (c != null) {
						SysdTrigger t = c
								.getSysdTrigger("start");
						if (t != null) {
							if (!t.canDelete()) {
								found = c;
							}
						}
					}
				}

				if (locks == null) {
					for (ManagedCopy mc : managedCopies) {
						WorkflowContainer c = mc.getContainer();
						if (c != null) {
							c.unlock();
						}
					}
				}
			}

			// Copies without a container or without a start trigger never block deletion.
			if (found == null) {
				return true;
			}

			throw new WorkflowException("cannotDeleteActiveApplication",
					new Attribute[] {
							new Attribute(found.getWorkflow().getName()),
							new Attribute(found.getWorkflow().getId()) });
		}
		// Workflows that are neither application, template nor system may always be deleted.
		return true;
	}

	@Override
	public void lock() {
		// Only the start trigger is locked.
		SysdTrigger t = getSysdTrigger("start");
		if (t != null) {
			t.lock();
		}
	}

	@Override
	public void unlock() {
		SysdTrigger t = getSysdTrigger("start");
		if (t != null) {
			t.unlock();
		}
	}

	/**
	 * Cached principal. Once set, getPrincipal returns it without logging in again;
	 * getWorkflowContainerVariableSetForStartup overwrites it with the caller.
	 */
	private Principal lp = null;
	private final EmVarEvalContext vc = new EmVarEvalContext();
	/**
	 * Created on the first kept record; shared by both evaluation contexts and guarded by vc.
	 */
	private ArrayList<RecordEntry> debugRecords = null;
	/**
	 * Set by shutdownAndDestroy and never cleared here; while true, stopped or failed sysd reports
	 * complete the teardown.
	 */
	private boolean shutdownDestroy = false;
	/**
	 * Reported by getAttributes and getApplicationCiId; delete() removes the CI with this id when
	 * it is set.
	 */
	private String applicationCiId = null;
	private String runsOnCiId = null;

	/**
	 * Logs in at most until it succeeds: a null result from a failed or absent run-as user is not
	 * cached, so the next call tries again.
	 */
	@Override
	public Principal getPrincipal() {
		if (lp != null) {
			return lp;
		}

		// The class loader is cast to ModuleClassLoader, which performs the service-user login.
		ModuleClassLoader mcl = (ModuleClassLoader) getClass()
				.getClassLoader();

		try {
			PrincipalName suid = getRunAsUser();
			if (suid != null) {
				try {
					lp = mcl.loginServiceUser(suid.getName());
				} catch (Exception ex) {
					log.error(getUniqueName() + ": unable to login as service account, "
							+ suid.getName(), ex);
				}
			}
		} catch (DirectoryException ex) {
			log.error(getUniqueName() + ": unable to login as service account to run workflow",
					ex);
		}
		return lp;
	}

	@Override
	public PrincipalName getRunAsUser() throws DirectoryException {
		ModuleClassLoader mcl = (ModuleClassLoader) getClass()
				.getClassLoader();

		if (w.getWorkflowDocumentVersion() >= 8) {
			String s = w.getRunAsUser();
			if (s == null) {
				return null;
			}

			// If the runsAs varies based on parameters, must evaluate
			if (s.contains("<?") || s.contains("${")) {
				PreStartEmVarEvalContext vcc = new PreStartEmVarEvalContext();

				// Builds the variable sets first, forced and with the pre-start context, when
				// neither set exists yet, so expansion has variables to read.
				if (wcVarSet == null && legacyRootSet == null) {
					buildVarSet(true, vcc);
				}

				s = wfm.getVarEngine().expandString(vcc, "executeAs", s,
						w.getOptions(), true, wcVarSet, legacyRootSet);
			}

			// The resulting name is placed in the "sit-" domain of the module's served domain.
			return new PrincipalName(s, "sit-" + mcl.getServesDomain(), false);
		} else {
			// Without an ACL or an suid setting, pre-version-8 workflows run as no service user
			// and getPrincipal returns null.
			Acl a = w.getAcl();
			if (a == null) {
				log.error(getUniqueName() + ": unable to login as service account. Pre-version 8 workflow has no ACL");
				return null;
			}

			if (a.isSuid()) {
				return a.getSuidUser();
			}

			if (isDebugEnabled()) {
				log.error(getUniqueName() + ": pre-version 8 workflow has no suid, returning null from getRunAsUser()");
			}
			return null;
		}
	}

	/**
	 * Reported as the "assetList" attribute; controlApplication resets it to null when it replaces
	 * the workflow definition.
	 */
	private String assetList = null;

	/**
	 * Synchronized on the container. Any Throwable is caught and logged with the workflow id, and
	 * the attributes set up to that point are still returned.
	 */
	@Override
	public synchronized Attributes getAttributes() {
		Attributes a = new Attributes();
		try {
			a.setAttribute("name", getWorkflow().getName());
			a.setAttribute("lastRun", WorkflowUtils.escapeDate(getWorkflow()
					.getLastRun()));
			// "nextRun" is 0 when no enabled trigger has a next execution time.
			a.setAttribute("nextRun",
					(nextRuntimeExists() ? WorkflowUtils.escapeDate(getWorkflow()
							.getNextRun()) : 0L));
			a.setAttribute("approvedBy", getWorkflow()
					.getApprovedBy());
			a.setAttribute("submittedBy", getWorkflow()
					.getSubmittedBy());
			a.setAttribute("timeApproved", WorkflowUtils.escapeDate(getWorkflow()
					.getTimeApproved()));
			a.setAttribute("timeSubmitted", WorkflowUtils.escapeDate(getWorkflow()
					.getTimeSubmitted()));
			a.setAttribute("containsChanges", getWorkflow()
					.isContainsChanges() ? 1 : 0);
			a.setAttribute("runBy", getWorkflow()
					.getLastRunBy());
			a.setAttribute("triggerList", getTriggerList());
			a.setAttribute("isWorkflowDisabled", isWorkflowDisabled());
			a.setAttribute("hasSchedule", getWorkflow()
					.hasSchedule() ? 1 : 0);
			a.setAttribute("keywords", getWorkflow().getKeywords());
			a.setAttribute("tags", getTagsAsString());
			a.setAttribute("type", getWorkflow().getType());
			a.setAttribute("queue", getWorkflow().getQueueName());
			// Element 0 holds the future run times and element 1 the matching trigger names.
			String[] futureRuntimesAndTriggerNames = wfm
					.getFutureRuntimes(getWorkflow());
			a.setAttribute("futureRuntimes",
					futureRuntimesAndTriggerNames[0]);
			a.setAttribute("futureRuntimesTriggerNames",
					futureRuntimesAndTriggerNames[1]);
			a.setAttribute("description", (getWorkflow()
					.getDescription() == null) ? "" : getWorkflow()
					.getDescription());
			a.setAttribute("isQueued", isInQueue() ? 1 : 0);
			a.setAttribute("systemdEnabled", getWorkflow()
					.getSystemdEnabled() ? 1 : 0);
			a.setAttribute("administrativeDisableMask",
					getWorkflow().getAdministrativeDisableMask());
			a.setAttribute("alertBehavior", getWorkflow()
					.getAlert());
			if (getWorkflow().getGroup() != null) {
				a.setAttribute("group", getWorkflow().getGroup());
			}
			if (getWorkflow().getTimeZone() != null) {
				a.setAttribute("timeZone", getWorkflow()
						.getTimeZone());
			}

			// Aux data is cast to AppAuxData, so the trigger name appears only for workflows that
			// carry it.
			AppAuxData ad = (AppAuxData) w.getAuxData();
			if (ad != null) {
				a.setAttribute("triggerName", ad.getTriggerName());
			}

			if (getWorkflow().getEditorType() != null) {
				a.setAttribute("editorType", getWorkflow()
						.getEditorType());
			}

			a.setAttribute("documentVersion", getWorkflow()
					.getWorkflowDocumentVersion());
			a.setAttribute("copyOf", getWorkflow().getCopyOf());
			a.setAttribute("containedBy", getWorkflow()
					.getContainedBy());

			// Technically not a workflow attribute, but held and provided here.
			a.setAttribute("runsOnCIId", runsOnCiId);
			a.setAttribute("applicationCIId",
					applicationCiId);
			a.setAttribute("assetList", assetList);

			a.setAttribute("options", getWorkflow().getOptions());

			// Sysd attributes are set last, so on a name clash they replace the workflow's own
			// value.
			if (additionalAttrs != null) {
				for (String k : additionalAttrs.getAttributeNames()) {
					Any att = additionalAttrs.getAttribute(k);
					a.setAttribute(k, att);
				}
			}

			if (isTraceEnabled()) {
				log.info(getUniqueName() + ", returning attrs: "
						+ JSONUtils.convertToJSON(2,
								null, a));
			}
		} catch (Throwable ex) {
			String badWorkflowId = "unknown";
			if (getWorkflow() != null) {
				badWorkflowId = getWorkflow().getId();
			}
			log.error("ERROR: An invalid workflow entry found...skipping in search results, workflow id:"
					+ badWorkflowId, ex);
		}

		return a;
	}

	@Override
	public AbstractVariableSet getWorkflowContainerVariableSet() {
		return wcVarSet;
	}

	@Override
	public AbstractVariableSet getWorkflowContainerVariableSetForStartup(
			Principal caller) {
		this.lp = caller;
		buildVarSet(true, null);
		return wcVarSet;
	}

	/**
	 * Acts only when the workflow's alert behaviour is 1. A failed or canceled run raises or
	 * updates lastStatus; a success closes it.
	 */
	@Override
	public void notifyComplete(WorkflowInstance wi) {
		if (w.getAlert() == 1) {
			if (!wi.isSucceeded()) {
				if (lastStatus == null) {
					lastStatus = createForWorkflow();
				}
				// The message id takes suffix 3 for a canceled run and 4 for a failed one; other
				// outcomes keep the bare prefix.
				String id = "1.20.1.";
				if (wi.isCanceled()) {
					id = id + "3";
				} else if (wi.isFailed()) {
					id = id + "4";
				}
				// createForWorkflow can return null, hence the second check.
				if (lastStatus != null) {
					lastStatus.update(2, 0, id, new Attribute[0]);
				}
			} else {
				if (lastStatus != null) {
					lastStatus.close();
					lastStatus = null;
				}
			}
		}
	}

	/**
	 * Builds the directory name of the workflow from its name, id, group and queue and asks the
	 * manager for an alert on it.
	 */
	@Override
	public Alert createForWorkflow() {
		Alert a = null;
		try {
			String name = w.getName();
			// An application is named under its system: "systemName/appName" when the approved
			// system workflow can be found.
			if (WorkflowUtils.isApplication(w)) {
				String system = WorkflowUtils.getSystem(w);
				Workflow ws = wfm.findApprovedWorkflowById(system);
				if (ws != null) {
					name = ws.getName() + "/" + name;
				}
			}

			DirName d = DirName
					.createFromString("/workflow:name=\""
							+ name
							+ "\",id=\""
							+ w.getId()
							+ "\",groupId=\""
							+ w.getGroup()
							+ "\",queue=\""
							+ w.getQueueName()
							+ "\"");
			a = wfm.createAlert(d);
		} catch (DirectoryException ex) {
			log.fatal(getUniqueName() + ": Unable to create alert for workflow (logic error)", ex);
		}

		return a;
	}

	/**
	 * When a copy of an application is deleted, we must delete the CI objects
	 * that relate to this application.
	 * 
	 */
	@Override
	public void delete() {
		synchronized (managedCopies) {
			for (ManagedCopy mc : managedCopies) {
				WorkflowContainer c = mc.getContainer();
				if (c != null) {
					// The unlock matches the locks canDelete leaves held on each copy when it is
					// given a locks list.
					wfm.forceRemove(c);
					c.unlock();
				}
				// Each copy's not-found alert is closed even when the copy never had a container.
				mc.destroy();
			}
			managedCopies.clear();
		}

		// Only the application CI is deleted here; the runsOn id only makes the block run. A
		// missing CMDB skips the delete.
		if (applicationCiId != null || runsOnCiId != null) {
			try {
				if (isDebugEnabled()) {
					log.info(getUniqueName() + ": delete() will remove application id = "
							+ applicationCiId + ", and runsOn relationship = "
							+ runsOnCiId);
				}
				if (applicationCiId != null && wfm.getCMDB() != null) {
					wfm.getCMDB().delete(wfm.getAdminUser(), applicationCiId);
				}
			} catch (CMDBException ex) {
				log.error(getUniqueName() + ": unable to create runsOn relationship (CMDBException)",
						ex);
			} catch (PermissionDeniedException ex) {
				log.error(getUniqueName() + ": unable to create runsOn relationship", ex);
			}
			if (isDebugEnabled()) {
				log.info(getUniqueName() + ": CI objects created OK");
			}
		}
	}

	@Override
	public void close() {
		// Closes the alerts but keeps the references; a later update on them would reuse closed
		// alerts.
		if (rootVarSetAlert != null) {
			rootVarSetAlert.close();
		}
		if (lastStatus != null) {
			lastStatus.close();
		}
	}

	@Override
	public boolean isWorkflowDisabled() {
		boolean disabled = true;
		if (WorkflowUtils.isApplication(getWorkflow())) {
			return sysdExpectedState != WorkflowMgr.SYSD_STATE_RUNNING;
		} else {
			List<Workflow.TriggerRef> triggers = getWorkflow().getTriggers();
			synchronized (triggers) {
				for (Workflow.TriggerRef tr : triggers) {
					if (tr.isTriggerEnabled()) {
						disabled = false;
						break;
					}
				}
			}
		}
		return disabled;
	}

	@Override
	public VarEvalContext getVc() {
		return vc;
	}

	@Override
	public AbstractVariableSet getLegacyRootVariables() {
		return legacyRootSet;
	}

	private boolean isContainerError() {
		return rootVarSetAlert != null;
	}

	@Override
	public void copyDebugToLog(ExecutionLog el) {
		synchronized (vc) {
			if (debugRecords != null) {
				for (RecordEntry e : debugRecords) {
					el.addDebugRecord(null, e);
				}
			}
		}
	}

	/*
	 * If there are parameters, we need to recompute. If this is an application
	 * controller, and a runAsSuid is set, then vc build is required.
	 */
	private boolean vsRequiredByTriggers() {
		List<Workflow.TriggerRef> triggers = w.getTriggers();
		synchronized (triggers) {
			for (Workflow.TriggerRef t : triggers) {
				if (t.isTriggerRequiresVariables()) {
					return true;
				}

				// The class name is compared as an exact string, so a subclass of SysdTrigger does
				// not match.
				if (t.getTriggerClassname().equals(
						"com.dallara.wf.trigger.SysdTrigger")) {
					// Fetch suid to see if a variable set is required
					String s = w.getRunAsUser();
					if (isDebugEnabled()) {
						log.info(getUniqueName() + ": vsRequiredByTriggers, runAsUser = "
								+ s);
					}
					if (s != null && !s.isEmpty()) {
						if (isDebugEnabled()) {
							log.info(getUniqueName() + ": vsRequiredByTriggers, will return true");
						}
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Clears the debug records, then builds the sets only when forced or when a trigger needs
	 * them. On success, and also when the build is skipped, the container error alert is cleared
	 * and the triggers are updated. On failure it raises the alert and returns early.
	 */
	private void buildVarSet(boolean force, VarEvalContext xvc) {
		synchronized (vc) {
			if (debugRecords != null) {
				debugRecords.clear();
			}
		}

		// With no context given, the normal container context is used for the group injection
		// below.
		if (xvc == null) {
			xvc = vc;
		}

		if (!force && !vsRequiredByTriggers()) {
			if (isDebugEnabled()) {
				log.info(getUniqueName() + ": workflow requires no trigger vars, won't generate them");
			}
		} else {
			if (isDebugEnabled()) {
				if (!force) {
					log.info(getUniqueName() + ": workflow trigger requires trigger vars, will create them");
				} else {
					log.info(getUniqueName() + ": workflow requires trigger vars (force = true), will create them");
				}
			}

			try {
				// Create the variable sets
				if ((getWorkflow().getOptions() & 1) != 0) {
					legacyRootSet = wfm.getVarEngine()
							.createVarSetForWorkflowContainer(this);
				}
				if ((getWorkflow().getOptions() & 2) != 0) {
					wcVarSet = wfm
							.getVarEngine()
							.buildWorkflowContainerVariableSet(
									wfm.getRootVariableSet(), this);
				}
			} catch (UndefinedVariableException ex) {
				if (rootVarSetAlert == null) {
					rootVarSetAlert = createForWorkflow();
				}
				if (rootVarSetAlert != null) {
					rootVarSetAlert.setException(ex);
					rootVarSetAlert.update(2, 0, "1.20.1.2",
							new Attribute[0]);

					if (isDebugEnabled()) {
						log.error(getUniqueName() + ": Undefined variable exception creating root variable set", ex);
					}
				}
				return;
			}

			// Group trace resources are injected into whichever sets exist, for the queue and
			// group of the workflow, and the injection is handed the runtime resources.
			if (w.getGroup() != null) {
				try {
					if (isDebugEnabled()) {
						log.info(getUniqueName() + ": injecting group, " + w.getGroup());
					}
					wfm.getVarEngine().injectGroupTraceResources(xvc, wcVarSet,
							legacyRootSet, q.getQueueName(), w.getGroup(),
							runtimeResources);
				} catch (DirectoryException ex) {
					if (rootVarSetAlert == null) {
						rootVarSetAlert = createForWorkflow();
					}
					if (rootVarSetAlert != null) {
						rootVarSetAlert.setException(ex);
						rootVarSetAlert.update(2, 0, "1.20.1.2",
								new Attribute[0]);
						log.error(getUniqueName() + ": Unable to load variable set", ex);
					}
					return;
				}
			}
		}

		// Remove any errors that might exist from this object
		if (rootVarSetAlert != null) {
			rootVarSetAlert.close();
			rootVarSetAlert = null;
		}

		if (log.isDebugEnabled()) {
			log.debug(getUniqueName() + ": runtime resources after buildVarSet() are:");
			for (RuntimeResource r : runtimeResources) {
				log.debug("    " + r.toString());
			}
		}

		updateTriggers();
	}

	/*
	 * Disables triggers in the case where a container error is present.
	 */
	private void updateTriggers() {
		boolean rc;
		boolean ce;
		// Both flags are read under this lock and acted on under the trigger list lock, so the two
		// locks are never held at once.
		synchronized (this) {
			rc = readyCalled;
			ce = isContainerError();
		}
		if (rc) {
			synchronized (triggerList) {
				for (Trigger t : triggerList) {
					if (t.isEnabled()) {
						if (ce) {
							t.setEnabled(false);
						}
					}
				}
			}
		}
	}

	/*
	 * Kills the root application trigger if enabled by the user.
	 */
	@Override
	public void killApplication(boolean hard) {
		SysdTrigger t = getSysdTrigger("start");
		if (t != null) {
			t.killApplication(hard);
		}
	}

        /**
         * Replaces the contents of to with from and empties from. ready() uses it to take a prior
         * container's copies so that they are not owned twice.
         */
        public void moveManagedCopies(ArrayList<ManagedCopy> to, ArrayList<ManagedCopy> from) {
            to.clear();
            to.addAll(from);
            from.clear();
        }

        /**
         * Sets up managed copies (system workflows) and triggers once per container. With a prior
         * container it also inherits that container's copies, trigger active and runAgain flags,
         * running count and queued runs. A second call returns after the copy takeover and creates
         * no triggers.
         */
        @Override
        public void ready(WorkflowContainer prior) {
		// Reset before anything else so unready() can disarm the triggers created by this call.
		unreadyCalled = false; // this might be a new container replacing one
				       // that was unreadied
		boolean localDebug = false;
		// Extra logging is on when container debugging or the "log_sysd" debug property is
		// enabled.
		SituateProperties situateProperties = wfm.getSituateProperties();

		if (situateProperties != null) {
			localDebug = isDebugEnabled()
					|| situateProperties.isDebugEnabled("log_sysd");
		}

		if (localDebug) {
			log.info(getUniqueName() + ": ready() called in container with prio = "
					+ prior);
		}

		// Look for managed copies
		boolean ce;
		synchronized (managedCopies) {
                        if (prior != null) {
                            // The copies move before the readyCalled check, so they transfer even
                            // when this container was already readied.
                            moveManagedCopies(managedCopies, ((WorkflowContainerImpl)prior).managedCopies);
                        }
		    
			boolean rc;
			synchronized (this) {
				rc = readyCalled;
				readyCalled = true;
				ce = isContainerError();
			}
			// Only the first call does the managed-copy scan and creates triggers.
			if (rc) {
				return;
			}

			// Start by marking all managed copies 'not found'
			for (ManagedCopy mcc : managedCopies) {
				mcc.setFound(false);
				mcc.setCreated(false);
                                mcc.setCopyFound(false);
			}

			/*
			 * Find current copies hanging off this system. Any copies which we
			 * find now but which aren't active on the system will be deleted
			 */
			ArrayList<WorkflowContainer> copies = wfm
					.getManagedChildren(getWorkflow().getId());
			if (localDebug) {
				log
						.info(getUniqueName()
								+ ": existing managed children: ");
				for (WorkflowContainer c : copies) {
					log.info(getUniqueName() + " -> " + c.getUniqueName());
				}
				if (copies.isEmpty()) {
					log.info(getUniqueName()
							+ " -> (none)");
				}
			}

			// Now scan dependencies
			DependencyQuery2 query = new DependencyQuery2(DependencyQuery2.OBJ_APPLICATION, "*", DependencyQuery2.LEVEL_WORKFLOW);
			DependencyQueryEngine e = new DependencyQueryEngineImpl(wfm, wfm
					.getAdminUser(), query);
			getWorkflow().queryDependencies(e);

			List<Dependency2> deps = e.getResults();
			for (Dependency2 d : deps) {
				if (localDebug) {
					try {
						log.info(getUniqueName() + ": dependency found: "
								+ JSONUtils.convertToJSON(
										2, null, d));
					} catch (NoJSONMappingException e1) {}
				}
                                
                                // Look for the asset that goes with the application.
                                String asset = null;
                                // The asset is taken from ApplicationTask steps whose action is
                                // START and whose application value equals this dependency's id.
                                // When several steps match, the last one wins; unparsable values
                                // are skipped.
                                for (Workflow.TaskRef t : w.getTasks()) {
                                    if (t.getTaskClassname().endsWith("ApplicationTask")) {
                                        ApplicationTaskConfig tc = (ApplicationTaskConfig) t.getTaskConfig();
                                        if (tc.getAction() == ApplicationTaskConfig.START) {
                                            try {
                                                AnnotatedString as = new AnnotatedString();
                                                as.setString(tc.getApplication());
                                                String app = as.getValue();
                                                if (app.equals(d.getObjectId())) {
                                                    as.setString(tc.getAsset());
                                                    asset = as.getValue();
                                                }
                                            } catch (AnnotatedStringException e1) {}
                                        }
                                    }
                                }
                                
				ManagedCopy mc = null;
				for (ManagedCopy mcc : managedCopies) {
					if (localDebug) {
						log.info(getUniqueName()
								+ ": Scanning managed copies: "
								+ mcc.getDependency().getObjectId());
					}
					// A match is found by object id, so an entry carried over from the prior
					// container is reused instead of duplicated.
					if (mcc.getDependency().getObjectId()
							.equals(d.getObjectId())) {
						if (localDebug) {
							log
									.info(getUniqueName()
											+ ": Found existing managedCopy");
						}
						mc = mcc;
						mc.setFound(true);
					}
				}

				if (mc == null) {
					mc = new ManagedCopy(d);
					if (localDebug) {
						log
								.info(getUniqueName()
										+ ": built new ManagedCopy");
					}
					managedCopies.add(mc);
				}

				// Looks for an existing managed child that is a copy of this application; a match
				// receives the asset, is linked to the entry and counts as copyFound, so it will
				// not be approved again.
				boolean found = false;
				for (Iterator<WorkflowContainer> i = copies.iterator(); i
						.hasNext();) {
					WorkflowContainer c = i.next();
					if (c.getWorkflow().getCopyOf().equals(d.getObjectId())) {
                                                ((WorkflowContainerImpl) c).setAssetId(asset);
						mc.setContainer(c);
						mc.clearNotFoundAlert();
						mc.setCopyFound(true);
                                                ((WorkflowContainerImpl) c).buildCIs();
						if (localDebug) {
							log
									.info(getUniqueName()
											+ ": Found existing container");
						}
						found = true;
						// Removing the matched child leaves only children without a dependency in
						// copies.
						i.remove();
					}
				}
				// With no existing child, a new copy is made from the application template;
				// without a template the not-found alert is raised and the entry keeps no new
				// container.
				if (!found) {
					if (localDebug) {
						log
								.info(getUniqueName()
										+ ": managed child not found, will find container for "
										+ d.getObjectId());
					}
					WorkflowContainer c = wfm.findApplicationTemplate(d
							.getObjectId());
					if (c == null) {
						mc.setNotFoundAlert();
						if (localDebug) {
							log
									.info(getUniqueName()
											+ ": application template was not found");
						}
					} else {
						if (localDebug) {
							log
									.info(getUniqueName()
											+ ": making application from template");
						}
						c = makeManagedCopy(c);
                                                ((WorkflowContainerImpl) c).setAssetId(asset);
						mc.setContainer(c);
						mc.setCreated(true);
						mc.clearNotFoundAlert();
						((WorkflowContainerImpl) c).buildCIs();
					}
				}
			}

			/*
			 * Any copies which are left in this list pre-date this invocation
			 * of ready. They are shut down and destroyed.
			 */
			for (WorkflowContainer c : copies) {
				if (localDebug) {
					log
							.info(getUniqueName()
									+ ": container for "
									+ c.getUniqueName()
									+ " is no longer in use by the system");
				}
				c.shutdownAndDestroy();

				Attributes at = new Attributes();
				at.setAttribute("workflowId",
						c.getWorkflow().getId());
				try {
					if (wfm.getCMDB() != null) {
						wfm.getCMDB().delete(wfm.getAdminUser(),
								"Application", at);
					}
				} catch (CMDBException e1) {
					log.info(getUniqueName() + ": Unable to remove Application CI", e1);
				} catch (PermissionDeniedException e1) {
					log.info(getUniqueName() + ": Unable to remove Application CI", e1);
				}
			}

			// Entries no dependency reached this pass are destroyed and removed. Created entries
			// with a container are readied without a prior, which sets up their own triggers.
			for (Iterator<ManagedCopy> i = managedCopies.iterator(); i
					.hasNext();) {
				ManagedCopy mc = i.next();
				if (localDebug) {
					log.info(getUniqueName() + ": iterating managed copies "
							+ mc.getDependency().getObjectId() + ", found = "
							+ mc.isFound() + ", created = " + mc.isCreated());
				}
				if (!mc.isFound()) {
					if (localDebug) {
						log.info(getUniqueName() + ": managed copy for "
								+ mc.getDependency().getObjectId()
								+ " will be destroyed");
					}
					mc.destroy();
					i.remove();
				} else if (mc.getContainer() != null && mc.isCreated()) {
					mc.getContainer().ready(null);
				}
			}

			/*
			 * Newly found managed containers must be approved.
			 */
			for (ManagedCopy mcc : managedCopies) {
				if (mcc.getContainer() != null && mcc.isCopyFound()== false) {
					if (localDebug) {
						log.info(getUniqueName() + ": managed copy for "
								+ mcc.getDependency().getObjectId()
								+ " will be approved");
					}
					wfm.approveManagedCopy(mcc.getContainer());
				}
			}
		}

		// Create the triggers; a container error prevents them from being
		// armed
		for (Workflow.TriggerRef tr : w.getTriggers()) {
			String tn = tr.getTriggerName();

			try {
				Trigger t = factory.createTrigger(wfm, this, tr);
				// A trigger with the same name in the prior container passes on its active and
				// runAgain flags, so a pending rerun survives the replacement.
				if (prior != null) {
					Trigger t2 = prior.getTriggerByName(tn);
					if (t2 != null) {
						t.setActive(t2.isActive());
						t.setRunAgain(t2.isRunAgain());
					}
				}

				synchronized (triggerList) {
					triggerList.add(t);

					// Don't ARM application templates
					if (WorkflowUtils.isApplicationTemplate(getWorkflow()))
						continue;

					// Without a container error, application triggers are armed regardless of
					// their enabled flag; other workflows arm only enabled triggers.
					if (!ce) {
						if (WorkflowUtils.isApplication(getWorkflow())
								|| tr.isTriggerEnabled()) {
							if (log.isTraceEnabled())
								log.info(getUniqueName()
										+ ": calling trigger arm for " + tn);

							t.arm();
						}
					} else {
						if (log.isDebugEnabled())
							log.debug(getUniqueName() + ": A container error prevents trigger ARM");
					}
				}
			} catch (WorkflowException ex) {
				log.error(getUniqueName() + ": Unable to create trigger", ex);
			}
		}
		// Computed after all triggers exist so the next run time covers each of them.
		updateNextRuntime();

		if (prior != null) {
		    // Queued runs and the running count move from the prior container and its queue is
		    // emptied, so each waiting run starts from one container only; startMoreInstances then
		    // starts as many as the limit allows.
		    this.waitQueue = new LinkedList<Runnable>(((WorkflowContainerImpl)prior).waitQueue);
		    this.runningCount = ((WorkflowContainerImpl)prior).runningCount;
		    ((WorkflowContainerImpl)prior).waitQueue.clear();
		    startMoreInstances();
		}
	}

	@Override
	public WorkflowContainer getApplication(String name) {
		synchronized (managedCopies) {
			for (ManagedCopy m : managedCopies) {
				WorkflowContainer ww = m.getContainer();
				if (ww != null) {
					if (ww.getWorkflow().getName().equals(name)
							|| ww.getWorkflow().getId().equals(name)) {
						return ww;
					}
				}
			}
			return null;
		}
	}

	@Override
	public WorkflowContainer[] getApplications() {
		// The array has one slot per managed copy; a slot is null when that copy has no container.
		WorkflowContainer[] result;
		synchronized (managedCopies) {
			result = new WorkflowContainer[managedCopies.size()];
			int i = 0;
			for (ManagedCopy m : managedCopies) {
				WorkflowContainer ww = m.getContainer();
				result[i++] = ww;
			}
		}
		return result;
	}

	/*
	 * Returns the id of the managed copy whose copyOf is app, or null.
	 */
	@Override
	public String getCopyFor(String app) {
		boolean localDebug = false;
		SituateProperties situateProperties = wfm.getSituateProperties();
		if (situateProperties != null) {
			localDebug = isDebugEnabled()
					|| situateProperties.isDebugEnabled("log_sysd");
		}

		if (localDebug) {
			log.info(getUniqueName() + ": getCopyFor " + app);
		}
		synchronized (managedCopies) {
			for (ManagedCopy m : managedCopies) {
				if (localDebug) {
					log.info(getUniqueName()
							+ ": scanning managed copies: container = "
							+ (m.getContainer() != null ? m.getContainer()
							.getWorkflow().getId() : "null"));
					log.info(getUniqueName() + ":     dependency = "
							+ m.getDependency());
				}
				if (m.getContainer() != null
						&& m.getContainer().getWorkflow().getCopyOf().equals(
								app)) {
					if (localDebug) {
						log.info("container found");
					}
					return m.getContainer().getWorkflow().getId();
				}
			}
		}
		if (localDebug) {
			log.info("container not found, returning null");
		}
		return null;
	}

	/**
	 * After a delete notification for a managed copy the application needs to
	 * be shutdown and then destroyed
	 * 
	 */
	@Override
	public void shutdownAndDestroy() {
		shutdownDestroy = true;
		if (sysdExpectedState == WorkflowMgr.SYSD_STATE_RUNNING) {
			log.debug(getUniqueName() + " shutdownAndDestroy: workflow is running, must set desired state first");
			w.setSystemdEnabled(false);
			sysdExpectedState = WorkflowMgr.SYSD_STATE_STOPPED;
			SysdTrigger t = this
					.getSysdTrigger("start");
			if (t != null) {
				t.notifyContainerChanged();
			}
			wfm.sendNotify(this, false, 1);
		}

		if (sysdActualState != WorkflowMgr.SYSD_STATE_RUNNING) {
			log.debug(getUniqueName() + " shutdownAndDestroy: calling unready()");
			unready();
			wfm.deleteManagedCopy(this);
		}
	}

	@Override
	public WorkflowContainer makeManagedCopy(WorkflowContainer c) {
		// Create the new workflow, setting the copyOf parameters.
		Workflow tw = getWorkflow();

		Workflow orig = c.getWorkflow();
		Workflow wnew;
		try {
			wnew = (Workflow) orig.clone();
		} catch (CloneNotSupportedException ex) {
			log.error("Unable to clone workflow in makeManagedCopy", ex);
			return null;
		}
		wnew.setCopyOf(orig.getId());

		wnew.setId(SituateFactory.getInstance().makeGUID());
		wnew.setContainedBy(tw.getId());
		wnew.setGroup(tw.getGroup());
		wnew.setSystemdEnabled(false);
		wnew.setQueueName(tw.getQueueName());

		// Inherit any tags from this workflow
		copyDownTags(wnew);
		WorkflowContainerImpl wc = new WorkflowContainerImpl(wfm, getQueue(),
				wnew, factory);
               wc.buildCIs();
        
               log.debug(getUniqueName() + " new workflow created from makeManagedCopy() -> " + wc.getUniqueName());
               

		return wc;
	}
	
	// Adds this workflow's tags to wnew, skipping tags whose names wnew
	// already has.
	public void copyDownTags(Workflow wnew) {
		// Example: wnew has "a=1,b" and this workflow has "b=2,c": the names a and b are taken,
		// "b=2" is skipped, and the result is "a=1,b,c". When both are null the keywords become
		// "".
		ArrayList<String> s = new ArrayList<String>();
		String sorig ="";
		if (wnew.getKeywords() != null) {
		    sorig = wnew.getKeywords();
		    StringTokenizer t = new StringTokenizer(sorig,",");
		    while(t.hasMoreTokens()) {
		        String sn = t.nextToken();
		        // The tag name is the text before the first '='; a token that starts with '=' or
		        // has none counts whole as its name.
		        int ix = sn.indexOf('=');
		        if (ix>0) {
		            sn = sn.substring(0,ix);
		        }
		        s.add(sn);
		    }
		}

		if (w.getKeywords() != null) {
            StringTokenizer t = new StringTokenizer(w.getKeywords(),",");
            while(t.hasMoreTokens()) {
                String sn = t.nextToken();
                String st = sn;
                int ix = sn.indexOf('=');
                if (ix>0) {
                    st = sn.substring(0,ix);
                }
                if (s.contains(st)==false) {
                    if (sorig.length() > 0) {
                        sorig += ",";
                    }
                    sorig += sn;
                }
            }
        }
        wnew.setKeywords(sorig);
        if (debug) {
		    log.info(getUniqueName() + "tags after tag build: " + sorig);
		}
	}
	
	@Override
	public void setTriggerEnabled(Principal caller, String triggerName,
			boolean state) throws PermissionDeniedException {
		Acl acl = getWorkflow().getAcl();
		try {
			Acl.hasPermission(caller, acl,
					"Write", null);
		} catch (PermissionDeniedException ex) {
			if (log.isDebugEnabled()) {
				String v = (state ? "enabling" : "disabling");
				log.debug(getUniqueName() + ": " + caller.getLoginUser().getName()
						+ ", permission denied while " + v + " trigger "
						+ triggerName, ex);
			}
			throw new PermissionDeniedException("noEnableDisable", null);
		}

		List<Workflow.TriggerRef> triggers = getWorkflow().getTriggers();
		synchronized (triggers) {
			for (Workflow.TriggerRef tr : triggers) {
				if (tr != null && triggerName.equals(tr.getTriggerName())) {
					// Enabling a disabled ActionTrigger broadcasts a WORKFLOWTRIGGERENABLED event
					// with the workflow id and trigger name before the flag changes.
					if (!tr.isTriggerEnabled() && state
							&& tr.getTriggerClassname().endsWith(".ActionTrigger")) {
						SitEvent e = new SitEvent("", null,
								"WORKFLOWTRIGGERENABLED",
								null, w.getId(), triggerName, null, null);
						SitEventHelper.broadcastEvent(e);
					}

					// Only the first reference with the name is updated; the flag is stored as the
					// string form of the boolean.
					tr.setTriggerEnabled(String.valueOf(state));
					break;
				}
			}
		}
		// Each live trigger of that name is switched, and its pending runAgain is cleared so a
		// rerun queued under the old state does not fire.
		synchronized (triggerList) {
			for (Trigger t : triggerList) {
				if (t.getName().equals(triggerName)) {
					t.setEnabled(state);
					t.setRunAgain(false);
				}
			}
		}

		// Enabling or disabling changes the earliest run time, so it is recomputed.
		updateNextRuntime();

		String v = state ? "enabled" : "disabled";
		log.info(getUniqueName() + ": user " + caller.getLoginUser().getName() + ", " + v
				+ " trigger " + triggerName);
	}

	@Override
	public boolean isTriggerEnabled(String trigger) {
		List<Workflow.TriggerRef> triggers = w.getTriggers();
		synchronized (triggers) {
			for (Workflow.TriggerRef t : triggers) {
				if (t.getTriggerName().equals(trigger)) {
					return t.isTriggerEnabled();
				}
			}
		}
		return false;
	}

	/**
	 * Starts or stops the application. When starting, the workflow is replaced
	 * by a fresh copy of the approved source workflow, and the start trigger is
	 * notified of the change.
	 */
	@Override
	public void controlApplication(Principal caller, AnyMap passedParams, String action, String triggerName, SysdListener listener)
			throws WorkflowException {
		if (!WorkflowUtils.isApplication(getWorkflow())) {
			throw new WorkflowException("notApplication", null);
		}
		// The listener is pointed at this container before anything else, even if the start
		// trigger is missing.
		if (listener != null) {
		    listener.setContainer(this);
		}
                
		boolean localDebug = false;
		SituateProperties situateProperties = wfm.getSituateProperties();
		if (situateProperties != null) {
			localDebug = isDebugEnabled()
					|| situateProperties.isDebugEnabled("log_sysd");
		}

		if (localDebug) {
			log.info(getUniqueName() + ": controlApplication(), action = " + action);
		}
		// Any action other than "start", in any case, is treated as stop.
		boolean state = false;
		if (action.equalsIgnoreCase("start")) {
			state = true;
		}
		w.setSystemdEnabled(state);

		// Find the SysDTrigger
		SysdTrigger t = this.getSysdTrigger("start");
		// A missing start trigger is logged, but the enabled flag and expected state are still
		// changed.
		if (t == null) {
			log.error(getUniqueName() + ": controlApplication(), no start trigger was found");
		}

		if (state) {

			if (t != null) {
				t.setParameters(passedParams);
			}

			// Set the run as user to the caller's situate user
			PrincipalName pn = caller.getSituateUser();
			if (localDebug) {
				log.info(getUniqueName() + ": controlApplication(), run-as user should be: "
						+ pn);
			}

			// The application is made to run as the caller's situate user, replacing any other
			// stored run-as name.
			if (w.getRunAsUser() == null
					|| !w.getRunAsUser().equals(pn.getName())) {
				if (localDebug) {
					log.info(getUniqueName() + ": controlApplication(), run-as user will be replaced");
				}

				w.setRunAsUser(pn.getName());
			}

			//
			// Since we are enabling, must check for an updated workflow
			//
			if (localDebug) {
				log.info(getUniqueName() + ": controlApplication(), since we are enabling, must check for updated workflow");
			}
			// Looks up the approved source workflow by the copyOf id; if it is gone, the current
			// definition stays.
			Workflow wcc = wfm.findApprovedWorkflowById(getWorkflow().getCopyOf());
			if (wcc == null) {
				log
						.error(getUniqueName() + ": controlApplication, "
								+ getWorkflow().getCopyOf()
								+ ", which is the source workflow, is missing. Keeping the same impl");
			} else {
                            Workflow wnew;
                            try {
                                wnew = (Workflow) wcc.clone();
                            } catch (CloneNotSupportedException ex) {
                                log.error("Unable to clone application template", ex);
                                return;
                            }
                            // The fresh clone takes over the copy's identity and settings, so it
                            // replaces this copy rather than becoming a new one.
                            wnew.setCopyOf(w.getCopyOf());
                            wnew.setId(w.getId());
                            wnew.setContainedBy(w.getContainedBy());
                            wnew.setGroup(w.getGroup());
                            wnew.setQueueName(w.getQueueName());
                            wnew.setSystemdEnabled(true);
                            wnew.setRunAsUser(w.getRunAsUser());
                            // The aux data object itself is reused, so the trigger name set below
                            // is seen through the new workflow.
                            wnew.setAuxData(w.getAuxData());
                            
                            AppAuxData ad = (AppAuxData) wnew.getAuxData();
                            if (ad != null) {
                                ad.setTriggerName(triggerName);
                            }
                            
                            copyDownTags(wnew);
                            // From here the container serves the new definition; assetList is
                            // cleared and the manager is told the managed copy changed.
                            w = wnew;
                            assetList = null;
                            wfm.managedCopyChanged(this);
                            buildCIs();
                            updateActiveCIs();
                            
                            if (localDebug) {
                                log.info(getUniqueName() + ": controlApplication: impl replaced on startup");
                            }
			}

			/*
			 * Build the var sets for this workflow.
			 */
			buildVarSet(false, null);

			/*
			 * If we can, reset the code to a waiting exec state.
			 */
			if (t != null) {
				// A start trigger left in an error state is reset before the expected state
				// becomes running.
				t.resetIfError();
			}
			sysdExpectedState = WorkflowMgr.SYSD_STATE_RUNNING;
		} else {
			sysdExpectedState = WorkflowMgr.SYSD_STATE_STOPPED;

			// On stop, the triggering name is recorded in the aux data without touching the
			// definition.
			AppAuxData ad = (AppAuxData) w.getAuxData();
			if (ad != null) {
				ad.setTriggerName(triggerName);
			}
		}

		// Both paths end by telling the start trigger and sending a change notice, so the trigger
		// sees the new expected state.
		if (t != null) {
			t.notifyContainerChanged();
		}
		wfm.sendNotify(this, false, 1);
	}

	@Override
	public void setEnableAll(Principal caller, boolean state)
			throws PermissionDeniedException {
		Acl acl = w.getAcl();
		try {
			Acl.hasPermission(caller, acl,
					"Write", null);
		} catch (PermissionDeniedException ex) {
			if (log.isDebugEnabled()) {
				String v = (state ? "enabling" : "disabling");
				log.debug(getUniqueName() + ": " + caller.getLoginUser().getName()
						+ ", permission denied while " + v + " this workflow",
						ex);
			}
			throw new PermissionDeniedException("noEnableDisable", null);
		}

		if (WorkflowUtils.isApplication(getWorkflow())) {
			boolean localDebug = false;
			SituateProperties situateProperties = wfm.getSituateProperties();
			if (situateProperties != null) {
				localDebug = isDebugEnabled()
						|| situateProperties.isDebugEnabled("log_sysd");
			}

			if (localDebug) {
				log.info(getUniqueName() + ": setEnableAll(), state = " + state
						+ " for application");
			}

			// A manual change is recorded in the aux data as "<Manual: user>".
			AppAuxData ad = (AppAuxData) w.getAuxData();
			if (ad != null) {
				ad.setTriggerName("<Manual: " + caller.getLoginUser().getName()
						+ ">");
			}

			w.setSystemdEnabled(state);
			if (!state) {
				this.sysdExpectedState = WorkflowMgr.SYSD_STATE_STOPPED;
			} else {
				this.sysdExpectedState = WorkflowMgr.SYSD_STATE_RUNNING;
			}

			SysdTrigger t = this
					.getSysdTrigger("start");
			if (t != null) {
				t.notifyContainerChanged();
			}
			wfm.sendNotify(this, false, 1);
		} else {
			// Each disabled ActionTrigger being enabled broadcasts a WORKFLOWTRIGGERENABLED event
			// before its flag is set.
			List<Workflow.TriggerRef> triggers = w.getTriggers();
			synchronized (triggers) {
				for (Workflow.TriggerRef t : triggers) {
					if (!t.isTriggerEnabled() && state
							&& t.getTriggerClassname().endsWith(".ActionTrigger")) {
						SitEvent e = new SitEvent(
								"",
								null,
								"WORKFLOWTRIGGERENABLED",
								null, w.getId(), t.getTriggerName(), null, null);
						SitEventHelper.broadcastEvent(e);
					}
					t.setTriggerEnabled(String.valueOf(state));
				}
			}
			// Every live trigger takes the new state, and its pending runAgain is cleared.
			synchronized (triggerList) {
				for (Trigger t : triggerList) {
					t.setEnabled(state);
					t.setRunAgain(false);
				}
			}

			updateNextRuntime();

			String v = state ? "enabled" : "disabled";
			log.info(getUniqueName() + ": user " + caller.getLoginUser().getName() + ", " + v
					+ " this workflow");
		}
	}

	/**
	 * Read by reportSydStatus to decide whether to call buildCIs after each sysd state change.
	 */
	boolean needCIBuild = false;

	// Extensible CI objects
	public void buildCIs() {
		
	}

	public void updateActiveCIs() {
		
	}
	
	@Override
	public String getApplicationCiId() {
		return applicationCiId;
	}

	@Override
	public String getRunsOnCiId() {
		return runsOnCiId;
	}

	@Override
	public Trigger getTriggerByName(String triggerName) {
		synchronized (triggerList) {
			for (Trigger t : triggerList) {
				if (t.getName().equals(triggerName)) {
					return t;
				}
			}
			return null;
		}
	}

	/**
	 * Writes s into b with each separator replaced by the digits of its number. Example: "a;b:c"
	 * becomes "a14b15c". A null string appends nothing.
	 */
	private void encodeString(StringBuilder b, String s) {
		if (s == null)
			return;

		// Replace the separators ';' and ':' with the numbers 14 and 15
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ';') {
				b.append(14);
			} else if (c == ':') {
				b.append(15);
			} else {
				b.append(c);
			}
		}
	}

	@Override
	public String getTriggerList() {
		String s;
		synchronized (triggerList) {
			StringBuilder b = new StringBuilder();
			boolean first = true;
			for (Trigger t : this.triggerList) {
				TriggerConfigObject tc = (TriggerConfigObject) t.tr
						.getTriggerConfig();

				// A trigger with no config is logged but still listed, with "f" flags, level -1
				// and empty text fields.
				if (tc == null) {
					log.warn("Workflow: " + w.getName() + ", trigger = "
							+ t.getName() + ", has no config!");
				}

				if (first) {
					first = false;
				} else {
					b.append(';');
				}

				// Triggers are separated by ';', their fields by ':'.

				b.append(t.tr.getTriggerName());
				b.append(':');
				b.append(t.isEnabled());
				b.append(':');
				b.append(t.type().ordinal());
				b.append(':');
				b.append((tc != null && tc.isDefault()) ? "t" : "f");
				b.append(':');
				b.append((tc != null && tc.allowRunAsManual()) ? "t" : "f");
				b.append(':');

				// The danger level comes from a manual config, or from a schedule config when that
				// allows manual runs.
				DangerLevel d = null;
				if (tc != null) {
					if (tc instanceof ManualTriggerConfig) {
						d = ((ManualTriggerConfig) tc).getDangerLevel();
					} else if (tc.allowRunAsManual()) {
						d = ((ScheduleTriggerConfigObject) tc).getDangerLevel();
					}
				}
				b.append(d == null ? -1 : d.getLevel());
				b.append(':');
				if (tc != null) {
					String desc = tc.getDescription();
					encodeString(b, desc);
				}
				b.append(':');
				if (tc != null) {
					String acl = tc.getAcl();
					encodeString(b, acl);
				}
				b.append(":");
				if (t.tr.getRuntimeDataSuccess() != null) {
					b.append(t.tr.getRuntimeDataSuccess()
							.toAttributeString());
				}
				b.append(":");
				if (t.tr.getRuntimeDataFailure() != null) {
					b.append(t.tr.getRuntimeDataFailure()
							.toAttributeString());
				}
				
				// Empty field
				b.append(":");
				
				// Time zone of the trigger
				b.append(":");
				
				// The time zone field is filled only for schedule triggers whose schedule has a
				// zone id.
				if (t.tr.isTriggerSchedule()) {
					ScheduleTriggerConfigObject ss = (ScheduleTriggerConfigObject) t.tr.getTriggerConfig();
					String tz = ss.getSchedule().getTimeZoneID();
					if (tz != null) {
						b.append(tz);
					}
				}

                // Group of the trigger
				b.append(":");
                // The group field is filled only for manual triggers with a config.
                if (t.tr.isTriggerManual() && tc != null) {
                    String g = ((ManualTriggerConfig)tc).getGroupName();
                    if (g!=null) {
                        b.append(g);
                    }
                }
			}
			s = b.toString();
		}
		return s;
	}

	/*
	 * A reasonable definition of all triggers as Attributes... Be able to query
	 * without alert information
	 */
	@Override
	public Attributes getTriggers() {
		Attributes allTriggerAttrs = new Attributes();
		synchronized (triggerList) {
		for (Trigger t : this.triggerList) {
			TriggerConfigObject tc = (TriggerConfigObject) t.tr
					.getTriggerConfig();
			Attributes attr = new Attributes();
			attr.setAttribute("name", t.tr.getTriggerName());
			attr.setAttribute("isEnabled", t.isEnabled());
			attr.setAttribute("type", t.type().ordinal());
			attr.setAttribute("isDefault", tc != null ? tc.isDefault() : false);
			attr.setAttribute("allowRunAsManual",
					tc != null ? tc.allowRunAsManual() : false);

			DangerLevel d = null;
			if (tc != null) {
				if (tc instanceof ManualTriggerConfig) {
					d = ((ManualTriggerConfig) tc).getDangerLevel();
				} else if (tc.allowRunAsManual()) {
					d = ((ScheduleTriggerConfigObject) tc).getDangerLevel();
				}
			}
			attr.setAttribute("level", d == null ? -1 : d.getLevel());
			attr.setAttribute("description", tc != null ? tc.getDescription()
					: "null");
			attr.setAttribute("acl", tc != null ? tc.getAcl() : "null");

			if (t.tr.isTriggerSchedule()) {
				ScheduleTriggerConfigObject ss = (ScheduleTriggerConfigObject) t.tr.getTriggerConfig();
				String tz = ss.getSchedule().getTimeZoneID();
				attr.setAttribute("timeZone", tz);
			}

			// A trigger whose attributes cannot be serialized is logged and left out.
			try {
				Attribute trigger = new Attribute(attr);
				allTriggerAttrs.setAttribute(t.tr.getTriggerName(), trigger);
			} catch (NotSerializableException ex) {
				log.warn(
						"Unable to add trigger attributes, invalid trigger", ex);
			}
		}
		}
		return allTriggerAttrs;
	}

	/*
	 * Used externally to fetch trigger runtime data / urgency, etc
	 */
	@Override
	public Workflow.TriggerRef getTriggerRef(String triggerName) {
		for (Workflow.TriggerRef tr : getWorkflow().getTriggers()) {
			if (triggerName.equals(tr.getTriggerName())) {
				return tr;
			}
		}
		return null;
	}

        @Override
        public void unready() {
            if (unreadyCalled) {
                return;
            }
            unreadyCalled = true;
            log.debug("unready() called",new Exception());
            
            synchronized (triggerList) {
                for (Iterator<Trigger> i = triggerList.iterator(); i.hasNext();) {
                    Trigger t = i.next();
                    t.disarm();
		}
	    }
	}

	/*
	 * Scans all scheduling triggers and tests to see if the calendars changed.
	 */
	@Override
	public void calendarsChanged() {
		synchronized (triggerList) {
			for (Iterator<Trigger> i = triggerList.iterator(); i.hasNext();) {
				Trigger t = i.next();
				if (t instanceof ScheduleTrigger) {
					if (((ScheduleTrigger) t).calendarsChanged()) {
						updateNextRuntime();
					}
				}
			}
		}
	}

	@Override
	public void updateNextRuntime() {
		updateNextRuntime(false, null);
	}

	@Override
	public void updateNextRuntime(boolean waiting, String triggerName) {
		long mxt = Long.MAX_VALUE;
		synchronized (triggerList) {
			// Reset on each pass so isInQueue reflects only the current triggers.
			isInQueue = false;
			for (Iterator<Trigger> i = triggerList.iterator(); i.hasNext();) {
				Trigger t = i.next();
				if (t.isEnabled()) {
					// Queries whether the trigger runAgain is set, only for
					// enabled triggers
					if (t.isActive() && t.isRunAgain()) {
						isInQueue = true;
					}

					Date d = t.getNextExecutionTime();
					if (d != null) {
						long tx = d.getTime();
						if (tx < mxt) {
							mxt = tx;
						}
					}
				}
			}
		}

		// With no enabled trigger having a time, the stored next run stays as it was; only
		// hasNextRuntime turns false.
		if (mxt != Long.MAX_VALUE) {
			hasNextRuntime = true;
			Date d = new Date(mxt);
			Date d2 = w.getNextRun();
			if (d2 == null || !d.equals(d2)) {
				w.setNextRun(d);
				DirectoryChangeHelper workflowChangeHelper = wfm.getDirectoryChangeHelper();
				// The notice is sent only when the manager has a directory change helper.
				if (workflowChangeHelper != null) {
					wfm.sendNotify(this, false, 1);
				}
			}
		} else {
			hasNextRuntime = false;
		}
	}

	@Override
	public boolean isInQueue() {
		return isInQueue;
	}

	/*
	 * Returns true if the attribute was modified.
	 */
	@Override
	public boolean setAdministrativeDisableMaskBits(int newMaskBits, boolean set) {
		int newMask = w.getAdministrativeDisableMask();
		int oldMask = newMask;
		if (set) {
			newMask = newMask | newMaskBits;
		} else {
			newMask = newMask & ~newMaskBits;
		}
		if (oldMask == newMask) {
			return false;
		} else {
			w.setAdministrativeDisableMask(newMask);
			return true;
		}
	}

	@Override
	public boolean canManuallyExecute(String triggerName) {
		boolean canManuallyExec = false;
		List<Workflow.TriggerRef> triggers = getWorkflow().getTriggers();
		synchronized (triggers) {
			for (Workflow.TriggerRef tr : triggers) {
				if (tr != null && tr.getTriggerName().equals(triggerName)) {
					if (tr.isTriggerManual()) {
						canManuallyExec = true;
					} else if (tr.isTriggerSchedule()
							&& tr.getTriggerConfig() != null) {
						ScheduleTriggerConfigObject s = (ScheduleTriggerConfigObject) tr.getTriggerConfig();
						if (s.allowRunAsManual()) {
							canManuallyExec = true;
						}
					}
				}
			}
		}
		return canManuallyExec;
	}

	@Override
	public boolean hasNextExecution() {
		synchronized (triggerList) {
		for (Trigger t : triggerList) {
			if (t.hasNextExecution()) {
				return true;
			}
		}
		}
		return hasNextRuntime;
	}

	@Override
	public boolean canAutoDelete() {
		// sysd triggers cannot be auto-deleted.
		if (sdTriggers != null) {
			return false;
		}

		synchronized (triggerList) {
		for (Trigger t : triggerList) {
			if (t.type() != TriggerType.SCHEDULE) {
				return false;
			}

			ScheduleTrigger st = (ScheduleTrigger) t;
			if (st.canExecuteAgainIfNotPaused()) {
				return false;
			}
		}
		}

		if (w != null) {
			return w.isAutoDelete();
		}

		return true;
	}

	@Override
	public boolean isScheduledTriggerDisabled() {
		boolean triggersEnabled = true;
		List<Workflow.TriggerRef> triggers = getWorkflow().getTriggers();

		// Check whether every schedule trigger is enabled
		for (Workflow.TriggerRef tr : triggers) {
			if (tr.getTriggerClassname().equals(
					"com.dallara.wf.trigger.ScheduleTrigger")) {
				triggersEnabled = triggersEnabled && tr.isTriggerEnabled();
			}
		}
		return !triggersEnabled;
	}

	@Override
	public void notifyCIChange(String id) {
		super.notifyCIChange(id);
		boolean changed = false;
		synchronized (runtimeResources) {
			for (RuntimeResource r : runtimeResources) {
				if (r.getType() == 2
						&& r.getObjectId().equals(id)) {
					changed = true;
				}
			}
		}
		if (changed) {
			log.debug(w.getName()
							+ ": ci " + id
							+ " changed and this workflow was dependent upon it.  Updating rootVarSet");
			this.buildVarSet(false, null);
			this.clearCachedItems();
		}
	}

	@Override
	public void notifyGroupChange(String id) {
		super.notifyGroupChange(id);
		if (log.isDebugEnabled()) {
			log.debug(getUniqueName() + ": testing group change");
		}
		
		boolean changed = false;
		synchronized (runtimeResources) {
			for (RuntimeResource r : runtimeResources) {

				if (log.isDebugEnabled())
					log.debug(getUniqueName() + ": testing resouce r = "
							+ r.toString());
				
				if (r.getType() == 3
						&& r.getObjectId().equals(id)) {
					changed = true;
				}
			}
		}
		if (changed) {
			if (log.isDebugEnabled())
				log
						.debug(w.getName()
								+ ": group "
								+ id
								+ " changed and this workflow was dependent upon it.  Updating rootVarSet");
			this.buildVarSet(false, null);
		}
	}

	@Override
	public boolean nextRuntimeExists() {
		return hasNextRuntime;
	}

	@Override
	public String fireTrigger(Trigger t, String execUser, AnyMap inputs,
			VariableSet legacyVs, AnyMap parameters, InstanceStartupInfo isi) {
		if (legacyVs == null) {
			legacyVs = new VariableSet();
		}

		if (t.isAutoTrigger()
				&& (getWorkflow().getAdministrativeDisableMask() & 1) != 0) {
			log.info(getUniqueName() + ": workflow will not run due to admin hold, trigger = "
					+ t.getName());
			return null;
		}

		if (log.isDebugEnabled()) {
			log.debug(w.getName()
							+ ": fireTrigger() called in workflow container: "
							+ t.getName());
		}
		return wfm.internalExecuteWorkflow(null, this, inputs, legacyVs,
				parameters, new Date(), execUser, null, t, false, isi);
	}

	@Override
	public void setElapsedTimeSuccess(String triggerName, long t) {
		Workflow.TriggerRef tr = this.getTriggerRef(triggerName);
		if (tr == null) {
			return;
		}
		ExecutionTimeData r = tr.getRuntimeDataSuccess();
		if (r == null) {
			r = new ExecutionTimeData();
			tr.setRuntimeDataSuccess(r);
		}
		r.addSample(t);
	}

	@Override
	public void setElapsedTimeFailure(String triggerName, long t) {
		Workflow.TriggerRef tr = this.getTriggerRef(triggerName);
		if (tr == null) {
			return;
		}
		ExecutionTimeData r = tr.getRuntimeDataFailure();
		if (r == null) {
			r = new ExecutionTimeData();
			tr.setRuntimeDataFailure(r);
		}
		r.addSample(t);
	}

	@Override
	public List<TimeAndZoneAndTrigger> getFutureRuntimes(AuditLogQuery query) {
		List<TimeAndZoneAndTrigger> futureDates = new ArrayList<TimeAndZoneAndTrigger>();
		Date startDate = query.getStart();

		Date now = query.getNow();
		Date futureDate = query.getEnd();

		// An end before now gives an empty list.
		if (futureDate.compareTo(now) < 0) {
			return futureDates;
		}

		if (startDate.compareTo(now) < 0) {
			startDate = now;
		}

		log.info(w.getName() + ": initiating search from " + startDate + " to "
				+ futureDate + ", group = " + w.getGroup());
		CalendarProvider p = wfm.getCalendarProvider();
		List<Workflow.TriggerRef> triggerRefs = w.getTriggers();
		for (Workflow.TriggerRef tr : triggerRefs) {
			// Each trigger steps its own clone of the start date, so the triggers do not share
			// progress.
			Date from = (Date) startDate.clone(); // Clone the date, we
			// don't want it modified
			WorkflowConfigObject configObject = tr.getTriggerConfig();
			if (tr.isTriggerEnabled() && configObject != null
					&& configObject instanceof ScheduleTriggerConfigObject) {

				ScheduleTriggerConfigObject stco = (ScheduleTriggerConfigObject) configObject;
				Schedule sched = stco.getSchedule();
				int lim = query.getLimit();
				if (stco.getSchedule() != null) {
					// The limit also counts attempts where no next runtime is found, so a schedule
					// that never fires still ends the loop.
					while (from.compareTo(futureDate) < 0 && lim-- > 0) {
						TimeAndZone z = new TimeAndZone();
						if (sched.getNextRuntime(z, from, p, w.getTimeZone())) {
							from.setTime(z.getTime());
							// A runtime past the end is not added, but it moves from past the end,
							// which stops the loop.
							if (z.getTime() <= futureDate.getTime()) {
								futureDates
										.add(new TimeAndZoneAndTrigger(z, tr
												.getTriggerName()));
							}
						}
					}
				}
			}
		}
		Collections.sort(futureDates);
		return futureDates;
	}

	@Override
	public boolean runsOn(List<String> assets) {
		for (RuntimeResource r : runtimeResources) {
			if (r.getType() == 1
					&& assets.contains(r.getObjectId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean runsAsUser(List<String> assets) {
		for (RuntimeResource r : runtimeResources) {
			if (r.getType() == 4
					&& assets.contains(r.getObjectId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public VariableSet convertToLegacyVariableSet(UserPrompt2 p) {
		if ((w.getOptions() & 1) != 0) {
			VariableSet v = new VariableSet();
			for (UserPrompt2.UserPromptInfo u : p.getPrompts()) {
				try {
					if (u.getType() == 100) {
						ArrayList l = new ArrayList();
						for (String s : u.getChoices()) {
							l.add(s);
						}
						v.defineVariable(u.getVar(), l);
					} else {
						v.defineVariable(u.getVar(), u.getValue());
					}
				} catch (ReadOnlyVariableSetException e) {}
			}

			return v;
		} else {
			return null;

		}
	}

	@Override
	public AnyMap convertForInputs(UserPrompt2 p) {
		if ((w.getOptions() & 2) != 0) {
			CAnyMap v = new CAnyMap();
			for (UserPrompt2.UserPromptInfo u : p.getPrompts()) {
				v.setAttribute(u.getVar(), u.getValue());
			}

			return v;
		} else {
			return null;

		}
	}

        /**
         * Set by the system's ready() on each managed copy from the matching ApplicationTask START
         * step; null when none matched.
         */
        private String assetId = null;
    
        @Override
        public String getAssetId() {
            return assetId;
        }

        public void setAssetId(String assetId) {
            this.assetId = assetId;
        }

    
	/**
	 * Guarded by its own monitor; reportSydStatus informs each listener of every state change.
	 */
	private final ArrayList<SysdListener> sysdListeners = new ArrayList<SysdListener>();

	/**
	 * Adding happens under the listener lock, and the start trigger, if present, then updates the
	 * new listener.
	 */
	void addSysdListener(SysdListener c) {
		synchronized (sysdListeners) {
			sysdListeners.add(c);
			SysdTrigger t = getSysdTrigger("start");
			if (t != null) {
				t.updateListener(c);
			}
		}
	}

	void removeSysdListener(SysdListener c) {
		synchronized (sysdListeners) {
			sysdListeners.remove(c);
		}
	}
	
	// Limit concurrency queue
	private LinkedList<Runnable> waitQueue = new LinkedList<Runnable>();
	/**
	 * Runs started through this container that have not yet reported completion; guarded by this
	 * together with the wait queue.
	 */
	private int runningCount = 0;

	@Override
	public synchronized boolean QueueOrRun(Runnable runnable) {
	    if (isDebugEnabled()) {
	        log.info("RUN count = " + runningCount + ", limit = " + w.getLimitConcurrency());
	    }

	    if ((waitQueue.isEmpty() && w.getLimitConcurrency() == 0) || (runningCount < w.getLimitConcurrency())) {
	        runningCount++;
	        runnable.run();
	        return true;
	    } else {
	        waitQueue.addLast(runnable);
	        return false;
	    }
	}

	@Override
	public synchronized void workflowCompleted() {
	    runningCount--;
	    startMoreInstances();
	}

	private synchronized void startMoreInstances() {
	    // Queued runs start in arrival order on the calling thread, each counted before it runs,
	    // until the queue empties or the limit is reached.
	    while (!waitQueue.isEmpty() && runningCount < w.getLimitConcurrency()) {
	        runningCount++;
	        Runnable r = waitQueue.removeFirst();
	        r.run();
	    }
	}
}
