package com.dallara.web.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.web.exception.MapperException;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The AttributesMapperImpl marshals a json object into Attributes, one attribute per member:
 * a string stays a string, an integer becomes an int (or a long when it does not fit an int),
 * a fraction a double, true and false a boolean, null a null attribute, and a nested object
 * nested Attributes. A json array is not kept as a value; its member becomes a null attribute.
 */
public class AttributesMapperImpl implements AttributesMapper {

    private static final Log log = LogFactory.getLog(AttributesMapperImpl.class);

    @Override
    public Attributes read(InputStream instream) throws MapperException {
        log.debug("read() method to marshal into Attributes object");
        if (instream == null) {
            log.warn("InputStream is null, returning empty Attributes");
            return new Attributes();
        }
        JsonNode root;
        try {
            root = new ObjectMapper().readTree(instream);
        } catch (JsonProcessingException ex) {
            // The parser's message is kept so callers can see where the json failed.
            throw new MapperException(ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new MapperException(ex.getMessage(), ex);
        }
        // No payload at all gives empty Attributes.
        if (root == null || root.isMissingNode()) {
            return new Attributes();
        }
        if (!root.isObject()) {
            throw new MapperException("A json object is expected, found: " + root.getNodeType());
        }
        return toAttributes(root);
    }

    private Attributes toAttributes(JsonNode object) throws MapperException {
        Attributes attributes = new Attributes();
        for (Iterator<Map.Entry<String, JsonNode>> i = object.fields(); i.hasNext();) {
            Map.Entry<String, JsonNode> field = i.next();
            String key = field.getKey();
            JsonNode value = field.getValue();
            if (value.isTextual()) {
                attributes.setAttribute(key, value.textValue());
            } else if (value.isBoolean()) {
                attributes.setAttribute(key, value.booleanValue());
            } else if (value.isInt()) {
                attributes.setAttribute(key, value.intValue());
            } else if (value.isLong()) {
                attributes.setAttribute(key, value.longValue());
            } else if (value.isNumber()) {
                // fractions, and integers too large for a long
                attributes.setAttribute(key, value.doubleValue());
            } else if (value.isObject()) {
                try {
                    attributes.setAttribute(key, new Attribute(toAttributes(value)));
                } catch (NotSerializableException ex) {
                    throw new MapperException(ex.getMessage(), ex);
                }
            } else {
                // json null and arrays
                attributes.setAttribute(key, new Attribute());
            }
        }
        return attributes;
    }
}
