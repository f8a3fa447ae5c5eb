/*
 * Checks that finished runs can be found through the /workflowInstance: search and the workflow
 * listing, both before and after the server is restarted on the same install folder. The test runs
 * two approved no-op workflows, waits until both runs are in the index, and asserts a set of
 * searches by prefix, offset, case and time range. It then shuts down the manager, detaches it
 * from events and starts a fresh module class loader, and the same searches must give the same
 * answers, so the history has to come back from disk. search reads the results by reflection,
 * which works for the result class of either loader.
 */
package com.dallara.wf;

import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.ModuleLauncher;
import com.dallara.situate.agent.SitEventHelper;
import com.dallara.wf.config.NoOpConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.WfServer.*;
import static org.junit.Assert.*;

/**
 * Finished runs enter the run history (/workflowInstance: search) and the workflows' last run,
 * and stay there when the server is stopped and started again on the same install folder.
 */
@RunWith(WfServerRunner.class)
public class WorkflowHistoryTest {

    public static void beforeStart(File install) throws Exception {
        placeApproved(install, workflow("wf-h1", "History_one", task("Nothing", "NoOpTask", new NoOpConfig())));
        placeApproved(install, workflow("wf-h2", "History_two", task("Nothing", "NoOpTask", new NoOpConfig())));
    }

    /** "name/id/state" of what the search returns, the run's start checked against the range (null: nothing to search). */
    private static List<String> search(String name, Date start, Date end, int offset, boolean caseSensitive) throws Exception {
        // after the restart the result is of the new server's class loader
        Object info = call("/workflowInstance:", "search", name, start, end, offset, caseSensitive, true);
        // search returns null when the offset is past every match: with two matches, offset 2
        // gives null.
        if (info == null)
            return null;
        List<String> r = new ArrayList<String>();
        // getResults is called by reflection because the result type is not the same class after
        // the restart.
        for (Attributes a : (Attributes[]) info.getClass().getMethod("getResults").invoke(info)) {
            long lastRun = a.getAttribute("lastRun").getInt64();
            // min and max let the check hold for the reversed ranges that assertHistory passes.
            assertTrue(lastRun >= Math.min(start.getTime(), end.getTime()) && lastRun <= Math.max(start.getTime(), end.getTime()));
            r.add(a.getAttribute("name").getString() + "/" + a.getAttribute("id").getString() + "/"
                    + a.getAttribute("state").getInt32());
        }
        return r;
    }

    private static long lastRunInTheListing(String name) throws Exception {
        // Goes through every entry of the /workflow: listing and returns the lastRun of the first
        // one with the given name.
        DirectoryEnumeration e = dir().search(DirName.createFromString("/workflow:"), false, null);
        while (e.next())
            if (name.equals(e.getAttributes().getAttribute("name").getString()))
                return e.getAttributes().getAttribute("lastRun").getInt64();
        // Reached only when no entry has the name.
        throw new AssertionError(name + " is not listed");
    }

    private static void assertHistory(Date from, Date to, String one, String two) throws Exception {
        // a range given in reverse is swapped
        assertEquals(List.of("History_one/" + one + "/5", "History_two/" + two + "/5"), search("HISTORY_", to, from, 0, false));
        // Offset 1 skips the first match, which leaves History_two alone.
        assertEquals(List.of("History_two/" + two + "/5"), search("history_", from, to, 1, false));
        assertNull(search("history_", from, to, 2, false));
        // A case-sensitive search for the upper-case prefix gives an empty list, not null; null is
        // kept for an offset past the matches.
        assertEquals(List.of(), search("HISTORY_", from, to, 0, true));
        // A range that starts 1 ms after the runs finished matches nothing.
        assertEquals(List.of(), search("history_", new Date(to.getTime() + 1), new Date(to.getTime() + 60000), 0, false));
        assertTrue(lastRunInTheListing("History_one") >= from.getTime());
    }

    @Test
    public void finishedRunsAreSearchedBeforeAndAfterARestart() throws Exception {
        Date from = new Date();
        String one = (String) call("/workflow:id=\"wf-h1\"", "exec", "Trigger_1");
        // Keeps the two starts at least 10 ms apart.
        Thread.sleep(10);
        String two = (String) call("/workflow:id=\"wf-h2\"", "exec", "Trigger_1");
        assertEquals(WorkflowMgr.QSTATUS_SUCCESS, waitForEnd(one));
        assertEquals(WorkflowMgr.QSTATUS_SUCCESS, waitForEnd(two));
        Date to = new Date();
        // the index of a run is written once it has ended
        for (int i = 0; i < 50 && search("history_", from, to, 0, false).size() < 2; i++)
            Thread.sleep(100);
        assertHistory(from, to, one, two);

        // The old manager is shut down and removed as an event listener, so events reach only the
        // restarted manager.
        WorkflowMgrImpl.instance.shutdown();
        SitEventHelper.removeSitEventListener((WorkflowMgrImpl) WorkflowMgrImpl.instance);
        // The new module loader starts on the same install path, so it can only know the earlier
        // runs from what was written to disk.
        ModuleClassLoader again = ModuleLauncher.start(install().getPath(), ModuleLauncher.WF_MAIN, ModuleLauncher.WF_PACKAGES);
        try {
            assertHistory(from, to, one, two);
        } finally {
            // Stops the restarted server even when an assertion fails.
            WfServerRunner.stop(SitEventHelper.class.getClassLoader(), again);
        }
    }
}
