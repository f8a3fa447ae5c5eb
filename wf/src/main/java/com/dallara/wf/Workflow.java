/*
 * Declares the contract for a workflow definition: identity, ownership and approval state,
 * notification and run settings, the graph parts, dependency query and replace hooks, and cloning.
 * The nested classes are the saved graph parts: tasks, triggers, edges, refiners, annotations,
 * conditions, approval entries and tags. Each part writes its fields as JSON under the field
 * names, and decodeJSON reads the same keys back. The clone of each part starting with TaskRef,
 * through ConditionRef, copies the part and then gives the copy its own clone of the config
 * object, so the config can be changed on the copy without reaching the source.
 */
package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.config.GlobalTriggerConfig;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.config.TriggerConfigObject;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A workflow definition (implemented by WorkflowImpl). The nested classes are the parts of the
 * graph as they are saved: XStream writes their field names as XML elements and encodeJSON writes
 * the same names as JSON keys.
 */
public interface Workflow extends JSONSupport, Cloneable {

    String getName();

    void setName(String name);

    String getId();

    void setId(String id);

    String getDescription();

    void setDescription(String description);

    String getKeywords();

    void setKeywords(String keywords);

    Tag[] getTags();

    void setTags(Tag[] tags);

    int getType();

    void setType(int t);

    String getEditorType();

    void setEditorType(String editorType);

    int getWorkflowDocumentVersion();

    void setWorkflowDocumentVersion(int version);

    String getQueueName();

    void setQueueName(String q);

    String getGroup();

    void setGroup(String g);

    String[] getGroups();

    String[] getSearchWorkflowGroups();

    String getContainedBy();

    void setContainedBy(String refersTo);

    String getCopyOf();

    void setCopyOf(String copyOf);

    Acl getAcl();

    void setAcl(Acl acl);

    String getRunAsUser();

    void setRunAsUser(String s);

    int getProtect();

    void setProtect(int p);

    String getSubmittedBy();

    void setSubmittedBy(String submittedBy);

    String getApprovedBy();

    void setApprovedBy(String approvedBy);

    Date getTimeApproved();

    void setTimeApproved(Date timeApproved);

    Date getTimeSubmitted();

    void setTimeSubmitted(Date timeSubmitted);

    List<ApprovalEntry> getApprovals();

    /**
     * WorkflowImpl does not append a second entry for a user already present. It updates that
     * entry's time and groups when the new entry is later.
     */
    void addApproval(ApprovalEntry ae);

    List<ApprovalRequirement> getMetRequirements();

    /**
     * WorkflowImpl ignores a null requirement and one already in the list, as judged by
     * ApprovalRequirement.equals.
     */
    void addMetRequirement(ApprovalRequirement approvalRequirement);

    /**
     * WorkflowImpl clears the approval entries in place. It does not replace the list.
     */
    void removeApprovalsOnSubmission();

    /**
     * WorkflowImpl returns a clone with the submission, approval and last-run fields cleared,
     * trigger runtime data dropped and empty approval lists. It returns null if cloning fails.
     */
    Workflow copyForNew();

    String getTimeZone();

    void setTimeZone(String v);

    int getDaysToKeep();

    void setDaysToKeep(int v);

    int getCleanup();

    void setCleanup(int cleanup);

    boolean isAutoDelete();

    void setAutoDelete(boolean autoDelete);

    int getConfirm();

    void setConfirm(int confirm);

    int getOptions();

    void setOptions(int options);

    int getAlert();

    void setAlert(int x);

    int getAdministrativeDisableMask();

    void setAdministrativeDisableMask(int mask);

    boolean getSystemdEnabled();

    void setSystemdEnabled(boolean state);

    /**
     * WorkflowImpl writes the same "true" or "false" text into every trigger's enabled flag. The
     * workflow itself keeps no separate enabled state.
     */
    void setEnableWorkflow(boolean enable);

    /**
     * Most instances that may run at once; 0 means no limit.
     */
    int getLimitConcurrency();

    TriggerVarMap getGlobalVars();

    void setGlobalVars(TriggerVarMap t);

    GlobalTriggerConfig getGlobalTriggerConfig();

    void setGlobalTriggerConfig(GlobalTriggerConfig config);

    WorkflowAuxData getAuxData();

    void setAuxData(WorkflowAuxData auxData);

    int getNotify();

    void setNotify(int notify);

    String getNotifyWho();

    void setNotifyWho(String notifyWho);

    String getNotifyWorkflow();

    void setNotifyWorkflow(String notifyWorkflow);

    String getNotifyWorkflowTrigger();

    void setNotifyWorkflowTrigger(String triggerName);

    Date getLastRun();

    void setLastRun(Date lastRun);

    Date getNextRun();

    void setNextRun(Date nextRun);

    String getLastRunBy();

    void setLastRunBy(String s);

    boolean isContainsChanges();

    void setContainsChanges(boolean containsChanges);

    List<TaskRef> getTasks();

    void setTasks(List<TaskRef> tasks);

    void addTask(TaskRef tr);

    List<TriggerRef> getTriggers();

    void setTriggers(List<TriggerRef> triggers);

    void addTrigger(TriggerRef tr);

    List<EdgeRef> getEdges();

    void setEdges(List<EdgeRef> edges);

    void addEdge(EdgeRef r);

    List<AnnotationRef> getAnnotations();

    void setAnnotations(List<AnnotationRef> a);

    void addAnnotation(AnnotationRef r);

    List<RefinerRef> getRefiners();

    void setRefiners(List<RefinerRef> refiners);

    void addRefiner(RefinerRef r);

    /**
     * WorkflowImpl returns true as soon as one trigger's config is a ScheduleTriggerConfigObject.
     */
    boolean hasSchedule();

    boolean hasAction();

    /**
     * WorkflowImpl returns null rather than an empty array when nothing matches, so callers must
     * check for null.
     */
    Dependency[] findDependencies(DependencyQuery query);

    void queryDependencies(DependencyQueryEngine e);

    void replace(ReplaceSession e);

    /**
     * Appends to the caller's list without clearing it.
     */
    void findRuntimeResources(List<RuntimeResource> resources);

    Object clone() throws CloneNotSupportedException;

    /**
     * A task of the workflow: its name, the class that runs it, its config and its place in the
     * editor.
     */
    class TaskRef implements JSONSupport, Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        /**
         * Name of the task within its workflow, returned by both getTaskName and getName.
         */
        private String taskName;
        private String taskClassname;
        /**
         * May be null. clone, encodeJSON and decodeJSON all accept a missing config.
         */
        private WorkflowConfigObject taskConfig;
        private String containingGroup;
        private String executionModelName;
        /**
         * x and y are the editor coordinates. They start at 0.0 and only setX, setY or decodeJSON
         * change them.
         */
        private double x;
        private double y;

        /**
         * Leaves every field null or 0 until the setters or decodeJSON fill it.
         */
        public TaskRef() {
        }

        /**
         * containingGroup and executionModelName stay null, and x and y stay 0.0.
         */
        public TaskRef(String taskName, String taskClassname, WorkflowConfigObject taskConfig) {
            this.taskName = taskName;
            this.taskClassname = taskClassname;
            this.taskConfig = taskConfig;
        }

        public String getTaskName() {
            return taskName;
        }

        public void setTaskName(String taskName) {
            this.taskName = taskName;
        }

        /**
         * Returns the same field as getTaskName.
         */
        public String getName() {
            return taskName;
        }

        public String getTaskClassname() {
            return taskClassname;
        }

        public WorkflowConfigObject getTaskConfig() {
            return taskConfig;
        }

        public String getContainingGroup() {
            return containingGroup;
        }

        public void setContainingGroup(String containingGroup) {
            this.containingGroup = containingGroup;
        }

        /**
         * Class name of the execution model that runs this task; null means the default.
         */
        public String getExecutionModelName() {
            return executionModelName;
        }

        public void setX(double x) {
            this.x = x;
        }

        public void setY(double y) {
            this.y = y;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Object.clone copies the strings and doubles. Strings are immutable, so only the
            // config needs its own copy.
            TaskRef r = (TaskRef) super.clone();
            // A null config stays null in the copy instead of being cloned.
            if (taskConfig != null) {
                r.taskConfig = (WorkflowConfigObject) taskConfig.clone();
            }
            return r;
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            // The key names must match those read in decodeJSON. Renaming one side alone breaks
            // the round trip.
            return b.startObject().append("taskName", taskName)
                    .append("taskClassname", taskClassname)
                    .append("taskConfig", taskConfig)
                    .append("containingGroup", containingGroup)
                    .append("executionModelName", executionModelName)
                    .append("x", x).append("y", y)
                    .endObject();
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            // Every field is assigned from the reader, so a reused object keeps nothing from its
            // earlier state.
            taskName = jb.readString("taskName");
            taskClassname = jb.readString("taskClassname");
            taskConfig = (WorkflowConfigObject) jb.readObject(WorkflowConfigObject.class, "taskConfig");
            containingGroup = jb.readString("containingGroup");
            executionModelName = jb.readString("executionModelName");
            x = jb.readDouble("x");
            y = jb.readDouble("y");
            return jb;
        }
    }

    /**
     * A trigger of the workflow. The enabled flag is kept as the text "true" or "false".
     */
    class TriggerRef implements JSONSupport, Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        private String triggerName;
        private String triggerClassname;
        private WorkflowConfigObject triggerConfig;
        /**
         * A trigger built by either constructor starts enabled. decodeJSON and setTriggerEnabled
         * can replace this with any string, including null.
         */
        private String triggerEnabled = "true";
        /**
         * Runtime data for successful and failed runs. clone shares these objects with the source,
         * and copyForNew in WorkflowImpl sets them to null on the copy.
         */
        private ExecutionTimeData runtimeDataSuccess;
        private ExecutionTimeData runtimeDataFailure;
        private double x;
        private double y;

        public TriggerRef() {
        }

        /**
         * triggerEnabled keeps its "true" default, and x and y stay 0.0.
         */
        public TriggerRef(String triggerName, String triggerClassname, WorkflowConfigObject triggerConfig) {
            this.triggerName = triggerName;
            this.triggerClassname = triggerClassname;
            this.triggerConfig = triggerConfig;
        }

        public String getTriggerName() {
            return triggerName;
        }

        public void setTriggerName(String triggerName) {
            this.triggerName = triggerName;
        }

        public String getName() {
            return triggerName;
        }

        public String getTriggerClassname() {
            return triggerClassname;
        }

        public WorkflowConfigObject getTriggerConfig() {
            return triggerConfig;
        }

        public void setTriggerConfig(WorkflowConfigObject triggerConfig) {
            this.triggerConfig = triggerConfig;
        }

        public String getTriggerEnabled() {
            return triggerEnabled;
        }

        public void setTriggerEnabled(String triggerEnabled) {
            this.triggerEnabled = triggerEnabled;
        }

        public boolean isTriggerEnabled() {
            // Case-insensitive: "TRUE" and "True" count as enabled. Null, "yes" or "1" count as
            // disabled.
            return "true".equalsIgnoreCase(triggerEnabled);
        }

        /**
         * A manual trigger is one run by the ManualTrigger class.
         */
        public boolean isTriggerManual() {
            // Matches by suffix, so any class name ending in "ManualTrigger" counts, whatever its
            // package. A null class name gives false.
            return triggerClassname != null && triggerClassname.endsWith("ManualTrigger");
        }

        public boolean isTriggerSchedule() {
            // instanceof is false for a null config, so a trigger without config is never a
            // schedule trigger.
            return triggerConfig instanceof ScheduleTriggerConfigObject;
        }

        /**
         * True when the trigger passes variables to the workflow (its var map has entries) and
         * its kind needs a run-as user to compute them.
         */
        public boolean isTriggerRequiresVariables() {
            // A null config or one that is not a TriggerConfigObject has no var map to check, so
            // the result is false.
            if (!(triggerConfig instanceof TriggerConfigObject)) {
                return false;
            }
            TriggerConfigObject tc = (TriggerConfigObject) triggerConfig;
            TriggerVarMap map = tc.getTriggerVarMap();
            // All three checks must pass. For example, a config whose requiresRunAsUser is true
            // and whose map holds two entries gives true. The same config with an empty or null
            // list gives false.
            return tc.requiresRunAsUser() && map != null && map.getList() != null && !map.getList().isEmpty();
        }

        public ExecutionTimeData getRuntimeDataSuccess() {
            return runtimeDataSuccess;
        }

        public void setRuntimeDataSuccess(ExecutionTimeData runtimeDataSuccess) {
            this.runtimeDataSuccess = runtimeDataSuccess;
        }

        public ExecutionTimeData getRuntimeDataFailure() {
            return runtimeDataFailure;
        }

        public void setRuntimeDataFailure(ExecutionTimeData runtimeDataFailure) {
            this.runtimeDataFailure = runtimeDataFailure;
        }

        public void setX(double x) {
            this.x = x;
        }

        public void setY(double y) {
            this.y = y;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Object.clone copies the runtime data references, so the copy and source share those
            // objects until one side reassigns them. Only the config is cloned.
            TriggerRef r = (TriggerRef) super.clone();
            if (triggerConfig != null) {
                r.triggerConfig = (WorkflowConfigObject) triggerConfig.clone();
            }
            return r;
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            // The enabled flag is written as its stored text, not as a boolean. Keys must match
            // decodeJSON.
            return b.startObject().append("triggerName", triggerName)
                    .append("triggerClassname", triggerClassname)
                    .append("triggerConfig", triggerConfig)
                    .append("triggerEnabled", triggerEnabled)
                    .append("runtimeDataSuccess", runtimeDataSuccess)
                    .append("runtimeDataFailure", runtimeDataFailure)
                    .append("x", x).append("y", y)
                    .endObject();
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            triggerName = jb.readString("triggerName");
            triggerClassname = jb.readString("triggerClassname");
            triggerConfig = (WorkflowConfigObject) jb.readObject(WorkflowConfigObject.class, "triggerConfig");
            // A missing or null value read here makes isTriggerEnabled return false.
            triggerEnabled = jb.readString("triggerEnabled");
            runtimeDataSuccess = (ExecutionTimeData) jb.readObject(ExecutionTimeData.class, "runtimeDataSuccess");
            runtimeDataFailure = (ExecutionTimeData) jb.readObject(ExecutionTimeData.class, "runtimeDataFailure");
            x = jb.readDouble("x");
            y = jb.readDouble("y");
            return jb;
        }
    }

    /**
     * An edge from a trigger or task to a task. The config may be null.
     */
    class EdgeRef implements JSONSupport, Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        /**
         * Name of the edge, also returned by getName.
         */
        private String edgeName;
        private String edgeClassname;
        /**
         * fromTask and toTask are the names of the edge's two ends, stored as plain strings.
         * Nothing in this class checks that they exist in the workflow.
         */
        private String fromTask;
        private String toTask;
        /**
         * May be null. clone, WorkflowImpl's query and replace methods all skip or keep a null
         * config.
         */
        private WorkflowConfigObject edgeConfigObject;

        public EdgeRef() {
        }

        /**
         * All five values are stored as given, with no checks.
         */
        public EdgeRef(String edgeName, String edgeClassname, String fromTask, String toTask,
                WorkflowConfigObject edgeConfigObject) {
            this.edgeName = edgeName;
            this.edgeClassname = edgeClassname;
            this.fromTask = fromTask;
            this.toTask = toTask;
            this.edgeConfigObject = edgeConfigObject;
        }

        public String getEdgeName() {
            return edgeName;
        }

        public void setEdgeName(String edgeName) {
            this.edgeName = edgeName;
        }

        public String getName() {
            return edgeName;
        }

        public String getEdgeClassname() {
            return edgeClassname;
        }

        public String getFromTask() {
            return fromTask;
        }

        public void setFromTask(String fromTask) {
            this.fromTask = fromTask;
        }

        public String getToTask() {
            return toTask;
        }

        public void setToTask(String toTask) {
            this.toTask = toTask;
        }

        public WorkflowConfigObject getEdgeConfigObject() {
            return edgeConfigObject;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // The names are immutable strings, so cloning the config is enough to make the copy
            // independent.
            EdgeRef r = (EdgeRef) super.clone();
            if (edgeConfigObject != null) {
                r.edgeConfigObject = (WorkflowConfigObject) edgeConfigObject.clone();
            }
            return r;
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            // Keys must match the names read in decodeJSON.
            return b.startObject().append("edgeName", edgeName)
                    .append("edgeClassname", edgeClassname)
                    .append("fromTask", fromTask).append("toTask", toTask)
                    .append("edgeConfigObject", edgeConfigObject)
                    .endObject();
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            edgeName = jb.readString("edgeName");
            edgeClassname = jb.readString("edgeClassname");
            fromTask = jb.readString("fromTask");
            toTask = jb.readString("toTask");
            edgeConfigObject = (WorkflowConfigObject) jb.readObject(WorkflowConfigObject.class, "edgeConfigObject");
            return jb;
        }
    }

    /**
     * A refiner: a named class with its config that turns task output into variables.
     */
    class RefinerRef implements JSONSupport, Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        /**
         * Within this class, only decodeJSON sets refinerName and refinerConfig. refinerClassname
         * also has a setter.
         */
        private String refinerName;
        private String refinerClassname;
        private WorkflowConfigObject refinerConfig;

        public RefinerRef() {
        }

        public String getRefinerName() {
            return refinerName;
        }

        public String getRefinerClassname() {
            return refinerClassname;
        }

        public void setRefinerClassname(String refinerClassname) {
            this.refinerClassname = refinerClassname;
        }

        public WorkflowConfigObject getRefinerConfig() {
            return refinerConfig;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // A null config stays null. Otherwise the copy gets its own config.
            RefinerRef r = (RefinerRef) super.clone();
            if (refinerConfig != null) {
                r.refinerConfig = (WorkflowConfigObject) refinerConfig.clone();
            }
            return r;
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            // Keys must match the names read in decodeJSON.
            return b.startObject().append("refinerName", refinerName)
                    .append("refinerClassname", refinerClassname)
                    .append("refinerConfig", refinerConfig)
                    .endObject();
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            refinerName = jb.readString("refinerName");
            refinerClassname = jb.readString("refinerClassname");
            refinerConfig = (WorkflowConfigObject) jb.readObject(WorkflowConfigObject.class, "refinerConfig");
            return jb;
        }
    }

    /**
     * An editor annotation (arrow, text box).
     */
    class AnnotationRef implements JSONSupport, Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        /**
         * Annotations are identified by this id, not by a name like the other parts.
         */
        private String id;
        private String classname;
        /**
         * The config is typed as AnnotationConfigObject, not WorkflowConfigObject, so both clone
         * and decodeJSON cast to that type.
         */
        private AnnotationConfigObject annotationConfigObject;

        public AnnotationRef() {
        }

        public String getId() {
            return id;
        }

        public String getClassname() {
            return classname;
        }

        public AnnotationConfigObject getAnnotationConfigObject() {
            return annotationConfigObject;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            AnnotationRef r = (AnnotationRef) super.clone();
            if (annotationConfigObject != null) {
                // A null config stays null. Otherwise the copy gets its own config.
                r.annotationConfigObject = (AnnotationConfigObject) annotationConfigObject.clone();
            }
            return r;
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            // Keys must match the names read in decodeJSON.
            return b.startObject().append("id", id).append("classname", classname)
                    .append("annotationConfigObject", annotationConfigObject)
                    .endObject();
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            id = jb.readString("id");
            classname = jb.readString("classname");
            annotationConfigObject = (AnnotationConfigObject) jb.readObject(AnnotationConfigObject.class,
                    "annotationConfigObject");
            return jb;
        }
    }

    /**
     * A condition attached to a task (for example an Unless condition).
     */
    class ConditionRef implements JSONSupport, Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        /**
         * The only field. It has no setter here, so only decodeJSON fills it.
         */
        private WorkflowConfigObject conditionConfig;

        public ConditionRef() {
        }

        public WorkflowConfigObject getConditionConfig() {
            return conditionConfig;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // A null config stays null. Otherwise the copy gets its own config.
            ConditionRef r = (ConditionRef) super.clone();
            if (conditionConfig != null) {
                r.conditionConfig = (WorkflowConfigObject) conditionConfig.clone();
            }
            return r;
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            // The one key must match the name read in decodeJSON.
            return b.startObject().append("conditionConfig", conditionConfig).endObject();
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            conditionConfig = (WorkflowConfigObject) jb.readObject(WorkflowConfigObject.class, "conditionConfig");
            return jb;
        }
    }

    /**
     * One approval of the workflow: who approved, when (milliseconds) and with which groups.
     */
    class ApprovalEntry implements JSONSupport, Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        /**
         * Must be non-null once the entry is in a workflow, because WorkflowImpl calls equals and
         * split on it.
         */
        private String user;
        /**
         * Milliseconds since the epoch, as from Date.getTime. 0 means no time was given.
         */
        private long timeApplied;
        /**
         * Groups the user held when approving. May be null.
         */
        private String[] groups;

        public ApprovalEntry() {
        }

        /**
         * A null date leaves timeApplied at 0.
         */
        public ApprovalEntry(String user, Date timeApplied, String[] groups) {
            // The groups array is stored as given, not copied, so later edits by the caller show
            // through.
            this.user = user;
            if (timeApplied != null) {
                this.timeApplied = timeApplied.getTime();
            }
            this.groups = groups;
        }

        public String getUser() {
            return user;
        }

        public long getTimeApplied() {
            return timeApplied;
        }

        /**
         * Used together with setGroups when a newer approval from the same user refreshes this
         * entry.
         */
        public void setTimeApplied(long timeApplied) {
            this.timeApplied = timeApplied;
        }

        /**
         * Returns the stored array itself, so changing its elements changes this entry.
         */
        public String[] getGroups() {
            return groups;
        }

        public void setGroups(String[] groups) {
            this.groups = groups;
        }

        /**
         * Unlike the other parts, this clone declares no checked exception. The class is
         * Cloneable, so Object.clone does not throw, and the catch only satisfies the compiler.
         */
        @Override
        public Object clone() {
            try {
                ApprovalEntry e = (ApprovalEntry) super.clone();
                if (groups != null) {
                    // The copy gets its own array. The group strings are shared, since strings are
                    // immutable.
                    e.groups = groups.clone();
                }
                return e;
            } catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            // timeApplied is written as a number of milliseconds, not as a date string. Keys must
            // match decodeJSON.
            return b.startObject().append("user", user).append("timeApplied", timeApplied)
                    .append("groups", groups).endObject();
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            user = jb.readString("user");
            timeApplied = jb.readLong("timeApplied");
            // readObjectArray is cast to String[], so the reader must build an array of that
            // runtime type for the cast to succeed.
            groups = (String[]) jb.readObjectArray(String.class, "groups");
            return jb;
        }
    }

    /**
     * A key/value tag; the value may be null.
     */
    class Tag implements JSONSupport, Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        /**
         * key has no setter. Only the constructor or decodeJSON set it.
         */
        private String key;
        private String value;

        public Tag() {
        }

        /**
         * Both values are stored as given. A null value is allowed.
         */
        public Tag(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Both fields are immutable strings, so a shallow copy is independent of the source.
            return super.clone();
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            // A null value is written as given. Keys must match decodeJSON.
            return b.startObject().append("key", key).append("value", value).endObject();
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            key = jb.readString("key");
            value = jb.readString("value");
            return jb;
        }
    }
}
