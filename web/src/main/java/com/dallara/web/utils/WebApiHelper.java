package com.dallara.web.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallara.situate.Any;
import com.dallara.situate.Attributes;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.audit.AuditLogQuery;
import com.dallara.situate.cmdb2.HistoryQuery;
import com.dallara.web.model.Link;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

import javax.servlet.http.HttpSession;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Static utility class that assists in the creation of the model classes used
 * in Situate's JAX-RS API. 
 */
public class WebApiHelper {

    /**
     * Construct a link that points to a resource.
     * 
     * @param info The object containing the intercepted request URI.
     * @param id The ID appended to the absolute path, which is used to
     * uniquely identify the resource (link); may be null.
     * @param aRel The relationship of the target resource to the original 
     * resource.
     * @return A representation of a referenced resource (i.e., a hyperlink),
     * or null if info is null.
     */
    public static Link buildResourceLink(
            UriInfo info, String id, String aRel) {
        // A null info gives null, not a link with an empty href.
        Link link = new Link();
        if (info == null) {
            return null;
        }
        UriBuilder uri = info.getAbsolutePathBuilder();
        // With a null id, the href is the request's own absolute path.
        if (id != null) {
            uri.path(id);
        }
        link.setRel(aRel);
        link.setHref(uri.build()); // eg, http://localhost:8081/service/cis/1234
        return link;
    }

    /**
     * Construct a link for the current resource, which always has a relation of
     * 'self'.
     * 
     * @param info The object containing the intercepted request URI.
     * @return A representation of this object (i.e., a hyperlink to itself).
     */
    public static Link buildSelfLink(UriInfo info) {
        Link link = new Link();
        // info must not be null, because calling the builder on it throws a NullPointerException.
        UriBuilder uri = info.getAbsolutePathBuilder();
        link.setRel("self");
        link.setHref(uri.build());
        return link;
    }

    /**
     * Throw an exception if the optional HTTP session variable is not defined.
     * True is returned if the current session is defined.
     *
     * An exception is thrown so that the JAX-RS subsystem can generate the
     * matching HTTP response.
     *
     * @param session The current (optional) session object.
     * @return True if the session is authenticated.
     * @throws javax.ws.rs.NotAuthorizedException HTTP 401
     */
    public static boolean isSessionAuthenticated(HttpSession session)
        throws NotAuthorizedException {

        // Never returns false. A missing session or session ID throws, which JAX-RS turns into a
        // 401 response.
        if (session == null || session.getId() == null) {
            throw new NotAuthorizedException("HTTP 401 Unauthorized");
        }
        return true;
    }

    /**
     * A non-empty disposition name takes precedence, and any start and end dates are then ignored.
     * Otherwise both dates must parse and the end must be strictly later than the start to get the
     * custom query 20. Everything else, including null parameters, gives the default 0.
     */
    public static AuditLogQuery buildAuditLogQuery(
            String dispositionName,
            Attributes parameters) {
        
        // Build an audit log query. The default disposition is 0 (any).
        // A start and end date in the parameters give a custom (20) query.
        
        AuditLogQuery auditLogQuery = null;
        
        // Is the disposition name defined?
        if (dispositionName != null && dispositionName.length() > 0) {
            int disposition = AuditLogQuery.getDispositionByName(dispositionName);
            auditLogQuery = new AuditLogQuery(
                disposition,
                null,
                null,
                true,
                parameters);
            return auditLogQuery;
        }
        // Any exception here selects the default query. This covers a NullPointerException from
        // null parameters and a date that fails to parse.
        try {
            Any startDateAttribute = parameters.getAttribute("start_date");
            Any endDateAttribute = parameters.getAttribute("end_date");
            if (startDateAttribute != null && endDateAttribute != null) {
                Date startDate = JSONUtils.parse(startDateAttribute.getString());
                Date endDate = JSONUtils.parse(endDateAttribute.getString());
                // Equal dates are rejected too. For example, start 12:10 with end 12:05 gives the
                // default, and start 12:10 with end 12:15 gives 20.
                if (endDate.getTime() > startDate.getTime()) {
                    auditLogQuery = new AuditLogQuery(
                        20,
                        startDate,
                        endDate,
                        true,
                        parameters);

                    return auditLogQuery;
                }
            }
        } catch (Exception ignored) {
            // fall back to the default query
        }

        auditLogQuery = new AuditLogQuery(
            0,
            null,
            null,
            true,
            parameters);
        return auditLogQuery;
    }
    
    /**
     * The JaxRsApi's GET method accepts a few query parameters that enable
     * history to be queried within a range.
     * @param queryParams The request's query parameters; the names are
     * matched case-insensitively.
     * @return A history query based upon the query parameters.
     * @throws Exception if a numeric parameter or a date cannot be parsed.
     */
    public static HistoryQuery buildHistoryQuery(MultivaluedMap<String,String> queryParams) 
        throws Exception {

        HistoryQuery query = new HistoryQuery();
        // Defaults used when a parameter is absent: query type 1, options 2, one version, and no
        // first or last date.
        int queryType = 1;
        int queryOptions = 2;
        int versions = 1;
        Date first = null;
        Date last = null;
        for (String queryParameter : queryParams.keySet()) {
            // Only the first value of each parameter is read. Parameters without one are skipped,
            // so the default stands.
            if (queryParams.getFirst(queryParameter) == null) {
                continue;
            }
            // Names are matched in lower case, so "QueryType" and "querytype" both set the type.
            // If both appear, whichever the map yields last wins.
            String parameterName = queryParameter.toLowerCase();
            switch (parameterName) {
                case "querytype": {
                    String queryTypeText = queryParams.getFirst(queryParameter);
                    // A non-numeric value throws NumberFormatException out of the method, here and
                    // for the other numeric parameters.
                    queryType = Integer.parseInt(queryTypeText);
                    break;
                }    
                case "queryoptions": {
                    String queryOptionsText = queryParams.getFirst(queryParameter);
                    queryOptions = Integer.parseInt(queryOptionsText);
                    break;
                }     
                case "first": {
                    String firstText = queryParams.getFirst(queryParameter);
                    first = textToDate(firstText);
                    break;
                }    
                case "last": {
                    String lastText = queryParams.getFirst(queryParameter);
                    last = textToDate(lastText);
                    break;
                }
                case "versions": {
                    String versionsText = queryParams.getFirst(queryParameter);
                    versions = Integer.parseInt(versionsText);
                }
            }
        }
        // The query is built after the loop, so the order of the parameters does not matter.
        query = new HistoryQuery(queryType, queryOptions);
        query.setFirst(first);
        query.setLast(last);
        query.setVersions(versions);
        return query;
    }
    
    /**
     * Convert a date in text form to the internal Date form. The text can be 
     * either:
     * <ul>
     * <li> ISO8601 format, or
     * <li> the number of milliseconds since the epoch.
     * </ul>
     * This utility method handles both cases.
     * @param text A possible ISO8601 or long integer value
     * @return The parsed date, or the current date if text is null or empty.
     * @throws java.time.format.DateTimeParseException 
     */
    public static Date textToDate(String text) throws DateTimeParseException {
        
        // Null or empty text yields the current time.
        Date d = new Date(); // init date to now
        if (text == null) {
            return d;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        if (text.length() > 0) {
            try {
                // Any text that parses as a long is taken as milliseconds since the epoch. For
                // example, "1000" is one second after the epoch, and negative values lie before
                // it.
                Long epoch = Long.parseLong(text);
                d = new Date(epoch);
            } catch (NumberFormatException ex) {
                // might throw exception
                DateTimeFormatter formatter = new DateTimeFormatterBuilder()                
                        .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                        .optionalStart()
                        .appendOffset("+HH:MM", "+00:00")
                        .optionalEnd()
                        .optionalStart()
                        .appendOffset("+HHMM", "+0000")
                        .optionalEnd()
                        .optionalStart()
                        .appendOffset("+HH", "Z")
                        .optionalEnd()
                        .toFormatter();
                // Accepts an ISO local date-time with an optional offset written as +01:00, +0100,
                // +01 or Z. Text without an offset still parses, but Instant.from then throws a
                // DateTimeException because no instant can be fixed.
                TemporalAccessor ta = formatter.parse(text);
                Instant instant = Instant.from(ta);
                d = Date.from(instant);
            }
        }
        return d;
    }
}
