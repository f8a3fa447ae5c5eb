package com.dallara.web.server;

import java.util.Properties;

/**
 * The settings of the web gateway: its own ports and filters, and the Situate server (domain,
 * server name and port) users log in to. The keys are httpPort, httpsPort, useHttps, useDoS,
 * useCORS, domainName, serverName and serverPort. When the platform starts the gateway they come
 * from the module properties; a setting missing there is taken from the bootstrap configuration
 * file (see ApplicationServletModule).
 */
public class GatewayConfig {

    static final String HTTP_PORT = "httpPort";
    static final String HTTPS_PORT = "httpsPort";
    static final String USE_HTTPS = "useHttps";
    static final String USE_DOS = "useDoS";
    static final String USE_CORS = "useCORS";
    static final String DOMAIN_NAME = "domainName";
    static final String SERVER_NAME = "serverName";
    static final String SERVER_PORT = "serverPort";
    private static final String[] KEYS = {
        HTTP_PORT, HTTPS_PORT, USE_HTTPS, USE_DOS, USE_CORS, DOMAIN_NAME, SERVER_NAME, SERVER_PORT
    };

    private final Properties settings = new Properties();

    /**
     * A configuration with no settings yet, for the stand-alone gateway: all of them come from
     * the bootstrap configuration file.
     */
    public GatewayConfig() {
    }

    public GatewayConfig(Properties properties) {
        if (properties != null) {
            for (String key : KEYS) {
                String value = properties.getProperty(key);
                if (value != null) {
                    settings.setProperty(key, value.trim());
                }
            }
        }
    }

    /**
     * Takes each setting that is not set yet from the given ones.
     */
    void addDefaults(Properties defaults) {
        for (String key : KEYS) {
            String value = defaults.getProperty(key);
            if (value != null && settings.getProperty(key) == null) {
                settings.setProperty(key, value.trim());
            }
        }
    }

    public int getHttpPort() {
        return getInt(HTTP_PORT);
    }

    public int getHttpsPort() {
        return getInt(HTTPS_PORT);
    }

    public boolean isUseHttps() {
        return Boolean.parseBoolean(settings.getProperty(USE_HTTPS));
    }

    public boolean isUseDoS() {
        return Boolean.parseBoolean(settings.getProperty(USE_DOS));
    }

    public boolean isUseCORS() {
        return Boolean.parseBoolean(settings.getProperty(USE_CORS));
    }

    public String getDomainName() {
        return settings.getProperty(DOMAIN_NAME);
    }

    public String getServerName() {
        return settings.getProperty(SERVER_NAME);
    }

    public int getServerPort() {
        return getInt(SERVER_PORT);
    }

    /**
     * @return whether the Situate server is named and every port in use is a valid port number
     */
    public boolean isValid() {
        return isPort(getHttpPort())
                && (!isUseHttps() || isPort(getHttpsPort()))
                && getDomainName() != null && !getDomainName().isEmpty()
                && getServerName() != null && !getServerName().isEmpty()
                && isPort(getServerPort());
    }

    private static boolean isPort(int port) {
        return port > 0 && port <= 65535;
    }

    /** The setting as a number, or 0 when it is missing or not a number. */
    private int getInt(String key) {
        String value = settings.getProperty(key);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
