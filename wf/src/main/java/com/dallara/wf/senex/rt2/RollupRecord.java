/*
 * Folds the trades of one account and instrument into a single replacement trade per direction.
 * rollup() sorts each incoming trade into a buy or sell bucket, and completeRollup() later turns
 * each bucket into one main trade, one sub trade and, when quantity remains open, one open trade.
 * The trades that were folded in are then deleted. Every insert and delete goes through the
 * transaction of the segment's pseudo-session, so they commit or fail with that segment's work.
 * Equality uses only the instrument and account, so records can serve as map keys while trades
 * accumulate.
 */
package com.dallara.wf.senex.rt2;

import com.senex.tableObj.Instrument;
import com.senex.tableObj.MainTrade;
import com.senex.tableObj.MainTradeFactory;
import com.senex.tableObj.OpenTrade;
import com.senex.tableObj.OpenTradeFactory;
import com.senex.tableObj.SubTrade;
import com.senex.tableObj.SubTradeFactory;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Objects;

public class RollupRecord {

    private Instrument instr;
    private int accountID;
    /**
     * Only a buySell of exactly "B" lands here; every other value, including lower case, goes to
     * sells.
     */
    private final ArrayList<RealizableTrade> buys = new ArrayList<RealizableTrade>();
    private final ArrayList<RealizableTrade> sells = new ArrayList<RealizableTrade>();

    public RollupRecord(Instrument instr, int accountID) {
        this.instr = instr;
        this.accountID = accountID;
    }

    /**
     * @return the instr
     */
    public Instrument getInstr() {
        return instr;
    }

    /**
     * @param instr the instr to set
     */
    public void setInstr(Instrument instr) {
        this.instr = instr;
    }

    /**
     * @return the accountID
     */
    public int getAccountID() {
        return accountID;
    }

    /**
     * @param accountID the accountID to set
     */
    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    /**
     * Built from the same two fields that equals() compares, so equal records hash alike whatever
     * their trade buckets hold.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 37 * hash + Objects.hashCode(this.instr);
        hash = 37 * hash + this.accountID;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RollupRecord other = (RollupRecord) obj;
        if (this.accountID != other.accountID) {
            return false;
        }
        if (!Objects.equals(this.instr, other.instr)) {
            return false;
        }
        return true;
    }

    /**
     * Synchronized so several threads can add to the same record without losing list entries.
     */
    synchronized void rollup(RealizableTrade r) {
        if (r.buySell.equals("B")) {
            buys.add(r);
        } else {
            sells.add(r);
        }
    }

    /**
     * Handles one direction: it sums the bucket, writes the replacement trade rows, then deletes
     * the rows of each source trade. The source trades are read through their mainTradeID,
     * subTradeID and openTradeID.
     */
    void completeRollup(DataModel m, RealizedTradesSession ssn, Segment s, String direction) throws WorkflowException {
        BigDecimal runningPrice = DataModel.zero;
        BigDecimal runningQty = DataModel.zero;
        BigDecimal totalQty = DataModel.zero;
        BigDecimal origQty = DataModel.zero;
        int exchID = 0;

        // Any direction other than "B" selects the sells bucket.
        ArrayList<RealizableTrade> l = direction.equals("B") ? buys : sells;
        s.taskLog().println("Aggregating direction: " + direction);

        // An empty bucket writes nothing and leaves the session counters unchanged.
        if (l.isEmpty()) {
            s.getWorkerThread().taskLog().println("    No " + direction + " to rollup");
            return;
        }
        for (RealizableTrade r : l) {
            s.taskLog().print("    aggregating: ");
            r.print(m, s.taskLog());
            s.taskLog().println();
            // totalQty sums the new open quantities, while origQty sums the signed original
            // quantities; the two can differ, so the filled quantity and the open quantity are
            // kept apart.
            totalQty = totalQty.add(r.newOpenQty);
            origQty = origQty.add(r.openQty);
            // The price is weighted by absolute quantity, so short quantities still add positive
            // weight; for example, 10 at 100 and 30 at 104 give 4120 / 40 = 103.
            runningQty = runningQty.add(r.openQty.abs());
            runningPrice = runningPrice.add(r.openQty.abs().multiply(r.decimalPrice).setScale(22, RoundingMode.HALF_EVEN));
            // The exchange code of the last trade in the bucket is the one used.
            exchID = r.exchCodeID;
        }
        BigDecimal avgPrice = DataModel.zero;
        // Guards the divide; with zero weight the average price stays zero instead of throwing
        // ArithmeticException.
        if (runningQty.compareTo(DataModel.zero) != 0) {
            avgPrice = runningPrice.divide(runningQty, 20, RoundingMode.HALF_EVEN);
        }
        s.taskLog().println("    avgPrice = " + avgPrice.toPlainString() + ", totalQty = " + totalQty.toPlainString());
        // One millisecond before the current process time, so the replacement trade dates fall
        // strictly before that time.
        Timestamp d = new Timestamp(ssn.getCurProcessTime().getTime() - 1);

        // Create Main Trade
        MainTrade mt = MainTradeFactory.instance().create();
        mt.setTradeNum("rrt-" + SituateFactory.getInstance().makeMiniGUID());
        mt.setEntryDate(d);
        mt.setEffectDate(d);
        mt.setTradeDate(d);
        mt.setInstrumentID(instr.getInstrID());
        // A fixed instrument type code; the instrument itself supplies only ID, contract date,
        // put/call and strike.
        mt.setInstrTypeCodeID(13);
        mt.setTraderTrade(false);
        mt.setContractDate(instr.getContractDateAsTimestamp());
        mt.setPutCall(instr.getPutCall());
        mt.setStrikePrice(instr.getStrikePrice());
        mt.setDecimalPrice(avgPrice);
        mt.setDisplayPrice(avgPrice.toPlainString());
        // A net quantity of zero is recorded as "S", because only a strictly positive sum yields
        // "B".
        mt.setBuySell(origQty.compareTo(DataModel.zero) > 0 ? "B" : "S");
        mt.setFilledQty(origQty);
        mt.setEntityID(ssn.getEntityID());
        mt.setSource("RT");
        mt.setExchCodeID(exchID);

        s.taskLog().print("    MT: ");
        mt.print(s.taskLog());
        s.taskLog().println();
        s.getPsudoSession().getTransaction().insert(mt);

        // Create Sub Trade
        SubTrade st = SubTradeFactory.instance().create();
        // The sub trade and open trade reuse the generated "rrt-" trade number, which ties all
        // three rows together.
        st.setTradeNum(mt.getTradeNum());
        st.setQuantity(origQty);
        st.setTradeAcctNumID(accountID);
        st.setSource("RT");
        st.setEntityID(ssn.getEntityID());
        s.taskLog().print("    SU: ");
        st.print(s.taskLog());
        s.taskLog().println();
        s.getPsudoSession().getTransaction().insert(st);

        // Create OT
        if (totalQty.compareTo(DataModel.zero) != 0) {
            OpenTrade ot = OpenTradeFactory.instance().create();
            ot.setOpenQty(totalQty);
            ot.setTradeAcctNumID(accountID);
            ot.setTradeNum(mt.getTradeNum());
            ot.setSource("RT");
            ot.setEntityID(ssn.getEntityID());
            s.taskLog().print("    OT: ");
            ot.print(s.taskLog());
            s.taskLog().println();
            s.getPsudoSession().getTransaction().insert(ot);
        } else {
            s.taskLog().println("    All trades went to zero so no OpenTrade entry will be created");
        }

        // One replacement counts per non-empty direction, so a record can add up to two.
        ssn.rollupTradesCreated++;

        // Delete all trades
        for (RealizableTrade r : l) {
            ssn.tradesRolledUp++;
            // Each delete first opens the row for update by its key, and the opened object is what
            // goes to the transaction.
            mt = (MainTrade) MainTradeFactory.instance().openForUpdate(new Object[]{r.mainTradeID});
            s.getPsudoSession().getTransaction().delete(mt);
            st = (SubTrade) SubTradeFactory.instance().openForUpdate(new Object[]{r.subTradeID});
            s.getPsudoSession().getTransaction().delete(st);
            OpenTrade ot = (OpenTrade) OpenTradeFactory.instance().openForUpdate(new Object[]{r.openTradeID});
            s.getPsudoSession().getTransaction().delete(ot);
            s.taskLog().println("    Trade rolled up: " + r.tradeNum);
        }
    }

    void completeRollup(DataModel m, RealizedTradesSession ssn, Segment s) throws WorkflowException {

        s.taskLog().println("\nComplete rollup: AccountID = " + accountID + ", Instrument = " + instr.toString());

        // Buys are finished before sells; each direction writes its own independent set of rows.
        completeRollup(m, ssn, s, "B");
        completeRollup(m, ssn, s, "S");
    }
}
