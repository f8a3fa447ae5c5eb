/*
 * Runs approved workflows through /workflow: exec and follows their instances through
 * /workflowInstance:, covering a successful run, a failed run with its root causes and restart,
 * cancelling, and confirming. beforeStart also leaves in execlogs a run named old-2, with an index
 * line, a serialized .idx attribute file and an audit record, so that the history upgrade at start
 * can be checked. Tests poll the install folder or the instance with short sleeps wherever the
 * server finishes work on another thread.
 */
package com.dallara.wf;

import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.NotFoundException;
import com.dallara.wf.config.DelayTaskConfig;
import com.dallara.wf.config.NoOpConfig;
import com.dallara.wf.config.StopConfig;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.rootcause.RootCauses;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.WfServer.*;
import static org.junit.Assert.*;

/**
 * Running approved workflows through /workflow: exec and following their instances through
 * /workflowInstance:. The shipped sample-1 and the workflows of beforeStart are placed in the
 * approved queue folder before the start.
 */
@RunWith(WfServerRunner.class)
public class WorkflowInstanceTest {

    public static void beforeStart(File install) throws Exception {
        placeSampleApproved(install);
        placeApproved(install, workflow("wf-fail", "Fails", task("First", "NoOpTask", new NoOpConfig()),
                task("Halt", "StopTask", new StopConfig().setFinalStatus(TaskStatus.FAILED))));
        DelayTaskConfig d = new DelayTaskConfig();
        // A 60-second delay keeps wf-long running long enough to be cancelled.
        d.setDelay("60");
        placeApproved(install, workflow("wf-long", "Long", task("Wait", "DelayTask", d)));
        File index = new File(install, "data/workflows/execlogs/index.dat");
        index.getParentFile().mkdirs();
        // old-2 is not yet upgraded: the start rewrites its audit records (see upgradedRunHasOneAuditRecord)
        Files.write(index.toPath(),
                "old-2 Upgraded 1796083100000 sample-1 n\n".getBytes("UTF-8"));
        // The attributes of old-2 go into old-2.idx beside index.dat; lastRun and the other times
        // use the same millisecond value as the index line.
        Attributes old2 = new Attributes();
        old2.setAttribute("id", "old-2");
        old2.setAttribute("name", "Upgraded");
        old2.setAttribute("trigger", "Trigger_1");
        old2.setAttribute("state", 5);
        for (String k : new String[] { "approvedBy", "submittedBy", "runBy" })
            old2.setAttribute(k, "Administrator");
        for (String k : new String[] { "lastRun", "lastRunStop", "timeApproved", "timeSubmitted" })
            old2.setAttribute(k, 1796083100000L);
        // try-with-resources closes the stream, so the .idx file is complete before the server
        // reads it.
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(
                new java.io.FileOutputStream(new File(index.getParentFile(), "old-2.idx")))) {
            out.writeObject(old2);
        }
        // the record of a task of old-2, logged when it ran
        new AuditLogger(new File(install, "logs/audit.log")).log("old-2", "sample-1", "XonaServer", "XonaServer",
                "com.dallara.wf.task.NoOpTask", "Greet", 1796083100L, 1796083100L, 3);
    }

    private static String instance(String id) {
        return "/workflowInstance:id=\"" + id + "\"";
    }

    @Test
    public void execOfTheShippedSampleRunsToItsEnd() throws Exception {
        // exec returns the new instance id.
        String id = (String) call("/workflow:id=\"sample-1\"", "exec", "Trigger_1");
        // isRunning already reports 1 right after exec returns, and 0 once the run has ended.
        assertEquals(1, call("/workflow:id=\"sample-1\"", "isRunning"));
        assertEquals(WorkflowMgr.QSTATUS_SUCCESS, waitForEnd(id));
        assertEquals(0, call("/workflow:id=\"sample-1\"", "isRunning"));

        WorkflowInstance wi = (WorkflowInstance) call(instance(id), "getWorkflowInstance", "sample-1");
        assertTrue(wi.isSucceeded());
        assertEquals(TaskStatus.COMPLETE, ((TaskStatus) call(instance(id), "getTaskStatus", "Greet")).getStatus());
        assertEquals(TaskStatus.COMPLETE, ((TaskStatus) call(instance(id), "getTaskStatus", "Done")).getStatus());
        Object[] log = (Object[]) call(instance(id), "getLogEntries", 0, "sample-1");
        assertTrue(log.length > 0);
        assertNotNull(call(instance(id), "getLogEntries2", 0, "sample-1"));
        String url = (String) call("/workflowInstance:", "getLogName", id);
        // The log name is a file URL on the host that ends in the instance id followed by .ser.
        assertTrue(url, url.startsWith("file://XonaServer") && url.endsWith(id + ".ser"));
    }

    /** Upgrading the history at the start logs a run's record again, in place of its records before. */
    @Test
    public void upgradedRunHasOneAuditRecord() throws Exception {
        File index = new File(install(), "data/workflows/execlogs/index.dat");
        String upgraded = "old-2 Upgraded 1796083100000 sample-1 y";
        // Polls for up to 10 s until the index line of old-2 ends in "y" instead of "n".
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(index.toPath())).contains(upgraded); i++)
            Thread.sleep(100);
        List<String> audit = Files.readAllLines(new File(install(), "logs/audit.log").toPath());
        // Audit lines are tab-separated, so matching "\told-2\t" counts only records whose field
        // is exactly old-2; the failure message lists the whole log.
        assertEquals(audit.toString(), 1, audit.stream().filter(l -> l.contains("\told-2\t")).count());
    }

    @Test
    public void aFailedRunHasRootCausesAndRestarts() throws Exception {
        String id = (String) call("/workflow:id=\"wf-fail\"", "exec", "Trigger_1");
        assertEquals(WorkflowMgr.QSTATUS_FAILED, waitForEnd(id));
        // The run has to reach the unconfirmed state before its root causes and restart are asked
        // for.
        waitForUnconfirmed(id);
        RootCauses rc = (RootCauses) call(instance(id), "getRootCauses", "wf-fail", 1);
        assertNotNull(rc);
        Attributes vars = (Attributes) call(instance(id), "getRestartVariables", "1", "Halt", 1);
        assertNotNull(vars);
        // restart returns the same instance id, and the restarted run is asked for as run 2 below.
        assertEquals(id, call(instance(id), "restart", "1", "Halt", 1, new TriggerVarMap()));
        // the second run fails at Halt again and has root causes of its own
        RootCauses rc2 = null;
        for (int i = 0; i < 50 && rc2 == null; i++) {
            Thread.sleep(100);
            try {
                // The exit status shows failed before the second run's root causes are read; until
                // then they may not be found.
                if ((Integer) call(instance(id), "getExitStatus") == WorkflowMgr.QSTATUS_FAILED)
                    rc2 = (RootCauses) call(instance(id), "getRootCauses", "wf-fail", 2);
            } catch (NotFoundException e) {
                // no record of the second run yet
            }
        }
        assertNotNull(rc2);
    }

    @Test
    public void cancelOfARunningInstance() throws Exception {
        String id = (String) call("/workflow:id=\"wf-long\"", "exec", "Trigger_1");
        // Thanks to the long delay, the run still reports running right after exec.
        assertEquals(WorkflowMgr.QSTATUS_RUNNING, call(instance(id), "getExitStatus"));
        assertEquals(id, call(instance(id), "cancel"));
        assertEquals(WorkflowMgr.QSTATUS_CANCELED, waitForEnd(id));
    }

    @Test
    public void confirmAndConfirmBulk() throws Exception {
        // Three runs of the same workflow at once, each of which ends failed and leaves an
        // unconfirmed file under data/workflows/unconfirmed.
        String a = (String) call("/workflow:id=\"wf-fail\"", "exec", "Trigger_1");
        String b = (String) call("/workflow:id=\"wf-fail\"", "exec", "Trigger_1");
        String c = (String) call("/workflow:id=\"wf-fail\"", "exec", "Trigger_1");
        for (String id : new String[] { a, b, c }) {
            waitForEnd(id);
            waitForUnconfirmed(id);
        }
        // A single confirm removes the unconfirmed file before it returns.
        assertEquals(a, call(instance(a), "confirm"));
        assertFalse(new File(install(), "data/workflows/unconfirmed/" + a + ".xml").exists());
        // confirmBulk confirms on a pool thread
        call("/workflowInstance:", "confirmBulk", (Object) new String[] { b, c });
        File fb = new File(install(), "data/workflows/unconfirmed/" + b + ".xml");
        File fc = new File(install(), "data/workflows/unconfirmed/" + c + ".xml");
        // Polls for up to 5 s until both files are gone.
        for (int i = 0; i < 50 && (fb.exists() || fc.exists()); i++)
            Thread.sleep(100);
        assertFalse(fb.exists() || fc.exists());
    }
}
