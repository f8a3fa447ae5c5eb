/*
 * Writes task output to temporary files, runs RefinerEngineImpl.refine over them, and reads the
 * refined variables back by evaluating expressions over the instance variable set. The engine gets
 * a WorkflowMgr proxy that answers only getWorkflowFactory, a stub evaluation context for the
 * admin user, and a refiner reference rebuilt from XML. refine() chains these steps for one output
 * file, and the tests cover each refiner kind, the behaviors that handle several outputs, and the
 * message keys of failed refines.
 */
package com.dallara.wf.refiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.sel.CVariableSet;
import com.dallara.situate.sel.Parser;
import com.dallara.situate.sel.Result;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowFactoryImpl;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.config.CSV2RefinerConfig;
import com.dallara.wf.config.CSVRefinerConfig;
import com.dallara.wf.config.JSONRefinerConfig;
import com.dallara.wf.config.LineListRefinerConfig;
import com.dallara.wf.config.RefinerConfigObject;
import com.dallara.wf.config.RegexRefinerConfig;
import com.dallara.wf.io.WorkflowIoHelperImpl;
import com.dallara.wf.var.VarEvalContext;
import com.dallara.wf.var.log.RecordEntry;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import com.thoughtworks.xstream.XStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Task output refined into instance variables the way SequenceExecutionModel asks for it: the
 * engine's refine with the task's output file as "/asset//host/path", the workflow options
 * without bit 1, and the refiner reference as a workflow file holds it.
 */
public class RefinerEngineImplTest
{
    /**
     * Each refine writes its output to a new file here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The admin principal is both the context's effective user and the user that evaluates the
     * check expressions.
     */
    private final Principal admin = new Principal(new PrincipalName("admin", "sit-test", false),
            new String[] { "Administrators" }, null);

    /**
     * A stub context that reports log level 3 and drops every record passed to log.
     */
    private final VarEvalContext vc = new VarEvalContext()
    {
        public Principal getEffectiveUser()
        {
            return admin;
        }

        public int getLogLevel()
        {
            return 3;
        }

        public void log(RecordEntry e)
        {
        }
    };

    private WorkflowMgr wm;
    private CVariableSet wiVs;

    @Before
    public void setUp() throws Exception
    {
        final WorkflowFactoryImpl f = new WorkflowFactoryImpl();
        // In the dynamic proxy, getWorkflowFactory returns the factory and every other method
        // returns null; a call to a method with a primitive return type would therefore throw
        // NullPointerException.
        wm = (WorkflowMgr) Proxy.newProxyInstance(WorkflowMgr.class.getClassLoader(), new Class<?>[] { WorkflowMgr.class },
                (p, m, a) -> m.getName().equals("getWorkflowFactory") ? f : null);
        // Refined variables are stored in this set and the check expressions read them from it; it
        // is rebuilt before each test.
        wiVs = new CVariableSet(Parser.buildRootVarSet());
    }

    /** The reference as a workflow file holds it, read with the workflow reader's XStream. */
    private static Workflow.RefinerRef ref(String refiner, WorkflowConfigObject config)
    {
        // The substring keeps what lies between the end of the root start tag and the last closing
        // tag: for "<c><varName>out</varName></c>" it keeps "<varName>out</varName>". Those fields
        // then go under refinerConfig with the class named in an attribute.
        XStream x = new WorkflowIoHelperImpl().getWorkflowCompatibleXStream();
        String c = x.toXML(config);
        String xml = "<com.dallara.wf.Workflow_-RefinerRef><refinerName>out</refinerName>"
                + "<refinerClassname>com.dallara.wf.refiner." + refiner + "</refinerClassname>"
                + "<refinerConfig class=\"" + config.getClass().getName() + "\">"
                + c.substring(c.indexOf('>') + 1, c.lastIndexOf("</")) + "</refinerConfig></com.dallara.wf.Workflow_-RefinerRef>";
        return (Workflow.RefinerRef) x.fromXML(xml);
    }

    /** A regex refiner into var whose member sub takes group 1 of the line that regex matches. */
    public static RegexRefinerConfig regex(String var, String sub, String regex)
    {
        RegexRefinerConfig c = new RegexRefinerConfig();
        c.setVarName(var);
        RegexRefinerConfig.RegexRefinerConfigData d = new RegexRefinerConfig.RegexRefinerConfigData();
        d.setSubVariableName(sub);
        d.setRegex(regex);
        d.setMatchingGroup(1);
        // The list is copied into an ArrayList so the config holds a mutable list;
        // behaviorsAndFailures later changes an entry of it.
        c.setRegexList(new ArrayList<>(Arrays.asList(d)));
        return c;
    }

    /** Refines output as the output of task "t" and returns the value of expression over the instance set. */
    private String refine(String refiner, WorkflowConfigObject config, String output, String expression) throws Exception
    {
        File out = tmp.newFile();
        Files.write(out.toPath(), output.getBytes(StandardCharsets.UTF_8));
        // The output path is "/asset//localhost" followed by the file's absolute path. The option
        // value 2 and the reference path "task/t/refiner/out" are the same on every call, and each
        // output path pairs with the name at the same index in the last list.
        new RefinerEngineImpl().refine(wm, null, wiVs, vc, ref(refiner, config), 2, "task/t/refiner/out",
                new ArrayList<>(Arrays.asList("/asset//localhost" + out.getPath())), new ArrayList<>(Arrays.asList("<taskOutput>")));
        Parser p = new Parser("test", expression, wiVs);
        Result r = p.executeExpression(admin, wiVs);
        // A failed evaluation becomes an AssertionError carrying the parser's first error.
        if (!r.isSuccessful())
            throw new AssertionError(r.getFirstError().toString());
        return Parser.promoteToString(r.getExpressionResult());
    }

    @Test
    public void refinesTaskOutputIntoVariables() throws Exception
    {
        CSVRefinerConfig csv = new CSVRefinerConfig();
        csv.setVarName("hosts");
        csv.setContainsHeader(true);
        csv.setHeaderRow(0);
        // Row 0 is the header, so the fields are name and port; hosts[1] is the second data row,
        // with its quotes removed, giving "db2:5432".
        assertEquals("db2:5432", refine("CSVRefiner", csv, "name,port\ndb1,5432\n\"db2\",5432\n", "hosts[1].name + ':' + hosts[1].port"));

        CSV2RefinerConfig csv2 = new CSV2RefinerConfig();
        csv2.setVarName("rows");
        csv2.setFieldSeparator(";");
        // With ";" as separator the quoted "b;c" stays one field, so two rows and rows[0][1] give
        // "2/b;c".
        assertEquals("2/b;c", refine("CSV2Refiner", csv2, "a;\"b;c\"\nd;e\n", "rows.length + '/' + rows[0][1]"));

        JSONRefinerConfig json = new JSONRefinerConfig();
        json.setVarName("disk");
        assertEquals("80 /var", refine("JSONRefiner", json, "{\"used\": 80,\n \"mounts\": [\"/\", \"/var\"]}", "disk.used + ' ' + disk.mounts[1]"));

        LineListRefinerConfig lines = new LineListRefinerConfig();
        lines.setVarName("lines");
        lines.setRemoveWhitespace(true);
        // Trimming turns " a " into "a" and " b" into "b", so the result is three lines with
        // lines[1] being "b".
        assertEquals("3:b", refine("LineListRefiner", lines, " a \n b\nc", "lines.length + ':' + lines[1]"));

        // the raw text refiner reads no settings of its own; the engine needs a RefinerConfigObject
        RefinerConfigObject raw = new RefinerConfigObject();
        raw.setVarName("text");
        assertEquals("x\ny\n", refine("RawTextRefiner", raw, "x\ny\n", "text"));

        assertEquals("2.4.1", refine("RegexRefiner", regex("m", "version", "version: (\\S+)"),
                "build ok\nVersion: 2.4.1\nversion: 9\n", "m.version"));
    }

    @Test
    public void behaviorsAndFailures() throws Exception
    {
        // behavior 3 gathers the value of every output into one array
        LineListRefinerConfig all = new LineListRefinerConfig();
        all.setVarName("outs");
        all.setBehavior(3);
        File a = tmp.newFile();
        File b = tmp.newFile();
        Files.write(a.toPath(), "a1\na2\n".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), "b1\n".getBytes(StandardCharsets.UTF_8));
        new RefinerEngineImpl().refine(wm, null, wiVs, vc, ref("LineListRefiner", all), 2, "task/t/refiner/out",
                new ArrayList<>(Arrays.asList("/asset//localhost" + a.getPath(), "/asset//localhost" + b.getPath())),
                new ArrayList<>(Arrays.asList("a", "b")));
        Result r = new Parser("test", "outs.length + ' ' + outs[1][0]", wiVs).executeExpression(admin, wiVs);
        // With two outputs, outs has length 2 and outs[1] holds b's lines, so outs[1][0] is "b1".
        assertEquals("2 b1", r.getExpressionResult().getString());

        // behavior 4 refuses more than one output
        all.setBehavior(4);
        try {
            new RefinerEngineImpl().refine(wm, null, wiVs, vc, ref("LineListRefiner", all), 2, "task/t/refiner/out",
                    new ArrayList<>(Arrays.asList("/asset//localhost" + a.getPath(), "/asset//localhost" + b.getPath())),
                    new ArrayList<>(Arrays.asList("a", "b")));
            // Reached only if refine accepts two outputs under behavior 4.
            fail();
        } catch (WorkflowException ex) {
            assertEquals("multipleRefinerMatches", ex.getUserMessageKey());
        }

        // bad JSON fails with the parser's error and its line
        JSONRefinerConfig json = new JSONRefinerConfig();
        json.setVarName("disk");
        try {
            // The comma between "/" and "/var" is missing on the second line of the input, so the
            // traceback points to "<input>:2".
            refine("JSONRefiner", json, "{\"used\": 80,\n \"mounts\": [\"/\" \"/var\"]}", "disk");
            fail();
        } catch (WorkflowException ex) {
            assertEquals("refinerFailedNoArg", ex.getUserMessageKey());
            assertEquals("<input>:2", ex.getError().getTraceback()[0].toString());
        }

        // a required expression that matches no line fails the refine
        RegexRefinerConfig regex = regex("m", "code", "exit code (\\d+)");
        // Marking the one expression required turns "no matching line" into a failure instead of
        // leaving the variable unset.
        regex.getRegexList().get(0).setRequired(true);
        try {
            refine("RegexRefiner", regex, "done\n", "m");
            fail();
        } catch (WorkflowException ex) {
            assertEquals("unableToReadRefinerInput", ex.getUserMessageKey());
        }
    }
}
