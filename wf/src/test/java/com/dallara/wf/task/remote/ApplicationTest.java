package com.dallara.wf.task.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.build.EdgeType;
import com.dallara.wf.build.TaskType;
import com.dallara.wf.build.TriggerType;
import com.dallara.wf.build.Wf;
import com.dallara.wf.config.ApplicationTaskConfig;
import com.dallara.wf.config.RemoteExecConfig;
import com.dallara.wf.config.SysdTriggerConfig;

/**
 * ApplicationTask starts and stops an application (a workflow with the SysdTriggers "start" and "stop")
 * through the engine; the agent stand-in runs and supervises it on this machine.
 */
@RunWith(WfServerRunner.class)
public class ApplicationTest
{
    public static void beforeStart(File install) throws Exception
    {
        InModule.install(install);
    }

    static ApplicationTaskConfig control(String app, int action)
    {
        ApplicationTaskConfig c = new ApplicationTaskConfig();
        c.setApplication(app);
        c.setAsset("XonaServer");
        c.setAction(action);
        c.setWait(true);
        c.setTimeout(20);
        return c;
    }

    @Test
    public void applicationStartsAndStops() throws Exception
    {
        RemoteExecConfig run = RemoteExecTest.rexec("sleep 60", "0");
        run.setSpecialTaskType(RemoteExecConfig.SPECIAL_TASK_SYSD_START);
        // the start task ends once the application runs; the agent supervises it from then on
        run.setWaitComplete(false);
        Wf wf = Wf.createWorkflow("app-" + System.nanoTime(), 2);
        wf.addTrigger(TriggerType.SYSD, "start", new SysdTriggerConfig())
                .appendTask(EdgeType.BASICEDGE, null, TaskType.REXEC, "run", run);
        // stopping cancels the application's task on its asset (a stop_task with no command)
        wf.addTrigger(TriggerType.SYSD, "stop", new SysdTriggerConfig())
                .appendTask(EdgeType.BASICEDGE, null, TaskType.REXEC, "stop_task", RemoteExecTest.rexec("", "0"));
        Workflow app = Jobs.prepare(wf.build());
        app.setEditorType("x-application");
        Jobs.submit(app);
        Jobs.wfm().approveWorkflows(Jobs.wfm().getAdminUser(), new String[] { app.getId() }, true);

        // the start trigger runs the application on its asset, which reports it up after its minimum
        // start time; the stop trigger cancels it there
        WorkflowInstance wi = Jobs.run(Jobs.workflow("control-app", "start", "ApplicationTask", control(app.getId(), 0),
                "stop", "ApplicationTask", control(app.getId(), 1)), 40000);
        assertTrue(Jobs.why(wi, "start") + " / " + Jobs.why(wi, "stop"), wi.isSucceeded());

        // an application that doesn't exist: the server refuses the workflow
        assertEquals("missingDependency", Jobs.submit(Jobs.workflow("control-bad", "start", "ApplicationTask",
                control("no-such-app", 0))));
    }
}
