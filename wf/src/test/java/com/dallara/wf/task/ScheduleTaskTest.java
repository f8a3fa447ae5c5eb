/*
 * A one-shot scheduling test: it approves a target workflow, then runs a Schedule task set to two
 * hours from now that names a WorkflowExec call to the target with the parameter expression "6 *
 * 7". It then looks up the generated workflow by its dated name and checks that its first
 * trigger's daily schedule starts at the expected hour and day, and that the parameter was stored
 * evaluated as "42".
 */
package com.dallara.wf.task;

import com.dallara.situate.datetime.OffsetDateTime;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.ScheduleTaskConfig;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.config.WorkflowExecTaskConfig;
import com.dallara.wf.schedule.DailySubSchedule;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Schedule creates and submits a one-shot workflow (Schedule trigger at now + offset, then a
 * WorkflowExec task with the evaluated parameters) and approves it; approval needs the called
 * workflow to be approved.
 */
@RunWith(WfServerRunner.class)
public class ScheduleTaskTest {

    @Test
    public void testCreatesOneShotWorkflow() throws Exception {
        Workflow target = workflow("target");
        task(target, "noop", NoOpTask.class, null);
        chain(target, "noop");
        approve(target);

        OffsetDateTime offset = new OffsetDateTime();
        // The offset and scale fields are set directly by reflection: offset 2 with scale 1, which
        // is the two hours the assertions expect.
        Field f = OffsetDateTime.class.getDeclaredField("offset");
        f.setAccessible(true);
        f.set(offset, 2);
        f = OffsetDateTime.class.getDeclaredField("scale");
        f.setAccessible(true);
        f.set(offset, 1); // hours
        ScheduleTaskConfig c = new ScheduleTaskConfig();
        // The nanoTime suffix keeps the generated name from matching one left by an earlier run,
        // since the result is found by name.
        String later = "later-" + System.nanoTime();
        c.setWorkflowName(later);
        c.setWfExecTaskConfig(new WorkflowExecTaskConfig().setWorkflowName(target.getName()).setTriggerName("start")
                .setParameters(new WorkflowExecTaskConfig.Parameter[] { new WorkflowExecTaskConfig.Parameter("x", "6 * 7") }));
        c.setOffset(offset);

        Workflow w = workflow("schedule");
        task(w, "schedule", ScheduleTaskImpl.class, c);
        chain(w, "schedule");
        // The clock is read before the run and moved two hours forward afterwards; at 22:30, for
        // example, the expected start hour is 0 and the expected day is the next day of the month.
        Calendar expect = Calendar.getInstance();
        WorkflowInstance wi = run(w);
        expect.add(Calendar.HOUR_OF_DAY, 2);

        // approved, with the one-shot schedule and the evaluated parameter
        String name = later + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        Workflow made = mgr().findApprovedWorkflowById(name);
        assertNotNull("no approved workflow " + name, made);
        // The casts require the first trigger to carry a schedule trigger config whose first
        // included schedule is a DailySubSchedule.
        DailySubSchedule s = (DailySubSchedule) ((ScheduleTriggerConfigObject) made.getTriggers().get(0).getTriggerConfig())
                .getSchedule().getIncludeSchedules().get(0);
        assertEquals(expect.get(Calendar.HOUR_OF_DAY), s.getStartHour());
        assertEquals(expect.get(Calendar.DAY_OF_MONTH), s.getFrom().getDay());
        // The WorkflowExec call is the generated workflow's first task, and its parameter holds
        // the value of 6 * 7, not the expression.
        WorkflowExecTaskConfig exec = (WorkflowExecTaskConfig) made.getTasks().get(0).getTaskConfig();
        assertEquals("42", exec.getParameters()[0].getValue());
        assertEquals(TaskStatus.COMPLETE, status(wi, "schedule"));
    }
}
