package com.dallara.web.server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.session.HouseKeeper;

/**
 * Scavenges expired sessions at a fixed interval and then closes the logins that are no longer
 * in use.
 */
public class SituateHouseKeeper extends HouseKeeper {
    private static final Log log = LogFactory.getLog(SituateHouseKeeper.class);
    private SituateSessionHandler situateSessionHandler;

    /**
     * @param intervalSec seconds between two scavenges
     */
    public SituateHouseKeeper(int intervalSec) {
        try {
            setIntervalSec(intervalSec);
        } catch (Exception e) {
            // only a started housekeeper restarts its timer here
            log.error("Unable to set the housekeeping interval", e);
        }
    }

    public void setSituateSessionHandler(SituateSessionHandler situateSessionHandler) {
        this.situateSessionHandler = situateSessionHandler;
    }

    @Override
    public void scavenge() {
        super.scavenge();
        if (situateSessionHandler != null) {
            situateSessionHandler.removeUnusedLogins();
        }
    }
}
