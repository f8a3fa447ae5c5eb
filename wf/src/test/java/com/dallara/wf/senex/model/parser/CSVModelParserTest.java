/*
 * Writes a three-row positions CSV and runs CSVModelParser.main on it with an empty mapping file
 * while System.out is captured. It then checks the printed JSON: positions are grouped by account
 * in first-seen order, dates in several formats come out as UTC instants, and option fields are
 * kept.
 */
package com.dallara.wf.senex.model.parser;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line tool: CSVModelParser <positions.csv> <mapping> prints the Onboard JSON. (A wrong
 * argument count exits 1 through System.exit inside main, so it is not run here.)
 */
public class CSVModelParserTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsPositionsGroupedByAccount() throws Exception
    {
        File csv = tmp.newFile("positions.csv");
        // Trade dates use three formats (M/d/yyyy, ISO date and dd.MM.yyyy HH:mm), and the BTC row
        // leaves Conversion Factor2 empty.
        Files.write(csv.toPath(), ("Account,Asset,Contract Year,Strike Price,Put Call,Instrument Type,Qty,Tax Acquired Date,Tax Cost/Share,Conversion Factor2\n"
                + "101,BTC,,,,C,1.5,3/7/2022,40000.00,\n"
                + "202,AAPL,12/17/2022,150,C,O,2,2022-01-04,3.25,100\n"
                + "101,ETH,,,,C,10,07.03.2022 14:05,2500,1\n").getBytes(StandardCharsets.UTF_8));

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is restored in finally, so an exception from main cannot leave output
        // redirected for later tests.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try
        {
            CSVModelParser.main(new String[] { csv.getPath(), tmp.newFile("mapping").getPath() });
        }
        finally
        {
            System.setOut(out);
        }

        JsonNode accounts = new ObjectMapper().readTree(buf.toString("UTF-8")).get("accounts");
        assertEquals(2, accounts.size());
        JsonNode a101 = accounts.get(0);
        assertEquals(101, a101.get("accountId").asInt());
        assertEquals(2, a101.get("positions").size());
        JsonNode btc = a101.get("positions").get(0);
        assertEquals("BTC", btc.get("instrument").asText());
        assertEquals("2022-03-07T00:00:00Z", btc.get("tradeDate").asText());
        // An empty Conversion Factor2 yields a conversion rate of zero.
        assertEquals(0, btc.get("conversionRate").decimalValue().signum());
        assertEquals("2022-03-07T14:05:00Z", a101.get("positions").get(1).get("tradeDate").asText());
        JsonNode aapl = accounts.get(1).get("positions").get(0);
        assertEquals(202, accounts.get(1).get("accountId").asInt());
        assertEquals("2022-12-17T00:00:00Z", aapl.get("contractDate").asText());
        assertEquals("C", aapl.get("putCall").asText());
        assertEquals(100, aapl.get("conversionRate").asInt());
    }
}
