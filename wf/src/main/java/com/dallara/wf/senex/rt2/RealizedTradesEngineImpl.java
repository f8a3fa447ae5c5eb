/*
 * Matches open trades into realized trades for one entity and posts the accounting rows that
 * result. createSession can load account/instrument tracers. run then loads open trades plus
 * expiration placeholders, checks their prices, sorts them with a realizer chosen by the entity's
 * algorithm ID, builds a segment graph and waits while 24 worker threads, each handed this engine,
 * do the matching. The callbacks below write realized trades, fees, GL entries, transfers and
 * synthetic trades into each segment's transaction, and insert new trades at both segments'
 * cursors. rollupTrades is a separate pass that merges small trades into time buckets.
 */
package com.dallara.wf.senex.rt2;

import static com.dallara.wf.senex.DataModel.negativeOne;
import static com.dallara.wf.senex.DataModel.one;
import static com.dallara.wf.senex.DataModel.zero;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.DbTransaction;
import com.senex.tableObj.EntityMaster2;
import com.senex.tableObj.EntityMaster2Factory;
import com.senex.tableObj.GeneralLedger;
import com.senex.tableObj.GeneralLedgerFactory;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.Instrument;
import com.senex.tableObj.MainTrade;
import com.senex.tableObj.MainTradeFactory;
import com.senex.tableObj.OpenTrade;
import com.senex.tableObj.OpenTradeFactory;
import com.senex.tableObj.OpenTransfer;
import com.senex.tableObj.OpenTransferFactory;
import com.senex.tableObj.RealizedTrade2;
import com.senex.tableObj.RealizedTradeFactory2;
import com.senex.tableObj.RealizedTradeFee2;
import com.senex.tableObj.RealizedTradeFee2Factory;
import com.senex.tableObj.SubTrade;
import com.senex.tableObj.SubTradeFactory;
import com.senex.tableObj.Transfer;
import com.senex.tableObj.TransferFactory;
import com.senex.tableObj.TransferTrade;
import com.senex.tableObj.TransferTradeFactory;
import com.dallara.situate.AnyArray;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.TypeException;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Workflow;
import com.dallara.wf.senex.AuditEntry;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.DataModelImpl;
import com.dallara.wf.senex.Price;
import com.dallara.wf.senex.Quote;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RealizedTradesEngineImpl implements RealizedTradesEngine
{
    // **********************************************************
    // *******************TRACER SECTION*************************
    // **********************************************************

    static class Tracer
    {
        /**
         * Account ID this tracer watches. updateTracers compares it, together with instr, by exact
         * equality against the account of every quantity the engine posts.
         */
        int acct;
        int instr;
        /**
         * Running total of every quantity passed to update, starting at zero. Updates of 5 and -2
         * leave 3. print shows it with toPlainString, so no exponent notation appears however
         * small the value gets.
         */
        BigDecimal value = zero;

        public Tracer(int acct, int instr)
        {
            this.acct = acct;
            this.instr = instr;
        }

        public int getAcct()
        {
            return acct;
        }

        public int getInstr()
        {
            return instr;
        }

        /**
         * Adds a signed amount. BigDecimal.add keeps the larger scale of its operands, so the
         * running total never drops digits from earlier updates.
         */
        public void update(BigDecimal v)
        {
            value = value.add(v);
        }

        /**
         * Writes one line of the form TRACER [account/instrument]: total. updateTracers calls it
         * right after each matching update, so the log shows the total after every step.
         */
        public void print(PrintStream ps)
        {
            ps.println("TRACER [" + acct + "/" + instr + "]: "
                    + value.toPlainString());
        }
    }

    /**
     * The logger is obtained for DataModel's class, so entries from this engine appear under that
     * logger's name rather than this class's own.
     */
    public static Log log = LogFactory.getLog(DataModel.class);
    
    private final DataModel model;

    /**
     * Number of worker threads still running. run reads it every two seconds while holding the
     * segment graph's monitor and stops waiting once it reads zero. Any code that changes it must
     * do so under that same monitor for the read to see the change reliably.
     */
    int workersRunning = 0;
    int workersFailed = 0;

    /**
     * Column list passed to update calls so that only OpenQty is written when an OpenTrade row
     * changes; its other columns keep the values already stored.
     */
    static String[] openTradeFields =
    {
        "OpenQty"
    };

    /**
     * Columns written by the forceSave updates in saveTrades. RollupInfo.rollup spells the same
     * three names out inline instead of using this array.
     */
    static String[] mainTradeFields =
    {
        "DecimalPrice", "IsTemp", "IsMissingBasis"
    };

    /**
     * Value threshold used by saveTrades. A trade created during this run whose absolute remaining
     * quantity times price is below 1000 is rolled up instead of saved on its own; for example 0.5
     * at 1500 gives 750 and qualifies.
     */
    static BigDecimal oneK = new BigDecimal("1000");

    /**
     * The source used on Realized Trades ("RT")
     */
    static final String RT = "RT";

    /**
     * The source used on Realized Fees ("RF")
     */
    static final String RF = "RF";

    /**
     * The source used on Transfer Out/In trades ("XF")
     */
    static final String XF = "XF";

    /**
     * The source used on Backout Trades ("BO")
     */
    static final String BO = "BO";

    /**
     * The source used on Crypto Trades ("CT")
     */
    static final String CT = "CT";

    /**
     * Null until createSession finds a tracers file, and while null updateTracers returns at once.
     * Once created, the list belongs to the engine, so later sessions append to it rather than
     * replace it.
     */
    ArrayList<Tracer> tracers = null;
    
    BigDecimal trace = zero;

    /**
     * Constructor
     * 
     * @param model
     *            set the data model
     */
    public RealizedTradesEngineImpl(DataModel model)
    {
        this.model = model;
    }

    /**
     * @return the data model
     */
    @Override
    public DataModel getDataModel()
    {
        return model;
    }

    /**
     * Tracing hook called after each quantity change the engine makes: realized quantities,
     * second-life trades, dust, moved lots and backouts. Every tracer whose account and instrument
     * both equal the arguments receives the amount and prints its new total to the session task
     * log. Two tracers with the same pair each receive it. Nothing is returned and no other state
     * changes.
     */
    private void updateTracers(RealizedTradesSession ssn, 
                               int accountId, int instrId, BigDecimal amount)
    {
        if (tracers == null)
        {
            return;
        }
        for (Tracer t : tracers)
        {
            if ((t.getAcct() == accountId) && (t.getInstr() == instrId))
            {
                t.update(amount);
                t.print(ssn.taskLog());
            }
        }

    }

    /**
     * Reads the optional per-entity tracers JSON before building the session. A missing file is
     * not an error and leaves tracers as it was. The file must hold a top-level array of objects
     * with integer accountId and instrId attributes. Type, parse and read failures are wrapped in
     * a WorkflowException that carries the cause, so no session is returned when the file cannot
     * be read.
     */
    @Override
    public RealizedTradesSession createSession(ExecutionModel em, 
                                               Workflow.TaskRef taskRef, 
                                               DatabaseConnector connector, 
                                               PrintStream taskLog, 
                                               int entityID, 
                                               Date lastProcessTime, 
                                               Date curProcessTime) throws WorkflowException
    {
        try
        {
            // The file sits in a per-entity directory keyed only by entityID, so every session for
            // the same entity reads the same file.
            String path = "/data/clarity/datarepo/entities/" + entityID + "/tracers.json";
            File f = new File(path);
            if (f.exists())
            {
                // Reads the whole file at once and decodes it as UTF-8 before handing the text to
                // the execution model's JSON converter.
                byte[] b = Files.readAllBytes(Paths.get(path));
                String content = new String(b, "UTF-8");
                // The cast requires a JSON array at the top level. Each element is then read as a
                // map, so each element must itself be an object.
                AnyArray aa = (AnyArray)em.convertJSONObject("tracers.json", content);
                // Created lazily here, so an absent file keeps updateTracers on its quick null
                // return.
                if (tracers == null)
                {
                    tracers = new ArrayList<>();
                }
                // Entries are appended in file order. A repeated pair yields two tracers, and
                // calling createSession again for the same entity adds every entry once more.
                for (int i = 0; i < aa.size(); i++)
                {
                    AnyMap m = aa.get(i).getMap();
                    int acct = m.getAttribute("accountId").getInt32();
                    int instr = m.getAttribute("instrId").getInt32();
                    tracers.add(new Tracer(acct, instr));
                }
            }
        }
        catch (TypeException | WorkflowException | IOException ex)
        {
            throw new WorkflowException("senexException", 
                    new Attribute[]{new Attribute("Unable to setup tracers")},
                    ex);
        }
        // The session carries this engine, the connector, the log, the entity and the processing
        // window. run, rollupTrades and the callbacks read those values back through it.
        return new RealizedTradesSession(this,
                                         connector,
                                         taskLog,
                                         entityID,
                                         lastProcessTime,
                                         curProcessTime,
                                         em,
                                         taskRef,
                                         model);
    }

    /**
     * Gathers the trades of one time bucket for rollupTrades. add sums prices and quantities. The
     * first getAveragePrice or getQuantity call divides the price sum by the trade count, once, so
     * the price is an unweighted mean: trades of 1 at 10 and 3 at 20 give an average of 15, not
     * 17.5, and a quantity of 4. rollup then writes that result onto the first trade and deletes
     * the others.
     */
    static class RollupInfo
    {
        private final Date bucketStart;
        private ArrayList<RealizableTrade> trades = new ArrayList<>();
        /**
         * Holds the running sum of decimalPrice values until computeValues replaces it with the
         * mean. Reading the field directly before then returns the sum.
         */
        private java.math.BigDecimal averagePrice = null;
        /**
         * Sum of openQty over the bucket. Signs are kept, so a buy of 2 and a sell of 2 sum to
         * zero.
         */
        private java.math.BigDecimal quantity = null;
        /**
         * Guards the one-time division. Any add made after a getter has run would add a raw price
         * to a value that is already averaged.
         */
        private boolean computedValues = false;

        RollupInfo(Date bs)
        {
            bucketStart = bs;
        }

        /**
         * Divides at 20 decimal places with HALF_EVEN rounding and leaves quantity as it is.
         * rollupTrades creates each bucket together with its first add, so trades is never empty
         * when this runs from there.
         */
        public void computeValues()
        {
            averagePrice = averagePrice.divide(new BigDecimal(trades.size()),
                    20, RoundingMode.HALF_EVEN);
            computedValues = true;
        }

        /**
         * Triggers the division on first use. Both getters share the same flag, so whichever runs
         * first divides for both.
         */
        public BigDecimal getAveragePrice()
        {
            if (!computedValues)
            {
                computeValues();
            }
            return averagePrice;
        }

        public BigDecimal getQuantity()
        {
            if (!computedValues)
            {
                computeValues();
            }
            return quantity;
        }

        /**
         * The first trade seeds both sums instead of being added to zero, because the fields start
         * out null.
         */
        public void add(RealizableTrade r)
        {
            if (averagePrice == null)
            {
                averagePrice = r.decimalPrice;
                quantity = r.openQty;
            }
            else
            {
                averagePrice = averagePrice.add(r.decimalPrice);
                quantity = quantity.add(r.openQty);
            }
            trades.add(r);
        }

        /**
         * Walks the bucket in the order trades were added, which in rollupTrades is the realizer's
         * sort order. The first trade survives with the mean price and the combined quantity.
         * Every later trade has its MainTrade, OpenTrade and SubTrade rows deleted. When the
         * combined quantity is zero the first trade is deleted too. Changes are committed once per
         * bucket, so buckets committed before a failure stay written.
         */
        public void rollup(RealizedTradesSession ssn, Segment s)
            throws WorkflowException, SQLException, DAOException
        {
            boolean first = true;
            for (RealizableTrade r : trades)
            {
                // True for every trade after the survivor, and for all trades when the net
                // quantity is zero. Quantities of 2 and -2 delete both trades; 2, -1 and 0.5 keep
                // the first with 1.5.
                if (!first || getQuantity().compareTo(zero) == 0)
                {
                    s.getPsudoSession().taskLog().println("    rolling up: "
                            + r.tradeNum);
                    // Rows are looked up by trade number in the session transaction. The three
                    // deletes are queued on that same transaction and applied by the commit at the
                    // end.
                    MainTrade ml = MainTradeFactory.findByTrade(
                            ssn.getTransaction(), r.tradeNum);
                    OpenTrade ot = OpenTradeFactory.findByTrade(
                            ssn.getTransaction(), r.tradeNum);
                    SubTrade st = SubTradeFactory.findByTrade(
                            ssn.getTransaction(), r.tradeNum);
                    ssn.getTransaction().delete(ml);
                    ssn.getTransaction().delete(ot);
                    ssn.getTransaction().delete(st);
                }
                else
                {
                    // the first trade of the bucket takes the averaged
                    // price and the combined quantity
                    MainTrade mt = (MainTrade) MainTradeFactory.instance().openForUpdate(
                            new Object[]
                            {
                                r.mainTradeID
                            });
                    // The survivor, loaded by its MainTrade key, takes the bucket mean. The update
                    // lists only the three changed columns.
                    mt.setDecimalPrice(getAveragePrice());
                    // Clears IsTemp and copies the survivor's own missing-basis flag. The deleted
                    // trades' flags are not merged into it.
                    mt.setIsTemp(false);
                    mt.setIsMissingBasis(r.isMissingBasis);
                    ssn.getTransaction().update(mt,
                            new String[]
                            {
                                "DecimalPrice", "IsTemp", "IsMissingBasis"
                            });

                    // The survivor's OpenTrade row is opened by its key so its quantity can be
                    // replaced.
                    OpenTrade ot = (OpenTrade) OpenTradeFactory.instance().openForUpdate(
                            new Object[]
                            {
                                r.openTradeID
                            });
                    // OpenQty becomes the bucket's net quantity; trades of 2, 1 and 0.5 give 3.5.
                    ot.setOpenQty(getQuantity());
                    ssn.getTransaction().update(ot, openTradeFields);
                    ssn.taskLog().println("    updated: " + r.tradeNum);
                    first = false;
                }
            }
            // One commit per bucket keeps each bucket's update and deletes together.
            ssn.commit();
        }
    }
        
    /**
     * Merges small type-13 trades in one account into time buckets. It loads that account's open
     * trades, sorts them, and keeps only trades entered within the given bounds, both ends
     * inclusive, whose absolute value at the bucket-start quote does not exceed usdValue. Buckets
     * are bucketInMinutes wide and counted from lastProcessTime. With write false only the log is
     * produced. With write true each bucket is merged by RollupInfo.rollup and committed. The
     * header lines print the session's times, while the filtering and bucketing use the
     * parameters.
     */
    public void rollupTrades(RealizedTradesSession ssn, 
            Date lastProcessTime, 
            Date curProcessTime, 
            int accountId, 
            int bucketInMinutes,
            double usdValue,
            boolean write) throws WorkflowException
    {
        ssn.taskLog().println("Roll-up trades started");
        ssn.taskLog().println("     Cur Processing time: "
                + model.format(ssn.getCurProcessTime()));
        ssn.taskLog().println("    Last processing time: "
                + model.format(ssn.getLastProcessTime()));
        ssn.taskLog().println("               AccountId: " + accountId);

        // new BigDecimal(double) keeps the double's exact binary value, so 0.1 becomes a slightly
        // larger number. The comparison below is otherwise exact.
        BigDecimal limit = new BigDecimal(usdValue);
        
        // Here the realizer is only used to sort and is set on the session. An unknown algorithm
        // ID fails before any trade is loaded.
        TradeRealizer tr = createTradeRealizer(ssn);

        ssn.taskLog().println("\nLoading trades...");
        // A nonzero accountId selects load's per-account query, so only that account's open trades
        // are considered.
        ArrayList<RealizableTrade> rtList = load(model, ssn, accountId);
        ssn.taskLog().println("    loaded " + rtList.size() +" trades.");

        Segment s = new Segment(accountId, false);
        s.setTrades(rtList);
        ssn.setTradeRealizer(tr);
        // rtList is sorted in place after being handed to the segment. The loop below reads
        // s.getTrades().
        tr.sort(rtList);

        // Keyed by bucket index. HashMap gives no iteration order, so buckets are merged in no
        // particular order.
        HashMap<Long, RollupInfo> buckets = new HashMap<>();
        
        int tradesToRollUp = 0;
        ssn.taskLog().println("\nFinding trades...");
        for (RealizableTrade r : s.getTrades())
        {
            ssn.taskLog().println("Testing: " + r.tradeNum);
            // before and after are strict, so a trade entered exactly at either bound is kept.
            if (r.entryDate.before(lastProcessTime) || 
                    r.entryDate.after(curProcessTime))
            {
                ssn.taskLog().println("    not in time bracket");
                continue;
            }
            
            // Only trades with instrument type 13 are considered. All others pass through
            // untouched.
            if (r.instrTypeCodeID != 13)
            {
                ssn.taskLog().println("    not crypto currency");
                continue;
            }

            // now compute the value of the position...
            long bucket = ((r.entryDate.getTime() - lastProcessTime.getTime())/1000/60)/bucketInMinutes;
            // The bucket index is the whole minutes since lastProcessTime divided by
            // bucketInMinutes, truncated. Here it is turned back into the bucket's start time. For
            // example, 37 minutes after lastProcessTime with 15-minute buckets gives index 2 and a
            // start 30 minutes after lastProcessTime. Trades before lastProcessTime were dropped
            // above, so the index is never negative.
            Date bucketStart = new Date(bucket*bucketInMinutes*60L*1000L+lastProcessTime.getTime());
            // Every trade in a bucket is valued at the same quote time, the bucket start, not at
            // its own entry time.
            Quote q = model.getInstrumentQuote(ssn, accountId, bucketStart.getTime(), 
                    r.instrument);
            // abs makes a short position compare by size, so a sell of 3 at 100 counts as 300.
            BigDecimal value = q.getValue().multiply(r.openQty).abs();
            // compareTo below 1 means less than or equal, so a value exactly at the limit is
            // rolled up.
            if (value.compareTo(limit) < 1)
            {
                ssn.taskLog().println("    will rollup");
                RollupInfo ri = buckets.get(bucket);
                if (ri == null)
                {
                    // The assignment inside put creates the bucket and stores it in one step; the
                    // add below then gives it its first trade.
                    buckets.put(bucket, ri = new RollupInfo(bucketStart));
                }
                ri.add(r);
                tradesToRollUp++;
            }
            else
            {
                ssn.taskLog().println("    too valuable to rollup");
            }
        }
        ssn.taskLog().println("Completed finding trades\n    Will rollup "+tradesToRollUp);

        ssn.taskLog().println("\nRolling-up trades..." + tradesToRollUp);
        try
        {
            for (RollupInfo ri : buckets.values())
            {
                // With write false the buckets are built and counted, but nothing is deleted,
                // updated or committed.
                if (write)
                {
                    ri.rollup(ssn, s);
                }
            }
        }
        catch (SQLException | DAOException ex)
        {
            // Buckets already committed by rollup before the failure remain written; only the
            // cause is wrapped here.
            throw new WorkflowException("senexException", 
                    new Attribute[]{new Attribute("Unexpected database exception")},
                    ex);
        }

        ssn.taskLog().println(" -- End roll-up trades --");
    }

    /**
     * Chooses the matching algorithm from the entity's RealizedTradesAlgID: 1 builds a
     * FifoLifoTradeRealizer with false, 2 builds one with true, and any other value logs and
     * throws. A failure loading the entity is logged with its cause, then reported with the same
     * invalid-algorithm message and without the cause attached.
     */
    private TradeRealizer createTradeRealizer(RealizedTradesSession ssn) throws WorkflowException
    {
        TradeRealizer tr;
        EntityMaster2 e;
        try
        {
            e = (EntityMaster2)EntityMaster2Factory.instance()
                    .loadFromKeys(ssn.getTransaction(), 
                            new Object[] { ssn.getEntityID() });
        }
        catch (SQLException | DAOException ex)
        {
            log.error("Unable to load entity to find algo", ex);
            ssn.taskLog().println("Unable to load entity to find algo");
            throw new WorkflowException("senexException", 
                    new Attribute[]{new Attribute("The algo specified is invalid or illegal")});
        }
        
        // The default label comes first but only runs when neither case matches. It throws, so tr
        // is always assigned when the switch completes.
        switch (e.getRealizedTradesAlgID())
        {
            default:
                log.error("Invalid or illegal realized trade algo");
                ssn.taskLog().println("Error: The algo specified is invalid or illegal");
                throw new WorkflowException("senexException", 
                        new Attribute[]{new Attribute("The algo specified is invalid or illegal")});
            case 1:
            {
                tr = new FifoLifoTradeRealizer(this, ssn, model, false);
                break;
            }
            case 2:
            {
                tr = new FifoLifoTradeRealizer(this, ssn, model, true);
                break;
            }
        }

        return tr;
    }
    
    /**
     * Runs the Realized Trades Engine. The realized trades engine takes
     * non-Realized trades and matches them up and realizes realizable trades
     * and simultaneously generates GL
     * 
     * @param ssn
     *            the session
     * @throws WorkflowException
     *             if thrown
     */
    @Override
    public void run(RealizedTradesSession ssn) throws WorkflowException
    {
        // The order of steps matters here. The realizer is set on the session before loading,
        // every trade is validated before sorting, and the segment graph is built from the sorted
        // list, so workers start from trades in the realizer's order. The method blocks until the
        // workers finish. It prints the session counters unless the session was canceled.
        ssn.taskLog().println("\n------------------------------------------------------------------------------------------");
        ssn.taskLog().println("Realized Trades started");
        ssn.taskLog().println("     Cur Processing time: "
                + model.format(ssn.getCurProcessTime()));
        ssn.taskLog().println("    Last processing time: "
                + model.format(ssn.getLastProcessTime()));
        ssn.taskLog().println("                EntityID: " + ssn.getEntityID());
        ssn.taskLog().println();
        ssn.taskLog().flush();

        TradeRealizer tr = createTradeRealizer(ssn);
        // Stored on the session so the worker threads, which are given only the engine, the
        // session and the graph, can reach the realizer through the session.
        ssn.setTradeRealizer(tr);

        ssn.taskLog().println("Loading trades... ");
        // accountId 0 selects the whole-entity query in load. That query also appends an
        // expiration placeholder after each trade whose contract date falls inside the processing
        // window.
        ArrayList<RealizableTrade> rtList = load(model, ssn, 0);
        // Recorded before matching so the closing summary can show the starting count.
        ssn.startListSize = rtList.size();
        ssn.taskLog().println("    " + ssn.startListSize + " trades loaded");

        for (RealizableTrade r : rtList)
        {
            // Expiration placeholders carry no price and are exempt. Any other trade with a null
            // price, or with a trade date at epoch zero, stops the run before sorting or writing
            // anything, and the first offending trade is named.
            if (!r.isExpiration
                    && ((r.decimalPrice == null) || (r.tradeDate.getTime() == 0)))
            {
                throw new WorkflowException("senexException", 
                        new Attribute[]{new Attribute("One or more trades ("+r.tradeNum+") is "
                                + "missing a price or trade date")});
            }
        }


        ssn.taskLog().println("\nSorting trades... ");
        tr.sort(rtList);

        ssn.taskLog().println("\nBuilding segment graph... ");
        // The graph is built from every open transfer plus the sorted trades. Its printout goes to
        // the task log before any worker starts.
        SegmentGraph sg = buildSegmentGraph(ssn, rtList);
        sg.print(ssn.taskLog());
        
        // Fixed pool of 24 threads. All of them share the same session and graph.
        int nWorkers = 24;
        Thread[] workers = new Thread[nWorkers];
        for (int i = 0; i < nWorkers; i++)
        {
            workers[i] = new WorkerThread(this, ssn, sg);
            workers[i].start();
        }
        boolean done = false;
        // Polls every two seconds. workersRunning is read inside sg's monitor so that a value
        // written by other threads is seen. An interrupt is swallowed and the loop keeps waiting.
        while (!done)
        {
            synchronized (sg)
            {
                done = (workersRunning == 0);
            }
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
            }
        }

        // A canceled run returns without the summary. Work already written by segments is left as
        // it is.
        if (ssn.isCanceled())
        {
            return;
        }

        ssn.taskLog().println();
        ssn.taskLog().println("Realized trades complete: ");
        ssn.taskLog().println("              Trades realized: "
                + ssn.realizedTrades);
        ssn.taskLog().println("    Candidate trades at start: "
                + ssn.startListSize);
        // Ending candidates are the loaded trades minus removed and rolled-up trades, plus created
        // rollup trades; 100 loaded, 30 removed, 10 rolled up and 2 created give 62. rtList.size()
        // includes any expiration placeholders that load added.
        ssn.taskLog().println("      Candidate trades at end: "
                + (rtList.size() - ssn.tradesRemoved - ssn.tradesRolledUp + ssn.rollupTradesCreated));
        ssn.taskLog().println("               Trades updated: "
                + ssn.tradesUpdated);
        ssn.taskLog().println("               Trades removed: "
                + ssn.tradesRemoved);
        ssn.taskLog().println("        System trades created: "
                + ssn.rollupTradesCreated);
        ssn.taskLog().println("             Trades rolled up: "
                + ssn.tradesRolledUp);
        ssn.taskLog().println(" -- End Realized Trades --");
    }

    /**
     * Generates the tracker GL entries for the entire collection
     * 
     * @param ssn
     *            the session
     * @param s
     *            the segment to process
     * @throws WorkflowException
     *             if thrown
     */
    public void postProcess(RealizedTradesSession ssn, Segment s) throws WorkflowException
    {
        // Writes one tracker GL entry for each trade entered in this processing window, covering
        // the part of its open quantity not yet recorded. The native amount is (openQty -
        // nativeValueRecorded) times trackerPrice when that is set, otherwise times decimalPrice.
        // Its base is that amount times the trade's conversion rate or, lacking one, the
        // income-currency quote on the trade date. Open 5, recorded 2 and price 100 give 300
        // native, and a rate of 1.1 gives 330 base. Cancellation stops the loop between trades.
        for (RealizableTrade rt : s.getTrades())
        {
            if (ssn.isCanceled())
            {
                return;
            }
            // only post-process if we haven't encountered it before...
            // that is, don't create GL for things that happened before
            // the last process...
            s.taskLog().println();
            // A null entry date is replaced on the trade object itself, so later readers of
            // entryDate, such as the print in saveTrades, see the trade date.
            if (rt.entryDate == null)
            {
                // fall back to the trade date
                rt.entryDate = rt.tradeDate;
            }
            // The window is half-open: an entry at lastProcessTime counts, and an entry exactly at
            // curProcessTime does not.
            if ((rt.entryDate.getTime() >= ssn.getLastProcessTime().getTime()) && 
                (rt.entryDate.getTime() < ssn.getCurProcessTime().getTime()))
            {
                if (rt.isExpiration)
                {
                    s.taskLog().println("Trade "+rt.tradeNum+" is a backout trade. Backout trades are not processed.");
                    continue;
                }
                // Transfer-out trades get no tracker entry here, because completeTransfer writes
                // their GL.
                if (rt.isTransferOut)
                {
                    s.taskLog().println("Trade "+rt.tradeNum+" is a transfer out trade. Transfers out are not processed.");
                    continue;
                }
                
                // A null remaining quantity marks a trade that cannot be valued. It is logged and
                // skipped rather than failing the run.
                if (rt.newOpenQty == null)
                {
                    s.taskLog().println("ERROR: encountered RZ with null quantity");
                    s.taskLog().print("\nRZ: ");
                    rt.print(model, s.taskLog());
                    s.taskLog().println();
                    continue;
                }
                
                if (rt.expiringTrade != null)
                {
                    // the backout trade deals with the actual impact --- ignore
                    continue;
                }
                
                // Trades that point at an equity transfer trade send their tracker updates to that
                // trade through updateTracker, so they are skipped here to avoid a second entry.
                if (rt.equityTransferTrade != null)
                {
                    s.taskLog().println("Trade: "+rt.tradeNum+" skipped because tracker points to "+rt.equityTransferTrade.tradeNum);
                    continue;
                }

                s.taskLog().print("RZ: ");
                rt.print(model, s.taskLog());
                s.taskLog().println();
                s.taskLog().println("    Gains already recorded: " + "native = " + 
                        rt.nativeValueRecorded.toPlainString());
                
                // The instrument supplies the income currency used by the quote fallback and by
                // the type-14 entry.
                InstrMaster im = model.getInstrument(rt.instrument.getInstrID());
                BigDecimal n;
                if (rt.trackerPrice != null)
                {
                    
                    // nativeValueRecorded is a quantity built up by updateTracker, so the
                    // subtraction leaves the quantity whose value is not yet booked. For XI
                    // trades, trackerPrice has been set by completeTransfer to the transfer
                    // average and overrides the trade price. Scale is fixed at 20 with HALF_UP.
                    n = (rt.openQty.subtract(rt.nativeValueRecorded)).multiply(rt.trackerPrice).setScale(20, RoundingMode.HALF_UP);
                }
                else
                {
                    n = (rt.openQty.subtract(rt.nativeValueRecorded)).multiply(rt.decimalPrice).setScale(20, RoundingMode.HALF_UP);
                }

                // compareTo ignores scale, so an amount of 0.000 also takes the suppressed path.
                if (n.compareTo(zero) != 0)
                {
                    BigDecimal basePrice;
                    // A stored conversion rate wins over a quote. load fills the rate in for
                    // type-14 trades that lacked one.
                    if (rt.conversionRate != null)
                    {
                        basePrice = rt.conversionRate;
                    }
                    else
                    {
                        basePrice = model.getCurrencyQuote(s.getPsudoSession(),
                                rt.tradeAcctNumID, rt.tradeDate.getTime(), im.getIncomeCurrCodeID()).getValue();
                    }
                    // The base amount uses the same 20-digit HALF_UP rounding as the native
                    // amount.
                    BigDecimal b = n.multiply(basePrice).setScale(20, RoundingMode.HALF_UP);
                    String of = "ift-" + SituateFactory.getInstance().makeMiniGUID();

                    // do the JE...
                    switch (rt.instrTypeCodeID)
                    {
                        // Type 13 posts to the account found by the CryptoLongCost description, in
                        // the model's default currency, with source CT.
                        case 13: 
                        {
                            GeneralLedger gl = GeneralLedgerFactory.instance()
                                    .create();
                            gl.setImportID(0);
                            gl.setTradeAcctNumID(rt.tradeAcctNumID);
                            gl.setTraderIdentID(rt.traderIdentID);
                            gl.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoLongCost").getID());
                            gl.setNativeAmount(n);
                            gl.setBaseAmount(b);
                            gl.setCurrCodeID(model.getDefaultCurrency());
                            gl.setSource(CT);
                            gl.setEntryDate(rt.entryDate);
                            gl.setEffectDate(rt.entryDate);
                            gl.setEntityID(ssn.getEntityID());
                            // The JE number ID and count come from the model for the trade's
                            // account, so each entry takes that account's numbering.
                            gl.setJeNumId(model.getGLID(rt.tradeAcctNumID));
                            gl.setJeNum(model.getGLCount(rt.tradeAcctNumID));
                            gl.setTradeNum(rt.tradeNum);
                            gl.setIsBaseLocked(true);

                            s.taskLog().print("        GL: ");
                            gl.print(s.taskLog());
                            s.taskLog().println();
                            s.getPsudoSession().getTransaction().insert(gl);
                            break;
                        }
                        // Type 14 posts to the CryptoOptionLongCost account in the instrument's
                        // income currency rather than the default currency.
                        case 14:
                        {
                            GeneralLedger gl = GeneralLedgerFactory.instance()
                                    .create();
                            gl.setImportID(0);
                            gl.setTradeAcctNumID(rt.tradeAcctNumID);
                            gl.setTraderIdentID(rt.traderIdentID);
                            gl.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoOptionLongCost").getID());
                            gl.setNativeAmount(n);
                            gl.setBaseAmount(b);
                            gl.setCurrCodeID(im.getIncomeCurrCodeID());
                            gl.setSource(CT);
                            gl.setEntryDate(rt.entryDate);
                            gl.setEffectDate(rt.entryDate);
                            gl.setEntityID(ssn.getEntityID());
                            gl.setJeNumId(model.getGLID(rt.tradeAcctNumID));
                            gl.setJeNum(model.getGLCount(rt.tradeAcctNumID));
                            gl.setTradeNum(rt.tradeNum);
                            gl.setIsBaseLocked(true);

                            s.taskLog().print("        GL: ");
                            gl.print(s.taskLog());
                            s.taskLog().println();
                            s.getPsudoSession().getTransaction().insert(gl);
                            break;
                        }
                        case 17: // NFT
                        {
                            GeneralLedger gl = GeneralLedgerFactory.instance()
                                    .create();
                            gl.setImportID(0);
                            gl.setTradeAcctNumID(rt.tradeAcctNumID);
                            gl.setTraderIdentID(rt.traderIdentID);
                            // Type 17 picks account 14707 for minted items and 14708 otherwise.
                            // completeTransfer uses the same pair as the asset account for type
                            // 17.
                            gl.setGLAcctNumID(rt.isMinted ? 14707 : 14708);
                            // Here both the native and the base amount carry the base value,
                            // unlike the other types, which put n in native.
                            gl.setNativeAmount(b);
                            gl.setBaseAmount(b);
                            gl.setCurrCodeID(model.getDefaultCurrency());
                            gl.setSource(CT);
                            gl.setEntryDate(rt.entryDate);
                            gl.setEffectDate(rt.entryDate);
                            gl.setEntityID(ssn.getEntityID());
                            gl.setJeNumId(model.getGLID(rt.tradeAcctNumID));
                            gl.setJeNum(model.getGLCount(rt.tradeAcctNumID));
                            gl.setTradeNum(rt.tradeNum);
                            gl.setIsBaseLocked(true);

                            s.taskLog().print("        GL: ");
                            gl.print(s.taskLog());
                            s.taskLog().println();
                            s.getPsudoSession().getTransaction().insert(gl);
                            break;
                        }
                        
                        // Type 12 trades get no tracker entry.
                        case 12: // non-option
                        {
                            // intentionally empty
                            break;
                        }
                        // Any other type produces an audit entry that names the trade, and no GL.
                        default:
                        {
                            AuditEntry e = AuditEntry.create(ssn, 
                                    1,
                                    3,
                                    0, rt.tradeAcctNumID, 
                                    AuditEntry.C_NO_TRACKER_FOR_TYPE, 
                                    "The type trade "+ rt.tradeNum +" is incorrect. Unable to update tracker");
                            model.addAudit(e);
                        }
                    }
                }
                else
                {
                    s.taskLog().println("        GL: Suppressed because it would be zero");
                }
            }
            else
            {
                // Trades entered outside the window are logged and left alone.
                s.taskLog().println("Trade "+ rt.tradeNum +" not made on the day");
            }

        }
    }

    /**
     * Realizes the trade between buy and sell including the graph...
     * 
     * @param ssn
     *            the session
     * @param sa
     *            segment a
     * @param sb
     *            segment b
     * @param a
     *            trade a
     * @param b
     *            trade b
     * @throws WorkflowException
     *             if thrown
     */
    @Override
    public void realizeTrade(RealizedTradesSession ssn, Segment sa, Segment sb, 
                             RealizableTrade a, RealizableTrade b) throws WorkflowException
    {
        // Every call is counted, including transfer matches that realize nothing. When the first
        // segment is in a transfer, the matched quantity is only queued on that segment. Otherwise
        // the method builds a RealizedTrade2 row with b as buy and a as sell, posts GL by b's
        // instrument type and splits both trades' fees. When the income currency is not fiat and
        // an amount remains, it also imports a second-life trade in the income instrument and
        // inserts it at both segments' cursors.
        ssn.realizedTrades++;

        // don't realize when transfers are involved...
        if ((sa.getTransferOut() != null) || (sa.getTransferIn() != null))
        {
            // A segment carrying a transfer out or in only accumulates entries. completeTransfer
            // later turns the accumulated list into transfer trades and GL.
            sa.taskLog().println(
                "Adding to transfer: OpenQty = "
                        + b.openQty.toPlainString() + 
                        ", newOpen = "
                        + b.newOpenQty.toPlainString() + 
                        ", this pass = "
                        + a.realizedThisPass.toPlainString());
            BigDecimal qA = a.realizedThisPass;
            // a's quantity for this pass is queued with b as the source lot.
            sa.addToTransfer(a, qA, b);
            // that's it, we're done...
        }
        else
        {
            // A temporary transfer-in that reaches this branch is recorded as an audit entry, but
            // processing continues.
            if (a.isTransferIn && a.isTemp || b.isTransferIn && b.isTemp)
            {
                AuditEntry e = AuditEntry.create(ssn, 
                        1,
                        3,
                        0, a.tradeAcctNumID, 
                        AuditEntry.C_RT_LOGIC_ERROR1, 
                        "A transfer trade was encountered in the wrong section of realizeTrade");
                model.addAudit(e);
            }

            InstrMaster tradedInstr = 
                    model.getInstrLookup().lookup(a.instrument.getInstrID());

            // compute price
            BigDecimal qA = a.realizedThisPass;
            // qA is a's quantity for this matching pass. NqA, its negation, is passed to the price
            // model and stored as the realized quantity.
            BigDecimal NqA = qA.multiply(negativeOne);
            // The model works out the native and base values, the changes in value, the exchange
            // gain/loss, the premiums and the income quote. Its inputs are both prices, both
            // conversion rates, a's disposition and NqA.
            Price price = model.getPrice(sa.getPsudoSession(), 
                                         a.tradeAcctNumID, 
                                         tradedInstr, 
                                         a.instrument.getContractDate(),
                                         a.instrument.getStrikePrice(),
                                         a.instrument.getPutCall(),
                                         a.tradeDate,
                                         b.decimalPrice,
                                         a.decimalPrice,
                                         NqA,
                                         a.disposition, 
                                         b.conversionRate,
                                         a.conversionRate);

            sa.taskLog().println("        Instrument: "
                    + tradedInstr.getRecDesc().trim() + " ("
                    + tradedInstr.getID() + "), type = " + b.instrTypeCodeID);
            sa.taskLog().println(
                    "        A price is: " + a.decimalPrice.toPlainString() 
                    + " (disposition = "+ a.disposition +")");
            sa.taskLog().println("        B price is: "
                    + b.decimalPrice.toPlainString());
            sa.taskLog().println(
                    "        Chg Qty(A): " + a.realizedThisPass.toPlainString());
            sa.taskLog().println("          Price is: " + price);

            String id = "rlz-" + SituateFactory.getInstance().makeMiniGUID();

            RealizedTrade2 rt = RealizedTradeFactory2.instance().create();
            rt.setEntityID(ssn.getEntityID());
            rt.setSource(RT);
            // Buy and sell are assigned by position: b is always recorded as the buy and a as the
            // sell.
            rt.setBuyTradeNum(b.tradeNum);
            rt.setSellTradeNum(a.tradeNum);
            // The realization is dated at a's entry date, while most GL entries below use a's
            // trade date.
            rt.setDateRlzd(a.entryDate);
            rt.setQuantity(NqA);
            rt.setTradeAcctNumID(a.tradeAcctNumID);

            rt.setNativeGain(price.getNativeChangeInValue());
            // The base gain includes the exchange gain or loss on top of the base change in value.
            rt.setBaseGain(price.getBaseChangeInValue().add(price.getExchangeGainLoss()));
            rt.setInstrID(tradedInstr.getID());
            rt.setInstrTypeID(tradedInstr.getInstrTypeCodeID());
            rt.setContractDate(b.instrument.getContractDateAsTimestamp());
            rt.setStrikePrice(b.instrument.getStrikePrice());
            rt.setPutCall(b.instrument.getPutCall());
            rt.setDateEntered(b.tradeDate);
            
            // Type 14 takes its cost basis from the premium. Other types derive it as value minus
            // gain; a native value of 500 and a native change of 50 give a native cost basis of
            // 450.
            if (tradedInstr.getInstrTypeCodeID() == 14)
            {
                rt.setBaseCostBasis(price.getPremiumBase());
                rt.setNativeCostBasis(price.getPremiumNative());
            }
            else

            {
                rt.setBaseCostBasis(price.getBaseValue().subtract(rt.getBaseGain()));
                rt.setNativeCostBasis(price.getNativeValue().subtract(price.getNativeChangeInValue()));
            }
            
            // age in days between the two trades
            int age = (int)Math.round(((double)(a.tradeDate.getTime() - 
                    b.tradeDate.getTime())/86400000.0));
            // Age is a's trade date minus b's in milliseconds, divided by a day and rounded half
            // up. 36 hours gives 1.5 and so 2 days; a negative result means b traded after a.
            rt.setAge(age);

            // The tracer sees the realized quantity on a's account and the traded instrument.
            updateTracers(ssn, a.tradeAcctNumID, tradedInstr.getID(), NqA);

            // now generate GL
            CurrencyMaster incomeCM = model.getCurrencyLookup()
                    .lookup(tradedInstr.getIncomeCurrCodeID());
            // Whether the income currency is fiat or crypto decides if gains go to the investments
            // account or become a second-life trade.
            boolean incomeCurrencyIsFiat = !incomeCM.isIsCrypto();
            // Stays zero unless a branch below sets it, and zero means no second-life trade is
            // imported.
            BigDecimal secondLifeQty = zero;
            String secondLifeId = null;

            // Type 12 is handled first. The realized JE goes to account 44702 and carries the
            // negated native and base change in value, in the income currency. Fiat income adds a
            // default-currency entry to account 10500 for the base change. Crypto income links the
            // JE to a new second-life trade number and keeps the native change as that trade's
            // quantity.
            if (b.instrTypeCodeID == 12)
            {
                // handle change in non-option instrument...
                // asset c/0 change in value
                // gains/loss c/r realized gain... trade
                if (!incomeCurrencyIsFiat)
                {
                    // The ID is made before the JE so that the JE can carry it as its linked
                    // trade.
                    secondLifeId = "rft-" + SituateFactory.getInstance().makeMiniGUID();
                }

                // Realized JE
                GeneralLedger g3 = GeneralLedgerFactory.instance().create();
                g3.setEffectDate(a.tradeDate);
                g3.setEntryDate(a.tradeDate);
                g3.setJeNumId(model.getGLID(a.tradeAcctNumID));
                g3.setJeNum(model.getGLCount(a.tradeAcctNumID));
                g3.setNativeAmount(price.getNativeChangeInValue().multiply(negativeOne));
                g3.setBaseAmount(price.getBaseChangeInValue().multiply(negativeOne));
                g3.setGLAcctNumID(44702); // realized
                g3.setTradeNum(a.tradeNum);
                g3.setTradeNum2(b.tradeNum);
                g3.setTradeAcctNumID(a.tradeAcctNumID);
                g3.setTraderIdentID(a.traderIdentID);
                g3.setFirmNameID(ssn.getEntityID());
                g3.setCurrCodeID(tradedInstr.getIncomeCurrCodeID());
                if (!incomeCurrencyIsFiat)
                {
                    g3.setLinkedTrade(secondLifeId);
                }
                g3.setIsBaseLocked(true);
                g3.setSource(RT);
                g3.setEntityID(ssn.getEntityID());

                sa.taskLog().print("        GL: ");
                g3.print(sa.taskLog());
                // JEs are queued on the segment's own transaction, not the session's, together
                // with the rest of that segment's work.
                sa.getPsudoSession().getTransaction().insert(g3);

                // now put the GL into the fiat account...
                if (incomeCurrencyIsFiat)
                {
                    GeneralLedger g2 = GeneralLedgerFactory.instance().create();
                    g2.setEffectDate(a.tradeDate);
                    g2.setEntryDate(a.tradeDate);
                    g2.setJeNumId(model.getGLID(a.tradeAcctNumID));
                    g2.setJeNum(model.getGLCount(a.tradeAcctNumID));
                    // Native and base both carry the base change, because this entry is in the
                    // default currency.
                    g2.setNativeAmount(price.getBaseChangeInValue());
                    g2.setBaseAmount(price.getBaseChangeInValue());
                    g2.setGLAcctNumID(10500); // investments...
                    g2.setTradeNum(a.tradeNum);
                    g2.setTradeNum2(b.tradeNum);
                    g2.setTradeAcctNumID(a.tradeAcctNumID);
                    g2.setTraderIdentID(a.traderIdentID);
                    g2.setFirmNameID(ssn.getEntityID());
                    g2.setCurrCodeID(model.getDefaultCurrency());
                    if (!incomeCurrencyIsFiat)
                    {
                        g2.setLinkedTrade(secondLifeId);
                    }
                    g2.setIsBaseLocked(true);
                    g2.setSource(RT);
                    g2.setEntityID(ssn.getEntityID());

                    sa.taskLog().print("\n        GL: ");
                    g2.print(sa.taskLog());
                    sa.taskLog().println();
                    sa.getPsudoSession().getTransaction().insert(g2);
                }
                else
                {
                    // for use in the call a bit later...
                    secondLifeQty = price.getNativeChangeInValue();
                }
            }
            // *********** END Generate Non-Option GL *****************//
            else if (b.instrTypeCodeID == 14)
            {
                // put the premium into realized gain...
                GeneralLedger g1 = GeneralLedgerFactory.instance().create();
                // Type 14: the realized option JE goes to account 44703 in the income currency.
                // When b comes from outside the window, its premium is resolved through account
                // 14706. Trackers for both trades then move by qA and its negation. a's
                // disposition picks the ending: 0 reverses only the exchange gain/loss, a zero
                // native value means a worthless expiry, and anything else is in the money.
                g1.setFirmNameID(ssn.getEntityID());
                g1.setEffectDate(a.tradeDate);
                g1.setEntryDate(a.tradeDate);
                g1.setJeNumId(model.getGLID(a.tradeAcctNumID));
                g1.setJeNum(model.getGLCount(a.tradeAcctNumID));
                g1.setNativeAmount(price.getNativeChangeInValue().multiply(negativeOne));
                g1.setBaseAmount(price.getBaseChangeInValue().multiply(negativeOne));
                g1.setCurrCodeID(incomeCM.getID());
                g1.setGLAcctNumID(44703); // realized gain on options
                g1.setTradeNum(a.tradeNum);
                g1.setTradeNum2(b.tradeNum);
                g1.setTradeAcctNumID(a.tradeAcctNumID);
                g1.setTraderIdentID(a.traderIdentID);
                if (!incomeCurrencyIsFiat)
                {
                    g1.setLinkedTrade(secondLifeId);
                }
                g1.setIsBaseLocked(true);
                g1.setSource(RT);
                g1.setEntityID(ssn.getEntityID());
                sa.taskLog().print("        GL: ");
                g1.print(sa.taskLog());
                sa.taskLog().println();
                sa.getPsudoSession().getTransaction().insert(g1);

                // existingTrade means b was entered before this window or at or after its end. Its
                // premium was booked earlier, so it is taken back here.
                if (b.existingTrade)
                {
                    // resolve premium on opening option trade
                    g1 = GeneralLedgerFactory.instance().create();
                    g1.setFirmNameID(ssn.getEntityID());
                    g1.setEffectDate(a.tradeDate);
                    g1.setEntryDate(a.tradeDate);
                    g1.setJeNumId(model.getGLID(a.tradeAcctNumID));
                    g1.setJeNum(model.getGLCount(a.tradeAcctNumID));
                    g1.setGLAcctNumID(14706);
                    g1.setNativeAmount(price.getPremiumNative());
                    g1.setBaseAmount(price.getPremiumBase());
                    g1.setTradeNum(a.tradeNum);
                    g1.setTradeNum2(b.tradeNum);
                    g1.setTradeAcctNumID(a.tradeAcctNumID);
                    g1.setTraderIdentID(a.traderIdentID);
                    g1.setCurrCodeID(tradedInstr.getIncomeCurrCodeID());
                    g1.setSource(RT);
                    g1.setIsBaseLocked(true);
                    g1.setEntityID(ssn.getEntityID());
                    if (a.equityTransferTrade != null)
                    {
                        g1.setLinkedTrade(a.equityTransferTrade.tradeNum);
                    }
                    sa.taskLog().print("    GL: ");
                    g1.print(sa.taskLog());
                    sa.taskLog().println();
                    sa.getPsudoSession().getTransaction().insert(g1);
                }

                sa.getWorkerThread().taskLog().println("\n    Trackers:");
                // a's tracker rises by qA and b's falls by the same amount, so their sum is
                // unchanged.
                updateTracker(ssn, sa, a, qA);
                updateTracker(ssn, sa, b, qA.multiply(negativeOne));

                // Disposition 0 is the sale or cover before expiration. The exchange gain/loss
                // that was added into the base gain above is reversed into account 49001 with a
                // zero native amount.
                if (a.disposition == 0)
                {
                    sa.taskLog().println(
                            "    Option is sold or short is covered before expiration");
                    // Realized JE
                    g1 = GeneralLedgerFactory.instance().create();
                    g1.setFirmNameID(ssn.getEntityID());
                    g1.setEffectDate(a.tradeDate);
                    g1.setEntryDate(a.tradeDate);
                    g1.setJeNumId(model.getGLID(a.tradeAcctNumID));
                    g1.setJeNum(model.getGLCount(a.tradeAcctNumID));
                    g1.setGLAcctNumID(49001); // realized exchange gain loss
                    g1.setNativeAmount(zero);
                    // consolidate the exchange gain/loss in all cases...
                    // because it was added into base, well now it comes out
                    g1.setBaseAmount(price.getExchangeGainLoss().multiply(
                            negativeOne));
                    g1.setTradeNum(a.tradeNum);
                    g1.setTradeNum2(b.tradeNum);
                    g1.setTradeAcctNumID(a.tradeAcctNumID);
                    g1.setTraderIdentID(a.traderIdentID);
                    g1.setCurrCodeID(tradedInstr.getIncomeCurrCodeID());
                    g1.setSource(RT);
                    g1.setIsBaseLocked(true);
                    g1.setEntityID(ssn.getEntityID());
                    sa.taskLog().print("    GL: ");
                    g1.print(sa.taskLog());
                    sa.taskLog().println();
                    sa.getPsudoSession().getTransaction().insert(g1);
                }
                else if (price.getNativeValue().compareTo(zero) == 0)
                {
                    // A worthless expiry posts nothing more and leaves no second-life quantity.
                    sa.taskLog().println("    Expiring option worthless");
                    // --------- RESOLVE EXPIRING WORTHLESS OPTION -----
                    secondLifeQty = zero;
                }
                else
                {
                    // In the money: the exchange gain/loss is reversed as above. Fiat income books
                    // the option's native and base value to account 10500; crypto income carries
                    // the value into a second-life trade.
                    sa.taskLog().println("    Expiring option in-the-money");

                    // --------RESOLVE IN-THE-MONEY OPTION -----------------
                    if (!incomeCurrencyIsFiat)
                    {
                        secondLifeId = "rot-" + SituateFactory.getInstance().makeMiniGUID();
                        // for use in the call a bit later...

                        secondLifeQty = price.getNativeChangeInValue();
                    }

                    // Realized JE
                    g1 = GeneralLedgerFactory.instance().create();
                    g1.setFirmNameID(ssn.getEntityID());
                    g1.setEffectDate(a.tradeDate);
                    g1.setEntryDate(a.tradeDate);
                    g1.setJeNumId(model.getGLID(a.tradeAcctNumID));
                    g1.setJeNum(model.getGLCount(a.tradeAcctNumID));
                    g1.setGLAcctNumID(49001); // exchange gain/loss
                    g1.setNativeAmount(zero);
                    // consolidate the exchange gain/loss in all cases...
                    // because it was added into base, well now it comes out
                    g1.setBaseAmount(price.getExchangeGainLoss().multiply(
                            negativeOne));
                    g1.setTradeNum(a.tradeNum);
                    g1.setTradeNum2(b.tradeNum);
                    g1.setTradeAcctNumID(a.tradeAcctNumID);
                    g1.setTraderIdentID(a.traderIdentID);
                    g1.setCurrCodeID(tradedInstr.getIncomeCurrCodeID());
                    g1.setSource(RT);
                    g1.setIsBaseLocked(true);
                    g1.setEntityID(ssn.getEntityID());
                    sa.taskLog().print("    GL: ");
                    g1.print(sa.taskLog());
                    sa.taskLog().println();
                    sa.getPsudoSession().getTransaction().insert(g1);

                    if (incomeCurrencyIsFiat)
                    {
                        // fiat income: record the value in investments
                        g1 = GeneralLedgerFactory.instance().create();
                        g1.setFirmNameID(ssn.getEntityID());
                        g1.setEffectDate(a.tradeDate);
                        g1.setEntryDate(a.tradeDate);
                        g1.setJeNumId(model.getGLID(a.tradeAcctNumID));
                        g1.setJeNum(model.getGLCount(a.tradeAcctNumID));
                        g1.setNativeAmount(price.getNativeValue());
                        g1.setBaseAmount(price.getBaseValue());
                        g1.setCurrCodeID(incomeCM.getID());
                        g1.setGLAcctNumID(10500); // i.e. investments...
                        g1.setTradeNum(a.tradeNum);
                        g1.setTradeNum2(b.tradeNum);
                        g1.setTradeAcctNumID(a.tradeAcctNumID);
                        g1.setTraderIdentID(a.traderIdentID);
                        g1.setIsBaseLocked(true);
                        g1.setSource(RT);
                        g1.setEntityID(ssn.getEntityID());
                        sa.taskLog().print("        GL: ");
                        g1.print(sa.taskLog());
                        sa.taskLog().println();
                        sa.getPsudoSession().getTransaction().insert(g1);
                    }
                    else
                    {
                        // For crypto income the second-life quantity ends up as the option's full
                        // native value, replacing the change in value assigned at the start of
                        // this branch.
                        secondLifeQty = price.getNativeValue();
                    }
                }
            }
            // ************* END GENERATE OPTION GL ******************//
            else if ((b.instrTypeCodeID == 13) || (b.instrTypeCodeID == 17))
            {
                // Types 13 and 17: na and nb are the negated changes in value used by the realized
                // JE. ncb is the cost basis, qA times b's price, and bcb converts it with the
                // income quote; qA 2, price 100 and quote 1.2 give ncb 200 and bcb 240. Type 17
                // then replaces these with conversion-rate figures and uses accounts that depend
                // on minting.
                int incomeCurr = model.getDefaultCurrency();
                BigDecimal na = price.getNativeChangeInValue().multiply(negativeOne);
                BigDecimal nb = price.getBaseChangeInValue().multiply(negativeOne);
                BigDecimal ncb = qA.multiply(b.decimalPrice).setScale(20, RoundingMode.HALF_EVEN);
                BigDecimal bcb = ncb.multiply(price.getIncomeQuote()).setScale(20, RoundingMode.HALF_EVEN);

                int rlzAccount;
                int assetAccount;

                // For type 17 the cost basis is converted with b's conversion rate and used for
                // both native and base. The income currency becomes the instrument's, and an
                // exchange gain/loss reversal to 49001 is written first.
                if (b.instrTypeCodeID == 17)
                {
                    // we have to handle the exchange first and then change
                    // to equity...
                    incomeCurr = tradedInstr.getIncomeCurrCodeID();
                    ncb = ncb.multiply(b.conversionRate).setScale(20, RoundingMode.HALF_EVEN);
                    bcb = ncb;

                    if (b.isMinted)
                    {
                        rlzAccount = 44801;
                        assetAccount = 14707;
                    }
                    else
                    {
                        rlzAccount = 44800;
                        assetAccount = 14708;
                    }
                    // exchange gain/loss for the NFT
                    GeneralLedger g1 = GeneralLedgerFactory.instance().create();
                    g1.setFirmNameID(ssn.getEntityID());
                    g1.setEffectDate(a.tradeDate);
                    g1.setEntryDate(a.tradeDate);
                    g1.setJeNumId(model.getGLID(a.tradeAcctNumID));
                    g1.setJeNum(model.getGLCount(a.tradeAcctNumID));
                    g1.setGLAcctNumID(49001); // exchange gain/loss
                    g1.setNativeAmount(zero);
                    g1.setBaseAmount(price.getExchangeGainLoss().multiply(
                            negativeOne));
                    g1.setTradeNum(a.tradeNum);
                    g1.setTradeNum2(b.tradeNum);
                    g1.setTradeAcctNumID(a.tradeAcctNumID);
                    g1.setTraderIdentID(a.traderIdentID);
                    g1.setCurrCodeID(tradedInstr.getIncomeCurrCodeID());
                    g1.setSource(RT);
                    g1.setIsBaseLocked(true);
                    g1.setEntityID(ssn.getEntityID());
                    sa.taskLog().print("    GL: ");
                    g1.print(sa.taskLog());
                    sa.taskLog().println();
                    sa.getPsudoSession().getTransaction().insert(g1);
                }
                else
                {
                    // Type 13 uses account 44700 for the realized gain and 14705 for the asset.
                    rlzAccount = 44700;
                    assetAccount = 14705;
                }

                // Both changes must be zero to skip the realized JE; if either is nonzero it is
                // written.
                if ((price.getNativeChangeInValue().compareTo(
                        zero) == 0) && (price.getBaseChangeInValue()
                        .compareTo(zero) == 0))
                {
                    sa.taskLog().println(
                            "    No realized crypto JE will be created because there was no gain or loss");
                }
                else
                {
                    GeneralLedger g1 = GeneralLedgerFactory.instance().create();
                    g1.setFirmNameID(ssn.getEntityID());
                    g1.setEffectDate(a.entryDate);
                    g1.setEntryDate(a.entryDate);
                    g1.setJeNumId(model.getGLID(a.tradeAcctNumID));
                    g1.setJeNum(model.getGLCount(a.tradeAcctNumID));
                    g1.setGLAcctNumID(rlzAccount);
                    g1.setNativeAmount(na);
                    g1.setBaseAmount(nb);
                    g1.setTradeNum(a.tradeNum);
                    g1.setTradeNum2(b.tradeNum);
                    g1.setTradeAcctNumID(a.tradeAcctNumID);
                    g1.setTraderIdentID(a.traderIdentID);
                    g1.setCurrCodeID(incomeCurr);
                    g1.setIsBaseLocked(true);
                    g1.setSource(RT);
                    if (a.equityTransferTrade != null)
                    {
                        g1.setLinkedTrade(a.equityTransferTrade.tradeNum);
                    }
                    // When both trades link to an equity transfer, b's link is kept, because it is
                    // set last.
                    if (b.equityTransferTrade != null)
                    {
                        g1.setLinkedTrade(b.equityTransferTrade.tradeNum);
                    }
                    g1.setEntityID(ssn.getEntityID());
                    sa.taskLog().print("    GL: ");
                    g1.print(sa.taskLog());
                    sa.taskLog().println();
                    sa.getPsudoSession().getTransaction().insert(g1);
                }
                
                // When b comes from outside the window, its cost basis is posted to the asset
                // account in the default currency, dated at a's entry date.
                if (b.existingTrade)
                {
                    GeneralLedger g1 = GeneralLedgerFactory.instance().create();
                    g1.setFirmNameID(ssn.getEntityID());
                    g1.setEffectDate(a.entryDate);
                    g1.setEntryDate(a.entryDate);
                    g1.setJeNumId(model.getGLID(a.tradeAcctNumID));
                    g1.setJeNum(model.getGLCount(a.tradeAcctNumID));
                    g1.setGLAcctNumID(assetAccount);
                    g1.setNativeAmount(ncb);
                    g1.setBaseAmount(bcb);
                    g1.setTradeNum(a.tradeNum);
                    g1.setTradeNum2(b.tradeNum);
                    g1.setTradeAcctNumID(a.tradeAcctNumID);
                    g1.setTraderIdentID(a.traderIdentID);
                    g1.setCurrCodeID(model.getDefaultCurrency());
                    g1.setSource(RT);
                    g1.setEntityID(ssn.getEntityID());
                    g1.setIsBaseLocked(true);
                    if (a.equityTransferTrade != null)
                    {
                        g1.setLinkedTrade(a.equityTransferTrade.tradeNum);
                    }
                    sa.taskLog().print("    GL: ");
                    g1.print(sa.taskLog());
                    sa.taskLog().println();

                    sa.getPsudoSession().getTransaction().insert(g1);
                }
                sa.taskLog().println("\n    Trackers:");
                // The trackers move exactly as in the option branch: a by qA, b by its negation.
                updateTracker(ssn, sa, a, qA);
                updateTracker(ssn, sa, b, qA.multiply(negativeOne));
            }
            else
            {
                // Other types get only an error line. The fee rows and realized trade below are
                // still written.
                sa.taskLog().printf("\n\nERROR: this case should not be hit");
            }

            // generate realized fees
            BigDecimal baseTotalFees = generateRealizedFees(ssn, sa, a,
                b.tradeNum, a.tradeNum,
                    a.entryDate, b.tradeNum, qA);

            // Both trades' fees are split for the same quantity qA and dated at a's entry date.
            // Each call saves the remaining fee amounts back, and the two base totals together
            // become the realized trade's total fees.
            BigDecimal b2 = generateRealizedFees(ssn, sa, b, b.tradeNum, a.tradeNum,
                    a.entryDate, a.tradeNum, qA);

            baseTotalFees = baseTotalFees.add(b2);
            rt.setBaseTotalFees(baseTotalFees);

            // Inserted after the fee calls so that BaseTotalFees is already set.
            sa.getPsudoSession().getTransaction().insert(rt);

            sa.taskLog().print("\n        RT: ");
            rt.print(sa.taskLog());
            sa.taskLog().println();

            sa.taskLog().println(
                    "    isFiat = " + incomeCurrencyIsFiat + 
                    ", secondLifeQty = " + secondLifeQty.toPlainString());

            // A second-life trade is created only for crypto income with a nonzero amount. It is a
            // buy when positive and a sell otherwise, in the income instrument at the income
            // quote, on b's account, dated at a's entry date.
            if (!incomeCurrencyIsFiat && (secondLifeQty.compareTo(zero) != 0))
            {
                MainTrade mt = model.importCryptoLeg(sa.getPsudoSession(), 
                                0, 
                                b.exchCodeID, 
                                ssn.getEntityID(), 
                                b.traderIdentID, 
                                b.tradeAcctNumID, 
                                secondLifeId, 
                                null, // display chain...
                                price.getIncomeQuote(),
                                secondLifeQty.compareTo(zero) > 0 ? "B" : "S", 
                                a.entryDate, 
                                a.entryDate, 
                                price.getIncomeInstr().getID(),
                                price.getIncomeInstr().getInstrTypeCodeID(),
                                null, 
                                null, 
                                null, 
                                null, 
                                secondLifeQty, 
                                false, // EstimatedFee, 
                                false, // EaseOverride, 
                                false, // ForceTempTrade, 
                                false, // IsCostBasisOverride,
                                false, // IsEntryDateOverride,
                                false, // isTransferIn, 
                                false, // isTransferOut,
                                false, // isTransferPeer, 
                                null, // transferPeerTradeNum, 
                                null, // transferPeerAcctID-
                                null, 
                                false, // isBorrow, 
                                false, // isBorrowCleared, 
                                a.transactionID, // transactionID, 
                                false, // isMiniticket, 
                                null);
                
                // make sure we add this new trade to the segment graph
                RealizableTrade tt = new RealizableTrade();
                // IDs of -1 make saveTrades look the rows up by trade number before saving.
                tt.mainTradeID = -1;
                tt.subTradeID = -1;
                tt.openTradeID = -1;
                tt.tradeNum = secondLifeId;
                // newOpenQty equals openQty, so saveTrades treats the trade as unchanged; with
                // createdByRt set it becomes a roll-up candidate there.
                tt.newOpenQty = secondLifeQty;
                tt.openQty = secondLifeQty;
                tt.importID = 0;
                tt.instrTypeCodeID = price.getIncomeInstr().getInstrTypeCodeID();
                tt.instrument = new Instrument(price.getIncomeInstr().getID(), null,null, null);
                tt.exchCodeID = a.exchCodeID;
                tt.tradeDate = a.entryDate; // entry and trade are the same...
                tt.entryDate = a.entryDate; // entry and trade are the same...
                tt.filledQty = secondLifeQty;
                tt.traderIdentID = b.traderIdentID;
                tt.buySell = secondLifeQty.compareTo(zero) > 0 ? "B" : "S";
                tt.isFee = false;
                tt.tradeAcctNumID = b.tradeAcctNumID;
                tt.lockedTradeAcctNumID = mt.getLockedTradeAcctNumID();
                tt.isTemp = false;
                tt.isTransferIn = false;
                tt.isTransferOut = false;
                tt.decimalPrice = price.getIncomeQuote();
                tt.createdByRt = true;
                
                // Inserting at both cursors lets the matching in either segment see the new trade.
                sa.addAtCursor(tt);
                sb.addAtCursor(tt);
                
                updateTracers(ssn, b.tradeAcctNumID, price.getIncomeInstr().getID(), secondLifeQty);
            }
        }

    }

    /**
     * Splits each fee recorded for trade a in proportion to the realized quantity and writes one
     * RealizedTradeFee2 row per fee. It returns the sum of the base amounts. A fully closed trade
     * takes whatever remains of each fee. Otherwise the share is qty / |filledQty|, capped at one,
     * applied to the initial amounts and limited by what remains. With a fill of 10 and a fee of
     * 5, realizing 4 gives 2 and leaves 3, and realizing the other 6 gives 3 and leaves 0.
     */
    private BigDecimal generateRealizedFees(RealizedTradesSession ssn, 
        Segment s,
        RealizableTrade a, 
        String buyTradeNum, 
        String sellTradeNum, 
        Timestamp tradeDate,
        String altTradeNum, 
        BigDecimal qty) throws WorkflowException
    {
        // The sign of qty is dropped, so both sides of a match take the same positive share.
        qty = qty.abs();
        int acct = a.tradeAcctNumID;
        if (a.lockedTradeAcctNumID != 0)
        {
            acct = a.lockedTradeAcctNumID;
        }
        
        // find all of the fees associated with the trade
        ArrayList<RealizableTradeFee> f1 = RealizableTradeFee.load(model,
            s.getPsudoSession(), a.tradeNum);
        // The count only changes the log message; every fee is processed the same way.
        if (f1.size() == 1)
        {
            s.taskLog().println(
                "\n    There is a single fee for trade " + a.tradeNum);
        }
        else if (f1.isEmpty())
        {
            s.taskLog().println(
                    "\n    There are no fees for trade " + a.tradeNum);
        }
        else
        {
            s.taskLog().println(
                    "\n    There are " + f1.size() + " fees for trade "
                            + a.tradeNum);
        }

        BigDecimal baseTotal = zero;
        for (RealizableTradeFee f : f1)
        {
            s.taskLog().println(
                "        Processing fee: " + f.Fee + 
                    " of Native Amount: " + f.NewNativeAmount + 
                    ", Base Amount: " + f.NewBaseAmount);

            BigDecimal nf;
            BigDecimal bf;
            
            // Once nothing is left open, the whole remainder is realized, which absorbs rounding
            // from earlier partial shares. compareTo ignores scale, so a zero such as 0.00 also
            // takes this path.
            if (a.newOpenQty.compareTo(zero) == 0)
            {
                // the whole trade is offset, so all of the remaining fee applies
                nf = f.NewNativeAmount;
                bf = f.NewBaseAmount;
                s.taskLog().println(
                    "            All of the trade is offset so all of the remaining fee applies, native = "
                            + nf.toPlainString() + ", base = "
                            + bf.toPlainString());
                f.NewNativeAmount = zero;
                f.NewBaseAmount = zero;
            }
            else
            {
                // The share uses the absolute original fill, so a sell of -10 is treated like a
                // buy of 10.
                BigDecimal filled = a.filledQty.abs();
                s.taskLog().println(
                    "            Lots Traded = " + qty.toPlainString()
                            + ", Originally Filled = "
                            + filled.toPlainString());

                // Computed to 20 decimal places with HALF_UP, so 1 of 3 gives
                // 0.33333333333333333333.
                BigDecimal ratio = qty.divide(filled, 20, RoundingMode.HALF_UP);
                // Capped at one, so a match larger than the original fill never takes more than
                // the whole initial fee.
                if (ratio.compareTo(one) > 0)
                {
                    ratio = one;
                }
                s.taskLog().println(
                        "            This trade accounts for "
                                + ratio.toPlainString() + " of the overall " + 
                                "trade (qty offset / qty initially filled)");

                nf = f.InitialNativeAmount.multiply(ratio).setScale(20,
                        RoundingMode.HALF_EVEN);
                bf = f.InitialBaseAmount.multiply(ratio).setScale(20,
                        RoundingMode.HALF_EVEN);

                // The share is limited to what remains, and the remainder shrinks by what was
                // taken. Repeated partial matches therefore never book more than the fee.
                if (nf.compareTo(f.NewNativeAmount) > 0)
                {
                    nf = f.NewNativeAmount;
                    f.NewNativeAmount = zero;
                }
                else
                {
                    f.NewNativeAmount = f.NewNativeAmount.subtract(nf);
                }

                if (bf.compareTo(f.NewBaseAmount) > 0)
                {
                    bf = f.NewBaseAmount;
                    f.NewBaseAmount = zero;
                }
                else
                {
                    f.NewBaseAmount = f.NewBaseAmount.subtract(bf);
                }
                // Remainders that fall below zero are clamped to zero before they are saved.
                if (f.NewBaseAmount.compareTo(zero) < 0)
                {
                    f.NewBaseAmount = zero;
                }
                if (f.NewNativeAmount.compareTo(zero) < 0)
                {
                    f.NewNativeAmount = zero;
                }

                s.taskLog().println(
                        "            Proportional fees are: native = "
                                + nf.toPlainString() + ", base = "
                                + bf.toPlainString());
            }

            String id = "rlf-" + SituateFactory.getInstance().makeMiniGUID();
            RealizedTradeFee2 r2 = RealizedTradeFee2Factory.instance().create();
            // The row is tagged with a's trade account, not with its locked account.
            r2.setTradeAcctNumID(a.tradeAcctNumID);
            r2.setEntityID(ssn.getEntityID());
            r2.setBaseAmount(bf);
            r2.setCurrencyID(f.CurrencyID);
            r2.setBuyTradeNum(buyTradeNum);
            r2.setSellTradeNum(sellTradeNum);
            r2.setNativeAmount(nf);
            r2.setFee(f.Fee);
            r2.setDateRlzd(tradeDate);
            s.taskLog().print("\n            RF: ");
            r2.print(s.taskLog());

            s.getPsudoSession().getTransaction().insert(r2);
            baseTotal = baseTotal.add(bf);
        }

        if (f1.size() > 0)
        {
            // The updated remaining amounts are saved back only when the trade had fees.
            RealizableTradeFee.saveAll(s.getPsudoSession(), f1);
        }

        return baseTotal;
    }

    /**
     * Does pre-processing necessary to start the transfer. If the method
     * establishes the side we are working on then we need to return a fake
     * trade to match up against the other side.
     * 
     * @param ssn
     *            the session
     * @param s
     *            the segment
     * @return a realizable trade representing the XO or null
     */
    RealizableTrade startTransfer(RealizedTradesSession ssn, Segment s) 
        throws WorkflowException
    {
        // find the transfer out for this side of the trade
        if (s.getTransferOut() != null)
        {
            // For a transfer-out segment, finds the one OpenTransfer whose TempTrade is the XO
            // trade number and attaches it to the segment; this side returns null. For a wallet
            // transfer-in segment, attaches the direction-I open transfer and returns a mirror
            // trade for the wallet side. A segment with neither transfer returns null.
            s.taskLog().println(
                    ">> Starting transfer for XO trade "
                            + s.getTransferOut().tradeNum + "\n");
            try
            {
                ArrayList<OpenTransfer> ot = queryOpenTransfersByTempTrade(
                                s.getPsudoSession().getTransaction(),
                                "SELECT ID FROM OpenTransfer WHERE TempTrade = ?",
                                s.getTransferOut().tradeNum);
                // Exactly one open transfer must match; none or several stop the run.
                if (ot.size() != 1)
                {
                    log.error("Could not match transfer out to open transfer");
                    s.taskLog().println(
                            "Error: could not match Xout trade "
                                    + s.getTransferOut().tradeNum
                                    + " to open transfer");
                    throw new WorkflowException("senexException", 
                            new Attribute[]{new Attribute("Could not match Xout trade "
                                    + s.getTransferOut().tradeNum
                                    + " to open transfer")});
                }
                s.setOpenTransfer(ot.get(0));
            }
            catch (SQLException | DAOException ex)
            {
                // The SQL error is logged with its cause, but the thrown WorkflowException carries
                // only the message.
                log.error("Unable to lookup transfer", ex);
                s.taskLog().println(
                        "Error: Unable to lookup transfer to match Xout trade "
                                + s.getTransferOut().tradeNum
                                + " to open transfer");
                throw new WorkflowException("senexException", 
                        new Attribute[]{new Attribute("Unable to lookup transfer to match Xout trade "
                                + s.getTransferOut().tradeNum
                                + " to open transfer")});
            }
        }
        else if (s.getTransferIn() != null)
        {
            s.taskLog().println(
                    ">> Starting transfer for Wallet XI trade "
                            + s.getTransferIn().tradeNum + "\n");
            OpenTransfer t = findTransferForTempTrade(ssn, s,
                s.getTransferIn().tradeNum);
            // A transfer-in with no matching open transfer stops the run.
            if (t == null)
            {
                throw new WorkflowException("senexException", 
                        new Attribute[]{new Attribute("Could not match XI trade "
                                + s.getTransferIn().tradeNum
                                + " to open transfer")});
            }
            s.setOpenTransfer(t);

            // The mirror trade stands for the wallet's outgoing side. It keeps the XI trade's
            // instrument, dates and price, sits on the wallet account, takes the opposite side
            // with negated quantities and is flagged as a transfer out. An XI buy of 5 gives an S
            // with open quantity -5.
            RealizableTrade rep = new RealizableTrade();
            rep.tradeAcctNumID = t.getWalletAcctNumID();
            // Any side other than "B" becomes "B".
            rep.buySell = s.getTransferIn().buySell.equals("B") ? "S" : "B";
            rep.instrTypeCodeID = s.getTransferIn().instrTypeCodeID;
            rep.instrument = s.getTransferIn().instrument;
            rep.exchCodeID = s.getTransferIn().exchCodeID;
            rep.tradeDate = s.getTransferIn().tradeDate;
            rep.entryDate = s.getTransferIn().entryDate;
            rep.filledQty = s.getTransferIn().filledQty.multiply(negativeOne);
            rep.decimalPrice = s.getTransferIn().decimalPrice;
            rep.traderIdentID = s.getTransferIn().traderIdentID;
            rep.openQty = s.getTransferIn().openQty.multiply(negativeOne);
            rep.newOpenQty = s.getTransferIn().newOpenQty.multiply(negativeOne);
            rep.lockedTradeAcctNumID = s.getTransferIn().lockedTradeAcctNumID;
            rep.isFee = false;
            rep.isTemp = false;
            rep.isTransferOut = true;
            rep.isTransferIn = false;
            return rep;
        }
        return null;
    }

    /**
     * Makes a trade that fulfills the transfer and includes the dust.
     * 
     * @param ssn
     *            the session
     * @param sa
     *            segment A
     * @param sb
     *            segment B
     * @param t1
     *            the outgoing transfer
     * @param account
     *            the target account
     * @param diff
     *            the difference
     * @param price
     *            the average price
     * @return the trade number of the trade transferred into the target account
     */
    public String makeDustTradeToCompleteTransferOut(RealizedTradesSession ssn,
        Segment sa,
        Segment sb, 
        Transfer t1, 
        int account, 
        BigDecimal diff, 
        BigDecimal price) 
    throws WorkflowException
    {
        // Covers a small shortfall in a transfer out. It imports a buy of diff at the given price
        // in the open transfer's trade account and mirrors it as an already complete trade. It
        // then moves that quantity into the target account with transferTradeInto, links the moved
        // trade to transfer t1 and posts the shortfall to account 42500. With diff 0.0004 at 25000
        // the GL shows native -0.0004 and base -10. Returns the moved trade's number.
        InstrMaster im = model.getInstrLookup().lookup(
                sa.getTransferOut().instrument.getInstrID());
        // The dust GL is in the instrument's trade currency.
        int curCode = im.getTradeCurrCodeID();

        // now we have to add the trade to the session so
        // it looks like the trade to fill in the gap came across from the bank
        String id = "dust-" + SituateFactory.getInstance().makeMiniGUID();

        // now create a buy trade
        sa.taskLog().println(
                "    Creating makeup trade to fulfill transfer and " + 
                        "leave short balance in account");
        // Dated at the XO trade date, so the dust lot sits with the transfer it completes.
        model.importCryptoLeg(sa.getPsudoSession(), 0, 
                sa.getTransferOut().exchCodeID, ssn.getEntityID(), 
                sa.getTransferOut().traderIdentID,
                sa.getOpenTransfer().getTradeAcctNumID(), id, null, // display chain...
                price, 
                "B", // buySell, 
                sa.getTransferOut().tradeDate, 
                sa.getTransferOut().tradeDate,
                im.getID(),
                im.getInstrTypeCodeID(), 
                null,
                null, // contractDate, 
                null, // strikePrice, 
                null, // putCall, 
                diff, // filledQuantity, 
                false, // EstimatedFee, 
                false, // EaseOverride, 
                false, // ForceTempTrade, 
                false, // IsCostBasisOverride,
                false, // IsEntryDateOverride,
                false, // isTransferIn, 
                false, // isTransferOut,
                false, // isTransferPeer, 
                null, // transferPeerTradeNum, 
                null, // transferPeerAcctID-
                null, 
                false, // isBorrow, 
                false, // isBorrowCleared, 
                null, // transactionID, 
                false, // isMiniticket
                null);

        // OK, now that we faked a trade... add it to both realizable trade lists
        RealizableTrade rt = new RealizableTrade();
        rt.openTradeID = -1;
        rt.subTradeID = -1;
        rt.mainTradeID = -1;
        rt.createdByRt = true;
        rt.complete = true;
        rt.openQty = diff;
        rt.filledQty = diff;
        rt.instrTypeCodeID = sa.getTransferOut().instrTypeCodeID;
        rt.instrument = sa.getTransferOut().instrument;
        rt.exchCodeID = sa.getTransferOut().exchCodeID;
        rt.tradeDate = sa.getTransferOut().tradeDate;
        rt.entryDate = sa.getTransferOut().tradeDate;
        // newOpenQty of zero makes saveTrades delete this lot's OpenTrade row.
        rt.newOpenQty = zero;
        // With nativeValueRecorded equal to openQty, postProcess computes a zero amount for this
        // lot and writes no tracker GL.
        rt.nativeValueRecorded = rt.filledQty; // short...
        rt.decimalPrice = price;
        rt.traderIdentID = sa.getTransferOut().traderIdentID;
        rt.buySell = "B";
        rt.isFee = false;
        rt.tradeAcctNumID = sa.getOpenTransfer().getTradeAcctNumID();
        rt.lockedTradeAcctNumID = 0;
        rt.isTemp = false;
        rt.isTransferIn = false;
        rt.isTransferOut = false;
        // Marked as missing basis because the lot does not come from a real purchase.
        rt.isMissingBasis = true;
        rt.tradeNum = id;

        sa.getWorkerThread().taskLog().printf("       RZ: ");
        rt.print(model, sa.getWorkerThread().taskLog());
        sa.getWorkerThread().taskLog().println();

        sa.addAtCursor(rt);
        sb.addAtCursor(rt);
        
        updateTracers(ssn, sa.getOpenTransfer().getTradeAcctNumID(), sa
        .getTransferOut().instrument.getInstrID(), diff);

        // The entry quantity is -diff because transferTradeInto negates it, which leaves a
        // position of +diff in the target account.
        TransferEntry t = new TransferEntry(rt, diff.multiply(negativeOne),
                sa.getTransferOut());

        String trade = transferTradeInto(ssn, 
                                         sa, 
                                         sb, 
                                         t, 
                                         sa.getOpenTransfer().getTransferDate(),
                                         ssn.getEntityID(), account);
        // update transfer trade table
        TransferTrade tt = TransferTradeFactory.instance().create();
        tt.setEntityID(ssn.getEntityID());
        tt.setDirection("I");
        tt.setTradeNum(trade);
        tt.setTransferNum(t1.getTransferNum());
        sa.getPsudoSession().getTransaction().insert(tt);
        sa.taskLog().printf("       TT: ");
        tt.print(sa.taskLog());
        sa.taskLog().println();

        GeneralLedger g1 = GeneralLedgerFactory.instance().create();
        g1.setFirmNameID(ssn.getEntityID());
        g1.setEffectDate(sa.getTransferOut().tradeDate);
        g1.setEntryDate(sa.getTransferOut().tradeDate);
        g1.setJeNumId(model.getGLID(sa.getTransferOut().tradeAcctNumID));
        g1.setJeNum(model.getGLCount(sa.getTransferOut().tradeAcctNumID));
        g1.setGLAcctNumID(42500);
        g1.setNativeAmount(diff.multiply(negativeOne));
        g1.setBaseAmount(diff.multiply(negativeOne).multiply(price).setScale(
                20, RoundingMode.HALF_EVEN));
        g1.setTradeNum(sa.getTransferOut().tradeNum);
        g1.setTradeAcctNumID(sa.getTransferOut().tradeAcctNumID);
        g1.setTraderIdentID(sa.getTransferOut().traderIdentID);
        g1.setCurrCodeID(curCode);
        g1.setIsBaseLocked(true);
        g1.setSource(XF);
        g1.setEntityID(ssn.getEntityID());
        // The GL is linked to the moved trade's number, so the two can be traced to each other.
        g1.setLinkedTrade(trade);
        sa.taskLog().printf("       GL: ");
        g1.print(sa.taskLog());
        sa.taskLog().println();
        sa.getPsudoSession().getTransaction().insert(g1);
        
        return trade;
    }

    /**
     * Completes the transfer for Xi and Xo. The entries are pulled out of the
     * transfer and the transfer records, transferred trades and GL are built.
     * 
     * @param ssn
     *            the session
     * @param sa
     *            segment a
     * @param sb
     *            segment b
     * @throws WorkflowException
     *             if thrown
     */
    void completeTransfer(RealizedTradesSession ssn, Segment sa, 
            Segment sb) throws WorkflowException
    {
        // Turns a segment's accumulated transfer entries into records. On the out side it writes
        // Transfer and TransferTrade rows, moves each queued lot into the wallet or peer account
        // with transferTradeInto, and averages the lot prices onto the XO trade. It also covers
        // small shortfalls with a dust trade and posts equity, backout and dust GL. On the in side
        // it moves lots from the wallet into the XI account, adds a makeup entry when the wallet
        // is short, resets the XI tracker price to the average and removes the temporary trade.
        BigDecimal totalPrice = zero;
        BigDecimal totalQty = zero;
        BigDecimal dustPrice = zero;
        BigDecimal diff = zero;

        int dustAcct = 42500;
        int type;

        // figure out if we are a native instrument or not...
        if (sa.getTransferOut() != null)
        {
            type = sa.getTransferOut().instrTypeCodeID;
        }
        else
        {
            type = sa.getTransferIn().instrTypeCodeID;
        }

        int equityAccount;
        int assetAccount;

        // Type 17 uses accounts 35055 and 14707 when either transfer trade is minted, otherwise
        // 35050 and 14708. Every other type uses 35000 and 14705. The equity account takes the
        // transfer GL and the asset account takes the backout.
        if (type == 17)
        {
            // Non-fungible: accounts depend on whether it was minted
            if ((sa.getTransferOut() != null) 
                    && sa.getTransferOut().isMinted)
            {
                equityAccount = 35055;
                assetAccount = 14707;
            }
            else if ((sa.getTransferIn() != null) 
                    && sa.getTransferIn().isMinted)
            {
                equityAccount = 35055;
                assetAccount = 14707;
            }
            else
            {
                equityAccount = 35050;
                assetAccount = 14708;
            }
        }
        else
        {
            // fungible
            equityAccount = 35000;
            assetAccount = 14705;
        }

        if (sa.getTransferOut() != null)
        {
            //
            // handle 'O' side cases
            sa.taskLog().println(
                    "\nCompleting transfer for Xo trade "
                            + sa.getTransferOut().tradeNum + "\n");

            // id2 is used only by the account branch.
            String id1 = "xfr-" + SituateFactory.getInstance().makeMiniGUID();
            String id2 = "xfr-" + SituateFactory.getInstance().makeMiniGUID();

            Transfer t1 = TransferFactory.instance().create();
            t1.setEntityID(ssn.getEntityID());
            t1.setTransferNum(id1);
            t1.setTransferDate(sa.getOpenTransfer().getTransferDate());
            t1.setTradeAcctNumID(sa.getOpenTransfer().getTradeAcctNumID());
            t1.setDirection("O");
            // The open transfer's type picks the wallet ("W") or account ("A") branch below. Any
            // other type writes only this transfer-trade row.
            t1.setType(sa.getOpenTransfer().getType());

            TransferTrade tt = TransferTradeFactory.instance().create();
            tt.setEntityID(ssn.getEntityID());
            tt.setDirection("O");
            tt.setTradeNum(sa.getTransferOut().tradeNum);
            tt.setTransferNum(t1.getTransferNum());
            sa.taskLog().print("        TT: ");
            tt.print(sa.taskLog());
            sa.taskLog().println();

            sa.getPsudoSession().getTransaction().insert(tt);

            // get the market price of the instrument
            BigDecimal marketPrice = model.getInstrumentQuote(
                    sa.getPsudoSession(), sa.getTransferOut().tradeAcctNumID, 
                    sa.getTransferOut().tradeDate.getTime(),
                    sa.getTransferOut().instrument).getValue();

            sa.taskLog().println("market Price = " + marketPrice.toPlainString());

            // this is if we are dealing with a wallet not an account
            if (sa.getOpenTransfer().getType().equals("W"))
            {
                t1.setWalletAcctNumID(sa.getOpenTransfer().getWalletAcctNumID());

                // The open transfer is deleted first; the lots below are moved in the same
                // transaction.
                sa.getPsudoSession().getTransaction().delete(
                        sa.getOpenTransfer());

                // average the price...
                BigDecimal backout = zero;
                // Each lot adds price times absolute quantity to totalPrice and its absolute
                // quantity to totalQty, so the average is weighted by size: 2 at 10 and 3 at 20
                // give 80 / 5 = 16.
                for (TransferEntry r : sa.getTransferList())
                {
                    // walk the list and average...
                    BigDecimal absQty = r.getQty().abs();
                    totalPrice = totalPrice.add(r.getBTrade().decimalPrice.multiply(
                            absQty).setScale(20, RoundingMode.HALF_EVEN));
                    totalQty = totalQty.add(absQty);
                    // a trade from before this processing period is backed out
                    if (r.getBTrade().existingTrade)
                    {
                        // Lots from outside the window were valued earlier, so their value builds
                        // up as a negative backout. Only lots from this window move trackers.
                        backout = backout.subtract(absQty.multiply(
                                r.getBTrade().decimalPrice)).setScale(20,
                                RoundingMode.HALF_EVEN);
                    }
                    else
                    {
                        updateTracker(ssn, sa, r.getBTrade(), absQty);
                    }
                    
                    String trade = transferTradeInto(ssn, 
                                                     sa, 
                                                     sb, 
                                                     r, 
                                                     sa.getOpenTransfer().getTransferDate(), 
                                                     ssn.getEntityID(), 
                                                     sa.getOpenTransfer().getWalletAcctNumID());
                    // update transfer trade table
                    tt = TransferTradeFactory.instance().create();
                    tt.setEntityID(ssn.getEntityID());
                    tt.setDirection("I");
                    tt.setTradeNum(trade);
                    tt.setTransferNum(t1.getTransferNum());
                    sa.taskLog().printf("       TT: ");
                    tt.print(sa.taskLog());
                    sa.taskLog().println();
                    sa.getPsudoSession().getTransaction().insert(tt);
                }

                BigDecimal averagePrice;
                // The market price is used when either total is zero, which also avoids dividing
                // by zero.
                if ((totalPrice.compareTo(zero) != 0) && (totalQty.compareTo(zero) != 0))
                {
                    averagePrice = totalPrice.divide(totalQty, 20, RoundingMode.HALF_EVEN);
                }
                else
                {
                    averagePrice = marketPrice;
                }

                sa.taskLog().println(
                        "    FoundToTransfer: " + totalQty.toPlainString()
                                + ", Requested: "
                                + sa.getTransferOut().filledQty.toPlainString());

                InstrMaster im = 
                        model.getInstrLookup().lookup(
                                sa.getTransferOut().instrument.getInstrID());
                int curCode = im.getTradeCurrCodeID();

                boolean broken = false;

                // The XO trade takes the average price, and forceSave makes saveTrades write the
                // price and flags to its MainTrade row.
                sa.getTransferOut().decimalPrice = averagePrice;
                sa.getTransferOut().forceSave = true;

                // totalQty sums absolute quantities while the XO fill is negated here, so the two
                // can match only when that fill is negative. diff is what is still missing: a fill
                // of -10 with 9.9995 found gives 0.0005.
                if (totalQty.compareTo(sa.getTransferOut().filledQty
                        .multiply(negativeOne)) != 0)
                {
                    sa.taskLog().println(
                            "\nError: could not fulfill the transfer. Lots found ("
                                    + totalQty.toPlainString()
                                    + ") != lots required ("
                                    + sa.getTransferOut().filledQty.multiply(negativeOne)
                                            .toPlainString() + ")");

                    diff = sa.getTransferOut().filledQty
                            .multiply(negativeOne).subtract(totalQty);

                    // Up to 0.001 is covered by a dust trade, and anything more marks the transfer
                    // broken. 0.0005 makes dust; 1 breaks it.
                    if (diff.abs().compareTo(new BigDecimal(".001")) > 0)
                    {
                        AuditEntry e = AuditEntry.create(ssn, 
                                1, 
                                3,
                                0, sa.getTransferOut().tradeAcctNumID,
                                AuditEntry.C_RT_XFERDIFF, 
                                "A difference of "+diff.toPlainString()+" was found in a transfer. "
                                + "This difference is too large to be adjusted");
                        model.addAudit(e);
                        broken = true;
                    }
                    else
                    {
                        AuditEntry e = AuditEntry.create(ssn, 
                                1, 
                                2,
                                0, sa.getTransferOut().tradeAcctNumID,
                                AuditEntry.C_RT_XFERDIFF, 
                                "A difference of "+diff.toPlainString()+
                                    " was found in a transfer "+sa
                                            .getTransferOut().tradeNum+
                                    ". dust was created to allow the transfer to be processed");
                        model.addAudit(e);

                        sa.getWorkerThread().taskLog().println(
                            "    A dust trade will be created with quantity = "
                                    + diff + ", price = " + averagePrice);

                        makeDustTradeToCompleteTransferOut(ssn, sa, sb, t1,
                                sa.getOpenTransfer().getWalletAcctNumID(),
                                diff, averagePrice);

                        // dustPrice is the shortfall valued at the average price. It is added to
                        // totalPrice for the transfer GL.
                        dustPrice = diff.multiply(averagePrice).setScale(20, RoundingMode.HALF_UP);
                    }
                }

                // Unlike the account branch, a broken wallet transfer carries on and still writes
                // its Transfer row and GL below.
                if (broken)
                {
                    AuditEntry e = AuditEntry.create(ssn, 
                            1, 
                            3,
                            0, sa.getTransferOut().tradeAcctNumID,
                            AuditEntry.C_RT_XFEROUTFAIL, 
                            "The transfer out trade " + sa
                                    .getTransferOut().tradeNum
                                    + " failed. Makeup trades were made.");
                    model.addAudit(e);
                    sa.getWorkerThread().taskLog().println("\n>> FAILED transfer for Xo trade " + 
                            sa.getTransferOut().tradeNum + "\n");
                    // Zeroed first, so that adding diff below leaves the XO trade open by exactly
                    // the shortfall.
                    sa.getTransferOut().newOpenQty = zero;
                }

                // The XO tracker drops by the quantity found.
                updateTracker(ssn, 
                              sa, 
                              sa.getTransferOut(), 
                              totalQty.multiply(negativeOne));

                String id = "rlz-" + SituateFactory.getInstance().makeMiniGUID();

                // Adds the shortfall to the remaining quantity. After a break the result is
                // exactly diff.
                sa.getTransferOut().newOpenQty = sa.getTransferOut().newOpenQty.add(diff);

                t1.setAveragePrice(averagePrice);
                // The total quantity is the XO trade's absolute open quantity.
                t1.setTotalQuantity(sa.getTransferOut().openQty.abs());
                t1.setInstrID(sa.getTransferOut().instrument.getInstrID());
                t1.setMarketPrice(marketPrice);
                sa.taskLog().printf("        T: ");
                t1.print(sa.taskLog());
                sa.taskLog().println();

                sa.getPsudoSession().getTransaction().insert(t1);
                sa.taskLog().println(
                        "    averagePrice = " + averagePrice.toEngineeringString());
                sa.taskLog().println(
                        "       dustPrice = " + dustPrice.toEngineeringString());
                sa.taskLog().println(
                        "         dustQty = " + diff.toEngineeringString());
                sa.taskLog().println(
                        "      totalPrice = " + totalPrice.toEngineeringString());
                // p2 is the transfer's base value: the found lots' cost plus the valued dust.
                BigDecimal p2 = totalPrice.add(dustPrice).setScale(20, RoundingMode.HALF_EVEN);
                sa.taskLog().println(
                        "              p2 = " + p2.toEngineeringString());
                averagePrice.multiply(sa.getTransferOut().filledQty).setScale(20, RoundingMode.HALF_UP);

                GeneralLedger g1 = GeneralLedgerFactory.instance().create();
                g1.setFirmNameID(ssn.getEntityID());
                g1.setEffectDate(sa.getTransferOut().tradeDate);
                g1.setEntryDate(sa.getTransferOut().tradeDate);
                g1.setJeNumId(model.getGLID(sa
                        .getTransferOut().tradeAcctNumID));
                g1.setJeNum(model.getGLCount(sa
                        .getTransferOut().tradeAcctNumID));
                // The XO account's equity entry has native equal to the negated fill and base p2.
                // The wallet entry below mirrors it with the opposite signs.
                g1.setGLAcctNumID(equityAccount);
                g1.setNativeAmount(sa.getTransferOut().filledQty.multiply(negativeOne));
                g1.setBaseAmount(p2);
                g1.setTradeNum(sa.getTransferOut().tradeNum);
                g1.setTradeAcctNumID(sa.getTransferOut().tradeAcctNumID);
                g1.setTraderIdentID(sa.getTransferOut().traderIdentID);
                g1.setCurrCodeID(curCode);
                g1.setIsBaseLocked(true);
                g1.setSource(XF);
                g1.setEntityID(ssn.getEntityID());
                sa.taskLog().printf("       GL: ");
                g1.print(sa.taskLog());
                sa.taskLog().println();
                sa.getPsudoSession().getTransaction().insert(g1);

                // A nonzero backout moves prior value off the asset account, in the default
                // currency, with native equal to base.
                if (backout.compareTo(zero) != 0)
                {
                    GeneralLedger g2 = GeneralLedgerFactory.instance().create();
                    g2.setFirmNameID(ssn.getEntityID());
                    g2.setEffectDate(sa.getTransferOut().tradeDate);
                    g2.setEntryDate(sa.getTransferOut().tradeDate);
                    g2.setJeNumId(model.getGLID(sa
                            .getTransferOut().tradeAcctNumID));
                    g2.setJeNum(model.getGLCount(sa
                            .getTransferOut().tradeAcctNumID));
                    g2.setGLAcctNumID(assetAccount);
                    g2.setNativeAmount(backout);
                    g2.setBaseAmount(backout);
                    g2.setTradeNum(sa.getTransferOut().tradeNum);
                    g2.setTradeAcctNumID(sa.getTransferOut().tradeAcctNumID);
                    g2.setTraderIdentID(sa.getTransferOut().traderIdentID);
                    g2.setCurrCodeID(model.getDefaultCurrency());
                    g2.setIsBaseLocked(true);
                    g2.setSource(XF);
                    g2.setEntityID(ssn.getEntityID());
                    sa.taskLog().printf("       GL: ");
                    g2.print(sa.taskLog());
                    sa.taskLog().println();
                    sa.getPsudoSession().getTransaction().insert(g2);
                }

                // The dust entry records the shortfall quantity and its value in account 42500.
                if (diff.compareTo(zero) != 0)
                {
                    GeneralLedger g2 = GeneralLedgerFactory.instance().create();
                    g2.setEffectDate(sa.getTransferOut().tradeDate);
                    g2.setEntryDate(sa.getTransferOut().tradeDate);
                    g2.setJeNumId(model.getGLID(sa
                            .getTransferOut().tradeAcctNumID));
                    g2.setJeNum(model.getGLCount(sa
                            .getTransferOut().tradeAcctNumID));
                    g2.setGLAcctNumID(dustAcct);
                    g2.setNativeAmount(diff);
                    g2.setBaseAmount(dustPrice);
                    g2.setTradeNum(sa.getTransferOut().tradeNum);
                    g2.setTradeAcctNumID(sa.getTransferOut().tradeAcctNumID);
                    g2.setTraderIdentID(sa.getTransferOut().traderIdentID);
                    g2.setCurrCodeID(model.getDefaultCurrency());
                    g2.setIsBaseLocked(true);
                    g2.setSource(XF);
                    g2.setEntityID(ssn.getEntityID());
                    sa.taskLog().printf("       GL: ");
                    g2.print(sa.taskLog());
                    sa.taskLog().println();
                    sa.getPsudoSession().getTransaction().insert(g2);

                }

                // The wallet side takes its JE numbering from the wallet account.
                g1 = GeneralLedgerFactory.instance().create();
                g1.setFirmNameID(ssn.getEntityID());
                g1.setEffectDate(sa.getTransferOut().tradeDate);
                g1.setEntryDate(sa.getTransferOut().tradeDate);
                g1.setJeNumId(model.getGLID(sa
                        .getOpenTransfer().getWalletAcctNumID()));
                g1.setJeNum(model.getGLCount(sa
                        .getOpenTransfer().getWalletAcctNumID()));
                g1.setGLAcctNumID(equityAccount);
                g1.setNativeAmount(sa.getTransferOut().filledQty);
                g1.setBaseAmount(p2.multiply(negativeOne));
                g1.setTradeNum(sa.getTransferOut().tradeNum);
                g1.setTradeAcctNumID(sa
                        .getOpenTransfer().getWalletAcctNumID());
                g1.setTraderIdentID(sa.getTransferOut().traderIdentID);
                g1.setCurrCodeID(curCode);
                g1.setIsBaseLocked(true);
                g1.setSource(XF);
                g1.setEntityID(ssn.getEntityID());
                sa.taskLog().printf("       GL: ");
                g1.print(sa.taskLog());
                sa.taskLog().println();
                sa.getPsudoSession().getTransaction().insert(g1);

            }
            // this is an account-to-account transfer
            else if (sa.getOpenTransfer().getType().equals("A"))
            {
                Transfer t2 = TransferFactory.instance().create();
                t2.setEntityID(ssn.getEntityID());
                t2.setTransferDate(sa.getOpenTransfer().getTransferDate());
                t2.setTransferNum(id2);
                t2.setDirection("I");
                t2.setType(sa.getOpenTransfer().getType());

                // figure out our peer. We know we are direction "O"
                // and we know what acct we came from... check for a dir="I"
                // with an acctid equalling our peer's acctid

                OpenTransfer peer = findAccountTransferPeer(ssn, sa, sa
                        .getOpenTransfer());
                // A missing peer stops the run, and the exception is also printed to the segment
                // log.
                if (peer == null)
                {
                    WorkflowException w = new WorkflowException("senexException", 
                            new Attribute[]{new Attribute("Missing peer transfer")});
                    sa.taskLog().println("Missing peer transfer");
                    w.printStackTrace(sa.taskLog());
                    throw w;
                }

                t2.setTradeAcctNumID(peer.getTradeAcctNumID());
                t2.setWalletAcctNumID(0);
                t2.setOtherTradeAcctNumID(sa.getOpenTransfer()
                        .getTradeAcctNumID());
                t1.setOtherTradeAcctNumID(peer.getTradeAcctNumID());

                // Both open transfers are deleted through the session transaction. The peer's
                // temporary trade is then scheduled for removal and its rows deleted.
                ssn.getTransaction().delete(peer);
                ssn.getTransaction().delete(sa.getOpenTransfer());
                deleteTempTrade(ssn, sa, peer.getTempTrade());

                // average the price...
                BigDecimal backout = BigDecimal.ZERO;
                // Conversion rates are averaged only over lots that carry one. Rates of 1.1 and
                // 1.3, plus a third lot with no rate, give 1.2.
                BigDecimal totalConv = zero;
                int nLots = 0;
                
                for (TransferEntry r : sa.getTransferList())
                {
                    // walk the list and average...
                    BigDecimal absQty = r.getQty().abs();
                    // Here the lot products are added without rescaling each one, unlike the
                    // wallet branch.
                    totalPrice = totalPrice.add(r.getBTrade().decimalPrice
                            .multiply(absQty));
                    totalQty = totalQty.add(absQty);
                    if (r.getBTrade().conversionRate != null)
                    {
                        totalConv = totalConv.add(r.getBTrade().conversionRate);
                        nLots++;
                    }

                    if (r.getBTrade().existingTrade)
                    {
                        backout = backout.subtract(absQty.multiply(
                                r.getBTrade().decimalPrice).setScale(20,
                                RoundingMode.HALF_EVEN));
                    }
                    else
                    {
                        updateTracker(ssn, sa, r.getBTrade(), absQty);
                    }

                    String trade = transferTradeInto(ssn, 
                                    sa, 
                                    sb, 
                                    r, 
                                    sa.getOpenTransfer().getTransferDate(),
                                    ssn.getEntityID(), 
                                    peer.getTradeAcctNumID());
                    // update transfer trade table
                    tt = TransferTradeFactory.instance().create();
                    tt.setEntityID(ssn.getEntityID());
                    tt.setDirection("I");
                    tt.setTradeNum(trade);
                    tt.setTransferNum(t2.getTransferNum());
                    sa.getPsudoSession().getTransaction().insert(tt);
                    sa.getWorkerThread().taskLog().printf("       TT: ");
                    tt.print(sa.getWorkerThread().taskLog());
                    sa.getWorkerThread().taskLog().println();
                }

                BigDecimal avgConv = zero;
                // With no rated lots avgConv stays zero.
                if (nLots > 0)
                {
                    avgConv = totalConv.divide(new BigDecimal(nLots), 20, RoundingMode.HALF_EVEN);
                }

                // when no lots were found, fall back to a market quote
                boolean broken = false;
                BigDecimal averagePrice;
                // When no lots were found, a usable market quote replaces the average and is
                // audited. A missing quote leaves the price at zero, also with an audit entry.
                if (totalQty.compareTo(zero) == 0)
                {
                    Quote q = model.getInstrumentQuote(ssn, sa
                            .getTransferOut().tradeAcctNumID, sa
                            .getTransferOut().tradeDate.getTime(), sa
                            .getTransferOut().instrument);
                    if ((q != null) && (q.getQuality() != Quote.MISSING))
                    {
                        averagePrice = q.getValue();
                        AuditEntry e = AuditEntry.create(ssn,
                                1, 
                                3,
                                0, sa.getTransferOut().tradeAcctNumID,
                                AuditEntry.C_RT_XFERDIFF, 
                                "A market quote for instrument "
                                        + sa.getTransferOut().instrument.getInstrID()
                                        + " of " + averagePrice.toPlainString()
                                        + " was used instead of a a average price");

                        model.addAudit(e);

                    }
                    else
                    {
                        AuditEntry e = AuditEntry.create(ssn, 
                                1, 
                                3,
                                0, sa.getTransferOut().tradeAcctNumID,
                                AuditEntry.C_RT_XFERDIFF, 
                                "A market quote for instrument "
                                        + sa.getTransferOut().instrument.getInstrID()
                                        + " needs be used but none can be found");
                        model.addAudit(e);
                        averagePrice = zero;
                    }
                }
                else
                {
                    averagePrice = totalPrice.divide(totalQty, 20, RoundingMode.HALF_EVEN);
                }

                sa.getTransferOut().decimalPrice = averagePrice;
                sa.getTransferOut().forceSave = true;

                InstrMaster im = model.getInstrLookup().lookup(
                        sa.getTransferOut().instrument.getInstrID());
                int curCode = im.getTradeCurrCodeID();

                // Finding no lots at all breaks the transfer, and the price is set to one.
                if (totalQty.compareTo(zero) == 0)
                {
                    ssn.taskLog().println(
                            "Error: no lots were found to move. Cannot leave"
                            + " a short balance in an account");
                    AuditEntry e = AuditEntry.create(ssn, 
                            1, 
                            3,
                            0, sa.getTransferOut().tradeAcctNumID,
                            AuditEntry.C_RT_XFERNOLOTS, 
                            "No lots were found to move. Cannot leave"
                            + " a short balance in an account");
                    model.addAudit(e);
                    broken = true;
                    averagePrice = one;
                }

                // Mismatch handling as in the wallet branch, but the dust tolerance here is 1.0
                // instead of 0.001: a shortfall of 0.5 makes dust and 2 breaks the transfer.
                if (totalQty.compareTo(sa.getTransferOut().filledQty
                        .multiply(negativeOne)) != 0)
                {
                    ssn.taskLog().println(
                            "Error: could not fulfill the transfer. Lots found ("
                                    + totalQty.toPlainString()
                                    + ") != lots required ("
                                    + sa.getTransferOut().filledQty.multiply(negativeOne)
                                            .toPlainString() + ")");
                    // dust...
                    diff = sa.getTransferOut().filledQty
                            .multiply(negativeOne).subtract(totalQty);

                    // a small difference is covered by a dust trade
                    if (diff.abs().compareTo(new BigDecimal("1.0")) > 0)
                    {
                        AuditEntry e = AuditEntry.create(ssn, 
                            1, 
                            3,
                            0, sa.getTransferOut().tradeAcctNumID, 
                            AuditEntry.C_RT_XFERDIFF, 
                            "A difference of "+diff.toPlainString()+
                                " was found in a transfer. This difference "
                                + "is too large to be adjusted");
                        model.addAudit(e);
                        broken = true;
                    }
                    else
                    {
                        AuditEntry e = AuditEntry.create(ssn, 
                            1, 
                            2,
                            0, sa.getTransferOut().tradeAcctNumID, 
                            AuditEntry.C_RT_XFERDIFF, 
                            "A difference of "+diff.toPlainString()+
                                " was found in a transfer "+sa
                                            .getTransferOut().tradeNum+
                                ". dust was created to allow the transfer to be processed");
                        model.addAudit(e);
                        ssn.taskLog().println(
                            "    A dust trade will be created with quantity = "
                                    + diff + ", price = " + averagePrice);
                        makeDustTradeToCompleteTransferOut(ssn, 
                                sa,
                                sb,
                                t1,
                                peer.getTradeAcctNumID(),
                                diff,
                                averagePrice);
                        dustPrice = diff.multiply(averagePrice).setScale(20, RoundingMode.HALF_UP);
                    }
                }

                // Returning here skips the Transfer rows and GL below. The deletions, moved lots
                // and transfer-trade rows made earlier in this branch stay queued in their
                // transactions.
                if (broken)
                {
                    sa.taskLog().println("\n>> * FAILED * transfer for Xo trade "+
                            sa.getTransferOut().tradeNum + "\n");

                    sa.getTransferOut().newOpenQty = zero;

                    AuditEntry e = AuditEntry.create(ssn, 
                            1, 
                            3,
                            0, sa.getTransferOut().tradeAcctNumID, 
                            AuditEntry.C_RT_XFEROUTFAIL, 
                            "The transfer out trade "
                            + sa.getTransferOut().tradeNum + " failed.");
                    model.addAudit(e);
                    return;
                }

                // Adds the shortfall back to the XO trade's remaining quantity, as in the wallet
                // branch.
                sa.getTransferOut().newOpenQty = sa.getTransferOut().newOpenQty.add(diff);

                t1.setAveragePrice(averagePrice);
                t1.setMarketPrice(marketPrice);
                t1.setInstrID(sa.getTransferOut().instrument.getInstrID());
                // Both Transfer rows carry the absolute size of the XO fill as their total
                // quantity, together with the average and market prices.
                t1.setTotalQuantity(sa.getTransferOut().filledQty.abs());
                t2.setAveragePrice(averagePrice);
                t2.setMarketPrice(marketPrice);
                t2.setInstrID(sa.getTransferOut().instrument.getInstrID());
                t2.setTotalQuantity(sa.getTransferOut().filledQty.abs());

                sa.taskLog().printf("        T: ");
                t1.print(sa.taskLog());
                sa.taskLog().println();

                sa.getPsudoSession().getTransaction().insert(t1);
                sa.taskLog().printf("\n        T: ");
                t2.print(sa.taskLog());
                sa.taskLog().println();
                sa.getPsudoSession().getTransaction().insert(t2);

                // p2 is the base value before any NFT conversion.
                BigDecimal p2 = totalPrice.add(dustPrice);
                BigDecimal filledQty = sa.getTransferOut().filledQty; 
                
                // Type 17 posts value instead of count. The native amount becomes p2 in the income
                // currency and the base becomes p2 times the average conversion rate; p2 300 and
                // avgConv 1.2 give native 300 and base 360.
                if (sa.getTransferOut().instrTypeCodeID == 17)
                {
                    // NFT -- have to convert the value INTO INCOME
                    curCode = im.getIncomeCurrCodeID();
                    filledQty = p2.multiply(negativeOne);
                    p2 = p2.multiply(avgConv).setScale(20, RoundingMode.HALF_EVEN);
                }
                
                sa.getWorkerThread().taskLog().println("filled qty = "+filledQty.toPlainString());
                sa.getWorkerThread().taskLog().println("p2 = "+p2.toPlainString());

                // move out of current account and into destination...
                GeneralLedger g1;
                g1 = GeneralLedgerFactory.instance().create();
                g1.setFirmNameID(ssn.getEntityID());
                g1.setEffectDate(sa.getTransferOut().tradeDate);
                g1.setEntryDate(sa.getTransferOut().tradeDate);
                g1.setJeNumId(model.getGLID(sa
                        .getTransferOut().tradeAcctNumID));
                g1.setJeNum(model.getGLCount(sa
                        .getTransferOut().tradeAcctNumID));
                // Both legs use the account found by the EquityTransfers description, one on the
                // XO account and one on the other account.
                g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("EquityTransfers").getID());
                g1.setNativeAmount(filledQty.multiply(negativeOne));
                g1.setBaseAmount(p2);
                g1.setTradeNum(sa.getTransferOut().tradeNum);
                g1.setTradeAcctNumID(sa.getTransferOut().tradeAcctNumID);
                g1.setTraderIdentID(sa.getTransferOut().traderIdentID);
                g1.setCurrCodeID(curCode);
                g1.setIsBaseLocked(true);
                g1.setSource(XF);
                g1.setEntityID(ssn.getEntityID());
                sa.taskLog().printf("       GL: ");
                g1.print(sa.taskLog());
                sa.taskLog().println();
                sa.getPsudoSession().getTransaction().insert(g1);

                // back out the value recorded on a prior day
                sa.taskLog().println("Backout is: "+backout.toPlainString());
                // For other types the backout goes to the CryptoLongCost account. Type 17 converts
                // it with avgConv and posts it to 14708.
                if ((backout.compareTo(zero) != 0) && 
                    (sa.getTransferOut().instrTypeCodeID != 17))
                {
                    GeneralLedger g2 = GeneralLedgerFactory.instance().create();
                    g2.setFirmNameID(ssn.getEntityID());
                    g2.setEffectDate(sa.getTransferOut().tradeDate);
                    g2.setEntryDate(sa.getTransferOut().tradeDate);
                    g2.setJeNumId(model.getGLID(sa
                            .getTransferOut().tradeAcctNumID));
                    g2.setJeNum(model.getGLCount(sa
                            .getTransferOut().tradeAcctNumID));
                    g2.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoLongCost").getID());
                    g2.setNativeAmount(backout);
                    g2.setBaseAmount(backout);
                    g2.setTradeNum(sa.getTransferOut().tradeNum);
                    g2.setTradeAcctNumID(sa.getTransferOut().tradeAcctNumID);
                    g2.setTraderIdentID(sa.getTransferOut().traderIdentID);
                    g2.setCurrCodeID(model.getDefaultCurrency());
                    g2.setSource(XF);
                    g2.setIsBaseLocked(true);
                    g2.setEntityID(ssn.getEntityID());
                    g2.setMemo("Backout value of Crypto on prior day");
                    sa.taskLog().printf("       GL: ");
                    g2.print(sa.taskLog());
                    sa.taskLog().println();
                    sa.getPsudoSession().getTransaction().insert(g2);
                }
                else if ((backout.compareTo(zero) != 0) &&
                         (sa.getTransferOut().instrTypeCodeID == 17))
                {
                    backout = backout.multiply(avgConv).setScale(20, RoundingMode.HALF_EVEN);
                    GeneralLedger g2 = GeneralLedgerFactory.instance().create();
                    g2.setFirmNameID(ssn.getEntityID());
                    g2.setEffectDate(sa.getTransferOut().tradeDate);
                    g2.setEntryDate(sa.getTransferOut().tradeDate);
                    g2.setJeNumId(model.getGLID(sa
                            .getTransferOut().tradeAcctNumID));
                    g2.setJeNum(model.getGLCount(sa
                            .getTransferOut().tradeAcctNumID));
                    g2.setGLAcctNumID(14708);
                    g2.setNativeAmount(backout);
                    g2.setBaseAmount(backout);
                    g2.setTradeNum(sa.getTransferOut().tradeNum);
                    g2.setTradeAcctNumID(sa.getTransferOut().tradeAcctNumID);
                    g2.setTraderIdentID(sa.getTransferOut().traderIdentID);
                    g2.setCurrCodeID(model.getDefaultCurrency());
                    g2.setSource(XF);
                    g2.setIsBaseLocked(true);
                    g2.setMemo("Backout value of NFT on prior day");
                    g2.setEntityID(ssn.getEntityID());
                    sa.taskLog().printf("       GL: ");
                    g2.print(sa.taskLog());
                    sa.taskLog().println();
                    sa.getPsudoSession().getTransaction().insert(g2);
                }

                // The receiving side's JE numbering comes from the open transfer's other account.
                g1 = GeneralLedgerFactory.instance().create();
                g1.setFirmNameID(ssn.getEntityID());
                g1.setEffectDate(sa.getTransferOut().tradeDate);
                g1.setEntryDate(sa.getTransferOut().tradeDate);
                g1.setJeNumId(model.getGLID(sa
                        .getOpenTransfer().getOtherTradeAcctNumID()));
                g1.setJeNum(model.getGLCount(sa
                        .getOpenTransfer().getOtherTradeAcctNumID()));
                g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("EquityTransfers").getID());
                g1.setNativeAmount(filledQty);
                g1.setBaseAmount(p2.multiply(negativeOne));
                g1.setTradeNum(sa.getTransferOut().tradeNum);
                g1.setTradeAcctNumID(sa.getOpenTransfer()
                        .getOtherTradeAcctNumID());
                g1.setTraderIdentID(sa.getTransferOut().traderIdentID);
                g1.setCurrCodeID(curCode);
                g1.setSource(XF);
                g1.setEntityID(ssn.getEntityID());
                g1.setIsBaseLocked(true);
                sa.taskLog().printf("       GL: ");
                g1.print(sa.taskLog());
                sa.taskLog().println();
                sa.getPsudoSession().getTransaction().insert(g1);

            }

            sa.taskLog().println("\n>> Ended transfer for Xo trade "+
                    sa.getTransferOut().tradeNum + "\n");
        }
        else if (sa.getTransferIn() != null)
        {
            // this is the XI side (wallet)

            sa.taskLog().println("\nCompleting transfer for XI trade "+
                sa.getTransferIn().tradeNum + "\n");
            // find all of the transfer entries and create transfer trades
            BigDecimal total = zero;
            // total is the negated sum of the entry quantities, the amount the wallet can supply,
            // and is compared with the XI fill.
            for (TransferEntry r : sa.getTransferList())
            {
                total = total.add(r.getQty());
            }
            total = total.multiply(negativeOne);
            ssn.taskLog().println("    Total available to transfer: "
                    + total.toPlainString() + ", total requested: "
                    + sa.getTransferIn().filledQty);

            // they are coming in... so this should be a positive number
            if (total.compareTo(sa.getTransferIn().filledQty) != 0)
            {
                // add a makeup entry for the missing quantity
                ssn.taskLog()
                        .println(
                                "Warning: Funds not available in wallet. Have = "
                                        + total.toPlainString()
                                        + ", need = "
                                        + sa.getTransferIn().filledQty.toPlainString());
                // When the wallet is short, a makeup entry for the difference is appended, so
                // totalQty below covers the full fill while total, the asset amount, does not. A
                // fill of 10 with 8 available adds an entry of -2; totalQty becomes 10 and the
                // asset GL native 8.
                ssn.taskLog().println(
                        "    Creating missing wallet entry with missing basis = true");
                // missing basis...
                sa.getTransferList().add(
                        makeIncompleteTransferEntry(ssn, sa, total, sa
                                .getOpenTransfer().getWalletAcctNumID()));
            }

            // so create the transfer record...
            String id1 = "xfr-" + SituateFactory.getInstance().makeMiniGUID();

            Transfer t1 = TransferFactory.instance().create();
            t1.setEntityID(ssn.getEntityID());
            t1.setTransferNum(id1);
            t1.setTransferDate(sa.getOpenTransfer().getTransferDate());
            t1.setTradeAcctNumID(sa.getOpenTransfer().getTradeAcctNumID());
            t1.setDirection("I");
            t1.setType(sa.getOpenTransfer().getType());
            t1.setWalletAcctNumID(sa.getOpenTransfer().getWalletAcctNumID());

            // The open transfer is deleted through the session transaction.
            ssn.getTransaction().delete(sa.getOpenTransfer());

            // create at entry into the Transfer_Trade table
            TransferTrade tt = TransferTradeFactory.instance().create();
            tt.setEntityID(ssn.getEntityID());
            tt.setDirection("I");
            tt.setTradeNum(sa.getTransferIn().tradeNum);
            tt.setTransferNum(t1.getTransferNum());
            sa.taskLog().println("        TT: ");
            tt.print(ssn.taskLog());
            sa.taskLog().println();
            sa.getPsudoSession().getTransaction().insert(tt);

            BigDecimal reduction = zero;
            BigDecimal nativeReduction = zero;

            // average the price over the entire transfer
            ssn.taskLog().println();
            for (TransferEntry r : sa.getTransferList())
            {
                // we are coming IN so no negation...
                BigDecimal absQty = r.getQty().abs();
                sa.taskLog().print("    Incoming Trade: ");
                r.getATrade().print(model, sa.taskLog());
                sa.taskLog().println();
                totalPrice = totalPrice.add(r.getBTrade().decimalPrice.multiply(absQty));
                totalQty = totalQty.add(absQty);

                // a trade from before this processing period is backed out
                if (r.getBTrade().existingTrade)
                {
                    // Lots from outside the window add their value and quantity to the reductions,
                    // which are later reversed from the wallet's equity. Lots from this window
                    // move their trackers instead.
                    reduction = reduction.add(absQty.multiply(
                            r.getBTrade().decimalPrice));
                    nativeReduction = nativeReduction.add(absQty);
                }
                else
                {
                    updateTracker(ssn, sa, r.getBTrade(), absQty);
                }

                // Lots are moved into the XI trade's own account.
                String trade = transferTradeInto(ssn, 
                                                 sa, 
                                                 sb, r, 
                                                 sa.getOpenTransfer().getTransferDate(),
                                                 ssn.getEntityID(), 
                                                 sa.getTransferIn().tradeAcctNumID);

                // create at entry into the Transfer_Trade table
                tt = TransferTradeFactory.instance().create();
                tt.setEntityID(ssn.getEntityID());
                tt.setDirection("O");
                tt.setTradeNum(trade);
                tt.setTransferNum(t1.getTransferNum());

                sa.taskLog().println("        TT: ");
                tt.print(ssn.taskLog());
                sa.taskLog().println();
                sa.getPsudoSession().getTransaction().insert(tt);

            }

            reduction = reduction.setScale(20, RoundingMode.HALF_EVEN);

            // The average price is the size-weighted mean of the lot prices.
            BigDecimal averagePrice = totalPrice.divide(totalQty, 20, RoundingMode.HALF_EVEN);
            BigDecimal marketPrice = model.getInstrumentQuote(ssn, sa
                    .getTransferIn().tradeAcctNumID,
                    sa.getTransferIn().tradeDate.getTime(),
                    sa.getTransferIn().instrument).getValue();
            sa.taskLog().println("Reduction: " + reduction.toPlainString());
            sa.taskLog().println("Native Reduction: " + nativeReduction.toPlainString());
            sa.taskLog().println("Average Price: " + averagePrice.toPlainString());
            sa.taskLog().println("Market Price: " + marketPrice.toPlainString());

            // reset the tracker price of the XI trade to the average price
            sa.getTransferIn().trackerPrice = averagePrice;
            // postProcess values the XI trade's tracker entry with this price instead of the
            // trade's own price.
            sa.getWorkerThread().taskLog().println(
                    "    Resetting the average price of the XI trade to: "
                            + sa.getTransferIn().trackerPrice.toPlainString());

            t1.setAveragePrice(averagePrice);
            t1.setTotalQuantity(totalQty.abs());
            t1.setMarketPrice(marketPrice);
            t1.setInstrID(sa.getTransferIn().instrument.getInstrID());
            sa.taskLog().printf("        T: ");
            t1.print(sa.taskLog());
            sa.taskLog().println();
            sa.getPsudoSession().getTransaction().insert(t1);

            String id = "xin-" + SituateFactory.getInstance().makeMiniGUID();

            InstrMaster im = model.getInstrLookup().lookup(
                    sa.getTransferIn().instrument.getInstrID());
            int curCode = im.getTradeCurrCodeID();

            // record the account side
            GeneralLedger g1 = GeneralLedgerFactory.instance().create();
            g1.setFirmNameID(ssn.getEntityID());
            g1.setEffectDate(sa.getTransferIn().tradeDate);
            g1.setEntryDate(sa.getTransferIn().tradeDate);
            g1.setJeNumId(model.getGLID(sa
                    .getTransferIn().tradeAcctNumID));
            g1.setJeNum(model.getGLCount(sa
                    .getTransferIn().tradeAcctNumID));
            // Account side: native is minus the total quantity and base is minus the total price.
            g1.setGLAcctNumID(equityAccount);
            g1.setNativeAmount(totalQty.multiply(negativeOne));
            g1.setBaseAmount(totalPrice.multiply(negativeOne).setScale(20,
                    RoundingMode.HALF_EVEN));
            g1.setTradeNum(sa.getTransferIn().tradeNum);
            g1.setTradeAcctNumID(sa.getTransferIn().tradeAcctNumID);
            g1.setTraderIdentID(sa.getTransferIn().traderIdentID);
            g1.setCurrCodeID(curCode);
            g1.setIsBaseLocked(true);
            g1.setSource(XF);
            g1.setEntityID(ssn.getEntityID());
            sa.taskLog().printf("       GL: ");
            g1.print(sa.taskLog());
            sa.taskLog().println();
            sa.getPsudoSession().getTransaction().insert(g1);

            // this is the asset side
            if (total.compareTo(zero) != 0)
            {
                // The asset side sits on the wallet for the quantity actually available, valued at
                // the average. It is skipped when the wallet had nothing.
                g1 = GeneralLedgerFactory.instance().create();
                g1.setFirmNameID(ssn.getEntityID());
                g1.setEffectDate(sa.getTransferIn().tradeDate);
                g1.setEntryDate(sa.getTransferIn().tradeDate);
                g1.setJeNumId(model.getGLID(sa
                        .getOpenTransfer().getWalletAcctNumID()));
                g1.setJeNum(model.getGLCount(sa
                        .getOpenTransfer().getWalletAcctNumID()));
                g1.setGLAcctNumID(assetAccount);
                g1.setNativeAmount(total);
                g1.setBaseAmount(total.multiply(averagePrice).setScale(20,
                        RoundingMode.HALF_EVEN));
                g1.setTradeNum(sa.getTransferIn().tradeNum);
                g1.setTradeAcctNumID(sa.getOpenTransfer()
                        .getWalletAcctNumID());
                g1.setTraderIdentID(sa.getTransferIn().traderIdentID);
                g1.setCurrCodeID(curCode);
                g1.setIsBaseLocked(true);
                g1.setSource(XF);
                g1.setEntityID(ssn.getEntityID());
                sa.taskLog().printf("       GL: ");
                g1.print(sa.taskLog());
                sa.taskLog().println();
                sa.getPsudoSession().getTransaction().insert(g1);
            }

            if (reduction.compareTo(zero) != 0)
            {
                // Negated so that the wallet's equity entry reverses the prior value.
                reduction = reduction.multiply(negativeOne);
                g1 = GeneralLedgerFactory.instance().create();
                g1.setFirmNameID(ssn.getEntityID());
                g1.setEffectDate(sa.getTransferIn().tradeDate);
                g1.setEntryDate(sa.getTransferIn().tradeDate);
                g1.setJeNumId(model.getGLID(sa
                        .getOpenTransfer().getWalletAcctNumID()));
                g1.setJeNum(model.getGLCount(sa
                        .getOpenTransfer().getWalletAcctNumID()));
                g1.setGLAcctNumID(equityAccount);
                g1.setNativeAmount(nativeReduction);
                g1.setBaseAmount(reduction);
                g1.setTradeNum(sa.getTransferIn().tradeNum);
                g1.setTradeAcctNumID(sa.getOpenTransfer()
                        .getWalletAcctNumID());
                g1.setTraderIdentID(sa.getTransferIn().traderIdentID);
                g1.setCurrCodeID(curCode);
                g1.setIsBaseLocked(true);
                g1.setSource(XF);
                g1.setEntityID(ssn.getEntityID());
                sa.getWorkerThread().taskLog().printf("       GL: ");
                g1.print(sa.taskLog());
                sa.taskLog().println();
                sa.getPsudoSession().getTransaction().insert(g1);
            }

            sa.taskLog().println("    deleting temporary trade: "+ sa.getTransferIn().tradeNum);
            // The XI temporary trade is scheduled for removal, so saveTrades skips it, and its
            // rows are deleted.
            deleteTempTrade(ssn, sa, sa.getTransferIn().tradeNum);
            sa.taskLog().println("\n>> Ended transfer for XI trade "
                    + sa.getTransferIn().tradeNum + "\n");
        }
    }

    /**
     * Builds the makeup lot for a wallet shortfall: a buy of filledQty - total in the target
     * account, priced at the market quote on the XI trade date. It is marked missing basis and
     * forceSave and linked back to the XI trade. The returned entry carries the negated quantity
     * and a source trade that holds only the price and dates. An audit entry records the made-up
     * trade.
     */
    private TransferEntry makeIncompleteTransferEntry(RealizedTradesSession ssn, 
            Segment s,
            BigDecimal total, 
            int targetAccountID) throws WorkflowException
    {
        RealizableTrade xferIn = s.getTransferIn();
        BigDecimal basisPrice = model.getInstrumentQuote(s.getPsudoSession(),
                xferIn.tradeAcctNumID,
                xferIn.tradeDate.getTime(),
                xferIn.instrument).getValue();

        // A null quote value falls back to the fixed constant.
        if (basisPrice == null)
        {
            basisPrice = new BigDecimal("9999999999");
        }
        RealizableTrade r = new RealizableTrade();
        r.buySell = "B";
        r.decimalPrice = basisPrice;
        BigDecimal decimal = xferIn.filledQty.subtract(total);
        r.openQty = decimal;
        r.filledQty = decimal;
        r.newOpenQty = decimal;
        r.instrTypeCodeID = xferIn.instrTypeCodeID;
        r.instrument = xferIn.instrument;
        r.isFee = false;
        r.isMissingBasis = true;
        r.isTemp = false;
        r.isTransferIn = false;
        r.isTransferOut = false;
        r.lockedTradeAcctNumID = 0;
        r.tradeAcctNumID = targetAccountID;
        // made-up trade number because this trade doesn't come from a real import
        r.tradeNum = "make-" + SituateFactory.getInstance().makeMiniGUID();
        r.entryDate = s.getTransferIn().tradeDate; // entry is trade...
        r.tradeDate = s.getTransferIn().tradeDate;
        r.exchCodeID = s.getTransferIn().exchCodeID;
        r.forceSave = true;
        // Linking to the XI trade sends updateTracker's changes for this lot to the XI trade.
        r.equityTransferTrade = s.getTransferIn();

        RealizableTrade tr = new RealizableTrade();
        tr.decimalPrice = basisPrice;
        tr.tradeDate = xferIn.tradeDate;
        tr.entryDate = tr.tradeDate;
        // With a fill of 10 and a total of 8, the lot is 2 and the entry quantity is -2.
        TransferEntry t = new TransferEntry(r,
                xferIn.filledQty.subtract(total).multiply(negativeOne), tr);

        AuditEntry e = AuditEntry.create(ssn, 
                1, 
                3,
                0, xferIn.tradeAcctNumID, 
                AuditEntry.C_RT_MAKEINCOMPLETE, 
                "A trade was created in account "
                + targetAccountID + " of "
                + r.filledQty + " "
                + xferIn.instrument
                + " with price "
                + basisPrice
                + " the basis price is built on a quote.");
        model.addAudit(e);
        return t;
    }

    /**
     * Finds the receiving side of an account transfer: a direction-I OpenTransfer on the other
     * account with the same transfer date, transaction ID and instrument. If several rows match,
     * the last row read wins; none gives null. The ID is looked up on a pooled connection that is
     * returned in finally. The record is then loaded through the segment transaction.
     */
    private OpenTransfer findAccountTransferPeer(RealizedTradesSession ssn, 
            Segment s,
            OpenTransfer tx) throws WorkflowException
    {
        long ID = 0;
        PreparedStatement ps2 = null;
        Connection c = null;
        ResultSet rs2 = null;
        try
        {
            c = model.getConnector().getPoolConnection();
            ps2 = c.prepareStatement(" SELECT     ID " + 
                    "FROM     OpenTransfer " + 
                    "WHERE     TradeAcctNumID = ? " + 
                    "    AND TransferDate = ? " + 
                    "    AND TransactionID = ? " + 
                    "    AND InstrID = ? " + 
                    "    AND Direction = 'I' ");

            ps2.setInt(1, tx.getOtherTradeAcctNumID());
            ps2.setTimestamp(2, tx.getTransferDate());
            ps2.setString(3, tx.getTransactionID());
            ps2.setInt(4, tx.getInstrID());
            rs2 = ps2.executeQuery();

            // Each row overwrites ID, so only the last match survives.
            while (rs2.next())
            {
                ID = rs2.getLong(1);
            }
        }
        catch (SQLException ex)
        {
            WorkflowException w = new WorkflowException("senexException", 
                    new Attribute[]{new Attribute("Database error removing trades perforing transfer")},
                    ex);
            log.info("Database error removing trades perforing transfer", w);
            s.taskLog().println("Database error removing trades perforing transfer");
            w.printStackTrace(s.taskLog());
            throw w;
        }
        finally
        {
            if (ps2 != null)
            {
                try
                {
                    ps2.close();
                }
                catch (SQLException e)
                {
                }
            }
            if (rs2 != null)
            {
                try
                {
                    rs2.close();
                }
                catch (SQLException e)
                {
                }
            }
            model.getConnector().returnConnection(c);
        }

        // An ID of 0 doubles as the sign that no row was found.
        if (ID == 0)
        {
            // this can happen if the second half effects it and the first
            // hasn't
            // been processed yet
            return null;
        }

        try
        {
            return (OpenTransfer) OpenTransferFactory.instance().loadFromKeys(s.getPsudoSession().getTransaction(),
                    new Object[]
                    {
                        ID
                    });
        }
        catch (SQLException | DAOException ex)
        {
            WorkflowException w = new WorkflowException("senexException", 
                    new Attribute[]{new Attribute("Unable to load open transfer")},
                    ex);
            s.taskLog().println("Unable to load open transfer");
            w.printStackTrace(s.taskLog());
            throw w;
        }
    }

    /**
     * Same pattern as findAccountTransferPeer, keyed on the XI temporary trade number and
     * direction I. The last matching row wins and none gives null. The connection is returned only
     * when one was obtained.
     */
    private OpenTransfer findTransferForTempTrade(RealizedTradesSession ssn, 
            Segment s,
            String tempTrade) throws WorkflowException
    {
        long ID = 0;
        PreparedStatement ps2 = null;
        ResultSet rs2 = null;
        Connection c = null;
        try
        {
            c = model.getConnector().getPoolConnection();
            ps2 = c.prepareStatement(" SELECT     ID " + 
                    "FROM     OpenTransfer " + 
                    "WHERE     TempTrade = ? " + 
                    "    AND Direction = 'I' ");

            ps2.setString(1, tempTrade);
            rs2 = ps2.executeQuery();

            while (rs2.next())
            {
                ID = rs2.getLong(1);
            }

        }
        catch (SQLException ex)
        {
            WorkflowException w = new WorkflowException("senexException", 
                    new Attribute[]{new Attribute("Database error removing trades perforing transfer")},
                    ex);
            s.taskLog().println("Database error removing trades perforing transfer");
            w.printStackTrace(s.taskLog());
            throw w;
        }
        finally
        {
            if (ps2 != null)
            {
                try
                {
                    ps2.close();
                }
                catch (SQLException e)
                {
                }
            }
            if (rs2 != null)
            {
                try
                {
                    rs2.close();
                }
                catch (SQLException e)
                {
                }
            }
            if (c != null)
            {
                model.getConnector().returnConnection(c);
            }
        }

        if (ID == 0)
        {
            // this can happen if the second half effects it and the first
            // hasn't
            // been processed yet
            return null;
        }

        try
        {
            return (OpenTransfer) OpenTransferFactory.instance().loadFromKeys(
                    s.getPsudoSession().getTransaction(), new Object[]
                    {
                        ID
                    });
        }
        catch (SQLException | DAOException ex)
        {
            WorkflowException w = new WorkflowException("senexException", 
                    new Attribute[]{new Attribute("Unable to load open transfer")},
                    ex);
            s.taskLog().println("Unable to load open transfer");
            w.printStackTrace(s.taskLog());
            throw w;
        }
    }

    /**
     * Creates the MainTrade, SubTrade and OpenTrade rows for one moved lot in the target account
     * and returns its new trade number. The quantity is the entry quantity negated. Price and
     * conversion rate come from the source lot (B), instrument and trader from the A trade. The
     * trade date stays the lot's original date, while entry and effect dates are the transfer
     * time. A matching RealizableTrade is inserted at both cursors.
     */
    private String transferTradeInto(RealizedTradesSession ssn,
        Segment sa,
        Segment sb, 
        TransferEntry r, 
        Timestamp transferTime, 
        int entityID, 
        int account) 
        throws WorkflowException
    {
        // The import ID is the processing time in whole seconds; 5,000,123 ms gives 5000.
        int importID = (int)(ssn.getCurProcessTime().getTime()/1000);
        String xft = "wxf-" + SituateFactory.getInstance().makeMiniGUID(); // this is squirrly
        // because we don't come from a real import...
        MainTrade mt = MainTradeFactory.instance().create();
        SubTrade st = SubTradeFactory.instance().create();
        OpenTrade ot = OpenTradeFactory.instance().create();
        
        // An entry of -3 gives a buy of 3 here, and a zero quantity counts as a buy.
        BigDecimal d = r.getQty().multiply(negativeOne);

        mt.setDecimalPrice(r.getBTrade().decimalPrice);
        mt.setConversionRate(r.getBTrade().conversionRate);

        // we just changed the sign...
        if (d.compareTo(zero) < 0)
        {
            mt.setBuySell("S");
        } 
        else
        {
            mt.setBuySell("B");
        }
        mt.setFilledQty(d);
        mt.setDisplayPrice(r.getBTrade().decimalPrice.toPlainString());
        mt.setConversionRate(r.getBTrade().conversionRate);
        mt.setInstrTypeCodeID(r.getATrade().instrTypeCodeID);
        mt.setTraderIdentID(r.getATrade().traderIdentID);
        mt.setExchCodeID(r.getATrade().exchCodeID);
        mt.setInstrumentID(r.getATrade().instrument.getInstrID());
        mt.setStrikePrice(r.getATrade().instrument.getStrikePrice());
        mt.setTransactionID(r.getATrade().transactionID);
        if (r.getATrade().instrTypeCodeID == 17)
        {
            // A type-17 lot is minted only if the source lot was minted and this is not a custody
            // change.
            mt.setIsMinted(!r.getATrade().isCustodyChange && r.getBTrade().isMinted);
        }
        if (r.getATrade().instrument.getContractDate() != null)
        {
            mt.setContractDate(new Timestamp(r.getATrade().instrument.getContractDate().getTime()));
        }
        else
        {
            mt.setContractDate(null);
        }
        mt.setPutCall(r.getATrade().instrument.getPutCall());
        mt.setTradeNum(xft);
        mt.setSource("XF");
        mt.setImportID(importID);
        mt.setIsTransferIn(true);

        // Keeping the lot's original trade date preserves the age that realizeTrade later computes
        // from trade dates.
        mt.setTradeDate(r.getBTrade().tradeDate);
        mt.setEntryDate(transferTime);
        mt.setEffectDate(transferTime);
        mt.setEntityID(entityID);

        mt.setIsFee(false);

        // An isolated target account is locked onto the new trade; otherwise the A trade's lock is
        // copied.
        if (model.isMasterIsolated(account))
        {
            // enforce the isolated acct...
            mt.setLockedTradeAcctNumID(account);
        }
        else
        {
            mt.setLockedTradeAcctNumID(r.getATrade().lockedTradeAcctNumID);
        }

        sa.taskLog().printf("       MT: ");
        mt.print(sa.taskLog());
        sa.taskLog().println();
        sa.getPsudoSession().getTransaction().insert(mt);

        st.setQuantity(d);
        st.setTradeNum(xft);
        st.setTradeAcctNumID(account);
        st.setSource("XF");
        st.setEntityID(entityID);
        st.setImportID(importID);
        sa.taskLog().printf("       SU: ");
        st.print(sa.taskLog());
        sa.taskLog().println();
        sa.getPsudoSession().getTransaction().insert(st);

        ot.setOpenQty(d);
        ot.setSource("XF");
        ot.setImportID(importID);
        ot.setTradeAcctNumID(account);
        ot.setTradeNum(xft);
        ot.setEntityID(entityID);
        sa.taskLog().printf("       OT: ");
        st.print(sa.taskLog());
        sa.taskLog().println();
        sa.getPsudoSession().getTransaction().insert(ot);

        // represent the new trade in the realizable trade lists
        RealizableTrade rt = new RealizableTrade();
        // IDs of -1 are resolved by trade number in saveTrades.
        rt.openTradeID = -1; // not loading for that reason...
        rt.mainTradeID = -1; // not loading for that reason...
        rt.subTradeID = -1; // not loading for that reason...
        rt.tradeNum = xft;
        rt.newOpenQty = d;
        rt.openQty = d;
        rt.importID = importID;
        rt.instrTypeCodeID = r.getATrade().instrTypeCodeID;
        rt.instrument = r.getATrade().instrument;
        rt.exchCodeID = r.getATrade().exchCodeID;
        rt.tradeDate = r.getBTrade().tradeDate; // use the trade date for tracker
        rt.entryDate = transferTime;
        rt.filledQty = d;
        rt.decimalPrice = r.getBTrade().decimalPrice;
        rt.conversionRate = r.getBTrade().conversionRate;
        rt.traderIdentID = r.getATrade().traderIdentID;
        rt.buySell = mt.getBuySell();
        rt.isFee = false;
        rt.tradeAcctNumID = account;
        rt.lockedTradeAcctNumID = mt.getLockedTradeAcctNumID();
        rt.isTemp = false;
        rt.isTransferIn = true;
        rt.isTransferOut = false;
        rt.isMissingBasis = r.getATrade().isMissingBasis;
        // On the out side getTransferIn returns null, so no redirection is set.
        rt.equityTransferTrade = sa.getTransferIn(); // we need a backward ref to
        // adjust the tracker...
        rt.transactionID = r.getATrade().transactionID;
        // existingTrade false makes later matching treat this lot as new to the window.
        rt.existingTrade = false;

        sa.taskLog().printf("       RT: ");
        rt.print(model, sa.taskLog());
        sa.taskLog().println();

        sa.addAtCursor(rt);
        sb.addAtCursor(rt);

        // the side that went into the account...
        updateTracers(ssn, account, r.getATrade().instrument.getInstrID(), d);
        
        // this is the side that went out of the account...
        updateTracers(ssn, r.getATrade().tradeAcctNumID, 
                           r.getATrade().instrument.getInstrID(), d.multiply(negativeOne));

        return xft;
    }

    /**
     * Adds qty to the recorded native quantity of the trade, or of its equity transfer trade when
     * one is linked. Only one link is followed. postProcess subtracts this total from openQty.
     */
    private void updateTracker(RealizedTradesSession ssn, 
                               Segment sa, 
                               RealizableTrade r, 
                               BigDecimal qty)
    {
        RealizableTrade bp = r;
        if (bp.equityTransferTrade != null)
        {
            bp = bp.equityTransferTrade;
        }
        sa.taskLog().print("        " + bp.tradeNum + " tracker update of: " + 
                qty.toPlainString());
        bp.nativeValueRecorded = bp.nativeValueRecorded.add(qty);
        sa.taskLog().println(", new value is now: " + 
                bp.nativeValueRecorded.toPlainString());
    }

    /**
     * The trade number goes on the segment's remove-later list first, which saveTrades checks in
     * order to skip it. Its three rows are then deleted in the segment transaction.
     */
    private void deleteTempTrade(RealizedTradesSession ssn, Segment s, String trade)
    throws WorkflowException
    {
        s.removeLater(trade);
        try
        {
            s.getWorkerThread().taskLog().println("Deleting temporary trade: " +
                trade);
            MainTrade ml = MainTradeFactory.findByTrade(s.getPsudoSession().getTransaction(), trade);
            OpenTrade ot = OpenTradeFactory.findByTrade(s.getPsudoSession().getTransaction(), trade);
            SubTrade st = SubTradeFactory.findByTrade(s.getPsudoSession().getTransaction(), trade);

            s.getPsudoSession().getTransaction().delete(ml);
            s.getPsudoSession().getTransaction().delete(ot);
            s.getPsudoSession().getTransaction().delete(st);
        }
        catch (SQLException | DAOException ex)
        {
            WorkflowException w = new WorkflowException("senexException", 
                    new Attribute[]{new Attribute("Database error removing trades perforing transfer")},
                    ex);
            log.info("Database error removing trades perforing transfer", w);
            s.getWorkerThread().taskLog().println("Database error removing trades perforing transfer");
            w.printStackTrace(s.getWorkerThread().taskLog());
            throw w;
        }
    }

    /**
     * The caller's SQL must select the ID first and take the temp trade number as its only
     * parameter. IDs are collected and the statement is closed before each OpenTransfer is loaded
     * through the same transaction, so no cursor is open during the loads. An empty result returns
     * an empty list.
     */
    private ArrayList<OpenTransfer> queryOpenTransfersByTempTrade(DbTransaction t,
            String sql, String tempTrade) throws SQLException, DAOException
    {
        ArrayList<Long> ids = new ArrayList<>();
        try (PreparedStatement ps = t.getConnection().prepareStatement(sql))
        {
            ps.setString(1, tempTrade);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    ids.add(rs.getLong(1));
                }
            }
        }
        ArrayList<OpenTransfer> result = new ArrayList<>();
        for (Long id : ids)
        {
            result.add((OpenTransfer) OpenTransferFactory.instance().loadFromKeys(t,
                    new Object[]
                    {
                        id
                    }));
        }
        return result;
    }

    /**
     * Only temporary transfer-in trades are checked. Exactly one wallet direction-I open transfer
     * for the trade attaches it to the segment and returns true; none or several return false.
     * Database errors are printed to the segment log and rethrown without their cause.
     */
    boolean isWalletTranferIn(RealizedTradesSession ssn, Segment s, RealizableTrade a)
        throws WorkflowException
    {
        if (a.isTemp && a.isTransferIn)
        {
            // only catch the XI side if it is going to a wallet here. else it is
            // an account
            try
            {
                ArrayList<OpenTransfer> ot = queryOpenTransfersByTempTrade(
                                s.getPsudoSession().getTransaction(),
                                "SELECT ID FROM OpenTransfer WHERE TempTrade = ?"
                                        + " AND Type = 'W' AND "
                                        + "Direction = 'I'",
                                a.tradeNum);
                if (ot.size() != 1)
                {
                    return false;
                }
                s.setOpenTransfer(ot.get(0));
                return true;
            }
            catch (SQLException | DAOException ex)
            {
                s.taskLog().println(
                        "Error: Unable to lookup transfer to match XI trade "
                                + a.tradeNum
                                + " to open transfer");
                ex.printStackTrace(s.taskLog());
                throw new WorkflowException("senexException", 
                        new Attribute[]{new Attribute("Unable to lookup transfer to match XI trade "
                                + a.tradeNum
                                + " to open transfer")});
            }
        }

        return false;
    }

    @Override
    public void logTrades(PrintStream taskLog, ArrayList<RealizableTrade> rtList)
    {
        // Prints a fixed header and then one line per trade with RealizableTrade.print. An empty
        // list prints only the header.
        taskLog.println("Open trades are:");
        taskLog
                .println("Date                     TradeNum                            AcctID Instr B/S Open Qty                       "
                        + "Orig Qty                       Flags");
        taskLog
                .println("------------------------ ----------------------------------- ------ ----- --- ------------------------------"
                        + " ------------------------------ ------------");

        for (RealizableTrade r : rtList)
        {
            r.print(model, taskLog);
            taskLog.println();
        }
        taskLog.println();
    }

    /**
     * Creates a backout trade that closes the expiring trade behind a placeholder. Its quantity is
     * minus the remaining open quantity, its price zero and its source BO, dated at the
     * placeholder's date, which load set to the contract date. The rows go to the segment
     * transaction, and a matching RealizableTrade is inserted at both cursors. saveTrades later
     * deletes its OpenTrade row because it is a backout trade.
     */
    @Override
    public void expireTrade(RealizedTradesSession ssn, Segment sa, Segment sb, RealizableTrade placeHolder)
            throws WorkflowException
    {
        sa.taskLog().println("\n>>> generating backout trade and inserting at cursor");
        RealizableTrade r = placeHolder.expiringTrade;
        
        int importID = (int)(ssn.getCurProcessTime().getTime()/1000);
        String xft = "bot-" + SituateFactory.getInstance().makeMiniGUID(); // this is "bot for back out."
        // because we don't come from a real import...
        MainTrade mt = MainTradeFactory.instance().create();
        SubTrade st = SubTradeFactory.instance().create();
        OpenTrade ot = OpenTradeFactory.instance().create();

        // A remaining open quantity of 3 gives d -3 and a sell; -2 gives a buy of 2.
        BigDecimal d = r.newOpenQty.multiply(negativeOne);

        mt.setDecimalPrice(zero);
        if (d.compareTo(zero) < 0)
        {
            // we just changed the sign...
            mt.setBuySell("S");
        }
        else
        {
            mt.setBuySell("B");
        }
        mt.setFilledQty(d);
        mt.setDisplayPrice(zero.toPlainString());
        mt.setInstrTypeCodeID(r.instrTypeCodeID);
        mt.setTraderIdentID(r.traderIdentID);
        mt.setExchCodeID(r.exchCodeID);
        mt.setInstrumentID(r.instrument.getInstrID());
        mt.setStrikePrice(r.instrument.getStrikePrice());
        if (r.instrument.getContractDate() != null)
        {
            mt.setContractDate(new Timestamp(r.instrument.getContractDate().getTime()));
        }
        else
        {
            mt.setContractDate(null);
        }
        mt.setPutCall(r.instrument.getPutCall());
        mt.setTradeNum(xft);
        mt.setSource("BO");
        mt.setImportID(importID);

        mt.setTradeDate(placeHolder.tradeDate);
        mt.setEntryDate(placeHolder.tradeDate);
        mt.setEffectDate(placeHolder.tradeDate);
        mt.setEntityID(ssn.getEntityID());
        mt.setIsFee(false);
        mt.setLockedTradeAcctNumID(r.lockedTradeAcctNumID);

        sa.taskLog().printf("       MT: ");
        mt.print(sa.taskLog());
        sa.taskLog().println();
        sa.getPsudoSession().getTransaction().insert(mt);

        st.setQuantity(d);
        st.setTradeNum(xft);
        st.setTradeAcctNumID(r.tradeAcctNumID);
        st.setSource("BO");
        st.setEntityID(ssn.getEntityID());
        st.setImportID(importID);
        sa.taskLog().printf("       SU: ");
        st.print(sa.taskLog());
        sa.taskLog().println();
        sa.getPsudoSession().getTransaction().insert(st);

        ot.setOpenQty(d);
        ot.setSource("BO");
        ot.setEntityID(ssn.getEntityID());
        ot.setImportID(importID);
        ot.setTradeAcctNumID(r.tradeAcctNumID);
        ot.setTradeNum(xft);
        sa.taskLog().printf("       OT: ");
        st.print(sa.taskLog());
        sa.taskLog().println();
        sa.getPsudoSession().getTransaction().insert(ot);

        RealizableTrade rt = new RealizableTrade();
        rt.openTradeID = -1; // not loading for that reason...
        rt.subTradeID = -1; // not loading for that reason...
        rt.mainTradeID = -1; // not loading for that reason...
        rt.tradeNum = xft;
        rt.openQty = d;
        rt.newOpenQty = d;
        rt.importID = importID;
        rt.instrTypeCodeID = r.instrTypeCodeID;
        rt.instrument = r.instrument;
        rt.exchCodeID = r.exchCodeID;
        rt.tradeDate = placeHolder.tradeDate; // use the trade date for tracker
        rt.entryDate = placeHolder.tradeDate;
        // filledQty is the negated original fill, while the open quantities use the negated
        // remainder.
        rt.filledQty = r.filledQty.multiply(negativeOne);
        rt.decimalPrice = zero;
        rt.traderIdentID = r.traderIdentID;
        rt.buySell = mt.getBuySell();
        rt.isFee = false;
        rt.tradeAcctNumID = r.tradeAcctNumID;
        rt.lockedTradeAcctNumID = mt.getLockedTradeAcctNumID();
        rt.isTemp = false;
        rt.isTransferIn = true;
        rt.isTransferOut = false;
        rt.isMissingBasis = r.isMissingBasis;
        // realizeTrade reads disposition from trade a. 0 is the before-expiration case, and
        // anything else sends type-14 handling to the expiration branches.
        rt.disposition = 1;
        // specificMatch is the expiring trade's number, copied from the placeholder.
        rt.specificMatch = placeHolder.specificMatch;
        rt.backoutTrade = true;
        
        updateTracers(ssn, rt.tradeAcctNumID, rt.instrument.getInstrID(), d);

        sa.addAtCursor(rt);
        sb.addAtCursor(rt);
    }

    /**
     * Reads every open trade dated before the current processing time, joining OpenTrade,
     * MainTrade and SubTrade by trade number. With accountId 0 it covers the whole entity,
     * otherwise one trade account. Each row becomes a RealizableTrade. Type-14 trades without a
     * conversion rate get one from the income-currency quote or stop the run, and a trade whose
     * contract date falls in the window is followed by an expiration placeholder.
     */
    public static ArrayList<RealizableTrade> load(DataModel model, 
            RealizedTradesSession ssn, int accountId) throws WorkflowException
    {
        ArrayList<RealizableTrade> results = new ArrayList<>();
        Connection cx = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            cx = model.getConnector().getPoolConnection();
            if (accountId == 0)
            {
                ps = cx.prepareStatement("SELECT " 
                        + "    OpenTrade.ID, " 
                        + "    MainTrade.ID, " 
                        + "    SubTrade.ID, " 
                        + "    OpenTrade.TradeNum, " 
                        + "    OpenTrade.OpenQty,  " 
                        + "    OpenTrade.ImportID,  " 
                        + "    MainTrade.InstrTypeCodeID, " 
                        + "    MainTrade.InstrumentID,  " 
                        + "    MainTrade.ExchCodeID, " 
                        + "    MainTrade.TradeDate, " 
                        + "    MainTrade.FilledQty, " 
                        + "    MainTrade.DecimalPrice,  " 
                        + "    MainTrade.TraderIdentID, " 
                        + "    MainTrade.BuySell, " 
                        + "    MainTrade.IsFee, " 
                        + "    SubTrade.TradeAcctNumID,  " 
                        + "    MainTrade.LockedTradeAcctNumID,  " 
                        + "    MainTrade.IsTemp,  " 
                        + "    MainTrade.IsTransferOut,  " 
                        + "    MainTrade.IsTransferIn,  " 
                        + "    MainTrade.putCall,  " 
                        + "    MainTrade.contractDate,  " 
                        + "    MainTrade.strikePrice,  " 
                        + "    MainTrade.IsMissingBasis, " 
                        + "    MainTrade.ShouldRollup, " 
                        + "    MainTrade.IsTraderTrade, " 
                        + "    MainTrade.EntryDate,  " 
                        + "    MainTrade.ConversionRate,  " 
                        + "    MainTrade.IsMinted,  " 
                        + "    MainTrade.IsCustodyChange,  " 
                        + "    MainTrade.TransactionID,  " 
                        + "    MainTrade.IsBorrow, " 
                        + "    MainTrade.IsBorrowCleared " 
                        + "FROM " 
                        + "    OpenTrade, " 
                        + "    MainTrade, " 
                        + "    SubTrade " 
                        + "WHERE " 
                        + " " 
                        + "    OpenTrade.TradeNum = MainTrade.TradeNum " 
                        + "    AND OpenTrade.TradeNum = SubTrade.TradeNum " 
                        + "   AND MainTrade.TradeDate < ? " 
                        + "    AND MainTrade.EntityID = ? ");
                ps.setTimestamp(1, new Timestamp(ssn.getCurProcessTime().getTime()));
                if (!DataModelImpl.unitTest)
                {
                    // This special fetch size is skipped in unit tests.
                    ps.setFetchSize(Integer.MIN_VALUE);
                }
                ps.setInt(2, ssn.getEntityID());
            }
            else
            {
                ps = cx.prepareStatement("SELECT " 
                        + "    OpenTrade.ID, " 
                        + "    MainTrade.ID, " 
                        + "    SubTrade.ID, " 
                        + "    OpenTrade.TradeNum, " 
                        + "    OpenTrade.OpenQty,  " 
                        + "    OpenTrade.ImportID,  " 
                        + "    MainTrade.InstrTypeCodeID, " 
                        + "    MainTrade.InstrumentID,  " 
                        + "    MainTrade.ExchCodeID, " 
                        + "    MainTrade.TradeDate, " 
                        + "    MainTrade.FilledQty, " 
                        + "    MainTrade.DecimalPrice,  " 
                        + "    MainTrade.TraderIdentID, " 
                        + "    MainTrade.BuySell, " 
                        + "    MainTrade.IsFee, " 
                        + "    SubTrade.TradeAcctNumID,  " 
                        + "    MainTrade.LockedTradeAcctNumID,  " 
                        + "    MainTrade.IsTemp,  " 
                        + "    MainTrade.IsTransferOut,  " 
                        + "    MainTrade.IsTransferIn,  " 
                        + "    MainTrade.putCall,  " 
                        + "    MainTrade.contractDate,  " 
                        + "    MainTrade.strikePrice,  " 
                        + "    MainTrade.IsMissingBasis, " 
                        + "    MainTrade.ShouldRollup, " 
                        + "    MainTrade.IsTraderTrade, " 
                        + "    MainTrade.EntryDate,  " 
                        + "    MainTrade.ConversionRate,  " 
                        + "    MainTrade.IsMinted,  " 
                        + "    MainTrade.IsCustodyChange,  " 
                        + "    MainTrade.TransactionID,  " 
                        + "    MainTrade.IsBorrow, " 
                        + "    MainTrade.IsBorrowCleared " 
                        + "FROM " 
                        + "    OpenTrade, " 
                        + "    MainTrade, " 
                        + "    SubTrade " 
                        + "WHERE " 
                        + "    OpenTrade.TradeNum = MainTrade.TradeNum " 
                        + "    AND OpenTrade.TradeNum = SubTrade.TradeNum " 
                        + "   AND MainTrade.TradeDate < ? " 
                        + "    AND OpenTrade.TradeAcctNumID = ? ");
                ps.setTimestamp(1, new Timestamp(ssn.getCurProcessTime().getTime()));
                if (!DataModelImpl.unitTest)
                {
                    ps.setFetchSize(Integer.MIN_VALUE);
                }
                ps.setInt(2, accountId);
            }
            rs = ps.executeQuery();
            while (rs.next())
            {
                RealizableTrade r = new RealizableTrade();
                r.openTradeID = rs.getLong(1);
                r.mainTradeID = rs.getLong(2);
                r.subTradeID = rs.getLong(3);
                r.tradeNum = rs.getString(4);
                // Both quantities start equal. saveTrades compares them to decide whether the
                // OpenTrade row needs writing.
                r.newOpenQty = r.openQty = rs.getBigDecimal(5);
                r.importID = rs.getInt(6);
                r.instrTypeCodeID = rs.getInt(7);
                // The instrument is built from the instrument ID, contract date, strike price and
                // put/call columns.
                r.instrument = new Instrument(
                    rs.getInt(8), rs.getTimestamp(22), rs.getBigDecimal(23), rs
                            .getString(21));
                r.exchCodeID = rs.getInt(9);
                r.tradeDate = rs.getTimestamp(10);
                r.filledQty = rs.getBigDecimal(11);
                r.decimalPrice = rs.getBigDecimal(12);
                r.traderIdentID = rs.getInt(13);
                r.buySell = rs.getString(14);
                r.isFee = rs.getBoolean(15);
                r.tradeAcctNumID = rs.getInt(16);
                r.lockedTradeAcctNumID = rs.getInt(17);
                r.isTemp = rs.getBoolean(18);
                r.isTransferOut = rs.getBoolean(19);
                r.isTransferIn = rs.getBoolean(20);
                r.isMissingBasis = rs.getBoolean(24);

                r.shouldRollup = rs.getBoolean(25);
                r.isTraderTrade = rs.getBoolean(26);
                r.entryDate = rs.getTimestamp(27);
                r.conversionRate = rs.getBigDecimal(28);

                r.isMinted = rs.getBoolean(29);
                r.isCustodyChange = rs.getBoolean(30);
                r.transactionID = rs.getString(31);
                r.isBorrow = rs.getBoolean(32);
                r.isBorrowCleared = rs.getBoolean(33);

                // existingTrade is true when the entry is before lastProcessTime or at or after
                // curProcessTime. With a window from 9:00 to 10:00, entries at 8:59 or 10:00 count
                // as existing and one at 9:30 does not.
                r.existingTrade = (r.entryDate.getTime() < ssn.getLastProcessTime()
                        .getTime()) || (r.entryDate.getTime() >= ssn.getCurProcessTime()
                        .getTime());

                // Only completeTransfer sets a tracker price, and only for XI trades.
                r.trackerPrice = null;

                // The filled-in rate stays in memory only; it is not written back here.
                if ((r.instrTypeCodeID == 14) && (r.conversionRate == null))
                {
                    InstrMaster im = model.getInstrument(r.instrument.getInstrID());
                    Quote q = model.getCurrencyQuote(ssn, r.tradeAcctNumID, 
                            r.tradeDate.getTime(), im.getIncomeCurrCodeID());

                    if ((q == null) || (q.getQuality() == Quote.MISSING))
                    {
                        ssn.taskLog().println(
                            "Error: Unable to compute conversion rate for trade "
                                    + r.tradeNum + " cannot continue");
                        throw new WorkflowException("senexException", 
                                new Attribute[]
                                {
                                    new Attribute("Unable to compute conversion rate for trade "
                                            + r.tradeNum + " cannot continue")
                                });
                    }
                    r.conversionRate = q.getValue();
                    ssn.taskLog().println(
                            "Warning: conversion rate on trade " + r.tradeNum
                                    + " was null, will use "
                                    + r.conversionRate.toPlainString());
                }
                results.add(r);

                // The placeholder is added right after its trade. It has no price, quantity or
                // account of its own.
                if (r.instrument.getContractDate() != null)
                {
                    // handle options expiring within this processing period...
                    if ((r.instrument.getContractDate().getTime() >= ssn
                            .getLastProcessTime().getTime())
                            && (r.instrument.getContractDate().getTime() < ssn
                                    .getCurProcessTime().getTime()))
                    {
                        // add a placeholder for the expiration
                        RealizableTrade r2 = new RealizableTrade();
                        String xft = "plc-" + SituateFactory.getInstance().makeMiniGUID(); 
                        r2.tradeNum = xft;
                        r2.tradeDate = new Timestamp(r.instrument.getContractDate().getTime());
                        r2.entryDate = r2.tradeDate;
                        r2.expiringTrade = r;
                        r2.isExpiration = true;
                        // specificMatch ties the placeholder to the trade it expires.
                        r2.specificMatch = r.tradeNum;
                        results.add(r2);
                    }
                }
            }
        }
        catch (SQLException ex)
        {
            log.error("Unable to load open trades", ex);
            ssn.taskLog().println("Error: Unable to load open trades");
            ex.printStackTrace(ssn.taskLog());
            throw new WorkflowException("senexException", 
                    new Attribute[]{new Attribute("Unable to load open trades")},
                    ex);
        }
        finally
        {
            try
            {
                // The statement is closed before the result set, and the connection is always
                // returned.
                if (ps != null)
                {
                    ps.close();
                }
            }
            catch (SQLException e)
            {
            }
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException e)
            {
            }
            model.getConnector().returnConnection(cx);
        }
        
        return results;
    }

    /**
     * Loads every OpenTransfer row through the session transaction, builds the graph from them and
     * adds the trades. Any Throwable, runtime errors included, becomes a WorkflowException with
     * the cause attached.
     */
    private SegmentGraph buildSegmentGraph(RealizedTradesSession ssn, 
                                           ArrayList<RealizableTrade> trades) 
                                                   throws WorkflowException
    {
        try
        {
            ArrayList<OpenTransfer> o = OpenTransferFactory.instance().queryAll(ssn.getTransaction(), null);
            SegmentGraph sg = new SegmentGraph(o);
            sg.addTrades(trades);
            return sg;
        }
        catch (Throwable ex)
        {
            log.error("Unable to build segment graph", ex);
            ssn.taskLog().println("Error: Unable to build segment graph");
            ex.printStackTrace(ssn.taskLog());
            throw new WorkflowException("senexException", 
                    new Attribute[]{new Attribute("Unable to load open transfers")},
                    ex);
        }
    }

    /**
     * Saves a segment in three steps after saveTrades has written and committed the ordinary
     * changes. First each roll-up representative takes its group's size-weighted average price and
     * combined quantity, dated one millisecond before curProcessTime. Then the absorbed trades'
     * three rows are deleted by their IDs. Finally each pre-session RollupRecord completes its own
     * roll-up. Cancellation returns between trades, and any Throwable is wrapped.
     */
    void saveSegment(RealizedTradesSession ssn, Segment s) throws WorkflowException
    {
        HashMap<RollupRecord, RealizableTrade> rollupTradesDuringSession = new HashMap<>();
        HashMap<RollupRecord, RollupRecord> rollupTradesPreSession = new HashMap<>();

        // The three lists run in parallel: index i holds the OpenTrade, MainTrade and SubTrade IDs
        // of the same absorbed trade.
        ArrayList<Long> rollupKey1 = new ArrayList<>();
        ArrayList<Long> rollupKey2 = new ArrayList<>();
        ArrayList<Long> rollupKey3 = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            saveTrades(ssn, s, rollupTradesDuringSession, rollupTradesPreSession,
                rollupKey1, rollupKey2, rollupKey3);

            for (Map.Entry<RollupRecord, RealizableTrade> m : rollupTradesDuringSession
                    .entrySet())
            {
                RealizableTrade t = m.getValue();
                if (ssn.isCanceled())
                {
                    return;
                }

                s.taskLog().println(
                    "Rolling up " + t.tradeNum + ", runningQty = "
                            + t.runningQty.toPlainString() + ", OpenQty = "
                            + t.newOpenQty.toPlainString());

                BigDecimal avgPrice;
                if (t.runningQty.compareTo(zero) == 0)
                {
                    // there is only one of them
                    avgPrice = t.singularPrice;
                }
                else
                {
                    // A group of 2 at 10 and 3 at 20 gives 80 / 5 = 16.
                    avgPrice = t.runningPriceComp.divide(t.runningQty, 20, RoundingMode.HALF_UP);
                }

                s.taskLog().println("    avgPrice = "
                        + avgPrice.toPlainString());

                // the surviving trade takes the averaged price and combined quantity
                MainTrade mt = (MainTrade) MainTradeFactory.instance().loadFromKeys(
                        ssn.getTransaction(), new Object[]
                        {
                            t.mainTradeID
                        });

                mt.setDecimalPrice(avgPrice);
                mt.setDisplayPrice(avgPrice.toPlainString());
                mt.setIsTemp(false); // this trade is already matched
                mt.setTraderTrade(false);
                mt.setIsMissingBasis(false); // insubstantial amounts are not
                // missing basis
                mt.setFilledQty(t.newOpenQty);
                // The side follows the sign of the net quantity, and zero becomes S.
                mt.setBuySell(t.newOpenQty.compareTo(zero) > 0 ? "B" : "S");
                // dated one millisecond before the current processing time
                mt.setTradeDate(new Timestamp(ssn.getCurProcessTime().getTime() - 1));
                mt.setEntryDate(new Timestamp(ssn.getCurProcessTime().getTime() - 1));
                s.getPsudoSession().getTransaction().update(mt);

                OpenTrade ot = (OpenTrade) OpenTradeFactory.instance()
                        .openForUpdate(new Object[]
                        {
                            t.openTradeID
                        });

                ot.setOpenQty(t.newOpenQty);
                s.taskLog().println("Updating rollup trade:");
                mt.print(s.taskLog());
                s.taskLog().println();

                s.getPsudoSession().getTransaction().update(ot, openTradeFields);

                // Counted once per representative.
                ssn.rollupTradesCreated++;

            }

            for (int i = 0; i < rollupKey1.size(); i++)
            {
                if (ssn.isCanceled())
                {
                    return;
                }
                // Counted once per absorbed trade.
                ssn.tradesRolledUp++;
                long openTradeID = rollupKey1.get(i);
                long mainTradeID = rollupKey2.get(i);
                long subTradeID = rollupKey3.get(i);
                MainTrade mt = (MainTrade) MainTradeFactory.instance().openForUpdate(
                        new Object[]
                        {
                            mainTradeID
                        });
                        
                s.getPsudoSession().getTransaction().delete(mt);

                SubTrade su = (SubTrade) SubTradeFactory.instance().openForUpdate(
                        new Object[]
                        {
                            subTradeID
                        });
                s.getPsudoSession().getTransaction().delete(su);

                OpenTrade ot = (OpenTrade) OpenTradeFactory.instance().openForUpdate(
                        new Object[]
                        {
                            openTradeID
                        });
                s.getPsudoSession().getTransaction().delete(ot);
            }

            // after all of the rollup candidates are found, resolve the
            // pre-session trades
            s.taskLog().println("\nComplete pre-session trades");
            for (Map.Entry<RollupRecord, RollupRecord> r : rollupTradesPreSession
                    .entrySet())
            {
                // Pre-session groups are finished by RollupRecord.completeRollup, after the
                // in-session deletes.
                r.getValue().completeRollup(model, ssn, s);
            }

        }
        catch (Throwable ex)
        {
            s.taskLog().println("Error: Unable to write open trades back to database");
            ex.printStackTrace(s.taskLog());
            throw new WorkflowException("senexException", 
                    new Attribute[]{new Attribute("Unable to write all open trades back to the database")},
                    ex);
        }
        finally
        {
            if (ps != null)
            {
                try
                {
                    ps.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
    }

    /**
     * Walks the segment's trades and writes each one back. Placeholders, removed trades and
     * unresolved temporary transfer-ins are skipped, and -1 IDs are looked up by trade number.
     * Should-rollup trades go to pre-session groups. Backout and fully closed trades lose their
     * OpenTrade row. Small or unchanged trades created this run are grouped for roll-up, and the
     * rest get their price flags and changed open quantity saved. Everything is committed once at
     * the end.
     */
    void saveTrades(
        RealizedTradesSession ssn, 
        Segment s,
        HashMap<RollupRecord, RealizableTrade> rollupTradesDuringSession,
        HashMap<RollupRecord, RollupRecord> rollupTradesPreSession,
        ArrayList<Long> rollupKey1, 
        ArrayList<Long> rollupKey2, 
        ArrayList<Long> rollupKey3) 
                throws WorkflowException
    {
        // Fixed at false, so both roll-up paths are active.
        boolean disable_rollup = false;

        PreparedStatement ps = null;
        ResultSet rs = null;

        // Every read and write below uses the segment's transaction and its connection, so rows
        // inserted earlier in the run are visible to the ID lookups.
        DbTransaction t = s.getPsudoSession().getTransaction();
        try
        {
            for (RealizableTrade r : s.getTrades())
            {
                s.taskLog().println("    Looking at: "+r.tradeNum);
                // expiration placeholders and trades marked for removal are
                // not saved
                if (r.isExpiration || s.getRemoveLaterList().contains(r.tradeNum))
                {
                    continue;
                }

                // A temporary transfer-in that is still present was never matched. It is audited
                // and left unsaved.
                if (r.isTransferIn && r.isTemp)
                {
                    // the less common case where a transfer was not resolved...
                    AuditEntry al = AuditEntry.create(ssn, 
                            1, 
                            3,
                            0, r.tradeAcctNumID, 
                            AuditEntry.C_RT_XFERINFAIL,
                            "The transfer out trade, " +
                            r.tradeNum + ", was not matched with a transfer in. The transfer has failed");
                    model.addAudit(al);
                    continue;
                }

                if (r.openTradeID == -1)
                {
                    // we need to load the OpenTrade ID
                    ps = t.getConnection()
                            .prepareStatement("SELECT ID FROM OpenTrade WHERE TradeNum = ?");
                    ps.setString(1, r.tradeNum);
                    rs = ps.executeQuery();
                    // Only the first matching row is used; with none the ID stays -1.
                    if (rs.next())
                    {
                        r.openTradeID = rs.getLong(1);
                    }
                    rs.close();
                    ps.close();
                    ps = null;
                    rs = null;
                }

                if (r.mainTradeID == -1)
                {
                    // we need to load the MainTrade ID
                    ps = t.getConnection().prepareStatement("SELECT ID FROM MainTrade WHERE TradeNum = ?");
                    ps.setString(1, r.tradeNum);
                    rs = ps.executeQuery();
                    if (rs.next())
                    {
                        r.mainTradeID = rs.getLong(1);
                    }
                    rs.close();
                    ps.close();
                    ps = null;
                    rs = null;
                }

                if (r.subTradeID == -1)
                {
                    // we need to load the SubTrade ID
                    ps = t.getConnection().prepareStatement("SELECT ID FROM SubTrade WHERE TradeNum = ?");
                    ps.setString(1, r.tradeNum);
                    rs = ps.executeQuery();
                    if (rs.next())
                    {
                        r.subTradeID = rs.getLong(1);
                    }
                    rs.close();
                    ps.close();
                    ps = null;
                    rs = null;
                }

                s.taskLog().print("\nSaving: ");
                r.print(model, s.taskLog());
                s.taskLog().println();

                // if pre-session, just roll up to the rollup trade bucket
                if (!disable_rollup && r.shouldRollup)
                {
                    // Trades flagged ShouldRollup are grouped by a RollupRecord built from the
                    // instrument and trade account. The first record stored for a key takes every
                    // later trade with that key.
                    RollupRecord rx = new RollupRecord(r.instrument, r.tradeAcctNumID);
                    synchronized (rollupTradesPreSession)
                    {
                        RollupRecord existing = rollupTradesPreSession.get(rx);
                        if (existing == null)
                        {
                            existing = rx;
                            s.taskLog().println("    Created new rollup record entry ("+r.tradeNum+")");
                            rollupTradesPreSession.put(rx, rx);
                        }
                        s.taskLog().println("    Rolling up pre-session ("+r.tradeNum+")");
                        existing.rollup(r);
                    }
                }
                else if (r.backoutTrade || r.newOpenQty.compareTo(BigDecimal.ZERO) == 0)
                {
                    // if the quantity is zero or it is a backout trade,
                    // delete it...

                    if (r.forceSave)
                    {
                        // forceSave writes the price and flags to MainTrade before the OpenTrade
                        // row is deleted.
                        MainTrade mt = (MainTrade) MainTradeFactory.instance().openForUpdate(
                                new Object[]
                                {
                                    r.mainTradeID
                                });
                        mt.setDecimalPrice(r.decimalPrice);
                        mt.setIsTemp(false);
                        mt.setIsMissingBasis(r.isMissingBasis);
                        t.update(mt, mainTradeFields);
                        s.taskLog().println("mt modified "+r.tradeNum);
                    }

                    s.taskLog().println("removed "+r.tradeNum);
                    OpenTrade ot = (OpenTrade) OpenTradeFactory.instance().openForUpdate(
                            new Object[]
                            {
                                r.openTradeID
                            });
                    // Only the OpenTrade row is deleted; the MainTrade and SubTrade rows stay.
                    t.delete(ot);
                    ssn.tradesRemoved++;
                }
                else
                {
                    // trades created here that are unchanged or small are
                    // rolled up
                    if (!disable_rollup && r.createdByRt
                            && ((r.newOpenQty.compareTo(r.openQty) == 0) || 
                                (r.newOpenQty.abs().multiply(r.decimalPrice).compareTo(oneK) < 0)))
                    {
                        // A trade created this run is rolled up when its quantity is unchanged or
                        // its absolute value is under 1000. 2 unchanged at 1500 qualifies, and 0.5
                        // left of 1 at 1500 (750) qualifies; 1 left of 2 at 1500 does not.
                        s.taskLog().println(
                                "Found trade to roll-up: " + r.tradeNum);
                        r.print(model, s.taskLog());
                        s.taskLog().println();
                        RollupRecord rx = new RollupRecord(r.instrument,
                                r.tradeAcctNumID);
                        BigDecimal qAbs = r.newOpenQty.abs();
                        if (qAbs.compareTo(zero) == 0)
                        {
                            s.taskLog().println("ERROR: zero quantity trade is not likely");
                        }
                        synchronized (rollupTradesDuringSession)
                        {
                            RealizableTrade rt = rollupTradesDuringSession
                                    .get(rx);
                            if (rt != null)
                            {
                                s.taskLog().println(
                                        "    rolling into existing: "
                                                + rt.tradeNum);
                                // Later trades add price times size to the representative's
                                // running totals and their quantity to its net quantity. Their IDs
                                // are queued for deletion.
                                rt.runningPriceComp = rt.runningPriceComp
                                        .add(r.decimalPrice
                                                .multiply(qAbs).setScale(20,
                                                        RoundingMode.HALF_UP));
                                rt.runningQty = rt.runningQty.add(qAbs);
                                rt.newOpenQty = rt.newOpenQty
                                        .add(r.newOpenQty);
                                rollupKey1.add(r.openTradeID);
                                rollupKey2.add(r.mainTradeID);
                                rollupKey3.add(r.subTradeID);
                            }
                            else
                            {
                                s.taskLog()
                                        .println(
                                                "    this was the first one");
                                // The first trade becomes the representative. Its product is not
                                // rescaled, unlike the later ones.
                                rollupTradesDuringSession.put(rx, r);
                                // this part is the price * the qty
                                r.runningPriceComp = r.decimalPrice.multiply(qAbs);
                                r.runningQty = qAbs;
                                // singularPrice covers a group whose running quantity stays zero.
                                r.singularPrice = r.decimalPrice;
                            }
                        }
                    }
                    else
                    {
                        if (r.forceSave)
                        {
                            MainTrade mt = (MainTrade) MainTradeFactory.instance().openForUpdate(
                                    new Object[]
                                    {
                                        r.mainTradeID
                                    });
                            mt.setDecimalPrice(r.decimalPrice);
                            mt.setIsTemp(false);
                            mt.setIsMissingBasis(r.isMissingBasis);
                            t.update(mt, mainTradeFields);
                            s.taskLog().println("saved " + r.tradeNum);
                        }

                        // OpenTrade is written only when the quantity changed, and each write is
                        // counted in tradesUpdated.
                        if (r.newOpenQty.compareTo(r.openQty) != 0)
                        {
                            OpenTrade ot = (OpenTrade) OpenTradeFactory.instance().openForUpdate(
                                    new Object[]
                                    {
                                        r.openTradeID
                                    });
                            ot.setOpenQty(r.newOpenQty);
                            t.update(ot, openTradeFields);
                            ssn.tradesUpdated++;
                            s.taskLog().println("updated " + r.tradeNum);
                        }
                    }
                }
            }
            // A single commit covers every update and delete in the loop. saveSegment's roll-up
            // writes come after it.
            t.commit();
        }
        catch (SQLException | WorkflowException ex)
        {
            log.error("SNX: Unable to write open trades back to datbase", ex);
            ssn.taskLog().println("Error: Unable to write open trades back to database");
            ex.printStackTrace(ssn.taskLog());
            throw new WorkflowException("senexException", 
                    new Attribute[]{new Attribute("Unable to write all open trades back to the database")},
                    ex);
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                }
            }
            if (ps != null)
            {
                try
                {
                    ps.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
    }

}
