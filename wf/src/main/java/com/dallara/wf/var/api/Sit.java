/*
 * Exposes settings and host details from a SituateWorkflowInfo, plus JVM system properties. Every
 * method takes a Principal, and none of them consults it.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.wf.SituateWorkflowInfo;

public class Sit {
    private SituateWorkflowInfo swi;
    public static final int objectID = 20012;

    public Sit(SituateWorkflowInfo who) {
        swi = who;
    }

    public String getDomainSetting(Principal principal, String setting) throws PermissionDeniedException {
        return swi.getSetting(setting);
    }

    public String getSystemSetting(Principal principal, String setting) throws PermissionDeniedException {
        // Reads the JVM system property of that name, not a domain setting, and returns null when
        // it is unset.
        return System.getProperty(setting);
    }

    public String getHostname(Principal principal) throws PermissionDeniedException {
        return swi.getHostname();
    }

    public String getDomain(Principal principal) throws PermissionDeniedException {
        return swi.getDomain();
    }

    /**
     * The setting argument is ignored; the value comes from the workflow info alone.
     */
    public String getAuthenticates(Principal principal, String setting) throws PermissionDeniedException {
        return swi.getAuthenticates();
    }

    public String getLicenseValue(Principal principal, String key) {
        return swi.getLicenseValue(key);
    }

    public String getInstallPath(Principal principal) {
        return swi.getInstallPath();
    }
}
