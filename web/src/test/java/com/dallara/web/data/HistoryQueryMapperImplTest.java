/*
 * Unit tests for HistoryQueryMapperImpl. They call read with a null stream, an empty payload,
 * missing fields, and dates that are unparseable or lack an offset. They also call valueToDate
 * directly with null, a valid ISO string and a malformed one. The read cases expect date problems
 * as MapperException with the message "Invalid date format". The direct valueToDate case expects
 * the raw DateTimeParseException, since only read wraps it.
 */
package com.dallara.web.data;

import com.dallara.situate.cmdb2.HistoryQuery;
import com.dallara.web.exception.MapperException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class HistoryQueryMapperImplTest {

    public HistoryQueryMapperImplTest() {
    }

    @BeforeClass
    public static void setUpClass() {
    }

    @AfterClass
    public static void tearDownClass() {
    }

    /**
     * Test of read method, of class HistoryQueryMapperImpl.
     */
    @Test
    public void testRead() throws Exception {
        System.out.println("--- read ---");
        byte[] payload;
        InputStream instream;
        HistoryQueryMapperImpl instance = new HistoryQueryMapperImpl();
        HistoryQuery result;
        
        instream = null;
        // A null stream returns before any parsing, so the result comes from HistoryQuery's
        // no-argument constructor.
        result = instance.read(instream);
        assertNotNull(result);
        // When an HistoryQuery object is created the default queryType is 1.
        assertEquals(1, result.getQueryType());
        
        payload = "".getBytes();
        // Zero bytes hit the pos == 0 check in read and return the same default object.
        result = instance.read(new ByteArrayInputStream(payload));
        assertNotNull(result);
        // When an HistoryQuery object is created the default queryType is 1.
        assertEquals(1, result.getQueryType());     
        
        System.out.println("\t 4. Missing queryType - return default of previous history item.");
        payload = ("{\"queryOptions\":2,"
                + "\"first\":\"2019-07-02T00:10:53Z\","
                + "\"last\":\"2019-07-12T00:10:53Z\"}")
                .getBytes();
        // With no queryType key, read passes its local default of 1 to the constructor.
        result = instance.read(new ByteArrayInputStream(payload));
        assertNotNull(result);
        // When an HistoryQuery object is created the default queryType is 1.
        assertEquals(1, result.getQueryType());
        
         System.out.println("\t 5. Missing queryOptions - return default of previous history item.");
        payload = ("{\"queryType\":1,"
                + "\"first\":\"2019-07-02T00:10:53Z\","
                + "\"last\":\"2019-07-12T00:10:53Z\"}")
                .getBytes();
        result = instance.read(new ByteArrayInputStream(payload));
        assertNotNull(result);
        
        assertEquals(1, result.getQueryType());
        // queryOptions is absent here, so the 2 comes from read's local default.
        assertEquals(2, result.getQueryOptions());
        
        System.out.println("\t 6. Invalid date format - return default of previous history item.");
        payload = ("{\"queryType\":1,\"queryOptions\":2,"
                + "\"first\":\"20190702T00:10:53Z\","   // missing "-"
                + "\"last\":\"2019-07-12T00:10:53Z\"}")
                .getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(payload);
        try {
            // The malformed "first" value makes valueToDate throw DateTimeParseException, which
            // read catches as DateTimeException and rewraps with a fixed message.
            result = instance.read(bais);
            fail("Exception expected");
        } catch (MapperException ex) {
            assertEquals("Invalid date format", ex.getMessage());
        }

        // A date-time without an offset fixes no instant and is refused the same way.
        try {
            instance.read(new ByteArrayInputStream("{\"first\":\"2019-07-02T00:10:53\"}".getBytes()));
            fail("Exception expected");
        } catch (MapperException ex) {
            assertEquals("Invalid date format", ex.getMessage());
        }
    }

    /**
     * Test of valueToDate method, of class HistoryQueryMapperImpl.
     */
    @Test
    public void testFieldToDate() throws Exception {
        System.out.println("---- fieldToDate ----");
        
        HistoryQueryMapperImpl instance = new HistoryQueryMapperImpl();
        
        // Null ISO Date String
        Date resultDate;
        
        // null skips both parsers and yields the current time, so only a non-null result is
        // checked.
        resultDate = instance.valueToDate(null);
        assertNotNull(resultDate);
        
        // Valid ISO date string
        resultDate = null;
        String content = "2019-07-02T00:10:53Z";
        resultDate = instance.valueToDate(content);
        
        assertNotNull(resultDate);
        System.out.println("date: " + resultDate);
        // The trailing Z matches the last optional offset form as a zero offset; the assertion
        // checks only that a Date was produced.
        assertTrue(resultDate.toString().length() > 0);

        try {
            content = "20190702T00:10:53Z"; // missing "-"
            // valueToDate does not wrap parse errors, so the DateTimeParseException arrives here
            // unchanged.
            resultDate = instance.valueToDate(content);
            fail("Exception expected");
        } catch (DateTimeParseException ex) {
            // The exception message starts with "Text"
            assertTrue(ex.getMessage().startsWith("Text"));
        }
    }
    
}
