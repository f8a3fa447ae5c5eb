package com.dallara.web.server;

import com.dallara.web.auth.SituateLoginService;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * A session handler that ends the login of a session when the session is invalidated, by a
 * logout or because it expired.
 */
public class SituateSessionHandlerImpl extends SessionHandler implements SituateSessionHandler {
    private static final Log log = LogFactory.getLog(SituateSessionHandlerImpl.class);
    private final SituateLoginService loginService;

    public SituateSessionHandlerImpl(SituateLoginService loginService) {
        this.loginService = loginService;
    }

    @Override
    protected void callSessionDestroyedListeners(Session session) {
        super.callSessionDestroyedListeners(session);
        log.debug("Session: invalidated " + session.getId());
        loginService.logout(invalidatedView(session.getId()));
    }

    @Override
    public void removeUnusedLogins() {
        loginService.removeDirectory();
    }

    /**
     * The session is being invalidated here and, when it expired, is no longer writable, so the
     * logout gets a view that answers getId and ignores the clearing of attributes and the
     * invalidate (its other methods answer null).
     */
    private static HttpSession invalidatedView(final String sessionId) {
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> "getId".equals(method.getName()) ? sessionId : null);
    }
}
