/*
 * Answers each request it sees with the contents of license.dat from the install path as a JSON
 * object, then passes the request down the chain with a wrapper that captures whatever later
 * filters or servlets write. Properties from the file are copied into an Attributes map, and the
 * JSON builder wraps them as {"licenseInfo": ...}. The result is printed on the real response
 * writer, and that writer is closed before chain.doFilter runs. Anything written further down the
 * chain lands in the wrapper's in-memory buffer and never reaches the client.
 */
package com.dallara.web.filter;

import com.dallara.situate.Attributes;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseFilter implements Filter{
	private final static Log log = LogFactory.getLog(LicenseFilter.class);
	private final String installPath;
	/**
	 * The given path is the directory that must hold license.dat; ServerMain passes its own
	 * install path.
	 */
	public LicenseFilter(String i) {
		this.installPath = i;
	}
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if (log.isDebugEnabled()) {
			log.debug("LicenseFilter initialized");
		}
	}
	
	public void doFilter(ServletRequest args0, ServletResponse args1,
			FilterChain chain) throws IOException, ServletException {
		 HttpServletRequest  req  = (HttpServletRequest)  args0;
		 HttpServletResponse resp = (HttpServletResponse) args1;
		 // Content type and encoding are set before getWriter, because the writer's character
		 // encoding is fixed when it is obtained.
		 resp.setContentType("application/json");
		 resp.addHeader("Cache-Control", "no-cache");
		 resp.setCharacterEncoding("UTF-8");
		 PrintWriter out = resp.getWriter();
	     CharResponseWrapper wrappedResp = new CharResponseWrapper(resp);
	     if (log.isDebugEnabled()) {
			log.info("Requesting license file");
	     }
	     // If the file is missing or unreadable, FileInputStream throws and the IOException leaves
	     // doFilter before any body is written.
	     File licenseDat  =  new File(this.installPath + File.separator + "license.dat");
		 InputStream in = new FileInputStream(licenseDat);
		 Properties props = new Properties();
		 props.load(in);
		 Attributes attributes = new Attributes();
		 // Properties loaded from a stream hold only String keys and values, so both casts hold.
		 for (Iterator it = props.keySet().iterator(); it.hasNext();) {
			String key = (String)it.next();
			String value = (String)props.get(key);
			attributes.setAttribute(key, value);
		 } 
		try {
			JSONUtils.JBuilder b = JSONUtils.create();
	        b.startObject();
	        b.append("licenseInfo",attributes);
	        b.endObject();
	        String jsonString = b.toString();
	        // The length counts UTF-8 bytes rather than chars: "é" is one char but two bytes. The
	        // wrapper passes setContentLength through to the real response.
	        wrappedResp.setContentLength(jsonString.getBytes("UTF-8").length);
			out.println(jsonString);
		} catch (NoJSONMappingException e) {
			// If the attributes cannot be mapped to JSON, the client gets a 404 with an empty line
			// as its body.
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			out.println("");
		}
		in.close();
		out.flush();
		// Closing the writer commits the real response, so the downstream chain can only write
		// into the wrapper's buffer.
		out.close();
	    // Call next filter
	    chain.doFilter(req, wrappedResp);
	    if (log.isDebugEnabled()) {
			log.debug("Leaving license filter");
	    }
	}
	@Override
	public void destroy() {}
    /**
     * Hands out writers onto a private CharArrayWriter, so text written through getWriter is kept
     * in memory and toString returns it. Each getWriter call builds a new PrintWriter over the
     * same buffer, while all other calls go to the wrapped response.
     */
    public class CharResponseWrapper extends HttpServletResponseWrapper
    {
      private CharArrayWriter output;

      public String toString()
      {
        return output.toString();
      }

      public CharResponseWrapper(HttpServletResponse response)
      {
        super(response);
        output = new CharArrayWriter();
      }

      public PrintWriter getWriter()
      {
        return new PrintWriter(output);
      }
    }

}
