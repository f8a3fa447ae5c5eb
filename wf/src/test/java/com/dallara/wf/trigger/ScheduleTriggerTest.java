/*
 * Builds a workflow whose schedule trigger fires once, about two seconds from now, approves it,
 * and watches the manager's recent instance list until an instance of that workflow shows up. One
 * test sets a run-as user and expects the NoOp task to complete. The other leaves the run-as user
 * unset and expects the run to fail. WfEngine's static helpers build, approve and inspect the
 * workflows.
 */
package com.dallara.wf.trigger;

import com.dallara.situate.calendar.CalendarDate;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.schedule.DailySubSchedule;
import com.dallara.wf.schedule.Schedule;
import com.dallara.wf.schedule.SubSchedule;
import com.dallara.wf.task.NoOpTask;
import com.dallara.wf.task.WfEngine;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A Schedule trigger fires its workflow from the manager's timer at the computed time. */
@RunWith(WfServerRunner.class)
public class ScheduleTriggerTest {

    /** Once, on the day of at, at its hour:minute:second. */
    static ScheduleTriggerConfigObject once(Calendar at) {
        // A daily sub-schedule with repeat mode 0 that starts at the hour, minute and second of
        // at.
        DailySubSchedule d = new DailySubSchedule();
        d.setRepeatMode(0);
        d.setStartHour(at.get(Calendar.HOUR_OF_DAY));
        d.setStartMinute(at.get(Calendar.MINUTE));
        d.setStartSecond(at.get(Calendar.SECOND));
        // Calendar counts months from 0 and CalendarDate takes day, month and year, hence the + 1.
        // Setting from and until to the same day limits the schedule to that date.
        CalendarDate day = new CalendarDate(at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.MONTH) + 1, at.get(Calendar.YEAR));
        d.setFrom(day);
        d.setUntil(day);
        Schedule s = new Schedule();
        ArrayList<SubSchedule> inc = new ArrayList<>();
        inc.add(d);
        s.setIncludeSchedules(inc);
        s.setExcludeSchedules(new ArrayList<>());
        ScheduleTriggerConfigObject c = new ScheduleTriggerConfigObject();
        c.setSchedule(s);
        return c;
    }

    static Workflow scheduled(Calendar at) {
        Workflow w = workflow("scheduled");
        // Trigger sched uses ScheduleTrigger with the once schedule, and the edge from sched leads
        // to task a.
        w.addTrigger(new Workflow.TriggerRef("sched", ScheduleTrigger.class.getName(), once(at)));
        task(w, "a", NoOpTask.class, null);
        edge(w, "sched", "a", null);
        return w;
    }

    static WorkflowInstance instanceOf(Workflow w, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end) {
            // Iterates a copy of the recent list and returns the first instance whose workflow id
            // matches.
            for (WorkflowInstance wi : new ArrayList<>(mgr().getRecentList()))
                if (wi.getWorkflow().getId().equals(w.getId()))
                    return wi;
            Thread.sleep(200);
        }
        // Returns null if no match appears within waitMs; callers assert on it.
        return null;
    }

    @Test
    public void testFiresAtScheduledTime() throws Exception {
        Calendar at = Calendar.getInstance();
        // Two seconds ahead. The day is read from at after the add, so a time that passes midnight
        // still gets its own date.
        at.add(Calendar.SECOND, 2);
        Workflow w = scheduled(at);
        // The run-as user is set before approval.
        w.setRunAsUser(ADMIN);
        approve(w);
        WorkflowInstance wi = instanceOf(w, 15000);
        assertNotNull("schedule did not fire", wi);
        assertEquals("sched", wi.getTriggerName());
        // waitFor returns the instance within 10000 ms, and task a must be COMPLETE.
        assertEquals(TaskStatus.COMPLETE, status(waitFor(wi.getId(), 10000), "a"));
    }

    /** A scheduled run has no caller: without a run-as user it fails before its first task. */
    @Test
    public void testNoRunAsUser() throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.SECOND, 2);
        Workflow w = scheduled(at);
        approve(w);
        WorkflowInstance wi = instanceOf(w, 15000);
        assertNotNull("schedule did not fire", wi);
        // The fired instance must end failed within 10000 ms.
        assertTrue(waitFor(wi.getId(), 10000).isFailed());
        assertEquals(0, status(wi, "a"));
    }
}
