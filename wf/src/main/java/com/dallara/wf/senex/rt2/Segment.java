/*
 * Holds one node of the dependency graph that schedules the realization work: it keeps a run of
 * trades for one account, its incoming and outgoing links, and its state. A segment may run once
 * it is neither active nor complete and every predecessor has reported completion. When it is
 * marked complete it releases its pseudo-session and bumps the counter in each successor. While it
 * runs, it also tracks a cursor into its trade list and the state of any transfer it is currently
 * processing, which the engine drives through start/stop and the transfer list.
 */
package com.dallara.wf.senex.rt2;

import com.senex.tableObj.OpenTransfer;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.senex.ImportSession;
import com.dallara.wf.senex.Session;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Segment {

    /**
     * Logs under the WorkflowMgr category, not under this class.
     */
    public static Log log = LogFactory.getLog(WorkflowMgr.class);
    private boolean complete = false;
    private boolean active = false;
    /**
     * Counts the predecessors that have completed; each successor's count is raised by
     * setComplete().
     */
    private int insComplete = 0;

    private ArrayList<RealizableTrade> trades = new ArrayList<RealizableTrade>();
    private final ArrayList<Segment> nodesIn = new ArrayList<Segment>();
    private final ArrayList<Segment> nodesOut = new ArrayList<Segment>();
    private final int accountId;
    private final int index;
    /**
     * A shared counter for every segment created; the index it hands out is the segment's identity
     * in equals and hashCode.
     */
    static int nextIndex = 1;
    /**
     * Holds the trades inserted before the cursor since the last advance, and is folded into
     * getAdvance().
     */
    private int addsBeforeCursor = 0;
    private ArrayList<String> removeLaterList = new ArrayList<String>();
    private RealizedTradesSession ssn;
    private ArrayList<TransferEntry> transferList;

    private RealizableTrade transferOut = null;
    private RealizableTrade transferIn = null;
    private OpenTransfer openTransfer;
    private int cursor;
    private WorkerThread wt;
    private ImportSession psudoSession;
    /**
     * Marks the per-account segment holding every trade of the account, not one run of the chain.
     */
    private boolean all;

    public Segment() {
        this.accountId = 0;
        this.index = nextIndex++;
    }

    public Segment(int accountId, boolean all) {
        this.accountId = accountId;
        this.all = all;
        this.index = nextIndex++;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Builds a fresh ImportSession from the worker's session: its connector, log, process window
     * and entity. Writes made through getPsudoSession() belong to this segment until setComplete()
     * closes it.
     */
    public void setWorkerThread(WorkerThread wt) throws WorkflowException {
        this.wt = wt;

        Session s = wt.getSession();

        psudoSession = new ImportSession(
                s.getConnector(),
                wt.taskLog(),
                s.getLastProcessTime(),
                s.getCurProcessTime(),
                s.getEntityID());

    }

    public boolean isAll() {
        return all;
    }

    public PrintStream taskLog() {
        return wt.taskLog();
    }

    public ImportSession getPsudoSession() {
        return psudoSession;
    }

    public WorkerThread getWorkerThread() {
        return wt;
    }

    public void setTrades(ArrayList<RealizableTrade> list) {
        this.trades = list;
    }

    public void setSession(RealizedTradesSession ssn) {
        this.ssn = ssn;
    }

    public int getAccountId() {
        return accountId;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The predecessor count must equal nodesIn exactly; top has no predecessors, so it is runnable
     * as soon as it is built.
     */
    public boolean canRun() {
        log.info("Can run: " + this.index + ", active = " + active + ", complete = " + complete + ", insComplete = " + insComplete + ", nodesIn = " + nodesIn.size());
        return !active && !isComplete() && insComplete == nodesIn.size();
    }

    /**
     * Whatever the flag value, each call adds one to every successor's insComplete, and it closes
     * the pseudo-session only if one is still open.
     */
    public void setComplete(boolean complete) {
        this.complete = complete;

        if (psudoSession != null) {
            psudoSession.close();
            psudoSession = null;
        }

        log.info(getIndex() + " has " + nodesOut.size() + " nodes out");
        for (Segment s : nodesOut) {
            log.info("Updating insComplete in " + s.getIndex());
            s.insComplete++;
        }
    }

    void add(RealizableTrade r) {
        trades.add(r);
    }

    void addIn(Segment n) {
        nodesIn.add(n);
    }

    void addOut(Segment n) {
        nodesOut.add(n);
    }

    ArrayList<Segment> getOuts() {
        return nodesOut;
    }

    ArrayList<Segment> getIns() {
        return nodesIn;
    }

    public ArrayList<RealizableTrade> getTrades() {
        return trades;
    }

    /**
     * Decides whether trade a opens a transfer: an outgoing transfer is taken from the trade's
     * flag, while an incoming one is decided by the engine. In either case a new transferList is
     * started and the engine's startTransfer result is returned. Otherwise both transfer fields
     * are cleared and null comes back.
     */
    public RealizableTrade start(RealizableTrade a) throws WorkflowException {

        if (a.isTransferOut) {
            transferOut = a;
            transferIn = null;
            transferList = new ArrayList<TransferEntry>();
            return ssn.getEngine().startTransfer(ssn, this);
        } else if (ssn.getEngine().isWalletTranferIn(ssn, this, a)) {
            transferIn = a;
            transferOut = null;
            transferList = new ArrayList<TransferEntry>();
            return ssn.getEngine().startTransfer(ssn, this);
        } else {
            transferOut = null;
            transferIn = null;
            return null;
        }
    }

    /**
     * Completes the transfer with segment b only if start() recorded one; otherwise it does
     * nothing.
     */
    public void stop(RealizableTrade a, Segment b) throws WorkflowException {
        if (transferOut != null || transferIn != null) {
            ssn.getEngine().completeTransfer(ssn, this, b);
        }
    }

    /**
     * transferList exists only after start() has begun a transfer or setTransferList() has
     * supplied one.
     */
    public void addToTransfer(RealizableTrade aTrade, BigDecimal qty, RealizableTrade bTrade) {
        transferList.add(new TransferEntry(aTrade, qty, bTrade));
    }

    /**
     * Inserts just after the current cursor, so the new trade is the next one visited.
     */
    public void addAtCursor(RealizableTrade tt) {
        trades.add(cursor + 1, tt);
    }

    public void updateAddsBeforeCursor(int diff) {
        addsBeforeCursor += diff;
    }

    /**
     * Returns how far the cursor should move: one plus the trades inserted before it, minus one if
     * the trade at the cursor is flagged for reprocessing. For example, 2 inserts with reprocess
     * set give 1 + 2 - 1 = 2. It also clears both the flag and the insert count.
     */
    public int getAdvance() {
        boolean reprocess = trades.get(cursor).reprocess;
        trades.get(cursor).reprocess = false;

        int n = 1 + addsBeforeCursor;
        if (reprocess) {
            n--;
        }
        addsBeforeCursor = 0;

        return n;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public void removeLater(String trade) {
        removeLaterList.add(trade);
    }

    public List<String> getRemoveLaterList() {
        return removeLaterList;
    }

    public ArrayList<TransferEntry> getTransferList() {
        return transferList;
    }

    public void setTransferList(ArrayList<TransferEntry> transferList) {
        this.transferList = transferList;
    }

    public RealizableTrade getTransferOut() {
        return transferOut;
    }

    public void setTransferOut(RealizableTrade transferOut) {
        this.transferOut = transferOut;
    }

    public RealizableTrade getTransferIn() {
        return transferIn;
    }

    public void setTransferIn(RealizableTrade transferIn) {
        this.transferIn = transferIn;
    }

    public OpenTransfer getOpenTransfer() {
        return openTransfer;
    }

    public void setOpenTransfer(OpenTransfer openTransfer) {
        this.openTransfer = openTransfer;
    }

    /**
     * Indents four spaces per level and recurses into the outgoing nodes, so a segment that has
     * several predecessors prints once under each of them.
     */
    public void print(PrintStream ps, int indent) {
        for (int i = 0; i < indent; i++) {
            ps.print("    ");
        }
        ps.println("Segment: " + index + ", accountId = " + accountId + ", trades = " + trades.size() + ", firstTrade = " + (trades.size() > 0 ? trades.get(0).tradeNum : "none") + ", outs = " + nodesOut.size() + ", in = " + nodesIn.size());
        int i = indent + 1;
        for (Segment s : nodesOut) {
            s.print(ps, i);
        }
    }

    /**
     * Hashes only the index, which matches equals().
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 47 * hash + this.index;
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
        final Segment other = (Segment) obj;
        if (this.index != other.index) {
            return false;
        }
        return true;
    }

}
