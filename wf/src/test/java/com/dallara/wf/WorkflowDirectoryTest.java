/*
 * Drives the /workflow: directory object of a running server through WfServer's static call
 * helper. It covers submitting, loading and deleting, the batch create and save forms, validation
 * errors, the approval calls that are refused, enabling an approved workflow and holding it with
 * mask bits, deep search, dependency queries and future scheduled runs. beforeStart writes three
 * approved workflows into the install folder, so the tests have approved workflows without
 * approving any. Each test uses its own workflow ids, which keeps the exact result counts of the
 * search and dependency tests independent of the other tests.
 */
package com.dallara.wf;

import com.dallara.situate.Attributes;
import com.dallara.situate.LicenseViolationException;
import com.dallara.situate.audit.AuditLogEntry;
import com.dallara.situate.audit.AuditLogQuery;
import com.dallara.situate.audit.AuditLogQueryResult;
import com.dallara.wf.config.NoOpConfig;
import com.dallara.wf.config.RemoteExecConfig;
import com.dallara.wf.config.WorkflowExecTaskConfig;
import com.dallara.wf.dependency.Dependency2;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.searchreplace.SearchCriteria;
import com.dallara.wf.searchreplace.SearchReplace;
import com.dallara.wf.searchreplace.SearchResults;
import com.dallara.wf.validate.ValidationError;
import com.dallara.wf.validate.ValidationSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.WfServer.*;
import static org.junit.Assert.*;

/**
 * The /workflow: operations on submitted and approved workflows, as a signed-in Administrator.
 * The licence stand-in refuses, so approving is refused; approved workflows come from the approved
 * queue folder (the shipped sample-1, placed there before the start).
 */
@RunWith(WfServerRunner.class)
public class WorkflowDirectoryTest {

    /** 02:00 UTC on 1 January of next year, the first run of the workflow scheduled daily. */
    private static Calendar firstRun() {
        // The calendar is in UTC, so the 02:00 set below is 02:00 UTC whatever the machine's zone.
        // Moving to next year keeps the first run in the future on any day the test is run.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(c.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 2, 0, 0);
        // Calendar.getInstance keeps the current milliseconds, and set(...) does not touch them;
        // without this, the instants compared in futureRuntimes would carry a stray fraction of a
        // second.
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Writes the approved workflows into the install folder before the server starts, so the
     * server loads them from its approved queue.
     */
    public static void beforeStart(File install) throws Exception {
        placeSampleApproved(install);
        // wf-daily is the workflow whose three runs futureRuntimes expects within its range.
        placeApproved(install, scheduled("wf-daily", "Daily", firstRun(), 1));
        // Placed as approved, never submitted, so the asset dependency query reports it with
        // isSubmitted false.
        placeApproved(install, onServer("wf-on-server", "On_server"));
    }

    private static Workflow onServer(String id, String name) {
        RemoteExecConfig c = new RemoteExecConfig();
        // The host name contains "xona" in a different case, and
        // assetDependenciesByNameSaySubmittedOrNot finds it with a case-insensitive substring
        // search.
        c.setHostList(new ArrayList<String>(Arrays.asList("XonaServer")));
        return workflow(id, name, task("Run", "RemoteExec", c));
    }

    private static Workflow noop(String id, String name) {
        return workflow(id, name, task("Nothing", "NoOpTask", new NoOpConfig()));
    }

    private static String wf(String id) {
        // Directory name of one workflow selected by its id attribute, e.g. wf("wf-a") gives
        // /workflow:id="wf-a".
        return "/workflow:id=\"" + id + "\"";
    }

    @Test
    public void submitLoadAndDelete() throws Exception {
        // A successful submit returns null, and the workflow is written as <id>.xml under the
        // submitted folder; a refused submit returns a ValidationSession instead.
        assertNull(call("/workflow:", "submit", noop("wf-a", "Submit_me")));
        assertTrue(new File(install(), "data/workflows/submitted/wf-a.xml").isFile());
        // The tests pass true for submitted workflows and false for the approved sample-1.
        Workflow back = (Workflow) call(wf("wf-a"), "load", true);
        assertEquals("Submit_me", back.getName());
        // submittedBy is not set on the workflow sent, so the server fills it in from the account
        // that made the call.
        assertEquals("Administrator", back.getSubmittedBy());
        String xml = (String) call(wf("wf-a"), "loadAsText", true);
        assertTrue(xml, xml.contains("<name>Submit_me</name>"));
        // delete returns the id it removed, and the file goes from the submitted folder.
        assertEquals("wf-a", call(wf("wf-a"), "delete", true));
        assertFalse(new File(install(), "data/workflows/submitted/wf-a.xml").exists());
    }

    @Test
    public void theBatchFormsSubmit() throws Exception {
        // The cast to Object passes the array as one argument; otherwise varargs would spread the
        // two workflows out as separate arguments.
        assertNull(call("/workflow:", "submitWorkflows", (Object) new Workflow[] { noop("wf-b1", "B1"), noop("wf-b2", "B2") }));
        Workflow created = noop(null, "Created");
        ValidationSession vs = (ValidationSession) call("/workflow:", "createWorkflows", created);
        assertFalse(vs.containsErrors());
        assertNotNull(created.getId());
        assertFalse(((ValidationSession) call("/workflow:", "newWorkflows",
                new Workflow[] { noop("wf-n", "Newer") }, false)).containsErrors());
        Workflow saved = (Workflow) call(wf("wf-b1"), "load", true);
        saved.setDescription("saved again");
        // saveWorkflows overwrites the submitted wf-b1, so the next load returns the changed
        // description.
        call("/workflow:", "saveWorkflows", (Object) new Workflow[] { saved });
        assertEquals("saved again", ((Workflow) call(wf("wf-b1"), "load", true)).getDescription());
        // wf-b2 from the batch submit and the workflow created above can both be loaded from the
        // submitted queue under their ids.
        for (String id : new String[] { "wf-b2", created.getId() })
            assertEquals(id, ((Workflow) call(wf(id), "load", true)).getId());
    }

    @Test
    public void aWorkflowWithAnErrorComesBackWithIt() throws Exception {
        ValidationSession vs = new ValidationSession();
        vs.addWorkflows(new Workflow[] { noop("wf-bad", "Not a name") });
        vs = (ValidationSession) call("/workflow:", "validateWorkflows", vs);
        assertTrue(vs.containsErrors());
        // The space in the name makes illegalObjectName the first error of the first entry.
        assertEquals("illegalObjectName", vs.getEntries().get(0).getValidationErrors().get(0).getKey());
        // submit runs the same checks, and on errors it returns the session instead of null.
        ValidationSession refused = (ValidationSession) call("/workflow:", "submit", noop("wf-bad", "Not a name"));
        assertTrue(refused.containsErrors());
        // an unnamed task is reported, and the other names are still checked against it
        Workflow w = noop("wf-bad2", "Unnamed_task");
        // Clears the name of the only task; the three expected keys must come in exactly the order
        // asserted below.
        w.getTasks().get(0).setTaskName(null);
        vs = new ValidationSession();
        vs.addWorkflows(new Workflow[] { w });
        vs = (ValidationSession) call("/workflow:", "validateWorkflows", vs);
        List<String> keys = new ArrayList<>();
        for (ValidationError e : vs.getEntries().get(0).getValidationErrors())
            keys.add(e.getKey());
        assertEquals(Arrays.asList("illegalObjectName", "noIncomingEdge", "missingAcl"), keys);
    }

    @Test
    public void theLicenceRefusalsOfTheStandIn() throws Exception {
        // wf-c has to exist as a submitted workflow before its text can be loaded and the approve
        // calls can name it.
        call("/workflow:", "submit", noop("wf-c", "To_approve"));
        String xml = (String) call(wf("wf-c"), "loadAsText", true);
        // refused and args are parallel arrays: entry i of args holds the arguments for the path
        // and method in entry i of refused.
        String[][] refused = { { "/workflow:", "submitAsText" }, { "/workflow:", "duplicate" },
                { wf("wf-c"), "approve" }, { "/workflow:", "approveWorkflows" } };
        Object[][] args = { { xml, false }, { "wf-c" }, { true }, { new String[] { "wf-c" }, true } };
        for (int i = 0; i < refused.length; i++) {
            try {
                // args[i] is an Object[], so it is passed as the varargs array itself and not
                // wrapped as a single argument.
                call(refused[i][0], refused[i][1], args[i]);
                fail(refused[i][1] + " was not refused");
            } catch (LicenseViolationException e) {
                // the licence has expired
            }
        }
        // None of the refused calls may leave wf-c in the approved folder.
        assertFalse(new File(install(), "data/workflows/approved/wf-c.xml").exists());
    }

    @Test
    public void theApprovedSampleIsLoadedFromTheFolderAndEnabledOrHeld() throws Exception {
        Workflow w = (Workflow) call(wf("sample-1"), "load", false);
        assertEquals("Sample", w.getName());
        // Each enable call returns the state it has just set, false when disabling and true when
        // enabling.
        assertEquals(false, call(wf("sample-1"), "enableWorkflow", false));
        assertEquals(true, call(wf("sample-1"), "enableWorkflow", true));
        assertEquals(false, call(wf("sample-1"), "enableTrigger", false, "Trigger_1"));
        assertEquals(true, call(wf("sample-1"), "enableTrigger", true, "Trigger_1"));
        // Setting bit 4 and then clearing it moves the stored mask from 4 back to 0, so the mask
        // was 0 before the test.
        call(wf("sample-1"), "updateAdministrativeDisableMaskBits", 4, true, false);
        assertEquals(4, ((Workflow) call(wf("sample-1"), "load", false)).getAdministrativeDisableMask());
        call(wf("sample-1"), "updateAdministrativeDisableMaskBits", 4, false, false);
        assertEquals(0, ((Workflow) call(wf("sample-1"), "load", false)).getAdministrativeDisableMask());
    }

    @Test
    public void deepSearchFindsTheSample() throws Exception {
        SearchReplace sr = new SearchReplace();
        // An exact match on the workflow name, limited to approved workflows, finds sample-1 only.
        sr.addCrieria(new SearchCriteria(SearchReplace.OBJ_WORKFLOW_NAME, "Sample", SearchReplace.SEARCH_OPTIONS_STRING_NAME_EXACT));
        sr.setReturnOptions(SearchReplace.RETURN_APPROVED);
        SearchResults r = (SearchResults) call("/workflow:", "deepSearch", sr);
        assertEquals(1, r.getResults().size());
        // a replace action that the sample meets keeps it in the results
        sr.addReplace(new SearchCriteria(SearchReplace.OBJ_WORKFLOW_NAME, "Sample", SearchReplace.SEARCH_OPTIONS_STRING_NAME_EXACT));
        assertEquals(1, ((SearchResults) call("/workflow:", "deepSearch", sr)).getResults().size());
    }

    @Test
    public void dependenciesOnTheSample() throws Exception {
        // Caller points at Sample twice: once through this WorkflowExecTask and once through its
        // notify settings below.
        Workflow caller = workflow("wf-caller", "Caller", task("Run_sample", "WorkflowExecTask",
                new WorkflowExecTaskConfig().setWorkflowName("Sample").setTriggerName("Trigger_1")));
        caller.setNotify(2);
        caller.setNotifyWorkflow("Sample");
        caller.setNotifyWorkflowTrigger("Trigger_1");
        caller.setNotifyWho("Administrator");
        // The caller is only submitted, and the dependency queries still find it.
        assertNull(call("/workflow:", "submit", caller));
        // findDependencies reports only the task reference: one entry, whose object is the
        // Run_sample task.
        Dependency[] d = (Dependency[]) call("/workflow:", "findDependencies", new DependencyQuery(1, "sample-1", "Sample"));
        assertEquals(1, d.length);
        assertEquals("Caller", d[0].getWorkflowName());
        assertEquals("Run_sample", d[0].getObjectName());
        // the workflow references that the query reports: the caller's notify workflow (entity 7)
        Dependency2[] d2 = (Dependency2[]) call("/workflow:", "queryDependencies",
                new DependencyQuery2(DependencyQuery2.OBJ_WORKFLOW, "Sample", 2), true);
        assertEquals(1, d2.length);
        assertEquals("wf-caller", d2[0].getWorkflowId());
        assertEquals(DependencyQuery2.ENTITY_NOTIFICATION, d2[0].getEntity());
        assertEquals("Sample", d2[0].getObjectId());
    }

    @Test
    public void futureRuntimes() throws Exception {
        // from is 00:00 UTC on 1 January of next year; to is 02:00 plus 58 hours, so the range
        // holds the 02:00 runs of 1, 2 and 3 January.
        Calendar from = firstRun();
        from.set(Calendar.HOUR_OF_DAY, 0);
        Calendar to = firstRun();
        to.add(Calendar.HOUR_OF_DAY, 2 * 24 + 10); // 3 January, 12:00
        AuditLogQuery q = new AuditLogQuery(AuditLogQuery.CUSTOM, from.getTime(), to.getTime(), true, new Attributes());
        List<String> runs = new ArrayList<String>();
        for (AuditLogEntry e : ((AuditLogQueryResult) call("/workflow:", "searchFutureRuntimes", q)).getEntries())
            runs.add(e.getObjId() + " " + e.getEnd().toInstant());
        List<String> expected = new ArrayList<String>();
        // Builds those three expected runs by adding one day at a time, starting from the first
        // run, until three are listed.
        for (Calendar c = firstRun(); expected.size() < 3; c.add(Calendar.DAY_OF_YEAR, 1))
            expected.add("wf-daily " + c.toInstant());
        assertEquals(expected, runs);
    }

    @Test
    public void assetDependenciesByNameSaySubmittedOrNot() throws Exception {
        // The second copy is submitted, while wf-on-server is approved, so the two come back with
        // isSubmitted true and false.
        assertNull(call("/workflow:", "submit", onServer("wf-on-server-2", "On_server_too")));
        DependencyQuery2 q = new DependencyQuery2(DependencyQuery2.OBJ_ASSET, "xona", DependencyQuery2.LEVEL_OBJECT);
        q.setSearchOptions(DependencyQuery2.SEARCH_OPTIONS_SUBSTRING_NO_CASE);
        List<String> found = new ArrayList<String>();
        for (Dependency2 d : (Dependency2[]) call("/workflow:", "queryDependencies", q, true))
            found.add(d.getWorkflowId() + " " + d.getWorkflowObjectName() + " " + d.getObjectName() + " " + d.isSubmitted());
        // Both workflows match through the host of their Run task, and wf-on-server comes first.
        assertEquals(Arrays.asList("wf-on-server Run XonaServer false", "wf-on-server-2 Run XonaServer true"), found);
        // Changes the searched text to one that no asset contains, so no dependency is found.
        q.setId("nowhere");
        assertEquals(0, ((Dependency2[]) call("/workflow:", "queryDependencies", q, true)).length);
    }
}
