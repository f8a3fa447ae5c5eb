/*
 * Unit tests for CIMapperImpl.read, covering a plain CI with populated, null and empty properties,
 * and a Relationship built when both ends are present. The assertions compare the output of
 * Attributes.toJSON as exact strings. They therefore depend on the order in which keys reach the
 * Attributes and on its JSON layout.
 */
package com.dallara.web.data;

import com.dallara.situate.Attributes;
import com.dallara.situate.cmdb2.CI;
import com.dallara.situate.cmdb2.Relationship;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class CIMapperImplTest {
    
    public CIMapperImplTest() {
    }

    @BeforeClass
    public static void setUpClass() {
    }
    
    @AfterClass
    public static void tearDownClass() {
    }
    
    /**
     * Test of read method, of class CIMapperImpl.
     */
    @Test
    public void testRead() throws Exception {
        System.out.println("--- read ---");
        byte[] payload;
        InputStream instream;
        CIMapperImpl instance = new CIMapperImpl();
        CI result;
        result = null;
        
        // The "clazz" entry is copied like any other string property, and read ignores "acl".
        // "update": 0 arrives as an Integer, and the expected toJSON text prints it unquoted.
        payload = "{ \"id\": \"_101\", \"typeName\": \"TestCI\", \"properties\": { \"clazz\": \"com.dallara.situate.Attributes\",\"name\": \"foo\", \"update\": 0, \"version\": \"xr-100\"}, \"acl\": null}".getBytes();
        instream = new ByteArrayInputStream(payload);
        result  = instance.read(instream);
        assertNotNull(result);
        assertEquals("TestCI", result.getTypeName());
        assertNotNull(result.getProperties());
        Attributes attributes = (Attributes) result.getProperties();
        assertNotNull(attributes);
        // The expected key order differs from the input order. fieldToAttributes copies keys in
        // HashMap iteration order, so this string fixes that order as well as toJSON's spacing.
        assertEquals("{ \"name\": \"foo\", \"update\": 0, \"clazz\": \"com.dallara.situate.Attributes\", \"version\": \"xr-100\" }", attributes.toJSON());
        
        // A JSON null for properties reads as a null map in fieldToAttributes, so the CI still
        // gets an empty Attributes, which prints as "{  }".
        payload = "{ \"id\": \"_101\", \"typeName\": \"TestCI\", \"properties\": null, \"acl\": null}".getBytes();
        instream = new ByteArrayInputStream(payload);
        result  = instance.read(instream);
        assertNotNull(result);
        assertEquals("TestCI", result.getTypeName());
        assertNotNull(result.getProperties());
        attributes = (Attributes) result.getProperties();
        assertNotNull(attributes);
        assertEquals("{  }", attributes.toJSON());
        
        // An empty object gives the same empty Attributes as a null one.
        payload = "{ \"id\": \"_101\", \"typeName\": \"TestCI\", \"properties\": {}, \"acl\": null}".getBytes();
        instream = new ByteArrayInputStream(payload);
        result  = instance.read(instream);
        assertNotNull(result);
        assertEquals("TestCI", result.getTypeName());
        assertNotNull(result.getProperties());
        attributes = (Attributes) result.getProperties();
        assertNotNull(attributes);
        assertEquals("{  }", attributes.toJSON());
    }
    
    /**
     * Test of read method, of class CIMapperImpl.
     */
    @Test
    public void testRead_Relationship() throws Exception {
        System.out.println("--- read CI Relationship ---");
        byte[] payload;
        InputStream instream;
        CIMapperImpl instance = new CIMapperImpl();
        Relationship result;
        result = null;
        
        // Both ends are non-empty strings, so read returns a Relationship and the cast below
        // succeeds. getFrom and getTo confirm the ends are not swapped, even though "to" comes
        // first in the payload.
        payload = "{ \"id\": \"_101\", \"typeName\": \"TestCI\", \"to\": \"#27:0\", \"from\":\"#49:0\", \"properties\": { \"clazz\": \"com.dallara.situate.Attributes\",\"name\": \"foo\", \"update\": 0, \"version\": \"xr-100\"}, \"acl\": null}".getBytes();
        instream = new ByteArrayInputStream(payload);
        result  = (Relationship) instance.read(instream);
        assertNotNull(result);
        assertEquals("TestCI", result.getTypeName());
        assertEquals("#49:0", result.getFrom());
        assertEquals("#27:0", result.getTo());
        assertNotNull(result.getProperties());
        Attributes attributes = (Attributes) result.getProperties();
        assertNotNull(attributes);
        assertEquals("{ \"name\": \"foo\", \"update\": 0, \"clazz\": \"com.dallara.situate.Attributes\", \"version\": \"xr-100\" }", attributes.toJSON());

        // Null ends, as in the documented example, give a plain CI; the top-level id wins over an
        // "id" inside properties that comes first.
        payload = "{ \"properties\": { \"id\": \"inner\" }, \"id\": \"_102\", \"typeName\": \"TestCI\", \"to\": null, \"from\": null}".getBytes();
        CI ci = instance.read(new ByteArrayInputStream(payload));
        assertFalse(ci instanceof Relationship);
        assertEquals("_102", ci.getId());
    }

}
