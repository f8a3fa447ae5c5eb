package com.dallara.wf.task.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.dallara.situate.task.TaskData;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.RemoteExecConfig;
import com.dallara.wf.task.RemoteExecTaskStatus;

/** RemoteExec runs on the agent stand-in (this machine) through the engine. */
@RunWith(WfServerRunner.class)
public class RemoteExecTest
{
    public static void beforeStart(File install) throws Exception
    {
        InModule.install(install);
    }

    static RemoteExecConfig rexec(String cmd, String exitCodes)
    {
        RemoteExecConfig c = new RemoteExecConfig();
        c.setCommandType(RemoteExecConfig.CMD_STRING);
        c.setCommand(cmd);
        c.setHostList(new ArrayList<String>(Arrays.asList("XonaServer")));
        c.setExitCodes(exitCodes);
        c.setUser("*");
        return c;
    }

    /** The agent's record of the run on the one host. */
    static TaskData ran(WorkflowInstance wi, String task) throws Exception
    {
        return ((RemoteExecTaskStatus) Jobs.status(wi, task)).getHostStatus(0).getTaskData();
    }

    static String output(TaskData d) throws Exception
    {
        return new String(Files.readAllBytes(Paths.get(d.getLogfile())));
    }

    @Test
    public void commandAndEmbeddedScriptRun() throws Exception
    {
        Files.createDirectories(Paths.get(Jobs.install(), "data/scripts"));
        Files.write(Paths.get(Jobs.install(), "data/scripts/greet.txt"), "echo \"hi $1\"\n".getBytes());
        RemoteExecConfig script = rexec(null, "0");
        script.setCommandType(RemoteExecConfig.CMD_EMBEDDED);
        script.setScriptEntryId("greet");
        script.setEmbArgs("there");

        WorkflowInstance wi = Jobs.run(Jobs.workflow("rexec", "cmd", "RemoteExec", rexec("echo hello; exit 3", "0,3"),
                "script", "RemoteExec", script), 30000);

        assertTrue(Jobs.why(wi, "script"), wi.isSucceeded());
        assertEquals(3, ran(wi, "cmd").getExitStatus());
        assertEquals("hello\n", output(ran(wi, "cmd")));
        assertEquals("hi there\n", output(ran(wi, "script")));
    }

    @Test
    public void exitCodeOutsideTheRuleFails() throws Exception
    {
        WorkflowInstance wi = Jobs.run(Jobs.workflow("rexec-bad", "cmd", "RemoteExec", rexec("exit 3", "0")), 30000);

        assertTrue(wi.isFailed());
        assertEquals(3, ran(wi, "cmd").getExitStatus());
    }

    @Test
    public void missingScriptFails() throws Exception
    {
        RemoteExecConfig script = rexec(null, "0");
        script.setCommandType(RemoteExecConfig.CMD_EMBEDDED);
        script.setScriptEntryId("none");
        WorkflowInstance wi = Jobs.run(Jobs.workflow("rexec-noscript", "script", "RemoteExec", script), 30000);

        assertTrue(wi.isFailed());
        assertEquals("6 The embedded script is missing.", Jobs.why(wi, "script"));
    }
}
