/*
 * Tests calling a child workflow from a parent's WorkflowExecTask. The child is approved with a
 * Workflow trigger that takes parameter x, and two expression edges send it to a Stop task whose
 * final status is complete or failed. The parent passes x as a JavaScript expression, and the
 * tests check that the parent's call task and instance take on the child's outcome, and that a
 * child name that cannot be found fails the call.
 */
package com.dallara.wf.task;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.ExpressionEdgeConfig;
import com.dallara.wf.config.StopConfig;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.config.WorkflowExecTaskConfig;
import com.dallara.wf.config.WorkflowTriggerConfig;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * WorkflowExec starts a child workflow through its Workflow trigger, passes it a parameter and
 * takes the child's result.
 */
@RunWith(WfServerRunner.class)
public class WorkflowExecTest {

    /** Child: Workflow trigger "fromParent" with parameter x -> check; x == 5 ends in success, else failure. */
    static Workflow child() throws Exception {
        Workflow c = workflow("child");
        WorkflowTriggerConfig tc = new WorkflowTriggerConfig();
        TriggerVarMap vars = new TriggerVarMap();
        // x is declared as a parameter, so its value comes from the caller's parameter of the same
        // name.
        vars.setList(new LinkedList<>(Arrays.asList(new TriggerVarMap.TriggerVarEntry("x", TriggerVarMap.METHOD_PARAMETER, null, null))));
        tc.setTriggerVarMap(vars);
        c.addTrigger(new Workflow.TriggerRef("fromParent", "com.dallara.wf.trigger.WorkflowTrigger", tc));
        task(c, "check", NoOpTask.class, null);
        // These Stop tasks set the child's final status, which the parent's call task takes over.
        task(c, "ok", StopTask.class, new StopConfig().setFinalStatus(TaskStatus.COMPLETE));
        task(c, "bad", StopTask.class, new StopConfig().setFinalStatus(TaskStatus.FAILED));
        // The edge starts at the trigger name, as chain() does with "start".
        edge(c, "fromParent", "check", null);
        exprEdge(c, "check", "ok", js("x == 5"));
        exprEdge(c, "check", "bad", js("x != 5"));
        approve(c);
        return c;
    }

    /**
     * Method 7 is the same method parent() gives its parameter, so the edges read x as a
     * JavaScript value.
     */
    static ExpressionEdgeConfig js(String e) {
        ExpressionEdgeConfig c = new ExpressionEdgeConfig();
        c.setMethod(7);
        c.setExpression(e);
        return c;
    }

    /** The parameter is a JavaScript expression (method 7) evaluated in the parent. */
    static Workflow parent(String childName, String x) {
        WorkflowExecTaskConfig.Parameter p = new WorkflowExecTaskConfig.Parameter("x", x);
        p.setMethod(7);
        Workflow w = workflow("parent");
        task(w, "callChild", WorkflowExecTask.class, new WorkflowExecTaskConfig().setWorkflowName(childName)
                .setTriggerName("fromParent").setParameters(new WorkflowExecTaskConfig.Parameter[] { p }));
        chain(w, "callChild");
        return w;
    }

    @Test
    public void testChildResultMapsOntoTask() throws Exception {
        Workflow c = child();
        // "2 + 3" evaluates to 5 in the parent, so the child takes the ok edge and the call
        // completes; "2 + 2" gives 4, so the child stops failed and the parent fails with it.
        WorkflowInstance wi = run(parent(c.getName(), "2 + 3"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "callChild"));
        assertTrue(wi.isSucceeded());

        wi = run(parent(c.getName(), "2 + 2"));
        assertEquals(TaskStatus.FAILED, status(wi, "callChild"));
        assertTrue(wi.isFailed());
    }

    /** A child workflow that is not there fails the task. */
    @Test
    public void testMissingChild() throws Exception {
        // The named workflow does not exist, so the call fails without a child ever running.
        WorkflowInstance wi = run(parent("no-such-workflow", "1"));
        assertEquals(TaskStatus.FAILED, status(wi, "callChild"));
    }
}
