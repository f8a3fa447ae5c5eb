/*
 * Checks how WebApiHelper.buildAuditLogQuery chooses a disposition: 0 for the default query, the
 * looked-up value for a named disposition, and 20 when a start date earlier than the end date is
 * given. The one method marked @Test runs six scenarios in sequence, reusing the shared local
 * variables and the att1 start date across cases. The other methods carry only @Ignore and no
 * @Test, so the JUnit 4 runner does not execute them.
 */
package com.dallara.web.utils;

import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.audit.AuditLogQuery;
import com.dallara.situate.cmdb2.HistoryQuery;
import com.dallara.web.model.Link;

import java.util.Date;

import javax.servlet.http.HttpSession;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Unit tests to verify the WebApiHelper static class.
 */
public class WebApiHelperTest {
    
    public WebApiHelperTest() {
    }

    @BeforeClass
    public static void setUpClass() {
    }

    @AfterClass
    public static void tearDownClass() {
    }

    
    @Ignore
    public void testBuildResourceLink() {
        System.out.println("buildResourceLink");
        
        UriInfo info = null;
        String id = "";
        String aRel = "";
        Link expResult = null;
        Link result = WebApiHelper.buildResourceLink(info, id, aRel);
        assertEquals(expResult, result);
        // Not yet fully implemented
        fail("The test case is a prototype.");
    }

    
    @Ignore
    public void testBuildSelfLink() {
        System.out.println("buildSelfLink");
        
        UriInfo info = null;
        Link expResult = null;
        Link result = WebApiHelper.buildSelfLink(info);
        assertEquals(expResult, result);
        // Not yet fully implemented
        fail("The test case is a prototype.");
    }

    
    @Ignore
    public void testIsSessionAuthenticated() {
        System.out.println("isSessionAuthenticated");
        
        HttpSession session = null;
        boolean expResult = false;
        boolean result = WebApiHelper.isSessionAuthenticated(session);
        assertEquals(expResult, result);
        // Not yet fully implemented
        fail("The test case is a prototype.");
    }

    
    @Test
    public void testBuildAuditLogQuery() {
        System.out.println("--- buildAuditLogQuery ---");
        
        AuditLogQuery resultA;
        
        String dispositionName;
        Attributes parameters;
        long expectedDisposition;
        
        // Exercise different combinations of valid and invalid disposition 
        // and attributes
        
        // 1. Empty disposition and null parameters
        System.out.println("\t--- 1. Null disposition and null attributes");
        // An empty name skips the lookup branch; with null parameters the getAttribute call then
        // throws a NullPointerException, which the helper's catch-all swallows, so the default
        // disposition 0 is returned.
        expectedDisposition = 0L;
        dispositionName = "";
        parameters = null;
        resultA = WebApiHelper.buildAuditLogQuery(dispositionName, parameters);
        assertNotNull(resultA);
        assertEquals(expectedDisposition, resultA.getDisposition());

        // 2. Invalid disposition
        System.out.println("\t--- 2. Disposition is invalid");
        // The test expects an unrecognised name to map to disposition 0 through
        // AuditLogQuery.getDispositionByName.
        expectedDisposition = 0L;
        dispositionName = "foobar"; // invalid
        parameters = null;
        resultA = WebApiHelper.buildAuditLogQuery(dispositionName, parameters);
        assertNotNull(resultA);
        assertEquals(expectedDisposition, resultA.getDisposition());
        
        // 3. Valid disposition
        System.out.println("\t--- 3. A valid disposition");
        // Any non-empty name returns straight from the lookup branch, so the parameters are never
        // read here and null is harmless.
        expectedDisposition = 1L;
        dispositionName = "yesterday"; // valid
        parameters = null;
        resultA = WebApiHelper.buildAuditLogQuery(dispositionName, parameters);
        assertNotNull(resultA);
        assertEquals(expectedDisposition, resultA.getDisposition());
        
        // 4. Valid disposition, but different case
        System.out.println("\t--- 4. A valid disposition but different case");
        // Same expected value as "yesterday", so the test requires the name lookup to ignore
        // letter case.
        expectedDisposition = 1L;
        dispositionName = "YesterdaY"; // valid
        parameters = null;
        resultA = WebApiHelper.buildAuditLogQuery(dispositionName, parameters);
        assertNotNull(resultA);
        assertEquals(expectedDisposition, resultA.getDisposition());
        
        // 5. Disposition null and invalid start and end dates
        System.out.println("\t--- 5. Null disposition, invalid attributes");
        expectedDisposition = 0L;
        dispositionName = null; // invalid
        parameters = new Attributes();
        // With a null name the date branch runs, but it needs both start_date and end_date; this
        // Attributes holds only a start date, so the end attribute is null and the default 0
        // results.
        Attribute att1 = new Attribute("2018-01-19T12:10:00Z");
        parameters.setAttribute("start_date", att1);
        // found start date, but end date is undefined  
        resultA = WebApiHelper.buildAuditLogQuery(dispositionName, parameters);
        assertNotNull(resultA);
        assertEquals(expectedDisposition, resultA.getDisposition());
        // The mirror case: only end_date is present, so the both-dates check fails again and
        // disposition 0 is returned.
        Attribute att2 = new Attribute("2018-01-19T12:05:00Z");
        parameters = new Attributes();
        parameters.setAttribute("end_date", att2);
        // found end date, but start date is undefined  
        resultA = WebApiHelper.buildAuditLogQuery(dispositionName, parameters);
        assertNotNull(resultA);
        assertEquals(expectedDisposition, resultA.getDisposition());
        // end date is earlier than start date  
        parameters.setAttribute("start_date", att1);
        // Now both dates exist, but end 12:05 is earlier than start 12:10, so endDate.getTime() >
        // startDate.getTime() is false and the query falls back to 0.
        resultA = WebApiHelper.buildAuditLogQuery(dispositionName, parameters);
        assertNotNull(resultA);
        assertEquals(expectedDisposition, resultA.getDisposition());

        // 6. Valid start and end dates give a custom disposition
        System.out.println("\t--- 6. Use valid start and end dates - custom");
        // attributes represent a valid start and end date 
        expectedDisposition = 20L;
        // A null name behaves like an empty one, since the helper checks for null before testing
        // the length.
        dispositionName = null; // invalid
        Attribute att3 = new Attribute("2018-01-19T12:15:00Z");
        parameters = new Attributes();
        parameters.setAttribute("start_date", att1);
        parameters.setAttribute("end_date", att3);
        // Start 12:10 from att1 and end 12:15 from att3 put the end five minutes after the start,
        // so the helper builds the custom query with disposition 20.
        resultA = WebApiHelper.buildAuditLogQuery(dispositionName, parameters);
        assertNotNull(resultA);
        assertEquals(expectedDisposition, resultA.getDisposition());
        
    }

    
    @Ignore
    public void testBuildHistoryQuery() {
        System.out.println("buildHistoryQuery");
        
        MultivaluedMap<String,String> queryParams = null;
        HistoryQuery expResult = null;
        // Not yet fully implemented
        fail("The test case is a prototype.");
    }

    
    @Ignore
    public void testTextToDate() {
        System.out.println("textToDate");
        
        String text = "";
        Date expResult = null;
        Date result = WebApiHelper.textToDate(text);
        assertEquals(expResult, result);
        // Not yet fully implemented
        fail("The test case is a prototype.");
    }
    
}
