/*
 * Starts NoOp workflows by a manual trigger, an action trigger and a prompting manual trigger
 * through the workflow manager, and checks trigger names, task status and prompt handling. A
 * trigger name with no match must raise NotFoundException from both exec and
 * executeActionWorkflow. prompting builds a workflow whose trigger asks for variable who; an
 * expression edge after task a reaches greeted only when who is Ada. The prompt tests either
 * answer the prompt through getUserPrompt and setUserPrompt or give it a choice list that cannot
 * be parsed.
 */
package com.dallara.wf.trigger;

import com.dallara.situate.Attributes;
import com.dallara.situate.NotFoundException;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.situate.UserPrompt2;
import com.dallara.wf.config.ActionTriggerConfig;
import com.dallara.wf.config.ExpressionEdgeConfig;
import com.dallara.wf.config.ManualTriggerConfig;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.task.NoOpTask;
import com.dallara.wf.task.WfEngine;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Manual (with prompts) and Action triggers start their workflow; an unknown trigger name is refused. */
@RunWith(WfServerRunner.class)
public class TriggersTest {

    @Test
    public void testManualTrigger() throws Exception {
        Workflow w = workflow("manual");
        task(w, "a", NoOpTask.class, null);
        chain(w, "a");
        approve(w);
        // Runs the approved workflow by trigger start, waiting up to 10000 ms.
        WorkflowInstance wi = runApproved(w.getId(), "start", 10000);
        assertEquals(TaskStatus.COMPLETE, status(wi, "a"));
        assertEquals("start", wi.getTriggerName());
        try {
            // Trigger nosuch does not exist, so exec must throw NotFoundException, which the catch
            // below accepts.
            mgr().exec(mgr().getAdminUser(), w.getId(), "nosuch", null);
            fail("unknown trigger ran");
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void testActionTrigger() throws Exception {
        Workflow w = workflow("action");
        w.addTrigger(new Workflow.TriggerRef("act", ActionTrigger.class.getName(), new ActionTriggerConfig()));
        task(w, "a", NoOpTask.class, null);
        edge(w, "act", "a", null);
        approve(w);
        // executeActionWorkflow returns the instance id, which waitFor then polls.
        String iid = mgr().executeActionWorkflow(mgr().getAdminUser(), w.getId(), "act", new Attributes());
        WorkflowInstance wi = waitFor(iid, 10000);
        assertEquals(TaskStatus.COMPLETE, status(wi, "a"));
        assertEquals("act", wi.getTriggerName());
        try {
            mgr().executeActionWorkflow(mgr().getAdminUser(), w.getId(), "nosuch", new Attributes());
            fail("unknown trigger ran");
        } catch (NotFoundException expected) {
        }
    }

    /** Manual trigger "ask" whose variable "who" comes from a prompt of the given type and list. */
    static Workflow prompting(int type, String list) {
        Workflow w = workflow("prompt");
        // Variable who gets its value from a prompt that shows Who? with the given prompt type and
        // choice list.
        TriggerVarMap.TriggerVarEntry e = new TriggerVarMap.TriggerVarEntry("who", TriggerVarMap.METHOD_PROMPT, null, null);
        e.setPromptInfo(new TriggerVarMap.TriggerPromptInfo("Who?", type, list));
        TriggerVarMap vars = new TriggerVarMap();
        vars.setList(new LinkedList<>(Arrays.asList(e)));
        ManualTriggerConfig c = new ManualTriggerConfig();
        c.setTriggerVarMap(vars);
        w.addTrigger(new Workflow.TriggerRef("ask", ManualTrigger.class.getName(), c));
        task(w, "a", NoOpTask.class, null);
        task(w, "greeted", NoOpTask.class, null);
        edge(w, "ask", "a", null);
        ExpressionEdgeConfig x = new ExpressionEdgeConfig();
        // The edge to greeted is taken only when the answer is Ada.
        x.setExpression("who == 'Ada'");
        exprEdge(w, "a", "greeted", x);
        return w;
    }

    /** The run waits for its prompt; the answer becomes the variable that the edge tests. */
    @Test
    public void testManualTriggerWithPrompt() throws Exception {
        Workflow w = prompting(TriggerVarMap.PROMPT_TYPE_COMBOBOX, "['Ada', 'Grace']");
        approve(w);
        // The prompt is read and answered later by the instance id that exec returns.
        String iid = mgr().exec(mgr().getAdminUser(), w.getId(), "ask", null);
        UserPrompt2 p = mgr().getUserPrompt(iid);
        assertEquals(1, p.getPrompts().size());
        UserPrompt2.UserPromptInfo q = p.getPrompts().get(0);
        assertEquals("Who?", q.getPrompt());
        // The list text ['Ada', 'Grace'] is evaluated into two choices.
        assertEquals(Arrays.asList("Ada", "Grace"), Arrays.asList(q.getChoices()));
        q.setValue("Ada");
        // Storing the answered prompt sets who to Ada, so the edge to greeted is taken.
        mgr().setUserPrompt(iid, p);
        WorkflowInstance wi = waitFor(iid, 10000);
        assertEquals(TaskStatus.COMPLETE, status(wi, "greeted"));
    }

    /** A list of choices that cannot be evaluated fails the run before its first task. */
    @Test
    public void testPromptWithBadChoices() throws Exception {
        // The list text stops after the first element and cannot be evaluated.
        Workflow w = prompting(TriggerVarMap.PROMPT_TYPE_COMBOBOX, "['Ada', ");
        approve(w);
        String iid = mgr().exec(mgr().getAdminUser(), w.getId(), "ask", null);
        WorkflowInstance wi = waitFor(iid, 10000);
        assertTrue(wi.isFailed());
        // Task a shows the same status value that ScheduleTriggerTest expects when a run fails
        // before its first task.
        assertEquals(0, status(wi, "a"));
    }
}
