/*
 * Split, Join and Wait behaviour tested by building small workflows from WfEngine helpers and
 * running them to the end. Splits either fan out along every outgoing edge or repeat their
 * branches for each list item, and the tests check both with statuses and with count(), which
 * counts log entries per execution path. The failure tests pair a failing path with a slow
 * DelayTask path so that the split's failure policy decides whether the slow path finishes or is
 * cancelled. seconds() and join() build the delay and join configs shared by these tests.
 */
package com.dallara.wf.task;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.DelayTaskConfig;
import com.dallara.wf.config.JoinConfig;
import com.dallara.wf.config.SplitConfig;
import com.dallara.wf.config.TestTaskConfig;
import com.dallara.wf.config.WaitTaskConfig;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Split (each path, for every item, concurrency, failure policy), Join and Wait. */
@RunWith(WfServerRunner.class)
public class SplitJoinTest {

    /**
     * A type 0 delay whose length is given as a string; the tests use it to keep one path running
     * while another fails or waits.
     */
    static DelayTaskConfig seconds(String s) {
        DelayTaskConfig c = new DelayTaskConfig();
        c.setType(0);
        c.setDelay(s);
        return c;
    }

    /**
     * The join is tied to its split by the split task's name and, with SYNCHRONIZE_ALL, waits for
     * every path from that split.
     */
    static JoinConfig join(String split) {
        JoinConfig j = new JoinConfig();
        j.setSynchronize(JoinConfig.SYNCHRONIZE_ALL);
        j.setMatchingSplitTask(split);
        return j;
    }

    /** Each path: both branches run and the join continues after them. */
    @Test
    public void testEachPathJoins() throws Exception {
        Workflow w = workflow("split");
        task(w, "split", SplitTask.class, new SplitConfig().setKind(SplitConfig.SPLIT_KIND_EACH_PATH));
        task(w, "a", NoOpTask.class, null);
        task(w, "b", NoOpTask.class, null);
        task(w, "join", JoinTask.class, join("split"));
        task(w, "after", NoOpTask.class, null);
        // chain() gives only start -> split; the branch edges are added one by one because chain()
        // would link the tasks in sequence.
        chain(w, "split");
        edge(w, "split", "a", null);
        edge(w, "split", "b", null);
        edge(w, "a", "join", null);
        edge(w, "b", "join", null);
        edge(w, "join", "after", null);
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.COMPLETE, status(wi, "a"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "b"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "split"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "after"));
        assertTrue(wi.isSucceeded());
    }

    /** For every item of a list, one at a time (concurrency 1): three runs of the branch, in sequence. */
    @Test
    public void testForEveryItemWithConcurrency() throws Exception {
        Workflow w = workflow("forevery");
        // The list is an expression yielding three strings; concurrency 1 lets only one item's
        // branch run at a time.
        task(w, "split", SplitTask.class, new SplitConfig().setKind(SplitConfig.SPLIT_KIND_FOREVERY)
                .setListVariable("['x', 'y', 'z']").setIteratorVariable("item").setConcurrency(1));
        task(w, "each", NoOpTask.class, null);
        chain(w, "split");
        edge(w, "split", "each", null);
        long t0 = System.currentTimeMillis();
        WorkflowInstance wi = run(w);
        long took = System.currentTimeMillis() - t0;
        // Status 3 is complete; each item gets its own execution path and log entry, so three
        // items give three completed "each" entries.
        assertEquals(3, count(wi, "each", 3));
        assertEquals(TaskStatus.COMPLETE, status(wi, "split"));
        assertTrue("took " + took, took >= 750);
    }

    /** For every item of a legacy list on two paths: each path runs once for each item. */
    @Test
    public void testForEveryItemOnEachPath() throws Exception {
        Workflow w = workflow("foreverypaths");
        // The legacy list is the comma-separated string "x,y", two items; with two outgoing paths,
        // each path runs once per item, giving two entries for each task.
        SplitConfig sc = new SplitConfig().setKind(SplitConfig.SPLIT_KIND_FOREVERY).setListVariable("x,y").setIteratorVariable("item");
        sc.setUseLegacy(true);
        task(w, "split", SplitTask.class, sc);
        task(w, "a", NoOpTask.class, null);
        task(w, "b", NoOpTask.class, null);
        chain(w, "split");
        edge(w, "split", "a", null);
        edge(w, "split", "b", null);
        WorkflowInstance wi = run(w);
        assertEquals(2, count(wi, "a", 3));
        assertEquals(2, count(wi, "b", 3));
        assertEquals(TaskStatus.COMPLETE, status(wi, "split"));
    }

    /** A list expression that does not parse fails the split. */
    @Test
    public void testForEveryBadList() throws Exception {
        Workflow w = workflow("foreverybad");
        // An unterminated array literal: the split fails before any item exists, so "each" never
        // completes.
        task(w, "split", SplitTask.class, new SplitConfig().setKind(SplitConfig.SPLIT_KIND_FOREVERY)
                .setListVariable("['x', ").setIteratorVariable("item"));
        task(w, "each", NoOpTask.class, null);
        chain(w, "split");
        edge(w, "split", "each", null);
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.FAILED, status(wi, "split"));
        assertEquals(0, count(wi, "each", 3));
    }

    /**
     * Two paths from one split: "fail" fails as it runs while "slow" is still delaying, and both
     * feed a join on the split. The behavior argument picks the failure policy under test.
     */
    Workflow failingSplit(int behavior) {
        Workflow w = workflow("failsplit");
        SplitConfig sc = new SplitConfig().setKind(SplitConfig.SPLIT_KIND_EACH_PATH);
        sc.setFailBehavior(behavior);
        task(w, "split", SplitTask.class, sc);
        task(w, "fail", TestTask.class, new TestTaskConfig().setMode(TestTaskConfig.TEST_FAIL_IN_RUN));
        task(w, "slow", DelayTask.class, seconds("2"));
        task(w, "join", JoinTask.class, join("split"));
        chain(w, "split");
        edge(w, "split", "fail", null);
        edge(w, "split", "slow", null);
        edge(w, "fail", "join", null);
        edge(w, "slow", "join", null);
        return w;
    }

    /** Failure policy: try all lets the other path finish; cancel stops it. The split fails either way. */
    @Test
    public void testFailurePolicy() throws Exception {
        // With try-all, "slow" still runs to completion after "fail" has failed, yet the split
        // reports the failure.
        WorkflowInstance wi = run(failingSplit(SplitConfig.FAIL_TRY_ALL));
        assertEquals(TaskStatus.FAILED, status(wi, "fail"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "slow"));
        assertEquals(TaskStatus.FAILED, status(wi, "split"));

        // With cancel, the failure of "fail" stops "slow" while it is still delaying.
        wi = run(failingSplit(SplitConfig.FAIL_CANCEL));
        assertEquals(TaskStatus.FAILED, status(wi, "fail"));
        // the cancelled path logs its status on its own thread, possibly after the run has ended
        for (long end = System.currentTimeMillis() + 5000; status(wi, "slow") != TaskStatus.CANCELED && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertEquals(TaskStatus.CANCELED, status(wi, "slow"));
        assertEquals(TaskStatus.FAILED, status(wi, "split"));
    }

    /** Wait in one path ends when a task of another path completes; a success condition met by a failure fails it. */
    @Test
    public void testWaitForOtherPath() throws Exception {
        Workflow w = workflow("wait");
        task(w, "split", SplitTask.class, new SplitConfig().setKind(SplitConfig.SPLIT_KIND_EACH_PATH));
        task(w, "slow", DelayTask.class, seconds("1"));
        task(w, "fails", TestTask.class, new TestTaskConfig().setMode(TestTaskConfig.TEST_FAIL_IN_RUN));
        WaitTaskConfig ok = new WaitTaskConfig();
        // setConditons is spelled as the config class names it. waitOk waits for "slow" to
        // succeed, which happens after its delay.
        ok.setConditons(new ArrayList<>(Arrays.asList(new WaitTaskConfig.Condition("slow", WaitTaskConfig.COND_SUCCESS))));
        WaitTaskConfig bad = new WaitTaskConfig();
        // "fails" always fails, so this success condition can never be met and waitBad ends
        // FAILED, not hanging.
        bad.setConditons(new ArrayList<>(Arrays.asList(new WaitTaskConfig.Condition("fails", WaitTaskConfig.COND_SUCCESS))));
        task(w, "waitOk", WaitTask.class, ok);
        task(w, "waitBad", WaitTask.class, bad);
        chain(w, "split");
        // All four tasks hang directly off the split, so both waits run alongside the tasks they
        // watch.
        for (String t : new String[] { "slow", "fails", "waitOk", "waitBad" })
            edge(w, "split", t, null);
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.COMPLETE, status(wi, "slow"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "waitOk"));
        assertEquals(TaskStatus.FAILED, status(wi, "waitBad"));
    }
}
