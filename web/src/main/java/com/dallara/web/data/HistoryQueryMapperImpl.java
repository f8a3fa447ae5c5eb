/*
 * Turns a JSON payload from an input stream into a HistoryQuery. read drains the stream into a
 * doubling byte buffer, parses it into a Jackson tree, and picks out five known top-level field
 * names. It passes the text of "first" and "last" to valueToDate, which accepts either epoch
 * milliseconds or an ISO-8601 date-time with an offset. Defaults fill in absent fields before the
 * HistoryQuery is built and its setters are applied.
 */
package com.dallara.web.data;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallara.situate.cmdb2.HistoryQuery;
import com.dallara.web.exception.MapperException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The HistoryQueryMapper is responsible to marshal the input json string into
 * an HistoryQuery object.
 * 
 */
public class HistoryQueryMapperImpl implements HistoryQueryMapper {
        
    private static final Log log = LogFactory.getLog(HistoryQueryMapperImpl.class);

    /**
     * A null or empty stream returns a HistoryQuery from the no-argument constructor. Otherwise,
     * missing fields fall back to queryType 1, queryOptions 2, null first and last, and versions
     * 0.
     */
    @Override
    public HistoryQuery read(InputStream instream) throws MapperException {
        log.debug("read() method to marshal into HistoryQuery object");
        HistoryQuery historyQuery = new HistoryQuery();
        if (instream == null) {
            log.warn("InputStream is null, returning empty HistoryQuery");
            return historyQuery;
        }
        // Allocate a buffer
        int capacity = 4 * 1024;
        byte[] buffer = new byte[capacity];
        int pos = 0;
        int count;
        do {
            // The buffer doubles only when it is full, so each read asks for at least one byte;
            // the loop ends when read returns -1.
            if (buffer.length - pos == 0) {
                // Increase buffer size
                byte[] newbuf = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, newbuf, 0, pos);
                buffer = newbuf;
            }
            // Reset before each read.
            count = 0;
            try {
                count = instream.read(buffer, pos, buffer.length - pos);
            } catch (Exception ex) {
                log.error("HistoryQueryMapper error reading input stream", ex);
                throw new MapperException(ex.getMessage(), ex);
            }
            if (count > 0) {
                pos += count;
            }
        } while (count > 0);

        if (log.isDebugEnabled()) {
            log.debug("Total payload: " + pos);
            String payload = new String(buffer, 0, pos);
            log.debug("HistoryQueryMapper: input payload = '" + payload + "'");
        }

        if (pos == 0) {
            return historyQuery;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, pos);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
            JsonNode root = mapper.readValue(bais, JsonNode.class);
            int queryType = 1;
            int queryOptions = 2;
            Date first = null;
            Date last = null;
            int versions = 0;
            // asInt turns a non-numeric value into 0 rather than failing, so "queryType":"x" gives
            // 0.
            Iterator<String> keys = root.fieldNames();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("queryType")) {
                    JsonNode node = root.findValue(key);
                    queryType = node.asInt();
                } else if (key.equals("queryOptions")) {
                    JsonNode node = root.findValue(key);
                    queryOptions = node.asInt();
                } else if (key.equals("first")) {
                    JsonNode node = root.findValue(key);
                    // Here asText turns a JSON null into the text "null", which fails both parses
                    // and ends as "Invalid date format". An empty string instead gives the current
                    // time.
                    first = valueToDate(node.asText());
                } else if (key.equals("last")) {
                    JsonNode node = root.findValue(key);
                    last = valueToDate(node.asText());
                } else if (key.equals("versions")) {
                    JsonNode node = root.findValue(key);
                    versions = node.asInt();
                } 
            }

            // Create HistoryQuery
            historyQuery = new HistoryQuery(queryType, queryOptions);
            // The constructor takes only type and options; first, last and versions are applied
            // afterwards, null dates included.
            historyQuery.setFirst(first);
            historyQuery.setLast(last);
            historyQuery.setVersions(versions);
            
        } catch (JsonParseException | JsonMappingException ex) {
            throw new MapperException(ex.getMessage(), ex);
        } catch (DateTimeException ex) {
            // Invalid date format
            throw new MapperException("Invalid date format", ex);
        } catch (IOException ex) {
            throw new MapperException(ex.getMessage(), ex);
        } finally {
            try {
                bais.close();
            } catch (IOException ex) {
            }
        }
        return historyQuery;
    }
    
    /**
     * The string value indicates an encoded date. We can either decode it into
     * a milliseconds since Jan 1, 1970, 00:00:00 GMT or an ISO encoded date
     * string "2019-07-02T00:10:53Z".
     * 
     * @param datevalue milliseconds or ISO date string
     * @return Date object
     */
    protected Date valueToDate(String datevalue) throws DateTimeParseException {
        // The current time is the result for null and for an empty string, since neither reaches a
        // parser.
        Date date = new Date(); // make it now() by default 
        if (datevalue == null) {
            return date;
        }
        
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        if (datevalue.length() > 0) {
            try {
                // Any text Long.parseLong accepts is read as epoch milliseconds: "0" is the epoch
                // itself and a negative value falls before it. Text outside the long range, or
                // with non-digits, moves on to the ISO parse.
                Long dateasLong = Long.parseLong(datevalue);
                date = new Date(dateasLong);
            } catch (NumberFormatException ex) {
                // Not a Long value, try ISO Date string                
                DateTimeFormatter fmt = new DateTimeFormatterBuilder()
                        .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                        .optionalStart().appendOffset("+HH:MM", "+00:00").optionalEnd()
                        .optionalStart().appendOffset("+HHMM", "+0000").optionalEnd()
                        .optionalStart().appendOffset("+HH", "Z").optionalEnd()
                        .toFormatter();
                // Each offset form is optional; "Z" is the no-offset text of the last form and
                // means a zero offset, while text such as "+02:00" matches the first. parse throws
                // DateTimeParseException for text it cannot match. Instant.from throws
                // DateTimeException when no offset was given, because a local date-time fixes no
                // instant. Neither exception is caught here.
                Instant instant = Instant.from(fmt.parse(datevalue));
                date = Date.from(instant);
            }
        }
        
        return date;
    }
}
