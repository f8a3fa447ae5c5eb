package com.dallara.web.di;

import java.util.Properties;

/**
 * The settings of the web gateway read from bootstrapconfig_web.xml, one per element under the
 * root element (for example httpPort, useHttps, domainName, serverName, serverPort).
 */
public class BootStrapConfig {

    private final Properties settings;

    public BootStrapConfig(Properties settings) {
        this.settings = settings;
    }

    /**
     * @return the settings by element name; never null
     */
    public Properties getSettings() {
        return settings;
    }
}
