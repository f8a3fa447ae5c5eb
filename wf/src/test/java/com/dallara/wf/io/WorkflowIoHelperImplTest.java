package com.dallara.wf.io;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.calendar.CalendarDate;
import com.dallara.wf.Queue;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowImpl;
import com.dallara.wf.config.ArgBuilderConfig;
import com.dallara.wf.config.BasicEdgeConfig;
import com.dallara.wf.config.RawTextRefinerConfig;
import com.dallara.wf.config.RemoteExecConfig;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.config.TextBoxAnnotationConfig;
import com.dallara.wf.schedule.DailySubSchedule;
import com.dallara.wf.schedule.Schedule;
import com.dallara.wf.schedule.WeeklySubSchedule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A workflow saved to a queue folder as XML by WorkflowIoHelperImpl reads back with the same graph, and its JSON
 * form (encodeJSON/decodeJSON) reads back to the same workflow.
 */
public class WorkflowIoHelperImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static <T> T fromJSON(Class<T> c, String json) throws Exception {
        return JSONUtils.convertFromJSON(c, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    static Workflow sampleWorkflow() throws Exception {
        WorkflowImpl w = new WorkflowImpl("wf-1", "Nightly load");
        w.setTimeZone("UTC");
        w.setEditorType("x-workflow");
        w.setOptions(2);
        w.setQueueName("Q1");
        w.setTags(new Workflow.Tag[] { new Workflow.Tag("env", "prod"), new Workflow.Tag("owner", null) });

        RemoteExecConfig rexec = new RemoteExecConfig();
        rexec.setCommand("load.sh ${date}");
        rexec.setRetries(2);
        ArgBuilderConfig args = new ArgBuilderConfig();
        args.getArguments().add(new ArgBuilderConfig.ArgBuilderArg("${x} > 1", "-v", "-q"));
        args.getArguments().add(new ArgBuilderConfig.ArgBuilderArg("true", "say \"hi\"\n", null));
        rexec.setArgBuilder(args);
        Workflow.TaskRef task = new Workflow.TaskRef("Load", "com.dallara.wf.task.RemoteExec", rexec);
        task.setX(175);
        task.setY(20);
        w.addTask(task);

        Schedule schedule = new Schedule();
        DailySubSchedule daily = new DailySubSchedule();
        daily.setStartHour(2);
        daily.setFrom(new CalendarDate(1, 1, 2026));
        schedule.getIncludeSchedules().add(daily);
        WeeklySubSchedule weekly = new WeeklySubSchedule();
        weekly.setDaysMask(new boolean[] { true, false, false, false, false, false, true });
        schedule.getExcludeSchedules().add(weekly);
        ScheduleTriggerConfigObject stc = new ScheduleTriggerConfigObject();
        stc.setSchedule(schedule);
        w.addTrigger(new Workflow.TriggerRef("Trigger_1", "com.dallara.wf.trigger.ScheduleTrigger", stc));

        w.addEdge(new Workflow.EdgeRef("Edge_1", "com.dallara.wf.edge.BasicEdge", "Trigger_1", "Load",
                new BasicEdgeConfig()));

        // the editor sends refiners and annotations; nothing in Java builds them
        RawTextRefinerConfig rtc = new RawTextRefinerConfig();
        rtc.setVarName("out");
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
        String json = JSONUtils.convertToJSON(0, null, w);

        Queue queue = new Queue(tmp.newFolder("install").getPath(), new WorkflowIoHelperImpl(), "Q1",
                tmp.newFolder("q1").getPath(), false, false);
        queue.saveApproved(w);
        List<Workflow> loaded = queue.loadApprovedWorkflows();

        assertEquals(1, loaded.size());
        Workflow back = loaded.get(0);
        assertEquals(json, JSONUtils.convertToJSON(0, null, back));
        assertEquals(w.getTasks().get(0).getTaskConfig(), back.getTasks().get(0).getTaskConfig());
        assertEquals(schedule(w).getIncludeSchedules(), schedule(back).getIncludeSchedules());
        assertEquals(w.getRefiners().get(0).getRefinerConfig(), back.getRefiners().get(0).getRefinerConfig());
        assertEquals("owner", back.getTags()[1].getKey());

        // JSON: the configs come back as their own classes
        WorkflowImpl decoded = fromJSON(WorkflowImpl.class, json);
        assertEquals(json, JSONUtils.convertToJSON(0, null, decoded));
        assertEquals(schedule(w).getExcludeSchedules(), schedule(decoded).getExcludeSchedules());
        assertTrue(decoded.getTasks().get(0).getTaskConfig() instanceof RemoteExecConfig);
        assertEquals(w.getTasks().get(0).getTaskConfig(), decoded.getTasks().get(0).getTaskConfig());
    }

    private static Schedule schedule(Workflow w) {
        return ((ScheduleTriggerConfigObject) w.getTriggers().get(0).getTriggerConfig()).getSchedule();
    }

}
