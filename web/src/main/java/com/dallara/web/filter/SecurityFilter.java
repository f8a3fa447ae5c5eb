package com.dallara.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lets a request for the REST API (/situate/...) through only when its HTTP session is logged in
 * (holds a "securityContext"); others get 401. The login requests (/situate/auth/...) and
 * everything outside /situate, such as the UI files, pass.
 */
public class SecurityFilter implements Filter {
    private final static Log log = LogFactory.getLog(SecurityFilter.class);
    private static final String API = "/situate";
    private static final String AUTH = API + "/auth";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        log.debug("SecurityFilter initialized");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String pathInfo = httpRequest.getPathInfo();
        String path = httpRequest.getServletPath() + (pathInfo != null ? pathInfo : "");
        if (isProtected(path)) {
            HttpSession session = httpRequest.getSession(false);
            if (session == null || session.getAttribute("securityContext") == null) {
                log.debug("Refused unauthenticated request: " + path);
                httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        chain.doFilter(request, response);
    }

    private static boolean isProtected(String path) {
        boolean api = path.equals(API) || path.startsWith(API + "/");
        boolean auth = path.equals(AUTH) || path.startsWith(AUTH + "/");
        return api && !auth;
    }

    @Override
    public void destroy() {
    }
}
