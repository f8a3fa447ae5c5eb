/*
 * Runs FileTransferTask, FileCompareTask and RmTask through the engine against folders under a
 * temporary root. The success case copies a directory, copies a single file through the compare
 * task's config and then removes the source. It checks the copied bytes and the removal. The
 * failure cases check that a missing source and a missing removal path each fail the instance.
 */
package com.dallara.wf.task.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import com.dallara.situate.FileTransfer;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.FileTransferConfig;
import com.dallara.wf.config.RmConfig;

/** FileTransferTask, FileCompareTask and RmTask on the agent stand-in, through the engine. */
@RunWith(WfServerRunner.class)
public class FileTransferTest
{
    public static void beforeStart(File install) throws Exception
    {
        InModule.install(install);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds one file-list entry from src into destDir, creating destDir when needed. The same
     * asset is both the source and the only target, and only one host is handled at a time.
     */
    static FileTransferConfig copy(String src, String destDir)
    {
        FileTransfer ft = new FileTransfer();
        ArrayList<FileTransfer.FileListEntry> l = new ArrayList<FileTransfer.FileListEntry>();
        FileTransfer.FileListEntry e = new FileTransfer.FileListEntry(src, destDir, 0, false, null);
        e.setCreateDestinationPath(true);
        l.add(e);
        ft.setFileList(l);
        FileTransferConfig c = new FileTransferConfig();
        c.setFileTransfer(ft);
        c.setSourceHost("XonaServer");
        c.setHostList(new ArrayList<String>(Arrays.asList("XonaServer")));
        c.setConcurrency(1);
        return c;
    }

    static RmConfig rm(String path)
    {
        RmConfig c = new RmConfig();
        c.setPath(path);
        c.setHostList(new ArrayList<String>(Arrays.asList("XonaServer")));
        c.setConcurrency(1);
        return c;
    }

    @Test
    public void copyCompareAndRemove() throws Exception
    {
        String d = tmp.getRoot().getPath();
        Files.createDirectories(Paths.get(d, "src/x"));
        Files.write(Paths.get(d, "src/x/a.txt"), "abc".getBytes());

        // rm comes last because both earlier steps read from src. A directory lands under its own
        // name, so d/src ends up as d/dest/src, while the single file lands directly as
        // d/dest2/a.txt.
        WorkflowInstance wi = Jobs.run(Jobs.workflow("ft", "copy", "FileTransferTask", copy(d + "/src", d + "/dest"),
                "compare", "FileCompareTask", copy(d + "/src/x/a.txt", d + "/dest2"),
                "rm", "RmTask", rm(d + "/src")), 30000);

        // The message joins all three task descriptions, so a failure shows which step broke.
        assertTrue(Jobs.why(wi, "copy") + " / " + Jobs.why(wi, "compare") + " / " + Jobs.why(wi, "rm"), wi.isSucceeded());
        assertEquals("abc", new String(Files.readAllBytes(Paths.get(d, "dest/src/x/a.txt"))));
        assertEquals("abc", new String(Files.readAllBytes(Paths.get(d, "dest2/a.txt"))));
        assertFalse(new File(d, "src").exists());
    }

    @Test
    public void missingSourceAndMissingPathFail() throws Exception
    {
        String d = tmp.getRoot().getPath();
        WorkflowInstance wi = Jobs.run(Jobs.workflow("ft-bad", "copy", "FileTransferTask", copy(d + "/none", d + "/dest")), 30000);
        assertTrue(wi.isFailed());
        // A copy from an absent source fails with a null description after the status value.
        assertEquals("6 null", Jobs.why(wi, "copy"));

        wi = Jobs.run(Jobs.workflow("rm-bad", "rm", "RmTask", rm(d + "/none")), 30000);
        // the deploy helper answers 1: nothing there
        assertTrue(wi.isFailed());
    }
}
