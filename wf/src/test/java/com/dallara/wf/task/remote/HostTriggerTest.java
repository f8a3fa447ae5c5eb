/*
 * Checks that each host-fed trigger starts its workflow. Every test approves a workflow whose only
 * task echoes a variable expression into a file under the temporary folder, produces the
 * triggering input, and then waits for that file's text. The inputs are a mail file in the
 * endpoint's inbox, a broadcast new-asset event, files in a watched folder, a CI created by
 * another workflow, and the failure of another instance. File triggers are approved once the
 * engine runs and are then polled on demand by running their private poll Runnable through
 * reflection.
 */
package com.dallara.wf.task.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.SitEvent;
import com.dallara.situate.alert.filter.Filter;
import com.dallara.situate.agent.SitEventHelper;
import com.dallara.wf.ExecutionLogImpl;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.TriggerType;
import com.dallara.wf.Workflow;
import com.dallara.wf.config.EmailTriggerConfig;
import com.dallara.wf.config.AlertTriggerConfig;
import com.dallara.wf.config.CiTriggerConfig;
import com.dallara.wf.config.EventTriggerConfig;
import com.dallara.wf.config.FileTriggerConfig;
import com.dallara.wf.config.FileTriggerFilter;
import com.dallara.wf.config.FileTriggerFilterType;
import com.dallara.wf.trigger.FileTrigger;

/**
 * Triggers fed by the host: EmailTrigger (a mail dropped in the mail endpoint's inbox), EventTrigger
 * (a platform event), FileTrigger (a file in the watched folder), CiTrigger (the CMDB's change
 * notice) and AlertTrigger (the alert of a failed instance), each starting a workflow whose
 * RemoteExec writes what it got.
 */
@RunWith(WfServerRunner.class)
public class HostTriggerTest
{
    public static void beforeStart(File install) throws Exception
    {
        InModule.install(install);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The expression is expanded before the shell runs, so the file holds its value followed by
     * echo's newline. That is why every expected text ends in \n.
     */
    static Workflow writes(String name, String expr, File out) throws Exception
    {
        return Jobs.workflow(name, "write", "RemoteExec", RemoteExecTest.rexec("echo \"" + expr + "\" > " + out, "0"));
    }

    @Test
    public void mailInTheInboxStartsTheWorkflow() throws Exception
    {
        File out = new File(tmp.getRoot(), "mail.txt");
        EmailTriggerConfig c = new EmailTriggerConfig();
        c.setEndpoint("Mail");
        c.setVariable("mail");
        // The endpoint name must be one that InModule writes, and the inbox folder below carries
        // the same name.
        Jobs.approve(Jobs.triggered(writes("mail-in", "${mail.Subject}", out), "EmailTrigger", c));

        File inbox = new File(Jobs.install(), "inbox/Mail");
        inbox.mkdirs();
        Files.write(new File(inbox, "m1.eml").toPath(), "From: ops@example.com\nSubject: restart web1\n\nplease\n".getBytes());

        assertEquals("restart web1\n", Jobs.awaitFile(out, 20000));
    }

    @Test
    public void newAssetEventStartsTheWorkflow() throws Exception
    {
        File out = new File(tmp.getRoot(), "event.txt");
        EventTriggerConfig c = new EventTriggerConfig();
        c.setEventType(EventTriggerConfig.EVENT_NEW_ASSET);
        Jobs.approve(Jobs.triggered(writes("event-in", "new asset", out), "EventTrigger", c));

        SitEvent ev = new SitEvent("", null, "NEW_ASSET", "add", null, null, null, null);
        ev.setAsset("web1", "web1");
        SitEventHelper.broadcastEvent(ev);

        assertEquals("new asset\n", Jobs.awaitFile(out, 20000));
    }

    /**
     * Approves the workflow of a file trigger once the engine runs: the trigger polls once the
     * engine's timer runs (10 s after start-up), first when armed, then every 30 s; a file is taken
     * from the second poll on.
     */
    static void armed(Workflow w) throws Exception
    {
        // Waits at most 150 × 100 ms = 15 s for the manager to leave its shut-down state before
        // approving.
        for (int i = 0; i < 150 && Jobs.wfm().isShutdown(); i++)
            Thread.sleep(100);
        Jobs.approve(w);
        Thread.sleep(1000);
    }

    /** A file trigger on the folder, configured by asset and path. */
    static FileTriggerConfig watching(File folder)
    {
        FileTriggerConfig c = new FileTriggerConfig();
        c.setAsset("XonaServer");
        c.setPath(folder.getPath());
        return c;
    }

    /** The file trigger's next poll, now rather than in 30 s. */
    static void poll(Workflow w) throws Exception
    {
        Thread.sleep(50);
        // impl is the trigger's private poll Runnable. Running it on the test thread replaces
        // waiting for the next scheduled poll.
        Field impl = FileTrigger.class.getDeclaredField("impl");
        impl.setAccessible(true);
        ((Runnable) impl.get(Jobs.wfm().getApprovedWorkflow(w.getId()).getTriggerByName("Trigger_1"))).run();
    }

    @Test
    public void fileInTheWatchedFolderStartsTheWorkflow() throws Exception
    {
        File out = new File(tmp.getRoot(), "file.txt");
        File watched = tmp.newFolder("in");
        FileTriggerConfig c = watching(watched);
        // Only names matching .*\.csv fire, so notes.txt, written first, must not reach the
        // output.
        c.setFileRegex(".*\\.csv");
        Workflow w = Jobs.triggered(writes("file-in", "${fileName}", out), "FileTrigger", c);
        armed(w);
        Files.write(new File(watched, "notes.txt").toPath(), "x\n".getBytes());
        Files.write(new File(watched, "rates.csv").toPath(), "EUR,1.1\n".getBytes());
        poll(w);

        assertEquals("rates.csv\n", Jobs.awaitFile(out, 20000));
    }

    @Test
    public void fileGroupStartsTheWorkflowOnceAllFiltersMatch() throws Exception
    {
        File out = new File(tmp.getRoot(), "group.txt");
        File watched = tmp.newFolder("group");
        FileTriggerConfig c = watching(watched);
        List<FileTriggerFilter> filters = new ArrayList<FileTriggerFilter>();
        // Each filter is built from JSON with a pattern and the RegexMatch type. The group fires
        // only once every filter matches a file.
        for (String p : new String[] { "rates-\\d+\\.csv", "[a-z]+\\.ok" })
            filters.add(JSONUtils.convertFromJSON(FileTriggerFilter.class, new ByteArrayInputStream(JSONUtils.create()
                    .startObject().append("pattern", p).append("type", FileTriggerFilterType.RegexMatch).endObject()
                    .toString().getBytes())));
        c.setFilters(filters);
        Workflow w = Jobs.triggered(writes("group-in", "${fileName}|${fullFileName}|${files[0]}|${files[1]}", out),
                "FileTrigger", c);
        armed(w);
        Files.write(new File(watched, "rates-1.csv").toPath(), "EUR,1.1\n".getBytes());
        poll(w);
        Thread.sleep(1000);
        // After one poll with only rates-1.csv present, the second filter has no match, so nothing
        // has run yet.
        assertEquals(false, out.exists());
        Files.write(new File(watched, "batch.ok").toPath(), "\n".getBytes());
        poll(w);

        // The four values separated by | are fileName, fullFileName, files[0] and files[1].
        String[] got = Jobs.awaitFile(out, 20000).trim().split("\\|");
        String dir = "//XonaServer" + watched.getPath() + "/";
        // The two are compared as sets because the test does not fix the order of the two files in
        // files.
        assertEquals(new HashSet<String>(Arrays.asList(dir + "rates-1.csv", dir + "batch.ok")),
                new HashSet<String>(Arrays.asList(got[2], got[3])));
        // fullFileName is fileName under that directory and equals files[0], so it names the first
        // file of the group.
        assertEquals(dir + got[0], got[1]);
        assertEquals(got[2], got[1]);
    }

    @Test
    public void ciCreatedByACITaskStartsTheWorkflow() throws Exception
    {
        File out = new File(tmp.getRoot(), "ci.txt");
        CiTriggerConfig c = new CiTriggerConfig();
        c.setTypeId("Server");
        c.setVariable("ci");
        // The variable ci holds the created CI, and name is the field the echo reads.
        Workflow w = Jobs.triggered(writes("ci-in", "${ci.getField('name')}", out), "CiTrigger", c);
        Jobs.approve(w);
        // the trigger tells clients it is a CI trigger
        assertEquals(TriggerType.CI.ordinal(), Jobs.wfm().getApprovedWorkflow(w.getId()).getTriggers()
                .getAttribute("Trigger_1").getMap().getAttribute("type").getInt32());

        // the CMDB announces the new CI of the type
        Jobs.run(Jobs.workflow("ci-make", "ci", "CITask", PlatformTaskTest.ci("Server")), 30000);

        assertEquals("web1\n", Jobs.awaitFile(out, 20000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void failedWorkflowAlertStartsTheWorkflow() throws Exception
    {
        File out = new File(tmp.getRoot(), "alert.txt");
        AlertTriggerConfig c = new AlertTriggerConfig();
        // alerts of failed workflow instances (id 1.21.1.2) only
        Filter f = new Filter();
        Field ids = Filter.class.getDeclaredField("ids");
        ids.setAccessible(true);
        ((java.util.List<String>) ids.get(f)).add("1.21.1.2");
        c.setFilter(f);
        Workflow w = Jobs.triggered(writes("alert-in", "${wi.id}", out), "AlertTrigger", c);
        Jobs.approve(w);

        // The command exits 1, so this instance fails and its alert reaches the trigger. run
        // returns once the instance finishes, whether it failed or not.
        Jobs.run(Jobs.workflow("fails", "fail", "RemoteExec", RemoteExecTest.rexec("exit 1", "0")), 30000);

        // the triggered run's execution log can be read back from its file
        String iid = Jobs.awaitFile(out, 20000).trim();
        // Waits for the triggered instance to finish so that its log file is complete before it is
        // read.
        Jobs.wfm().waitComplete(iid, 20000);
        // The log is stored by workflow id and instance id under data/workflows/execlogs in the
        // install folder.
        ExecutionLogImpl log = new ExecutionLogImpl(
                Jobs.install() + "/data/workflows/execlogs/" + w.getId() + "/" + iid + ".ser");
        assertEquals(iid, log.getWorkflowInstance().getId());
        assertTrue(log.getUpdatesSince(0).length > 0);
    }
}
