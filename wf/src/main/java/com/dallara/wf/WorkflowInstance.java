/*
 * Tracks one run of a workflow from its trigger to completion and cleanup. The constructor clones
 * the workflow and logs an INITIAL status. start() resolves the trigger, run-as user, start edge
 * and first task, builds the execution model and an ordered list of trigger variables, then queues
 * testVarList(). testVarList() works through that list on the model's queue, pausing for prompts
 * that getUserPrompt() hands out and setUserPrompt() answers. When the list is empty, the first
 * task starts through the container, possibly after a wait. The model reports back through
 * notifyStrategyComplete and notifyExecutionComplete; restart(), cancel() and forceCleanup() later
 * reset or drop this state.
 */
package com.dallara.wf;

import com.dallara.situate.Any;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.LoginException;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.TypeException;
import com.dallara.situate.UserPrompt2;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.cmdb2.CMDBException;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.monitor.Alert;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.task.TaskData;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.config.JoinConfig;
import com.dallara.wf.config.TriggerConfigObject;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.task.status.NotifyStatus;
import com.dallara.wf.trigger.status.TriggerStatus;
import com.dallara.wf.var.VarEvalContext;
import com.dallara.wf.var.log.RecordEntry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * Holds the run's completion flags, prompt state and the execution model. Most of these fields are
 * transient, so an instance read back from serialized form keeps only the workflow clone, ids,
 * times, flags and trigger names until reloaded() re-attaches a manager.
 */
public class WorkflowInstance implements ExecutionModelMonitor, Serializable, JSONSupport {

    /** workflow is actually an action of some kind */
    private boolean actionWorkflow = false;
    /**
     * Created when workflow is first started.
     */
    private transient WorkflowStatus workflowStatus;
    /** Initial trigger status */
    private transient TriggerStatus initialTriggerStatus;
    /**
     * Maps an event guid to the task waiting on it; every access locks on this map. notifyEvent()
     * looks tasks up here.
     */
    private final transient HashMap<String, WorkflowTask> pendingList = new HashMap<>();
    /**
     * True while this instance is registered with the manager as having pending events. It is set
     * on the first add and cleared when the map empties.
     */
    private transient boolean pendingListRegistered = false;
    private transient AbstractVariableSet legacyInputVars;
    private transient AnyMap paramVars;
    /** The edge to start the workflow, calculated */
    private Workflow.EdgeRef startEdge = null;
    /** Time zone of the trigger time */
    private String triggerTimeZone = null;
    /**
     * Starts at 1 and grows by one on each successful restart. It is also the single-element
     * execution path stamped on notify statuses by addNotifyStatus().
     */
    private int restartNumber = 1;
    /** User who originally initiated the workflow */
    private transient Principal initialUser;
    /** User who called workflow */
    private transient Principal calledBy;
    /** Reference to trigger used, as named by user */
    private String triggerName;
    /** Reference to trigger used */
    private transient Workflow.TriggerRef triggerRef;
    /**
     * Set once trigger-variable processing is finished or the run is canceled. It makes
     * getUserPrompt() stop waiting and return null.
     */
    private boolean noMorePrompts = false;
    /** The user prompt, if one is set */
    private UserPrompt2 userPrompt = null;
    /** List of trigger vars left to process in order */
    private LinkedList<TriggerVarMap.TriggerVarEntry> varList;
    /** Reference to first task */
    private Workflow.TaskRef firstTask;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used by shouldCleanup() to turn day counts into
     * milliseconds.
     */
    private static final transient long msecsPerDay = 24L * 60L * 60L * 1000L;
    /**
     * The three completion flags are cleared together by adjustState() and restart(). They are
     * read in a fixed precedence order by getQueueState() and reportToCIs().
     */
    private boolean succeeded = false;
    private boolean failed = false;
    private boolean canceled = false;
    /** True if the workflow failed and was running at the time */
    private boolean failedWasRunning = false;
    /** user who ran the workflow, converted form of initial Principal */
    private String runBy;
    /** @serial */
    private Date timeStarted;
    /** @serial */
    private Date timeStopped;
    private transient ExecutionLog execLog;
    /** @serial */
    private String id;
    private transient WorkflowMgr workflowMgr;
    private Workflow w;
    /**
     * Counter behind nextTaskId(); the first id handed out is 1.
     */
    private transient int nextTaskId = 1;
    private transient ExecutionModel em = null;
    private static final Log log = LogFactory.getLog(WorkflowInstance.class);
    /**
     * Flag passed in by the creator and exposed through isTransient(); nothing else in this class
     * reads it.
     */
    private boolean trans = false;
    private transient TaskStatusPublisher parentPublisher = null;
    /**
     * Listeners told about completion. notifyStrategyComplete removes each one after calling it;
     * internalFailure calls them but leaves them registered.
     */
    private final transient Vector<WorkflowCompletionListener> completionListeners = new Vector<>();
    private transient Directory dir;
    /** Sanity checking */
    private transient boolean stratComplete = false;
    /** Sanity checking */
    private transient boolean execComplete = false;
    private transient long nanoTimeStarted;
    private String group = null;
    private transient Alert criticalAlert = null;
    /** Debug for Sanity checking */
    private transient Exception lastNotify = null;
    /** List of CI IDs that will be sent status updates */
    private ArrayList<String> reportToList = null;
    /** Container that reports */
    private transient WorkflowContainer wc;

    /** Application statistics */
    private transient TaskData appStats = null;

    static final long serialVersionUID = 2649487567743515518L;

    /**
     * Cleanup is forced only once both list flags are false, so whichever list releases the
     * instance last triggers it.
     */
    private boolean inRecentList = false;
    private boolean inUnconfirmedList = false;

    // JSON
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // The JSON form is one-way (see decodeJSON) and carries the status objects, the inputs,
        // the flags and the workflow clone.
        return b.
            startObject().
            append("timeStarted", timeStarted).
            append("timeStopped", timeStopped).
            append("workflowStatus", workflowStatus).
            append("initialTriggerStatus", initialTriggerStatus).
            append("paramVars", paramVars).
            append("triggerTimeZone", triggerTimeZone).
            append("triggerName", triggerName).
            append("succeeded", succeeded).
            append("failed", failed).
            append("canceled", canceled).
            append("runBy", runBy).
            append("id", id).
            append("workflow", w).
            endObject();                
    }

    /**
     * Marks the run as failed with a stop time of now. When v is true, getQueueState() reports it
     * as QSTATUS_FAILED_SITUATE_RESTART rather than QSTATUS_FAILED.
     */
    public void setFailedWasRunning(boolean v) {
        failedWasRunning = v;
        failed = true;
        timeStopped = new Date();
    }

    /**
     * Instances are only ever encoded, so decoding always throws.
     */
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        throw new JSONException("Makes no sense to decode instance");
    }

    /**
     * No-argument form for serialization; every field keeps its default until set.
     */
    public WorkflowInstance() {
        
    }

    public int getRestartNumber() {
        return restartNumber;
    }

    public WorkflowInstance(Principal caller, WorkflowMgr manager,
            WorkflowContainer wc, Workflow workflow, String id,
            boolean trans, TaskStatusPublisher p, ExecutionLog el,
            boolean actionWorkflow) {
        // The workflow is cloned, so edits made during the run, such as the NoOp task added in
        // start(), go to the instance's copy. If cloning fails, the error is logged and w stays
        // null.
        this.workflowMgr = manager;
        try {
            if (workflow != null) {
                this.w = (Workflow) workflow.clone();
            }
        } catch (CloneNotSupportedException ex) {
            log.error("Unable to clone workflow in WorkflowInstance", ex);
        }
        this.wc = wc;
        this.id = id;
        this.trans = trans;
        this.parentPublisher = p;
        this.actionWorkflow = actionWorkflow;
        this.initialUser = caller;
        this.calledBy = caller;
        timeStarted = new Date();
        String startedBy = null;
        if (caller != null) {
            startedBy = caller.getSituateUser().toString();
        }
        if (workflow != null) {
            // The first status is INITIAL and names the caller's Situate user as the starter, or
            // null when there is no caller. A clone of it is sent to the execution log so later
            // changes to workflowStatus do not alter the logged entry.
            workflowStatus = new WorkflowStatus(TaskStatus.INITIAL, id,
                workflow.getName(), workflow.getId(), startedBy, workflow);
            workflowStatus.updateTime();
            group = workflow.getGroup();
        }
        execLog = el;
        try {
            if (execLog != null) {
                execLog.addUpdate(this, (WorkflowStatus) workflowStatus.clone());
            }
        } catch (CloneNotSupportedException e) {
        }
        dir = SituateFactory.getInstance().getInitialDirectory();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Hand-built JSON-like text; the trigger name and status are appended unquoted.
        StringBuilder b = new StringBuilder();
        b.append("{ ");
        b.append("\"id\": ");
        b.append("\"");
        b.append(id);
        b.append("\", ");
        b.append("\"triggerName\": ");
        b.append(triggerName);
        b.append(", ");
        b.append("\"succeeded\": ");
        b.append(succeeded);
        b.append(", ");
        b.append("\"failed\": ");
        b.append(failed);
        b.append(", ");
        b.append("\"canceled\": ");
        b.append(canceled);
        b.append(", ");
        b.append("\"workflowStatus\": ");
        b.append(workflowStatus);
        b.append(" }");
        return b.toString();
    }

    /**
     * Leaving the recent list forces full cleanup if the instance is also out of the unconfirmed
     * list.
     */
    public void setInRecentList(boolean v) {
        inRecentList = v;
        if (!inUnconfirmedList && !inRecentList) {
            forceCleanup(true);
        }
    }

    public void setInUnconfirmedList(boolean v) {
        inUnconfirmedList = v;
        if (!inUnconfirmedList && !inRecentList) {
            forceCleanup(true);
        }
    }


    /**
     * Confirming closes any open critical alert and then leaves the unconfirmed list, which may
     * force cleanup.
     */
    public void confirm() {
        if (criticalAlert != null) {
            criticalAlert.close();
            criticalAlert = null;
        }
        setInUnconfirmedList(false);
    }

    public String getTriggerTimeZone() {
        return triggerTimeZone;
    }

    public void setTriggerTimeZone(String triggerTimeZone) {
        this.triggerTimeZone = triggerTimeZone;
    }

    public boolean isActionWorkflow() {
        return actionWorkflow;
    }

    public Directory getDirectory() {
        return dir;
    }

    public WorkflowContainer getContainer() {
        return wc;
    }

    /**
     * Each registered CI id gets an immediate status push and every later push from reportToCIs().
     * Adding the same id twice stores it twice.
     */
    public synchronized void reportToCI(String id) {
        if (reportToList == null) {
            reportToList = new ArrayList<>();
        }
        reportToList.add(id);
        reportToCIs();
    }

    /**
     * Converts a date to epoch milliseconds, giving 0 for null.
     */
    protected long escDate(Date d) {
        if (d != null) {
            return d.getTime();
        }
        return 0;
    }

    /**
     * Precedence is canceling, then canceled, failed, succeeded and waiting, with running as the
     * fallback. For example, a run flagged both canceling and canceled reports QSTATUS_CANCELING.
     */
    public int getQueueState() {
        int state;

        if (isCanceling()) {
            state = WorkflowMgr.QSTATUS_CANCELING;
        } else if (isCanceled()) {
            state = WorkflowMgr.QSTATUS_CANCELED;
        } else if (isFailed()) {
            // note: failed while running is reported as a separate state
            state = failedWasRunning ? WorkflowMgr.QSTATUS_FAILED_SITUATE_RESTART : WorkflowMgr.QSTATUS_FAILED;
        } else if (isSucceeded()) {
            state = WorkflowMgr.QSTATUS_SUCCESS;
        } else if (isWaiting()) {
            state = WorkflowMgr.QSTATUS_WAITING;
        } else {
            state = WorkflowMgr.QSTATUS_RUNNING;
        }
        return state;
    }

    /**
     * Builds the directory attribute view of this run. Times are epoch milliseconds, or 0 when
     * unset, and optional attributes are omitted when null.
     */
    public Attributes getAttributes() {
        Attributes a = new Attributes();
        int state = getQueueState();



        Workflow w = getWorkflow();

        a.setAttribute("state", state);
        a.setAttribute("containedBy", getContainedBy());
        a.setAttribute("name", w.getName());
        a.setAttribute("triggerName", getTriggerName());
        a.setAttribute("lastRun", escDate(getTimeStarted()));
        a.setAttribute("nextRun", escDate(getTimeStopped()));
        a.setAttribute("approvedBy", w.getApprovedBy());
        a.setAttribute("submittedBy", w.getSubmittedBy());
        a.setAttribute("timeApproved", escDate(w.getTimeApproved()));
        a.setAttribute("timeSubmitted", escDate(w.getTimeSubmitted()));
        a.setAttribute("containsChanges", 0);
        a.setAttribute("parent", w.getId());
        a.setAttribute("copyOf", w.getCopyOf());
        a.setAttribute("runBy", getRunBy());
        a.setAttribute("keywords", w.getKeywords());
        a.setAttribute("type", w.getType()); // workflow or application
        a.setAttribute("queue", w.getQueueName());
        a.setAttribute("description", w.getDescription() == null ? "" : w.getDescription());
        if (getGroup() != null) {
            a.setAttribute("group", getGroup());
        }
        if (getWorkflow().getTimeZone() != null) {
            a.setAttribute("timeZone", w.getTimeZone());
        }
        a.setAttribute("administrativeDisableMask", w.getAdministrativeDisableMask());
        if (w.getEditorType() != null) {
            a.setAttribute("editorType", w.getEditorType());
        }
        a.setAttribute("documentVersion", w.getWorkflowDocumentVersion());
        a.setAttribute("alertBehavior", w.getAlert());
        a.setAttribute("tags", getTagsAsString());
        a.setAttribute("options", w.getOptions());
        return a;
    }

    String cachedTags = null;

    /**
     * Tags are fetched from the manager on the first call and cached; later tag changes are not
     * picked up.
     */
    public String getTagsAsString() {
        if (cachedTags == null) {
            Workflow.Tag[] tags = getManager().getTagsForWorkflow(w);
            cachedTags = WorkflowUtils.tagsToString(tags);
        }
        return cachedTags;
    }

    /**
     * Applications are reported under their system; plain workflows under their own workflow id.
     */
    public String getContainedBy() {
        if (WorkflowUtils.isApplication(w)) {
            return WorkflowUtils.getSystem(w);
        } else {
            return w.getId();
        }
    }

    /**
     * Variable-evaluation context used before an execution model exists. It evaluates as the run's
     * initial user and writes debug records to the execution log.
     */
    public class EmVarEvalContext implements VarEvalContext {

        @Override        
        public Principal getEffectiveUser() {
            return getInitialUser();
        }

        @Override
        public int getLogLevel() {
            // Default level 3; option bit 4 gives 2 and option bit 8 gives 1. Bit 8 is checked
            // last, so options 12 yield 1.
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
            execLog.addDebugRecord(null, re);
        }

    }

    /**
     * Fallback context returned by getVarEvalContext() and passed to the variable engine while
     * prompts are evaluated.
     */
    final transient EmVarEvalContext vc = new EmVarEvalContext();

    /**
     * Once the execution model exists, its context takes over from the local one.
     */
    public VarEvalContext getVarEvalContext() {
        if (em != null) {
            return em.getVarEvalContext();
        }
        return vc;
    }

    /**
     * Add to the pending list, which is used by WorkflowMgr
     */
    public void addPendingEvent(String guid, WorkflowTask t) {
        // Registration with the manager happens only on the first entry, so the manager holds this
        // instance once, whatever the number of pending events.
        synchronized (pendingList) {
            pendingList.put(guid, t);
            if (!pendingListRegistered) {
                workflowMgr.addPendingList(this);
                pendingListRegistered = true;
            }
        }
    }

    /**
     * Remove from the pending list, which is used by NotifyEventTask
     */
    public void removePendingEvent(String guid) {
        // The manager registration is dropped only when the last pending event is removed;
        // removing an unknown guid is harmless.
        synchronized (pendingList) {
            pendingList.remove(guid);
            if (pendingList.isEmpty()) {
                if (pendingListRegistered) {
                    workflowMgr.removePendingList(this);
                    pendingListRegistered = false;
                }
            }
        }
    }

    /**
     * Forward an event to the pending task registered under the given id.
     *
     * @param guid The unique id of the pending task
     */
    public void notifyEvent(String guid) {
        // The lookup and the task's notifyEvent both run under the map lock, so they cannot
        // interleave with add or remove calls.
        synchronized (pendingList) {
            WorkflowTask t = pendingList.get(guid);
            if (t != null) {
                t.notifyEvent(guid);
            } else {
                log.warn("Unable to send notifyEvent to task, no outstanding tasks that match given id.");
            }
        }
    }

    /**
     * Returns the user the run executes as, logging a warning with a stack trace when none is set.
     */
    public Principal getInitialUser() {
        if (initialUser != null) {
            log.debug("getEffectiveUser returning: " + initialUser.getLoginUserS());
        } else {
            log.warn(getUniqueName() + ": default user was null in getInitialUser()", new Exception());
        }

        return initialUser;
    }

    public void addCompletionListener(WorkflowCompletionListener l) {
        synchronized (completionListeners) {
            completionListeners.add(l);
        }
    }

    public void removeCompletionListener(WorkflowCompletionListener l) {
        synchronized (completionListeners) {
            completionListeners.remove(l);
        }
    }

    public WorkflowMgr getManager() {
        return workflowMgr;
    }

    /**
     * The increment runs under the instance lock, so concurrent callers get distinct ids: 1, 2, 3
     * and so on.
     */
    public int nextTaskId() {
        int i;
        synchronized (this) {
            i = nextTaskId++;
        }
        return i;
    }

    public boolean isTransient() {
        return trans;
    }

    public Principal loginServiceUser(String name) throws LoginException {
        // The cast requires this class to have been loaded by a ModuleClassLoader; otherwise it
        // throws ClassCastException.
        ModuleClassLoader mcl = (ModuleClassLoader) getClass().getClassLoader();
        return mcl.loginServiceUser(name);
    }
    /**
     * Cache for search results, keyed first by object type and then by task name plus optional
     * key.
     */
    HashMap<Integer, HashMap<String, ArrayList<String>>> searchCache = null;
    /**
     * True while the start runnable is queued in the container and has not yet run.
     */
    boolean waiting = false;
    /**
     * Recorded at cancel time as true when trigger-variable prompting had not finished;
     * runNotifyActions() skips notifications when it is set.
     */
    boolean canceledBeforePrompts = false;
    private boolean canceling = false;
    /**
     * The last email settings sent by configureEmail(), kept so an unchanged configuration is not
     * sent again.
     */
    private String priorHost = null;
    private String priorPort = null;
    private String priorLogin = null;
    private String priorPassword = null;

    public boolean isWaiting() {
        return waiting;
    }

    /**
     * Called with the instance lock held. Any failure found here goes to internalFailure() and
     * returns, so the execution model is created only once a trigger, user, start edge and first
     * task are all resolved. On success, the remaining work continues asynchronously via
     * testVarList().
     */
    public synchronized void start(AbstractVariableSet wiVs,
            AbstractVariableSet legacyVs, String triggerName, TriggerStatus trs,
            AnyMap paramVars, AbstractVariableSet legacyInputVars) {
        // The container sees the run as running before any checks are made.
        wc.setState(this, WorkflowMgr.QSTATUS_RUNNING, null);
        if (wiVs != null) {
            assert wiVs instanceof CVariableSet;
        }
        if (legacyVs != null) {
            assert legacyVs instanceof VariableSet;
        }
        this.legacyInputVars = legacyInputVars;
        this.triggerName = triggerName;
        this.initialTriggerStatus = trs;
        this.paramVars = paramVars;
        if (legacyVs != null) {
            try {
                legacyVs.defineVariable("triggerName", triggerName);
            } catch (ReadOnlyVariableSetException nope) {
            }
        }
        // get the TriggerRef
        Iterator<Workflow.TriggerRef> itr = w.getTriggers().iterator();
        // The loop does not stop at a match, so if two triggers share a name, the last one wins.
        while (itr.hasNext()) {
            Workflow.TriggerRef r = itr.next();
            if (r.getTriggerName().equals(triggerName)) {
                triggerRef = r;
            }

        }
        // An unknown trigger name fails the run before timeStarted is reset or any user is
        // resolved.
        if (triggerRef == null) {
            internalFailure("triggerNotFound", null, null);
            return;
        }
        timeStarted = new Date();
        log.info(getUniqueName() + ": STARTED: workflow = " + w.getId());

        // A run-as user configured on the container replaces the caller as the initial user.
        // Without one, the caller passed to the constructor stays in place.
        try {
            // Figure out the running user. Could be a single service or it could
            // be an application.
            PrincipalName suid = wc.getRunAsUser();
            if (suid != null) {
                initialUser = workflowMgr.loginUser(suid.getName());
                if (initialUser == null) {
                    internalFailure("unableToLogin", null, null);
                    return;
                }

                // Audit
                Date d = trs.getTime();
                // The audit record uses the trigger's time in seconds (milliseconds / 1000) for
                // both timestamps, falling back to now if the trigger status has no time.
                if (d == null) {
                    d = new Date();  // oops, should never happen
                }
                AuditLogger l = workflowMgr.getAuditLogger();
                if (l != null) {
                    l.log(getId(), getWorkflow().getId(),
                        suid.getName(),
                        suid.getName(),
                        "WorkflowInstance",
                        "instance", d.getTime() / 1000, d.getTime() / 1000, 0);

                }
            }
        } catch (DirectoryException ex) {
            internalFailure("unableToExpandLogin", null, ex);
            return;

        }

        // Covers both a null caller with no run-as user and a failed login.
        if (initialUser == null) {
            internalFailure("noUserContext", null, null);
            return;
        }

        // The effective user's name is written both into the legacy variables and into the trigger
        // status.
        if (legacyVs != null) {
            try {
                legacyVs.defineVariable("effectiveUser", initialUser.getSituateUser().getName());
                initialTriggerStatus.setEffectiveUser(initialUser.getSituateUser().getName());
            } catch (ReadOnlyVariableSetException nope) {
            }
        }

        // calc the first edge & first task
        List<Workflow.EdgeRef> edges = findEdgesFrom(triggerName);
        // Start edges are those leaving the trigger itself; the first one found, in workflow
        // order, is the default start edge.
        if (edges.size() > 0) {
            startEdge = edges.get(0);
        }
        if (startEdge == null) {
            internalFailure("noStartEdge", null, null);
            return;
        }

        // if a start edge is an ExpressionEdge, put a NoOp task in front
        // of the start edges so the edge processes variables.

        Iterator<Workflow.EdgeRef> edgeItr = edges.iterator();
        // A single ExpressionEdge among the start edges is enough to reroute all of them through
        // one NoOp task. That way the edges are evaluated like edges between tasks, and the new
        // Edge-Starting becomes the start edge.
        while (edgeItr.hasNext()) {
            Workflow.EdgeRef er = edgeItr.next();
            if (er.getEdgeClassname().equals("com.dallara.wf.edge.ExpressionEdge")) {
                // be worried and create a NOP
                log.debug(getUniqueName() + ": Adding NoOp task to insure that "
                    + "initial edge will process variables.");
                startEdge = addNoOpTask(edges);
                break;
            }


        }


        // get the first task
        firstTask = findTaskRefByName(startEdge.getToTask());
        // The start edge's target must name a task in the workflow. With the NoOp rerouting, the
        // target is NoOp-1.
        if (firstTask == null) {
            internalFailure("noFirstTask", null, null);
            return;
        }

        // The execution model is built from both variable sets and the first task. Everything
        // after this point can rely on em being non-null.
        WorkflowFactory f = workflowMgr.getWorkflowFactory();
        try {
            // start execution model
            em = f.createExecutionModel(this, wiVs, legacyVs, firstTask, triggerName);
        } catch (WorkflowException ex) {
            internalFailure("unableToCreateEm", null, ex);
            return;
        }


        // If who= is still defined then expand it now.
        try {
            // A still-unexpanded who variable is expanded through the model and written back. An
            // expansion error fails the run with the variable name as detail, and the exception is
            // kept only if it is a DirectoryException.
            if (legacyVs != null && legacyVs.isDefined("who")) {
                try {
                    legacyVs.defineVariable("who", em.expandString(null, "who", (String) legacyVs.getVariable("who"), true));
                } catch (ReadOnlyVariableSetException ignored) {
                }
            }
        } catch (DirectoryException | UndefinedVariableException ex) {
            internalFailure("vars", new Attribute[]{new Attribute("who")},
                ex instanceof DirectoryException ? (DirectoryException) ex : null);
            return;
        }

        // The global trigger variable map gives the starting order of variables to process.
        if (w.getGlobalTriggerConfig() != null && w.getGlobalTriggerConfig().getTriggerVarMap() != null) {
            varList = w.getGlobalTriggerConfig().getTriggerVarMap().getList();
        }

        // merge the trigger's variable map into the global variable list.
        if (triggerRef != null) {
            // Entries from the chosen trigger's map are merged into the global list. A same-named
            // global entry is replaced at its position, and new names are appended. For example,
            // global [a, b, c] merged with trigger [b2, d], where b2 is named b, gives [a, b2, c,
            // d].
            TriggerConfigObject tc = (TriggerConfigObject) triggerRef.getTriggerConfig();
            if (tc != null) {
                TriggerVarMap tm = tc.getTriggerVarMap();
                if (tm != null) {
                    if (varList == null) {
                        varList = tm.getList();                        
                    } else {
                        // Ordering among the merged entries matters because testVarList() consumes
                        // them from the head.
                        synchronized (varList) {
                            List<TriggerVarMap.TriggerVarEntry> tvList = tm.getList();
                            Iterator<TriggerVarMap.TriggerVarEntry> tvItr = tvList.iterator();
                            while (tvItr.hasNext()) {
                                TriggerVarMap.TriggerVarEntry tve = tvItr.next();
                                TriggerVarMap.TriggerVarEntry entryInList = null;
                                // i ends as the index of the same-named entry when one is found.
                                int i = 0;
                                Iterator<TriggerVarMap.TriggerVarEntry> mvItr = varList.iterator();

                                while (mvItr.hasNext()) {
                                    TriggerVarMap.TriggerVarEntry entry = mvItr.next();
                                    if (entry.getVarName().equals(tve.getVarName())) {
                                        entryInList = entry;
                                        break;
                                    }
                                    i++;
                                }

                                // Inserting at i first puts the trigger entry where the old one
                                // was; the old entry then sits at i+1 and is removed.
                                if (entryInList != null) {
                                    varList.add(i, tve);
                                    // The Object cast selects List.remove(Object), since
                                    // remove(int) would take an index instead.
                                    varList.remove((Object) entryInList);  // remove by object, not index
                                } else {
                                    varList.add(tve);
                                }

                            }
                        }
                    }
                }
            }
        }


        // Process trigger variables on the execution model's queue
        em.queueWork(new Runnable() {
            // Variable processing runs on the execution model's queue rather than inside this
            // synchronized method.
            @Override
            public void run() {
                testVarList();
            }
        });
    }

    /** Get a list of variables that can be used to restart a workflow */
    public Attributes getRestartVariables(String by, String emPath, String taskName, int behavior) throws DirectoryException {
        // Parses emPath as slash-separated integers, so "2/0/1" becomes [2, 0, 1]. A non-numeric
        // token throws NumberFormatException, and an empty path is rejected.
        log.info(getUniqueName() + ": " + by + " restarted workflow at em = "
            + emPath + ", task = " + taskName + ", behavior = "
            + WorkflowMgrImpl.behaviorToString(behavior));
        // should only be called once workflow complete.
        if (em == null) {
            throw new WorkflowException("noExecutionModel");
        }
        StringTokenizer t = new StringTokenizer(emPath, "/");
        int path[] = new int[t.countTokens()];
        int i = 0;
        while (t.hasMoreTokens()) {
            String s = t.nextToken();
            path[i++] = Integer.parseInt(s);
        }
        if (path.length == 0) {
            throw new WorkflowException("invalidExecutionModelPath");
        }
        // The path's first element is checked against the model's em.ep[0]: larger model values
        // mean alreadyRestarted, and any other mismatch is an invalid path.
        if (em.ep[0] > path[0]) {
            throw new WorkflowException("alreadyRestarted");
        }
        if (em.ep[0] != path[0]) {
            throw new WorkflowException("invalidExecutionModelPath");
        }

        // search for thread that has a restart point defined
        i = 0;
        // The search starts at path index 0. When no model along the path has a matching restart
        // point, NotFoundException is thrown instead of returning null.
        ExecutionModel found = em.findRestart(path, i, taskName, behavior);
        if (found == null) {
            throw new NotFoundException();
        }

        // The variables come from the model found along the path, not from the root model.
        return found.getRestartVariables();
    }


    /** Restart a workflow */
    public boolean restart(String by, String emPath, String taskName, int behavior, TriggerVarMap overrideVars) throws DirectoryException {
        // Validates the path exactly as getRestartVariables() does, then returns false rather than
        // throwing when no restart point matches.
        log.info(getUniqueName() + ": " + by + " restarted workflow at em = " + emPath + ", task = " + taskName + ", behavior = " + WorkflowMgrImpl.behaviorToString(behavior));
        // should only be called once workflow complete.
        if (em == null) {
            throw new WorkflowException("noExecutionModel");
        }
        StringTokenizer t = new StringTokenizer(emPath, "/");
        int path[] = new int[t.countTokens()];
        int i = 0;
        while (t.hasMoreTokens()) {
            String s = t.nextToken();
            path[i++] = Integer.parseInt(s);
        }
        if (path.length == 0) {
            throw new WorkflowException("invalidExecutionModelPath");
        }
        if (em.ep[0] > path[0]) {
            throw new WorkflowException("alreadyRestarted");
        }
        if (em.ep[0] != path[0]) {
            throw new WorkflowException("invalidExecutionModelPath");
        }

        // search for thread that has a restart point defined
        i = 0;
        ExecutionModel found = em.findRestart(path, i, taskName, behavior);
        if (found != null) {

            // With the only-failed behavior, every child model must be restartable or the restart
            // is refused before any state changes.
            if (behavior == WorkflowMgr.RESTART_BEHAVIOR_ONLY_FAILED) {
                if (!em.canAllChildrenRestart()) {
                    log.debug(getUniqueName() + ": Some children are not restartable");
                    throw new WorkflowException("notRestartPoint");

                }
            }

            log.debug(getUniqueName() + ": EM allows restart");
            // A new status object replaces the old one and carries the restart number, path, task
            // and behavior. The completion and sanity flags are reset so the model's next
            // completion callbacks are processed again.
            restartNumber++;
            // remark workflow as running
            workflowStatus = new WorkflowStatus(TaskStatus.INITIAL, id,
                w.getName(), w.getId(), by,
                w, restartNumber, path, taskName, behavior);
            workflowStatus.updateTime();
            execComplete = false;
            canceling = false;
            canceled = false;
            failed = false;
            succeeded = false;
            stratComplete = false;
            // The execution log records the restart, then an INITIAL and a RUNNING snapshot, each
            // cloned so later status changes do not alter them.
            execLog.markRestarted(this);

            try {
                execLog.addUpdate(this, (TaskStatus) workflowStatus.clone());
            } catch (CloneNotSupportedException e) {
            }

            workflowStatus.setStatus(TaskStatus.RUNNING);
            try {
                execLog.addUpdate(this, (TaskStatus) workflowStatus.clone());
            } catch (CloneNotSupportedException e) {
            }

            // The chosen model performs the actual restart, with any override variables; a refusal
            // becomes notRestartPoint.
            if (!found.restart(taskName, behavior, overrideVars)) {
                log.info(getUniqueName() + ": the em, " + emPath + ", did not have a restart point or the restart point was not the task specified");
                throw new WorkflowException("notRestartPoint");
            }


            return true;
        }
        log.debug(getUniqueName() + ": EM does not allow restart");
        return false;
    }

    /**
     * Add a NOP to the workflow
     */
    private Workflow.EdgeRef addNoOpTask(List<Workflow.EdgeRef> edges) {
        // Adds task NoOp-1 to the instance's workflow copy and makes every given edge leave from
        // it instead of the trigger. A new BasicEdge, Edge-Starting, from the trigger to NoOp-1 is
        // returned to become the start edge.
        Workflow.TaskRef tr = new Workflow.TaskRef("NoOp-1", "com.dallara.wf.task.NoOpTask", new WorkflowConfigObject());
        Workflow wf = getWorkflow();
        wf.addTask(tr);

        Iterator<Workflow.EdgeRef> itr = edges.iterator();
        while (itr.hasNext()) {
            Workflow.EdgeRef er = itr.next();
            er.setFromTask("NoOp-1");
        }
        Workflow.EdgeRef e = new Workflow.EdgeRef("Edge-Starting", "com.dallara.wf.edge.BasicEdge", triggerName, "NoOp-1", new WorkflowConfigObject());
        wf.addEdge(e);



        return e;
    }

    /**
     * Blocks until a prompt is available, returning it once and clearing it so the same prompt is
     * not handed out twice. Returns null once noMorePrompts is set. An interrupted wait is
     * swallowed and the loop waits again.
     */
    public UserPrompt2 getUserPrompt() {
        synchronized (this) {
            while (true) {
                if (userPrompt != null) {
                    UserPrompt2 p = userPrompt;
                    userPrompt = null;
                    return p;
                }
                if (noMorePrompts == true) {
                    break;
                }
                try {
                    wait();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Applies the user's answers. Each answer is matched to the first remaining variable entry
     * with the same prompt text, and that entry is removed. Then testVarList() is queued to
     * continue, unless applying a value failed.
     */
    public synchronized void setUserPrompt(UserPrompt2 p) {
        Iterator<UserPrompt2.UserPromptInfo> i = p.getPrompts().iterator();
        while (i.hasNext()) {
            UserPrompt2.UserPromptInfo pi = i.next();
            boolean done = false;
            // done stops the scan after the first match, so duplicate prompt texts are answered
            // one entry at a time.
            for (int j = 0; !done && j < varList.size(); j++) {
                TriggerVarMap.TriggerVarEntry e = varList.get(j);
                if (e.getPromptInfo().getPrompt().equals(pi.getPrompt())) {
                    try {
                        // With option bit 1, the answer is injected into the legacy variables of
                        // the current frame as a template entry.
                        if ((w.getOptions() & 1)
                            != 0) {
                            AbstractVariableSet abs = em.getCurrentFrame().getLegacyVariableSet();
                            TriggerVarMap.TriggerVarEntry varEntry = new TriggerVarMap.TriggerVarEntry(
                                e.getVarName(), TriggerVarMap.METHOD_TEMPLATE,
                                pi.getValue(), null);
                            workflowMgr.getVarEngine().injectVar(
                                this.em.getVc(), "",
                                abs, null,
                                varEntry, null,
                                null, null, true, true);

                        }
                        // With option bit 2, the answer is defined directly in the script
                        // variables of the current frame; any error doing so is ignored.
                        if ((w.getOptions() & 2) != 0) {
                            AbstractVariableSet vs = em.getCurrentFrame().getWiVs();
                            // TODO - rewrite, no exceptions for flow control
                            try {
                                vs.defineVariable(e.getVarName(), pi.getValue());
                            } catch (Exception ignored) {
                            }
                        }
                        // The answer is always recorded in the trigger status variables, whatever
                        // the option bits.
                        initialTriggerStatus.getVariables().put(e.getVarName(), pi.getValue());

                    } catch (DirectoryException ex) {
                        internalFailure("vars",
                            new Attribute[]{new Attribute(e.getVarName())}, ex);
                        return;
                    }
                    // Removing at j is safe only because the loop ends right after it through
                    // done.
                    varList.remove(j);
                    done = true;
                }
            }

        }
        em.queueWork(new Runnable() {
            @Override
            public void run() {
                testVarList();
            }
        });

    }

    /**
     * Handles one step of trigger-variable processing and re-queues itself after each non-prompt
     * entry. A run of consecutive prompt entries becomes a single UserPrompt2 and pauses
     * processing until setUserPrompt() answers it. For example, [p1, p2, x, p3] asks p1 and p2
     * together, then injects x, then asks p3.
     */
    private void testVarList() {
        // see if any static expressions or prompts are left to process
        if (varList != null && varList.size() > 0) {
            // Prompt state is built under the instance lock because getUserPrompt() waits on the
            // same monitor.
            synchronized (this) {
                TriggerVarMap.TriggerVarEntry e = varList.get(0);
                if (e.getMethod() == TriggerVarMap.METHOD_PROMPT) {
                    // ok, build a dialog to prompt user in browser
                    userPrompt = new UserPrompt2();
                    // Collects prompt entries from the head of the list until the first non-prompt
                    // entry. These entries stay in the list until answered.
                    int i = 0;
                    while (i < varList.size()) {
                        TriggerVarMap.TriggerVarEntry promptEntry = varList.get(i);
                        if (promptEntry.getMethod() != TriggerVarMap.METHOD_PROMPT) {
                            break;
                        }
                        TriggerVarMap.TriggerPromptInfo p = promptEntry.getPromptInfo();
                        List expandedList = new ArrayList();
                        // evaluate choices
                        String defValue = p.getDefaultValue();
                        String[] s = null;
                        try {
                            // Combobox choices come from a list variable. Option bit 2 evaluates
                            // it with the script engine. Option bit 1 uses the legacy engine,
                            // flattening nested lists one level. With neither bit set, the run
                            // fails.
                            if (p.getType() == TriggerVarMap.PROMPT_TYPE_COMBOBOX) {
                                String listVariable = p.getValue1();
                                if ((w.getOptions() & 2) != 0) {
                                    List<String> itemList = workflowMgr.getVarEngine().evaluateStringList(vc,
                                        "trigger/" + triggerName + "/" + e.getVarName() + "_prompts", listVariable,
                                        em.getWiVs());
                                    s = itemList.toArray(new String[0]);
                                } else if ((w.getOptions() & 1) != 0) {
                                    List itemList = workflowMgr.getVarEngine().processListVariableLegacy(listVariable,
                                        em.getLegacyVariableSet());
                                    Iterator li = itemList.iterator();

                                    while (li.hasNext()) {
                                        Object o = li.next();
                                        if (o instanceof List) {
                                            expandedList.addAll((List) o);
                                        } else {
                                            expandedList.add(o);
                                        }
                                    }
                                    s = getChoices(expandedList);
                                } else {
                                    internalFailure("noInterpreter", new Attribute[]{new Attribute(e.getVarName())}, null);
                                    return;
                                }

                            }
                            // A non-empty default value is expanded only when option bit 2 is set;
                            // otherwise the raw default is offered.
                            if ((p.getDefaultValue() != null) && (!p.getDefaultValue().isEmpty())) {
                                if ((w.getOptions() & 2) != 0) {
                                    defValue = workflowMgr.getVarEngine().expandString(vc,
                                        "trigger/" + triggerName + "/" + e.getVarName() + "_prompts",
                                        p.getDefaultValue(), w.getOptions(), true, em.getWiVs(),
                                        em.getLegacyVariableSet());
                                }
                            }


                        } catch (WorkflowException ex) {
                            internalFailure("promptFailure", null, ex);
                            return;
                        }

                        UserPrompt2.UserPromptInfo pi = new UserPrompt2.UserPromptInfo(promptEntry.getVarName(),
                            p.getPrompt(), p.getType(), s);
                        pi.setDefaultValue(defValue);
                        userPrompt.addPrompt(pi);
                        i++;
                    }
                    // wake up anyone waiting in getUserPrompt()
                    this.notifyAll();

                    // Processing stops here; setUserPrompt() queues the next step after the
                    // answers arrive.
                    return;
                } else {
                    try {
                        // Non-prompt entries are removed before injection, so a failing entry is
                        // not retried.
                        varList.remove(0);
                        // The entry is injected into the script variables with a source name of
                        // trigger/<trigger>/<variable>, and also into the legacy variables when
                        // option bit 1 is set.
                        if (em.getWiVs() != null) {
                            String source = "trigger/" + triggerName + "/" + e.getVarName();

                            workflowMgr.getVarEngine().injectVar(this.em.getVc(), source,
                                em.getWiVs(), initialTriggerStatus.getVariables(), e,
                                paramVars, legacyInputVars, null, true, false);
                        }

                        if (em.getLegacyVariableSet() != null) {
                            if ((w.getOptions() & 1) != 0) {
                                workflowMgr.getVarEngine().injectVar(this.em.getVc(), "", em.getLegacyVariableSet(),
                                    initialTriggerStatus.getVariables(), e, paramVars,
                                    legacyInputVars, null, true, true);
                            }
                        }
                    } catch (DirectoryException ex) {
                        log.error("Unable to evaluate variable " + e.getVarName(), ex);
                        internalFailure("vars",
                            new Attribute[]{new Attribute(e.getVarName())}, ex);
                        return;
                    }
                    // Re-queuing after each entry lets other queued work on the model run between
                    // variables.
                    em.queueWork(new Runnable() {
                        @Override
                        public void run() {
                            testVarList();
                        }
                    });
                    return;
                }
            }
        }

        // Only after the list is exhausted are caller parameters whose names start with $ copied
        // into the script variables as strings. Missing values, non-string values and read-only
        // sets are skipped.
        if (em.getWiVs() != null && paramVars != null) {
            // pick up global ($-prefixed) variables set by the caller
            // TODO - stop doing exceptions for flow control
            for (String key : paramVars.getAttributeNames()) {
                if (key.startsWith("$")) {
                    Any a = paramVars.getAttribute(key);
                    try {
                        String ss;
                        if (a != null) {
                            if ((ss = a.getString()) != null) {
                                    em.getWiVs().defineVariable(key,ss);
                            }
                        }
                    } catch (TypeException | ReadOnlyVariableSetException ignored) {                      
                    }
                }
            }
        }

        // if we got here, then there are no static expressions or prompts
        // toss back to main queue to execute root task and execution model
        synchronized (this) {
            // Releases anyone blocked in getUserPrompt(), who now gets null.
            noMorePrompts = true;
            notifyAll();
        }

        /*
         * Queue or run the start of the execution model. If it is queued,
         * the workflow goes into a waiting state.
         */
        final boolean[] startRan = new boolean[1];
        // The container either runs the start now or queues it. startRan records, under the
        // instance lock, whether the runnable has begun, so the waiting flag is never set after
        // the start has already run.
        boolean rv = wc.QueueOrRun(new Runnable() {
            @Override
            public void run() {
                // If the run had been marked waiting, the manager is told of the state change once
                // the model has started.
                boolean update = false;

                synchronized (WorkflowInstance.this) {
                    if (waiting) {
                        update = true;
                    }
                    waiting = false;
                    startRan[0] = true;
                }
                if (debug) {
                    log.info(getUniqueName() + ": calling EM start first task");
                }

                // A cancel that arrived while the start was queued skips the model entirely and
                // only tells the container the workflow is done.
                if (canceled) {
                    log.info(getUniqueName() + ": workflow was canceled "
                        + "before it was started. Will not run.");
                    wc.workflowCompleted();
                    return;
                }
                if (debug) {
                    log.info(getUniqueName() + ": waiting workflow set to running");
                }
                // Note: the legacy variables have been mostly expanded here
                workflowStatus.setStatus(TaskStatus.RUNNING);
                try {
                    execLog.addUpdate(WorkflowInstance.this, (TaskStatus) workflowStatus.clone());
                } catch (CloneNotSupportedException e) {
                }

                // The trigger counts as complete only when the first task is about to start.
                initialTriggerStatus.setStatus(TaskStatus.COMPLETE);
                execLog.addUpdate(WorkflowInstance.this, initialTriggerStatus);

                reportToCIs();

                // Hands control to the execution model; completion comes back through the notify
                // callbacks below.
                em.start(firstTask, startEdge);

                if (update) {
                    wc.getWorkflowMgr().waitStateChanged(WorkflowInstance.this);
                }
            }
        });

        // A false return is treated as queued. The run is marked waiting only if the runnable has
        // not already started by the time of this check.
        if (rv == false) {
            boolean nowWaiting;
            synchronized (this) {
                nowWaiting = !startRan[0];
                if (nowWaiting) {
                    waiting = true;
                }
            }
            if (nowWaiting) {
                wc.getWorkflowMgr().waitStateChanged(this);
            }
        }
    }

    /**
     * A single string becomes a one-element list, a list is returned as is, and anything else
     * throws noList.
     */
    private List listFromObject(Object liste) throws WorkflowException {
        if (liste instanceof String) {
            List l = new ArrayList();
            l.add((String) liste);
            return l;
        } else if (liste instanceof List) {
            return ((List) liste);
        } else {
            throw new WorkflowException("noList");
        }
    }

    /**
     * Converts each element with toString, so a string input yields one choice.
     */
    private String[] getChoices(Object liste) throws WorkflowException {
        List l = listFromObject(liste);
        Iterator i = l.iterator();
        Vector<String> v = new Vector<>();
        while (i.hasNext()) {
            v.add(i.next().toString());
        }
        return v.toArray(new String[0]);
    }

    /** Find a TaskRef given a taskName */
    public Workflow.TaskRef findTaskRefByName(String name) {
        // Returns the first task with that name, or null when none matches.
        Iterator<Workflow.TaskRef> i = w.getTasks().iterator();
        while (i.hasNext()) {
            Workflow.TaskRef r = i.next();
            if (r.getTaskName().equals(name)) {
                return r;
            }
        }
        return null;
    }

    /** Find all the Edges from a given Task */
    public List<Workflow.EdgeRef> findEdgesFrom(String taskName) {
        // Edges without a from-task are skipped. The result keeps workflow order, which is what
        // makes the first element the default start edge in start().
        ArrayList<Workflow.EdgeRef> a = new ArrayList<>();
        List<Workflow.EdgeRef> l = w.getEdges();
        Iterator<Workflow.EdgeRef> i = l.iterator();
        Workflow.EdgeRef er;
        String tn;
        while (i.hasNext()) {
            er = i.next();
            tn = er.getFromTask();
            // The name may be a trigger name as well as a task name, since start() passes the
            // trigger.
            if (tn != null) {
                if (tn.equals(taskName)) {
                    a.add(er);
                }
            }
        }
        return a;
    }

    /** Find an edge by from-to names */
    public List<Workflow.EdgeRef> findEdge(String from, String to) {
        // Returns every edge with exactly these endpoints; edges missing either endpoint never
        // match.
        ArrayList<Workflow.EdgeRef> a = new ArrayList<>();
        List<Workflow.EdgeRef> l = w.getEdges();
        Iterator<Workflow.EdgeRef> i = l.iterator();
        Workflow.EdgeRef er;
        String tn, tt;
        while (i.hasNext()) {
            er = i.next();
            tn = er.getFromTask();
            tt = er.getToTask();
            if ((tn != null) && (tt != null)) {
                if (tn.equals(from) && tt.equals(to)) {
                    a.add(er);
                }
            }
        }
        return a;
    }

    /** Find the TaskRef of the join that matches the split */
    public Workflow.TaskRef findMatchingJoin(String task) {
        // The first JoinTask whose config names the given split task is returned; null means no
        // join matches.
        Iterator<Workflow.TaskRef> i = w.getTasks().iterator();
        while (i.hasNext()) {
            Workflow.TaskRef r = i.next();
            if ("com.dallara.wf.task.JoinTask".equals(r.getTaskClassname())) {
                // The cast assumes every JoinTask carries a JoinConfig.
                JoinConfig jc = (JoinConfig) r.getTaskConfig();
                String mst = jc.getMatchingSplitTask();
                if ((mst != null) && (mst.equals(task))) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Create an alert object that references this WorkflowMgr and this workflow */
    public Alert createForWorkflow() {
        // The alert is created once and reused. If creation fails, criticalAlert stays null and a
        // later call tries again.
        if (criticalAlert != null) {
            return criticalAlert;
        }
        String s;
        try {
            // The directory name identifies the run by workflow name, instance id, workflow id,
            // group and queue, each in quotes.
            s = "/workflowInstance:name=\"" + w.getName()
                + "\",id=\"" + getId() + "\",wid=\"" + w.getId()
                + "\",groupId=\"" + w.getGroup() + "\",queue=\""
                + w.getQueueName() + "\"";
            DirName d = DirName.createFromString(s);
            criticalAlert = workflowMgr.createAlert(d);
        } catch (DirectoryException ex) {
            log.fatal("Unable to create alert for workflow (logic error)", ex);
        }
        return criticalAlert;
    }

    public boolean isCancedledBeforePrompts() {
        return canceledBeforePrompts;
    }

    /**
     * Without an execution model, the cancel completes here. With one, the model is asked to
     * cancel, and completion arrives later through notifyStrategyComplete.
     */
    public synchronized void cancel() {
        canceling = true;
        log.info(getUniqueName() + ": CANCELED");
        // Unregisters from the manager's pending lists without clearing pendingListRegistered.
        if (pendingListRegistered) {
            workflowMgr.removePendingList(this);
        }
        if (em != null) {
            // Records whether prompting had finished at the moment of cancel.
            canceledBeforePrompts = !noMorePrompts;
            em.cancel();
        } else {
            // no execution model yet, the workflow may still be prompting; cancel it here.
            reportStatus(new TaskStatus(TaskStatus.CANCELED));
            // Flags are set to canceled only, and the manager and log are told the run is
            // complete.
            timeStopped = new Date();
            canceled = true;
            canceling = false;
            failed = false;
            succeeded = false;
            runNotifyActions();
            execLog.markComplete(this);
            workflowMgr.workflowComplete(this);
            // Setting noMorePrompts, followed by notifyAll below, releases any thread blocked in
            // getUserPrompt().
            canceledBeforePrompts = !noMorePrompts;
            // make sure any prompt so stops
            noMorePrompts = true;
            // An alert is raised unless confirm mode is 2, and only for alert modes 0 or 2; mode 2
            // uses level 2 and mode 0 uses level 1.
            if (w.getConfirm() != 2) {
                if ((w.getAlert() == 0) || (w.getAlert() == 2)) {
                    Alert a = createForWorkflow();
                    if (a != null) {
                        a.update(w.getAlert() == 2 ? 2 : 1, 0, "1.21.1.1", new Attribute[0]);

                    }
                }
            }
            reportToCIs();
            notifyAll();
        }
    }

    public Principal getCalledBy() {
        return calledBy;
    }

    public String getName() {
        return w.getName();
    }

    public String getId() {
        return id;
    }

    /**
     * Label used in log lines, such as Backup [42//nightly] when the group is null; empty when
     * there is no workflow.
     */
    public String getUniqueName() {
        if (w != null) {
            return getName() + " [" + getId() + "/"
                + (w.getGroup() == null ? "" : w.getGroup()) + "/"
                + getTriggerName() + "]";
        }
        return "";
    }

    /**
     * Like getUniqueName but built from the workflow id instead of the instance id and trigger.
     */
    public String getWorkflowUniqueName() {
        if (w != null) {
            return w.getName() + " [" + w.getId() + "/"
                + (w.getGroup() == null ? "" : w.getGroup()) + "]";
        }
        return "";
    }

    public Workflow.TriggerRef getTriggerRef() {
        return triggerRef;
    }

    /**
     * The explicitly set name wins over the resolved trigger reference.
     */
    public String getTriggerName() {
        if (triggerName != null) {
            return triggerName;
        } else if (triggerRef != null) {
            return triggerRef.getTriggerName();
        }
        return null;
    }

    /**
     * A null name is ignored, keeping the current one.
     */
    public void setTriggerName(String name) {
        if (name != null) {
            triggerName = name;
        }
    }

    /**
     * Something went seriously wrong. Shutdown workflow.
     */
    private void internalFailure(String key, Attribute[] vals, DirectoryException ex) {
        // Fails the run during start or prompt processing, before the execution model has
        // finished. It requires initialTriggerStatus and workflowStatus to be set, and it nulls
        // workflowStatus at the end, so later status calls on this instance would need a new
        // status object.
        timeStopped = new Date();
        failed = true;
        // Listeners hear CL_FAILED first but are not removed here.
        synchronized (completionListeners) {
            Iterator<WorkflowCompletionListener> i = completionListeners.iterator();
            while (i.hasNext()) {
                WorkflowCompletionListener x = i.next();
                x.workflowComplete(id, w.getName(), WorkflowCompletionListener.CL_FAILED);
            }
        }
        if (pendingListRegistered) {
            workflowMgr.removePendingList(this);
        }
        // Both the trigger status and the workflow status are marked FAILED and logged. The
        // workflow status carries the message key, its values and any directory exception.
        initialTriggerStatus.setStatus(TaskStatus.FAILED);
        execLog.addUpdate(this, initialTriggerStatus);
        // Alert rules match cancel(), except that the level is 2 in both alert modes.
        if (w.getConfirm() != 2) {
            if ((w.getAlert() == 0) || (w.getAlert() == 2)) {
                Alert a = createForWorkflow();
                if (a != null) {
                    a.update(w.getAlert() == 2 ? 2 : 2, 0, "1.21.1.2", new Attribute[0]);
                }
            }
        }
        workflowStatus.setStatus(TaskStatus.FAILED);
        workflowStatus.setDescription(key, vals);
        if (ex != null) {
            workflowStatus.setException(ex);
        }
        execLog.addUpdate(this, workflowStatus);
        // Notifications, manager completion and log completion follow the status updates, so they
        // see the failed state.
        runNotifyActions();
        workflowMgr.workflowComplete(this);
        execLog.markComplete(this);

        workflowStatus = null;
    }

    /**
     * Every status goes to the execution log. When a parent publisher exists, such as when this is
     * a child workflow, it gets a clone tagged with this workflow's name.
     */
    void reportStatus(TaskStatus status) {
        if (log.isDebugEnabled()) {
            log.debug(w.getName() + " [" + id + "]: " + status);
        }

        execLog.addUpdate(this, status);
        if (parentPublisher != null) {
            try {
                TaskStatus ts = (TaskStatus) status.clone();
                ts.appendChildWorkflowName(getName());
                parentPublisher.update(ts);
            } catch (CloneNotSupportedException e) {
            }

        }
    }

    public ExecutionLog getLog() {
        return execLog;
    }

    public Workflow getWorkflow() {
        return w;
    }

    /**
     * Re-adjust the completion state flags from a status value. Otherwise
     * should leave to strategies.
     */
    public void adjustState(int s) {
        // Clears all three flags, then sets only the one matching the status. Any status other
        // than COMPLETE, FAILED or CANCELED leaves all three false; canceling is cleared only on
        // CANCELED.
        canceled = false;
        failed = false;
        succeeded = false;
        switch (s) {
            case TaskStatus.COMPLETE:
                succeeded = true;
                break;
            case TaskStatus.FAILED:
                failed = true;
                break;
            case TaskStatus.CANCELED:
                canceled = true;
                canceling = false;
                break;
        }
    }

    /**
     * Only the first call acts, guarded by stratComplete under the instance lock; later calls log
     * a stack trace and do nothing. restart() clears the guard.
     */
    @Override
    public void notifyStrategyComplete(final ExecutionModel em, TaskStatus finalStatus) {
        log.debug(getUniqueName() + " WI notifyStrategyComplete");

        int clstatus;
        boolean doit = true;
        int wfstate;

        synchronized (this) {
            if (stratComplete == false) {
                stratComplete = true;
            } else {
                doit = false;
                log.debug(getUniqueName() + ": Error: WI (strategyComplete) but already complete. Fix the task!", new Exception());
            }
        }
        if (doit) {
            // The alert id gets suffix 2 on failure and 3 on cancel; success raises no alert, so
            // its id is never completed.
            String alid = "1.21.1.";

            if (log.isDebugEnabled()) {
                log.debug(getUniqueName() + ": WI (strategyComplete):" + finalStatus);
            }
            // Maps the final status to the completion flags, the listener status and the container
            // state: failed and canceled give 4; success gives 1 when the trigger is named stop
            // and 5 otherwise.
            if (finalStatus.getStatus() == TaskStatus.FAILED) {
                failed = true;
                clstatus = WorkflowCompletionListener.CL_FAILED;
                alid += "2";
                wfstate = 4;
            } else if (finalStatus.getStatus() == TaskStatus.CANCELED) {
                canceled = true;
                canceling = false;
                clstatus = WorkflowCompletionListener.CL_CANCELED;
                alid += "3";
                wfstate = 4;
            } else {
                succeeded = true;
                clstatus = WorkflowCompletionListener.CL_SUCCEEDED;
                if (triggerName.equals("stop")) {
                    wfstate = 1;
                } else {
                    wfstate = 5;
                }
            }
            timeStopped = new Date();
            // Unsuccessful runs raise an alert under the same confirm and alert-mode rules as
            // internalFailure().
            if ((succeeded == false) && (w.getConfirm() != 2)) {
                if ((w.getAlert() == 0) || (w.getAlert() == 2)) {
                    Alert a = createForWorkflow();
                    if (a != null) {
                        a.update(w.getAlert() == 2 ? 2 : 2, 0, alid, new Attribute[0]);
                    }

                }
            }

            // Any application statistics set by setLastAppStatus() go to the container with the
            // state.
            wc.setState(this, wfstate, appStats);

            workflowStatus.setStatus(finalStatus.getStatus());
            workflowStatus.updateTime();
            execLog.addUpdate(this, workflowStatus);

            // Each listener is called once and then removed, so a second completion cannot reach
            // it.
            synchronized (completionListeners) {
                Iterator<WorkflowCompletionListener> i = completionListeners.iterator();
                while (i.hasNext()) {
                    WorkflowCompletionListener x = i.next();
                    x.workflowComplete(id, w.getName(), clstatus);
                    i.remove();
                }
            }

            if (pendingListRegistered) {
                workflowMgr.removePendingList(this);
            }
        }
    }
    
    /**
     * Stores task data that notifyStrategyComplete later passes to the container.
     */
    public void setLastAppStatus(TaskData td) {
        appStats = td;
    }
    /**
     * Guarded by execComplete like notifyStrategyComplete. When debug logging is on, the caller's
     * stack is saved in lastNotify so a duplicate call can log where the first came from.
     */
    @Override
    public void notifyExecutionComplete(ExecutionModel em) {
        log.debug(getUniqueName() + " WI notifyExecutionComplete");

        boolean doit = true;

        synchronized (this) {
            if (execComplete == false) {
                execComplete = true;
            } else {
                doit = false;
                log.debug(getUniqueName() + " WI (executionComplete) but already complete. Fix the task!", new Exception());
                log.debug(getUniqueName() + " WI (executionComplete) Prior call was from here:", lastNotify);
            }
        }
        if (doit) {
            if (log.isDebugEnabled()) {
                log.debug(getUniqueName() + " WI (executionComplete)");
                lastNotify = new Exception();
            }
            // try to send email
            runNotifyActions();

            // Notify actions run first, then the execution log is marked complete, and then the
            // manager is told the workflow is complete.
            execLog.markComplete(this);

            workflowMgr.workflowComplete(this);

            // The execution model stays for restart and getRestartVariables; everything is
            // dropped once the instance has left both the recent and the unconfirmed lists.
        }

    }

    /**
     * Notify statuses are placed under the current restart number as their execution path.
     */
    public void addNotifyStatus(NotifyStatus ns) {
        ns.setExecutionModelPath(new int[]{restartNumber});
        execLog.addUpdate(this, ns);
    }

    /**
     * Notifications are skipped for runs canceled before prompting ended and for x-application
     * editor types; CI reporting happens in every case.
     */
    public void runNotifyActions() {
        if (isCancedledBeforePrompts() == false) {
            // unless the user canceled the workflow before it even started
            if ("x-application".equals(w.getEditorType()) == false) {
                workflowMgr.runNotifyActions(this);
            }
        }
        reportToCIs();
    }

    /**
     * Pushes the current state to every registered CI through the CMDB, acting as the execution
     * model's effective user. Update errors are logged, not thrown.
     */
    private void reportToCIs() {
        synchronized (this) {
            if (reportToList != null) {
                Attributes a = new Attributes();
                a.setAttribute("workflowId", w.getId());
                a.setAttribute("instanceId", getId());

                // Checks canceling, canceled, succeeded and failed in that order, with running
                // otherwise. Unlike getQueueState(), it has no waiting state and no
                // restart-failure state.
                int state = WorkflowMgr.QSTATUS_RUNNING;
                if (this.canceling) {
                    state = WorkflowMgr.QSTATUS_CANCELING;
                } else if (this.canceled) {
                    state = WorkflowMgr.QSTATUS_CANCELED;
                } else if (this.succeeded) {
                    state = WorkflowMgr.QSTATUS_SUCCESS;
                } else if (this.failed) {
                    state = WorkflowMgr.QSTATUS_FAILED;
                }

                a.setAttribute("status", state);

                String[] ids = reportToList.toArray(new String[0]);
                try {
                    if (workflowMgr.getCMDB() != null) {
                        workflowMgr.getCMDB().batchUpdate(em.getEffectiveUser(), ids, a, null, true);
                    }
                } catch (CMDBException | PermissionDeniedException e) {
                    log.error(getUniqueName() + ": Unable to update status to registered CIs.", e);
                }
            }
        }

    }

    /**
     * Marks the workflow status failed because of the given task status and completes the log. The
     * completion flags and listeners are left unchanged.
     */
    @Override
    public void notifyInternalFailure(ExecutionModel em, TaskStatus ts) {
        workflowStatus.setStatus(TaskStatus.FAILED);
        workflowStatus.updateTime();
        workflowStatus.setDescription("emInternalFailure", null);
        workflowStatus.setCausedBy(ts);
        execLog.addUpdate(this, workflowStatus);
        execLog.markComplete(this);
    }

    public String getRunBy() {
        return runBy;
    }

    public void setRunBy(String runBy) {
        this.runBy = runBy;
    }

    /**
     * An unset start time is returned as the epoch (0 ms) rather than null.
     */
    public Calendar getCalTimeStarted() {
        Calendar cal = Calendar.getInstance();
        if (timeStarted != null) {
            cal.setTime(timeStarted);
        } else {
            cal.setTimeInMillis(0);
        }
        return cal;
    }

    public Date getTimeStarted() {
        return timeStarted;
    }

    public void setTimeStarted(Date timeStarted) {
        this.timeStarted = timeStarted;
    }

    public Calendar getCalTimeStopped() {
        Calendar cal = Calendar.getInstance();
        if (timeStopped != null) {
            cal.setTime(timeStopped);
        } else {
            cal.setTimeInMillis(0);
        }
        return cal;
    }

    public Date getTimeStopped() {
        return timeStopped;
    }

    public void setTimeStopped(Date timeStopped) {
        this.timeStopped = timeStopped;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isCanceling() {
        return canceling;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    /** Called when purging completed workflows to see if it's time to remove */
    public boolean shouldCleanup(long now) {
        // not completed yet
        if ((isFailed() == false) && (isSucceeded() == false) && (isCanceled() == false)) {
            // Only finished runs, meaning failed, succeeded or canceled, can be purged.
            return false;
        }
        if (log.isDebugEnabled()) {
            log.debug(getUniqueName() + ": should cleanup: now = " + now + ", timeStopped = " + timeStopped.getTime() + ", cleanup = " + w.getCleanup() + ", daysToKeep = " + w.getDaysToKeep());
        }
        // Elapsed time since the stop is compared against day counts converted to milliseconds.
        // For example, cleanup = 3 gives 259,200,000 ms, so a run stopped four days ago is purged.
        long elapsed = now - timeStopped.getTime();

        if (log.isDebugEnabled()) {
            log.debug(getUniqueName() + ": elapsed = " + elapsed + ", cleanup (calc) = " + (w.getCleanup() * msecsPerDay) + ", daysToKeep (calc) = " + (w.getDaysToKeep() * msecsPerDay));
        }

        if (elapsed > (w.getCleanup() * msecsPerDay)) {
            log.info(getUniqueName() + ": cleanup due to auto confirm");
            return true;
        }
        // Days to keep applies only when positive, as a second limit beside the cleanup days.
        if (w.getDaysToKeep() > 0) {
            if (elapsed > (w.getDaysToKeep() * msecsPerDay)) {
                log.info(getUniqueName() + ": cleanup due to max logfile days");
                return true;
            }
        }
        return false;
    }

    /** Return the script variables actually used by the workflow */
    public AbstractVariableSet getVariableSet() {
        // Requires the execution model, unlike getLegacyVariableSet().
        return em.getWiVs();
    }

    /** Return the legacy variables actually used by the workflow; null before the execution model exists */
    public AbstractVariableSet getLegacyVariableSet() {
        return em == null ? null : em.getLegacyVariableSet();
    }

    /**
     * Drops the prompt, variable list, first task, execution model, parent publisher and listeners
     * so the instance can be collected. The execution log is cleaned only when asked; after that,
     * methods that use em or execLog can no longer be called.
     */
    private void forceCleanup(boolean cleanupExecLog) {
        log.debug(getUniqueName() + ": forceCleanup()");
        userPrompt = null;
        if (varList != null) {
            varList.clear();
        }
        varList = null;
        firstTask = null;
        if (em != null) {
            em.forceCleanup();
            em = null;
        }
        parentPublisher = null;
        if (completionListeners != null) {
            completionListeners.clear();
        }
        if (cleanupExecLog) {
            if (execLog != null) {
                execLog.cleanup();
            }
            execLog = null;
        }
    }

    public long getNanoTimeStarted() {
        return nanoTimeStarted;
    }

    public void setNanoTimeStarted(long nanoTimeStarted) {
        this.nanoTimeStarted = nanoTimeStarted;
    }

    public String getGroup() {
        return group;
    }

    /** Called when workflow reloaded after a restart */
    void reloaded(WorkflowMgr m) {
        // Re-attaches the manager after reload. For unsucceeded runs with alert mode 0 or 2, the
        // alert is raised again, with suffix 2 for failed, 3 for canceled, and none otherwise.
        workflowMgr = m;
        if ((succeeded == false) && ((w.getAlert() == 0) || (w.getAlert() == 2))) {
            String alid = "1.21.1.";
            if (failed) {
                alid += "2";
            } else {
                if (canceled) {
                    alid += "3";
                }
            }

            Alert a = createForWorkflow();
            if (a != null) {
                a.update(w.getAlert() == 2 ? 2 : 2,
                    0, alid, new Attribute[0]);
            }
        }
    }

    /**
     * Reads SMTP settings from the settings subset and sends them to the /email: directory object
     * as the execution model's effective user. Missing required settings, or any error reading
     * them, become missingEmailConfig.
     */
    public void configureEmail(final FutureResultListener frl) throws DirectoryException {
        String host, port, login, password;

        SituateWorkflowInfo swi = getManager().getWorkflowInfo();

        AbstractVariableSet avs = null;

        try {
            avs = swi.getSubSet("settings");
        } catch (Exception ex) {
            throw new WorkflowException("missingEmailConfig");
        }

        try {
            host = (String) avs.getVariable("smtpHost");
            port = (String) avs.getVariable("smtpPort");
            login = (String) avs.getVariable("smtpLogin");
            password = (String) avs.getVariable("smtpPassword");

            // The SSL and debug settings default to no when absent.
            String ssl = "no";
            try {
                ssl = (String) avs.getVariable("smtpUseSsl");
            } catch (Exception e) {
            }
            final String useSSL = ssl;

            String debugEMail = "no";
            try {
                debugEMail = (String) avs.getVariable("debugEMail");
            } catch (Exception e) {
            }

            // The size limit is in megabytes and defaults to 1 when the setting is absent.
            String sizeLimit;
            try {
                sizeLimit = (String) avs.getVariable("smtpLimit");
            } catch (Exception ex) {
                sizeLimit = "1";
            }

            // Megabytes become bytes, with a floor of 1 MiB. For example, 5 gives 5,242,880; 0 or
            // an unparsable value gives 1,048,576.
            long v;
            try {
                v = Long.parseLong(sizeLimit);
                v = v * 1048576L;
            } catch (NumberFormatException ex) {
                v = 1;
            }
            final long limit = v > 1048576L ? v : 1048576L;

            // When a listener is given and host, port, login and password match the last values
            // sent, the listener completes at once and nothing is sent.
            if ((frl != null)
                && (host.equals(priorHost))
                && port.equals(priorPort)
                && login.equals(priorLogin)
                && password.equals(priorPassword)) {
                frl.onComplete(null);
                return;
            }

            final int dbg = (debugEMail != null
                && debugEMail.equalsIgnoreCase("yes")) ? 1 : 0;
            final String fhost = host;
            final String fport = port;
            final String flogin = login;
            final String fpassword = password;

            // The values are recorded as sent before the directory call is made.
            priorHost = host;
            priorPort = port;
            priorLogin = login;
            priorPassword = password;

            /*
             * Insure that errors are caught and put in the log.
             */

            try {
                // The directory call runs as a guarded operation. Any throwable from it, including
                // permission denial, is logged rather than propagated.
                GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser()) {

                    @Override
                    public Object run() {

                        DirName dn = null;
                        try {
                            dn = DirName.createFromString("/email:");
                        } catch (Exception e) {
                        }
                        /*
                         * If permission denied this will throw an exception.
                         */
                        log.info("calling set");

                        // Arguments are passed in the order host, port, login, password, debug
                        // flag (1 or 0), byte limit and SSL setting.
                        return em.getWorkflowInstance().getDirectory()
                            .execute(dn, frl, "set", new Object[]{fhost, fport,
                                    flogin, fpassword, dbg, limit, useSSL});
                    }
                };

                g.execute();

            } catch (Throwable t) {
                log.error("Unable to configure email", t);
            }

        } catch (Exception ex) {
            throw new WorkflowException("missingEmailConfig");
        }
    }
    /**
     * Computed once, on first use, by setDebug().
     */
    boolean debug = false;
    boolean trace = false;
    boolean isDebugSet = false;

    public boolean isTraceEnabled() {
        if (!isDebugSet) {
            setDebug();
        }
        return trace;
    }

    private void setDebug() {
        SituateProperties situateProperties = getManager().getSituateProperties();

        // Debug is on with option bit 4 or 8, or when the log_wf_<name> property enables debug.
        // Trace needs bit 8 or the trace property. Neither is recomputed if options change later.
        debug = ((w.getOptions() & 0xc) != 0)
            || (situateProperties != null && situateProperties.isDebugEnabled("log_wf_" + w.getName()));
        trace = ((w.getOptions() & 8) != 0)
            || (situateProperties != null && situateProperties.isTraceEnabled("log_wf_" + w.getName()));

        isDebugSet = true;
    }

    public boolean isDebugEnabled() {
        if (!isDebugSet) {
            setDebug();
        }
        return debug;
    }

    /**
     * True once anything has been cached for the type, even if not for the task being asked about.
     */
    public boolean isSearchCached(int objType) {
        return ((searchCache != null) && searchCache.containsKey(objType));
    }

    /**
     * Values are stored under the task name, or under task/key when a key is given; for example,
     * task Find with key host uses Find/host. A value already in the list is not added again.
     */
    public void addSearchCache(int objType, String taskName, String key, String value) {
        if (searchCache == null) {
            searchCache = new HashMap();
        }
        HashMap<String, ArrayList<String>> ske = searchCache.get(objType);
        if (ske == null) {
            ske = new HashMap();
            searchCache.put(objType, ske);
        }
        String taskKey = taskName;
        if (key != null && !key.isEmpty()) {
            taskKey += "/" + key;
        }
        ArrayList<String> a = ske.get(taskKey);
        if (a == null) {
            a = new ArrayList();
            ske.put(taskKey, a);
        }
        if (!a.contains(value)) {
            a.add(value);
        }
    }

    /**
     * Uses the same key rule as addSearchCache(). It returns the stored list itself, so changing
     * it changes the cache, and returns null when nothing is cached.
     */
    public ArrayList<String> getFromCache(int objType, String curName, String key) {
        if (searchCache != null) {
            HashMap<String, ArrayList<String>> ske = searchCache.get(objType);
            if (ske != null) {
                String taskKey = curName;
                if (key != null && !key.isEmpty()) {
                    taskKey += "/" + key;
                }
                ArrayList<String> a = ske.get(taskKey);
                return a;
            }
        }
        return null;
    }

    /**
     * The directory is <install>/logs/tasklogs/<workflowId>.<taskName>. It requires the thread's
     * context class loader to be a ModuleClassLoader.
     */
    public String getTaskLogDir(Workflow.TaskRef taskRef) {
        ModuleClassLoader mcl = (ModuleClassLoader) Thread.currentThread().getContextClassLoader();
        String logDir = mcl.getInstallPath() + "/logs/tasklogs/" + getWorkflow().getId() + "." + taskRef.getName();
        return logDir;
    }

    /**
     * Creates the task log directory, writes the workflow's days-to-keep into its policy file, and
     * returns a new unique .log path; a failed policy write is only logged.
     */
    public String getTaskLog(Workflow.TaskRef taskRef) {
        String logDir = getTaskLogDir(taskRef);
        File f = new File(logDir);
        f.mkdirs();
        String taskLog = logDir + "/" + getWorkflow().getName() + "." + SituateFactory.getInstance().makeGUID() + ".log";
        try {
            FileWriter fw = new FileWriter(logDir + "/policy");
            String dtk = "" + getWorkflow().getDaysToKeep();
            fw.write(dtk);
            fw.close();
        } catch (IOException ex) {
            log.error("Unable to update task log roll policy", ex);
        }
        return taskLog;
    }

    /**
     * Like getTaskLog() but returns a .txt path and leaves the policy file untouched.
     */
    public String getSubTaskLog(Workflow.TaskRef taskRef) {
        String logDir = getTaskLogDir(taskRef);
        File f = new File(logDir);
        f.mkdirs();
        String guid = SituateFactory.getInstance().makeGUID();
        String taskLog = logDir + "/" + getWorkflow().getName() + "." + guid + ".txt";

        return taskLog;
    }
}
