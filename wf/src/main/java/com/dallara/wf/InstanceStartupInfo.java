/*
 * Records why a workflow run started as one WS_ code, along with only the data that cause
 * supplies. That is the trigger time and zone for schedules, file names for file triggers,
 * attributes and container for notifies, the caller and calling task for workflow starts, and
 * extra variables for CI starts. The constructor is protected, so objects come from the static
 * factories, which set the code and fill the matching fields. Fields that a factory or setter does
 * not fill stay null. getWorkflow resolves which workflow to run from the explicit workflow or,
 * failing that, from the stored instance.
 */
package com.dallara.wf;

import com.dallara.situate.AnyMap;
import com.dallara.situate.Principal;
import com.dallara.situate.SitEvent;
import com.dallara.situate.alert.Alert;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.wf.trigger.ScheduleTrigger;
import com.dallara.wf.trigger.SysdTrigger;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** Describe the reasons for running, and the arguments set when running a workflow */
public class InstanceStartupInfo implements Serializable {

    public static final long serialVersionUID = 4145202151444250615L;


    /** Scheduled run */
    public static final int WS_NORMAL_SCHEDULE = 0;

    /** Forced schedule */
    public static final int WS_FORCED_SCHEDULE = 1;

    /** Started as a Join schedule */
    public static final int WS_JOIN_SCHEDULE = 2;

    /** Manually started */
    public static final int WS_MANUAL = 3;

    /** Started by a notify in another workflow */
    public static final int WS_NOTIFY = 4;

    /** Started by another workflow */
    public static final int WS_WORKFLOW = 5;

    /** Started by a file trigger */
    public static final int WS_FILE = 6;

    /** Started by an alert */
    public static final int WS_ALERT = 7;

    /** Started by an event */
    public static final int WS_EVENT = 8;
    
    /** Started by an email */
    public static final int WS_EMAIL = 9;

    /** Started by a system def */
    public static final int WS_SYSD = 10;
    
    /** Started by a CI trigger */
    public static final int WS_CI = 11;
   


    /**
     * Set by the notify factory that takes an instance and by makeWorkfowStartupInfo, where it is
     * the calling instance; getWorkflow falls back to its workflow.
     */
    private WorkflowInstance workflowInstance;

    /**
     * Container of the workflow, set for system definition and notify starts
     */
    private WorkflowContainer wc;

    /**
     * Workflow to run; when unset the workflow of the instance is used
     */
    private Workflow workflow;

    /**
     * One of the WS_ codes 0 to 11; neither the constructor nor the setter checks the range.
     */
    private int whyStarted;


    // Schedule or force schedule time
    private Date scheduleTriggerTime = null;


    // Trigger time zone
    private String triggerTimeZone = null;


    /** Name of the user that started the workflow */
    private String startedBy;

    /**
     * Among the factories here, only the makeNotifyInfo variants fill this.
     */
    private AnyMap notifyAttributes;

    /**
     * Only makeCiInfo fills this; there is no setter for it.
     */
    private AbstractVariableSet additionalVars;

    /** Task that called this instance */
    private String callingTask;

    /** Files that triggered the run */
    private HashSet<String> fileSet = null;
    
    /**
     * Sets only the cause; every reference field starts null until a factory or setter fills it.
     */
    protected InstanceStartupInfo(int whyStarted) {
        this.whyStarted = whyStarted;
    }

    public static InstanceStartupInfo makeRegularScheduleInfo(Date startTime, String timeZone) {
        InstanceStartupInfo isi = new InstanceStartupInfo(WS_NORMAL_SCHEDULE);
        isi.setScheduleTriggerTime(startTime);
        isi.setTriggerTimeZone(timeZone);
        return isi;
    }

    /**
     * Copies the given names into a new set, so later changes to the caller's set do not reach
     * this object.
     */
    public static InstanceStartupInfo makeFileTriggerInfo(Set<String> fileSet) {
        InstanceStartupInfo isi = new InstanceStartupInfo(WS_FILE);
        isi.fileSet = new HashSet<String>();
        isi.fileSet.addAll(fileSet);
        return isi;
    }

    public static InstanceStartupInfo makeFileTriggerInfo(String name) {
        InstanceStartupInfo isi = new InstanceStartupInfo(WS_FILE);
        isi.fileSet = new HashSet<String>();
        isi.fileSet.add(name);
        return isi;
    }


    /**
     * The alert itself is not stored; only the WS_ALERT cause is recorded.
     */
    public static InstanceStartupInfo makeAlertInfo(Alert alert) {
        InstanceStartupInfo isi = new InstanceStartupInfo(WS_ALERT);
        return isi;
    }

    public static InstanceStartupInfo makeEmailInfo() {
        InstanceStartupInfo isi = new InstanceStartupInfo(WS_EMAIL);
        return isi;
    }

    /**
     * Records the time but, unlike the regular schedule, no time zone.
     */
    static InstanceStartupInfo makeJoinSchedule(Date startTime) {
        InstanceStartupInfo isi = new InstanceStartupInfo(WS_JOIN_SCHEDULE);
        isi.setScheduleTriggerTime(startTime);
        return isi;
    }

    static InstanceStartupInfo makeNotifyInfo(WorkflowInstance wi, AnyMap n, WorkflowContainer wc) {
        InstanceStartupInfo isi = new InstanceStartupInfo(WS_NOTIFY);
        isi.setWorkflowInstance(wi);
        isi.setNotifyAttributes(n);
        isi.setWorkflowContainer(wc);
        return isi;
    }

    /**
     * Variant for a notify that names a workflow directly rather than an instance; getWorkflow
     * then returns this workflow.
     */
    static InstanceStartupInfo makeNotifyInfo(Workflow ww, AnyMap n, WorkflowContainer wc) {
        InstanceStartupInfo isi = new InstanceStartupInfo(WS_NOTIFY);
        isi.setWorkflow(ww);
        isi.setNotifyAttributes(n);
        isi.setWorkflowContainer(wc);
        return isi;
    }

    public AnyMap getNotifyAttributes() {
        return notifyAttributes;
    }

    public void setNotifyAttributes(AnyMap notifyAttributes) {
        this.notifyAttributes = notifyAttributes;
    }

    public Workflow getWorkflow() {
        // An explicit workflow takes precedence; without one the instance's workflow is used, and
        // with neither the result is null.
        if (workflow == null) {
            if (workflowInstance != null) {
                return workflowInstance.getWorkflow();
            }
        }
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    public int getWhyStarted() {
        return whyStarted;
    }

    public void setWhyStarted(int whyStarted) {
        this.whyStarted = whyStarted;
    }

    public Date getScheduleTriggerTime() {
        return scheduleTriggerTime;
    }

    public void setScheduleTriggerTime(Date scheduleTriggerTime) {
            this.scheduleTriggerTime = scheduleTriggerTime;
    }

    static InstanceStartupInfo makeManualStart(Principal caller, Trigger t) {
        // A ScheduleTrigger started by hand counts as a forced schedule and any other trigger as a
        // manual start; startedBy comes from the caller's user name, so caller must not be null.
        InstanceStartupInfo isi = new InstanceStartupInfo((t instanceof ScheduleTrigger) ? WS_FORCED_SCHEDULE : WS_MANUAL);
        isi.startedBy = caller.getSituateUser().getName();
        return isi;
    }

    static InstanceStartupInfo makeActionStart(Principal caller, Trigger t) {
        // Chooses the cause and sets startedBy in the same way as makeManualStart.
        InstanceStartupInfo isi = new InstanceStartupInfo((t instanceof ScheduleTrigger) ? WS_FORCED_SCHEDULE : WS_MANUAL);
        isi.startedBy = caller.getSituateUser().getName();
        return isi;
    }

    public static InstanceStartupInfo makeSysdAction(SysdTrigger t) {
        InstanceStartupInfo isi = new InstanceStartupInfo(WS_SYSD);
        isi.setWorkflowContainer(t.getContainer());
        return isi;
    }
    
    public static InstanceStartupInfo makeCiInfo(AbstractVariableSet av) {
        InstanceStartupInfo isi = new InstanceStartupInfo(WS_CI);
        isi.additionalVars = av;
        return isi;
    }

    public static InstanceStartupInfo makeEventStart(Trigger t, SitEvent e) {
        // Neither the trigger nor the event is stored; only the WS_EVENT cause is recorded.
        InstanceStartupInfo isi = new InstanceStartupInfo(WS_EVENT);
        return isi;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public void setStartedBy(String startedBy) {
        this.startedBy = startedBy;
    }

    public WorkflowInstance getWorkflowInstance() {
        return workflowInstance;
    }

    public void setWorkflowInstance(WorkflowInstance workflowInstance) {
        this.workflowInstance = workflowInstance;
    }

    public String getCallingTask() {
        return callingTask;
    }

    public void setCallingTask(String callingTask) {
        this.callingTask = callingTask;
    }

    static InstanceStartupInfo makeWorkfowStartupInfo(Principal caller, WorkflowInstance callingJob, String callingTask) {
        InstanceStartupInfo isi = new InstanceStartupInfo(InstanceStartupInfo.WS_WORKFLOW);
        isi.startedBy = caller.getSituateUser().getName();
        isi.callingTask = callingTask;
        // Because the calling instance fills workflowInstance, getWorkflow returns the caller's
        // workflow unless setWorkflow is called afterwards.
        isi.setWorkflowInstance(callingJob);
        return (isi);
    }

    public HashSet<String> getFileSet() {
        // Returns the stored set itself, not a copy; it is null unless a file factory or
        // setFileSet filled it.
        return fileSet;
    }

    public void setFileSet(HashSet<String> fileSet) {
        this.fileSet = fileSet;
    }

    public void setTriggerTimeZone(String timeZone) {
        this.triggerTimeZone = timeZone;
    }

    public String getTriggerTimeZone() {
        return triggerTimeZone;
    }

    public WorkflowContainer getWorkflowContainer() {
        return wc;
    }

    public void setWorkflowContainer(WorkflowContainer wc) {
        this.wc = wc;
    }

    public AbstractVariableSet getAdditionalVars() {
        return additionalVars;
    }
}
