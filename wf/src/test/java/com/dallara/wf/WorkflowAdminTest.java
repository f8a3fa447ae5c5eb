/*
 * Tests the group, queue, manager, deployer and analyzer directory objects of a running server,
 * and each test calls them as a client through WfServer.call. beforeStart runs on the copied
 * install before the server starts. It places the approved workflows and the CMDB file the tests
 * read: sample-1 for the group test, a scheduled workflow for the analyzer, and an application
 * template, a system and an application copy with their CIs for setRelease and the zone list. All
 * the tests share the one server started for the class.
 */
package com.dallara.wf;

import com.dallara.situate.Attributes;
import com.dallara.situate.calendar.CalendarDate;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.config.ApplicationTaskConfig;
import com.dallara.wf.config.NoOpConfig;
import com.dallara.wf.model.Group;
import com.dallara.wf.schedule.model.WorkflowScheduleDateEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.WfServer.*;
import static org.junit.Assert.*;

/**
 * /workflowGroup:, /workflowQueue:, /workflowMgrAdmin: and /workflowAnalyzer:.
 */
@RunWith(WfServerRunner.class)
public class WorkflowAdminTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /** Next year, whose runs of the scheduled workflow are asked of the analyzer. */
    private static final int YEAR = Calendar.getInstance(UTC).get(Calendar.YEAR) + 1;

    /** 02:00 UTC on the given day of January of YEAR. */
    private static Calendar jan(int day) {
        // clear() resets every field, milliseconds included, and set() below leaves milliseconds
        // alone. Without it the instant would carry the current milliseconds and would not equal
        // the run times the analyzer returns.
        Calendar c = Calendar.getInstance(UTC);
        c.clear();
        c.set(YEAR, Calendar.JANUARY, day, 2, 0, 0);
        return c;
    }

    /**
     * An application (a managed copy of a template, run by a system) and its CIs in the CMDB; a
     * workflow scheduled every other day of YEAR from 1 January at 02:00 UTC; the template in
     * another time zone.
     */
    public static void beforeStart(File install) throws Exception {
        placeSampleApproved(install);
        // Runs on 1, 3, 5, ... January of YEAR at 02:00 UTC, the values the analyzer test checks.
        placeApproved(install, scheduled("wf-sched", "Every_other_day", jan(1), 2));
        Workflow template = workflow("app-tpl", "App_template", task("Nothing", "NoOpTask", new NoOpConfig()));
        template.setEditorType("x-application");
        // The only workflow built here with a zone other than UTC, which gives getZoneInfo its
        // second zone.
        template.setTimeZone("Europe/Rome");
        placeApproved(install, template);
        ApplicationTaskConfig run = new ApplicationTaskConfig();
        run.setAction(0);
        run.setApplication("app-tpl");
        run.setAsset("XonaServer");
        Workflow system = workflow("sys-wf", "Sys", task("Run_app", "ApplicationTask", run));
        system.setEditorType("x-system");
        placeApproved(install, system);
        Workflow app = workflow("app-wf", "App", task("Nothing", "NoOpTask", new NoOpConfig()));
        app.setEditorType("x-application");
        app.setCopyOf("app-tpl");
        app.setContainedBy("sys-wf");
        placeApproved(install, app);
        File cmdb = new File(install, "data/cmdb/cis.json");
        cmdb.getParentFile().mkdirs();
        // One JSON object per line. app-1 links to app-wf through its workflowId, and art-2 and
        // box-1 are the artifact and container that setRelease assigns.
        Files.write(cmdb.toPath(), ("{\"id\":\"app-1\",\"type\":\"application\",\"properties\":{\"workflowId\":\"app-wf\"}}\n"
                + "{\"id\":\"art-2\",\"type\":\"artifact\",\"properties\":{\"version\":\"2.0\"}}\n"
                + "{\"id\":\"box-1\",\"type\":\"container\",\"properties\":{\"version\":\"1\"}}\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void groups() throws Exception {
        Group g = new Group();
        g.setName("Reports");
        call("/workflowGroup:", "create", "Master", g);
        String dn = "/workflowGroup:queue=\"Master\",id=\"" + g.getId() + "\"";
        assertEquals("Reports", ((Group) call(dn, "get")).getName());
        Group changed = (Group) call(dn, "get");
        changed.setDescription("monthly");
        call(dn, "update", changed);
        assertEquals("monthly", ((Group) call(dn, "get")).getDescription());
        String acl = ((Group) call(dn, "get")).getAcl().encodedAcl;
        call(dn, "setAcl", acl);

        // Puts sample-1 into the group, so the delete below must be refused with groupNotEmpty.
        call(dn, "copyWorkflowIntoGroup", new String[] { "sample-1" }, false, false, new boolean[] { false });
        try {
            call(dn, "delete");
            fail("a group with a workflow was deleted");
        } catch (WorkflowException e) {
            assertEquals("groupNotEmpty", e.getUserMessageKey());
        }
        assertTrue(new String(Files.readAllBytes(new File(install(), "data/workflows/groups.xml").toPath()),
                StandardCharsets.UTF_8).contains("Reports"));

        Group empty = new Group();
        empty.setName("Empty");
        call("/workflowGroup:", "create", "Master", empty);
        // A group with no workflows can be deleted, and the call returns 0.
        assertEquals(0, call("/workflowGroup:queue=\"Master\",id=\"" + empty.getId() + "\"", "delete"));
    }

    @Test
    public void queueAndManager() throws Exception {
        // Pauses Master and then resumes it, so the queue is left running for the other tests.
        for (boolean pause : new boolean[] { true, false }) {
            Attributes a = (Attributes) call("/workflowQueue:name=\"Master\"", "setPause", pause);
            assertEquals("Master", a.getAttribute("name").getString());
            assertEquals(pause, a.getAttribute("paused").getBoolean());
        }
        assertEquals(0, call("/workflowMgrAdmin:", "pause", true, "Master"));
        assertEquals(0, call("/workflowMgrAdmin:", "pause", false, "Master"));
        assertTrue(((List<?>) call("/workflowMgrAdmin:", "getQueueNames")).contains("Master"));
        // the time zones the approved workflows use, each once
        TreeSet<String> zones = new TreeSet<String>();
        // A TreeSet's add returns false on a repeat, so a zone listed twice fails here. wf-sched,
        // sys-wf and app-wf use UTC and app-tpl uses Europe/Rome, so sample-1 must also use one of
        // these two zones for the set to match.
        for (Object z : (List<?>) call("/workflowMgrAdmin:", "getZoneInfo"))
            assertTrue("twice: " + z, zones.add(z.toString()));
        assertEquals(new TreeSet<String>(Arrays.asList("Europe/Rome", "UTC")), zones);
        assertEquals(0, call("/workflowMgrAdmin:", "setLogLevel", 20000));
    }

    @Test
    public void setReleaseWithTheCmdb() throws Exception {
        // setRelease returns null and writes the assignment into cis.json, which is then read back
        // from the install.
        assertNull(call("/softwareDeployer:", "setRelease", new String[] { "app-1" }, "art-2", "box-1"));
        String cis = new String(Files.readAllBytes(new File(install(), "data/cmdb/cis.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(cis, cis.contains("assignedArtifact") && cis.contains("assignedContainer"));
    }

    /** The times (and workflow ids) of the runs the analyzer lists. */
    private static List<String> runs(Object entries) {
        List<String> r = new ArrayList<String>();
        for (Object o : (List<?>) entries) {
            WorkflowScheduleDateEntry e = (WorkflowScheduleDateEntry) o;
            // Each entry becomes "wfId instant", which can be compared with "wf-sched " +
            // jan(n).toInstant().
            r.add(e.getWfId() + " " + e.getDate().toInstant());
        }
        return r;
    }

    @Test
    public void runtimesOfTheAnalyzer() throws Exception {
        // 3 January is two days after 1 January, so it has one run. 4 January falls between runs
        // and has none.
        assertEquals(Arrays.asList("wf-sched " + jan(3).toInstant()),
                runs(call("/workflowAnalyzer:", "getDailyRuntimes", new CalendarDate(3, 1, YEAR), UTC)));
        assertEquals(0, runs(call("/workflowAnalyzer:", "getDailyRuntimes", new CalendarDate(4, 1, YEAR), UTC)).size());
        // January: days 1, 3, ..., 31
        List<String> month = runs(call("/workflowAnalyzer:", "getMonthlyRuntimes", new CalendarDate(20, 1, YEAR), UTC));
        // Runs fall on days 1 to 31 in steps of 2, so (31 - 1) / 2 + 1 = 16, the first on day 1
        // and the last on day 31. Asking with 20 January still returns the whole month.
        assertEquals(16, month.size());
        assertEquals("wf-sched " + jan(1).toInstant(), month.get(0));
        assertEquals("wf-sched " + jan(31).toInstant(), month.get(15));
        // runs per day of the year: one on every other day from 1 January
        Integer[] days = (Integer[]) call("/workflowAnalyzer:", "getYearlyRuntimes", new CalendarDate(20, 6, YEAR), UTC);
        // One entry per day of YEAR, so 365 or 366 entries, even though the query date is 20 June.
        assertEquals(jan(1).getActualMaximum(Calendar.DAY_OF_YEAR), days.length);
        // Index i is day i + 1 of the year, so the even indexes are days 1, 3, 5, .... The two-day
        // step runs across month ends: 31 January (index 30) is followed by 2 February (index 32).
        for (int i = 0; i < days.length; i++)
            assertEquals("day " + (i + 1), i % 2 == 0 ? 1 : 0, (int) days[i]);
    }
}
