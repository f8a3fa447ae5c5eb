package com.dallara.web.server;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands the gateway configuration to the services that need it.
 */
@Singleton
public class ConfigManager {

    private final GatewayConfig gatewayConfig;

    @Inject
    public ConfigManager(GatewayConfig gatewayConfig) {
        this.gatewayConfig = gatewayConfig;
    }

    public GatewayConfig getGatewayConfig() {
        return gatewayConfig;
    }
}
