package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.LicenseViolationException;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SitEvent;
import com.dallara.situate.agent.SitEventHelper;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.model.Group;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * The entry point for managing the workflow lifecycle.
 * See WorkflowMgr for more details.
 */
public class WorkflowMgrImpl 
    implements WorkflowMgr, SitEventListener, SituatePropertiesListener
{

    // amd: 0 = add, 1 = modify, anything else = delete
    void sendNotify(WorkflowInstance data, int amd)
    {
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
        // An instance without a workflow is reported with a null ACL.
        if (data.getWorkflow() != null)
            acl = data.getWorkflow().getAcl();
        Attributes a = data.getAttributes();

        // Any value other than 0 or 1 is treated as a delete, and a delete carries no ACL.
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

    private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);

    private DirectoryChangeHelper workflowInstanceChangeHelper = null;

    
    protected WorkflowFactory factory;

    /**
     * List of submitted, non-approved workflows.
     */
    private final LinkedList<WorkflowBaseContainer> submittedList =
            new LinkedList<WorkflowBaseContainer>();

    /**
     * List of approved workflows (i.e. runnable).
     */
    private final LinkedList<WorkflowContainer> approvedList =
            new LinkedList<WorkflowContainer>();

    protected ApprovalEngine approvalEngine;

    private AuditLogger al;

    protected GroupMgr groupMgr = null;

    public boolean testMode = false;

    /**
     * Count of builtin workflows; they are not counted against the
     * license limit when approving workflows.
     */
    private int builtinWorkflowCnt = 0;

    /**
     * Unlocks each container that canDelete added to the list.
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
        List<ApprovalRequirement> remainingRequirements = null;

        WorkflowBaseContainer w = getSubmittedWorkflow(id);

        if (w == null)
        {
            throw new NotFoundException();
        }

        // Only workflows whose editor type is "x-workflow" can be approved through this method.
        if (!w.getWorkflow().getEditorType().equals("x-workflow"))
        {
            PermissionDeniedException e = new PermissionDeniedException();
            log.error("Cannot approve this kind of workflow with 'approve'", e);
            throw e;
        }

        ArrayList<WorkflowContainer> locks = new ArrayList<WorkflowContainer>();

        // If an earlier revision is already approved, it must be deletable before the new one can
        // replace it. canDelete may collect further containers into locks, and these are released
        // on every exit path.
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
            throw new WorkflowException("lostAndFound", null);
        }

        // if an existing workflow is systemd disabled, it will stay disabled
        if (w2 != null && w2.getSysdExpectedState() == 2)
        {
            w.getWorkflow().setSystemdEnabled(false);
        }

        java.util.Date now = new java.util.Date();

        // With no approval engine, remainingRequirements stays null and the workflow is approved
        // outright.
        if (approvalEngine != null)
            remainingRequirements = approvalEngine.tryApprove(caller, w.getWorkflow(), now);

        // Partial approval: the workflow stays on the submitted list, its progress is saved and
        // audited, and the outstanding requirements are returned to the caller.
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

        w.getWorkflow().setContainsChanges(false);
        // Without a caller, the approval is recorded as done by "<SituateDeployer>".
        if (caller != null)
            w.getWorkflow().setApprovedBy(caller.getLoginUser().getName());
        else
            w.getWorkflow().setApprovedBy("<SituateDeployer>");

        w.getWorkflow().setTimeApproved(now);

        synchronized (this)
        {
            // Taken off the submitted list before the approved container is built, so the id never
            // appears on both lists once this commit finishes.
            submittedList.remove(w);
        }

        sendNotify(w.getWorkflow(), true, 2);

        // Test mode suppresses the cluster-wide WORKFLOWAPPROVED broadcast.
        if (!testMode)
        {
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

            // w3 keeps the old container before w2 is reassigned, for the ready call below.
            WorkflowContainer w3 = w2;
            // Passing false forces both enable flags off. Passing true keeps whatever the workflow
            // already has, including a systemd disable carried over above.
            if (! enabled)
            {
                w.getWorkflow().setEnableWorkflow(enabled);
                w.getWorkflow().setSystemdEnabled(enabled);
            }

            // A fresh container wraps the newly approved workflow; the old one was closed above
            // and is not reused.
            w2 = new WorkflowContainerImpl(this,
                    WorkflowQueueList.getQueue(w.getWorkflow().getQueueName()),
                    w.getWorkflow(),
                    factory
                );

            approvedList.add(w2);

            log.info(w2.getUniqueName() + ": added to approved");

            // ready gets the container being replaced (w3), or null on a first approval, so it can
            // take over from the old runnable.
            w2.ready(w3);
        }

        // amd is 0 for a first approval and 1 when an existing approved workflow was replaced.
        sendNotify(w2, false, amd);

        Queue q = WorkflowQueueList.getQueue(w.getWorkflow().getQueueName());

        // The approved copy is written before the submitted copy is removed, so a stored copy
        // exists at every step in between.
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

        // Returns null when no approval engine is set; otherwise the list returned by the engine,
        // with no entries left.
        return remainingRequirements;
    }

    @Override
    public void auxDataChanged(WorkflowContainer wc)
    {
        // Aux data lives on the approved workflow, so it is re-saved to the approved store of its
        // queue.
        Workflow w = wc.getWorkflow();
        Queue q = WorkflowQueueList.getQueue(w.getQueueName());
        q.saveApproved(w);
    }


    public java.util.List<ApprovalRequirement> approveWorkflows(Principal caller, String[] ids, boolean enable)
        throws DirectoryException
    {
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
                // The scan does not stop at the first match, so if two submitted entries share an
                // id the last one wins. Any unknown id aborts the batch before anything is
                // changed.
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

        // Ids that replace an approved workflow do not add to the workflow count, so they are
        // counted here and taken off for the limit check.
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

                ++nExisting;
            }
        }

        //----------------------------------------------------------------------
        // Will adding these workflows violate the license limit?
        //----------------------------------------------------------------------

        int nToApprove = ids.length;
        // Example: 5 ids of which 2 already exist gives 3 additional workflows.
        int additional = nToApprove - nExisting;

        int mxw = getMaxWorkflows();
        synchronized (this)
        {
            int approvedSize = approvedList.size();

            // The limit counts approved workflows plus new ones, minus builtins. With 10 approved
            // (2 builtin), a limit of 10, and 5 ids of which 2 replace existing ones, that is 10 +
            // 3 - 2 = 11 > 10, so the whole batch is refused.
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
        for (int i = 0; i < ws.length; ++i)
        {
            List<ApprovalRequirement> r = approvalEngine.tryApprove(caller, ws[i].getWorkflow(), now);

            for (ApprovalRequirement a : r)
            {
                // Requirements shared by several workflows are listed once; equality is by
                // ApprovalRequirement.equals.
                if (! remainingRequirements.contains(a))
                    remainingRequirements.add(a);
            }
        }

        try
        {
            // This is for logging only; a failed JSON mapping is ignored and does not change the
            // result.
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

        // All or nothing: if any workflow in the batch still has an open requirement, none is
        // approved. Each one is re-saved as submitted and audited as partially approved, and the
        // merged list is returned.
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

        // The whole batch is swapped in under one lock, so other synchronized code on this manager
        // never sees only part of the batch replaced.
        synchronized (this)
        {
            for (int i = 0; i < ws.length; ++i)
            {
                Workflow w = ws[i].getWorkflow();

                // if an existing workflow is systemd disabled, it will stay disabled
                if (w2[i] != null && w2[i].getSysdExpectedState() == 2)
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

        // Notifications, approval events and audit entries are sent only after the lock is left,
        // one set per workflow, once every workflow in the batch has been committed.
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

    private void copyWorkflowState(Workflow from, Workflow to)
    {
        List<Workflow.TriggerRef> fromTriggers = from.getTriggers();
        List<Workflow.TriggerRef> toTriggers = to.getTriggers();

        // look for the trigger as identified by the name (good enough for now)

        // go through the to-be-marked-approved trigger states
        // and copy over the state if the trigger existed before.
        for (Workflow.TriggerRef fromTr : fromTriggers)
        {
            // Triggers are matched by name, and only the first match in the new revision is
            // updated. Triggers that exist only in the new revision keep their own state; state of
            // triggers dropped from it is lost.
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
        Workflow w = null;
        if (submitted)
        {
            w = findSubmittedWorkflowById(id);
            if (w == null)
                throw new NotFoundException("workflowNoId", null);

            // Read is checked on the workflow's own ACL first, then on its group. If the group is
            // not found, only the workflow ACL applies.
            try
            {
                com.dallara.situate.Acl.hasPermission(caller, w.getAcl(), "Read", null);
            }
            catch (PermissionDeniedException ex)
            {
                // Rethrown with a message key naming which check failed.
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
        // Only members of the Administrators group may change disable bits.
        if (!caller.containsSituateGroup("Administrators"))
            throw new PermissionDeniedException();

        if (submitted)
        {
            WorkflowBaseContainer w = getSubmittedWorkflow(id);
            if (w == null)
                throw new NotFoundException();

            // maskBit may hold several bits. For example, with f = 0b0101, clearing maskBit 0b0100
            // gives 0b0001, and setting it again restores 0b0101.
            int f = w.getWorkflow().getAdministrativeDisableMask();
            if (set)
                f |= maskBit;
            else
                f &= ~maskBit;

            // The change is applied in memory, then persisted to the queue, then announced as a
            // modify.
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
        // A change of wait state is reported as a modify of the instance.
        sendNotify(impl, 1);
    }

    // removes a submitted or approved workflow
    public Workflow delete(Principal caller, String id, boolean submitted)
        throws DirectoryException
    {
        java.util.ArrayList<WorkflowContainer> locks = new java.util.ArrayList<WorkflowContainer>();

        if (submitted)
        {
            WorkflowBaseContainer w = null;

            w = getSubmittedWorkflow(id);

            if (w != null)
            {
                Acl acl =  w.getWorkflow().getAcl();
                // A submitted workflow with no ACL can be deleted without a Write check.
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
                    // A null replacement means the workflow is being removed outright, not
                    // superseded by a new revision.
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

                // Any failure while removing is only logged. The method still releases the
                // collected locks, notifies, audits and returns the workflow.
                try
                {
                    Queue q = WorkflowQueueList.getQueue(w.getQueueName());

                    q.removeApproved(w);

                    // The workflow is taken out of service before it leaves the approved list, and
                    // closed only after that.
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

}
