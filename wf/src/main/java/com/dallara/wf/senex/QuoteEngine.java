/*
 * Supplies prices for instruments and currencies at a given millisecond time, backed by an
 * in-memory list of quotes per instrument kept in time order. notifyTiming clears and bulk-loads
 * that cache from the Quote table for a processing window, and reloads the stable-coin list.
 * getCurrencyQuote maps a currency to its instrument and hands off to getInstrumentQuote.
 * getInstrumentQuote tries, in order: stable coins, the previous answer, searchCache, the records
 * of earlier database lookups, and finally a widening database search, writing audit entries for
 * inaccurate or missing quotes. Entries poked into the cache before a notifyTiming call are lost,
 * because that call clears the cache first.
 */
package com.dallara.wf.senex;

import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.Instrument;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.dbtools.Dt;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class QuoteEngine {


    public static Log log = LogFactory.getLog(DataModelImpl.class);
    private final DataModel dm;

    /**
     * Instrument IDs read in notifyTiming whose StableCoinOfCurrency is the default currency;
     * getInstrumentQuote prices them at one without any lookup. Empty until notifyTiming has run.
     */
    private final ArrayList<Integer> stableCoins = new ArrayList<>();

    static final boolean debug = false;
    public static boolean unitTest=false;

    /**
     * Last answer given from the cache by getInstrumentQuote, read and written under the instance
     * lock, so an identical repeated request skips the list search.
     */
    private long lastTradeTime = 0;
    private Instrument lastInstrID = null;
    private BigDecimal lastPrice = null;

    /**
     * Counters for the periodic log line in getInstrumentQuote; errors counts answers served from
     * the missed records and is not logged.
     */
    private int fastHits = 0;
    private int hits = 0;
    private int misses = 0;
    private int errors = 0;
    private int calls = 0;

    /**
     * One quote point: time is the millisecond key the lists are ordered by, price its value;
     * actual and inaccurate are only filled for entries in missed, where actual is the time the
     * database row really had.
     */
    class Co {
        long time;
        long actual;
        BigDecimal price;
        boolean inaccurate = false;

        @Override
        public boolean equals(Object o) {
            // Equality on time alone lets replaceQuoteCache remove an entry using a bare template
            // that holds only the time.
            return time == ((Co) o).time;
        }
    }

    /**
     * Per-instrument lists in ascending time order, with at most one entry per time, since every
     * insert goes through a binary search that skips times already present. A list is only created
     * right before an insert, so none is empty, which searchCache relies on when it reads the
     * first element.
     */
    private final HashMap<Instrument, ArrayList<Co>> cache = new HashMap<>();
    /**
     * Per-instrument records of database lookups keyed by the requested time, with the row's real
     * time and the inaccuracy flag; cleared whenever notifyTiming reloads the cache.
     */
    private final HashMap<Instrument, ArrayList<Co>> missed = new HashMap<>();

    public QuoteEngine(DataModel dm) {
        this.dm = dm;
    }

    /**
     * Orders entries by ascending time for binarySearch and sort; it agrees with Co.equals, which
     * also compares time only.
     */
    static class CoComp implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            Co c1 = (Co) o1;
            Co c2 = (Co) o2;
            if (c1.time < c2.time)
                return -1;
            else if (c1.time > c2.time)
                return 1;
            else
                return 0;
        }
    }

    CoComp comp = new CoComp();

    /**
     * Inserts at the point binarySearch reports, so the list stays ordered. If the time already
     * exists nothing changes and the first price poked for a time wins; replaceQuoteCache removes
     * the old entry first to get a different result.
     */
    public synchronized void pokeCache(Instrument instrID, Timestamp time, BigDecimal price) {
        Co co = new Co();
        co.price = price;
        co.time = time.getTime();
        ArrayList<Co> coList = cache.get(instrID);
        if (coList == null) {
            log.info("QUOTE: poke cache encountered no existing instrument list for " + instrID);
            cache.put(instrID, coList = new ArrayList<>());
        }
        int index = Collections.binarySearch(coList, co, comp);
        if (index < 0) {
            // A negative search result encodes the insertion point as -(point) - 1; for example -3
            // means insert at index 2.
            index = -index - 1;
            coList.add(index, co);
        }
    }

    /**
     * replace the cached quote for all values matching instrID and quoteTime.
     *
     * @param instrID the instrument ID
     * @param time    the quote time
     */
    public synchronized void replaceQuoteCache(int instrID, Timestamp time, BigDecimal price) {
        // The key carries only the instrument ID, the same shape getCurrencyQuote uses when it
        // prices a currency.
        Instrument key = new Instrument(instrID, null, null, null);
        ArrayList<Co> coList = cache.get(key);
        if (coList != null) {
            Co template = new Co();
            template.time = time.getTime();
            // Drops any entry with the same time so the pokeCache call below stores the new price
            // instead of keeping the old one.
            coList.remove(template);
        }
        pokeCache(key, time, price);
    }

    /**
     * Call this after you've finished poking new quotes into the quote cache, to make sure things are sorted up
     * correctly
     */
    public synchronized void resortCache() {
        for (Map.Entry<Instrument, ArrayList<Co>> entry : cache.entrySet()) {
            // pokeCache already keeps each list ordered, so for lists built only through it this
            // sort leaves the order unchanged.
            Collections.sort(entry.getValue(), comp);
        }
    }

    /**
     * called when a new date range that we care about is entered. This gives us a triggering point
     * to load the entire cache at once.
     *
     * @param lastProcessTime
     * @param curProcessTime
     */
    public void notifyTiming(Date lastProcessTime, Date curProcessTime, int instrID) {
        log.info("CACHE notify timging");
        // The whole cache is cleared before reading, so after this overload only the given
        // instrument's quotes remain, and if the query fails the cache stays empty or partly
        // filled.
        cache.clear();
        Connection quoteConn = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            quoteConn = dm.getQuoteConnector().getPoolConnection();
            stmt = quoteConn.prepareStatement("SELECT ExchID, InstrID, ContractDate, StrikePrice, PutCall, " +
                    "`Timestamp`, Price FROM Quote WHERE `Timestamp` >= ? and `Timestamp` <= ? AND ContractDate IS NULL and InstrID = ?");
            //subtract a small fudge factor so ensure that we get quotes from just before this
            stmt.setTimestamp(1, new Timestamp(lastProcessTime.getTime() - 100 * 3600));
            // Both ends are padded by 100 * 3600 = 360,000 ms, six minutes, which is wider than
            // the five-minute tolerance searchCache allows beyond the first or last entry.
            stmt.setTimestamp(2, new Timestamp(curProcessTime.getTime() + 100 * 3600));
            stmt.setInt(3, instrID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row's key is built from InstrID, ContractDate, StrikePrice and PutCall; the
                // query requires ContractDate IS NULL, so every loaded key has a null contract
                // date.
                Instrument thisInstrID = new Instrument(rs.getInt(2), rs.getTimestamp(3), rs.getBigDecimal(4), rs.getString(5));
                pokeCache(thisInstrID, rs.getTimestamp(6), rs.getBigDecimal(7));
            }
            stmt.close();
            rs.close();
            resortCache();
            // missed is cleared together with the cache so database answers recorded for an
            // earlier window are not reused.
            missed.clear();

            //also load the stable coins list

            conn = dm.getConnector().getPoolConnection();
            // The stable-coin list is rebuilt from scratch for the current default currency; a
            // failure partway leaves it empty or partial.
            stableCoins.clear();
            stmt = conn.prepareStatement("SELECT ID FROM InstrMaster WHERE StableCoinOfCurrency = ?");
            stmt.setInt(1, dm.getDefaultCurrency());
            rs = stmt.executeQuery();
            while (rs.next()) {
                stableCoins.add(rs.getInt(1));
            }
            log.info("Stable coins are now: ");
            for (int id : stableCoins) {
                log.info("    " + id);
            }
        } catch (SQLException e) {
            // Errors are logged, not rethrown, so callers get no signal; later lookups then go to
            // the database path.
            log.error("Unexpected exception loading price cache", e);
        } catch (Throwable e) {
            log.error("Unexpected exception loading price cache", e);
        } finally {
            if (quoteConn != null) dm.getQuoteConnector().returnConnection(quoteConn);
            if (conn != null) dm.getConnector().returnConnection(conn);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignored) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Same steps as the overload above, but loads quotes of every instrument with no contract date
     * inside the padded window.
     */
    public void notifyTiming(Date lastProcessTime, Date curProcessTime) {
        log.info("CACHE notify timging");
        cache.clear();
        Connection quoteConn = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            quoteConn = dm.getQuoteConnector().getPoolConnection();
            stmt = quoteConn.prepareStatement("SELECT ExchID, InstrID, ContractDate, StrikePrice, PutCall, " +
                    "`Timestamp`, Price FROM Quote WHERE `Timestamp` >= ? and `Timestamp` <= ? AND ContractDate IS NULL");
            //subtract a small fudge factor so ensure that we get quotes from just before this
            stmt.setTimestamp(1, new Timestamp(lastProcessTime.getTime() - 100 * 3600));
            stmt.setTimestamp(2, new Timestamp(curProcessTime.getTime() + 100 * 3600));
            rs = stmt.executeQuery();
            while (rs.next()) {
                Instrument instrID = new Instrument(rs.getInt(2), rs.getTimestamp(3), rs.getBigDecimal(4), rs.getString(5));
                pokeCache(instrID, rs.getTimestamp(6), rs.getBigDecimal(7));
            }
            stmt.close();
            rs.close();
            resortCache();
            missed.clear();

            //also load the stable coins list

            conn = dm.getConnector().getPoolConnection();
            stableCoins.clear();
            stmt = conn.prepareStatement("SELECT ID FROM InstrMaster WHERE StableCoinOfCurrency = ?");
            stmt.setInt(1, dm.getDefaultCurrency());
            rs = stmt.executeQuery();
            while (rs.next()) {
                stableCoins.add(rs.getInt(1));
            }
            log.info("Stable coins are now: ");
            for (int id : stableCoins) {
                log.info("    " + id);
            }
        } catch (SQLException e) {
            log.error("Unexpected exception loading price cache", e);
        } catch (Throwable e) {
            log.error("Unexpected exception loading price cache", e);
        } finally {
            if (quoteConn != null) dm.getQuoteConnector().returnConnection(quoteConn);
            if (conn != null) dm.getConnector().returnConnection(conn);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignored) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Search the in-memory quote cache looking for a matching quote. If we find one, return it. Else return null
     */
    public BigDecimal searchCache(long tradeTime, Instrument instrID) {
        // Returns null for an instrument with no list; callers treat null as a cache miss.
        ArrayList<Co> coList = cache.get(instrID);
        if (coList == null)
            return null;
        // Outside the list's span a quote is accepted only within 300 * 1000 ms, five minutes, of
        // the nearest end: with a first entry at 10:00:00, a request at 09:56:00 gets its price
        // and one at 09:54:00 gets null.
        int hi = coList.size() - 1;
        int lo = 0;
        //first check the boundary conditions
        if (tradeTime < coList.get(0).time) {
            //out of range of the data we have
            if (coList.get(0).time - tradeTime > 300 * 1000)
                return null;
            return coList.get(0).price;
        } else if (tradeTime > coList.get(hi).time) {
            if (tradeTime - coList.get(hi).time > 300 * 1000)
                return null;
            return coList.get(hi).price;
        }

        //else binary search the list to find the closest time, then return that. We do this manually
        //because we are very lazy and don't want to set up an object with just a long in it to use for comparison
        while (lo <= hi) {
            // Plain binary search on time. Without an exact match it ends with hi = lo - 1, hi on
            // the last entry before tradeTime and lo on the first after it; both are in range
            // because the checks above already handled times outside the list.
            int mid = (hi + lo) / 2;
            long tMid = coList.get(mid).time;
            if (tradeTime < tMid) {
                hi = mid - 1;
            } else if (tradeTime > tMid) {
                lo = mid + 1;
            } else {
                return coList.get(mid).price;
            }
        }
        Co use;
        //if we didn't find an exact match, choose the one that is closer to us.
        if (coList.get(lo).time - tradeTime < (tradeTime - coList.get(hi).time)) {
            use = coList.get(lo);
        } else
            use = coList.get(hi);
        return use.price;
    }

    public BigDecimal getCurrencyQuote(Session ssn, int wfStepInstID, long lTime,
                                       int liCurrencyID) throws WorkflowException {

        // An unknown currency, or one mapped to instrument ID 0, is audited as an error and priced
        // with the large sentinel below instead of throwing or returning null.
        CurrencyMaster curr = dm.getCurrencyLookup().lookup(liCurrencyID);
        if (curr == null) {
            log.info("QUOTE: getCurrencyQuote for currency " + liCurrencyID + " failed. Currency does not exist");
            AuditEntry auditEntry =
                    AuditEntry.create(ssn,
                            AuditEntry.TYPE_EOD,
                            AuditEntry.SV_ERROR,
                            0,
                            wfStepInstID,
                            AuditEntry.C_QUOTE_NOCURRENCY,
                            "Unable to lookup currency " + liCurrencyID + " in CurrencyMaster");
            auditEntry.setAttachType(AuditEntry.ATTACH_CURRENCY);
            auditEntry.setAttachTo("" + liCurrencyID);
            dm.addAudit(auditEntry);

            //sentinel price for a currency that cannot be resolved
            return new BigDecimal("9999999999.99999999999999999999");
        }
        //if this currency doesn't have an assigned instrument, it's just plain missing
        if (curr.getInstrID() == 0) {
            log.info("QUOTE: getCurrencyQuote for currency " + liCurrencyID + " failed. Currency does not exist");
            AuditEntry auditEntry =
                    AuditEntry.create(ssn,
                            AuditEntry.TYPE_EOD,
                            AuditEntry.SV_ERROR,
                            0,
                            wfStepInstID,
                            AuditEntry.C_QUOTE_NOINSTRUMENT,
                            "Currency " + liCurrencyID + " could not be mapped to an instrument");
            auditEntry.setAttachType(AuditEntry.ATTACH_INSTRUMENT);
            auditEntry.setAttachTo("" + curr.getInstrID());
            dm.addAudit(auditEntry);

            //sentinel price for a currency that cannot be resolved
            return new BigDecimal("9999999999.99999999999999999999");
        }
        //if this currency is the base currency, then the conversion factor is obviously one
        if (curr.isIsBaseCCY()) {
            // The base currency converts at one with no lookup.
            return DataModel.one;
        }

        //if this currency is a stable coin of the defaulte currency, then the conversion factor is one
        InstrMaster instr = dm.getInstrument(curr.getInstrID());
        // An instrument that is a stable coin of the default currency also converts at one here,
        // even before notifyTiming has filled stableCoins.
        if (instr != null) {
            if (instr.getStableCoinOfCurrency() == dm.getDefaultCurrency()) {
                return DataModel.one;
            }
        }

        //we're good, so query for the underlying instrument
        Instrument instrForCurrency =
                new Instrument(curr.getInstrID(),
                        null, null, null);
        // Other currencies are priced through the plain instrument key with no contract date,
        // strike or put/call.
        return getInstrumentQuote(ssn,
                wfStepInstID,
                lTime,
                instrForCurrency);
    }

    public BigDecimal getInstrumentQuote(Session ssn, int wfStepInstID,
                                         long lTime,
                                         Instrument instrID) throws WorkflowException {
        Connection quoteConn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BigDecimal price = null;
        if (instrID.getInstrID() == 5372) {
            log.info("XXXX: SRM_LOKCED lookup from ", new Exception());
        }
        // Stable coins are answered before any counter or cache field is touched.
        if (stableCoins.contains(instrID.getInstrID())) {
            return DataModel.one;
        }
        // calls is incremented on each pass, so the counters are logged when it reaches 9999,
        // 19999 and so on.
        if (calls++ % 10000 == 9999) {
            log.info("QUOTE: fastHits = " + fastHits + ", hits = " + hits + ", misses = " + misses);
        }
        //check the fast path (will catch repeated calls)
        synchronized (this) {
            // The fast path needs the same time and an equal instrument; lastInstrID is null until
            // the first cache hit.
            if (lTime == lastTradeTime && lastInstrID != null && instrID.equals(lastInstrID)) {
                ++fastHits;
                return lastPrice;
            }
        }

        //second line of search is doing a local cache lookup - this is done by searchCache
        price = searchCache(lTime, instrID);
        if (price != null) {
            ++hits;
            synchronized (this) {
                // Only cache hits update these fields; database answers are not stored in them.
                lastTradeTime = lTime;
                lastInstrID = instrID;
                lastPrice = price;
            }
            return price;
        }
        ++misses;

        //attempt to match against records that we've already noted as missing. If that doesn't find anything,
        //fall back to querying the DB
        synchronized (missed) {
            // Only an exact match on the requested time counts here; it returns the earlier
            // database answer and repeats the inaccuracy warning when that answer was flagged.
            ArrayList<Co> coList = missed.get(instrID);
            if (coList != null) {
                for (Co missedCo : coList) {
                    if (missedCo.time == lTime) {
                        ++errors;
                        if (missedCo.inaccurate) {
                            AuditEntry auditEntry =
                                    AuditEntry.create(ssn,
                                            AuditEntry.TYPE_EOD,
                                            AuditEntry.SV_WARNING,
                                            0,
                                            wfStepInstID,
                                            AuditEntry.C_QUOTE_INACCURATE,
                                            "Inaccurate quote for " + instrID + " on or around " + dm.format(new java.sql.Date(lTime)) +
                                                    " actual time " + dm.format(new java.sql.Date(missedCo.actual)));
                            auditEntry.setAttachType(AuditEntry.ATTACH_INSTRUMENT);
                            auditEntry.setAttachTo("" + instrID.getInstrID());
                            dm.addAudit(auditEntry);
                        }
                        log.info("QUOTE:    returning " + missedCo.price.toPlainString() + ", actual time found: " + dm.format(new java.sql.Date(missedCo.actual)));
                        return missedCo.price;
                    }
                }
            }
        }

        //the timing interval is widened by a factor of five on each attempt
        try {
            quoteConn = dm.getQuoteConnector().getPoolConnection();

            //attempt to find a quote, widening out the interval each time
            for (long timingInterval = 1; timingInterval < (365 * 24 * 60 / 10); timingInterval *= 5) {
                Timestamp t1 = new Timestamp(lTime - timingInterval * 12 * 60 * 1000);
                Timestamp t2 = new Timestamp(lTime + timingInterval * 12 * 60 * 1000);
                log.info("QUOTE: trying for quote for " + dm.instrumentToString(instrID) + " at " + dm.format(new java.sql.Date(lTime)));
                log.info("QUOTE:    t1 = " + dm.format(t1) + ", t2 = " + dm.format(t2));
                StringBuilder sb = new StringBuilder();
                // In unit-test mode the column name is unquoted and DATEDIFF replaces
                // TIMESTAMPDIFF in the ordering.
                if (unitTest) { //special case for unit testing
                    sb.append("SELECT Price, Timestamp FROM Quote WHERE");
                } else {
                    sb.append("SELECT Price, `Timestamp` FROM Quote WHERE");
                }
                Dt.append(sb, "InstrID", instrID.getInstrID(), false);
                Dt.append(sb, "ContractDate", instrID.getContractDateAsTimestamp(), true);
                Dt.append(sb, "StrikePrice", instrID.getStrikePrice(), true);
                Dt.append(sb, "PutCall", instrID.getPutCall(), true);
                if (unitTest) {
                    sb.append(" AND Timestamp > ? AND Timestamp < ?" +
                            " ORDER BY ABS(DATEDIFF(Timestamp, ?)) LIMIT 1");
                } else {

                    // Ordering by absolute microsecond distance from the requested time with LIMIT
                    // 1 returns the single nearest quote inside the window; both window ends are
                    // exclusive.
                    sb.append(" AND `Timestamp` > ? AND `Timestamp` < ?" +
                            " ORDER BY ABS(TIMESTAMPDIFF(MICROSECOND, `Timestamp`, ?)) LIMIT 1");
                }
                stmt = quoteConn.prepareStatement(sb.toString());


                // Parameters are bound in the same order as the Dt.append calls above, each behind
                // a Dt.notNull check, followed by the two window ends and the reference time for
                // the ordering.
                int index = 1;
                if (Dt.notNull(instrID.getInstrID()))
                    stmt.setInt(index++, instrID.getInstrID());
                if (Dt.notNull(instrID.getContractDateAsTimestamp()))
                    stmt.setTimestamp(index++, instrID.getContractDateAsTimestamp());
                if (Dt.notNull(instrID.getStrikePrice()))
                    stmt.setBigDecimal(index++, instrID.getStrikePrice());
                if (Dt.notNull(instrID.getPutCall()))
                    stmt.setString(index++, instrID.getPutCall());
                stmt.setTimestamp(index++, t1);
                stmt.setTimestamp(index++, t2);
                stmt.setTimestamp(index++, new Timestamp(lTime));
                rs = stmt.executeQuery();
                if (rs.next()) {
                    price = rs.getBigDecimal(1);
                    Timestamp t = rs.getTimestamp(2);
                    Co co = new Co();
                    co.price = price;
                    // The answer is cached under the requested time, not the row's time, so a
                    // later searchCache call for this time finds it as an exact match.
                    co.time = lTime;
                    synchronized (this) {
                        ArrayList<Co> coList = cache.get(instrID);
                        if (coList == null) {
                            cache.put(instrID, coList = new ArrayList<>());
                        }
                        int index2 = Collections.binarySearch(coList, co, comp);
                        if (index2 < 0) {
                            index2 = -index2 - 1;
                            coList.add(index2, co);
                        }
                    }

                    log.info("QUOTE:    returning " + price.toPlainString() + ", actual time found: " + dm.format(t));
                    co = new Co();
                    synchronized (missed) {
                        ArrayList<Co> coList2 = missed.get(instrID);
                        if (coList2 == null) {
                            missed.put(instrID, coList2 = new ArrayList<>());
                        }
                        co.price = price;
                        co.time = lTime;
                        co.actual = t.getTime();
                        // More than 300,000 ms, five minutes, between requested and found time
                        // flags the quote inaccurate, the same tolerance searchCache applies at
                        // the list ends.
                        co.inaccurate = Math.abs(co.time - co.actual) > 300 * 1000;
                        coList2.add(co);
                    }

                    if (co.inaccurate)
                    {
                        AuditEntry auditEntry =
                                AuditEntry.create(ssn,
                                        AuditEntry.TYPE_EOD,
                                        AuditEntry.SV_WARNING,
                                        0,
                                        wfStepInstID,
                                        AuditEntry.C_QUOTE_INACCURATE,
                                        "Inaccurate quote for " + instrID + " on or around " + dm.format(new java.sql.Date(lTime)) +
                                                " actual time " + dm.format(new java.sql.Date(co.actual)));
                        auditEntry.setAttachType(AuditEntry.ATTACH_INSTRUMENT);
                        auditEntry.setAttachTo("" + instrID.getInstrID());
                        dm.addAudit(auditEntry);
                    }
                    // Returning here leaves rs, stmt and the connection to the finally block.
                    return price;
                }
                // Closed on each pass because the next attempt reassigns stmt and rs.
                rs.close();
                stmt.close();
            }
            log.info("QUOTE: no quote, failed");
        } catch (SQLException ex) {
            // A database error is logged and ends the search; the method then continues to the
            // missing-quote handling below.
            log.error("Error looking up quote: ", ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignored) {
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignored) {
                }
            }
            if (quoteConn != null) dm.getQuoteConnector().returnConnection(quoteConn);
        }
        if (price != null) {
            log.info("Quote: " + price.toPlainString());
        }

        // price is still null after all seven windows came up empty or an error ended the search
        // early; this is audited as a missing quote and null is returned, unlike the sentinel
        // getCurrencyQuote returns.
        if (price == null) {
            AuditEntry auditEntry =
                    AuditEntry.create(ssn,
                            AuditEntry.TYPE_EOD,
                            AuditEntry.SV_WARNING,
                            0,
                            wfStepInstID,
                            AuditEntry.C_QUOTE_MISSING,
                            "Missing quote for " + instrID + " on or around " + dm.format(new java.sql.Date(lTime)));
            auditEntry.setAttachType(AuditEntry.ATTACH_INSTRUMENT);
            auditEntry.setAttachTo(("" + instrID.getInstrID()));
            dm.addAudit(auditEntry);

            log.info("QUOTE: Missing quote for " + instrID.toString());
            return null;
        } else
            return price;
    }
}
