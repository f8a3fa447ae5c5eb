package com.dallara.web.server;

import com.google.inject.AbstractModule;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.auth.SituateLoginServiceImpl;
import com.dallara.web.data.AttributesMapper;
import com.dallara.web.data.AttributesMapperImpl;
import com.dallara.web.data.CIMapper;
import com.dallara.web.data.CIMapperImpl;
import com.dallara.web.data.HistoryQueryMapper;
import com.dallara.web.data.HistoryQueryMapperImpl;
import com.dallara.web.di.BootStrapConfig;
import com.dallara.web.filter.LogFilter;
import com.dallara.web.interceptor.VariableSetMessageBodyReader;
import com.dallara.web.interceptor.VariableSetMessageBodyWriter;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContextEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.resteasy.plugins.guice.GuiceResteasyBootstrapServletContextListener;

/**
 * The Guice bindings of the web application: the configuration, the login service, the json
 * mappers and the message body reader and writer, which the RESTEasy bootstrap listener registers
 * as providers. The listener also adds the request logging filter (LogFilter) in front of the
 * other filters when the servlet context starts.
 */
public class ApplicationServletModule extends AbstractModule {
    private static final Log log = LogFactory.getLog(ApplicationServletModule.class);
    private final GatewayConfig gatewayConfig;

    /**
     * @param installPath the install folder of the gateway (the bindings do not need it)
     * @param gatewayConfig the gateway settings; the ones it lacks are taken from bootStrapConfig
     * @param bootStrapConfig the settings of the bootstrap configuration file, may be null
     */
    public ApplicationServletModule(String installPath, GatewayConfig gatewayConfig, BootStrapConfig bootStrapConfig) {
        this.gatewayConfig = gatewayConfig;
        if (bootStrapConfig != null) {
            gatewayConfig.addDefaults(bootStrapConfig.getSettings());
        }
        log.debug("WEB: bindings for install path " + installPath);
    }

    @Override
    protected void configure() {
        bind(GatewayConfig.class).toInstance(gatewayConfig);
        bind(ConfigManager.class);
        bind(SituateLoginService.class).to(SituateLoginServiceImpl.class);

        bind(AttributesMapper.class).to(AttributesMapperImpl.class);
        bind(CIMapper.class).to(CIMapperImpl.class);
        bind(HistoryQueryMapper.class).to(HistoryQueryMapperImpl.class);
        bind(VariableSetMessageBodyReader.class);
        bind(VariableSetMessageBodyWriter.class);

        bind(GuiceResteasyBootstrapServletContextListener.class).toInstance(
                new GuiceResteasyBootstrapServletContextListener() {
                    @Override
                    public void contextInitialized(ServletContextEvent event) {
                        event.getServletContext().addFilter("LogFilter", LogFilter.class)
                                .addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");
                        super.contextInitialized(event);
                    }
                });
    }
}
