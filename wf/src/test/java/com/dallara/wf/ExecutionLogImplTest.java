/*
 * Writes one instance's execution log through the calls a run makes. It then runs
 * ExecutionLogImpl.main on the file with System.out captured, and checks the printed version,
 * instance, workflow status and task sections.
 */
package com.dallara.wf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ExecutionLogImpl <logfile> from the command line (no module class loader) on a log written the
 * way the server writes one: makeLog's constructor, the instance's first status, then a task's
 * running and final status.
 */
public class ExecutionLogImplTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsLogWrittenByARun() throws Exception
    {
        String ip = tmp.getRoot().getPath();
        new File(ip, "data/workflows/execlogs").mkdirs();
        ExecutionLogImpl el = new ExecutionLogImpl(ip, "wf-1", "inst-1", 3, true);
        // Every method of this proxy returns null, so the instance gets a manager without a
        // running server. If the log code called a manager method with a primitive return type,
        // the proxy would throw NullPointerException.
        WorkflowMgr wm = (WorkflowMgr) Proxy.newProxyInstance(WorkflowMgr.class.getClassLoader(),
                new Class<?>[] { WorkflowMgr.class }, (p, m, a) -> null);
        WorkflowInstance wi = new WorkflowInstance(null, wm, null, new WorkflowImpl("wf-1", "nightly-copy"),
                "inst-1", false, null, el, false);
        // Both updates are for the same task, copy. The later check that "Task: copy" is printed
        // only once needs the second update to take the place of the first.
        for (int status : new int[] { TaskStatus.RUNNING, TaskStatus.COMPLETE })
        {
            TaskStatus ts = new TaskStatus(status);
            ts.setTaskName("copy");
            ts.setExecutionModelPath(new int[] { 1, 2 });
            el.addUpdate(wi, ts);
        }
        el.markComplete(wi);

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Redirected so main's output can be read back. The finally block restores the real stream
        // even when main throws.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try
        {
            ExecutionLogImpl.main(new String[] { ip + "/data/workflows/execlogs/wf-1/inst-1.ser" });
        }
        finally
        {
            System.setOut(out);
        }

        String s = buf.toString("UTF-8");
        assertTrue(s, s.contains("Version: 2"));
        // Relies on the instance section coming before the first task section. If either marker is
        // missing, indexOf gives -1 and substring throws.
        String instance = s.substring(s.indexOf("Workflow instance:"), s.indexOf("Task: "));
        assertTrue(s, instance.contains("\"id\" : \"inst-1\""));
        assertTrue(s, s.contains("Class: com.dallara.wf.WorkflowStatus"));
        String copy = s.substring(s.indexOf("Task: copy"));
        assertEquals(s, s.indexOf("Task: copy"), s.lastIndexOf("Task: copy"));
        assertTrue(s, copy.contains("Path: 1/2"));
        assertTrue(s, copy.contains("\"status\" : 3"));
    }
}
