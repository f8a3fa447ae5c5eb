/*
 * Runs FileOperationTask through the workflow engine on a temporary folder and checks the effects
 * on the local file system. One workflow chains eight operations plus a sleeping RemoteExec. It
 * reads the listing variable while the instance is still running, then asserts the permissions,
 * the removals and the listing JSON. A second workflow removes an absent path and must fail.
 */
package com.dallara.wf.task.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.FileOperationTaskConfig;

/** FileOperationTask: the eight actions on the agent stand-in, through the engine. */
@RunWith(WfServerRunner.class)
public class FileOperationTest
{
    /**
     * Runs before the server starts, so the users file already names this process's owner and
     * group when the chown and chgrp steps look them up.
     */
    public static void beforeStart(File install) throws Exception
    {
        InModule.install(install);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every step targets the same asset. The action is a numeric code whose effect the assertions
     * below pin down, and each caller adds the fields its action needs.
     */
    static FileOperationTaskConfig op(int action, String path)
    {
        FileOperationTaskConfig c = new FileOperationTaskConfig();
        c.setAction(action);
        c.setAsset("XonaServer");
        c.setPath(path);
        return c;
    }

    @Test
    public void allEightActions() throws Exception
    {
        String d = tmp.getRoot().getPath();
        Files.write(Paths.get(d, "a.txt"), "abc".getBytes());
        FileOperationTaskConfig mkdir = op(0, d + "/sub");
        mkdir.setMask(0750);
        FileOperationTaskConfig link = op(3, d + "/link");
        link.setLinkTarget(d + "/a.txt");
        FileOperationTaskConfig rename = op(2, d + "/a.txt");
        rename.setRenameTo(d + "/sub/b.txt");
        FileOperationTaskConfig chmod = op(4, d + "/sub/b.txt");
        chmod.setMask(0600);
        FileOperationTaskConfig chown = op(5, d + "/sub/b.txt");
        chown.setPrincipalName(InModule.OWNER);
        FileOperationTaskConfig chgrp = op(6, d + "/sub/b.txt");
        chgrp.setPrincipalName(InModule.GROUP);
        FileOperationTaskConfig list = op(7, d + "/sub");
        list.setVariable("files");
        FileOperationTaskConfig rm = op(1, d + "/link");

        // Steps run in the order of the triples. The directory must exist before the rename moves
        // a.txt into it, and the link is made while a.txt is still at its first path. The final
        // sleep keeps the instance alive so that varAfter can read the variable after rm
        // completes.
        String iid = Jobs.start(Jobs.workflow("fileops", "mkdir", "FileOperationTask", mkdir,
                "link", "FileOperationTask", link, "rename", "FileOperationTask", rename,
                "chmod", "FileOperationTask", chmod, "chown", "FileOperationTask", chown,
                "chgrp", "FileOperationTask", chgrp, "list", "FileOperationTask", list,
                "rm", "FileOperationTask", rm, "hold", "RemoteExec", RemoteExecTest.rexec("sleep 2", "0")));
        Object files = Jobs.varAfter(iid, "rm", "files", 20000);
        WorkflowInstance wi = Jobs.wfm().waitComplete(iid, 20000);

        assertTrue(Jobs.why(wi, "rm"), wi.isSucceeded());
        assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(d, "sub"))));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(d, "sub/b.txt"))));
        assertFalse(new File(d, "a.txt").exists());
        // NOFOLLOW_LINKS checks the link itself. A check that followed links would also be false
        // for a leftover link whose target had been renamed away.
        assertFalse(Files.exists(Paths.get(d, "link"), java.nio.file.LinkOption.NOFOLLOW_LINKS));
        // Everything from lastModified on is cut because it varies from run to run. sub holds only
        // b.txt, and its size of 3 matches the three bytes of abc.
        assertEquals("[{\"type\":\"f\",\"name\":\"" + d + "/sub/b.txt\",", files.toString().replaceAll("\"lastModified.*", ""));
        assertTrue(files.toString().endsWith("\"size\":3}]"));
    }

    @Test
    public void removeOfMissingPathFails() throws Exception
    {
        WorkflowInstance wi = Jobs.run(Jobs.workflow("fileops-bad", "rm", "FileOperationTask",
                op(1, tmp.getRoot().getPath() + "/none")), 30000);

        assertTrue(wi.isFailed());
        assertTrue(Jobs.why(wi, "rm"), Jobs.why(wi, "rm").startsWith("6 java.io.IOException: No such file"));
    }
}
