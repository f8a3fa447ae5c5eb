/*
 * Endpoint-based tasks run through Jobs workflows: SSH send and expect, a web-service call against
 * a loopback HTTP server, and a script reading an endpoint's stored login and password.
 * beforeStart installs InModule into the install folder it is given. Each test starts its own HTTP
 * server, where only /ping answers; other paths get HttpServer's default 404, which the failure
 * test relies on.
 */
package com.dallara.wf.task.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.dallara.wf.WfServerRunner;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.SSHTaskConfig;
import com.dallara.wf.config.WebsvcTaskConfig;
import com.dallara.wf.task.WfEngine;
import com.sun.net.httpserver.HttpServer;

/**
 * SSHSendTask, SSHExpectTask and WebsvcTask through the endpoint stand-ins, through the engine; a
 * script reading an endpoint's credentials.
 */
@RunWith(WfServerRunner.class)
public class EndpointTest
{
    public static void beforeStart(File install) throws Exception
    {
        InModule.install(install);
    }

    private HttpServer http;

    @Before
    public void serve() throws Exception
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies 200 with the body "pong" and closes the exchange.
        http.createContext("/ping", x -> {
            byte[] b = "pong".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
    }

    @After
    public void stop()
    {
        http.stop(0);
    }

    static SSHTaskConfig ssh(String endpoint) throws Exception
    {
        SSHTaskConfig c = new SSHTaskConfig();
        // The endpoint field is set by reflection.
        Field f = SSHTaskConfig.class.getDeclaredField("endpoint");
        f.setAccessible(true);
        f.set(c, endpoint);
        return c;
    }

    WebsvcTaskConfig websvc(String path)
    {
        WebsvcTaskConfig c = new WebsvcTaskConfig();
        // The endpoint is "Web" and the URL is absolute, carrying the port this test's server was
        // given; verb 0 is used for the /ping call.
        c.setEndpoint("Web");
        c.setUrl("http://127.0.0.1:" + http.getAddress().getPort() + path);
        c.setVerb(0);
        c.setTimeout(10);
        return c;
    }

    @Test
    public void sshAndWebServiceRun() throws Exception
    {
        // Jobs.workflow takes a name followed by task name, task type and config for each task:
        // here three tasks.
        WorkflowInstance wi = Jobs.run(Jobs.workflow("endpoints", "send", "SSHSendTask", ssh("Ssh"),
                "expect", "SSHExpectTask", ssh("Ssh"), "call", "WebsvcTask", websvc("/ping")), 30000);

        // On failure, the message joins each task's reason to show which one failed.
        assertTrue(Jobs.why(wi, "send") + Jobs.why(wi, "expect") + Jobs.why(wi, "call"), wi.isSucceeded());
    }

    @Test
    public void aScriptReadsAnEndpointsCredentials() throws Exception
    {
        // The vault key follows the E-<endpoint id>-password form, so the password belongs to
        // endpoint "Db", whose login is "reports".
        WfEngine.endpoint("Db", "name", "Db", "type", "jdbc", "login", "reports");
        WfEngine.password("E-Db-password", "s3cret");
        // The two ${...} expressions are expanded before the command runs: index 0 is the login
        // and index 1 the password, joined by a colon, and echo adds the trailing newline.
        WorkflowInstance wi = Jobs.run(Jobs.workflow("credentials", "show", "RemoteExec", RemoteExecTest.rexec(
                "echo ${User.findById('Administrator').checkoutEndpointCredentials('Db')[0]}:"
                + "${User.findById('Administrator').checkoutEndpointCredentials('Db')[1]}", "0")), 30000);
        assertEquals("reports:s3cret\n", RemoteExecTest.output(RemoteExecTest.ran(wi, "show")));
    }

    @Test
    public void unknownEndpointAndHttpErrorFail() throws Exception
    {
        WorkflowInstance wi = Jobs.run(Jobs.workflow("ssh-bad", "send", "SSHSendTask", ssh("NoSuch")), 30000);
        assertTrue(wi.isFailed());
        // The reason starts with status 6, failed, and names the endpoint that could not be found.
        assertEquals("6 Unable to expand body, endpointLookup NoSuch", Jobs.why(wi, "send"));

        wi = Jobs.run(Jobs.workflow("websvc-bad", "call", "WebsvcTask", websvc("/none")), 30000);
        assertTrue(wi.isFailed());
        // /none matches no context, so the server answers 404 and the task fails with that status.
        assertTrue(Jobs.why(wi, "call"), Jobs.why(wi, "call").startsWith("6 HTTP 404"));
    }
}
