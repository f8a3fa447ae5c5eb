package com.dallara.web.interceptor;

import com.dallara.situate.AnyMap;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom JSON message body writer for the Situate objects a resource returns: anything that
 * encodes itself (JSONSupport) and Attributes (AnyMap), written with JSONUtils in UTF-8.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class VariableSetMessageBodyWriter implements MessageBodyWriter<Object> {

    private final static Log log = LogFactory.getLog(VariableSetMessageBodyWriter.class);

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        boolean isWriteable = (type != null)
                && (JSONSupport.class.isAssignableFrom(type) || AnyMap.class.isAssignableFrom(type));
        if (log.isDebugEnabled()) {
            String typeName = (type != null) ? type.getCanonicalName() : "N/A";
            log.debug("Is custom MessageBodyWriter writeable? " + isWriteable + " type = " + typeName);
        }
        return isWriteable;
    }

    @Override
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // the length is not known before writing
        return -1;
    }

    @Override
    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        String json;
        try {
            json = JSONUtils.convertToJSON(0, null, t);
        } catch (NoJSONMappingException e) {
            log.error("Unable to encode a " + type.getName() + " as json", e);
            throw new InternalServerErrorException(e);
        }
        entityStream.write(json.getBytes(StandardCharsets.UTF_8));
    }
}
