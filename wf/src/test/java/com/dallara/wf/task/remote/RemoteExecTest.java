/*
 * Runs shell commands and stored scripts on host XonaServer through the workflow server. It checks
 * exit code handling, script lookup and expansion, and the variables that refiners build from
 * command output. rexec builds each task config and Jobs runs the workflow; ran and output then
 * reach the single host's TaskData and read its log file. Scripts are written under data/scripts
 * in the install directory before the workflow runs, and refiner attaches refiners by reflection.
 * The other test classes in this package reuse rexec, ran and output.
 */
package com.dallara.wf.task.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.dallara.situate.task.TaskData;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.CSVRefinerConfig;
import com.dallara.wf.config.JSONRefinerConfig;
import com.dallara.wf.config.LineListRefinerConfig;
import com.dallara.wf.config.RemoteExecConfig;
import com.dallara.wf.refiner.RefinerEngineImplTest;
import com.dallara.wf.task.RemoteExecTaskStatus;

/** RemoteExec runs on the agent stand-in (this machine) through the engine. */
@RunWith(WfServerRunner.class)
public class RemoteExecTest
{
    public static void beforeStart(File install) throws Exception
    {
        InModule.install(install);
    }

    /**
     * A command-string config for the single host XonaServer, with user *. exitCodes is a
     * comma-separated list of accepted codes, such as 0,3.
     */
    static RemoteExecConfig rexec(String cmd, String exitCodes)
    {
        RemoteExecConfig c = new RemoteExecConfig();
        c.setCommandType(RemoteExecConfig.CMD_STRING);
        c.setCommand(cmd);
        c.setHostList(new ArrayList<String>(Arrays.asList("XonaServer")));
        c.setExitCodes(exitCodes);
        c.setUser("*");
        return c;
    }

    /** The agent's record of the run on the one host. */
    static TaskData ran(WorkflowInstance wi, String task) throws Exception
    {
        // Host index 0 is the only host, since rexec lists exactly one.
        return ((RemoteExecTaskStatus) Jobs.status(wi, task)).getHostStatus(0).getTaskData();
    }

    static String output(TaskData d) throws Exception
    {
        // The log file recorded for the run holds the command's output, which is read back as
        // text.
        return new String(Files.readAllBytes(Paths.get(d.getLogfile())));
    }

    @Test
    public void commandAndEmbeddedScriptRun() throws Exception
    {
        Files.createDirectories(Paths.get(Jobs.install(), "data/scripts"));
        // Entry id greet refers to this greet.txt, and the argument there becomes $1, so the
        // output is hi there.
        Files.write(Paths.get(Jobs.install(), "data/scripts/greet.txt"), "echo \"hi $1\"\n".getBytes());
        RemoteExecConfig script = rexec(null, "0");
        script.setCommandType(RemoteExecConfig.CMD_EMBEDDED);
        script.setScriptEntryId("greet");
        script.setEmbArgs("there");

        // Exit code 3 is in the accepted list 0,3, so the cmd task succeeds even though its status
        // is 3; hello was printed before the exit.
        WorkflowInstance wi = Jobs.run(Jobs.workflow("rexec", "cmd", "RemoteExec", rexec("echo hello; exit 3", "0,3"),
                "script", "RemoteExec", script), 30000);

        // Success of the instance covers both tasks; the why text of script is shown on failure.
        assertTrue(Jobs.why(wi, "script"), wi.isSucceeded());
        assertEquals(3, ran(wi, "cmd").getExitStatus());
        assertEquals("hello\n", output(ran(wi, "cmd")));
        assertEquals("hi there\n", output(ran(wi, "script")));
    }

    @Test
    public void scriptMarkedExpandedHasItsVariablesExpanded() throws Exception
    {
        Files.createDirectories(Paths.get(Jobs.install(), "data/scripts"));
        Files.write(Paths.get(Jobs.install(), "data/scripts/whoami.txt"), "echo \"instance ${wi.id}\"\n".getBytes());
        // An empty whoami.expand beside the script marks it for expansion, so ${wi.id} is replaced
        // with the instance id before the shell runs the script.
        Files.write(Paths.get(Jobs.install(), "data/scripts/whoami.expand"), new byte[0]);
        RemoteExecConfig script = rexec(null, "0");
        script.setCommandType(RemoteExecConfig.CMD_EMBEDDED);
        script.setScriptEntryId("whoami");

        WorkflowInstance wi = Jobs.run(Jobs.workflow("rexec-expand", "script", "RemoteExec", script), 30000);

        assertEquals("instance " + wi.getId() + "\n", output(ran(wi, "script")));
    }

    @Test
    public void exitCodeOutsideTheRuleFails() throws Exception
    {
        // The only accepted code is 0, so exit 3 fails the task.
        WorkflowInstance wi = Jobs.run(Jobs.workflow("rexec-bad", "cmd", "RemoteExec", rexec("exit 3", "0")), 30000);

        assertTrue(wi.isFailed());
        // The agent still records exit status 3 for the failed run.
        assertEquals(3, ran(wi, "cmd").getExitStatus());
    }

    @Test
    public void missingScriptFails() throws Exception
    {
        RemoteExecConfig script = rexec(null, "0");
        script.setCommandType(RemoteExecConfig.CMD_EMBEDDED);
        // No data/scripts/none.txt is written by any test here, so the script lookup fails.
        script.setScriptEntryId("none");
        WorkflowInstance wi = Jobs.run(Jobs.workflow("rexec-noscript", "script", "RemoteExec", script), 30000);

        assertTrue(wi.isFailed());
        assertEquals("6 The embedded script is missing.", Jobs.why(wi, "script"));
    }

    /** The refiner of the task's output, as a workflow file holds it (a refiner is named after its task). */
    static Workflow.RefinerRef refiner(String task, String cls, WorkflowConfigObject config) throws Exception
    {
        Workflow.RefinerRef r = new Workflow.RefinerRef();
        // cls is a simple class name under com.dallara.wf.refiner.
        r.setRefinerClassname("com.dallara.wf.refiner." + cls);
        // Both fields are written by reflection with setAccessible. The task name put in
        // refinerName ties the refiner to that task's output.
        Field f = Workflow.RefinerRef.class.getDeclaredField("refinerName");
        f.setAccessible(true);
        f.set(r, task);
        f = Workflow.RefinerRef.class.getDeclaredField("refinerConfig");
        f.setAccessible(true);
        f.set(r, config);
        return r;
    }

    @Test
    public void refinedOutputIsReadByTheNextTask() throws Exception
    {
        File out = File.createTempFile("refined", ".txt");
        out.deleteOnExit();
        CSVRefinerConfig csv = new CSVRefinerConfig();
        csv.setVarName("hosts");
        // Header row 0 holds name,port, so each later row becomes a record with name and port, and
        // hosts[0].name is db1.
        csv.setContainsHeader(true);
        csv.setHeaderRow(0);
        JSONRefinerConfig json = new JSONRefinerConfig();
        json.setVarName("disk");
        LineListRefinerConfig lines = new LineListRefinerConfig();
        lines.setVarName("lines");
        // The last task, read, uses variables made by the refiners of the four tasks before it and
        // writes them to out through a shell redirect.
        Workflow w = Jobs.workflow("refine", "csv", "RemoteExec", rexec("printf 'name,port\\ndb1,5432\\n'", "0"),
                "json", "RemoteExec", rexec("echo '{\"used\": 80}'", "0"),
                "lines", "RemoteExec", rexec("printf 'a\\nb\\n'", "0"),
                "regex", "RemoteExec", rexec("echo 'version: 2.4.1'", "0"),
                "read", "RemoteExec", rexec("echo \"${hosts[0].name} ${disk.used} ${lines[1]} ${m.version}\" > " + out, "0"));
        w.addRefiner(refiner("csv", "CSVRefiner", csv));
        w.addRefiner(refiner("json", "JSONRefiner", json));
        w.addRefiner(refiner("lines", "LineListRefiner", lines));
        // The regex refiner puts the capture of version: (\S+) into m.version, here 2.4.1.
        w.addRefiner(refiner("regex", "RegexRefiner", RefinerEngineImplTest.regex("m", "version", "version: (\\S+)")));

        WorkflowInstance wi = Jobs.run(w, 30000);

        assertTrue(wi.isSucceeded());
        // Worked through: csv gives db1, json gives 80 from used, lines gives b as element 1 of a
        // and b, and regex gives 2.4.1, joined by spaces.
        assertEquals("db1 80 b 2.4.1\n", new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void legacyRegexRefinerDefinesItsSubset() throws Exception
    {
        Workflow w = Jobs.workflow("refine-legacy", "regex", "RemoteExec", rexec("echo 'version: 2.4.1'", "0"));
        // This workflow carries options 1, and the test reads the regex result from the legacy
        // variable set instead of through a later task.
        w.setOptions(1);
        w.addRefiner(refiner("regex", "RegexRefiner", RefinerEngineImplTest.regex("m", "version", "version: (\\S+)")));

        WorkflowInstance wi = Jobs.run(w, 30000);

        assertTrue(wi.isSucceeded());
        // Subset m holds version with the captured text.
        assertEquals("2.4.1", wi.getLegacyVariableSet().getSubSet("m").getVariable("version"));
    }
}
