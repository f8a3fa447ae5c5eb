/*
 * Runs the flow-control tasks NoOp, Stop, Test, Delay, Expect and Transform through the server's
 * engine. Each test builds a small workflow with chain, edge and exprEdge, runs it and checks
 * per-task statuses, using 0 for tasks that were never started. Basic edges choose a path by the
 * previous task's success or failure, and expression edges choose it by a JavaScript or Velocity
 * expression. Timing tests measure wall-clock time around the run and accept a window rather than
 * an exact value. testDelayClockTimeInWorkflowZone approves its workflow and starts it with
 * runApproved, after setting the workflow's time zone.
 */
package com.dallara.wf.task;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.BasicEdgeConfig;
import com.dallara.wf.config.DelayTaskConfig;
import com.dallara.wf.config.ExpectConfig;
import com.dallara.wf.config.ExpressionEdgeConfig;
import com.dallara.wf.config.StopConfig;
import com.dallara.wf.config.TestTaskConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** NoOp, Stop, Test, Delay and Expect tasks and the edges between them, run by the server's engine. */
@RunWith(WfServerRunner.class)
public class FlowTasksTest {

    /**
     * The config without a runtime object is enough when a mode is never switched.
     */
    static TestTaskConfig mode(int m) {
        return new TestTaskConfig().setMode(m);
    }

    /** A Stop task ends the workflow succeeded with final status 3 and failed with any other (6). */
    @Test
    public void testNoOpThenStop() throws Exception {
        // The same workflow shape is built once for each final status, under a distinct name.
        for (int finalStatus : new int[] { TaskStatus.COMPLETE, TaskStatus.FAILED }) {
            Workflow w = workflow("stop" + finalStatus);
            task(w, "noop", NoOpTask.class, null);
            task(w, "stop", StopTask.class, new StopConfig().setFinalStatus(finalStatus));
            chain(w, "noop", "stop");
            WorkflowInstance wi = run(w);
            assertEquals(TaskStatus.COMPLETE, status(wi, "noop"));
            assertEquals(finalStatus, status(wi, "stop"));
            // Succeeded and failed are each other's opposite for a Stop ending.
            assertEquals(finalStatus == TaskStatus.COMPLETE, wi.isSucceeded());
            assertEquals(finalStatus != TaskStatus.COMPLETE, wi.isFailed());
        }
    }

    /** TestTask succeeds or fails in its worker; a throw in run is an internal failure of the workflow. */
    @Test
    public void testTestTaskModes() throws Exception {
        Workflow w = workflow("testtask");
        task(w, "ok", TestTask.class, mode(TestTaskConfig.TEST_SUCCEED_IN_WORKER));
        task(w, "bad", TestTask.class, mode(TestTaskConfig.TEST_FAIL_IN_WORKER));
        task(w, "boom", TestTask.class, mode(TestTaskConfig.TEST_THROW_IN_RUN));
        chain(w, "ok");
        // A null config is used here; bad's FAILED status shows this edge is taken after ok
        // completes.
        edge(w, "ok", "bad", null);
        // boom runs only if bad fails; its own status is not checked, only that the instance ends
        // failed.
        edge(w, "bad", "boom", new BasicEdgeConfig().setCondition(BasicEdgeConfig.COND_ON_FAILURE));
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.COMPLETE, status(wi, "ok"));
        assertEquals(TaskStatus.FAILED, status(wi, "bad"));
        assertTrue(wi.isFailed());
    }

    /** A basic edge on success or failure picks the path after a task. */
    @Test
    public void testBasicEdgesFollowStatus() throws Exception {
        Workflow w = workflow("basicedge");
        task(w, "fail", TestTask.class, mode(TestTaskConfig.TEST_FAIL_IN_RUN));
        task(w, "onSuccess", NoOpTask.class, null);
        task(w, "onFailure", NoOpTask.class, null);
        chain(w, "fail");
        edge(w, "fail", "onSuccess", new BasicEdgeConfig().setCondition(BasicEdgeConfig.COND_ON_SUCCESS));
        edge(w, "fail", "onFailure", new BasicEdgeConfig().setCondition(BasicEdgeConfig.COND_ON_FAILURE));
        WorkflowInstance wi = run(w);
        // onSuccess is never started because fail did not complete.
        assertEquals(0, status(wi, "onSuccess"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "onFailure"));
    }

    static ExpressionEdgeConfig expr(int method, String e) {
        ExpressionEdgeConfig c = new ExpressionEdgeConfig();
        c.setMethod(method);
        c.setExpression(e);
        return c;
    }

    /** JavaScript (method 7, option 2) and Velocity (method 1, option 1) edges follow only the true expression. */
    @Test
    public void testExpressionEdgesChoosePath() throws Exception {
        Workflow w = workflow("jsedge");
        task(w, "a", NoOpTask.class, null);
        task(w, "yes", NoOpTask.class, null);
        task(w, "no", NoOpTask.class, null);
        chain(w, "a");
        // Both edges leave a; only the true expression's target runs, and the other's status stays
        // 0.
        exprEdge(w, "a", "yes", expr(7, "1 + 1 == 2"));
        exprEdge(w, "a", "no", expr(7, "1 + 1 == 3"));
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.COMPLETE, status(wi, "yes"));
        assertEquals(0, status(wi, "no"));

        w = workflow("vmedge");
        // Options 1 switches the workflow to Velocity, which the method 1 edges below need.
        w.setOptions(1);
        task(w, "a", NoOpTask.class, null);
        task(w, "yes", NoOpTask.class, null);
        task(w, "no", NoOpTask.class, null);
        chain(w, "a");
        exprEdge(w, "a", "yes", expr(1, "2 > 1"));
        exprEdge(w, "a", "no", expr(1, "1 > 2"));
        wi = run(w);
        assertEquals(TaskStatus.COMPLETE, status(wi, "yes"));
        assertEquals(0, status(wi, "no"));
    }

    /** An expression the interpreter cannot evaluate does not take the path. */
    @Test
    public void testExpressionEdgeWithBadScript() throws Exception {
        Workflow w = workflow("badedge");
        task(w, "a", NoOpTask.class, null);
        task(w, "next", NoOpTask.class, null);
        chain(w, "a");
        // Does not parse as JavaScript, so the edge is not taken and next stays unstarted.
        exprEdge(w, "a", "next", expr(7, "1 +* )"));
        WorkflowInstance wi = run(w);
        assertEquals(0, status(wi, "next"));
    }

    static DelayTaskConfig delay(int type, String delay, String expression, String time) {
        DelayTaskConfig c = new DelayTaskConfig();
        c.setType(type);
        c.setDelay(delay);
        c.setExpression(expression);
        c.setDelayTime(time);
        return c;
    }

    /** Delay by seconds (type 0), by expression (type 1) and until a clock time (type 2). */
    @Test
    public void testDelayKinds() throws Exception {
        // 12-hour clock with an AM/PM marker, in the default locale and zone, two seconds from
        // now.
        String at = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 2000));
        Workflow w = workflow("delay");
        task(w, "seconds", DelayTask.class, delay(0, "1", null, null));
        task(w, "expression", DelayTask.class, delay(1, null, "2 - 1", null));
        task(w, "clock", DelayTask.class, delay(2, null, null, at));
        // Steps run in order: 1 s, then 1 s from evaluating "2 - 1", then until the clock time.
        // That time is close to or already past once the first two finish, so the total should be
        // just over 2 s, and the 8 s bound catches a long wait in the clock step.
        chain(w, "seconds", "expression", "clock");
        long t0 = System.currentTimeMillis();
        WorkflowInstance wi = run(w);
        long took = System.currentTimeMillis() - t0;
        assertEquals(TaskStatus.COMPLETE, status(wi, "seconds"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "expression"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "clock"));
        assertTrue("took " + took, took >= 2000 && took < 8000);
    }

    /** A clock time is read in the workflow's time zone, here an hour east (late in the day, west) of the server's. */
    @Test
    public void testDelayClockTimeInWorkflowZone() throws Exception {
        long now = System.currentTimeMillis();
        // Late in the day the zone moves west instead of east; shifting an hour east so late could
        // carry the formatted time past midnight.
        boolean late = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 21;
        // Offset in minutes plus or minus 60: a server at +60 min gives 120 ("GMT+02:00"), or 0
        // ("GMT+00:00") when late.
        int m = TimeZone.getDefault().getOffset(now) / 60000 + (late ? -60 : 60);
        // Sign, then hours and minutes of the absolute value: for example, m = -90 gives
        // "GMT-01:30".
        String zone = String.format("GMT%s%02d:%02d", m < 0 ? "-" : "+", Math.abs(m) / 60, Math.abs(m) % 60);
        SimpleDateFormat f = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
        // The target instant, now + 3 s, is written as the workflow zone's clock shows it, not the
        // server's.
        f.setTimeZone(TimeZone.getTimeZone(zone));
        Workflow w = workflow("delayzone");
        task(w, "clock", DelayTask.class, delay(2, null, null, f.format(new Date(now + 3000))));
        chain(w, "clock");
        approve(w);
        w.setTimeZone(zone);
        WorkflowInstance wi = runApproved(w.getId(), "start", 20000);
        long took = System.currentTimeMillis() - now;
        assertEquals(TaskStatus.COMPLETE, status(wi, "clock"));
        // Time is counted from now, before the workflow is built; a clock time read in the
        // server's zone would be an hour off and far outside 8 s.
        assertTrue("took " + took, took >= 2000 && took < 8000);
    }

    /** A clock time not in hh:mm:ss a form fails the task. */
    @Test
    public void testDelayBadClockTime() throws Exception {
        Workflow w = workflow("delaybad");
        // Not in "hh:mm:ss a" form, so the clock time cannot be parsed.
        task(w, "clock", DelayTask.class, delay(2, null, null, "25 o'clock"));
        chain(w, "clock");
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.FAILED, status(wi, "clock"));
    }

    static ExpectConfig expect(String task, int exit) {
        ExpectConfig c = new ExpectConfig();
        // The rule list is wrapped in an ArrayList so the config gets a list that can be changed.
        c.setRules(new ArrayList<>(Arrays.asList(new ExpectConfig.ExpectRule(task, exit, null))));
        return c;
    }

    /** Expect passes when the prior task ended as the rule says and fails when it did not. */
    @Test
    public void testExpect() throws Exception {
        Workflow w = workflow("expect");
        task(w, "t", TestTask.class, mode(TestTaskConfig.TEST_FAIL_IN_RUN));
        // The two rules differ only in the exit value they expect from t; t fails in run, so only
        // expectFailed's rule holds.
        task(w, "expectFailed", ExpectTask.class, expect("t", 6));
        task(w, "expectComplete", ExpectTask.class, expect("t", 3));
        chain(w, "t");
        edge(w, "t", "expectFailed", new BasicEdgeConfig().setCondition(BasicEdgeConfig.COND_ON_FAILURE));
        // expectComplete follows expectFailed, so both rules are checked against the same run of
        // t.
        edge(w, "expectFailed", "expectComplete", null);
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.COMPLETE, status(wi, "expectFailed"));
        assertEquals(TaskStatus.FAILED, status(wi, "expectComplete"));
    }

    /**
     * Fully qualified because TransformTaskConfig is not imported.
     */
    static com.dallara.wf.config.TransformTaskConfig transform(String function, String var) {
        com.dallara.wf.config.TransformTaskConfig c = new com.dallara.wf.config.TransformTaskConfig();
        c.setFunction(function);
        c.setWorkflowVarName(var);
        return c;
    }

    /** Transform puts its result into a legacy variable that a Velocity edge then reads; no variable name fails it. */
    @Test
    public void testTransform() throws Exception {
        Workflow w = workflow("transform");
        w.setOptions(1);
        // The template sets $n to 22 and prints it, so the variable out receives the text "22".
        task(w, "calc", TransformTaskImpl.class, transform("#set($n = 20 + 2)$n", "out"));
        task(w, "seen", NoOpTask.class, null);
        chain(w, "calc");
        // Compares against the string "22", since the template's output is text.
        exprEdge(w, "calc", "seen", expr(1, "$out == \"22\""));
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.COMPLETE, status(wi, "calc"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "seen"));

        w = workflow("transformbad");
        w.setOptions(1);
        // An empty workflow variable name leaves nowhere to store the result, so the task fails.
        task(w, "calc", TransformTaskImpl.class, transform("x", ""));
        chain(w, "calc");
        wi = run(w);
        assertEquals(TaskStatus.FAILED, status(wi, "calc"));
    }
}
