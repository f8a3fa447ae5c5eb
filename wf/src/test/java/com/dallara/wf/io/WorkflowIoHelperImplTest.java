/*
 * Saves a sample workflow as XML into a queue folder, loads it back and checks that it matches the
 * original, then checks that the JSON form decodes to the same workflow. sampleWorkflow builds one
 * workflow with a task, a schedule trigger, an edge, a refiner and an annotation, and the first
 * test runs it through both paths. The second test builds one workflow that carries many config
 * types and sends it through JSON. It then clones task references and compares the copies, and
 * counts the differences one trigger config reports against another. The JSON text of the original
 * is the reference that every round trip must reproduce character for character.
 */
package com.dallara.wf.io;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.SitFile;
import com.dallara.situate.calendar.CalendarDate;
import com.dallara.wf.Difference;
import com.dallara.wf.Queue;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowImpl;
import com.dallara.wf.config.ActivateReleaseTaskConfig;
import com.dallara.wf.config.ArgBuilderConfig;
import com.dallara.wf.config.BasicEdgeConfig;
import com.dallara.wf.config.CleanTaskConfig;
import com.dallara.wf.config.DatabaseTaskConfig;
import com.dallara.wf.config.DateVarItem;
import com.dallara.wf.config.EmailRouterConfig;
import com.dallara.wf.config.ExcelDataTaskConfig;
import com.dallara.wf.config.FileCompareTaskConfig;
import com.dallara.wf.config.RawTextRefinerConfig;
import com.dallara.wf.config.RegexRefinerConfig;
import com.dallara.wf.config.RemoteExecConfig;
import com.dallara.wf.config.ReportTemplateTaskConfig;
import com.dallara.wf.config.ReportWriterConfig;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.config.ServiceTaskConfig;
import com.dallara.wf.config.SysdTriggerConfig;
import com.dallara.wf.config.TestTaskConfig;
import com.dallara.wf.config.TextBoxAnnotationConfig;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.config.UpgradeAgentConfig;
import com.dallara.wf.config.WebsvcTaskConfig;
import com.dallara.wf.schedule.DailySubSchedule;
import com.dallara.wf.schedule.Schedule;
import com.dallara.wf.schedule.WeeklySubSchedule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A workflow saved to a queue folder as XML by WorkflowIoHelperImpl reads back with the same graph, and its JSON
 * form (encodeJSON/decodeJSON) reads back to the same workflow.
 */
public class WorkflowIoHelperImplTest {

    /**
     * Each test gets fresh directories, removed afterwards; the queue's install folder and its
     * storage folder both come from here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Encodes the string as UTF-8 and hands the stream to JSONUtils, so the same helper builds the
     * refiner and annotation references and decodes whole workflows.
     */
    private static <T> T fromJSON(Class<T> c, String json) throws Exception {
        return JSONUtils.convertFromJSON(c, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Fills in every part of a workflow that the checks compare, so a field lost on save or load
     * shows up as a difference in the JSON text.
     */
    static Workflow sampleWorkflow() throws Exception {
        WorkflowImpl w = new WorkflowImpl("wf-1", "Nightly load");
        w.setTimeZone("UTC");
        w.setEditorType("x-workflow");
        w.setOptions(2);
        w.setQueueName("Q1");
        // The second tag has a null value, and the first test checks that its key survives the XML
        // save.
        w.setTags(new Workflow.Tag[] { new Workflow.Tag("env", "prod"), new Workflow.Tag("owner", null) });

        RemoteExecConfig rexec = new RemoteExecConfig();
        rexec.setCommand("load.sh ${date}");
        rexec.setRetries(2);
        ArgBuilderConfig args = new ArgBuilderConfig();
        args.getArguments().add(new ArgBuilderConfig.ArgBuilderArg("${x} > 1", "-v", "-q"));
        // The second argument's text holds a double quote and a newline and its last field is
        // null, so escaping and null handling are exercised in both XML and JSON.
        args.getArguments().add(new ArgBuilderConfig.ArgBuilderArg("true", "say \"hi\"\n", null));
        rexec.setArgBuilder(args);
        // The task name "Load" is the target the edge refers to.
        Workflow.TaskRef task = new Workflow.TaskRef("Load", "com.dallara.wf.task.RemoteExec", rexec);
        // The editor position is part of the workflow's JSON, so a lost coordinate breaks the text
        // comparison.
        task.setX(175);
        task.setY(20);
        w.addTask(task);

        Schedule schedule = new Schedule();
        DailySubSchedule daily = new DailySubSchedule();
        daily.setStartHour(2);
        // CalendarDate takes day, month, year, so this is 1 January 2026; the analyzer test's
        // "closing" calendar confirms the order.
        daily.setFrom(new CalendarDate(1, 1, 2026));
        schedule.getIncludeSchedules().add(daily);
        WeeklySubSchedule weekly = new WeeklySubSchedule();
        // Going by the weekly runs ScheduleAnalyzerImplTest expects (index 1 gives Mondays, index
        // 5 gives Fridays), this mask excludes Sundays and Saturdays.
        weekly.setDaysMask(new boolean[] { true, false, false, false, false, false, true });
        schedule.getExcludeSchedules().add(weekly);
        ScheduleTriggerConfigObject stc = new ScheduleTriggerConfigObject();
        stc.setSchedule(schedule);
        // "Trigger_1" is the source name the edge uses.
        w.addTrigger(new Workflow.TriggerRef("Trigger_1", "com.dallara.wf.trigger.ScheduleTrigger", stc));

        // The edge links parts by name, from Trigger_1 to Load, so both must already be in the
        // workflow under exactly these names.
        w.addEdge(new Workflow.EdgeRef("Edge_1", "com.dallara.wf.edge.BasicEdge", "Trigger_1", "Load",
                new BasicEdgeConfig()));

        // the editor sends refiners and annotations; nothing in Java builds them
        RawTextRefinerConfig rtc = new RawTextRefinerConfig();
        rtc.setVarName("out");
        // The reference is decoded from a JSON object with refinerName, refinerClassname and the
        // nested refinerConfig, and the config object is embedded through append.
        w.addRefiner(fromJSON(Workflow.RefinerRef.class, JSONUtils.create().startObject()
                .append("refinerName", "r1").append("refinerClassname", "com.dallara.wf.refiner.RawTextRefiner")
                .append("refinerConfig", rtc).endObject().toString()));
        TextBoxAnnotationConfig note = new TextBoxAnnotationConfig();
        note.setText("loads the day's trades");
        w.addAnnotation(fromJSON(Workflow.AnnotationRef.class, JSONUtils.create().startObject()
                .append("id", "a1").append("classname", "com.dallara.wf.annotation.TextBox")
                .append("annotationConfigObject", note).endObject().toString()));
        return w;
    }

    @Test
    public void testQueueSaveAndJSONRoundTrip() throws Exception {
        Workflow w = sampleWorkflow();
        // This text is compared verbatim against every copy read back, by XML or by JSON.
        String json = JSONUtils.convertToJSON(0, null, w);

        // The queue is named "Q1" like the workflow's queue name, and its install and storage
        // folders are separate temporary directories.
        Queue queue = new Queue(tmp.newFolder("install").getPath(), new WorkflowIoHelperImpl(), "Q1",
                tmp.newFolder("q1").getPath(), false, false);
        // saveApproved writes the workflow to the queue folder and loadApprovedWorkflows reads
        // back every approved workflow, so exactly one must come back.
        queue.saveApproved(w);
        List<Workflow> loaded = queue.loadApprovedWorkflows();

        assertEquals(1, loaded.size());
        Workflow back = loaded.get(0);
        assertEquals(json, JSONUtils.convertToJSON(0, null, back));
        // Besides the equal JSON text, the task config, include schedules and refiner config must
        // also be equal by equals.
        assertEquals(w.getTasks().get(0).getTaskConfig(), back.getTasks().get(0).getTaskConfig());
        assertEquals(schedule(w).getIncludeSchedules(), schedule(back).getIncludeSchedules());
        assertEquals(w.getRefiners().get(0).getRefinerConfig(), back.getRefiners().get(0).getRefinerConfig());
        assertEquals("out", ((RawTextRefinerConfig) back.getRefiners().get(0).getRefinerConfig()).getVarName());
        assertEquals("owner", back.getTags()[1].getKey());

        // JSON: the configs come back as their own classes
        WorkflowImpl decoded = fromJSON(WorkflowImpl.class, json);
        assertEquals(json, JSONUtils.convertToJSON(0, null, decoded));
        // The XML path checked the include schedules; this path checks the exclude side.
        assertEquals(schedule(w).getExcludeSchedules(), schedule(decoded).getExcludeSchedules());
        assertTrue(decoded.getTasks().get(0).getTaskConfig() instanceof RemoteExecConfig);
        assertEquals(w.getTasks().get(0).getTaskConfig(), decoded.getTasks().get(0).getTaskConfig());
    }

    /**
     * Each config type gets its own task, so one JSON round trip covers all of them.
     */
    @Test
    public void testConfigsKeepTheirSettingsThroughJSONAndCopies() throws Exception {
        CleanTaskConfig clean = new CleanTaskConfig(new SitFile(null, "asset", "//h1/logs"), "*.log", true, true, 3, 4);
        DatabaseTaskConfig db = new DatabaseTaskConfig();
        db.setQuery("select 1");
        db.setQueryTimeout(120);
        db.setJavascriptObjects(true);
        ReportTemplateTaskConfig report = new ReportTemplateTaskConfig();
        report.setFile(new SitFile(null, "asset", "//h1/report.txt"));
        EmailRouterConfig router = new EmailRouterConfig();
        EmailRouterConfig.AttachmentConfig rule = new EmailRouterConfig.AttachmentConfig();
        rule.setEmailSubjectRegex("^Trades");
        rule.setEmailSubjectFlags(2);
        rule.setEmailFromFlags(3);
        rule.setEmailAttachmentFlags(4);
        rule.setRenameTo("trades.csv");
        router.getAttachmentConfig().add(rule);
        TriggerVarMap vars = new TriggerVarMap();
        TriggerVarMap.TriggerVarEntry day = new TriggerVarMap.TriggerVarEntry("day", TriggerVarMap.METHOD_DATE, null, null);
        // List.of gives an immutable list, so it is copied into an ArrayList for the config to
        // hold.
        day.setExtendedVarItem(new DateVarItem("today", new ArrayList<>(List.of(new DateVarItem.Transaction()))));
        vars.getList().add(day);
        WebsvcTaskConfig websvc = new WebsvcTaskConfig();
        websvc.setUrl("http://h1/api");
        websvc.setTimeout(30);
        websvc.setVerb(2);
        // The same TriggerVarMap goes to both the web service task and the systemd trigger, and
        // both decoded copies are compared against it.
        websvc.setTriggerVarMap(vars);
        UpgradeAgentConfig upgrade = new UpgradeAgentConfig();
        upgrade.setVersion("2.1");
        upgrade.setAgent("h1");
        FileCompareTaskConfig compare = new FileCompareTaskConfig();
        compare.setSourceHost("h1");
        compare.getDestinationHost().add("h2");
        compare.setFileA("/a");
        compare.setFileB("/b");
        SysdTriggerConfig sysd = new SysdTriggerConfig();
        sysd.setRestartOnFailure(true);
        sysd.setMaxRestarts(5);
        sysd.setRestartDelay(30);
        sysd.setRestartIfAfter(true);
        sysd.setTriggerVarMap(vars);
        RegexRefinerConfig regex = new RegexRefinerConfig();
        RegexRefinerConfig.RegexRefinerConfigData re = new RegexRefinerConfig.RegexRefinerConfigData();
        re.setSubVariableName("id");
        re.setRegex("id=(\\d+)");
        re.setMatchingGroup(1);
        regex.getRegexList().add(re);

        ActivateReleaseTaskConfig release = new ActivateReleaseTaskConfig();
        release.setHostList(new ArrayList<>(List.of("h1", "h2")));
        release.setConcurrency(2);
        release.setReleaseDirectory("/opt/rel");
        WorkflowImpl w = new WorkflowImpl("wf-2", "Configs");
        // TestTaskConfig's setters return the config, so the calls chain.
        TestTaskConfig test = new TestTaskConfig().setMode(TestTaskConfig.TEST_FAIL_IN_RUN).setModeOnRestart(1);
        // Task order follows this array, so back.getTasks().get(i) pairs with tasks[i]; release,
        // excel and writer follow at indexes tasks.length, tasks.length + 1 and tasks.length + 2.
        WorkflowConfigObject[] tasks = { clean, db, report, router, websvc, test, upgrade, compare };
        for (WorkflowConfigObject c : tasks)
            w.addTask(new Workflow.TaskRef(c.getClass().getSimpleName(), "com.dallara.wf.task.Task", c));
        w.addTask(new Workflow.TaskRef("Release", "com.dallara.wf.task.Task", release));
        ExcelDataTaskConfig excel = new ExcelDataTaskConfig();
        excel.setWorkbook("/in/lines.xlsx");
        w.addTask(new Workflow.TaskRef("Excel", "com.dallara.wf.task.Task", excel));
        ReportWriterConfig writer = new ReportWriterConfig();
        ReportWriterConfig.Transaction off = new ReportWriterConfig.Transaction();
        // Both flags are set, then read back through isEnabled and useOwnScope after decoding.
        off.setEnabled(false);
        off.setUseOwnScope(true);
        writer.addTransaction(off);
        w.addTask(new Workflow.TaskRef("Writer", "com.dallara.wf.task.Task", writer));
        w.addTrigger(new Workflow.TriggerRef("Trigger_1", "com.dallara.wf.trigger.SysdTrigger", sysd));
        w.addRefiner(fromJSON(Workflow.RefinerRef.class, JSONUtils.create().startObject()
                .append("refinerName", "r1").append("refinerClassname", "com.dallara.wf.refiner.RegexRefiner")
                .append("refinerConfig", regex).endObject().toString()));

        // (a) every setting comes back from JSON; the JSON text shows the fields that equals leaves out
        String json = JSONUtils.convertToJSON(0, null, w);
        // The decoded workflow must encode to the identical text before any field is checked.
        WorkflowImpl back = fromJSON(WorkflowImpl.class, json);
        assertEquals(json, JSONUtils.convertToJSON(0, null, back));
        for (int i = 0; i < tasks.length; i++)
            assertEquals(tasks[i], back.getTasks().get(i).getTaskConfig());
        assertTrue(((DatabaseTaskConfig) back.getTasks().get(1).getTaskConfig()).isJavascriptObjects());
        assertEquals(vars, ((WebsvcTaskConfig) back.getTasks().get(4).getTaskConfig()).getTriggerVarMap());
        assertEquals(sysd, back.getTriggers().get(0).getTriggerConfig());
        assertEquals(regex, back.getRefiners().get(0).getRefinerConfig());
        // The indexes are counted from tasks.length because these three tasks were added after the
        // loop.
        assertEquals("/opt/rel", ((ActivateReleaseTaskConfig) back.getTasks().get(tasks.length).getTaskConfig()).getReleaseDirectory());
        assertEquals("/in/lines.xlsx", ((ExcelDataTaskConfig) back.getTasks().get(tasks.length + 1).getTaskConfig()).getWorkbook());
        ReportWriterConfig.Transaction offBack = ((ReportWriterConfig) back.getTasks().get(tasks.length + 2).getTaskConfig()).getTransactions().get(0);
        assertFalse(offBack.isEnabled());
        assertTrue(offBack.useOwnScope());

        // (b) copies keep the inherited state
        ActivateReleaseTaskConfig releaseCopy = (ActivateReleaseTaskConfig) ((Workflow.TaskRef) new Workflow.TaskRef("Release",
                "com.dallara.wf.task.Task", release).clone()).getTaskConfig();
        assertEquals(List.of("h1", "h2"), releaseCopy.getHostList());
        assertEquals(2, releaseCopy.getConcurrency());
        assertEquals("/opt/rel", releaseCopy.getReleaseDirectory());
        ServiceTaskConfig service = new ServiceTaskConfig();
        service.setAsset("h1");
        service.setServiceConfig(new ServiceTaskConfig.ServiceConfig());
        service.getServiceConfig().setDisplayName("Loader");
        // The service config nests a ServiceConfig, so equality after cloning covers the nested
        // object too.
        assertEquals(service, ((Workflow.TaskRef) new Workflow.TaskRef("Service", "com.dallara.wf.task.ServiceTask", service)
                .clone()).getTaskConfig());

        // the restart settings are reported as differences
        SysdTriggerConfig plain = new SysdTriggerConfig();
        plain.setTriggerVarMap(vars);
        List<Difference> diffs = new ArrayList<>();
        // plain shares sysd's var map and differs only in the four restart settings set on sysd,
        // so getDifferences adds exactly four entries.
        plain.getDifferences(diffs, sysd);
        assertEquals(4, diffs.size());
    }

    /**
     * Assumes the first trigger holds a ScheduleTriggerConfigObject; any other config type throws
     * ClassCastException on the cast.
     */
    private static Schedule schedule(Workflow w) {
        return ((ScheduleTriggerConfigObject) w.getTriggers().get(0).getTriggerConfig()).getSchedule();
    }

}
