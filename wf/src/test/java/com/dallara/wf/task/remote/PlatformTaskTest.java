/*
 * Runs rule set, report template, provisioning and CMDB item tasks through a running workflow
 * server, one small workflow per case, and checks a success and a failure message for each. Helper
 * methods build the task configs, Jobs.run is given 30000 ms per workflow, and Jobs.why gives each
 * task's failure text. Provisioning needs a trigger, a load balance group and an inner task, so
 * provision builds that workflow with the Wf builder instead of Jobs.workflow. The last test calls
 * the scripts' CMDB helper directly as the admin user.
 */
package com.dallara.wf.task.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.Principal;
import com.dallara.situate.SitFile;
import com.dallara.situate.alert.RuleSet;
import com.dallara.situate.cmdb2.CI;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.build.EdgeType;
import com.dallara.wf.build.GroupType;
import com.dallara.wf.build.TaskType;
import com.dallara.wf.build.TriggerType;
import com.dallara.wf.build.Wf;
import com.dallara.wf.config.CITaskConfig;
import com.dallara.wf.config.ManualTriggerConfig;
import com.dallara.wf.config.ProvisionTaskConfig;
import com.dallara.wf.config.RemoteExecConfig;
import com.dallara.wf.config.ReportTemplateTaskConfig;
import com.dallara.wf.config.RuleSetTaskConfig;
import com.dallara.wf.config.WorkflowExecTaskConfig;
import com.dallara.wf.var.api.CMDB;

/** RuleSetTask, ReportTemplateTask, ProvisionTask and CITask through the engine on the platform stand-in. */
@RunWith(WfServerRunner.class)
public class PlatformTaskTest
{
    public static void beforeStart(File install) throws Exception
    {
        InModule.install(install);
    }

    /**
     * A fresh temporary directory per test, used for the report files and for the export path that
     * cannot be opened.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * action is passed straight to the task; ruleSetIsSetAndRemoved uses 0 for the task named set
     * and 1 for the one named remove. The rule set is built from workflow, the group and 1, for
     * asset list XonaServer.
     */
    static RuleSetTaskConfig rules(int action, String group)
    {
        RuleSetTaskConfig c = new RuleSetTaskConfig();
        c.setAction(action);
        c.setAssetList("XonaServer");
        c.setRuleSet(new RuleSet("workflow", group, 1));
        return c;
    }

    static ReportTemplateTaskConfig report(String path)
    {
        ReportTemplateTaskConfig c = new ReportTemplateTaskConfig();
        // The template adds 1 and 2, so a successful run writes exactly Sum: 3.
        c.setTemplate("Sum: ${1 + 2}");
        c.setSaveToFile(true);
        // The destination is a path on asset XonaServer, written as //XonaServer followed by the
        // local path.
        c.setFile(new SitFile(null, "asset", "//XonaServer" + path));
        return c;
    }

    @Test
    public void ruleSetIsSetAndRemoved() throws Exception
    {
        // A group name unique to the run, so no rule set from an earlier run exists under it.
        String g = "g" + System.nanoTime();
        WorkflowInstance wi = Jobs.run(Jobs.workflow("rules", "set", "RuleSetTask", rules(0, g),
                "remove", "RuleSetTask", rules(1, g)), 30000);
        assertTrue(Jobs.why(wi, "set") + Jobs.why(wi, "remove"), wi.isSucceeded());

        // removing it again: there is none
        wi = Jobs.run(Jobs.workflow("rules-bad", "remove", "RuleSetTask", rules(1, g)), 30000);
        // The failure text names the missing rule set as workflow/ followed by the group.
        assertEquals("6 ruleSet workflow/" + g, Jobs.why(wi, "remove"));
    }

    @Test
    public void reportIsWritten() throws Exception
    {
        String d = tmp.getRoot().getPath();
        WorkflowInstance wi = Jobs.run(Jobs.workflow("report", "report", "ReportTemplateTask", report(d + "/r.txt")), 30000);
        assertTrue(Jobs.why(wi, "report"), wi.isSucceeded());
        assertEquals("Sum: 3", new String(Files.readAllBytes(Paths.get(d, "r.txt"))));

        // A plain empty file named file, so in the next destination, d/file/r.txt, a regular file
        // stands where a directory is needed and the task fails with Not a directory.
        Files.write(Paths.get(d, "file"), new byte[0]);
        wi = Jobs.run(Jobs.workflow("report-bad", "report", "ReportTemplateTask", report(d + "/file/r.txt")), 30000);
        assertEquals("6 Unable to expand destination file: " + d + "/file/r.txt (Not a directory)", Jobs.why(wi, "report"));
    }

    static Workflow provision(String pool) throws Exception
    {
        // the task inside runs on the asset the container picked
        RemoteExecConfig run = RemoteExecTest.rexec("echo picked ${asset1}", "0");
        // Asks for one asset from the given pool; the inner command echoes ${asset1}, which is
        // filled with the picked asset.
        ProvisionTaskConfig c = new ProvisionTaskConfig();
        c.setAssetPool(pool);
        c.setAssets(1);
        Wf wf = Wf.createWorkflow("provision-" + System.nanoTime(), 1);
        // A manual trigger, then a load balance group named pick that holds the provision config,
        // with the REXEC task run appended inside it before endGroup closes the group.
        wf.addTrigger(TriggerType.MANUAL, "Trigger_1", new ManualTriggerConfig())
                .startGroup(GroupType.LOADBALANCE, "pick", c)
                .appendTask(EdgeType.BASICEDGE, null, TaskType.REXEC, "run", run)
                .endGroup();
        // Jobs.prepare is given the built workflow, and its result is what the tests run.
        return Jobs.prepare(wf.build());
    }

    @Test
    public void provisionPicksAnAsset() throws Exception
    {
        WorkflowInstance wi = Jobs.run(provision("XonaServer"), 30000);
        assertTrue(Jobs.why(wi, "pick"), wi.isSucceeded());
        // With pool XonaServer the expected log line is picked XonaServer, so ${asset1} expanded
        // to that asset.
        assertEquals("picked XonaServer\n", RemoteExecTest.output(RemoteExecTest.ran(wi, "run")));

        // With the pool given as ${nothing}, no agent is available and the group fails with the
        // text below.
        wi = Jobs.run(provision("${nothing}"), 30000);
        assertEquals("6 None of the agents listed are available", Jobs.why(wi, "pick"));
    }

    static CITaskConfig ci(String type)
    {
        CITaskConfig c = new CITaskConfig();
        c.setTypeName(type);
        // The single parameter sets property name; method 7 evaluates 'web' + 1, giving the string
        // web1.
        WorkflowExecTaskConfig.Parameter name = new WorkflowExecTaskConfig.Parameter("name", "'web' + 1");
        name.setMethod(7); // a JavaScript expression
        c.setParameters(new WorkflowExecTaskConfig.Parameter[] { name });
        return c;
    }

    @Test
    public void ciIsSaved() throws Exception
    {
        WorkflowInstance wi = Jobs.run(Jobs.workflow("ci", "ci", "CITask", ci("Server")), 30000);
        assertTrue(Jobs.why(wi, "ci"), wi.isSucceeded());
        // Reads every Server item back as the admin user. Exactly one is expected, so no other
        // Server item may exist on this server.
        ArrayList<CI> cis = Jobs.wfm().getCMDB().query(Jobs.wfm().getAdminUser(), "select * from Server", null);
        assertEquals(1, cis.size());
        assertEquals("web1", cis.get(0).getProperties().getAttribute("name").getString());

        // The same task with a type the CMDB lacks; only the failed state is checked, not the
        // message.
        wi = Jobs.run(Jobs.workflow("ci-bad", "ci", "CITask", ci("NoSuchClass")), 30000);
        // no such CMDB class
        assertTrue(wi.isFailed());
    }

    /** The scripts' CMDB object: saveOrCreate saves an item that exists; an export that cannot open its file reports false. */
    @Test
    public void cmdbObjectSavesAnExistingItemAndReportsAFailedExport() throws Exception
    {
        Principal admin = Jobs.wfm().getAdminUser();
        Attributes p = new Attributes();
        p.setAttribute("name", new Attribute("db1"));
        // A null id makes saveOrCreate create the item and return its new id.
        String id = CMDB.saveOrCreate(admin, new CI(null, "Switch", p, null));
        p.setAttribute("name", new Attribute("db2"));
        // The same Attributes object, now holding db2, is saved under the existing id. The
        // returned id must not change, and a fresh load must show db2.
        assertEquals(id, CMDB.saveOrCreate(admin, new CI(id, "Switch", p, null)));
        assertEquals("db2", Jobs.wfm().getCMDB().load(admin, id).getProperties().getAttribute("name").getString());
        // The directory none does not exist under the temporary root, so the export cannot open
        // its file.
        assertFalse(CMDB.export(admin, tmp.getRoot() + "/none/cmdb.json"));
    }
}
