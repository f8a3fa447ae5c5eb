/*
 * Checks that the Wf builder turns a trigger followed by appended tasks, and a split over
 * separately built sequences, into a Workflow whose task, trigger and edge references carry the
 * expected class names. edges and tasks flatten a built workflow into short strings, so that
 * names, classes, edge names and edge ends can be compared as ordered lists.
 */
package com.dallara.wf.build;

import com.dallara.wf.Workflow;
import com.dallara.wf.config.JoinConfig;
import com.dallara.wf.config.ManualTriggerConfig;
import com.dallara.wf.config.RemoteExecConfig;
import com.dallara.wf.config.SplitConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The Wf builder turns a trigger and a chain of tasks into TaskRefs, TriggerRefs and EdgeRefs that name the
 * classes of TaskType, TriggerType and EdgeType.
 */
public class WfTest {

    /**
     * Each edge as "name from>to", in the order the workflow stores them.
     */
    static List<String> edges(Workflow w) {
        List<String> r = new ArrayList<>();
        for (Workflow.EdgeRef e : w.getEdges())
            r.add(e.getEdgeName() + " " + e.getFromTask() + ">" + e.getToTask());
        return r;
    }

    /**
     * Each task as "name classname", in the order the workflow stores them.
     */
    static List<String> tasks(Workflow w) {
        List<String> r = new ArrayList<>();
        for (Workflow.TaskRef t : w.getTasks())
            r.add(t.getTaskName() + " " + t.getTaskClassname());
        return r;
    }

    @Test
    public void testBuildTriggerAndTasks() throws Exception {
        // The second argument becomes the workflow's options, asserted as 2 below.
        Wf wf = Wf.createWorkflow("Nightly", 2);
        // addTrigger returns a sequence, and each appendTask adds an edge from the previous node;
        // with a null edge name the builder numbers edges Edge_1, Edge_2 and so on.
        wf.addTrigger(TriggerType.MANUAL, "Trigger_1", new ManualTriggerConfig())
                .appendTask(EdgeType.BASICEDGE, null, TaskType.REXEC, "extract", new RemoteExecConfig())
                .appendTask(EdgeType.BASICEDGE, null, TaskType.REXEC, "load", new RemoteExecConfig());

        Workflow w = wf.build();

        assertEquals("Nightly", w.getName());
        assertEquals(2, w.getOptions());
        assertEquals(1, w.getTriggers().size());
        assertEquals("com.dallara.wf.trigger.ManualTrigger", w.getTriggers().get(0).getTriggerClassname());
        assertEquals(Arrays.asList("extract com.dallara.wf.task.RemoteExec", "load com.dallara.wf.task.RemoteExec"),
                tasks(w));
        assertEquals(Arrays.asList("Edge_1 Trigger_1>extract", "Edge_2 extract>load"), edges(w));
        for (Workflow.EdgeRef e : w.getEdges())
            assertEquals("com.dallara.wf.edge.BasicEdge", e.getEdgeClassname());
    }

    /** "With a join config the sequence continues from the JoinTask" (Seq.appendSplit). */
    @Test
    public void testTaskAfterJoinIsBuilt() throws Exception {
        Wf wf = Wf.createWorkflow("Fan out");
        // The branches are built on their own and become part of the workflow only when
        // appendSplit attaches them.
        Seq a = wf.createSeq(EdgeType.BASICEDGE, null, TaskType.REXEC, "a", new RemoteExecConfig());
        Seq b = wf.createSeq(EdgeType.BASICEDGE, null, TaskType.REXEC, "b", new RemoteExecConfig());
        // The split named x yields Split_x and Join_x, and the appendTask after it continues from
        // Join_x.
        wf.addTrigger(TriggerType.MANUAL, "Trigger_1", new ManualTriggerConfig())
                .appendSplit(EdgeType.BASICEDGE, null, "x", new SplitConfig(), new JoinConfig(), new Seq[] { a, b })
                .appendTask(EdgeType.BASICEDGE, null, TaskType.REXEC, "report", new RemoteExecConfig());

        Workflow w = wf.build();

        // Split_x and Join_x come before a and b in the task list, although the branch sequences
        // were built first.
        assertEquals(Arrays.asList("Split_x com.dallara.wf.task.SplitTask", "Join_x com.dallara.wf.task.JoinTask",
                "a com.dallara.wf.task.RemoteExec", "b com.dallara.wf.task.RemoteExec",
                "report com.dallara.wf.task.RemoteExec"), tasks(w));
        // Edges are numbered from the trigger edge, then branch by branch (split to branch, branch
        // to join), and last from the join to report.
        assertEquals(Arrays.asList("Edge_1 Trigger_1>Split_x", "Edge_2 Split_x>a", "Edge_3 a>Join_x",
                "Edge_4 Split_x>b", "Edge_5 b>Join_x", "Edge_6 Join_x>report"), edges(w));
    }
}
