/*
 * Turns a JSON payload from an input stream into a CI, or into a Relationship when the payload
 * names both ends. read drains the whole stream into a byte buffer that doubles as it fills,
 * parses it once into a Jackson tree, and walks only the top-level fields. The "properties" value
 * is handed to fieldToAttributes, which re-reads it as a map and copies its scalar values into an
 * Attributes set. Calls share nothing but the logger, and each call builds its own ObjectMapper.
 */
package com.dallara.web.data;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.cmdb2.CI;
import com.dallara.situate.cmdb2.Relationship;
import com.dallara.web.exception.MapperException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The CIMapperImpl is responsible to marshaling the input json string into an
 * CI object. The json is transformed into a json node tree where key/value
 * pairs are unraveled.
 *
 */
public class CIMapperImpl implements CIMapper {

    private static final Log log = LogFactory.getLog(CIMapperImpl.class);

    /**
     * A null stream and a stream with no bytes both return a CI from the no-argument constructor
     * rather than throwing. Read failures and parse failures are rethrown as MapperException
     * carrying the cause's message.
     */
    @Override
    public CI read(InputStream instream) throws MapperException {
        log.debug("read() method to marshal into CI object");
        CI item = new CI();
        if (instream == null) {
            log.warn("InputStream is null, returning empty CI");
            return item;
        }
        // InputStream should contain a json string of a single CI object
        // Allocate a buffer
        int capacity = 4 * 1024;
        byte[] buffer = new byte[capacity];
        int pos = 0;
        int count;
        do {
            // The buffer grows only when earlier reads filled it exactly, so each read asks for at
            // least one byte. For example, a 10000-byte payload grows the buffer from 4096 to 8192
            // to 16384; read then returns -1 and the loop stops with pos at 10000.
            if (buffer.length - pos == 0) {
                // Increase buffer size
                byte[] newbuf = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, newbuf, 0, pos);
                buffer = newbuf;
            }
            // Reset before each read.
            count = 0;
            try {
                // Any exception from the stream, checked or unchecked, is logged and wrapped in
                // MapperException.
                count = instream.read(buffer, pos, buffer.length - pos);
            } catch (Exception ex) {
                log.error("CIMapper error reading input stream", ex);
                throw new MapperException(ex.getMessage(), ex);
            }
            if (count > 0) {
                pos += count;
            }
        } while (count > 0);

        if (log.isDebugEnabled()) {
            log.debug("Total payload: " + pos);
            // This copy is built only when debug logging is on, because it turns the whole payload
            // into a String using the platform default charset.
            String payload = new String(buffer, 0, pos);
            log.debug("AttributesMapper: input payload = '" + payload + "'");
        }

        // The check comes after the debug log, so an empty payload is still logged with size 0,
        // and Jackson is never invoked for it.
        if (pos == 0) {
            return item;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, pos);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        try {
            JsonNode root = mapper.readValue(bais, JsonNode.class);
            // These are the values used when a field is absent: id and typeName stay empty
            // strings, attributes stays null, and both ends stay null, so the result is a plain
            // CI.
            String id = "";
            String typeName = "";
            String to = null;
            String from = null;
            Attributes attributes = null;
            // Values are fetched with root.get, so only top-level fields count, and an "id" nested
            // under properties does not replace the top-level one. Keys the loop does not test
            // for, such as "acl", are ignored.
            Iterator<String> keys = root.fieldNames();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("id")) {
                    JsonNode node = root.get(key);
                    id = node.asText();
                } else if (key.equals("typeName")) {
                    JsonNode node = root.get(key);
                    typeName = node.asText();
                } else if (key.equals("properties")) {
                    JsonNode node = root.get(key);
                    attributes = fieldToAttributes(node);
                } else if (key.equals("to")) {
                    JsonNode node = root.get(key);
                    // A JSON null end is kept as Java null rather than as asText's text form, so
                    // it cannot satisfy the Relationship check below.
                    to = node.isNull() ? null : node.asText();
                } else if (key.equals("from")) {
                    JsonNode node = root.get(key);
                    from = node.isNull() ? null : node.asText();
                }
            } // end while loop

            // Both ends must be non-null and non-empty. With only one end, or with an empty
            // string, the payload becomes a plain CI and the ends are dropped.
            if (to != null && to.length() > 0
                    && from != null && from.length() > 0) {
                item = new Relationship(id, typeName, attributes, from, to, null);
            } else {
                item = new CI(id, typeName, attributes, null);
            }
        } catch (JsonParseException | JsonMappingException ex) {
            throw new MapperException(ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new MapperException(ex.getMessage(), ex);
        } finally {
            try {
                bais.close();
            } catch (IOException ex) {
            }
        }
        return item;
    }

    /**
     * Serialises the node back to JSON and reads it as a HashMap, so Jackson chooses each value's
     * Java type: whole numbers that fit an int arrive as Integer, larger ones as Long, and
     * fractions as Double. A JSON null node reads as a null map and yields an empty Attributes. A
     * value that is neither an object nor null fails to read and also yields an empty Attributes,
     * after a warning.
     */
    private Attributes fieldToAttributes(JsonNode fieldNode) {
        Attributes attributes = new Attributes();
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String payload = fieldNode.toString();
        ByteArrayInputStream instream
                = new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8));
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = mapper.readValue(instream, HashMap.class);
            if (map != null) {
                // Add key/values to Attributes list
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    // Null and empty keys are skipped, so an object with "" as a key contributes
                    // nothing for it.
                    if (key == null || key.length() <= 0) {
                        continue;
                    }
                    Object valObj = map.get(key);
                    // Only the types tested below are copied; nested objects, arrays and whole
                    // numbers beyond the long range match no branch and are left out without
                    // notice.
                    if (valObj instanceof String) {
                        String value = (String) valObj;
                        attributes.setAttribute(key, value);
                    } else if (valObj == null) {
                        // A JSON null becomes an Attribute built with the no-argument constructor,
                        // so the key is still present in the result.
                        Attribute nullAttribute = new Attribute();
                        attributes.setAttribute(key, nullAttribute);
                    } else if (valObj instanceof Boolean) {
                        boolean value = (Boolean) valObj;
                        attributes.setAttribute(key, value);
                    } else if (valObj instanceof Integer) {
                        int value = (Integer) valObj;
                        attributes.setAttribute(key, value);
                    } else if (valObj instanceof Long) {
                        long value = (Long) valObj;
                        attributes.setAttribute(key, value);
                    } else if (valObj instanceof Double) {
                        double value = (Double) valObj;
                        attributes.setAttribute(key, value);
                    }
                }
            }
        } catch (IOException ioe) {
            // The failure happens in readValue before any key is copied, so the empty Attributes
            // is returned and the exception is not rethrown.
            log.warn("CIMapper failed to marshal json, unable to read input stream");
        }

        return attributes;
    }

}
