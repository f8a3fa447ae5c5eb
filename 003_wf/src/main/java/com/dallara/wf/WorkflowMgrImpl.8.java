package com.dallara.wf;

import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.ObjectDisabledException;
import com.dallara.situate.Principal;
import com.dallara.situate.SitEvent;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.WorkloadItem;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.trigger.status.TriggerStatus;
import com.dallara.wf.var.VarEngine;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.logging.Log;

public class WorkflowMgrImpl implements WorkflowMgr, SitEventListener,
        SituatePropertiesListener {
    private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);

    private final LinkedList<WorkflowBaseContainer> submittedList =
            new LinkedList<WorkflowBaseContainer>();

    private final LinkedList<WorkflowContainer> approvedList =
            new LinkedList<WorkflowContainer>();

    private final LinkedList<WorkflowInstance> activeList =
            new LinkedList<WorkflowInstance>();

    private final LinkedList<WorkflowInstance> recentList =
            new LinkedList<WorkflowInstance>();

    private final LinkedList<WorkflowInstance> unconfirmedList =
            new LinkedList<WorkflowInstance>();

    private AuditLogger al;

    protected ModuleClassLoader mcl;

    protected GroupMgr groupMgr = null;

    protected VarEngine varEngine = null;

    private final LinkedList<LengthyOperationMonitor> lengthyOperationMonitors =
            new LinkedList<LengthyOperationMonitor>();

    private final LinkedList<RuleEventMonitor> ruleEventMonitors =
            new LinkedList<RuleEventMonitor>();

    private final LinkedList<WorkflowInstance> pendingList =
            new LinkedList<WorkflowInstance>();

    private final LinkedList<SitEventListener> sitEventListeners =
            new LinkedList<SitEventListener>();
    
    @Override
    public void handleEvent(final SitEvent se)
    {
        final String cls = se.getCls();
        final String guid = se.getGuid();
        final ClassLoader cl= Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(mcl);
        synchronized (sitEventListeners) {
            for (final SitEventListener l : sitEventListeners) {
                try {
                    l.handleEvent(se);
                }
                catch (final Throwable t) {
                    log.warn("Warning: exception proceessing sit event in WFM", t);
                }
            }
        }
        

        if (cls != null) {
            if ("USER_SECURITY_CHANGED".equals(cls)) {
                ThreadPool.queueWork(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (approvedList) {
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
        synchronized (wi) {
            pendingList.add(wi);
        }
    }

    @Override
    public void removePendingList(WorkflowInstance wi) {
        synchronized (wi) {
            log.info("Workflow Instance: " + wi.getName()
                    + " removed from pending list");
            pendingList.remove(wi);
        }
    }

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
    
    WorkloadItem execWorkflowWLI = new WorkloadItem() {
        public int getMaxConcurrency() {
            return ThreadPool.getPreferredConcurrency();
        }
    };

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

        ww.setLastRun(lastRun);
        ww.setLastRunBy(user);

        sendNotify(w, false, 1);

        final ExecutionLog el = makeLog(ww, nid, ww.getName());
        final WorkflowInstance wi = new WorkflowInstance(caller, t, w, ww, nid, false, null, el,
                actionWorkflow);

        final Date now = new Date();        
        if (l != null) {
            wi.addCompletionListener(l);
            l.workflowStarted(nid, wi.getWorkflow().getId(), wi.getWorkflow().getName());
        }
        wi.setRunBy(user);
        wi.setTimeStarted(now);
        wi.setNanoTimeStarted(System.nanoTime());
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
        if ((w.getWorkflow().getOptions() & 2) != 0) {
            Principal c = caller;
            if (c == null)
                c = getAdminUser();
            wiVs = varEngine.buildWorkflowInstanceVariableSet(wi
                    .getVarEvalContext(), w.getWorkflowContainerVariableSetForStartup(caller), now, wi, 
                    isi.getWorkflowInstance(),
                    isi.getWorkflowContainer(), isi.getNotifyAttributes(),
                    trigger, inputVars, isi.getAdditionalVars());
        } else
            wiVs = null;
        
        if ((w.getWorkflow().getOptions() & 1) != 0 && ww.getGroup() != null) {
            // we're passing down group trace resources
            try {
                Queue q = w.getQueue();
                varEngine.injectGroupTraceResources(w.getVc(), null, legacyVs, q.getQueueName(), ww.getGroup(), null);
            }
            catch (DirectoryException e1) {
            }
        }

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
        try {
            tsx = trigger.createTriggerStatus(caller, lastRun, user, isi, paramVars);
        }
        catch (Throwable tx) {
            log.error("Error creating trigger status for new workflow", tx);
        }
        final TriggerStatus trs = tsx;
        
        final AbstractVariableSet legacyVvs = legacyVs;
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

}
