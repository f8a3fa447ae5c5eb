/*
 * Declares the contract of the workflow manager: shared constants for store directory names, queue
 * names, audit status strings and numeric status codes, plus the operations an implementation must
 * supply. The operations cover the workflow life cycle, from submit and approve through lookup,
 * immediate, triggered and scheduled execution, cancellation and completion. They also give access
 * to collaborators such as the variable engine, calendars, alert dispatch and the CMDB. An
 * implementation receives its collaborators in a single startup call, and shutdown and isShutdown
 * close the cycle. Nothing here carries behavior, so what each call does rests wholly on the
 * implementing class.
 */
package com.dallara.wf;

import com.dallara.situate.AnyMap;
import com.dallara.situate.AssetMapper;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.alert.AlertDispatcher;
import com.dallara.situate.alert.AlertModelInterface;
import com.dallara.situate.cmdb2.CMDB;
import com.dallara.situate.domain.UserDataProvider;
import com.dallara.situate.dommgr.database.DbProvider;
import com.dallara.situate.ha.HaNotifier;
import com.dallara.situate.monitor.Alert;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.api.ObjVariableSet;
import com.dallara.wf.dependency.Dependency2;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.refiner.RefinerEngine;
import com.dallara.wf.rootcause.RootCauses;
import com.dallara.wf.schedule.CalendarProvider;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.timezone.XTimeZone;
import com.dallara.wf.trigger.ScheduleTrigger;
import com.dallara.wf.var.VarEngine;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.velocity.app.VelocityEngine;

public interface WorkflowMgr
{
    /**
     * Fields in an interface are implicitly public, static and final, so the mixed modifiers on
     * these constants change nothing, and every implementing class sees them unqualified.
     */
    static final String ACTIVATE_RELEASE_TASK="activaterelease";    
    static final String  WORKFLOWS_DIR_NAME="workflows";
    static final  String  SUBMITTED_DIR_NAME="submitted";
    static final  String  APPROVED_DIR_NAME="approved";
    static final  String  UNCONFIRMED_DIR_NAME="unconfirmed";
    static final  String  WORKFLOWS_BUILTIN_DIR_NAME="builtin-workflows";

    /**
     * WorkflowQueueMgrImpl uses the Master name below as a fallback when a queue reports a null
     * name while it builds its change notification.
     */
    static final String WORKFLOWS_BUILTIN_QUEUE_NAME="Builtin";
    
    
    static final String WORKFLOWS_MASTER_QUEUE_NAME="Master";
    
    static final String TASKSTATUS_MGR_VAR="taskStatusMgr";
    /**
     * These audit status values are plain upper-case strings, so any comparison against them with
     * equals is case sensitive.
     */
    static final String AUDIT_STATUS_RUNNING="RUNNING";
    static final String AUDIT_STATUS_CONFIRMED="CONFIRMED";
    static final String AUDIT_STATUS_COMPLETE="COMPLETE";
    static final String AUDIT_STATUS_FAILED="FAILED";
    static final String AUDIT_STATUS_CANCELED="CANCELED";
    static final String AUDIT_STATUS_FUTURE="FUTURE";
    
    static final int TIME_CHANGE_THRESHOLD=300;
    
    //Queue status constants
    public final static int QSTATUS_SUBMITTED=0;
    /**
     * Queue status codes are not contiguous because 2 is unassigned, so code that uses them as
     * array indexes or checks a range must allow for the gap.
     */
    public final static int QSTATUS_APPROVED=1;
    public final static int QSTATUS_RUNNING=3;
    public final static int QSTATUS_FAILED=4;
    public final static int QSTATUS_SUCCESS=5;
    public final static int QSTATUS_CANCELED=6;    
    public final static int QSTATUS_CANCELING=7;
    public final static int QSTATUS_WAITING=8;
    
    /**
     * This code is 9, distinct from plain FAILED (4), so a test that compares only against
     * QSTATUS_FAILED does not match it.
     */
    public final static int QSTATUS_FAILED_SITUATE_RESTART=9;
    
    //restart options
    public final static int RESTART_BEHAVIOR_FULL=1;
    /**
     * Restart options fall into two ranges, 1 and 2 and then 100 and 101, so a single bounds check
     * cannot validate them.
     */
    public final static int RESTART_BEHAVIOR_ONLY_FAILED=2;    
    public final static int RESTART_BEHAVIOR_SUBSEQUENCE=100;    
    public final static int RESTART_BEHAVIOR_GROUP=101;

    
    /**
     * NEVER_SET is -1 rather than 0, so an int field left at its Java default of 0 reads as
     * SYSD_STATE_UNKNOWN; a holder has to assign -1 explicitly to mean never set.
     */
    public final static int SYSD_STATE_NEVER_SET=-1;
    public final static int SYSD_STATE_UNKNOWN=0;
    public final static int SYSD_STATE_RUNNING=1;
    public final static int SYSD_STATE_STOPPED=2;
    public final static int SYSD_STATE_FAILED=3;
    public final static int SYSD_STATE_NOT_IMPLEMENTED=4;
    
    /**
     * Application states start at 1, so an int field left at its default of 0 matches none of
     * them.
     */
    public final static int APP_STATE_INITIALIZING=1;
    public final static int APP_STATE_AVAILABLE=2;
    public final static int APP_STATE_UNAVAILABLE=3;
    

	 public abstract DataModel getSnxModel();

	
    public abstract void federate();
    public abstract boolean isTestMode();
    
    public abstract WorkflowFactory getWorkflowFactory();

    public abstract AssetMapper getAssetMapper();
    public abstract AlertDispatcher getAlertDispatcher();
    public abstract AlertModelInterface getAlertModelInterface();


    public abstract com.dallara.situate.monitor.Alert createAlert(DirName pathName);

    public abstract ModuleClassLoader getMcl();

    public abstract AbstractVariableSet getRootVariableSet();

    
    public abstract SituateWorkflowInfo getWorkflowInfo();

    
    public abstract void waitStateChanged(WorkflowInstance inst);

    /**
     * Takes the caller, a workflow name, a parameter path and a completion listener, and returns a
     * String; callers must handle the declared DirectoryException.
     */
    public abstract String exec(
        Principal caller, String workflowName, String paramPath, WorkflowCompletionListener listener)
        throws DirectoryException;

    public abstract WorkflowLogRecord[] getLogEntries(String workflowName, String instanceId, int count)
        throws DirectoryException;

    public abstract void addPendingList(WorkflowInstance wfInst);

    public abstract void removePendingList(WorkflowInstance wfInst);


    public abstract void calendarsChanged();


    public abstract List<XTimeZone> getZoneInfo();
    
    public abstract void waitForStop(String queueName);

    /**
     * Both submit and approve take the caller principal, and approve reports its outcome as a list
     * of ApprovalRequirement rather than as a flag.
     */
    public abstract void submit(Principal caller, Workflow wf) throws DirectoryException;

    public abstract List<ApprovalRequirement> approve(Principal caller, String workflowName, boolean skipActivation) throws DirectoryException;;

    public abstract WorkflowContainer findApprovedApplication(String name);

    public abstract Workflow findApprovedWorkflowById(String id);

    public abstract Workflow findSubmittedWorkflowById(String id);


    /**
     * Name lookups need the protocol and the group path as well as the name, so a caller must
     * supply all three, while the id lookups above need only the id.
     */
    public abstract Workflow findApprovedWorkflowByName(String name, String protocol, String groupPath);

    public abstract Workflow findSubmittedWorkflowByName(String name,String protocol, String groupPath);

    public abstract void cancel(Principal caller, String workflowName) throws DirectoryException;


    public abstract void workflowComplete(WorkflowInstance instance);


    public abstract long getLastSecond();


    /**
     * No checked exception is declared here, so a failure while running a triggered workflow
     * cannot reach the caller as one.
     */
    public abstract void executeTriggeredWorkflow(Trigger trigger, String workflowName, long time);


    public abstract CalendarProvider getCalendarProvider();


    /**
     * Both schedule and unSchedule key on the ScheduleTrigger passed in, so unscheduling needs
     * that trigger or one the implementation treats as equal.
     */
    public abstract void schedule(ScheduleTrigger controlTrigger, long millisBetween);

    public abstract void unSchedule(ScheduleTrigger controlTrigger);


    /**
     * Hands over, in one call, every collaborator an implementation receives: its name, class
     * loader, domain configuration, variables, database provider, HA notifier and user data
     * provider.
     */
    public abstract void startup(String name, ModuleClassLoader mcl, DomainConfigHelper domainConfig, ObjVariableSet variables, DbProvider dbProvider, HaNotifier haNotifier, UserDataProvider userDataProvider);


    public abstract String getInstallPath();
    
    public abstract VelocityEngine getVelocityEngine();
    public abstract VelocityEngine getVelocityEngine(boolean getDefault);
   
    
    public abstract Attributes getStatistics();
    
    public abstract boolean enableWorkflow(Principal caller, String name, boolean enable) throws DirectoryException;

    public abstract void executeAnotherWorkflow(Principal caller, WorkflowInstance parent, String name, String protocol, String groupName, AbstractVariableSet params, AnyMap keys, WorkflowCompletionListener wfListener) throws DirectoryException;


    public abstract VarEngine getVarEngine();


	 /**
	  * These getters return the concrete LinkedList type, so every implementation is tied to that
	  * class; whether a returned list is shared or a copy depends on the implementation.
	  */
	 public abstract LinkedList<WorkflowContainer> getApprovedList();
	 public abstract LinkedList<WorkflowInstance> getRecentList();
	 public abstract LinkedList<WorkflowInstance> getActiveList();	 
	 public abstract LinkedList<WorkflowInstance> getUnconfirmedList();
	 /**
	  * The element type is nested in WorkflowMgrImpl, so this interface compiles only together
	  * with that class.
	  */
	 public abstract LinkedList<WorkflowMgrImpl.HistoryEntry> getHistoryList();
	 public abstract int getTotalWorkflowsExecuted();

     public abstract DirectoryChangeHelper getDirectoryChangeHelper();
	

    /**
     * Takes the caller so a permission check is possible, and declares PermissionDeniedException
     * for a refused request.
     */
    public abstract void pauseTimerQueue(Principal caller, String queueName, boolean paused) throws PermissionDeniedException;
    public abstract boolean isPauseTimerQueue();

    public abstract AuditLogger getAuditLogger();


    /**
     * Each monitor type has a matching add and remove method, so a registration is undone by
     * passing the same object back.
     */
    public abstract void addRuleEventMonitor(RuleEventMonitor ruleEventMonitor);
    public abstract void removeRuleEventMonitor(RuleEventMonitor ruleEventMonitor);

    public abstract void addLengthyOperationMonitor(LengthyOperationMonitor perf);
    public abstract void removeLengthyOperationMonitor(LengthyOperationMonitor eval);
    
    public abstract void shutdown();
    public abstract boolean isShutdown();

    public abstract void setLogLevel(Level level);

    public abstract GroupMgr getGroupMgr();

    public abstract CMDB getCMDB();

    public abstract void copyWorkflowIntoGroup(Principal caller, String[] srcDirNames, String destDirName, boolean recursive, boolean keepExisting, boolean[] nameToChange) throws DirectoryException, PermissionDeniedException;

    public abstract void checkTimezone(String tzId);


    public abstract void collectPersistentStatistics();


    public abstract void setInteractMgr(WorkflowInteractMgr wfInteract);
    public abstract WorkflowInteractMgr getInteractMgr();


    public abstract UserDataProvider getUserDataProvider();

    public abstract Principal loginUser(String name);
    public abstract Principal getAdminUser();
    public abstract void addEventListener(SitEventListener sel);
    public abstract void removeEventListener(SitEventListener ele);
	 public abstract boolean groupHasWorflows(String queueName);
	 public abstract boolean isCustomerDebug();
	 public abstract String getDomain();
    
	 public abstract String[] getFutureRuntimes(Workflow wf);
    /**
     * Methods declared without modifiers, like this one, are still implicitly public and abstract.
     */
    void sendNotify(WorkflowContainer c, boolean update, int updateReason);

    /**
     * This is the widest execution entry point. It takes the container itself rather than a name,
     * together with rule, incoming and external parameters, a start time, a group path, a
     * listener, a trigger, an update flag and startup info, and it declares no checked exception.
     */
    String internalExecuteWorkflow(Principal caller, WorkflowContainer wc, AnyMap ruleParams, AbstractVariableSet incomingSet, AnyMap externalParams, Date startTime, String groupPath, WorkflowCompletionListener listener, Trigger trigger, boolean update, InstanceStartupInfo info);

    /**
     * Unlike most lookups here, this one declares NotFoundException rather than
     * DirectoryException, so callers must handle that type.
     */
    RootCauses getRootCauses(Principal caller, String protocol, String instanceId, int maxItems) throws NotFoundException;

    void runNotifyActionNoInstance(Principal caller, WorkflowContainer wc, CAnyMap runtimePatterns);    

    public abstract RefinerEngine getRefinerEngine();
    void runNotifyActions(WorkflowInstance wi);



    /**
     * The managed-copy operations all work on WorkflowContainer objects: children are looked up by
     * parent id, while approve, delete, change and forced removal take the container itself.
     */
    public abstract ArrayList<WorkflowContainer> getManagedChildren(String parentId);


    public abstract void approveManagedCopy(WorkflowContainer wfApp);


    public abstract WorkflowContainer findApplicationTemplate(String appTemplateName);


    public abstract void deleteManagedCopy(WorkflowContainer app);


    public abstract void managedCopyChanged(WorkflowContainer wc);


    public abstract void forceRemove(WorkflowContainer wc);

    public abstract boolean containsConflictingName(String name,String protocol, String groupName,String wcType);



	 public abstract SituateProperties getSituateProperties();


	 public abstract List<Dependency2> queryDependencies(Principal caller, DependencyQuery2 dq2, boolean sortStartTime);



	 public abstract void auxDataChanged(WorkflowContainer c);


	 /**
	  * Reports through a SysdListener and declares WorkflowException, which comes from the
	  * situate.wf package rather than this one.
	  */
	 public abstract void controlApplication(Principal caller, String protocol, AnyMap params, String controlAction, String appName, SysdListener listener) throws WorkflowException;



	 public abstract String getPathForWorkflowGroup(String name);


	 public abstract Workflow.Tag[] getTagsForWorkflow(Workflow wf);


	 public abstract String findWorkflowforImportFix(String wfName,String groupName, String protocol);


	 public abstract int getInstanceCount(String workflowId);
}
