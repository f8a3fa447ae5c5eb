package com.dallara.wf.task.remote;

import java.util.ArrayList;
import java.util.List;

import com.dallara.situate.Principal;
import com.dallara.situate.agent.LocalHost;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgrImpl;
import com.dallara.wf.build.EdgeType;
import com.dallara.wf.build.Seq;
import com.dallara.wf.build.TaskType;
import com.dallara.wf.build.TriggerType;
import com.dallara.wf.build.Wf;
import com.dallara.wf.config.ManualTriggerConfig;

/** Module side of the tests (loaded by InModule's class loader): builds, approves and runs workflows. */
final class Jobs
{
    private Jobs()
    {
    }

    static WorkflowMgrImpl wfm()
    {
        return (WorkflowMgrImpl) WorkflowMgrImpl.instance;
    }

    static String install()
    {
        return LocalHost.getInstallPath();
    }

    /**
     * A workflow with a manual trigger "Trigger_1" and a chain of tasks, given as
     * (task name, task class simple name in com.dallara.wf.task, config) triples.
     */
    static Workflow workflow(String name, Object... tasks) throws Exception
    {
        Wf wf = Wf.createWorkflow(name + "-" + System.nanoTime());
        Seq s = wf.addTrigger(TriggerType.MANUAL, "Trigger_1", new ManualTriggerConfig());
        for (int i = 0; i < tasks.length; i += 3)
            s = s.appendTask(EdgeType.BASICEDGE, null, TaskType.REXEC, (String) tasks[i],
                    (WorkflowConfigObject) tasks[i + 2]);
        Workflow w = wf.build();
        List<Workflow.TaskRef> refs = new ArrayList<Workflow.TaskRef>();
        for (Workflow.TaskRef t : w.getTasks())
        {
            String cls = null;
            for (int i = 0; i < tasks.length; i += 3)
                if (tasks[i].equals(t.getTaskName()))
                    cls = (String) tasks[i + 1];
            Workflow.TaskRef r = new Workflow.TaskRef(t.getTaskName(),
                    cls == null ? t.getTaskClassname() : cls.contains(".") ? cls : "com.dallara.wf.task." + cls,
                    t.getTaskConfig());
            r.setContainingGroup(t.getContainingGroup());
            refs.add(r);
        }
        w.setTasks(refs);
        w.setGroup("1");
        w.setQueueName("Master");
        w.setTimeZone("UTC");
        w.setNotify(3);
        w.setEditorType("x-workflow");
        return w;
    }

    /** Submits, approves and runs the workflow; returns the finished instance. */
    static WorkflowInstance run(Workflow w, int timeoutMs) throws Exception
    {
        String iid = start(w);
        WorkflowInstance wi = wfm().waitComplete(iid, timeoutMs);
        if (wi == null)
            throw new AssertionError("workflow " + w.getName() + " did not finish in " + timeoutMs + " ms");
        return wi;
    }

    static String start(Workflow w) throws Exception
    {
        Principal admin = wfm().getAdminUser();
        com.dallara.wf.validate.ValidationSession vs = wfm().createWorkflows(admin, new Workflow[] { w });
        if (vs.containsErrors())
            throw new AssertionError("not valid: " + com.dallara.situate.JSONUtils.convertToJSON(2, null, vs));
        wfm().approve(admin, w.getId(), true);
        return wfm().exec(admin, w.getId(), "Trigger_1", null);
    }

    static TaskStatus status(WorkflowInstance wi, String task) throws Exception
    {
        return wfm().getTaskStatus(wi.getId(), task);
    }

    /** A variable of the finished instance (its execution model's variable set). */
    static Object var(WorkflowInstance wi, String name) throws Exception
    {
        java.lang.reflect.Field f = WorkflowInstance.class.getDeclaredField("em");
        f.setAccessible(true);
        return ((com.dallara.wf.ExecutionModel) f.get(wi)).getWiVs().getVariable(name);
    }

    /** The description a failed task carries. */
    static String why(WorkflowInstance wi, String task) throws Exception
    {
        TaskStatus ts = status(wi, task);
        return ts.getStatus() + " " + ts.getLocalizedDescription();
    }
}
