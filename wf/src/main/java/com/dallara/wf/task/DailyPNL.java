/*
 * Runs as a workflow task that turns per-day trading data from the tmp_mtdvol, tmp_mny and tmp_pos
 * tables into journal rows in tmp_pnl and margin rows in tmp_margin. set stores the execution
 * model, task reference and publisher. run then resolves the database endpoint, URL, login and
 * password, publishes progress, and queues go. go loads the sorted trade dates from a local cache
 * file or the database and walks them within a fixed window; for each day it converts native
 * amounts to base amounts with that day's currency rates and hands each row to commit. Days are
 * linked through yday and ydayList, so each processed day backs out the previous processed day's
 * open trade equity, and the final status depends only on the errors count and the canceled flag,
 * which cancel may set while go runs.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.EndpointData;
import com.dallara.situate.EndpointException;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.DailyPNLConfig;
import com.dallara.wf.task.status.CSVToDbTaskStatus;
import com.dallara.wf.task.status.DelayTaskStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * Workflow task that builds daily PNL journal entries from the MTDVOL, money
 * and position tables and writes them into tmp_pnl and tmp_margin.
 */
public class DailyPNL implements WorkflowTask {

    // /////////////////////////////////////////////////////////////////////////
    // //////////////////////// Static Fields //////////////
    // /////////////////////////////////////////////////////////////////////////
    /**
     * The logger for this module
     */
    private static final Log log = LogFactory.getLog(DailyPNL.class);

    // /////////////////////////////////////////////////////////////////////////
    // //////////////////////// Private Fields //////////////
    // /////////////////////////////////////////////////////////////////////////

    /**
     * The task configuration
     */
    private DailyPNLConfig config = null;

    /**
     * Whether the task has been cancelled
     */
    private volatile boolean canceled = false;

    /**
     * The task reference from the workflow
     */
    private Workflow.TaskRef taskRef;

    /**
     * The task status
     */
    private TaskStatus status;
    /**
     * Receives every status this task reports: RUNNING and early failures from run, CANCELED from
     * cancel, and the final result from go.
     */
    private TaskStatusPublisher publisher;

    /**
     * Execution model given to set; run uses it to expand settings, look up the endpoint and queue
     * go, and getConnection uses it for log names.
     */
    private ExecutionModel execModel;

    /**
     * Endpoint name after expansion in run; it is used only to look up the endpoint data.
     */
    private String endpoint;

    /**
     * Connection settings that run fills in from the endpoint and the password store; go reads
     * them when it opens its connection, so go depends on run having reached the point where it
     * queues go.
     */
    private String dbUrl = null;
    private String user = null;
    private String table = null;
    private String password;
    /**
     * Value that run passes to expandString together with the "endpoint" key when resolving which
     * endpoint to use.
     */
    private String ep = "vrupfo92-ees7-11ea-bccb-c7ac3ff44c3e";


    // status 3 complete
    // status 6 failed
    // status 7 canceled

    @Override
    public synchronized void cancel() {
        // The flag is set before publishing, so go, which checks canceled at the top of each
        // trading-day pass and again before its final status, stops at the next day boundary and
        // publishes nothing further; the day in progress still finishes.
        this.canceled = true;
        publisher.update(new DelayTaskStatus(TaskStatus.CANCELED));
    }

    /**
     * Events are ignored; guid is not used.
     */
    @Override
    public void notifyEvent(String guid) {
    }

    @Override
    public boolean restart(ExecutionModel em, int behavior) {
        // Returns false for every execution model and behavior value.
        return false;
    }

    @Override
    public synchronized void run() {
        // A fresh status each run; every failure path below changes this object and then publishes
        // a clone of it.
        status = new CSVToDbTaskStatus(TaskStatus.RUNNING);

        if (execModel.getWorkflowInstance().isDebugEnabled()) {
            log.info(getUniqueId() + ": PNL task is executing");
        }

        try {
            // Publishes a clone rather than the status field itself, since the failure paths below
            // keep changing that field.
            publisher.update((TaskStatus) status.clone());
        } catch (CloneNotSupportedException ex) {
            log.error("Unexpected failure in clone()", ex);
        }

        try {
            // Resolves the endpoint name under the task's name; on failure run publishes FAILED
            // and returns without queueing go, so nothing is written to the database.
            endpoint = execModel.expandString(taskRef.getTaskName(), "endpoint", ep, true);
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            // The description names the setting that could not be expanded; the URL and login
            // failures below follow the same pattern.
            status.setDescription("configExpand", new Attribute[]{new Attribute("endpoint")});
            status.setException(ex);
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }

            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable to expand endpoint", ex);
            }

            return;
        }

        EndpointData d = null;
        try {
            AnnotatedString as = new AnnotatedString();
            as.setString(endpoint);
            // The expanded name goes through AnnotatedString and its getValue result is what gets
            // looked up; a lookup failure publishes FAILED with the "endpoint" description.
            d = execModel.lookupEndpoint(as.getValue());
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("endpoint", null);
            status.setException(ex);
            status.setException(ex);
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }

            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable to get endpoint from annotated string", ex);
            }

            return;
        }

        // The database URI and login below both come from this one attribute set of the endpoint.
        final Attributes at = d.getAttributes();

        String key;
        try {
            // Logs the whole attribute set as JSON; a mapping failure is swallowed so it never
            // stops the task.
            key = JSONUtils.convertToJSON(2, null, at);
            log.info("Database URI = " + key);
        } catch (NoJSONMappingException e) {
        }

        // type 7 is a string value
        Any ax = at.getAttribute("uri");
        // A missing uri attribute, or one of any other type, fails the task with "endpointURL"
        // before any expansion is tried.
        if ((ax == null) || (ax.getType() != 7)) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("endpointURL", null);
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }

            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable to get endpoint URI");
            }

            return;
        }

        try {
            dbUrl = ax.getString();
        } catch (TypeException ex1) {
        }

        try {
            // The uri value is expanded under the task's name with the "URL" key, so it may
            // contain references that expandString resolves; a failure reports "URL" as the
            // setting.
            dbUrl = execModel.expandString(taskRef.getName(), "URL", dbUrl, true);
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("configExpand", new Attribute[]{new Attribute("URL")});
            status.setException(ex);
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }

            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable to expand endpoint URI", ex);
            }

            return;
        }

        // The login goes through the same checks as the uri: it must be present and of the string
        // type, and is then expanded under the "user" key.
        ax = at.getAttribute("login");
        if ((ax == null) || (ax.getType() != 7)) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("endpointLogin", null);
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }

            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable get endpoint login");
            }

            return;
        }

        try {
            user = ax.getString();
        } catch (TypeException ex1) {
        }

        try {
            user = execModel.expandString(taskRef.getName(), "user", user, true);
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("configExpand", new Attribute[]{new Attribute("user")});
            status.setException(ex);
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }

            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable expand endpoint login", ex);
            }

            return;
        }

        // The password is not an endpoint attribute; it comes from the module class loader under
        // an alias built from the endpoint id, e.g. id 42 gives "E-42-password". The cast needs
        // this class to have been loaded by a ModuleClassLoader, otherwise it throws
        // ClassCastException.
        String an = "E-" + d.getId() + "-password";
        ModuleClassLoader mcl = (ModuleClassLoader) (getClass()).getClassLoader();
        // A null password is not caught here; it reaches getConnection, which throws
        // EndpointException naming "passwd", and go counts that as an error.
        password = mcl.getPassword(an);

        // The database work runs in go through the execution model's work queue, so run returns
        // once it is queued; the final COMPLETE or FAILED status, or nothing after a cancel, comes
        // from go.
        execModel.queueWork(new Runnable () {
            @Override
            public void run () {
                go();
            }
        });

    }

    /**
     * Looks up a currency's rate and falls back to 1.0 with a logged error when the currency has
     * no entry, e.g. with {EUR=1.1} it gives 1.1 for "EUR" and 1.0 for "JPY". Only the position
     * steps use it; the MTDVOL step reads the map directly.
     */
    double getCurrency (HashMap<String, Double> cmap, String cur) {
        Double d = cmap.get(cur);
        if (d == null) {
            log.info("PNL: ERROR, currency " + cur + " not found in money file for the current trading day. Base amount will be off.");
            return 1.0;
        }
        return d;
    }

    /**
     * State kept across trading days by go and read by nextTradeDay and priorTradingDay. These
     * fields are not reset when go starts, so they keep whatever an earlier call left.
     */
    ArrayList<Timestamp> tradeDates = new ArrayList<>();
    /**
     * tradeDates holds every date with D' or D data, sorted ascending; tradeDatesDPrime holds only
     * the D' dates and decides which data set step 2 reads.
     */
    ArrayList<Timestamp> tradeDatesDPrime = new ArrayList<>();
    /**
     * yday is the last day that got through steps 1 and 2, and ydayList holds its OTE rows; a
     * skipped day leaves both unchanged.
     */
    Timestamp yday = null;
    /**
     * Counts skipped days, warnings and a fatal exception alike; any non-zero value makes go
     * publish FAILED.
     */
    int errors = 0;
    ArrayList<PNLRow> ydayList = new ArrayList<>();

    /**
     * Needs run to have set user, password and dbUrl first. One connection serves the whole pass
     * over all trading days, and any exception ends the loop through the Throwable handler; rows
     * inserted for earlier days are not removed.
     */
    public void go() {

        // Declared outside the try so the finally block can close whichever ones were created
        // before a failure.
        PreparedStatement p2 = null;
        PreparedStatement p3 = null;
        PreparedStatement p4 = null;
        Connection c = null;

        boolean foundOne = false;
        try {
            c = getConnection(user, password, dbUrl);
            SimpleDateFormat fmt = new SimpleDateFormat();
            // The account code bound into every query, and its numeric form written to the
            // TrdAccountId and TraderId columns.
            String acct = "00011";
            int tradeAccount = 11;

            // Builds a fixed date window. start is one day before the first day to process,
            // because nextTradeDay returns only dates strictly later than its argument; stop is
            // exclusive, so a trade date equal to stop ends the loop.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 2015);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            Timestamp start = new Timestamp(cal.getTime().getTime());
            cal.set(Calendar.YEAR, 2021);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Timestamp stop = new Timestamp(cal.getTime().getTime());
            Timestamp now = new Timestamp(System.currentTimeMillis());

            log.info("PNL: Find all trade dates");
            boolean haveIt = false;
            // Cache layout is the D' list first, then the full sorted list, each as written by
            // writeTimestamps; when the file is absent the dates are read from tmp_mtdvol and the
            // file is rewritten.
            File tdf = new File("/tmp/tradeDateCache");
            if (tdf.exists()) {
                log.info("PNL:   Will use /tmp/tradeDateCache");
                try (FileInputStream fis = new FileInputStream(tdf)) {
                    DataInputStream dis = new DataInputStream(fis);
                    // Both lists are read into locals and assigned only after both reads succeed,
                    // so a truncated or corrupt cache leaves the fields untouched and haveIt
                    // false, and the database query below runs instead.
                    ArrayList<Timestamp> cachedDPrime = readTimestamps(dis);
                    ArrayList<Timestamp> cachedDates = readTimestamps(dis);
                    dis.close();
                    fis.close();
                    tradeDatesDPrime = cachedDPrime;
                    tradeDates = cachedDates;
                    haveIt = true;
                } catch (Exception ex) {
                    log.error("Error reading tradeDates cache", ex);
                }
            }

            if (haveIt == false) {
                // D' dates are read first and go into both lists; D dates are then added to
                // tradeDates only when not already present, so each date appears once. Example: D'
                // {100} and D {100, 200} give tradeDatesDPrime [100] and tradeDates [100, 200].
                log.info("Getting tradeDates D'"); // D' 1st then make sure D exists
                PreparedStatement p1 = c.prepareStatement("select distinct(EffectDate) from tmp_mtdvol where WDATID = ?");
                p1.setString(1, "D'");
                ResultSet r1 = p1.executeQuery();
                while (r1.next()) {
                    Timestamp t = r1.getTimestamp(1);
                    if (t == null) {
                        log.error("PNL: null EffectDate in tmp_mtdvol. Cannot continue");
                    }
                    tradeDatesDPrime.add(t);
                    tradeDates.add(t);
                }
                log.info("Getting tradeDates D");
                p1.setString(1, "D");
                ResultSet r1a = p1.executeQuery();
                while (r1a.next()) {
                    Timestamp t = r1a.getTimestamp(1);
                    if (t == null) {
                        log.error("PNL: null EffectDate in tmp_mtdvol. Cannot continue");
                    }
                    if (!tradeDates.contains(t)) {
                        tradeDates.add(t);
                    }
                }

                log.info("Sorting tradeDates");
                // Orders by millisecond value only; nextTradeDay and priorTradingDay depend on
                // this ascending order.
                Collections.sort(tradeDates, new Comparator() {
                    @Override
                    public int compare (Object o1, Object o2) {
                        Timestamp t1 = (Timestamp) o1;
                        Timestamp t2 = (Timestamp) o2;
                        if (t1.getTime() < t2.getTime()) {
                            return -1;
                        }
                        if (t1.getTime() > t2.getTime()) {
                            return 1;
                        }
                        return 0;
                    }
                });
                r1.close();
                p1.close();
                try {
                    // The cache is written after sorting, which is why the cache path above needs
                    // no sort; a write failure is only logged and the run continues with the lists
                    // in memory.
                    FileOutputStream fos = new FileOutputStream(tdf);
                    DataOutputStream dos = new DataOutputStream(fos);
                    writeTimestamps(dos, tradeDatesDPrime);
                    writeTimestamps(dos, tradeDates);
                    dos.close();
                    fos.close();
                } catch (Exception ex) {
                    log.error ("Unable to save trade dates to cache file", ex);
                }
            }

            log.info("Trade dates are: " + tradeDates);

            // Creates the output tables if they are missing; existing rows are kept, so a rerun
            // over the same window inserts its rows again.
            PreparedStatement pCre = c.prepareStatement("CREATE TABLE IF NOT EXISTS tmp_pnl (ID int, EffectDate date, TrdAccountId int, GLAccountID int, InstrID int, TraderId int, ExchID int, LongBuy double, SortSell double, NativeAmt double, Curr char(20), Amount double, Description char(40), DateAdded date, Instrument char(50), Symbol char(20)) ENGINE=InnoDB");
            pCre.execute();
            pCre.close();
            pCre = c.prepareStatement("CREATE TABLE IF NOT EXISTS tmp_margin (EffectDate date, TrdAccountId int, MATYPE char(20), MFIR double, MFMR double, MFEXIR double) ENGINE=InnoDB");
            pCre.execute();
            pCre.close();

            // Prepared once and rebound for each day; pInsert and pMarginInsert are fields so that
            // commit can use pInsert.
            p2 = c.prepareStatement("select WEXCH, COMMODITY, BUY_QTY, SELL_QTY, CURRENCY, PL_TOTAL, COMMISSION_C, COMMISSION, EXCHANG_EFE_C, EXCHANG_EFE, CLEARING_FEE_C, CLEARING_FEE, OTH_FEE_C, OTH_FEE, NFA_FEE_C, NFA_FEE, WPC from tmp_mtdvol where WDATID = ? AND EffectDate = ? AND ACCT = ?");
            p3 = c.prepareStatement("select MCURAT, MCVTFB, MATYPE, MFIR, MFMR, MFEXIR from tmp_mny where EffectDate = ? AND MACCT = ?");
            p4 = c.prepareStatement("select PMKVAL, PCURSY, PSDSC1, PEXCH, PFC from tmp_pos where EffectDate = ? AND PACCT = ?");
            pInsert = c.prepareStatement("INSERT INTO tmp_pnl (ID, EffectDate, TrdAccountId, GLAccountID, InstrID, TraderId, ExchID, LongBuy, SortSell, NativeAmt, Curr, Amount, Description, DateAdded, Instrument, Symbol) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            pMarginInsert = c.prepareStatement ("INSERT INTO tmp_margin (EffectDate, TrdAccountId, MATYPE, MFIR, MFMR, MFEXIR) VALUES (?, ?, ?, ?, ?, ?)");

            boolean done = false;
            // Each pass moves t to the next trade date after the previous t, including days that
            // were skipped, and the loop stops at the end of the list, at stop, or once canceled
            // is set.
            Timestamp t = start;
            while (!done && !canceled) {
                t = nextTradeDay(t);

                if ((t == null) || (t.getTime() >= stop.getTime())) {
                    log.info("PNL: Reach end date");
                    done = true;
                    continue;
                }

                // warn about weekdays between the prior trading day and this one
                if (yday != null) {
                    // Walks the calendar days strictly between yday and t and logs each weekday
                    // among them as skipped. Example: yday a Friday and t the next Tuesday visits
                    // Saturday, Sunday and Monday and warns only for Monday. Since yday is the
                    // last processed day, days skipped by the steps below are reported here too.
                    boolean done2 = false;
                    Calendar ca = Calendar.getInstance();
                    ca.setTime(yday);
                    while (done2 == false) {
                        ca.add(Calendar.DAY_OF_MONTH, 1);
                        if (ca.getTimeInMillis() >= t.getTime()) {
                            done2 = true;
                        }
                        else {
                            if ((ca.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) && (ca.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)){
                                log.info("PNL: WARNING: " + fmt.format(ca.getTime()) + " was skipped");
                            }
                        }
                    }
                }

                log.info("PNL: next trading day is: " + fmt.format(t));

                log.info("\n\nPNL: Processing: " + fmt.format(t));
                log.info("PNL: Step 1. - Currency");
                foundOne = false;
                // Step 1: each tmp_mny row supplies one rate for the currency map and is also
                // written to tmp_margin as it is read, so margin rows are stored even for days
                // that later fail step 2.
                HashMap<String, Double> currencyMap = new HashMap<>();
                p3.setTimestamp(1, t);
                p3.setString(2, acct);
                ResultSet r3 = p3.executeQuery();
                while (r3.next()) {
                    String currency = r3.getString("MCURAT");
                    double rate = r3.getDouble("MCVTFB");
                    // A repeated currency code overwrites the earlier rate, so the last row read
                    // wins.
                    currencyMap.put(currency, rate);
                    String sym = r3.getString("MATYPE");
                    double mfir = r3.getDouble("MFIR");
                    double mfmr = r3.getDouble("MFMR");
                    double mfexir = r3.getDouble("MFEXIR");
                    pMarginInsert.setTimestamp(1, t);
                    pMarginInsert.setInt(2, tradeAccount);
                    pMarginInsert.setString(3, sym);
                    pMarginInsert.setDouble(4, mfir);
                    pMarginInsert.setDouble(5, mfmr);
                    pMarginInsert.setDouble(6, mfexir);
                    pMarginInsert.execute();

                    log.info("PNL:    " + currency + " -> " + rate);
                    foundOne = true;
                }

                // Without rates the day is skipped entirely: no journal rows are written, and yday
                // and ydayList keep the previous day's values.
                if (!foundOne) {
                    log.info("PNL: ERROR. No currecy data for " + fmt.format(t) + " This day must be skipped");
                    errors++;
                }
                else {
                    log.info("PNL: Step 2 - MTDVOL");
                    // D' data takes precedence, so a date present in both sets reads the D' rows.
                    if (tradeDatesDPrime.contains(t)) {
                        p2.setString(1, "D'");
                        log.info("PNL: WARNING: using D' data for this day");
                    }
                    else {
                        p2.setString(1, "D");
                    }
                    p2.setTimestamp(2, t);
                    p2.setString(3, acct);
                    ResultSet r2 = p2.executeQuery();
                    ArrayList<PNLRow> journal = new ArrayList<>();
                    foundOne = false;
                    // Each MTDVOL row yields six journal rows that share the day, account,
                    // exchange and quantities and differ in GL account id, amount column, currency
                    // and description; journal is cleared per row so each set of six is committed
                    // once.
                    while (r2.next()) {
                        foundOne = true;
                        journal.clear();
                        PNLRow commission = new PNLRow();
                        PNLRow fee = new PNLRow();
                        PNLRow total = new PNLRow();
                        PNLRow clearing = new PNLRow();
                        PNLRow other = new PNLRow();
                        PNLRow nfa = new PNLRow();

                        log.info("PNL:    instrument: " + r2.getString("COMMODITY") + " -> " + r2.getDouble("PL_TOTAL"));

                        commission.id = newId();
                        commission.effectDate = t;
                        commission.trdAccountId = tradeAccount;
                        commission.glAccountId = 28;
                        commission.instrId = 1;
                        commission.exchangeId = r2.getInt("WEXCH");
                        commission.longBuy = r2.getDouble("BUY_QTY");
                        commission.shortSell = r2.getDouble("SELL_QTY");
                        commission.nativeAmount = r2.getDouble("COMMISSION");
                        commission.curr = r2.getString("COMMISSION_C");
                        // The commission currency falls back to CURRENCY only when COMMISSION_C is
                        // null, while the exchange fee below also falls back on an empty string.
                        if (commission.curr == null) {
                            commission.curr = r2.getString("CURRENCY");
                        }
                        commission.instrument = r2.getString("COMMODITY");
                        commission.dateAdded = now;
                        commission.description = "COMMISSION";
                        commission.symbol = r2.getString("WPC");
                        commission.traderId = tradeAccount;
                        // Base amount is the native amount times the day's rate for that currency,
                        // e.g. 50 at a rate of 1.25 gives 62.5.
                        double cur = currencyMap.get(commission.curr);
                        commission.amount = commission.nativeAmount * cur;
                        journal.add(commission);

                        fee.id = newId();
                        fee.effectDate = t;
                        fee.trdAccountId = tradeAccount;
                        fee.glAccountId = 32;
                        fee.instrId = 1;
                        fee.exchangeId = r2.getInt("WEXCH");
                        fee.longBuy = r2.getDouble("BUY_QTY");
                        fee.shortSell = r2.getDouble("SELL_QTY");
                        fee.nativeAmount = r2.getDouble("EXCHANG_EFE");
                        fee.curr = r2.getString("EXCHANG_EFE_C");
                        if ((fee.curr == null) || fee.curr.isEmpty()){
                            fee.curr = r2.getString("CURRENCY");
                        }
                        fee.traderId = tradeAccount;

                        cur = currencyMap.get(fee.curr);
                        fee.amount = fee.nativeAmount * cur;
                        fee.instrument = r2.getString("COMMODITY");
                        fee.dateAdded = now;
                        fee.description = "EXCHANGE_FEES";
                        fee.symbol = r2.getString("WPC");
                        journal.add(fee);

                        total.id = newId();
                        total.effectDate = t;
                        total.trdAccountId = tradeAccount;
                        total.glAccountId = 50;
                        total.instrId = 1;
                        total.exchangeId = r2.getInt("WEXCH");
                        total.longBuy = r2.getDouble("BUY_QTY");
                        total.shortSell = r2.getDouble("SELL_QTY");
                        total.nativeAmount = r2.getDouble("PL_TOTAL");
                        // The PL total always takes the row's CURRENCY column; the clearing, NFA
                        // and other fee rows below use only their own currency columns, with no
                        // fallback.
                        total.curr = r2.getString("CURRENCY");
                        cur = currencyMap.get(total.curr);
                        total.amount = total.nativeAmount * cur;
                        total.instrument = r2.getString("COMMODITY");
                        total.dateAdded = now;
                        total.description = "PL_TOTAL";
                        total.traderId = tradeAccount;
                        total.symbol = r2.getString("WPC");
                        journal.add(total);

                        clearing.id = newId();
                        clearing.effectDate = t;
                        clearing.trdAccountId = tradeAccount;
                        clearing.glAccountId = 50;
                        clearing.instrId = 1;
                        clearing.exchangeId = r2.getInt("WEXCH");
                        clearing.longBuy = r2.getDouble("BUY_QTY");
                        clearing.shortSell = r2.getDouble("SELL_QTY");
                        clearing.nativeAmount = r2.getDouble("CLEARING_FEE");
                        clearing.curr = r2.getString("CLEARING_FEE_C");
                        cur = currencyMap.get(clearing.curr);
                        clearing.amount = clearing.nativeAmount * cur;
                        clearing.instrument = r2.getString("COMMODITY");
                        clearing.dateAdded = now;
                        clearing.description = "CLEARING_FEE";
                        clearing.traderId = tradeAccount;
                        clearing.symbol = r2.getString("WPC");
                        journal.add(clearing);

                        nfa.id = newId();
                        nfa.effectDate = t;
                        nfa.trdAccountId = tradeAccount;
                        nfa.glAccountId = 50;
                        nfa.instrId = 1;
                        nfa.exchangeId = r2.getInt("WEXCH");
                        nfa.longBuy = r2.getDouble("BUY_QTY");
                        nfa.shortSell = r2.getDouble("SELL_QTY");
                        nfa.nativeAmount = r2.getDouble("NFA_FEE");
                        nfa.curr = r2.getString("NFA_FEE_C");
                        cur = currencyMap.get(nfa.curr);
                        nfa.amount = nfa.nativeAmount * cur;
                        nfa.instrument = r2.getString("COMMODITY");
                        nfa.dateAdded = now;
                        nfa.description = "NFA_FEE";
                        nfa.traderId = tradeAccount;
                        nfa.symbol = r2.getString("WPC");
                        journal.add(nfa);

                        other.id = newId();
                        other.effectDate = t;
                        other.trdAccountId = tradeAccount;
                        other.glAccountId = 50;
                        other.instrId = 1;
                        other.exchangeId = r2.getInt("WEXCH");
                        other.longBuy = r2.getDouble("BUY_QTY");
                        other.shortSell = r2.getDouble("SELL_QTY");
                        other.nativeAmount = r2.getDouble("OTH_FEE");
                        other.curr = r2.getString("OTH_FEE_C");
                        cur = currencyMap.get(other.curr);
                        other.amount = other.nativeAmount * cur;
                        other.instrument = r2.getString("COMMODITY");
                        other.dateAdded = now;
                        other.description = "OTHER_FEE";
                        other.traderId = tradeAccount;
                        other.symbol = r2.getString("WPC");
                        journal.add(other);

                        // Inserted in the order commission, exchange fee, PL total, clearing fee,
                        // NFA fee, other fee, one statement execution each.
                        for (PNLRow j : journal) {
                            commit(j);
                        }
                    }
                    // A day with rates but no MTDVOL rows is skipped as in step 1, leaving yday
                    // unchanged.
                    if (!foundOne) {
                        log.info("PNL: ERROR. No positions in MTDVOL file for " + fmt.format(t) + " This day must be skipped");
                        errors++;
                    }
                    else {
                        log.info("PNL: Step 3 - Compute OTE");
                        p4.setTimestamp(1, t);
                        p4.setString(2, acct);
                        // Step 3: each tmp_pos row becomes an OTE row with zero quantities; its
                        // rate comes from getCurrency, so a missing currency converts at 1.0
                        // instead of failing. The rows are kept in newList for the next day's
                        // backout.
                        ResultSet r4 = p4.executeQuery();
                        foundOne = false;
                        double ttlNative = 0.0;
                        double ttlBase = 0.0;
                        ArrayList<PNLRow> newList = new ArrayList<>();
                        while (r4.next()) {
                            double v = r4.getDouble(1);
                            String curx = r4.getString(2);
                            String inst = r4.getString(3);
                            String exch = r4.getString(4);
                            String sym = r4.getString(5);
                            ttlNative += v;
                            log.info("PNL:     found positions for " + inst + ", value = " + v + ", cur = " + curx);

                            PNLRow position = new PNLRow();
                            position.id = newId();
                            position.effectDate = t;
                            position.trdAccountId = tradeAccount;
                            position.glAccountId = 24;
                            position.instrId = 0;
                            position.longBuy = 0;
                            position.shortSell = 0;
                            position.nativeAmount = v;
                            position.curr = curx;
                            double cur = getCurrency(currencyMap, position.curr);
                            position.amount = position.nativeAmount * cur;
                            ttlBase += position.amount;
                            position.instrument = inst;
                            position.dateAdded = now;
                            position.description = "OTE";
                            position.traderId = tradeAccount;
                            // PEXCH is read as a string and parsed; a value that is not a decimal
                            // integer throws NumberFormatException, which ends the whole run
                            // through the Throwable handler.
                            position.exchangeId = Integer.parseInt(exch);
                            position.symbol = sym;
                            commit(position);
                            newList.add(position);
                            foundOne = true;
                        }

                        // An empty position set is counted as an error but processing continues,
                        // so the day still becomes yday with an empty ydayList.
                        if (!foundOne) {
                            log.info("PNL: WARNING. No positions in POS file for " + fmt.format(t) + ". This is hard to believe.");
                            errors++;
                        }

                        log.info("PNL: Step 4. Backout prior OTE");
                        // Step 4 with a previous processed day: its OTE rows are reused in place,
                        // negated, re-dated to t and inserted again as OTE_PREV, with no database
                        // read. Example: a row of 1000 native at 1.1 (1100 base) is inserted as
                        // -1000 and -1100.
                        if (yday != null) {
                            log.info("PNL:    Already have data from prior day's OTE");
                            for (PNLRow position : ydayList) {
                                position.effectDate = t;
                                position.nativeAmount *= -1.0;
                                position.amount *= -1.0;
                                position.dateAdded = now;
                                position.description = "OTE_PREV";
                                commit(position);
                            }
                        }
                        else {
                            // Only the first processed day gets here; it rebuilds the OTE of the
                            // trade date before t from tmp_pos and tmp_mny, negates it and inserts
                            // it as PREV_OTE.
                            log.info("PNL:    need to find data from prior OTE");
                            Timestamp ty = priorTradingDay(t);
                            if (ty == null) {
                                log.info("PNL:    WARNING: no prior trading day. OTE_PREV is possible");
                            }
                            else {
                                log.info("PNL:    prior trading day is: " + fmt.format(ty));
                                log.info("PNL:    need currency data for prior day");
                                boolean curFound = false;
                                HashMap<String, Double> currencyMap2 = new HashMap<>();
                                p3.setTimestamp(1, ty);
                                p3.setString(2, acct);
                                ResultSet r3b = p3.executeQuery();
                                while (r3b.next()) {
                                    String currency = r3b.getString("MCURAT");
                                    double rate = r3b.getDouble("MCVTFB");
                                    currencyMap2.put(currency, rate);
                                    log.info("PNL:    " + currency + " -> " + rate);
                                    curFound = true;
                                }

                                if (!curFound) {
                                    log.info("PNL: ERROR: Prior day's money data not found. PREV_OTE base will be wrong if currency != USD");
                                    // Without prior-day rates only USD converts at its own rate;
                                    // every other currency falls back to 1.0 in getCurrency.
                                    currencyMap2.put("USD", 1.0);
                                    errors++;
                                }

                                p4.setTimestamp(1, ty);
                                p4.setString(2, acct);
                                ResultSet r4a = p4.executeQuery();
                                while (r4a.next()) {
                                    double v = r4a.getDouble(1);
                                    String cc = r4a.getString(2);
                                    String inst = r4a.getString(3);
                                    String exch = r4a.getString(4);
                                    String sym = r4a.getString(5);

                                    PNLRow position = new PNLRow();
                                    position.id = newId();
                                    position.effectDate = t;
                                    position.trdAccountId = tradeAccount;
                                    position.glAccountId = 24;
                                    position.instrId = 0;
                                    position.longBuy = 0;
                                    position.shortSell = 0;
                                    position.nativeAmount = v * -1.0;
                                    position.curr = cc;
                                    double cur = getCurrency(currencyMap2, position.curr);
                                    position.amount = position.nativeAmount * cur;
                                    ttlBase += position.amount;
                                    position.instrument = inst;
                                    position.dateAdded = now;
                                    position.description = "PREV_OTE";
                                    position.traderId = tradeAccount;
                                    position.exchangeId = Integer.parseInt(exch);
                                    position.symbol = sym;
                                    commit(position);
                                    log.info("PNL:     found positions for " + inst + ", value = " + v + ", cur = " + cc);
                                }
                            }
                        }
                        // Hands today's OTE rows to the next processed day; these are the objects
                        // just committed, and step 4 will change them in place.
                        ydayList.clear();
                        ydayList.addAll(newList);
                        yday = t;
                    }
                }
            } // processing loop
        }
        catch (Throwable t) {
            // Any Throwable from any day stops the loop and counts one error; days already handled
            // keep their inserted rows.
            log.error("Error processing PNL", t);
            errors++;
        }
        finally {
            // Each close has its own try so a failure closing one statement does not prevent
            // closing the rest or the connection.
            if (p2 != null) {
                try {
                    p2.close();
                }
                catch (SQLException s) {
                    // doesn't matter, we're tearing down
                }
            }
            if (p3 != null) {
                try {
                    p3.close();
                }
                catch (SQLException s) {
                    // doesn't matter, we're tearing down
                }
            }
            if (p4 != null) {
                try {
                    p4.close();
                }
                catch (SQLException s) {
                    // doesn't matter, we're tearing down
                }
            }
            if (pInsert != null) {
                try {
                    pInsert.close();
                }
                catch (SQLException s) {
                    // doesn't matter, we're tearing down
                }
            }
            if (pMarginInsert != null) {
                try {
                    pMarginInsert.close();
                }
                catch (SQLException s) {
                    // doesn't matter, we're tearing down
                }
            }
            if (c != null) {
                try {
                    c.close();
                }
                catch (SQLException s) {
                    // doesn't matter, we're tearing down
                }
            }
        }
        // Only the errors count decides the outcome. After cancel() has published status 7 no
        // other status follows.
        if (canceled) {
            return;
        }
        // Any non-zero count publishes FAILED even when most days succeeded; e.g. one day without
        // money data among many processed days still gives FAILED.
        if (errors != 0) {
            publisher.update(new DelayTaskStatus(TaskStatus.FAILED));
        }
        else {
            publisher.update(new DelayTaskStatus(TaskStatus.COMPLETE));
        }
    }

    /**
     * Insert statements shared by go and commit; they are usable only while go's connection is
     * open.
     */
    PreparedStatement pInsert;
    PreparedStatement pMarginInsert;

    public void commit(PNLRow j) throws SQLException, NoJSONMappingException {
        // The row is logged as JSON before binding, so a JSON mapping failure stops the insert and
        // reaches go's handler. Parameters 1 to 16 follow the column order of the INSERT prepared
        // in go.
        log.info("Creating Entries: " + JSONUtils.convertToJSON(0, null, j));
        pInsert.setInt(1, j.id);
        pInsert.setTimestamp(2, j.effectDate);
        pInsert.setInt(3, j.trdAccountId);
        pInsert.setInt(4, j.glAccountId);
        pInsert.setInt(5, j.instrId);
        pInsert.setInt(6, j.traderId);
        pInsert.setInt(7, j.exchangeId);
        pInsert.setDouble(8, j.longBuy);
        pInsert.setDouble(9, j.shortSell);
        pInsert.setDouble(10, j.nativeAmount);
        pInsert.setString(11, j.curr);
        pInsert.setDouble(12, j.amount);
        pInsert.setString(13, j.description);
        pInsert.setTimestamp(14, j.dateAdded);
        pInsert.setString(15, j.instrument);
        pInsert.setString(16, j.symbol);
        pInsert.execute();
    }

    /**
     * Supplies the ID column for every row built in go; it returns 0 on every call.
     */
    public int newId() {
        // FIXME, add unique ID
        return 0;
    }

    /**
     * One tmp_pnl row, filled field by field in go and written by commit; its encodeJSON output,
     * used for commit's log line, leaves out dateAdded and symbol.
     */
    static class PNLRow implements JSONSupport {

        int id;
        Timestamp effectDate;
        int trdAccountId;
        int glAccountId;
        int instrId;
        int traderId;
        int exchangeId;
        double longBuy;
        double shortSell;
        double nativeAmount;
        String curr;
        double amount;
        String description;
        Timestamp dateAdded;
        String instrument;
        String symbol;

        @Override
        public JSONUtils.JBuilder encodeJSON (JSONUtils.JBuilder jb) throws NoJSONMappingException {
            return jb.startObject().append("id", id).append("effectDate", effectDate)
                .append("trdAccountId", trdAccountId).append("glAccountId", glAccountId)
                .append("instrId", instrId).append("traderId", traderId).append("exchangeId", exchangeId)
                .append("longBuy", longBuy).append("shortSell", shortSell).append("nativeAmount", nativeAmount)
                .append("curr", curr).append("amount", amount).append("description", description)
                .append("instrument", instrument).endObject();
        }

        @Override
        public JSONUtils.JReader decodeJSON (JSONUtils.JReader reader) throws JSONException {
            // Reads nothing and returns the reader as given, so decoding leaves the row unchanged.
            return reader;
        }
    }

    /**
     * Linear scan of the sorted tradeDates for the first date strictly later than t, or null past
     * the last date. Example: with [100, 200, 300], t 200 gives 300 and t 300 gives null.
     */
    Timestamp nextTradeDay(Timestamp t) {
        for (Timestamp x : tradeDates) {
            if (x.getTime() > t.getTime()) {
                return x;
            }
        }
        return null;
    }

    /**
     * Returns the entry just before the one equal to t. Example: with [100, 200, 300], t 200 gives
     * 100; t 100 gives null since nothing precedes it, and a t not in the list also gives null.
     */
    Timestamp priorTradingDay(Timestamp t) {
        Timestamp last = null;
        for (Timestamp x : tradeDates) {
            if (x.getTime() == t.getTime()) {
                return last;
            }
            last = x;
        }
        return null;
    }

    @Override
    public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {

        // The cast needs the task config to be a DailyPNLConfig or null; set must run before run
        // or cancel, both of which use the fields stored here.
        this.config = (DailyPNLConfig) taskRef.getTaskConfig();
        this.execModel = em;
        this.publisher = publisher;
        this.taskRef = taskRef;

    }

    /**
     * Gets a database connection.
     *
     * @param user            the database user
     * @param passwd          the database password
     * @param dbUrl           the URL of the database
     * @return                the database connection
     *
     * @throws DirectoryException      if the connection could not be created
     */
    protected Connection getConnection(String user, String passwd,
            String dbUrl) throws DirectoryException {
        Connection conn = null;
        Properties connectionProps = new Properties();

        // User and password are checked before the driver is touched; either being null throws
        // EndpointException with "missingLoginPassword" and the name of the missing value.
        if (user == null) {
            log.error(execModel.getUniqueName()
                    + ": Unable to create connection to database, "
                    + "user is invalid.");

            throw new EndpointException("missingLoginPassword",
                    new Attribute[]{new Attribute("user")});
        }
        if (passwd == null) {
            log.error(execModel.getUniqueName()
                    + ": Unable to create connection to database, "
                    + "password is invalid.");

            throw new EndpointException("missingLoginPassword",
                    new Attribute[]{new Attribute("passwd")});
        }

        connectionProps.put("user", user);
        connectionProps.put("password", passwd);

        try {
            // A null or empty URL skips the driver and returns null; go then fails at its first
            // use of the connection and counts an error.
            if ((dbUrl != null) && (dbUrl.length() > 0)) {
                conn = DriverManager.getConnection(dbUrl, connectionProps);
            }

            if (log.isDebugEnabled()) {
                log.debug(execModel.getUniqueName()
                        + ": DatabaseTask: Database connection established");
            }

            return conn;
        }
        catch (SQLException ex) {
            log.error(execModel.getUniqueName()
                    + ": Unable to create connection to database", ex);
            // SQL failures are logged and rethrown as WorkflowException carrying the driver
            // message, which go's Throwable handler counts as an error.
            throw new WorkflowException("resourceConnection", new Attribute[]{
                        new Attribute("connect"),
                        new Attribute("database"),
                        new Attribute(ex.getMessage()),
                    });
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // ////////////////////// Private Methods //////////////
    // /////////////////////////////////////////////////////////////////////////
    /**
     * Gets this task's unique ID.
     *
     * @return  this task's unique ID
     */
    private String getUniqueId() {
        return execModel.getUniqueName() + "/" + taskRef.getName();
    }

    private static ArrayList<Timestamp> readTimestamps(DataInputStream in) throws IOException {
        // Reads one list: an int count followed by that many pairs of a long millisecond value and
        // an int nanosecond value. A negative count throws IOException and a stream that ends
        // early throws EOFException; either one makes go fall back to the database.
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid trade date count: " + count);
        }
        ArrayList<Timestamp> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Timestamp ts = new Timestamp(in.readLong());
            ts.setNanos(in.readInt());
            list.add(ts);
        }
        return list;
    }

    private static void writeTimestamps(DataOutputStream out, ArrayList<Timestamp> list) throws IOException {
        // Writes the layout readTimestamps expects: the size, then getTime() and getNanos() for
        // each entry, 12 bytes per entry after the 4-byte count, e.g. 3 dates take 40 bytes.
        out.writeInt(list.size());
        for (Timestamp ts : list) {
            out.writeLong(ts.getTime());
            out.writeInt(ts.getNanos());
        }
    }
}
