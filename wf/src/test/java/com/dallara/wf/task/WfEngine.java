package com.dallara.wf.task;

import com.dallara.situate.Acl;
import com.dallara.wf.Queue;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowContainerImpl;
import com.dallara.wf.WorkflowImpl;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgrImpl;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.config.BasicEdgeConfig;
import com.dallara.wf.config.ExpressionEdgeConfig;
import com.dallara.wf.config.ManualTriggerConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.runners.model.InitializationError;

import static org.junit.Assert.assertNotNull;

/**
 * Test helper for workflows run by the server's engine, in a test class run by WfServerRunner (the
 * server started on a copy of wf/install, the test class loaded through its ModuleClassLoader):
 * builds a workflow with a manual trigger "start", hands it to the manager approved the way its
 * loader does, runs a trigger and waits for the end; reads task statuses from the execution log;
 * adds endpoints and vault passwords to the install folder; makes databases on the test MariaDB.
 */
public class WfEngine {

    public static final String ADMIN = "Administrator";

    /** The same as WfServerRunner (kept for the test classes that name this one). */
    public static class Runner extends WfServerRunner {
        public Runner(Class<?> c) throws InitializationError {
            super(c);
        }
    }

    public static WorkflowMgrImpl mgr() {
        return (WorkflowMgrImpl) WorkflowMgrImpl.instance;
    }

    public static String installPath() {
        return mgr().getInstallPath();
    }

    /** Writes the endpoint <install>/endpoints/<id>.properties (keys name, type, url, user, ...). */
    public static void endpoint(String id, String... keyValues) throws Exception {
        File d = new File(installPath(), "endpoints");
        d.mkdirs();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            b.append(keyValues[i]).append('=').append(keyValues[i + 1].replace("\\", "\\\\")).append('\n');
        Files.write(new File(d, id + ".properties").toPath(), b.toString().getBytes("UTF-8"));
    }

    /** Adds key=value to the password vault <install>/passwords.properties (e.g. E-<endpoint id>-password). */
    public static synchronized void password(String key, String value) throws Exception {
        Files.write(new File(installPath(), "passwords.properties").toPath(),
                (key + "=" + value + "\n").getBytes("UTF-8"), java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.APPEND);
    }

    /** The test MariaDB; user test, password test. */
    public static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/";

    /** Creates a database of its own on the test MariaDB and returns its name. */
    public static String createDatabase(String prefix) throws Exception {
        String db = prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        mariaDb("CREATE DATABASE " + db);
        return db;
    }

    public static void dropDatabase(String db) throws Exception {
        mariaDb("DROP DATABASE IF EXISTS " + db);
    }

    private static void mariaDb(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(MARIADB, "test", "test"); Statement s = c.createStatement()) {
            s.executeUpdate(sql);
        }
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
