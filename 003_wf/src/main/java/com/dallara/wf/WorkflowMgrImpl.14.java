package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Any;
import com.dallara.situate.AssetMapper;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.audit.AuditLogEntry;
import com.dallara.situate.audit.AuditLogQuery;
import com.dallara.situate.audit.AuditLogQueryResult;
import com.dallara.situate.datetime.TimeAndZoneAndTrigger;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.model.Group;
import com.dallara.wf.refiner.RefinerEngine;
import com.dallara.wf.refiner.RefinerEngineImpl;
import com.dallara.wf.schedule.CalendarProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.velocity.app.VelocityEngine;

public class WorkflowMgrImpl implements WorkflowMgr, SitEventListener, SituatePropertiesListener {

	private int daysOfJobsToKeep = 30;

	private CalendarProvider calendarProvider;

	private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);
	private DirectoryChangeHelper workflowChangeHelper = null;

	private TimerThread timerThread;

	private long lastSecond = System.currentTimeMillis() / 1000L;

	private final LinkedList<HistoryEntry> historyList = new LinkedList<HistoryEntry>();

	private final LinkedList<WorkflowBaseContainer> submittedList = new LinkedList<WorkflowBaseContainer>();

	private final LinkedList<WorkflowContainer> approvedList = new LinkedList<WorkflowContainer>();

	private final LinkedList<WorkflowInstance> activeList = new LinkedList<WorkflowInstance>();

	private final LinkedList<WorkflowInstance> recentList = new LinkedList<WorkflowInstance>();

	private final LinkedList<WorkflowInstance> unconfirmedList = new LinkedList<WorkflowInstance>();

	private VelocityEngine engine;

	private VelocityEngine engineStrictOff;

	private AssetMapper assetMapper;

	private int totalWorkflowsExecuted = 0;

	private AuditLogger al;

	private Date startDate;

	private boolean wfShutdown = true;

	protected GroupMgr groupMgr = null;

	private WorkflowInteractMgr im;

	private int builtinWorkflowCnt = 0;

	private SituateProperties situateProperties;

	/**
	 * tells the workflow manager to shutdown gracefully
	 */
	@Override
	public synchronized void shutdown() {
		// The flag is set before the timer queue stops and history is saved, so isShutdown already
		// reports true while cleanup runs. The field also starts out true.
		wfShutdown = true;
		log.info("Closing workflow manager and cleaning up.");

		if (timerThread != null) {
			timerThread.stopQueue();
		}

		saveHistoryList();
	}

	@Override
	public long getLastSecond() {
		return lastSecond;
	}

	@Override
	public VelocityEngine getVelocityEngine() {
		return getVelocityEngine(true);
	}

	@Override
	public VelocityEngine getVelocityEngine(boolean strictReferences) {
		if (strictReferences) {
			return engine;
		} else {
			return engineStrictOff;
		}
	}

	@Override
	public CalendarProvider getCalendarProvider() {
		return calendarProvider;
	}

	@Override
	public AssetMapper getAssetMapper() {
		return assetMapper;
	}

	@Override
	public Attributes getStatistics() {
		Attributes attrs = new Attributes();

		attrs.setAttribute("active", activeList.size());
		attrs.setAttribute("submitted", submittedList.size());
		// Built-in workflows sit in approvedList but are left out of this count, so the figure
		// covers only approved user workflows.
		attrs.setAttribute("approved", approvedList.size() - builtinWorkflowCnt);
		attrs.setAttribute("unconfirmed", unconfirmedList.size());
		attrs.setAttribute("daysOfLogsToKeep", daysOfJobsToKeep);
		attrs.setAttribute("executed", getTotalWorkflowsExecuted());
		// getStartDate() is dereferenced here, so this throws if startDate was never set.
		attrs.setAttribute("startDateTime", getStartDate().getTime());

		return attrs;
	}

	@Override
	public AuditLogger getAuditLogger() {
		return al;
	}

	/**
	 * Returns the live list, not a copy. Methods in this class iterate it only while holding this
	 * manager's lock.
	 */
	@Override
	public LinkedList<WorkflowContainer> getApprovedList() {
		return approvedList;
	}

	/**
	 * A workflow is copied only when every call in the try block returns without
	 * PermissionDeniedException. A denial drops just that entry. The returned list is new, but the
	 * containers in it are shared.
	 */
	public ArrayList<WorkflowContainer> getApprovedListCopy(Principal caller) {
		ArrayList<WorkflowContainer> l = new ArrayList<WorkflowContainer>();
		GroupMgr g = getGroupMgr();
		// The lock guards approvedList against concurrent changes during the scan.
		synchronized (this) {
			for (WorkflowContainer c : approvedList) {
				try {
					Workflow w = c.getWorkflow();
					Acl.hasPermission(caller, w.getAcl(), "Read", null);
					g.findGroup(w.getQueueName(), w.getGroup());
					Acl.hasPermission(caller, w.getAcl(), "Execute", null);
					Acl.hasPermission(caller, w.getAcl(), "Read", null);
					l.add(c);
				} catch (PermissionDeniedException e) {
					//ignore...
				}
			}
		}

		return l;
	}

	public ArrayList<WorkflowBaseContainer> getSubmittedListCopy(Principal caller) {
		ArrayList<WorkflowBaseContainer> l = new ArrayList<WorkflowBaseContainer>();
		GroupMgr g = getGroupMgr();
		synchronized (this) {
			for (WorkflowBaseContainer w : submittedList) {
				try {
					Workflow wx = w.getWorkflow();
					Acl.hasPermission(caller, wx.getAcl(), "Read", null);
					g.findGroup(wx.getQueueName(), wx.getGroup());
					Acl.hasPermission(caller, wx.getAcl(), "Execute", null);
					Acl.hasPermission(caller, wx.getAcl(), "Read", null);
					l.add(w);
				} catch (PermissionDeniedException e) {
					//ignore...
				}
			}
		}

		return l;
	}

	@Override
	public Workflow findApprovedWorkflowById(String name) {
		synchronized (this) {
			for (WorkflowContainer c : approvedList) {
				if (c.getWorkflow().getId().equals(name)
						|| c.getWorkflow().getName().equals(name)) {
					return c.getWorkflow();
				}
			}
		}

		return null;
	}

	@Override
	public Workflow findSubmittedWorkflowById(String id) {
		synchronized (this) {
			for (WorkflowBaseContainer c : submittedList) {
				if (c.getWorkflow().getId().equals(id)) {
					return c.getWorkflow();
				}
			}
		}

		return null;
	}

	@Override
	public Workflow findApprovedWorkflowByName(String name, String queueName,
			String groupId) {
		synchronized (this) {
			for (WorkflowContainer c : approvedList) {
				Workflow w = c.getWorkflow();
				if (w.getName().equals(name)
						&& w.getQueueName().equals(queueName)
						&& w.getGroup().equals(groupId)) {
					return c.getWorkflow();
				}
			}
		}

		return null;
	}

	@Override
	public WorkflowContainer findApprovedApplication(String id) {
		synchronized (this) {
			for (WorkflowContainer c : approvedList) {
				Workflow w = c.getWorkflow();
				if (w.getId().equals(id) && WorkflowUtils.isApplication(w)) {
					return c;
				}
			}
		}

		return null;
	}

	/**
	 * return a submitted workflow.
	 */
	@Override
	public Workflow findSubmittedWorkflowByName(String name, String queueName,
			String groupId) {
		synchronized (this) {
			for (WorkflowBaseContainer c : submittedList) {
				Workflow w = c.getWorkflow();
				if (w.getName().equals(name)
						&& w.getQueueName().equals(queueName)
						&& w.getGroup().equals(groupId)) {
					return w;
				}
			}
		}

		return null;
	}

	/**
	 * does another approved or submitted workflow with the same name exist in
	 * the same queue and group
	 */
	@Override
	public boolean containsConflictingName(String id, String name,
			String queueName, String group) {
		synchronized (this) {
			// Approved workflows with a non-null containedBy are skipped, so only top-level ones
			// can conflict. Submitted workflows below are checked without that filter.
			for (WorkflowContainer c : approvedList) {
				Workflow w = c.getWorkflow();
				// Excluding the same id lets a workflow keep its own name when it is saved again.
				if (w.getContainedBy() == null
						&& w.getName().equals(name)
						&& !w.getId().equals(id)
						&& w.getQueueName().equals(queueName)
						&& w.getGroup().equals(group)) {
					return true;
				}
			}

			for (WorkflowBaseContainer c : submittedList) {
				Workflow w = c.getWorkflow();
				if (w.getName().equals(name) && !w.getId().equals(id)
						&& w.getQueueName().equals(queueName)
						&& w.getGroup().equals(group)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * which workflow to use on an import fix
	 *
	 * Searches the groups of the group stack in order for an approved workflow
	 * with the given name. This does NOT search submitted workflows.
	 */
	@Override
	public String findWorkflowforImportFix(String objectName, String queue,
			String group) {
		// The group stack is fetched outside the lock. Its order sets the priority: a match in an
		// earlier group wins over any later one.
		List<String> l = groupMgr.getGroupStack(queue, group);
		synchronized (this) {
			for (String g : l) {
				for (WorkflowContainer w : approvedList) {
					Workflow wf = w.getWorkflow();
					if (wf.getName().equals(objectName)
							&& wf.getGroup().equals(g)) {
						return wf.getId();
					}
				}
			}
		}

		return null;
	}

	@Override
	public SituateProperties getSituateProperties() {
		return situateProperties;
	}

	RefinerEngine refinerEngine = null;

	@Override
	public RefinerEngine getRefinerEngine() {
		// Created lazily on first call and reused after that.
		if (refinerEngine == null) {
			refinerEngine = new RefinerEngineImpl();
		}
		return refinerEngine;
	}

	@Override
	public LinkedList<WorkflowInstance> getActiveList() {
		return activeList;
	}

	@Override
	public LinkedList<WorkflowInstance> getRecentList() {
		return recentList;
	}

	@Override
	public LinkedList<WorkflowInstance> getUnconfirmedList() {
		return unconfirmedList;
	}

	@Override
	public DirectoryChangeHelper getDirectoryChangeHelper() {
		return workflowChangeHelper;
	}

	@Override
	public LinkedList<HistoryEntry> getHistoryList() {
		return historyList;
	}

	@Override
	public boolean isPauseTimerQueue() {
		return timerThread.isPaused();
	}

	/**
	 * will pause or unpause the execution of scheduled jobs for the queue
	 *
	 * @param caller
	 *            checks for access
	 * @param pause
	 *            should it pause the execution
	 */
	@Override
	public void pauseTimerQueue(Principal caller, String queue, boolean pause)
			throws PermissionDeniedException {
		// The queue is looked up before the permission check. Only callers in the "Administrators"
		// group may pause or resume.
		Queue q = WorkflowQueueList.getQueue(queue);
		if (!caller.containsSituateGroup("Administrators")) {
			throw new PermissionDeniedException("timerQueue", null);
		}

		q.setPaused(pause);
		if (pause == false) {
			log.info("Resume executing queue, readying approved workflows");
		} else {
			log.info("Pausing execution queue and ignoring all scheduled entries");
		}
	}

	@Override
	public int getTotalWorkflowsExecuted() {
		return totalWorkflowsExecuted;
	}

	public Date getStartDate() {
		return startDate;
	}

	@Override
	public void calendarsChanged() {
		// Runs on the thread pool so the caller does not block while every approved container is
		// told about the change under the manager lock.
		ThreadPool.queueWork(new Runnable() {
			@Override
			public void run() {
				synchronized (WorkflowMgrImpl.this) {
					for (WorkflowContainer wc : approvedList) {
						wc.calendarsChanged();
					}
				}
			}
		});
	}

	@Override
	public boolean isShutdown() {
		return wfShutdown;
	}

	@Override
	public void setLogLevel(Level logLevel) {
		log.info("Setting log level to: " + logLevel);
		LogManager.getRootLogger().setLevel(logLevel);
		log.info("New rootLogger level set to: "
				+ LogManager.getRootLogger().getLevel());
	}

	/**
	 * futureRuntimes are handled as query
	 */
	public AuditLogQueryResult searchFutureRuntimes(AuditLogQuery q) {
		ArrayList<AuditLogEntry> ra = new ArrayList<AuditLogEntry>();

		// lastSecond is in seconds and Date takes milliseconds; for example, 5 becomes 5000.
		q.computeDates(new Date(getLastSecond() * 1000));
		Attributes a = q.getAttributes();
		ArrayList<String> assets = new ArrayList<String>();

		try {
			Any at;
			// Comma-separated list with single quotes stripped, so "'a','b'" gives [a, b]. If
			// getString throws, the list stays empty. An empty list applies no asset filter.
			if ((at = a.getAttribute("assets")) != null) {
				StringTokenizer t = new StringTokenizer(at.getString(), ",");
				while (t.hasMoreTokens()) {
					String x = t.nextToken();
					x = x.replace("'", "");
					assets.add(x);
				}
			}
		} catch (TypeException e) {
		}

		ArrayList<String> users = new ArrayList<String>();

		try {
			Any at;
			if ((at = a.getAttribute("users")) != null) {
				StringTokenizer t = new StringTokenizer(at.getString(), ",");
				while (t.hasMoreTokens()) {
					String x = t.nextToken();
					x = x.replace("'", "");
					users.add(x);
				}
			}
		} catch (TypeException e) {
		}

		// Both matching flags default to true. A value that is not boolean leaves the default in
		// place.
		boolean caseSensitive = true;
		Any at;
		if ((at = a.getAttribute("caseSensitive")) != null) {
			try {
				caseSensitive = at.getBoolean();
			} catch (TypeException e) {
			}
		}

		boolean exactMatch = true;
		if ((at = a.getAttribute("exactMatch")) != null) {
			try {
				exactMatch = at.getBoolean();
			} catch (TypeException e) {
			}
		}

		String group = null;
		if ((at = a.getAttribute("group")) != null) {
			try {
				group = at.getString();
			} catch (TypeException e) {
			}
		}

		boolean rgn = false;
		// Only the presence of this attribute matters, not its value. When present, only workflows
		// with a null group match.
		if (a.getAttribute("requireGroupNull") != null) {
			rgn = true;
		}

		String dn = null;
		if ((at = a.getAttribute("name")) != null) {
			try {
				dn = at.getString();
			} catch (TypeException e) {
			}
		}

		String wid = null;
		if ((at = a.getAttribute("workflowId")) != null) {
			try {
				wid = at.getString();
			} catch (TypeException e) {
			}
		}

		String qn = null;
		if ((at = a.getAttribute("queueName")) != null) {
			try {
				qn = at.getString();
			} catch (TypeException e) {
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Search future: " + a.toString());
		}

		// Future runtimes come from approved workflows and running entries from active instances.
		// When both are requested, the two sets are appended in that order.
		if (q.isFuture()) {
			synchronized (this) {
				for (WorkflowContainer c : approvedList) {
					int found = 0;
					Workflow w = c.getWorkflow();
					if (rgn && w.getGroup() != null) {
						continue;
					}
					if (group != null && !group.equals(w.getGroup())) {
						continue;
					}
					if (wid != null && !w.getId().equals(wid)) {
						continue;
					}
					if (dn != null) {
						if (exactMatch) {
							if (!caseSensitive) {
								if (!w.getName().toLowerCase()
										.equals(dn.toLowerCase())) {
									continue;
								}
							} else if (!w.getName().equals(dn)) {
								continue;
							}
						} else {
							if (!caseSensitive) {
								if (!w.getName().toLowerCase()
										.contains(dn.toLowerCase())) {
									continue;
								}
							} else if (!w.getName().contains(dn)) {
								continue;
							}
						}
					}
					if (qn != null) {
						boolean yes = false;
						if (qn.equals(c.getWorkflow().getQueueName())) {
							yes = true;
						}
						// "Master" also matches workflows whose queue name is null.
						if (qn.equals("Master")
								&& c.getWorkflow().getQueueName() == null) {
							yes = true;
						}
						// "Builtin" also matches workflows of type -1, whatever their queue name.
						if (qn.equals("Builtin")
								&& c.getWorkflow().getType() == -1) {
							yes = true;
						}
						if (!yes) {
							continue;
						}
					}

					if (found < q.getLimit()) {
						if (!assets.isEmpty()) {
							if (!c.runsOn(assets)) {
								continue;
							}
						}
						if (!users.isEmpty()) {
							if (!c.runsAsUser(users)) {
								continue;
							}
						}

						List<TimeAndZoneAndTrigger> l = c
								.getFutureRuntimes(q);
						for (TimeAndZoneAndTrigger z : l) {
							long t = z.getTimeAndZone().getTime();
							String[] values = { w.getName(), w.getId(),
									w.getId(), "FUTURE",
									z.getTrigger(), "", "" + w.getTimeApproved().getTime(),
									w.getApprovedBy(),
									"" + w.getTimeSubmitted().getTime(),
									w.getSubmittedBy(), "" + t,
									z.getTimeAndZone().getZoneId(),
									z.getTimeAndZone().getZoneId() };
							found++;
							// Future entries use the workflow id as their key, because no instance
							// exists yet.
							AuditLogEntry e = new AuditLogEntry(null, 0,
									new Date(-1), new Date(t), w.getId(),
									w.getName(), w.getGroup(), "Workflow",
									null, AuditLogger.KEYS_WORKFLOWINSTANCE,
									values, null, null, null, null);

							ra.add(e);
						}
					}
				}
			}
		}

		if (q.isRunning()) {
			synchronized (this) {
				for (WorkflowInstance c : activeList) {
					int found = 0;
					Workflow w = c.getWorkflow();
					if (rgn && w.getGroup() != null) {
						continue;
					}
					if (group != null && !group.equals(w.getGroup())) {
						continue;
					}
					if (wid != null && !w.getId().equals(wid)) {
						continue;
					}
					if (dn != null) {
						if (exactMatch) {
							if (!caseSensitive) {
								if (!w.getName().toLowerCase()
										.equals(dn.toLowerCase())) {
									continue;
								}
							} else if (!w.getName().equals(dn)) {
								continue;
							}
						} else {
							if (!caseSensitive) {
								if (!w.getName().toLowerCase()
										.contains(dn.toLowerCase())) {
									continue;
								}
							} else if (!w.getName().contains(dn)) {
								continue;
							}
						}
					}
					if (qn != null) {
						boolean yes = false;
						if (qn.equals(c.getWorkflow().getQueueName())) {
							yes = true;
						}
						if (qn.equals("Master") && w.getQueueName() == null) {
							yes = true;
						}
						if (qn.equals("Builtin") && w.getType() == -1) {
							yes = true;
						}
						if (!yes) {
							continue;
						}
					}

					WorkflowContainer wc = c.getContainer();
					if (found < q.getLimit()) {
						if (!assets.isEmpty()) {
							if (!wc.runsOn(assets)) {
								continue;
							}
						}
						if (!users.isEmpty()) {
							if (!wc.runsAsUser(users)) {
								continue;
							}
						}

						long t = c.getTimeStarted().getTime();
						String zone = w.getTimeZone();
						String[] values = { w.getName(), w.getId(), w.getId(),
								"RUNNING", c.getTriggerName(), "",
								"" + w.getTimeApproved().getTime(),
								w.getApprovedBy(),
								"" + w.getTimeSubmitted().getTime(),
								w.getSubmittedBy(), "" + t, zone, zone };
						found++;
						// Running entries use the instance id rather than the workflow id, so
						// several runs of one workflow stay distinct.
						AuditLogEntry e = new AuditLogEntry(null, 0, new Date(
								-1), new Date(t), c.getId(), w.getName(),
								w.getGroup(), "Workflow", null,
								AuditLogger.KEYS_WORKFLOWINSTANCE, values, null,
								null, null, null);

						ra.add(e);
					}
				}
			}
		}

		// The total passed here is ra.size(), so it always equals the number of entries returned.
		AuditLogQueryResult r = new AuditLogQueryResult(ra, false, -1,
				ra.size());
		r.setAfterDate(q.getStart());
		return r;
	}

	@Override
	public void setInteractMgr(WorkflowInteractMgr m) {
		im = m;
	}

	@Override
	public WorkflowInteractMgr getInteractMgr() {
		return im;
	}

	@Override
	public boolean groupHasWorflows(String id) {
		// unconfirmedList is locked on its own monitor here, while the other two lists use the
		// manager lock. The method returns true on the first workflow found in the group.
		synchronized (unconfirmedList) {
			for (Iterator<WorkflowInstance> i = unconfirmedList.iterator(); i
					.hasNext();) {
				WorkflowInstance wi = i.next();
				if (id.equals(wi.getWorkflow().getGroup())) {
					return true;
				}

			}
		}

		synchronized (this) {
			for (Iterator<WorkflowBaseContainer> i = submittedList.iterator(); i
					.hasNext();) {
				Workflow w = i.next().getWorkflow();
				if (id.equals(w.getGroup())) {
					return true;
				}
			}
		}

		synchronized (this) {
			for (Iterator<WorkflowContainer> i = approvedList.iterator(); i
					.hasNext();) {
				WorkflowContainer wi = i.next();
				if (id.equals(wi.getWorkflow().getGroup())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public String getPathForWorkflowGroup(String id) {
		// The first queue that knows this group id decides the path.
		for (Queue q : WorkflowQueueList.getQueues()) {
			Group g = groupMgr.findGroup(q.getQueueName(), id);
			if (g != null) {
				String s = "";

				// Group id "1" is the root and is never named in the path.
				if (!"1".equals(g.getId())) {
					s = g.getName();
				}

				// Walks up through the parents until a parent id is "1". For example, group C
				// under B under the root in queue Q gives "Q/B/C". The root itself gives just "Q".
				// If a parent lookup returns null, the path keeps only what was collected so far.
				while ((g != null) && (!"1".equals(g.getParentId()))) {
					g = groupMgr.findGroup(q.getQueueName(), g.getParentId());
					if (g != null) {
						s = g.getName() + "/" + s;
					}
				}

				if (s.length() > 0) {
					s = "/" + s;
				}

				s = q.getQueueName() + s;
				return s;
			}
		}

		return null;
	}

	/**
	 * One started run, kept with its workflow id, start time in milliseconds, and an upgraded
	 * flag.
	 */
	public class HistoryEntry {
		private final String id;
		private final String wfId;
		private final String name;
		private final long startTime;
		private boolean upgraded;

		/**
		 * startTime must be non-null. New entries always start out not upgraded.
		 */
		public HistoryEntry(String name, String id, String workflowId,
				Date startTime) {
			this.name = name;
			this.id = id;
			this.wfId = workflowId;
			this.startTime = startTime.getTime();
			this.upgraded = false;
		}

		public HistoryEntry(String name, String id, String workflowId,
				long startTime, boolean upgraded) {
			this.name = name;
			this.id = id;
			this.wfId = workflowId;
			this.startTime = startTime;
			this.upgraded = upgraded;
		}

		public boolean isUpgraded() {
			return upgraded;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public long getStartTime() {
			return startTime;
		}

		private String getWfId() {
			return wfId;
		}

		private void setUpgraded(boolean b) {
			upgraded = b;
		}
	}
}
