/*
 * Tests EmailRouterTask by feeding it an email and an attachment from a loopback HTTP server.
 * Before each test, start sets the send time, starts the server, registers a rest endpoint at the
 * server's port and writes the routing rules file into the install directory. The workflow first
 * runs two Rest tasks, which store the server's JSON replies in the variables email and
 * attachment, and then runs the router. An expression edge to routed then checks the fields the
 * router wrote and the business day t. stop shuts the server down, and a second test runs the
 * router with no variables set and expects it to fail.
 */
package com.dallara.wf.task;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.ExpressionEdgeConfig;
import com.dallara.wf.config.RestTaskConfig;
import com.dallara.wf.task.custom.cfi.EmailRouterTask;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;

/**
 * EmailRouter picks the rule of <install>/data/email-router-config.json that matches the incoming
 * email and its attachment, defines t (the business day) and writes CopyTo, CopyFrom and RenameTo
 * onto the attachment. The email and attachment objects are fetched by Rest tasks from a loopback
 * server.
 */
@RunWith(WfServerRunner.class)
public class EmailRouterTaskTest {

    /**
     * One rule: subject contains "daily", sender contains "bank", attachment name matches
     * report*.csv, copy to /data/in, rename with "*.bak", business day changes at 18:00:00.
     */
    static final String RULES = "{\"emailConfigs\": [{\"emailSubjectContains\": \"daily\", \"emailFromContains\": \"bank\","
            + " \"attachments\": [{\"attachmentName\": \"report*.csv\", \"copyLocation\": \"/data/in\", \"renameTo\": \"*.bak\","
            + " \"timeNextBusinessDayStarts\": \"18:00:00\"}]}]}";

    private HttpServer server;
    /**
     * Send time in epoch milliseconds, served as the email's xdate.
     */
    private long sent;

    @Before
    public void start() throws Exception {
        Calendar c = Calendar.getInstance();
        // The expected t.getDate() of 14 is one day before the day set here, because 9:30 comes
        // before the 18:00 cut-off.
        c.set(2026, Calendar.DECEMBER, 15, 9, 30, 0);   // before the 18:00 cut-off: the previous business day
        sent = c.getTimeInMillis();
        // Port 0 lets the system choose a free port, and the endpoint below reads the chosen port
        // back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mail/", ex -> {
            // A path ending in /email gets the email JSON, and any other path under /mail/ gets
            // the attachment. The subject "Daily" has a capital letter while the rule says
            // "daily", so passing routing also shows that the match ignores case.
            String body = ex.getRequestURI().getPath().endsWith("/email")
                    ? "{\"subject\": \"Daily positions\", \"from\": \"ops@bank.test\", \"xdate\": " + sent + "}"
                    : "{\"name\": \"report_1.csv\", \"URI\": \"//XonaServer/file:/in/report_1.csv\"}";
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent first, and closing the body stream ends the exchange.
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        endpoint("mailrest", "name", "mailrest", "type", "rest", "url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/mail/");
        File rules = new File(installPath(), "data/email-router-config.json");
        rules.getParentFile().mkdirs();
        // Written before every test and not removed in stop, so each test sees the same rules.
        Files.write(rules.toPath(), RULES.getBytes("UTF-8"));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * url is relative to the endpoint's /mail/ base, so "email" is served from /mail/email and
     * "attachment" from /mail/attachment.
     */
    static RestTaskConfig get(String path, String var) {
        RestTaskConfig c = new RestTaskConfig();
        c.setEndpoint("mailrest");
        c.setOperation(0);
        c.setUrl(path);
        c.setResultVariable(var);
        c.setTimeout(10);
        return c;
    }

    @Test
    public void testRoutesAttachment() throws Exception {
        Workflow w = workflow("email");
        task(w, "email", RestTask.class, get("email", "email"));
        task(w, "attachment", RestTask.class, get("attachment", "attachment"));
        // No config: the router works only from the email and attachment variables set by the two
        // Rest tasks before it.
        task(w, "route", EmailRouterTask.class, null);
        task(w, "routed", NoOpTask.class, null);
        chain(w, "email", "attachment", "route");
        ExpressionEdgeConfig x = new ExpressionEdgeConfig();
        // RenameTo puts the attachment name where the * is in "*.bak", and CopyFrom is the part of
        // the served URI after "file:".
        x.setExpression("attachment.CopyTo == '/data/in' && attachment.RenameTo == 'report_1.csv.bak'"
                + " && attachment.CopyFrom == '/in/report_1.csv' && t.getDate() == 14");
        exprEdge(w, "route", "routed", x);
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.COMPLETE, status(wi, "route"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "routed"));
    }

    /** Without the email and attachment variables the task fails. */
    @Test
    public void testMissingEmail() throws Exception {
        Workflow w = workflow("noemail");
        // Run alone, so neither email nor attachment is defined when the router starts.
        task(w, "route", EmailRouterTask.class, null);
        chain(w, "route");
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.FAILED, status(wi, "route"));
    }
}
