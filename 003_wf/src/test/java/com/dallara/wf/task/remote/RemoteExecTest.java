package com.dallara.wf.task.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.RemoteExecConfig;

/** RemoteExec runs on the agent stand-in (this machine) through the engine. */
@RunWith(InModule.class)
public class RemoteExecTest
{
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

    @Test
    public void commandRunsAndExitCodeRuleAccepts() throws Exception
    {
        WorkflowInstance wi = Jobs.run(Jobs.workflow("rexec", "run", "RemoteExec", rexec("echo hello; exit 3", "0,3")), 30000);
        TaskStatus ts = Jobs.status(wi, "run");
        System.out.println("STATUS " + ts + " " + ts.getStatus() + " " + wi.isSucceeded());
        assertTrue(wi.isSucceeded());
    }
}
