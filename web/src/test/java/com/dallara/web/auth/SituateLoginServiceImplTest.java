package com.dallara.web.auth;

import com.dallara.web.exception.AuthException;
import com.dallara.web.server.ConfigManager;
import com.dallara.web.server.GatewayConfig;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Logging in against the users file of the host install folder, the cache of logins (a second
 * session of a signed-in user), logout, and the change of a password.
 */
public class SituateLoginServiceImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String oldInstall;
    private SituateLoginServiceImpl service;

    @Before
    public void setUp() throws Exception {
        File install = tmp.newFolder("host");
        Files.write(new File(install, "users").toPath(), "alice:secret:Administrators\n".getBytes("UTF-8"));
        oldInstall = System.setProperty("situate.install", install.getPath());
        Properties p = new Properties();
        p.setProperty("httpPort", "8080");
        p.setProperty("domainName", "situate");
        p.setProperty("serverName", "localhost");
        p.setProperty("serverPort", "2000");
        service = new SituateLoginServiceImpl(new ConfigManager(new GatewayConfig(p)));
    }

    @After
    public void tearDown() {
        if (oldInstall == null) {
            System.clearProperty("situate.install");
        } else {
            System.setProperty("situate.install", oldInstall);
        }
    }

    @Test
    public void loginChecksThePasswordAndLogoutDropsTheSession() throws Exception {
        HttpSession s1 = session("s1");
        SituateUser user = service.login(s1, "alice", "secret", 60);
        assertEquals("alice", user.getName());
        assertNotNull(user.getDirectory());
        assertEquals("alice", s1.getAttribute("login"));
        assertNotNull(s1.getAttribute("securityContext"));
        assertSame(user.getDirectory(), service.getDirectory("s1"));

        // a second session of the same user shares the cached login, after checking the password
        assertSame(user, service.login(session("s2"), "alice", "secret", 60));
        assertSame(user.getDirectory(), service.getDirectory("s2"));
        try {
            service.login(session("s3"), "alice", "wrong", 60);
            fail("cached user, wrong password");
        } catch (AuthException expected) {
        }

        service.logout(s1);
        assertNull(service.getDirectory("s1"));
        assertNull(s1.getAttribute("securityContext"));
        assertSame(user.getDirectory(), service.getDirectory("s2"));
    }

    @Test
    public void wrongPasswordOrEmptyLoginIsRefused() throws Exception {
        String[][] bad = {{"alice", "wrong"}, {"bob", "secret"}, {"", "secret"}, {"alice", ""}};
        for (String[] b : bad) {
            try {
                service.login(session("x"), b[0], b[1], 60);
                fail("logged in as " + b[0] + "/" + b[1]);
            } catch (AuthException expected) {
            }
        }
        assertNull(service.getDirectory("x"));
    }

    @Test
    public void changePasswordNeedsTheOldPasswordAndTheConfirmation() throws Exception {
        String[][] bad = {{"wrong", "new", "new"}, {"secret", "new", "other"}};
        for (String[] b : bad) {
            try {
                service.changePassword("alice", b[0], b[1], b[2]);
                fail("changed with " + String.join("/", b));
            } catch (AuthException expected) {
            }
        }
        service.changePassword("alice", "secret", "new", "new");
        assertEquals("alice", service.login(session("s1"), "alice", "new", 60).getName());
        try {
            service.login(session("s2"), "alice", "secret", 60);
            fail("old password still signs in");
        } catch (AuthException expected) {
        }
    }

    /** An HTTP session that keeps its attributes. */
    static HttpSession session(final String id) {
        final Map<String, Object> attrs = new HashMap<String, Object>();
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class<?>[] {HttpSession.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getId":
                        return id;
                    case "setAttribute":
                        attrs.put((String) args[0], args[1]);
                        return null;
                    case "getAttribute":
                        return attrs.get(args[0]);
                    default:
                        return null;
                    }
                });
    }
}
