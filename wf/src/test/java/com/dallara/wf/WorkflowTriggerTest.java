/*
 * Checks the instances that the server starts by itself: a schedule trigger set 15 s after the
 * workflows are placed, and the notify workflow named by a finished instance. beforeStart places
 * the scheduled workflow, a notifying workflow and the workflow it names, all as approved.
 * finished lists the names of instances with state 5, and each test polls it until the expected
 * name appears.
 */
package com.dallara.wf;

import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.wf.config.NoOpConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.WfServer.*;
import static org.junit.Assert.*;

/**
 * Instances started by the server itself: a schedule trigger at its time (the timer thread runs
 * 10 s after the start) and the notify workflow of a finished instance.
 */
@RunWith(WfServerRunner.class)
public class WorkflowTriggerTest {

    public static void beforeStart(File install) throws Exception {
        // today at start + 15 s, UTC
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        at.add(Calendar.SECOND, 15);
        placeApproved(install, scheduled("wf-scheduled", "Scheduled", at, 1));

        Workflow notifying = workflow("wf-notifying", "Notifying", task("Nothing", "NoOpTask", new NoOpConfig()));
        notifying.setNotify(2);
        notifying.setNotifyWho("Administrator");
        // The workflow to start is named, not given by id, so wf-notified must be approved under
        // the name Notified.
        notifying.setNotifyWorkflow("Notified");
        notifying.setNotifyWorkflowTrigger("Trigger_1");
        placeApproved(install, notifying);
        placeApproved(install, workflow("wf-notified", "Notified", task("Nothing", "NoOpTask", new NoOpConfig())));
    }

    /** The names of the finished, unconfirmed instances (/workflowInstance: search, states 4 to 6). */
    private static List<String> finished() throws Exception {
        List<String> r = new ArrayList<String>();
        // Searches only instances whose state attribute is 5 and collects their names.
        DirectoryEnumeration e = dir().search(DirName.createFromString("/workflowInstance:state=\"5\""), false, null);
        while (e.next())
            r.add(e.getAttributes().getAttribute("name").getString());
        return r;
    }

    @Test
    public void aScheduleTriggerFiresAtItsTime() throws Exception {
        // Polls for up to 400 times 100 ms, about 40 s.
        for (int i = 0; i < 400 && !finished().contains("Scheduled"); i++)
            Thread.sleep(100);
        // The failure message lists the names that were found.
        assertTrue(finished().toString(), finished().contains("Scheduled"));
    }

    @Test
    public void theNotifyWorkflowRunsAfterTheInstance() throws Exception {
        String id = (String) call("/workflow:id=\"wf-notifying\"", "exec", "Trigger_1");
        // Notified is started only after this instance has ended; then polling waits up to about 5
        // s for it.
        assertEquals(WorkflowMgr.QSTATUS_SUCCESS, waitForEnd(id));
        for (int i = 0; i < 50 && !finished().contains("Notified"); i++)
            Thread.sleep(100);
        assertTrue(finished().toString(), finished().contains("Notified"));
    }
}
