package com.dallara.wf.task.remote;

import java.util.ArrayList;
import java.util.List;

import com.dallara.situate.Principal;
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

/**
 * Helper of the tests of this package, which run inside the server (WfServerRunner): builds workflows of
 * task chains, submits, approves and runs them through the manager, reads task statuses and variables.
 */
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
        return wfm().getInstallPath();
    }

    /**
     * A workflow with a manual trigger "Trigger_1" and a chain of tasks, given as
     * (task name, task class simple name in com.dallara.wf.task, config) triples.
     */
    static Workflow workflow(String name, Object... tasks) throws Exception
    {
        Wf wf = Wf.createWorkflow(name + "-" + System.nanoTime(), 2);
        Seq s = wf.addTrigger(TriggerType.MANUAL, "Trigger_1", new ManualTriggerConfig());
        for (int i = 0; i < tasks.length; i += 3)
            s = s.appendTask(EdgeType.BASICEDGE, null, TaskType.REXEC, (String) tasks[i],
                    new com.dallara.wf.config.RemoteExecConfig());
        Workflow w = wf.build();
        List<Workflow.TaskRef> refs = new ArrayList<Workflow.TaskRef>();
        for (Workflow.TaskRef t : w.getTasks())
        {
            String cls = null;
            WorkflowConfigObject config = t.getTaskConfig();
            for (int i = 0; i < tasks.length; i += 3)
                if (tasks[i].equals(t.getTaskName()))
                {
                    cls = (String) tasks[i + 1];
                    config = (WorkflowConfigObject) tasks[i + 2];
                }
            Workflow.TaskRef r = new Workflow.TaskRef(t.getTaskName(),
                    cls == null ? t.getTaskClassname() : cls.contains(".") ? cls : "com.dallara.wf.task." + cls,
                    config);
            r.setContainingGroup(t.getContainingGroup());
            refs.add(r);
        }
        w.setTasks(refs);
        return prepare(w);
    }

    /** Sets what the server asks of every new workflow: group, queue, time zone, no notification. */
    static Workflow prepare(Workflow w)
    {
        w.setGroup("1");
        w.setQueueName("Master");
        w.setTimeZone("UTC");
        w.setNotify(3);
        w.setEditorType("x-workflow");
        return w;
    }

    /** The workflow with its trigger "Trigger_1" replaced by one of the class (in com.dallara.wf.trigger). */
    static Workflow triggered(Workflow w, String cls, WorkflowConfigObject config)
    {
        List<Workflow.TriggerRef> l = new ArrayList<Workflow.TriggerRef>();
        l.add(new Workflow.TriggerRef("Trigger_1", "com.dallara.wf.trigger." + cls, config));
        w.setTriggers(l);
        // a trigger starts the workflow as its run-as user
        w.setRunAsUser("Administrator");
        return w;
    }

    /** Submits and approves the workflow (its triggers are armed). */
    static void approve(Workflow w) throws Exception
    {
        String errors = submit(w);
        if (errors != null)
            throw new AssertionError("not valid: " + errors);
        List<?> missing = wfm().approve(wfm().getAdminUser(), w.getId(), true);
        if (missing != null && !missing.isEmpty())
            throw new AssertionError("not approved: " + com.dallara.situate.JSONUtils.convertToJSON(0, null, missing));
    }

    /** Waits for a file that a triggered workflow writes; returns its text. */
    static String awaitFile(java.io.File f, int timeoutMs) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end)
        {
            if (f.isFile() && f.length() > 0)
            {
                Thread.sleep(100);
                return new String(java.nio.file.Files.readAllBytes(f.toPath()));
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + f);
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
        String errors = submit(w);
        if (errors != null)
            throw new AssertionError("not valid: " + errors);
        java.util.List<?> missing = wfm().approve(admin, w.getId(), true);
        if (missing != null && !missing.isEmpty())
            throw new AssertionError("not approved: " + com.dallara.situate.JSONUtils.convertToJSON(0, null, missing));
        return wfm().exec(admin, w.getId(), "Trigger_1", null);
    }

    /** Submits the workflow; null when valid, else the keys of its validation errors. */
    static String submit(Workflow w) throws Exception
    {
        com.dallara.wf.validate.ValidationSession vs = wfm().createWorkflows(wfm().getAdminUser(), new Workflow[] { w });
        if (!vs.containsErrors())
            return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"key\" : \"(\\w+)\"")
                .matcher(com.dallara.situate.JSONUtils.convertToJSON(2, null, vs));
        StringBuilder b = new StringBuilder();
        while (m.find())
            b.append(b.length() > 0 ? " " : "").append(m.group(1));
        return b.toString();
    }

    static TaskStatus status(WorkflowInstance wi, String task) throws Exception
    {
        return wfm().getTaskStatus(wi.getId(), task);
    }

    /**
     * A variable of a running instance, read once the named task has completed (the workflow must
     * keep running a little after it, e.g. with a "sleep 2" RemoteExec).
     */
    static Object varAfter(String iid, String task, String name, int timeoutMs) throws Exception
    {
        java.lang.reflect.Field f = WorkflowInstance.class.getDeclaredField("em");
        f.setAccessible(true);
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end)
        {
            WorkflowInstance wi = wfm().getWorkflowInstance(iid);
            com.dallara.wf.ExecutionModel em = wi == null ? null : (com.dallara.wf.ExecutionModel) f.get(wi);
            if (em != null && wfm().getTaskStatus(iid, task) != null && wfm().getTaskStatus(iid, task).getStatus() == TaskStatus.COMPLETE)
                return em.getWiVs().getVariable(name);
            Thread.sleep(50);
        }
        throw new AssertionError("task " + task + " did not complete");
    }

    /** The description a failed task carries. */
    static String why(WorkflowInstance wi, String task) throws Exception
    {
        TaskStatus ts = status(wi, task);
        return ts.getStatus() + " " + ts.getLocalizedDescription();
    }
}
