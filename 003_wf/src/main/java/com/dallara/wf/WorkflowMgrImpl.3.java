package com.dallara.wf;

import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.BadArgumentException;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.DirectoryObject;
import com.dallara.situate.DirectorySPI;
import com.dallara.situate.LicenseViolationException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.UserPrompt2;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.audit.AuditLogQuery;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.dependency.Dependency2;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.helper.WorkflowHelper;
import com.dallara.wf.io.WorkflowIoHelper;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.searchreplace.SearchEngine;
import com.dallara.wf.searchreplace.SearchReplace;
import com.dallara.wf.searchreplace.SearchResults;
import com.dallara.wf.validate.ValidationSession;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;

public class WorkflowMgrImpl implements WorkflowMgr, SitEventListener,
        SituatePropertiesListener {

    /** global logger */
    private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);

    private final LinkedList<WorkflowContainer> approvedList = new LinkedList();

    protected ApprovalEngine approvalEngine;

    protected ModuleClassLoader mcl;

    protected WorkflowIoHelper workflowIoHelper;

    protected GroupMgr groupMgr = null;

    // Number of builtin workflows that have been approved
    private int builtinWorkflowCnt = 0;

    /** Deep Search Engine */
    SearchEngine searchEngine;

    /** global instance */
    public static WorkflowMgr instance;

    public class DirectoryImpl implements DirectorySPI {

        public Object execute(Principal caller,
                DirectoryObject object,
                String operation,
                Object[] args)
                throws Exception {
            if (caller == null) {
                WorkflowMgrImpl.log.error("Security context issue" +
                        ", Principal object is null!");
                throw new PermissionDeniedException();
            }
            if (object.getObjectId() == null) {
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
                    if (args[0] != null &&
                            args[0] instanceof SearchReplace) {
                        return WorkflowMgrImpl.this.searchEngine.search(caller,
                                (SearchReplace) args[0]);
                    }
                } else if ("deepSearches".equals(operation)) {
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
                    ValidationSession vs = (ValidationSession) args[0];
                    validateWorkflows(caller, vs);
                    return vs;
                } else if ("createWorkflows".equals(operation)) {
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
                    Workflow[] w = (Workflow[]) args[0];
                    ValidationSession displayDirectory =
                            submitWorkflowsOld(caller, w);
                    return displayDirectory;
                } else if ("setAdministrativeDisableMaskBits".equals
                        (operation)) {
                    final Integer newMaskBits = (Integer) args[0];
                    final Boolean set = (Boolean) args[1];
                    final List<String> ids = (List) args[2];
                    final List<Boolean> states = (List) args[3];
                    ThreadPool.queueWork(new Runnable() {
                        public void run() {
                            int n = 0;
                            for (String id : ids) {
                                Boolean state = states.get(n++);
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
                    DependencyQuery dq = (DependencyQuery) args[0];
                    return findDependencies(dq);
                } else if ("queryDependencies".equals(operation)) {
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
                    if (mcl.isLicenseExpired()) {
                        WorkflowMgrImpl.log.error("Unable to sumbit workflow" +
                                ":  The license is expired");

                        throw new LicenseViolationException();
                    }

                    // convert the string representation to a workflow
                    Boolean v = (Boolean) args[1];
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
                    InstanceStartupInfo isi = InstanceStartupInfo
                            .makeManualStart
                                    (caller, t);
                    AbstractVariableSet legacyVs = w
                            .convertToLegacyVariableSet(p);
                    AnyMap inputs = w.convertForInputs(p);

                    WorkflowMgrImpl.log.info("executeBuiltinWorkflow: inputs = "
                            + inputs);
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
                    ArrayList<String> a = new ArrayList();
                    synchronized (this) {
                        for (WorkflowContainer w : WorkflowMgrImpl.this.approvedList) {
                            // Loop through the list of triggers looking for ActionTriggers
                            String s = null;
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
                if ("updateAdministrativeDisableMaskBits".equals(operation)) {
                    Integer maskBit = (Integer) args[0];
                    Boolean set = (Boolean) args[1];
                    Boolean submitted = (Boolean) args[2];
                    updateAdministrativeDisableMaskBits
                            (caller, id, maskBit, set, submitted);
                    return id;
                } else if ("approve".equals(operation)) {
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
                    if (existingWf == null) {
                        int mxw = getMaxWorkflows();
                        synchronized (this) {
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
                        WorkflowApproveOptions wa = (WorkflowApproveOptions) args[0];
                        enableWorkflow = wa.isEnableWorkflow();
                    } else if (args != null && args.length > 0) {
                        enableWorkflow = (Boolean) args[0];
                    }
                    List<ApprovalRequirement> remainingRequirements = approve
                            (caller,
                                    id,
                                    enableWorkflow);
                    return
                            remainingRequirements;
                } else if ("load".equals(operation)) {
                    return load(caller, id, (Boolean) args[0]);
                } else if ("loadAsText".equals(operation)) {
                    Workflow w = load(caller, id, (Boolean) args[0]);
                    return workflowIoHelper.workflowToString(w);
                } else if ("killApplication".equals(operation)) {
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
                    Workflow deletedWf = delete(caller, id,
                            (Boolean) args[0]);
                    return deletedWf.getId();
                } else if ("getSysdStatus".equals(operation)) {
                    WorkflowContainer wf = getApprovedWorkflow(id);
                    if (wf == null) {
                        WorkflowMgrImpl.log.error
                                ("getSysdStatus: container not found");
                        throw new NotFoundException();
                    }
                    return wf.getSysdStatus();
                } else if ("exec".equals(operation)) {
                    VariableSet legacyVs = new VariableSet();
                    String triggerName = (String) args[0];
                    return exec(caller, id, triggerName, null);
                } else if ("executeActionWorkflow".equals(operation)) {
                    String triggerName = (String) args[0];
                    Attributes attrs = (Attributes) args[1];
                    return executeActionWorkflow
                            (caller, id, triggerName, attrs);
                } else if ("isRunning".equals(operation)) {
                    return (isRunning(id) ? 1 : 0);
                } else if ("enableWorkflow".equals(operation)) {
                    boolean type = (Boolean) args[0];
                    if (WorkflowMgrImpl.log.isDebugEnabled()) {
                        WorkflowMgrImpl.log.debug("Setting workflow enabled" +
                                " to: " +
                                type);
                    }
                    boolean isEnabled = enableWorkflow(caller, id, type);
                    return isEnabled;
                } else if ("enableTrigger".equals(operation)) {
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

        public String domainId = null;
    }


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
        if (!trigger.isEnabled()) {
            log.warn("Unable to execute workflow " + w.getUniqueName() +
                    " trigger disabled");
            throw new WorkflowException("triggerDisabled",
                    new Attribute[]{new Attribute(triggerName)});
        }
        InstanceStartupInfo isi = InstanceStartupInfo.makeActionStart
                (caller, trigger);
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


}
