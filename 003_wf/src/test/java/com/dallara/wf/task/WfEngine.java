package com.dallara.wf.task;

import com.dallara.situate.Acl;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.wf.Queue;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowContainerImpl;
import com.dallara.wf.WorkflowImpl;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgrImpl;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.config.BasicEdgeConfig;
import com.dallara.wf.config.ExpressionEdgeConfig;
import com.dallara.wf.config.ManualTriggerConfig;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

import static org.junit.Assert.assertNotNull;

/**
 * Test helper: starts the workflow server once per JVM (WorkflowServerMain.moduleMain on a
 * ModuleClassLoader over a temp install folder) and runs workflows built in the test to their end.
 * The server's classes must come from its ModuleClassLoader (WorkflowMgrImpl casts its own class
 * loader), so a test class runs with {@code @RunWith(WfEngine.Runner.class)}: the runner loads the
 * test class through that loader, and the test code sees the server's classes.
 */
public class WfEngine {

    static final String ADMIN = "Administrator";

    /** Loads the test class through the module class loader of the started server. */
    public static class Runner extends BlockJUnit4ClassRunner {
        private static ModuleClassLoader mcl;

        public Runner(Class<?> klass) throws InitializationError {
            super(load(klass));
        }

        private static synchronized Class<?> load(Class<?> klass) throws InitializationError {
            try {
                if (mcl == null)
                    mcl = start();
                return mcl.loadClass(klass.getName());
            } catch (Exception e) {
                throw new InitializationError(e);
            }
        }

        private static ModuleClassLoader start() throws Exception {
            final File install = Files.createTempDirectory("wf-install").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(install)));
            for (String d : new String[] { "data/workflows/approved", "data/workflows/submitted", "logs" })
                new File(install, d).mkdirs();
            Files.write(new File(install, "users").toPath(),
                    (ADMIN + ":admin:Administrators\n").getBytes("UTF-8"));
            List<URL> urls = new ArrayList<>();
            for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
                if (!p.isEmpty())
                    urls.add(new File(p).toURI().toURL());
            ModuleClassLoader l = new ModuleClassLoader(install.getPath(), urls.toArray(new URL[0]),
                    new String[] { "com.dallara.wf.", "com.dallara.situate.agent.module." },
                    WfEngine.class.getClassLoader());
            ClassLoader old = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(l);
            try {
                Class.forName("com.dallara.wf.WorkflowServerMain", true, l)
                        .getMethod("moduleMain", ModuleClassLoader.class, Properties.class)
                        .invoke(null, l, new Properties());
            } finally {
                Thread.currentThread().setContextClassLoader(old);
            }
            return l;
        }

        private static void delete(File f) {
            try {
                Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                        .forEach(File::delete);
            } catch (Exception e) {
                // best effort
            }
        }
    }

    // ---- helpers used by the tests (in the module class loader) ----

    public static WorkflowMgrImpl mgr() {
        return (WorkflowMgrImpl) WorkflowMgrImpl.instance;
    }

    public static String installPath() {
        return mgr().getInstallPath();
    }

    /** A workflow with a manual trigger named "start" and the given name (made unique). */
    public static Workflow workflow(String name) {
        Workflow w = new WorkflowImpl();
        w.setName(name + "-" + UUID.randomUUID().toString().substring(0, 8));
        w.setOptions(2);
        w.addTrigger(new Workflow.TriggerRef("start", "com.dallara.wf.trigger.ManualTrigger",
                new ManualTriggerConfig()));
        return w;
    }

    public static Workflow.TaskRef task(Workflow w, String name, Class<?> taskClass, WorkflowConfigObject config) {
        Workflow.TaskRef t = new Workflow.TaskRef(name, taskClass.getName(), config);
        w.addTask(t);
        return t;
    }

    /** A basic edge (status "success" etc., see BasicEdgeConfig); null config = unconditional. */
    public static void edge(Workflow w, String from, String to, BasicEdgeConfig c) {
        w.addEdge(new Workflow.EdgeRef("E" + w.getEdges().size() + "_" + from + "_" + to,
                "com.dallara.wf.edge.BasicEdge", from, to, c == null ? new BasicEdgeConfig() : c));
    }

    public static void exprEdge(Workflow w, String from, String to, ExpressionEdgeConfig c) {
        w.addEdge(new Workflow.EdgeRef("E" + w.getEdges().size() + "_" + from + "_" + to,
                "com.dallara.wf.edge.ExpressionEdge", from, to, c));
    }

    /** Edges start -> t1 -> t2 -> ... */
    public static void chain(Workflow w, String... names) {
        String prev = "start";
        for (String n : names) {
            edge(w, prev, n, null);
            prev = n;
        }
    }

    /** Hands an approved workflow to the manager the way its loader does and returns its container. */
    public static WorkflowContainer approve(Workflow w) throws Exception {
        WorkflowMgrImpl m = mgr();
        w.setId(UUID.randomUUID().toString());
        w.setGroup("1");
        w.setQueueName("Master");
        w.setDaysToKeep(30);
        w.setTimeZone(java.util.TimeZone.getDefault().getID());
        Acl acl = new Acl("s`Administrator@sit-XXXXX/u`Administrators@sit-XXXXX/g```A,groupowner@BUILTIN/g,Read`A,owner@BUILTIN,Read`A,everyone@BUILTIN,Read");
        acl.fixImportedAcl(null, m.getDomain());
        w.setAcl(acl);
        Queue q = WorkflowQueueList.getQueue("Master");
        WorkflowContainer wc = new WorkflowContainerImpl(m, q, w, m.getWorkflowFactory());
        m.getApprovedList().add(wc);
        q.saveApproved(w);
        wc.ready(null);
        return wc;
    }

    /** Approves w, runs its trigger "start" and waits for the end (at most timeoutMs). */
    public static WorkflowInstance run(Workflow w, long timeoutMs) throws Exception {
        approve(w);
        return runApproved(w.getId(), "start", timeoutMs);
    }

    public static WorkflowInstance run(Workflow w) throws Exception {
        return run(w, 20000);
    }

    public static WorkflowInstance runApproved(String id, String trigger, long timeoutMs) throws Exception {
        String iid = mgr().exec(mgr().getAdminUser(), id, trigger, null);
        return waitFor(iid, timeoutMs);
    }

    /** Last status code the instance logged for a task (3 complete, 6 failed, ...), 0 if it never ran. */
    public static int status(WorkflowInstance wi, String task) {
        com.dallara.wf.TaskStatus ts = wi.getLog().getLastTaskStatus(task);
        return ts == null ? 0 : ts.getStatus();
    }

    /** How many log entries (one per task and execution path) of a task end in the given status. */
    public static int count(WorkflowInstance wi, String task, int status) {
        int n = 0;
        int next = 0;
        com.dallara.wf.WorkflowLogRecord[] rs;
        while ((rs = wi.getLog().getUpdatesSince(next)) != null && rs.length > 0) {
            for (com.dallara.wf.WorkflowLogRecord r : rs) {
                if (task.equals(r.getTaskStatus().getTaskName()) && r.getTaskStatus().getStatus() == status)
                    n++;
                next = r.getIndex() + 1;
            }
        }
        return n;
    }

    public static WorkflowInstance waitFor(String iid, long timeoutMs) {
        WorkflowInstance wi = mgr().waitComplete(iid, (int) timeoutMs);
        assertNotNull("workflow instance " + iid + " did not end in " + timeoutMs + " ms", wi);
        return wi;
    }
}
