package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.BadArgumentException;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.model.Group;
import com.dallara.wf.validate.ValidationEngine;
import com.dallara.wf.validate.ValidationSession;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * This class is responsible for managing workflows.
 *
 * WorkflowMgr is used to manage the location where submitted and approved
 * workflows are stored.
 *
 */
public class WorkflowMgrImpl
        implements WorkflowMgr, SitEventListener, SituatePropertiesListener {

    private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);
  
    private DirectoryChangeHelper workflowChangeHelper = null;

    // Lists
    private final LinkedList<WorkflowBaseContainer> submittedList = new LinkedList<>();
    private final LinkedList<WorkflowContainer> approvedList = new LinkedList<>();

    protected ApprovalEngine approvalEngine;

    private AuditLogger al;

    // Managers
    protected GroupMgr groupMgr = null;

    // Validation Engine
    private ValidationEngine ve;

    /* This is what SAVE calls. */
    public ValidationSession saveWorkflows(Principal caller, Workflow w[])
            throws DirectoryException {

        boolean debug = isSubmitApproveDebug();
        if (debug) {
            log.info("WFM: submitWorkflows: user " + caller.getLoginUserS()
                    + " has submitted ...");
        }

        ValidationSession vs = new ValidationSession();

        // A null or empty list is not an error. The result is an empty session and nothing is
        // stored or sent.
        if ((w == null) || (w.length == 0)) {
            if (debug) {
                log.info("WFM: submitWorkflows: called with an empty or null"
                        + " workflow list");
            }
            return vs;
        }

        // These arrays run parallel to w. Entry i holds the stored submitted or approved version
        // of w[i], or null if there is none. Lookups happen before the lock is taken, and the
        // results are reused later for overwriting and for the audit trail.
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

            existingSubmitted[i] = getSubmittedWorkflow(wx.getId());
            existingApproved[i] = findApplicationTemplate(wx.getId());

            // Save only overwrites workflows that already exist. An id found in neither the
            // submitted nor the approved list is rejected, so new workflows cannot be created
            // here.
            if ((existingSubmitted[i] == null)
                    && (existingApproved[i] == null)) {
                throw new WorkflowException("existingWorkflowNotFoundOnSave",
                                            null);
            }

            /* Cannot overwrite a submitted if the user doesn't have
             * permission.
             */
            if (existingSubmitted[i] != null) {
                // The caller needs both Read and Write on the existing submitted workflow. A
                // denial of either is reported as the same "unableToOverwriteSubmitted" error.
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

            // On validation errors nothing has been stored yet. The session is cleaned and
            // returned, so the caller sees the errors instead of an exception.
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
                // All workflows in one save must name the same queue. The queue is looked up from
                // the first entry only, and any later entry with a different name rejects the
                // whole batch before anything is stored.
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

            // Everything from here to the end of the lock changes submittedList, so validation,
            // the queue check and the list update happen as one step under this object's lock.
            // Notifications and audit entries are sent after the lock is released.
            for (int i = 0; i < w.length; i++) {
                Workflow wx = w[i];
                // A workflow that already has an approved version is flagged as containing
                // changes. One that exists only in the submitted list is not.
                wx.setContainsChanges(existingApproved[i] != null);

                // NOTE: If the workflow is being OVERWRITTEN in the user interface
                // then, the following parameters should be overwritten.
                wx.setSubmittedBy(caller.getLoginUser().getName());
                wx.setTimeSubmitted(now);
                // Every save counts as a fresh submission, so any approvals gathered so far are
                // cleared and approval has to happen again.
                wx.removeApprovalsOnSubmission();

                // Drop the old container for this id before adding the new one, so that
                // submittedList keeps only one submitted entry per workflow id.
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
            
            // Notify with code 1 (modify). In sendNotify, 0 means add and any other value means
            // delete.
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
        // If b has no groups, a matches only when a also has no groups or lists a null group.
        // Otherwise one shared group is enough.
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
        // A null entry in the workflow's group list matches only a null group. A non-null entry
        // matches by equals.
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

    @Override
    public void copyWorkflowIntoGroup(Principal caller, String[] fromIds,
                                      String toGroup, boolean overwriteExistingWf,
                                      boolean approve, boolean[] fromSubmitted)
            throws DirectoryException, PermissionDeniedException   {

        // fromIds and fromSubmitted are parallel arrays. fromSubmitted[i] says whether fromIds[i]
        // is looked up among submitted or approved workflows, so both arrays must have the same
        // length.
        if ((fromIds == null) || (fromSubmitted == null) || (fromIds.length != fromSubmitted.length) || (toGroup == null)) {
            throw new WorkflowException("undefinedParameter", null);
        }

        // The target group "2" is rejected with the "lostAndFound" error.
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
            // A name clash with a submitted workflow in the target group is allowed only when
            // overwriting. The clashing container is then kept in existingWf[i], and its id is
            // reused for the copy. A name clash with an approved workflow in the target group is
            // always rejected.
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
        // Workflows are stored one at a time. If a later entry throws or fails to clone, the
        // copies made before it stay saved.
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
                w[i] = (WorkflowImpl) srcWorkflow[i].clone();
            } catch (CloneNotSupportedException ex) {
                log.error("Unable to clone workflow in copyWorflowImage", ex);
                return; // inconceivable
            }

            // If overriding, keep the same parent workflow
            if (existingWf[i] != null) {
                // When overwriting, the copy takes over the id of the clashing submitted workflow.
                // The lookup below then finds that workflow and removes it before the copy is
                // stored.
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

            // Replacing a workflow sends a delete notification (code 2) for the old entry,
            // followed by an add (code 0) for the copy under the same id.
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

        // The submitted version is preferred. The approved version is used only when no submitted
        // workflow has this id.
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

        // A workflow without an ACL skips the read check.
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
            // If cloning fails, null is returned instead of an exception.
            return null; // inconceivable
        }

        // The duplicate gets a new id, a name with "-copy" appended (for example "Report" becomes
        // "Report-copy") and no approval data. It is not stored anywhere.
        dupWorkflow.setName(existingWf.getName() + "-copy");
        dupWorkflow.setId(SituateFactory.getInstance().makeGUID());
        dupWorkflow.setApprovedBy(null);
        dupWorkflow.setTimeApproved(null);

        return dupWorkflow;
    }

    @Override
    public void sendNotify(WorkflowContainer c, boolean submitted, int amd) {
        // Without a change helper, notifications are silently skipped.
        if (workflowChangeHelper == null)
            return;
     
        Workflow data = c.getWorkflow();

        // The state attribute is written into the Attributes object returned by the container
        // itself: 0 when submitted, 1 otherwise.
        Attributes a = c.getAttributes();
        a.setAttribute("state", submitted 
                ? 0 
                : 1);
    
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
        // Tags of the workflow's group within its queue come first. The workflow's own tags are
        // then merged onto that list by WorkflowUtils.overloadTags.
        List<Workflow.Tag> l = groupMgr.buildTags(w.getQueueName(), w.getGroup());
        WorkflowUtils.overloadTags(l, w.getTags());
        return l.toArray(new Workflow.Tag[0]);
    }

    void sendNotify(Workflow data, boolean submitted, int amd) {
        if (workflowChangeHelper == null)
            return;

        // A fresh attribute set is built for every event. Booleans are sent as 1 or 0, and
        // timeZone, editorType and group are only set when they are non-null.
        Attributes a = new Attributes();
        a.setAttribute("state", submitted
                ? 0
                : 1);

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

    private Attributes attributesForWi(WorkflowInstance data) {
        Attributes a = new Attributes();
        // The checks run in order, so canceling (7) wins over canceled (6), then failed (4), then
        // succeeded (5). An instance with none of these flags reports 3.
        int state = 3;
        if (data.isCanceling())
            state = 7;
        else if (data.isCanceled())
            state = 6;
        else if (data.isFailed())
            state = 4;
        else if (data.isSucceeded())
            state = 5;
           
        Workflow w = data.getWorkflow();

        a.setAttribute("state", state);

        a.setAttribute("containedBy", data.getContainedBy());
        a.setAttribute("name", w.getName());
        a.setAttribute("triggerName", data.getTriggerName());
        // For an instance, lastRun and nextRun carry its start and stop times rather than the
        // workflow's schedule.
        a.setAttribute("lastRun", escDate(data.getTimeStarted()));
        a.setAttribute("nextRun", escDate(data.getTimeStopped()));
        a.setAttribute("approvedBy", w.getApprovedBy());
        a.setAttribute("submittedBy", w.getSubmittedBy());
        a.setAttribute("timeApproved", escDate(w.getTimeApproved()));
        a.setAttribute("timeSubmitted", escDate(w.getTimeSubmitted()));

        // An instance never reports changes.
        a.setAttribute("containsChanges", 0 /* false */);

        // "parent" links the instance to the id of its workflow. Group and containedBy come from
        // the instance, while the remaining fields come from the workflow.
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
    
}
