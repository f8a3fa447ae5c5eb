/*
 * Imports exchange trades, fees and account transactions into the trading and ledger tables, and
 * answers quote, instrument and account lookups for the processing engines. The constructor opens
 * the market-data and master connectors. completeInit must then read the configured main database,
 * open its connector and call rebuildCaches, which fills the in-memory lookups the import methods
 * read. Trade imports resolve an exchange instrument name to an InstrMaster row and branch on its
 * type code. They write MainTrade, SubTrade and OpenTrade rows through importCryptoLeg, then send
 * fees through importFees, importFee and processFee or processIncome into GeneralLedger and
 * OpenTradeFee rows. Account transactions pick a ledger rule by type and amount, dispatch on its
 * method letter, and price through the in-memory alternate settle prices before falling through to
 * the QuoteEngine.
 */
package com.dallara.wf.senex;
import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.Instrument;
import com.dallara.situate.Attribute;
import com.dallara.situate.SituateAppender;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.dbtools.EndpointTools;
import com.dallara.wf.senex.exchgl.ExchGLEngine;
import com.dallara.wf.senex.exchgl.ExchGLEngineImpl;
import com.dallara.wf.senex.m2m.M2MEngine;
import com.dallara.wf.senex.m2m.M2MEngineImpl;
import com.dallara.wf.senex.model.Trade;
import com.dallara.wf.senex.rt.RealizedTradesEngine;
import com.dallara.wf.senex.rt.RealizedTradesEngineImpl;
import com.dallara.wf.senex.settlevalue.SettleValueEngine;
import com.dallara.wf.senex.settlevalue.SettleValueEngineImpl;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import com.senex.tableObj.ExchFeeGLAcct;
import com.senex.tableObj.ExchangeMaster;
import com.senex.tableObj.GLAcctMaster;
import com.senex.tableObj.GeneralLedger;
import com.senex.tableObj.GeneralLedgerFactory;
import com.senex.tableObj.MainTrade;
import com.dallara.wf.senex.model.Fee;
import com.dallara.wf.senex.model.Fees;
import java.util.Map;
import com.senex.tableObj.CurrencyMasterFactory;
import com.senex.tableObj.InstrMasterFactory;
import com.senex.tableObj.OpenTradeFee;
import com.senex.tableObj.OpenTradeFeeFactory;
import com.dallara.situate.text.TextFormatter;
import java.util.HashMap;
import com.senex.dbManager.DAOException;
import com.senex.tableObj.ExchInstr;
import com.senex.tableObj.ExchInstrFactory;
import com.dallara.situate.Any;
import com.dallara.situate.TypeException;
import com.dallara.situate.sel.CVariableSet;
import com.dallara.situate.sel.Parser;
import com.dallara.situate.sel.Result;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import com.senex.tableObj.AltProcessData;
import com.senex.tableObj.AltProcessDataFactory;
import com.senex.tableObj.MainTradeFactory;
import com.senex.tableObj.OpenTrade;
import com.senex.tableObj.OpenTradeFactory;
import com.senex.tableObj.SubTrade;
import com.senex.tableObj.SubTradeFactory;
import com.senex.tableObj.OpenTransfer;
import com.senex.tableObj.OpenTransferFactory;
import com.senex.tableObj.Transfer;
import com.senex.tableObj.TransferFactory;
import com.dallara.wf.senex.model.Transaction;
import com.senex.tableObj.StaticOpen;
import com.senex.tableObj.StaticOpenFactory;
import com.senex.tableObj.TransferTrade;
import com.senex.tableObj.TransferTradeFactory;
import com.senex.tableObj.AccountMaster;
import com.senex.tableObj.AccountMasterFactory;
import com.senex.tableObj.Audit;
import com.senex.tableObj.EntityMaster;
import com.senex.tableObj.EntityMasterFactory;
import com.dallara.wf.senex.rt.Algorithm;
import com.dallara.wf.senex.rt.RealizedTradesSession;
import java.util.NoSuchElementException;
import net.fortuna.ical4j.model.TimeZone;

/**
 * Keeps mutable shared state in plain fields: the lookups, altPrices, exchangeConfig, acctCache
 * and the lazily built priceEngine. Only format and the body of getOrCreateWalletAccount
 * synchronize, and both lock this instance. A thread formatting a date therefore waits while
 * another thread creates a wallet account on the same object.
 */
public class DataModelImpl implements DataModel {

    /**
     * Static, so every instance logs through the same logger; the engines built in the constructor
     * can reach it through getLog.
     */
    public static Log log = LogFactory.getLog(DataModelImpl.class);

    // lookups
    final private CurrencyLookup currencyLookup = new CurrencyLookup();

    /**
     * Maps an exchange ID, an exchange instrument name and an instrument type to an InstrMaster
     * ID. find returns null when no mapping matches, and the import paths turn that into a
     * senexXactError naming the instrument and exchange.
     */
    final private ExchInstrLookup exchInstrLookup = new ExchInstrLookup();
    /**
     * Holds InstrMaster rows by ID or by RecDesc. It is reloaded from the main connector right
     * after each commit that inserts an instrument, because the code learns the new row's ID only
     * by looking it up again by RecDesc.
     */
    final private InstrLookup instrLookup = new InstrLookup();

    /**
     * Holds fee and transaction rules keyed by exchange, name and amount. The method letter of the
     * rule that findRule returns decides how importFee and importTransaction book the amount.
     */
    final private ExchFeeGLAcctLookup exchFeeGLAcctLookup = new ExchFeeGLAcctLookup();
    /**
     * Holds ledger accounts. It supplies the default asset account, and accounts found by RecDesc
     * such as DefAsset and EqXferUnk.
     */
    final private GLAcctMasterLookup glAcctMasterLookup = new GLAcctMasterLookup();
    /**
     * Holds exchange rows by ID. The import paths require a hit before booking; the exchange name
     * feeds ledger memos, and findPeerAccount reads the parent exchange from it.
     */
    final private ExchangeMasterLookup exchangeMasterLookup = new ExchangeMasterLookup();
    /**
     * Loaded with the other lookups in rebuildCaches, and in this class only handed out through
     * getKeyMapLookup.
     */
    final private GLKeyMapLookup keyMapLookup = new GLKeyMapLookup();



    // engines
    final private M2MEngine m2m;
    /**
     * The engines are built in the constructor with this model, and markToMarket, settleValue,
     * settleValueForTrade and exchangeGainLoss forward to them unchanged.
     */
    final private SettleValueEngine sv;
    final private ExchGLEngine egl;
    final private QuoteEngine quoteEngine;

    /**
     * Connector for the master database, set in the constructor. startMasterImport opens sessions
     * on it, and getOrCreateWalletAccount writes a second copy of each new wallet account through
     * it. It stays null when the market data pool fails, because the constructor returns before
     * requesting it.
     */
    private DatabaseConnector masterConnector;
    /**
     * Connector for the main database, null until completeInit or initForTesting sets it. The
     * lookups load from it, and completeInit closes and replaces it when the configured database
     * name changes.
     */
    private DatabaseConnector connector;
    /**
     * Market data connector, assigned once in the constructor; in this class it is only returned
     * by getQuoteConnector.
     */
    private final DatabaseConnector quoteConnector;

    /**
     * Realized trades engine. startRealizedTrades hands it the main connector to build a session,
     * and realizeTrades runs that session.
     */
    final private RealizedTradesEngine rt;

    /**
     * When set before construction, the constructor skips registering the senex log appender. It
     * is static, so it affects every instance built afterwards.
     */
    public static boolean unitTest = false;

    /**
     * Holds an in-memory settle price for one instrument at one exact timestamp, added by
     * processSettleAmount. getInstrumentQuote matches only instr and time; tradeAcctNumID is
     * stored but not compared there.
     */
    static class AltPrice {
        int tradeAcctNumID;
        Instrument instr;
        Timestamp time;
        BigDecimal price;
    }

    /**
     * Grows by one entry per settle-amount transaction and is emptied only by resetAltPrices;
     * rebuildCaches does not touch it. getInstrumentQuote scans it linearly on every call.
     */
    ArrayList<AltPrice> altPrices = new ArrayList<AltPrice>();

    /**
     * Builds the engines first, each receiving this model, then requests the market-data connector
     * and then the master connector. The main connector is not opened here, so completeInit has to
     * run before any import. If a connector request ends in a final task state, the constructor
     * logs the status and returns early, leaving the later connectors unset.
     */
    public DataModelImpl(WorkflowMgr wm) {
        // Routes this package's log output to the senex appender; unit tests set unitTest to skip
        // the registration.
        if (!unitTest) SituateAppender.addLog("com.dallara.wf.senex", "senex");

        if (log.isDebugEnabled()) log.info("SNX: Starting data model");

        m2m = new M2MEngineImpl(this);
        sv = new SettleValueEngineImpl(this);
        egl = new ExchGLEngineImpl(this);
        rt = new RealizedTradesEngineImpl(this);
        quoteEngine = new QuoteEngine(this);

        TaskStatus ts = new TaskStatus(TaskStatus.RUNNING);

        ts = new TaskStatus(TaskStatus.RUNNING);
        // The publisher ignores progress updates. The outcome is judged afterwards from ts, and
        // the code treats ts reaching a final state as failure to obtain the pool.
        quoteConnector = EndpointTools.getConnector(wm, null, null, new TaskStatusPublisher() {
            @Override
            public void update(TaskStatus newStatus) {
                // get updates about starting the database connector
            }
        }, "clarityMarketData", ts);
        // Returning here leaves masterConnector null while the object is still constructed.
        if (ts.isFinalState()) {
            // failed to get the datasource
            log.fatal("SNX: Data Model failed to start the market data database pool");
            log.fatal(ts.toJSON());
            return;
        }

        // A fresh RUNNING status is used so that this request is judged on its own outcome.
        ts = new TaskStatus(TaskStatus.RUNNING);
        masterConnector = EndpointTools.getConnector(wm, null, null, new TaskStatusPublisher() {
            @Override
            public void update(TaskStatus newStatus) {
                // get updates about starting the database connector
            }
        }, "master", ts);
        if (ts.isFinalState()) {
            // failed to get the datasource
            log.fatal("SNX: Data Model failed to start the master database pool");
            log.fatal(ts.toJSON());
            return;
        }

    }

    /**
     * Name of the database the current connector was built for. Null forces a rebuild on the next
     * completeInit. It is reset to null when building the connector fails, so the next call tries
     * again.
     */
    String mainDatabase = null;

    /**
     * Reads the main database name for this workflow domain from the master config. Only when it
     * differs from mainDatabase does the method close the old connector, open the clarity
     * connector and reload the caches; an unchanged name reloads nothing. Every failure, including
     * the pool failure thrown inside the try, is caught by the Throwable handler and rethrown as
     * logicError with the original as cause.
     */
    @Override
    public void completeInit(WorkflowMgr wm, ExecutionModel em, Workflow.TaskRef tr) throws WorkflowException {
        TaskStatus ts = new TaskStatus(TaskStatus.RUNNING);

        try {

            // The config is a fixed absolute path, read whole and decoded as UTF-8; a missing file
            // surfaces as logicError.
            String f = "/data/clarity/config/master.json";
            byte[] b = Files.readAllBytes(Paths.get(f));
            String content = new String(b, "UTF-8");
            CAnyMap m = (CAnyMap) em.convertJSONObject(f, content);
            CAny a;

            // Walks dps, then the domain name, then database, so the file is expected to nest them
            // in that order; a missing level or a non-object value fails inside the try.
            a = (CAny) m.getAttribute("dps");
            CAnyMap m2 = (CAnyMap) a.getMap();
            a = (CAny) m2.getAttribute(wm.getDomain());
            m2 = (CAnyMap) a.getMap();
            a = (CAny) m2.getAttribute("database");

            String md = a.getString();
            log.info("DataModel: config says database is: " + md);

            // On the first call mainDatabase is null, so the connector is built at least once.
            if (mainDatabase == null || (!md.equals(mainDatabase))) {
                // database has changed, have to clear the connector
                log.info("DataModel: main database changed to: " + md);
                mainDatabase = md;
                // The old pool is closed before the replacement is requested, so until the
                // assignment below connector refers to a closed pool.
                if (connector != null) connector.close();
                connector = EndpointTools.getConnector(wm, em, tr, new TaskStatusPublisher() {
                    @Override
                    public void update(TaskStatus newStatus) {
                        // get updates about starting the database connector
                    }
                }, "clarity", ts);
                if (ts.isFinalState()) {
                    // failed to get the datasource
                    log.fatal("SNX: Data Model failed to start the database pool");
                    log.fatal(ts.toJSON());
                    // Clearing the remembered name makes the next completeInit retry instead of
                    // treating the failed database as current.
                    mainDatabase = null;
                    throw new WorkflowException("senexException", new Attribute[] { new Attribute("Data Model failed to start the database pool") });
                }

                // set the caches
                rebuildCaches();
            }
        } catch (Throwable t) {
            throw new WorkflowException("logicError", null, t);
        }
    }
    
    /**
     * Test entry point that skips the config file and the endpoint lookup. It installs the given
     * connector as the main one and loads the caches from it; the market data and master
     * connectors stay whatever the constructor obtained.
     */
    public void initForTesting( DatabaseConnector connector ) {
        this.connector = connector;
        
        rebuildCaches();
    }

    @Override
    public Log getLog() {
        return log;
    }

    @Override
    public RealizedTradesEngine getRealizedTradesEngine() {
        return rt;
    }

    /**
     * Opens an import session on the main connector. The session belongs to the caller, which
     * commits and closes it, as addAudit does.
     */
    @Override
    public ImportSession startImport(PrintStream taskLog, Date lastProcessTime, Date curProcessTime, int entityID) throws WorkflowException {
        ImportSession is = new ImportSession(this, connector, taskLog, lastProcessTime, curProcessTime, entityID);

        return is;
    }

    /**
     * Same as startImport but on the master connector. taskLog is written to here, so unlike in
     * startImport it cannot be null.
     */
    @Override
    public ImportSession startMasterImport(PrintStream taskLog, Date lastProcessTime, Date curProcessTime, int entityID) throws WorkflowException {
        ImportSession is = new ImportSession(this, masterConnector, taskLog, lastProcessTime, curProcessTime, entityID);

        taskLog.println("Using master database connector");

        return is;
    }

    @Override
    public int typeFromName(String type) {
        return exchInstrLookup.typeFromName(type);
    }

    /**
     * Parses a day-month-year string such as 25DEC21 into 08:00:00.000 UTC on that day. Trace: day
     * 25, month index 11, year 21 + 2000 = 2021, giving 2021-12-25T08:00:00.000Z.
     */
    public static Date optionDate(int exchID, String d) {
        // parse day
        int day = 0;
        int i;
        // Leading digits build the day one digit at a time, so '2' then '5' gives 2 * 10 + 5 = 25.
        // The loop stops at the first non-digit, leaving i on the month text.
        for (i = 0; i < d.length(); i++) {
            if (Character.isDigit(d.charAt(i))) day = (day * 10) + (d.charAt(i) - '0');
            else break;
        }

        // The next three characters, lowercased, select a zero-based Calendar month. Fewer than
        // three characters after the day throws StringIndexOutOfBoundsException, and an
        // abbreviation not in the switch leaves m at 0.
        String mon = d.substring(i, i + 3).toLowerCase();
        int m = 0;
        switch (mon) {
            case "jan": m = 0; break;
            case "feb": m = 1; break;
            case "mar": m = 2; break;
            case "apr": m = 3; break;
            case "may": m = 4; break;
            case "jun": m = 5; break;
            case "jul": m = 6; break;
            case "aug": m = 7; break;
            case "sep": m = 8; break;
            case "oct": m = 9; break;
            case "nov": m = 10; break;
            case "dec": m = 11; break;
        }

        int year = 0;
        // Steps past the month text and reads the digits that follow as the year, stopping at the
        // first non-digit.
        i += 3;
        for (; i < d.length(); i++) {
            if (Character.isDigit(d.charAt(i))) year = (year * 10) + (d.charAt(i) - '0');
            else break;
        }

        // The year is taken as an offset past 2000, so 21 becomes 2021.
        year += 2000;

        // The UTC calendar starts from the current time, but every field down to milliseconds is
        // then overwritten, so the result depends only on the parsed values.
        Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));

        c.set(Calendar.MONTH, m);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * Renders amounts for the task log. Null becomes 0.0, and other values use plain notation, so
     * 1E+3 prints as 1000.
     */
    public String getValue(BigDecimal d) {
        if (d == null) return "0.0";

        return d.toPlainString();
    }

    /**
     * Imports one trade from the Trade model. It resolves the exchange instrument to InstrMaster
     * and books it by type code: 11 as a currency pair split into two legs, 12 as a future, 14 as
     * an option with a premium leg, 13 as a single currency leg, and any other code as an error.
     * Every leg uses import ID 0 and the session's entity, and fees go through the Fees overload
     * of importFees with the leg trade numbers attached.
     */
    @Override
    public void importCryptoTrade(ImportSession is, int exchID, int traderID, int accountID, String orderID, Trade trade, Date importDate) throws WorkflowException {
        // Only the exact string buy counts as a buy; any other side value, including B, is booked
        // as a sell.
        boolean buy = trade.getSide().equals("buy");

        is.taskLog().println("importCryptoTrade: entityID = " + is.getEntityID()
                + ", exchID = " + exchID
                + ", traderID = " + traderID
                + ", accountID = " + accountID
                + ", orderID = " + orderID
                + ", instrument = " + trade.getInstrument()
                + ", side = " + trade.getSide()
                + ", quantity = " + getValue(trade.getQuantity())
                + ", price = " + getValue(trade.getPrice())
                + ", tradeTime = " + format(trade.getTimestamp())
        );

        // The lookup key includes the trade's own instrument type name, so the same name mapped
        // under a different type does not match.
        final Integer instrID = exchInstrLookup.find(exchID, trade.getInstrument(), trade.getInstrumentType());
        if (instrID == null) {
            final WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{
                    new Attribute(orderID),
                    new Attribute("The instrument " + trade.getInstrument() + " could not be found in ExchInstr (exchID = " + exchID + ")")
            });
            // Each failure in this method prints the exception to the task log before throwing it,
            // so the import log shows where the trade stopped and why.
            is.taskLog().println("failure in importCryptoTrades");
            w.printStackTrace(is.taskLog());
            throw w;
        }

        InstrMaster instr = instrLookup.lookup(instrID);
        if (instr == null) {
            final WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{
                    new Attribute(orderID),
                    new Attribute("The instrument (ID = " + instrID + ") could not be found in InstrMaster")
            });
            is.taskLog().println("failure in importCryptoTrades");
            w.printStackTrace(is.taskLog());
            throw w;
        }

        String s = instrumentToString(instr, trade.getContractDate(), trade.getStrike(), trade.getPutCall());
        is.taskLog().println("    Instrument: " + s);

        // For a pair, currencyPair1 is the currency bought or sold and currencyPair2 the one paid
        // or received; importInstrument fills them from the trade currency and the income
        // currency.
        if (instr.getInstrTypeCodeID() == 11) {
            // crypto pair: split into one leg per currency
            is.taskLog().println("    Instrument is a crypto pair. Splitting pair legs");

            // Each currency is resolved to its CurrencyMaster row, and then through its InstrID to
            // the instrument that leg is booked on.
            CurrencyMaster c1 = currencyLookup.lookup(instr.getCurrencyPair1());
            if (c1 == null) {
                final WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{
                        new Attribute(orderID),
                        new Attribute("The instrument " + trade.getInstrument() + " references a currency pair " + instr.getCurrencyPair1() + " that does not exist")
                });
                is.taskLog().println("failure in importCryptoTrades");
                w.printStackTrace(is.taskLog());
                throw w;
            }
            InstrMaster ci1 = instrLookup.lookup(c1.getInstrID());
            if (ci1 == null) {
                final WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{
                        new Attribute(orderID),
                        new Attribute("The currency " + c1.getCurrName() + " does not have a relationship to InstrMaster")
                });
                is.taskLog().println("failure in importCryptoTrades");
                w.printStackTrace(is.taskLog());
                throw w;
            }
            is.taskLog().println("    Leg1: currID = " + c1.getID() + " (" + c1.getCurrName() + ") maps to instrument " + ci1.getID() + " (" + ci1.getRecDesc() + ")");

            CurrencyMaster c2 = currencyLookup.lookup(instr.getCurrencyPair2());
            if (c2 == null) {
                final WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{
                        new Attribute(orderID),
                        new Attribute("The instrument " + trade.getInstrument() + " references a currency pair " + instr.getCurrencyPair2() + " that does not exist")
                });
                is.taskLog().println("failure in importCryptoTrades");
                w.printStackTrace(is.taskLog());
                throw w;
            }
            InstrMaster ci2 = instrLookup.lookup(c2.getInstrID());
            if (ci2 == null) {
                final WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{
                        new Attribute(orderID),
                        new Attribute("The currency " + c2.getCurrName() + " does not have a relationship to InstrMaster")
                });
                is.taskLog().println("failure in importCryptoTrades");
                w.printStackTrace(is.taskLog());
                throw w;
            }
            is.taskLog().println("    Leg2: currID = " + c2.getID() + " (" + c2.getCurrName() + ") maps to instrument " + ci2.getID() + " (" + ci2.getRecDesc() + ")");

            final BigDecimal p = trade.getPrice();

            BigDecimal qtyC1;
            BigDecimal qtyC2;
            BigDecimal c1Price;
            BigDecimal c2Price;

            // With a bottom quantity both leg sizes are known exactly. They are taken as absolute
            // values so that the signs can be set from the side further down.
            if (trade.getBottomQuantity() != null) {
                qtyC1 = trade.getQuantity().abs();
                qtyC2 = trade.getBottomQuantity().abs();
                // With neither leg priced, leg 1 is quoted and leg 2 is priced so that both legs
                // carry the same base value. Example: 2 units of leg 1 quoted at 30000 against
                // 60000 units of leg 2 gives 30000 * 2 / 60000 = 1.
                if ((trade.getTopPrice() == null) && (trade.getBottomPrice() == null)) {
                    // need to pull a quote and deduct from it
                    // make up c1 quantities
                    c1Price = getInstrumentQuote(is, accountID, trade.getTimestamp().getTime(), new Instrument(ci1.getID(), null, null, null));
                    if (c1Price == null) {
                        final WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{
                                new Attribute(orderID),
                                new Attribute("Unable to obtain quote for " + ci1.getRecDesc())
                        });
                        is.taskLog().println("failure in importCryptoTrades");
                        w.printStackTrace(is.taskLog());
                        // A failed quote is printed but not thrown, and the fixed price 9999999999
                        // is used so the trade still imports.
                        c1Price = new BigDecimal("9999999999");
                    }
                    is.taskLog().println("    Quote for " + ci1.getShortName() + " is " + c1Price);

                    // k. so we know c1 price. Calc c2 price
                    c2Price = c1Price.multiply(qtyC1).divide(qtyC2, 20, RoundingMode.HALF_UP);
                } else {

                    // When only one leg price is given, the other is derived with the same
                    // equal-value rule; when both are given, both are used as supplied.
                    if (trade.getTopPrice() != null) {
                        c1Price = trade.getTopPrice();
                        if (trade.getBottomPrice() == null) {
                            c2Price = c1Price.multiply(qtyC1).divide(qtyC2, 20, RoundingMode.HALF_UP);
                        } else {
                            c2Price = trade.getBottomPrice();
                        }
                    } else {
                        c2Price = trade.getBottomPrice();
                        c1Price = c2Price.multiply(qtyC2).divide(qtyC1, 20, RoundingMode.HALF_UP);
                    }
                }
                // Buying leg 1 means giving up leg 2, so leg 2 goes negative; a sell makes leg 1
                // negative instead. Example: buying 2 for 60000 books +2 and -60000.
                if (buy) qtyC2 = qtyC2.multiply(negativeOne);
                else qtyC1 = qtyC1.multiply(negativeOne);
            } else if (ci2.getStableCoinOfCurrency() == getDefaultCurrency()) {
                // have to figure in the secondary quantity for the price, assume price and dollar qty returned
                qtyC1 = trade.getQuantity();
                qtyC2 = trade.getQuantity().multiply(p);

                c1Price = trade.getPrice();
                c2Price = one;

                qtyC2 = qtyC2.multiply(DataModel.negativeOne);

            } else {
                // dont have enough information to figure out the second leg exactly. Have to make some up

                // make up c1 quantities
                BigDecimal pc1 = getInstrumentQuote(is, accountID, trade.getTimestamp().getTime(), new Instrument(ci1.getID(), null, null, null));
                if (pc1 == null) {
                    final WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{
                            new Attribute(orderID),
                            new Attribute("Unable to obtain quote for " + ci1.getRecDesc())
                    });
                    is.taskLog().println("failure in importCryptoTrades");
                    w.printStackTrace(is.taskLog());
                    pc1 = new BigDecimal("9999999999");
                }
                is.taskLog().println("    Quote for " + ci1.getShortName() + " is " + pc1);
                qtyC1 = trade.getQuantity();
                qtyC2 = trade.getQuantity().multiply(p);
                c1Price = pc1;
                // Leg 2 is priced so both legs carry the same base value: pc1 * quantity /
                // (quantity * price), which reduces to pc1 / price. Example: a quote of 30000 and
                // a price of 15 price leg 2 at 2000.
                c2Price = pc1.multiply(qtyC1).divide(qtyC2, 20, RoundingMode.HALF_UP);

                qtyC2 = qtyC2.multiply(DataModel.negativeOne);
            }

            // main trade
            final String[] oid = orderID.split("\\-");
            // Leg trade numbers come from the order ID split on hyphens: the first two parts, then
            // L1 or L2, then the third part if there is one, with later parts dropped. Example:
            // ex-123-a-b gives ex-123-L1-a and ex-123-L2-a. An order ID without a hyphen throws
            // ArrayIndexOutOfBoundsException.
            String o1 = oid[0] + "-" + oid[1] + "-L1";
            String o2 = oid[0] + "-" + oid[1] + "-L2";
            if (oid.length > 2) {
                o1 += "-" + oid[2];
                o2 += "-" + oid[2];
            }

            if (o1.length() > 39) o1 = o1.substring(0, 39);
            if (o2.length() > 39) o2 = o2.substring(0, 39);

            is.taskLog().println("    Trade is: " + (buy ? "buy" : "sell") + " " + c1.getCurrName() + " with " + c2.getCurrName());

            // The execution time and the import date are kept apart: importCryptoLeg stores the
            // first as TradeDate and the second as EntryDate and EffectDate.
            final Date d = trade.getTimestamp();      // time stamp of trade execution
            final Date d2 = importDate;

            // Both pair legs are flagged as master-account trades and as swaps, and they carry the
            // trade's ticket. They take opposite sides: leg 1 follows the trade side and leg 2 the
            // reverse.
            importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, o1, trade.getClientOrderId(), c1Price, buy ? "B" : "S", d, d2, ci1.getID(), ci1.getInstrTypeCodeID(),
                    null, null, null,
                    null, qtyC1, false, false, false, false, false, true, true, false, trade.getTicket());

            importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, o2, trade.getClientOrderId(), c2Price, buy ? "S" : "B", d, d2, ci2.getID(), ci2.getInstrTypeCodeID(),
                    null, null, null,
                    null, qtyC2, false, false, false, false, false, true, true, false, trade.getTicket());

            // Passing both leg numbers makes insertOpenTradeFee split each fee in two, half per
            // leg.
            importFees(is, exchID, traderID, accountID, orderID, trade.getClientOrderId(), d, d2, trade.getFees(), o1, o2);

        } else if (instr.getInstrTypeCodeID() == 12) {
            is.taskLog().println("    Instrument is a crypto future");

            final Date d = trade.getTimestamp();      // time stamp of trade execution
            final Date d2 = importDate;

            // A future is booked as one leg on the mapped instrument. The trade's quantity and
            // sign pass through unchanged, the display instrument and contract date are kept, and
            // there is no strike or put/call.
            importCryptoLeg(is, 0, exchID, is.entityID, traderID, accountID, orderID, trade.getClientOrderId(), trade.getPrice(), buy ? "B" : "S", d, d2, instr.getID(), instr.getInstrTypeCodeID(),
                    trade.getDisplayInstrument(), null, trade.getContractDate(),
                    null, trade.getQuantity(),
                    false, false, false, false, false, true, false, false, trade.getTicket());

            importFees(is, exchID, traderID, accountID, orderID, trade.getClientOrderId(), d, d2, trade.getFees(), orderID, null);

        } else if (instr.getInstrTypeCodeID() == 14) {
            is.taskLog().println("    Instrument is a crypto option");

            // Option legs are named like the pair legs, but with O for the option leg and P for
            // the premium leg.
            final String[] oid = orderID.split("\\-");
            String o1 = oid[0] + "-" + oid[1] + "-O";
            String o2 = oid[0] + "-" + oid[1] + "-P";
            if (oid.length > 2) {
                o1 += "-" + oid[2];
                o2 += "-" + oid[2];
            }

            final Date d = trade.getTimestamp();      // time stamp of trade execution
            final Date d2 = importDate;

            importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, o1, trade.getClientOrderId(), trade.getPrice(), buy ? "B" : "S", d, d2, instr.getID(), instr.getInstrTypeCodeID(),
                    trade.getDisplayInstrument(), trade.getPutCall(), trade.getContractDate(),
                    trade.getStrike(), trade.getQuantity(),
                    false, false, false, false, false, true, false, false, trade.getTicket());

            CurrencyMaster incomeCurrency = getCurrencyLookup().lookup(instr.getIncomeCurrCodeID());
            // The premium is quantity times price in the income currency. basePrice is that
            // currency's quote at the trade time and becomes the premium leg's price.
            BigDecimal nativeAmount = trade.getQuantity().multiply(trade.getPrice()).setScale(20, RoundingMode.HALF_UP);
            BigDecimal basePrice = getCurrencyQuote(is, accountID, d.getTime(), instr.getIncomeCurrCodeID());
            BigDecimal convPrice = basePrice.multiply(nativeAmount).setScale(20, RoundingMode.HALF_UP);

            final String of = "imp-" + SituateFactory.getInstance().makeMiniGUID();
            Timestamp oFrom = new Timestamp(trade.getTimestamp().getTime());

            // Only a crypto income currency gets a premium leg. It is booked on that currency's
            // instrument as type 13, on the side opposite the option, with quantity minus quantity
            // times price; for example, buying 2 at 0.05 books -0.1. A fiat income currency gets
            // no booking in this overload.
            if (incomeCurrency.isIsCrypto()) {

                // premium leg in the income currency
                BigDecimal q2 = trade.getQuantity().multiply(trade.getPrice()).setScale(20, RoundingMode.HALF_EVEN);
                importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, o2, trade.getClientOrderId(), basePrice, buy ? "S" : "B", d, d2, incomeCurrency.getInstrID(), 13,
                        null, null, null,
                        null, q2.multiply(DataModel.negativeOne), false, false, false, false, false, false, false, false, trade.getTicket());

            }

            // Fees here use the premium leg number as the order ID for journal numbering, and
            // attach to the plain order ID as their only leg.
            importFees(is, exchID, traderID, accountID, o2, trade.getClientOrderId(), d, d2, trade.getFees(), orderID, null);

        } else if (instr.getInstrTypeCodeID() == 13) {
            is.taskLog().println("    Instrument is a crypto buy w. fiat");

            final Date d = trade.getTimestamp();      // time stamp of trade execution
            final Date d2 = importDate;
            // A currency bought with fiat is a single leg on the mapped instrument, with the
            // trade's values as given.
            importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, orderID, trade.getClientOrderId(), trade.getPrice(), buy ? "B" : "S", d, d2, instr.getID(), instr.getInstrTypeCodeID(),
                    trade.getDisplayInstrument(), trade.getPutCall(), trade.getContractDate(),
                    trade.getStrike(), trade.getQuantity(),
                    false, false, false, false, false, true, false, false, trade.getTicket());

            importFees(is, exchID, traderID, accountID, orderID, trade.getClientOrderId(), d, d2, trade.getFees(), orderID, null);

        } else {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{
                    new Attribute(orderID),
                    new Attribute("The instrument (ID = " + instrID + ") does not appear to be a crypto trade")
            });
            is.taskLog().println("failure in importCryptoTrades");
            w.printStackTrace(is.taskLog());
            throw w;
        }
    }

    /**
     * Imports one trade given as raw fields with TradingFees, under an explicit import ID and
     * entity. Sides B, b and buy are buys and anything else is a sell. Types are handled as in the
     * Trade overload, except that for types 12, 13 and 14 a positive sell quantity is made
     * negative, and a fiat option premium is posted to the ledger.
     */
    @Override
    public void importCryptoTrade(ImportSession is, int importID, int exchID, int entityID, int traderID, int accountID, String orderID, String clientOrderID, BigDecimal price, String side, long tradeTime, long entryTime, String instrument, String displayInstrument, String type, String putCall, Date contractDate, BigDecimal strikePrice, BigDecimal quantity, TradingFees tf) throws WorkflowException {

        is.taskLog().println("importCryptoTrades: importID = " + importID + ", exchID = " + exchID + ", entityID = " + entityID + ", traderID = " + traderID + ", orderID = " + orderID + ", price = " + price + ", side = " + side + ", tradeTime = " + tradeTime + ", instrument = " + instrument + ", quantity = " + quantity);

        Integer instrID = exchInstrLookup.find(exchID, instrument, type);
        if (instrID == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                new Attribute("The instrument " + instrument + " could not be found in ExchInstr (exchID = " + exchID + ")")});
            is.taskLog().println("failure in importCryptoTrades");
            w.printStackTrace(is.taskLog());
            throw w;
        }

        InstrMaster instr = instrLookup.lookup(instrID);
        if (instr == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                new Attribute("The instrument (ID = " + instrID + ") could not be found in InstrMaster")});
            is.taskLog().println("failure in importCryptoTrades");
            w.printStackTrace(is.taskLog());
            throw w;
        }

        String s = instrumentToString(instr, contractDate, strikePrice, putCall);
        is.taskLog().println("    Instument: " + s);

        if (instr.getInstrTypeCodeID() == 11) {

            is.taskLog().println("    Instrument is a crypto pair. Splitting pair legs");

            // Look up the first currency leg of this pair. Note the pair refers to the currency not the instrument
            CurrencyMaster c1 = currencyLookup.lookup(instr.getCurrencyPair1());
            if (c1 == null) {
                WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                    new Attribute("The instrument " + instrument + " references a currency pair " + instr.getCurrencyPair1() + " that does not exist")});
                is.taskLog().println("failure in importCryptoTrades");
                w.printStackTrace(is.taskLog());
                throw w;
            }

            // Look up the instrument for the first currency leg
            InstrMaster ci1 = instrLookup.lookup(c1.getInstrID());
            if (ci1 == null) {
                WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                    new Attribute("The currency " + c1.getCurrName() + " does not have a relationship to InstrMaster")});
                is.taskLog().println("failure in importCryptoTrades");
                w.printStackTrace(is.taskLog());
                throw w;
            }

            is.taskLog().println("    Leg1: currID = " + c1.getID() + " (" + c1.getCurrName() + ") maps to instrument " + ci1.getID() + " (" + ci1.getRecDesc() + ")");

            // Look up the second currency leg of this pair
            CurrencyMaster c2 = currencyLookup.lookup(instr.getCurrencyPair2());
            if (c2 == null) {
                WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                    new Attribute("The instrument " + instrument + " references a currency pair " + instr.getCurrencyPair2() + " that does not exist")});
                is.taskLog().println("failure in importCryptoTrades");
                w.printStackTrace(is.taskLog());
                throw w;
            }

            // Look up the instrument for the second currency leg
            InstrMaster ci2 = instrLookup.lookup(c2.getInstrID());
            if (ci2 == null) {
                WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                    new Attribute("The currency " + c2.getCurrName() + " does not have a relationship to InstrMaster")});
                is.taskLog().println("failure in importCryptoTrades");
                w.printStackTrace(is.taskLog());
                throw w;
            }

            is.taskLog().println("    Leg2: currID = " + c2.getID() + " (" + c2.getCurrName() + ") maps to instrument " + ci2.getID() + " (" + ci2.getRecDesc() + ")");

            // If the second leg is currency 185, 341 or 372, then we use the provided price for the valuations
            BigDecimal qtyC1, qtyC2, c1Price, c2Price;
            BigDecimal p = price;

            // Otherwise, we must lookup the market price for the instrument in the first leg
            if (c2.getID() == 185 || c2.getID() == 341 || c2.getID() == 372) {
                qtyC1 = quantity;
                // Leg 2 is priced at one and sized at quantity times price, so 2 at 30000 gives a
                // leg 2 size of 60000 before the sign is applied.
                qtyC2 = quantity.multiply(p);
                c1Price = price;
                c2Price = one;
            } else {
                BigDecimal pc1 = getInstrumentQuote(is, accountID, tradeTime, new Instrument(ci1.getID(), null, null, null));
                if (pc1 == null) {
                    WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                        new Attribute("Unable to obtain quote for " + ci1.getRecDesc())});
                    is.taskLog().println("failure in importCryptoTrades");
                    w.printStackTrace(is.taskLog());
                    pc1 = new BigDecimal("9999999999");
                }
                is.taskLog().println("    Quote for " + ci1.getShortName() + " is " + pc1);

                qtyC1 = quantity;
                qtyC2 = quantity.multiply(p);
                c1Price = pc1;
                // This uses the same equal-value rule as the Trade overload: pc1 * quantity /
                // (quantity * price) reduces to pc1 / price, so a 30000 quote with price 15 prices
                // leg 2 at 2000.
                c2Price = (pc1.multiply(qtyC1)).divide(qtyC2, 20, RoundingMode.HALF_UP);
            }

            // Create the legs for the GUID
            String[] oid = orderID.split("\\-");
            // The legs are named as in the Trade overload: ex-123-a gives ex-123-L1-a and
            // ex-123-L2-a. Unlike there, the names are not cut to 39 characters.
            String o1 = oid[0] + "-" + oid[1] + "-L1";
            String o2 = oid[0] + "-" + oid[1] + "-L2";
            if (oid.length > 2) {
                o1 = o1 + "-" + oid[2];
                o2 = o2 + "-" + oid[2];
            }

            // Determine if the trade was a buy or a sell. If a buy, then we buy currency one with currency two
            boolean buy = false;
            // Any side other than B, b or buy, including S and sell, is a sell. The signs are
            // applied after pricing, so both pricing branches above work with positive sizes when
            // quantity and price are positive.
            if (side.equals("B") || side.equals("b") || side.equals("buy")) {
                buy = true;
                qtyC2 = qtyC2.multiply(negativeOne);                        // we buy the first currency so we sell the second
            } else {
                qtyC1 = qtyC1.multiply(negativeOne);                        // we sell the first currency so we buy the second
            }

            is.taskLog().println("    Trade is: " + (buy ? "buy" : "sell") + " " + c1.getCurrName() + " with " + c2.getCurrName());

            // Save the trade time and entry time
            Date d = new Date(tradeTime);
            Date d2 = new Date(entryTime);

            // Import the first currency
            importCryptoLeg(is, importID, exchID, entityID, traderID, accountID, o1, clientOrderID, c1Price, (buy ? "B" : "S"), d, d2, ci1.getID(), ci1.getInstrTypeCodeID(), null, null, null, null, qtyC1,
                    false, false, false, false, false, true, true, false, null);

            // Import the second currency
            importCryptoLeg(is, importID, exchID, entityID, traderID, accountID, o2, clientOrderID, c2Price, (buy ? "S" : "B"), d, d2, ci2.getID(), ci2.getInstrTypeCodeID(), null, null, null, null, qtyC2,
                    false, false, false, false, false, true, true, false, null);

            // Import the fees
            importFees(is, importID, exchID, entityID, traderID, accountID, orderID, clientOrderID, d, d2, tf, o1, o2);

        } // end processing currency pairs
        else if (instr.getInstrTypeCodeID() == 12) {

            is.taskLog().println("    Instrument is a crypto future");

            boolean buy = false;
            if (side.equals("B") || side.equals("b") || side.equals("buy")) {
                buy = true;
            }
            if (!buy) {
                // A sell with a positive quantity is made negative. A negative sell quantity and
                // any buy quantity pass through as given.
                if (quantity.compareTo(zero) > 0) {
                    quantity = quantity.multiply(negativeOne);
                }
            }

            // Save the trade time and entry time
            Date d = new Date(tradeTime);
            Date d2 = new Date(entryTime);

            // The future leg gets the display instrument and the contract date; strike and
            // put/call stay null.
            importCryptoLeg(is, importID, exchID, entityID, traderID, accountID, orderID, clientOrderID, price, (buy ? "B" : "S"), d, d2, instr.getID(), instr.getInstrTypeCodeID(), displayInstrument, null, contractDate, null, quantity, false, false, false, false, false, true, false, false, null);

            // Import the fees
            importFees(is, importID, exchID, entityID, traderID, accountID, orderID, clientOrderID, d, d2, tf, orderID, null);

        } // end importing crypto currency futures
        else if (instr.getInstrTypeCodeID() == 14) {

            is.taskLog().println("    Instrument is a crypto option");

            boolean buy = false;
            if (side.equals("B") || side.equals("b") || side.equals("buy")) {
                buy = true;
            }

            if (!buy) {
                if (quantity.compareTo(zero) > 0) {
                    quantity = quantity.multiply(negativeOne);
                }
            }

            // Create the legs for the GUIDs
            String[] oid = orderID.split("\\-");
            // The option leg gets the suffix O and the premium leg P, with the third part of the
            // order ID appended when present.
            String o1 = oid[0] + "-" + oid[1] + "-O";
            String o2 = oid[0] + "-" + oid[1] + "-P";
            if (oid.length > 2) {
                o1 = o1 + "-" + oid[2];
                o2 = o2 + "-" + oid[2];
            }

            // Save the trade time and entry time
            Date d = new Date(tradeTime);
            Date d2 = new Date(entryTime);

            // The option leg's MainTrade is kept so that the fiat premium ledger entry can carry
            // its trade number.
            MainTrade t = importCryptoLeg(is, importID, exchID, entityID, traderID, accountID, o1, clientOrderID,
                    price, (buy ? "B" : "S"), d, d2, instr.getID(), instr.getInstrTypeCodeID(), displayInstrument,
                    putCall, contractDate, strikePrice, quantity, false, false, false, false, false, true, false, false, null);

            // now we need to handle the proceeds of the option play
            // 1. figure out what the income currency is, looking up the CurrencyMaster for the instrument
            // 2. figure out the current base price of the currency
            // 3. if the CurrencyMaster is fiat(!is.isCrypto), then book it as a deposit
            // 4. if the CurrencyMaster is crypto, then book it as a crypto sell
            CurrencyMaster c = getCurrencyLookup().lookup(instr.getIncomeCurrCodeID());
            // nExprID is the premium, quantity times price, which is negative for a sell after the
            // sign change above. baseRate comes straight from the QuoteEngine, so this path skips
            // the alt-price check and the quote-instrument redirect that getCurrencyQuote applies.
            BigDecimal nExprID = quantity.multiply(price).setScale(20, RoundingMode.HALF_UP);
            BigDecimal baseRate = quoteEngine.getCurrencyQuote(is, accountID, tradeTime, instr.getIncomeCurrCodeID());
            // Example: buying 2 at 50 with an income currency rate of 1.2 gives a base value of
            // 100 * 1.2 = 120.
            BigDecimal baseShareVal = baseRate.multiply(nExprID).setScale(20, RoundingMode.HALF_UP);

            // Set the journal entry number.
            String of = "imp-" + SituateFactory.getInstance().makeMiniGUID();

            // Set the time for the journal entry.
            Timestamp ts = new Timestamp(tradeTime);
            if (c.isIsCrypto() != true) {

                // The trade is a deposit, booked against the default asset account
                GeneralLedger gl = GeneralLedgerFactory.instance().create();

                gl = GeneralLedgerFactory.instance().create();
                gl.setCreated(true);
                gl.setImportID(importID);
                gl.setTradeAcctNumID(accountID);
                gl.setTraderIdentID(traderID);
                gl.setGLAcctNumID(getAcctMasterLookup().getByRecDesc("DefAsset").getID());
                // The fiat premium goes to the DefAsset account in the default currency, with
                // native and base both set to the negated base value; buying 2 at 50 at rate 1.2
                // posts -120.
                gl.setNativeAmount(baseShareVal.multiply(DataModel.negativeOne));
                gl.setBaseAmount(baseShareVal.multiply(DataModel.negativeOne));
                gl.setCurrCodeID(getDefaultCurrency());
                gl.setSource("IM");
                gl.setEntryDate(ts);
                gl.setEffectDate(ts);
                gl.setEntityID(entityID);
                gl.setJeNumId(of);
                gl.setTradeNum(t.getTradeNum());
                gl.setIsBaseLocked(true);
                is.getTransaction().insert(gl);

                is.taskLog().print("        GL: ");
                gl.print(is.taskLog());
                is.taskLog().println();

            } // end if currency is fiat
            else {

                // the trade is a sell of crypto. We must buy crypto and the default base asset and sell crypto
                // for the crypto income asset (first leg)
                BigDecimal p2, q2;

                // setup the second leg of the trade
                p2 = baseRate;
                // The crypto premium leg is priced at the income currency rate and sized at minus
                // quantity times price. It is booked on that currency's instrument as type 13, on
                // the side opposite the option.
                q2 = quantity.multiply(price).setScale(20, RoundingMode.HALF_EVEN);

                importCryptoLeg(is, importID, exchID, entityID, traderID, accountID, o2, clientOrderID, p2, (buy ? "S" : "B"),
                        d, d2, c.getInstrID(), 13, null, null,
                        null, null, q2.multiply(DataModel.negativeOne), false, false, false, false, false, false, false, false, null);

                GeneralLedgerFactory.instance().create();
            }

            // Finally, import the fees
            importFees(is, importID, exchID, entityID, traderID, accountID, o2, clientOrderID, d, d2, tf, o1, null);

        } // end importing crypto currency options
        else if (instr.getInstrTypeCodeID() == 13) {

            is.taskLog().println("    Instrument is a crypto buy w. fiat");

            boolean buy = false;
            if (side.equals("B") || side.equals("b") || side.equals("buy")) {
                buy = true;
            }

            if (!buy) {
                if (quantity.compareTo(zero) > 0) {
                    quantity = quantity.multiply(negativeOne);
                }
            }

            // Save the trade time and entry time
            Date d = new Date(tradeTime);
            Date d2 = new Date(entryTime);

            importCryptoLeg(is, importID, exchID, entityID, traderID, accountID, orderID, clientOrderID, price, (buy ? "B" : "S"), d, d2, instr.getID(), instr.getInstrTypeCodeID(), displayInstrument, putCall, contractDate, strikePrice, quantity, false, false, false, false, false, true, false, false, null);

            // Import the fees
            importFees(is, importID, exchID, entityID, traderID, accountID, orderID, clientOrderID, d, d2, tf, orderID, null);

        } // end importing crypto currency instrument
        else {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                new Attribute("The instrument (ID = " + instrID + ") does not appear to be a crypto trade")});
            is.taskLog().println("failure in importCryptoTrades");
            w.printStackTrace(is.taskLog());
            throw w;
        }

    }

    /**
     * Books every fee of a Fees model: positive fees first, then negative ones. Each amount is
     * negated before importFee, so a reported charge of 0.5 is booked as -0.5. The shared counter
     * n numbers the fees 1, 2, 3 across both lists, so each fee gets its own journal suffix.
     * Import ID 0 and the session's entity are used.
     */
    @Override
    public void importFees(ImportSession is, int exchID, int traderID, int accountID, String orderID, String clientOrderID, Date tradeDate, Date entryDate, Fees tf, String tradeLeg1, String tradeLeg2) throws WorkflowException {
        is.taskLog().println("    importFees: ");
        int n = 1;

        // process the positive fees first
        for (Fee f : tf.getPositiveFees()) {
            BigDecimal nativeAmount = f.getAmount().multiply(negativeOne);
            importFee(is, 0, exchID, is.getEntityID(), traderID, accountID, orderID, clientOrderID, tradeDate, entryDate,
                    tradeLeg1, tradeLeg2, f.getFee(), f.getAsset(), nativeAmount, n++);
        }

        // now process the negative fees
        for (Fee f : tf.getNegativeFees()) {
            BigDecimal nativeAmount = f.getAmount().multiply(negativeOne);
            importFee(is, 0, exchID, is.getEntityID(), traderID, accountID, orderID, clientOrderID, tradeDate, entryDate,
                    tradeLeg1, tradeLeg2, f.getFee(), f.getAsset(), nativeAmount, n++);
        }
    }

    /**
     * Import all fees, creating general ledger entries where necessary
     *
     * @param is The ImportSession the importer is using
     * @param importID The ImportID of this import operation
     * @param exchID The exchange ID
     * @param firmID The entity that owns the account
     * @param traderID The trader number
     * @param accountID The account number
     * @param orderID The orderID
     * @param tradeDate The trade date
     * @param tf The fees applied to the trade
     * @param tradeLeg1 The OrderID of the first leg
     * @param tradeLeg2 The OrderID of the second leg
     * @throws WorkflowException Thrown on a variety of errors
     */
    @Override
    public void importFees(ImportSession is, int importID, int exchID, int firmID, int traderID, int accountID, String orderID, String clientOrderID, Date tradeDate, Date entryDate, TradingFees tf, String tradeLeg1, String tradeLeg2) throws WorkflowException {
        // Same flow as the Fees overload, but with the given import ID and firm ID, and with the
        // fee name and asset read from each entry's two-part key.
        is.taskLog().println("    importFees: ");
        int n = 1;

        // process the positive fees first
        for (Map.Entry<MultiKey, BigDecimal> m : tf.getPositiveFees()) {
            // implementaion detail: the feeName field is always key 0, the asset key 1
            String feeName = (String) m.getKey().get()[0];
            String asset = (String) m.getKey().get()[1];

            // The amount is negated before booking. importFee negates it again when it picks the
            // rule, so the rule sees the amount as the exchange reported it.
            BigDecimal nativeAmount = m.getValue();
            nativeAmount = nativeAmount.multiply(negativeOne);
            importFee(is, importID, exchID, firmID, traderID, accountID, orderID, clientOrderID, tradeDate, entryDate, tradeLeg1, tradeLeg2, feeName, asset, nativeAmount, n++);
        }

        // now process the negative fees
        for (Map.Entry<MultiKey, BigDecimal> m : tf.getNegativeFees()) {
            // implementaion detail: the feeName field is always key 0, the asset key 1
            String feeName = (String) m.getKey().get()[0];
            String asset = (String) m.getKey().get()[1];
            BigDecimal nativeAmount = m.getValue();
            nativeAmount = nativeAmount.multiply(negativeOne);
            importFee(is, importID, exchID, firmID, traderID, accountID, orderID, clientOrderID, tradeDate, entryDate, tradeLeg1, tradeLeg2, feeName, asset, nativeAmount, n++);
        }
    }

    /**
     *
     * Apply an individual trading fee
     *
     * @param is The import session to use
     * @param importID The current import ID
     * @param exchID The exchange ID value
     * @param firmID The firm number for this import
     * @param traderID The trader that issued the trade
     * @param accountID The trade account number
     * @param tradeDate The trade date
     * @throws WorkflowException Thrown when the exchange, the fee's GL account or the default asset account cannot be found
     */
    public void importFee(ImportSession is, int importID, int exchID, int firmID, int traderID, int accountID, String orderID, String clientOrderID, Date tradeDate, Date entryDate, String tradeLeg1, String tradeLeg2, String feeName, String asset, BigDecimal nativeAmount, int n) throws WorkflowException {

        // Checks that the exchange exists, then picks the rule for this fee name using the
        // reported amount, which is nativeAmount negated back. It checks that the default asset
        // account exists and hands the fee to processFee for method F or to processIncome for
        // method I.
        is.taskLog().println("        fee: feeName = " + feeName + ", asset = " + asset + ", nativeAmount = " + nativeAmount.toPlainString() + ", tradeDate: " + format(tradeDate));

        // Look up the exchange
        ExchangeMaster em = exchangeMasterLookup.lookup(exchID);
        if (em == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The exchange (exchID = " + exchID + ") could not be found")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw w;
        }

        // Lookup the GL account we are going to use. Note: this is the opposite polarity from the amount
        ExchFeeGLAcct glAcctID = exchFeeGLAcctLookup.findRule(exchID, feeName, nativeAmount.multiply(DataModel.negativeOne));
        if (glAcctID == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The fee name " + feeName + " could not be mapped to a GL account (exchID = " + exchID + ")")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw w;
        }

        is.taskLog().print("            found rule: [");
        glAcctID.print(is.taskLog());
        is.taskLog().println("]");

        // Now lookup the default asset account.
        GLAcctMaster defAsset = glAcctMasterLookup.getDefAsset();
        if (defAsset == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("Could not find the default asset account in GLAcctMaster")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw w;
        }

        // The logic changes depending on the fee method:
        //  - F: the amount is processed as a fee
        //  - I: the amount is processed as income
        switch (glAcctID.getMethod()) {

            case "F":
                processFee(is, importID, exchID, firmID, traderID, accountID, orderID, clientOrderID, tradeDate, entryDate, tradeLeg1, tradeLeg2, feeName, asset, nativeAmount, n, em, glAcctID, defAsset);
                break;
            case "I":
                // processIncome gets no import ID and no basis price here, so it quotes the
                // currency itself and checks the default asset account again.
                processIncome(is, exchID, firmID, traderID, accountID, orderID, clientOrderID, tradeDate, entryDate, tradeLeg1, tradeLeg2, feeName, asset, nativeAmount, n, em, glAcctID, null);
                break;
            // A rule with any other method letter leaves the fee unbooked and raises no error.
            default:
                break;
        }
    }

    /**
     * Books a fee or transaction amount as income. It builds a journal number from the order ID,
     * lets the rule set the sign, and gets the base amount from basisPrice or a currency quote. It
     * books a crypto leg when the currency is crypto or a default-asset entry when it is fiat, and
     * finally the income entry on the rule's realized account. The ledger entries share the
     * journal number and both trade numbers.
     */
    public void processIncome(ImportSession is, int exchID, int firmID, int traderID, int accountID, String orderID, String clientOrderID, Date tradeDate, Date entryDate, String tradeLeg1, String tradeLeg2, String feeName, String asset, BigDecimal nativeAmount, int n, ExchangeMaster em, ExchFeeGLAcct glAcctID, BigDecimal basisPrice) throws WorkflowException  {
        String[] oid = orderID.split("\\-");
        String of = null;
        if (oid.length > 1) {
            of=oid[0]+"-"+oid[1]+ "-I" + n;
        } else {
            of = oid[0]+"-F" + n;
        }
        if (oid.length > 2) {
            of = of + "-" + oid[2];
        }
        // Journal numbers of 40 characters or more are cut to their first 39.
        if (of.length() >= 40) {
            of = of.substring(0,39);
        }

        // A non-credit rule flips the amount's sign before anything is booked, so 5 becomes -5.
        if (!glAcctID.isIsCredit()) {
            nativeAmount = nativeAmount.multiply(negativeOne);
        }
        // The default asset account is checked here as well because importTransaction calls this
        // method directly, without going through importFee's check.
        GLAcctMaster defAsset = glAcctMasterLookup.getDefAsset();
        if (defAsset == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("Could not find the default asset account in GLAcctMaster")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw  w;
        }
        // The asset is resolved as a currency-type mapping on this exchange, then through
        // InstrMaster to its trade currency.
        Integer feeInstrID = exchInstrLookup.find(exchID, asset, "currency");
        if (feeInstrID == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The instrument " + asset + " could not be found in ExchInstr (exchID = " + exchID + ")")});
            is.taskLog().println("The instrument " + asset + " could not be found in ExchInstr (exchID = " + exchID + ")");
            w.printStackTrace(is.taskLog());
            throw  w;
        }
        InstrMaster feeInstr = instrLookup.lookup(feeInstrID);
        if (feeInstr == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The instrument (ID = " + feeInstrID + ") could not be found in InstrMaster")});
            is.taskLog().println("The instrument " + asset + " could not be found in InstrMaster (exchID = " + exchID + ")");
            w.printStackTrace(is.taskLog());
            throw  w;
        }
        // The income currency is the instrument's trade currency; its ID and crypto flag decide
        // the conversion and the crypto handling below.
        CurrencyMaster feeCurrency = currencyLookup.lookup(feeInstr.getTradeCurrCodeID());
        if (feeCurrency == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The currency " + asset + " could not be found in CurrencyMaster (exchID = " + exchID + ")")});
            is.taskLog().println("The currency " + asset + " could not be found in CurrencyMaster (exchID = " + exchID + ")");
            w.printStackTrace(is.taskLog());
            throw  w;
        }

        int curCodeID = feeCurrency.getID();
        BigDecimal usdAmount;
        // Amounts in the default currency need no conversion. Other currencies use the supplied
        // basisPrice when present, otherwise a currency quote at the trade time, and fail when
        // neither is available.
        if (curCodeID != getDefaultCurrency()) {
            BigDecimal d = basisPrice;
            if (d == null) {
                d = getCurrencyQuote(is, accountID, tradeDate.getTime(), curCodeID);
                if (d != null) {
                    is.taskLog().println("    Currency quote for " + curCodeID + " is " + d.toPlainString());
                }
            } else {
                is.taskLog().println("    Using supplied basisPrice of " + d.toPlainString());
            }
            if (d == null) {
                WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("Unable to get currency quote for currency (ID = " + curCodeID + ")")});
                is.taskLog().println("Unable to get currency quote for currency (ID = " + curCodeID + ")");
                w.printStackTrace(is.taskLog());
                throw  w;
            }
            // The base amount is rounded HALF_EVEN at scale 20; for example, 0.01 units at 30000
            // give 300.
            usdAmount = nativeAmount.multiply(d).setScale(20,RoundingMode.HALF_EVEN);
            // A crypto income currency also books a fee-flagged, rollup-candidate leg on its
            // instrument with the opposite sign of the amount. The leg is a buy when that quantity
            // is positive, uses the trade date for both dates, and has import ID 0.
            if (feeCurrency.isIsCrypto()) {
                BigDecimal q = nativeAmount.multiply(negativeOne);
                String id1 = "ic-" + SituateFactory.getInstance().makeMiniGUID();
                importCryptoLeg(is, 0, exchID, firmID, traderID, accountID, id1, null, d, q.compareTo(DataModel.zero) > 0 ? "B" : "S", tradeDate, tradeDate, feeInstr.getID(), feeInstr.getInstrTypeCodeID(), null, null, null, null, q, true, false, false, false, false, false, false, true, null);
            }
        } else {
            usdAmount = nativeAmount;
        }
        // For fiat, the offsetting entry goes to the default asset account in the default
        // currency, with native and base both set to minus the base amount.
        if (!feeCurrency.isIsCrypto()) {
            GeneralLedger gl = GeneralLedgerFactory.instance().create();
            gl.setTradeAcctNumID(accountID);
            gl.setTraderIdentID(traderID);
            gl.setGLAcctNumID(getAcctMasterLookup().getDefAsset().getID());
            gl.setNativeAmount(usdAmount.multiply(negativeOne));
            gl.setBaseAmount(usdAmount.multiply(negativeOne));
            gl.setCurrCodeID(getDefaultCurrency());
            gl.setMemo(glAcctID.getComment());
            gl.setSource("IM");
            gl.setEntryDate(new Timestamp(tradeDate.getTime()));
            gl.setEffectDate(new Timestamp(tradeDate.getTime()));
            gl.setEntityID(firmID);
            gl.setJeNumId(of);
            gl.setTradeNum(tradeLeg1);
            gl.setTradeNum2(tradeLeg2);
            gl.setIsBaseLocked(true);

            is.getTransaction().insert(gl);
            is.taskLog().print("            GL: ");
            gl.print(is.taskLog());
            is.taskLog().println();
        }
        // Now book the income
        GeneralLedger gl = GeneralLedgerFactory.instance().create();
        gl.setCreated(true);
        gl.setTradeAcctNumID(accountID);
        gl.setTraderIdentID(traderID);
        // The income entry lands on the rule's realized account in the income currency, with the
        // native amount and its base value. For crypto it pairs with the leg above rather than
        // with a default-asset entry.
        gl.setGLAcctNumID(glAcctID.getRealizedGLAcctNumID());
        gl.setNativeAmount(nativeAmount);
        gl.setBaseAmount(usdAmount);
        gl.setCurrCodeID(curCodeID);
        gl.setMemo(glAcctID.getComment());
        gl.setSource("IM");
        gl.setEntryDate(new Timestamp(tradeDate.getTime()));
        gl.setEffectDate(new Timestamp(tradeDate.getTime()));
        gl.setEntityID(firmID);
        gl.setJeNumId(of);
        gl.setTradeNum(tradeLeg1);
        gl.setTradeNum2(tradeLeg2);
        gl.setIsBaseLocked(true);

        is.getTransaction().insert(gl);
        is.taskLog().print("            GL: ");
        gl.print(is.taskLog());
        is.taskLog().println();
    }

    /**
     * Books a fee charged by the exchange. A fiat fee posts to the default asset account and the
     * opposite amount to the rule's unrealized account. A crypto fee books a fee-flagged trade leg
     * for the asset and the opposite amount on the unrealized account. In both cases the fee is
     * then recorded as open against the trade legs through insertOpenTradeFee.
     */
    public void processFee(ImportSession is, int importID, int exchID, int firmID, int traderID, int accountID, String orderID, String clientOrderID, Date tradeDate, Date entryDate, String tradeLeg1, String tradeLeg2, String feeName, String asset, BigDecimal nativeAmount, int n, ExchangeMaster em, ExchFeeGLAcct glAcctID, GLAcctMaster defAsset) throws WorkflowException  {
        String exchangeName = em.getExchName();
        // The journal number is built as in processIncome but with F: ex-123-a and n 1 give
        // ex-123-F1-a.
        String[] oid = orderID.split("\\-");
        String of = null;
        if (oid.length > 1) {
            of=oid[0]+"-"+oid[1] + "-F" + n;
        } else {
            of = oid[0] + "-F" + n;
        }
        if (oid.length > 2) {
            of = of + "-" + oid[2];
        }
        // Journal numbers of 39 characters or more are cut to their first 38.
        if (of.length() >= 39) {
            of = of.substring(0,38);
        }

        // The fee asset must be mapped as a currency on this exchange. Its InstrMaster row gives
        // the trade currency, which decides fiat or crypto handling.
        Integer feeInstrID = exchInstrLookup.find(exchID, asset, "currency");
        if (feeInstrID == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The instrument " + asset + " could not be found in ExchInstr (exchID = " + exchID + ") and it is not a currency either")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw  w;
        }
        InstrMaster feeInstr = instrLookup.lookup(feeInstrID);
        if (feeInstr == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The instrument (ID = " + feeInstrID + ") could not be found in InstrMaster")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw  w;
        }
        CurrencyMaster feeCurrency = currencyLookup.lookup(feeInstr.getTradeCurrCodeID());
        if (feeCurrency == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The currency (ID = " + feeInstr.getTradeCurrCodeID() + ") could not be found in CurrencyMaster")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw  w;
        }
        nativeAmount = nativeAmount.setScale(20, RoundingMode.HALF_UP);
        if (!feeCurrency.isIsCrypto()) {
            // Fiat fee: book it against the default asset account and open the unrealized GL account for the amount
            is.taskLog().println("                asset is not an instrument but is a currency so fee is in a fiat currency");
            BigDecimal baseAmount;
            // The base currency needs no quote. Another fiat currency is converted with its quote
            // at the trade time, and a missing quote is an error here, unlike on the crypto path.
            if (feeCurrency.isIsBaseCCY()) {
                baseAmount = nativeAmount;
            } else {
                BigDecimal feeQ = getCurrencyQuote(is, accountID, tradeDate.getTime(), feeCurrency.getID());
                is.taskLog().println("                quote: currency = " + feeCurrency.getCurrName() + ", amount (USD) = " + feeQ);
                if (feeQ == null) {
                    WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("Unable to obtain quote for " + feeCurrency.getRecDesc() + " to process fee")});
                    is.taskLog().println("Exception in importFees");
                    w.printStackTrace(is.taskLog());
                    throw  w;
                }
                // Example: -5 in a currency quoted at 1.1 gives a base amount of -5.5.
                baseAmount = nativeAmount.multiply(feeQ).setScale(20,RoundingMode.HALF_UP);
                is.taskLog().println("                implied base amount (USD) = " + baseAmount);
            }
            GeneralLedger gl = GeneralLedgerFactory.instance().create();
            gl.setImportID(importID);
            gl.setTradeAcctNumID(accountID);
            gl.setTraderIdentID(traderID);
            // The first entry books the fee on the default asset account with its own sign, dated
            // at the entry date rather than the trade date.
            gl.setGLAcctNumID(getAcctMasterLookup().getDefAsset().getID());
            gl.setNativeAmount(nativeAmount);
            gl.setBaseAmount(baseAmount);
            gl.setCurrCodeID(feeCurrency.getID());
            gl.setMemo(TextFormatter.toCamelCase(exchangeName + " " + feeName));
            gl.setSource("IM");
            gl.setEntryDate(new Timestamp(entryDate.getTime()));
            gl.setEffectDate(new Timestamp(entryDate.getTime()));
            gl.setEntityID(firmID);
            gl.setJeNumId(of);
            gl.setTradeNum(tradeLeg1);
            gl.setTradeNum2(tradeLeg2);
            gl.setIsBaseLocked(true);

            is.getTransaction().insert(gl);
            is.taskLog().print("            GL: ");
            gl.print(is.taskLog());
            is.taskLog().println();

            // The second entry books the opposite amounts on the rule's unrealized account, so the
            // pair nets to zero; with -5 and -5.5 above it posts +5 and +5.5.
            gl = GeneralLedgerFactory.instance().create();
            gl.setCreated(true);
            gl.setImportID(importID);
            gl.setTradeAcctNumID(accountID);
            gl.setTraderIdentID(traderID);
            gl.setGLAcctNumID(glAcctID.getUnrealizedGLAcctNumID());
            gl.setNativeAmount(nativeAmount.multiply(negativeOne));
            gl.setBaseAmount(baseAmount.multiply(negativeOne));
            gl.setCurrCodeID(feeCurrency.getID());
            gl.setMemo(TextFormatter.toCamelCase(exchangeName + " " + feeName));
            gl.setSource("IM");
            gl.setEntryDate(new Timestamp(entryDate.getTime()));
            gl.setEffectDate(new Timestamp(entryDate.getTime()));
            gl.setEntityID(firmID);
            gl.setJeNumId(of);
            gl.setTradeNum(tradeLeg1);
            gl.setTradeNum2(tradeLeg2);
            gl.setIsBaseLocked(true);

            is.getTransaction().insert(gl);
            is.taskLog().print("            GL: ");
            gl.print(is.taskLog());
            is.taskLog().println();
            // Fiat fees pass no instrument, so insertOpenTradeFee rounds their halves at two
            // decimals.
            insertOpenTradeFee(is, importID, feeName, glAcctID.getUnrealizedGLAcctNumID(), glAcctID.getRealizedGLAcctNumID(), null, feeCurrency.getID(), nativeAmount, baseAmount, tradeLeg1, tradeLeg2);
        } else {
            // Crypto fee: open a new trade leg to buy or sell the asset.
            BigDecimal feeQ = getInstrumentQuote(is, accountID, tradeDate.getTime(), new Instrument(feeInstr.getID(), null, null, null));
            is.taskLog().println("            quote: currency = " + feeInstr.getShortName() + ", amount (USD) = " + feeQ);
            // A failed quote is printed but not thrown; the fixed value 9999999999 is used and the
            // fee still books.
            if (feeQ == null) {
                WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("Unable to obtain quote for " + feeCurrency.getRecDesc() + " to process fee")});
                is.taskLog().println("Exception in importFees");
                w.printStackTrace(is.taskLog());
                feeQ = new BigDecimal("9999999999");
            }
            // Example: a fee of -0.001 at a quote of 2000 gives a base amount of -2.
            BigDecimal baseAmount = nativeAmount.multiply(feeQ).setScale(20, RoundingMode.HALF_EVEN);
            is.taskLog().println("            implied base amount (USD) = " + baseAmount);
            is.taskLog().println("            will apply to GL account, ID = " + glAcctID.getUnrealizedGLAcctNumID());

            // The unrealized entry is linked to this fee's journal number, not to the generated
            // ic- leg ID.
            String linked = of;
            is.taskLog().println("            fee is paid in crypto so must create trade leg for fee");
            String id1 = "ic-"+SituateFactory.getInstance().makeMiniGUID();
            // The leg trades the fee asset at its quote, with the fee amount as quantity, so a
            // paid fee of -0.001 becomes a sell; zero also books as a sell. The leg is
            // fee-flagged, a rollup candidate, and has import ID 0.
            importCryptoLeg(is, 0, exchID, firmID, traderID, accountID, id1, null, feeQ, nativeAmount.compareTo(DataModel.zero) > 0 ? "B" : "S", tradeDate, tradeDate, feeInstr.getID(), feeInstr.getInstrTypeCodeID(), null, null, null, null, nativeAmount, true, false, false, false, false, false, false, true, null);
            // Now mark fee as paid from unrealized loss account
            GeneralLedger gl = GeneralLedgerFactory.instance().create();
            gl = GeneralLedgerFactory.instance().create();
            gl.setImportID(importID);
            gl.setTradeAcctNumID(accountID);
            gl.setTraderIdentID(traderID);
            // Only the unrealized side is posted as a ledger entry; the asset side is the trade
            // leg above.
            gl.setGLAcctNumID(glAcctID.getUnrealizedGLAcctNumID());
            gl.setNativeAmount(nativeAmount.multiply(negativeOne));
            gl.setBaseAmount(baseAmount.multiply(negativeOne));
            gl.setCurrCodeID(feeCurrency.getID());
            gl.setMemo(TextFormatter.toCamelCase(exchangeName + " " + feeName));
            gl.setSource("IM");
            gl.setEntryDate(new Timestamp(entryDate.getTime()));
            gl.setEffectDate(new Timestamp(entryDate.getTime()));
            gl.setEntityID(firmID);
            gl.setJeNumId(of);
            gl.setTradeNum(tradeLeg1);
            gl.setTradeNum2(tradeLeg2);
            gl.setLinkedTrade(linked);
            gl.setIsBaseLocked(true);

            is.getTransaction().insert(gl);
            is.taskLog().print("            xGL: ");
            gl.print(is.taskLog());
            is.taskLog().println();
            // Passing the fee instrument makes the open fee amounts round at that instrument's lot
            // decimals.
            insertOpenTradeFee(is, importID, feeName, glAcctID.getUnrealizedGLAcctNumID(), glAcctID.getRealizedGLAcctNumID(), feeInstr, feeCurrency.getID(), nativeAmount, baseAmount, tradeLeg1, tradeLeg2);
        }


    }

    /**
     * Writes OpenTradeFee rows that link a fee to its trade legs, together with its unrealized and
     * realized accounts, native and base amounts and import ID. Without any leg number nothing is
     * written.
     */
    public void insertOpenTradeFee(ImportSession is, int importID, String feeName, int unRealizedTradeAccount, int realizedTradeAccount, InstrMaster instr, int feeCurrency, BigDecimal nativeAmount, BigDecimal baseAmount, String tradeLeg1, String tradeLeg2) throws WorkflowException {
        if ((tradeLeg1 == null) && (tradeLeg2 == null)) {
            return;
        }
        // Fiat fees round at 2 decimals and crypto fees at the fee instrument's lot decimals.
        int scale = 2;
        if (instr != null) {
            scale = instr.getLotDecimal();
        }
        // With a second leg the amounts are halved, HALF_UP for the second leg's current amounts
        // and HALF_DOWN for the first's, so the two halves add back to the total. Example: 0.05 at
        // scale 2 splits into 0.03 and 0.02, and -0.05 into -0.03 and -0.02.
        if (tradeLeg2 != null) {
            BigDecimal nativeAmount2 = nativeAmount.divide(DataModel.two, scale, RoundingMode.HALF_UP);
            nativeAmount = nativeAmount.divide(DataModel.two, scale, RoundingMode.HALF_DOWN);
            BigDecimal baseAmount2 = baseAmount.divide(DataModel.two, scale, RoundingMode.HALF_UP);
            baseAmount = baseAmount.divide(DataModel.two, scale, RoundingMode.HALF_DOWN);

            OpenTradeFee f = OpenTradeFeeFactory.instance().create();
            f.setEntityID(is.getEntityID());
            f.setCurrencyID(feeCurrency);
            f.setFee(feeName);
            f.setImportID(importID);
            f.setNativeAmount(nativeAmount2);
            f.setRealizedAccountID(realizedTradeAccount);
            f.setInitialBaseAmount(baseAmount);
            f.setInitialNativeAmount(nativeAmount);
            f.setTradeNum(tradeLeg2);
            f.setBaseAmount(baseAmount2);
            f.setUnrealizedAccountID(unRealizedTradeAccount);
            is.getTransaction().insert(f);
            is.taskLog().print("        OF: ");
            f.print(is.taskLog());
            is.taskLog().println();
        }
        // Whenever either leg is given, a record for tradeLeg1 is written, holding the full amount
        // for one leg or the HALF_DOWN half for two.
        OpenTradeFee f = OpenTradeFeeFactory.instance().create();
        f.setCurrencyID(feeCurrency);
        f.setEntityID(is.getEntityID());
        f.setFee(feeName);
        f.setImportID(importID);
        f.setNativeAmount(nativeAmount);
        f.setRealizedAccountID(realizedTradeAccount);
        f.setTradeNum(tradeLeg1);
        f.setBaseAmount(baseAmount);
        f.setInitialBaseAmount(baseAmount);
        f.setInitialNativeAmount(nativeAmount);
        f.setUnrealizedAccountID(unRealizedTradeAccount);
        is.getTransaction().insert(f);
        is.taskLog().print("        OF: ");
        f.print(is.taskLog());
        is.taskLog().println();
    }

    /**
     * Returns the currency for a code, creating it when missing. It looks for the uppercased code
     * as a RecDesc, then for the code followed by -CRYPTO. Otherwise it inserts a crypto
     * CurrencyMaster and a type 13 InstrMaster for it, and links the two. Each step commits the
     * session's transaction and reloads a lookup, since the new rows' IDs are read back by
     * RecDesc. Example: abc looks up ABC, then ABC-CRYPTO, and creates ABC-CRYPTO with the
     * instrument ABC-CURRENCY.
     */
    private CurrencyMaster importOrFindCurrency(ImportSession ssn, String currency) throws WorkflowException {
        currency = currency.toUpperCase();
        ssn.taskLog().println("    importOrFindCurrency: currency = " + currency);
        CurrencyMaster c = currencyLookup.lookupByRecDesc(currency);
        if (c != null) {
            return c;
        }
        c = currencyLookup.lookupByRecDesc(currency + "-CRYPTO");
        if (c != null) {
            ssn.taskLog().println("        found currency ID = " + c.getID());
            return c;
        }
        ssn.taskLog().println("        Not found, will create");
        c = CurrencyMasterFactory.instance().create();
        c.setCurrName(currency);
        c.setCurrCode(currency);
        c.setIsBaseCCY(false);
        c.setIsCrypto(true);
        c.setRecDesc(currency + "-CRYPTO");
        ssn.getTransaction().insert(c);
        ssn.getTransaction().commit();
        currencyLookup.load(connector);

        c = currencyLookup.lookupByRecDesc(currency + "-CRYPTO");
        ssn.taskLog().println("        Created currency ID = " + c.getID());

        InstrMaster m = InstrMasterFactory.instance().create();
        // The new instrument trades in the new currency and pays income in the base currency. It
        // has multiplier 1.0, lot decimals 20 and pair decimals 2, and its RecDesc is what
        // importInstrument looks up for type 13.
        m.setInstrTypeCodeID(13);
        m.setIncomeCurrCodeID(currencyLookup.getBaseCCY().getID());
        m.setTradeCurrCodeID(c.getID());
        m.setRecDesc(currency + "-CURRENCY");
        m.setShortName(currency);
        m.setLongName(currency);
        m.setMultiplier(new BigDecimal("1.0"));
        m.setDecimalAction("M");
        m.setLotDecimal(20);
        m.setPairDecimal(2);
        ssn.getTransaction().insert(m);
        ssn.getTransaction().commit();
        instrLookup.load(connector);
        m = instrLookup.lookupByRecDesc(currency + "-CURRENCY");
        ssn.taskLog().println("        Created instrument for currency, ID = " + m.getID());

        // Linking the currency to its instrument needs both IDs, so it is a third update and
        // commit. Another reload follows, so that the currency lookup returns the linked row.
        c.setInstrID(m.getID());
        ssn.getTransaction().update(c);
        ssn.getTransaction().commit();
        currencyLookup.load(connector);
        return c;
    }

    /**
     * Parsed exchange configs keyed by exchange ID. An entry is filled on first use and cleared
     * only by rebuildCaches; failed loads are not stored, so they are retried on the next call.
     */
    HashMap<Integer, CAnyMap> exchangeConfig = new HashMap<>();

  /**
   * Returns the parsed JSON object for an exchange from its file in the exchanges config
   * directory, using the cache when it has an entry. A parse error raises javascriptFailure with
   * the first parser error, and a non-object document raises notObject. A missing or unreadable
   * file raises senexException. The finally block closes the parser, the result and the stream
   * whenever they were created.
   */
  @Override
  public CAnyMap getExchangeConfig( int exchID ) throws WorkflowException
  {
    Parser p = null;
    Result r = null;
    FileInputStream ofs = null;
    CAnyMap m = exchangeConfig.get( exchID );
    if( m != null )
      return m;
    try {
        File f = new File( "/data/clarity/config/exchanges/" + exchID + ".json" );
        ofs = new FileInputStream( f );
        byte[] b = new byte[(int)f.length()];
        ofs.read( b );
        String input = new String( b, "UTF8" );
      CVariableSet cvs = Parser.buildRootVarSet();
      p = new Parser( "exchanges/" + exchID + ".json", input, cvs );
      r = p.parseJSON();
      if( !r.isSuccessful() ) {
          com.dallara.situate.sel.Error e = r.getFirstError();
          throw new WorkflowException( "javascriptFailure", new Attribute[]{}, e );
      }
      // Only a JSON object is accepted; getMap's TypeException becomes notObject naming the file.
      Any v = r.getExpressionResult();
      try {
        m = (CAnyMap)v.getMap();
        exchangeConfig.put( exchID, m );
        return m;
      }
      catch( TypeException ex ) {
        throw new WorkflowException( "notObject", new Attribute[] { new Attribute( f.getAbsoluteFile() ) } );
      }
    }
    catch( FileNotFoundException ex ) {
        throw new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find config for exchange " + exchID ) } );
    }
    catch( IOException ex ) {
        throw new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to read config for exchange " + exchID ) } );
    }
    finally {
      if( p != null )
        p.close();
      if( r != null )
        r.close();
      if( ofs != null ) {
          try { ofs.close(); } catch( IOException ex ) { } 
      }
    }
  }


  /**
   * Finds or creates the InstrMaster row for an exchange instrument. The exchange config must give
   * a string name and a types object with a section for the type: 11 pair, 12 future, 13 currency,
   * 14 option. Currencies go through importOrFindCurrency. Other types use the RecDesc
   * instrument-exchange name-TYPE. An existing row has its decimals corrected and null is
   * returned; an older row from exchange 263 or 268 is renamed and reused; otherwise a new row is
   * created and committed.
   */
  @Override
  public InstrMaster importInstrument( ImportSession ssn, int exchID, String instrument, int type, String tradeCurrency, String incomeCurrency, int lotDecimal, int pairDecimal ) throws WorkflowException
  {
    CAnyMap exch = getExchangeConfig( exchID );
    
    ssn.taskLog().println("\nImporting instrument = " + instrument + ", type = " + type + ", tradeCurrency = " + tradeCurrency + ", incomeCurrency = " + incomeCurrency );
    // Zero decimals are logged, and each zero, lot or pair, is replaced by 20.
    if( lotDecimal == 0 || pairDecimal == 0 )
        ssn.taskLog().println( "    Warning lot or pair decimal was zero" );
    if( lotDecimal == 0 )
        lotDecimal = 20;
    if( pairDecimal == 0 )
        pairDecimal = 20;
    
    Any a = exch.getAttribute( "name" );
    // A missing attribute, a null value and a value whose type code is 10 are all handled as
    // absent.
    if( a == null || a.isNull() || a.getType() == 10 ) {
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find config for exchange " + exchID ) } );
        ssn.taskLog().println( "'name' missing in exchange config" );
        ex.printStackTrace( ssn.taskLog() );
        throw ex;
    }

    String exchangeName;
    try {
        // name must be a string; it becomes the middle part of each new RecDesc.
        exchangeName = a.getString();
    }
    catch( TypeException ex2 ) {
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Name of incorrect type in exchange config " + exchID ) }, ex2 );
        ssn.taskLog().println( "'name' missing in exchange config" );
        ex.printStackTrace( ssn.taskLog() );
        throw ex;
    }
    
    a = exch.getAttribute( "types" );
    if( a == null || a.isNull() || a.getType() == 10 ) {
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find types section for exchange " + exchID ) } );
        ssn.taskLog().println( "'types' missing in exchange config" );
        ex.printStackTrace( ssn.taskLog() );
        throw ex;
    }
    CAnyMap ca;
    try {
        ca = (CAnyMap)a.getMap();
    }
    catch( TypeException ex2 ) {
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find types section for exchange " + exchID ) }, ex2 );
        ssn.taskLog().println( "'types' is expected to be an object" );
        ex.printStackTrace( ssn.taskLog() );
        throw ex;
    }
    String name = null;
    // Type codes map to the config section names; any other code leaves name null.
    switch( type ) {
        case 11 : name = "pair"; break;
        case 12 : name = "future"; break;
        case 13 : name = "currency"; break;
        case 14 : name = "option"; break;
    }
    ssn.taskLog().println( "    Type = " + name );
    a = ca.getAttribute( name );
    if( a == null || a.isNull() || a.getType() == 10 ) {
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find type/" + name + " section for exchange " + exchID ) } );
        ssn.taskLog().println( "'types." + name + " missing in exchange config" );
        ex.printStackTrace( ssn.taskLog() );
        throw ex;
    }
    CAnyMap tm;
    try {
        tm = (CAnyMap)a.getMap();
    }
    catch( TypeException ex2 ) {
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find types." + name + " section for exchange " + exchID ) }, ex2 );
        ssn.taskLog().println( "'types." + name + "' is expected to be an object" );
        ex.printStackTrace( ssn.taskLog() );
        throw ex;
    }
    
    // For a currency, the decimals and income currency arguments are ignored, and the instrument
    // is returned by looking up instrument-CURRENCY after importOrFindCurrency.
    if( type == 13 ) {
        importOrFindCurrency( ssn, instrument );
        InstrMaster m = instrLookup.lookupByRecDesc( instrument + "-CURRENCY" );
        if( m == null ) {
            WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Instrument missing after just creating it" ) } );
            ssn.taskLog().println( "Instrument missing after just creating it" );
            ex.printStackTrace( ssn.taskLog() );
            throw ex;
        }
        ssn.taskLog().println( "    Currency found or created: id = " + m.getID() );
        return m;
    }
    else {
        String base = instrument;
        // Example: instrument AB on an exchange named EX, imported as a pair, gets the RecDesc
        // AB-EX-PAIR.
        String recDesc = base + "-" + exchangeName + "-" + name.toUpperCase();
        ssn.taskLog().println( "    RecDesc = " + recDesc );
        InstrMaster e = instrLookup.lookupByRecDesc( recDesc );
        if( e != null ) {
            ssn.taskLog().println("    Already exists");

            // Correct the lot and pair decimals of the existing instrument if they differ
            if( e.getLotDecimal() != lotDecimal || e.getPairDecimal() != pairDecimal ) {
                ssn.taskLog().println( "    lot or pair decimal is incorrect. Fixing.");
                try {
                    // The row is loaded again through the session's transaction and updated there,
                    // rather than through the cached object.
                    InstrMaster e3 = (InstrMaster)InstrMasterFactory.instance().loadFromKeys( ssn.getTransaction(), new Object[] { e.getID() } );
                    e3.setLotDecimal( lotDecimal );
                    e3.setPairDecimal( pairDecimal );
                    ssn.getTransaction().update( e3 );
                }
                catch( SQLException | DAOException ex2 ) {
                    WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to update instrument" ) }, ex2 );
                    ssn.taskLog().println( "Unable to update instrument" );
                    ex.printStackTrace( ssn.taskLog() );
                    throw ex;
                }
            }
            // An existing instrument yields null rather than the row, so this case hands back no
            // InstrMaster.
            return null;
        }
        
        // Look for old mapping
        InstrMaster e2 = null;
        // For exchange 263, an older row whose RecDesc is the bare instrument name is taken over.
        // It gets the new RecDesc and uppercased names and is updated below instead of a new row
        // being inserted.
        if( exchID == 263 ) {
            ssn.taskLog().println( "    Since this is binance, looking for old mapping" );
            e2 = instrLookup.lookupByRecDesc( base );
            if( e2 != null ) {
                ssn.taskLog().println( "    Old mapping found" );
                // Change recdesc
                e2.setRecDesc( recDesc );
                e2.setShortName( base.toUpperCase() );
                e2.setLongName( base.toUpperCase() );
            }
        }
        
        // Also the futures need to be handled
        if( exchID == 268 ) {
            // For exchange 268, a name ending in the checked four-letter suffix may match an older
            // future row. That row's RecDesc is the name without the suffix plus a fixed future
            // suffix; a match is taken over the same way.
            if( base.endsWith( "USDT" ) ) {
                // Old-style mapping
                String b = base.substring( 0, base.length()-4 );
                b = b + "-BINANCE-FUTURE";
                ssn.taskLog().println( "    Since this is binance futures, looking for old mapping, " + b );
                e2 = instrLookup.lookupByRecDesc( b );
                if( e2 != null ) {
                    ssn.taskLog().println( "    Old mapping found" );
                    // Change recdesc
                    e2.setRecDesc( recDesc );
                    e2.setShortName( base.toUpperCase() );
                    e2.setLongName( base.toUpperCase() );
                }
            }
        }
        
        CurrencyMaster tradeCM = importOrFindCurrency( ssn, tradeCurrency );
        if( tradeCM == null ) {
            WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "was not able to find or create trade currency" ) } );
            ssn.taskLog().println( "was not able to find or create trade currency" );
            ex.printStackTrace( ssn.taskLog() );
            throw ex;
        }
        final CurrencyMaster incomeCM;
        // Without an explicit income currency, the incomeCurrency string from the type's section
        // of the exchange config is used.
        if( incomeCurrency == null ) {
            a = tm.getAttribute( "incomeCurrency" );
            if( a == null || a.isNull() || a.getType() == 10 ) {
                WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find types/" + name + "/incomeCurrency for exchange " + exchID ) } );
                ssn.taskLog().println( "Unable to find types/" + name + "/incomeCurrency for exchange " );
                ex.printStackTrace( ssn.taskLog() );
                throw ex;
            }
            String x;
            try {
                x = a.getString();
            }
            catch( TypeException ex2 ) {
                WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find types/" + name + "/incomeCurrency for exchange " + exchID ) }, ex2 );
                ssn.taskLog().println( "Unable to find types/" + name + "/incomeCurrency for exchange " );
                ex.printStackTrace( ssn.taskLog() );
                throw ex;
            }
            incomeCM = importOrFindCurrency( ssn, x );
        }
        else
            incomeCM = importOrFindCurrency( ssn, incomeCurrency );
        if( incomeCM == null ) {
            WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "was not able to find or create income currency" ) } );
            ssn.taskLog().println( "was not able to find or create income currency" );
            ex.printStackTrace( ssn.taskLog() );
            throw ex;
        }
        // decimalAction is required from the type section and is stored on new instruments; it is
        // also read when an old row is reused, where it is not applied.
        final String decimalAction;
        a = tm.getAttribute( "decimalAction" );
        if( a == null || a.isNull() || a.getType() == 10 ) {
            WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find decimalAction for " + name + " section " ) } );
            ssn.taskLog().println( "Unable to find decimalAction for " + name + " section " );
            ex.printStackTrace( ssn.taskLog() );
            throw ex;
        }
        try {
            decimalAction = a.getString();
        }
        catch( TypeException ex2 ) {
            WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find decimalAction for " + name + " section " ) }, ex2 );
            ssn.taskLog().println( "Unable to find decimalAction for " + name + " section " );
            ex.printStackTrace( ssn.taskLog() );
            throw ex;
        }
        
        ssn.taskLog().println( "    Income currency ID = " + incomeCM.getID() );
        ssn.taskLog().println( "    Trade currency ID = " + tradeCM.getID() );
        
        // The reused row gets the decimals and both currency IDs and is updated in the session's
        // transaction, then returned; nothing is committed and no lookup is reloaded here.
        if( e2 != null ) {
            e2.setPairDecimal( pairDecimal );
            e2.setLotDecimal( lotDecimal );
            e2.setIncomeCurrCodeID( incomeCM.getID() );
            e2.setTradeCurrCodeID( tradeCM.getID() );
            ssn.getTransaction().update( e2 );
            ssn.taskLog().println( "    Updated entry to become binance mapped" );
            
            // Now, check if any rogue instrument mappings exist, if so, list them.
            PreparedStatement ps = null;
            ResultSet rs = null;
            Connection c = null;
            try {
                c = connector.getPoolConnection();
                // Lists, in the task log only, any ExchInstr mappings from exchanges other than
                // 263 and 268 that point at the reused instrument; none of them are changed.
                ps = c.prepareStatement( "SELECT ExchID, Instrument FROM ExchInstr WHERE (ExchID != 263 AND ExchID != 268) AND InstrID = ?" );
                ps.setInt( 1, e2.getID() );
                rs = ps.executeQuery();
                while( rs.next() ) {
                    int ex = rs.getInt( 1 );
                    String in = rs.getString( 2 );
                    ssn.taskLog().println( "    Rogue mapping: exchange = " + ex + ", instrument = " + in );
                }
            }
            catch( SQLException ex2 ) {
                ssn.taskLog().println( "Could not query ExchInst to find rogue instrument mappings" );
                ex2.printStackTrace( ssn.taskLog() );
                WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Could not query ExchInst to find rogue instrument mappings" ) }, ex2 );
                throw ex;
            }
            finally {
              if( ps != null )
                try { ps.close(); } catch( SQLException ex2 ) { /* NA */ }
              if( rs != null )
                try { rs.close(); } catch( SQLException ex2 ) { /* NA */ }
              connector.returnConnection( c );
            }            
            
            return e2;
        }

        InstrMaster m = InstrMasterFactory.instance().create();

        m.setInstrTypeCodeID( type );
        m.setIncomeCurrCodeID( incomeCM.getID() );
        m.setTradeCurrCodeID( tradeCM.getID() );
        // Pair instruments record the trade currency as currencyPair1 and the income currency as
        // currencyPair2, which importCryptoTrade uses to split a pair into legs.
        if( type == 11 ) {
            m.setCurrencyPair1( tradeCM.getID() );
            m.setCurrencyPair2( incomeCM.getID() );
        }
        m.setDecimalAction( decimalAction );
        m.setLotDecimal( lotDecimal );
        m.setPairDecimal( pairDecimal );
        m.setRecDesc( recDesc );
        m.setShortName( instrument.toUpperCase() );
        m.setLongName( instrument.toUpperCase() );

        // The insert is committed and the lookup reloaded so that the row, with its database ID,
        // can be read back by RecDesc.
        ssn.getTransaction().insert( m );
        ssn.getTransaction().commit();
        instrLookup.load( connector );

        m = instrLookup.lookupByRecDesc( recDesc );
        ssn.taskLog().println( "    Instrument created. id = " + m.getID() );
        return m;
    }    
  }



  /**
   * Each case returns as soon as it is settled, in this order: exact match, type-0 mapping,
   * same-type mapping to another instrument, new row. The two updates run as direct SQL on pooled
   * connections, outside the session's transaction. The new row goes through the session, which is
   * then committed.
   */
  @Override
  public void setDefaultExchangeMap( ImportSession is, int exchID, String instrument, int instrID, int type ) throws WorkflowException
  {
    // Makes sure the mapping exists, linked to instrID and of the same type. Entries of type 0,
    // or entries that point to another instrument, are updated; otherwise a new entry is inserted.
    if( exchInstrLookup.exists( exchID, instrument, instrID, type ) )
        return;
    
    // A type-0 mapping for the same instrument is retyped by SQL; the in-memory lookup is not
    // reloaded on this path.
    if( exchInstrLookup.exists( exchID, instrument, instrID, 0 ) ) {
        is.taskLog().println( "    Found an old mapping with type = 0. It will be updated" );

        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection c = null;
        try {
          c = connector.getPoolConnection();
          // The update matches on exchange and name only, so every mapping for this name on the
          // exchange, of any type, gets the new type.
          ps = c.prepareStatement( "UPDATE ExchInstr SET InstrTypeID = ? WHERE ExchID = ? AND Instrument = ?" );
          ps.setInt( 1, type );
          ps.setInt( 2, exchID );
          ps.setString( 3, instrument );
          ps.execute();
        }
        catch( SQLException ex2 ) {
            is.taskLog().println( "Unable to update ExchInstr type" );
            ex2.printStackTrace( is.taskLog() );
            WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "could not update type in ExchInstr" ) }, ex2 );
            throw ex;
        }
        finally {
          if( ps != null )
            try { ps.close(); } catch( SQLException ex2 ) { /* NA */ }
          if( rs != null )
            try { rs.close(); } catch( SQLException ex2 ) { /* NA */ }
          connector.returnConnection( c );
        }
        
        return;
    }
    
    // The mapping may exist with the same type but point to a different instrument
    PreparedStatement ps = null;
    ResultSet rs = null;
    Connection c = null;
    try {
        // Loads the mapping by its full key of exchange, name and type. A mapping that points to
        // another instrument is repointed, and a type-0 row is also retyped.
        ExchInstr i = (ExchInstr) ExchInstrFactory.instance().loadFromKeys( is.getTransaction(), new Object[] { exchID, instrument, type } );
        if( i != null && i.getInstrID() != instrID ) {
            is.taskLog().println( "    Warning: identified ExchInstr mapping that points to the wrong instrument (" + instrument + "). InstrID = " + i.getInstrID() + ", should be: " + instrID + ", this will be corrected." );
            if( i.getInstrTypeID() == 0 ) {
                c = connector.getPoolConnection();
                ps = c.prepareStatement( "UPDATE ExchInstr SET InstrID = ?, InstrTypeID = ? WHERE ExchID = ? AND Instrument = ? AND InstrTypeID = 0" );
                ps.setInt( 1, instrID );
                ps.setInt( 2, type );
                ps.setInt( 3, exchID );
                ps.setString( 4, instrument );
                ps.execute();
            }
            else {
                c = connector.getPoolConnection();
                ps = c.prepareStatement( "UPDATE ExchInstr SET InstrID = ? WHERE ExchID = ? AND Instrument = ? AND InstrTypeID = ?" );
                ps.setInt( 1, instrID );
                ps.setInt( 2, exchID );
                ps.setString( 3, instrument );
                ps.setInt( 4, type );
                ps.execute();
            }
            // The lookup is reloaded so that the repointed mapping is visible to later find calls.
            exchInstrLookup.load( connector );
            return;
        }
    }
    catch( SQLException | DAOException ex2 ) {
        is.taskLog().println( "Unable to update ExchInstr type" );
        ex2.printStackTrace( is.taskLog() );
        WorkflowException ex = new WorkflowException( "senexException", new Attribute[] { new Attribute( "could not update instrument in ExchInstr" ) }, ex2 );
        throw ex;
    }
    finally {
    if( ps != null )
        try { ps.close(); } catch( SQLException ex2 ) { /* NA */ }
    if( rs != null )
        try { rs.close(); } catch( SQLException ex2 ) { /* NA */ }
    if( c != null )
        connector.returnConnection( c );
    }    
        
    is.taskLog().println( "Updating exchange map: " + instrument + " exchange map entry" );
    
    ExchInstr x = ExchInstrFactory.instance().create();
    x.setExchID( exchID );
    x.setInstrument( instrument );
    x.setInstrID( instrID );
    x.setInstrTypeID( type );
    
    is.getTransaction().insert( x );
    // The insert commits the session, and then the lookup entry is set in place so the new mapping
    // resolves without a reload.
    is.commit();
    exchInstrLookup.set( exchID, instrument, type, instrID  );
  }
	/**
	 * Books one executed leg as a MainTrade, a SubTrade and an OpenTrade that share orderID as
	 * their trade number, inserted into the session's transaction without a commit. The signed qty
	 * is stored as the filled, sub-trade and open quantity. masterID becomes the trade account of
	 * the SubTrade and OpenTrade rows. The MainTrade is returned so callers can link ledger
	 * entries to its trade number.
	 */
	public MainTrade importCryptoLeg (ImportSession is, int importID, int exchangeID, int entityID, int traderID, int masterID, String orderID, String origtxid, BigDecimal price, String buysell, Date execTime, Date effectTime, int instrID, int instrTypeCode, String displayInstr, String theoInst, Date expiration, BigDecimal strikePrice, BigDecimal qty, boolean isFee, boolean isTransferIn, boolean isTransferOut, boolean isTemp, boolean isMissingBasis, boolean isMasterAccount, boolean isSwap, boolean isRollupCandidate, String ticketnum) throws WorkflowException {
        /*import security execution as a (MainTrade, SubTrade, OpeningTrade) into the database*/
    	
        is.taskLog().println("    importCryptoLeg: orderID = " + orderID + ", USD price = " + price.toPlainString() + ", side = " + buysell + ", instrument = " + instrID + ", quantity = " + qty.toPlainString() + ", exchID = " + exchangeID + ", entityID = " + entityID);

        // Create rows for MainTrade, SubTrade, and OpenTrade
        MainTrade mt = MainTradeFactory.instance().create();
        SubTrade st = SubTradeFactory.instance().create();
        OpenTrade ot = OpenTradeFactory.instance().create();

        // lookup the instrument
        InstrMaster m = getInstrLookup().lookup(instrID);

        // Set MainTrade information
        if (buysell.equals("B")) {
            // Any side other than B is stored as S.
            mt.setBuySell("B");
        } else {
            mt.setBuySell("S");
        }
        // qty keeps its sign in all three rows. price and qty must be non-null, because the log
        // line above calls toPlainString on both.
        mt.setFilledQty(qty);

        // Store the price into MainTrade
        mt.setDisplayPrice(price.toPlainString());
        // DisplayPrice holds the plain-notation text, so a price of 1E+2 shows as 100.
        mt.setDecimalPrice(price);

        mt.setInstrTypeCodeID(instrTypeCode);
        mt.setTraderIdentID(traderID);
        mt.setEntityID(entityID);
        mt.setExchCodeID(exchangeID);
        mt.setEntityID(entityID);
        mt.setInstrumentID(instrID);
        mt.setTradeNum(orderID);
        mt.setSource("IM");
        mt.setImportID(importID);
        // TradeDate comes from the execution time, and both EntryDate and EffectDate come from the
        // effect time, which the importers pass as the import or transaction time.
        mt.setTradeDate(new Timestamp(execTime.getTime()));
        mt.setTicket(ticketnum);
        mt.setEntryDate(new Timestamp(effectTime.getTime()));
        mt.setEffectDate(new Timestamp(effectTime.getTime()));
        mt.setIsFee(isFee);
        mt.setIsTransferIn(isTransferIn);
        mt.setIsTransferOut(isTransferOut);
        mt.setIsMissingBasis(isMissingBasis);
        mt.setIsTemp(isTemp);
        mt.setPutCall(theoInst);
        // The contract date is optional; futures and options pass one, and the other legs pass
        // null.
        if (expiration != null) mt.setContractDate(new Timestamp(expiration.getTime()));
        mt.setStrikePrice(strikePrice);

        // Only a master account with isolated margin locks the trade to that account.
        // isMasterIsolated reads the cached account and returns false for unknown IDs.
        if (isMasterIsolated(masterID)) {
            mt.setLockedTradeAcctNumID(masterID);
        }

        mt.setTraderTrade(isMasterAccount);
        mt.setIsSwap(isSwap);
        mt.setDisplayInstrument(displayInstr);
        mt.setShouldRollup(isRollupCandidate);

        /* Insert MainTrade row */
        is.taskLog().print("        MT: ");
        mt.print(is.taskLog());
        is.taskLog().println();
        // The MainTrade is inserted first, then the SubTrade and the OpenTrade carrying the same
        // trade number.
        is.getTransaction().insert(mt);

        // Set SubTrade information
        st.setQuantity(qty);
        st.setTradeNum(orderID);
        st.setQuantity(qty);
        // The SubTrade and OpenTrade carry the trade account, while the MainTrade carries the
        // exchange, trader and entity.
        st.setTradeAcctNumID(masterID);
        st.setSource("IM");
        st.setEntityID(entityID);
        st.setImportID(importID);
        /* Insert SubTrade row */
        is.getTransaction().insert(st);
        is.taskLog().print("        SU: ");
        st.print(is.taskLog());
        is.taskLog().println();

        // Set OpenTrade information
        ot.setOpenQty(qty);
        ot.setSource("IM");
        ot.setEntityID(entityID);
        ot.setImportID(importID);

        ot.setTradeAcctNumID(masterID);
        ot.setTradeNum(orderID);

        /* Insert OpenTrade row */
        is.getTransaction().insert(ot);
        is.taskLog().print("        OT: ");
        ot.print(is.taskLog());
        is.taskLog().println();

        return mt;
    }


    /**
     * Works like find on the exchange instrument lookup, but throws senexXactError instead of
     * returning null.
     */
    public int getInstrIDForExchangeAndName (int exchangeID, String instNameValue, String instNameType)
        throws WorkflowException
    {
        Integer instrID = exchInstrLookup.find(exchangeID, instNameValue, instNameType);
        if (instrID == null) throw new WorkflowException(
            "senexXactError",
            new Attribute[] { new Attribute(instNameValue), new Attribute("The instrument " + instNameValue + " could not be found in ExchInstr (exchID = " + exchangeID + ")")
        });

        return instrID;
    }

    /**
     * Throws rather than returning null, so a null result never reaches the caller.
     */
    public InstrMaster getInstrument (int instrID)
        throws WorkflowException
    {
        InstrMaster m = instrLookup.lookup(instrID);
        if (m == null) throw new WorkflowException(
            "senexXactError",
            new Attribute[] { new Attribute(instrID), new Attribute("The instrument " + instrID + " could not be found in InstrMaster")
        });

        return m;
    }

    public InstrMaster getInstrForExchangeAndName (int exchangeID, String instNameValue, String instNameType)
        throws WorkflowException
    {
        Integer instrID = exchInstrLookup.find(exchangeID, instNameValue, instNameType);
        if (instrID == null) throw new WorkflowException(
            "senexXactError",
            new Attribute[] { new Attribute(instNameValue), new Attribute("The instrument " + instNameValue + " could not be found in ExchInstr (exchID = " + exchangeID + ")")
        });
        InstrMaster m = instrLookup.lookup(instrID);
        if (m == null) throw new WorkflowException(
            "senexXactError",
            new Attribute[] { new Attribute(instNameValue), new Attribute("The instrument " + instNameValue + " could not be found in InstrMaster (instrD = " + instrID + ")")
        });
        return m;
    }

    // Returns the currency lookup
    public CurrencyLookup getCurrencyLookup ()
    {
        return currencyLookup;
    }


    // Resets the alt prices
    public void resetAltPrices ()
    {
        // clear all old alt prices
        altPrices.clear();
    }


    // Adds a manual price for the underlying to use for settlement price
    public void addRequiredSettlePrice (ImportSession ssn, int entityID, int accountID, int instrID, Date contractDate, BigDecimal strikePrice, String putCall, Date curProcessTime, BigDecimal price) throws WorkflowException
    {
        // We always insert new alt prices
        AltProcessData ad = AltProcessDataFactory.instance().create();
        // Inserts an AltProcessData row of type 1 carrying the price for the account and
        // instrument, with an optional contract date, strike and put/call; nothing is committed
        // here.
        ad.setEntityID(entityID);
        ad.setTradeAcctNumID(accountID);
        ad.setInstrID(instrID);
        if (contractDate != null) ad.setContractDate(new Timestamp(contractDate.getTime()));
        ad.setStrikePrice(strikePrice);
        ad.setPutCall(putCall);
        ad.setType(1);
        ad.setValue(price);

        // Initially the alt price is good going forward
        ad.setEffectDate(new Timestamp(curProcessTime.getTime()));
        ssn.getTransaction().insert(ad);
        ssn.taskLog().print("    AL: ");
        ad.print(ssn.taskLog());
        ssn.taskLog().println();
    }

    /**
     * Returns an instrument's price at tradeTime. An alternate price for the same instrument at
     * exactly that millisecond wins. An instrument traded in the default currency is worth one. An
     * instrument with a quote instrument is priced through that instrument instead, and anything
     * else goes to the QuoteEngine. Unknown instrument IDs throw from getInstrument.
     */
    public BigDecimal getInstrumentQuote (Session ssn, int accountID, long tradeTime, Instrument instrID) throws WorkflowException
    {
        // First check for an alt price

        // Iterate through the alt prices for one at exactly this time
        for (AltPrice p : altPrices) {
            // A match needs Instrument equality and an identical timestamp, so a settle price
            // stored for 08:00:00.000 is not returned for 08:00:00.001.
            if (p.instr.equals(instrID)) {
                // Return the price on this particular date
                if (tradeTime == p.time.getTime()) {
                    return p.price;
                }
            }
        }

        InstrMaster im = getInstrument(instrID.getInstrID());
        // Instruments whose trade currency is the default currency are priced at one, without any
        // quote lookup.
        if (im != null && im.getTradeCurrCodeID() == getDefaultCurrency()) {
            return one;
        }
        // The QuoteEngine is asked about a clone of the requested instrument whose ID is set to
        // the quote instrument's ID.
        if (im != null && im.getQuoteInstrID() != 0) {
            Instrument i = null;
            try {
               i = (Instrument)instrID.clone();
            }catch (CloneNotSupportedException ex) {

            }

            i.setInstrID(im.getQuoteInstrID());
            instrID = i;
        }
        return quoteEngine.getInstrumentQuote(ssn, accountID, tradeTime, instrID);
    }

    /**
     * Converts a currency ID to a base price. When the currency's instrument has a quote
     * instrument, the price comes from getInstrumentQuote on that instrument, which also checks
     * alternate prices and follows the redirect. Otherwise, and for unknown currency IDs, the
     * QuoteEngine's currency quote is used.
     */
    public BigDecimal getCurrencyQuote (Session ssn, int accountID, long tradeTime, int currencyID) throws WorkflowException
    {
        CurrencyMaster cm = currencyLookup.lookup(currencyID);
        if (cm != null) {
            // See if the instrument has a quoteID
            InstrMaster im = getInstrument(cm.getInstrID());
            if (im.getQuoteInstrID() != 0) {
                Instrument i = new Instrument(im.getID(), null, null, null);
                return getInstrumentQuote(ssn, accountID, tradeTime, i);
            }
        }
        return quoteEngine.getCurrencyQuote(ssn, accountID, tradeTime, currencyID);
    }

	/**
	 * Result of findPeerAccount: the counter account's ID and the entity it belongs to, where zero
	 * means not found.
	 */
	static class PeerAccount
	{
	    int entityID;
	    int otherAcctID;

	}

    PeerAccount findPeerAccount (ImportSession is, String transactionID, int exchID, int traderID, int acctID, String otherAcct)
	  throws WorkflowException
    {
	    PeerAccount pa = new PeerAccount();

	    // Look up the exchange
	    ExchangeMaster em = exchangeMasterLookup.lookup(exchID);
	    if (em == null) {
	        WorkflowException w = new WorkflowException(
	            "senexXactError",
	            new Attribute[]{
	                new Attribute(transactionID),
	                new Attribute("The exchange (exchID = " + exchID + ") could not be found")
	            }
	        );
	        is.taskLog().println("The exchange " + exchID + " was not found");
	        w.printStackTrace(is.taskLog());
	        throw w;
	    }

	    // Example: !42 takes account 42 as the peer, after checking that both accounts belong to
	    // the same non-zero entity.
	    if (otherAcct.startsWith("!")) {

	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        Connection c = null;

	        try {
	            c = connector.getPoolConnection();
	            ps = c.prepareStatement("SELECT EntityID FROM AccountMaster WHERE AccountMaster.ID = ?");

	            ps.setInt(1, acctID);
	            rs = ps.executeQuery();
	            // With several rows the last entity read wins; no rows leave entityID at 0, which
	            // the check below rejects.
	            while (rs.next()) {
	                pa.entityID = rs.getInt(1);
	            }
	        }
	        catch (SQLException ex) {
                WorkflowException w = new WorkflowException(
                    "senexXactError",
                    new Attribute[]{
                        new Attribute(transactionID),
                        new Attribute("The main account matching account " + acctID + " could not be found")
                    },
                    ex
                );
                is.taskLog().println("The main account matching account " + acctID + " could not be found");
                w.printStackTrace(is.taskLog());
                throw w;
	        }
	        finally {
                try {
                    if (ps != null) ps.close();
                } catch (SQLException ex) {}
                try {
                    if (rs != null) rs.close();
                } catch (SQLException ex) {}
                connector.returnConnection(c);
	        }

	        if (pa.entityID == 0) {
	            WorkflowException w = new WorkflowException(
	                "senexXactError",
	                new Attribute[]{
	                    new Attribute(transactionID),
	                    new Attribute("Exchange account " + otherAcct + " did not match an account in AccountMaster")
	                }
	                );
	            is.taskLog().println("More than one account matched the exchange provided");
	            w.printStackTrace(is.taskLog());
	            throw w;
	        }

            pa.otherAcctID = Integer.parseInt(otherAcct.substring(1));

	        // Check if the acct number is in the same entity
            int entity = 0;
            try {
                c = connector.getPoolConnection();
                ps = c.prepareStatement("SELECT EntityID FROM AccountMaster WHERE AccountMaster.ID = ?");

                ps.setInt(1, pa.otherAcctID);
                rs = ps.executeQuery();
                while (rs.next()) {
                    entity = rs.getInt(1);
                }
            }
            catch (SQLException ex) {
                WorkflowException w = new WorkflowException(
                    "senexXactError",
                    new Attribute[]{
                        new Attribute(transactionID),
                        new Attribute("The main account matching account " + acctID + " could not be found")
                    },
                    ex
                );
                is.taskLog().println("The main account matching account " + acctID + " could not be found");
                w.printStackTrace(is.taskLog());
                throw w;
            }
            finally {
                try {
                    if (ps != null) ps.close();
                } catch (SQLException ex) {}
                try {
                    if (rs != null) rs.close();
                } catch (SQLException ex) {}
                connector.returnConnection(c);
            }

            if (entity == 0) {
                WorkflowException w = new WorkflowException(
                "senexXactError",
                new Attribute[]{
                    new Attribute(transactionID),
                    new Attribute("Exchange account " + pa.otherAcctID + " did not match an account in AccountMaster")
                }
                );
                is.taskLog().println(
                    "The account specified does not exist in AccountMaster or does not have entityID set correctly");
                w.printStackTrace(is.taskLog());
                throw w;
            }

            // Both accounts must belong to the same entity; a different entity is refused.
            if (entity != pa.entityID) {
                WorkflowException w = new WorkflowException(
                "senexXactError",
                new Attribute[]{
                    new Attribute(transactionID),
                    new Attribute("Exchange account " + pa.otherAcctID + " is not of the same entity. Permission denied")
                }
                );
                is.taskLog().println("The account specified is not in the same entity as the account being processed");
                w.printStackTrace(is.taskLog());
                throw w;
            }

	    }

	    else if (otherAcct.equals("*/main")) {

	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        Connection c = null;

	        try {
	            c = connector.getPoolConnection();
	            ps = c.prepareStatement("SELECT MasterAccountID, EntityID FROM AccountMaster WHERE AccountMaster.ID = ?");

	            ps.setInt(1, acctID);
	            rs = ps.executeQuery();
	            while (rs.next()) {

	                // A second row is an error, and a MasterAccountID of zero means the account
	                // has no master.
	                if (pa.otherAcctID != 0) {
	                    WorkflowException w = new WorkflowException(
	                        "senexXactError",
	                        new Attribute[]{
	                            new Attribute(transactionID),
	                            new Attribute("More than one account matched the exchange account provided")
	                        }
	                    );
	                    is.taskLog().println("More than one account matched the exchange provided");
	                    w.printStackTrace(is.taskLog());
	                    throw w;
	                }
	                pa.otherAcctID = rs.getInt(1);
	                if (pa.otherAcctID == 0) {
	                    WorkflowException w = new WorkflowException(
	                        "senexXactError",
	                        new Attribute[]{
	                            new Attribute(transactionID),
	                            new Attribute("No master account indicated by trade account")
	                        }
	                    );
	                    is.taskLog().println("No master account indicated by trade account");
	                    w.printStackTrace(is.taskLog());
	                    throw w;
	                }
	                pa.entityID = rs.getInt(2);
	            }
	        }
	        catch (SQLException ex) {
                WorkflowException w = new WorkflowException(
                    "senexXactError",
                    new Attribute[]{
                        new Attribute(transactionID),
                        new Attribute("The main account matching account " + acctID + " could not be found")
                    },
                    ex
                );
                is.taskLog().println("The main account matching account " + acctID + " could not be found");
                w.printStackTrace(is.taskLog());
                throw w;
	        }
	        finally {
                try {
                    if (ps != null) ps.close();
                } catch (SQLException ex) {}
                try {
                    if (rs != null) rs.close();
                } catch (SQLException ex) {}
                connector.returnConnection(c);
	        }

	    }

	    else if (otherAcct.contains("/")) {

	        String subAccountType;

	        // Extract the trader account and subaccount type from a string
	        // such as [Trader Account]/[Sub account]
	        int searchTraderID = 0;

	        if (otherAcct.startsWith("*/")) {
	            is.taskLog().println("    Using calling trader: " + traderID);
	            subAccountType = otherAcct.substring(2);
	            searchTraderID = traderID;
	        }
            else if (otherAcct.startsWith("/")) {
                is.taskLog().println("    Using calling trader: " + traderID);
                subAccountType = otherAcct.substring(1);
                searchTraderID = traderID;
            }
	        else {

    	        // Otherwise, the text before the first slash is a TradeAcctNum: ACC1/margin looks
    	        // up the trader on ACC1, then that trader's margin sub-account.
    	        int i = otherAcct.indexOf("/");
    	        String masterAccount = otherAcct.substring(0, i);
    	        subAccountType = otherAcct.substring(i+1);


	            is.taskLog().println("    Using trader account: " + masterAccount);

    	        // Now lookup the trader account

                PreparedStatement ps = null;
                Connection c = null;
                ResultSet rs = null;
                try {
                    c = connector.getPoolConnection();
                    ps = c.prepareStatement(
                            "SELECT" +
                            "     TraderID" +
                            " FROM" +
                            "     AccountMaster, TraderAccount" +
                            " WHERE" +
                            "    AccountMaster.TradeAcctNum = ?" +
                            "     AND TraderAccount.AccountID = AccountMaster.ID" +
                            "     AND TraderAccount.RoleID = 101 "
                    );

                    ps.setString(1, masterAccount);

                    rs = ps.executeQuery();
                    // With several matching traders the last one read is used; no match leaves 0,
                    // which is rejected.
                    while (rs.next()) {
                        searchTraderID = rs.getInt(1);
                    }

                    if (searchTraderID == 0) {
                        WorkflowException w = new WorkflowException(
                            "senexXactError",
                            new Attribute[]{
                                new Attribute(transactionID),
                                new Attribute("The account matching the TradeAcctNum provided " + masterAccount + " could not be found")
                            }
                        );
                        is.taskLog().println("The account matching the TradeAcctNum provided " + masterAccount + " could not be found");
                        w.printStackTrace(is.taskLog());
                        throw w;
                    }

                    is.taskLog().println( "        Found traderID " + searchTraderID);
                }
                catch (SQLException ex) {
                    WorkflowException w = new WorkflowException(
                        "senexXactError",
                        new Attribute[]{
                            new Attribute("Unable to query sub account")
                        },
                        ex
                    );
                    log.info("Unable to query sub account", w);
                    is.taskLog().println("Unable to query sub account");
                    w.printStackTrace(is.taskLog());
                    throw w;
                }
                finally {
                    try {
                        if (ps != null) ps.close();
                    } catch (SQLException ex) {}
                    try {
                        if (rs != null) rs.close();
                    } catch (SQLException ex) {}
                    connector.returnConnection(c);
                }
	        }

            is.taskLog().println("    Using SubAccountType: " + subAccountType);

	        int parentExchange = exchID;
	        // Sub-accounts are searched under the parent exchange when this exchange has one.
	        if (em.getParentExchange() != 0) {
	            is.taskLog().println("    Parent exchange: " + em.getParentExchange());
	            parentExchange = em.getParentExchange();
	        }

            PreparedStatement ps = null;
            Connection c = null;
            ResultSet rs = null;
            try {
                c = connector.getPoolConnection();
                ps = c.prepareStatement(
                        "SELECT" +
                        "     AccountMaster_ID, EntityID" +
                        " FROM" +
                        "     SubAccount, AccountMaster" +
                        " WHERE" +
                        "    SubAccount.TraderMaster_ID = ?" +
                        "     AND SubAccount.ExchangeMaster_ID = ?" +
                        "     AND SubAccount.SubAccountType = ?" +
                        "     AND SubAccount.AccountMaster_ID = AccountMaster.ID "
                );

                ps.setInt(1, searchTraderID);
                ps.setInt(2, parentExchange);
                ps.setString(3, subAccountType);

                rs = ps.executeQuery();
                // The last matching sub-account wins; no match leaves otherAcctID at 0 and throws.
                while (rs.next()) {
                    pa.otherAcctID = rs.getInt(1);
                    pa.entityID = rs.getInt(2);
                }

                if (pa.otherAcctID == 0) {
                    WorkflowException w = new WorkflowException(
                        "senexXactError",
                        new Attribute[]{
                            new Attribute(transactionID),
                            new Attribute("The Sub account " + subAccountType + " not found for traderID = " + traderID + ", exchID = " + exchID)
                        }
                    );
                    is.taskLog().println("Exception in importTransactions");
                    w.printStackTrace(is.taskLog());
                    throw w;
                }
                is.taskLog().println( "    will use alt account " + pa.otherAcctID + " based on sub-account lookup");

            }
            catch (SQLException ex) {
                WorkflowException w = new WorkflowException(
                    "senexXactError",
                    new Attribute[]{
                        new Attribute("Unable to query sub account")
                    },
                    ex
                );
                log.info("Unable to query sub account", w);
                is.taskLog().println("Unable to query sub account");
                w.printStackTrace(is.taskLog());
                throw w;
            }
            finally {
                try {
                    if (ps != null) ps.close();
                } catch (SQLException ex) {}
                try {
                    if (rs != null) rs.close();
                } catch (SQLException ex) {}
                connector.returnConnection(c);
            }
	    }

	    else {

	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        Connection c = null;
	        try {
	            c = connector.getPoolConnection();
	            // A plain value is a TradeAcctNum that must be linked to this exchange through
	            // AccountExch; more than one match is refused.
	            ps = c.prepareStatement("SELECT ID, EntityID FROM AccountMaster, AccountExch WHERE AccountMaster.TradeAcctNum = ? AND AccountExch.ExchID = ? AND AccountExch.AccountID = AccountMaster.ID");

	            ps.setString(1, otherAcct);
	            ps.setInt(2, exchID);
	            rs = ps.executeQuery();
	            while (rs.next()) {
	                if (pa.otherAcctID != 0) {
	                    WorkflowException w = new WorkflowException(
	                        "senexXactError",
	                        new Attribute[]{
	                            new Attribute(transactionID),
	                            new Attribute("More than one account matched the exchange account provided")
	                        }
	                    );
	                    is.taskLog().println("More than one account matched the exchange provided");
	                    w.printStackTrace(is.taskLog());
	                    throw w;
	                }
	                pa.otherAcctID = rs.getInt(1);
	                pa.entityID = rs.getInt(2);
	            }
	        }
	        catch (SQLException ex) {
	            WorkflowException w = new WorkflowException(
	                "senexXactError",
	                new Attribute[]{
	                    new Attribute(transactionID),
	                    new Attribute("The exchange account " + otherAcct + " provided could not be found")
	                },
	                ex
	            );
	            is.taskLog().println("The exchange account provied did not match any account");
	            w.printStackTrace(is.taskLog());
	            throw w;
	        }
	        finally {
                try {
                    if (ps != null) ps.close();
                } catch (SQLException ex) {}
	            try {
	                if (rs != null) rs.close();
	            } catch (SQLException ex) {}
                connector.returnConnection(c);
	        }
	    }

	    if (pa.entityID == 0) {
	        WorkflowException w = new WorkflowException(
	        "senexXactError",
	        new Attribute[]{
	            new Attribute(transactionID),
	            new Attribute("Exchange account " + otherAcct + " did not match an account in AccountMaster")
	        }
	        );
	        is.taskLog().println("More than one account matched the exchange provided");
	        w.printStackTrace(is.taskLog());
	        throw w;
	    }

	    return pa;
	}

	// ==============================================
	// transfer between accounts
	//   crypto: create the trade legs and open transfers
	//   otherwise: post the ledger entries and a transfer
	// ==============================================
	public void processAccountTransfer(ImportSession is, int exchID, int traderID, int accountID, Transaction t, ExchFeeGLAcct glAcctID) throws WorkflowException {
		is.taskLog().println("processAccountTransfer: ");

		GLAcctMaster defAsset = glAcctMasterLookup.getDefAsset();
		if ( defAsset == null ) {
			WorkflowException w = new WorkflowException("senexXactError", 
					new Attribute[] {
							new Attribute(t.getId()),
							new Attribute("Could not find the default asset account in GLAcctMaster")
					});
			is.taskLog().println("Exception in importFees");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		
		// look up the instrument
		Integer instrID = exchInstrLookup.find(exchID, t.getAsset(), "currency");
		if (instrID == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (" + t.getAsset() + ") could not be found in ExchInst") });
			is.taskLog().println("failure in importAccountTransfer");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		InstrMaster instr = instrLookup.lookup(instrID);
		if (instr == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (ID = " + instrID + ") could not be found in InstrMaster") });
			is.taskLog().println("failure in importAccountTransfer");
			w.printStackTrace(is.taskLog());
			throw w;
		}

		// The asset's currency is its instrument's trade currency, whose crypto flag picks the
		// branch below.
		CurrencyMaster c1 = currencyLookup.lookup(instr.getTradeCurrCodeID());
		if (c1 == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The currency for instrument " + t.getAsset() + " could not be found (getCurrencyPair1 may not be set correctly in InstrMaster) (getCurrencyPair1 = " + instr.getCurrencyPair1() + ")") });
			is.taskLog().println("failure in importCryptoTrades");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		
		ExchangeMaster em = exchangeMasterLookup.lookup(exchID);
		if (em == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The exchange (exchID = " + exchID + ") could not be found") });
			is.taskLog().println("Exception in importTransactions");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		// Verify we can find the Trade Account for the target portfolio
		PeerAccount pa = findPeerAccount(is, t.getId(), exchID, traderID, accountID, t.getTradeAcctNum());
		if (pa.entityID == 0) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("Exchange account " + t.getTradeAcctNum() + " did not match an account in AccountMaster")  });
			is.taskLog().println("More than one account matched the exchange provided");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		
		// NOTE: incoming amounts are made positive, outgoing amounts negative
		BigDecimal amount = t.getAmount();
		boolean b;
		// Direction in forces a positive amount and any other direction a negative one, whatever
		// sign the exchange reported; for example, out with 5 books -5.
		if ( t.getDirection().equals("in") ) {
			// money coming in
			b = true;
			if ( amount.compareTo(DataModel.zero) < 0 ) amount = amount.multiply(DataModel.negativeOne);
		} else {
			b = false;
			if ( amount.compareTo(DataModel.zero) > 0 ) amount = amount.multiply(DataModel.negativeOne);
		}
		if ( c1.isIsCrypto() ) {
			is.taskLog().println("    Transaction is in crypto so must create trade leg");
			is.taskLog().println("    Note: the trade time, fees and price are unknown and need to be entered by the customer (no cost basis)");
			// The leg has price zero because the cost is not known. Incoming legs are flagged
			// transfer-in and temporary, outgoing legs transfer-out and missing-basis, and the
			// leg's entity comes from the peer lookup.
			importCryptoLeg(is, 0, exchID, pa.entityID, traderID, accountID, t.getId(), null, DataModel.zero, b ? "B" : "S", t.getTime(), t.getTime(), 
					instr.getID(), instr.getInstrTypeCodeID(), null, null, null, null, amount, false, b, !b, b, !b, false, false, false, null);
			
			// The OpenTransfer ties the temporary trade to both accounts and to the exchange
			// transaction ID; addBasisInformation later deletes it by TempTrade.
			OpenTransfer ot = OpenTransferFactory.instance().create();
			ot.setEntityID(is.getEntityID());
			ot.setTempTrade(t.getId());
			ot.setTransferDate(new Timestamp(t.getTime().getTime()));
			ot.setType("A");
			ot.setDirection(b ? "I" : "O");
			ot.setExchangeTransactionID(t.getTransactionId());
			ot.setTradeAcctNumID(accountID);
			ot.setOtherTradeAcctNumID(pa.otherAcctID);
			ot.setTransactionID(t.getTransactionId());
			is.taskLog().print("    OT: ");
			ot.print(is.taskLog());
			is.taskLog().println();
			is.getTransaction().insert(ot);
			
			// The mirrored leg is booked on the peer account with the opposite side, the suffix
			// -peer, and the negation of the transaction's reported amount. Its own OpenTransfer
			// points back at this account.
			if ( t.isCreatePeerTransfer() ) {
				is.taskLog().println("    Transaction requests that we create the peer transaction as well");
				String id = t.getId() + "-peer";
				importCryptoLeg(is, 0, exchID, pa.entityID, traderID, pa.otherAcctID, id, null, DataModel.zero, b ? "S" : "B", t.getTime(), t.getTime(), 
						instr.getID(), instr.getInstrTypeCodeID(), null, null, null, null, t.getAmount().multiply(DataModel.negativeOne), false, !b, b, !b, false, false, false, false, null);
				
				ot = OpenTransferFactory.instance().create();
				ot.setEntityID(is.getEntityID());
				ot.setTempTrade(id);
				ot.setTransferDate(new Timestamp(t.getTime().getTime()));
				ot.setType("A");
				ot.setDirection(!b ? "I" : "O");
				ot.setExchangeTransactionID(t.getTransactionId());
				ot.setTradeAcctNumID(pa.otherAcctID);
				ot.setOtherTradeAcctNumID(accountID);
				ot.setTransactionID(t.getTransactionId());
				is.taskLog().print("    OT: ");
				ot.print(is.taskLog());
				is.taskLog().println();
				is.getTransaction().insert(ot);
			}
		} else {
			String type = "accountTransfer";
			// For fiat the sign is set again from the rule: credit rules book a positive amount,
			// others a negative one.
			amount = t.getAmount();
			if ( glAcctID.isIsCredit() ) {
				// want credits to be positive, if sign is wrong, convert to positive
				if ( amount.compareTo(DataModel.zero) < 0 ) amount = amount.multiply(DataModel.negativeOne);
			} else {
				// debit, want amount to default negative
				if ( amount.compareTo(DataModel.zero) > 0 ) amount = amount.multiply(DataModel.negativeOne);
			}
			
			BigDecimal feeQ;
			if ( instr != null ) {
				feeQ = getInstrumentQuote(is, accountID, t.getTime().getTime(), new Instrument(instr.getID(), null, null, null));
			} else {
				feeQ = getCurrencyQuote(is, accountID, t.getTime().getTime(), c1.getID());
			}
			// A failed quote is printed but not thrown, and the fixed value 9999999999 is used.
			if ( feeQ == null ) {
				WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("Unable to obtain quote for " + t.getAsset() + " to process transaction") });
				is.taskLog().println("Exception in importTransactions");
				w.printStackTrace(is.taskLog());
				feeQ = new BigDecimal("9999999999");
			}
			is.taskLog().println("    quote: currency = " + t.getAsset() + ", amount (USD) = " + feeQ);
			
			// The two entries mirror each other. The default asset account gets the amount and its
			// base value, and the rule's realized account gets the negations. The base value is
			// amount times quote without rescaling, so 4 at 2.5 gives 10 and -10.
			GeneralLedger gl = GeneralLedgerFactory.instance().create();
			gl.setTradeAcctNumID(accountID);
			gl.setTraderIdentID(traderID);
			gl.setGLAcctNumID(defAsset.getID());
			gl.setNativeAmount(amount);
			gl.setBaseAmount(amount.multiply(feeQ));
			gl.setCurrCodeID(c1.getID());
			gl.setMemo(TextFormatter.toCamelCase(em.getExchName() + " " + type));
			gl.setSource("IM");
			gl.setEntityID(is.getEntityID());
			gl.setEffectDate(new Timestamp(t.getTime().getTime()));
			gl.setEntryDate(new Timestamp(t.getTime().getTime()));
			gl.setJeNumId(t.getId());
			is.getTransaction().insert(gl);

			gl = GeneralLedgerFactory.instance().create();
			gl.setTradeAcctNumID(accountID);
			gl.setTraderIdentID(traderID);
			gl.setGLAcctNumID(glAcctID.getRealizedGLAcctNumID());
			// offsetting entry: native and base amounts are both negated
			gl.setNativeAmount(amount.multiply(DataModel.negativeOne));
			gl.setBaseAmount(amount.multiply(feeQ).multiply(DataModel.negativeOne));
			gl.setCurrCodeID(c1.getID());
			gl.setMemo(TextFormatter.toCamelCase(em.getExchName() + " " + type));
			gl.setEntityID(is.getEntityID());
			gl.setSource("IM");
			gl.setEffectDate(new Timestamp(t.getTime().getTime()));
			gl.setEntryDate(new Timestamp(t.getTime().getTime()));
			gl.setJeNumId(t.getId());
			is.getTransaction().insert(gl);
			
			String id = "xfr-" + SituateFactory.getInstance().makeMiniGUID();
			Transfer tx = TransferFactory.instance().create();
			tx.setEntityID(is.getEntityID());
			tx.setTransferNum(id);
			tx.setTransferDate(new Timestamp(t.getTime().getTime()));
			tx.setTradeAcctNumID(accountID);
			tx.setDirection("I");
			tx.setType("C");
			tx.setAveragePrice(feeQ);
			tx.setInstrID(c1.getInstrID());
			tx.setMarketPrice(feeQ);
			tx.setTotalQuantity(amount);
			tx.setTransactionID(t.getTransactionId());
			tx.setJeNumID(t.getId());
			is.getTransaction().insert(tx);
		}
		// The fees carry no leg numbers, so insertOpenTradeFee writes no open fee records for
		// them.
		if ( t.getFees() != null ) importFees(is, exchID, traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), t.getFees(), null, null);
	}

	// ==============================================
	// add the peer leg and wrap the transaction
	// ==============================================
	public void processWrap(ImportSession is, int exchID, int traderID, int accountID, Transaction t, ExchFeeGLAcct glAcctID) throws WorkflowException {
		is.taskLog().println("processWrap: ");

		// look up the instrument we are converting from
		Integer fromInstrID = exchInstrLookup.find(exchID, t.getAsset(), "currency");
		if (fromInstrID == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (" + t.getAsset() + ") could not be found in ExchInst") });
			is.taskLog().println("failure in importAccountTransfer");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		InstrMaster fromInstr = instrLookup.lookup(fromInstrID);
		if (fromInstr == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (ID = " + fromInstrID + ") could not be found in InstrMaster") });
			is.taskLog().println("failure in importAccountTransfer");
			w.printStackTrace(is.taskLog());
			throw w;
		}

		// look up the instrument we are converting to
		Integer toInstrID = exchInstrLookup.find(exchID, t.getAssetTo(), "currency");
		if (toInstrID == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (" + t.getAssetTo() + ") could not be found in ExchInst") });
			is.taskLog().println("failure in importAccountTransfer");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		InstrMaster toInstr = instrLookup.lookup(toInstrID);
		if (toInstr == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (ID = " + toInstrID + ") could not be found in InstrMaster") });
			is.taskLog().println("failure in importAccountTransfer");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		
		// Create the to leg - we don't create a price for this as we don't know it
		importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, t.getId(), null, DataModel.zero, "B", t.getTime(), t.getTime(), 
				toInstr.getID(), toInstr.getInstrTypeCodeID(), null, null, null, null, t.getAmount(), false, true, false, true, false, false, false, false, null);
		
		// create the peer transaction 
		String id = t.getId() + "-peer";
		// The source leg's quantity is the negated amount, so converting 5 books +5 of the target
		// and -5 of the source.
		importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, id, null, DataModel.zero, "S", t.getTime(), t.getTime(), 
				fromInstr.getID(), fromInstr.getInstrTypeCodeID(), null, null, null, null, t.getAmount().multiply(DataModel.negativeOne), false, false, true, false, false, false, false, false, null);
		
		// the open transfer
		OpenTransfer ot = OpenTransferFactory.instance().create();
		ot.setEntityID(is.getEntityID());
		ot.setTempTrade(t.getId());
		ot.setTransferDate(new Timestamp(t.getTime().getTime()));
		ot.setType("Z");
		ot.setDirection("I");
		ot.setExchangeTransactionID(t.getTransactionId());
		ot.setTradeAcctNumID(accountID);
		ot.setOtherTradeAcctNumID(accountID);
		ot.setAssetTo(t.getAssetTo());
		ot.setTransactionID(t.getTransactionId());
		is.taskLog().print("    OT: ");
		ot.print(is.taskLog());
		is.taskLog().println();
		is.getTransaction().insert(ot);
		

		// the open transfer peer
		ot = OpenTransferFactory.instance().create();
		ot.setEntityID(is.getEntityID());
		ot.setTempTrade(id);
		ot.setTransferDate(new Timestamp(t.getTime().getTime()));
		ot.setType("Z");
		ot.setDirection("O");
		ot.setExchangeTransactionID(t.getTransactionId());
		ot.setTradeAcctNumID(accountID);
		ot.setOtherTradeAcctNumID(accountID);
		ot.setAssetTo(t.getAssetTo());
		ot.setTransactionID(t.getTransactionId());
		is.taskLog().print("    OT: ");
		ot.print(is.taskLog());
		is.taskLog().println();
		is.getTransaction().insert(ot);
		
		if ( t.getFees() != null ) importFees(is, exchID, traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), t.getFees(), null, null);
	}
	
	/**
	 * Imports one account transaction. It finds the rule for the transaction's type and amount,
	 * dispatches on the rule's method letter, and then imports any trades embedded in the
	 * transaction. An unknown letter books nothing, but the embedded trades are still imported.
	 */
	@Override
	public void importTransaction(ImportSession is, int exchID, int traderID, int accountID, Transaction t) throws WorkflowException {
		is.taskLog().println("\nimportTransaction: " + t);

		ExchangeMaster em = exchangeMasterLookup.lookup(exchID);
		if (em == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The exchange (exchID = " + exchID + ") could not be found") });
			is.taskLog().println("Exception in importTransactions");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		
		// get the rule that applies for the transaction type and amount
		ExchFeeGLAcct glAcctID = exchFeeGLAcctLookup.findRule(exchID, t.getType(), t.getAmount());
		if (glAcctID == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The transaction name " + t.getType() + " could not be mapped to a GL account (exchID = " + exchID + ")") });
			is.taskLog().println("Exception in importTransactions");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		
		is.taskLog().println("    Rule is: " + glAcctID.getComment());
		
		switch (glAcctID.getMethod()) {
		case "T":
			importTransfer(is, exchID, traderID, accountID, t, glAcctID);
			break;
		case "I":
			// Income is booked with n 0 and the transaction's basis price, so a supplied basis
			// price replaces the currency quote.
			processIncome(is, exchID, is.getEntityID(), traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), null, null, t.getType(), t.getAsset(), t.getAmount(), 0, em, glAcctID, t.getBasisPrice());
			if ( t.getFees() != null ) importFees(is, exchID, traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), t.getFees(), null, null);
			
			break;
		case "A":
			processAccountTransfer(is, exchID, traderID, accountID, t, glAcctID);
			break;
		case "S":
			processSettleAmount(is, exchID, traderID, accountID, t);
			break;
		case "W":
			processWrap(is, exchID, traderID, accountID, t, glAcctID);
			break;
		case "Z":
			// No Op
			processNoOp(is, exchID, traderID, accountID, t, glAcctID);
			break;
		case "P":
			processPay(is, exchID, traderID, accountID, t, glAcctID);
			break;
		default:
			break;
		}

		// Handle any trades that are part of the transaction
		int n = 1;
		if ( t.getTrades() != null ) {
			for (Trade tt : t.getTrades() ) {
				// Embedded trades get the order IDs id-t1, id-t2 and so on, with the transaction
				// time as their import date.
				String oid = t.getId() + "-t" + n++;
				importCryptoTrade(is, exchID, traderID, accountID, oid, tt, t.getTime());	
			}
		}
	}

	// ==============================================
	// Only the fees of the transaction are imported
	// ==============================================
	public void processNoOp(ImportSession is, int exchID, int traderID, int accountID, Transaction t, ExchFeeGLAcct glAcctID) throws WorkflowException {
		is.taskLog().println("processNoOp: ");
			
		if ( t.getFees() != null ) importFees(is, exchID, traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), t.getFees(), null, null);
	}

	// ==============================================
	// Pay transaction: post the ledger leg and a trade leg
	// ==============================================
	public void processPay(ImportSession is, int exchID, int traderID, int accountID, Transaction t, ExchFeeGLAcct glAcctID) throws WorkflowException {
		is.taskLog().println("processPay: ");

		if ( t.getLedgerAccount() == 0 ) {
			
		}
		// look up the associated instrument
		Integer instrID = exchInstrLookup.find(exchID, t.getAsset(), "currency");
		if (instrID == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (" + t.getAsset() + ") could not be found in ExchInsr") });
			is.taskLog().println("failure in importTransaction");
			throw w;
		}
		InstrMaster instr = instrLookup.lookup(instrID);
		if (instr == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (ID = " + instrID + ") could not be found in InstrMaster") });
			is.taskLog().println("failure in importTransaction");
			throw w;
		}
		
		// Get the price: the basis price if supplied, else the settle price, else a quote
		Instrument i = new Instrument(instr.getID(), null, null, null);
		// The price is the basis price if present, then the settle price, then a quote at the
		// transaction time.
		BigDecimal p = t.getBasisPrice();
		if ( p == null ) 
			p = t.getSettlePrice();
		if ( p == null )
			p = getInstrumentQuote(is, accountID, t.getTime().getTime(), i);
		
		// compute the base amount of the trade
		BigDecimal amt = t.getAmount().multiply(p).setScale(20, RoundingMode.HALF_EVEN);
		
		// Example: 3 units at 100 give 300; the ledger entry posts -3 and -300, and the leg buys 3
		// at 100.
		is.taskLog().println("    quote is: " + p.toPlainString() + ", amount: " + amt.toPlainString());

		GeneralLedger gl = GeneralLedgerFactory.instance().create();

		// create the main ledger leg
		gl = GeneralLedgerFactory.instance().create();
		gl.setTradeAcctNumID(accountID);
		gl.setTraderIdentID(traderID);
		gl.setGLAcctNumID(t.getLedgerAccount());
		// The ledger side carries the negation, while the trade leg carries the amount with its
		// own sign and is a buy when amount times price is positive.
		gl.setNativeAmount(t.getAmount().multiply(DataModel.negativeOne));
		gl.setBaseAmount(amt.multiply(DataModel.negativeOne));
		gl.setCurrCodeID(instr.getTradeCurrCodeID());
		gl.setIsBaseLocked(true);
		gl.setMemo(TextFormatter.toCamelCase(t.getType()));
		gl.setSource("PM");
		gl.setEntityID(is.getEntityID());
		gl.setEffectDate(new Timestamp(t.getTime().getTime()));
		gl.setEntryDate(new Timestamp(t.getTime().getTime()));
		gl.setJeNumId(t.getId());
		
		is.taskLog().print("    GL: ");
		gl.print(is.taskLog());
		is.taskLog().println();
		is.getTransaction().insert(gl);
		
		// create the trade leg
		importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, t.getId(), null, p, amt.compareTo(BigDecimal.ZERO) > 0 ? "B" : "S", t.getTime(), t.getTime(), 
				instr.getID(), instr.getInstrTypeCodeID(), null, null, null, null, t.getAmount(), false, false, false, false, false, false, false, false, t.getTicket());
		
		if ( t.getFees() != null ) importFees(is, exchID, traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), t.getFees(), null, null);
	}

	/**
	 * Handles only exchange 264; for other exchanges the transaction books nothing. The settle
	 * price is kept in memory as an AltPrice at the contract date, and stored as an AltProcessData
	 * row effective from the contract date.
	 */
	public void processSettleAmount(ImportSession is, int exchID, int traderID, int accountID, Transaction t)
			throws WorkflowException {
		is.taskLog().println("Exchange is: " + exchID);
		if (exchID == 264) {
			// The instrument is found under the transaction's own instrument type rather than as a
			// currency.
			Integer instrID = exchInstrLookup.find(exchID, t.getAsset(), t.getInstrumentType());
			if (instrID == null) {
				WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()),
						new Attribute("The instrument (" + t.getAsset() + ") could not be found in ExchInsr") });
				is.taskLog().println("failure in importTransaction");
				throw w;
			}

			// Map these instruments to the ones that carry the settle price
			if (instrID == 4757) {
				instrID = 6502;
			} else if (instrID == 4758) {
				instrID = 6505;
			}

			Instrument i = new Instrument(instrID, null, null, null);

			is.taskLog().println(
					"    Instrument: " + instrID + ", time = " + format(t.getContractDate()) + ", amount = "
							+ t.getSettlePrice());

			AltPrice p = new AltPrice();
			p.instr = i;
			p.price = t.getSettlePrice();
			p.tradeAcctNumID = accountID;
			// The AltPrice time is the contract date, so getInstrumentQuote returns this price
			// only when asked for exactly that instant.
			p.time = new Timestamp(t.getContractDate().getTime());
			altPrices.add(p);

			// The stored row has no contract date, strike or put/call, and its effect date is the
			// contract date, passed in as the processing time.
			addRequiredSettlePrice(is, is.getEntityID(), accountID, instrID, null, null, null, t.getContractDate(),
					t.getSettlePrice());
		}
	}

	/**
	 * Books a deposit or withdrawal of an asset, with the rule's credit flag setting sign and
	 * side. Crypto gets a trade leg at the basis price or the quote. With both a trade date and a
	 * basis price, the basis is applied at once through a Transfer, a TransferTrade and an
	 * EqXferUnk ledger entry; otherwise an OpenTransfer to the wallet account is left waiting.
	 * Fiat gets two opposite ledger entries and a Transfer, and fees follow.
	 */
	public void importTransfer(ImportSession is, int exchID, int traderID, int accountID, Transaction t,
			ExchFeeGLAcct glAcctID) throws WorkflowException {
		Integer instrID = exchInstrLookup.find(exchID, t.getAsset(), "currency");
		if (instrID == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()),
					new Attribute("The instrument (" + t.getAsset() + ") could not be found in ExchInsr") });
			is.taskLog().println("failure in importTransaction");
			throw w;
		}
		InstrMaster instr = instrLookup.lookup(instrID);
		if (instr == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()),
					new Attribute("The instrument (ID = " + instrID + ") could not be found in InstrMaster") });
			is.taskLog().println("failure in importTransaction");
			throw w;
		}
		CurrencyMaster c1 = currencyLookup.lookup(instr.getTradeCurrCodeID());
		if (c1 == null) {
			WorkflowException w = new WorkflowException(
					"senexXactError",
					new Attribute[] { new Attribute(t.getId()),
							new Attribute("The currency for instrument " + t.getAsset()
									+ " could not be found (getCurrencyPair1 may not be set correctly in InstrMaster) (getCurrencyPair1 = "
									+ instr.getCurrencyPair1() + ")") });
			is.taskLog().println("failure in importCryptoTrades");
			w.printStackTrace(is.taskLog());
			throw w;
		}

		BigDecimal amount = t.getAmount();
		// Credit accounts get a positive amount, all others a negative one
		if ((glAcctID.isIsCredit())) {
			if (amount.compareTo(zero) < 0) {
				amount = amount.multiply(negativeOne);
			}
		} else {
			if (amount.compareTo(zero) > 0) {
				amount = amount.multiply(negativeOne);
			}
		}

		BigDecimal feeQ;
		if (instr != null) {
			feeQ = getInstrumentQuote(is, accountID, t.getTime().getTime(),
					new Instrument(instr.getID(), null, null, null));
		} else {
			feeQ = getCurrencyQuote(is, accountID, t.getTime().getTime(), c1.getID());
		}
		if (feeQ == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()),
					new Attribute("Unable to obtain quote for " + t.getAsset() + " to process transaction") });
			is.taskLog().println("Exception in importTransactions");
			w.printStackTrace(is.taskLog());
			feeQ = new BigDecimal("9999999999");
		}

		is.taskLog().println("    quote: currency = " + t.getAsset() + ", amount (USD) = " + feeQ);

		if (c1.isIsCrypto()) {
			// Credit rules are treated as incoming: the leg is a buy flagged transfer-in,
			// temporary and missing basis, while debit rules give a sell flagged transfer-out.
			boolean xferIn = glAcctID.isIsCredit();
			is.taskLog().println("    Tranaction is in crypto so must create trade leg");
			is.taskLog()
					.println(
							"    Note: the trade time, fees and price are unknown and need to be entered by the customer (no cost basis)");

			importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, t.getId(), null,
					(t.getBasisPrice() != null ? t.getBasisPrice() : feeQ), glAcctID.isIsCredit() ? "B" : "S",
					t.getTime(), t.getTime(), instr.getID(), instr.getInstrTypeCodeID(), null, null, null, null, amount,
					false, xferIn, !xferIn, glAcctID.isIsCredit(), xferIn, false, false, false, null);

			if (t.getTradeDate() != null && t.getBasisPrice() != null) {
				// Applies the basis to the leg just booked: its price and trade date are set and
				// its temporary and missing-basis flags cleared.
				addBasisInformation(is, t.getId(), t.getTradeDate().getTime(), t.getBasisPrice());

				// Create a basis transfer for the known basis price
				BigDecimal amt = amount.multiply(t.getBasisPrice());
				String id1 = "xfr-" + SituateFactory.getInstance().makeMiniGUID();
				Transfer tx = TransferFactory.instance().create();
				tx.setTransferNum(id1);
				tx.setTransferDate(new Timestamp(t.getTime().getTime()));
				tx.setTradeAcctNumID(accountID);
				tx.setDirection("I");
				tx.setType("C"); // Basis
				tx.setJeNumID(t.getId());
				tx.setEntityID(is.getEntityID());
				tx.setTransactionID(t.getTransactionId());

				tx.setInstrID(instr.getID());
				tx.setAveragePrice(t.getBasisPrice());
				tx.setMarketPrice(t.getBasisPrice());
				tx.setTotalQuantity(amount);

				is.taskLog().print("    T: ");
				tx.print(is.taskLog());
				is.taskLog().println();

				is.getTransaction().insert(tx);

				TransferTrade tt = TransferTradeFactory.instance().create();
				tt.setEntityID(is.getEntityID());
				tt.setTransferNum(id1);
				tt.setTradeNum(t.getId());
				tt.setDirection("I");

				is.taskLog().print("    TT: ");
				tt.print(is.taskLog());
				is.taskLog().println();

				is.getTransaction().insert(tt);

				// GL entry for the increase in basis
				GeneralLedger gl = GeneralLedgerFactory.instance().create();
				gl.setTradeAcctNumID(accountID);
				gl.setTraderIdentID(traderID);
				// The ledger entry negates the quantity as native amount against EqXferUnk, while
				// the base amount is amount times the basis price with the amount's own sign; 2
				// units at basis 100 give native -2 and base 200.
				gl.setGLAcctNumID(getAcctMasterLookup().getByRecDesc("EqXferUnk").getID());
				gl.setNativeAmount(amount.multiply(DataModel.negativeOne));
				gl.setBaseAmount(amt);
				gl.setCurrCodeID(c1.getID());
				gl.setIsBaseLocked(true); // Don't regenerate this value
				gl.setMemo(TextFormatter.toCamelCase(t.getType()));
				gl.setSource("IM");
				gl.setEntityID(is.getEntityID());
				gl.setEffectDate(new Timestamp(t.getTime().getTime()));
				gl.setEntryDate(new Timestamp(t.getTime().getTime()));
				gl.setJeNumId(t.getId());

				is.taskLog().print("    GL: ");
				gl.print(is.taskLog());
				is.taskLog().println();

				is.getTransaction().insert(gl);
			} else {
				// Without a basis, the transfer waits as an OpenTransfer of type W linked to the
				// wallet account for the address; no address gives wallet account 0.
				int wa = getOrCreateWalletAccount(accountID, t.getAddress());
				is.taskLog().println("    Wallet account is: " + wa);
				OpenTransfer ot = OpenTransferFactory.instance().create();
				ot.setEntityID(is.getEntityID());
				ot.setTempTrade(t.getId());
				ot.setTransferDate(new Timestamp(t.getTime().getTime()));
				ot.setType("W");
				ot.setDirection((xferIn ? "I" : "O"));
				ot.setTradeAcctNumID(accountID);
				ot.setWalletAcctNumID(wa);
				ot.setTempTrade(t.getId());
				ot.setTransactionID(t.getTransactionId());
				is.getTransaction().insert(ot);

				is.taskLog().print("    OT: ");
				ot.print(is.taskLog());
				is.taskLog().println();
			}
		} else {
			GLAcctMaster defAsset = glAcctMasterLookup.getDefAsset();
			if (defAsset == null) {
				WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {
						new Attribute(t.getId()),
						new Attribute("Could not find the default asset account in GLAcctMaster") });
				is.taskLog().println("Exception in importTransactions");
				w.printStackTrace(is.taskLog());

				throw w;
			}

			// The two entries carry opposite native and base amounts, the base being quantity
			// times quote. For example, 10 units at 1.5 give 15 and -15.
			GeneralLedger gl = GeneralLedgerFactory.instance().create();
			gl.setTradeAcctNumID(accountID);
			gl.setTraderIdentID(traderID);
			gl.setGLAcctNumID(defAsset.getID());
			gl.setNativeAmount(amount);
			gl.setBaseAmount(amount.multiply(feeQ));
			gl.setCurrCodeID(c1.getID());
			gl.setMemo(TextFormatter.toCamelCase(t.getType()));
			gl.setSource("IM");
			gl.setEntityID(is.getEntityID());
			gl.setEffectDate(new Timestamp(t.getTime().getTime()));
			gl.setEntryDate(new Timestamp(t.getTime().getTime()));
			gl.setJeNumId(t.getId());
			is.getTransaction().insert(gl);

			gl = GeneralLedgerFactory.instance().create();
			gl.setTradeAcctNumID(accountID);
			gl.setTraderIdentID(traderID);
			gl.setGLAcctNumID(glAcctID.getRealizedGLAcctNumID());
			gl.setNativeAmount(amount.multiply(DataModel.negativeOne));
			gl.setBaseAmount(amount.multiply(feeQ).multiply(DataModel.negativeOne));
			gl.setCurrCodeID(c1.getID());
			gl.setMemo(TextFormatter.toCamelCase(t.getType()));
			gl.setEntityID(is.getEntityID());
			gl.setSource("IM");
			gl.setEffectDate(new Timestamp(t.getTime().getTime()));
			gl.setEntryDate(new Timestamp(t.getTime().getTime()));
			gl.setJeNumId(t.getId());
			is.getTransaction().insert(gl);

			// A Transfer of type C records the fiat amount at the quote for the currency's
			// instrument.
			String id1 = "xfr-" + SituateFactory.getInstance().makeMiniGUID();
			Transfer tx = TransferFactory.instance().create();
			tx.setEntityID(is.getEntityID());
			tx.setTransferNum(id1);
			tx.setTransferDate(new Timestamp(t.getTime().getTime()));
			tx.setTradeAcctNumID(accountID);
			tx.setDirection("I");
			tx.setType("C");
			tx.setInstrID(c1.getInstrID());
			tx.setTotalQuantity(amount);
			tx.setAveragePrice(feeQ);
			tx.setMarketPrice(feeQ);
			tx.setTransactionID(t.getTransactionId());
			tx.setJeNumID(t.getId());
			is.getTransaction().insert(tx);
		}

		if (t.getFees() != null) {
			importFees(is, exchID, traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), t.getFees(), null,
					null);
		}
	}

	/* see com.dallara.wf.senex.DataModel */

	@Override
	public DatabaseConnector getConnector() {
		return connector;
	}

	@Override
	public DatabaseConnector getMasterConnector() {
		return masterConnector;
	}

	@Override
	public DatabaseConnector getQuoteConnector() {
		return quoteConnector;
	}

	/**
	 * Formats a numeric string at the instrument's lot decimals for positions or its pair decimals
	 * for prices; unknown instruments give null. setScale is called without a rounding mode, so an
	 * input with more decimals than the target throws ArithmeticException, while 1.5 at 3 decimals
	 * gives 1.500.
	 */
	@Override
	public String formatForReport(String input, int InstrID, boolean position) {
		BigDecimal b = new BigDecimal(input);
		InstrMaster m = instrLookup.lookup(InstrID);
		if (m == null) {
			return null;
		}
		int s;
		if (position) {
			s = m.getLotDecimal();
		} else {
			s = m.getPairDecimal();
		}
		b = b.setScale(s);
		return b.toString();
	}

	@Override
	public GLAcctMasterLookup getAcctMasterLookup() {
		return glAcctMasterLookup;
	}

	/**
	 * Returns the lot or pair decimals of an instrument; the instrument has to be in the lookup.
	 */
	@Override
	public int getScaleForInstrument(int instrID, boolean lot) {
		InstrMaster m = instrLookup.lookup(instrID);
		if (lot) {
			return m.getLotDecimal();
		} else {
			return m.getPairDecimal();
		}
	}

	/**
	 * Unknown currencies give scale 0, and known ones use the decimals of their linked instrument.
	 */
	@Override
	public int getScaleForCurrency(int id, boolean lot) {
		CurrencyMaster c = currencyLookup.lookup(id);
		if (c == null) {
			return 0;
		}
		return getScaleForInstrument(c.getInstrID(), lot);
	}

	/**
	 * Sets the cost basis of an imported trade. It updates the trade's price, trade date and
	 * flags, then deletes every OpenTransfer waiting on it. If exactly one was waiting, it records
	 * a Transfer of type M and a TransferTrade from that transfer's date, account, direction and
	 * wallet; with none or several, only the deletion happens. A missing trade throws
	 * senexException, and database errors throw senexXactError.
	 */
	@Override
	public void addBasisInformation(Session is, String trade, long tradeDate, BigDecimal price)
			throws WorkflowException {
		is.taskLog().println("\nUpdating cost basis for trade: " + trade);
		try {
			MainTrade mt = MainTradeFactory.findByTrade(is.getTransaction(), trade);
			if (mt == null) {
				is.taskLog().println("Trade " + trade + " was not found");
				WorkflowException w = new WorkflowException("senexException", new Attribute[] { new Attribute(
						"The trade " + trade + " was not found") });
				log.info("Unable to add basis information", w);

				throw w;
			}

			InstrMaster i = getInstrLookup().lookup(mt.getInstrumentID());
			mt.setDecimalPrice(price);
			mt.setDisplayPrice(price.toPlainString());
			mt.setTradeDate(new Timestamp(tradeDate));
			mt.setIsTemp(false);
			mt.setIsMissingBasis(false);
			is.getTransaction().update(mt);

			is.taskLog().println("    TradeDate: " + TimestampFormatter.format(new Date(tradeDate)));
			is.taskLog().println("        Price: " + price.toString());

			// The trade number is placed inside the filter's SQL literal with each single quote
			// doubled, so a'b is written as a''b.
			ArrayList<OpenTransfer> ots = OpenTransferFactory.instance().queryAll(is.getTransaction(),
					"TempTrade = '" + (trade == null ? null : trade.replace("'", "''")) + "'");
			for (OpenTransfer ot : ots) {
				is.getTransaction().delete(ot);
			}
			is.taskLog().println("     Trades: " + ots.size());

			if (ots.size() == 1) {
				OpenTransfer ot = ots.get(0);

				String id1 = "xfr-" + SituateFactory.getInstance().makeMiniGUID();
				Transfer t = TransferFactory.instance().create();
				t.setEntityID(is.getEntityID());
				t.setTransferNum(id1);
				t.setTransferDate(ot.getTransferDate());
				t.setTradeAcctNumID(ot.getTradeAcctNumID());
				t.setDirection(ot.getDirection());
				t.setType("M"); // Marked
				t.setWalletAcctNumID(ot.getWalletAcctNumID());
				t.setInstrID(mt.getInstrumentID());
				// The transfer quantity is the absolute filled quantity, so an outgoing -5 records
				// 5, with the direction taken from the open transfer.
				t.setTotalQuantity(mt.getFilledQty().abs());
				t.setAveragePrice(price);
				t.setMarketPrice(price);
				is.getTransaction().insert(t);

				TransferTrade tt = TransferTradeFactory.instance().create();
				tt.setEntityID(is.getEntityID());
				tt.setTransferNum(id1);
				tt.setTradeNum(trade);
				tt.setDirection("I");
				is.getTransaction().insert(tt);
			}
		} catch (SQLException | DAOException ex) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(
					"Unable to update the trade") }, ex);
			log.info("Exception in importFees", w);
			is.taskLog().println("Exception procssing " + trade);
			w.printStackTrace(is.taskLog());
			throw w;

		}
	}

	/**
	 * Snapshots every open trade of the account whose MainTrade was entered up to curProcessTime
	 * into StaticOpen rows, with the open quantity and a quote at curProcessTime. lastProcessTime
	 * is only logged. A missing quote is printed, and the fixed value 9999999999 is stored instead
	 * of failing.
	 */
	@Override
	public void updateStaticOpen(Session is, int traderID, int accountID, Date lastProcessTime, Date curProcessTime)
			throws WorkflowException {
		is.taskLog().println(
				"\n------------------------------------------------------------------------------------------");
		is.taskLog().println("Update StaticOpen started");
		is.taskLog().println("     Cur Processing time: " + format(curProcessTime));
		is.taskLog().println("    Last processing time: " + format(lastProcessTime));
		is.taskLog().println("                 account: " + accountID);
		is.taskLog().println();

		PreparedStatement ps = null;
		Connection c = null;
		ResultSet rs = null;

		is.taskLog().println("\nFinding trades");
		try {
			c = connector.getPoolConnection();
			ps = c.prepareStatement("SELECT "
					+ "    OpenQty, MainTrade.TradeNum, InstrumentID, MainTrade.ContractDate, MainTrade.StrikePrice, MainTrade.PutCall, MainTrade.DecimalPrice "
					+ "FROM " + "    OpenTrade, MainTrade " + "WHERE "
					+ "   OpenTrade.TradeNum = MainTrade.TradeNum " + "    AND OpenTrade.TradeAcctNumID = ? "
					+ "    AND MainTrade.EntryDate <= ? ");
			ps.setInt(1, accountID);
			ps.setTimestamp(2, new Timestamp(curProcessTime.getTime()));
			rs = ps.executeQuery();
			while (rs.next()) {
				// Save the trade information
				StaticOpen so = StaticOpenFactory.instance().create();
				so.setEntityID(is.getEntityID());
				so.setSource("US");
				so.setProcDate(new Timestamp(curProcessTime.getTime()));
				so.setTradeNum(rs.getString(2));
				so.setTradeAcctNumID(accountID);
				so.setOpenQty(rs.getBigDecimal(1));

				// The quote is per instrument, with the trade's contract date, strike and put/call
				// taken from MainTrade.
				Instrument i = new Instrument(rs.getInt(3), rs.getTimestamp(4), rs.getBigDecimal(5), rs.getString(6));
				BigDecimal p = getInstrumentQuote(is, accountID, curProcessTime.getTime(), i);
				if (p == null) {
					WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(
							"No quote available for instrument " + rs.getInt(3) + " at EOF") });
					log.info("No quote available for instrument " + rs.getInt(3) + " at EOF", w);
					is.taskLog().println("No quote available for instrument " + rs.getInt(3) + " at EOF");
					w.printStackTrace(is.taskLog());
					p = new BigDecimal("9999999999");
				}
				so.setBasePrice(p);

				is.taskLog().println(
						"    saving trade: " + so.getTradeNum() + ", Open Qty: " + so.getOpenQty() + ", USD Price = "
								+ so.getBasePrice());
				is.getTransaction().insert(so);
			}
		} catch (SQLException ex) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(
					"Unable to query open trades") }, ex);
			log.info("Unable to query open trades", w);
			is.taskLog().println("Unable to query open trades");
			w.printStackTrace(is.taskLog());

			throw w;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
				}
			}
			connector.returnConnection(c);
		}
		is.taskLog().println(" -- End Update Static Open --");
	}

	@Override
	public InstrLookup getInstrLookup() {
		return instrLookup;
	}

	/*
	 * Forwarding methods
	 */

	@Override
	public void markToMarket(Session ssn, int traderOrAccountID, Date lastProcessTime, Date curProcessTime)
			throws WorkflowException {
		m2m.markToMarket(ssn, traderOrAccountID, lastProcessTime, curProcessTime);
	}

	@Override
	public void settleValue(Session ssn, int accountID, Date lastProcessTime, Date curProcessTime)
			throws WorkflowException {
		sv.settleValue(ssn, accountID, lastProcessTime, curProcessTime);
	}

	@Override
	public void settleValueForTrade(Session ssn, int accountID, String trade, Date lastProcessTime, Date curProcessTime)
			throws WorkflowException {
		sv.settleValueForTrade(ssn, accountID, trade, lastProcessTime, curProcessTime);
	}

	@Override
	public void exchangeGainLoss(Session ssn, int accountID, Date lastProcessTime, Date curProcessTime)
			throws WorkflowException {
		egl.exchangeGainLoss(ssn, accountID, lastProcessTime, curProcessTime);
	}

  /**
   * Reads LastProcessingTime from TraderMaster when trader is true, otherwise from AccountMaster;
   * a missing row or a null value gives 0.
   */
  public long getLastProcessingTime(Session ssn, int traderOrAccountID, boolean trader) throws WorkflowException {
    PreparedStatement p = null;
    ResultSet rs = null;
    Timestamp lastProcessingTime = null;
    Connection c = null;
    try {
      if (trader)  {
        c = connector.getPoolConnection();
        p = c.prepareStatement("SELECT LastProcessingTime FROM TraderMaster WHERE ID = ?");
        p.setInt(1, traderOrAccountID);
        rs = p.executeQuery();
        if (rs.next()) {
          lastProcessingTime = rs.getTimestamp(1);
        }        
      } else {
        c = connector.getPoolConnection();
        p = c.prepareStatement("SELECT LastProcessingTime FROM AccountMaster WHERE ID = ?");
        p.setInt(1, traderOrAccountID);
        rs = p.executeQuery();
        if (rs.next()) {
          lastProcessingTime = rs.getTimestamp(1);
        }        
      }
    } catch (SQLException ex) {
      WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to query last processing time")}, ex);
      log.info("Unable to query last processing time", w);
      ssn.taskLog().println("Unable to last processing time");
      w.printStackTrace(ssn.taskLog());
      throw w;
    } finally {
      if (p != null) {
        try {p.close();} catch (SQLException sqe) {}
      }
      if (rs != null) {
        try {rs.close();} catch (SQLException sqe) {}
      }
      connector.returnConnection(c);
    }
    if (lastProcessingTime == null) {
      return 0L;
    }
    return lastProcessingTime.getTime();
  }
  
  @Override
  public GLKeyMapLookup getKeyMapLookup() {
    return keyMapLookup;
  }

  @Override
  public int getDefaultCurrency() {
    return currencyLookup.getBaseCCY().getID();
  }

  @Override
  public RealizedTradesSession startRealizedTrades(PrintStream taskLog, int entityID, Date lastProcessTime, Date curProcessTime) throws WorkflowException {
    return rt.createSession(connector, taskLog, entityID, lastProcessTime, curProcessTime);
  }

  /**
   * Reports true whenever the engine returns; failures surface only as a WorkflowException from
   * rt.run.
   */
  @Override
  public boolean realizeTrades(RealizedTradesSession ssn) throws WorkflowException {
    rt.run(ssn);
    return true;
  }  

  /**
   * Returns the account for a wallet address within the processing account's entity, creating it
   * when missing; a null or empty address gives 0. The lookup and creation run under this
   * instance's lock, so concurrent calls on this object are serialized.
   */
  @Override
  public int getOrCreateWalletAccount(int accountID, String wallet) throws WorkflowException {
    if ((wallet == null) || (wallet.isEmpty())) {
      return 0;
    }
    int entityID = 0, walletID = 0;
    log.info("getOrCreateWalletAccount for account "  + accountID + ", wallet = " + wallet );
    synchronized (this) {
      {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
          c = connector.getPoolConnection();
          // The entity comes from the processing account; a missing account throws senexXactError.
          ps = c.prepareStatement("SELECT EntityID FROM AccountMaster WHERE ID = ?");
          ps.setInt(1, accountID);
          rs = ps.executeQuery();
          if (!rs.next()) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to find processing account")});
            log.info("Unable to find processing account", w);
            throw w;
          }
          entityID = rs.getInt(1);
        } catch (NoSuchElementException | SQLException ex) {
          WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to lookup processing account")}, ex);
          log.info("Unable to lookup processing account", w);
          throw w;      
        } finally {
          if (c != null) {
            connector.returnConnection(c);
          }
          if (ps != null) {
            try {ps.close();} catch (SQLException sqe) {};
          }
          if (rs != null) {
            try {rs.close();} catch (SQLException sqe) {};
          }
        }
      }

      // Look up the wallet account; if it is missing, create it and look again
      for (int i=0; i<2; i++) {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
          c = connector.getPoolConnection();
          ps = c.prepareStatement("SELECT ID FROM AccountMaster WHERE EntityID = ? AND Wallet = ?");
          ps.setInt(1, entityID);
          ps.setString(2, wallet);
          rs = ps.executeQuery();
          if (rs.next()) {
            walletID = rs.getInt(1);
            log.info("Returning wallet account "  + walletID );
            return walletID;
          } 
        } catch (NoSuchElementException | SQLException ex) {
          WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to get lookup entity for this acccount")}, ex);
          log.info("Unable to lookup entity for this account", w);
          throw w;      
        } finally {
          if (c != null) {
            connector.returnConnection(c);
          }
          if (ps != null) {
            try {ps.close();} catch (SQLException sqe) {};
          }
          if (rs != null) {
            try {rs.close();} catch (SQLException sqe) {};
          }      
        }
        Session s = null;
        try {
          // The account is created in the main database and then in the master database, each
          // through its own committed Session with no task log. Example: the entity display name
          // Main Fund and wallet w1 give Main_Fund_w1 as RecDesc, name and code.
          s = new Session(connector, null, null, null, 0);
          EntityMaster em = (EntityMaster) EntityMasterFactory.instance().loadFromKeys(s.getTransaction(), new Object[] {entityID});
          String rd = em.getDisplayName() + "_" + wallet;
          rd = rd.replace(" ", "_");
          AccountMaster am = AccountMasterFactory.instance().create();
          am.setEntityID(entityID);
          am.setWallet(wallet);
          am.setRecDesc(rd);
          am.setTradeAcctName(rd);
          am.setTradeAcctCode(rd);
          s.getTransaction().insert(am);
          s.commit();
          s.close();
          s = new Session(masterConnector, null, null, null, 0);
          am = AccountMasterFactory.instance().create();
          am.setEntityID(entityID);
          am.setWallet(wallet);
          am.setRecDesc(rd);
          am.setTradeAcctName(rd);
          am.setTradeAcctCode(rd);
          s.getTransaction().insert(am);
          s.commit();
          s.close();
        } catch (SQLException | DAOException ex) {
          WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to create wallet account")}, ex);
          log.info("Unable to create wallet account", w);
          throw w;
        } finally {
          if (s != null) {
            s.close();
          }
        }
      }
      // Reached only when the second lookup also finds no account.
      WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to create wallet account")});
      log.info("Unable to create wallet account", w);
      throw w;
    }
  }
  
  /**
   * Accounts by ID for getAccount and isMasterIsolated, cleared by rebuildCaches. A null load
   * result is stored too, and reads as a miss on the next call.
   */
  HashMap<Integer, AccountMaster> acctCache = new HashMap<Integer, AccountMaster>();

  @Override
  public AccountMaster getAccount(int id) {
    AccountMaster m = acctCache.get(id);
    if (m != null) {
      return m;
    }
    try {
      m = (AccountMaster) AccountMasterFactory.instance().loadFromKeys(connector, new Object[] {id});
      acctCache.put(id, m);
      return m;
    } catch (SQLException | DAOException ex) {
      log.error("Unable to lookup account ID = " + id, ex);
      return null;
    }
  }

  /**
   * Loads the entity on every call without caching; failures are logged and give null.
   */
  @Override
  public EntityMaster getEntity(int id) {
    try {
      return (EntityMaster) EntityMasterFactory.instance().loadFromKeys(connector, new Object[] {id});
    } catch (SQLException | DAOException ex) {
      log.error("Unable to lookup entity ID = " + id, ex);
      return null;
    }
  }

  /**
   * True only for an account that is a master and uses isolated margin; unknown accounts give
   * false.
   */
  @Override
  public boolean isMasterIsolated(int id) {
    AccountMaster am = getAccount(id);
    if (am == null) {
      return false;
    }
    return (am.isMaster() && am.useIsolatedMargin());
  }

  /**
   * Reads the account's algorithm code, and a missing row gives null. When get finds no value for
   * the code it throws NoSuchElementException, which is reported as senexXactError.
   */
  @Override
  public Algorithm getRealizedTradeAlgorithm(int accountID) throws WorkflowException {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      c = connector.getPoolConnection();
      ps = c.prepareStatement("SELECT RealizedTradesAlg FROM AccountMaster WHERE ID = ?");
      ps.setInt(1, accountID);
      rs = ps.executeQuery();
      if (rs.next()) {
        int i = rs.getInt(1);
        return Algorithm.valueOf(i).get();
      } 
      return null;
    } catch (NoSuchElementException | SQLException ex) {
      WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to get realized trades algorithm for account")}, ex);
      log.info("Unable to get realized trades algorithm for account", w);
      throw w;      
    } finally {
       if (c!=null) {
          try {c.close();} catch (SQLException sqe) {}
      }
       if (ps!=null) {
          try {ps.close();} catch (SQLException sqe) {}
      }
       if (rs!=null) {
          try {rs.close();} catch (SQLException sqe) {}
      }
    }
  }
  
  /**
   * Writes the audit row in its own import session on the main connector, with no task log, and
   * commits it at once. A WorkflowException is logged, not thrown, and the session is closed in
   * the finally block.
   */
  @Override
  public void addAudit(AuditEntry ae) {
    ImportSession is = null;
    try {
      Audit a = ae.build();
      is = startImport(null, null, null, 0);
      is.getTransaction().insert(a);
      is.commit();
    } catch (WorkflowException ex) {
      log.error("Exception adding audit entry", ex);
    } finally {
      if (is != null) {
        is.close();
      }
    }
  }

  /**
   * Clears the exchange config and account caches, then reloads the seven lookups from the main
   * connector in a fixed order. A WorkflowException from one load is logged as fatal, and the
   * loads after it are skipped, leaving those lookups as they were.
   */
  @Override
  public final void rebuildCaches() {
    exchangeConfig.clear();
    acctCache.clear();
    try {
      currencyLookup.load(connector);
      exchInstrLookup.load(connector);
      instrLookup.load(connector);
      exchFeeGLAcctLookup.load(connector);
      glAcctMasterLookup.load(connector);
      exchangeMasterLookup.load(connector);
      keyMapLookup.load(connector);
    } catch (WorkflowException ex) {
      log.fatal("Exception loading cached objects", ex);
    }
  }
  
  /**
   * Created on first use by format and reused afterwards; format is synchronized because every
   * call shares this calendar.
   */
  Calendar formatCalendar = null;
  
  
  /**
   * Formats a date as UTC ISO 8601 with milliseconds, so 5 March 2021 07:08:09.045 UTC becomes
   * 2021-03-05T07:08:09.045Z. Null gives 0000-00-00 00:00:00.000, which has a space instead of T
   * and no Z.
   */
  @Override
  public synchronized String format(Date d) {
    if (formatCalendar == null) {
      formatCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
    if (d == null) {
      return "0000-00-00 00:00:00.000";
    }
    formatCalendar.setTime(d);
    StringBuilder b = new StringBuilder();
    int x = formatCalendar.get(Calendar.YEAR);
    b.append("").append(x).append("-");
    x = formatCalendar.get(Calendar.MONTH) + 1;
    if (x < 10) {
      b.append("0");
    }
    b.append("").append(x).append("-");
    x = formatCalendar.get(Calendar.DAY_OF_MONTH);
    if (x < 10) {
      b.append("0");
    }
    b.append("").append(x).append("T");
    x = formatCalendar.get(Calendar.HOUR_OF_DAY);
    if (x < 10) {
      b.append("0");
    }
    b.append("").append(x).append(":");
    x = formatCalendar.get(Calendar.MINUTE);
    if (x < 10) {
      b.append("0");
    }
    b.append("").append(x).append(":");
    x = formatCalendar.get(Calendar.SECOND);
    if (x < 10) {
      b.append("0");
    }
    b.append("").append(x).append(".");
    // Milliseconds are padded to three digits: 5 becomes 005 and 45 becomes 045.
    x = formatCalendar.get(Calendar.MILLISECOND);
    if (x < 100) {
      b.append("0");
    }
    if (x < 10) {
      b.append("0");
    }
    b.append("").append(x).append("Z");
    return b.toString();
  }

  @Override
  public void notifyTiming(Date last, Date cur) {
    quoteEngine.notifyTiming(last, cur);
  }

  @Override
  public void notifyTiming(Date last, Date cur, int instr) {
    quoteEngine.notifyTiming(last, cur, instr);
  }
  
  /**
   * Built on the first getPrice call and kept for the life of this model.
   */
  PriceEngine priceEngine = null;

  @Override
  public Price getPrice(Session ssn, int accountID, InstrMaster instr, Date contractDate, BigDecimal strikePrice, String putCall, Date closeOrMarketTime, BigDecimal openingPrice, BigDecimal closingPriceOrMarketPrice, BigDecimal quantity, int disposition) throws WorkflowException {
    if (priceEngine == null) {
      priceEngine = new PriceEngine(this);
    }
    return priceEngine.getPrice(ssn, accountID, instr, contractDate, strikePrice, putCall, closeOrMarketTime, openingPrice, closingPriceOrMarketPrice, quantity, disposition);
  }

  /**
   * Looks the instrument up and formats it; an unknown ID throws senexException.
   */
  @Override
  public String instrumentToString(Instrument instrument) throws WorkflowException {
    InstrMaster m = instrLookup.lookup(instrument.getInstrID());
    if (m == null) {
      WorkflowException w = new WorkflowException("senexException", new Attribute[] { new Attribute("Unable to map instrument (class) to Instrument (InstrMaster). Id = " + instrument.getInstrID())});
      log.info("Unable to map instrument to Instrument. Id = " + instrument.getInstrID(), w);
      throw w;
    }
    return instrumentToString(m, instrument.getContractDate(), instrument.getStrikePrice(), instrument.getPutCall());
  }

  /**
   * Formats as RecDesc (ID), then adds the contract date when present, and the strike and put/call
   * together when a strike is present; for example X (7), contractDate = 2021-12-25T08:00:00.000Z.
   */
  public String instrumentToString(InstrMaster instr, Date contractDate, BigDecimal strikePrice, String putCall)  {
    StringBuilder b = new StringBuilder();    
    b.append(instr.getRecDesc().trim()).append(" (").append(instr.getID()).append(")");
    if (contractDate != null) {
      b.append(", contractDate = ").append(format(contractDate));
    }
    if (strikePrice != null) {
      b.append(", strikePrice = ").append(strikePrice).
        append(", putCall = ").append(putCall);
    }
    return b.toString();
  }

  /**
   * True when at least one TraderAccount row links the account to the role; a database error is
   * logged and gives false.
   */
  @Override
  public boolean isEnabledForAccount(int accountID, int roleID) {
    PreparedStatement ps = null;
    Connection c = null;
    ResultSet rs = null;
    boolean result = false;
    try {
      c = connector.getPoolConnection();
      ps = c.prepareStatement("SELECT     count(*) " +
            "FROM     TraderAccount " +
            "WHERE    AccountID = ? " +
            "    AND RoleID = ? ");
      ps.setInt(1, accountID);
      ps.setInt(2, roleID);
      rs = ps.executeQuery();
      while (rs.next()) {
        int rv = rs.getInt(1);
        if (rv > 0) {
          result = true;
        }
      }
    } catch (SQLException ex) {
      WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to test for role on account")}, ex);
      log.info("Unable to test for role on account", w);
    } finally {
      if (ps != null) {
        try {ps.close();} catch (SQLException sqe) {}
      }
      if (rs != null) {
        try {rs.close();} catch (SQLException sqe) {}
      }
      connector.returnConnection(c);
    }
    return result;
  }

  @Override
  public void pokeQuoteCache(Instrument i, Timestamp t, BigDecimal p) {
    quoteEngine.pokeCache(i, t, p);
  }

  @Override
  public void replaceQuoteCache(int instrID, Timestamp time, BigDecimal price) {
    quoteEngine.replaceQuoteCache(instrID, time, price);
  }

}
