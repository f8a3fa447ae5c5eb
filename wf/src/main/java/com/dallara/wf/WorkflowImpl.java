/*
 * Holds one workflow definition, made of its task, trigger, edge, annotation and refiner lists
 * plus its schedule, notification, approval, ACL and grouping settings, and moves that state in
 * and out of JSON through encodeJSON and decodeJSON. clone deep-copies the child lists, tags,
 * dates, ACL and aux data, and copyForNew builds on it to produce a copy with no submission,
 * approval or run history. queryDependencies, replace and findDependencies each handle the
 * workflow's own fields first and then pass the same engine, session or query to the config
 * objects of its children. equals and hashCode depend on the id alone. The trigger list and the
 * met-requirement list also serve as locks in the methods that synchronize on them.
 */
package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NoJSONMemberException;
import com.dallara.situate.PrincipalName;
import com.dallara.wf.config.GlobalTriggerConfig;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Java serialization uses the fixed serialVersionUID declared below and skips the transient
 * lastRunBy and nextRun; Cloneable supports the overridden clone.
 */
public class WorkflowImpl implements Workflow, Serializable, Cloneable {

    /**
     * Leaves id and name null and relies on the field initializers: empty child lists, type 1,
     * cleanup 30, document version 8 and systemdEnabled true.
     */
    public WorkflowImpl() {
    }

    public WorkflowImpl(String id, String name) {
        this.name = name;
        // An id over 36 characters is cut to its first 35, so a 40-character id keeps 35
        // characters while a 36-character id is kept whole; setId applies the same rule.
        if (id != null && id.length() > 36) {
            this.id = id.substring(0, 35);
        } else {
            this.id = id;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Returns the list itself rather than a copy, so a caller that adds or removes items changes
     * this workflow; the other child-list getters behave the same way.
     */
    @Override
    public List<TaskRef> getTasks() {
        return tasks;
    }

    @Override
    public List<TriggerRef> getTriggers() {
        return triggers;
    }

    @Override
    public List<EdgeRef> getEdges() {
        return edges;
    }

    @Override
    public List<AnnotationRef> getAnnotations() {
        return annotations;
    }

    @Override
    public List<RefinerRef> getRefiners() {
        return refiners;
    }

    @Override
    public Workflow copyForNew() {
        try {
            // Starts from a full deep clone so that tasks, triggers and the other children can be
            // edited in the copy without touching the source, then clears everything that
            // describes the source's history.
            WorkflowImpl copyOfWorkflow = (WorkflowImpl) clone();
            copyOfWorkflow.setSubmittedBy(null);
            copyOfWorkflow.setApprovedBy(null);
            copyOfWorkflow.setTimeApproved(null);
            copyOfWorkflow.setTimeSubmitted(null);
            copyOfWorkflow.setLastRun(null);
            List<Workflow.TriggerRef> trs = copyOfWorkflow.getTriggers();
            if (trs != null) {
                for (Workflow.TriggerRef tr : trs) {
                    // Trigger runtime results belong to the source's past runs, so each cloned
                    // trigger starts with none.
                    tr.setRuntimeDataFailure(null);
                    tr.setRuntimeDataSuccess(null);
                }
            }
            // clone never reassigns metRequirements, so the copy would otherwise share that list
            // with the source; fresh empty lists also drop the approvals that clone copied.
            copyOfWorkflow.approvals = new ArrayList<>();
            copyOfWorkflow.metRequirements = new ArrayList<>();
            return copyOfWorkflow;
        } catch (CloneNotSupportedException ex) {
            // Callers receive null instead of an exception if cloning is refused.
            return null;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field by reference; the lines below replace the mutable ones
        // with copies and re-set the String and primitive ones to the same values. Fields not
        // handled below, such as metRequirements, globalVars, autoDelete and containsChanges, keep
        // what super.clone copied, so metRequirements remains one list shared with the source.
        WorkflowImpl w = (WorkflowImpl) super.clone();
        w.id = id;
        w.name = name;
        w.timeZone = timeZone;
        w.protect = protect;
        w.daysToKeep = daysToKeep;
        w.alert = alert;
        w.systemdEnabled = systemdEnabled;
        w.administrativeDisableMask = administrativeDisableMask;
        w.copyOf = copyOf;

        /* tasks */
        w.tasks = new ArrayList<>();
        // tasks, triggers and edges are iterated with no null check, so they must be non-null
        // here; each element is cloned, which means edits to the copy's children do not reach the
        // source.
        for (TaskRef r : tasks) {
            w.tasks.add((TaskRef) r.clone());
        }

        /* triggers */
        w.triggers = new ArrayList<>();
        for (TriggerRef r : triggers) {
            w.triggers.add((TriggerRef) r.clone());
        }

        /* edges */
        w.edges = new ArrayList<>();
        for (EdgeRef r : edges) {
            w.edges.add((EdgeRef) r.clone());
        }

        /* annotations */
        w.annotations = new ArrayList<>();
        // A null annotation or refiner list becomes an empty list in the copy, not null.
        if (annotations != null) {
            for (AnnotationRef r : annotations) {
                w.annotations.add((AnnotationRef) r.clone());
            }
        }

        /* refiners */
        w.refiners = new ArrayList<>();
        if (refiners != null) {
            for (RefinerRef r : refiners) {
                w.refiners.add((RefinerRef) r.clone());
            }
        }

        /* approvals */
        if (approvals != null) {
            // When approvals is null this block is skipped, and the copy keeps the null that
            // super.clone copied.
            w.approvals = new ArrayList<>();
            for (ApprovalEntry a : approvals) {
                w.approvals.add((ApprovalEntry) a.clone());
            }
        }

        // Builds a new array of cloned Tag objects, so editing or replacing a tag in the copy
        // leaves the source's tags unchanged.
        if (tags != null) {
            w.tags = new Tag[tags.length];
            for (int i = 0; i < tags.length; i++) {
                w.tags[i] = (Tag) tags[i].clone();
            }
        }

        w.confirm = confirm;
        w.notify = notify;
        w.cleanup = cleanup;
        w.notifyWho = notifyWho;
        w.notifyWorkflow = notifyWorkflow;
        w.notifyWorkflowTrigger = notifyWorkflowTrigger;
        w.submittedBy = submittedBy;
        w.approvedBy = approvedBy;

        // Date is mutable, so each timestamp is cloned rather than shared; a null timestamp stays
        // null.
        if (timeApproved != null) {
            w.timeApproved = (java.util.Date) timeApproved.clone();
        } else {
            w.timeApproved = null;
        }

        if (timeSubmitted != null) {
            w.timeSubmitted = (java.util.Date) timeSubmitted.clone();
        } else {
            w.timeSubmitted = null;
        }

        if (lastRun != null) {
            w.lastRun = (java.util.Date) lastRun.clone();
        } else {
            w.lastRun = null;
        }

        if (nextRun != null) {
            w.nextRun = (java.util.Date) nextRun.clone();
        } else {
            w.nextRun = null;
        }

        // The ACL is cloned so that permission edits on the copy stay out of the source.
        if (acl != null) {
            w.acl = (Acl) acl.clone();
        } else {
            w.acl = null;
        }

        w.keywords = keywords;

        if (globalTriggerConfig != null) {
            w.globalTriggerConfig = (GlobalTriggerConfig) globalTriggerConfig.
                    clone();
        } else {
            w.globalTriggerConfig = null;
        }

        w.type = type;
        w.workflowDocumentVersion = workflowDocumentVersion;
        if (queueName != null) {
            w.queueName = queueName;
        } else {
            w.queueName = null;
        }

        if (description != null) {
            w.description = description;
        } else {
            w.description = null;
        }

        // Builds a new array, so the copy can replace its groups without affecting the source; the
        // Strings themselves are immutable and can be shared.
        if (groups != null) {
            w.groups = new String[groups.length];
            for (int i = 0; i < groups.length; i++) {
                if (groups[i] != null) {
                    w.groups[i] = groups[i];
                } else {
                    w.groups[i] = null;
                }
            }
        } else {
            w.groups = null;
        }

        if (editorType == null) {
            w.editorType = null;
        } else {
            w.editorType = editorType;
        }

        w.options = options;
        w.runAsUser = runAsUser;

        if (auxData != null) {
            try {
                // If the aux data refuses to clone, the exception is swallowed and the copy keeps
                // the source's auxData reference from super.clone.
                w.auxData = (WorkflowAuxData) auxData.clone();
            } catch (CloneNotSupportedException e) {
            }
        } else {
            w.auxData = null;
        }

        w.containedBy = containedBy;

        w.cleanupImmediatly = cleanupImmediatly;
        w.limitConcurrency = limitConcurrency;

        return w;
    }

    @Override
    public String getEditorType() {
        return editorType;
    }

    @Override
    public void setEditorType(String editorType) {
        this.editorType = editorType;
    }

    @Override
    public void addTask(TaskRef tr) {
        // Appends straight to the live list without checking for null or duplicates; the other add
        // methods do the same.
        tasks.add(tr);
    }

    @Override
    public void addTrigger(TriggerRef tr) {
        triggers.add(tr);
    }

    @Override
    public void addEdge(EdgeRef r) {
        edges.add(r);
    }

    @Override
    public void addAnnotation(AnnotationRef r) {
        annotations.add(r);
    }

    public void addRefiner(RefinerRef r) {
        refiners.add(r);
    }

    @Override
    public boolean equals(Object obj) {
        // Returns true for any Workflow implementation whose id equals this one, so two
        // differently edited objects with the same id compare equal.
        if (this == obj) {
            return true;
        }
        if (obj instanceof Workflow) {
            if (((Workflow) obj).getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the id, matching equals: the result is 79*7 + id.hashCode(), that is 553 +
        // id.hashCode(), or 553 when id is null.
        int hash = 7;
        hash = 79 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean isContainsChanges() {
        return containsChanges;
    }

    @Override
    public void setContainsChanges(boolean containsChanges) {
        this.containsChanges = containsChanges;
    }

    @Override
    public java.util.Date getLastRun() {
        return lastRun;
    }

    @Override
    public java.util.Date getNextRun() {
        return nextRun;
    }

    /**
     * Returns the comma separated approvers (without their realm) when
     * approval entries exist, otherwise the stored approver.
     */
    @Override
    public String getApprovedBy() {
        // Whenever at least one approval entry exists, the stored approvedBy field is ignored.
        List<ApprovalEntry> entries = getApprovals();

        if (entries != null && entries.size() > 0) {
            StringBuilder approvedByList = new StringBuilder();

            for (ApprovalEntry e : entries) {
                // Keeps only the text before the first '@', so the entries "alice@REALM" and "bob"
                // produce "alice,bob".
                String[] user = e.getUser().split("@");

                // An empty builder marks the first name, which keeps a comma from appearing before
                // it.
                if (approvedByList.length() == 0) {
                    approvedByList = new StringBuilder(user[0]);
                } else {
                    approvedByList.append(",").append(user[0]);
                }
            }

            return approvedByList.toString();
        }

        return approvedBy;
    }

    @Override
    public java.util.Date getTimeApproved() {
        return timeApproved;
    }

    @Override
    public String getSubmittedBy() {
        return submittedBy;
    }

    @Override
    public java.util.Date getTimeSubmitted() {
        return timeSubmitted;
    }

    @Override
    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    @Override
    public void setLastRun(java.util.Date lastRun) {
        this.lastRun = lastRun;
    }

    @Override
    public void setNextRun(java.util.Date nextRun) {
        this.nextRun = nextRun;
    }

    @Override
    public void setSubmittedBy(String submittedBy) {
        this.submittedBy = submittedBy;
    }

    @Override
    public void setTimeApproved(java.util.Date timeApproved) {
        this.timeApproved = timeApproved;
    }

    @Override
    public void setTimeSubmitted(java.util.Date timeSubmitted) {
        this.timeSubmitted = timeSubmitted;
    }

    @Override
    public int getCleanup() {
        return cleanup;
    }

    @Override
    public void setCleanup(int cleanup) {
        this.cleanup = cleanup;
    }

    @Override
    public int getConfirm() {
        return confirm;
    }

    @Override
    public void setConfirm(int confirm) {
        this.confirm = confirm;
    }

    @Override
    public int getNotify() {
        return notify;
    }

    @Override
    public void setNotify(int notify) {
        this.notify = notify;
    }

    @Override
    public String getNotifyWho() {
        return notifyWho;
    }

    @Override
    public void setNotifyWho(String notifyWho) {
        this.notifyWho = notifyWho;
    }

    @Override
    public String getNotifyWorkflow() {
        return notifyWorkflow;
    }

    @Override
    public void setNotifyWorkflow(String notifyWorkflow) {
        this.notifyWorkflow = notifyWorkflow;
    }

    @Override
    public String getNotifyWorkflowTrigger() {
        return notifyWorkflowTrigger;
    }

    @Override
    public void setNotifyWorkflowTrigger(String triggerName) {
        this.notifyWorkflowTrigger = triggerName;
    }

    @Override
    public void setEdges(List<EdgeRef> edges) {
        this.edges = edges;
    }

    @Override
    public void setAnnotations(List<AnnotationRef> a) {
        this.annotations = a;
    }

    @Override
    public void setTasks(List<TaskRef> tasks) {
        this.tasks = tasks;
    }

    @Override
    public void setTriggers(List<TriggerRef> triggers) {
        this.triggers = triggers;
    }

    @Override
    public void setRefiners(List<RefinerRef> refiners) {
        this.refiners = refiners;
    }

    @Override
    public String getLastRunBy() {
        return lastRunBy;
    }

    @Override
    public void setLastRunBy(String s) {
        this.lastRunBy = s;
    }

    @Override
    public void setId(String id) {
        if (id != null && id.length() > 36) {
            this.id = id.substring(0, 35);
        } else {
            this.id = id;
        }
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setAcl(Acl acl) {
        this.acl = acl;
    }

    @Override
    public Acl getAcl() {
        return acl;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int t) {
        // A zero is stored as 1, the field's default; any other value, negative ones included, is
        // stored as given.
        if (t == 0) {
            type = 1;
        } else {
            type = t;
        }
    }

    @Override
    public boolean hasSchedule() {
        // Holds the trigger list's lock while scanning, so it waits on setEnableWorkflow, which
        // locks the same list; it returns true at the first trigger whose config is a
        // ScheduleTriggerConfigObject.
        synchronized (triggers) {
            for (TriggerRef t : triggers) {
                WorkflowConfigObject obj = t.getTriggerConfig();
                if (obj instanceof ScheduleTriggerConfigObject) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasAction() {
        synchronized (triggers) {
            for (TriggerRef t : triggers) {
                String str = t.getTriggerClassname();
                // Compares the stored class-name string exactly, and every trigger must have a
                // non-null class name for this call to work.
                if (str.equals("com.dallara.wf.trigger.ActionTrigger")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getKeywords() {
        return keywords;
    }

    @Override
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    @Override
    public void setTags(Tag[] tags) {
        this.tags = tags;
    }

    @Override
    public Tag[] getTags() {
        return tags;
    }

    @Override
    public GlobalTriggerConfig getGlobalTriggerConfig() {
        return globalTriggerConfig;
    }

    @Override
    public void setGlobalTriggerConfig(GlobalTriggerConfig config) {
        this.globalTriggerConfig = config;
    }

    @Override
    public List<ApprovalEntry> getApprovals() {
        return approvals;
    }

    /**
     * Adds an approval entry, or refreshes an older entry of the same user.
     */
    @Override
    public void addApproval(ApprovalEntry ae) {
        boolean uniqueEntry = true;
        if (this.approvals == null) {
            this.approvals = new ArrayList<>();
        }
        // Every entry for the same user is checked, not only the first. An entry is refreshed only
        // when the new entry was applied later; if the new entry is older or has the same time, it
        // is dropped and nothing changes.
        for (ApprovalEntry e : approvals) {
            if (e.getUser().equals(ae.getUser())) {
                if (e.getTimeApplied() < ae.getTimeApplied()) {
                    e.setTimeApplied(ae.getTimeApplied());
                    e.setGroups(ae.getGroups());
                }
                // This is set even when the existing entry was not refreshed, so a user is never
                // listed twice through this method.
                uniqueEntry = false;
            }
        }
        // Reached when no entry of the same user exists, so the new entry is appended.
        if (uniqueEntry) {
            approvals.add(ae);
        }
    }

    @Override
    public List<ApprovalRequirement> getMetRequirements() {
        // The empty list returned for a null field is not stored, so adding to it does not change
        // this workflow.
        return metRequirements == null ? new ArrayList<>() : metRequirements;
    }

    @Override
    public void addMetRequirement(ApprovalRequirement approvalRequirement) {

        if (approvalRequirement == null) {
            return;
        }

        // Locks the list itself; contains relies on ApprovalRequirement's equals, so a requirement
        // that is equal to one already present is skipped.
        synchronized (metRequirements) {
            if (!metRequirements.contains(approvalRequirement)) {
                metRequirements.add(approvalRequirement);
            }
        }
    }

    @Override
    public void removeApprovalsOnSubmission() {
        // Clears the list in place; copies made through clone hold their own approval list and
        // keep their entries.
        approvals.clear();
    }

    @Override
    public int getWorkflowDocumentVersion() {
        return workflowDocumentVersion;
    }

    @Override
    public void setWorkflowDocumentVersion(int version) {
        // A zero or negative version is ignored and the previous value is kept, which is 8 on a
        // fresh instance.
        if (version > 0) {
            this.workflowDocumentVersion = version;
        }
    }

    @Override
    public String getQueueName() {
        return queueName;
    }

    @Override
    public void setQueueName(String q) {
        this.queueName = q;
    }

    @Override
    public void findRuntimeResources(List<RuntimeResource> resources) {
        // Appends to the caller's list and checks nothing for duplicates; children without a
        // config are skipped, and refiners and annotations are not visited at all.
        for (TaskRef t : tasks) {
            WorkflowConfigObject tc = t.getTaskConfig();
            if (tc == null) {
                continue;
            }
            tc.findRuntimeResources(resources);
        }
        for (TriggerRef t : triggers) {
            WorkflowConfigObject tc = t.getTriggerConfig();
            if (tc == null) {
                continue;
            }
            tc.findRuntimeResources(resources);
        }
        for (EdgeRef t : edges) {
            WorkflowConfigObject tc = t.getEdgeConfigObject();
            if (tc == null) {
                continue;
            }
            tc.findRuntimeResources(resources);
        }
        // Version 8, the field default, and later report runAsUser when it is set. Earlier
        // versions report the ACL's suid user instead, and on that path acl must be non-null. Both
        // paths add the resource with the same kind code, 4.
        if (this.getWorkflowDocumentVersion() >= 8) {
            if (runAsUser != null) {
                resources.add(new RuntimeResource(4, runAsUser));
            }
        } else {
            // older documents keep the run-as user in the ACL
            if (acl.isSuid()) {
                PrincipalName p = acl.getSuidUser();
                resources.add(new RuntimeResource(4, p.getName()));
            }
        }
    }

    @Override
    public void queryDependencies(DependencyQueryEngine e) {
        // Set before any test so the engine holds this workflow as current while the tests below
        // run.
        e.setCurrentWorkflow(this);
        if (runAsUser != null) {
            e.testMatch(DependencyQuery2.OBJ_USER, runAsUser);
        }
        // notifyWorkflow is tested for every notify value except 3.
        if (notify != 3) {
            e.testMatch(DependencyQuery2.OBJ_WORKFLOW, notifyWorkflow,
                    DependencyQuery2.ENTITY_NOTIFICATION);
        }
        e.testMatch(DependencyQuery2.OBJ_WORKFLOW_NAME, id, DependencyQuery2.ENTITY_WORKFLOW);
        e.testMatch(DependencyQuery2.OBJ_TIMEZONE, timeZone,
                DependencyQuery2.ENTITY_WORKFLOW);
        e.testMatch(DependencyQuery2.OBJ_EDITORTYPE, getEditorType(),
                DependencyQuery2.ENTITY_WORKFLOW);
        e.testMatch(DependencyQuery2.OBJ_WORKFLOW_GROUP, getGroup(), DependencyQuery2.ENTITY_WORKFLOW);
        if (auxData != null) {
            auxData.queryDependencies(e);
        }
        if (getKeywords() != null) {
            // Splits each token at its first '=': "env=prod,nightly" yields a key/value test for
            // ("env", "prod") and a plain test for "nightly", "a=b=c" yields key "a" with value
            // "b=c", and empty tokens such as those in "a,,b" are skipped.
            StringTokenizer t = new StringTokenizer(getKeywords(), ",");
            while (t.hasMoreTokens()) {
                String v = t.nextToken();
                int ix;
                if ((ix = v.indexOf('=')) != -1) {
                    String k = v.substring(0, ix);
                    String vv = v.substring(ix + 1);
                    e.testMatch(DependencyQuery2.OBJ_TAGS, k, vv,
                            DependencyQuery2.ENTITY_WORKFLOW);
                } else {
                    e.testMatch(DependencyQuery2.OBJ_TAGS, v,
                            DependencyQuery2.ENTITY_WORKFLOW);
                }
            }
        }
        // When the engine provides a base container, that container's tags are tested instead of
        // this workflow's own tags, which are then not tested at all.
        if (e.getWorkflowBaseContainer() != null) {
            for (Tag t : e.getWorkflowBaseContainer().getTags()) {
                e.testMatch(DependencyQuery2.OBJ_TAGS, t.getKey(), t.getValue(),
                        DependencyQuery2.ENTITY_WORKFLOW);
            }
        } else {
            if (getTags() != null) {
                for (Tag t : tags) {
                    e.testMatch(DependencyQuery2.OBJ_TAGS, t.getKey(), t.getValue(),
                            DependencyQuery2.ENTITY_WORKFLOW);
                }
            }
        }
        if (description != null) {
            e.testMatch(DependencyQuery2.OBJ_ANNOTATION, description,
                    DependencyQuery2.ENTITY_WORKFLOW);
        }
        e.testAcl(acl);
        for (TaskRef t : tasks) {
            // The current object changes before the null check, so a child without a config still
            // becomes current before it is skipped; the same order applies to each child loop
            // below.
            e.setCurrentObject(t);
            WorkflowConfigObject tc = t.getTaskConfig();
            if (tc == null) {
                continue;
            }
            tc.queryDependencies(e);
        }
        for (TriggerRef t : triggers) {
            e.setCurrentObject(t);
            WorkflowConfigObject tc = t.getTriggerConfig();
            if (tc == null) {
                continue;
            }
            tc.queryDependencies(e);
        }
        for (EdgeRef t : edges) {
            e.setCurrentObject(t);
            WorkflowConfigObject tc = t.getEdgeConfigObject();
            if (tc == null) {
                continue;
            }
            tc.queryDependencies(e);
        }
        for (RefinerRef t : refiners) {
            e.setCurrentObject(t);
            WorkflowConfigObject tc = t.getRefinerConfig();
            if (tc == null) {
                continue;
            }
            tc.queryDependencies(e);
        }
        for (AnnotationRef t : annotations) {
            e.setCurrentObject(t);
            AnnotationConfigObject tc = t.getAnnotationConfigObject();
            if (tc == null) {
                continue;
            }
            tc.queryDependencies(e);
        }
    }

    @Override
    public void replace(ReplaceSession e) {
        // Each string is replaced by whatever the session returns, and that can differ from the
        // input even when nothing matches.
        runAsUser = e.replaceString(DependencyQuery2.OBJ_USER, runAsUser);
        notifyWorkflow = e.replaceString(DependencyQuery2.OBJ_WORKFLOW,
                notifyWorkflow);
        timeZone = e.replaceString(DependencyQuery2.OBJ_TIMEZONE, timeZone);
        // getGroup passes only the first group, and setGroup stores the returned string as the
        // only group or clears groups when it is null; groups {"a","b"} therefore always end up
        // with at most one entry.
        setGroup(e.replaceString(DependencyQuery2.OBJ_WORKFLOW_GROUP, getGroup()));
        acl = e.replaceAcl(acl);
        // Unlike queryDependencies, this method does not pass annotations, keywords, tags,
        // description or auxData to the session.
        for (TaskRef t : tasks) {
            WorkflowConfigObject tc = t.getTaskConfig();
            if (tc == null) {
                continue;
            }
            tc.replace(e);
        }
        for (TriggerRef t : triggers) {
            WorkflowConfigObject tc = t.getTriggerConfig();
            if (tc == null) {
                continue;
            }
            tc.replace(e);
        }
        for (EdgeRef t : edges) {
            WorkflowConfigObject tc = t.getEdgeConfigObject();
            if (tc == null) {
                continue;
            }
            tc.replace(e);
        }
        for (RefinerRef t : refiners) {
            WorkflowConfigObject tc = t.getRefinerConfig();
            if (tc == null) {
                continue;
            }
            tc.replace(e);
        }
    }

    @Override
    public Dependency[] findDependencies(DependencyQuery query) {
        // The list is created only when something is found, so the method returns null rather than
        // an empty array when there are no matches.
        ArrayList<Dependency> list = null;
        for (TaskRef t : tasks) {
            WorkflowConfigObject tc = t.getTaskConfig();
            if (tc == null) {
                continue;
            }
            // Each child's config receives the workflow name and id and the child's own name, so
            // the results it returns can point back to both the workflow and the child.
            Dependency[] d = tc.findDependencies(this.name, this.id, t.
                    getTaskName(), query);

            if (d != null) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                Collections.addAll(list, d);
            }
        }
        for (TriggerRef t : triggers) {
            WorkflowConfigObject tc = t.getTriggerConfig();
            if (tc == null) {
                continue;
            }
            Dependency[] d = tc.findDependencies(this.name, this.id, t.
                    getTriggerName(), query);

            if (d != null) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                Collections.addAll(list, d);
            }
        }
        for (EdgeRef t : edges) {
            WorkflowConfigObject tc = t.getEdgeConfigObject();
            if (tc == null) {
                continue;
            }
            Dependency[] d = tc.findDependencies(this.name, this.id, t.
                    getEdgeName(), query);

            if (d != null) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                Collections.addAll(list, d);
            }
        }

        // principal queries also match the workflow's own ACL
        if (query.getType() == DependencyQuery2.OBJ_USER) {
            // For user queries acl must be non-null; owners, group owners and access entries are
            // matched by comparing their toString with the query name exactly.
            Acl acl = this.getAcl();
            boolean found = false;
            PrincipalName[] owners = acl.getOwners();
            for (int i = 0; i < owners.length; i++) {
                if (owners[i].toString().equals(query.getName())) {
                    found = true;
                }
            }
            PrincipalName[] groups = acl.getGroupOwners();
            for (int i = 0; i < groups.length; i++) {
                if (groups[i].toString().equals(query.getName())) {
                    found = true;
                }
            }
            for (Acl.AccessEntry ae : acl.getAccess()) {
                if (ae.getName().toString().equals(query.getName())) {
                    found = true;
                }
            }

            // Any number of ACL matches adds exactly one dependency for the workflow itself, with
            // no child name.
            if (found) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(new Dependency(1, this.name, this.id, null));
            }
        }

        if (list == null) {
            return null;
        }
        return list.toArray(new Dependency[]{});
    }

    @Override
    public void setEnableWorkflow(boolean enable) {
        // Writes the flag as the string "true" or "false" on every trigger, under the same list
        // lock that hasSchedule and hasAction use.
        List<TriggerRef> triggers = getTriggers();
        if (triggers != null) {
            synchronized (triggers) {
                for (TriggerRef t : triggers) {
                    t.setTriggerEnabled(String.valueOf(enable));
                }
            }
        }
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String[] getGroups() {
        return groups;
    }

    @Override
    public String getGroup() {
        // A null or empty array both return null.
        if (groups == null || groups.length == 0) {
            return null;
        }
        return groups[0];
    }

    @Override
    public void setGroup(String g) {
        // Replaces the whole array, so any earlier groups are discarded.
        if (g == null) {
            groups = null;
        } else {
            groups = new String[1];
            groups[0] = g;
        }
    }

    @Override
    public void setTimeZone(String v) {
        this.timeZone = v;
    }

    @Override
    public String getTimeZone() {
        return timeZone;
    }

    @Override
    public int getProtect() {
        return protect;
    }

    @Override
    public void setProtect(int p) {
        this.protect = p;
    }

    @Override
    public int getDaysToKeep() {
        return daysToKeep;
    }

    @Override
    public void setDaysToKeep(int v) {
        this.daysToKeep = v;
    }

    @Override
    public int getAlert() {
        return alert;
    }

    @Override
    public void setAlert(int x) {
        this.alert = x;
    }

    @Override
    public boolean isAutoDelete() {
        return autoDelete;
    }

    @Override
    public void setAutoDelete(boolean autoDelete) {
        this.autoDelete = autoDelete;
    }

    public JSONUtils.JBuilder encodeJSON(final JSONUtils.JBuilder b) throws NoJSONMappingException {
        // The key names must match the ones decodeJSON reads. nextRun, workflowDocumentVersion,
        // autoDelete, globalVars and containsChanges are not written, so a decoded workflow keeps
        // whatever those fields already held. lastRunBy is written even though it is transient,
        // because transient affects only Java serialization.
        return b.startObject().append("name", name).append("id", id)
                .append("timeZone", timeZone).append("protect", protect).
                append("daysToKeep", daysToKeep).append("alert", alert).
                append("acl", acl).append("confirm", confirm).
                append("notify", notify).append("cleanup", cleanup).
                append("notifyWorkflow", notifyWorkflow).
                append("notifyWho", notifyWho).
                append("notifyWorkflowTrigger", notifyWorkflowTrigger).
                append("lastRunBy", lastRunBy).append("tasks", tasks).
                append("triggers", triggers).append("edges", edges).
                append("annotations", annotations).append("refiners", refiners).
                append("approvals", approvals).
                append("metRequirements", metRequirements).
                append("submittedBy", submittedBy).
                append("approvedBy", approvedBy).
                append("timeApproved", timeApproved).
                append("timeSubmitted", timeSubmitted).append("lastRun", lastRun).
                append("type", type).append("keywords", keywords).
                append("globalTriggerConfig", globalTriggerConfig).
                append("queueName", queueName).
                append("description", description).append("groups", groups).
                append("editorType", editorType).append("options", options).
                append("systemdEnabled", systemdEnabled).
                append("containedBy", containedBy).append("runAsUser", runAsUser)
                .append("copyOf", copyOf).
                append("administrativeDisableMask", administrativeDisableMask)
                .append("auxData", this.auxData)
                .append("tags", tags)
                .append("limitConcurrency", limitConcurrency)
                .append("cleanupImmediatly", cleanupImmediatly)
                .endObject();
    }

    public JSONUtils.JReader decodeJSON(final JSONUtils.JReader jb) throws JSONException {
        // Fields are assigned directly, bypassing the setters, so a decoded id is not shortened, a
        // decoded type of 0 stays 0, and the document version is left unchanged.
        name = jb.readString("name");
        id = jb.readString("id");
        timeZone = jb.readString("timeZone");
        protect = jb.readInt("protect");
        daysToKeep = jb.readInt("daysToKeep");
        alert = jb.readInt("alert");
        acl = (com.dallara.situate.Acl) jb.readObject(com.dallara.situate.Acl.class,
                "acl");
        confirm = jb.readInt("confirm");
        notify = jb.readInt("notify");
        cleanup = jb.readInt("cleanup");
        notifyWorkflow = jb.readString("notifyWorkflow");
        notifyWho = jb.readString("notifyWho");
        notifyWorkflowTrigger = jb.readString("notifyWorkflowTrigger");
        lastRunBy = jb.readString("lastRunBy");
        tasks = jb.readArrayList(TaskRef.class, "tasks");
        triggers = jb.readArrayList(TriggerRef.class, "triggers");
        edges = jb.readArrayList(EdgeRef.class, "edges");
        annotations = jb.readArrayList(AnnotationRef.class, "annotations");
        refiners = jb.readArrayList(RefinerRef.class, "refiners");
        approvals = jb.readArrayList(ApprovalEntry.class, "approvals");
        metRequirements = jb.readArrayList(ApprovalRequirement.class,
                "metRequirements");
        submittedBy = jb.readString("submittedBy");
        approvedBy = jb.readString("approvedBy");
        // Dates travel as strings and are parsed back by JSONUtils.dateFromString.
        timeApproved = JSONUtils.dateFromString(jb.readString("timeApproved"));
        timeSubmitted =
                JSONUtils.dateFromString(jb.readString("timeSubmitted"));
        lastRun = JSONUtils.dateFromString(jb.readString("lastRun"));
        type = jb.readInt("type");
        globalTriggerConfig =
                (GlobalTriggerConfig) jb.readObject(
                GlobalTriggerConfig.class, "globalTriggerConfig");
        queueName = jb.readString("queueName");
        description = jb.readString("description");
        groups = (String[]) jb.readObjectArray(String.class, "groups");
        editorType = jb.readString("editorType");
        options = jb.readInt("options");
        keywords = jb.readString("keywords");
        systemdEnabled = jb.readBoolean("systemdEnabled");
        containedBy = jb.readString("containedBy");
        runAsUser = jb.readString("runAsUser");
        copyOf = jb.readString("copyOf");
        administrativeDisableMask = jb.readInt("administrativeDisableMask");
        auxData = (WorkflowAuxData) jb.readObject(WorkflowAuxData.class,
                "auxData");
        name = jb.readString("name");
        cleanupImmediatly = jb.readBoolean("cleanupImmediatly");
        limitConcurrency = jb.readInt("limitConcurrency");
        // Only the tags read tolerates a missing member; when "tags" is absent, tags keeps its
        // previous value, which is null on a fresh instance.
        try {
            tags = (Tag[]) jb.readObjectArray(Tag.class, "tags");
        } catch (NoJSONMemberException e) {
        }
        return jb;
    }

    @Override
    public int getOptions() {
        return options;
    }

    @Override
    public void setOptions(int options) {
        this.options = options;
    }

    @Override
    public void setSystemdEnabled(boolean state) {
        systemdEnabled = state;
    }

    @Override
    public boolean getSystemdEnabled() {
        return systemdEnabled;
    }

    @Override
    public void setGlobalVars(TriggerVarMap t) {
        globalVars = t;
    }

    @Override
    public TriggerVarMap getGlobalVars() {
        return globalVars;
    }

    @Override
    public void setRunAsUser(String s) {
        runAsUser = s;
    }

    @Override
    public String getRunAsUser() {
        return runAsUser;
    }

    @Override
    public int getAdministrativeDisableMask() {
        return administrativeDisableMask;
    }

    @Override
    public void setAdministrativeDisableMask(int mask) {
        administrativeDisableMask = mask;
    }

    @Override
    public String getContainedBy() {
        return containedBy;
    }

    @Override
    public void setContainedBy(String refersTo) {
        containedBy = refersTo;
    }

    @Override
    public String getCopyOf() {
        return copyOf;
    }

    @Override
    public void setCopyOf(String copyOf) {
        this.copyOf = copyOf;
    }

    @Override
    public WorkflowAuxData getAuxData() {
        return auxData;
    }

    @Override
    public void setAuxData(WorkflowAuxData auxData) {
        this.auxData = auxData;
    }

    @Override
    public int getLimitConcurrency() {
        return limitConcurrency;
    }

    @Override
    public String[] getSearchWorkflowGroups() {
        return searchWorkflowGroups;
    }
    /**
     * Time Zone
     */
    private String timeZone = null;
    private int protect = 0;
    private int daysToKeep = 0;
    private int alert = 0;
    /**
     * Version number of the workflow document
     */
    private int workflowDocumentVersion = 8;
    /**
     * ACL structure which is a complex attribute
     */
    private Acl acl;
    private int confirm;
    /**
     * queryDependencies checks this value and tests notifyWorkflow for every value except 3.
     */
    private int notify;
    /**
     * Cleanup Time
     */
    private int cleanup = 30;
    /**
     * The workflow to notify
     */
    private String notifyWorkflow;
    /**
     * The user to notify
     */
    private String notifyWho;
    /**
     * The Triggers name
     */
    private String notifyWorkflowTrigger;
    /**
     * The user that this workflow was last run by
     */
    private transient String lastRunBy;
    private String copyOf = null;
    /**
     * clone and queryDependencies pass through it when it is non-null; replace never touches it.
     */
    private WorkflowAuxData auxData = null;
    private int limitConcurrency = 0;
    private boolean cleanupImmediatly = false;
    private String[] searchWorkflowGroups;
    /**
     * Changing this value makes instances serialized before the change fail to deserialize with
     * InvalidClassException.
     */
    static final long serialVersionUID = -1527018863547527858L;
    private boolean trans = false;
    /**
     * List of tasks defined for the workflow
     */
    private List<TaskRef> tasks = new ArrayList<>();
    /**
     * List of triggers
     */
    private List<TriggerRef> triggers = new ArrayList<>();
    /**
     * List of edges
     */
    private List<EdgeRef> edges = new ArrayList<>();
    /**
     * List of annotations
     */
    private List<AnnotationRef> annotations = new ArrayList<>();
    /**
     * List of refiners
     */
    private List<RefinerRef> refiners = new ArrayList<>();
    /**
     * List of approval entries
     */
    private List<ApprovalEntry> approvals = new ArrayList<>();

    /**
     * Shared between a clone and its source because clone leaves it as is, replaced by copyForNew,
     * kept free of duplicates by addMetRequirement, and also used as that method's lock.
     */
    private List<ApprovalRequirement> metRequirements = new ArrayList<>();

    /**
     * Readable name for the workflow
     */
    private String name;
    /**
     * Unique identifier name for the workflow
     */
    private String id;
    /**
     * User to last submit the workflow
     */
    private String submittedBy;
    /**
     * User that last approved the workflow
     */
    private String approvedBy;
    /**
     * The time the workflow was last approved
     */
    private java.util.Date timeApproved;
    /**
     * The time the workflow was last submitted
     */
    private java.util.Date timeSubmitted;
    /**
     * The last run of this workflow
     */
    private java.util.Date lastRun;
    /**
     * The next scheduled run of this workflow
     */
    private transient java.util.Date nextRun;
    /**
     * The workflow type
     */
    private int type = 1;
    /**
     * The keywords for this workflow, a comma separated list of keywords or
     * key=value pairs
     */
    private String keywords;
    /**
     * Tags List
     */
    private Tag[] tags;
    /**
     * Global trigger configuration
     */
    private GlobalTriggerConfig globalTriggerConfig;
    /**
     * Which queue to be executed on
     */
    private String queueName = null;
    /**
     * The description for the workflow
     */
    private String description;
    /**
     * The groups assigned to this workflow
     */
    private String[] groups;
    /**
     * Display information for the editor to use
     */
    private String editorType = null;
    /**
     * Autodelete this workflow after running
     */
    private boolean autoDelete;
    /**
     * Options for workflows
     */
    private int options = 0;
    /**
     * Systemd Enabled status
     */
    private boolean systemdEnabled = true;
    /**
     * Trigger Variables Map
     */
    private TriggerVarMap globalVars = null;
    /**
     * User to run the workflow as
     */
    private String runAsUser = null;
    /**
     * Used By Administrators To Globally Disable Processing
     */
    private int administrativeDisableMask = 0;
    /**
     * Contained In A Form/View
     */
    private String containedBy = null;

    /**
     * Not written to or read from JSON; clone copies its value through super.clone.
     */
    private boolean containsChanges;
}
