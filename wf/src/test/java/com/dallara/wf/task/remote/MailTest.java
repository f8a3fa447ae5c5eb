/*
 * Runs mail-sending and reply-waiting tasks through a running workflow server and checks the mail
 * files the server writes into the install's outbox directory. Each test builds a task config with
 * email or interact and runs or starts a small workflow through Jobs. It then polls outbox for a
 * message that contains a word unique to that run. The reply test also polls the interaction
 * manager for its instance's open interaction, broadcasts a gateway event that names one choice,
 * and waits for the workflow variable that records the choice.
 */
package com.dallara.wf.task.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.SitEvent;
import com.dallara.situate.agent.SitEventHelper;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.EmailTaskConfig;
import com.dallara.wf.config.InteractTaskConfig;

/** EmailTask and InteractTask through the mail endpoint stand-in (the outbox), through the engine. */
@RunWith(WfServerRunner.class)
public class MailTest
{
    /**
     * Hands the install directory to InModule.install, as each test class in this package does.
     */
    public static void beforeStart(File install) throws Exception
    {
        InModule.install(install);
    }

    /**
     * Config for an EmailTask on endpoint Mail with a fixed sender, subject and body;
     * emailIsSentAndEmptyToFails later looks for the body All done between newlines in the written
     * message.
     */
    static EmailTaskConfig email(String to)
    {
        EmailTaskConfig c = new EmailTaskConfig();
        c.setEndpoint("Mail");
        c.setTo(to);
        c.setFrom("wf@localhost");
        c.setSubject("Report");
        c.setBody("All done");
        return c;
    }

    /**
     * Config for an InteractTask that asks Administrator to pick yes or no and stores the pick in
     * variable answer. The timeout is passed straight through: 60 in the reply test and 1 in the
     * timeout test.
     */
    static InteractTaskConfig interact(int timeout)
    {
        InteractTaskConfig c = new InteractTaskConfig();
        c.setTo("Administrator");
        c.setSubject("Go on?");
        c.setText("Choose");
        c.setChoices(new String[] { "yes", "no" });
        c.setVar("answer");
        c.setTimeout(timeout);
        c.setEndpoint("DefaultEmail");
        return c;
    }

    /** The message the outbox holds for a workflow's mail, found by a word of it. */
    static String outbox(String word) throws Exception
    {
        // Polls up to 100 times with 100 ms pauses, about ten seconds in all, so a file that
        // appears late is still found. The first file whose text contains word is returned, which
        // is why callers put System.nanoTime() into the subject.
        for (int i = 0; i < 100; i++)
        {
            File[] fs = new File(Jobs.install(), "outbox").listFiles();
            // listFiles gives null while the outbox directory does not exist, so that round is
            // skipped rather than failing.
            if (fs != null)
                for (File f : fs)
                {
                    String s = new String(Files.readAllBytes(f.toPath()));
                    if (s.contains(word))
                        return s;
                }
            Thread.sleep(100);
        }
        // Ten seconds without a match fails the calling test.
        throw new AssertionError("no mail with " + word);
    }

    @Test
    public void emailIsSentAndEmptyToFails() throws Exception
    {
        EmailTaskConfig c = email("ops@example.com");
        // A subject unique to the run keeps outbox from matching mail left by earlier runs.
        c.setSubject("Report " + System.nanoTime());
        WorkflowInstance wi = Jobs.run(Jobs.workflow("mail", "mail", "EmailTask", c), 30000);
        // Jobs.why supplies the failure text of task mail, which is shown only if the run did not
        // succeed.
        assertTrue(Jobs.why(wi, "mail"), wi.isSucceeded());
        String m = outbox(c.getSubject());
        assertTrue(m.contains("To: ops@example.com\n"));
        assertTrue(m.contains("\nAll done\n"));

        // A blank to address makes the task fail, and the whole failure text of task mail is
        // compared.
        wi = Jobs.run(Jobs.workflow("mail-bad", "mail", "EmailTask", email(" ")), 30000);
        assertEquals("6 The to email address is not valid.", Jobs.why(wi, "mail"));
    }

    @Test
    public void interactReplyAnswersIt() throws Exception
    {
        InteractTaskConfig c = interact(60);
        c.setSubject("Go on " + System.nanoTime() + "?");
        // Starts the workflow without waiting for it to finish; the second task, hold, runs sleep
        // 2 on XonaServer through RemoteExec.
        String iid = Jobs.start(Jobs.workflow("ask", "ask", "InteractTask", c, "hold", "RemoteExec",
                RemoteExecTest.rexec("sleep 2", "0")));
        String m = outbox(c.getSubject());
        // The recipient Administrator is expected to appear in the header as the address
        // <admin@localhost>.
        assertTrue(m.contains("To: <admin@localhost>\n"));
        // the web gateway lists the open interactions and reports the choice the user clicked: the second
        String[] guids = null;
        // Repeats the search up to 100 times, 50 ms apart, until an interaction whose
        // workflowInstanceId is this instance appears. Its guids attribute is split at semicolons,
        // and the test takes entry 1 as the second choice.
        for (int i = 0; i < 100 && guids == null; i++)
        {
            DirectoryEnumeration de = new DirectoryEnumeration();
            Jobs.wfm().getInteractMgr().search(null, null, null, null, de);
            while (de.next())
                if (iid.equals(de.getAttributes().getAttribute("workflowInstanceId").getString()))
                    guids = de.getAttributes().getAttribute("guids").getString().split(";");
            Thread.sleep(50);
        }
        // The reply event carries guids[1], the choice no. The expected answer of 2 shows that the
        // stored value counts choices from 1.
        SitEventHelper.broadcastEvent(new SitEvent("", guids[1], "workflow-gateway-event", "reply", null, null, null, null));
        assertEquals(2, Jobs.varAfter(iid, "ask", "answer", 20000));
    }

    @Test
    public void interactTimesOutWithoutReply() throws Exception
    {
        // With a timeout of 1 instead of 60 and no reply sent, the run ends failed.
        WorkflowInstance wi = Jobs.run(Jobs.workflow("ask-late", "ask", "InteractTask", interact(1)), 30000);
        assertTrue(wi.isFailed());
        assertEquals("6 No response was received in time.", Jobs.why(wi, "ask"));
    }
}
