package com.dallara.wf;

import com.dallara.situate.calendar.CalendarDate;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.config.ApplicationTaskConfig;
import com.dallara.wf.config.NoOpConfig;
import com.dallara.wf.model.Group;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.WfServer.*;
import static org.junit.Assert.*;

/**
 * /workflowGroup:, /workflowQueue:, /workflowMgrAdmin: and /workflowAnalyzer:.
 */
@RunWith(WfServerRunner.class)
public class WorkflowAdminTest {

    /** An application (a managed copy of a template, run by a system) and its CIs in the CMDB. */
    public static void beforeStart(File install) throws Exception {
        placeSampleApproved(install);
        Workflow template = workflow("app-tpl", "App_template", task("Nothing", "NoOpTask", new NoOpConfig()));
        template.setEditorType("x-application");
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
        assertEquals(0, call("/workflowGroup:queue=\"Master\",id=\"" + empty.getId() + "\"", "delete"));
    }

    @Test
    public void queueAndManager() throws Exception {
        assertNotNull(call("/workflowQueue:name=\"Master\"", "setPause", true));
        call("/workflowQueue:name=\"Master\"", "setPause", false);
        assertEquals(0, call("/workflowMgrAdmin:", "pause", true, "Master"));
        assertEquals(0, call("/workflowMgrAdmin:", "pause", false, "Master"));
        assertTrue(((List<?>) call("/workflowMgrAdmin:", "getQueueNames")).contains("Master"));
        assertNotNull(call("/workflowMgrAdmin:", "getZoneInfo"));
        assertEquals(0, call("/workflowMgrAdmin:", "setLogLevel", 20000));
    }

    @Test
    public void setReleaseWithTheCmdb() throws Exception {
        assertNull(call("/softwareDeployer:", "setRelease", new String[] { "app-1" }, "art-2", "box-1"));
        String cis = new String(Files.readAllBytes(new File(install(), "data/cmdb/cis.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(cis, cis.contains("assignedArtifact") && cis.contains("assignedContainer"));
    }

    @Test
    public void runtimesOfTheAnalyzer() throws Exception {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        CalendarDate d = new CalendarDate(1, 1, 2027);
        assertNotNull(call("/workflowAnalyzer:", "getDailyRuntimes", d, utc));
        assertNotNull(call("/workflowAnalyzer:", "getMonthlyRuntimes", d, utc));
        assertNotNull(call("/workflowAnalyzer:", "getYearlyRuntimes", d, utc));
    }
}
