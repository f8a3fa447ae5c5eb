/*
 * Starts the gateway in-process through ServerMain. It listens on a port found by briefly binding
 * a ServerSocket and uses a temporary install folder that holds html, logs, a users file and a
 * bootstrap config. After start, a login servlet is added to the running servlet context, which is
 * reached by reflection. Tests then talk to the gateway over real HTTP and WebSocket on 127.0.0.1.
 * They cover the served page and request logs, license info, session-guarded API access and
 * expiry, password token saving, and directory changes pushed to a websocket subscriber. State is
 * static and shared across tests: the port, the folder, the server and the LogFilter lines. The
 * situate.install property is set before start and restored in stop.
 */
package com.dallara.web.server;

import com.dallara.situate.Acl;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.dommgr.UserData2;
import com.dallara.web.di.BootStrapConfigLoaderImpl;
import com.dallara.web.filter.LogFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.LifeCycle;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The gateway started as ServerMain.main starts it, on a free port, with a temporary install
 * folder that also holds the users file of the sign-in stand-in. The REST resources (among them
 * the login resource) are not in the repository; a small servlet at /situate/auth/login plays the
 * login request: it calls the login service with the request's HTTP session.
 */
public class WebGatewayTest {

    /**
     * As a ClassRule the folder lives across all tests and is deleted only after the class
     * finishes.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File install;
    private static int port;
    private static ServerMain serverMain;
    private static Server server;
    private static String oldInstall;
    /**
     * The appender adds to this from server request threads while the test thread streams over it,
     * which is why a CopyOnWriteArrayList is used.
     */
    private static final List<String> logFilterLines = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        install = tmp.newFolder("web");
        // html holds the page served at /, and logs receives the web_request_ files that the NCSA
        // check polls.
        new File(install, "html").mkdir();
        new File(install, "logs").mkdir();
        write("html/sit_main.html", "<html><body>Situate UI</body></html>");
        // Each line is user:password:group. The first user drives the session tests and the second
        // drives the token test.
        write("users", "alice:secret:Administrators\nAdministrator:changeme:Administrators\n");
        // The property is set before the server starts. setProperty returns the earlier value,
        // which stop puts back.
        oldInstall = System.setProperty("situate.install", install.getPath());
        // Port 0 lets the OS choose a free port, and closing the socket releases it so the gateway
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // httpPort makes the gateway listen on the port found above.
        write("bootstrapconfig_web.xml", "<bootStrapConfig><httpPort>" + port + "</httpPort>"
                + "<domainName>situate</domainName><serverName>localhost</serverName>"
                + "<serverPort>2000</serverPort></bootStrapConfig>");
        // The appender is attached before start so that LogFilter's line for the first request is
        // captured.
        Logger.getLogger(LogFilter.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                logFilterLines.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });

        serverMain = new ServerMain(0, install.getPath());
        serverMain.startServer(new BootStrapConfigLoaderImpl().load(
                new FileReader(new File(install, "bootstrapconfig_web.xml"))));
        // The private server field is read by reflection to reach its handlers. Renaming the field
        // makes this throw NoSuchFieldException.
        Field f = ServerMain.class.getDeclaredField("server");
        f.setAccessible(true);
        server = (Server) f.get(serverMain);
        // The servlet is added to the first ServletContextHandler in the running server's handler
        // tree, after start.
        server.getChildHandlerByClass(ServletContextHandler.class).addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    // getSession(true) creates the HTTP session the login is bound to, and its
                    // cookie comes back in Set-Cookie. Any exception, including a bad password or
                    // a missing maxInactive, becomes 401. Success leaves status 200.
                    ServerMain.situateLoginService.login(req.getSession(true), req.getParameter("login"),
                            req.getParameter("password"), Integer.parseInt(req.getParameter("maxInactive")));
                } catch (Exception e) {
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                }
            }
        }), "/situate/auth/login");
    }

    @AfterClass
    public static void stop() {
        // This is null when start failed before ServerMain was built.
        if (serverMain != null) {
            serverMain.stopServer();
        }
        // With no earlier value, the property is cleared instead of being set to null.
        if (oldInstall == null) {
            System.clearProperty("situate.install");
        } else {
            System.setProperty("situate.install", oldInstall);
        }
    }

    @Test
    public void servesTheUiAndLogsRequests() throws Exception {
        // request only prepares the connection. getResponseCode sends the request.
        HttpURLConnection c = request("GET", "/", null);
        assertEquals(200, c.getResponseCode());
        assertTrue(body(c).contains("Situate UI"));
        // This is checked at once, unlike the file log below, so LogFilter's line must already
        // exist when the response arrives.
        assertTrue(logFilterLines.toString(), logFilterLines.stream().anyMatch(l -> l.contains("\"GET / HTTP/1.1\"")));

        String ncsa = "";
        // The NCSA file may be written after the response, so this polls up to 50 times at 100 ms
        // (about 5 s) and rereads the first web_request_ file each round.
        for (int i = 0; i < 50 && !ncsa.contains("\"GET / HTTP/1.1\" 200"); i++) {
            Thread.sleep(100);
            File[] logs = new File(install, "logs").listFiles((d, n) -> n.startsWith("web_request_"));
            ncsa = logs.length == 0 ? "" : new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(ncsa, ncsa.contains("\"GET / HTTP/1.1\" 200"));
    }

    @Test
    public void licenseInfoFromLicenseDat() throws Exception {
        // The file exists only inside this try block and is deleted in finally, so other tests and
        // the last assertion see no license.
        File dat = new File(install, "license.dat");
        // The Java literal writes a backslash escape sequence into the file. The assertion expects
        // the single accented character, so the endpoint must decode the escape.
        write("license.dat", "customer=Caf\\u00e9 Ltd\nexpires=2027-01-31\n");
        try {
            HttpURLConnection c = request("GET", "/license/", null);
            assertEquals(200, c.getResponseCode());
            String json = body(c);
            // Content-Length must count UTF-8 bytes. The accented character takes two bytes, so a
            // character count would be one short.
            assertEquals(json, json.getBytes(StandardCharsets.UTF_8).length, c.getContentLength());
            // Spaces are stripped so JSON formatting does not matter. This also removes the space
            // inside the value, which is why the expected customer has none.
            json = json.replace(" ", "");
            assertTrue(json, json.startsWith("{\"licenseInfo\":{") && json.contains("\"customer\":\"Caf\u00e9Ltd\"")
                    && json.contains("\"expires\":\"2027-01-31\"") && json.endsWith("}}"));
        } finally {
            dat.delete();
        }
        // Once the file is gone, the endpoint must answer with an error status.
        assertTrue(request("GET", "/license/", null).getResponseCode() >= 400);
    }

    @Test
    public void apiNeedsALoggedInSessionThatExpires() throws Exception {
        // With no cookie, the API is refused with 401.
        assertEquals(401, request("GET", "/situate/workflows", null).getResponseCode());
        // A wrong password reaches the login service, and the servlet turns its exception into
        // 401.
        assertEquals(401, request("POST", "/situate/auth/login?login=alice&password=wrong&maxInactive=60", null).getResponseCode());

        // A maxInactive of 1 second lets the session expire within the test.
        String cookie = login(1);
        // The cookie looks like name=id.suffix. The session id is taken between '=' and the first
        // '.', which is the key the login service uses.
        String sessionId = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf('.'));
        assertNotNull(ServerMain.situateLoginService.getDirectory(sessionId));
        // through the filter: no resource answers there
        assertEquals(404, request("GET", "/situate/workflows", cookie).getResponseCode());

        // the session expires; the housekeeper's next round ends it and its login
        Thread.sleep(2100);
        // After the sleep passes maxInactive, scavenge is run directly so the test does not wait
        // for the housekeeper's own interval.
        SituateSessionHandlerImpl sessions = server.getChildHandlerByClass(SituateSessionHandlerImpl.class);
        sessions.getSessionIdManager().getSessionHouseKeeper().scavenge();
        // Ending the session must also drop its login mapping, and then the same cookie gets 401
        // again.
        assertNull(ServerMain.situateLoginService.getDirectory(sessionId));
        assertEquals(401, request("GET", "/situate/workflows", cookie).getResponseCode());
    }

    @Test
    public void loginSavesThePasswordToken() throws Exception {
        // The second user logs in without keeping a cookie. Only the saved token is checked.
        HttpURLConnection c = request("POST", "/situate/auth/login?login=Administrator&password=changeme&maxInactive=60", null);
        assertEquals(200, c.getResponseCode());
        DirName user = DirName.createFromString("/user:id=\"Administrator\"");
        String token = null;
        // The token appears asynchronously, so this polls up to about 5 s. get(0) takes the first
        // principal of the user record.
        for (int i = 0; i < 50 && token == null; i++) {
            Thread.sleep(100);
            UserData2 data = (UserData2) SituateFactory.getInstance().getInitialDirectory().executeWait(user, "getUser", null, 1000);
            token = data.getPrincipals().get(0).getPasswordToken();
        }
        assertNotNull(token);
    }

    @Test
    public void websocketReceivesDirectoryChanges() throws Exception {
        // A maxInactive of 60 keeps the session alive for the whole websocket exchange.
        final String cookie = login(60);
        // Messages arrive on the container's thread. The blocking queue hands them to the test
        // thread with a timeout.
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        // beforeRequest puts the session cookie on the handshake, so the server endpoint sees a
        // logged-in session.
        ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(
                new ClientEndpointConfig.Configurator() {
                    @Override
                    public void beforeRequest(Map<String, List<String>> headers) {
                        headers.put("Cookie", Collections.singletonList(cookie));
                    }
                }).build();
        try {
            // The handler is registered in onOpen, before any message can arrive.
            Session ws = container.connectToServer(new Endpoint() {
                @Override
                public void onOpen(Session session, EndpointConfig ec) {
                    session.addMessageHandler(new MessageHandler.Whole<String>() {
                        @Override
                        public void onMessage(String message) {
                            received.add(message);
                        }
                    });
                }
            }, config, URI.create("ws://127.0.0.1:" + port + "/situate/events"));
            // Sending a DN subscribes the socket. The first reply must be a connected message that
            // echoes that DN.
            ws.getBasicRemote().sendText("/workflow:");
            String m = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("no connected message", m);
            m = m.replace(" ", "");
            assertTrue(m, m.contains("\"action\":\"connected\"") && m.contains("\"dn\":\"/workflow:\""));

            // subscribed: the changes follow
            DirectoryChangeHelper changes = SituateFactory.getInstance().getInitialDirectory().getChangeHelper("workflow");
            DirNameEntry w1 = DirNameEntry.createFromString("workflow:id=\"w1\"");
            Attributes attrs = new Attributes();
            attrs.setAttribute("name", "nightly");
            // Add, modify and delete are sent in this order. The loop expects the actions add,
            // modified and delete in the same order, each carrying the subscribed DN and the
            // entry's id and attributes.
            changes.notifyDirectoryAdd(w1, attrs, new Acl());
            changes.notifyDirectoryModify(w1, attrs, new Acl());
            changes.notifyDirectoryDelete(w1, attrs);
            for (String action : new String[] {"add", "modified", "delete"}) {
                m = received.poll(5, TimeUnit.SECONDS);
                assertNotNull("no " + action + " message", m);
                m = m.replace(" ", "");
                assertTrue(m, m.contains("\"action\":\"" + action + "\""));
                assertTrue(m, m.contains("\"dn\":\"/workflow:\""));
                assertTrue(m, m.contains("\"id\":\"w1\"") && m.contains("\"name\":\"nightly\""));
            }
            // The finally block stops the client container even when an assertion fails. The cast
            // assumes a container that implements Jetty's LifeCycle.
            ws.close();
        } finally {
            ((LifeCycle) container).stop();
        }
    }

    /** Logs alice in and returns the session cookie. */
    private static String login(int maxInactive) throws IOException {
        HttpURLConnection c = request("POST", "/situate/auth/login?login=alice&password=secret&maxInactive=" + maxInactive, null);
        assertEquals(200, c.getResponseCode());
        // Only the part before the first ';' is kept, which is name=value without attributes such
        // as Path.
        String cookie = c.getHeaderField("Set-Cookie");
        return cookie.substring(0, cookie.indexOf(';'));
    }

    private static HttpURLConnection request(String method, String path, String cookie) throws IOException {
        // openConnection does not connect yet, so the method and cookie can still be set.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        // A null cookie sends the request anonymously.
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        // getInputStream throws IOException for error statuses, so body is used only after a 200
        // check.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The loop ends when read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * The path is relative to the install folder, and an existing file is overwritten.
     */
    private static void write(String name, String text) throws IOException {
        Files.write(new File(install, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
