/*
 * Logs one line per request with the client address, method, URI and protocol, then passes the
 * request on unchanged. At debug level the line carries an "HTTP client request:" prefix and a
 * bracketed address. Otherwise the shorter form goes out at info level.
 */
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A filter for logging HTTP client requests.
 */
public class LogFilter implements Filter {
	private final static Log log = LogFactory.getLog(LogFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		log.info("LogFilter initialized");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// Exactly one of the two forms is attempted per request; the info form can still be
		// dropped by the logging configuration.
		if (log.isDebugEnabled()) {
			log.debug("HTTP client request: [" + httpRequest.getRemoteAddr() + "] \""
					+ httpRequest.getMethod() + " " + httpRequest.getRequestURI() + " "
					+ httpRequest.getProtocol() + "\" ");
		} else {
			log.info(httpRequest.getRemoteAddr() + " \""
					+ httpRequest.getMethod() + " " + httpRequest.getRequestURI() + " "
					+ httpRequest.getProtocol() + "\" ");
		}
		// The line is logged before the chain runs, so it is written even when a later filter or
		// servlet throws.
		chain.doFilter(request, response);
		if (log.isDebugEnabled()) {
			log.debug("Leaving log filter");
		}

	}

	@Override
	public void destroy() {

	}
}
