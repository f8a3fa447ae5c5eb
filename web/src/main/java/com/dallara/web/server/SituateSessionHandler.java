package com.dallara.web.server;

/**
 * The session handler as the housekeeper sees it.
 */
public interface SituateSessionHandler {

    /**
     * Closes the cached logins that no session or websocket uses any more.
     */
    void removeUnusedLogins();
}
