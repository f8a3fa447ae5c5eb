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

public class DataModelImpl implements DataModel {

    public static Log log = LogFactory.getLog(DataModelImpl.class);

    // lookups
    final private CurrencyLookup currencyLookup = new CurrencyLookup();

    final private ExchInstrLookup exchInstrLookup = new ExchInstrLookup();
    final private InstrLookup instrLookup = new InstrLookup();

    final private ExchFeeGLAcctLookup exchFeeGLAcctLookup = new ExchFeeGLAcctLookup();
    final private GLAcctMasterLookup glAcctMasterLookup = new GLAcctMasterLookup();
    final private ExchangeMasterLookup exchangeMasterLookup = new ExchangeMasterLookup();
    final private GLKeyMapLookup keyMapLookup = new GLKeyMapLookup();



    // engines
    final private M2MEngine m2m;
    final private SettleValueEngine sv;
    final private ExchGLEngine egl;
    final private QuoteEngine quoteEngine;

    private DatabaseConnector masterConnector;
    private DatabaseConnector connector;
    private final DatabaseConnector quoteConnector;

    final private RealizedTradesEngine rt;

    public static boolean unitTest = false;

    static class AltPrice {
        int tradeAcctNumID;
        Instrument instr;
        Timestamp time;
        BigDecimal price;
    }

    ArrayList<AltPrice> altPrices = new ArrayList<AltPrice>();

    public DataModelImpl(WorkflowMgr wm) {
        // Unit tests skip registering the log appender.
        if (!unitTest) SituateAppender.addLog("com.dallara.wf.senex", "senex");

        if (log.isDebugEnabled()) log.info("SNX: Starting data model");

        // The engines get this instance before any connector exists, so they must not query the
        // database while being constructed.
        m2m = new M2MEngineImpl(this);
        sv = new SettleValueEngineImpl(this);
        egl = new ExchGLEngineImpl(this);
        rt = new RealizedTradesEngineImpl(this);
        quoteEngine = new QuoteEngine(this);

        TaskStatus ts = new TaskStatus(1);

        ts = new TaskStatus(1);
        quoteConnector = EndpointTools.getConnector(wm, null, null, new TaskStatusPublisher() {
            @Override
            public void update(TaskStatus newStatus) {
                // get updates about starting the database connector
            }
        }, "clarityMarketData", ts);
        // Returning here leaves masterConnector null. The object is still constructed, and only
        // the fatal log records the failure.
        if (ts.isFinalState()) {
            // failed to get the datasource
            log.fatal("SNX: Data Model failed to start the market data database pool");
            log.fatal(ts.toJSON());
            return;
        }

        ts = new TaskStatus(1);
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

    String mainDatabase = null;

    @Override
    public void completeInit(WorkflowMgr wm, ExecutionModel em, Workflow.TaskRef tr) throws WorkflowException {
        TaskStatus ts = new TaskStatus(1);

        try {

            // The database name is read from dps, then the workflow manager's domain, then
            // database. A missing level or wrong type fails, and the catch below rethrows it as
            // logicError.
            String f = "/data/clarity/config/master.json";
            byte[] b = Files.readAllBytes(Paths.get(f));
            String content = new String(b, "UTF-8");
            CAnyMap m = (CAnyMap) em.convertJSONObject(f, content);
            CAny a;

            a = (CAny) m.getAttribute("dps");
            CAnyMap m2 = (CAnyMap) a.getMap();
            a = (CAny) m2.getAttribute(wm.getDomain());
            m2 = (CAnyMap) a.getMap();
            a = (CAny) m2.getAttribute("database");

            String md = a.getString();
            log.info("DataModel: config says database is: " + md);

            // The connector and caches are rebuilt only on the first call or when the configured
            // database name changes. Later calls with the same name do nothing.
            if (mainDatabase == null || (!md.equals(mainDatabase))) {
                // database has changed, have to clear the connector
                log.info("DataModel: main database changed to: " + md);
                mainDatabase = md;
                // The old pool is closed before it is replaced, so sessions still using it lose
                // their connection.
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
                    return;
                }

                // set the caches
                rebuildCaches();
            }
        } catch (Throwable t) {
            // Every failure, including I/O and cast errors, reaches the caller as a single
            // logicError WorkflowException.
            throw new WorkflowException("logicError", null, t);
        }
    }
    
    /**
     * Bypasses the config file. mainDatabase stays null, so a later completeInit always builds a
     * new connector.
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

    @Override
    public ImportSession startImport(PrintStream taskLog, Date lastProcessTime, Date curProcessTime, int entityID) throws WorkflowException {
        ImportSession is = new ImportSession(this, connector, taskLog, lastProcessTime, curProcessTime, entityID);

        return is;
    }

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
     * Parses a day-month-year string such as "25Mar24": leading digits give the day, the next
     * three letters give the month, and the following digits are added to 2000. The example gives
     * 25 March 2024 at 08:00:00.000 UTC.
     */
    public static Date optionDate(int exchID, String d) {
        // parse day
        int day = 0;
        int i;
        for (i = 0; i < d.length(); i++) {
            if (Character.isDigit(d.charAt(i))) day = (day * 10) + (d.charAt(i) - '0');
            else break;
        }

        // At least three characters must follow the day digits, or substring throws
        // StringIndexOutOfBoundsException. An unrecognised month leaves m at 0 (January).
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
        i += 3;
        for (; i < d.length(); i++) {
            if (Character.isDigit(d.charAt(i))) year = (year * 10) + (d.charAt(i) - '0');
            else break;
        }

        year += 2000;

        // The calendar starts at the current time, so every field down to milliseconds is set
        // explicitly. The Calendar is lenient, so day 0 rolls back to the last day of the previous
        // month.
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
     * null is shown as "0.0" so that log lines never print "null" for missing amounts.
     */
    public String getValue(BigDecimal d) {
        if (d == null) return "0.0";

        return d.toPlainString();
    }

    @Override
    public void importCryptoTrade(ImportSession is, int exchID, int traderID, int accountID, String orderID, Trade trade, Date importDate) throws WorkflowException {
        // Any side other than exactly "buy" is treated as a sell. A null side throws
        // NullPointerException.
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

        // Each lookup failure below is printed to the task log with its stack trace before being
        // thrown, so the task log holds the cause.
        final Integer instrID = exchInstrLookup.find(exchID, trade.getInstrument(), trade.getInstrumentType());
        if (instrID == null) {
            final WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{
                    new Attribute(orderID),
                    new Attribute("The instrument " + trade.getInstrument() + " could not be found in ExchInstr (exchID = " + exchID + ")")
            });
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

        // The type code picks how the trade is booked: 11 splits a pair into two legs, 12 is a
        // future, 14 an option, and 13 a fiat purchase. Any other code is rejected.
        if (instr.getInstrTypeCodeID() == 11) {
            // crypto pair: split into one leg per currency
            is.taskLog().println("    Instrument is a crypto pair. Splitting pair legs");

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

            // With a bottom quantity, both quantities are taken as absolute values and the side
            // alone sets the signs. A buy makes qtyC2 negative and a sell makes qtyC1 negative.
            if (trade.getBottomQuantity() != null) {
                qtyC1 = trade.getQuantity().abs();
                qtyC2 = trade.getBottomQuantity().abs();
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
                        // The exception is only printed to the task log, never thrown, so the
                        // import goes on with this placeholder price in place of a quote.
                        c1Price = new BigDecimal("9999999999");
                    }
                    is.taskLog().println("    Quote for " + ci1.getShortName() + " is " + c1Price);

                    // k. so we know c1 price. Calc c2 price
                    c2Price = c1Price.multiply(qtyC1).divide(qtyC2, 20, RoundingMode.HALF_UP);
                } else {

                    // A given top price wins. A missing price on either side is derived from the
                    // other, using the same equal-value rule.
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
                    // The missing quote is only logged, and the leg is priced at the placeholder
                    // instead.
                    pc1 = new BigDecimal("9999999999");
                }
                is.taskLog().println("    Quote for " + ci1.getShortName() + " is " + pc1);
                qtyC1 = trade.getQuantity();
                qtyC2 = trade.getQuantity().multiply(p);
                c1Price = pc1;
                // This reduces to pc1 / p. For example, a quote of 30000 and a pair price p = 15
                // give c2Price = 2000. A zero quantity or zero price throws ArithmeticException.
                c2Price = pc1.multiply(qtyC1).divide(qtyC2, 20, RoundingMode.HALF_UP);

                qtyC2 = qtyC2.multiply(DataModel.negativeOne);
            }

            // main trade
            final String[] oid = orderID.split("\\-");
            String o1 = oid[0] + "-" + oid[1] + "-L1";
            String o2 = oid[0] + "-" + oid[1] + "-L2";
            if (oid.length > 2) {
                o1 += "-" + oid[2];
                o2 += "-" + oid[2];
            }

            // Leg order IDs are cut to at most 39 characters, so long IDs with the same prefix can
            // end up equal.
            if (o1.length() > 39) o1 = o1.substring(0, 39);
            if (o2.length() > 39) o2 = o2.substring(0, 39);

            is.taskLog().println("    Trade is: " + (buy ? "buy" : "sell") + " " + c1.getCurrName() + " with " + c2.getCurrName());

            final Date d = trade.getTimestamp();      // time stamp of trade execution
            final Date d2 = importDate;

            importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, o1, trade.getClientOrderId(), c1Price, buy ? "B" : "S", d, d2, ci1.getID(), ci1.getInstrTypeCodeID(),
                    null, null, null,
                    null, qtyC1, false, false, false, false, false, true, true, false, trade.getTicket());

            importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, o2, trade.getClientOrderId(), c2Price, buy ? "S" : "B", d, d2, ci2.getID(), ci2.getInstrTypeCodeID(),
                    null, null, null,
                    null, qtyC2, false, false, false, false, false, true, true, false, trade.getTicket());

            // Fees are booked once for the whole trade, with both leg order IDs passed along.
            importFees(is, exchID, traderID, accountID, orderID, trade.getClientOrderId(), d, d2, trade.getFees(), o1, o2);

        } else if (instr.getInstrTypeCodeID() == 12) {
            is.taskLog().println("    Instrument is a crypto future");

            final Date d = trade.getTimestamp();      // time stamp of trade execution
            final Date d2 = importDate;

            // A future is booked as a single leg under the original orderID.
            importCryptoLeg(is, 0, exchID, is.entityID, traderID, accountID, orderID, trade.getClientOrderId(), trade.getPrice(), buy ? "B" : "S", d, d2, instr.getID(), instr.getInstrTypeCodeID(),
                    trade.getDisplayInstrument(), null, trade.getContractDate(),
                    null, trade.getQuantity(),
                    false, false, false, false, false, true, false, false, trade.getTicket());

            importFees(is, exchID, traderID, accountID, orderID, trade.getClientOrderId(), d, d2, trade.getFees(), orderID, null);

        } else if (instr.getInstrTypeCodeID() == 14) {
            is.taskLog().println("    Instrument is a crypto option");

            // The same orderID rule as for pairs applies: at least one '-' is required. The legs
            // get the suffixes "-O" and "-P".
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
            // nativeAmount is quantity * price at scale 20. basePrice comes from the income
            // currency quote, and a null quote fails on the multiply below.
            BigDecimal nativeAmount = trade.getQuantity().multiply(trade.getPrice()).setScale(20, RoundingMode.HALF_UP);
            BigDecimal basePrice = getCurrencyQuote(is, accountID, d.getTime(), instr.getIncomeCurrCodeID());
            BigDecimal convPrice = basePrice.multiply(nativeAmount).setScale(20, RoundingMode.HALF_UP);

            final String of = "imp-" + SituateFactory.getInstance().makeMiniGUID();
            Timestamp oFrom = new Timestamp(trade.getTimestamp().getTime());

            // The premium leg is booked only when the income currency is crypto. It always uses
            // type code 13 and the opposite side to the option.
            if (incomeCurrency.isIsCrypto()) {

                // premium leg in the income currency
                BigDecimal q2 = trade.getQuantity().multiply(trade.getPrice()).setScale(20, RoundingMode.HALF_EVEN);
                importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, o2, trade.getClientOrderId(), basePrice, buy ? "S" : "B", d, d2, incomeCurrency.getInstrID(), 13,
                        null, null, null,
                        null, q2.multiply(DataModel.negativeOne), false, false, false, false, false, false, false, false, trade.getTicket());

            }

            importFees(is, exchID, traderID, accountID, o2, trade.getClientOrderId(), d, d2, trade.getFees(), orderID, null);

        } else if (instr.getInstrTypeCodeID() == 13) {
            is.taskLog().println("    Instrument is a crypto buy w. fiat");

            final Date d = trade.getTimestamp();      // time stamp of trade execution
            final Date d2 = importDate;
            // A fiat purchase is booked as a single leg under the original orderID, with no second
            // currency leg.
            importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, orderID, trade.getClientOrderId(), trade.getPrice(), buy ? "B" : "S", d, d2, instr.getID(), instr.getInstrTypeCodeID(),
                    trade.getDisplayInstrument(), trade.getPutCall(), trade.getContractDate(),
                    trade.getStrike(), trade.getQuantity(),
                    false, false, false, false, false, true, false, false, trade.getTicket());

            importFees(is, exchID, traderID, accountID, orderID, trade.getClientOrderId(), d, d2, trade.getFees(), orderID, null);

        } else {
            // Anything that resolves to an instrument of another type is rejected with
            // senexXactError.
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{
                    new Attribute(orderID),
                    new Attribute("The instrument (ID = " + instrID + ") does not appear to be a crypto trade")
            });
            is.taskLog().println("failure in importCryptoTrades");
            w.printStackTrace(is.taskLog());
            throw w;
        }
    }

}
