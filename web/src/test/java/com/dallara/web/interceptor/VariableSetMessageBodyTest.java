/*
 * Builds the gateway's Guice injector once, takes the JSON message body reader and writer from it,
 * and calls them directly with no server running. Every decode goes through read(), which first
 * asserts that the reader accepts the type for application/json and then feeds it a UTF-8 byte
 * stream. The writer test checks that encoded output comes back through the same reader as an
 * equal CI.
 */
package com.dallara.web.interceptor;

import com.dallara.situate.Attributes;
import com.dallara.situate.cmdb2.CI;
import com.dallara.situate.cmdb2.HistoryQuery;
import com.dallara.situate.cmdb2.Relationship;
import com.dallara.situate.dommgr.UserData2;
import com.dallara.web.server.ApplicationServletModule;
import com.dallara.web.server.GatewayConfig;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The JSON body reader and writer as the gateway's Guice module binds them for RESTEasy.
 */
public class VariableSetMessageBodyTest {

    private static VariableSetMessageBodyReader reader;
    private static VariableSetMessageBodyWriter writer;

    @BeforeClass
    public static void setUpClass() {
        Injector injector = Guice.createInjector(new ApplicationServletModule(null, new GatewayConfig(), null));
        // getInstance returns the objects Guice builds from the module's bindings, so the test
        // covers whatever mappers the module injects into them.
        reader = injector.getInstance(VariableSetMessageBodyReader.class);
        writer = injector.getInstance(VariableSetMessageBodyWriter.class);
    }

    @Test
    public void readerDecodesEachBodyTypeWithItsMapper() throws Exception {
        // The JSON number 8080 must come back readable through getInt32.
        Attributes attrs = (Attributes) read(Attributes.class, "{\"name\":\"web1\",\"port\":8080}");
        assertEquals("web1", attrs.getAttribute("name").getString());
        assertEquals(8080, attrs.getAttribute("port").getInt32());

        // An object with id, typeName and properties decodes to a plain CI. An object with from
        // and to decodes to the Relationship subtype, so the reader picks the subclass from the
        // body's fields and not from the requested class.
        CI ci = (CI) read(CI.class, "{\"id\":\"_1\",\"typeName\":\"Server\",\"properties\":{\"name\":\"web1\"}}");
        assertFalse(ci instanceof Relationship);
        assertEquals("Server", ci.getTypeName());
        assertTrue(read(CI.class, "{\"typeName\":\"runsOn\",\"from\":\"_1\",\"to\":\"_2\"}") instanceof Relationship);

        // first is given as a number and last as a string, and both must be accepted. Only
        // queryType and queryOptions are asserted.
        HistoryQuery hq = (HistoryQuery) read(HistoryQuery.class,
                "{\"queryType\":3,\"queryOptions\":1,\"first\":1562026253000,\"last\":\"2019-07-12T00:10:53Z\"}");
        assertEquals(3, hq.getQueryType());
        assertEquals(1, hq.getQueryOptions());

        // a mapper's refusal and malformed json are errors of the request
        try {
            // A non-date string for first must surface as a WebApplicationException of any
            // subtype. The empty catch is the passing path.
            read(HistoryQuery.class, "{\"first\":\"July 2nd\"}");
            fail("bad date");
        } catch (WebApplicationException expected) {
        }
        try {
            // Truncated JSON must raise the narrower BadRequestException.
            read(UserData2.class, "{\"name\":");
            fail("malformed json");
        } catch (BadRequestException expected) {
        }
        // String is not among the handled types, so the reader declines it even for
        // application/json.
        assertFalse(reader.isReadable(String.class, String.class, null, MediaType.APPLICATION_JSON_TYPE));
    }

    @Test
    public void writerEncodesJsonSupportResults() throws Exception {
        Attributes props = new Attributes();
        props.setAttribute("name", "web1");
        CI ci = new CI("_7", "Server", props, null);
        assertTrue(writer.isWriteable(CI.class, CI.class, null, MediaType.APPLICATION_JSON_TYPE));
        assertTrue(writer.isWriteable(Attributes.class, Attributes.class, null, MediaType.APPLICATION_JSON_TYPE));
        assertFalse(writer.isWriteable(String.class, String.class, null, MediaType.APPLICATION_JSON_TYPE));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeTo(ci, CI.class, CI.class, null, MediaType.APPLICATION_JSON_TYPE, null, out);
        // The writer's bytes are decoded as UTF-8, which is the same encoding read uses, and then
        // decoded back.
        CI back = (CI) read(CI.class, out.toString("UTF-8"));
        assertEquals("_7", back.getId());
        assertEquals("Server", back.getTypeName());
        assertEquals("web1", ((Attributes) back.getProperties()).getAttribute("name").getString());
    }

    /**
     * The unchecked warning comes from the raw Class cast that readFrom's generic type parameter
     * requires.
     */
    @SuppressWarnings("unchecked")
    private static Object read(Class<?> type, String json) throws Exception {
        // This mirrors the container, which calls readFrom only after isReadable has accepted the
        // type.
        assertTrue(reader.isReadable(type, type, null, MediaType.APPLICATION_JSON_TYPE));
        return reader.readFrom((Class) type, type, null, MediaType.APPLICATION_JSON_TYPE, null,
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }
}
