/*
 * Each test starts a loopback HTTP server, writes it as the endpoint "localrest", runs a workflow
 * of RestTask steps against it through WfEngine, then checks task statuses and the requests the
 * server saw. The handler echoes every request back as JSON holding the method and the raw request
 * body, which the tasks store in their result variables. Paths ending in "/broken" get a 500
 * reply, which is how the failure case is produced. The server must be running before endpoint()
 * is called, because the endpoint URL carries the port the server was given.
 */
package com.dallara.wf.task;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.RestTaskConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;

/** Rest: GET, POST, PUT and DELETE against a loopback HTTP server; the JSON reply lands in a variable. */
@RunWith(WfServerRunner.class)
public class RestTaskTest {

    private HttpServer server;
    /**
     * Requests in arrival order, each as "METHOD path body". The handler appends on server threads
     * under a lock on the list; the size check in testServerError expects it to start empty in
     * each test.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back in the endpoint URL below; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(body);
            }
            String b = body.toString("UTF-8");
            synchronized (calls) {
                calls.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + b);
            }
            // Only the status code changes for a broken path; the reply body is still the JSON
            // echo.
            boolean fail = ex.getRequestURI().getPath().endsWith("/broken");
            // The body is pasted in unparsed, so the reply is valid JSON only when the request
            // body is JSON; an empty body becomes null. For example, the POST gives
            // {"method":"POST","got":{"name":"a","n":2}}.
            byte[] reply = ("{\"method\":\"" + ex.getRequestMethod() + "\",\"got\":" + (b.isEmpty() ? "null" : b) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // The length is known up front, so the reply is sent with a fixed Content-Length.
            ex.sendResponseHeaders(fail ? 500 : 200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The endpoint file is rest1.properties with name localrest, the name rest() refers to;
        // task URLs such as "items" are resolved against "/api/", as the recorded paths show.
        endpoint("rest1", "name", "localrest", "type", "rest", "url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Operation codes 0 to 3 are used as GET, POST, PUT and DELETE, as the verb order in the test
     * and the recorded calls show.
     */
    static RestTaskConfig rest(int op, String path, String input, String var) {
        RestTaskConfig c = new RestTaskConfig();
        c.setEndpoint("localrest");
        c.setOperation(op);
        c.setUrl(path);
        c.setInput(input);
        c.setResultVariable(var);
        c.setTimeout(10);
        return c;
    }

    @Test
    public void testVerbsAndResultVariable() throws Exception {
        Workflow w = workflow("rest");
        task(w, "get", RestTask.class, rest(0, "items", null, "r0"));
        // The input is an expression, not JSON: the recorded body shows it evaluated and
        // serialised, with 1 + 1 sent as 2.
        task(w, "post", RestTask.class, rest(1, "items", "{name: 'a', n: 1 + 1}", "r1"));
        task(w, "put", RestTask.class, rest(2, "items/1", "{name: 'b'}", "r2"));
        task(w, "delete", RestTask.class, rest(3, "items/1", null, "r3"));
        task(w, "replyOk", NoOpTask.class, null);
        chain(w, "get", "post", "put", "delete");
        com.dallara.wf.config.ExpressionEdgeConfig e = new com.dallara.wf.config.ExpressionEdgeConfig();
        // replyOk runs only if this holds, so its COMPLETE status proves that each result variable
        // holds the parsed reply; r1.got.n is the 2 the server echoed back.
        e.setExpression("r0.method == 'GET' && r1.method == 'POST' && r1.got.n == 2 && r2.got.name == 'b'");
        exprEdge(w, "delete", "replyOk", e);
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.COMPLETE, status(wi, "delete"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "replyOk"));
        // GET and DELETE send no body, so their entries end with the separating space.
        assertEquals(Arrays.asList("GET /api/items ", "POST /api/items {\"name\":\"a\",\"n\":2}",
                "PUT /api/items/1 {\"name\":\"b\"}", "DELETE /api/items/1 "), calls);
    }

    /** An HTTP error reply fails the task. */
    @Test
    public void testServerError() throws Exception {
        Workflow w = workflow("resterr");
        task(w, "get", RestTask.class, rest(0, "broken", null, "r"));
        chain(w, "get");
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.FAILED, status(wi, "get"));
        // Exactly one request was made, so the 500 failed the task without the request being
        // repeated.
        assertEquals(1, calls.size());
    }
}
