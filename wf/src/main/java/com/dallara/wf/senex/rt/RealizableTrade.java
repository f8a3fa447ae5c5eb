/*
 * Loads an entity's open trades from the OpenTrade, MainTrade and SubTrade tables into in-memory
 * RealizableTrade objects, lets the realization process adjust them, and writes the results back.
 * load runs first and builds the list, adding an expiration placeholder after each trade whose
 * contract expires inside the session window. saveAll later writes the session's trade list back:
 * it commits the session transaction, then hands index ranges to saveTrade (in parallel on the
 * thread pool for lists over ten entries), waits for all of them, and only then applies the
 * collected rollups and deletes absorbed trades. The workers share the rollup maps, key lists and
 * session counters, so each access to them is synchronized.
 */
package com.dallara.wf.senex.rt;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.DbTransaction;
import com.senex.tableObj.Instrument;
import com.senex.tableObj.MainTrade;
import com.senex.tableObj.MainTradeFactory;
import com.senex.tableObj.OpenTrade;
import com.senex.tableObj.OpenTradeFactory;
import com.senex.tableObj.SubTrade;
import com.senex.tableObj.SubTradeFactory;
import com.dallara.situate.Attribute;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RealizableTrade
{
    /**
     * A single logger shared by all instances and by the static load and save paths, registered
     * under the DataModel class.
     */
    public static Log log = LogFactory.getLog(DataModel.class);

    /**
     * The three row IDs start at 0; saveTrade treats -1 as unknown and resolves it by looking up
     * the row with the same TradeNum.
     */
    protected long openTradeID = 0;
    protected long mainTradeID = 0;
    protected long subTradeID = 0;

    protected int importID;
    protected int tradeAcctNumID;
    protected int lockedTradeAcctNumID;

    protected int traderIdentID;

    protected String tradeNum;
    protected int exchCodeID;

    protected Timestamp tradeDate;
    protected Timestamp entryDate;
    protected BigDecimal filledQty;
    /**
     * Open quantity as read from the database; newOpenQty starts equal to it, and saveTrade
     * compares the two to decide whether the OpenTrade row needs writing.
     */
    protected BigDecimal openQty;
    protected BigDecimal newOpenQty;
    protected BigDecimal realizedThisPass;

    protected Instrument instrument;
    protected int instrTypeCodeID;

    protected String buySell;

    protected BigDecimal decimalPrice;
    protected boolean isFee = false;

    protected boolean isTransferIn;
    protected boolean isTransferOut;
    protected boolean isTemp;
    protected boolean isTraderTrade;

    protected boolean isMissingBasis = false;
    /**
     * When true, saveTrade also rewrites the MainTrade columns in mainTradeFields (price, IsTemp,
     * IsMissingBasis) from this object's values.
     */
    protected boolean forceSave = false;

    protected boolean complete = false;
    /**
     * When true and the open quantity is unchanged, saveTrade merges this trade into a single
     * rollup trade per instrument and account.
     */
    protected boolean createdByRt = false;

    /**
     * Running sums used only on the first trade of each in-session rollup group: price times
     * absolute quantity, total absolute quantity, and the first trade's price as a fallback when
     * the quantity total is zero.
     */
    protected BigDecimal runningPriceComp;
    protected BigDecimal runningQty;
    protected BigDecimal singularPrice;

    protected boolean isExpiration;
    /**
     * Set only on expiration placeholders, where it links to the real trade whose contract
     * expires; print follows this link.
     */
    RealizableTrade expiringTrade;

    protected int disposition = 0;
    protected boolean shouldRollup;
    protected boolean reprocess = false;

    /**
     * On a placeholder this holds the tradeNum of the expiring trade it stands for.
     */
    protected String specificMatch = null;


    boolean usedForEquityTransfer = false;


    protected RealizableTrade equityTransferTrade;

    protected BigDecimal nativeValueRecorded = DataModel.zero;

    /// flag to indicate that this open trade was entered at or before the
    /// last run, or after the current process time
    protected boolean existingTrade = false;


    /**
     * Columns are read by position in load, so their order is fixed: for example, columns 21 to 23
     * (putCall, contractDate, strikePrice) feed the Instrument constructor. The first parameter is
     * an exclusive upper bound on TradeDate and the second is the entity ID.
     */
    private static final String acctStmt = "SELECT "
            + "   OpenTrade.ID, "
            + "   MainTrade.ID, "
            + "   SubTrade.ID, "
            + "   OpenTrade.TradeNum, "
            + "   OpenTrade.OpenQty, "
            + " "
            + "   OpenTrade.ImportID, "
            + " "
            + "   MainTrade.InstrTypeCodeID, "
            + "   MainTrade.InstrumentID, "
            + " "
            + "   MainTrade.ExchCodeID, "
            + "   MainTrade.TradeDate, "
            + "   MainTrade.FilledQty, "
            + "   MainTrade.DecimalPrice, "
            + " "
            + "   MainTrade.TraderIdentID, "
            + "   MainTrade.BuySell, "
            + "   MainTrade.IsFee, "
            + "   SubTrade.TradeAcctNumID, "
            + " "
            + "   MainTrade.LockedTradeAcctNumID, "
            + "    MainTrade.IsTemp, "
            + "    MainTrade.IsTransferOut, "
            + "    MainTrade.IsTransferIn, "
            + "    MainTrade.putCall, "
            + "    MainTrade.contractDate, "
            + "    MainTrade.strikePrice, "
            + "    MainTrade.IsMissingBasis, "
            + "    MainTrade.ShouldRollup, "
            + "    MainTrade.IsTraderTrade, "
            + "    MainTrade.EntryDate "
            + "FROM "
            + "   OpenTrade, MainTrade, SubTrade "
            + "WHERE "
            + "    OpenTrade.TradeNum = MainTrade.TradeNum "
            + "    AND OpenTrade.TradeNum = SubTrade.TradeNum "
            + "   AND MainTrade.TradeDate < ? "
            + "    AND MainTrade.EntityID = ? ";


    /**
     * Runs the joined query for the session's entity with trades dated strictly before the current
     * process time and returns one object per row. When a trade's contract date falls in the
     * half-open window from the last process time up to the current one, an expiration placeholder
     * is added directly after that trade. A database failure is logged to both logs and rethrown
     * as a WorkflowException; the statement, result set and pooled connection are released in
     * every case.
     */
    public static ArrayList<RealizableTrade> load( DataModel model,
                                                   RealizedTradesSession ssn )
        throws WorkflowException
    {
        ArrayList<RealizableTrade> results = new ArrayList<RealizableTrade>();

        Connection cx = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            cx = model.getConnector().getPoolConnection();
            ps = cx.prepareStatement( acctStmt );

            ps.setTimestamp(1, new Timestamp( ssn.getCurProcessTime().getTime() ));
            ps.setInt(2, ssn.getEntityID());

            rs = ps.executeQuery();
            while( rs.next() ) {
                RealizableTrade r = new RealizableTrade();
                r.openTradeID = rs.getLong( 1 );
                r.mainTradeID = rs.getLong( 2 );
                r.subTradeID = rs.getLong( 3 );

                r.tradeNum = rs.getString( 4 );
                // Both quantities start from the same value, so a trade that realization leaves
                // unchanged is not rewritten by saveTrade.
                r.newOpenQty = r.openQty = rs.getBigDecimal( 5 );

                r.importID = rs.getInt( 6 );

                r.instrTypeCodeID = rs.getInt( 7 );
                
                // The instrument is built from its ID together with the contract date, strike
                // price and put/call columns, which is why those columns are selected even though
                // no field on this class holds them.
                r.instrument = new Instrument( rs.getInt( 8 ), rs.getTimestamp( 22 ), 
                                               rs.getBigDecimal(23), rs.getString(21) );

                r.exchCodeID = rs.getInt( 9 );
                r.tradeDate = rs.getTimestamp( 10 );
                r.filledQty = rs.getBigDecimal( 11 );

                r.decimalPrice = rs.getBigDecimal( 12 );
                r.traderIdentID = rs.getInt( 13 );

                r.buySell = rs.getString( 14 );
                r.isFee = rs.getBoolean( 15 );

                r.tradeAcctNumID = rs.getInt( 16 );
                r.lockedTradeAcctNumID = rs.getInt( 17 );
                r.isTemp = rs.getBoolean( 18 );
                
                r.isTransferOut = rs.getBoolean( 19 );
                r.isTransferIn = rs.getBoolean( 20 );

                r.isMissingBasis = rs.getBoolean( 24 );
                r.shouldRollup = rs.getBoolean( 25 );
                r.isTraderTrade = rs.getBoolean( 26 );

                r.entryDate = rs.getTimestamp( 27 );
                ssn.taskLog().println( "EntryDate = " + model.format(r.entryDate) 
                                       + " = " + r.entryDate.getTime() 
                                       + ", last = " + ssn.getLastProcessTime().getTime() 
                                       + ", cur = " + ssn.getCurProcessTime().getTime() );
                
                // The trade counts as existing if it was entered at or before the last run, or
                // after the current process time; only entries in the window from the last run up
                // to now are new. For example, with last = 1000 and cur = 2000, entry 1000 is
                // existing, 1500 is new, and 2500 is existing.
                r.existingTrade = r.entryDate.getTime() <= ssn.getLastProcessTime().getTime() 
                                    || r.entryDate.getTime() > ssn.getCurProcessTime().getTime();
                
                results.add( r );

                // The window is inclusive at the last process time and exclusive at the current
                // one, so a contract expiring exactly at the current time is not given a
                // placeholder in this session.
                if ( r.instrument.getContractDate() != null
                     && r.instrument.getContractDate().getTime() >= ssn.getLastProcessTime().getTime()
                     && r.instrument.getContractDate().getTime() < ssn.getCurProcessTime().getTime())
                {
                    // the contract expires within this session, so add a placeholder expiring trade
                    RealizableTrade r2 = new RealizableTrade();
                    // The placeholder gets a fresh "plc-" trade number so that it cannot share a
                    // TradeNum with a stored trade; it carries only a date, a link and a match
                    // target, with no IDs or quantities.
                    String xft = "plc-" + SituateFactory.getInstance().makeMiniGUID();
                    r2.tradeNum = xft;

                    r2.tradeDate = new Timestamp( r.instrument.getContractDate().getTime() );
                    r2.expiringTrade = r;
                    r2.isExpiration = true;
                    r2.specificMatch = r.tradeNum;
                    
                    results.add( r2 );
                }
            }
        }
        catch ( SQLException ex ) {
            log.error( "Unable to load open trades", ex );
            ssn.taskLog().println( "Error: Unable to load open trades" );
            ex.printStackTrace( ssn.taskLog() );

            throw new WorkflowException( "senexException",
                                         new Attribute[] { new Attribute( "Unable to load open trades" ) }, ex );
        }
        finally {
            try {
                if ( ps != null ) {
                    ps.close();
                }
            }
            catch ( SQLException e ) {

            }

            try {
                if ( rs != null ) {
                    rs.close();
                }
            }
            catch ( SQLException ex ) {

            }

            // The pooled connection is returned even after an error; it can still be null here if
            // getPoolConnection itself failed.
            model.getConnector().returnConnection( cx );
        }

        return results;
    }


    /**
     * Prints a single-line summary of the trade with no trailing newline, so callers add their
     * own. A placeholder prints its expiry date and number, then delegates to the expiring trade's
     * print on the same line after "+->".
     */
    public void print( DataModel dm, PrintStream pw )
    {
        if ( isExpiration ) {
            pw.print( dm.format( tradeDate ) );
            pw.printf( " place holder for expiring trade (" + tradeNum + ")\n" );
            pw.print( "  +-> " );

            RealizableTrade t = expiringTrade;
            t.print( dm, pw );
            return;
        }

        String f;
        if ( filledQty != null ) {
            f = filledQty.toPlainString();
        }
        else {
            f = "NULL";
        }

        String o;
        if ( newOpenQty != null ) {
            o = newOpenQty.toPlainString();
        }
        else {
            o = "NULL";
        }

        pw.print( dm.format( tradeDate ) );
        pw.print( " " );
        pw.print( dm.format( entryDate ) );
        
        // Fixed-width columns: trade number left-aligned in 35 characters, account and instrument
        // IDs in 6 each, buy/sell left-aligned in 3, then the working open quantity and the filled
        // quantity right-aligned in 30.
        pw.printf( " %1$-35s %2$6d %3$6d %4$-3s %5$30s %6$30s",
                   tradeNum, tradeAcctNumID, instrument.getInstrID(), buySell, o, f );

        // Builds a comma-separated list of the flags that are set, for example " [IsTemp, Fee,
        // RT]"; nothing is printed when no flag applies. "<Tday" marks an existing trade.
        String s = "";
        if ( isTemp ) {
            s += "IsTemp";
        }
        if ( isTransferIn ) {
            if ( !s.isEmpty() ) {
                s += ", ";
            }
            s += "Xi";
        }
        if ( isTransferOut ) {
            if ( !s.isEmpty() ) {
                s += ", ";
            }
            s += "Xo";
        }

        if ( isFee ) {
            if ( !s.isEmpty() ) {
                s += ", ";
            }
            s += "Fee";
        }
        if ( lockedTradeAcctNumID != 0 ) {
            if ( !s.isEmpty() ) {
                s += ", ";
            }
            s += "Locked to: " + lockedTradeAcctNumID;
        }
        if ( complete ) {
            if ( !s.isEmpty() ) {
                s += ", ";
            }
            s += "complete";
        }
        if ( createdByRt ) {
            if ( !s.isEmpty() ) {
                s += ", ";
            }
            s += "RT";
        }

        if ( instrument.getContractDate() != null ) {
            if ( !s.isEmpty() ) {
                s += ", ";
            }
            s += "contractDate = " + dm.format( instrument.getContractDate() );
        }

        if ( instrument.getStrikePrice() != null ) {
            if ( !s.isEmpty() ) {
                s += ", ";
            }
            s += "strikePrice = " + instrument.getStrikePrice().toPlainString();
        }

        if ( instrument.getPutCall() != null ) {
            if ( !s.isEmpty() ) {
                s += ", ";
            }
            s += instrument.getPutCall();
        }

        if ( shouldRollup ) {
            if ( !s.isEmpty() ) {
                s += ", ";
            }
            s += "ShouldRollup";
        }
        if ( isTraderTrade ) {
            if ( !s.isEmpty() ) {
                s += ", ";
            }
            s += "TraderTrade";
        }

        if ( existingTrade ) {
            if ( !s.isEmpty() ) {
                s += ", ";
            }
            s += "<Tday";
        }
        
        if ( !s.isEmpty() ) {
            pw.print( " [" + s + "]" );
        }
    }


    /**
     * Column lists passed to the transaction's update so that only these columns are written:
     * OpenQty for OpenTrade, and price plus the two flags for MainTrade.
     */
    static String[] openTradeFields = new String[] {
        "OpenQty",
    };

    static String[] mainTradeFields = new String[] {
        "DecimalPrice",
        "IsTemp",
        "IsMissingBasis",
    };


    /**
     * Writes the whole session trade list back. Worker ranges only collect rollups into the shared
     * maps and key lists; the rollup trades are updated, the absorbed trades deleted and the
     * pre-session records completed on this thread once all workers have finished. Any failure,
     * including one reported by a worker, is logged and rethrown wrapped in a new
     * WorkflowException.
     */
    static void saveAll( final DataModel dm,
                         final RealizedTradesSession ssn,
                         final ArrayList<RealizableTrade> modifiedList )
        throws WorkflowException
    {
        // Maps each instrument-and-account key to the first in-session trade of its group, which
        // survives as the rollup trade.
        final HashMap<RollupRecord, RealizableTrade> rollupTradesDuringSession = new HashMap<RollupRecord, RealizableTrade>();
        final HashMap<RollupRecord, RollupRecord> rollupTradesPreSession = new HashMap<RollupRecord, RollupRecord>();
        // Parallel lists holding the OpenTrade, MainTrade and SubTrade IDs of each trade absorbed
        // into a rollup; an index refers to the same trade in all three because saveTrade appends
        // to them together under one lock.
        final ArrayList<Long> rollupKey1 = new ArrayList<Long>();
        final ArrayList<Long> rollupKey2 = new ArrayList<Long>();
        final ArrayList<Long> rollupKey3 = new ArrayList<Long>();

        PreparedStatement ps = null;
        ResultSet rs = null;
        // Holds one entry per queued range that has not yet finished; workers remove an entry and
        // notify, and the waiting loop below ends when the list is empty.
        final ArrayList<Integer> running = new ArrayList<Integer>();
        final ArrayList<WorkflowException> exs = new ArrayList<WorkflowException>();

        try {
            // Commits the session transaction before any range is written, so its pending work is
            // finished before saveTrade starts working on copies of it.
            ssn.getTransaction().commit();

            int n = 1;
            int mm = 1;
            int start = 0;
            // Lists of more than ten trades are split into five ranges of size/5 each, with the
            // last range taking the remainder. For example, with 23 trades mm = 4, giving ranges
            // 0-4, 4-8, 8-12, 12-16 and 16-23.
            if ( ssn.getRtList().size() > 10 ) {
                n = 5;
                mm = ssn.getRtList().size() / n;

                for( int i = 0; i < n; ++i ) {
                    final int ii = start;
                    final int end;

                    if ( i + 1 == n ) {
                        end = ssn.getRtList().size();
                    }
                    else {
                        end = start + mm;
                    }

                    final int iend = end;
                    // The entry is added before the work is queued, so the wait loop cannot see an
                    // empty list while a range is still pending.
                    synchronized( running ) {
                        running.add( ii );
                    }

                    ThreadPool.queueWork( new Runnable() {
                        @Override
                        public void run()
                        {
                            try {
                                log.info("Running save " + ii + " -> "+ iend);
                                saveTrade( dm, ssn, ii, iend, rollupTradesDuringSession, rollupTradesPreSession, rollupKey1, rollupKey2, rollupKey3 );

                                synchronized( running ) {
                                    log.info("Stopped: "+ii);
                                    // Entries are only counted, so removing index 0 rather than
                                    // this range's own start value is enough to record that one
                                    // range finished.
                                    running.remove( 0 );
                                    running.notify();
                                }
                            }
                            catch ( Exception ex ) {
                                log.error( "SNX: Unable to write open trades back to datbase", ex );
                                ssn.taskLog().println( "Error: Unable to write open trades back to database" );
                                ex.printStackTrace( ssn.taskLog() );
                                
                                // Failures are collected and not thrown from the worker thread;
                                // the worker still removes its entry so the waiting loop can
                                // finish.
                                synchronized( exs ) {
                                    exs.add( new WorkflowException( "senexException", 
                                                                    new Attribute[] { new Attribute( "Unable to write all open trades back to the database" ) }, 
                                                                    ex ) );
                                }

                                synchronized( running ) {
                                    running.remove( 0 );
                                    running.notify();
                                }
                            }
                        }
                    } );

                    start = end;
                }
            }
            else {
                // Small lists are saved on the calling thread in one range; running stays empty,
                // so the wait below returns at once.
                saveTrade( dm, ssn, 0, ssn.getRtList().size(), rollupTradesDuringSession, rollupTradesPreSession, rollupKey1, rollupKey2, rollupKey3 );
            }

            synchronized( running ) {
                while ( running.size() > 0 ) {
                    log.info("Running: "+ running.size());
                    try {
                        // A timed wait checks the count again at least once a second, and an
                        // interrupt only restarts the wait, so this loop always runs until every
                        // range has reported back.
                        running.wait( 1000 );
                    }
                    catch ( InterruptedException e ) {
                    }
                }
            }

            log.info("DONE WAITING");
            if ( exs.size() > 0 ) {
                // now just report the first exception
                throw exs.get( 0 );
            }

            // Turns each surviving in-session trade into a single rollup trade. The price is the
            // quantity-weighted average, computed to 20 decimal places. For example, 10 at 100
            // plus -4 at 105 gives 1420 / 14 = 101.42857…, a net open quantity of 6, and side "B".
            for ( Map.Entry<RollupRecord, RealizableTrade> m : rollupTradesDuringSession.entrySet() ) {
                RealizableTrade t = m.getValue();

                ssn.taskLog().println( "Rolling up " + t.tradeNum + ", runningQty = "
                                       + t.runningQty.toPlainString() + ", OpenQty = "
                                       + t.newOpenQty.toPlainString() );
                BigDecimal avgPrice;

                // A zero total quantity would make the division fail, so the first trade's own
                // price is used instead.
                if ( t.runningQty.compareTo( DataModel.zero ) == 0 ) {
                    avgPrice = t.singularPrice;
                }
                else {
                    avgPrice = t.runningPriceComp.divide( t.runningQty, 20, RoundingMode.HALF_UP );
                }

                ssn.taskLog().println("    avgPrice = "+ avgPrice.toPlainString());
                MainTrade mt = MainTradeFactory.instance().loadFromKeys( ssn.getTransaction(), t.mainTradeID );
                mt.setDecimalPrice( avgPrice );
                mt.setDisplayPrice( avgPrice.toPlainString() );

                mt.setIsTemp( false );
                mt.setTraderTrade( false );

                mt.setIsMissingBasis( false );
                mt.setFilledQty( t.newOpenQty );

                mt.setBuySell( t.newOpenQty.compareTo( DataModel.zero ) > 0 ? "B" : "S" );
                // The rollup trade is dated one millisecond before the current process time, so it
                // falls within this session's window and is still below the cutoff that load uses
                // next time.
                mt.setTradeDate( new Timestamp( ssn.getCurProcessTime().getTime() - 1 ) );
                mt.setEntryDate( new Timestamp( ssn.getCurProcessTime().getTime() - 1 ) );
                
                ssn.getTransaction().update( mt );

                // The survivor's OpenTrade row is updated to the net open quantity; only the
                // OpenQty column is written.
                OpenTrade ot = OpenTradeFactory.instance().openForUpdate( t.openTradeID );
                ot.setOpenQty( t.newOpenQty );
                ssn.getTransaction().update( ot, openTradeFields );

                ssn.taskLog().println("Updating rollup trade:");
                mt.print( ssn.taskLog() );
                ssn.taskLog().println();

                ssn.rollupTradesCreated += 1;

            }

            // Deletes the MainTrade, SubTrade and OpenTrade rows of every trade folded into a
            // rollup trade, using the IDs collected in the three parallel lists.
            for ( int i = 0; i < rollupKey1.size(); ++i ) {
                ssn.tradesRolledUp += 1;

                long openTradeID = rollupKey1.get( i );
                long mainTradeID = rollupKey2.get( i );
                long subTradeID = rollupKey3.get( i );

                MainTrade mt = (MainTrade)MainTradeFactory.instance().openForUpdate(mainTradeID);
                ssn.getTransaction().delete( mt );
                
                SubTrade su = (SubTrade)SubTradeFactory.instance().openForUpdate(subTradeID);
                ssn.getTransaction().delete( su );

                OpenTrade ot = OpenTradeFactory.instance().openForUpdate( openTradeID );
                ssn.getTransaction().delete( ot );
            }

            ssn.taskLog().println("\nComplete pre-session trades");
            // Pre-session rollup records were only filled during the save; each one finishes its
            // own rollup here, after the in-session rollups and deletions have been applied.
            for ( Map.Entry<RollupRecord, RollupRecord> r : rollupTradesPreSession.entrySet() ) {
                r.getValue().completeRollup( dm, ssn );
            }
        }
        catch ( SQLException | DAOException | WorkflowException ex ) {
            log.error( "SNX: Unable to write open trades back to datbase", ex );
            ssn.taskLog().println( "Error: Unable to write open trades back to database" );
            ex.printStackTrace( ssn.taskLog() );

            throw new WorkflowException( "senexException",
                                         new Attribute[]{ new Attribute( "Unable to write all open trades back to the database" ) },
                                         ex );
        }
        finally {
            if ( ps != null ) {
                try {
                    ps.close();
                }
                catch ( SQLException e ) {
                }
            }
        }
    }


    /**
     * Saves the trades at indexes s (inclusive) to e (exclusive) of the session list within its
     * own copy of the session transaction, which is committed once after the whole range and
     * closed in every case. Each trade is placed in exactly one case: a pre-session rollup,
     * removal of a fully closed trade, an in-session rollup, or an ordinary update. Rollups are
     * only collected here; saveAll applies them once every range has finished.
     */
    static void saveTrade( DataModel dm, final RealizedTradesSession ssn, 
                           int s, int e,
                           final HashMap<RollupRecord, RealizableTrade> rollupTradesDuringSession,
                           final HashMap<RollupRecord, RollupRecord> rollupTradesPreSession,
                           final ArrayList<Long> rollupKey1,
                           final ArrayList<Long> rollupKey2,
                           final ArrayList<Long> rollupKey3 )
        throws WorkflowException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        DbTransaction t = ssn.getTransaction().copy();

        try {
            for ( int i = s; i < e; ++i ) {
                RealizableTrade r = ssn.getRtList().get( i );

                // Expiration placeholders have no database rows, so they are never saved.
                if ( r.isExpiration ) {
                    continue;
                }
                
                // IDs of -1 are resolved by TradeNum from the first matching row; if no row
                // matches, the ID stays -1.
                if ( r.openTradeID == -1 ) {
                    ps = t.getConnection().prepareStatement( "SELECT ID FROM OpenTrade WHERE TradeNum = ?" );
                    ps.setString( 1, r.tradeNum );
                    
                    rs = ps.executeQuery();
                    if ( rs.next() ) {
                        r.openTradeID = rs.getLong(1);
                    }
                    rs.close();
                    ps.close();
                }

                if ( r.mainTradeID == -1 ) {
                    ps = t.getConnection().prepareStatement( "SELECT ID FROM MainTrade WHERE TradeNum = ?" );
                    ps.setString( 1, r.tradeNum );
                    
                    rs = ps.executeQuery();
                    if ( rs.next() ) {
                        r.mainTradeID = rs.getLong(1);
                    }
                    rs.close();
                    ps.close();
                }

                if ( r.subTradeID == -1 ) {
                    ps = t.getConnection().prepareStatement( "SELECT ID FROM SubTrade WHERE TradeNum = ?" );
                    ps.setString( 1, r.tradeNum );
                    
                    rs = ps.executeQuery();
                    if ( rs.next() ) {
                        r.subTradeID = rs.getLong(1);
                    }

                    rs.close();
                    ps.close();
                }

                
                ssn.taskLog().print( "\nSaving: " );
                r.print( dm, ssn.taskLog() );
                ssn.taskLog().println();
                
                // Trades marked for rollup are grouped by instrument and account; the first trade
                // seen for a key becomes the record itself, and every trade, including that first
                // one, is then folded in through rollup.
                if ( r.shouldRollup ) {
                    // collect into the pre-session rollup record for this instrument and account
                    RollupRecord rx = new RollupRecord( r.instrument, r.tradeAcctNumID );

                    RollupRecord existing;
                    // The inner block locks the same map again, which Java allows; the lookup, the
                    // insert and the rollup call all happen under this one lock, so two workers
                    // cannot create separate records for the same key.
                    synchronized( rollupTradesPreSession ) {
                        existing = rollupTradesPreSession.get( rx );
                    if ( existing == null ) {
                        existing = rx;
                        ssn.taskLog().println( "    Created new rollup record entry (" + r.tradeNum + ")" );
                        synchronized( rollupTradesPreSession ) {
                            rollupTradesPreSession.put( rx, rx );
                        }
                    }
                    ssn.taskLog().println( "    Rolling up pre-session (" + r.tradeNum + ")");
                    existing.rollup( r );
                    }
                }
                else if ( r.newOpenQty.compareTo( BigDecimal.ZERO ) == 0 ) {
                    if ( r.forceSave ) {
                        MainTrade mt = MainTradeFactory.instance().openForUpdate( r.mainTradeID );
                        mt.setDecimalPrice( r.decimalPrice );
                        mt.setIsTemp( false );
                        mt.setIsMissingBasis( r.isMissingBasis );

                        t.update( mt, mainTradeFields );
                        ssn.taskLog().println( "mt modified " + r.tradeNum );
                    }

                    ssn.taskLog().println( "removed " + r.tradeNum );
                    OpenTrade ot = OpenTradeFactory.instance().openForUpdate( r.openTradeID );
                    t.delete( ot );
                    // The session counters are shared by all worker ranges, so each increment
                    // locks the session object.
                    synchronized( ssn ) {
                        ssn.tradesRemoved += 1;
                    }
                }
                else if ( r.createdByRt && r.newOpenQty.compareTo( r.openQty ) == 0 ) {
                    ssn.taskLog().println( "Found trade to roll-up: " + r.tradeNum );
                    r.print( dm, ssn.taskLog() );
                    ssn.taskLog().println();
                    
                    RollupRecord rx = new RollupRecord( r.instrument, r.tradeAcctNumID );

                    RealizableTrade rt;
                    synchronized( rollupTradesDuringSession ) {
                        rt = rollupTradesDuringSession.get( rx );

                    // The absolute quantity weights the price so that buys and sells both count
                    // towards the average, while newOpenQty keeps the sign to produce the net
                    // position.
                    BigDecimal qAbs = r.newOpenQty.abs();                                        
                    if ( qAbs.compareTo( DataModel.zero ) == 0 ) {
                        ssn.taskLog().println( "ERROR: zero quantity trade is not likely" );
                    }

                    // Later trades for the same key add to the survivor's running sums, and their
                    // three IDs are queued so that saveAll can delete their rows.
                    if ( rt != null ) {
                        ssn.taskLog().println( "    rolling into existing: "+ rt.tradeNum );

                        // roll it up
                        rt.runningPriceComp = rt.runningPriceComp.add( r.decimalPrice.multiply( qAbs ).
                                                                       setScale(20, RoundingMode.HALF_UP )
                                                                       );
                        
                        rt.runningQty = rt.runningQty.add( qAbs );
                        rt.newOpenQty = rt.newOpenQty.add( r.newOpenQty );

                        synchronized( rollupKey1 ) {
                            rollupKey1.add( r.openTradeID );
                            rollupKey2.add( r.mainTradeID );
                            rollupKey3.add( r.subTradeID );
                        }

                    }
                    else {
                        // The first trade for the key becomes the survivor and starts the running
                        // sums from its own price and quantity.
                        ssn.taskLog().println( "    this was the first one" );
                        synchronized( rollupTradesDuringSession ) {
                            rollupTradesDuringSession.put( rx, r );
                        }
                        r.runningPriceComp = r.decimalPrice.multiply( qAbs );
                        r.runningQty = qAbs;
                        r.singularPrice = r.decimalPrice;
                    }
                    }
                }
                else {
                    if ( r.forceSave ) {
                        MainTrade mt = MainTradeFactory.instance().openForUpdate( r.mainTradeID );
                        mt.setDecimalPrice( r.decimalPrice );
                        mt.setIsTemp( false );
                        mt.setIsMissingBasis( r.isMissingBasis );

                        t.update( mt, mainTradeFields );
                        ssn.taskLog().println( "saved " + r.tradeNum );
                    }
                    
                    // Only the OpenQty column is written, and only when the working quantity
                    // differs from the loaded one; for example, a trade loaded at 10 and left at
                    // 10 is not touched.
                    if ( r.newOpenQty.compareTo( r.openQty ) != 0 ) {
                        OpenTrade ot = OpenTradeFactory.instance().openForUpdate( r.openTradeID );
                        ot.setOpenQty( r.newOpenQty );
                        t.update( ot, openTradeFields );
                        synchronized( ssn ) {
                            ssn.tradesUpdated += 1;
                        }
                        ssn.taskLog().println( "updated " + r.tradeNum );
                    }
                }
            }
            // The whole range is committed in one step; if any statement fails first, nothing from
            // this range is committed and the error is rethrown wrapped.
            t.commit();
        }
        catch ( SQLException | WorkflowException  ex ) {
            log.error( "SNX: Unable to write open trades back to datbase", ex );
            ssn.taskLog().println( "Error: Unable to write open trades back to database" );
            ex.printStackTrace( ssn.taskLog() );

            throw new WorkflowException( "senexException",
                                         new Attribute[]{ new Attribute( "Unable to write all open trades back to the database" ) },
                                         ex );
        }
        finally {
            try {
                if ( ps != null ) {
                    ps.close();
                }
            }
            catch ( SQLException ex ) {
            }
            // The copied transaction is closed whether or not the commit happened.
            t.close();
        }
    }
}
