/*
 * Keeps one logged-in Situate Directory per login and shares it among the HTTP sessions and
 * websockets that use it. login calls addLogin, which either reuses a cached DirectoryCacheEntry
 * after checking the API key, server token or password, or authenticates anew, stores the password
 * in the background and caches a new entry. Later calls find the entry by HTTP session id.
 * subscribe gives each entry one SitDirectoryListener per directory name, and that listener pushes
 * object events to its websockets as JSON. logout drops a session and its websockets, and
 * removeDirectory closes entries that are expired and unused; every cache lookup holds the
 * sitLogins lock.
 */
package com.dallara.web.auth;

import com.dallara.situate.Acl;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuthUpdateListener;
import com.dallara.situate.DirName;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.DirectoryListener;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.ReloginException;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.dommgr.UserData2;
import com.dallara.situate.dommgr.UserPasswordChanges;
import com.dallara.web.exception.AuthException;
import com.dallara.web.server.ConfigManager;
import com.dallara.web.server.EventServerImpl;
import com.dallara.web.server.GatewayConfig;
import com.dallara.web.server.ServerMain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Singleton
public class SituateLoginServiceImpl implements SituateLoginService {
    private static final Log log = LogFactory.getLog(SituateLoginServiceImpl.class);
    /**
     * Supplies the domain, server name and port for every authentication in this class.
     */
    private final ConfigManager configMgr;
    /**
     * Two minutes in milliseconds (1000 * 60 * 2 = 120000), added to an entry's creation time to
     * give the earliest moment it may be closed.
     */
    private static final long TIMEOUT = 1000 * 60 * 2;
// timeout for directory cache
    private final MyAuthUpdateListener authListener =
            new MyAuthUpdateListener();
    /**
     * this maintains a cache of logged in directories. An entry is kept at
     * least TIMEOUT after creation and while it has sessions or websockets.
     */
    private final LinkedHashSet<DirectoryCacheEntry> sitLogins =
            new LinkedHashSet<DirectoryCacheEntry>();

    @Inject
    public SituateLoginServiceImpl(ConfigManager configMgr) {
        this.configMgr = configMgr;

        log.debug("Authentication service -- started");
    }

    /**
     * Stores one SitSecurityContext under both "security" and "securityContext", the user name
     * under "login", and then sets the session timeout. A null or empty login name or password is
     * rejected before any server call. An AuthException from addLogin passes straight to the
     * caller.
     */
    @Override
    public SituateUser login(HttpSession session,
            String loginName,
            String password,
            int maxInactiveInterval) throws AuthException, Exception {
        log.info("Auth: authenticating, user = " + loginName);

        if ((loginName == null) || (password == null) ||
                (loginName.isEmpty()) || (password.isEmpty())) {
            throw new AuthException("Login failed, invalid login name");
        }

        // Registers the session id with the entry, so later getDirectory, addWebsock and subscribe
        // calls that use this id find the same Directory.
        SituateUser user = addLogin(session.getId(), loginName, password);
        SitSecurityContext context = new SitSecurityContext(user);
        session.getId();
        session.setAttribute("security", context);
        session.setAttribute("login", user.getName());

        session.setAttribute("securityContext", context);

        // The value is passed on as given, and the servlet API reads it in seconds.
        session.setMaxInactiveInterval(maxInactiveInterval);
        return user;
    }

    /**
     * For the "/" login, an entry matches only when its stored API key equals the credential;
     * otherwise the search goes on. For any other login, the first entry with that name decides:
     * its token or a verified password returns that entry's user, and a mismatch throws without a
     * fresh authentication. Entries whose login is "***" are never reused. When nothing matches, a
     * new Directory is authenticated and cached.
     */
    private SituateUser addLogin(String sessionId,
            String login,
            String credential) throws Exception {
        Directory dir;
        synchronized (sitLogins) {
            for (DirectoryCacheEntry entry : sitLogins) {
                if (login.equals("/")) {
                    if (entry.getLogin().equals("/")) {
                        String c = entry.getApiKey();

                        if ((c != null) && (c.equals(credential))) {
                            entry.addSession(sessionId);
                            return entry.getSitUser();
                        }
                    }
                } else if (entry.getLogin().equals("***")) {
                    continue;
                } else if (entry.getLogin().equals(login)) {
                    // The token is compared first because verifyPassword may contact the server.
                    // For example, a credential equal to getToken() succeeds with no
                    // authentication call.
                    if (credential.equals(entry.getToken()) || entry.verifyPassword(credential)) {
                        entry.addSession(sessionId);
                        return entry.getSitUser();
                    }

                    throw new com.dallara.web.exception.AuthException(
                            "login/password incorrect.");
                }
            }
            // lets create an entry
        }

        // The lock is released at this point, so the authentication call below runs without
        // holding sitLogins.
        GatewayConfig gatewayConfig = configMgr.getGatewayConfig();

        if (!gatewayConfig.isValid()) {
            throw new Exception(
                    "Unable to login, invalid gateway configuration defined");
        }

        // The port is passed as its decimal string. A null Directory means the server refused the
        // credentials.
        if ((dir =
                SituateFactory.getInstance().authenticate(gatewayConfig.getDomainName(),
                gatewayConfig.getServerName(), "" + gatewayConfig.getServerPort(), login, credential,
                authListener)) == null) {
            throw new AuthException("Login failed");
        }

        String[] nativeUsers = dir.getLoginPrincipal().getNativeUsers();
        boolean allNative = true;

        // allNative stays true when the principal lists no native users; otherwise it is true only
        // if every name contains "@X-sit-". For example, the names {"a@X-sit-1", "b@other"} make
        // it false, and no password is stored.
        if (nativeUsers != null && nativeUsers.length != 0) {
            allNative = true;
            for (int i = 0; i < nativeUsers.length; i++) {
                if (!nativeUsers[i].contains("@X-sit-")) {
                    allNative = false;
                }
            }
        }

        // The save runs on a pool thread, so login returns before it ends, and its failures are
        // only logged.
        if (allNative) {
            saveUserPassword(dir, login, credential);
        }

        synchronized (sitLogins) {
            // The constructor reads the login principal's token, which later logins under this
            // name may present instead of the password.
            DirectoryCacheEntry entry = new DirectoryCacheEntry(login, dir);
            if (login.equals("/")) {
                // Only the "/" entry keeps its credential, as the API key that the cache search
                // compares against.
                entry.setApiKey(credential);
            }
            entry.addSession(sessionId);
            sitLogins.add(entry);
            return entry.getSitUser();
        }
    }

    /**
     * Queues setUserPassword on ThreadPool, and the anonymous Runnable captures the final
     * parameters. Any exception is logged and not rethrown, so the caller gets no sign that the
     * save failed.
     */
    public void saveUserPassword(
            final Directory dir,
            final String login,
            final String password) {

        ThreadPool.queueWork(new Runnable() {
                                 @Override
                                 public void run() {
                                     try {
                                         setUserPassword(dir, login, password);
                                     } catch (Exception e) {
                                         log.error("Auth: Unable to save user data", e);
                                     }
                                 }
                             }
                );
    }

    /** Stores the password for the user through the directory, under a new token among its principals. */
    private void setUserPassword(Directory dir, String login, String password) throws Exception {
        // Gets the authentication service name, which labels both the new principal and the
        // password change, so that the two refer to the same service.
        DirName nativeUserDn = DirName.createFromString("//host:id=XonaServer/nativeUser:");
        String auth = (String) dir.executeWait(nativeUserDn, "getAuthLogin", null, 30000);

        // The login is placed between double quotes to form the user's directory name.
        DirName userDn = DirName.createFromString("/user:id=\"" + login + "\"");
        UserData2 userData = (UserData2) dir.executeWait(userDn, "getUser", null, 30000);

        // A new GUID links the principal added below to the password change, because both carry
        // the same token.
        String token = SituateFactory.getInstance().makeGUID();

        UserData2.PrincipalNameAndPasswordToken principal = new UserData2.PrincipalNameAndPasswordToken();

        principal.setPrincipalName(new PrincipalName(login, auth, false));
        principal.setPasswordToken(token);

        // The principal goes into the fetched user record, so the setUser call below writes it
        // back with the rest of that record.
        userData.getPrincipals().add(principal);

        UserPasswordChanges passwordChanges = new UserPasswordChanges();

        UserPasswordChanges.UserPasswordChange passwordChange = new UserPasswordChanges.UserPasswordChange();

        passwordChange.setAuthService(auth);
        passwordChange.setPasswordToken(token);
        passwordChange.setPassword(password.toCharArray());

        ArrayList<UserPasswordChanges.UserPasswordChange> list = new ArrayList<UserPasswordChanges.UserPasswordChange>();
        list.add(passwordChange);
        passwordChanges.setPasswordChanges(list);

        // A ReloginException leads to one relogin and one retry of the same call. A second
        // failure, or any other exception, propagates to the caller. Each executeWait call passes
        // 30000 as its timeout argument.
        try {
            dir.executeWait(userDn, "setUser", new Object[]{userData, passwordChanges},
                    30000);
        } catch (ReloginException re) {
            dir.relogin();
            dir.executeWait(userDn, "setUser", new Object[]{userData, passwordChanges},
                    30000);
        }
    }

    /**
     * The attributes are cleared before invalidating, because the servlet API forbids setAttribute
     * on an invalidated session. The id is read first for the same reason, and it is then detached
     * from the cache.
     */
    @Override
    public void logout(HttpSession session) {
        String sessionId = session.getId();
        session.setAttribute("security", null);
        session.setAttribute("user", null);
        session.setAttribute("securityContext", null);
        session.invalidate();
        removeSession(sessionId);
    }

    /**
     * Every entry is visited, so a session id added to more than one entry is removed from all of
     * them. Entries left empty are not closed here; removeDirectory does that once their timeout
     * has passed.
     */
    private void removeSession(String sessionId) {
        log.debug("Auth: Session logged out. " + sessionId);

        synchronized (sitLogins) {
            for (DirectoryCacheEntry entry : sitLogins) {
                entry.logout(sessionId);
            }
        }
    }

    /**
     * An entry whose timeout has passed and that has no sessions or websockets is logged out and
     * removed through the iterator, so the loop does not throw ConcurrentModificationException.
     * The rest are counted for the debug line. For example, an entry created at 0 with no sessions
     * is kept at now = 100000 and closed at now = 120001.
     */
    @Override
    public final void removeDirectory() {
        long now = System.currentTimeMillis();
        int numCaches = 0;
        int numSessions = 0;
        int numWebsockets = 0;
        int numListeners = 0;
        synchronized (sitLogins) {
            for (Iterator<DirectoryCacheEntry> i = sitLogins.iterator();
                    i.hasNext();) {
                DirectoryCacheEntry entry = i.next();
                if (entry.shouldClose(now)) {
                    entry.close();
                    i.remove();
                } else {
                    numCaches++;
                    numSessions += entry.getSessionCount();
                    numWebsockets += entry.getWebsockCount();
                    numListeners += entry.getListenerCount();
                }
            }
        }
        log.debug("Auth: directory connections = " + numCaches +
                ", sessions = " + numSessions +
                ", websockets = " + numWebsockets +
                ", listeners = " + numListeners);
    }

    /**
     * Authenticates with the old password on a separate Directory that is never cached, saves the
     * new password on the calling thread, and logs that Directory out in the finally block whether
     * or not the save worked. AuthException reaches the caller unchanged. Any other failure is
     * logged and replaced by a generic AuthException. Cached entries for this login keep their own
     * Directory.
     */
    @Override
    public void changePassword(String login,
            String oldPassword,
            String newPassword,
            String confirm) throws AuthException {
        // A null newPassword fails here, and so does a null confirm, since equals(null) is false.
        if (newPassword == null || !newPassword.equals(confirm)) {
            throw new AuthException("Password change failed, the new password is not confirmed");
        }
        GatewayConfig gc = configMgr.getGatewayConfig();
        try {
            Directory dir = SituateFactory.getInstance().authenticate(gc.getDomainName(), gc.getServerName(),
                    "" + gc.getServerPort(), login, oldPassword, authListener);
            if (dir == null) {
                throw new AuthException("Password change failed, login/password incorrect.");
            }
            try {
                setUserPassword(dir, login, newPassword);
            } finally {
                dir.logout();
            }
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            log.error("Auth: Unable to change password", e);
            throw new AuthException("Password change failed");
        }
    }

    /**
     * Returns the Directory of the first entry, in insertion order, that holds this session id, or
     * null when none does.
     */
    @Override
    public Directory getDirectory(String sessionId) {
        synchronized (sitLogins) {
            for (DirectoryCacheEntry entry : sitLogins) {
                if (entry.hasSession(sessionId)) {
                    return entry.getDirectory();
                }
            }
        }
        return null;
    }

    /**
     * Checks the HTTP session id that each websocket reports, not the entries' session sets.
     */
    @Override
    public boolean sessionHasWebsock(String sessionId) {
        synchronized (sitLogins) {
            for (DirectoryCacheEntry entry : sitLogins) {
                if (entry.sessionHasWebSocket(sessionId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the websocket to every entry that holds the session. If none does, the websocket is
     * kept nowhere and is never counted or notified.
     */
    @Override
    public void addWebsock(String sessionId, EventServerImpl websock) {
        synchronized (sitLogins) {
            for (DirectoryCacheEntry entry : sitLogins) {
                if (entry.hasSession(sessionId)) {
                    entry.addWebsocket(websock);
                    log.info("Auth: new websocket connection: " + websock.getWebsockSession().getId());
                }
            }
        }
    }

    /**
     * The entry also detaches the websocket from its listeners and closes any listener left with
     * no websockets.
     */
    @Override
    public void removeWebsock(String sessionId, EventServerImpl websocket) {
        synchronized (sitLogins) {
            for (DirectoryCacheEntry entry : sitLogins) {
                if (entry.hasSession(sessionId)) {
                    entry.removeWebsocket(websocket);
                    log.info("Auth: websocket closed: " + websocket.getWebsockSession().getId());
                }
            }
        }
    }

    /**
     * Each entry holding the session reuses one listener per directory name. Nothing is subscribed
     * when no entry holds the session.
     */
    @Override
    public void subscribe(String sessionId, DirName dn, EventServerImpl websocket) {
        synchronized (sitLogins) {
            for (DirectoryCacheEntry entry : sitLogins) {
                if (entry.hasSession(sessionId)) {
                    entry.subscribe(dn, websocket);
                }
            }
        }
    }

    /**
     * Passed to every authenticate call in this class; its callback has an empty body, so these
     * updates are ignored.
     */
    static class MyAuthUpdateListener implements AuthUpdateListener {
        @Override
        public void authUpdate(String servername, boolean isIP, boolean isOnline) {
        }
    }

    /**
     * Holds one authenticated Directory and the sessions, websockets and event listeners that
     * share it. The sessions set has no lock of its own, and every caller in this class reaches it
     * while holding the sitLogins lock. The websocket and listener sets also take their own locks.
     */
    private class DirectoryCacheEntry {
        private final String login;
        private final Directory dir;
        private final Set<String> sessions = new HashSet<String>();

        private final Set<EventServerImpl> websockets = new HashSet<EventServerImpl>();
        /**
         * Holds an expiry time, not a time of use: the creation time plus TIMEOUT.
         */
        private long lastUsed = 0;
        private final SituateUser sitUser;
        /**
         * The login principal's token for its domain, which addLogin accepts in place of the
         * password.
         */
        private final String token;
        private String apiKey; // only set for the "/" login
        /**
         * Holds one SitDirectoryListener per subscribed directory name, each sending events to its
         * own websockets.
         */
        private final ArrayList<SitDirectoryListener> listeners =
                new ArrayList<SitDirectoryListener>();

        DirectoryCacheEntry(String login, Directory dir) {
            this.login = login;
            this.dir = dir;
            updateLastUsed();
            this.sitUser = new SituateUser(login, dir);
            Principal loginPrincipal = dir.getLoginPrincipal();
            // Read once at construction and not refreshed later.
            this.token = loginPrincipal.getXLoginToken(loginPrincipal.getSituateDomain());
            this.apiKey = null;
        }

        public String getApiKey() {
            return apiKey;
        }

        public void setApiKey(String key) {
            this.apiKey = key;
        }

        /**
         * Called only from the constructor in this class, so an entry's minimum lifetime runs from
         * its creation and not from its last use.
         */
        public final void updateLastUsed() {
            lastUsed = System.currentTimeMillis() + TIMEOUT;
        }

        /* given a session id, removes it from the session cache and returns true if it was
         * present; websockets opened by that session are then closed. */
        public boolean logout(String sessionId) {
            // Matching websockets are collected under the lock and closed after it is released, so
            // closing never runs while the lock is held. Null elements are skipped.
            Set<EventServerImpl> removeWebsockets = new HashSet<EventServerImpl>();
            synchronized (websockets) {
                for (EventServerImpl eventServer : websockets) {
                    if ((eventServer != null) && (eventServer.getHttpSessionId().equals(sessionId))) {
                        removeWebsockets.add(eventServer);
                        log.warn("Session: " + sessionId + " has web socket open, should close. web socket id: " + eventServer.getWebsockSession().getId());
                    }
                }
            }
            boolean success = sessions.remove(sessionId);
            // Websockets are closed only if the session belonged to this entry. removeSession
            // calls this on every entry, so the other entries return false and keep their sockets.
            if (success) {
                // close server side and drop the websocket from this entry
                for (EventServerImpl websock : removeWebsockets) {
                    try {
                        websock.getWebsockSession().close();
                    } catch (IOException e) {
                        log.warn("Unable to initiate websocket close for socket session id: " + websock.getWebsockSession().getId());
                    } finally {
                        // Runs even when close throws, so the socket still leaves this entry and
                        // its listeners.
                        removeWebsocket(websock);
                    }
                }
            }
            return success;
        }

        /**
         * For example, with creation at 0, shouldClose(100000) is false, and shouldClose(120001)
         * is true only if no session or websocket remains.
         */
        public boolean shouldClose(long time) {
            return time > lastUsed && sessions.isEmpty() && websockets.isEmpty();
        }

        public String getLogin() {
            return login;
        }

        public SituateUser getSitUser() {
            return sitUser;
        }

        /**
         * The caller removes the entry from the cache after this.
         */
        public void close() {
            dir.logout();
            sessions.clear();
        }

        /**
         * Without a module class loader, the password is checked by a fresh authentication whose
         * Directory is logged out at once. With one, validateLogin decides, and any non-null
         * result counts as success. The cached Directory is not used in either case.
         */
        private boolean verifyPassword(String password) throws DirectoryException {
            if (ServerMain.moduleClassloader == null) {
                // stand-alone gateway: no module class loader, ask the Situate server as the first login did
                GatewayConfig gc = configMgr.getGatewayConfig();
                Directory check = SituateFactory.getInstance().authenticate(gc.getDomainName(),
                        gc.getServerName(), "" + gc.getServerPort(), login, password, authListener);
                if (check == null) {
                    return false;
                }
                check.logout();
                return true;
            }
            if (ServerMain.moduleClassloader.validateLogin(login, password) != null) {
                return true;
            } else {
                return false;
            }
        }

        private void addSession(String sessionId) {
            sessions.add(sessionId);
        }

        public int getSessionCount() {
            return sessions.size();
        }

        private Directory getDirectory() {
            return dir;
        }

        private boolean hasSession(String sessionId) {
            return sessions.contains(sessionId);
        }

        public String getToken() {
            return token;
        }

        /**
         * Detaches the socket from every listener that holds it. A listener left empty is
         * unregistered from the directory and dropped from the list through the iterator.
         */
        private void removeWebsocket(EventServerImpl websock) {
            synchronized (this) {
                websockets.remove(websock);
            }
            synchronized (listeners) {
                for (Iterator<SitDirectoryListener> i = listeners.iterator(); i.hasNext();) {
                    SitDirectoryListener listener = i.next();
                    if (listener.containsWebsocket(websock)) {
                        listener.removeWebsocket(websock);
                        if (listener.canClose()) {
                            listener.close();
                            i.remove();
                        }
                    }
                }
            }

        }

        private void addWebsocket(EventServerImpl websock) {
            synchronized (this) {
                websockets.add(websock);
            }
        }

        /**
         * Adds the websocket to the existing listener for this directory name, or creates a
         * listener, which registers itself with the directory in its constructor. A failed
         * registration is only logged, and the new listener is added to the list all the same.
         */
        private void subscribe(DirName dn, EventServerImpl websocket) {
            boolean exists = false;
            synchronized (listeners) {
                for (SitDirectoryListener listener : listeners) {
                    if (listener.getDn().equals(dn)) {
                        listener.addWebsocket(websocket);
                        exists = true;
                    }
                }
                if (!exists) {
                    SitDirectoryListener listener =
                            new SitDirectoryListener(this, dn);
                    listener.addWebsocket(websocket);
                    listeners.add(listener);
                }
            }
        }

        public int getWebsockCount() {
            synchronized (websockets) {
                return websockets.size();
            }
        }

        public int getListenerCount() {
            synchronized (listeners) {
                return listeners.size();
            }
        }

        /**
         * Compares the HTTP session id that each websocket reports, not this entry's session set.
         */
        public boolean sessionHasWebSocket(String sessionId) {
            synchronized (websockets) {
                for (EventServerImpl websocket : websockets) {
                    if (websocket.getHttpSessionId().equals(sessionId)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Receives directory events for one directory name and sends each one to every subscribed
     * websocket as a JSON object with an "action" field. The "dn" it sends is the subscribed name,
     * and the affected object's id is copied into the attributes.
     */
    public class SitDirectoryListener implements DirectoryListener {
        private final Set<EventServerImpl> websockets =
                new HashSet<EventServerImpl>();
        private final DirectoryCacheEntry cacheEntry;
        private final DirName dn;

        SitDirectoryListener(DirectoryCacheEntry entry, DirName dn) {
            this.cacheEntry = entry;
            this.dn = dn;
            try {
                entry.getDirectory().addListener(dn, this);
            } catch (DirectoryException e) {
                log.error("Unable to subscribe for events", e);
            }
        }

        /**
         * Returns the set itself; this class iterates it only while holding its lock.
         */
        public Set<EventServerImpl> getWebsockets() {
            return websockets;
        }

        DirectoryCacheEntry getCacheEntry() {
            return cacheEntry;
        }

        public DirName getDn() {
            return dn;
        }

        /**
         * Sets the entry's id attribute on attrs itself, then builds one message string and sends
         * that same string to every subscribed websocket. A serialization failure drops the
         * notification for all of them.
         */
        @Override
        public void onObjectAdded(DirNameEntry dne, Attributes attrs,
                Acl acl) {
            try {
                attrs.setAttribute("id", dne.getAttribute("id"));

                String data = JSONUtils.create().startObject().append("action",
                        "add").append("dn", dn).append("attrs", attrs).
                        append("acl", acl).
                        endObject().
                        toString();
                synchronized (websockets) {
                    for (EventServerImpl websock : websockets) {
                        websock.send(data);
                    }
                }
            } catch (NoJSONMappingException e) {
                log.error(
                        "Websock: Unable to serialize data to send a notification");
            }
        }

        /**
         * Follows onObjectAdded with action "delete", but sends no ACL.
         */
        @Override
        public void onObjectDeleted(DirNameEntry dne, Attributes attrs) {
            try {
                attrs.setAttribute("id", dne.getAttribute("id"));
                String data = JSONUtils.create().startObject().
                        append("action", "delete").
                        append("dn", dn).
                        append("attrs", attrs).
                        endObject().
                        toString();
                synchronized (websockets) {
                    for (EventServerImpl websock : websockets) {
                        websock.send(data);
                    }
                }
            } catch (NoJSONMappingException e) {
                log.error("Websock: Unable to serialize data to send a notification");
            }
        }

        /**
         * Uses action "modified" and carries the attributes and ACL, as an add does.
         */
        @Override
        public void onObjectModified(DirNameEntry dne, Attributes attrs,
                Acl acl) {
            try {
                attrs.setAttribute("id", dne.getAttribute("id"));
                String data = JSONUtils.create().startObject().append("action",
                        "modified").append("dn", dn).append("attrs", attrs).
                        append("acl", acl).endObject().toString();
                synchronized (websockets) {
                    for (EventServerImpl websock : websockets) {
                        websock.send(data);
                    }
                }
            } catch (NoJSONMappingException e) {
                log.error(
                        "Websock: Unable to serialize data to send a notification");
            }
        }

        /**
         * Sends only the action, without a directory name.
         */
        @Override
        public void onLostConnection() {
            try {
                String data = JSONUtils.create().startObject().append("action",
                        "disconnected").endObject().toString();
                log.debug("Websock: onLostConnection");
                synchronized (websockets) {
                    for (EventServerImpl websock : websockets) {
                        websock.send(data);
                    }
                }
            } catch (NoJSONMappingException e) {
                log.error(
                        "Websock: Unable to serialize data to send a notification");
            }

        }

        /**
         * Unlike the disconnect message, this one includes the directory name.
         */
        @Override
        public void onConnected() {
            try {
                String data = JSONUtils.create().startObject().append("action",
                        "connected").append("dn", dn).endObject().toString();
                log.debug("Websock: onConnected");
                synchronized (websockets) {
                    for (EventServerImpl websock : websockets) {
                        websock.send(data);
                    }
                }
            } catch (NoJSONMappingException e) {
                log.error(
                        "Websock: Unable to serialize data to send a notification");
            }
        }

        void addWebsocket(EventServerImpl websock) {
            synchronized (websockets) {
                websockets.add(websock);
            }
        }

        public boolean containsWebsocket(EventServerImpl websock) {
            synchronized (websockets) {
                return websockets.contains(websock);
            }
        }

        void removeWebsocket(EventServerImpl websock) {
            synchronized (websockets) {
                websockets.remove(websock);
            }
        }

        /**
         * True when no websocket remains, and the cache entry's removeWebsocket then unregisters
         * this listener and drops it.
         */
        boolean canClose() {
            return websockets.isEmpty();
        }

        /**
         * Unregisters from the cache entry's directory, and the entry removes this listener from
         * its own list.
         */
        void close() {
            cacheEntry.getDirectory().removeListener(this);
        }

    }
}
