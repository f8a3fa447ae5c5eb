package com.dallara.web.auth;

import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.web.exception.AuthException;
import com.dallara.web.server.EventServerImpl;

import javax.servlet.http.HttpSession;

/**
 * Logs users of the web gateway in to the Situate server and keeps their directory connections,
 * the HTTP sessions using them and the websockets that receive their directory events.
 */
public interface SituateLoginService {

    /**
     * Logs a user in for an HTTP session.
     *
     * @param session the HTTP session to log in; receives the security context
     * @param login the login name
     * @param password the password
     * @param maxInactiveInterval seconds the session may stay idle
     * @return the logged in user
     * @throws AuthException if the login is refused
     * @throws Exception if the Situate server cannot be reached or the configuration is invalid
     */
    SituateUser login(HttpSession session, String login, String password, int maxInactiveInterval)
            throws AuthException, Exception;

    /**
     * Ends the login of an HTTP session and invalidates the session.
     */
    void logout(HttpSession session);

    /**
     * Closes the directory connections no longer in use.
     */
    void removeDirectory();

    void changePassword(String login, String oldPassword, String newPassword, String confirm)
            throws AuthException;

    /**
     * @return the directory of the login that an HTTP session uses, or null if it is not logged in
     */
    Directory getDirectory(String sessionId);

    boolean sessionHasWebsock(String sessionId);

    void addWebsock(String sessionId, EventServerImpl websock);

    void removeWebsock(String sessionId, EventServerImpl websock);

    /**
     * Sends the changes under a directory name to a websocket of an HTTP session.
     */
    void subscribe(String sessionId, DirName dn, EventServerImpl websock);
}
