/*
 * Runs the Senex accounting operations of SNXTask against a new database for each test.
 * createDatabase loads the bundled schema and a small set of reference rows: one entity, one
 * account, one exchange, USD and BTC, ledger accounts and fee rules. It points the three endpoints
 * at that database and builds the data model over it; dropDatabase closes the model's connectors
 * before dropping the database. Each test feeds trades, transactions or quotes through a session
 * opened on dm and commits it. It then reads the affected tables back as pipe-joined text through
 * rows, so expected values are compared as strings at the columns' scale.
 */
package com.dallara.wf.senex;

import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.CVariableSet;
import com.dallara.situate.sel.Parser;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.DailyPNLConfig;
import com.dallara.wf.dbtools.EndpointTools;
import com.dallara.wf.senex.model.parser.ModelParserException;
import com.dallara.wf.senex.report.ReportDataGenerator;
import com.dallara.wf.senex.report.model.parser.ReportModelParser;
import com.dallara.wf.senex.rt.RealizedTradesSession;
import com.dallara.wf.task.DailyPNL;
import com.dallara.wf.task.SNXTask;
import com.dallara.wf.task.WfEngine;
import com.dallara.wf.var.api.Senex;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.Instrument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Senex jobs against MariaDB (127.0.0.1:3306, user test) loaded with the shipped schema: the data model is created
 * for the running manager (its licence gate keeps the server from starting it), its endpoints "clarity",
 * "clarityMarketData" and "master" point at a fresh database, and the SNXTask operations run on it.
 */
@RunWith(WfEngine.Runner.class)
public class SenexJobsTest {

    /**
     * Name of the per-test database; sql, rows and the endpoint URIs all append it to MARIADB, and
     * dropDatabase removes it at the end.
     */
    private String db;
    /**
     * Data model built in createDatabase over the clarity connector; every session in the tests is
     * opened from it, and dropDatabase closes its three connectors.
     */
    private DataModelImpl dm;
    /**
     * Its operations are called directly rather than through a workflow; it shares dm and writes
     * its debug log into taskLog.
     */
    private SNXTask task;
    /**
     * Receives the task's debug log and every session's output stream in memory; no assertion
     * reads it.
     */
    private final ByteArrayOutputStream taskLog = new ByteArrayOutputStream();

    static final Date T0 = new Date(1609459200000L);      // 2021-01-01T00:00:00Z
    /**
     * One day (86 400 000 ms) after T0. [T0, T1] is the window every session is opened on; trade 2
     * of testImportTrades is stamped after T1 and leaves no rows.
     */
    static final Date T1 = new Date(1609459200000L + 86400000L);

    /**
     * Runs before every test, so each test starts from the same reference rows. The endpoints and
     * passwords are registered before DataModelImpl is built and the connector fetched, since that
     * fetch opens the clarity endpoint.
     */
    @Before
    public void createDatabase() throws Exception {
        db = WfEngine.createDatabase("t9_");
        String schema;
        try (InputStream in = getClass().getResourceAsStream("/senex/schema.sql");
                Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // resource as one token.
            schema = sc.next();
        }
        // Comment lines are blanked before splitting on semicolons, so text in a comment does not
        // join a statement; empty fragments, such as the one after the last semicolon, are skipped
        // by sql.
        sql(schema.replaceAll("(?m)^--.*$", "").split(";"));
        // GLAcctMaster IDs 1 to 9 are the accounts the ledger assertions below expect: cash 1,
        // crypto cost 2, realized 3, unrealized 4, transfers 6, fees 7, income 8 and unknown
        // transfers 9. ExchFeeGLAcct sends exchange 1's trading, deposit and interest fees to 7, 6
        // and 8 with methods F, T and I.
        sql("INSERT INTO EntityMaster (ID, DisplayName, EODTime, EODTimezone) VALUES (1, 'Fund', '00:00', 'UTC')",
            "INSERT INTO AccountMaster (ID, EntityID, TradeAcctNum, TradeAcctCode, TradeAcctName) VALUES (1, 1, 'A1', 'A1', 'Main')",
            "INSERT INTO ExchangeMaster (ID, ExchName) VALUES (1, 'Deribit')",
            "INSERT INTO CurrencyMaster (ID, CurrCode, CurrName, RecDesc, InstrID, IsBaseCCY, IsCrypto) VALUES (1, 'USD', 'USD', 'US Dollar', 1, 1, 0), (2, 'BTC', 'BTC', 'Bitcoin', 2, 0, 1)",
            "INSERT INTO InstrMaster (ID, ShortName, LongName, RecDesc, InstrTypeCodeID, TradeCurrCodeID, IncomeCurrCodeID, QuoteInstrID, Multiplier) VALUES "
                + "(1, 'USD', 'US Dollar', 'USD', 13, 1, 1, 1, 1), (2, 'BTC', 'Bitcoin', 'BTC', 13, 2, 1, 2, 1)",
            "INSERT INTO ExchInstr (ExchID, Instrument, InstrTypeID, InstrID) VALUES (1, 'BTC', 13, 2), (1, 'USD', 13, 1)",
            "INSERT INTO GLAcctMaster (ID, Name, RecDesc, GLAcctTypeID, IsDefAsset, IsDetail) VALUES "
                + "(1, 'Cash', 'DefAsset', 2, 1, 1), (2, 'Crypto cost', 'CryptoLongCost', 2, 0, 1), (3, 'Realized', 'RlzCrypto', 4, 0, 1), "
                + "(4, 'Unrealized', 'UnrCrypto', 4, 0, 1), (5, 'Equity', 'InitialEquity', 3, 0, 1), (6, 'Transfers', 'EquityTransfers', 3, 0, 1), "
                + "(7, 'Fees', 'TradingFees', 5, 0, 1), (8, 'Income', 'Interest', 4, 0, 1), (9, 'Unknown transfers', 'EqXferUnk', 3, 0, 1)",
            "INSERT INTO GLKeyMap (SysValue, Descr, GLAcct1ID, GLAcct2ID) VALUES ('MtmCryptoCurLong', 'Crypto M2M', 2, 4),"
                + " ('SvCryptoCur', 'Crypto settle value', 2, 1)",
            "INSERT INTO ExchFeeGLAcct (ExchID, Fee, Sign, Method, RealizedGLAcctNumID, UnrealizedGLAcctNumID, IsCredit) VALUES"
                + " (1, 'trading', 'B', 'F', 7, 7, 0), (1, 'deposit', 'B', 'T', 6, 6, 1), (1, 'interest', 'B', 'I', 8, 8, 0)");
        // All three endpoints point at the same database, so whatever the task writes through any
        // of them is visible to rows over one connection.
        String[] ids = { "clarity", "clarityMarketData", "master" };
        for (String id : ids) {
            endpoint(id, "name", id, "type", "jdbc", "uri", MARIADB + db, "login", "test");
            password("E-" + id + "-password", "test");
        }
        DataModelImpl.unitTest = true;
        dm = new DataModelImpl(mgr());
        TaskStatus ts = new TaskStatus(TaskStatus.RUNNING);
        // The connector is fetched for the clarity endpoint with a no-op consumer and a RUNNING
        // status; the assertion that follows confirms the model kept it.
        dm.initForTesting(EndpointTools.getConnector(mgr(), null, null, s -> { }, "clarity", ts));
        assertNotNull(dm.getConnector());
        task = new SNXTask();
        task.setDataModel(dm);
        // Autoflush is on, so each println reaches taskLog at once.
        task.setDebugTaskLog(new PrintStream(taskLog, true, "UTF-8"));
    }

    /**
     * Closes whichever of the model's connectors exist before dropping the database. dm is still
     * null if createDatabase failed before constructing it, and a null connector is skipped.
     */
    @After
    public void dropDatabase() throws Exception {
        if (dm != null)
            for (DatabaseConnector c : new DatabaseConnector[] { dm.getConnector(), dm.getQuoteConnector(), dm.getMasterConnector() })
                if (c != null)
                    c.close();
        WfEngine.dropDatabase(db);
    }

    /**
     * Runs each non-blank statement with executeUpdate on a new connection, so it serves DDL and
     * DML but not queries. The first failing statement ends the loop, and try-with-resources
     * closes the connection either way.
     */
    void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(MARIADB + db, "test", "test"); Statement s = c.createStatement()) {
            for (String q : statements)
                if (!q.trim().isEmpty())
                    s.executeUpdate(q);
        }
    }

    /**
     * Returns each row as its column values joined by '|' in select order, e.g.
     * B|2.000000000000|100.000000000000. A SQL NULL becomes the text null, and decimals keep the
     * column's scale, which is why the expectations carry twelve places.
     */
    List<String> rows(String query) throws Exception {
        List<String> r = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(MARIADB + db, "test", "test"); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(query)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= n; i++)
                    b.append(i > 1 ? "|" : "").append(rs.getString(i));
                r.add(b.toString());
            }
        }
        return r;
    }

    static CAnyArray json(String text) throws Exception {
        // The parse result is cast to an array, so the text must be a JSON array; every caller
        // wraps its objects in brackets.
        return (CAnyArray) new Parser("input", text, (CVariableSet) null).parseJSON().getExpressionResult().getArray();
    }

    /**
     * Builds one filled BTC trade on exchange 1 with a 0.5 USD trading fee. Tests adapt it with
     * replace: filled to partial, currency to option, BTC to BTC-C, or the fee asset USD to EUR.
     */
    static String trade(String order, String side, String qty, String price, String time) {
        return "{\"exchange\": 1, \"orderId\": \"" + order + "\", \"clientOrderId\": \"c" + order + "\", \"instrumentType\": \"currency\","
                + " \"timestamp\": \"" + time + "\", \"price\": \"" + price + "\", \"side\": \"" + side + "\", \"status\": \"filled\","
                + " \"instrument\": \"BTC\", \"displayInstrument\": \"BTC\", \"quantity\": \"" + qty + "\","
                + " \"putCall\": null, \"contractDate\": null, \"strike\": null,"
                + " \"fees\": {\"trading\": {\"fee\": \"0.5\", \"asset\": \"USD\"}}}";
    }

    /**
     * Opens an import session on [T0, T1], imports the joined trades and commits. close runs in
     * finally, so a failing import never reaches commit; testImportTrades relies on this when it
     * counts MainTrade rows after a bad batch.
     */
    void importTrades(String... trades) throws Exception {
        ImportSession is = dm.startImport(new PrintStream(taskLog, true, "UTF-8"), T0, T1, 1);
        try {
            task.doImportTrades(is, json("[" + String.join(",", trades) + "]"), 0, 1, 1);
            is.commit();
        } finally {
            is.close();
        }
    }

    /** Op 3: JSON trades become MainTrade, OpenTrade, OpenTradeFee and fee ledger rows; a malformed trade names its line. */
    @Test
    public void testImportTrades() throws Exception {
        importTrades(trade("1", "buy", "2", "100", "2021-01-01T01:00:00Z"), trade("2", "buy", "1", "90", "2021-01-02T01:00:00Z"));
        assertEquals(Arrays.asList("B|2.000000000000|100.000000000000"), rows("SELECT BuySell, FilledQty, DecimalPrice FROM MainTrade"));
        assertEquals(Arrays.asList("2.000000000000"), rows("SELECT OpenQty FROM OpenTrade"));
        // The 0.5 fee is stored negative in native terms and routed to account 7 by the trading
        // rule in ExchFeeGLAcct.
        assertEquals(Arrays.asList("trading|-0.500000000000|7"), rows("SELECT Fee, NativeAmount, RealizedAccountID FROM OpenTradeFee"));
        // The fee posts as a balanced pair: cash (1) takes -0.5 and fees (7) take 0.5, both with
        // source IM.
        assertEquals(Arrays.asList("1|-0.500000000000|IM", "7|0.500000000000|IM"),
                rows("SELECT GLAcctNumID, NativeAmount, Source FROM GeneralLedger ORDER BY ID"));
        try {
            // The leading newline puts the bad object on the second line of the array text, which
            // is the 2 in the expected message.
            importTrades(trade("3", "buy", "1", "90", "2021-01-01T02:00:00Z"), "\n{\"exchange\": 1}");
            fail("a trade without orderId was imported");
        } catch (ModelParserException e) {
            assertEquals("modelParserException 2 orderID is a required field and may not be null", e.getMessage());
        }
        // Trade 3 in the failed batch was valid, yet it is absent: only trade 1 from the first
        // import remains.
        assertEquals(1, rows("SELECT ID FROM MainTrade").size());
    }

    /** Op 3: unfilled partials of one order are imported once, as one trade. */
    @Test
    public void testImportPartials() throws Exception {
        // Three partial fills of order 9, of 1, 2 and 3 units, become one MainTrade row with
        // FilledQty 6 = 1 + 2 + 3.
        importTrades(trade("9", "buy", "1", "100", "2021-01-01T01:00:00Z").replace("filled", "partial"),
                trade("9", "buy", "2", "100", "2021-01-01T02:00:00Z").replace("filled", "partial"),
                trade("9", "buy", "3", "100", "2021-01-01T03:00:00Z").replace("filled", "partial"));
        assertEquals(Arrays.asList("B|6.000000000000|100.000000000000"), rows("SELECT BuySell, FilledQty, DecimalPrice FROM MainTrade"));
    }

    /** Op 8 (rt engine, FIFO): a sell realizes against the earliest buys; StaticOpen keeps what stays open. */
    @Test
    public void testRealizeTrades() throws Exception {
        // Buys of 2 at 100 and 2 at 120, then a sell of 3 at 150. FIFO takes 2 from order 1 and 1
        // from order 2, leaving 1 unit of order 2 open.
        importTrades(trade("1", "buy", "2", "100", "2021-01-01T01:00:00Z"), trade("2", "buy", "2", "120", "2021-01-01T02:00:00Z"),
                trade("3", "sell", "3", "150", "2021-01-01T03:00:00Z"));
        realize(T0, T1);
        assertEquals(Arrays.asList("imt-1|imt-3|2.000000000000", "imt-2|imt-3|1.000000000000"),
                rows("SELECT CONCAT('imt-', SUBSTRING_INDEX(BuyTradeNum, '-', -1)), CONCAT('imt-', SUBSTRING_INDEX(SellTradeNum, '-', -1)), Quantity"
                        + " FROM RealizedTrade ORDER BY ID"));
        assertEquals(Arrays.asList("2|1.000000000000"), rows("SELECT SUBSTRING_INDEX(TradeNum, '-', -1), OpenQty FROM OpenTrade"));
        // StaticOpen's ProcDate equals T1, the window end, not the trade time.
        assertEquals(Arrays.asList("2|1.000000000000|2021-01-02 00:00:00"),
                rows("SELECT SUBSTRING_INDEX(TradeNum, '-', -1), OpenQty, ProcDate FROM StaticOpen"));
        // realized gains (2 x (150 - 100) and 1 x (150 - 120), credited) and the cost of the lot left open
        assertEquals(Arrays.asList("3|-100.000000000000", "3|-30.000000000000", "2|120.000000000000"),
                rows("SELECT GLAcctNumID, NativeAmount FROM GeneralLedger WHERE Source IN ('RT', 'CT') ORDER BY ID"));
    }

    /** Op 8: an option bought on the day moves its cost to CryptoLongCost, with base amounts. */
    @Test
    public void testRealizeOptionCost() throws Exception {
        // Adds a USD-quoted option instrument (type 14) and a CryptoOptionLongCost account 10.
        // rebuildCaches lets the model see rows inserted after it was built.
        sql("INSERT INTO InstrMaster (ID, ShortName, LongName, RecDesc, InstrTypeCodeID, TradeCurrCodeID, IncomeCurrCodeID, QuoteInstrID, Multiplier)"
                + " VALUES (3, 'BTC-C', 'BTC call', 'BTC-C', 14, 1, 1, 3, 1)",
            "INSERT INTO ExchInstr (ExchID, Instrument, InstrTypeID, InstrID) VALUES (1, 'BTC-C', 14, 3)",
            "INSERT INTO GLAcctMaster (ID, Name, RecDesc, GLAcctTypeID, IsDefAsset, IsDetail) VALUES (10, 'Option cost', 'CryptoOptionLongCost', 2, 0, 1)");
        dm.rebuildCaches();
        // Replacing the quoted "BTC" changes both instrument fields to BTC-C. A buy of 2 at 5
        // gives the cost of 10 checked below.
        importTrades(trade("o-1", "buy", "2", "5", "2021-01-01T01:00:00Z").replace("currency", "option").replace("\"BTC\"", "\"BTC-C\""));
        realize(T0, T1);
        // The cost of 2 x 5 = 10 moves from crypto cost (2) to option cost (10). Base equals
        // native because the option trades in USD, the base currency.
        assertEquals(Arrays.asList("10|10.000000000000|10.000000000000", "2|-10.000000000000|-10.000000000000"),
                rows("SELECT GLAcctNumID, NativeAmount, BaseAmount FROM GeneralLedger WHERE Source = 'CT' ORDER BY ID"));
    }

    /** Op 4: a deposit (rule method T) and an interest payment (method I) become transfer and ledger rows. */
    @Test
    public void testImportTransactions() throws Exception {
        // tx1 and tx4 are BTC deposits with a basis price, tx3 is a USD deposit and tx2 is USD
        // interest. tx4 also carries an earlier tradeDate.
        String in = "[{\"exchange\": 1, \"id\": \"tx1\", \"type\": \"deposit\", \"asset\": \"BTC\", \"amount\": \"1.5\","
                + " \"time\": \"2021-01-01T04:00:00Z\", \"basisPrice\": \"110\"},"
                + " {\"exchange\": 1, \"id\": \"tx2\", \"type\": \"interest\", \"asset\": \"USD\", \"amount\": \"2.5\","
                + " \"time\": \"2021-01-01T05:00:00Z\"},"
                + " {\"exchange\": 1, \"id\": \"tx3\", \"type\": \"deposit\", \"asset\": \"USD\", \"amount\": \"100\","
                + " \"time\": \"2021-01-01T06:00:00Z\"},"
                + " {\"exchange\": 1, \"id\": \"tx4\", \"type\": \"deposit\", \"asset\": \"BTC\", \"amount\": \"0.5\","
                + " \"time\": \"2021-01-01T07:00:00Z\", \"tradeDate\": \"2020-12-30T00:00:00Z\", \"basisPrice\": \"100\"}]";
        sql("INSERT INTO Quote (ExchID, `Timestamp`, InstrID, Price) VALUES (1, '2021-01-01 04:00:00', 2, 120)");
        ImportSession is = dm.startImport(new PrintStream(taskLog, true, "UTF-8"), T0, T1, 1);
        try {
            task.doImportTransactions(is, json(in), 1, 0, 1, 1, T0, T1);
            is.commit();
        } finally {
            is.close();
        }
        // Only the BTC deposits become trades, flagged as transfers in, at their basis prices 110
        // and 100.
        assertEquals(Arrays.asList("B|1.500000000000|110.000000000000|1", "B|0.500000000000|100.000000000000|1"),
                rows("SELECT BuySell, FilledQty, DecimalPrice, IsTransferIn FROM MainTrade ORDER BY ID"));
        // the basis takes the trade date; the transaction keeps its own time
        assertEquals(Arrays.asList("2020-12-30 00:00:00|2021-01-01 07:00:00"), rows("SELECT TradeDate, EffectDate FROM MainTrade WHERE TradeNum LIKE '%-tx4'"));
        assertEquals(Arrays.asList("I|W"), rows("SELECT Direction, Type FROM OpenTransfer"));
        // the USD deposit credits transfers and debits cash, in base as in native terms
        assertEquals(Arrays.asList("1|2.500000000000|2.500000000000|IM", "8|-2.500000000000|-2.500000000000|IM",
                "1|100.000000000000|100.000000000000|IM", "6|-100.000000000000|-100.000000000000|IM",
                "9|-0.500000000000|50.000000000000|IM"),
                rows("SELECT GLAcctNumID, NativeAmount, BaseAmount, Source FROM GeneralLedger ORDER BY ID"));
    }

    /**
     * Ops 1 and 11: after a new currency is added, reset caches makes it known; exchange gain/loss then revalues the
     * prior day's EUR cash at the new quote.
     */
    @Test
    public void testResetCachesAndExchangeGainLoss() throws Exception {
        // Adds EUR as currency 3 with instrument 3 and two quotes: 1.2 at the time of the trade
        // and 1.25 at t2. rebuildCaches below makes them known to dm.
        sql("INSERT INTO CurrencyMaster (ID, CurrCode, CurrName, RecDesc, InstrID, IsBaseCCY, IsCrypto) VALUES (3, 'EUR', 'EUR', 'Euro', 3, 0, 0)",
            "INSERT INTO InstrMaster (ID, ShortName, LongName, RecDesc, InstrTypeCodeID, TradeCurrCodeID, IncomeCurrCodeID, QuoteInstrID, Multiplier)"
                + " VALUES (3, 'EUR', 'Euro', 'EUR', 13, 3, 3, 3, 1)",
            "INSERT INTO ExchInstr (ExchID, Instrument, InstrTypeID, InstrID) VALUES (1, 'EUR', 13, 3)",
            "INSERT INTO Quote (ExchID, `Timestamp`, InstrID, Price) VALUES (1, '2021-01-01 05:00:00', 3, 1.2), (1, '2021-01-03 00:00:00', 3, 1.25)");
        dm.rebuildCaches();
        // Only the fee asset changes, so the 0.5 fee is booked in EUR at 1.2, giving base 0.6 =
        // 0.5 x 1.2.
        importTrades(trade("1", "buy", "2", "100", "2021-01-01T05:00:00Z").replace("\"asset\": \"USD\"", "\"asset\": \"EUR\""));
        assertEquals(Arrays.asList("1|3|-0.500000000000|-0.600000000000", "7|3|0.500000000000|0.600000000000"),
                rows("SELECT GLAcctNumID, CurrCodeID, NativeAmount, BaseAmount FROM GeneralLedger ORDER BY ID"));
        assertEquals(Arrays.asList("-0.500000000000|-0.600000000000"), rows("SELECT NativeAmount, BaseAmount FROM OpenTradeFee"));
        // t2 is one day after T1, so exchange gain/loss runs over the following day's window [T1,
        // t2].
        Date t2 = new Date(T1.getTime() + 86400000L);
        ImportSession ssn = dm.startImport(new PrintStream(taskLog, true, "UTF-8"), T1, t2, 1);
        try {
            task.doExchangeGL(ssn, 1, T1, t2);
            ssn.commit();
        } finally {
            ssn.close();
        }
        // -0.5 EUR booked at 1.2 is worth -0.625 at 1.25: the pair moves -0.025 to the cash account and back on 49000
        assertEquals(Arrays.asList("1|3|0E-12|-0.025000000000", "49000|3|0E-12|0.025000000000"),
                rows("SELECT GLAcctNumID, CurrCodeID, NativeAmount, BaseAmount FROM GeneralLedger WHERE Source = 'EG' ORDER BY ID"));
    }

    /** Op 7 (insertQuote): a quote replaces the one at the same instant in the market-data database and is served by the quote engine. */
    @Test
    public void testInsertQuote() throws Exception {
        Timestamp t = new Timestamp(T0.getTime() + 3600000L);
        assertTrue(task.insertQuote(1, t, 2, null, null, null, new BigDecimal("101")));
        // The second insert has the same exchange, instant and instrument; the single expected
        // Quote row shows it replaced the first price.
        assertTrue(task.insertQuote(1, t, 2, null, null, null, new BigDecimal("102.5")));
        assertEquals(Arrays.asList("1|2021-01-01 01:00:00|2|102.500000000000"), rows("SELECT ExchID, `Timestamp`, InstrID, Price FROM Quote"));
        ImportSession is = dm.startImport(new PrintStream(taskLog, true, "UTF-8"), T0, T1, 1);
        try {
            // A time one minute after the quote's instant still returns it. compareTo is used
            // because the stored value has twelve decimals, and BigDecimal.equals would also
            // compare scale.
            assertEquals(0, new BigDecimal("102.5").compareTo(
                    dm.getInstrumentQuote(is, 1, t.getTime() + 60000L, new Instrument(2, null, null, null))));
        } finally {
            is.close();
        }
    }

    /**
     * Runs the realized-trades operation for from to to in its own session and commits; the
     * session is closed in finally whether or not the operation throws.
     */
    void realize(Date from, Date to) throws Exception {
        RealizedTradesSession ssn = dm.startRealizedTrades(new PrintStream(taskLog, true, "UTF-8"), 1, from, to);
        try {
            task.doRealizedTrades(ssn);
            ssn.commit();
        } finally {
            ssn.close();
        }
    }

    /** Ops 9 and 10: mark to market prices the open position at the quote; settle value books the offsetting pair. */
    @Test
    public void testMarkToMarketAndSettleValue() throws Exception {
        // One lot of 2 at 100; realize runs first because it writes the StaticOpen row that the
        // mark-to-market step then prices.
        importTrades(trade("1", "buy", "2", "100", "2021-01-01T01:00:00Z"));
        realize(T0, T1);
        // A quote of 130 shortly before T1 is the price the open lot is marked at.
        sql("INSERT INTO Quote (ExchID, `Timestamp`, InstrID, Price) VALUES (1, '2021-01-01 23:59:00', 2, 130)");
        ImportSession ssn = dm.startImport(new PrintStream(taskLog, true, "UTF-8"), T0, T1, 1);
        try {
            // Mark to market is committed before settle value runs in the same session, and settle
            // value is then committed on its own.
            task.doMarkToMarket(ssn, 1, T0, T1);
            ssn.commit();
            task.doSettleValue(ssn, 1, T0, T1);
            ssn.commit();
        } finally {
            ssn.close();
        }
        // Gain 2 x (130 - 100) = 60, stored as both native and base gain.
        assertEquals(Arrays.asList("130.000000000000|60.000000000000|60.000000000000"), rows("SELECT BasePrice, NativeGain, BaseGain FROM StaticOpen"));
        // M2M: 2 x (130 - 100) unrealized; SV: the open lot's cost 2 x 100 moved back to cash
        assertEquals(Arrays.asList("4|-60.000000000000|MM", "2|60.000000000000|MM", "1|-200.000000000000|SA", "2|200.000000000000|SA"),
                rows("SELECT GLAcctNumID, NativeAmount, Source FROM GeneralLedger WHERE Source IN ('MM', 'SA') ORDER BY ID"));
    }

    /** Op 29: ReportDataGenerator.generatePostEODData sums the day's ledger into the report model's columns. */
    @Test
    public void testReportData() throws Exception {
        // The generator writes to columns derived from the model's column name and category. The
        // Realized column with keep day fills DayRealized, MonthRealized and YearRealized, and its
        // pnl category fills DayPnl, so those columns are added first.
        sql("ALTER TABLE ReportData ADD DayRealized DECIMAL(30,12), ADD MonthRealized DECIMAL(30,12), ADD YearRealized DECIMAL(30,12),"
                + " ADD DayPnl DECIMAL(30,12), ADD MonthPnl DECIMAL(30,12), ADD YearPnl DECIMAL(30,12)",
            "ALTER TABLE ReportDataByCurrency ADD pnl DECIMAL(30,12)");
        // A buy of 2 at 100 and a sell of 2 at 150 realize 2 x 50 = 100, booked as -100 on account
        // 3, the account the model sums.
        importTrades(trade("1", "buy", "2", "100", "2021-01-01T01:00:00Z"), trade("2", "sell", "2", "150", "2021-01-01T03:00:00Z"));
        realize(T0, T1);
        // Seeds a prior-day BTC row with balances 3 and an older BTC entry of 5 on account 10500;
        // the final assertion shows that neither value reaches the new row.
        sql("INSERT INTO ReportDataByCurrency (ReportDate, EntityID, TradeAcctNumID, CurrCodeID, InstrID, BeginBalance, EndBalance)"
                + " VALUES ('2020-12-31', 1, 1, 2, 2, 3, 3)",
            "INSERT INTO GeneralLedger (TradeAcctNumID, GLAcctNumID, CurrCodeID, NativeAmount, EffectDate) VALUES (1, 10500, 2, 5, '2020-12-15')");
        // A model with a single column, Realized, summing GeneralLedger account 3 into the pnl
        // category for the day.
        CAnyMap config = (CAnyMap) new Parser("report-config", "{\"columns\": [{\"name\": \"Realized\", \"source\": \"GeneralLedger\","
                + " \"category\": \"pnl\", \"keep\": \"day\", \"range\": \"ledger\", \"accounts\": [3]}]}", (CVariableSet) null)
                .parseJSON().getExpressionResult().getMap();
        ReportDataGenerator g = ReportDataGenerator.getInstance(dm, ReportModelParser.parseReportModel(config));
        ImportSession ssn = dm.startImport(new PrintStream(taskLog, true, "UTF-8"), T0, T1, 1);
        try {
            // Marks the day before T0 as the last processed one, matching the seeded prior-day
            // row.
            ssn.setBeforeLastProcessTime(new Date(T0.getTime() - 86400000L));
            g.generatePostEODData(ssn, 1);
            ssn.commit();
        } finally {
            ssn.close();
        }
        // The same -100 appears in the day, month and year totals because T0 opens both its month
        // and its year.
        assertEquals(Arrays.asList("2021-01-01 00:00:00|-100.000000000000|-100.000000000000|-100.000000000000|-100.000000000000"),
                rows("SELECT ReportDate, DayRealized, MonthRealized, YearRealized, DayPnl FROM ReportData WHERE TradeAcctNumID = 1"));
        // BTC, carried in from yesterday's row, is a crypto entry: its balances come from StaticOpen, not from cash account 10500
        assertEquals(Arrays.asList("2|0E-12|0E-12"),
                rows("SELECT CurrCodeID, BeginBalance, EndBalance FROM ReportDataByCurrency WHERE ReportDate = '2021-01-01'"));
    }

    /** The report dates: the year of the last day of a year, and yesterday for an entity whose day ends at 17:00. */
    @Test
    public void testReportDates() throws Exception {
        sql("INSERT INTO EntityMaster (ID, DisplayName, EODTime, EODTimezone) VALUES (2, 'Late', '17:00', 'UTC')");
        Senex senex = new Senex(dm);
        // The year start is the same with and without the "day" argument for the last day of a
        // year.
        assertEquals("2020-01-01T00:00:00Z", senex.getReportDates(null, "2020-12-31T00:00:00Z", 1).getAttribute("beginYearISO").getString());
        assertEquals("2020-01-01T00:00:00Z", senex.getReportDates(null, "2020-12-31T00:00:00Z", 1, "day").getAttribute("beginYearISO").getString());
        assertEquals(Arrays.asList("2021-01-01T07:00:00Z", "2021-01-02T07:00:00Z", "2020-12-31T07:00:00Z"),
                Arrays.asList(senex.reportDateToEOD(null, "2021-01-02", 2, "day")));
    }

    /** DailyPNL (a workflow task on its own endpoint): a day's money, MTDVOL and position rows become tmp_pnl journal rows. */
    @Test
    public void testDailyPNL() throws Exception {
        // DailyPNL reads from its own endpoint, registered here under this id against the test
        // database.
        String id = "vrupfo92-ees7-11ea-bccb-c7ac3ff44c3e";
        endpoint(id, "name", "pnl", "type", "jdbc", "uri", MARIADB + db, "login", "test");
        password("E-" + id + "-password", "test");
        // The cache file has a fixed path, so it is deleted before and after the run to keep other
        // runs' trade dates out of this one.
        File cache = new File("/tmp/tradeDateCache");
        cache.delete();
        // One day's rows for account 00011: money in USD and in EUR at rate 1.25, one MTDVOL row
        // with its fee and P&L amounts, and one EUR position of 80.
        sql("INSERT INTO tmp_mny VALUES ('2020-06-01', '00011', 'USD', 1, 'USD', 10, 20, 30), ('2020-06-01', '00011', 'EUR', 1.25, 'EUR', 1, 2, 3)",
            "INSERT INTO tmp_mtdvol VALUES ('D', '2020-06-01', '00011', 7, 'ES', 2, 1, 'USD', 500, 'USD', -4, 'EUR', -2, 'USD', -1, 'USD', -0.5, 'USD', -0.25, 'ESU0')",
            "INSERT INTO tmp_pos VALUES ('2020-06-01', '00011', 80, 'EUR', 'ES SEP20', '7', 'ESU0')");
        try {
            // Builds a one-task workflow, runs it through the engine and checks that the task
            // finished COMPLETE before its output is read.
            Workflow w = workflow("pnl");
            task(w, "pnl", DailyPNL.class, new DailyPNLConfig());
            chain(w, "pnl");
            WorkflowInstance wi = run(w);
            assertEquals(TaskStatus.COMPLETE, status(wi, "pnl"));
        } finally {
            cache.delete();
        }
        // EUR amounts convert at the money row's rate 1.25: exchange fees of -2 become -2.5 and
        // the position's 80 becomes 100. USD rows keep their amount, and account 00011 is read
        // back as TrdAccountId 11.
        assertEquals(Arrays.asList("28|-4.0|USD|-4.0|COMMISSION", "32|-2.0|EUR|-2.5|EXCHANGE_FEES", "50|500.0|USD|500.0|PL_TOTAL",
                "50|-1.0|USD|-1.0|CLEARING_FEE", "50|-0.25|USD|-0.25|NFA_FEE", "50|-0.5|USD|-0.5|OTHER_FEE", "24|80.0|EUR|100.0|OTE"),
                rows("SELECT GLAccountID, NativeAmt, Curr, Amount, Description FROM tmp_pnl WHERE EffectDate = '2020-06-01' AND TrdAccountId = 11 ORDER BY ID"));
        // Each money row's three margin figures are copied into tmp_margin under its currency.
        assertEquals(Arrays.asList("USD|10.0|20.0|30.0", "EUR|1.0|2.0|3.0"), rows("SELECT MATYPE, MFIR, MFMR, MFEXIR FROM tmp_margin"));
    }
}
