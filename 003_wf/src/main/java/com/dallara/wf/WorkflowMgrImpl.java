package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.AssetMapper;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.alert.AlertDispatcher;
import com.dallara.situate.alert.AlertModelInterface;
import com.dallara.situate.cmdb2.CMDB;
import com.dallara.situate.domain.UserDataProvider;
import com.dallara.situate.ha.HaNotifier;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.monitor.Alert;
import com.dallara.situate.monitor.AlertFactory;
import com.dallara.situate.monitor.testing.TestAlertFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.wf.dependency.DependencyLookup;
import com.dallara.wf.exceptions.ScheduleAnalyzerException;
import com.dallara.wf.io.WorkflowIoHelper;
import com.dallara.wf.rootcause.RootCauseAnalyzer;
import com.dallara.wf.schedule.CalendarProvider;
import com.dallara.wf.schedule.ScheduleAnalyzer;
import com.dallara.wf.schedule.model.ScheduleDateEntry;
import com.dallara.wf.searchreplace.SearchEngine;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.timezone.XTimeZone;
import com.dallara.wf.timezone.XTimeZoneFactory;
import com.dallara.wf.validate.ValidationEngine;
import com.dallara.wf.var.VarEngine;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.velocity.app.VelocityEngine;

public class WorkflowMgrImpl implements WorkflowMgr, SitEventListener,
		SituatePropertiesListener {

	/**
	 * One started run. startTime is in epoch milliseconds, and only upgraded can change after
	 * construction.
	 */
	public class HistoryEntry {
		private final String name;
		private final String id;
		private final String wfId;
		private final long startTime;
		private boolean upgraded;

		public HistoryEntry(String name, String id, String wf_id,
				long runTime, boolean upgraded) {
			this.name = name;
			this.id = id;
			this.wfId = wf_id;
			this.startTime = runTime;
			this.upgraded = upgraded;
		}

		/**
		 * Stores the date as epoch milliseconds and always starts not upgraded. A null runDate
		 * throws NullPointerException.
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

        private String getWfId(){
            return wfId;
        }

		private void setUpgraded(boolean val) {
			upgraded = val;
		}
	}

	private int daysOfJobsToKeep = 30;

	private CalendarProvider calendarProvider;

	private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);

	private DirectoryChangeHelper workflowInstanceChangeHelper = null;
	private DirectoryChangeHelper workflowChangeHelper = null;

	protected String installPath;

	private TimerThread timerThread;

	/**
	 * Epoch seconds, not milliseconds, taken when the manager is constructed.
	 */
	private long lastSecond = System.currentTimeMillis() / 1000;

	protected WorkflowFactory factory;

	private final LinkedList<HistoryEntry> historyList = new LinkedList<HistoryEntry>();

	private DataModel snxDataModel = null;

	/**
	 * submittedList, approvedList and the total counters are guarded by this. unconfirmedList and
	 * activeList are guarded by their own monitors, as the methods below lock them.
	 */
	private final LinkedList<WorkflowBaseContainer> submittedList = new LinkedList<WorkflowBaseContainer>();

	private final LinkedList<WorkflowContainer> approvedList = new LinkedList<WorkflowContainer>();

	private final LinkedList<WorkflowInstance> activeList = new LinkedList<WorkflowInstance>();

	private final LinkedList<WorkflowInstance> recentList = new LinkedList<WorkflowInstance>();

	private final LinkedList<WorkflowInstance> unconfirmedList = new LinkedList<WorkflowInstance>();

	private HashMap<String,WorkflowHistoryEntry> lastHistoryMap = new HashMap<String,WorkflowHistoryEntry>();


	private VelocityEngine engine;

	private VelocityEngine engineStrictOff;

	private AssetMapper assetMapper;

	private final LinkedList<TimerQueueEntry> timerQueue = new LinkedList<TimerQueueEntry>();

	private int totalWorkflowsExecuted = 0;

	private int totalWorkflowsCanceled = 0;

	private int totalWorkflowsSucceeded = 0;

	private int totalWorkflowsFailed = 0;

	protected ScheduleAnalyzer scheduleAnalyzer;

	protected ApprovalEngine approvalEngine;

	private boolean historyListChanged = false;

	private AlertModelInterface alertModelInterface = null;

	private AuditLogger al;

	private AlertDispatcher alertDispatcher = null;

	private boolean newInstall = false;

	protected ModuleClassLoader mcl;

	private String domain;

	protected WorkflowIoHelper workflowIoHelper;

	private boolean confirmBulkOperationActive = false;
	private final Boolean confirmBulkOperationActiveSync = false;

	private Date startDate;

	private boolean wfShutdown = true;

	protected GroupMgr groupMgr = null;

	protected VarEngine varEngine = null;

	private WorkflowQueueMgrImpl wqi;

	public boolean testMode = false;

	private HaNotifier ha;

	private final LinkedList<LengthyOperationMonitor> lengthyOperationMonitors = new LinkedList<LengthyOperationMonitor>();
	private final LinkedList<RuleEventMonitor> ruleEventMonitors = new LinkedList<RuleEventMonitor>();

	private final LinkedList<WorkflowInstance> pendingList = new LinkedList<WorkflowInstance>();

	private XTimeZoneFactory timezoneFactory;

	private CMDB cmdb;

	private UserDataProvider udp;

	private ArrayList<String> timezones = new ArrayList<String>();

	private ArrayList<XTimeZone> timezoneInfo = new ArrayList<XTimeZone>();

	private final LinkedList<ConfirmOp> toConfirm = new LinkedList<ConfirmOp>();

	private WorkflowInteractMgr im;


	private Queue masterQueue;

	private AbstractVariableSet wfmVarSet;

	private int builtinWorkflowCnt = 0;

	private boolean customerDebug = false;

	private final LinkedList<SitEventListener> sitEventListeners = new LinkedList<SitEventListener>();

	private RootCauseAnalyzer rca;

	private ValidationEngine ve;

	private DependencyLookup dl;
	private SituateProperties situateProperties;
	SoftwareDeployer softwareDeployer;
	SearchEngine searchEngine;

	private SituateWorkflowInfo swi;

	public static WorkflowMgr instance;

	/**
	 * 1 maps to FULL and 2 to ONLY_FAILED. Any other value yields UNKNOWN rather than an
	 * exception.
	 */
	static String behaviorToString(int behavior) {
		switch (behavior) {
		case 1:
			return "FULL";
		case 2:
			return "ONLY_FAILED";
		}
		return "UNKNOWN";
	}

  /**
   * customerDebug is true only when the "performance" property equals "on" in any case. An absent
   * property turns it off.
   */
  public void propertiesChanged() {
    String x = mcl.getSituateProperty("performance");
    customerDebug = (x != null  &&  x.equalsIgnoreCase("on"));
    // approvedList is guarded by this, and it must be held while iterating.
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
	 * Returns the first container whose workflow id matches, or null if none does.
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
	 * Returns the first match by instance id, or null when none is unconfirmed.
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
	 * Returns a new list holding the same instance objects, filtered to those the caller may
	 * access. An instance is left out when any check throws PermissionDeniedException, and no
	 * error reaches the caller. The unconfirmedList lock is held for all the checks.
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
	 * In test mode, alerts come from the test factory so that no real alerts are produced.
	 */
	public Alert createAlert(DirName parent) {
		if (testMode) {
			return TestAlertFactory.createAlert(parent);
		}
		return AlertFactory.createAlert(parent);
	}

	/**
	 * Each lock is taken and released in turn, never two at once, so the snapshot is not atomic
	 * across lists. Sizes and totals may come from slightly different moments.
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

		// The Object[] order is the row's column order: submitted, approved, unconfirmed, active,
		// canceled, succeeded, failed, run. Readers of this row depend on that order.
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
	 * Returns two strings that line up entry by entry. [0] holds semicolon-separated epoch
	 * milliseconds and [1] holds the matching trigger names. For runs at 1000 and 2000 from
	 * triggers a and b, the result is "1000;2000" and "a;b". Up to 5 runs are requested, counted
	 * from getLastSecond().
	 */
	public String[] getFutureRuntimes(Workflow workflow) {
		String[] futureDatesAndTriggers = new String[2];
		StringBuilder futureDates = new StringBuilder();
		StringBuilder futureDatesTriggers = new StringBuilder();
		try {
			// With no analyzer, or when the analyzer throws, both strings stay empty instead of
			// null.
			if (scheduleAnalyzer != null) {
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
					if(tDates.length() == 0 ) {
						tDates.append(sde.getDate().getTime());
						futureDatesTriggers.append(sde.getName());
					} else {
						tDates.append(";").append(sde.getDate().getTime());
						futureDatesTriggers.append(";").append(sde.getName());
					}
				}
				// futureDates is still empty here, so it always ends up equal to tDates.
				if(futureDates.length() == 0) {
					futureDates.append(tDates);
				} else {
					futureDates.append(";").append(tDates);
				}
			}
		} catch (ScheduleAnalyzerException ex) {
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
		// The activeList lock keeps the trigger's state from changing under concurrent list
		// updates while it is read.
		synchronized (activeList) {
			Trigger t = wc.getTriggerByName(triggerName);
			return t.isActive();
		} 
	}

	/**
	 * Remembers the most recent instance id for a workflow name.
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
}
