/*
 * Drives the variable engine directly against interface fakes built with Proxy. The manager
 * supplies only a strict Velocity engine, the execution log reports task copy as complete, and the
 * container returns both. setUp builds the manager, container and instance variable sets in that
 * order, each over the one before, with inputs x, y, list and entity, and a legacy set from the
 * container. The tests expand templates, host lists and scriptlets, evaluate JavaScript, inject
 * edge variable entries, and check the error keys and tracebacks of failures. Switching the
 * context's effective user to guest checks that permission is refused.
 */
package com.dallara.wf.var;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallara.situate.Attribute;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionLog;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.WorkflowBaseContainer;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowImpl;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.var.log.RecordEntry;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.velocity.app.VelocityEngine;
import org.junit.Before;
import org.junit.Test;

/**
 * The variable engine as the execution model calls it: sources "task/<task>/<field>", the
 * workflow's options, strict mode, the instance set built by buildWorkflowInstanceVariableSet
 * over the container and manager sets, and the legacy set of createVarSetForWorkflowContainer.
 */
public class VarEngineImplTest
{
    /**
     * admin is in group Administrators; guest, below, is in no group.
     */
    private final Principal admin = new Principal(new PrincipalName("admin", "sit-test", false),
            new String[] { "Administrators" }, null);
    private final Principal guest = new Principal(new PrincipalName("guest", "sit-test", false), new String[0], null);

    /**
     * vc reads this field on every call, so assigning guest in a test changes the caller for the
     * calls after it. JUnit builds a new instance for each test, so the switch does not carry over
     * to other tests.
     */
    private Principal user = admin;
    /**
     * The context passed to each engine call: the effective user comes from user, the log level is
     * fixed at 3, and records are dropped.
     */
    private final VarEvalContext vc = new VarEvalContext()
    {
        public Principal getEffectiveUser()
        {
            return user;
        }

        public int getLogLevel()
        {
            return 3;
        }

        public void log(RecordEntry e)
        {
        }
    };

    private VarEngineImpl ve;
    private AbstractVariableSet wiVs;
    private AbstractVariableSet legacyVs;

    /** An interface whose named methods give fixed answers, the rest their type's default. */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> c, Map<String, Object> answers)
    {
        // Answers depend only on the method name, never on the arguments. Other primitive returns
        // get the element of a new one-element array, so an int method returns 0 and a boolean
        // method false; object and void returns get null.
        return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c }, (p, m, a) -> {
            if (answers.containsKey(m.getName()))
                return answers.get(m.getName());
            Class<?> r = m.getReturnType();
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }

    @Before
    public void setUp() throws Exception
    {
        // the strict template engine as WorkflowMgrImpl sets it up
        VelocityEngine strict = new VelocityEngine();
        // With strict references set below, Velocity throws on an undefined name such as ${nosuch}
        // instead of leaving it in the text.
        strict.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
        strict.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
        strict.setProperty("runtime.references.strict", true);
        strict.init();
        Map<String, Object> mgr = new HashMap<>();
        // The manager's only answer; every other manager method returns null or a zero value.
        mgr.put("getVelocityEngine", strict);
        WorkflowMgr wm = fake(WorkflowMgr.class, mgr);

        WorkflowImpl w = new WorkflowImpl("wf-1", "nightly-copy");
        // The tests compare ${date.TODAY} with today's date formatted in UTC.
        w.setTimeZone("UTC");
        w.setOptions(2);

        TaskStatus copied = new TaskStatus(TaskStatus.COMPLETE);
        copied.setTaskName("copy");
        Map<String, Object> log = new HashMap<>();
        // Every getTaskStatus call returns this COMPLETE status, whatever its argument. Scripts
        // see it through wi.getStatus('copy') and wi.isComplete('copy').
        log.put("getTaskStatus", copied);
        ExecutionLog el = fake(ExecutionLog.class, log);

        WorkflowInstance wi = new WorkflowInstance(admin, wm, null, w, "wi-1", false, null, el, false);

        Map<String, Object> cont = new HashMap<>();
        cont.put("getWorkflowMgr", wm);
        cont.put("getWorkflow", w);
        WorkflowContainer wc = fake(WorkflowContainer.class, cont);

        ve = new VarEngineImpl();
        // set runs before any variable set is built.
        ve.set(wm, null, null, null);
        // The manager set, then the container set over it; the instance set below is built over
        // the container set.
        AbstractVariableSet wmVs = ve.buildWorkflowManagerVariableSet(wm);
        AbstractVariableSet wcVs = ve.buildWorkflowContainerVariableSet(wmVs, (WorkflowBaseContainer) wc);

        CAnyMap inputs = new CAnyMap();
        inputs.setAttribute("x", 1);
        inputs.setAttribute("y", "two");
        CAnyArray list = new CAnyArray();
        list.add(new Attribute("web1"));
        list.add(new Attribute("web2"));
        list.add(new Attribute("web3"));
        inputs.setAttribute("list", list);
        CAnyMap entity = new CAnyMap();
        // ID is the string 42. The scripts compare it with the number 42, and evaluateInt32
        // converts it.
        entity.setAttribute("ID", "42");
        inputs.setAttribute("entity", entity);
        wiVs = ve.buildWorkflowInstanceVariableSet(vc, wcVs, new Date(), wi, null, null, null, null, inputs, null);

        // A legacy set built from the container alone, without the inputs;
        // edgeVariableMapsDefineVariables defines x and y in it itself.
        legacyVs = ve.createVarSetForWorkflowContainer(wc);
    }

    @Test
    public void expandsTemplates() throws Exception
    {
        // x is 1 and y is two, giving a1b,two; list.length is 3.
        assertEquals("a1b,two", ve.expandString(vc, "task/copy/command", "a${x}b,${y}", 2, true, wiVs, null));
        assertEquals("3", ve.expandString(vc, "task/copy/command", "${list.length}", 2, true, wiVs, null));

        // legacy workflows: ${TODAY} is read as ${date.TODAY} and expanded by the template engine
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Here the instance set slot is null and the legacy set goes in the last argument, the
        // reverse of the calls above.
        assertEquals("in/" + f.format(new Date()), ve.expandString(vc, "task/copy/source", "in/${date.TODAY}", 1, true, null, legacyVs));

        // The <? list ?> entry is replaced in place by the three list elements, and app-${y}
        // becomes app-two; the order is kept.
        assertEquals(Arrays.asList("db1", "web1", "web2", "web3", "app-two"), ve.expandHostList(vc, "copy", "hosts",
                Arrays.asList("db1", "<? list ?>", "app-${y}"), wiVs));

        // x + 1 is 2, so the loop runs for i = 0 and 1 and emits web1:0 and web2:1, each followed
        // by a space.
        assertEquals("[web1:0 web2:1 ]", ve.expandScriptlet(vc, "task/copy/script",
                "[<? for (var i = 0; i < x + 1; i++) { ?>${list[i]}:${i} <? } ?>]", 2, true, wiVs, null));
    }

    @Test
    public void evaluatesHostObjectsAndPaths() throws Exception
    {
        // w.name is nightly-copy, and the status name the fake log gives for copy is COMPLETED.
        assertEquals("nightly-copy/COMPLETED",
                ve.evaluate(vc, "edge/e1/expression", "w.name + '/' + wi.getStatus('copy').name", wiVs).getString());
        // The string 42 converts to the int 42.
        assertEquals(42, ve.evaluateInt32(vc, "task/copy/count", "entity.ID", wiVs));
        // Loose equality makes the string 42 equal to the number 42, and the fake log reports copy
        // as complete.
        assertTrue(ve.evaluateBoolean(vc, "edge/e1/condition", "entity.ID == 42 && wi.isComplete('copy')", wiVs));
    }

    @Test
    public void reportsScriptFaults()
    {
        try {
            // The source x +, then * 2 on a new line, is a syntax error on its second line.
            ve.evaluate(vc, "edge/e1/expression", "x +\n* 2", wiVs);
            fail();
        } catch (WorkflowException ex) {
            assertEquals("javascriptFailure", ex.getUserMessageKey());
            // The traceback entry names the source id and the line, giving edge/e1/expression:2.
            assertEquals("edge/e1/expression:2", ex.getError().getTraceback()[0].toString());
        }
        try {
            // ${nosuch} is undefined in the instance set; the error comes under javascriptFailure,
            // with the name in its message.
            ve.expandString(vc, "task/copy/command", "cp ${nosuch}", 2, true, wiVs, null);
            fail();
        } catch (WorkflowException ex) {
            assertEquals("javascriptFailure", ex.getUserMessageKey());
            assertTrue(ex.getError().getMessage(), ex.getError().getMessage().contains("nosuch"));
        }
        // legacy templates are expanded strictly as well
        try {
            // The legacy path reports the undefined reference under stringExpansionFailed instead.
            ve.expandString(vc, "task/copy/source", "in/${nosuch}", 1, true, null, legacyVs);
            fail();
        } catch (WorkflowException ex) {
            assertEquals("stringExpansionFailed", ex.getUserMessageKey());
        }
        // host objects answer only callers with Read on the workflow
        user = guest;
        try {
            // guest is in no group, so w.name now fails with permissionDenied inside a
            // javascriptFailure.
            ve.evaluate(vc, "edge/e1/expression", "w.name", wiVs);
            fail();
        } catch (WorkflowException ex) {
            assertEquals("javascriptFailure", ex.getUserMessageKey());
            assertTrue(ex.getError().getMessage(), ex.getError().getMessage().contains("permissionDenied"));
        }
    }

    @Test
    public void edgeVariableMapsDefineVariables() throws Exception
    {
        // The legacy templates below expand from these two definitions, given here as strings.
        legacyVs.defineVariable("x", "1");
        legacyVs.defineVariable("y", "two");
        // as ExecutionModel injects an edge's map: each entry into the instance set, then into the legacy set
        for (TriggerVarMap.TriggerVarEntry e : new TriggerVarMap.TriggerVarEntry[] {
                new TriggerVarMap.TriggerVarEntry("total", 7, "x + list.length", null),
                new TriggerVarMap.TriggerVarEntry("names", 1, "a${x}b,${y}", null),
                new TriggerVarMap.TriggerVarEntry("day", 1, "${date.TODAY}", null) }) {
            // Each entry is injected into the instance set under source edge/e1/ plus its name
            // with false as the last flag, then into the legacy set with true.
            ve.injectVar(vc, "edge/e1/" + e.getVarName(), wiVs, null, e, null, null, null, true, false);
            ve.injectVar(vc, "", legacyVs, null, e, null, null, null, true, true);
        }
        // total is x + list.length, that is 1 + 3 = 4.
        assertEquals(4, ve.evaluateInt32(vc, "task/copy/count", "total", wiVs));
        // The template a${x}b,${y} expands to a1b,two and is stored as a list split at the comma.
        assertEquals(Arrays.asList("a1b", "two"), legacyVs.getVariable("names"));
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // day holds today's date as yyyyMMdd, compared in UTC.
        assertEquals(f.format(new Date()), legacyVs.getVariable("day"));
        // expressions are for the instance set only, template lists for the legacy set only
        assertFalse(legacyVs.isDefined("total"));
        assertFalse(wiVs.isDefined("names"));
    }
}
