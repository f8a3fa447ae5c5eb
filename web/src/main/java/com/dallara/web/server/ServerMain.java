/*
 * Builds and starts the embedded Jetty server for the web gateway, either from main on the command
 * line or from moduleMain inside a module loader. Both paths read bootstrapconfig_web.xml from the
 * install path before calling startServer. startServer creates the Guice injector, an HTTP
 * connector and an optional HTTPS connector, and a servlet context holding the RESTEasy dispatcher
 * under /situate, the static file servlets, the license filter and optional DoS and CORS filters.
 * It then wraps the context in gzip, session and, with HTTPS, confidentiality handlers. Static
 * debug and trace flags are refreshed from the module properties each time they change.
 */
package com.dallara.web.server;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.dallara.situate.SitLibrary;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.di.BootStrapConfig;
import com.dallara.web.di.BootStrapConfigException;
import com.dallara.web.di.BootStrapConfigLoaderImpl;
import com.dallara.web.filter.LicenseFilter;
import com.dallara.web.filter.SecurityFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.EnumSet;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.DispatcherType;
import javax.websocket.server.ServerContainer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SessionIdManager;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.servlets.DoSFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.jboss.resteasy.plugins.guice.GuiceResteasyBootstrapServletContextListener;
import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher;

/**
 * Starts the Jetty based web gateway server.
 *
 */
public class ServerMain {
    private static final Log log = LogFactory.getLog(ServerMain.class);
    
    /**
     * Both file names are resolved relative to the install path.
     */
    private static String BOOTSTRAPCONFIG_FILENAME = "bootstrapconfig_web.xml";
    private static String SSL_KEYSTORE_FILENAME = "web-container-keystore";
    private Server server;
    /**
     * Zero means no explicit port, so startServer falls back to the HTTP port from GatewayConfig.
     */
    private int port = 0;
    private final String installPath;
    /**
     * Process-wide state: every constructor call overwrites moduleClassloader, and startServer
     * stores the login service in situateLoginService.
     */
    public static ModuleClassLoader moduleClassloader;
    private final GatewayConfig gatewayConfig;
    private Injector injector;
    public static SituateLoginService situateLoginService;

    /**
     * Set by updateProperties and read through isDebug and isTrace.
     */
    static boolean debug = false;
    static boolean trace = false;
    /**
     * A nonzero i overrides the port, and a null or empty p falls back to /opt/web. For example,
     * ServerMain(0, null) keeps port 0 and uses /opt/web with a default GatewayConfig.
     */
    public ServerMain(int i, String p) {
    	if (i != 0) {
    		port = i;
    	}
    	if ((p != null) && (!"".equals(p))){
    		installPath = p;
    	} else {
    		installPath = "/opt/web";

    	}
        moduleClassloader = null;
        gatewayConfig = new GatewayConfig();
    }
    /**
     * The install path comes from the module loader, and port stays 0, so the HTTP port always
     * comes from g.
     */
    public ServerMain(ModuleClassLoader m, GatewayConfig g) {
    	moduleClassloader = m;
    	gatewayConfig = g;
    	installPath = m.getInstallPath();
    	if (m.getExtendedConfig() != null) {
    	}
    }

    /**
     * Any failure exits the process: code 1 for a null loader or a missing config file, 2 for a
     * bootstrap config error, 3 for anything else, including a failure inside startServer. The
     * properties listener is therefore registered only after startServer has returned.
     */
    public static void moduleMain(final ModuleClassLoader moduleClassloader, Properties properties) {
        if (moduleClassloader == null) {
            log.fatal("Unable to start app server, ModuleClassLoader is null");
            System.exit(1);
        }
        // The path is joined with "/" rather than File.separator, the same as in main.
        File configFile = new File(moduleClassloader.getInstallPath() + "/" + BOOTSTRAPCONFIG_FILENAME);
        try (FileReader fr2 = new FileReader(configFile)) {
            BootStrapConfigLoaderImpl loader2 = new BootStrapConfigLoaderImpl();
            BootStrapConfig bsc2 = loader2.load(fr2);
            GatewayConfig gc = new GatewayConfig(properties);
            ServerMain sm = new ServerMain(moduleClassloader, gc);
            sm.startServer(bsc2);
        } catch (FileNotFoundException e) {
            log.fatal("No container configuration file found: " + configFile);
            System.exit(1);
        } catch (BootStrapConfigException e) {
            log.fatal("Error bootstrapping application. " + e.getMessage());
            System.exit(2);
        } catch (Exception e) {
            log.fatal("Unable to start app server. " + e.getMessage());
            System.exit(3);
        }
        // Re-reads the logging level on every properties change; the call after registration
        // applies the current value once at startup.
        moduleClassloader.addSituatePropertiesListener(new SituatePropertiesListener() {
			@Override
			public void propertiesChanged() {
				updateProperties(moduleClassloader);
			}
        });
        updateProperties(moduleClassloader);
    }
    
    /**
     * Matching is case-insensitive. "debug" sets both flags, "trace" sets only trace, and any
     * other value clears both. If the property is absent, the previous flags stay as they are.
     */
    public static void updateProperties(ModuleClassLoader moduleClassloader) {
    	final String P_LOG_WEBCONTAINER = "log_webcontainer";
        String log_webcontainer = moduleClassloader.getSituateProperty(P_LOG_WEBCONTAINER);
        if (log_webcontainer != null) {
        	debug = log_webcontainer.equalsIgnoreCase("debug");
        	trace = debug || log_webcontainer.equalsIgnoreCase("trace");
        }
    }
    
    
    /**
     * @return whether debug logging is enabled
     */
    public static boolean isDebug() {
    	return debug;
    }

    /**
     * @return whether trace logging is enabled
     */
    public static boolean isTrace() {
    	return trace;
    }

    /**
     * Parses the command line arguments, loads the bootstrap configuration
     * and starts the HTTP server.
     *
     */
    public static void main(String[] args) throws Exception {
    	String arg;
    	int port = 0;
	    String installPath = null;
	    boolean testAuth = false;

	    // Each flag that takes a value consumes the next argument, and any unknown argument exits
	    // with code 2. For example, "--port 8080 --installPath /srv/web" gives port 8080 and that
	    // path. --port is matched case-sensitively, while the other two flags are not.
	    for (int argix = 0; argix < args.length; argix++) {
			arg = args[argix];
			if ("--port".equals(arg)) {
				// > --port 8080
				argix++; // check next argument
				// argix equals args.length when the flag was the last argument and has no value.
				if (argix == args.length) {
				    System.err.println("Error: expected --port <value>");
				    System.exit(2);
				}
				try {
				    port = Integer.parseInt(args[argix]);
				} catch (NumberFormatException e) {
				    System.err.println("Error: expected --port <value>");
				    System.exit(2);
				}
			} else if ("--installPath".equalsIgnoreCase(arg)) {
				// > --installPath /opt/web
				argix++; // check next argument
				if (argix == args.length) {
				    System.err.println("Error: expected --installPath <directory>");
				    System.exit(2);
				}
				installPath = args[argix];
			} else if ("--testauth".equalsIgnoreCase(arg)) {
				testAuth = true;
			} else {
				System.err.println("Error: expected augument, '" + arg + "'");
				System.exit(2);
			}
	    }

        // The constructor supplies the default install path when none is given.
        ServerMain sm = new ServerMain(port, installPath);
        // Uses sm.installPath so the constructor's default applies when no --installPath was
        // given.
        File configFile = new File(sm.installPath + "/" + BOOTSTRAPCONFIG_FILENAME);
        BootStrapConfig bsc2 = null;
		// Only FileNotFoundException is caught here; any other exception from load propagates out
		// of main.
		try (FileReader fr2 = new FileReader(configFile)) {
			BootStrapConfigLoaderImpl loader2 = new BootStrapConfigLoaderImpl();
			bsc2 = loader2.load(fr2);
		} catch (FileNotFoundException e) {
            log.fatal("No container configuration file found: " + configFile);
            System.exit(1);
		}
        // SitLibrary.init runs only on the command-line path; moduleMain does not call it.
        SitLibrary.init();
        sm.startServer(bsc2);
    }

    public void startServer(BootStrapConfig bootStrapConfig) throws Exception {

		// Prefix of the REST API, used both for the dispatcher mapping and as the RESTEasy mapping
		// prefix.
		final String ORIGIN = "/situate";
    
    	log.info("JETTY Configured logger: " + org.eclipse.jetty.util.log.Log.getLog().getName());

        // Create the Guice bindings for the web app
        log.info("WEB: Creating dependencies injection");
        // The injector supplies the RESTEasy bootstrap listener and the login service used further
        // down.
        injector = Guice.createInjector(new ApplicationServletModule(installPath, gatewayConfig, bootStrapConfig));
        //getBinding errors happen here. This will give a better place to gather errors for bindings
        injector.getAllBindings();

    	// The child injector adds no modules; its bindings are read but the injector is not kept.
    	Injector childInjector = injector.createChildInjector();
        childInjector.getAllBindings();

        // Must create a Jetty Server
        server = new Server();

        ServerConnector connector = new ServerConnector(server);
        // An explicit port from the constructor wins; otherwise the HTTP port comes from
        // GatewayConfig.
        connector.setPort(port != 0 ? port : gatewayConfig.getHttpPort());
        // With HTTPS, the plain connector's config names the https scheme and secure port, which
        // Jetty uses when redirecting requests that need a confidential connection. A second, TLS
        // connector listens on the HTTPS port with the keystore under install/security.
        if (gatewayConfig.isUseHttps()) {
	        HttpConfiguration http_config = new HttpConfiguration();
	        http_config.addCustomizer(new SecureRequestCustomizer());
	        http_config.setSecureScheme("https");
	        http_config.setSecurePort(gatewayConfig.getHttpsPort());
	
	        connector.addConnectionFactory(new HttpConnectionFactory(http_config));
	
	        // Setup the servers https port configuration
	        HttpConfiguration https_config = new HttpConfiguration(http_config);
	        https_config.addCustomizer(new SecureRequestCustomizer());
	
	        // Key store holding the server certificate
	        SslContextFactory sslContextFactory = new SslContextFactory();
	        sslContextFactory.setKeyStorePath(installPath + "/security/" + SSL_KEYSTORE_FILENAME);
	
	        sslContextFactory.setKeyStorePassword("OBF:1zlw1w8z1u301u2a1w8r1zlm");
	        sslContextFactory.setKeyManagerPassword("OBF:1zlw1w8z1u301u2a1w8r1zlm");
	
	        // Create the HTTPS connector
	        ServerConnector http2Connector = new ServerConnector(server,
	            new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(https_config));
	
	        http2Connector.setPort(gatewayConfig.getHttpsPort());
	
	        server.setConnectors(new Connector[] {connector, http2Connector});

        } else {

	        server.setConnectors(new Connector[] {connector});
        }

        // Setup a Servlet Context
        ServletContextHandler contextHandler = new ServletContextHandler();
        contextHandler.setContextPath("/*");

        contextHandler.setWelcomeFiles(new String[]
        {
            "sit_main.html"
        });

        // How RESTEasy does ServletMapping in Web.xml
        HttpServlet30Dispatcher dispatcher = new HttpServlet30Dispatcher();
        ServletHolder dispatchServlet = new ServletHolder(dispatcher);
        // A positive init order makes Jetty load the dispatcher at startup rather than on the
        // first request.
        dispatchServlet.setInitOrder(1);
        // Registers the custom JSON reader and writer explicitly; provider scanning is also
        // switched on below.
        dispatchServlet.setInitParameter("resteasy.providers",
            "com.dallara.web.interceptor.VariableSetMessageBodyReader,com.dallara.web.interceptor.VariableSetMessageBodyWriter");
        dispatchServlet.setInitParameter("resteasy.servlet.mapping.prefix", ORIGIN);
        dispatchServlet.setInitParameter("cacheControl", "no-cache");
        dispatchServlet.setInitParameter("dirAllowed","false");
        dispatchServlet.setInitParameter("resteasy.scan.providers", "true");
        dispatchServlet.setDisplayName("Situate REST API");
        contextHandler.addServlet(dispatchServlet, ORIGIN + "/*");

        // RESTEasy Guice bootstrap listener
        contextHandler.addEventListener(injector.getInstance(GuiceResteasyBootstrapServletContextListener.class));

        // SecurityFilter sees direct requests and includes on every path, but not forwards or
        // error dispatches.
        contextHandler.addFilter(SecurityFilter.class, "/*",
            EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));

        // Serve up static files under root
        ServletHolder html = contextHandler.addServlet(DefaultServlet.class, "/*");
        html.setInitParameter("resourceBase", installPath + "/html");
        html.setInitParameter("pathInfoOnly", "true");
        html.setInitParameter("dirAllowed", "false");

        // Serves files straight from the install path. With pathInfoOnly, /license/x maps to
        // installPath/x.
        ServletHolder licenseHTML = contextHandler.addServlet(DefaultServlet.class, "/license/*");
        licenseHTML.setInitParameter("resourceBase", installPath);
        licenseHTML.setInitParameter("pathInfoOnly", "true");
        licenseHTML.setInitParameter("dirAllowed", "false");
        //
        // setup access to License information
        LicenseFilter licenseFilter = new LicenseFilter(installPath);
        FilterHolder lFH = new FilterHolder(licenseFilter);

        contextHandler.addFilter(lFH, "/license/*", EnumSet.of(DispatcherType.REQUEST));

        // Throttle requests when DoS protection is enabled
        if (gatewayConfig.isUseDoS()) {
	        FilterHolder dosFilter = contextHandler.addFilter(DoSFilter.class, "/*", EnumSet.of(
	            DispatcherType.REQUEST));
	        // Requests beyond 75 per second, as DoSFilter counts them, are throttled.
	        dosFilter.setInitParameter("maxRequestsPerSec", "75");
        }
        log.debug("DoS filtering: " + gatewayConfig.isUseDoS());
        // Allow cross-origin GET requests when CORS is enabled
        if (gatewayConfig.isUseCORS()) {
	        FilterHolder cors = contextHandler.addFilter(CrossOriginFilter.class, "/*", EnumSet.of(
	            DispatcherType.REQUEST));
	        // Any origin may call, but only with GET and only the listed request headers.
	        cors.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, "*");
	        cors.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, "GET");
	        cors.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, "X-Requested-With,Content-Type,Accept,Origin");
        }
        log.debug("CORS filtering: " + gatewayConfig.isUseCORS());

        // Add gzip handler support for text, JSON and script content
        GzipHandler gzip = new GzipHandler();
        // Only responses with these MIME types are compressed.
        gzip.setIncludedMimeTypes("text/html", "text/plain",
                                    "text/xml", "text/css", "application/json",
                                    "application/javascript", "text/javascript");
        gzip.addExcludedPaths(ORIGIN + "/*," + ORIGIN + "/auth/");
        // Handler nesting from outside in: optional security, then sessions, then gzip, then the
        // servlet context.
        gzip.setHandler(contextHandler);
        SessionHandler sessionHandler = new SituateSessionHandlerImpl(injector.getInstance(SituateLoginService.class));
        sessionHandler.setHandler(gzip);
        SessionIdManager idManager = new DefaultSessionIdManager(server);

        // The housekeeper, id manager and session handler reference each other, so all links are
        // set before the server starts.
        SituateHouseKeeper houseKeeper = new SituateHouseKeeper(120);
        houseKeeper.setSituateSessionHandler((SituateSessionHandler) sessionHandler);
        houseKeeper.setSessionIdManager(idManager);
        idManager.setSessionHouseKeeper(houseKeeper);
        sessionHandler.setSessionIdManager(idManager);

        // The servlet API takes this value in seconds, so an idle session expires after two
        // minutes.
        sessionHandler.setMaxInactiveInterval(120);
        if (gatewayConfig.isUseHttps()) {

            ConstraintSecurityHandler security = new ConstraintSecurityHandler();
            Constraint constraint = new Constraint();
            constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL);

            ConstraintMapping mapping = new ConstraintMapping();
            mapping.setPathSpec("/*");
            mapping.setConstraint(constraint);

            security.addConstraintMapping(mapping);
            security.setHandler(sessionHandler);
            security.setHandler(sessionHandler);
            security.setServer(this.server);
            server.setHandler(security);
        } else {
            sessionHandler.setServer(this.server);
            server.setHandler(sessionHandler);
        }

        // Keep a live instance of the login service.
        situateLoginService = injector.getInstance(SituateLoginService.class);

        // Adds WebSocket support to the same context; the EventServerImpl endpoint is registered
        // on it just before the server starts.
        ServerContainer wsContainer = WebSocketServerContainerInitializer.configureContext(contextHandler);

        // Set up access logging (NCSA Format)
        NCSARequestLog requestlog = new NCSARequestLog(installPath + "/logs/web_request_yyyy_mm_dd.log");
        // The yyyy_mm_dd part of the file name is replaced by the date in yyyyMMdd form. Entries
        // are appended, times use the JVM's default zone, and files are kept for 5 days.
        requestlog.setAppend(true);
        requestlog.setFilenameDateFormat("yyyyMMdd");
        requestlog.setExtended(false);
        String timeZone = TimeZone.getDefault().getID();
        requestlog.setLogTimeZone(timeZone);
        requestlog.setLogLatency(true);
        requestlog.setRetainDays(5);
        server.setRequestLog(requestlog);
        wsContainer.addEndpoint(EventServerImpl.class);
        // With an invalid gateway configuration the server is never started, and startServer still
        // returns normally after logging the error.
        if (gatewayConfig.isValid()) {
	        server.start();
	        // Dump the server state to standard error output
	        server.dumpStdErr();
	
	        log.info("Web: Started Web Gateway Server:");
	        log.info("Web:     Install path: " + installPath);
	        log.info("Web:     Situate domain: " + gatewayConfig.getDomainName());
	        log.info("Web:     Situate server: " + gatewayConfig.getServerName());
	        log.info("Web:     Situate port: " + gatewayConfig.getServerPort());
	        log.info("Web:     Situate DoS filter enabled: " + gatewayConfig.isUseDoS());
	        log.info("Web:     Situate CORS enabled: " + gatewayConfig.isUseCORS());
	        log.info("Web:     Using timezone: " + timeZone);
	        if (gatewayConfig.isUseHttps()) {
	            log.info("Web:     Using Https");
	            log.info("Web:     Port: " + gatewayConfig.getHttpsPort());
	        } else {
	            log.info("Web:     Port: " + gatewayConfig.getHttpPort());
	        }
        } else {
        	log.error("ERROR: Unable to start Web Gateway Server, invalid gateway configuration.");
        }
    }

    /**
     * Stop failures are logged, not thrown, and that includes a null server when startServer never
     * ran. The status is reported only when running under a module loader.
     */
    public void stopServer() {
        log.info("Stopping http server...");
        try {
            server.stop();
            if (moduleClassloader != null) {
                moduleClassloader.reportStatus(3);
            }
        } catch (Exception e) {
            log.error("Failed to stop http server", e);
        }
    }
}
