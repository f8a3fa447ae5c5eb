/*
 * Marks the open positions of one trading account to market between two processing times and posts
 * the change as journal entries. markToMarket first loads override prices from AltProcessData. It
 * then reads each trade's last NativeGain from StaticOpen and joins the current StaticOpen rows to
 * MainTrade. Each trade is priced through getPrice, which tries the alt price, then the run's
 * cache, then a data model quote, and the posted amount is the new gain minus the last. It then
 * updates StaticOpen, inserts balancing GeneralLedger rows through the session transaction, stores
 * the prices used as SettlePrice rows, and finally reverses the last gain of trades that left
 * StaticOpen. getGLAcct supplies the ledger key map from the instrument type and the sign of the
 * quantity.
 */
package com.dallara.wf.senex.m2m;

import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.GLKeyMap;
import com.senex.tableObj.GeneralLedger;
import com.senex.tableObj.GeneralLedgerFactory;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.InstrTypeMaster;
import com.senex.tableObj.Instrument;
import com.senex.tableObj.SettlePrice;
import com.senex.tableObj.SettlePriceFactory;
import com.senex.tableObj.StaticOpen;
import com.senex.tableObj.StaticOpenFactory;
import com.dallara.situate.Attribute;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.AuditEntry;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.GLKeyMapLookup;
import com.dallara.wf.senex.Price;
import com.dallara.wf.senex.Session;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only the data model as state; every markToMarket call builds its own price maps and record
 * lists, so nothing from one run carries into the next.
 */
public class M2MEngineImpl implements M2MEngine
{
    private final DataModel dm;
    /**
     * Shared static logger; each failure path logs here at info level and also prints the wrapped
     * exception's stack trace to the session task log.
     */
    public static Log log = LogFactory.getLog(DataModel.class);

    /**
     * Working row shared by both passes. The back-out pass fills only trade identity, the
     * instrument fields, qty, lastNativeAmount, LockedTradeAcctNumID and curCodeID; the rest keep
     * their defaults.
     */
    static class Rec
    {
        long mainTradeID;
        /**
         * Primary key of the current StaticOpen row, used to open that exact row for update in the
         * posting pass.
         */
        long staticOpenID;
        Timestamp procDate;
        String tradeNum;
        int tradeAcctNumID;
        Instrument instrument;
        int instrTypeCodeID;
        int lastGLAcctID;
        /**
         * Open quantity from StaticOpen; its sign picks the long or short key map in getGLAcct,
         * where zero falls to the short branch.
         */
        BigDecimal qty;
        BigDecimal DecimalPrice;
        /**
         * NativeGain stored at the last processing time; null when the trade had no StaticOpen row
         * then, and the pricing loop replaces that null with zero.
         */
        BigDecimal lastNativeAmount;
        /**
         * Cumulative change in value in native currency from the data model's Price; it becomes
         * the new StaticOpen NativeGain and each entry's LastM2MNativeAmount.
         */
        BigDecimal newNativeAmount;
        BigDecimal newBaseAmount;
        /**
         * Amount actually posted, newNativeAmount minus lastNativeAmount; for example a last gain
         * of 120 and a new gain of 150 give a delta of 30.
         */
        BigDecimal delta;
        /**
         * The quote used for this trade, written back to StaticOpen as BasePrice.
         */
        BigDecimal basePrice;
        /**
         * Zero, or equal to the run's account, selects normal key-map posting; any other value
         * routes the entries through isolated margin postings in that locked account.
         */
        int LockedTradeAcctNumID;
        /**
         * Currency id stamped on every ledger row for this trade; the first pass takes it from the
         * Price, the back-out pass from the income currency lookup.
         */
        int curCodeID;
        /**
         * Set from the instrument master type; selects UnrCrFut instead of UnrCrypto for the
         * locked-account leg.
         */
        boolean isFuture;
    }

    /**
     * The data model supplies connections, instrument and account lookups, quotes, valuation and
     * audit logging for every step of a run.
     */
    public M2MEngineImpl(DataModel dm)
    {
        this.dm = dm;
    }

    /**
     * Resolves a quote in three tiers: an alt price for this account and time, then a quote
     * already fetched during this run, then a fresh quote from the data model at curProcessTime.
     * Only fresh non-null quotes enter prices, so alt prices are never cached there, and a missing
     * quote is requested again each time the instrument comes up. Returns null when no tier has a
     * price.
     */
    private BigDecimal getPrice(Session ssn, HashMap<Instrument, BigDecimal> altPrices, HashMap<Instrument, BigDecimal> prices, int accountID, Date curProcessTime, Instrument x)  throws WorkflowException
    {
        // See if it comes from AltProcData
        BigDecimal p = altPrices.get(x);
        if (p != null)
        {
            ssn.taskLog().println("    Will use alt price from AltProcessData");
            return p;
        }

        // See if it was already retrieved this M2M
        p = prices.get(x);
        if (p != null)
        {
            // Cache hit: avoids a second service call when several trades share one instrument.
            return p;
        }

        // Retrieve it from the service
        p = dm.getInstrumentQuote(ssn, accountID, curProcessTime.getTime(), x);
        // Caching also matters because every entry in prices is written as a settlement price at
        // the end of the run.
        if (p != null) prices.put(x, p);
        return p;
    }


    @Override
    public void markToMarket(Session ssn, int accountID, Date lastProcessTime, Date curProcessTime) throws WorkflowException
    {
        // Quotes fetched this run, plus option entries keyed by income currency; all of them are
        // stored as settlement prices at the end.
        HashMap<Instrument, BigDecimal> prices = new HashMap<Instrument, BigDecimal>();
        // Override prices from AltProcessData type 1 rows for this account and the current
        // processing time; checked before any quote service call.
        HashMap<Instrument, BigDecimal> altPrices = new HashMap<Instrument, BigDecimal>();
        // Only these three StaticOpen columns are written by the update in the posting pass.
        String fields[] = {"NativeGain", "BaseGain", "BasePrice"};

        ssn.taskLog().println("\n------------------------------------------------------------------------------------------");
        ssn.taskLog().println("Mark to market started");
        ssn.taskLog().println("     Cur Processing time: " + dm.format(curProcessTime));
        ssn.taskLog().println("    Last processing time: " + dm.format(lastProcessTime));
        ssn.taskLog().println("                 Account: " + accountID);

        // Seconds since the epoch of the current processing time, used as the ImportID of every
        // ledger row in this run; for example 1,700,000,000,500 ms gives 1,700,000,000.
        int importID = (int) (curProcessTime.getTime() / 1000L);

        PreparedStatement ps2 = null;

        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Find the alt rates for the prices we should use
        ssn.taskLog().println("\nFinding alt processing rows...\n");
        try
        {
            // Each query phase borrows a pooled connection and its finally block returns it even
            // when the query fails.
            c = dm.getConnector().getPoolConnection();
            ps2 = c.prepareStatement(" SELECT" +
                                    "     InstrID, ContractDate, StrikePrice, PutCall, Value" +
                                    " FROM" +
                                    "     AltProcessData" +
                                    " WHERE" +
                                    "     Type = 1" +
                                    "    AND TradeAcctNumID = ?" +
                                    "    AND EffectDate = ?");
            ps2.setInt(1, accountID);
            // The effect date is matched by equality, so only rows dated exactly at curProcessTime
            // count as overrides.
            ps2.setTimestamp(2, new Timestamp(curProcessTime.getTime()));

            rs = ps2.executeQuery();
            while (rs.next())
            {
                // The instrument key is built from id, contract date, strike and put/call, the
                // same four fields used when looking up trade quotes.
                Instrument i = new Instrument(rs.getInt(1), rs.getTimestamp(2), rs.getBigDecimal(3), rs.getString(4));
                BigDecimal d = rs.getBigDecimal(5);
                altPrices.put(i, d);
                ssn.taskLog().println("    " + i + " -> " + d);
            }
            rs.close();
        }
        catch (SQLException ex)
        {
            // Failing to read alt prices aborts the run before any trade is priced or posted.
            WorkflowException w = new WorkflowException("senexException", new Attribute[] {new Attribute("Unable to query alt data for M2M")}, ex);
            log.info("Unable to query alt data for M2M", w);
            ssn.taskLog().println("Unable to query alt data for M2M");
            w.printStackTrace(ssn.taskLog());
            throw w;
        }
        finally
        {
            // Closes whichever statements and result set were opened, ignoring close errors,
            // before the connection goes back to the pool.
            if (ps != null) try { ps.close(); } catch (SQLException ex) { }
            if (ps2 != null) try { ps2.close(); } catch (SQLException ex) { }
            if (rs != null) try { rs.close(); } catch (SQLException ex) { }
            dm.getConnector().returnConnection(c);
        }

        ps = null;
        // Clears the alt query's result set handle before the next phase reuses the variable.
        rs = null;

        //
        // The adjustment for each trade open at the current date is:
        //     newMTM := change in value computed by the DM for the current quote
        //     lastMTM := NativeGain recorded at the last processing date (zero if none)
        //     delta = newMTM - lastMTM
        //

        ArrayList<Rec> recList = new ArrayList<Rec>();

        // Fetch all records relevant for current markup
        ssn.taskLog().println("\nFinding last marking from StaticOpen...\n");
        try
        {
            // A fresh pooled connection for reading last and current StaticOpen rows; both queries
            // share it.
            c = dm.getConnector().getPoolConnection();

            //
            // Query the static open table at the last processing date to get the last mark value
            //
            HashMap<String, BigDecimal> last = new HashMap<String, BigDecimal>();
            // Maps trade number to its NativeGain as of lastProcessTime; trades absent from this
            // map start from a zero baseline.
            ps2 = c.prepareStatement(" SELECT" +
                                    "     TradeNum, NativeGain" +
                                    " FROM" +
                                    "     StaticOpen" +
                                    " WHERE" +
                                    "     StaticOpen.TradeAcctNumID = ?" +
                                    "     AND StaticOpen.ProcDate = ?");

            ps2.setInt(1, accountID);
            ps2.setTimestamp(2, new Timestamp(lastProcessTime.getTime()));

            rs = ps2.executeQuery();

            while (rs.next())
            {
                // If a trade number appears twice, the later row overwrites the earlier one in the
                // map.
                last.put(rs.getString(1), rs.getBigDecimal(2));
            }
            rs.close();

            ssn.taskLog().println("\nFinding all trades from StaticOpen...\n");
            // Joins each StaticOpen row at curProcessTime to its MainTrade by trade number, giving
            // quantity, instrument identity, purchase price and lock account.
            ps = c.prepareStatement(" SELECT" +
                                    "     MainTrade.ID, ProcDate, MainTrade.TradeNum, TradeAcctNumID, OpenQty," +
                                    "     MainTrade.InstrumentID, MainTrade.ContractDate, MainTrade.StrikePrice," +
                                    "     MainTrade.PutCall, MainTrade.InstrTypeCodeID, MainTrade.DecimalPrice," +
                                    "     MainTrade.LockedTradeAcctNumID," +

                                    "     StaticOpen.ID" +

                                    " FROM" +
                                    "     StaticOpen, MainTrade" +
                                    " WHERE" +
                                    "     StaticOpen.TradeNum = MainTrade.TradeNum" +
                                    "     AND StaticOpen.TradeAcctNumID = ?" +
                                    "     AND StaticOpen.ProcDate = ?");

            ps.setInt(1, accountID);
            // Bound to the current processing time, unlike the last-gain query above, which uses
            // lastProcessTime.
            ps.setTimestamp(2, new Timestamp(curProcessTime.getTime()));

            rs = ps.executeQuery();

            Rec r;

            while (rs.next())
            {
                r = new Rec();

                r.mainTradeID = rs.getLong(1);
                r.procDate = rs.getTimestamp(2);
                r.tradeNum = rs.getString(3);
                r.tradeAcctNumID = rs.getInt(4);
                r.qty = rs.getBigDecimal(5);
                // Null when the trade was not open at the last processing time.
                r.lastNativeAmount = last.get(r.tradeNum);

                r.instrument = new Instrument(rs.getInt(6), rs.getTimestamp(7), rs.getBigDecimal(8), rs.getString(9));
                r.instrTypeCodeID = rs.getInt(10);
                r.DecimalPrice = rs.getBigDecimal(11);
                r.LockedTradeAcctNumID = rs.getInt(12);
                // Kept so the posting pass can update this exact StaticOpen row by id.
                r.staticOpenID = rs.getLong(13);

                recList.add(r);
            }
        }
        catch (SQLException ex)
        {
            WorkflowException w = new WorkflowException("senexException", new Attribute[] {new Attribute("Unable to query data for M2M")}, ex);
            log.info("Unable to query data for M2M", w);
            ssn.taskLog().println("Unable to query data for M2M");
            w.printStackTrace(ssn.taskLog());
            throw w;
        }
        finally
        {
            if (ps != null) try { ps.close(); } catch (SQLException ex) { }
            if (ps2 != null) try { ps2.close(); } catch (SQLException ex) { }
            if (rs != null) try { rs.close(); } catch (SQLException ex) { }
            dm.getConnector().returnConnection(c);
        }

        ssn.taskLog().println("\nWill process " + recList.size() + " rows\n");

        // Compute the mark to markets for the records
        ArrayList<Rec> skipped = new ArrayList<Rec>();
        // Prices each record; a record whose instrument is not in InstrMaster or that has no quote
        // is audited, collected in skipped and removed after the loop, so it gets neither a
        // StaticOpen update nor ledger entries.
        for (Rec r : recList)
        {
            Price p;
            BigDecimal nn, quote;

            ssn.taskLog().println("    Looking at " + r.tradeNum + ", instrument = " + r.instrument +
                        ", purchase price = " + r.DecimalPrice.toPlainString() + ", quantity = " + r.qty);

            // Lookup the instrument
            InstrMaster tradeInstr = dm.getInstrLookup().lookup(r.instrument.getInstrID());
            if (tradeInstr == null)
            {
                // A missing instrument is reported to the task log and as an audit error for the
                // account, but the run continues with the next trade.
                ssn.taskLog().println("    ERROR: Unable to find instrument in InstrMaster with id = " + r.instrument.getInstrID());

                WorkflowException w = new WorkflowException("senexException", new Attribute[] {new Attribute("Unable to find instrument in InstrMaster with id = " + r.instrument.getInstrID())});
                w.printStackTrace(ssn.taskLog());

                // Write an error entry to the audit log
                AuditEntry e = AuditEntry.create(ssn, AuditEntry.TYPE_EOD, AuditEntry.SV_ERROR, 0, accountID, AuditEntry.C_M2M_UNABLE_TO_LOOKUP_INSTRMASTER, "Unable to find instrument in InstrMaster with id = " + r.instrument.getInstrID());
                e.setException(w);
                dm.addAudit(e);
                skipped.add(r);
                continue;
            }

            quote = getPrice(ssn, altPrices, prices, accountID, curProcessTime, r.instrument);
            if (quote == null)
            {
                ssn.taskLog().println("    ERROR: Unable to obtain quote for instrument " + tradeInstr.getRecDesc());

                WorkflowException w = new WorkflowException("senexException", new Attribute[] {new Attribute("Unable to obtain quote for instrument " + tradeInstr.getRecDesc())});
                // No quote from any tier: audited as an error and the trade is left out of this
                // run's postings.
                log.info("Unable to obtain quote for instrument " + r.instrument.getInstrID(), w);
                w.printStackTrace(ssn.taskLog());

                r.delta = quote = new BigDecimal("9999999999");

                // Write an error entry to the audit log
                AuditEntry e = AuditEntry.create(ssn, AuditEntry.TYPE_EOD, AuditEntry.SV_ERROR, 0, accountID, AuditEntry.C_M2M_UNABLE_TO_LOOKUP_NO_QUOTE, "Unable to obtain quote for instrument " + tradeInstr.getRecDesc());
                e.setException(w);
                dm.addAudit(e);
                skipped.add(r);
                continue;
            }

            // The data model values the position at the quote against the purchase price and
            // quantity; the returned Price provides native and base change in value and the income
            // currency id.
            p = dm.getPrice(ssn, r.tradeAcctNumID, tradeInstr, r.instrument.getContractDate(), r.instrument.getStrikePrice(), r.instrument.getPutCall(), curProcessTime, r.DecimalPrice, quote, r.qty, 0);

            // For options, also record the quote against the income currency instrument
            if (InstrTypeMaster.isOption(r.instrTypeCodeID))
            {
                // The key carries only the income currency id with null contract date, strike and
                // put/call, and put replaces any quote already cached under it, so the last option
                // priced for that currency wins.
                Instrument x = new Instrument(p.getIncomeCurrCodeID(), null, null, null);
                prices.put(x, quote);
            }

            ssn.taskLog().println("        Quote is = " + quote.toPlainString());
            ssn.taskLog().println("        Price = " + p.toString());

            // Adjust if null
            if (r.lastNativeAmount == null) r.lastNativeAmount = dm.zero;

            // StaticOpen keeps the cumulative change in value, while only its difference from the
            // previous total is posted to the ledger.
            r.newNativeAmount = p.getNativeChangeInValue();
            r.basePrice = quote;
            r.newBaseAmount = p.getBaseChangeInValue();
            // Posted rows for this trade use the income currency reported by the valuation.
            r.curCodeID = p.getIncomeCurrCodeID();
            r.isFuture = InstrTypeMaster.isFuture(tradeInstr.getInstrTypeCodeID());

        
            // Example: last 120 and new 95 give nn = -25, so only the 25 drop is posted.
            nn = r.newNativeAmount.subtract(r.lastNativeAmount);

            ssn.taskLog().println("        Last M2M: " + r.lastNativeAmount.toPlainString() + ", New adjustment: " + nn.toPlainString());

            r.delta = nn;
            ssn.taskLog().println();
        }
        // Rec does not override equals, so removeAll drops exactly the skipped objects and leaves
        // only priced records for posting.
        recList.removeAll(skipped);

        // Now generate the entries we need.

        c = null; // Setup to prevent us from referencing this again

        // Every ledger row of both posting passes uses this time, one millisecond before
        // curProcessTime, as its effect and entry date.
        Timestamp now = new Timestamp(curProcessTime.getTime() - 1);
        BigDecimal nn;

        ssn.taskLog().println();
        ssn.taskLog().println("\nCreating JL entries\n");

        ssn.taskLog().println("   ");

        try
        {
            for (Rec r : recList)
            {
                // Each trade gets its own journal id, shared by both of its legs, or by all four
                // legs under isolated margin.
                String mg = SituateFactory.getInstance().makeMiniGUID();
                mg = "m2m-" + mg;

                // Let's also apply the change to the static open table
                StaticOpen so = (StaticOpen) StaticOpenFactory.instance().openForUpdate(new Object[] {r.staticOpenID});

                so.setEntityID(ssn.getEntityID());
                so.setNativeGain(r.newNativeAmount);
                so.setBaseGain(r.newBaseAmount);
                so.setBasePrice(r.basePrice);

                // Writes only the fields listed in fields as part of the session transaction.
                ssn.getTransaction().update(so, fields);

                // Unrealized account used for the locked-account leg; futures use UnrCrFut instead
                // of UnrCrypto.
                String unrAcct = "UnrCrypto";
                if (r.isFuture)
                {
                    unrAcct  = "UnrCrFut";
                }

                // If we are isolating margin, don't use the normal rules, instead just transfer to/from the equity account
                if ((r.LockedTradeAcctNumID == 0) || (r.LockedTradeAcctNumID == accountID))
                {
                    GLKeyMap gk = getGLAcct(r);
                    if (gk == null)
                    {
                        WorkflowException w = new WorkflowException("senexException", new Attribute[] {new Attribute("Unable to find M2M accounts for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID)});
                        log.info("Unable to find M2M accounts for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID, w);
                        ssn.taskLog().println("Unable to find M2M accounts for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID);
                        w.printStackTrace(ssn.taskLog());

                        // Write an error entry to the audit log
                        AuditEntry e = AuditEntry.create(ssn, AuditEntry.TYPE_EOD, AuditEntry.SV_ERROR, 0, accountID, AuditEntry.C_M2M_NO_MAPPING, "Unable to find M2M accounts for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID);
                        e.setException(w);
                        dm.addAudit(e);
                        // continue skips only this trade's ledger rows; the StaticOpen update
                        // above remains in the transaction.
                        continue;
                    }


                    // Determine the account type of the leg we care about, and then based on the style
                    // update the appropriate account with the entire change, and the corresponding opposite account
                    // with the offsetting change
                    GeneralLedger gl1 = GeneralLedgerFactory.instance().create();
                    GeneralLedger gl2 = GeneralLedgerFactory.instance().create();

                    // The type of the key map's first account decides direction: for types 6 or 5
                    // the first account takes the negated delta on gl1, for types 2 or 3 the
                    // second account takes it and the first gets the delta on gl2; any other type
                    // is audited and skipped.
                    int acctType = dm.getAcctMasterLookup().getAcctTypeID(gk.getGLAcct1ID());
                    if ((acctType == 6) || (acctType == 5))
                    {
                        gl1.setGLAcctNumID(gk.getGLAcct1ID());
                        gl2.setGLAcctNumID(gk.getGLAcct2ID());
                    }
                    else if ((acctType == 2) || (acctType == 3))
                    {
                        gl2.setGLAcctNumID(gk.getGLAcct1ID());
                        gl1.setGLAcctNumID(gk.getGLAcct2ID());
                    }
                    else
                    {
                        WorkflowException w = new WorkflowException("senexException", new Attribute[] {new Attribute("Invalid account type for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID + ", acctType = " + acctType)});
                        log.info("Invalid account type for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID + ", acctType = " + acctType, w);
                        ssn.taskLog().println("Invalid account type for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID + ", acctType = " + acctType);
                        w.printStackTrace(ssn.taskLog());

                        // Write an error entry to the audit log
                        AuditEntry e = AuditEntry.create(ssn, AuditEntry.TYPE_EOD, AuditEntry.SV_ERROR, 0, accountID, AuditEntry.C_M2M_ILLEGAL_TYPE, "Invalid account type for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID + ", acctType = " + acctType);
                        e.setException(w);
                        dm.addAudit(e);
                        continue;
                    }

                    // Example: delta 30 posts -30 on gl1 and 30 on gl2, so the pair nets to zero;
                    // base amounts are zero on both legs.
                    nn = r.delta;

                    gl1.setFirmNameID(ssn.getEntityID());
                    gl1.setBaseAmount(dm.zero);
                    gl1.setNativeAmount(nn.multiply(dm.negativeOne));
                    gl1.setTradeNum(r.tradeNum);
                    gl1.setSource("MM");
                    gl1.setCurrCodeID(r.curCodeID);
                    gl1.setEffectDate(now);
                    gl1.setEntryDate(now);
                    gl1.setTradeAcctNumID(accountID);
                    // Both legs share the run's ImportID and the trade's journal id, tying them to
                    // this run and this trade.
                    gl1.setImportID(importID);
                    gl1.setJeNumId(mg);
                    // Records the new cumulative gain on the row alongside the posted difference.
                    gl1.setLastM2MNativeAmount(r.newNativeAmount);
                    gl1.print(ssn.taskLog());
                    gl1.setEntityID(ssn.getEntityID());
                    ssn.taskLog().println();
                    ssn.getTransaction().insert(gl1);

                    gl2.setBaseAmount(dm.zero);
                    gl2.setFirmNameID(ssn.getEntityID());
                    gl2.setNativeAmount(nn);
                    gl2.setTradeNum(r.tradeNum);
                    gl2.setSource("MM");
                    gl2.setCurrCodeID(r.curCodeID);
                    gl2.setEffectDate(now);
                    gl2.setEntryDate(now);
                    gl2.setTradeAcctNumID(accountID);
                    gl2.setImportID(importID);
                    gl2.setJeNumId(mg);
                    gl2.setLastM2MNativeAmount(r.newNativeAmount);
                    gl2.setEntityID(ssn.getEntityID());
                    gl2.print(ssn.taskLog());
                    ssn.taskLog().println();
                    ssn.getTransaction().insert(gl2);
                }
                else
                {
                    // Isolated margin: post the change between CryptoLongCost and EquityTransfers in the trade account,
                    // then between EquityTransfers and the unrealized account in the locked account

                    ssn.taskLog().println("Using isolated margin rules to process this entry");

                    GeneralLedger gl1 = GeneralLedgerFactory.instance().create();
                    GeneralLedger gl2 = GeneralLedgerFactory.instance().create();

                    // Signs: in the trade account CryptoLongCost gets +delta and EquityTransfers
                    // -delta; in the locked account EquityTransfers gets +delta and the unrealized
                    // account -delta, so each account's pair nets to zero.
                    nn = r.delta;

                    // Update in the regular/unisolated account
                    gl1.setFirmNameID(ssn.getEntityID());
                    gl1.setBaseAmount(dm.zero);
                    gl1.setNativeAmount(nn);
                    gl1.setTradeNum(r.tradeNum);
                    gl1.setSource("MM");
                    gl1.setCurrCodeID(r.curCodeID);
                    gl1.setEffectDate(now);
                    gl1.setEntryDate(now);
                    gl1.setTradeAcctNumID(accountID);
                    gl1.setImportID(importID);
                    gl1.setJeNumId(mg);
                    gl1.setLastM2MNativeAmount(r.newNativeAmount);
                    // Isolated postings find accounts by their description in the account master
                    // instead of going through the key map.
                    gl1.setGLAcctNumID(dm.getAcctMasterLookup().getByRecDesc("CryptoLongCost").getID());
                    gl1.setEntityID(ssn.getEntityID());
                    gl1.print(ssn.taskLog());
                    ssn.taskLog().println();
                    ssn.getTransaction().insert(gl1);

                    gl2.setBaseAmount(dm.zero);
                    gl2.setFirmNameID(ssn.getEntityID());
                    gl2.setNativeAmount(nn.multiply(DataModel.negativeOne));
                    gl2.setTradeNum(r.tradeNum);
                    gl2.setSource("MM");
                    gl2.setCurrCodeID(r.curCodeID);
                    gl2.setEffectDate(now);
                    gl2.setEntryDate(now);
                    gl2.setTradeAcctNumID(accountID);
                    gl2.setImportID(importID);
                    gl2.setJeNumId(mg);
                    gl2.setLastM2MNativeAmount(r.newNativeAmount);
                    gl2.setGLAcctNumID(dm.getAcctMasterLookup().getByRecDesc("EquityTransfers").getID());
                    gl2.setEntityID(ssn.getEntityID());
                    gl2.print(ssn.taskLog());
                    ssn.taskLog().println();
                    ssn.getTransaction().insert(gl2);

                    // Update in the isolated account
                    gl1 = GeneralLedgerFactory.instance().create();
                    gl2 = GeneralLedgerFactory.instance().create();

                    gl1.setFirmNameID(ssn.getEntityID());
                    gl1.setBaseAmount(dm.zero);
                    gl1.setNativeAmount(nn);
                    gl1.setTradeNum(r.tradeNum);
                    gl1.setSource("MM");
                    gl1.setCurrCodeID(r.curCodeID);
                    gl1.setEffectDate(now);
                    gl1.setEntryDate(now);
                    // The second pair is booked against the locked account rather than the run's
                    // account.
                    gl1.setTradeAcctNumID(r.LockedTradeAcctNumID);
                    gl1.setImportID(importID);
                    gl1.setJeNumId(mg);
                    gl1.setLastM2MNativeAmount(r.newNativeAmount);
                    gl1.setGLAcctNumID(dm.getAcctMasterLookup().getByRecDesc("EquityTransfers").getID());
                    gl1.setEntityID(ssn.getEntityID());
                    gl1.print(ssn.taskLog());
                    ssn.taskLog().println();
                    ssn.getTransaction().insert(gl1);

                    gl2.setFirmNameID(ssn.getEntityID());
                    gl2.setBaseAmount(dm.zero);
                    gl2.setNativeAmount(nn.multiply(DataModel.negativeOne));
                    gl2.setTradeNum(r.tradeNum);
                    gl2.setSource("MM");
                    gl2.setCurrCodeID(r.curCodeID);
                    gl2.setEffectDate(now);
                    gl2.setEntryDate(now);
                    gl2.setTradeAcctNumID(r.LockedTradeAcctNumID);
                    gl2.setImportID(importID);
                    gl2.setJeNumId(mg);
                    gl2.setLastM2MNativeAmount(r.newNativeAmount);
                    gl2.setGLAcctNumID(dm.getAcctMasterLookup().getByRecDesc(unrAcct).getID());
                    gl2.setEntityID(ssn.getEntityID());
                    gl2.print(ssn.taskLog());
                    ssn.taskLog().println();
                    ssn.getTransaction().insert(gl2);
                }
            }
        }
        catch (WorkflowException ex)
        {
            ssn.taskLog().println("    ERROR: Exception updating staticOpen");

            WorkflowException w = new WorkflowException("senexException", new Attribute[] {new Attribute("Database exception updating M2M")}, ex);
            log.info("Exception updating staticOpen", w);
            w.printStackTrace(ssn.taskLog());
            throw w;
        }
        finally
        {
            if (ps != null) try { ps.close(); } catch (SQLException ex) { }
        }


        // Write out all the prices to settlement
        ssn.taskLog().println("\nUpdating Settlement Prices from AltProcssData...");
        SettlePrice p;
        // Settlement rows carry the exact processing time, unlike the ledger rows dated one
        // millisecond earlier.
        Timestamp t = new Timestamp(curProcessTime.getTime());
        // Every alt price loaded at the start is stored, whether or not a trade used it.
        for (Map.Entry<Instrument, BigDecimal> e : altPrices.entrySet())
        {
            Instrument i = e.getKey();

            ssn.taskLog().println("    " + i + " = " +  e.getValue().toPlainString());

            p = SettlePriceFactory.instance().create();

            p.setEntityID(ssn.getEntityID());
            p.setSettlePrice(e.getValue());
            p.setInstrumentID(i.getInstrID());
            p.setContractDate(i.getContractDateAsTimestamp());
            p.setStrikePrice(i.getStrikePrice());
            p.setPutCall(i.getPutCall());
            p.setTradeAcctNumID(accountID);
            p.setSettleDate(t);

            ssn.getTransaction().insert(p);
        }

        ssn.taskLog().println("\nUpdating Settlement Prices from quotes...");
        // Because getPrice returns alt prices without caching them, an instrument priced from
        // altPrices is written only by the loop above, except when an option income-currency key
        // added directly lands on it.
        for (Map.Entry<Instrument, BigDecimal> e : prices.entrySet())
        {
            Instrument i = e.getKey();

            ssn.taskLog().println("    " + i + " = " +  e.getValue().toPlainString());

            p = SettlePriceFactory.instance().create();

            p.setEntityID(ssn.getEntityID());
            p. setSettlePrice(e.getValue());
            p.setInstrumentID(i.getInstrID());
            p.setContractDate(i.getContractDateAsTimestamp());
            p.setStrikePrice(i.getStrikePrice());
            p.setPutCall(i.getPutCall());
            p.setTradeAcctNumID(accountID);
            p.setSettleDate(t);

            ssn.getTransaction().insert(p);
        }

        //
        // Back out the prior OTE of trades that were in static open last time but no longer are
        //
        ssn.taskLog().println("\nBacking out prior OTE from trades no longer in static open...");

        // The record list is reused for trades that dropped out; Rec fields not filled here keep
        // their defaults.
        recList.clear();

        try
        {
            c = dm.getConnector().getPoolConnection();

            // Selects trades that had a StaticOpen row for this account at lastProcessTime but
            // none at curProcessTime, with their last NativeGain and MainTrade details.
            String sql =
                    "SELECT" +
                    "     MainTrade.ID, MainTrade.TradeNum, s1.NativeGain, MainTrade.InstrumentID," +
                    "     MainTrade.ContractDate, MainTrade.StrikePrice, MainTrade.PutCall," +
                    "     MainTrade.InstrTypeCodeID, MainTrade.DecimalPrice, MainTrade.LockedTradeAcctNumID, OpenQty" +
                    " FROM" +
                    "     StaticOpen s1, MainTrade" +
                    " WHERE" +
                    "     NOT EXISTS ( " +
                    "	SELECT " +
                    "	    TradeNum" +
                    "	FROM" +
                    "            StaticOpen s2" +
                    "	WHERE" +
                    "            s2.ProcDate = ?" +
                    "            AND s2.TradeAcctNumID = ?" +
                    "            AND s1.TradeNum = s2.TradeNum" +
                    "        )" +
                    "     AND s1.TradeNum = MainTrade.TradeNum" +
                    "     AND s1.ProcDate = ?" +
                    "     AND s1.TradeAcctNumID = ? ";

            ps = c.prepareStatement(sql);

            // ProcDate and TradeAcctNumID
            ps.setTimestamp(1, new Timestamp(curProcessTime.getTime()));
            ps.setInt(2, accountID);
            // Parameters 1 and 2 bind the inner subquery to the current time, 3 and 4 bind the
            // outer rows to the last time; swapping them would back out the wrong set of trades.
            ps.setTimestamp(3, new Timestamp(lastProcessTime.getTime()));
            ps.setInt(4, accountID);

            rs = ps.executeQuery();

            Rec r;

            while (rs.next())
            {
                r = new Rec();

                r.mainTradeID = rs.getLong(1);
                r.tradeNum = rs.getString(2);
                r.lastNativeAmount = rs.getBigDecimal(3);

                r.instrument = new Instrument(rs.getInt(4), rs.getTimestamp(5), rs.getBigDecimal(6), rs.getString(7));
                r.instrTypeCodeID = rs.getInt(8);
                r.DecimalPrice = rs.getBigDecimal(9);
                r.LockedTradeAcctNumID = rs.getInt(10);
                r.qty = rs.getBigDecimal(11);

                // Rows with a null NativeGain have no prior gain to reverse and are dropped.
                if (r.lastNativeAmount != null)
                {
                    recList.add(r);
                }
            }
        }
        catch (SQLException ex)
        {
            WorkflowException w = new WorkflowException("senexException", new Attribute[] {new Attribute("Unable to query data for M2M")}, ex);
            log.info("Unable to query data for M2M", w);
            ssn.taskLog().println("Unable to query data for M2M");
            w.printStackTrace(ssn.taskLog());
            throw w;
        }
        finally
        {
            if (ps != null) try { ps.close(); } catch (SQLException ex) { }
            if (rs != null) try { rs.close(); } catch (SQLException ex) { }
            dm.getConnector().returnConnection(c);
        }


        try
        {
            // Reverses each dropped trade's last cumulative gain; no quote is needed because the
            // amount comes straight from StaticOpen.
            for (Rec r : recList)
            {
                InstrMaster tradeInstr = dm.getInstrLookup().lookup(r.instrument.getInstrID());
                // In every branch below, curCodeID ends up equal to the id of the trade
                // instrument's income currency.
                CurrencyMaster cur = dm.getCurrencyLookup().lookup(tradeInstr.getIncomeCurrCodeID());
                InstrMaster incomeInstr = dm.getInstrLookup().lookup(cur.getInstrID());

                if (incomeInstr != null && incomeInstr.getID() != dm.getDefaultCurrency())
                {
                    r.curCodeID = cur.getID();
                }
                else if (cur.getID() == dm.getDefaultCurrency())
                {
                    r.curCodeID = dm.getDefaultCurrency();
                }
                else
                {
                    r.curCodeID = cur.getID();
                }

                String unrAcct = "UnrCrypto";
                // Futures are decided from the instrument master type here, as in the first pass.
                if (InstrTypeMaster.isFuture(tradeInstr.getInstrTypeCodeID()))
                {
                    unrAcct  = "UnrCrFut";
                }

                String mg = SituateFactory.getInstance().makeMiniGUID();
                mg = "m2m-" + mg;

                // Logged before the mapping checks, so a trade that is then skipped still appears
                // in the task log.
                ssn.taskLog().println("    Trade: " + r.tradeNum + " no longer in static open. Backing out " + r.lastNativeAmount.toPlainString() + " OTE");

                // Same lock rule as the posting pass: zero or this account means normal key-map
                // posting.
                if ((r.LockedTradeAcctNumID == 0) || (r.LockedTradeAcctNumID == accountID))
                {
                    GLKeyMap gk = getGLAcct(r);
                    if (gk == null)
                    {
                        WorkflowException w = new WorkflowException("senexException", new Attribute[] {new Attribute("Unable to find M2M accounts for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID)});
                        log.info("Unable to find M2M accounts for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID, w);
                        ssn.taskLog().println("Unable to find M2M accounts for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID);
                        w.printStackTrace(ssn.taskLog());

                        // Write an error entry to the audit log
                        AuditEntry e = AuditEntry.create(ssn, AuditEntry.TYPE_EOD, AuditEntry.SV_ERROR, 0, accountID, AuditEntry.C_M2M_NO_MAPPING, "Unable to find M2M accounts for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID);
                        e.setException(w);
                        dm.addAudit(e);
                        continue;
                    }

                    // Determine the account type of the leg we care about, and then based on the style
                    // update the appropriate account with the entire change, and the corresponding opposite account
                    // with the offsetting change
                    GeneralLedger gl1 = GeneralLedgerFactory.instance().create();
                    GeneralLedger gl2 = GeneralLedgerFactory.instance().create();

                    // Account direction follows the same acctType rule as the posting pass, so
                    // each leg lands on the same account it used there.
                    int acctType = dm.getAcctMasterLookup().getAcctTypeID(gk.getGLAcct1ID());
                    if ((acctType == 6) || (acctType == 5))
                    {
                        gl1.setGLAcctNumID(gk.getGLAcct1ID());
                        gl2.setGLAcctNumID(gk.getGLAcct2ID());
                    }
                    else if ((acctType == 2) || (acctType == 3))
                    {
                        gl2.setGLAcctNumID(gk.getGLAcct1ID());
                        gl1.setGLAcctNumID(gk.getGLAcct2ID());
                    }
                    else
                    {
                        WorkflowException w = new WorkflowException("senexException", new Attribute[] {new Attribute("Invalid account type for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID + ", acctType = " + acctType)});
                        log.info("Invalid account type for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID + ", acctType = " + acctType, w);
                        ssn.taskLog().println("Invalid account type for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID + ", acctType = " + acctType);
                        w.printStackTrace(ssn.taskLog());

                        // Write an error entry to the audit log
                        AuditEntry e = AuditEntry.create(ssn, AuditEntry.TYPE_EOD, AuditEntry.SV_ERROR, 0, accountID, AuditEntry.C_M2M_ILLEGAL_TYPE, "Invalid account type for trade " + r.tradeNum + ", instrument type = " + r.instrTypeCodeID + ", acctType = " + acctType);
                        e.setException(w);
                        dm.addAudit(e);
                        continue;
                    }

                    // Signs mirror the posting pass: gl1 gets +last and gl2 -last, so a last gain
                    // of 40 that built up as -40 on gl1's account and +40 on gl2's account is
                    // brought back to zero.
                    gl1.setBaseAmount(dm.zero);
                    gl1.setNativeAmount(r.lastNativeAmount);
                    gl1.setTradeNum(r.tradeNum);
                    gl1.setSource("MM");
                    gl1.setCurrCodeID(r.curCodeID);
                    gl1.setEffectDate(now);
                    gl1.setEntryDate(now);
                    gl1.setTradeAcctNumID(accountID);
                    gl1.setImportID(importID);
                    gl1.setJeNumId(mg);
                    gl1.setEntityID(ssn.getEntityID());
                    gl1.print(ssn.taskLog());
                    ssn.taskLog().println();
                    ssn.getTransaction().insert(gl1);

                    gl2.setBaseAmount(dm.zero);
                    gl2.setNativeAmount(r.lastNativeAmount.multiply(dm.negativeOne));
                    gl2.setTradeNum(r.tradeNum);
                    gl2.setSource("MM");
                    gl2.setCurrCodeID(r.curCodeID);
                    gl2.setEffectDate(now);
                    gl2.setEntryDate(now);
                    gl2.setTradeAcctNumID(accountID);
                    gl2.setImportID(importID);
                    gl2.setJeNumId(mg);
                    gl2.setLastM2MNativeAmount(r.newNativeAmount);
                    gl2.setEntityID(ssn.getEntityID());
                    gl2.print(ssn.taskLog());
                    ssn.taskLog().println();
                    ssn.getTransaction().insert(gl2);
                }
                else
                {
                    // Isolated margin: post the reversal between CryptoLongCost and EquityTransfers in the trade account,
                    // then between EquityTransfers and the unrealized account in the locked account

                    ssn.taskLog().println("Using isolated margin rules to process this entry");

                    GeneralLedger gl1 = GeneralLedgerFactory.instance().create();
                    GeneralLedger gl2 = GeneralLedgerFactory.instance().create();

                    // nn is the negated last gain; for example a last gain of 40 posts -40 to
                    // CryptoLongCost and 40 to EquityTransfers in the trade account, then -40 to
                    // EquityTransfers and 40 to the unrealized account in the locked account.
                    nn = r.lastNativeAmount.multiply(DataModel.negativeOne);

                    // Update the regular account
                    gl1.setBaseAmount(dm.zero);
                    gl1.setNativeAmount(nn);
                    gl1.setTradeNum(r.tradeNum);
                    gl1.setSource("MM");
                    gl1.setCurrCodeID(r.curCodeID);
                    gl1.setEffectDate(now);
                    gl1.setEntryDate(now);
                    gl1.setTradeAcctNumID(accountID);
                    gl1.setImportID(importID);
                    gl1.setJeNumId(mg);
                    gl1.setLastM2MNativeAmount(r.newNativeAmount);
                    gl1.setEntityID(ssn.getEntityID());
                    gl1.setGLAcctNumID(dm.getAcctMasterLookup().getByRecDesc("CryptoLongCost").getID());
                    gl1.setFirmNameID(ssn.getEntityID());
                    gl1.print(ssn.taskLog());
                    ssn.taskLog().println();
                    ssn.getTransaction().insert(gl1);

                    gl2.setBaseAmount(dm.zero);
                    gl2.setNativeAmount(nn.multiply(DataModel.negativeOne));
                    gl2.setTradeNum(r.tradeNum);
                    gl2.setSource("MM");
                    gl2.setCurrCodeID(r.curCodeID);
                    gl2.setEffectDate(now);
                    gl2.setEntryDate(now);
                    gl2.setTradeAcctNumID(accountID);
                    gl2.setImportID(importID);
                    gl2.setJeNumId(mg);
                    gl2.setLastM2MNativeAmount(r.newNativeAmount);
                    gl2.setGLAcctNumID(dm.getAcctMasterLookup().getByRecDesc("EquityTransfers").getID());
                    gl2.setEntityID(ssn.getEntityID());
                    gl2.print(ssn.taskLog());
                    ssn.taskLog().println();
                    ssn.getTransaction().insert(gl2);

                    // Update in the isolated account
                    gl1 = GeneralLedgerFactory.instance().create();
                    gl2 = GeneralLedgerFactory.instance().create();

                    gl1.setBaseAmount(dm.zero);
                    gl1.setNativeAmount(nn);
                    gl1.setTradeNum(r.tradeNum);
                    gl1.setSource("MM");
                    gl1.setCurrCodeID(r.curCodeID);
                    gl1.setEffectDate(now);
                    gl1.setEntryDate(now);
                    gl1.setTradeAcctNumID(r.LockedTradeAcctNumID);
                    gl1.setImportID(importID);
                    gl1.setJeNumId(mg);
                    gl1.setLastM2MNativeAmount(r.newNativeAmount);
                    gl1.setGLAcctNumID(dm.getAcctMasterLookup().getByRecDesc("EquityTransfers").getID());
                    gl1.setEntityID(ssn.getEntityID());
                    gl1.print(ssn.taskLog());
                    ssn.taskLog().println();
                    ssn.getTransaction().insert(gl1);

                    gl2.setBaseAmount(dm.zero);
                    gl2.setNativeAmount(nn.multiply(DataModel.negativeOne));
                    gl2.setTradeNum(r.tradeNum);
                    gl2.setSource("MM");
                    gl2.setCurrCodeID(r.curCodeID);
                    gl2.setEffectDate(now);
                    gl2.setEntryDate(now);
                    gl2.setTradeAcctNumID(r.LockedTradeAcctNumID);
                    gl2.setImportID(importID);
                    gl2.setJeNumId(mg);
                    gl2.setLastM2MNativeAmount(r.newNativeAmount);
                    gl2.setGLAcctNumID(dm.getAcctMasterLookup().getByRecDesc(unrAcct).getID());
                    gl2.setEntityID(ssn.getEntityID());
                    gl2.print(ssn.taskLog());
                    ssn.taskLog().println();
                    ssn.getTransaction().insert(gl2);

                }
            }
        }
        catch (WorkflowException ex)
        {
            ssn.taskLog().println("    ERROR: Exception updating staticOpen");

            WorkflowException w = new WorkflowException("senexException", new Attribute[] {new Attribute("UException updating staticOpen")});
            log.info("Exception updating staticOpen", w);
            w.printStackTrace(ssn.taskLog());
            throw w;
        }
        ssn.taskLog().println(" -- End Mark to market --");
    }

    /**
     * Chooses the ledger key map by instrument type code: cases 2 through 9 pick a long key when
     * qty is above zero and a short key otherwise, so zero counts as short, while 11 to 14 use a
     * single long key whatever the sign. Any other type code leaves the result null, which callers
     * audit and skip.
     */
    private GLKeyMap getGLAcct(Rec rec)
    {
        GLKeyMap glAcct = null;
        GLKeyMapLookup al = dm.getKeyMapLookup();

        switch (rec.instrTypeCodeID)
        {
            case 2:
                // compareTo ignores scale, so 0.00 counts as zero and takes the short key.
                if (rec.qty.compareTo(DataModel.zero) > 0)
                {
                    glAcct = al.getKeyBySysValue("MtmEqL");
                }
                else
                {
                    glAcct = al.getKeyBySysValue("MtmEqS");
                }
                break;

            case 3:
                if (rec.qty.compareTo(DataModel.zero) > 0)
                {
                    glAcct = al.getKeyBySysValue("MtmEqOL");
                }
                else
                {
                    glAcct = al.getKeyBySysValue("MtmEqOS");
                }
                break;

            case 4:
                if (rec.qty.compareTo(DataModel.zero) > 0)
                {
                    glAcct = al.getKeyBySysValue("MtmFutL");
                }
                else
                {
                    glAcct = al.getKeyBySysValue("MtmFutS");
                }
                break;

            case 5:
                if (rec.qty.compareTo(DataModel.zero) > 0)
                {
                    glAcct = al.getKeyBySysValue("MtmFutOL");
                }
                else
                {
                    glAcct = al.getKeyBySysValue("MtmFutOS");
                }
                break;

            case 8:
                if (rec.qty.compareTo(DataModel.zero) > 0)
                {
                    glAcct = al.getKeyBySysValue("MtmFxL");
                }
                else
                {
                    glAcct = al.getKeyBySysValue("MtmFxS");
                }
                break;

            case 9:
                if (rec.qty.compareTo(DataModel.zero) > 0)
                {
                    glAcct = al.getKeyBySysValue("MtmFxOL");
                }
                else
                {
                    glAcct = al.getKeyBySysValue("MtmFxOS");
                }
                break;

            case 6:
                if (rec.qty.compareTo(DataModel.zero) > 0)
                {
                    glAcct = al.getKeyBySysValue("MtmCBL");
                }
                else
                {
                    glAcct = al.getKeyBySysValue("MtmCBS");
                }
                break;

            case 7:
                if (rec.qty.compareTo(DataModel.zero) > 0)
                {
                    glAcct = al.getKeyBySysValue("MtmCBOL");
                }
                else
                {
                    glAcct = al.getKeyBySysValue("MtmCBOS");
                }
                break;

            case 12:
                glAcct = al.getKeyBySysValue("MtmCryptoFutLong");
                break;

            // Type codes 11 and 13 share the same key map.
            case 11:
            case 13:
                glAcct = al.getKeyBySysValue("MtmCryptoCurLong");
                break;

            case 14:
                glAcct = al.getKeyBySysValue("MtmCryptoOptLong");
                break;
        }
        return glAcct;
    }
}
