/*
 * Keeps workflow definitions and their running instances in memory, loads them from disk-backed
 * queues at startup and exposes them through two directory providers. Submitted and approved
 * definitions live in lists guarded by the monitor of this manager; active, recent, unconfirmed,
 * pending and history lists each use their own monitor. An instance flows from
 * internalExecuteWorkflow (active list, saved as running) to workflowComplete (recent list, then
 * confirmed or unconfirmed). A timer thread fires schedule triggers once per second, and
 * testCleanup prunes lists and old logs every two minutes. Calls must follow the order
 * constructor, startup, federate; directory notifications do nothing until federate runs.
 */
package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.Any;
import com.dallara.situate.AnyMap;
import com.dallara.situate.AssetMapper;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.BadArgumentException;
import com.dallara.situate.Const;
import com.dallara.situate.DirName;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.DirectoryObject;
import com.dallara.situate.DirectorySPI;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.LicenseViolationException;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.ObjectDisabledException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.SearchHelper;
import com.dallara.situate.SitEvent;
import com.dallara.situate.Situate;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.TypeException;
import com.dallara.situate.UserPrompt2;
import com.dallara.situate.WorkloadItem;
import com.dallara.situate.agent.LogHelper;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SitEventHelper;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.alert.AlertDispatcher;
import com.dallara.situate.alert.AlertModelInterface;
import com.dallara.situate.audit.AuditLogEntry;
import com.dallara.situate.audit.AuditLogQuery;
import com.dallara.situate.audit.AuditLogQueryResult;
import com.dallara.situate.cmdb2.CMDB;
import com.dallara.situate.datetime.TimeAndZoneAndTrigger;
import com.dallara.situate.domain.UserDataProvider;
import com.dallara.situate.dommgr.database.DbProvider;
import com.dallara.situate.ha.CriticalFile;
import com.dallara.situate.ha.CriticalFileOutputStream;
import com.dallara.situate.ha.CriticalFiles;
import com.dallara.situate.ha.HaNotifier;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.monitor.Alert;
import com.dallara.situate.monitor.AlertFactory;
import com.dallara.situate.monitor.testing.TestAlertFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.task.TaskData;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.api.ObjVariableSet;
import com.dallara.wf.api.WorkflowNamespace;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.dependency.Dependency2;
import com.dallara.wf.dependency.DependencyLookup;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.server.DependencyLookupServerImpl;
import com.dallara.wf.dependency.server.DependencyQueryEngineImpl;
import com.dallara.wf.exceptions.ScheduleAnalyzerException;
import com.dallara.wf.helper.WorkflowHelper;
import com.dallara.wf.io.WorkflowIoHelper;
import com.dallara.wf.io.WorkflowIoHelperImpl;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.jmx.WorkflowMgrInfo;
import com.dallara.wf.model.Group;
import com.dallara.wf.reader.ExecLogMessage;
import com.dallara.wf.refiner.RefinerEngine;
import com.dallara.wf.refiner.RefinerEngineImpl;
import com.dallara.wf.rootcause.RootCauseAnalyzer;
import com.dallara.wf.rootcause.RootCauses;
import com.dallara.wf.schedule.CalendarProvider;
import com.dallara.wf.schedule.ScheduleAnalyzer;
import com.dallara.wf.schedule.model.ScheduleDateEntry;
import com.dallara.wf.searchreplace.SearchEngine;
import com.dallara.wf.searchreplace.SearchReplace;
import com.dallara.wf.searchreplace.SearchResults;
import com.dallara.wf.searchreplace.server.SearchEngineImpl;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.DataModelImpl;
import com.dallara.wf.task.status.NotifyStatus;
import com.dallara.wf.timezone.XTimeZone;
import com.dallara.wf.timezone.XTimeZoneFactory;
import com.dallara.wf.trigger.ScheduleTrigger;
import com.dallara.wf.trigger.status.TriggerStatus;
import com.dallara.wf.validate.ValidationEngine;
import com.dallara.wf.validate.ValidationError;
import com.dallara.wf.validate.ValidationSession;
import com.dallara.wf.validate.server.ValidationEngineImpl;
import com.dallara.wf.var.VarEngine;
import com.dallara.wf.var.log.DebugRecord;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.velocity.app.VelocityEngine;

/**
 * Keeps submitted-but-unapproved and approved workflows in separate lists. Dependency queries read
 * both while holding the monitor of this.
 *
 * Keeps the in-memory state of workflows across all loaded queues: submitted and approved
 * definitions, plus active, recent and unconfirmed instances. Instance lookups search these lists
 * before falling back to PastLogMgr.
 *
 * Class that contains a list of Workflows that are stored in memory.
 *
 * This class is responsible for managing workflows.
 *
 * WorkflowMgr is used to manage the location where submitted and approved
 * workflows are stored.
 *
 * The entry point for managing the workflow lifecycle.
 * See WorkflowMgr for more details.
 */
public class WorkflowMgrImpl implements WorkflowMgr, SitEventListener,
		SituatePropertiesListener {

	/**
	 * One row of the execution history index: instance id, workflow name, start time in epoch
	 * milliseconds, owning workflow id and an upgraded flag. saveHistoryList writes the fields in
	 * the order id, name, startTime, wfId, y/n, and recoverHistoryList parses them back in that
	 * same order. Names therefore must not contain spaces, or the split on spaces in
	 * recoverHistoryList shifts the fields.
	 */
	public class HistoryEntry {
		private final String name;
		private final String id;
		private final String wfId;
		private final long startTime;
		/**
		 * Not final because the background upgrade threads in recoverHistoryList set it to true
		 * once the audit log has been filled from the instance's .idx file.
		 */
		private boolean upgraded;

		/**
		 * Used when parsing index.dat and by addHistory. addHistory passes true because a run
		 * recorded in this process already produced its own audit records.
		 */
		public HistoryEntry(String name, String id, String wf_id,
				long runTime, boolean upgraded) {
			this.name = name;
			this.id = id;
			this.wfId = wf_id;
			this.startTime = runTime;
			this.upgraded = upgraded;
		}

		/**
		 * Builds an entry from a Date; runDate must be non-null. The entry starts as not upgraded.
		 */
		public HistoryEntry(String name, String id, String wf_id,
				java.util.Date runDate) {
			this.name = name;
			this.id = id;
			this.wfId = wf_id;
			this.startTime = runDate.getTime();
			upgraded = false;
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

        /**
         * Private, yet the enclosing manager reads it directly in startup, saveHistoryList and
         * upgradeHistory, which Java allows for members of a nested class.
         */
        private String getWfId(){
            return wfId;
        }

		/**
		 * Called by the upgrade threads without any lock. The flag only matters the next time
		 * saveHistoryList writes "y" or "n".
		 */
		private void setUpgraded(boolean val) {
			upgraded = val;
		}
	}

	/**
	 * Retention in days for history entries and their .idx/.ser files, applied by testCleanup. The
	 * initializer of 30 is overwritten with 90 in init, and setDaysOfJobsToKeep can change it
	 * later.
	 */
	private int daysOfJobsToKeep = 30;

	private CalendarProvider calendarProvider;

	private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);

	/**
	 * Set by the InstanceDirectoryImpl constructor during federate. While it is null, sendNotify
	 * for instances returns without doing anything.
	 */
	private DirectoryChangeHelper workflowInstanceChangeHelper = null;
	/**
	 * Set by the DirectoryImpl constructor during federate. Both workflow-level sendNotify
	 * overloads return early while it is null, so changes made during startup produce no directory
	 * events.
	 */
	private DirectoryChangeHelper workflowChangeHelper = null;

	protected String installPath;

	private TimerThread timerThread;

	/**
	 * Last whole second the timer loop has processed. It is seeded with the construction time so
	 * getFutureRuntimes and searchFutureRuntimes have a reference point before runTimer starts.
	 */
	private long lastSecond = System.currentTimeMillis() / 1000;

	protected WorkflowFactory factory;

	/**
	 * Append-only in start order; testCleanup removes expired entries from the front. Because of
	 * this, descendingIterator in execSearch yields the newest runs first. Guarded by its own
	 * monitor.
	 */
	private final LinkedList<HistoryEntry> historyList = new LinkedList<HistoryEntry>();

	private DataModel snxDataModel = null;

	/**
	 * Workflows awaiting approval. Every read and write goes through the monitor of this manager,
	 * which is also the lock held by the dependency and name-conflict scans.
	 */
	private final LinkedList<WorkflowBaseContainer> submittedList = new LinkedList<WorkflowBaseContainer>();

	/**
	 * Approved, runnable workflow containers, guarded by the monitor of this manager.
	 * getApprovedList hands out this live list, so callers must lock the manager themselves before
	 * iterating it.
	 */
	private final LinkedList<WorkflowContainer> approvedList = new LinkedList<WorkflowContainer>();

	/**
	 * Instances currently running. Its monitor also guards each trigger's active and runAgain
	 * flags (see executeTriggeredWorkflow, workflowComplete and isWorkflowInstanceActive), so
	 * trigger state and list membership change under the same lock.
	 */
	private final LinkedList<WorkflowInstance> activeList = new LinkedList<WorkflowInstance>();

	/**
	 * Finished instances kept for about five minutes (testCleanup removes those stopped more than
	 * 300000 ms ago). Its monitor is also the condition that waitComplete waits on and
	 * workflowComplete notifies.
	 */
	private final LinkedList<WorkflowInstance> recentList = new LinkedList<WorkflowInstance>();

	/**
	 * Finished instances that still await confirmation. Each one is mirrored in queue storage
	 * through saveUnconfirmed and removeUnconfirmed, so list and disk must be changed together.
	 */
	private final LinkedList<WorkflowInstance> unconfirmedList = new LinkedList<WorkflowInstance>();

	/**
	 * Workflow id mapped to the last history entry of that workflow. It is filled in startup
	 * before the queues load, read by getHistoryEntryAttrs, and set to null at the end of startup,
	 * so lookups work only while the queues are being loaded.
	 */
	private HashMap<String,WorkflowHistoryEntry> lastHistoryMap = new HashMap<String,WorkflowHistoryEntry>();


	/**
	 * Velocity engine with strict references turned on; returned by getVelocityEngine(true).
	 */
	private VelocityEngine engine;

	/**
	 * Same Velocity logging setup as engine but without strict references; returned by
	 * getVelocityEngine(false).
	 */
	private VelocityEngine engineStrictOff;

	private AssetMapper assetMapper;

	/**
	 * Schedule entries kept sorted by ascending second. schedule inserts in order, and runTimer
	 * pops due entries from the head. Guarded by its own monitor.
	 */
	private final LinkedList<TimerQueueEntry> timerQueue = new LinkedList<TimerQueueEntry>();

	/**
	 * This counter and the three after it are changed and read only while holding the monitor of
	 * this manager.
	 */
	private int totalWorkflowsExecuted = 0;

	private int totalWorkflowsCanceled = 0;

	private int totalWorkflowsSucceeded = 0;

	private int totalWorkflowsFailed = 0;

	protected ScheduleAnalyzer scheduleAnalyzer;

	protected ApprovalEngine approvalEngine;

	/**
	 * Dirty flag for saveHistoryList. Set whenever historyList changes or an upgrade pass wants a
	 * save; cleared only after a successful write.
	 */
	private boolean historyListChanged = false;

	private AlertModelInterface alertModelInterface = null;

	private AuditLogger al;

	private AlertDispatcher alertDispatcher = null;

	/**
	 * Set in startup when the execlogs directory did not yet exist. recoverHistoryList reads it to
	 * decide whether a read failure is worth an error log.
	 */
	private boolean newInstall = false;

	protected ModuleClassLoader mcl;

	private String domain;

	protected WorkflowIoHelper workflowIoHelper;

	/**
	 * True while a background loop started by confirmBulk is draining toConfirm. Read and written
	 * only while holding confirmBulkOperationActiveSync, so at most one drainer runs at a time.
	 */
	private boolean confirmBulkOperationActive = false;
	private final Boolean confirmBulkOperationActiveSync = false;

	private Date startDate;

	/**
	 * True until the timer thread is started ten seconds after startup, and set back to true by
	 * shutdown; isShutdown reports it.
	 */
	private boolean wfShutdown = true;

	protected GroupMgr groupMgr = null;

	protected VarEngine varEngine = null;

	private WorkflowQueueMgrImpl wqi;

	/**
	 * When true, critical-file registration, exec log registration and SitEvent broadcasts are
	 * skipped, and createAlert uses the test factory.
	 */
	public boolean testMode = false;

	private HaNotifier ha;

	private final LinkedList<LengthyOperationMonitor> lengthyOperationMonitors = new LinkedList<LengthyOperationMonitor>();
	private final LinkedList<RuleEventMonitor> ruleEventMonitors = new LinkedList<RuleEventMonitor>();

	/**
	 * Instances waiting on gateway events. handleEvent passes the event guid to every entry for
	 * the "workflow-gateway-event" class.
	 */
	private final LinkedList<WorkflowInstance> pendingList = new LinkedList<WorkflowInstance>();

	private XTimeZoneFactory timezoneFactory;

	private CMDB cmdb;

	private UserDataProvider udp;

	/**
	 * Time zone ids already seen by checkTimezone; used to load each zone's info once.
	 */
	private ArrayList<String> timezones = new ArrayList<String>();

	/**
	 * Zone info for the ids in timezones. If loading a zone fails, its id stays in timezones but
	 * no info is added, so the two lists can differ in length.
	 */
	private ArrayList<XTimeZone> timezoneInfo = new ArrayList<XTimeZone>();

	/**
	 * Pending bulk confirm requests in arrival order; runConfirm takes them from the front.
	 */
	private final LinkedList<ConfirmOp> toConfirm = new LinkedList<ConfirmOp>();

	private WorkflowInteractMgr im;


	private Queue masterQueue;

	private AbstractVariableSet wfmVarSet;

	/**
	 * Approved workflows counted as builtin in the last approved-load pass of loadWorkflowQueue.
	 * It is subtracted from the approved count for the license checks in approve and
	 * approveWorkflows and in getStatistics.
	 */
	private int builtinWorkflowCnt = 0;

	/**
	 * Mirrors the "performance" situate property; recomputed in propertiesChanged.
	 */
	private boolean customerDebug = false;

	/**
	 * Extra listeners that see every SitEvent before the manager's own handling in handleEvent;
	 * guarded by the list's monitor.
	 */
	private final LinkedList<SitEventListener> sitEventListeners = new LinkedList<SitEventListener>();

	private RootCauseAnalyzer rca;

	private ValidationEngine ve;

	private DependencyLookup dl;
	private SituateProperties situateProperties;
	SoftwareDeployer softwareDeployer;
	SearchEngine searchEngine;

	private SituateWorkflowInfo swi;

	/**
	 * Static handle to the running manager, set at the start of startup.
	 */
	public static WorkflowMgr instance;

	/**
	 * Only the two restart-behavior constants have names; any other value becomes "UNKNOWN".
	 */
	static String behaviorToString(int behavior) {
		switch (behavior) {
		case RESTART_BEHAVIOR_FULL:
			return "FULL";
		case RESTART_BEHAVIOR_ONLY_FAILED:
			return "ONLY_FAILED";
		}
		return "UNKNOWN";
	}

  /**
   * Reapplies settings whenever situate properties change and is also called once from init. Each
   * approved container is told under the manager lock. The software deployer is told afterwards,
   * and only if it exists: during the call from init the constructor has not yet created it.
   */
  public void propertiesChanged() {
    String x = mcl.getSituateProperty("performance");
    // Case-insensitive comparison, so "ON" and "On" both turn it on; a missing property turns it
    // off.
    customerDebug = (x != null  &&  x.equalsIgnoreCase("on"));
    synchronized (this) {
      Iterator i = approvedList.iterator();
      while (i.hasNext()) {
        WorkflowContainer wc = (WorkflowContainer) i.next();
        wc.propertiesChanged();
      }
    }
    if (softwareDeployer != null)
      softwareDeployer.propertiesChanged(situateProperties);
  }

	public boolean isCustomerDebug() {
		return customerDebug;
	}

	/**
	 * Linear scan by workflow id under the manager lock; returns the first match or null.
	 */
	public synchronized WorkflowBaseContainer getSubmittedWorkflow(
			String workflowId) {
		Iterator i = submittedList.iterator();
		while (i.hasNext()) {
			WorkflowBaseContainer wc = (WorkflowBaseContainer) i.next();
			if (wc.getWorkflow().getId().equals(workflowId))
				return wc;
		}
		return null;
	}

	/**
	 * Looks the instance up only in the unconfirmed list; returns null when it is running, recent
	 * or already confirmed.
	 */
	public WorkflowInstance getUnconfirmedWorkflow(String instanceId) {
		synchronized (unconfirmedList) {
			Iterator i = unconfirmedList.iterator();
			while (i.hasNext()) {
				WorkflowInstance w = (WorkflowInstance) i.next();
				if (w.getId().equals(instanceId)) {
					return w;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a new list of the unconfirmed instances the caller may see. Acl.hasPermission
	 * reports a refusal by throwing PermissionDeniedException, which skips that instance, so only
	 * instances whose ACL grants both Read and Execute are kept.
	 */
	public ArrayList<WorkflowInstance> getUnconfirmedListCopy(Principal caller) {
		ArrayList<WorkflowInstance> l = new ArrayList<WorkflowInstance>();
		GroupMgr g = getGroupMgr();
		synchronized (unconfirmedList) {
			Iterator i = unconfirmedList.iterator();
			while (i.hasNext()) {
				WorkflowInstance w = (WorkflowInstance) i.next();
				try {
					Workflow wx = w.getWorkflow();
					Acl.hasPermission(caller, wx.getAcl(), "Read",
							null);
					g.findGroup(wx.getQueueName(), wx.getGroup());
					Acl.hasPermission(caller, wx.getAcl(), "Execute",
							null);
					Acl.hasPermission(caller, wx.getAcl(), "Read",
							null);
					l.add(w);
				} catch (PermissionDeniedException ex) {
				}
			}
		}
		return l;
	}

	/**
	 * One bulk confirm request: the instance ids still to process and who asked. runConfirm
	 * consumes ids from the front, so the list shrinks while it is processed.
	 */
	private static class ConfirmOp {
		public LinkedList<String> ids;
		public Principal caller;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public String getInstallPath() {
		return installPath;
	}

	/**
	 * Lets tests substitute alerts without changing callers.
	 */
	public Alert createAlert(DirName parent) {
		if (testMode) {
			return TestAlertFactory.createAlert(parent);
		}
		return AlertFactory.createAlert(parent);
	}

	/**
	 * Samples each list's size under that list's own lock, then the counters under the manager
	 * lock, so each value is consistent by itself but the row is not one atomic snapshot.
	 */
	public void collectPersistentStatistics() {
		int unconfirmed;
		synchronized (unconfirmedList) {
			unconfirmed = unconfirmedList.size();
		}
		int active;
		synchronized (activeList) {
			active = activeList.size();
		}
		int approved;
		int submitted;
		int canceled;
		int succeeded;
		int failed;
		int run;
		synchronized (this) {
			approved = approvedList.size();
			submitted = submittedList.size();
			canceled = totalWorkflowsCanceled;
			succeeded = totalWorkflowsSucceeded;
			failed = totalWorkflowsFailed;
			run = totalWorkflowsExecuted;
		}

		// The value order is submitted, approved, unconfirmed, active, canceled, succeeded,
		// failed, executed; consumers of this statistics row depend on that order.
		mcl.addStatRow(100,
				0,
				"wfm",
				new Object[] { submitted,
						approved, unconfirmed,
						active, canceled,
						succeeded, failed,
						run });
	}
	
	/**
	 * Returns two parallel strings: [0] holds up to five future run times in epoch milliseconds
	 * and [1] the trigger names, both joined by ";". For example, entries at 1000 from trigger A
	 * and 2000 from trigger B give "1000;2000" and "A;B". Both strings are empty when there is no
	 * analyzer or it throws ScheduleAnalyzerException.
	 */
	public String[] getFutureRuntimes(Workflow workflow) {
		String[] futureDatesAndTriggers = new String[2];
		StringBuilder futureDates = new StringBuilder();
		StringBuilder futureDatesTriggers = new StringBuilder();
		try {
			if (scheduleAnalyzer != null) {
				// Runtimes are computed from the timer's last processed second, not from the wall
				// clock.
				List<ScheduleDateEntry> dates = scheduleAnalyzer.getFutureRuntimes(
						getLastSecond(), workflow, 5);
				List<String> uniqueTriggers = new ArrayList<String>();
				for(ScheduleDateEntry sde : dates) {
					if(!uniqueTriggers.contains(sde.getName())) {
						uniqueTriggers.add(sde.getName());
					}
				}
				StringBuilder tDates = new StringBuilder();
				for(ScheduleDateEntry sde : dates) {
					// The first entry goes in without a separator; each later entry is prefixed
					// with ";" in both builders, which keeps the positions of times and names
					// aligned.
					if(tDates.length() == 0 ) {
						tDates.append(sde.getDate().getTime());
						futureDatesTriggers.append(sde.getName());
					} else {
						tDates.append(";").append(sde.getDate().getTime());
						futureDatesTriggers.append(";").append(sde.getName());
					}
				}
				if(futureDates.length() == 0) {
					futureDates.append(tDates);
				} else {
					futureDates.append(";").append(tDates);
				}
			}
		} catch (ScheduleAnalyzerException ex) {
			// A workflow without a schedule is reported this way; it yields two empty strings
			// rather than an error.
			if (log.isDebugEnabled())
				log.debug("No future runtimes available for workflow: " + workflow.getName());
		}
		futureDatesAndTriggers[0] = futureDates.toString();
		futureDatesAndTriggers[1] = futureDatesTriggers.toString();
		return futureDatesAndTriggers;
	}

	/*
	 * Tells whether the named trigger of the container is currently active
	 */
	protected boolean isWorkflowInstanceActive(WorkflowContainer wc, String triggerName) {
		// Trigger flags are changed under the activeList monitor elsewhere, so the read takes the
		// same lock. The named trigger must exist, because t is dereferenced without a check.
		synchronized (activeList) {
			Trigger t = wc.getTriggerByName(triggerName);
			return t.isActive();
		} 
	}

	/**
	 * Value of lastHistoryMap: the name and last instance id recorded for a workflow, used to find
	 * that run's .idx file.
	 */
	class WorkflowHistoryEntry {
		public String name;
		public String lastInstanceId;

		public WorkflowHistoryEntry(String name, String id) {
			this.name = name;
			this.lastInstanceId = id;
		}
	}

	public AbstractVariableSet getRootVariableSet(){
		return wfmVarSet;
	}
    
    @Override
    public RootCauses getRootCauses(final Principal caller, final String iid,
	final String wfid, final int retry)
	throws NotFoundException {
	return rca.getRootCauses(caller, iid, wfid, retry);
    }
    
    
    
    /**
     * InstanceDirectoryImpl services a listing of "named list entries" with
     * values of each workflow's name.
     * 
     * 
     */
    public class InstanceDirectoryImpl implements DirectorySPI {
	/**
	 * Registers this provider under the "workflowInstance" name and publishes its change helper to
	 * the manager. Constructing it is what enables instance notifications in sendNotify.
	 */
	public InstanceDirectoryImpl() {
	    domainId = SituateFactory.getInstance().getInitialDirectory()
		.federate(this, "workflowInstance", true);
	    workflowInstanceChangeHelper = SituateFactory.getInstance()
		.getInitialDirectory().getChangeHelper(domainId);
	}

	/**
	 * Builds the object from the entry's "id" attribute without checking that the instance exists;
	 * getAcl and getAttributes report missing ones.
	 */
	@Override
	public DirectoryObject resolve(final Principal caller,
	    final DirectoryObject parent, final DirNameEntry entry)
	    throws DirectoryException {
	    final String id = entry.getStringAttribute("id");
	    return new DirectoryObject(domainId, id);
	}

	/**
	 * Chooses lists by the optional "state" attribute of the pattern. For a pattern with state
	 * equal to QSTATUS_FAILED only the unconfirmed list is scanned; with no state (-1) both lists
	 * are.
	 */
	@Override
	public void search(final Principal caller, final SearchHelper helper,
	    final DirectoryObject from, final DirNameEntry pattern,
	    final DirectoryEnumeration results) throws DirectoryException {

	    int state = -1;
	    if (pattern.getStringAttribute("state") != null) {
		// A non-numeric state value throws NumberFormatException out of search.
		state = Integer.valueOf(pattern.getStringAttribute("state"));
	    }

	    // Canceling, running and waiting states are looked for only among active instances.
	    if (state == -1 || state == QSTATUS_CANCELING
		|| state == QSTATUS_RUNNING
		|| state == QSTATUS_WAITING) {

		synchronized (activeList) {

		    final Iterator<WorkflowInstance> i = activeList.iterator();
		    // Iterate through active list
		    while (i.hasNext()) {
			final WorkflowInstance data = i.next();

			final Attributes a = data.getAttributes();
			// FIXME: escape quotes
			final DirNameEntry dn = DirNameEntry
			    .createFromString("workflowInstance:id=\""
				+ data.getId() + "\"");

			// The workflow's ACL goes with each entry, so the directory can filter what the caller
			// sees.
			results.append(dn, a, data.getWorkflow().getAcl());

		    }// while workflow list

		}// synch activeList
	    }

	    // Failed, succeeded and canceled states are served only from the unconfirmed list; recent
	    // and confirmed instances are not listed. A state value that matches neither set returns
	    // no results.
	    if (state == -1 || state == QSTATUS_FAILED
		|| state == QSTATUS_SUCCESS
		|| state == QSTATUS_CANCELED) {

		synchronized (unconfirmedList) {

		    final Iterator<WorkflowInstance> i = unconfirmedList
			.iterator();
		    // Iterate through unconfirmed list
		    while (i.hasNext()) {
			final WorkflowInstance data = i.next();

			final Attributes a = data.getAttributes();
			// FIXME: escape quotes
			final DirNameEntry dn = DirNameEntry
			    .createFromString("workflowInstance:id=\""
				+ data.getId() + "\"");

			results.append(dn, a, data.getWorkflow().getAcl());

		    }// while workflow list

		}// synch unconfirmedList
	    }

	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * A separator is appended to the directory so that "/x/execlogs2/f" does not count as inside
	 * "/x/execlogs". Any IOException yields false.
	 */
	private boolean isInsideDir(final File dir, final File f) {
	    try {
		final String d = dir.getCanonicalPath();
		final String p = f.getCanonicalPath();
		// Example: dir "/opt/data/workflows/execlogs" and file
		// "/opt/data/workflows/execlogs/wf/a.ser" give true; a file id of "../../secret" resolves
		// outside and gives false.
		return p.startsWith(d.endsWith(File.separator) ? d : d
		    + File.separator);
	    } catch (final IOException e) {
		return false;
	    }
	}

	/**
	 * Finds an instance by id among active instances only; returns null for all others.
	 */
	private WorkflowInstance findObject(final Object o) {
	    final String objectId = (String) o;

	    final Iterator<WorkflowInstance> i = activeList.iterator();
	    // Iterate through active list
	    while (i.hasNext()) {
		final WorkflowInstance data = i.next();
		if (data.getId().equals(objectId)) {
		    return data;
		}
	    }

	    return null;

	}

	/**
	 * Returns the owning workflow's ACL; a missing instance or workflow is reported as
	 * NotFoundException.
	 */
	@Override
	public Acl getAcl(final Principal caller, final DirectoryObject object)
	    throws DirectoryException {
	    final WorkflowInstance data = findObject(object.getObjectId());
	    if (data != null) {
		final Workflow wf = data.getWorkflow();
		if (wf != null) {
		    return wf.getAcl();
		}
		throw new NotFoundException();
	    }
	    throw new NotFoundException();
	}

	/**
	 * Reports only name, triggerName and a numeric state for an active instance.
	 */
	@Override
	public Attributes getAttributes(final Principal caller,
	    final DirectoryObject object) throws DirectoryException {
	    final WorkflowInstance data = findObject(object.getObjectId());
	    if (data != null) {
		final Attributes a = new Attributes();
		a.setAttribute("name", data.getName());
		a.setAttribute("triggerName", data.getTriggerName());

		// The state is taken from the first flag that is true in the order tested, defaulting to
		// running; a finished instance that is also flagged canceled is therefore reported by
		// whichever flag is tested first.
		int s = QSTATUS_RUNNING;
		if (data.isSucceeded()) {
		    s = QSTATUS_SUCCESS;
		} else if (data.isFailed()) {
		    s = QSTATUS_FAILED;
		} else if (data.isCanceled()) {
		    s = QSTATUS_CANCELED;
		} else if (data.isCanceling()) {
		    s = QSTATUS_CANCELING;
		} else if (data.isWaiting()) {
		    s = QSTATUS_CANCELING;
		}

		a.setAttribute("state", s);

		return a;
	    }
	    throw new NotFoundException();
	}

	/**
	 * Dispatches string-named operations. With an object id they act on that instance; without one
	 * they act on the manager. An unknown name with an id throws NotFoundException; every other
	 * path that returns nothing falls through to NotImplementedException at the end.
	 */
	@Override
	public Object execute(final Principal caller,
	    final DirectoryObject object, final String operation,
	    final Object[] args) throws DirectoryException {
	    // Every branch in this block casts args entries directly, so a wrong type or a short array
	    // surfaces as ClassCastException or ArrayIndexOutOfBoundsException.
	    if (object.getObjectId() != null) {

		// args[0] is the workflow id and args[1] the retry index, passed on to the root cause
		// analyzer.
		if (operation.equals("getRootCauses")) {
		    return getRootCauses(caller, (String) object.getObjectId(), (String)args[0], (Integer)args[1]);
		} else if (operation.equals("getLogEntries")) {
		    // args[0] is the index of the first record wanted; the optional args[1] workflow id is
		    // needed only when the instance is no longer in memory.
		    final int start = (Integer) args[0];
		    String workflowId = null;
		    if (args.length > 1) {
			workflowId = (String) args[1];
		    }
		    return getLogEntries((String) object.getObjectId(),
			workflowId, start);
		} else if (operation.equals("getLogEntries2")) {
		    final int start = (Integer) args[0];
		    String workflowId = null;
		    if (args.length > 1) {
			workflowId = (String) args[1];
		    }
		    return getLogEntries2((String) object.getObjectId(),
			workflowId, start);
		} else if (operation.equals("getWorkflowInstance")) {
		    String workflowId = null;
		    if (args.length > 0) {
			workflowId = (String) args[0];
		    }

		    try {
			// If the past log is missing, the error is logged and control falls out of the branch
			// chain to the NotImplementedException at the end.
			return PastLogMgr.getWorkflowInstance(
			    (String) object.getObjectId(), workflowId);
		    } catch (final NotFoundException ex) {
			log.error(
			    "getWorkflowInstance failed with an unexpected exception.",
			    ex);
		    }
		} else if (operation.equals("getDebugRecord")) {
		    final String wfid = (String) args[0];
		    final String path = (String) args[1];
		    final String source = (String) args[2];
		    try {
			return getDebugRecord(wfid,
			    (String) object.getObjectId(), path, source);
		    } catch (final DirectoryException ex) {
			log.error(
			    "getDebugRecord failed with an unexpected exception.",
			    ex);
		    }
		} else if (operation.equals("getStartupDebugRecords")) {
		    final String wifd = (String) args[0];
		    try {
			log.info("get startup debug records");
			return getStartupDebugRecords(wifd,
			    (String) object.getObjectId());
		    } catch (final DirectoryException ex) {
			log.error(
			    "getStartupDebugRecords failed with an unexpected exception.",
			    ex);
		    }

		} else if (operation.equals("setUserPrompt2")) {
		    // Returns null on success. Any failure is logged and then ends in the
		    // NotImplementedException at the end of the method.
		    final UserPrompt2 p = (UserPrompt2) args[0];
		    try {
			setUserPrompt((String) object.getObjectId(), p);
			return null;
		    } catch (final Exception ex) {
			log.error("setUserPrompt failed unexpectedly");
		    }
		} else if (operation.equals("getUserPrompt2")) {
		    try {
			return getUserPrompt((String) object.getObjectId());
		    } catch (final Exception ex) {
			log.error("getUserPrompt failed unexpectedly",
			    ex.fillInStackTrace());
		    }
		} else if (operation.equals("confirm")) {
		    // confirm returns null when the id is not in the unconfirmed list, which is turned
		    // into NotFoundException here.
		    final WorkflowInstance confirmedWf = confirm(caller,
			(String) object.getObjectId());
		    if (confirmedWf != null) {
			return confirmedWf.getId();
		    } else {
			throw new NotFoundException();
		    }
		} else if (operation.equals("restart")) {
		    // args are emPath, taskName, behavior and override variables. restart returns null
		    // when the id is not an unconfirmed instance, which becomes NotFoundException.
		    final String id = restart(caller, (String) object.getObjectId(),
			(String) args[0], (String) args[1],
			((Integer) args[2]).intValue(), (TriggerVarMap) args[3]);
		    if (id != null) {
			return id;
		    }
		    throw new NotFoundException();

		} else if (operation.equals("getRestartVariables")) {
		    final Attributes id = getRestartVariables(caller, (String) object
			.getObjectId(), (String) args[0], (String) args[1],
			((Integer) args[2]).intValue());
		    if (id != null) {
			return id;
		    }
		    throw new NotFoundException();

		} else if (operation.equals("getExitStatus")) {
		    // Returns -1 for instances that are neither active nor recent.
		    return new Integer(getExitStatus((String) object
			.getObjectId()));
		} else if (operation.equals("cancel")) {
		    // Cancellation is queued on the thread pool, so the id is returned before the instance
		    // has actually stopped.
		    final String id = (String) object.getObjectId();

		    cancel(caller, id);

		    return id;
		} else if (operation.equals("getTaskStatus")) {
		    final String id = (String) object.getObjectId();
		    final String taskName = (String) args[0];

		    return getTaskStatus(id, taskName);
		} else if (operation.equals("getLogName")) {
		    // Builds a file URL with the local host name for execlogs/<id>. The URL is returned
		    // only if the file exists and canonically lies inside execlogs; otherwise the result
		    // is null.
		    final String id = (String) args[0];

		    String host = "";
		    try {
			host = InetAddress.getLocalHost().getHostName();
		    } catch (final UnknownHostException e) {
		    }
		    String path = "file://" + host + installPath + "/data/"
			+ "workflows" + "/execlogs/" + id;
		    File f = new File(installPath + "/data/" + "workflows" + "/execlogs/" + id);
		    if (f.exists()
			&& isInsideDir(new File(installPath + "/data/"
			    + "workflows" + "/execlogs/"), new File(installPath
			    + "/data/" + "workflows" + "/execlogs/" + id)))
			return path;
		    return null;
		} else {
		    throw new NotFoundException();
		}
	    }
	    else { // no object for this operation
		// Without an instance object, args[0] is the instance id and the optional args[1] the
		// workflow id; the result points at the instance's .ser log file.
		if (operation.equals("getLogName")) {
		    final String id = (String) args[0];
		    String wf = null;
		    if (args.length > 1)
			wf = (String) args[1];
		    // A fixed host name is used in this branch instead of a lookup.
		    String host = "XonaServer";
		    String base = "file://" + host;
		    if (!installPath.startsWith("/"))
			base += "/"; // happens on windows
		    File f;
		    // Without a workflow id, execlogs/<id>.ser is tried first, then each subdirectory of
		    // execlogs; the first existing match that lies inside execlogs wins.
		    if (wf == null) {
			String path = installPath + "/data/"
			    + "workflows" + "/execlogs/" + id
			    + ".ser";
			f = new File(path);
			if (!f.exists()) {
			    f = null;
			    File f2 = new File(installPath + "/data/"
				+ "workflows" + "/execlogs/");
			    File[] fx = f2.listFiles();
			    // The loop stops as soon as f is set; fx is null when execlogs cannot be listed.
			    for (int j = 0; fx != null && f == null && j < fx.length; j++) {
				if (fx[j].isDirectory()) {
				    File f3 = new File(fx[j].getAbsoluteFile()
					+ "/" + id + ".ser");
				    if (f3.exists() && isInsideDir(f2, f3)) {
					f = f3;
				    }
				}

			    }
			}
		    } else {
			// With a workflow id, execlogs/<wf>/<id>.ser is preferred, falling back to
			// execlogs/<id>.ser when it does not exist.
			String path = installPath + "/data/"
			    + "workflows" + "/execlogs/" + wf + "/"
			    + id + ".ser";
			f = new File(path);
			if (!f.exists()) {
			    path = installPath + "/data/"
				+ "workflows" + "/execlogs/" + id
				+ ".ser";
			}
			f = new File(path);
		    }
		    // Whatever path was chosen, it must exist and lie inside execlogs; otherwise null is
		    // returned.
		    if (f != null && f.exists()
			&& isInsideDir(new File(installPath + "/data/"
			    + "workflows" + "/execlogs/"), f)) {
			return base + f.getAbsolutePath();
		    } else
			return null;
		} else if (operation.equals("confirmBulk")) {
		    // Only queues the ids; confirmation happens on a background thread after this returns.
		    final String[] a = (String[]) args[0];
		    confirmBulk(a, caller);
		    return null;
		} else if (operation.equals("search")) {
		    // args are name, start, end and offset, plus optional caseSensitive (default true) and
		    // isAscending (default false, i.e. newest first).
		    final String name = (String) args[0]; // workflow name
		    Date start = (Date) args[1];
		    Date end = (Date) args[2];
		    int offset = ((Integer) args[3]).intValue();
		    boolean caseSensitive = true;
		    boolean isAscending = false;
		    if (args.length > 4)
			caseSensitive = ((Boolean) args[4]).booleanValue();

		    if (args.length > 5)
			isAscending = ((Boolean) args[5]).booleanValue();

		    // Swaps the dates so start is never after end; reversed bounds therefore give the same
		    // results.
		    if (start.compareTo(end) > 0) {
			Date d = start;
			start = end;
			end = d;
		    }

		    // A negative offset is treated as 0.
		    if (offset < 0)
			offset = 0;

		    // Returns null when the offset is at or past the number of history entries. Because
		    // the offset counts matching entries, a smaller offset can still yield an empty
		    // result.
		    if (offset >= historyList.size()) { // there is nothing to
							// search for:
			return null;
		    }

		    // Reads up to 100 matching index files from disk, so this call is proportional to
		    // history size plus file reads.
		    return execSearch(caller, name, start, end, offset,
			caseSensitive, isAscending);
	    }
	    }
	    throw new NotImplementedException();
	}

	/**
	 * Assigned in the constructor from the federation call; identifies this provider's objects.
	 */
	public String domainId = null;

    }

    /**
     * DirectoryImpl services a listing of "named list entries" with values of
     * each workflow's name.
     */
    public class DirectoryImpl implements DirectorySPI {

	/**
	 * Assigned in the constructor from the federation call; every DirectoryObject this provider
	 * creates carries it.
	 */
	public String domainId = null;

	/**
	 * Registers this provider under the "workflow" name and publishes its change helper, which
	 * enables the workflow-level sendNotify overloads.
	 */
	public DirectoryImpl() {
	    domainId = SituateFactory.getInstance().getInitialDirectory()
		.federate(this, "workflow", true);
	    workflowChangeHelper = SituateFactory.getInstance()
		.getInitialDirectory().getChangeHelper(domainId);
	}

	@Override
	public DirectoryObject resolve(final Principal caller,
	    final DirectoryObject parent, final DirNameEntry entry)
	    throws DirectoryException {
	    final String id = entry.getStringAttribute("id");
	    return new DirectoryObject(domainId, id);
	}

	/**
	 * Lists every submitted and approved workflow; the pattern is not used for filtering. Because
	 * the copies are made first, results.append runs without the manager lock held.
	 */
	@Override
	public void search(final Principal caller, final SearchHelper helper,
	    final DirectoryObject from, final DirNameEntry pattern,
	    final DirectoryEnumeration results) throws DirectoryException {
	    ArrayList<WorkflowBaseContainer> sa;
	    ArrayList<WorkflowContainer> aa;
	    // Copy both lists so the results are appended outside the lock
	    synchronized (WorkflowMgrImpl.this) {
		// Presized copy of the submitted list taken under the manager lock.
		sa = new ArrayList<WorkflowBaseContainer>(submittedList.size());
		for (final WorkflowBaseContainer w : submittedList) {
		    sa.add(w);
		}
		aa = new ArrayList<WorkflowContainer>(approvedList.size());
		for (final WorkflowContainer c : approvedList) {
		    aa.add(c);
		}
	    }

	    // Submitted workflows
	    for (final WorkflowBaseContainer wc : sa) {
		// Submitted entries get their attributes built field by field here, matching the set
		// produced by sendNotify(Workflow, ...); approved entries use their container's
		// attributes.
		final Workflow w = wc.getWorkflow();
		final Attributes a = new Attributes();
		try {
		    a.setAttribute("state", QSTATUS_SUBMITTED);
		    a.setAttribute("containedBy", w.getContainedBy());
		    a.setAttribute("name", w.getName());
		    a.setAttribute("lastRun", escDate(w.getLastRun()));
		    a.setAttribute("nextRun", escDate(w.getNextRun()));
		    a.setAttribute("approvedBy", w.getApprovedBy());
		    a.setAttribute("submittedBy", w.getSubmittedBy());
		    a.setAttribute("timeApproved", escDate(w.getTimeApproved()));
		    a.setAttribute("timeSubmitted", escDate(w.getTimeSubmitted()));
		    a.setAttribute("runBy", w.getLastRunBy());
		    a.setAttribute("containsChanges", w.isContainsChanges() ? 1 : 0);
		    a.setAttribute("hasSchedule", w.hasSchedule() ? 1 : 0);
		    a.setAttribute("keywords", w.getKeywords());
		    a.setAttribute("tags", wc.getTagsAsString());
		    a.setAttribute("type", w.getType());
		    a.setAttribute("queue", w.getQueueName());
		    a.setAttribute("description",
			w.getDescription() == null ? "" : w.getDescription());
		    if (w.getTimeZone() != null) {
			a.setAttribute("timeZone", w.getTimeZone());
		    }
		    a.setAttribute("administrativeDisableMask",
			w.getAdministrativeDisableMask());
		    if (w.getEditorType() != null) {
			a.setAttribute("editorType", w.getEditorType());
		    }
		    a.setAttribute("documentVersion", w.getWorkflowDocumentVersion());
		    a.setAttribute("alertBehavior", w.getAlert());
		    a.setAttribute("options", w.getOptions());
		    if (w.getGroup() != null) {
			a.setAttribute("group", w.getGroup());
		    }
		    // FIXME: escape quotes
		    final DirNameEntry dn = DirNameEntry
			.createFromString("workflow:id=\"" + w.getId() + "\"");
		    // If any attribute fails, the entry is logged with its id and skipped, and the
		    // remaining workflows are still listed.
		    results.append(dn, a, w.getAcl());
		} catch (final DirectoryException ex) {
		    // The id is looked up again only for the error message; "unknown" stands in when the
		    // workflow object itself is null.
		    String badWorkflowId = "unknown";
		    if (w != null) {
			badWorkflowId = w.getId();
		    }
		    log.error(
			"ERROR: An invalid workflow entry found...skipping in search results, workflow id:"
			    + badWorkflowId, ex);
		}
	    }

	    // Approved workflows
	    for (final WorkflowContainer wc : aa) {
		// Overrides the container's state attribute so that approved entries always report
		// QSTATUS_APPROVED.
		final Attributes a = wc.getAttributes();
		a.setAttribute("state", QSTATUS_APPROVED);
		// FIXME: escape quotes
		final DirNameEntry dn = DirNameEntry
		    .createFromString("workflow:id=\""
			+ wc.getWorkflow().getId() + "\"");
		results.append(dn, a, wc.getWorkflow().getAcl());
	    }
	    aa.clear();
	    sa.clear();
	}

	/**
	 * Looks up submitted workflows first, so when the same id is both submitted and approved the
	 * submitted revision is returned.
	 */
	private Workflow findObject(final String objectId) {
	    synchronized (WorkflowMgrImpl.this) {
		for (final WorkflowBaseContainer w : submittedList) {
		    if (w.getWorkflow().getId().equals(objectId)) {
			return w.getWorkflow();
		    }
		}
		for (final WorkflowContainer c : approvedList) {
		    if (c.getWorkflow().getId().equals(objectId)) {
			return c.getWorkflow();
		    }
		}
		return null;
	    }
	}

	@Override
	public Acl getAcl(final Principal caller, final DirectoryObject object)
	    throws DirectoryException {
	    // Returns the ACL of the submitted or approved workflow with this id; NotFoundException
	    // otherwise.
	    final Workflow data = findObject((String) object.getObjectId());
	    if (data != null) {
		return data.getAcl();
	    }
	    throw new NotFoundException();
	}

	@Override
	public Attributes getAttributes(final Principal caller,
	    final DirectoryObject object) throws DirectoryException {
	    // Returns only the name; full listings come from search.
	    final Workflow data = findObject((String) object.getObjectId());
	    if (data != null) {
		final Attributes a = new Attributes();
		a.setAttribute("name", data.getName());
		return a;
	    }
	    throw new NotFoundException();
	}

        /**
         * Dispatches string-named workflow operations. A null caller is refused first. Operations
         * without an object id act on the manager; with one, args apply to that workflow id.
         * Unknown names end in NotImplementedException.
         */
        public Object execute(Principal caller,
                DirectoryObject object,
                String operation,
                Object[] args)
                throws Exception {
            // Rejecting a null principal here means every branch below may dereference caller.
            if (caller == null) {
                WorkflowMgrImpl.log.error("Security context issue" +
                        ", Principal object is null!");
                throw new PermissionDeniedException();
            }
            if (object.getObjectId() == null) {
                // Submits a single workflow through the batch path; the returned session is null
                // on success and non-null when validation found errors.
                if ("submit".equals(operation)) {
                    Workflow w = (Workflow) args[0];
                    Workflow[] workflows = new Workflow[1];
                    workflows[0] = w;
                    Boolean v = false;
                    if (args.length > 1 && args[1] != null) {
                        v = (Boolean) args[1];
                    }
                    return submitWorkflowsOld(caller, workflows);
                } else if ("deepSearch".equals(operation)) {
                    // Requires a SearchReplace in args[0]; anything else falls through to
                    // NotImplementedException.
                    if (args[0] != null &&
                            args[0] instanceof SearchReplace) {
                        return WorkflowMgrImpl.this.searchEngine.search(caller,
                                (SearchReplace) args[0]);
                    }
                } else if ("deepSearches".equals(operation)) {
                    // Runs each SearchReplace in order and returns results in the same order; a
                    // null list is BadArgumentException.
                    if (args[0] != null) {
                        ArrayList<SearchReplace> searches = (ArrayList) args[0];
                        ArrayList<SearchResults> results = new ArrayList();
                        for (SearchReplace sr : searches) {
                            results.add(WorkflowMgrImpl.this.searchEngine.search
                                    (caller, sr));
                        }
                        return results;
                    } else {
                        throw new BadArgumentException();
                    }
                } else if ("deepReplace".equals(operation)) {
                    if (args[0] != null &&
                            args[0] instanceof SearchReplace) {
                        return WorkflowMgrImpl.this.searchEngine.search(caller,
                                (SearchReplace) args[0]);
                    }
                } else if ("validateWorkflows".equals(operation)) {
                    // Validates in place and returns the same session object, now holding the
                    // entries' errors.
                    ValidationSession vs = (ValidationSession) args[0];
                    validateWorkflows(caller, vs);
                    return vs;
                } else if ("createWorkflows".equals(operation)) {
                    // Accepts either a single Workflow or a Workflow[] in args[0]; a single one is
                    // wrapped in a one-element array.
                    if (args[0] != null &&
                            args[0] instanceof Workflow) {
                        Workflow[] w = new Workflow[1];
                        w[0] = (Workflow) args[0];
                        return createWorkflows(caller, w);
                    } else {
                        Workflow[] w = (Workflow[]) args[0];
                        return createWorkflows(caller, w);
                    }
                } else if ("newWorkflows".equals(operation)) {
                    // Needs a Workflow[] and a non-null preserveAcl flag; otherwise the call falls
                    // through to NotImplementedException.
                    if (args[0] != null &&
                            args[0] instanceof Workflow[] &&
                            args[1] != null) {
                        Workflow[] w = (Workflow[]) args[0];
                        Boolean preserveAcl = (Boolean) args[1];
                        return newWorkflows(caller, w, preserveAcl);
                    }
                } else if ("saveWorkflows".equals(operation)) {
                    if (args[0] != null &&
                            args[0] instanceof Workflow[]) {
                        Workflow[] w = (Workflow[]) args[0];
                        return saveWorkflows(caller, w);
                    }
                } else if ("submitWorkflows".equals(operation)) {
                    // Same path as "submit" but for an array.
                    Workflow[] w = (Workflow[]) args[0];
                    ValidationSession displayDirectory =
                            submitWorkflowsOld(caller, w);
                    return displayDirectory;
                } else if ("setAdministrativeDisableMaskBits".equals
                        (operation)) {
                    // args are the mask bits, set or clear, the workflow ids, and a parallel list
                    // of flags where true means the id is a submitted workflow. The lists are read
                    // pairwise, so states must be at least as long as ids.
                    final Integer newMaskBits = (Integer) args[0];
                    final Boolean set = (Boolean) args[1];
                    final List<String> ids = (List) args[2];
                    final List<Boolean> states = (List) args[3];
                    // The change runs later on the thread pool; the 0 returned below only means it
                    // was queued.
                    ThreadPool.queueWork(new Runnable() {
                        public void run() {
                            int n = 0;
                            for (String id : ids) {
                                Boolean state = states.get(n++);
                                // A false flag selects the approved container; its setter returns
                                // true only when the mask actually changed, and only then are the
                                // notify and save done.
                                if (!state) {
                                    WorkflowContainer w = getApprovedWorkflow
                                            (id);
                                    if (w != null) {
                                        WorkflowMgrImpl.log.info
                                                (w.getUniqueName() + ": " +
                                                        (set.booleanValue() ?
                                                                "setting" :
                                                                "clearning") +
                                                        " admin hold");
                                        if (w.setAdministrativeDisableMaskBits
                                                (newMaskBits, set)) {
                                            sendNotify(w, false, 1);
                                            Queue q = WorkflowQueueList.getQueue
                                                    (w.getWorkflow()
                                                            .getQueueName());
                                            q.saveApproved(w
                                                    .getWorkflow());
                                        }
                                    }
                                } else {
                                    // Submitted workflows have no container setter, so the mask is
                                    // computed here and saved unconditionally.
                                    Workflow w = findSubmittedWorkflowById
                                            (id);
                                    if (w != null) {
                                        WorkflowMgrImpl.log.info
                                                ("[" + w.getId() + "/" +
                                                        w.getName() + "]: "
                                                        +
                                                        (set.booleanValue() ?
                                                                "setting" :
                                                                "clearning") +
                                                        " admin hold");
                                        // Setting ORs the bits in and clearing ANDs their
                                        // complement. Example: mask 5 (binary 101) with bits 4
                                        // cleared gives 1; with bits 2 set it gives 7.
                                        int m = w.getAdministrativeDisableMask();
                                        if (set) m |= newMaskBits.intValue();
                                        else m &= ~newMaskBits.intValue();
                                        w.setAdministrativeDisableMask(m);
                                        sendNotify(w, true, 1);
                                        Queue q = WorkflowQueueList.getQueue
                                                (w.getQueueName());
                                        q.saveSubmitted(w);
                                    }
                                }
                            }
                        }
                    });
                    return 0;
                }
                // Plain "if" rather than "else if", so this chain is also reached after the block
                // above falls through without returning.
                if ("approveWorkflows".equals(operation)) {
                    if (mcl.isLicenseExpired()) {
                        WorkflowMgrImpl.log.error("Unable to approve workflows" +
                                ". The license is " +
                                "expired");

                        throw new
                                LicenseViolationException("expired", null);
                    } else {
                        String[] ids = (String[]) args[0];
                        boolean enable = (Boolean) args[1];
                        return approveWorkflows(caller, ids, enable);
                    }
                } else if ("findDependencies".equals(operation)) {
                    // Old-style dependency lookup over both lists; null means nothing matched.
                    DependencyQuery dq = (DependencyQuery) args[0];
                    return findDependencies(dq);
                } else if ("queryDependencies".equals(operation)) {
                    // args[1] chooses whether submitted workflows are searched too. A null list
                    // stays null, otherwise it is returned as an array.
                    DependencyQuery2 dq = (DependencyQuery2) args[0];
                    Boolean includeSubmitted = (Boolean) args[1];
                    List<Dependency2> x = queryDependencies(caller, dq,
                            includeSubmitted);
                    if (x == null) return null;
                    else return x.toArray(new Dependency2[0]);
                } else if ("searchFutureRuntimes".equals(operation)) {
                    AuditLogQuery dq = (AuditLogQuery) args[0];
                    return searchFutureRuntimes(dq);
                } else if ("submitAsText".equals(operation)) {
                    // args[0] is the workflow text, args[1] an auto-approve flag. A license expiry
                    // stops the request before parsing.
                    if (mcl.isLicenseExpired()) {
                        WorkflowMgrImpl.log.error("Unable to sumbit workflow" +
                                ":  The license is expired");

                        throw new LicenseViolationException();
                    }

                    // convert the string representation to a workflow
                    Boolean v = (Boolean) args[1];
                    // The parsed workflow goes through the same submit checks as any other, then
                    // is approved by its id when requested.
                    Workflow w = workflowIoHelper.workflowFromString
                            ((String) args[0]);

                    // submit the workflow
                    submit(caller, w);

                    // approve if auto-approve is true
                    if (v) {
                        approve(caller, w.getId(), true);
                    }
                    return 0;
                } else if ("duplicate".equals(operation)) {
                    if (mcl.isLicenseExpired()) {
                        WorkflowMgrImpl.log.error("Unable to sumbit workflow" +
                                ":  The license is expired");
                        throw new LicenseViolationException();
                    }

                    // duplicate gives the copy a new GUID and a "-copy" name; submitting it is
                    // what actually creates it.
                    Workflow wf = duplicate(caller, (String) args[0]);
                    submit(caller, wf);
                    return 0;
                } else if ("executeBuiltinWorkflow".equals(operation)) {
                    if (WorkflowMgrImpl.log.isDebugEnabled())
                        WorkflowMgrImpl.log.debug("Directory service exec " +
                                "called to upgrade agent!");
                    String workflowName = (String) args[0];
                    String triggerName = (String) args[1];
                    UserPrompt2 p = (UserPrompt2) args[2];
                    // Finds a builtin workflow (type -1) by name; a missing workflow or trigger is
                    // reported as NotFoundException with the name.
                    WorkflowContainer w = getBuiltinWorkflow(workflowName);
                    if (w == null) {
                        throw new NotFoundException
                                ("builtin", new Attribute[]{new
                                        Attribute(workflowName)});
                    }
                    Trigger t = w.getTriggerByName(triggerName);
                    if (t == null) {
                        throw new NotFoundException
                                ("trigger", new Attribute[]{new
                                        Attribute(triggerName)});
                    }
                    // Counts as a manual start by the caller on the given trigger.
                    InstanceStartupInfo isi = InstanceStartupInfo
                            .makeManualStart
                                    (caller, t);
                    AbstractVariableSet legacyVs = w
                            .convertToLegacyVariableSet(p);
                    AnyMap inputs = w.convertForInputs(p);

                    WorkflowMgrImpl.log.info("executeBuiltinWorkflow: inputs = "
                            + inputs);
                    // Here the prompt-derived map is passed as paramVars with null inputVars, the
                    // reverse of executeActionWorkflow below, which passes it as inputVars.
                    String instance = internalExecuteWorkflow(caller,
                            w,
                            null,   // inputs
                            legacyVs,  // legacy
                            inputs,
                            new Date(),
                            caller.getLoginUser().getName(),
                            null,
                            t,
                            false,
                            isi);
                    return instance;
                } else if ("executeActionWorkflow".equals(operation)) {
                    // The approved workflow is looked up by id, and both the trigger and its
                    // TriggerRef must exist and be enabled.
                    if (WorkflowMgrImpl.log.isDebugEnabled()) {
                        WorkflowMgrImpl.log.debug("Directory service exec " +
                                "called to upgrade agent!");
                    }
                    String workflowId = (String) args[0];
                    String triggerName = (String) args[1];
                    UserPrompt2 p = (UserPrompt2) args[2];
                    WorkflowContainer w = getActionWorkflow(workflowId);
                    if (w == null) {
                        throw new NotFoundException
                                ("workflowNoId", new Attribute[]{new
                                        Attribute(workflowId)});
                    }
                    Trigger trigger = w.getTriggerByName(triggerName);
                    if (trigger == null) {
                        throw new NotFoundException
                                ("trigger", new Attribute[]{new
                                        Attribute(triggerName)});
                    }
                    // The TriggerRef's enabled flag is the persisted setting, checked in addition
                    // to the trigger object.
                    Workflow.TriggerRef tr = w.getTriggerRef(triggerName);
                    if (tr == null) {
                        throw new NotFoundException
                                ("trigger", new Attribute[]{new
                                        Attribute(triggerName)});
                    }
                    if (!tr.isTriggerEnabled()) {
                        throw new WorkflowException
                                ("triggerDisabled", new Attribute[]{new
                                        Attribute(triggerName)});
                    }
                    // Marks the run as an action start; internalExecuteWorkflow is told so through
                    // its actionWorkflow argument.
                    InstanceStartupInfo isi = InstanceStartupInfo
                            .makeActionStart
                                    (caller, trigger);
                    AbstractVariableSet legacyVs = w
                            .convertToLegacyVariableSet(p);
                    AnyMap inputs = w.convertForInputs(p);
                    String instance = internalExecuteWorkflow(caller,
                            w,
                            inputs,  // inputs
                            legacyVs,  // legacy
                            null,
                            new Date(),
                            caller.getLoginUser().getName(),
                            null,
                            trigger,
                            true,
                            isi);
                    return instance;
                } else if ("queryActionWorkflows".equals(operation)) {
                    // Returns one string per approved workflow that has at least one trigger whose
                    // class name ends in ".ActionTrigger", in the form
                    // "id;name;trigger1;trigger2".
                    ArrayList<String> a = new ArrayList();
                    synchronized (this) {
                        for (WorkflowContainer w : WorkflowMgrImpl.this.approvedList) {
                            // Loop through the list of triggers looking for ActionTriggers
                            String s = null;
                            // Example: workflow id w1 named Deploy with action triggers Go and
                            // Stop gives "w1;Deploy;Go;Stop"; workflows without such triggers are
                            // left out.
                            for (Workflow.TriggerRef t : w.getWorkflow().getTriggers()) {
                                if (t.getTriggerClassname()
                                        .endsWith(".ActionTrigger")) {
                                    if (s == null)
                                        s = w.getWorkflow().getId() + ";" + w.getWorkflow().getName();
                                    s = s + ";" + t.getTriggerName();
                                }
                            }
                            if (s != null) a.add(s);
                        }
                    }
                    return a;
                }
            } else {
                String id = (String) object.getObjectId();
                // args are a mask bit, set or clear, and whether the id names a submitted
                // workflow; the caller must be an administrator.
                if ("updateAdministrativeDisableMaskBits".equals(operation)) {
                    Integer maskBit = (Integer) args[0];
                    Boolean set = (Boolean) args[1];
                    Boolean submitted = (Boolean) args[2];
                    updateAdministrativeDisableMaskBits
                            (caller, id, maskBit, set, submitted);
                    return id;
                } else if ("approve".equals(operation)) {
                    // Approval is refused entirely while the license is expired.
                    if (mcl.isLicenseExpired()) {
                        WorkflowMgrImpl.log.error("Unable to approve workflow" +
                                ":  The license is expired");
                        throw new
                                LicenseViolationException("expired", null);
                    }
                    boolean enableWorkflow = true;
                    // A workflow that is already approved is not counted
                    // against the license limit a second time.
                    WorkflowContainer existingWf = getApprovedWorkflow(id);
                    // Only a new approval adds to the count, so replacing an approved revision is
                    // never blocked by the limit.
                    if (existingWf == null) {
                        int mxw = getMaxWorkflows();
                        synchronized (this) {
                            // Fails when non-builtin approved workflows already reach the limit.
                            // Example: limit 10, 12 approved of which 3 builtin gives 9, so one
                            // more is allowed; with 13 approved it gives 10 and is refused.
                            if ((WorkflowMgrImpl.this.approvedList.size() -
                                    WorkflowMgrImpl.this.builtinWorkflowCnt)
                                    >= mxw) {
                                WorkflowMgrImpl.log.error("Unable to approve " +
                                        "workflow, exceeded workflow " +
                                        "limitation.  The license is " +
                                        "provision for " +
                                        mxw +
                                        " workflows");

                                throw new
                                        LicenseViolationException
                                        ("maxWorkflows", null);
                            }
                        }
                    }
                    // The first argument is either WorkflowApproveOptions
                    // or a Boolean; without arguments the workflow is enabled.
                    if (args != null && args.length > 0 && (args[0] instanceof WorkflowApproveOptions)) {
                        // With WorkflowApproveOptions only its enable flag is used; a bare Boolean
                        // is taken as the flag; with no arguments the workflow is enabled.
                        WorkflowApproveOptions wa = (WorkflowApproveOptions) args[0];
                        enableWorkflow = wa.isEnableWorkflow();
                    } else if (args != null && args.length > 0) {
                        enableWorkflow = (Boolean) args[0];
                    }
                    // Returns the approval requirements still open; an empty list or null means
                    // the workflow was approved.
                    List<ApprovalRequirement> remainingRequirements = approve
                            (caller,
                                    id,
                                    enableWorkflow);
                    return
                            remainingRequirements;
                } else if ("load".equals(operation)) {
                    // args[0] true reads the submitted revision, false the approved one;
                    // permission checks happen inside load.
                    return load(caller, id, (Boolean) args[0]);
                } else if ("loadAsText".equals(operation)) {
                    Workflow w = load(caller, id, (Boolean) args[0]);
                    return workflowIoHelper.workflowToString(w);
                } else if ("killApplication".equals(operation)) {
                    // Only approved workflows that WorkflowUtils.isApplication accepts can be
                    // killed; args[0] chooses a hard kill.
                    Boolean hard = (Boolean) args[0];
                    WorkflowContainer wc = findApprovedApplication(id);
                    if (wc == null) {
                        // No application with that id was found.
                        throw new NotFoundException();
                    } else {
                        wc.killApplication(hard);
                    }
                    return true;
                } else if ("delete".equals(operation)) {
                    // delete throws when the workflow is missing, so the returned id is always
                    // that of a removed workflow.
                    Workflow deletedWf = delete(caller, id,
                            (Boolean) args[0]);
                    return deletedWf.getId();
                } else if ("getSysdStatus".equals(operation)) {
                    // Returns the container's systemd status; a missing workflow is logged and
                    // reported as NotFoundException.
                    WorkflowContainer wf = getApprovedWorkflow(id);
                    if (wf == null) {
                        WorkflowMgrImpl.log.error
                                ("getSysdStatus: container not found");
                        throw new NotFoundException();
                    }
                    return wf.getSysdStatus();
                } else if ("exec".equals(operation)) {
                    VariableSet legacyVs = new VariableSet();
                    // Runs the named trigger as a manual start with no completion listener.
                    String triggerName = (String) args[0];
                    return exec(caller, id, triggerName, null);
                } else if ("executeActionWorkflow".equals(operation)) {
                    String triggerName = (String) args[0];
                    Attributes attrs = (Attributes) args[1];
                    return executeActionWorkflow
                            (caller, id, triggerName, attrs);
                } else if ("isRunning".equals(operation)) {
                    // Reports 1 when any instance of the workflow is active, otherwise 0.
                    return (isRunning(id) ? 1 : 0);
                } else if ("enableWorkflow".equals(operation)) {
                    // args[0] is the new enabled state; the returned value is the workflow's
                    // effective enabled state afterwards.
                    boolean type = (Boolean) args[0];
                    if (WorkflowMgrImpl.log.isDebugEnabled()) {
                        WorkflowMgrImpl.log.debug("Setting workflow enabled" +
                                " to: " +
                                type);
                    }
                    boolean isEnabled = enableWorkflow(caller, id, type);
                    return isEnabled;
                } else if ("enableTrigger".equals(operation)) {
                    // args[0] is the state and args[1] the trigger name; the trigger's resulting
                    // enabled flag is returned.
                    boolean type = (Boolean) args[0];
                    String triggerName = (String) args[1];
                    if (WorkflowMgrImpl.log.isDebugEnabled()) {
                        WorkflowMgrImpl.log.debug("Setting triggers enabled" +
                                " to: " +
                                type);
                    }
                    boolean isEnabled = enableTrigger(caller, id,
                            triggerName, type);
                    return isEnabled;
                } else if ("getApprovalRequirements".equals(operation)) {
                    /*
                        first argument indicates where to determine the list of
                        approval requirements from.  zero means get the list from
                        a submitted workflow, otherwise get the list from the
                        approved workflow
                     */
                    int state = (Integer) args[0];
                    List<ApprovalRequirement> req = null;
                    if (state == 0) {
                        // Submitted
                        Workflow w = findSubmittedWorkflowById(id);
                        if (w != null) {
                            req = WorkflowMgrImpl.this.approvalEngine.getApprovalRequirements(w);
                        }
                    } else {
                        WorkflowContainer wc =
                                getApprovedWorkflow(id);
                        if (wc != null && wc.getWorkflow() != null) {
                            req = WorkflowMgrImpl.this.approvalEngine.getApprovalRequirements(wc.getWorkflow());
                        }
                    }
                    if (req == null) {
                        // Return an empty list rather than null.
                        req = new ArrayList();
                    }
                    return req;
                } else if ("getApprovers".equals(operation)) {
                    /*
                        first argument indicates where to determine the list of
                        approvers from.  zero means get the list from
                        a submitted workflow, otherwise get the list from the
                        approved workflow
                     */
                    int state = (Integer) args[0];
                    List<Workflow.ApprovalEntry> approvals = null;
                    if (state == 0) {
                        // Submitted
                        Workflow w = findSubmittedWorkflowById(id);
                        if (w != null) {
                            approvals = w.getApprovals();
                        }
                    } else {
                        WorkflowContainer wc =
                                getApprovedWorkflow(id);
                        if (wc != null && wc.getWorkflow() != null) {
                            approvals = wc.getWorkflow().getApprovals();
                        }
                    }
                    if (approvals == null) {
                        // Return an empty list rather than null.
                        approvals = new ArrayList();
                    }
                    return approvals;
                } else if ("getMetRequirements".equals(operation)) {
                    /*
                        first argument indicates whose list of met requirements
                        is returned.  Zero indicates the submitted workflow,
                        otherwise the approved workflow
                     */
                    int state = (Integer) args[0];
                    List<ApprovalRequirement> req = null;
                    if (state == 0) {
                        // Submitted
                        Workflow w = findSubmittedWorkflowById(id);
                        if (w != null) {
                            req = w.getMetRequirements();
                        }
                    } else {
                        WorkflowContainer wc =
                                getApprovedWorkflow(id);
                        if (wc != null && wc.getWorkflow() != null) {
                            req = wc.getWorkflow().getMetRequirements();
                        }
                    }
                    if (req == null) {
                        // Return an empty list rather than null.
                        req = new ArrayList();
                    }
                    return req;
                }
            }
            throw new NotImplementedException();
        }
    }


    /**
     * Starts the action trigger of the approved workflow with the given id. The attributes are
     * converted into a legacy variable set and also passed unchanged as the parameter variables.
     */
    public String executeActionWorkflow(Principal caller,
            String id,
            String triggerName,
            Attributes attrs)
            throws DirectoryException {
        WorkflowContainer w = getActionWorkflow(id);
        WorkflowUtils.canExecute(caller, w, this.groupMgr);
        if (w == null) {
            throw new NotFoundException("workflowNoId",
                    new Attribute[]{new Attribute(id)});
        }
        Trigger trigger = w.getTriggerByName(triggerName);
        if (trigger == null) {
            throw new NotFoundException("trigger",
                    new Attribute[]{new Attribute(triggerName)});
        }
        // Here the Trigger object's enabled flag decides, while the directory
        // "executeActionWorkflow" path checks the TriggerRef's.
        if (!trigger.isEnabled()) {
            log.warn("Unable to execute workflow " + w.getUniqueName() +
                    " trigger disabled");
            throw new WorkflowException("triggerDisabled",
                    new Attribute[]{new Attribute(triggerName)});
        }
        InstanceStartupInfo isi = InstanceStartupInfo.makeActionStart
                (caller, trigger);
        // The converted set feeds the legacy variable path of internalExecuteWorkflow.
        VariableSet passedVars = WorkflowHelper.attributesToVariableSet
                (attrs);
        String ix = internalExecuteWorkflow(caller,
                w,
                null,  // inputs
                passedVars,  // legacy
                attrs,
                new Date(),
                caller.getLoginUser().getName(),
                null,
                trigger,
                true,
                isi);
        return ix;
    }

    /**
     * Registers the JMX bean on the platform MBean server. Any failure, such as a name already
     * registered, is logged and does not stop init.
     */
    private void registerMbean(WorkflowMgrInfo workflowMgrInfo)
    {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try
        {
            ObjectName name = new ObjectName("com.dallara.management:type=workflowMgr");
            mbs.registerMBean(workflowMgrInfo, name);
        }
        catch (Exception ex)
        {
            log.error("Errors while registering com.dallara.management mbeans", ex);
        }
    }

    /**
     * Runs one query engine over every approved workflow and then, when asked, over every
     * submitted one with the engine's submitted flag set, so results from submitted definitions
     * can be told apart. The whole walk holds the manager lock, which keeps both lists fixed.
     */
    @Override
    public List<Dependency2> queryDependencies(Principal caller, DependencyQuery2 query, boolean includeSubmitted)
    {
        DependencyQueryEngineImpl dqe = new DependencyQueryEngineImpl(this, caller, query);
        dqe.setQuery(query);
        dqe.setLookup(dl);
        synchronized (this)
        {
            for (WorkflowContainer wc : approvedList)
            {
                wc.getWorkflow().queryDependencies(dqe);
            }
            if (includeSubmitted == true)
            {
                dqe.setSubmitted(true);
                for (WorkflowBaseContainer w : submittedList)
                {
                    w.getWorkflow().queryDependencies(dqe);
                }
            }
        }
        return dqe.getResults();
    }

    /**
     * Collects dependencies from approved, then submitted workflows, skipping any workflow whose
     * name equals the query's name. Submitted results are flagged before being added. Returns null
     * rather than an empty array when nothing matched.
     */
    public Dependency[] findDependencies(DependencyQuery dq)
    {
        ArrayList<Dependency> list = null;

        synchronized (this)
        {
            for (WorkflowContainer approvedWf : approvedList)
            {
                if (approvedWf != null && !approvedWf.getWorkflow().getName().equals(dq.getName()))
                {
                    Dependency[] d = approvedWf.getWorkflow().findDependencies(dq);
                    if (d != null)
                    {
                        if (list == null)
                        {
                            list = new ArrayList<Dependency>();
                        }
                        Collections.addAll(list, d);
                    }
                }
            }
            for (WorkflowBaseContainer c : submittedList)
            {
                Workflow submittedWf = c.getWorkflow();
                if (submittedWf != null && !submittedWf.getName().equals(dq.getName()))
                {
                    Dependency[] d = submittedWf.findDependencies(dq);
                    if (d != null)
                    {
                        for (int i = 0; i < d.length; i++)
                        {
                            d[i].setSubmitted(true);
                        }
                        if (list == null)
                        {
                            list = new ArrayList<Dependency>();
                        }
                        Collections.addAll(list, d);
                    }
                }
            }
        }
        if (list == null)
        {
            return null;
        }
        return list.toArray(new Dependency[0]);
    }

    /**
     * Converts prompt answers into a VariableSet: prompts of type 100 become a list of their
     * choices, every other prompt its single value. Definitions refused as read-only are skipped
     * silently.
     */
    public VariableSet convertToVariableSet(UserPrompt2 p)
    {
        VariableSet v = new VariableSet();
        for (UserPrompt2.UserPromptInfo u : p.getPrompts())
        {
            try
            {
                if (u.getType() == 100)
                {
                    ArrayList l = new ArrayList<String>();
                    for (String s : u.getChoices())
                    {
                        l.add(s);
                    }
                    v.defineVariable(u.getVar(), l);
                }
                else
                {
                    v.defineVariable(u.getVar(), u.getValue());
                }
            }
            catch (ReadOnlyVariableSetException e)
            {
            }
        }
        return v;
    }

    /**
     * Created on first use. If construction fails the error is logged, null is returned, and the
     * next call tries again.
     */
    @Override
    public AlertDispatcher getAlertDispatcher()
    {
        if (alertDispatcher == null)
        {
            try
            {
                alertDispatcher = new AlertDispatcherImpl();
            }
            catch (DirectoryException ex)
            {
                log.error("Unable to create alert dispatcher", ex);
            }
        }
        return alertDispatcher;
    }

    /**
     * Created on first use from the install path and then reused.
     */
    @Override
    public AlertModelInterface getAlertModelInterface()
    {
        if (alertModelInterface == null)
            alertModelInterface = new AlertModelImpl(installPath);
        return alertModelInterface;
    }

    /**
     * Changes the retention testCleanup applies from its next pass on.
     */
    public void setDaysOfJobsToKeep(int v)
    {
        daysOfJobsToKeep = v;
    }

    /** parameterless ctor. */
    protected WorkflowMgrImpl()
    {
    }

    /**
     *
     * @param factory factory
     * @param p calendar provider
     * @param am asset mapper
     * @param scheduleAnalyzer schedule analyzer
     * @param ae approval engine
     * @param wioh workflow io helper
     * @param al audit logger
     * @param groupMgr group mgr
     * @param varEngine var engine
     * @param rca root cause analyzer
     * @param mcl module class loader
     * @param situateProperties situate properties
     */
    public WorkflowMgrImpl(WorkflowFactory factory, CalendarProvider p, AssetMapper am,
                ScheduleAnalyzer scheduleAnalyzer, ApprovalEngine ae, WorkflowIoHelper wioh,
                AuditLogger al, GroupMgr groupMgr, VarEngine varEngine,
                RootCauseAnalyzer rca, ModuleClassLoader mcl,
                SituateProperties situateProperties)
    {
        // Fields are assigned before init because init calls propertiesChanged, which reads mcl
        // and the approved list.
        this.scheduleAnalyzer = scheduleAnalyzer;
        this.rca = rca;
        approvalEngine = ae;
        workflowIoHelper = wioh;
        this.groupMgr = groupMgr;
        // groupMgr must be non-null; the group manager is given this instance right away.
        this.groupMgr.setWorkflowMgr(this);
        this.varEngine = varEngine;
        this.mcl = mcl;
        this.situateProperties = situateProperties;
        init(factory, p, am, al);
        // The approval engine gets the manager only after init has run.
        ae.setWorkflowMgr(this);

        // we are a Situate event listener.
        SitEventHelper.addSitEventListener(this);
        // Starts the two-minute cleanup cycle; the dependency lookup is created before the search
        // and validation engines, which are constructed with it.
        scheduleCleanup();
        dl = new DependencyLookupServerImpl(this);
        searchEngine = new SearchEngineImpl(this, dl);
        ve = new ValidationEngineImpl(mcl.getServesDomain(), this, groupMgr, dl);
        softwareDeployer = new SoftwareDeployerImpl(this);
    }

    @Override
    public ModuleClassLoader getMcl()
    {
        return mcl;
    }

    /**
     * One-shot timer that reschedules itself after each run, even when testCleanup throws, so
     * cleanup keeps running every 120000 ms (2 minutes) for the life of the process.
     */
    private void scheduleCleanup()
    {
        ThreadPool.setTimer(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    testCleanup();
                }
                catch (Exception ex)
                {
                    log.error("Unexpected error from testCleanup()." +
                            " Please report this to AcmeSoft", ex);
                }
                scheduleCleanup();
            }

        }, 1000 * 60 * 2);
    }

    @Override
    public GroupMgr getGroupMgr()
    {
        return groupMgr;
    }

    WorkflowIoHelper getWorkflowIoHelper()
    {
        return workflowIoHelper;
    }

    /**
     * common init method.
     *
     * @param factory factory
     * @param p calendar provider
     * @param am asset mapper
     * @param al audit logger
     */
    final protected void init(WorkflowFactory factory, CalendarProvider p, AssetMapper am, AuditLogger al)
    {
        // Shared setup for both constructors: time zones, Velocity engines, JMX bean, optional
        // data model and the properties listener.
        log.info("        Creating workflow manager");
        SituateFactory.getInstance().registerClass(2000, TaskData.class);
        // Zone info is read from the system zoneinfo directory when checkTimezone loads a zone.
        timezoneFactory = new XTimeZoneFactory("/usr/share/zoneinfo");
        this.startDate = new Date();
        this.al = al;
        this.factory = factory;
        this.calendarProvider = p;
        assetMapper = am;
        // Replaces the field initializer of 30 days with 90.
        daysOfJobsToKeep = 90;
        // Gives the variable-layer CMDB class a static reference back to this manager.
        com.dallara.wf.var.api.CMDB.wfm = this;
        // Both engines log through log4j with invalid references reported; only engine turns on
        // strict references. If init throws, the error is logged and the engines stay
        // uninitialized.
        engine = new VelocityEngine();
        engineStrictOff = new VelocityEngine();
        try
        {
            engine.setProperty("runtime.log.logsystem.class",
                    "org.apache.velocity.runtime.log.Log4JLogChute");
            engineStrictOff.setProperty("runtime.log.logsystem.class",
                    "org.apache.velocity.runtime.log.Log4JLogChute");
            engine.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
            engineStrictOff.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
            engine.setProperty("runtime.log.invalid.references", true);
            engineStrictOff.setProperty("runtime.log.invalid.references", true);
            engine.setProperty("runtime.references.strict", true);
            engine.init();
            engineStrictOff.init();
        }
        catch (Exception ex)
        {
            log.error("Velocity initialization error, " + ex.getMessage());
        }
        try
        {
            registerMbean(new WorkflowMgrInfo(this));
        }
        catch (Exception ex)
        {
            log.error("Failed to register com.dallara.management mbean");
        }
        // "module-all" enabled turns the data model on, and "module-senex", when present,
        // overrides it either way. Example: module-all enabled with module-senex disabled gives no
        // data model; module-all absent with module-senex enabled gives one.
        boolean startSnx = false;
        String s = mcl.getLicenseValue("module-all");
        if (s != null && s.equalsIgnoreCase("enabled"))
        {
            startSnx = true;
        }

        s = mcl.getLicenseValue("module-senex");
        if (s != null)
        {
            if (s.equalsIgnoreCase("enabled"))
            {
                startSnx = true;
            }
            else
            {
                startSnx = false;
            }
        }
        if (startSnx)
        {
            snxDataModel = new DataModelImpl(this);
        }
        // Registers for later changes, then applies the current properties once.
        mcl.addSituatePropertiesListener(this);
        propertiesChanged();
        log.info("        Workflow manager created");
    }

    @Override
    public DataModel getSnxModel()
    {
        return snxDataModel;
    }

    /**
     * @param d date to escape
     * @return 0 if date argument is null, or date.getTime() if not null.
     */
    protected long escDate(Date d)
    {
        // Converts a date to epoch milliseconds, mapping null to 0, so directory attributes never
        // carry null dates.
        if (d != null)
        {
            return d.getTime();
        }
        else
        {
            return 0;
        }
    }

    public void setDomain(String dom)
    {
        domain = dom;
    }

    @Override
    public String getDomain()
    {
        return domain;
    }

    /** Set the CMDB value */
    public void setCMDB(CMDB cmdb)
    {
        // The CMDB's upgrade map is pushed to the static IO helper; a null CMDB leaves the
        // previously installed map in place.
        this.cmdb = cmdb;
        if (cmdb != null)
        {
            WorkflowIoHelperImpl.setCMDBUpgradeMap(cmdb.getUpgradeMap());
        }
    }

    @Override
    public CMDB getCMDB()
    {
        return cmdb;
    }

    /** Get the user data provider */
    @Override
    public UserDataProvider getUserDataProvider()
    {
        return udp;
    }

    protected WorkflowInteractMgr createInteractMgr()
    {
        return new WorkflowInteractMgrImpl(this);
    }

    public Queue getMasterQueue()
    {
        return masterQueue;
    }

    @Override
    public SituateWorkflowInfo getWorkflowInfo()
    {
        return swi;
    }
    
    /**
     * Brings the manager up: records paths and helpers, restores history, builds the variable
     * sets, creates and loads the Master queue, the Builtin queue and any queues listed in
     * "addQueues", readies approved workflows and starts the timer thread ten seconds later. It
     * must run after the constructor and before federate.
     */
    @Override
    public void startup(String installPath, ModuleClassLoader mcl,
            DomainConfigHelper ch, ObjVariableSet obj, final DbProvider db, HaNotifier ha, UserDataProvider up)
    {
        this.installPath = installPath;
        this.ha = ha;
        
        this.im = createInteractMgr();
        this.udp = up;
        // Publishes this instance statically before anything that may look it up during loading.
        instance = this;
        
        PastLogMgr.setInstallPath(installPath);
        
        // A module class loader given to the constructor takes precedence over this argument.
        if (this.mcl == null)
            this.mcl = mcl;
        domain = mcl.getServesDomain();
        if (approvalEngine != null)
        {
            ((ApprovalEngineImpl)approvalEngine).setDomain(domain);
        }
               
        try
        {
        // Exposes this manager to expressions under the name "workflows"; a read-only variable set
        // is ignored.
        obj.defineVariable("workflows", new WorkflowNamespace(this));
        }
        catch (ReadOnlyVariableSetException e){}
                        
        // required components
        File htmlDataImgDir = new File(installPath + File.separator
                + Const.PROP_WEB_RESOURCE_IMG_DIR);
        // The web image directory is created if it is missing.
        if (!htmlDataImgDir.exists())
        {
            htmlDataImgDir.mkdirs();
            log.info("Created required critical directory: "
                    + htmlDataImgDir.getAbsolutePath());
        }
        log.info("        Reading workflow history");
        // History must be read before any queue loads, because loadWorkflowQueue takes last-run
        // data through lastHistoryMap.
        this.recoverHistoryList();    
        if (log.isDebugEnabled())
            log.debug("            History entries loaded: "
                    + historyList.size());
        // Entries are visited in file order, so for each workflow id the last entry wins and the
        // map ends up holding its most recent run.
        synchronized (historyList)
        {
            for (HistoryEntry he : historyList)
            {
                lastHistoryMap.put(he.getWfId(), new WorkflowHistoryEntry(he.getName(), he.getId()));
            }
        }
        
        // The variable engine must be wired before queues load, since loading creates containers
        // that use it.
        this.varEngine.set(this, mcl, obj, (this.swi = new SituateWorkflowInfo(mcl, ch)));
        this.wfmVarSet = this.varEngine.buildWorkflowManagerVariableSet(this);
        
        Queue qe;
        // The Master queue lives in data/workflows, is writable, and follows the manager's
        // testMode.
        qe = new Queue(getInstallPath(), getWorkflowIoHelper(), "Master", installPath + File.separator + "data" + File.separator + "workflows", false, testMode);
        this.masterQueue = qe;
        WorkflowQueueList.addQueue(qe);
        if (groupMgr != null)
        {
            groupMgr.addQueue(qe);
        }
        loadWorkflowQueue("Master");
        if (!testMode)
        {
            // Registers the Master queue directories and their file patterns as critical files;
            // skipped in test mode.
            CriticalFile c = new CriticalFile("data/workflows", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/submitted", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/submitted", 0664, 1, true, ".xml");
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/approved", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/approved", 0664, 1, true, ".xml");
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/unconfirmed", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/unconfirmed", 0664, 1, true, ".xml");
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/execlogs", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/execlogs", 0664, 1, true, ".ser");
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/execlogs", 0664, 1, true, ".idx");
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/execlogs/index.dat", 0664, 5);
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/groups.xml", 0664, 5);
            CriticalFiles.add(c);
        }
        // The Master exec log directory is registered for log handling unless in test mode.
        String el = getInstallPath() + "/data/workflows/execlogs";
        if (!testMode)
            LogHelper.addLog(el);
        // The Builtin queue lives in data/builtin-workflows and is created as read-only.
        qe = new Queue(getInstallPath(), getWorkflowIoHelper(), "Builtin", installPath + File.separator + "data" + File.separator + "builtin-workflows", true, true);
        WorkflowQueueList.addQueue(qe);
        if (groupMgr != null)
        {
            groupMgr.addQueue(qe);
        }
        if (!testMode)
        {
            CriticalFile c = new CriticalFile("data/builtin-workflows", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/submitted", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/submitted", 0664, 1, true, ".xml");
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/approved", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/approved", 0664, 1, true, ".xml");
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/unconfirmed", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/unconfirmed", 0664, 1, true, ".xml");
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/execlogs", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/execlogs", 0664, 1, true, ".ser");
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/execlogs", 0664, 1, true, ".idx");
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/execlogs/index.dat", 0664, 5);
            CriticalFiles.add(c);
        }
        el = getInstallPath() + "/data/" + "builtin-workflows" + "/execlogs";
        if (!testMode)
            LogHelper.addLog(el);
        // Builtin loads after Master. loadWorkflowQueue resets builtinWorkflowCnt at the start of
        // each approved-load pass.
        loadWorkflowQueue("Builtin");
        // Each ";"-separated entry must be "name,path,mode"; entries with any other number of
        // fields are logged and skipped. Example "Ops,/srv/ops,test" makes a test queue; a mode
        // other than "test" makes a normal one.
        String p = mcl.getSituateProperty("addQueues");
        if (p != null)
        {
            StringTokenizer t = new StringTokenizer(p, ";");
            while (t.hasMoreTokens())
            {
                StringTokenizer t2 = new StringTokenizer(t.nextToken(), ",");
                if (t2.countTokens() != 3)
                {
                    log.error("addQueues - property value makes no sense.  Use queueName,path,true/false;...");
                    continue;
                }
                String qn = t2.nextToken();
                String qp = t2.nextToken();
                String mode = t2.nextToken();
                boolean test = false;
                boolean readOnly = false;
                if ("test".equals(mode))
                    test = true;
                File queueDir = new File(qp);
                if (!queueDir.exists())
                {
                    queueDir.mkdirs();
                }
                // A queue whose directory cannot be written is opened read-only.
                readOnly |= !queueDir.canWrite();
                qe = new Queue(getInstallPath(), getWorkflowIoHelper(), qn, qp, readOnly, true, test);
                groupMgr.addQueue(qe);
                WorkflowQueueList.addQueue(qe);
                loadWorkflowQueue(qn);
                // The path is appended to the install path, so qp is treated as relative to it.
                el = getInstallPath() + qp + "/execlogs";
                LogHelper.addLog(el);
            }
        }
        // A missing execlogs directory marks a fresh install and is created.
        File execLogsDir = new File(installPath + "/data/" + "workflows" + "/execlogs");
        if (!execLogsDir.exists())
        {
            newInstall = true;
            execLogsDir.mkdirs();
        }
        // If the old per-workflow log directory exists, its files are removed in the background,
        // starting 90 seconds after startup.
        final File workflowsDir = new File(installPath + "/logs/workflows");
        if (workflowsDir.exists())
        {
            Runnable cleanupOldWorkflowLogs = new Runnable()
            {               
                @Override
                public void run()
                {
                    int i = 0;
                    
                    try
                    {
                        Path oldLogDir = FileSystems.getDefault().getPath(workflowsDir.getAbsolutePath());
                        DirectoryStream<Path> stream = Files.newDirectoryStream(oldLogDir);
                        for (Path workflowLog : stream)
                        {
                            // i is counted before the check, so each pass deletes at most 499
                            // files; when the 500th is reached the pass stops and reschedules
                            // itself three minutes later.
                            i = i + 1;
                            if (i >= 500)
                            {
                                break;
                            }
                            File logToDelete = workflowLog.toFile();
                            logToDelete.delete();
                        }
                        stream.close();
                        log.info("Cleaning old workflow log directory finished. Removed [" + i + "] log files.");
                        
                        // Fewer than 500 entries means the directory was fully processed in this
                        // pass and no further pass is scheduled.
                        if (i < 500)
                        {
                            log.info("Situate workflow logs in directory: " + workflowsDir.getAbsolutePath() + " have been deleted!");
                        }
                        else
                        {
                            ThreadPool.setTimer(this, 3* 60000);
                        }
                    }
                    catch (IOException ex)
                    {
                        log.error("Unable to clean up old workflow logs directory!");
                    }
                }
            };
            log.warn("Situate workflow logs directory: " + workflowsDir.getAbsolutePath() + " is no longer required. Contents will be deleted.");
            ThreadPool.setTimer(cleanupOldWorkflowLogs, 90 * 1000);    
        }
        
        // runTimer loops while isRunning is true; stopQueue clears it, and shutdown calls
        // stopQueue.
        timerThread = new TimerThread()
        {
            private boolean paused = false;
            private boolean running = true;

            public void run()
            {
                runTimer();
            }

            public void setPaused(boolean pause)
            {
                this.paused = pause;
            }

            public boolean isPaused()
            {
                return paused;
            }

            public synchronized void stopQueue()
            {
                running = false;
            }

            public synchronized boolean isRunning()
            {
                return running;
            }
        };
        log.info("        Readying approved workflows");
        // Non-null deferred lists during this loop make approveManagedCopy and deleteManagedCopy
        // collect containers instead of changing approvedList, which is being iterated here.
        List<WorkflowContainer> approvedToDelete = new ArrayList<WorkflowContainer>();
        deferredAddList = new ArrayList<WorkflowContainer>();
        deferredDeleteList = new ArrayList<WorkflowContainer>();
        Iterator<WorkflowContainer> j = approvedList.iterator();
        while (j.hasNext())
        {
            WorkflowContainer wc = j.next();            
            // Managed copies are not readied here.
            if (wc.getWorkflow().getCopyOf() != null)
            {
                log.info("            " + wc.getUniqueName() + ": copy of "
                        + wc.getWorkflow().getCopyOf()
                        + ", will defer to system");
                continue;
            }
            log.info("            " + wc.getUniqueName()
                    + ": approved workflow ready to run");
            // ready is given null because there is no earlier revision at startup.
            wc.ready(null);
            // Workflows with no next execution whose schedule is not disabled are queued for
            // removal only when canAutoDelete allows it.
            if (!wc.hasNextExecution() && !wc.isScheduledTriggerDisabled())
            {
                if (wc.canAutoDelete())
                {
                    approvedToDelete.add(wc);
                }
                else
                {
                    log.info(wc.getUniqueName() + ": would have deleted prior to wf fix");
                }
            }
        }
        // The deferred lists are nulled before processing so that these calls change approvedList
        // directly instead of being deferred again.
        ArrayList<WorkflowContainer> wl  = deferredAddList;
        deferredAddList = null;
        log.info("Approving managed copies");
        for (WorkflowContainer w : wl)
        {
            approveManagedCopy(w);
        }
        wl = deferredDeleteList;
        deferredDeleteList = null;
        log.info("Removing unused managed copies");
        for (WorkflowContainer w : wl)
        {
            deleteManagedCopy(w);
        }
        // Each auto-deleted workflow is removed from queue storage and the list, closed, and
        // audited.
        synchronized (this)
        {
            for (WorkflowContainer wc : approvedToDelete)
            {
                if ((wc != null)
                        && (wc.getWorkflow() != null))
                {
                    Queue q = WorkflowQueueList.getQueue(wc.getWorkflow().getQueueName());
                    q.removeApproved(wc.getWorkflow());
                    approvedList.remove(wc);
                    wc.close();
                    al.log(
                            257,
                            null,
                            null,
                            wc.getWorkflow().getId(),
                            wc.getWorkflow().getName(),
                            wc.getWorkflow().getId(),
                            "Workflow",
                            (String) null,
                            AuditLogger.KEYS_WORKFLOW,
                            new String[] { wc.getWorkflow().getName(), wc.getWorkflow().getId() },
                            null,
                            "Approved workflow was removed because no next execution time exists.",
                            null,
                            null);
                    log.info(wc.getUniqueName() + ": approved workflow was removed because no next execution time exists.");
                }
            }
        }
        // safety cleanup
        this.lastHistoryMap = null;
        
        // A missing license value means Integer.MAX_VALUE, which skips the message.
        int max = getMaxWorkflows();        
        if (max < Integer.MAX_VALUE)
        {
            log.info("        Approved workflows limited to " + max + " by license. " + this.approvedList.size() + " were loaded.");
        }
        // The timer thread starts ten seconds later, and wfShutdown is cleared only then.
        ThreadPool.setTimer(new Runnable()
        {
            public void run()
            {
                log.info("        Timer queue started");
                timerThread.start();
                wfShutdown = false;
                timerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread t, Throwable e)
                    {
                        log.fatal("FATAL: Timer thread has exited. ", e);
                        al.log(259, null, null, null, null, null,
                                "System", (String) null, null, null, null,
                                "Workflow manager timer queue thread exited", null, null);           
                    }
                });
            }
        }, 10 * 1000);
        // This count includes builtin workflows, unlike the approval checks, so it can warn even
        // when approvals are still allowed.
        if (this.approvedList.size() >= max)
        {
            log.warn("WARN: License Error, more workflows were loaded than the license allows.  Please contact ExampleVendor to properly provision license.");
        }
    }

    /**
     * Reads "max-workflows" from the license. Example "25" gives 25; a missing value gives
     * Integer.MAX_VALUE; a non-integer is logged and gives 0, which blocks every new approval.
     */
    public int getMaxWorkflows()
    {
        String ma = this.mcl.getLicenseValue("max-workflows");
        if (ma == null)
            return Integer.MAX_VALUE;
        try
        {
            int max = Integer.parseInt(ma);
            return max;
        }
        catch (NumberFormatException ex)
        {
            log.fatal("The value provied to 'max-workflows' in the license is not a valid integer value", ex);
            return 0;
        }
    }
    
    /**
     * Returns approved workflows whose containedBy equals the id, excluding those in group "2";
     * each workflow must have a non-null group.
     */
    @Override
    public ArrayList<WorkflowContainer> getManagedChildren(String id)
    {
        ArrayList<WorkflowContainer> a = new ArrayList<WorkflowContainer>();
        synchronized(this)
        {
            for (WorkflowContainer wc : approvedList)
            {
                if (id.equals(wc.getWorkflow().getContainedBy()))
                {
                    if (!wc.getWorkflow().getGroup().equals("2"))
                    {
                        a.add(wc);
                    }
                }    
            }
        }
        return a;
    }
    
    /**
     * During startup the container is only recorded and handled once readying is finished.
     * Otherwise it is removed from the list and a delete notification is sent under the manager
     * lock, and the queue files are removed after the lock is released.
     */
    @Override
    public void deleteManagedCopy(WorkflowContainer wc)
    {
        if (deferredDeleteList != null)
        {
            deferredDeleteList.add(wc);
            return;
        }
        Queue q = wc.getQueue();
        synchronized (this)
        {
            log.info(wc.getUniqueName() + " deleting managed copy");
            approvedList.remove(wc);
            sendNotify(wc, false, 2);
        }
        q.removeApproved(wc.getWorkflow());
    }
    
    /**
     * Persists a managed copy's current definition to its queue.
     */
    @Override
    public void managedCopyChanged(WorkflowContainer wc)
    {
        Queue q = wc.getQueue();
        q.saveApproved(wc.getWorkflow());
    }
    
    /**
     * During startup the container is only recorded. Otherwise it is added under the lock, saved,
     * and announced as an addition.
     */
    @Override
    public void approveManagedCopy(WorkflowContainer wc)
    {
        if (deferredAddList != null)
        {
            deferredAddList.add(wc);
            return;
        }
        Queue q = wc.getQueue();
        synchronized (this)
        {
            log.info(wc.getUniqueName() + " managed copy approved");
            approvedList.add(wc);
        }
        q.saveApproved(wc.getWorkflow());
        sendNotify(wc, false, 0);
    }
    
    /**
     * Finds an approved workflow by id that is not a managed copy; copies share their template's
     * id, so they are excluded.
     */
    @Override
    public WorkflowContainer findApplicationTemplate(String objectId)
    {
        synchronized (this)
        {
            for (WorkflowContainer wc : this.approvedList)
            {
                if (objectId.equals(wc.getWorkflow().getId()) && (wc.getWorkflow().getCopyOf() == null))
                {
                    return wc;
                }
            }
            return null;
        }
    }
    
    /**
     * Non-null only while startup readies approved workflows; see approveManagedCopy and
     * deleteManagedCopy.
     */
    private ArrayList<WorkflowContainer> deferredAddList = null;
    private ArrayList<WorkflowContainer> deferredDeleteList = null;
    
    /**
     * Loads one queue in four phases: submitted, approved, unconfirmed, and instances left running
     * by the last shutdown. Each definition is normalized: default group "1", unknown groups moved
     * to the lost group, a default ACL when missing, queue name and time zone filled in, and
     * builtin marking. Runs only from startup.
     */
    private void loadWorkflowQueue(String queueName){
            Queue q = WorkflowQueueList.getQueue(queueName);
            log.info("        Loading Queue: " + (queueName == null ? "default":queueName));
            // load submitted workflows...
            log.info("            Loading submitted ");
            ArrayList<Workflow> sl = q.loadSubmittedWorkflows();

            for (Workflow w: sl){
                // Definitions without an id or name are logged and not loaded.
                if (w.getId() == null || w.getId().isEmpty()){
                    log.fatal("Workflow with empty or null id was skipped");
                } else {
                    if (w.getName() == null || w.getName().isEmpty()){
                        log.fatal("Workflow with empty or null name was skipped");
                    } else {
                        log.info("                " + w.getName() + "[" + w.getId() + "]");
                        // An empty group becomes "1"; a group the group manager does not know
                        // moves the workflow to the queue's lost group.
                        if (w.getGroup() == null || w.getGroup().isEmpty()){
                            w.setGroup("1");
                        }
                        if (groupMgr.findGroup(queueName, w.getGroup()) == null){
                            log.error("Workflow group is invalid for workflow " + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                        }
                        Acl acl = w.getAcl();
                        // A workflow without an ACL gets a fixed default ACL and is moved to the
                        // lost group.
                        if (acl == null){
                            log.error("Unable to import submitted workflow, missing ACL" + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                            acl = new Acl("s`Administrator@sit-XXXXX/u`Administrators@sit-XXXXX/g```A,groupowner@BUILTIN/g,Read`A,owner@BUILTIN,Read`A,everyone@BUILTIN,Read");
                        }
                        // fix up the imported ACL for this domain
                        acl.fixImportedAcl(null, domain);
                        // The ACL is adjusted for this domain before being stored back on the
                        // workflow.
                        w.setAcl(acl);

                        // A missing time zone becomes the JVM default zone.
                        if (w.getTimeZone() == null || "".equals(w.getTimeZone())){
                            log.info("                Fixing timezone for workflow: " + w.getName() + " setting to: " + TimeZone.getDefault().getID());
                            w.setTimeZone(TimeZone.getDefault().getID());
                        }
                        // An empty or null queue name is stored as "Master".
                        if (queueName != null && queueName.length() > 0)
                            w.setQueueName(queueName);
                        else
                            w.setQueueName("Master");
                        if (w.getEditorType() != null && w.getEditorType().equals("x-systemd")){
                            log.error("Application of this type is no longer supported. " + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                            w.setSystemdEnabled(false);
                        }
                        if (w.getEditorType() != null && w.getEditorType().equals("x-systemd")){
                            log.error("Application of this type is no longer supported. " + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                            w.setSystemdEnabled(false);
                        }
                        // Builtin workflows get the "builtin" keyword and type -1. Example:
                        // keywords "ops" become "ops,builtin"; empty keywords become "builtin";
                        // keywords already containing "builtin" are left alone.
                        if (queueName != null && queueName.equals("Builtin")){
                            String k = w.getKeywords();
                            if (k == null || k.length() == 0) {
                                w.setKeywords("builtin");
                            } else if (!k.contains("builtin")) {
                                w.setKeywords(k + ",builtin");
                            }
                            w.setType(-1);
                        }
                        // add to submittedList
                        WorkflowBaseContainerImpl c = new WorkflowBaseContainerImpl(this, q, w);
                        submittedList.add(c);
                        // Definitions are written back when "fix_hyphens" is set or a CMDB upgrade
                        // map exists, so upgraded content is persisted.
                        if (situateProperties.getBooleanProperty("fix_hyphens", false) || (cmdb != null && cmdb.getUpgradeMap() != null)) {
                            // resave for upgrade
                            q.saveSubmitted(w);
                        }
                    }
                }
            }

            String defTimeZone = java.util.TimeZone.getDefault().getID();
            
            log.info("            Loading approved workflows");
            // builtinWorkflowCnt restarts at zero for this pass and counts Builtin workflows
            // below.
            ArrayList<Workflow> approvedArray = q.loadApprovedWorkflows();
            int alsize = approvedList.size();
            builtinWorkflowCnt = 0;
            for (Workflow w : approvedArray){
                if (w.getId() == null || w.getId().isEmpty()){
                    log.fatal("Workflow with empty or null id was skipped");
                } else {
                    if (w.getName() == null || w.getName().isEmpty()){
                        log.fatal("Workflow with empty or null name was skipped");
                    } else {
                        log.info("                " + w.getName() + " [" + w.getId() + "] : loading...");
                        if (w.getGroup() == null || w.getGroup().isEmpty()){
                            w.setGroup("1");
                        }
                        // Besides moving to the lost group, every trigger is disabled, so the
                        // workflow cannot run from a group it does not belong to.
                        if (groupMgr.findGroup(queueName, w.getGroup()) == null){
                            log.error("Workflow group is invalid for workflow" + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                            for (Workflow.TriggerRef t : w.getTriggers()){
                                t.setTriggerEnabled("false");
                            }
                        }
                        // An application whose containedBy id is not among the approved workflows
                        // of this same queue is moved to the lost group.
                        if (w.getEditorType() != null && w.getEditorType().equals("x-application") && !w.getGroup().equals(groupMgr.getLostGroup(queueName)) && w.getContainedBy() != null){
                            boolean found = false;
                            for (Workflow w2 : approvedArray){
                                if (w2.getId().equals(w.getContainedBy())){
                                    found = true;
                                }
                            }
                            if (!found){
                                log.error("Application has no system and is therefore invalid " + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                                w.setGroup(groupMgr.getLostGroup(queueName));
                            }
                        }

                        Acl acl = w.getAcl();
                        if (acl == null){
                            log.error("Unable to import approve workflow, missing ACL" + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                            acl = new Acl("s`Administrator@sit-XXXXX/u`Administrators@sit-XXXXX/g```A,groupowner@BUILTIN/g,Read`A,owner@BUILTIN,Read`A,everyone@BUILTIN,Read");
                        }
                        // fix up the imported ACL for this domain
                        acl.fixImportedAcl(null, domain);
                        w.setAcl(acl);

                        if (queueName != null && queueName.length() > 0)
                            w.setQueueName(queueName);
                        else
                            w.setQueueName("Master");
                        if (queueName != null && queueName.equals("Builtin")){
                            String k = w.getKeywords();
                            if (k == null || k.length() == 0) {
                                w.setKeywords("builtin");
                            } else if (!k.contains("builtin")) {
                                w.setKeywords(k + ",builtin");
                            }
                            w.setType(-1);
                            builtinWorkflowCnt++;
                        }

                        if (w.getEditorType() != null && w.getEditorType().equals("x-systemd")){
                            log.error("Application of this type is no longer supported. " + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                            w.setSystemdEnabled(false);
                        }


                        boolean modified = false;

                        // get last run info
                        try {
                            // Last run time and user come from the most recent history .idx of the
                            // workflow, if one can be read.
                            Attributes attrs = getHistoryEntryAttrs(w.getId());
                            if (attrs != null) {
                                if (log.isDebugEnabled()){
                                    log.debug("Getting last known state for workflow: " + w.getName());
                                }
                                Any a = attrs.getAttribute("lastRun");
                                if (a != null){
                                    w.setLastRun(new Date(a.getInt64()));
                                    modified = true;
                                }
                                a = attrs.getAttribute("runBy");
                                if (a != null){
                                    w.setLastRunBy(a.getString());
                                    modified = true;
                                }
                            }
                        } catch (DirectoryException e) {
                            /* ignore */
                        }
                        // A days-to-keep of 0 is replaced by 30, which forces a save.
                        if (w.getDaysToKeep() == 0){
                            w.setDaysToKeep(30);
                            modified = true;
                        }
                        if (w.getTimeZone() == null || w.getTimeZone().length() == 0){
                            w.setTimeZone(defTimeZone);
                            modified = true;
                        }
                        // add to approvedList
                        WorkflowContainer wc = new WorkflowContainerImpl(this, q, w, factory);
                        log.info("                " + wc.getUniqueName() + ": loaded");
                        approvedList.add(wc);
                        // Any normalized field above sets modified, and the definition is saved
                        // back.
                        if (modified)
                            q.saveApproved(w, true);
                        if (situateProperties.getBooleanProperty("fix_hyphens", false) || (cmdb != null && cmdb.getUpgradeMap() != null)) {
                                // resave for upgrade
                                q.saveApproved(w, true);
                        }
                    }
                }
            }
            if (log.isDebugEnabled()){
                log.debug("                Loaded " + (approvedList.size() - alsize) + " to approved list");
            }

            log.info("            Loading Unconfirmed workflows");
            // Unconfirmed instances whose group is unknown are skipped, so they stay on disk but
            // are not listed.
            ArrayList<WorkflowInstance> ul = q.loadUnconfirmedWorkflows();
            for (WorkflowInstance wi : ul){
                if (wi.getWorkflow().getGroup() == null || wi.getWorkflow().getGroup().isEmpty()){
                    wi.getWorkflow().setGroup("1");
                }
                if (groupMgr.findGroup(queueName, wi.getWorkflow().getGroup()) == null) {
                    log.info("Unconfimred workflow " + wi.getWorkflow().getName() + " rejected because it's group was invalid");
                    continue;
                }
                unconfirmedList.add(wi);
                // fill in attrs not logged
                wi.reloaded(this);
                wi.setInUnconfirmedList(true);
                // This phase reads "fix_hyphens" from the extended config rather than from
                // situateProperties.
                if (mcl.getExtendedConfig().getProperty("fix_hyphens") != null){
                    q.saveUnconfirmed(wi);
                }
            }
            if (log.isDebugEnabled()){
                log.debug("                Loaded " + ul.size() + " to unconfirmed list");
            }

            log.info("            Loading workflows running when restarted");
            // Instances that were running at shutdown become unconfirmed: they are removed from
            // running storage and saved as unconfirmed even when their group is unknown and they
            // are not added to the list.
            ul = q.loadRunning();
            for (WorkflowInstance wi : ul){
                if (wi.getWorkflow().getGroup() == null || wi.getWorkflow().getGroup().isEmpty()){
                    wi.getWorkflow().setGroup("1");
                }
                if (groupMgr.findGroup(queueName, wi.getWorkflow().getGroup()) == null) {
                    log.info("Unconfimred workflow " + wi.getWorkflow().getName() + " rejected because it's group was invalid");
                } else {
                    unconfirmedList.add(wi);
                    // fill in attrs not logged
                    wi.reloaded(this);
                    wi.setInUnconfirmedList(true);
                }
                // mark as unconfirmed (aborted)
                log.info("                workflow " + wi.getWorkflow().getName() + " abandoned on server restart");
                // remove from running
                q.removeRunning(wi);
                // save as unconfirmed
                q.saveUnconfirmed(wi);
            }
            if (log.isDebugEnabled()){
                log.debug("                Moved " + ul.size() + " to unconfirmed list");
            }

    }

    /**
     * Records a time zone as used and, the first time it is seen, loads its zone info.
     *
     * @param timeZone Timezone ID.
     */
    @Override
    public void checkTimezone(String timeZone){
        // Adds each distinct id once and loads its zone info on first sight; null ids are ignored,
        // and a load error leaves the id recorded without info.
        log.debug("TimeZone: adding time zone: " + timeZone);

        // Create a list of the zone info as well.
        if (timeZone != null && !timezones.contains(timeZone)){
            timezones.add(timeZone);
            try {
                timezoneInfo.add(timezoneFactory.create(timeZone));
            } catch (IOException ex) {
                log.error("Unable to load timezone", ex);
            }
        }
    }
    
    /**
     * Returns the zone info of the used time zones.
     * @return list of zone info.
     */
    @Override
    public List<XTimeZone> getZoneInfo(){
        // Returns the live list, so later checkTimezone calls show through.
        return timezoneInfo;
    }

    @Override
    public void federate() {
        // Creating the two providers is what sets both change helpers; before this, sendNotify
        // does nothing.
        new InstanceDirectoryImpl();
        new DirectoryImpl();
        new WorkflowMgrAdminImpl(this, al);
        wqi = new WorkflowQueueMgrImpl(this, al);

    }

    @Override
    public WorkflowFactory getWorkflowFactory(){
        return factory;
    }

    /**
     * Returns the prompt of an active instance. If several entries share the id the last one wins;
     * for an instance that is not active the result is null.
     */
    public UserPrompt2 getUserPrompt(String instance){
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi != null)
            return wi.getUserPrompt();
        return null;
    }

    /**
     * Sets the prompt only on an active instance; otherwise nothing happens.
     */
    public void setUserPrompt(String instance, UserPrompt2 p){
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi != null)
            wi.setUserPrompt(p);
    }
    /**
     * Looks in active then recent instances; anything older throws NotFoundException.
     */
    public TaskStatus getTaskStatus(String instance, String taskName) throws DirectoryException {
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi == null){
            synchronized(recentList){
                for (WorkflowInstance w : recentList){
                    if (w.getId().equals(instance)){
                        wi = w;
                    }
                }
            }
        }
        if (wi == null){
            throw new NotFoundException();
        }
        return wi.getLog().getTaskStatus(-1, taskName);
    }

    /**
     * Maps an active or recent instance to a status. Canceled wins over failed, failed over
     * succeeded, and anything else counts as running; -1 means the instance was not found.
     */
    public int getExitStatus(String instance){
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi == null){
            synchronized(recentList){
                for (WorkflowInstance w : recentList){
                    if (w.getId().equals(instance)){
                        wi = w;
                    }
                }
            }
        }
        if (wi == null)
            return -1;
        int state = -1;
        if (wi.isCanceled()){
            state = QSTATUS_CANCELED;
        } else if (wi.isFailed()){
            state = QSTATUS_FAILED;
        } else if (wi.isSucceeded()){
            state = QSTATUS_SUCCESS;
        } else {
            state = QSTATUS_RUNNING;
        }
        return state;
    }

    /**
     * In-memory instances return records after nextToRead from their live log. Otherwise the
     * workflow id is required to read the past log, and a missing id is NotFoundException.
     */
    @Override
    public WorkflowLogRecord[] getLogEntries(String instance, String id, int nextToRead) throws DirectoryException {
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi == null){
            synchronized(recentList){
                for (WorkflowInstance w : recentList){
                    if (w.getId().equals(instance)){
                        wi = w;
                    }
                }
            }
        }

        if (wi == null || wi.getLog() == null){
            if (id == null)
                throw new NotFoundException();

            // check past directory.
            WorkflowLogRecord[] ts = PastLogMgr.getLogEntries(instance, id, nextToRead);
            return ts;
        } else {
            ExecutionLogImpl l = (ExecutionLogImpl) wi.getLog();
            WorkflowLogRecord[] ts = null;
            synchronized(l){
                // The live log is read under its own monitor so a running instance cannot add
                // records during the copy.
                ts = l.getUpdatesSince(nextToRead);
            }
            return ts;
        }
    }

    /**
     * Like getLogEntries but also reports the total record count and queue state, and also looks
     * at unconfirmed instances. Those are always read from the past log files even when a log
     * object exists.
     */
    public ExecLogMessage getLogEntries2(String instance, String id, int nextToRead) throws DirectoryException {
        WorkflowInstance wi = null;
        boolean forcePast = false;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi == null){
            synchronized(recentList){
                for (WorkflowInstance w : recentList){
                    if (w.getId().equals(instance)){
                        wi = w;
                    }
                }
            }
        }
        if (wi == null){
            synchronized(unconfirmedList){
                for (WorkflowInstance w : unconfirmedList){
                    if (w.getId().equals(instance)){
                        forcePast = true;
                        wi = w;
                    }
                }
            }
        }

        ExecLogMessage m = new ExecLogMessage();
        if (wi == null || wi.getLog() == null || forcePast){
            if (id == null)
                throw new NotFoundException();
            // check past directory.
            WorkflowLogRecord[] ts = PastLogMgr.getLogEntries(instance, id, nextToRead);

            // add the log entries
            m.setRecords(ts);
            m.setTotalRecords(PastLogMgr.getTotalRecords(instance, id));
            if (wi != null)
                m.setState(wi.getQueueState());
            else
                m.setState(-1);
            return m;
        } else {
            ExecutionLogImpl l = (ExecutionLogImpl) wi.getLog();
            synchronized(l){
                WorkflowLogRecord[] ts = l.getUpdatesSince(nextToRead);
                // add the log entries
                m.setRecords(ts);
                // The total always comes from the past log files, even when the records come from
                // memory.
                m.setTotalRecords(PastLogMgr.getTotalRecords(instance, id));
                if (wi != null)
                    m.setState(wi.getQueueState());
                else
                    m.setState(-1);
                return m;
            }
        }
    }

    /**
     * An unconfirmed instance is used only if it still has a log object; otherwise the debug
     * record is read from past files.
     */
    public DebugRecord getDebugRecord(String wfid, String instance, String path, String source) throws DirectoryException{
        log.debug("Get Debug Record, path = " + path + ", source = " + source);
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi == null){
            synchronized(recentList){
                for (WorkflowInstance w : recentList){
                    if (w.getId().equals(instance)){
                        wi = w;
                    }
                }
            }
        }
        if (wi == null){
            synchronized(unconfirmedList){
                for (WorkflowInstance w : unconfirmedList){
                    if (w.getId().equals(instance) && w.getLog() != null){
                        wi = w;
                    }
                }
            }
        }

        if (wi == null){
            return PastLogMgr.getDebugRecord(installPath, path, source, instance, wfid);
        } else {
            ExecutionLogImpl l = (ExecutionLogImpl) wi.getLog();
            return l.getDebugRecord(path, source);
        }
    }


    /**
     * Same lookup as getDebugRecord. Each record found in memory is also logged as JSON at info
     * level.
     */
    public DebugRecord[] getStartupDebugRecords(String wfid, String instance) throws DirectoryException{
        log.info("Looking for debug records for instance, " + instance);
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi == null){
            synchronized(recentList){
                for (WorkflowInstance w : recentList){
                    if (w.getId().equals(instance)){
                        wi = w;
                    }
                }
            }
        }
        if (wi == null){
            synchronized(unconfirmedList){
                for (WorkflowInstance w : unconfirmedList){
                    if (w.getId().equals(instance) && w.getLog() != null){
                        wi = w;
                    }
                }
            }
        }

        if (wi == null){
            return PastLogMgr.getStartupDebugRecords(instance, wfid);
        } else {
            ExecutionLogImpl l = (ExecutionLogImpl) wi.getLog();
            DebugRecord[] d = l.getStartupDebugRecords();
            if (d != null){
                for (DebugRecord r : d){
                    try {
                        log.info("R = " + JSONUtils.convertToJSON(2, null, r));
                    } catch (NoJSONMappingException ex) {
                        log.error("Unable to print debug record", ex);
                    }
                }
            }
            return d;
        }
    }

    /**
     * A workflow with a null id is skipped rather than compared.
     */
    public WorkflowContainer getApprovedWorkflow(String id){
        synchronized (this) {
            Iterator<WorkflowContainer> iterator = approvedList.iterator();
            while (iterator.hasNext()){
                WorkflowContainer w = iterator.next();
                if (w.getWorkflow().getId() != null && w.getWorkflow().getId().equals(id))
                    return w;
            }
        }
        return null;
    }

    /**
     * Get a workflow instance from the active or unconfirmed list. Past logs are not read.
     * @param id instance id
     * @return the instance, or null if not found
     */
    public WorkflowInstance getWorkflowInstance(String id){
        // Searches active first, then unconfirmed; recent instances are not searched here.
        synchronized (activeList) {
            for (WorkflowInstance wi: activeList){
                if (wi.getId().equals(id))
                    return wi;
            }
        }
        synchronized (unconfirmedList){
            for (WorkflowInstance wi: unconfirmedList){
                if (wi.getId().equals(id))
                    return wi;
            }
        }
        return null;
    }

  /**
   * True when any active instance belongs to this workflow id; delete refuses such workflows.
   */
  public boolean hasActiveDependent(String id)
  {
    synchronized (activeList)
    {
      for (WorkflowInstance w : activeList)
      {
        if (w.getWorkflow().getId().equals(id))
          return true;
      }
    }
    return false;
  }


  /**
   * True when any unconfirmed instance belongs to this workflow id; delete refuses such workflows
   * too.
   */
  public boolean hasUnconfirmedDependent(String id)
  {
    synchronized (unconfirmedList)
    {
      for (WorkflowInstance w : unconfirmedList)
      {
        if (w.getWorkflow().getId().equals(id))
          return true;
      }
    }
    return false;
  }

  /**
   * Returns the ids of approved workflows in a queue. Spaces become underscores on both sides, so
   * "My Queue" matches a workflow queue named "My_Queue"; a null queue matches only workflows
   * without a queue name.
   */
  public String[] getQueueMembers(String queue)
  {
    ArrayList<String> r = new ArrayList<>();
    if (queue != null) queue = queue.replace(" ", "_");
    synchronized (this)
    {
      for (WorkflowContainer w : approvedList)
      {
        String targ = w.getWorkflow().getQueueName();
        if (targ != null) targ = targ.replace(" ", "_");
        if ((queue == null && targ == null) ||
            (queue != null && queue.equals(targ)))
        {
          r.add(w.getWorkflow().getId());
        }
      }
    }
    return r.toArray(new String[0]);
  }

  /**
   * Same matching as getQueueMembers, but returns names.
   */
  public String[] getQueueMembersAsNames(String queue)
  {
    ArrayList<String> r = new ArrayList<>();
    if (queue != null) queue = queue.replace(" ", "_");
    synchronized (this)
    {
      for (WorkflowContainer w : approvedList)
      {
        String targ = w.getWorkflow().getQueueName();
        if (targ != null) targ = targ.replace(" ", "_");
        if ((queue == null && targ == null) ||
            (queue != null && queue.equals(targ)))
        {
          r.add(w.getWorkflow().getName());
        }
      }
    }
    return r.toArray(new String[0]);
  }

  /**
   * Returns the first approved workflow of type -1 with this exact name.
   */
  public WorkflowContainer getBuiltinWorkflow(String name)
  {
    synchronized (this)
    {
      for (WorkflowContainer w : approvedList)
      {
        // type -1 marks a builtin workflow
        if (w.getWorkflow().getType() == -1 &&
            w.getWorkflow().getName().equals(name))
        {
          return w;
        }
      }
    }
    return null;
  }

  /**
   * Compares the argument against workflow ids, not names.
   */
  public WorkflowContainer getActionWorkflow(String name)
  {
    synchronized (this)
    {
      for (WorkflowContainer w : approvedList)
      {
        if (w.getWorkflow().getId().equals(name))
        {
          return w;
        }
      }
    }
    return null;
  }

  /**
   * Matches the name within one group. A null queue matches workflows in any queue; an empty group
   * id is treated as null and then matches only workflows with no group. Example: queue null, id
   * "5", name "X" finds X in group 5 of any queue.
   */
  private WorkflowContainer getApprovedWorkflowByName2(String queue, String name, String id)
  {
    if (id != null && id.length() == 0) id = null;

    synchronized (this)
    {
      for (WorkflowContainer w : approvedList)
      {
        if ((w.getWorkflow().getQueueName() == null && queue == null) ||
            (w.getWorkflow().getQueueName() != null && (queue == null ||
                queue.equals(w.getWorkflow().getQueueName()))))
        {
          if ((id == null && w.getWorkflow().getGroup() == null) ||
              (id != null && id.equals(w.getWorkflow().getGroup())))
          {
            if (w.getWorkflow().getName().equals(name))
            {
              return w;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Resolves a workflow name in this order: the given group, then each parent group, then root
   * group "1", then each search group, then root of the "builtin" and "Builtin" queues. Example:
   * group 7 with parent 3 whose parent is 1 tries 7, 3, 1 and then "1" again.
   */
  public WorkflowContainer getApprovedWorkflowByName(String queue, String name, String groupId, String[] searchGroups)
  {
    String nid = groupId;
    while (nid != null)
    {
      WorkflowContainer c = this.getApprovedWorkflowByName2(queue, name, nid);
      if (c != null) return c;
      Group g = groupMgr.findGroup(queue, nid);
      if (g != null)
      {
        nid = g.getParentId();
      }
      else
      {
        nid = null;
      }
    }

    WorkflowContainer c = this.getApprovedWorkflowByName2(queue, name, "1");
    if (c != null) return c;

    if (searchGroups != null)
    {
      for (String x : searchGroups)
      {
        AnnotatedString as = new AnnotatedString();
        try
        {
          // Search groups are stored in annotated form; the plain value is extracted before the
          // lookup, and a parse error is ignored.
          as.setString(x);
        }
        catch (AnnotatedStringException e)
        {
        }

        x = as.getValue();

        c = this.getApprovedWorkflowByName2(queue, name, x);
        if (c != null) return c;
      }
    }

    c = this.getApprovedWorkflowByName2("builtin", name, "1");
    if (c != null) return c;

    c = this.getApprovedWorkflowByName2("Builtin", name, "1");

    return c;
  }


  /**
   * Reads index.dat lines of the form "id name startTime wfId y|n". Older lines with three or four
   * fields default wfId to "unknown" and the flag to n. Example "a1 Backup 1000 w9 y" becomes an
   * upgraded entry for workflow w9 started at 1000.
   */
  public void recoverHistoryList()
  {
    final LinkedList<HistoryEntry> toUpgrade = new LinkedList<>();
    String s;
    try
    {
      File indexFile = new File(installPath + "/data/workflows/execlogs/index.dat");
      if (indexFile.exists())
      {
        log.info("Upgrading history information");
        // The reader is closed by try-with-resources even when parsing fails.
        try (LineNumberReader r = new LineNumberReader(new FileReader(indexFile)))
        {
          while ((s = r.readLine()) != null)
          {
            if (!"".equals(s))
            {
              String sa[] = s.split(" ");
              HistoryEntry he;
              if (sa.length > 4)
              {
                he = new HistoryEntry(sa[1], sa[0], sa[3], Long.parseLong(sa[2]), sa[4].equals("y"));
              }
              else if (sa.length > 3)
              {
                he = new HistoryEntry(sa[1], sa[0], sa[3], Long.parseLong(sa[2]), false);
              }
              else
              {
                he = new HistoryEntry(sa[1], sa[0], "unknown", Long.parseLong(sa[2]), false);
              }

              if (!he.isUpgraded())
              {
                toUpgrade.add(he);
              }
              historyList.add(he);
            }
          }
        }
      }
      else
      {
        log.warn("No history list \"execlogs/index.dat\" to recover.");
      }
    }
    catch (IOException | NumberFormatException ex)
    {
      // An IOException or a bad number stops reading, and entries parsed up to that point are
      // kept.
      if (!newInstall)
        log.error("Unable to recover history list", ex);
    }

    // Entries not yet upgraded are sorted newest first and drained by four low-priority threads,
    // so recent history gets audit records first.
    if (toUpgrade.size() > 0)
    {
      final int ts = toUpgrade.size();
      Collections.sort(toUpgrade, new Comparator<HistoryEntry>()
      {
        public int compare(HistoryEntry o1, HistoryEntry o2)
        {
          if (o1.startTime > o2.startTime) return -1;
          if (o1.startTime == o2.startTime) return 0;
          return 1;
        }
      });
      for (int i = 0; i < 4; i++)
      {
        final int ii = i;
        Thread t = new Thread()
        {
          public void run()
          {
            int ix = 0;
            while (true)
            {
              HistoryEntry he = null;
              int n = 0;
              synchronized (toUpgrade)
              {
                try
                {
                  // n is how many entries were taken before this one and is used only for progress
                  // logging, for example "[12/500]".
                  n = ts - toUpgrade.size();
                  he = toUpgrade.removeFirst();
                }
                catch (NoSuchElementException e)
                {
                }
              }

              if (he != null)
              {
                upgradeHistory(n, ts, he);
                he.setUpgraded(true);

                // If this is the first thread running then
                // save the current status of the index.dat file
                // every 10,000 entries
                if (ii == 0 && ix++ % 10000 == 0)
                {
                  historyListChanged = true;
                  saveHistoryList();
                }
              }
              else
              {
                // If the list has been exhausted then save the
                // index.dat file and exit.
                historyListChanged = true;
                // Every thread saves once when the list is empty, so the last thread to finish
                // writes the final flags.
                saveHistoryList();
                return;
              }
            }
          }
        };
        t.start();
        t.setName("Db Update - " + i);
        t.setPriority(Thread.MIN_PRIORITY);
      }
    }

  }

  /**
   * Rebuilds the audit record of one past run from its serialized .idx attributes. The recorded
   * state is mapped to a label, a message and a level value that is ORed with 1. Read or type
   * errors are logged and the entry is left for the caller to mark.
   */
  public void upgradeHistory(int n, int ts, HistoryEntry he)
  {
    log.info("Upgrading history for " + he.id + " [" + n + "/" + ts + "]");
    File idxFile = new File(installPath + "/data/workflows/execlogs/" + he.getId() + ".idx");
    try (FileInputStream fis = new FileInputStream(idxFile);
         ObjectInputStream ois = new ObjectInputStream(fis))
    {
      Attributes a = (Attributes) ois.readObject();
      Any at;
      String st = "", group;
      int lv = 1;
      String tag = "";

      // state
      at = a.getAttribute("state");
      // States other than canceled, failed or success leave the label empty and the level at 1.
      int state = at.getInt32();
      if (state == QSTATUS_CANCELED)
      {
        st = "CANCELED";
        tag = "was canceled";
        lv = 16384;
      }
      else if (state == QSTATUS_FAILED)
      {
        tag = "failed";
        st = "FAILED";
        lv = 4096;
      }
      else if (state == QSTATUS_SUCCESS)
      {
        tag = "completed successfully";
        st = "COMPLETE";
        lv = 8192;
      }

      // name
      at = a.getAttribute("name");
      String name = at.getString();

      // id
      at = a.getAttribute("id");
      String id = at.getString();

      // lastRun
      at = a.getAttribute("lastRun");
      long lastRun = at.getInt64();

      // lastRunStop
      at = a.getAttribute("lastRunStop");
      long lastRunStop = at.getInt64();

      // approvedBy
      at = a.getAttribute("approvedBy");
      String approvedBy = at.getString();

      // submittedBy
      at = a.getAttribute("submittedBy");
      String submittedBy = at.getString();

      // timeApproved
      at = a.getAttribute("timeApproved");
      long timeApproved = at.getInt64();

      // timeSubmitted
      at = a.getAttribute("timeSubmitted");
      long timeSubmitted = at.getInt64();

      // runBy
      at = a.getAttribute("runBy");
      String runBy = at.getString();

      // trigger
      at = a.getAttribute("trigger");
      String trigger = at.getString();

      // The group is taken from the approved workflow with this entry's workflow id; it stays null
      // if that workflow is no longer approved.
      group = null;
      synchronized (this)
      {
        for (WorkflowContainer wc : approvedList)
        {
          if (wc.getWorkflow().getId().equals(he.wfId))
          {
            group = wc.getWorkflow().getGroup();
          }
        }
      }

      if (al != null)
      {
        // Called for the instance id before the log call below writes its record.
        al.cleanupInstance(he.id);

        al.log(1 | lv,
            new Date(lastRunStop), new Date(lastRun),
            id, name,
            group,
            "WorkflowInstance", null,
            AuditLogger.KEYS_WORKFLOWINSTANCE,
            new String[]{
                name, he.getWfId(), he.id, st,
                trigger,
                runBy,
                "" + timeApproved, approvedBy,
                "" + timeSubmitted, submittedBy,
                "" + lastRun, null
            },
            null,
            "Workflow, " + he.name + ", " + tag,
            null,
            null);
      }
    }
    catch (IOException | ClassNotFoundException | TypeException ex)
    {
      log.error(he.name + " [" + he.id + "] Unable to read workflow index during upgrade", ex);
    }
  }

  /**
   * Field separator for index.dat; recoverHistoryList splits on the same single space.
   */
  static String space = " ";

  /**
   * Rewrites the whole index.dat from historyList, in list order, under the list's monitor.
   * Nothing happens when the dirty flag is clear, and the flag is cleared only after a successful
   * write, so a failed write is retried on the next call.
   */
  public void saveHistoryList()
  {
    if (!historyListChanged) return;
    try
    {
      synchronized (historyList)
      {
        try (
            CriticalFileOutputStream fos =
                new CriticalFileOutputStream(installPath + "/data/workflows/execlogs/index.dat", 3);
            PrintWriter w = new PrintWriter(fos)
        )
        {
          Iterator<HistoryEntry> i = historyList.iterator();
          while (i.hasNext())
          {
            HistoryEntry he = i.next();
            w.print(he.getId());
            w.print(space);
            w.print(he.getName());
            w.print(space);
            w.print(he.getStartTime());
            w.print(space);
            w.print(he.getWfId());
            w.print(space);
            w.println(he.isUpgraded() ? "y" : "n");
          }
        }
        historyListChanged = false;
      }
    }
    catch (IOException ex)
    {
      log.error("Unable to save history list", ex);
    }
  }

  /**
   * New runs are recorded as already upgraded because their audit records are written at the time
   * they run.
   */
  public void addHistory(String id, String name, String workflowId, Date startTime)
  {
    synchronized (historyList)
    {
      historyList.add(new HistoryEntry(name, id, workflowId, startTime.getTime(), true));
      historyListChanged = true;
    }
  }


  /**
   * Returns at most 100 matching history records, skipping the first
   * offset matches.
   */
  public WorkflowSearchInfo execSearch(Principal caller, String name, Date start, Date end, int offset, boolean isCaseSensitive, boolean isAscending)
  {

    // Scans history in the chosen direction and collects instance ids after skipping offset
    // matches. Collection stops at 101 ids, and at most 100 .idx files are read. total counts
    // matches only up to the point where collection stopped. Example: offset 0 with 150 matches
    // gives total 101 and 100 results.
    long s = start.getTime();
    long e = end.getTime();

    List<String> matchedEntries = new ArrayList<>();

    int total = 0;
    boolean done = false;
    synchronized (historyList)
    {
      if (isAscending)
      {

        for (Iterator<HistoryEntry> i = historyList.iterator(); !done && i.hasNext(); )
        {
          HistoryEntry he = i.next();
          if (matchesHistoryEntry(he, name, s, e, isCaseSensitive))
          {
            if (++total > offset)
            {
              matchedEntries.add(he.getId());
              if (matchedEntries.size() >= 101)
              {
                done = true;
              }
            }
          }
        }
      }
      else
      {
        for (Iterator<HistoryEntry> i = historyList.descendingIterator(); !done && i.hasNext(); )
        {
          HistoryEntry he = i.next();
          if (matchesHistoryEntry(he, name, s, e, isCaseSensitive))
          {
            if (++total > offset)
            {
              matchedEntries.add(he.getId());
              if (matchedEntries.size() >= 101)
              {
                done = true;
              }
            }
          }
        }
      }
    }

    ArrayList<Attributes> results = new ArrayList<>(matchedEntries.size() > 100 ? 100 : matchedEntries.size());
    Iterator<String> i = matchedEntries.iterator();
    for (int count = 0; count < 100 && i.hasNext(); count++)
    {
      String she = i.next();
      File idxFile = new File(installPath + "/data/workflows/execlogs/" + she + ".idx");
      try (FileInputStream fis = new FileInputStream(idxFile);
           ObjectInputStream ois = new ObjectInputStream(fis))
      {
        // Unreadable index files are logged and left out, so results can hold fewer than the
        // matched ids.
        Attributes a = (Attributes) ois.readObject();
        results.add(a);
      }
      catch (Exception ex)
      {
        log.error("Unable to read workflow index during search", ex);
      }
    }

    if (log.isDebugEnabled())
      log.debug("Total records found: " + total + " Offset: " + offset + " records returned: " + results.size());

    WorkflowSearchInfo wfsi = new WorkflowSearchInfo(results.toArray(new Attributes[0]), total, offset);
    return wfsi;
  }

  /**
   * Inclusive time range plus a substring match on the name; an empty name matches every entry in
   * range. Example: "back" matches "Nightly-backup" only when case-insensitive.
   */
  private boolean matchesHistoryEntry(HistoryEntry he,
                                      String name,
                                      long start,
                                      long end,
                                      boolean isCaseSensitive)
  {
    boolean matches = false;
    if (he.getStartTime() >= start &&
        he.getStartTime() <= end)
    {
      if (isCaseSensitive)
      {
        matches = he.getName().contains(name);
      }
      else
      {
        matches = he.getName().toLowerCase().contains(name.toLowerCase());
      }
    }
    return matches;
  }

  /**
   * Reads the attributes of the workflow's last run from its .idx file. Returns null when there is
   * no entry or it has an empty id or name; read errors are logged as warnings.
   */
  private Attributes getHistoryEntryAttrs(String workflowId)
  {
    Attributes attrs = null;
    WorkflowMgrImpl.WorkflowHistoryEntry wfHistoryEntry = lastHistoryMap.get(workflowId);

    if (wfHistoryEntry == null || "".equals(wfHistoryEntry.lastInstanceId) || "".equals(wfHistoryEntry.name))
      return attrs;

    File idxFile = new File(installPath + "/data/workflows/execlogs/" + wfHistoryEntry.lastInstanceId + ".idx");
    try
    {
      try (FileInputStream fis = new FileInputStream(idxFile);
           ObjectInputStream ois = new ObjectInputStream(fis))
      {
        attrs = (Attributes) ois.readObject();
      }
    }
    catch (Exception ex)
    {
      log.warn("WARN: Unable to read workflow history index, cannot get lastRun and lastRunBy values for workflow: " + wfHistoryEntry.name, ex);
    }

    return attrs;
  }

  /**
   * Creates the instance's log in the install path and registers it with PastLogMgr;
   * NotFoundException yields null, and the instance then starts without a log.
   */
  public ExecutionLog makeLog(Workflow w, String id, String name)
  {
    try
    {
      ExecutionLogImpl e = new ExecutionLogImpl(installPath,
          w.getId(), id, w.getDaysToKeep(), true);
      PastLogMgr.notifyNewLog(w.getId(), id, e);
      return e;
    }
    catch (NotFoundException ex)
    {
      return null;
    }
  }

  /**
   * Adds a listener that handleEvent will call for every event.
   */
  @Override
  public void addEventListener(com.dallara.situate.agent.SitEventListener sl)
  {
    synchronized (sitEventListeners)
    {
      sitEventListeners.add(sl);
    }
  }

  @Override
  public void removeEventListener(com.dallara.situate.agent.SitEventListener sl)
  {
    synchronized (sitEventListeners)
    {
      sitEventListeners.remove(sl);
    }
  }
    
    @Override
    public void handleEvent(final SitEvent se)
    {
        // Every listener and every queued task below runs with the module class loader as context
        // loader for the duration of this call; the original loader is restored at the end.
        final String cls = se.getCls();
        final String guid = se.getGuid();
        final ClassLoader cl= Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(mcl);
        synchronized (sitEventListeners) {
            for (final SitEventListener l : sitEventListeners) {
                // A listener's exception is logged and does not stop the others or the dispatch
                // below.
                try {
                    l.handleEvent(se);
                }
                catch (final Throwable t) {
                    log.warn("Warning: exception proceessing sit event in WFM", t);
                }
            }
        }
        

        if (cls != null) {
            // Each approved container is told about the user whose security changed; the work runs
            // on the pool under the manager lock.
            if ("USER_SECURITY_CHANGED".equals(cls)) {
                ThreadPool.queueWork(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (WorkflowMgrImpl.this) {
                                for (WorkflowContainer c : approvedList) {
                                    c.notifyUserSecurityChange(se
                                            .getAssetName());
                                }
                            }
                        } catch (Throwable t) {
                            log.error("Failed to processes event: "
                                    + se.toString(), t);
                        }
                    }
                });

            } else if ("CMDBITEMCHANGE".equals(cls)) {
                ThreadPool.queueWork(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (WorkflowMgrImpl.this) {
                            for (WorkflowContainer c : approvedList) {
                                c.notifyCIChange(se.getWorkflowName());
                            }
                        }
                    }
                });
            } else if ("WGROUPCHANGE".equals(cls)) {
                ThreadPool.queueWork(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (WorkflowMgrImpl.this) {
                            for (WorkflowContainer c : approvedList) {
                                c.notifyGroupChange(se.getWorkflowName());

                                if (c.getWorkflow().getGroup().equals(se
                                        .getWorkflowName()))
                                    sendNotify(c, false, 1);
                            }
                            for (WorkflowBaseContainer c : submittedList) {
                                c.notifyGroupChange(se.getWorkflowName());

                                if (c.getWorkflow().getGroup().equals(se
                                        .getWorkflowName()))
                                    sendNotify(c.getWorkflow(), true, 1);
                            }
                        }
                    }
                });
            } else if ("workflow-gateway-event".equals(cls)) {
                // Every pending instance is given the event guid and decides itself whether it
                // applies.
                ThreadPool.queueWork(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pendingList) {
                            for (WorkflowInstance wi : pendingList) {
                                wi.notifyEvent(guid);
                            }
                        }
                    }
                });
            } else if (cls.equals("lengthy-operation")
                    || cls.equals("RECONNECTED") || cls.equals("RESTART")) {
                ThreadPool.queueWork(new Runnable() {
                    @Override
                    public void run() {
                        LengthyOperationMonitor ll = null;
                        synchronized (lengthyOperationMonitors) {
                            Iterator<LengthyOperationMonitor> i = lengthyOperationMonitors
                                    .iterator();
                            while (ll == null && i.hasNext()) {
                                LengthyOperationMonitor lom = i.next();
                                if (lom.getGuid().equals(guid)
                                        || cls.equals("RECONNECTED")
                                        || cls.equals("RESTART"))
                                    ll = lom;
                            }
                        }
                        if (ll != null)
                            ll.handleEvent(se);
                    }
                });
            } else if ("rule".equals(cls)) {
                // Rule events are matched by guid against the lengthy operation monitors.
                ThreadPool.queueWork(new Runnable() {
                    @Override
                    public void run() {
                        LengthyOperationMonitor ll = null;
                        synchronized (lengthyOperationMonitors) {
                            Iterator<LengthyOperationMonitor> i = lengthyOperationMonitors
                                    .iterator();
                            while (ll == null && i.hasNext()) {
                                LengthyOperationMonitor lom = i.next();
                                if (lom.getGuid().equals(guid))
                                    ll = lom;
                            }
                        }
                        if (ll != null)
                            ll.handleEvent(se);
                    }
                });
            }
        }
        Thread.currentThread().setContextClassLoader(cl);
    }

    @Override
    public void addLengthyOperationMonitor(LengthyOperationMonitor m) {
        synchronized (lengthyOperationMonitors) {
            lengthyOperationMonitors.add(m);
        }
    }

    @Override
    public void removeLengthyOperationMonitor(LengthyOperationMonitor m) {
        synchronized (lengthyOperationMonitors) {
            lengthyOperationMonitors.remove(m);
        }
    }

    @Override
    public void addRuleEventMonitor(RuleEventMonitor m) {
        synchronized (ruleEventMonitors) {
            ruleEventMonitors.add(m);
        }
    }

    @Override
    public void removeRuleEventMonitor(RuleEventMonitor m) {
        synchronized (ruleEventMonitors) {
            ruleEventMonitors.remove(m);
        }
    }

    @Override
    public void addPendingList(WorkflowInstance wi) {
        synchronized (pendingList) {
            pendingList.add(wi);
        }
    }

    @Override
    public void removePendingList(WorkflowInstance wi) {
        synchronized (pendingList) {
            log.info("Workflow Instance: " + wi.getName()
                    + " removed from pending list");
            pendingList.remove(wi);
        }
    }

    /**
     * True when any active instance belongs to the workflow id.
     */
    public boolean isRunning(String id) {
        synchronized (activeList) {
            Iterator i = activeList.iterator();
            while (i.hasNext()) {
                WorkflowInstance wi = (WorkflowInstance) i.next();
                if (wi.getWorkflow().getId().equals(id))
                    return true;
            }
            return false;
        }
    }

    /**
     * Checks, in order: workflow exists, caller may execute, trigger exists, manual runs are
     * allowed, trigger is enabled. A null caller runs under a placeholder name, as in deployment.
     */
    @Override
    public String exec(Principal caller, String id, String triggerName,
            WorkflowCompletionListener l) throws DirectoryException {
        WorkflowContainer w = getApprovedWorkflow(id);
        if (w == null)
            throw new NotFoundException();

        WorkflowUtils.canExecute(caller, w, groupMgr);

        Trigger t = w.getTriggerByName(triggerName);

        if (t == null)
            throw new NotFoundException("trigger", new Attribute[] { new Attribute(triggerName) });

        if (!t.w.canManuallyExecute(triggerName)) {
            throw new WorkflowException("cannotRunManually");
        }

        if (!w.isTriggerEnabled(triggerName))
            throw new ObjectDisabledException("triggerDisabled", new Attribute[] { new Attribute(triggerName) });
        InstanceStartupInfo isi = InstanceStartupInfo.makeManualStart(caller, t);

        String user;
        if (caller != null)
            user = caller.getLoginUser().getName();
        else
            user = "<Situate Deployer>";
        log.info(w.getUniqueName() + ": executed by: " + user);

        return internalExecuteWorkflow(caller, w, null, null, null, new Date(),
                user, l, t, false, isi);
    }

    /**
     * Workflows in group "2" cannot be enabled or disabled. Otherwise the change is saved,
     * announced as a modification and audited; the return value is the resulting enabled state.
     */
    @Override
    public boolean enableWorkflow(Principal caller, String id, boolean state)
            throws DirectoryException {
        WorkflowContainer w = getApprovedWorkflow(id);
        if (w == null)
            throw new NotFoundException();

        // group "2" is the lost-and-found group
        if (w.getWorkflow().getGroup().equals("2"))
            throw new WorkflowException("lostAndFound", null);
        
        w.setEnableAll(caller, state);

        String strState = "enabled";
        if (!state)
            strState = "disabled";

        Queue q = WorkflowQueueList.getQueue(w
        		.getWorkflow().getQueueName());
        q.saveApproved(w.getWorkflow());
        sendNotify(w, false, 1);

        log.info(w.getUniqueName() + ": " + strState + " by "
                + caller.getSituateUser().getName());
        al.log(257, null, null, w.getWorkflow()
                .getId(), w.getWorkflow().getName(), w.getWorkflow().getGroup(),
                "Workflow", caller.getSituateUser().getName(),
                AuditLogger.KEYS_WORKFLOW, new String[] { w.getWorkflow().getName(), id },
                null, "Workflow, " + w.getWorkflow().getName() + ", was "
                        + strState, null, null);

        return !w.isWorkflowDisabled();
    }

    /**
     * Same checks and persistence as enableWorkflow, for a single trigger.
     */
    public boolean enableTrigger(Principal caller, String id, String triggerName, boolean state)
            throws DirectoryException {
        WorkflowContainer w = getApprovedWorkflow(id);
        int amd = 1; 
        if (w == null)
            throw new NotFoundException();

        if (w.getWorkflow().getGroup().equals("2"))
            throw new WorkflowException("lostAndFound", null);
        
        w.setTriggerEnabled(caller, triggerName, state);

        Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());
        q.saveApproved(w.getWorkflow());
        sendNotify(w, false, amd);

        String strState = "enabled";
        if (!state)
            strState = "disabled";

        log.info(w.getUniqueName() + ": trigger " + triggerName + " "
                + strState + " by " + caller.getSituateUser().getName());
        al.log(257, null, null, w.getWorkflow()
                .getId(), w.getWorkflow().getName(), w.getWorkflow().getGroup(),
                "Workflow", caller.getSituateUser().getName(),
                AuditLogger.KEYS_WORKFLOW, new String[] { w.getWorkflow().getName(),
                        id }, null, "Workflow, " + w.getWorkflow().getName()
                        + ", trigger, " + triggerName + ", was " + strState,
                null, null);

        return w.isTriggerEnabled(triggerName);
    }

    @Override
    public VarEngine getVarEngine() {
        return varEngine;
    }
    
    /**
     * Workload class for starting instances on the thread pool; its concurrency follows the pool's
     * preferred value.
     */
    WorkloadItem execWorkflowWLI = new WorkloadItem() {
        public int getMaxConcurrency() {
            return ThreadPool.getPreferredConcurrency();
        }
    };

    /**
     * Creates and starts one instance: a new GUID, last-run data on the definition, a log, the
     * instance object, history, variable sets, and active-list membership saved as running. The
     * instance's start runs later on the pool, so the id is returned before the workflow has
     * actually begun.
     */
    @Override
    public String internalExecuteWorkflow(Principal caller, WorkflowContainer w,
            AnyMap inputVars, AbstractVariableSet legacyInputVars,
            AnyMap paramVars,
            Date lastRun, String user, WorkflowCompletionListener l,
            final Trigger trigger, boolean actionWorkflow, final InstanceStartupInfo isi) {

        if (log.isDebugEnabled()) {
            log.debug(w.getUniqueName() + ": EXECUTE\n    inputVars: "
                    + (inputVars == null ? "null" : inputVars.toString())
                    + "\n    legacyInputVars: "
                    + (legacyInputVars == null ? "null" : legacyInputVars
                            .toString()) + "\n    paramVars: "
                    + (paramVars == null ? "null" : paramVars.toString()));
        }

        String nid = SituateFactory.getInstance().makeGUID();
        
        WorkflowMgrImpl t = this;

        final Workflow ww = w.getWorkflow();

        // The definition itself records the last run, and the modify notification below publishes
        // it.
        ww.setLastRun(lastRun);
        ww.setLastRunBy(user);

        sendNotify(w, false, 1);

        final ExecutionLog el = makeLog(ww, nid, ww.getName());
        final WorkflowInstance wi = new WorkflowInstance(caller, t, w, ww, nid, false, null, el,
                actionWorkflow);

        final Date now = new Date();        
        // The listener is told of the start right away, before the instance runs.
        if (l != null) {
            wi.addCompletionListener(l);
            l.workflowStarted(nid, wi.getWorkflow().getId(), wi.getWorkflow().getName());
        }
        wi.setRunBy(user);
        wi.setTimeStarted(now);
        wi.setNanoTimeStarted(System.nanoTime());
        // Every run is added to history at the moment it starts.
        addHistory(nid, ww.getName(), ww.getId(), now);
        wi.setTriggerTimeZone(isi.getTriggerTimeZone());
        wi.setTriggerName(trigger.getName());

        AbstractVariableSet legacyVs = null;
        try {
             legacyVs = varEngine.createVarSetForWorkflowInstance(now, wi, isi.getWorkflowInstance(),
                    legacyInputVars);
            assert legacyVs instanceof VariableSet;
        } catch (UndefinedVariableException e1) {

        }
        
        final AbstractVariableSet wiVs;
        // Option bit 2 builds a full instance variable set, using the administrator as principal
        // when there is no caller. Example: options 3 turns on both this and the group-trace
        // injection below.
        if ((w.getWorkflow().getOptions() & 2) != 0) {
            Principal c = caller;
            if (c == null)
                c = getAdminUser();
            wiVs = varEngine.buildWorkflowInstanceVariableSet(wi
                    .getVarEvalContext(), w.getWorkflowContainerVariableSetForStartup(c), now, wi, 
                    isi.getWorkflowInstance(),
                    isi.getWorkflowContainer(), isi.getNotifyAttributes(),
                    trigger, inputVars, isi.getAdditionalVars());
        } else
            wiVs = null;
        
        // Option bit 1 with a group injects that group's trace resources into the legacy set;
        // errors are ignored.
        if ((w.getWorkflow().getOptions() & 1) != 0 && ww.getGroup() != null) {
            // we're passing down group trace resources
            try {
                Queue q = w.getQueue();
                varEngine.injectGroupTraceResources(w.getVc(), null, legacyVs, q.getQueueName(), ww.getGroup(), null);
            }
            catch (DirectoryException e1) {
            }
        }

        // Added before the start is queued, so lookups and cancel can find the instance as soon as
        // it starts running.
        synchronized (activeList) {
            activeList.add(wi);
        }
        Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());
        q.saveRunning(wi);

        if (log.isDebugEnabled())
            log.debug("Started... active: " + activeList.size() + ", recent: "
                    + recentList.size() + ", unconfirmed: "
                    + unconfirmedList.size());

        sendNotify(wi, 0);
        TriggerStatus tsx = null;
        // A failure to build the trigger status is logged, and the instance starts with null
        // status.
        try {
            tsx = trigger.createTriggerStatus(caller, lastRun, user, isi, paramVars);
        }
        catch (Throwable tx) {
            log.error("Error creating trigger status for new workflow", tx);
        }
        final TriggerStatus trs = tsx;
        
        final AbstractVariableSet legacyVvs = legacyVs;
        // wi.start runs asynchronously, limited by execWorkflowWLI; a failure is logged and the
        // instance stays in the active list.
        ThreadPool.queueWork(new Runnable() {
            @Override
            public void run() {
                try {

                    //save debug log
                    w.copyDebugToLog(el);
                    wi.start(wiVs, legacyVvs, trigger.getName(), trs, paramVars, legacyInputVars);
                } catch (Exception ex) {
                    log.error("ERROR: Unable to start workflow", ex);
                }
            }
        }, execWorkflowWLI);

        String at = "";
        Date d = wi.getWorkflow().getTimeApproved();
        if (d != null)
            at = "" + d.getTime();

        String ts = "";
        d = wi.getWorkflow().getTimeSubmitted();
        if (d != null)
            ts = "" + d.getTime();

        d = wi.getTimeStarted();
        String tss = "";
        if (d != null)
            tss = "" + d.getTime();
        else
            log.warn(wi.getUniqueName() + ": time started is NULLL",
                    new Exception());

        if (al != null) {
            // The audit level is 1, ORed with 256 when the workflow's alert setting is 2; the
            // values array holds the start time and the trigger's time zone.
            al.log(1
                    | (wi.getWorkflow().getAlert() == 2 ? 256
                            : 0), null, null, wi.getId(), wi.getWorkflow()
                    .getName(), wi.getWorkflow().getGroup(),
                    "WorkflowInstance", user,
                    AuditLogger.KEYS_WORKFLOWINSTANCE, new String[] {
                            wi.getWorkflow().getName(),
                            wi.getWorkflow().getId(), wi.getId(), "RUNNING",
                            wi.getTriggerName(), wi.getRunBy(), at,
                            wi.getWorkflow().getApprovedBy(), ts,
                            wi.getWorkflow().getSubmittedBy(), tss,
                            wi.getTriggerTimeZone() }, null,
                    "Workflow, " + ww.getName() + ", started", null, null);
        }

        return nid;
    }


    /**
     * Forwards a control action to an approved application, then saves and announces the change.
     * Missing workflows and group "2" are refused.
     */
    @Override
    public void controlApplication(Principal caller, String id, AnyMap passedParams, String action,
            String triggerName, SysdListener listener) throws WorkflowException {
        WorkflowContainer w = getApprovedWorkflow(id);
        if (w == null) {
            throw new WorkflowException("missingApplication", null);
        }
        if (w.getWorkflow().getGroup().equals("2"))
            throw new WorkflowException("lostAndFound", null);
        
        w.controlApplication(caller, passedParams, action, triggerName, listener);

        Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());
         
        q.saveApproved(w.getWorkflow());
        sendNotify(w, false, 1);

        log.info(w.getUniqueName() + ": control set to " + action + " by "
                + caller.getSituateUser().getName());

    }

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
			// A null group defaults to "1" before the checks below.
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
			// An empty ACL is replaced by one built for the caller, and that helper may also
			// supply a run-as user.
			w.setAcl(aau.acl);
			if (aau.user != null) {
				w.setRunAsUser(aau.user);
			}
		}
		
		// Validate
		try {
			// Validation failures are logged with id and name and then rethrown unchanged.
			WorkflowUtils.isValid(domain, w);
		} catch (WorkflowException ex) {
			// Log, and re-throw. Log here is debugging failures
			log.error("Invalid workflow, unable to submit, workflow id = " + w.getId() + ", workflow name = " + w.getName(), ex);
			throw ex; 
		}
		
		// Only administrators may resubmit a workflow that is in a read-only queue
		Workflow existingWf = findSubmittedWorkflowById(w.getId());
		// Resubmitting a workflow that sits in a read-only queue needs the Administrators group.
		if (existingWf != null && 
		              WorkflowQueueList.isReadOnly(existingWf.getQueueName()) && 
			          !caller.containsSituateGroup("Administrators")) {
			throw new PermissionDeniedException("readOnlyQueue", null);
		}

		// Check that the builtin queue is not used
		if (w.getType() == -1 && !caller.containsSituateGroup("Administrators")) {
			// Only administrators may submit builtin (type -1) workflows.
			log.warn("User is not an administrator, cannot submit workflow to builting queue");
			throw new PermissionDeniedException("builtinWorkflow", null);
		}
		
		// Ensure that if the group is not NULL, that the group exists
		if (w.getGroup() != null && w.getGroup().length() > 0) {

			// The group must exist in the workflow's queue and grant the caller Write.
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
				Acl.hasPermission(caller, g.getAcl(), "Write", null);
			} catch (PermissionDeniedException ex) {
				throw new PermissionDeniedException("workflowGroupWrite", new Attribute[] {
						new Attribute(g.getName())
				}, ex);
			}
		}
		
		// Stamps submitter and time; a null caller is recorded as the deployer.
		w.setContainsChanges(false);
		if (caller != null) {
			w.setSubmittedBy(caller.getLoginUser().getName());
		} else {
			w.setSubmittedBy("<SituateDeployer>");
		}
		w.setTimeSubmitted(new Date());
		// Set approvals to false, if this is a new submission
		w.removeApprovalsOnSubmission();

		int amd = 0;
		// If an approved revision exists, the submission is marked as containing changes.
		WorkflowContainer w3 = getApprovedWorkflow(w.getId());
		if (w3 != null) {
			w.setContainsChanges(true);
		}

		// Remove it if it's in submitted, and place it on the end of the list
		WorkflowBaseContainer w2 = getSubmittedWorkflow(w.getId());
		// A previous submission with the same id is replaced, so the notification becomes a modify
		// (amd 1).
		if (w2 != null) {
			amd = 1;
			synchronized (this) {
				submittedList.remove(w2);
			}
		}
		// Reject another workflow with the same name in the same group
		synchronized (this) {
			// Within one group a name may be used by only one submitted and one approved workflow
			// of a different id; managed copies among approved workflows are ignored.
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
		// The new container goes to the end of the list and is then saved and announced.
		c = new WorkflowBaseContainerImpl(this, q, w);
		synchronized (this) {
			submittedList.add(c);
		}
		log.info(getUniqueName(w) + ": submitted by " + w.getSubmittedBy());
		q.saveSubmitted(w);
		
		// Notify listeners
		sendNotify(w, true, amd);

		if (null != al) {
			al.log(257, null, null, w.getId(), w.getName(), w.getGroup(),
                       "Workflow", (caller!=null) ? caller.getSituateUser().getName() : null, AuditLogger.KEYS_WORKFLOW,
                       new String[] { w.getName(), w.getId() }, (w2 != null) ? w2.getWorkflow() : null, "Workflow, " + w.getName() + ", was submitted", null, null);
		}
	}
	
	/**
	 * Separate validation method
	 */
	public void validateWorkflows(Principal caller, ValidationSession vs) {
		// Validates without committing; the session holds the results.
		log.info("Asked to validate session");
		ve.validate(caller, vs, false);
	}
	
	public boolean isSubmitApproveDebug() {
		// Submit and approve tracing is on when debug logging or the "log_submit_approve" module
		// flag is on.
		return (log.isDebugEnabled() || mcl.isDebugEnabled("log_submit_approve"));
	}
	
	/**
	 * Submits a batch. It returns the session when the list is empty or validation found errors,
	 * and null after a successful submit. The batch must lie in one queue.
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
			// Entries without an ACL get one built for the caller before validation.
			if( w[i] != null && (w[i].getAcl() == null || "".equals( w[i].getAcl().encodedAcl )) ) {
				//no acl defined, so build one from the Caller
				WorkflowUtils.AclAndUser aau = WorkflowUtils.buildAclForNewWorkflow(caller);
				w[i].setAcl(aau.acl);
			}
		}
		
		Date now = new Date();
		// Validation and every list change for the batch happen under one manager lock, so no
		// other lock holder sees a half-submitted batch.
		synchronized (this) {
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
				// Only non-copy approved workflows count as existing for containsChanges.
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
		// Notifications and audit records are written after the lock is released.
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
	 * Like submitWorkflowsOld, but generates ids for workflows without one, rejects null entries,
	 * and always returns the cleaned session.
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
	 * Creates brand-new workflows from templates: each is copied and given a fresh GUID.
	 * preserveAcl keeps the supplied ACL and is allowed only for administrators; otherwise the ACL
	 * is rebuilt for the caller.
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
			wx = wx.copyForNew();
			wx.setId(s.makeGUID());
			
			if (preserveAcl) {
				log.warn("Warning: submit on workflow " + wx.getId() + ", name = " + wx.getName() + ", preserve ACL set to true");
				wx.getAcl().changeSituateDomain(domain);
				// For documents older than version 8, the run-as user comes from the ACL's suid
				// user, if it has one.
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
				
				// Old documents keep a run-as setting only if they had one or an suid ACL; it is
				// then replaced with the caller-based user.
				if (wx.getWorkflowDocumentVersion() < 8) {
					//new workflow, and old document format. see if runasuser, or acl is suid
					if (wx.getRunAsUser() != null || (wx.getAcl() != null && wx.getAcl().isSuid())) {
						wx.setRunAsUser(u);  
					}
				}
				wx.setAcl(a);
			}
			
			// The copy replaces the original array element, so everything below works on the new
			// objects.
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

    /* This is what SAVE calls. */
    public ValidationSession saveWorkflows(Principal caller, Workflow w[])
            throws DirectoryException {

        // The save path: each workflow must already exist as submitted or approved and must keep
        // its group. The caller needs Read and Write on every existing revision. The result is
        // then resubmitted.
        boolean debug = isSubmitApproveDebug();
        if (debug) {
            log.info("WFM: submitWorkflows: user " + caller.getLoginUserS()
                    + " has submitted ...");
        }

        ValidationSession vs = new ValidationSession();

        if ((w == null) || (w.length == 0)) {
            if (debug) {
                log.info("WFM: submitWorkflows: called with an empty or null"
                        + " workflow list");
            }
            return vs;
        }

        WorkflowBaseContainer existingSubmitted[]
                = new WorkflowBaseContainer[w.length];

        WorkflowContainer existingApproved[]
                = new WorkflowContainer[w.length];

        /* Check to see if an existing workflow has been changed so that
         * we can report that to the user.
         *
         * Also, check to make sure they have permission to overwrite.
         */
        for (int i = 0; i < w.length; i++) {
            Workflow wx = w[i];
            if (wx == null)
                throw new BadArgumentException();
                    
            /* Check workflow id */
            if ((wx.getId() == null) || (wx.getId().isEmpty())) {
                throw new WorkflowException("missingId", null);
            }

            if (debug) {
                log.info("WFM:    " + wx.getId() + ", name = " + wx.getName());
            }

            // Existing revisions are looked up before any check so the permission and group rules
            // can use them.
            existingSubmitted[i] = getSubmittedWorkflow(wx.getId());
            existingApproved[i] = findApplicationTemplate(wx.getId());

            if ((existingSubmitted[i] == null)
                    && (existingApproved[i] == null)) {
                throw new WorkflowException("existingWorkflowNotFoundOnSave",
                                            null);
            }

            /* Cannot overwrite a submitted if the user doesn't have
             * permission.
             */
            if (existingSubmitted[i] != null) {
                try {
                    Acl.hasPermission(caller,
                            existingSubmitted[i].getWorkflow().getAcl(),
                            "Read", null);
                    Acl.hasPermission(caller,
                            existingSubmitted[i].getWorkflow().getAcl(),
                            "Write", null);
                } catch (PermissionDeniedException ex) {
                    throw new WorkflowException("unableToOverwriteSubmitted",
                                                null);
                }
            }
            
            /* Cannot overwrite approved if the user doesn't have permission */
            if (existingApproved[i] != null) {
                try {
                    Acl a = existingApproved[i].getWorkflow().getAcl();
                    Acl.hasPermission(caller, a, "Read", null);
                    Acl.hasPermission(caller, a, "Write", null);
                } catch (PermissionDeniedException ex) {
                    throw new WorkflowException("unableToOverwriteApproved",
                                                null);
                }
            }

            /* Uh oh, cannot change groups */
            if ((existingSubmitted[i] != null)
                    && (!existingSubmitted[i].getWorkflow().getGroup().equals(wx.getGroup()))) {
                WorkflowException wex =
                    new WorkflowException("saveChangedGroups", null);
                throw wex;
            }

            if ((existingApproved[i] != null)
                    && (!existingApproved[i].getWorkflow().getGroup().equals(wx.getGroup()))) {
                WorkflowException wex =
                    new WorkflowException("saveChangedGroups", null);
                throw wex;
            }
        }

        /* Do validation checking upfront */
        vs.addWorkflows(w);

        Date now = new Date();
        Queue q;
        synchronized (this) {
            ve.validate(caller, vs, true);

            /* See if there's a problem */
            if (debug) {
                log.info("WFM: User "
                        + caller.getSituateUser().getName());
                for (int i = 0; i < w.length; i++) {
                    log.info("WFM: createWorkflows: submitting: "
                            + w[i].getName() + ", id = " + w[i].getId());
                }
            }

            if (vs.containsErrors()) {
                vs.cleanup();
                if (debug) {
                    try {
                        log.info("WFM: createWorkflows: validation error: " + JSONUtils.convertToJSON(2, null, vs));
                    } catch (NoJSONMappingException ex) {
                    }
                }

                return vs;
            }

            // Get the queue
            q = null;
            {
                String qn = null;
                for (Workflow wx : w) {
                    if (qn == null) {
                        qn = wx.getQueueName();
                        q = WorkflowQueueList.getQueue(wx.getQueueName());
                    } else {
                        if (!qn.equals(wx.getQueueName())) {
                            // Oops, can't submit across queues
                            throw new WorkflowException("submitCrossesQueues", null);
                        }
                    }
                }
                if (q == null) {
                    throw new WorkflowException("queueNotFound", null);
                }
            }

            for (int i = 0; i < w.length; i++) {
                Workflow wx = w[i];
                // containsChanges follows whether an approved revision exists.
                wx.setContainsChanges(existingApproved[i] != null);

                // NOTE: If the workflow is being OVERWRITTEN in the user interface
                // then, the following parameters should be overwritten.
                wx.setSubmittedBy(caller.getLoginUser().getName());
                wx.setTimeSubmitted(now);
                wx.removeApprovalsOnSubmission();

                if (existingSubmitted[i] != null) {
                    submittedList.remove(existingSubmitted[i]); // remove it
                }

                WorkflowBaseContainer c = new WorkflowBaseContainerImpl(this, q, w[i]);
                submittedList.add(c);

                /* Save the submitted workflow */
                q.saveSubmitted(wx);
            }
        }

        for (int i = 0; i < w.length; i++) {
            Workflow wx = w[i];

            log.info(getUniqueName(wx)
                    + ": submitted by " + wx.getSubmittedBy());
            
            // Saves always send a modify notification because the workflow already existed.
            sendNotify(wx, true, 1);

            // Tell people what we did
            Workflow oldWf = null;
            if (existingSubmitted[i] != null) {
                oldWf = existingSubmitted[i].getWorkflow();
            }
            if (al != null) {
                al.log(257,
                        null,
                        null, wx.getId(), wx.getName(), wx.getGroup(),
                        "Workflow", caller.getSituateUser().getName(),
                        AuditLogger.KEYS_WORKFLOW,
                        new String[]{wx.getName(), wx.getId()}, oldWf,
                        "Workflow, " + wx.getName()
                        + ", was submitted",
                        null,
                        null);
            }
        }

        /* Clean up all validation exceptions since we are returning it. */
        vs.cleanup();

        return vs;
    }    

    public String getUniqueName(Workflow w) {
        if (w != null) {
            return w.getName() + " [" + w.getId() + "/" + (w.getGroup() == null ? "<none>" : w.getGroup()) + "]";
        } else {
            return "";
        }
    }

    /**
     * Convenience function to check for matching in all of the
     * workflow's potential groups.
     */
    private boolean isGroupMatch(Workflow a, Workflow b) {
        // True when a belongs to any of b's groups. When b lists no groups, a matches only if it
        // also has no groups.
        String[] g = b.getGroups();
        if ((g == null) || (g.length == 0)) {
            return isGroupMatch(a, (String)null);
        } else {
            // If any of the groups match, then we have a match
            for (int i = 0; i < g.length; i++) {
                if (isGroupMatch(a, g[i])) {
                    return true;
                }
            }
            // No groups matched at all.
            return false;
        }
    }

    /* A workflow without groups matches only the null group. */
    private boolean isGroupMatch(Workflow w, String group) {
        // Tests one group against w's groups; null matches null. Example: groups {"1","4"} match
        // "4" but not "5"; no groups match only a null group.
        String groups[] = w.getGroups();
        if ((groups == null) || (groups.length == 0)) {
            return null == group;
        }

        for (String s : groups) {
            if ((s == null) && (group == null)) {
                return true;
            }

            if ((s != null) && (group != null)) {
                if (s.equals(group)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Copies workflows into another group as new submissions. Sources must be readable, the target
     * group writable and not "2". A same-named submitted workflow in the target may be overwritten
     * only when allowed; a same-named approved one always blocks.
     */
    @Override
    public void copyWorkflowIntoGroup(Principal caller, String[] fromIds,
                                      String toGroup, boolean overwriteExistingWf,
                                      boolean approve, boolean[] fromSubmitted)
            throws DirectoryException, PermissionDeniedException   {

        // fromIds and fromSubmitted must be parallel arrays of equal length.
        if ((fromIds == null) || (fromSubmitted == null) || (fromIds.length != fromSubmitted.length) || (toGroup == null)) {
            throw new WorkflowException("undefinedParameter", null);
        }

        if (toGroup.equals("2")) {
            throw new WorkflowException("lostAndFound", null);
        }

        if (log.isDebugEnabled()) {
            for (int i = 0; i < fromIds.length; i++) {
                log.debug("copyWorkflowIntoGroup: fromWorkflow = " + fromIds[i]
                    + ", toGroup = " + toGroup + ", overwriting = " + overwriteExistingWf
                    + ", approve = " + approve + ", fromSubmitted = " + Arrays.toString(fromSubmitted));
            }
        }

        WorkflowBaseContainer[] existingWf = new WorkflowBaseContainer[fromIds.length];
        Workflow[] srcWorkflow = new Workflow[fromIds.length];

        /* Get the source workflow */
        for (int i = 0; i < fromIds.length; i++) {
            if (fromSubmitted[i]) {
                srcWorkflow[i] = this.findSubmittedWorkflowById(fromIds[i]);
            } else {
                WorkflowContainer existingWfc = this.getApprovedWorkflow(fromIds[i]);
                if (existingWfc != null) {
                    srcWorkflow[i] = existingWfc.getWorkflow();
                }
            }

            if (srcWorkflow[i] == null) {
                // Whoops, no source workflow
                log.debug("copyWorkflowToGroup: Source workflow not found");
                throw new NotFoundException("sourceNotFound", null);
            }

            Acl acl = srcWorkflow[i].getAcl();

            // Check to see if Caller can read workflow
            try {
                Acl.hasPermission(caller, acl, "Read", null);
            } catch (PermissionDeniedException ex) {
                log.debug("copyWorkflowToGroup: Source workflow does not grant READ");
                throw new PermissionDeniedException("workflowReadCopySource", null);
            }
        }

        /* See if we can find the Group. First convert the ID into a group. */
        Group g = groupMgr.findGroup(srcWorkflow[0].getQueueName(), toGroup);
        if (g == null) {
            // Whoops, no destination group
            log.debug("copyWorkflowToGroup: Destination group not found");
            throw new NotFoundException("sourceGroupNotFound", null);
        }

        try {
            Acl.hasPermission(caller, g.getAcl(), "Write", null);
        } catch (PermissionDeniedException ex) {
            log.debug("copyWorkflowToGroup: Destination group does not grant WRITE");
            throw new PermissionDeniedException("workflowGroupWrite",
                            new Attribute[]{new Attribute(g.getName())});
        }

        // We need to be sure the group does not contain a workflow with this name
        // and queue.
        synchronized (this) {
            for (int i = 0; i < srcWorkflow.length; i++) {
                for (WorkflowBaseContainer submittedWf : submittedList) {
                    if (isGroupMatch(submittedWf.getWorkflow(), toGroup)
                            && submittedWf.getWorkflow().getName().equals(srcWorkflow[i].getName())) {
                        if (!overwriteExistingWf) {
                            log.warn("Another workflow with the same name already exists in submitted queue");
                            throw new WorkflowException(
                                    "workflowSubmittedNameAlreadyExistsInGroup", null);
                        }
                        existingWf[i] = submittedWf;
                    }
                }

                for (WorkflowContainer wc : approvedList) {
                    Workflow wf = wc.getWorkflow();

                    if (isGroupMatch(wf, toGroup)
                            && wf.getName().equals(srcWorkflow[i].getName())) {
                        log.warn("Another workflow with the same name already exists in approved queue");
                        throw new WorkflowException(
                                "workflowApprovedNameAlreadyExistsInGroup", null);
                    }
                }
            }
        }

        WorkflowImpl w[] = new WorkflowImpl[fromIds.length];
        for (int i = 0; i < srcWorkflow.length; i++) {
            /* They cannot submit a BUILTIN workflow. */
            if ((srcWorkflow[i].getType() == -1)
                    && (!caller.containsSituateGroup("Administrators"))) {
                // Inconceivable
                log.warn("Unauthorized user tried to submit a BUILTIN workflow! "
                        + caller.getSituateUser().getName());
                throw new PermissionDeniedException("builtinWorkflow", null);
            }

            /* Clone the workflow, change name, etc. */
            try {
                // If cloning fails, the method returns without an error, and copies already made
                // for earlier entries remain.
                w[i] = (WorkflowImpl) srcWorkflow[i].clone();
            } catch (CloneNotSupportedException ex) {
                log.error("Unable to clone workflow in copyWorflowImage", ex);
                return; // inconceivable
            }

            // If overriding, keep the same parent workflow
            if (existingWf[i] != null) {
                // When overwriting, the copy takes the existing submitted workflow's id, so it
                // replaces that submission.
                w[i].setId(existingWf[i].getWorkflow().getId());
            } else {
                w[i].setId(SituateFactory.getInstance().makeGUID());
            }

            w[i].setContainsChanges(true);
            w[i].setSubmittedBy(caller.getLoginUser().getName());
            w[i].setTimeSubmitted(new Date());
            w[i].removeApprovalsOnSubmission();

            // Update group
            w[i].setGroup(toGroup);

            Queue q = WorkflowQueueList.getQueue(w[i].getQueueName());

            // Any submission with the copy's id is removed from list and storage first and
            // announced as deleted.
            WorkflowBaseContainer w2 = getSubmittedWorkflow(w[i].getId());
            if (w2 != null) {
                log.info("Removing existing submitted workflow: "
                        + w2.getWorkflow().getDescription());
                synchronized (this) {
                    submittedList.remove(w2);
                }

                // Already exists, so delete submitted workflow!
                q.removeSubmitted(w2.getWorkflow());
                sendNotify(w2.getWorkflow(), true, 2);
            }

            synchronized (this) {
                WorkflowBaseContainer c = new WorkflowBaseContainerImpl(this, q, w[i]);
                submittedList.add(c);
            }

            /* Save the submitted workflow */
            q.saveSubmitted(w[i]);
            sendNotify(w[i], true, 0);

            // Tell people who handles these
            al.log(257, null,
                    null,
                    w[i].getId(), //workflowId
                    w[i].getName(), // workflow name
                    w[i].getGroup(), // groupname
                    "Workflow", caller.getSituateUser().getName(), // who
                    AuditLogger.KEYS_WORKFLOW,
                    new String[]{w[i].getName(), w[i].getId()}, w,
                    "Workflow, " + w[i].getName()
                    + ", was copied into the workflow group", null,
                    null);
        }
    }

    /**
     * Duplicate the workflow and return a copy of it. This does NOT create a
     * new workflow, so you MUST call submit if you want to create it.
     *
     * @param caller
     * @param workflowId
     * @return
     * @throws DirectoryException
     */
    public Workflow duplicate(Principal caller, String workflowId)
            throws DirectoryException {

        // Looks at submitted revisions first, then approved. The copy needs Read on the source,
        // and builtin sources need an administrator.
        Workflow existingWf = this.findSubmittedWorkflowById(workflowId);
        if (existingWf == null) {
            WorkflowContainer existingWfc = this.getApprovedWorkflow(workflowId);
            if (existingWfc != null) {
                existingWf = existingWfc.getWorkflow();
            }
        }

        if (existingWf == null) {
            throw new NotFoundException("cannotDuplicate", null);
        }

        /* If they don't have read, they should get a permission denied
         * exception from the system.
         */
        Acl acl = existingWf.getAcl();

        if (acl != null) {
            try {
                Acl.hasPermission(caller, acl, "Read", null);
            } catch (PermissionDeniedException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Permission denied!! Cannot duplicate workflow");
                }
                throw new PermissionDeniedException("builtinWorkflowEdit", null);
            }
        }

        /* They cannot duplicate a BUILTIN workflow. */
        if ((existingWf.getType() == -1)
                && (!caller.containsSituateGroup("Administrators"))) {
            // Inconceivable
            log.warn("Unauthorized user tried to duplicate a BUILTIN workflow! "
                    + caller.getSituateUser().getName());
            
            throw new PermissionDeniedException("builtinWorkflowEdit", null);
        }

        /* Clone the workflow, change name, etc. */
        Workflow dupWorkflow;
        try {
            dupWorkflow = (Workflow) existingWf.clone();
        } catch (CloneNotSupportedException ex) {
            log.error("Unable to clone workflow in duplicate()", ex);
            return null; // inconceivable
        }

        // The copy is named "<name>-copy" with a fresh GUID and no approval data. Example "Backup"
        // becomes "Backup-copy".
        dupWorkflow.setName(existingWf.getName() + "-copy");
        dupWorkflow.setId(SituateFactory.getInstance().makeGUID());
        dupWorkflow.setApprovedBy(null);
        dupWorkflow.setTimeApproved(null);

        return dupWorkflow;
    }

    /**
     * Publishes a container's attributes with the state set from submitted. amd 0 sends add, 1
     * modify, and any other value delete.
     */
    @Override
    public void sendNotify(WorkflowContainer c, boolean submitted, int amd) {
        if (workflowChangeHelper == null)
            return;
     
        Workflow data = c.getWorkflow();

        Attributes a = c.getAttributes();
        a.setAttribute("state", submitted 
                ? QSTATUS_SUBMITTED 
                : QSTATUS_APPROVED);
    
        DirNameEntry dn = null;
        try {
            dn = DirNameEntry.createFromString(
                    "workflow:id=\"" + data.getId() + "\"");
        } catch (DirectoryException e) {
        } 
        
        switch (amd) {
            case 0:
                workflowChangeHelper.notifyDirectoryAdd(dn, a, data.getAcl());
                break;
            case 1:
                workflowChangeHelper.notifyDirectoryModify(dn, a, data.getAcl());
                break;
            default:    
                workflowChangeHelper.notifyDirectoryDelete(dn, a);
        }
    }
    
    @Override
    public Workflow.Tag[] getTagsForWorkflow(Workflow w) {
        // Group tags come first and are then overridden by the workflow's own tags.
        List<Workflow.Tag> l = groupMgr.buildTags(w.getQueueName(), w.getGroup());
        WorkflowUtils.overloadTags(l, w.getTags());
        return l.toArray(new Workflow.Tag[0]);
    }

    /**
     * Builds the same attribute set as DirectoryImpl.search for a bare definition and publishes
     * it. amd 0 sends add, 1 modify, and any other value delete.
     */
    void sendNotify(Workflow data, boolean submitted, int amd) {
        if (workflowChangeHelper == null)
            return;

        Attributes a = new Attributes();
        a.setAttribute("state", submitted
                ? QSTATUS_SUBMITTED
                : QSTATUS_APPROVED);

        a.setAttribute("containedBy", data.getContainedBy());
        a.setAttribute("name", data.getName());

        a.setAttribute("lastRun", escDate(data.getLastRun()));
        a.setAttribute("nextRun", escDate(data.getNextRun()));
        a.setAttribute("approvedBy", data.getApprovedBy());
        a.setAttribute("submittedBy", data.getSubmittedBy());

        a.setAttribute("timeApproved", escDate(data.getTimeApproved()));
        a.setAttribute("timeSubmitted", escDate(data.getTimeSubmitted()));
        a.setAttribute("containsChanges", data.isContainsChanges() ? 1 : 0);
        a.setAttribute("runBy", data.getLastRunBy());
        a.setAttribute("hasSchedule", data.hasSchedule() ? 1 : 0);
        a.setAttribute("keywords", data.getKeywords());
        a.setAttribute("tags", WorkflowUtils.tagsToString(getTagsForWorkflow(data)));
        a.setAttribute("type", data.getType());
        a.setAttribute("queue", data.getQueueName());
        a.setAttribute("description",
                data.getDescription() == null ? "" : data.getDescription());

        a.setAttribute("isQueued", 
                0);
        
        if (data.getTimeZone() != null)
            a.setAttribute("timeZone", data.getTimeZone());
        
        if (data.getEditorType() != null)
            a.setAttribute("editorType", data.getEditorType());
        
        a.setAttribute("administrativeDisableMask",
                data.getAdministrativeDisableMask());
        
        a.setAttribute("documentVersion",
                data.getWorkflowDocumentVersion());
        
        a.setAttribute("alertBehavior",
                data.getAlert());
        
        if (data.getGroup() != null)
            a.setAttribute("group", data.getGroup());

        a.setAttribute("options", 
                data.getOptions());
    
        DirNameEntry dn = null;
        try {
            dn = DirNameEntry.createFromString(
                    "workflow:id=\"" + data.getId() + "\"");
        } catch (DirectoryException ex) {
            // If the entry name cannot be built, dn stays null and is still passed to the change
            // helper.
            log.error("ERROR: Failed to send notify event");
        } 
        
        switch (amd) {
            case 0:
                workflowChangeHelper.notifyDirectoryAdd(dn, a, data.getAcl());
                break;
            case 1:
                workflowChangeHelper.notifyDirectoryModify(dn, a, data.getAcl());
                break;
            default:
                workflowChangeHelper.notifyDirectoryDelete(dn, a);
        }
    }

    /**
     * Builds instance attributes. Canceling is tested first, then canceled, failed and succeeded,
     * with running as default. lastRun holds the start time and nextRun the stop time.
     */
    private Attributes attributesForWi(WorkflowInstance data) {
        Attributes a = new Attributes();
        int state = QSTATUS_RUNNING;
        if (data.isCanceling())
            state = QSTATUS_CANCELING;
        else if (data.isCanceled())
            state = QSTATUS_CANCELED;
        else if (data.isFailed())
            state = QSTATUS_FAILED;
        else if (data.isSucceeded())
            state = QSTATUS_SUCCESS;
           
        Workflow w = data.getWorkflow();

        a.setAttribute("state", state);

        a.setAttribute("containedBy", data.getContainedBy());
        a.setAttribute("name", w.getName());
        a.setAttribute("triggerName", data.getTriggerName());
        a.setAttribute("lastRun", escDate(data.getTimeStarted()));
        a.setAttribute("nextRun", escDate(data.getTimeStopped()));
        a.setAttribute("approvedBy", w.getApprovedBy());
        a.setAttribute("submittedBy", w.getSubmittedBy());
        a.setAttribute("timeApproved", escDate(w.getTimeApproved()));
        a.setAttribute("timeSubmitted", escDate(w.getTimeSubmitted()));

        a.setAttribute("containsChanges", 0 /* false */);

        a.setAttribute("parent", w.getId());
        a.setAttribute("runBy", data.getRunBy());
        a.setAttribute("keywords", w.getKeywords());
        a.setAttribute("tags", WorkflowUtils.tagsToString(getTagsForWorkflow(w)));
        a.setAttribute("type", w.getType());
        a.setAttribute("queue", w.getQueueName());
        a.setAttribute("description", w.getDescription() == null ? "" : w.getDescription());

        if (data.getGroup() != null) {
            a.setAttribute("group", data.getGroup());
        }

        if (data.getWorkflow().getTimeZone() != null) {
            a.setAttribute("timeZone", w.getTimeZone());
        }

        a.setAttribute("administrativeDisableMask",
                w.getAdministrativeDisableMask());

        if (data.getWorkflow().getEditorType() != null) {
            a.setAttribute("editorType", w.getEditorType());
        }

        a.setAttribute("documentVersion",
                w.getWorkflowDocumentVersion());

        a.setAttribute("alertBehavior",
                w.getAlert());

        a.setAttribute("options",
                w.getOptions());
        
        return a;
    }
    
    public ApprovalEngine getApprovalEngine() {
        return approvalEngine;
    }

    // amd: 0 = add, 1 = modify, anything else = delete
    void sendNotify(WorkflowInstance data, int amd)
    {
        // Nothing is sent before federate has created the instance provider.
        if (workflowInstanceChangeHelper == null)
            return;

        DirNameEntry dn = null;
        try
        {
            dn = DirNameEntry.createFromString("workflowInstance:id=\"" + data.getId() + "\"");
        }
        catch (DirectoryException ex)
        {
        }

        Acl acl = null;
        if (data.getWorkflow() != null)
            acl = data.getWorkflow().getAcl();
        Attributes a = data.getAttributes();

        switch (amd)
        {
            case 0:
                workflowInstanceChangeHelper.notifyDirectoryAdd(dn, a, acl);
                break;

            case 1:
                workflowInstanceChangeHelper.notifyDirectoryModify(dn, a, acl);
                break;

            default:
                workflowInstanceChangeHelper.notifyDirectoryDelete(dn, a);
                break;
        }
    }

    /**
     * Unlocks every container that canDelete added to the list.
     */
    private void releaseLocks(List<WorkflowContainer> locks)
    {
        for (WorkflowContainer wc : locks)
            wc.unlock();
    }

    @Override
    public List<ApprovalRequirement> approve(Principal caller, String id, boolean enabled)
        throws DirectoryException
    {
        // Approves one submitted workflow. If the approval engine still has requirements, the
        // workflow stays submitted and they are returned. Otherwise it replaces any approved
        // revision, keeping that revision's run state, and is readied.
        List<ApprovalRequirement> remainingRequirements = null;

        WorkflowBaseContainer w = getSubmittedWorkflow(id);

        if (w == null)
        {
            throw new NotFoundException();
        }

        // Workflows whose editor type is set to anything other than "x-workflow" cannot be approved
        // through this method.
        if (w.getWorkflow().getEditorType() != null && !w.getWorkflow().getEditorType().equals("x-workflow"))
        {
            // Only workflows without an editor type or with "x-workflow" are approved here; other
            // types are refused.
            PermissionDeniedException e = new PermissionDeniedException();
            log.error("Cannot approve this kind of workflow with 'approve'", e);
            throw e;
        }

        ArrayList<WorkflowContainer> locks = new ArrayList<WorkflowContainer>();

        // The existing approved revision is locked only for the canDelete check. Every lock,
        // including those canDelete collected, is released before continuing.
        WorkflowContainer w2 = getApprovedWorkflow(id);
        if (w2 != null)
        {
            w2.lock();
            try
            {
                if (!w2.canDelete(w.getWorkflow(), locks))
                {
                    w2.unlock();
                    log.error("Unexpected failure of canDelete(). It show throw a more specific exception. Please report this.");
                    releaseLocks(locks);
                    throw new WorkflowException("cannotDelete", new Attribute[0]);
                }
            }
            catch (WorkflowException e)
            {
                w2.unlock();
                releaseLocks(locks);
                throw e;
            }

            w2.unlock();
            releaseLocks(locks);
        }

        // workflows in the lost&found group cannot be approved
        if (w.getWorkflow().getGroup().equals("2"))
        {
            // Workflows in group "2" cannot be approved.
            throw new WorkflowException("lostAndFound", null);
        }

        // if an existing workflow is systemd disabled, it will stay disabled
        if (w2 != null && w2.getSysdExpectedState() == SYSD_STATE_STOPPED)
        {
            // A replaced revision whose systemd state is stopped keeps the new one
            // systemd-disabled.
            w.getWorkflow().setSystemdEnabled(false);
        }

        java.util.Date now = new java.util.Date();

        // Without an approval engine there is nothing outstanding and approval proceeds.
        if (approvalEngine != null)
            remainingRequirements = approvalEngine.tryApprove(caller, w.getWorkflow(), now);

        // A partial approval saves the submitted revision with its recorded approvals and
        // announces a modification.
        if (remainingRequirements != null && remainingRequirements.size() > 0)
        {
            Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());

            q.saveSubmitted(w.getWorkflow());

            if (al != null)
            {
                al.log(257,
                        null, null, w.getWorkflow().getId(), w.getWorkflow().getName(), 
                        w.getWorkflow().getGroup(), "Workflow",
                        caller.getSituateUser().getName(),
                        AuditLogger.KEYS_WORKFLOW,
                        new String[] { w.getWorkflow().getName(), w.getWorkflow().getId() },
                        null, "Workflow, " + w.getWorkflow().getName() + ", was partially approved", null, null);
            }

            sendNotify(w.getWorkflow(), true, 1);

            return remainingRequirements;
        }

        //----------------------------------------------------------------------
        // Past this point, we know we have a fully approved workflow, and thus
        // we are committing the approve.
        //----------------------------------------------------------------------

        log.info(w.getWorkflow().getName()
                + " [" + w.getWorkflow().getId() + "] APPROVE submitted workflow");

        // Full approval: clear the changes flag and stamp the approver, with the deployer name
        // when there is no caller.
        w.getWorkflow().setContainsChanges(false);
        if (caller != null)
            w.getWorkflow().setApprovedBy(caller.getLoginUser().getName());
        else
            w.getWorkflow().setApprovedBy("<SituateDeployer>");

        w.getWorkflow().setTimeApproved(now);

        synchronized (this)
        {
            // Leaving the submitted list is announced as a delete from the submitted view.
            submittedList.remove(w);
        }

        sendNotify(w.getWorkflow(), true, 2);

        if (!testMode)
        {
            // Other components learn of the approval through a broadcast event, except in test
            // mode.
            SitEvent e = new SitEvent(
                "", 
                null,
                "WORKFLOWAPPROVED", 
                null,
                w.getWorkflow().getId(), 
                null,
                null,
                null
            );

            SitEventHelper.broadcastEvent(e);
        }

        // at this point we have created a new workflow that
        // will be put on the approved list. But if there already
        // was an approved workflow created from a previous
        // revision, then we need to put the new revision in its
        // place instead.

        int amd = 0;
        synchronized (this)
        {
            if (w2 != null) // ie. overwritting existing workflow
            {
                log.info(
                    w2.getUniqueName() +
                    ": existing workflow removed to be replaced by newly approved workflow"
                );

                // The old container is unreadied, removed and closed before its state is copied
                // onto the new definition.
                w2.unready();

                approvedList.remove(w2);

                w2.close();

                amd = 1;

                // copy the current state of the approved workflow
                // into w (the newly approved runnable, but unlinked, workflow).
                // This way, if you are updating an existing workflow, those
                // attributes (e.g. recent run) are not all just reset to not-recently.
                copyWorkflowState(w2.getWorkflow(), w.getWorkflow());
            }

            WorkflowContainer w3 = w2;
            // Approving disabled turns off both the workflow and its systemd flag.
            if (! enabled)
            {
                w.getWorkflow().setEnableWorkflow(enabled);
                w.getWorkflow().setSystemdEnabled(enabled);
            }

            w2 = new WorkflowContainerImpl(this,
                    WorkflowQueueList.getQueue(w.getWorkflow().getQueueName()),
                    w.getWorkflow(),
                    factory
                );

            approvedList.add(w2);

            log.info(w2.getUniqueName() + ": added to approved");

            // ready gets the replaced container, which may be null, so the new one can take over
            // from it.
            w2.ready(w3);
        }

        // An add notification for a new workflow, a modify for a replacement.
        sendNotify(w2, false, amd);

        Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());

        // The approved file is saved before the submitted file is removed, so the definition stays
        // on disk in between.
        q.saveApproved(w.getWorkflow(), true);
        q.removeSubmitted(w.getWorkflow());

        // audit the approval
        if (al != null)
        {
            al.log(257,
                    null, null, w.getWorkflow().getId(), w.getWorkflow().getName(), 
                    w.getWorkflow().getGroup(), "Workflow",
                    caller == null ? null : caller.getSituateUser().getName(),
                    AuditLogger.KEYS_WORKFLOW,
                    new String[] { w.getWorkflow().getName(), w.getWorkflow().getId() },
                    null, "Workflow, " + w.getWorkflow().getName() + ", was approved", null, null);
        }

        // Null when there is no approval engine, otherwise an empty list after a full approval.
        return remainingRequirements;
    }

    @Override
    public void auxDataChanged(WorkflowContainer wc)
    {
        // Persists the approved definition after its auxiliary data changed.
        Workflow w = wc.getWorkflow();
        Queue q = WorkflowQueueList.getQueue(w.getQueueName());
        q.saveApproved(w);
    }


    public java.util.List<ApprovalRequirement> approveWorkflows(Principal caller, String[] ids, boolean enable)
        throws DirectoryException
    {
        // Batch approval, all or nothing. Every id must be submitted, existing revisions must pass
        // canDelete, the license limit must hold, and no requirement may remain for any workflow;
        // otherwise nothing is committed.
        Date now = new java.util.Date();

        WorkflowBaseContainer[] ws = new WorkflowBaseContainer[ids.length];

        log.debug("WFM: approveWorkflows: approving " + ids.length + " workflows");

        // first, validate all arguments
        synchronized (this)
        {
            for (int i = 0; i < ids.length; ++i)
            {
                log.debug("WFM: approveWorkflows: approving id = " + ids[i]);

                boolean wfFound = false;
                // If an id appears more than once in the submitted list, the last match is used.
                for (WorkflowBaseContainer w : submittedList)
                {
                    if (w.getWorkflow().getId().equals(ids[i]))
                    {
                        ws[i] = w;
                        wfFound = true;
                    }
                }

                if (!wfFound)
                {
                    log.warn("A submitted workflow with id = " + ids[i] + " was not found");
                    throw new NotFoundException();
                }
            }
        }

        // can we pass all workflows that already exist?
        ArrayList<WorkflowContainer> locks = new ArrayList<WorkflowContainer>();
        WorkflowContainer[] w2 = new WorkflowContainer[ids.length];

        // notification type per workflow: 0 = add, 1 = modify
        int[] amd = new int[ids.length];

        // Counts ids that replace an approved revision and so add nothing to the license count.
        int nExisting = 0;
        for (int i = 0; i < ids.length; ++i)
        {
            w2[i] = getApprovedWorkflow(ids[i]);
            if (w2[i] != null)
            {
                w2[i].lock();
                try
                {
                    if (!w2[i].canDelete(ws[i].getWorkflow(), locks))
                    {
                        w2[i].unlock();
                        releaseLocks(locks);
                        log.error("Unexpected failure of canDelete(). It show throw a more specific exception. Please report this.");
                        throw new WorkflowException("cannotDelete", new Attribute[0]);
                    }
                }
                catch (WorkflowException e)
                {
                    w2[i].unlock();
                    releaseLocks(locks);
                    throw e;
                }

                w2[i].unlock();
                releaseLocks(locks);
                locks.clear();

                ++nExisting;
            }
        }

        //----------------------------------------------------------------------
        // Will adding these workflows violate the license limit?
        //----------------------------------------------------------------------

        int nToApprove = ids.length;
        int additional = nToApprove - nExisting;

        int mxw = getMaxWorkflows();
        synchronized (this)
        {
            int approvedSize = approvedList.size();

            // The batch fails when the count after approval, without builtins, exceeds the limit.
            // Example: limit 10, 9 approved including 1 builtin, 3 ids of which 1 exists gives
            // 9+2-1=10, which is allowed.
            if (approvedSize + additional - builtinWorkflowCnt > mxw)
            {
                log.error("Unable to approve workflow, exceeded workflow limitation.  The license is provision for " + mxw + " workflows");
                log.error("Approving = " + nToApprove + ", existing = " + nExisting + ", creates additional = " + additional + ", approvedQueue = " + approvedSize + ", builtin = " + builtinWorkflowCnt);
                throw new LicenseViolationException("maxWorkflows", null);
            }
        }

        //----------------------------------------------------------------------
        // Determine if there are any non-accepted approval requirements.
        //----------------------------------------------------------------------

        List<ApprovalRequirement> remainingRequirements = new ArrayList<ApprovalRequirement>();
        // Requirements of all workflows are merged without duplicates; any entry left keeps the
        // whole batch submitted.
        for (int i = 0; i < ws.length; ++i)
        {
            List<ApprovalRequirement> r = approvalEngine.tryApprove(caller, ws[i].getWorkflow(), now);

            for (ApprovalRequirement a : r)
            {
                if (! remainingRequirements.contains(a))
                    remainingRequirements.add(a);
            }
        }

        try
        {
            log.info("\n\n\n******\nRemaining requirements: " +
                (
                    com.dallara.situate.JSONUtils.convertToJSON(2, null, remainingRequirements)
                )
            );
            
        }
        catch (NoJSONMappingException e)
        {
            // nop
        }

        if (! remainingRequirements.isEmpty())
        {
            for (int i = 0; i < ws.length; ++i)
            {
                Queue q = WorkflowQueueList.getQueue(ws[i].getWorkflow().getQueueName());

                q.saveSubmitted(ws[i].getWorkflow());

                if (al != null)
                {
                    al.log(257,
                            null, null, ws[i].getWorkflow().getId(), ws[i].getWorkflow().getName(), 
                            ws[i].getWorkflow().getGroup(), "Workflow",
                            caller.getSituateUser().getName(),
                            AuditLogger.KEYS_WORKFLOW,
                            new String[] { ws[i].getWorkflow().getName(), ws[i].getWorkflow().getId() },
                            null, "Workflow, " + ws[i].getWorkflow().getName() + ", was partially approved", null, null);
                }

                sendNotify(ws[i].getWorkflow(), true, 1);
            }

            return remainingRequirements;
        }

        //----------------------------------------------------------------------
        // Past this point, we know we have a fully approved workflow, and thus
        // we are committing the approve.
        //----------------------------------------------------------------------
        log.debug("WFM: committing the approve request");

        // Every replacement, list change and file write for the batch happens under one manager
        // lock.
        synchronized (this)
        {
            for (int i = 0; i < ws.length; ++i)
            {
                Workflow w = ws[i].getWorkflow();

                // if an existing workflow is systemd disabled, it will stay disabled
                if (w2[i] != null && w2[i].getSysdExpectedState() == SYSD_STATE_STOPPED)
                {
                    w.setSystemdEnabled(false);
                }

                log.info(w.getName()
                        + " [" + w.getId() + "] APPROVE submitted workflow");
                w.setContainsChanges(false);
                w.setApprovedBy(caller.getLoginUser().getName());
                w.setTimeApproved(now);
                submittedList.remove(ws[i]);
                amd[i] = 0;
                if (w2[i] != null)
                {
                    log.info(
                        w2[i].getUniqueName() +
                        ": existing workflow removed to be replaced by newly approved workflow"
                    );

                    w2[i].unready();

                    approvedList.remove(w2[i]);

                    w2[i].close();

                    amd[i] = 1;

                    // copy the current state of the approved workflow
                    // into w (the newly approved runnable, but unlinked, workflow).
                    // This way, if you are updating an existing workflow, those
                    // attributes (e.g. recent run) are not all just reset to not-recently.
                    copyWorkflowState(w2[i].getWorkflow(), w);
                }

                WorkflowContainer w3 = w2[i];
                if (! enable)
                {
                    w.setEnableWorkflow(enable);
                    w.setSystemdEnabled(enable);
                }

                w2[i] = new WorkflowContainerImpl(this,
                        WorkflowQueueList.getQueue(w.getQueueName()),
                        w,
                        factory
                    );

                approvedList.add(w2[i]);

                log.info(w2[i].getUniqueName() + ": added to approved");

                w2[i].ready(w3);

                Queue q = WorkflowQueueList.getQueue(w.getQueueName());

                q.saveApproved(w, true);
                q.removeSubmitted(w);

            }
        }

        // Notifications, broadcast events and audit records follow after the lock is released.
        for (int i = 0; i < ws.length; ++i)
        {
            Workflow w = ws[i].getWorkflow();

            sendNotify(w, true, 2);

            if (! testMode)
            {
                SitEvent e = new SitEvent(
                    "", 
                    null,
                    "WORKFLOWAPPROVED", 
                    null,
                    w.getId(), 
                    null,
                    null,
                    null
                );
                
                SitEventHelper.broadcastEvent(e);
            }

            if (w2[i] != null)
                sendNotify(w2[i], false, amd[i]);

            if (al != null)
            {
                al.log(257,
                        null, null, w.getId(), w.getName(), 
                        w.getGroup(), "Workflow",
                        caller.getSituateUser().getName(),
                        AuditLogger.KEYS_WORKFLOW,
                        new String[] { w.getName(), w.getId() },
                        null, "Workflow, " + w.getName() + ", was approved", null, null);
            }
        }

        return remainingRequirements;
    }

    /**
     * Carries run state from the replaced revision to the new one. Triggers are matched by name,
     * and each match copies the enabled flag and runtime data. Disable masks are ORed together,
     * e.g. 1 and 4 give 5. Last run time and user are copied.
     */
    private void copyWorkflowState(Workflow from, Workflow to)
    {
        List<Workflow.TriggerRef> fromTriggers = from.getTriggers();
        List<Workflow.TriggerRef> toTriggers = to.getTriggers();

        // look for the trigger as identified by the name (good enough for now)

        // go through the to-be-marked-approved trigger states
        // and copy over the state if the trigger existed before.
        for (Workflow.TriggerRef fromTr : fromTriggers)
        {
            for (Workflow.TriggerRef toTr : toTriggers)
            {
                if (toTr.getName().equals(fromTr.getName()))
                {
                    toTr.setTriggerEnabled(fromTr.getTriggerEnabled());
                    toTr.setRuntimeDataFailure(fromTr.getRuntimeDataFailure());
                    toTr.setRuntimeDataSuccess(fromTr.getRuntimeDataSuccess());
                    break;
                }
            }
        }

        //
        // copy over global trigger disable bit
        //
        to.setAdministrativeDisableMask(to.getAdministrativeDisableMask() |
                from.getAdministrativeDisableMask()
        );

        //
        // copy over global last-run state
        //
        to.setLastRun(from.getLastRun());
        to.setLastRunBy(from.getLastRunBy());
    }

    public Workflow load(Principal caller, String id, boolean submitted)
        throws DirectoryException
    {
        // Returns a submitted or approved definition after checking Read on the workflow and on
        // its group; a group that cannot be found skips the group check.
        Workflow w = null;
        if (submitted)
        {
            w = findSubmittedWorkflowById(id);
            if (w == null)
                throw new NotFoundException("workflowNoId", null);

            try
            {
                com.dallara.situate.Acl.hasPermission(caller, w.getAcl(), "Read", null);
            }
            catch (PermissionDeniedException ex)
            {
                throw new PermissionDeniedException("workflowRead", null);
            }

            Group g = groupMgr.findGroup(w.getQueueName(), w.getGroup());
            if (g != null)
            {
                try
                {
                    com.dallara.situate.Acl.hasPermission(caller, g.getAcl(), "Read", null);
                }
                catch (PermissionDeniedException ex)
                {
                    throw new PermissionDeniedException("workflowGroupRead", new Attribute[] { new Attribute(g.getName()) });
                }
            }

            return w;
        }
        else
        {
            WorkflowContainer w2;
            w2 = getApprovedWorkflow(id);
            if (w2 == null)
                throw new NotFoundException("workflowNoId", null);

            try
            {
                com.dallara.situate.Acl.hasPermission(caller, w2.getWorkflow().getAcl(), "Read", null);
            }
            catch (PermissionDeniedException ex)
            {
                throw new PermissionDeniedException("workflowRead", null);
            }

            Group g = groupMgr.findGroup(w2.getWorkflow().getQueueName(), w2.getWorkflow().getGroup());
            if (g != null)
            {
                try
                {
                    com.dallara.situate.Acl.hasPermission(caller, g.getAcl(), "Read", null);
                }
                catch (PermissionDeniedException ex)
                {
                    throw new PermissionDeniedException("workflowGroupRead", new Attribute[] { new Attribute(g.getName()) });
                }
            }

            return w2.getWorkflow();
        }
    }

    void updateAdministrativeDisableMaskBits(Principal caller, String id, int maskBit, boolean set, boolean submitted)
        throws DirectoryException
    {
        // Only administrators may change the mask; set ORs the bit in and clear removes it.
        if (!caller.containsSituateGroup("Administrators"))
            throw new PermissionDeniedException();

        if (submitted)
        {
            WorkflowBaseContainer w = getSubmittedWorkflow(id);
            if (w == null)
                throw new NotFoundException();

            int f = w.getWorkflow().getAdministrativeDisableMask();
            if (set)
                f |= maskBit;
            else
                f &= ~maskBit;

            w.getWorkflow().setAdministrativeDisableMask(f);

            Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());
            q.saveSubmitted(w.getWorkflow());

            sendNotify(w.getWorkflow(), true, 1);
        }
        else
        {
            WorkflowContainer w2 = getApprovedWorkflow(id);
            if (w2 == null)
                throw new NotFoundException();

            int f = w2.getWorkflow().getAdministrativeDisableMask();
            if (set)
                f |= maskBit;
            else
                f &= ~maskBit;

            w2.getWorkflow().setAdministrativeDisableMask(f);

            Queue q = WorkflowQueueList.getQueue(w2.getWorkflow().getQueueName());
            q.saveApproved(w2.getWorkflow());

            sendNotify(w2, false, 1);
        }
    }

    @Override
    public void waitStateChanged(WorkflowInstance impl)
    {
        // Publishes a wait-state change as an instance modification.
        sendNotify(impl, 1);
    }

    // removes a submitted or approved workflow
    public Workflow delete(Principal caller, String id, boolean submitted)
        throws DirectoryException
    {
        // Removes a submitted or approved workflow after checking Write. Approved workflows with
        // active or unconfirmed instances are refused. Errors while removing an approved one are
        // logged, and the notification and audit still follow.
        java.util.ArrayList<WorkflowContainer> locks = new java.util.ArrayList<WorkflowContainer>();

        if (submitted)
        {
            WorkflowBaseContainer w = null;

            w = getSubmittedWorkflow(id);

            if (w != null)
            {
                Acl acl =  w.getWorkflow().getAcl();
                if (acl != null)
                {
                    try
                    {
                        com.dallara.situate.Acl.hasPermission(caller, acl, "Write", null);
                    }
                    catch (PermissionDeniedException ex)
                    {
                        if (log.isDebugEnabled())
                            log.debug("Permission denied!! Cannot delete workflow");
                        throw new PermissionDeniedException("workflowDelete", null);
                    }
                }


                synchronized (this)
                {
                    Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());
                    q.removeSubmitted(w.getWorkflow());

                    submittedList.remove(w);
                }

                sendNotify(w.getWorkflow(), true, 2);

                al.log(257,
                        null, null, w.getWorkflow().getId(), w.getWorkflow().getName(), 
                        w.getWorkflow().getGroup(), "Workflow",
                        caller == null ? null : caller.getSituateUser().getName(),
                        AuditLogger.KEYS_WORKFLOW,
                        new String[] { w.getWorkflow().getName(), w.getWorkflow().getId() },
                        null, "Submitted workflow, " + w.getWorkflow().getName() + ", was deleted", null, null);

                return w.getWorkflow();
            }
            else
            {
                throw new NotFoundException();
            }
        }
        else // not submitted
        {
            // Approved deletion: checks instances first, then locks, checks the ACL, runs
            // canDelete, and then removes.
            WorkflowContainer w2 = null;

            w2 = getApprovedWorkflow(id);

            if (w2 != null)
            {
                // incoming link not allowed for active workflow.
                if (hasActiveDependent(id))
                {
                    throw new WorkflowException("dependentActiveWorkflow", null);
                }

                // incoming link not allowed when the incoming has not yet been accepted.
                if (hasUnconfirmedDependent(id))
                {
                    throw new WorkflowException("dependentUnconfirmedWorkflow", null);
                }

                // The container stays locked through removal; every refusal path unlocks it before
                // throwing.
                w2.lock();

                Workflow w = w2.getWorkflow();

                Acl acl =  w.getAcl();
                if (acl != null)
                {
                    try
                    {
                        com.dallara.situate.Acl.hasPermission(caller, acl, "Write", null);
                    }
                    catch (PermissionDeniedException ex)
                    {
                        w2.unlock();
                        if (log.isDebugEnabled())
                            log.debug("Permission denied!! Cannot delete workflow");
                        throw new PermissionDeniedException("workflowDelete", null, ex);
                    }
                }

                try
                {
                    if (!w2.canDelete(null, locks))
                    {
                        w2.unlock();
                        releaseLocks(locks);
                        log.error(w2.getUniqueName() + ": Unexpected failure of canDelete(). It show throw a more specific exception. Please report this.");
                        throw new WorkflowException("cannotDelete", new Attribute[0]);
                    }
                }
                catch (WorkflowException e)
                {
                    w2.unlock();
                    releaseLocks(locks);
                    throw e;
                }

                log.info(w2.getUniqueName() + ": approved workflow deleted (delete operation)");

                try
                {
                    Queue q = WorkflowQueueList.getQueue(w.getQueueName());

                    q.removeApproved(w);

                    w2.unready();

                    synchronized (this)
                    {
                        approvedList.remove(w2);
                    }

                    w2.close();

                    w2.delete();
                }
                catch (Throwable t)
                {
                    log.error("Unexpected error removing workflows", t);
                }

                w2.unlock();
                releaseLocks(locks);

                sendNotify(w2, false, 2);

                al.log(257,
                        null, null, w.getId(), w.getName(), 
                        w.getGroup(), "Workflow",
                        caller == null ? null : caller.getSituateUser().getName(),
                        AuditLogger.KEYS_WORKFLOW,
                        new String[] { w.getName(), w.getId() },
                        null, "Approved workflow, " + w.getName() + ", was deleted", null, null);

                return w;
            }
            else
            {
                throw new NotFoundException();
            }
        }
    }
	
    /**
     * Removes an approved workflow with no permission, dependency or lock checks.
     */
    public void forceRemove(WorkflowContainer w)
    {
	final Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());

	q.removeApproved(w.getWorkflow());
	
	w.unready();
	
	synchronized( this) {
	    approvedList.remove( w );
	}
	w.delete();
	w.close();	
	sendNotify( w, false, 2);
    }

	/**
	 * Cancels an active instance. The caller needs Execute when both caller and ACL are present.
	 * The cancel and its modify notification run later on the pool, so this returns first; an id
	 * that is not active is NotFoundException.
	 */
	public void cancel(final Principal caller, String id)
		throws DirectoryException
	{
		WorkflowInstance found = null;

		synchronized (this.activeList) {
			for (WorkflowInstance w : this.activeList) {
				if (w.getId().equals(id))
					found = w;
			}
		}
		final WorkflowInstance f2 = found;
		if (found != null) {
			final Workflow wf = found.getWorkflow();
			final Acl acl = wf.getAcl();
			if ((caller != null) &&
				(acl != null))
			{
				try {
					Acl.hasPermission( caller, acl, "Execute", null );
				} catch(PermissionDeniedException ex) {
					if (log.isDebugEnabled()) {
						log.debug( "Permission denied!! Cannot cancel workflow" );
					}
					throw new PermissionDeniedException("workflowCancel", null);
				}
			}
			
			ThreadPool.queueWork(new Runnable() {
					public void run() {
					    if( f2 != null)
					    {
					    f2.cancel();					    
					    sendNotify(f2, 1);					    
					    }
		    }});
		}
		else
			throw new NotFoundException();
	}
    
    /**
     * Queues a bulk confirm and makes sure one background drainer runs.
     */
    private void confirmBulk(final String[] ids, Principal caller)
		throws DirectoryException
	{	    
	log.debug( "Confirm bulk: " + ids.length );
	// 1) create an id list with an operation
	final ConfirmOp o = new ConfirmOp();
	o.ids = new LinkedList<String>();
	for(int i=0;i<ids.length;i++) {
	    o.ids.add( ids[i]);
	}
	o.caller = caller;

	// 2) submit it to a "to-confirm" list
	synchronized( toConfirm) {
	    toConfirm.add( o);
	    log.debug( "to confirm list is now: " + toConfirm.size() );
	}	
	// 3) if a background thread is running off the list, return,                                   
	synchronized(confirmBulkOperationActiveSync) {	    
	    if( !confirmBulkOperationActive) {
		// 4) else, kick one off
		confirmBulkOperationActive = true;
		ThreadPool.queueWork( new Runnable() {
			public void run() {
			    while( true) {
			    try {
				runConfirm();
			    }
			    catch( Throwable t) {
				log.error( "confirm bulk failed", t );
			    }

			    // Before ending, the drainer checks the queue under both locks. A request added
			    // after runConfirm returned is either seen here or finds the flag still set, so no
			    // request is left without a drainer.
			    synchronized( confirmBulkOperationActiveSync) {
				synchronized( toConfirm) {
				    if( toConfirm.isEmpty()) {
					confirmBulkOperationActive = false;
					return;
				    }
				}
			    }
			    }
			}
		    });
	    }	
	}
    }

    /**
     * Drains toConfirm. Each request's ids are handled in chunks of up to 500. Found unconfirmed
     * instances are confirmed and removed from storage and list, one multi-delete notification is
     * sent per chunk, and each is audited.
     */
    private void runConfirm()
    {
	boolean done = false;
	while( !done) {
	    ConfirmOp o = null;
	    
	    synchronized( toConfirm) {
		if( toConfirm.isEmpty()) {
		    done = true;
		}
		else {
		    o = toConfirm.removeFirst();
		}
	    }

	    if( o == null) {
		// no jobs left
		done = true;
	    }
	    else {
		// process the id list
		while( !( o.ids.isEmpty())) {
		    // bust off a chunk
		    int n = o.ids.size();

		    // n only sizes the chunk list and the log line; the inner loop enforces the same 500
		    // cap.
		    if( n > 500) {
			n = 500;
		    }

		    log.debug( "runConfirm: pulled " + n + " ids off the queue" );
		    
		    final ArrayList<WorkflowInstance> wa = new ArrayList<WorkflowInstance>( n);
		    int j=0;
		    // j counts ids taken, found or not, so a chunk holds at most 500 ids.
		    while( j < 500 && !( o.ids.isEmpty())) {
			final String id = o.ids.removeFirst();
			
			log.debug( "Will try and confirm: " + id );
			
			// find it in list of items
			synchronized( unconfirmedList) {
			    final Iterator<WorkflowInstance> k = unconfirmedList.iterator();
			    boolean found = false;
			    while( !found && k.hasNext()) {
				final WorkflowInstance w = k.next();
				if( w.getId().equals( id)) {
				    log.debug( "Found id to confirm" );
				    wa.add( w);
				    w.confirm();
				    Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());
				    q.removeUnconfirmed(w);
				    k.remove();
				    found = true;				
				}		    
			    }
			    j++;
			}
		    }
		    
		    // inform the sitevents thread that a bunch of workflows are now gone
		    if( !( wa.isEmpty())) {
			final DirNameEntry[] dna = new DirNameEntry[ wa.size() ];
			final Attributes[] aa = new Attributes[ wa.size() ]; 
			int x = 0;
			for( final WorkflowInstance wi : wa) {
			    try {
				dna[x] = DirNameEntry.createFromString( "workflowInstance:id=\"" + wi.getId() + "\"");
			    }
			    catch( DirectoryException ex) {
				log.fatal( "Unable to create DirNameEntry for workflow in confirm operation: " + wi.getId(), ex );
			    }
			    
			    aa[x] = wi.getAttributes();
			    x++;
			}
			workflowInstanceChangeHelper.notifyDirectoryDeleteMulti( dna, aa );

			String u = "<system>";
			if( o.caller != null)
			    u = o.caller.getSituateUser().getName();
			
			// dump audit records
			for( final WorkflowInstance ww : wa) {
			    // create an audit record for the confirmation
			    al.log(1 | 
				   (( ww.getWorkflow().getAlert() == 2) ? 256 : 0),
				   null, null, ww.getId(), ww.getWorkflow().getName(),
				   ww.getWorkflow().getGroup(),
				   "WorkflowInstance", u,
				   AuditLogger.KEYS_WORKFLOWINSTANCE,
				   new String[] { ww.getWorkflow().getName(), ww.getWorkflow().getId(), ww.getId(),
						  "CONFIRMED", ww.getTriggerName(), ww.getRunBy(),
						  "" + ww.getWorkflow().getTimeApproved().getTime(), ww.getWorkflow().getApprovedBy(),
						  "" + ww.getWorkflow().getTimeSubmitted().getTime(), ww.getWorkflow().getSubmittedBy(),
						  "" + ww.getTimeStarted().getTime(), ww.getTriggerTimeZone() },
				   null, "Workflow, " + ww.getName() + ", confirmed", null, null);
			}
		    }
		}
	    }
	}
    }

    /**
     * Removes the instance from the unconfirmed list under its lock, then confirms it, removes its
     * storage, announces the deletion and audits it. Returns null when the id is not unconfirmed.
     */
    public WorkflowInstance confirm(Principal caller, String id)
		throws DirectoryException
	{
		WorkflowInstance ww = null;

		synchronized (this.unconfirmedList) {
			for (Iterator<WorkflowInstance> i = this.unconfirmedList.iterator(); ( ww == null ) &&i.hasNext(); ) {
				WorkflowInstance w = i.next();
				if (w.getId().equals(id)) {
					i.remove();
					ww = w;
					break;
				}
			}
		}
		if (ww != null) {
			ww.confirm();
			Queue q = WorkflowQueueList.getQueue(ww.getWorkflow().getQueueName());
			q.removeUnconfirmed(ww);
		    sendNotify(ww, 2);

		    String u = "<system>";
		    if( caller != null)
			u = caller.getSituateUser().getName();
		    
			// create an audit record for the confirmation
			this.al.log(1 | 
					(( ww.getWorkflow().getAlert() == 2) ? 256 : 0),
						null , null, ww.getId(),
						ww.getWorkflow().getName(),
						ww.getWorkflow().getGroup(),
						"WorkflowInstance",
						u,
						AuditLogger.KEYS_WORKFLOWINSTANCE,
						new String[] { ww.getWorkflow().getName(),
										ww.getWorkflow().getId(),
										ww.getId(),
										"CONFIRMED",
										ww.getTriggerName(),
										ww.getRunBy(),
										"" + ww.getWorkflow().getTimeApproved().getTime(),
										ww.getWorkflow().getApprovedBy(),
										"" + ww.getWorkflow().getTimeSubmitted().getTime(),
										ww.getWorkflow().getSubmittedBy(),
										"" + ww.getTimeStarted().getTime(),
										ww.getTriggerTimeZone()},
					null, "Workflow, " + ww.getName() + ", confirmed", null, null);
		}
		return ww;
	}

    /**
     * Restarts a failed or canceled unconfirmed instance in place and returns its id. Returns null
     * when the id is not unconfirmed; other states and a refused restart throw.
     */
    public String restart(Principal caller, String id, String emPath, String taskName, int behavior, TriggerVarMap overrideVars)
	throws DirectoryException
    {
	WorkflowInstance ww = null;

	synchronized (this.unconfirmedList) {
	    for (Iterator<WorkflowInstance> i=this.unconfirmedList.iterator(); ( ww == null ) &&i.hasNext(); ) {
		WorkflowInstance w = i.next();
		if (w.getId().equals(id))
		    {
			ww = w;
			break;
		    }
	    }
	}
	
	if (ww != null) {
	    if (ww.isCanceled() || ww.isFailed()) {
		/* ok */
	    }
	    else {
		throw new WorkflowException("cannotRestart");
	    }

	    if( ww.restart( caller.getSituateUser().getName(), emPath, taskName, behavior, overrideVars) ) {
		return ww.getId();
	    }
	    else {
		throw new WorkflowException( "wontRestart");
	    }
	}	
	
	return null;
    }
    
    /**
     * Same lookup and state rule as restart, returning the variables a restart would use.
     */
    public Attributes getRestartVariables(Principal caller, String id, String emPath, String taskName, int behavior)
	throws DirectoryException
    {    
	WorkflowInstance ww = null;

	synchronized (this.unconfirmedList) {
	    for (Iterator<WorkflowInstance> i=this.unconfirmedList.iterator(); ( ww == null ) &&i.hasNext(); ) {
		WorkflowInstance w = i.next();
		if (w.getId().equals(id))
		    {
			ww = w;
			break;
		    }
	    }
	}
	
	if (ww != null) {
	    if (ww.isCanceled() || ww.isFailed()) {
		/* ok */
	    }
	    else {
		throw new WorkflowException( "cannotRestart");
	    }
	    
	    return ww.getRestartVariables(id, emPath, taskName, behavior);
	}
	
	return null;
    }
    
    public void executeAnotherWorkflow(Principal caller, WorkflowInstance callingJob, String callingTask,
														String name, String triggerName,
							AbstractVariableSet legacyVs, AnyMap params,
							WorkflowCompletionListener l) throws DirectoryException
	{
		// The callee name is resolved relative to the calling job's queue, group and search
		// groups.
		WorkflowContainer w = getApprovedWorkflowByName(
			callingJob.getWorkflow().getQueueName(),
			name, callingJob.getGroup(), callingJob.getWorkflow().getSearchWorkflowGroups());
		if (w == null) {
			throw new NotFoundException("workflowNoName", new Attribute[] { new Attribute(name) } );
		}
		Trigger trigger = w.getTriggerByName(triggerName);
		if (trigger == null) {
			throw new NotFoundException("trigger", new Attribute[] { new Attribute(triggerName) });
		}
		if (!(trigger.isEnabled()))
		{
			throw new WorkflowException("triggerDisabled", new Attribute[] { new Attribute( triggerName) });
		}
		// The run is recorded as started by the calling job, with its name as run-by.
		InstanceStartupInfo isi = InstanceStartupInfo.makeWorkfowStartupInfo(caller, callingJob, callingTask);
		internalExecuteWorkflow(caller, w, null, legacyVs, params, new Date(), callingJob.getName(), l, trigger, false, isi);
	}

	/**
	 * Counts active instances of the workflow id while holding the manager monitor.
	 */
	public synchronized int getInstanceCount( String id) {
	    int n = 0;

	    for( WorkflowInstance wi : getActiveList() ) {
		if( wi.getWorkflow().getId().equals( id)) {
		    n++;
		}
	    }

	    return( n);
	}

	/**
	 * Finishes an instance. It is moved from the active to the recent list, counted, audited, and
	 * then either confirmed by policy or stored as unconfirmed. Keep limits and auto-delete are
	 * applied, and the trigger runs again if a run was queued.
	 */
	public void workflowComplete(WorkflowInstance wi)
	{
		// make note of complettion time
		Date timeStopped = new Date();
		wi.setTimeStopped(timeStopped);
		
		WorkflowContainer cx = getApprovedWorkflow(wi.getWorkflow().getId());
		if (cx != null)
			cx.notifyComplete(wi);
			
		// stats tracking
		synchronized (this) {
			this.totalWorkflowsExecuted++;
		}

		// move from active list to recent/dead list
		synchronized (this.recentList) {
		    // The instance is added to recent before it leaves active, so a lookup that checks
		    // active and then recent does not miss it.
		    wi.setInRecentList(true);
			this.recentList.add(wi);
		}
		synchronized (this.activeList) {
			this.activeList.remove(wi);
		}
		
		// most done
		if (wi.isTransient()) {
		    this.sendNotify(wi, 2);
		    return;
		}
		
		// trackiing
		Queue q = WorkflowQueueList.getQueue(wi.getWorkflow().getQueueName());
		q.removeRunning(wi);
		
		wi.getContainer().workflowCompleted();
		

		// logging
		int lv;
		String tag, capTag;
		String st;
		if (wi.isFailed()) {
			tag = "failed";
			capTag = "FAILED";
			st = "FAILED";
			lv = 4096;
			synchronized (this)
			{
				this.totalWorkflowsFailed++;
			}
		} else if (wi.isCanceled()) {
				tag = "was canceled";
				capTag = "CANCELED";
				st = "CANCELED";
				lv = 16384;
				synchronized (this)
				{
					this.totalWorkflowsCanceled++;
				}
		} else {
			capTag = "SUCCEEDED";
			tag = "completed successfully";
			st = "COMPLETE";
			lv = 8192;
			synchronized (this)
			{
				this.totalWorkflowsSucceeded++;
			}
		}
		log.info( capTag + ": " + wi.getUniqueName() );
		if (this.al != null) {
				String timeAppr = "";
				String timeSubmit = "";
				if (wi.getWorkflow().getTimeApproved() != null)
				{
						timeAppr = timeAppr + wi.getWorkflow().getTimeApproved().getTime();
						// Approval and submit times are filled only when an approval time exists.
						timeSubmit = timeSubmit + wi.getWorkflow().getTimeSubmitted().getTime();												
				}
				al.log(1 | lv | (
						( wi.getWorkflow().getAlert() == 2) ? 256 : 0), 
																		timeStopped,
																		wi.getTimeStarted(),
																		wi.getId(),
																		wi.getWorkflow().getName(),
																		wi.getWorkflow().getGroup(),								
																		"WorkflowInstance",
																		wi.getRunBy(),
																		AuditLogger.KEYS_WORKFLOWINSTANCE,
																		new String[] { wi.getWorkflow().getName(),
																				wi.getWorkflow().getId(),
																				wi.getId(),
																				st,
																				wi.getTriggerName(),
																				wi.getRunBy(),
																				"" + timeAppr,
																				wi.getWorkflow().getApprovedBy(),
																				"" + timeSubmit,
																				wi.getWorkflow().getSubmittedBy(),
																				"" + wi.getTimeStarted().getTime(),
																				wi.getTriggerTimeZone()},
																		null,
																		"Workflow, " + wi.getName() + ", " + tag, null, null);
		}
		// mark as unconfirmed
		Workflow ww = wi.getWorkflow();		
		// Confirm policy: 2 confirms always, 4 confirms failures and 1 confirms successes;
		// applications always use 2. Anything else is stored as unconfirmed.
		int conf = ww.getConfirm();
		// if it is an application, then force confirm to auto
		if( "x-application".equals( ww.getEditorType())) {
		    conf = 2;
		}

		log.debug( getUniqueName(ww) + ": workflow confirm setting is: " + conf + ", days to keep: " + ww.getDaysToKeep() );

		if ((conf == 2) ||
				(
					(conf == 4) && 
					wi.isFailed()) ||
					(
						(conf == 1) &&
						wi.isSucceeded()))
		{
		    log.debug( getUniqueName(ww) + ": confirming workflow" );
			wi.confirm();
			sendNotify(wi, 2);
		} else {
		    log.debug( getUniqueName(ww) + ": saving unconfirmed" );
			synchronized (this.unconfirmedList) {
				this.unconfirmedList.add(wi);
				wi.setInUnconfirmedList( true);
				q.saveUnconfirmed( wi);				
			}
			sendNotify(wi, 1);
		}
		// check coordinated confirmation
		if( ww.getDaysToKeep() < 0) {
		    ArrayList<WorkflowInstance> ul = new ArrayList<WorkflowInstance>();
		    synchronized( this.unconfirmedList) {
			for (final WorkflowInstance w : this.unconfirmedList) {			    
				// it can be confirmed! It is done and(canceled or succeeded or failed)
				// and it is the same
			    if( w.getTimeStopped() != null) {
				if( (w.isCanceled() || w.isSucceeded() || w.isFailed()) &&
				    w.getWorkflow().getId().equals( ww.getId())) {
				    // this one is eligible
				    ul.add( w);
				}
			    }
			}
		    }
		    
		    // ok, at this point we have a list of possibles
		    final int keep = -( ww.getDaysToKeep());
		    
		    Collections.sort( ul,
				      new Comparator() {
					      public int compare(Object o1, Object o2) {
						  final WorkflowInstance lhs = (WorkflowInstance) o1;
						  final WorkflowInstance rhs = (WorkflowInstance) o2;
						  
						  return( lhs.getTimeStopped().compareTo( rhs.getTimeStopped()));
					      }
				      });

		    // confirm the oldest ones when keep < count of items
		    while( ul.size() > keep) {
			final WorkflowInstance w = ul.remove( 0);
			try {
			    log.debug( "Based on the logs to keep, confirming workflow: " + w.getId()  );
			    confirm( null, w.getId());
			}
			catch( DirectoryException ex)
			    {
				// don't do anything, there is nothing we can do. It will keep
				// trying in the background as other jobs run
			    }
		    }		    
		}
		WorkflowContainer w = this.getApprovedWorkflow(wi.getWorkflow().getId());
		if (w != null) {
			// An approved workflow that canAutoDelete allows is removed after its run; otherwise a
			// modify notification reports the new run data.
			boolean ad = w.canAutoDelete();
			
			if (ad) {
				// delete it, it is unschedulable, and auto-delete is on
				log.info( w.getUniqueName() + ": will be removed, because it is marked for auto-delete and has no next runtime" );
				w.unready();

				synchronized( this) {
					q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());
					q.removeApproved(w.getWorkflow());

				    this.approvedList.remove(w);
				}
				w.close();
				
			    al.log(257,
					null , null, w.getWorkflow().getId(),
					w.getWorkflow().getName(),
					w.getWorkflow().getGroup(),
					"Workflow", null,
					AuditLogger.KEYS_WORKFLOW,
					new String[] { w.getWorkflow().getName(), w.getWorkflow().getId() },
					null, "Workflow, " + (w.getWorkflow().getName()) + ", was removed because no next execution time exists." +tag, null, null);

				sendNotify(w, false, 2);
			} else {
				// we can only modify it, icidating that we've run and our next time has changed
				sendNotify(w, false, 1);
			}
		}
		
		// Action workflows announce their result as SUCCEEDED, FAILED or CANCELED.
		if( wi.isActionWorkflow()) {
		    String status = "SUCCEEDED";
		    if( wi.isFailed()) {
			status = "FAILED";
		    }
		    else if( wi.isCanceled()) {
			status = "CANCELED";
		    }
		    
		    SitEvent e = new SitEvent( "", wi.getId(), "WORKFLOWINSTANCE",
					       status,
					       wi.getName(),
					       wi.getTriggerName(),
					       null, null );

		    if( !testMode) {
			SitEventHelper.broadcastEvent( e);
		    }
		}
		
		// if there is a current schedule
		Trigger t = null;
		if (w!=null)
			t = w.getTriggerByName(wi.getTriggerName());

		if (t == null) {
			return;
		}
		
			// we have a schedule, lets see if it needs to be rerun
		boolean doIt = false;
		
		boolean queuePaused = false;
		if (w!=null) {
			queuePaused = w.getQueue().isPaused();
		}
		// A queued run again clears the flag and runs once more; otherwise the trigger is marked
		// inactive. A paused queue also leaves it inactive.
		synchronized (this.activeList) {
			if (t.isRunAgain()){
				// we have a run again
				t.setRunAgain(false);
				doIt = true;
			} else {
				t.setActive(false);
			}
			if (queuePaused) {
				t.setActive(false);
			}
		}
		// cannot run if it is disabled
		if (!t.isEnabled()){
			doIt = false;
		}
		// The next runtime is recomputed whether or not a rerun happens.
		if (w!=null) {
			w.updateNextRuntime();
		}
		if (doIt && (w!=null)) {
			Date lastRun = w.getWorkflow().getLastRun();

			// run if it is not paused (otherwise bypass)
			if (!queuePaused) {
				// The rerun starts under the original run's first user with run-by "<Schedule
				// Join>"; in a paused queue it is skipped and audited.
				InstanceStartupInfo isi = InstanceStartupInfo.makeJoinSchedule(lastRun);
				isi.setTriggerTimeZone(wi.getTriggerTimeZone());
				internalExecuteWorkflow(wi.getInitialUser(), w, null, null, null, lastRun, "<Schedule Join>", null, t, false, isi);
			} else {
				// only log the failure to run
				if (this.al != null) {
					al.log(1 | lv | ((wi.getWorkflow().getAlert() == 2) ? 256 : 0), 
							null, null, wi.getId(),
							wi.getWorkflow().getName(),
							wi.getWorkflow().getGroup(),
							"WorkflowInstance", null,
							AuditLogger.KEYS_WORKFLOWINSTANCE,
							new String[] { wi.getWorkflow().getName(),
											wi.getWorkflow().getId(),
											wi.getId(),
											"NOT STARTED",
											wi.getTriggerName(),
											wi.getRunBy(),
											"" + wi.getWorkflow().getTimeApproved().getTime(),
											wi.getWorkflow().getApprovedBy(),
											"" + wi.getWorkflow().getTimeSubmitted().getTime(),
											wi.getWorkflow().getSubmittedBy(),
											"" + wi.getTimeStarted().getTime(),
											wi.getTriggerTimeZone()},
							null, "Skipped " + (w.getWorkflow().getName()) + ". Queue was paused at time of schedule join", null, null);
				}
				log.warn( "Queue is paused. Scheduled workflow skipped. "+
					"[workflow:"+w.getWorkflow().getName()+", trigger:"+t.getTriggerRef().getTriggerName()+", time:"+(new Date())+"]" );
			}
			
		}
		// Wakes any waitComplete callers so they check the recent list again.
		synchronized( this.recentList) {
		    this.recentList.notifyAll();
		}
		
	}

    @Override
    public void runNotifyActions(WorkflowInstance wi) {
        // Sets finalState, timeStopped and calTimeStopped on the instance variables, then starts
        // the configured notify workflow when its setting matches the outcome. The outcome,
        // including a missing workflow or trigger, is stored as a NotifyStatus on the instance.
        AbstractVariableSet v = wi.getLegacyVariableSet();
        if (v==null) {
            v = new VariableSet();
        }
        NotifyStatus ns = null;

        try {
            if (wi.isFailed()) {
                v.defineVariable("finalState", "failed");
            } else if (wi.isCanceled()) {
                v.defineVariable("finalState", "canceled");
            } else {
                v.defineVariable("finalState", "succeeded");
            }
            v.defineVariable("timeStopped", wi.getTimeStopped());
            v.defineVariable("calTimeStopped", wi.getCalTimeStopped());
        } catch (ReadOnlyVariableSetException e) {
            // ignored
        }

        Workflow ww = wi.getWorkflow();
        int post = ww.getNotify();
        // 1 == success, 4 == failure, 2 == completion (either)
        if (post==2 || post==4 && wi.isFailed() || post==1 && wi.isSucceeded()) {
            String wfn = ww.getNotifyWorkflow();
            if (wfn!=null) {
                // The notify workflow is resolved relative to the finished instance's group and
                // search groups.
                WorkflowContainer wc = getApprovedWorkflowByName(ww.getQueueName(), wfn, wi.getGroup() , ww.getSearchWorkflowGroups());
                if (wc!=null) {
                    Trigger t = wc.getTriggerByName(ww.getNotifyWorkflowTrigger());
                    if (t==null || !t.isEnabled()) {
                        if (t==null) {
                            log.error(wi.getUniqueName()+": unable to find post execution workflow trigger");
                            ns = new NotifyStatus(ww.getNotifyWorkflow(), wc.getWorkflow().getName(), ww.getNotifyWorkflowTrigger(), null, ww.getNotifyWho());
                            ns.setException(new WorkflowException("notifyTriggerMissing", new Attribute [] { new Attribute(ww.getNotifyWorkflowTrigger())}));
                        } else {
                            log.error(wi.getUniqueName()+": trigger "+ww.getNotifyWorkflowTrigger()+" in workflow "+wfn+" was disabled.  No notify action can be called" );
                            ns = new NotifyStatus(ww.getNotifyWorkflow(), wc.getWorkflow().getName(), ww.getNotifyWorkflowTrigger(), null, ww.getNotifyWho());
                            ns.setException(new WorkflowException("notifyTriggerDisabled", new Attribute [] { new Attribute(ww.getNotifyWorkflowTrigger())}));
                        }
                    } else {
                        AnyMap notifyVarSet = new CAnyMap();
                        try {
                            if (wi.isFailed()) {
                                v.defineVariable("finalState", "failed");
                            } else if (wi.isCanceled()) {
                                v.defineVariable("finalState", "canceled");
                            } else {
                                v.defineVariable("finalState", "succeeded");
                            }
                            v.defineVariable("who", ww.getNotifyWho());
                            notifyVarSet.setAttribute("who", ww.getNotifyWho());
                            v.defineVariable("pId", wi.getId());
                            v.defineVariable("pTimeStarted", wi.getTimeStarted());
                            v.defineVariable("pCalTimeStarted", wi.getCalTimeStarted());
                            v.defineVariable("pTimeStopped", wi.getTimeStopped());
                            v.defineVariable("pCalTimeStopped", wi.getCalTimeStopped());
                            v.defineVariable("pTriggerName", wi.getTriggerName());
                            v.defineVariable("pWorkflow", wi.getWorkflow());
                            v.defineVariable("pTriggerRef", wi.getTriggerRef());
                        } catch (ReadOnlyVariableSetException ex) {
                            log.error(wi.getUniqueName()+": Unexpected error assigning one or more post execution variables", ex);
                        }
                        InstanceStartupInfo isi = InstanceStartupInfo.makeNotifyInfo(wi, notifyVarSet, wi.getContainer());
                        // The notify run gets the instance's variables plus "who" and the
                        // p-prefixed values of the finished run.
                        String id = internalExecuteWorkflow(wi.getInitialUser(), wc, null, v, null, new Date(), "<Notify>", null, t, false, isi);
                        ns = new NotifyStatus(ww.getNotifyWorkflow(), wc.getWorkflow().getName(), ww.getNotifyWorkflowTrigger(), id, ww.getNotifyWho());
                    }
                } else {
                    log.error(wi.getUniqueName()+": unable to find post execution workflow: "+wfn);
                    ns = new NotifyStatus(ww.getNotifyWorkflow(), "<unknown>", ww.getNotifyWorkflowTrigger(), null, ww.getNotifyWho());
                    ns.setException(new WorkflowException("notifyWorkflowMissing", new Attribute [] { new Attribute(ww.getNotifyWorkflow())}));
                }
            } else {
                ns = new NotifyStatus(ww.getNotifyWorkflow(), "<unknown>", ww.getNotifyWorkflowTrigger(), null, ww.getNotifyWho());
                ns.setException(new WorkflowException("notifyWorkflowMissing", new Attribute [] { new Attribute(ww.getNotifyWorkflow())}));
            }
        }
        if (ns!=null) {
            wi.addNotifyStatus(ns);
        }
    }

    /**
     * Runs the notify workflow of the given workflow without a running instance.
     * @param caller Principal calling
     * @param w WorkflowContainer who's notify should be run
     * @param notifyVarSet CAnyMap of variables to use as the "notify" variables at startup
     */
    @Override
    public void runNotifyActionNoInstance(Principal caller, WorkflowContainer w, CAnyMap notifyVarSet) {
        // Runs a workflow's notify action without a finished instance. Missing targets or disabled
        // triggers are only logged.
        Workflow ww =w.getWorkflow();

        String wfn = ww.getNotifyWorkflow();
        if (wfn!=null) {
            WorkflowContainer wc = getApprovedWorkflowByName(ww.getQueueName(), wfn, ww.getGroup() , ww.getSearchWorkflowGroups());
            if (wc!=null) {
                Trigger t = wc.getTriggerByName(ww.getNotifyWorkflowTrigger());
                if (t==null || !t.isEnabled()) {
                    if (t==null) {
                        log.error(w.getUniqueName()+": unable to find post execution workflow trigger");
                    } else {
                        log.error(w.getUniqueName()+": trigger "+ww.getNotifyWorkflowTrigger()+" in workflow "+wfn+" was disabled.  No notify action can be called" );
                    }
                } else {
                    if (notifyVarSet==null) {
                        notifyVarSet = new CAnyMap();
                    }
                    notifyVarSet.setAttribute("who", ww.getNotifyWho());
                    InstanceStartupInfo isi = InstanceStartupInfo.makeNotifyInfo(ww, notifyVarSet, w);
                    internalExecuteWorkflow(caller, wc, null, null, null, new Date(), "<Notify>", null, t, false, isi);
                }
            } else {
                log.error(w.getUniqueName()+": unable to find post execution workflow: "+wfn);
            }
        }
    }

    /**
     * Waits up to timeout ms on the recent list for the instance to reach a final state. Returns
     * it, or null when time runs out; a timeout of 0 returns null at once.
     */
    public WorkflowInstance waitComplete(String iid, int timeout) {
        long t = System.currentTimeMillis()+timeout;
        synchronized (recentList) {
            while (System.currentTimeMillis()<t) {
                for (Iterator i=recentList.iterator(); i.hasNext(); ) {
                    WorkflowInstance wi = (WorkflowInstance)i.next();
                    if (wi.getId().equals(iid)) {
                        if (wi.isCanceled() || wi.isFailed() || wi.isSucceeded()) {
                            return wi;
                        }
                    }
                }
                try {
                    recentList.wait(t-System.currentTimeMillis());
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
        return null;
    }

    @Override
    public Principal loginUser(String name) {
        // Requires that this class was loaded by a ModuleClassLoader.
        ModuleClassLoader cl = (ModuleClassLoader)this.getClass().getClassLoader();
        return cl.loginServiceUser(name);
    }

    Principal adminUser = null;
    @Override
    public Principal getAdminUser() {
        // The administrator principal is logged in once and then reused.
        if (adminUser==null) {
            ModuleClassLoader cl = (ModuleClassLoader)this.getClass().getClassLoader();
            adminUser = cl.loginServiceUser("Administrator");
        }
        return adminUser;
    }

    /**
     * Periodic cleanup in three passes. Up to 250 due unconfirmed instances are collected under
     * the lock and then confirmed outside it. Recent instances stopped more than 300000 ms ago (5
     * minutes) are dropped. Up to 1000 history entries older than the retention are removed with
     * their .idx and .ser files, and the index is saved.
     */
    public void testCleanup() {
        long now = System.currentTimeMillis();

        if (log.isDebugEnabled()) {
            log.debug("Cleaning up lists: unconfirmed, recent and history");
        }

        ArrayList<WorkflowInstance> toClean = new ArrayList<WorkflowInstance>();
        synchronized (unconfirmedList) {
            // process at most 250 entries per pass
            int limit = 250;
            int cnt = 0;
            Iterator<WorkflowInstance> i = unconfirmedList.iterator();
            while (i.hasNext() && cnt<limit) {
                WorkflowInstance w = i.next();
                if (w.shouldCleanup(now)) {
                    toClean.add(w);
                    cnt++;
                }
            }
        }
        for (WorkflowInstance w: toClean) {
            synchronized (unconfirmedList) {
                unconfirmedList.remove(w);
                w.setInUnconfirmedList(false);
            }

            w.confirm();
            Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());
            q.removeUnconfirmed(w);

            sendNotify(w, 2);
            if (al!=null) {
                al.log(1|(w.getWorkflow().getAlert()==2?256:0), null, null, w.getId(), w.getWorkflow().getName(), w.getWorkflow().getGroup(),
                        "WorkflowInstance", null, AuditLogger.KEYS_WORKFLOWINSTANCE,
                        new String [] {
                            w.getWorkflow().getName(), w.getWorkflow().getId(),
                            w.getId(), "CONFIRMED", w.getTriggerName(), w.getRunBy(),
                            ""+w.getWorkflow().getTimeApproved().getTime(), w.getWorkflow().getApprovedBy(),
                            ""+w.getWorkflow().getTimeSubmitted().getTime(), w.getWorkflow().getSubmittedBy(),
                            ""+w.getTimeStarted().getTime(), w.getTriggerTimeZone()
                        },
                        null, "Workflow "+w.getWorkflow().getName()+" was auto-confirmed",
                        null, null);
            }
        }

        int rl = 0;
        if (log.isDebugEnabled()) {
            rl = recentList.size();
        }
        synchronized (recentList) {
            for (Iterator<WorkflowInstance> i=recentList.iterator(); i.hasNext(); ) {
                WorkflowInstance wi = i.next();
                long then = wi.getTimeStopped().getTime();
                if (now-then>300000L) {
                    log.debug(wi.getUniqueName()+": removed from recent list");
                    i.remove();
                    wi.setInRecentList(false);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("RecentList: before clean: "+rl+", after clean: "+recentList.size());
        }

        // Retention in milliseconds: 90 days gives 90*24*60*60*1000 = 7776000000, computed in long
        // so it does not overflow.
        long stk = ((long)daysOfJobsToKeep)*24L*60L*60L*1000L;
        synchronized (historyList) {
            int limit = 1000;
            int cnt = 0;

            Iterator<HistoryEntry> i=historyList.iterator();
            while (cnt<limit && i.hasNext()) {
                HistoryEntry e = i.next();
                if ((e.startTime+stk)<now) {
                    i.remove();
                    historyListChanged = true;
                    File idxFile;
                    idxFile = new File(installPath
                            +"/data/"
                            +"workflows"
                            +"/execlogs/"
                            +e.getId()
                            +".idx");
                    idxFile.delete();
                    idxFile = new File(installPath
                            +"/data/"
                            +"workflows"
                            +"/execlogs/"
                            +e.getId()
                            +".ser");
                    idxFile.delete();
                    cnt++;
                    log.debug("Cleaning up old execlog: "+idxFile.getPath());
                }
            }
        }

        saveHistoryList();
    }

    @Override
    public void waitForStop(String workflowInstanceId) {
        // Polls every 2.5 seconds until the instance leaves the active list, with no timeout.
        while (true) {
            boolean found = false;
            synchronized (activeList) {
                for (Iterator<WorkflowInstance> i = activeList.iterator(); i.hasNext(); ) {
                    WorkflowInstance data = i.next();
                    if (data.getId().equals(workflowInstanceId)) {
                        found = true;
                    }
                }
            }
            if (!found) {
                break;
            }
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /**
     * A scheduled firing of one trigger at a given second. Equality and hash use only the trigger,
     * so the queue holds at most one entry per trigger.
     */
    class TimerQueueEntry {
        private long second; // time of our schedule
        private ScheduleTrigger tr;

        /**
         * Runs on the pool. The trigger is rescheduled first; then it fires, or in a paused queue
         * the skip is audited and the next runtime updated.
         */
        public void fire(final long t) {
            ThreadPool.queueWork(new Runnable() {
                @Override
                public void run() {
                    tr.reschedule(t);
                    Queue q = tr.getOwningWorkflow().getQueue();
                    if (!q.isPaused()) {
                        tr.fire(t);
                    } else {
                        WorkflowMgrImpl.this.getAuditLogger();
                        WorkflowContainer wi = tr.getOwningWorkflow();
                        wi.updateNextRuntime();
                        WorkflowMgrImpl.this.al.log(1|(wi.getWorkflow().getAlert()==2?256:0), null, null, wi.getWorkflow().getId(),
                                wi.getWorkflow().getName(), wi.getWorkflow().getGroup(),
                                "WorkflowInstance", null, AuditLogger.KEYS_WORKFLOWINSTANCE,
                                new String [] {
                                    wi.getWorkflow().getName(), wi.getWorkflow().getId(),
                                    wi.getWorkflow().getId(), "", tr.getName(), null,
                                    ""+wi.getWorkflow().getTimeApproved().getTime(), wi.getWorkflow().getApprovedBy(),
                                    ""+wi.getWorkflow().getTimeSubmitted().getTime(), wi.getWorkflow().getSubmittedBy(),
                                    ""+t
                                },
                                null, "Skipped "+tr.getOwningWorkflow().getWorkflow().getName()+". Queue is paused",
                                null, null);
                    }
                }
            });
        }

        /**
         * Returns the associated trigger.
         * @return ScheduleTrigger
         */
        public ScheduleTrigger getScheduleTrigger() {
            return tr;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof TimerQueueEntry) {
                if (tr.equals(((TimerQueueEntry) o).tr)) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 47 * hash + (this.tr != null ? this.tr.hashCode() : 0);
            return hash;
        }

    }

    /**
     * Replaces any existing entry for the trigger, then inserts before the first entry due later.
     * Example: a queue of seconds 10, 20, 30 receiving 20 becomes 10, 20, 20(new), 30.
     */
    @Override
    public void schedule(ScheduleTrigger t, long runtime) {
        TimerQueueEntry e = new TimerQueueEntry();
        e.tr = t;
        e.second = runtime;
        synchronized (timerQueue) {
            //remove trigger from queue (if needed)
            if (timerQueue.contains(e)) {
                timerQueue.remove(e);
            }
            ListIterator<TimerQueueEntry> i = timerQueue.listIterator();
            while (i.hasNext()) {
                TimerQueueEntry e2 = i.next();
                if (e2.second>runtime) {
                    if (i.hasPrevious()) {
                        i.previous();
                        i.add(e);
                    } else {
                        timerQueue.add(0,e);
                    }
                    return;
                }
            }
            timerQueue.add(e);
        }
    }

    /**
     * Removes all queue entries of the given trigger.
     * @param t ScheduleTrigger
     */
    @Override
    public void unSchedule(ScheduleTrigger t) {
        // Removes entries whose trigger is this same object, compared by identity.
        synchronized(timerQueue) {
            for (Iterator<TimerQueueEntry> i = timerQueue.iterator(); i.hasNext(); ) {
                TimerQueueEntry e = i.next();
                if (e.tr==t) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Time of the last HA timestamp task, or -1 before the first one.
     */
    long lastHaTs = -1;

    /**
     * Timer loop. It handles every second from the last one up to now, so seconds missed while
     * busy are still processed. Due entries are taken under the queue lock and fired outside it.
     * It also checks a heap-dump marker file each minute and sends an HA timestamp about every 10
     * seconds.
     */
    private void runTimer() {
        long lastHeapCheck = 0;

        long seconds = System.currentTimeMillis()/1000;

        Vector<TimerQueueEntry> toFire = new Vector<TimerQueueEntry>();
        File f = new File(installPath+"/.dump_heap");
        while (timerThread.isRunning()) {
            long t = System.currentTimeMillis();
            long currentTimeSeconds = (t/1000);

            if (lastHeapCheck==0 || (currentTimeSeconds-lastHeapCheck)>60) {
                lastHeapCheck = currentTimeSeconds;

                if (f.exists()) {
                    f.delete();
                    HeapDumper.dumpHeap();
                }
            }

            // all timers are stored in seconds
            while (seconds<=currentTimeSeconds) {
                long change = currentTimeSeconds - seconds;
                // A jump larger than the threshold skips the missed seconds instead of replaying
                // each one.
                if (change>TIME_CHANGE_THRESHOLD) {
                    log.warn("WARNING!!! A significant time change has occurred and the timer queue will reset to current time. Time changed in seconds: "+change);
                    seconds = currentTimeSeconds;
                }


                lastSecond = seconds;
                mcl.setLastTick(lastSecond);

                synchronized (timerQueue) {
                    boolean found;
                    do {
                        found = false;
                        TimerQueueEntry e = timerQueue.peek();
                        if (e!=null && e.second<=seconds) {
                            // Entries are taken from the head while due, which relies on the queue
                            // being sorted.
                            toFire.add(e);
                            timerQueue.remove();
                            found = true;
                        }
                    } while (found);
                }

                Iterator<TimerQueueEntry> i = toFire.iterator();
                while (i.hasNext()) {
                    TimerQueueEntry tqe = i.next();
                    tqe.fire(seconds);
                }
                toFire.removeAllElements();

                seconds++;
            }



            if (ha!=null) {
                if (lastHaTs==-1 || ((t-lastHaTs)>10000)) {
                    lastHaTs = t; // this sets a "roughly" once in 10 second event
                    ThreadPool.queueWork(new Runnable() {
                        @Override
                        public void run() {
                            ha.timestamp(lastHaTs);
                        }
                    });
                }
            }

            // compute fractional amount of time needed to sleep with a min/max of 0 <-> 1
            long t2 = System.currentTimeMillis();
            // Sleeps until about one second after the loop began, limited to 0..1000 ms. Example:
            // a loop starting at 5000 ms whose work ends at 5300 ms sleeps 700 ms.
            long s = (t+1000)-t2;
            if (s<0) {
                s = 0;
            } else if (s>1000) {
                s=1000;
            }


            if (s>0) {
                try {
                    Thread.sleep(s);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
    }

    @Override
    public void executeTriggeredWorkflow(Trigger trigger, String id, long tick) {
        WorkflowContainer c = getApprovedWorkflow(id);
        if (c==null) {
            return;
        }
        if ((c.getWorkflow().getAdministrativeDisableMask()&1)!=0) {
            log.info(c.getUniqueName()+": workflow will not run due to admin hold, trigger = "+trigger.getName());
            return;
        }
        boolean doIt = false;
        synchronized (activeList) {
            if (trigger.isActive() && trigger.isEnabled()) {
                if (trigger.preventMultipleExecution()) {
                    if (trigger.isRunAgain()) {
                        log.info(c.getUniqueName()+" Instance already in progress (another already queued), trigger = "+trigger.getName());
                    } else {
                        log.info(c.getUniqueName()+" Instance already in progress (will start another when other completes), trigger = "+trigger.getName());
                        trigger.setRunAgain(true);
                    }
                } else {
                    doIt = true;
                    trigger.setActive(true);
                }
            } else {
                doIt = true;
                trigger.setActive(true);
            }
        }
        if (!doIt) {
            c.updateNextRuntime();
        } else {
            Date dt = new Date(tick*1000);
            InstanceStartupInfo isi = InstanceStartupInfo.makeRegularScheduleInfo(dt, ((ScheduleTrigger)trigger).getTimeZone());
            this.internalExecuteWorkflow(null, c, null, null, null, dt, "<Schedule>", null, trigger, false, isi);
            c.updateNextRuntime();
        }
    }

	/**
	 * tells the workflow manager to shutdown gracefully
	 */
	@Override
	public synchronized void shutdown() {
		// Stops the timer loop after its current pass and writes the history index if it changed.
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
		// true gives the strict-reference engine, false the lenient one.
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

		// approved excludes builtin workflows; executed counts finished runs.
		attrs.setAttribute("active", activeList.size());
		attrs.setAttribute("submitted", submittedList.size());
		attrs.setAttribute("approved", approvedList.size() - builtinWorkflowCnt);
		attrs.setAttribute("unconfirmed", unconfirmedList.size());
		attrs.setAttribute("daysOfLogsToKeep", daysOfJobsToKeep);
		attrs.setAttribute("executed", getTotalWorkflowsExecuted());
		attrs.setAttribute("startDateTime", getStartDate().getTime());

		return attrs;
	}

	@Override
	public AuditLogger getAuditLogger() {
		return al;
	}

	@Override
	public LinkedList<WorkflowContainer> getApprovedList() {
		// Live list; callers must hold the manager monitor while iterating.
		return approvedList;
	}

	/**
	 * Snapshot of approved workflows whose ACL grants the caller Read and Execute; refused ones
	 * are skipped.
	 */
	public ArrayList<WorkflowContainer> getApprovedListCopy(Principal caller) {
		ArrayList<WorkflowContainer> l = new ArrayList<WorkflowContainer>();
		GroupMgr g = getGroupMgr();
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

	/**
	 * The same filter applied to submitted workflows.
	 */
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
		// Matches either id or name, and returns the first hit.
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
		// Exact name, queue and group match; every workflow must have a non-null queue and group.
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
			// Id match restricted to workflows that WorkflowUtils treats as applications.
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
		// Approved workflows with containedBy set are ignored; submitted ones are all checked.
		synchronized (this) {
			for (WorkflowContainer c : approvedList) {
				Workflow w = c.getWorkflow();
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
		// Walks the group stack in order, so the nearest group that has the name wins.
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
		// Created on first use and then reused.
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
		// Reports the timer thread's paused flag, which differs from the per-queue pause that
		// pauseTimerQueue sets.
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
		// Administrators only; pausing a queue makes timer entries skip and audit instead of
		// firing.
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
		// Containers are told on the pool under the manager lock.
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
		// Changes the log4j root logger level for the whole process.
		LogManager.getRootLogger().setLevel(logLevel);
		log.info("New rootLogger level set to: "
				+ LogManager.getRootLogger().getLevel());
	}

	/**
	 * futureRuntimes are handled as query
	 */
	public AuditLogQueryResult searchFutureRuntimes(AuditLogQuery q) {
		// Answers audit-style queries for future runs (from approved schedules) and running
		// instances. Filters come from query attributes: assets, users, case and exact-match
		// flags, group, requireGroupNull, name, workflow id and queue name.
		ArrayList<AuditLogEntry> ra = new ArrayList<AuditLogEntry>();

		q.computeDates(new Date(getLastSecond() * 1000));
		Attributes a = q.getAttributes();
		ArrayList<String> assets = new ArrayList<String>();

		try {
			Any at;
			if ((at = a.getAttribute("assets")) != null) {
				StringTokenizer t = new StringTokenizer(at.getString(), ",");
				while (t.hasMoreTokens()) {
					String x = t.nextToken();
					// Quotes are stripped from each comma-separated value: "'h1','h2'" becomes h1
					// and h2.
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

		// The mere presence of requireGroupNull, whatever its value, limits results to workflows
		// without a group.
		boolean rgn = false;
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

		if (q.isFuture()) {
			synchronized (this) {
				int found = 0;
				for (WorkflowContainer c : approvedList) {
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
						// "Master" also matches workflows with no queue name, and "Builtin"
						// matches type -1 workflows.
						if (qn.equals("Master")
								&& c.getWorkflow().getQueueName() == null) {
							yes = true;
						}
						if (qn.equals("Builtin")
								&& c.getWorkflow().getType() == -1) {
							yes = true;
						}
						if (!yes) {
							continue;
						}
					}

					// found counts entries across all workflows, and no more entries are added
					// once it reaches the query limit.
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
							if (found >= q.getLimit()) break;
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
					// For running instances found starts at 0 for each instance.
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

		// The result lists every entry gathered, starting after the query's start date.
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
		// True when any unconfirmed, submitted or approved workflow belongs to the group id.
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
		// Returns "queue/parent/.../group" from the first queue containing the group, leaving out
		// root group "1". Example: Daily under Ops under root in Master gives "Master/Ops/Daily";
		// root itself gives "Master". Returns null when no queue has the group.
		for (Queue q : WorkflowQueueList.getQueues()) {
			Group g = groupMgr.findGroup(q.getQueueName(), id);
			if (g != null) {
				String s = "";

				if (!"1".equals(g.getId())) {
					s = g.getName();
				}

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
}
