/*
 * Runs RebootTask, ServiceTask and UpgradeAgentTask through the engine and checks each one's
 * failure description, since the host side refuses the actual action on this machine. The reboot
 * test also captures RebootTask's debug log to compare the boot time it polls with the one in
 * /proc/stat. Each test also tries a variant that must be rejected. An unknown agent or asset
 * fails validation with missingDependency, and an unknown upgrade version fails at run time. The
 * upgrade test first writes a one-package repository and its index into the install folder.
 */
package com.dallara.wf.task.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.dallara.wf.WfServerRunner;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.RebootTaskConfig;
import com.dallara.wf.config.ServiceTaskConfig;
import com.dallara.wf.config.UpgradeAgentConfig;
import com.dallara.wf.task.RebootTask;

/**
 * RebootTask, ServiceTask and UpgradeAgentTask: the host stand-in refuses what can't happen on this
 * machine, and each task runs to its own result (RebootTask after polling this machine's boot time).
 */
@RunWith(WfServerRunner.class)
public class HostActionTest
{
    public static void beforeStart(File install) throws Exception
    {
        InModule.install(install);
    }

    static RebootTaskConfig reboot(String agent)
    {
        RebootTaskConfig c = new RebootTaskConfig();
        c.setAgent(agent);
        c.setTimeout(1);
        return c;
    }

    static ServiceTaskConfig service(String asset)
    {
        ServiceTaskConfig c = new ServiceTaskConfig();
        c.setAsset(asset);
        c.setService("cron");
        c.setAction(ServiceTaskConfig.RESTART);
        return c;
    }

    static UpgradeAgentConfig upgrade(String version)
    {
        UpgradeAgentConfig c = new UpgradeAgentConfig();
        c.setAgent("XonaServer");
        c.setVersion(version);
        return c;
    }

    @Test
    public void reboot() throws Exception
    {
        // the boot time the task polls before the reboot, from its debug log
        StringWriter polled = new StringWriter();
        // The poll line only reaches the appender at DEBUG level. The writer collects that line
        // for the regex below.
        Logger.getLogger(RebootTask.class).setLevel(Level.DEBUG);
        Logger.getLogger(RebootTask.class).addAppender(new WriterAppender(new SimpleLayout(), polled));
        WorkflowInstance wi = Jobs.run(Jobs.workflow("reboot", "reboot", "RebootTask", reboot("XonaServer")), 30000);
        // the uptime is read, the reboot refused: the task fails as its reboot step says
        String why = Jobs.why(wi, "reboot");
        assertTrue(why, why.startsWith("6 Reboot operation Failed, "));
        // is this machine's (btime in /proc/stat)
        Matcher m = Pattern.compile("Uptime after poll is: (\\d+)").matcher(polled.toString());
        assertTrue(polled.toString(), m.find());
        String btime = Files.readAllLines(Paths.get("/proc/stat")).stream().filter(s -> s.startsWith("btime "))
                .findFirst().get();
        // substring(6) drops the "btime " prefix, so a line "btime 12345" yields 12345. The delta
        // of 1 allows the two values to differ by one second.
        assertEquals(Long.parseLong(btime.substring(6)), Long.parseLong(m.group(1)), 1);
        // submit returns the validation error keys instead of running the workflow, so the unknown
        // agent is rejected before any task starts.
        assertEquals("missingDependency", Jobs.submit(Jobs.workflow("reboot-bad", "reboot", "RebootTask", reboot("NoSuch"))));
    }

    @Test
    public void service() throws Exception
    {
        WorkflowInstance wi = Jobs.run(Jobs.workflow("service", "svc", "ServiceTask", service("XonaServer")), 30000);
        String why = Jobs.why(wi, "svc");
        assertTrue(why, why.startsWith("6 Unable to execute service operation: "));
        // an asset that doesn't exist: the server refuses the workflow
        assertEquals("missingDependency", Jobs.submit(Jobs.workflow("service-bad", "svc", "ServiceTask", service("NoSuch"))));
    }

    @Test
    public void upgrade() throws Exception
    {
        // Built from the running JVM's properties so that the package entry names this machine.
        // For example, os.name "Linux" with os.arch "amd64" gives Linux_amd64, with spaces in
        // os.name turned into underscores.
        String arch = System.getProperty("os.name").replace(' ', '_') + "_" + System.getProperty("os.arch");
        Files.createDirectories(Paths.get(Jobs.install(), "repository"));
        // The package only needs to exist, and its content is a bare shell header.
        Files.write(Paths.get(Jobs.install(), "repository/agent-1.9.0.shar"), "#!/bin/sh\n".getBytes());
        String pkg = "<com.dallara.situate.agent.RepoIndex_-PackageEntry><kind>agent</kind><format>shar</format><arch>"
                + arch + "</arch><localPackageName>agent-1.9.0.shar</localPackageName></com.dallara.situate.agent.RepoIndex_-PackageEntry>";
        // The index lists version 1.9.0 with one package entry for this architecture, pointing to
        // the file written above. Version 0.1 is absent, which drives the second run's failure.
        Files.write(Paths.get(Jobs.install(), "repository/repo-index.xml"), ("<com.dallara.situate.agent.RepoIndex><versions>"
                + "<com.dallara.situate.agent.RepoIndex_-VersionEntry><version>1.9.0</version><numericValue>10900</numericValue>"
                + "<packages>" + pkg + "</packages></com.dallara.situate.agent.RepoIndex_-VersionEntry>"
                + "</versions></com.dallara.situate.agent.RepoIndex>").getBytes());
        WorkflowInstance wi = Jobs.run(Jobs.workflow("upgrade", "up", "UpgradeAgentTask", upgrade("1.9.0")), 60000);
        // the package is copied, the agent is told to update and still reports its own version
        assertEquals("6 Agent not running correct version after upgrade", Jobs.why(wi, "up"));
        // The task leaves its copy of the package at this path, named after the instance id.
        // delete returns true only if the file was there, and it also cleans the file up.
        File copied = new File("/tmp/upgrade-shar-" + wi.getId());
        assertTrue(copied.delete());
        wi = Jobs.run(Jobs.workflow("upgrade-bad", "up", "UpgradeAgentTask", upgrade("0.1")), 30000);
        assertEquals("6 Unable to find version in repo index: 0.1", Jobs.why(wi, "up"));
    }
}
