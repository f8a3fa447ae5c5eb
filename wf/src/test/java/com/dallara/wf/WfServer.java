package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.wf.config.BasicEdgeConfig;
import com.dallara.situate.calendar.CalendarDate;
import com.dallara.wf.config.ManualTriggerConfig;
import com.dallara.wf.config.NoOpConfig;
import com.dallara.wf.config.ScheduleTriggerConfigObject;
import com.dallara.wf.io.WorkflowIoHelperImpl;
import com.dallara.wf.schedule.DailySubSchedule;
import com.dallara.wf.schedule.Schedule;

import java.io.File;
import java.util.Calendar;

/**
 * What the server tests share: the signed-in Administrator of the install folder's users file,
 * directory calls as a client makes them, and small workflows. Loaded, like the tests, by the
 * server's ModuleClassLoader (see WfServerRunner).
 */
public class WfServer {

    public static Directory dir() throws Exception {
        return SituateFactory.getInstance().authenticate("local", "localhost", "2000", "Administrator", "changeme", null);
    }

    public static Object call(String dn, String op, Object... args) throws Exception {
        return dir().executeWait(DirName.createFromString(dn), op, args, 30000);
    }

    public static File install() {
        return new File(((ModuleClassLoader) WfServer.class.getClassLoader()).getInstallPath());
    }

    /** A workflow of the Master queue with a manual trigger Trigger_1 and the tasks in a chain after it. */
    public static Workflow workflow(String id, String name, Workflow.TaskRef... tasks) {
        WorkflowImpl w = new WorkflowImpl(id, name);
        w.setQueueName("Master");
        w.setTimeZone("UTC");
        w.setGroup("1");
        w.setNotify(3);
        w.addTrigger(new Workflow.TriggerRef("Trigger_1", "com.dallara.wf.trigger.ManualTrigger", new ManualTriggerConfig()));
        String from = "Trigger_1";
        int n = 1;
        for (Workflow.TaskRef t : tasks) {
            w.addTask(t);
            w.addEdge(new Workflow.EdgeRef("Edge_" + n++, "com.dallara.wf.edge.BasicEdge", from, t.getTaskName(),
                    new BasicEdgeConfig()));
            from = t.getTaskName();
        }
        return w;
    }

    /**
     * A workflow with one NoOp task whose Trigger_1 is a schedule trigger run as Administrator: every
     * `every` days from the day of first, at its time of day (first in UTC, as the workflow's zone).
     */
    public static Workflow scheduled(String id, String name, Calendar first, int every) {
        DailySubSchedule daily = new DailySubSchedule();
        daily.setFrom(new CalendarDate(first.get(Calendar.DAY_OF_MONTH), first.get(Calendar.MONTH) + 1, first.get(Calendar.YEAR)));
        daily.setEvery(every);
        daily.setStartHour(first.get(Calendar.HOUR_OF_DAY));
        daily.setStartMinute(first.get(Calendar.MINUTE));
        daily.setStartSecond(first.get(Calendar.SECOND));
        Schedule schedule = new Schedule();
        schedule.getIncludeSchedules().add(daily);
        ScheduleTriggerConfigObject stc = new ScheduleTriggerConfigObject();
        stc.setSchedule(schedule);
        Workflow w = workflow(id, name, task("Nothing", "NoOpTask", new NoOpConfig()));
        w.getTriggers().clear();
        w.addTrigger(new Workflow.TriggerRef("Trigger_1", "com.dallara.wf.trigger.ScheduleTrigger", stc));
        w.setRunAsUser("Administrator");
        return w;
    }

    /** Saves w as an approved workflow of the Master queue of a server not yet started. */
    public static void placeApproved(File install, Workflow w) throws Exception {
        w.setAcl(new Acl("s`Administrator@sit-XXXXX/u`Administrators@sit-XXXXX/g```A,groupowner@BUILTIN/g,Read"
                + "`A,owner@BUILTIN,Read`A,everyone@BUILTIN,Read"));
        w.setSubmittedBy("Administrator");
        w.setTimeSubmitted(new java.util.Date());
        w.setApprovedBy("Administrator");
        w.setTimeApproved(new java.util.Date());
        new Queue(install.getPath(), new WorkflowIoHelperImpl(), "Master", install + "/data/workflows", false, false)
                .saveApproved(w);
    }

    /** Moves the shipped sample-1 from the submitted into the approved queue folder of a server not yet started. */
    public static void placeSampleApproved(File install) throws Exception {
        File f = new File(install, "data/workflows/submitted/sample-1.xml");
        placeApproved(install, new WorkflowIoHelperImpl().load(f));
        f.delete();
    }

    /** The exit status (/workflowInstance: getExitStatus) once the instance has ended: 4 failed, 5 succeeded, 6 canceled. */
    public static int waitForEnd(String instanceId) throws Exception {
        for (int i = 0; i < 300; i++) {
            int s = (Integer) call("/workflowInstance:id=\"" + instanceId + "\"", "getExitStatus");
            if (s >= WorkflowMgr.QSTATUS_FAILED)
                return s;
            Thread.sleep(100);
        }
        throw new AssertionError("instance " + instanceId + " did not end");
    }

    /** Waits until the ended instance is in the unconfirmed list (its file in the queue's unconfirmed folder). */
    public static void waitForUnconfirmed(String instanceId) throws Exception {
        File f = new File(install(), "data/workflows/unconfirmed/" + instanceId + ".xml");
        for (int i = 0; i < 50 && !f.exists(); i++)
            Thread.sleep(100);
    }

    public static Workflow.TaskRef task(String name, String cls, WorkflowConfigObject config) {
        return new Workflow.TaskRef(name, "com.dallara.wf.task." + cls, config);
    }
}
