/*
 * Tests the container tasks TryCatch, Timeout and SubstituteUser by running small workflows. In
 * each workflow a body task sits inside a container group, and a follow-up task is chained after
 * the body. grouped builds that shape for every test, while seconds and timeout build the delay
 * and timeout configs passed to it. Each test runs the workflow and compares the status of single
 * tasks, using 0 for a task that is expected never to have run. The soft-timeout test also
 * approves a second workflow first, so that the timeout can start it by name.
 */
package com.dallara.wf.task;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.DelayTaskConfig;
import com.dallara.wf.config.StopConfig;
import com.dallara.wf.config.SubstituteUserTaskConfig;
import com.dallara.wf.config.TestTaskConfig;
import com.dallara.wf.config.TestTaskConfigRuntime;
import com.dallara.wf.config.TimeoutTaskConfig;
import com.dallara.wf.config.TryCatchTaskConfig;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The containers: TryCatch (retries), Timeout (hard and soft) and SubstituteUser. */
@RunWith(WfServerRunner.class)
public class ContainerTasksTest {

    /**
     * Type 0 reads the delay string as a number of seconds; "5" keeps a body busy well past a 1 s
     * hard timeout.
     */
    static DelayTaskConfig seconds(String s) {
        DelayTaskConfig c = new DelayTaskConfig();
        c.setType(0);
        c.setDelay(s);
        return c;
    }

    /** Body "flaky" inside container "group", then "after" outside it. */
    static Workflow grouped(String name, Class<?> container, com.dallara.wf.WorkflowConfigObject cc,
            Class<?> body, com.dallara.wf.WorkflowConfigObject bc) {
        Workflow w = workflow(name);
        task(w, "group", container, cc);
        // The container gets no edge of its own; it is tied to the flow only through the body's
        // containing group.
        task(w, "body", body, bc).setContainingGroup("group");
        task(w, "after", NoOpTask.class, null);
        // after follows the body, so its status shows whether the container let the flow go on.
        chain(w, "body", "after");
        return w;
    }

    /** The body fails twice and then succeeds: two retries are enough, one is not. */
    @Test
    public void testTryCatchRetries() throws Exception {
        // With two retries there are three attempts: fail, fail, then succeed once setAfter
        // switches the mode after two runs.
        TestTaskConfig flaky = new TestTaskConfig(new TestTaskConfigRuntime())
                .setMode(TestTaskConfig.TEST_FAIL_IN_RUN).setAfter(2, TestTaskConfig.TEST_SUCCEED_IN_RUN);
        WorkflowInstance wi = run(grouped("retry", TryCatchTask.class, new TryCatchTaskConfig().setRetries(2),
                TestTask.class, flaky));
        assertEquals(TaskStatus.COMPLETE, status(wi, "body"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "after"));
        assertTrue(wi.isSucceeded());

        // Rebuilt so the second workflow gets its own config and runtime object rather than the
        // ones used by the first run.
        flaky = new TestTaskConfig(new TestTaskConfigRuntime())
                .setMode(TestTaskConfig.TEST_FAIL_IN_RUN).setAfter(2, TestTaskConfig.TEST_SUCCEED_IN_RUN);
        // One retry allows only two attempts, and both fail, so the group fails and after is never
        // started.
        wi = run(grouped("retry1", TryCatchTask.class, new TryCatchTaskConfig().setRetries(1),
                TestTask.class, flaky));
        assertEquals(TaskStatus.FAILED, status(wi, "group"));
        assertEquals(0, status(wi, "after"));
        assertTrue(wi.isFailed());
    }

    static TimeoutTaskConfig timeout(String hard, String soft) {
        TimeoutTaskConfig c = new TimeoutTaskConfig();
        c.setTimeout(hard);
        c.setSoftTimeout(soft);
        return c;
    }

    /** A hard timeout of 1 s stops a 5 s body and fails the container; a body within it completes. */
    @Test
    public void testHardTimeout() throws Exception {
        // Wall-clock start, used to prove that the body was cut short and not waited out.
        long t0 = System.currentTimeMillis();
        WorkflowInstance wi = run(grouped("hard", TimeoutTask.class, timeout("1", null), DelayTask.class, seconds("5")));
        // A 4000 ms bound is far above the 1 s timeout but below the 5 s body, so passing it means
        // the body was stopped.
        assertTrue(System.currentTimeMillis() - t0 < 4000);
        assertEquals(TaskStatus.FAILED, status(wi, "group"));
        assertEquals(0, status(wi, "after"));

        // A NoOp body ends well inside 5 s, so the container completes and lets after run.
        wi = run(grouped("inTime", TimeoutTask.class, timeout("5", null), NoOpTask.class, null));
        assertEquals(TaskStatus.COMPLETE, status(wi, "group"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "after"));
    }

    /** A soft timeout starts the named workflow and lets the body go on. */
    @Test
    public void testSoftTimeoutStartsWorkflow() throws Exception {
        // The alarm workflow only runs a Stop task with COMPLETE; its last run becomes non-null
        // once something starts it.
        Workflow alarm = workflow("alarm");
        task(alarm, "note", StopTask.class, new StopConfig().setFinalStatus(TaskStatus.COMPLETE));
        chain(alarm, "note");
        // The returned container is kept so the alarm's last run can be read after the main
        // workflow ends.
        WorkflowContainer ac = approve(alarm);

        // Hard limit 10 s and soft limit 1 s: the 2 s body passes the soft limit but not the hard
        // one, so it completes.
        TimeoutTaskConfig tc = timeout("10", "1");
        tc.setSoftAction(TimeoutTaskConfig.SOFT_WORKFLOW);
        tc.setSoftWorkflowId(alarm.getName());
        // Names the trigger to fire in the alarm workflow, the same "start" trigger that
        // runApproved uses elsewhere.
        tc.setSoftTriggerId("start");
        WorkflowInstance wi = run(grouped("soft", TimeoutTask.class, tc, DelayTask.class, seconds("2")));
        assertEquals(TaskStatus.COMPLETE, status(wi, "body"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "after"));
        assertNotNull("soft timeout did not start the workflow", ac.getWorkflow().getLastRun());
    }

    /** A timeout that is not a number of seconds fails the container before its body. */
    @Test
    public void testBadTimeout() throws Exception {
        // "soon" cannot be read as seconds, so the group fails before its body is started, which
        // is why body's status is 0.
        WorkflowInstance wi = run(grouped("badtimeout", TimeoutTask.class, timeout("soon", null), NoOpTask.class, null));
        assertEquals(TaskStatus.FAILED, status(wi, "group"));
        assertEquals(0, status(wi, "body"));
    }

    /** The body runs as the service user; an unknown user fails the container. */
    @Test
    public void testSubstituteUser() throws Exception {
        // ADMIN is the service user known to the test server, so the container lets the body and
        // then after complete.
        WorkflowInstance wi = run(grouped("su", SubstituteUserTask.class, new SubstituteUserTaskConfig().setUser(ADMIN),
                NoOpTask.class, null));
        assertEquals(TaskStatus.COMPLETE, status(wi, "body"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "after"));

        // "nobody" is not a known user, so the group fails and the body never starts.
        wi = run(grouped("sunobody", SubstituteUserTask.class, new SubstituteUserTaskConfig().setUser("nobody"),
                NoOpTask.class, null));
        assertEquals(TaskStatus.FAILED, status(wi, "group"));
        assertEquals(0, status(wi, "body"));
    }
}
