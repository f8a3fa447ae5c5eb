/*
 * Unit tests for AttributesMapperImpl.read, which returns an Attributes set built from a JSON
 * object in an input stream. The cases cover a null stream, an empty object, string values, whole
 * and fractional numbers, the literals null, true and false, an empty array, and malformed JSON.
 * They check the type each value is stored as and, for bad input, the MapperException message.
 * Each case builds a fresh ByteArrayInputStream from a UTF-8 string, because a stream can be read
 * through only once.
 */
package com.dallara.web.data;

import com.dallara.situate.Attributes;
import com.dallara.web.exception.MapperException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

import static org.junit.Assert.*;

public class AttributesMapperTest {
    
    public AttributesMapperTest() {
    }

    @BeforeClass
    public static void setUpClass() {
    }
    
    @AfterClass
    public static void tearDownClass() {
    }
    
    @Before
    public void setUp() {
    }
    
    @After
    public void tearDown() {
    }

    /**
     * Test of read method, of class AttributesMapperImpl.
     */
    @Test
    public void testRead() throws Exception {
        System.out.println("--- read ---");
        byte[] payload;
        InputStream instream;
        System.out.println("\t1. Input stream is null");
        instream = null;
        AttributesMapperImpl instance = new AttributesMapperImpl();
        // A null stream must still give a non-null Attributes rather than an exception.
        Attributes result = instance.read(instream);
        assertNotNull(result);
        
        System.out.println("\t3. Not valid map");
        // For these payloads only a non-null result is asserted, so they check that read does not
        // throw, not what it stores.
        payload = "{}".getBytes(StandardCharsets.UTF_8);
        instream = new ByteArrayInputStream(payload);
        result = instance.read(instream);
        assertNotNull(result);
        
        System.out.println("\t4. Create a single key and value");
        payload = "{ \"name\":\"foo\" }".getBytes(StandardCharsets.UTF_8);
        instream = new ByteArrayInputStream(payload);
        result = instance.read(instream);
        assertNotNull(result);
        
        System.out.println("\t5. Multiple key/value pairs");
        payload = "{ \"name\":\"foo\", \"color\":\"green\" }".getBytes(StandardCharsets.UTF_8);
        instream = new ByteArrayInputStream(payload);
        result = instance.read(instream);
        assertNotNull(result);
    }
    
    /**
     * Test of read method, of class AttributesMapperImpl.
     */
    @Test
    public void testRead_json_number() throws Exception {
        System.out.println("--- read json number ---");
        AttributesMapperImpl instance = new AttributesMapperImpl();
        byte[] payload;
        InputStream instream;
        Attributes result;
        System.out.println("\t1. Value is a json no fraction number");
        // The value 1 fits an int, so the test expects it back through getInt32.
        payload = "{ \"age\":1 }".getBytes(StandardCharsets.UTF_8);
        instream = new ByteArrayInputStream(payload);
        result = instance.read(instream);
        assertNotNull(result);
        assertEquals(1, result.getAttribute("age").getInt32());
        
        System.out.println("\t2. Value is a json no fraction long number");
        // Current epoch milliseconds exceed the int range, so this value must come back through
        // getInt64 without loss.
        Long now = Calendar.getInstance().getTimeInMillis();
        String json = "{ \"timeInMillis\":" + now + " }";
        payload = json.getBytes(StandardCharsets.UTF_8);
        instream = new ByteArrayInputStream(payload);
        result = instance.read(instream);
        assertNotNull(result);
        assertEquals(now.longValue(), result.getAttribute("timeInMillis").getInt64());
        
        System.out.println("\t3. Value is a json fraction number");
        // 20.5 is exactly representable as a double, which is why a delta of 0.0 is enough.
        payload = "{ \"fraction\":20.5 }".getBytes(StandardCharsets.UTF_8);
        instream = new ByteArrayInputStream(payload);
        result = instance.read(instream);
        assertNotNull(result);
        assertEquals(20.5, result.getAttribute("fraction").getDouble(), 0.0);
    }
    
    /**
     * Test of read method, of class AttributesMapperImpl.
     */
    @Test
    public void testRead_json_literal() throws Exception {
        System.out.println("--- read json literals ---");
        AttributesMapperImpl instance = new AttributesMapperImpl();
        byte[] payload;
        InputStream instream;
        Attributes result;
        System.out.println("\t1. Value is a json literal null");
        // The tests expect type code 1 for a JSON null and 2 for both boolean literals, compared
        // as plain integers.
        payload = "{ \"name\":null }".getBytes(StandardCharsets.UTF_8);
        instream = new ByteArrayInputStream(payload);
        result = instance.read(instream);
        assertNotNull(result);
        assertEquals(1, result.getAttribute("name").getType());

        System.out.println("\t2. Value is a json literal true");
        payload = "{ \"name\":true }".getBytes(StandardCharsets.UTF_8);
        instream = new ByteArrayInputStream(payload);
        result = instance.read(instream);
        assertNotNull(result);
        assertEquals(2, result.getAttribute("name").getType());
        assertTrue(result.getAttribute("name").getBoolean());
        
        System.out.println("\t3. Value is a json literal false");
        payload = "{ \"name\":false }".getBytes(StandardCharsets.UTF_8);
        instream = new ByteArrayInputStream(payload);
        result = instance.read(instream);
        assertNotNull(result);
        assertEquals(2, result.getAttribute("name").getType());
        assertFalse(result.getAttribute("name").getBoolean());
    }
    
    /**
     * Test of read method, of class AttributesMapperImpl.
     */
    @Ignore
    public void testRead_json_array() throws Exception {
        // This method is marked @Ignore but has no @Test, so JUnit 4 neither runs nor reports it,
        // and its expectation of type 1 for an empty array goes unchecked.
        System.out.println("--- read json array ---");
        AttributesMapperImpl instance = new AttributesMapperImpl();
        byte[] payload;
        InputStream instream;
        Attributes result;

        System.out.println("\t1. Value is a json literal empty array");
        payload = "{\"foo\":[]}".getBytes(StandardCharsets.UTF_8);
        instream = new ByteArrayInputStream(payload);
        result = instance.read(instream);
        assertNotNull(result);
        assertEquals(1, result.getAttribute("foo").getType());
    }
    
    /**
     * Test of read method, of class AttributesMapperImpl.
     */
    @Test
    public void testRead_invalid_json() throws Exception {
        System.out.println("--- read invalid json ---");
        AttributesMapperImpl instance = new AttributesMapperImpl();
        byte[] payload;
        InputStream instream;
        
        System.out.println("\t1. Key name should not use single quotes");
        // Single-quoted field names are not standard JSON. fail is reached only if read returns
        // normally, so the case passes only when MapperException is thrown with a message
        // beginning "Unexpected character".
        payload = "{ 'name': \"foobar\" }".getBytes(StandardCharsets.UTF_8);
        instream = new ByteArrayInputStream(payload);
        try {
            Attributes result = instance.read(instream);
            fail("Exception expected");
        } catch (MapperException ex) {
            assertEquals(true, ex.getMessage().startsWith("Unexpected character"));
        }
        
    }

}
