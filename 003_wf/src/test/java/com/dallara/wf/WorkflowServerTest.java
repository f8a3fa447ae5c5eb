package com.dallara.wf;

import com.dallara.wf.config.DelayTaskConfig;
import com.dallara.wf.config.NoOpConfig;
import com.dallara.wf.config.StopConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.WfServer.*;
import static org.junit.Assert.*;

@RunWith(WfServerRunner.class)
public class WorkflowServerTest {

    public static void beforeStart(File install) throws Exception {
        DelayTaskConfig d = new DelayTaskConfig();
        d.setDelay("1");
        placeApproved(install, workflow("wf-ok", "Runs_to_end", task("First", "NoOpTask", new NoOpConfig()),
                task("Wait", "DelayTask", d)));
        placeApproved(install, workflow("wf-fail", "Fails", task("First", "NoOpTask", new NoOpConfig()),
                task("Halt", "StopTask", new StopConfig().setFinalStatus(6))));
    }

    @Test
    public void submitAndLoad() throws Exception {
        Workflow w = workflow("wf-submit", "Submit_me", task("Nothing", "NoOpTask", new NoOpConfig()));
        assertNull(call("/workflow:", "submit", w));
        Workflow back = (Workflow) call("/workflow:id=\"wf-submit\"", "load", true);
        assertEquals("Submit_me", back.getName());
        assertTrue(new File(install(), "data/workflows/submitted/wf-submit.xml").isFile());
    }

    @Test
    public void execRunsToTheEnd() throws Exception {
        Workflow w = (Workflow) call("/workflow:id=\"wf-ok\"", "load", false);
        assertEquals("Runs_to_end", w.getName());
        String id = (String) call("/workflow:id=\"wf-ok\"", "exec", "Trigger_1");
        assertEquals(1, call("/workflow:id=\"wf-ok\"", "isRunning"));
        assertEquals(5, waitForEnd(id));
    }

    @Test
    public void execOfAFailingWorkflow() throws Exception {
        String id = (String) call("/workflow:id=\"wf-fail\"", "exec", "Trigger_1");
        assertEquals(4, waitForEnd(id));
    }
}
