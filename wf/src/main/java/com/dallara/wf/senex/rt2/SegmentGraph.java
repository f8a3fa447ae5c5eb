/*
 * Schedules realization work as a graph of segments. addTrades() walks the trades and appends each
 * one to its account's current segment. A transfer leg instead creates, or joins, a shared segment
 * that links the chains of both accounts; after it, the account moves on to a fresh segment. Every
 * trade is also copied into a per-account all-trades segment. Worker threads call getNextSegment()
 * to claim a runnable segment and segmentComplete() to release it; both methods synchronize on the
 * graph, so all the scheduling state is guarded by its monitor.
 */
package com.dallara.wf.senex.rt2;

import com.senex.tableObj.OpenTransfer;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.WorkflowMgr;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

public class SegmentGraph {

    public static Log log = LogFactory.getLog(WorkflowMgr.class);

    /**
     * A root with no trades that points to each account's first segment; being empty, it is the
     * first thing marked complete, which releases those first segments.
     */
    private final Segment top = new Segment();
    private final ArrayList<Segment> segmentList = new ArrayList<Segment>();
    /**
     * Maps each account to the segment that currently receives its ordinary trades; a transfer
     * moves the account on to a new segment.
     */
    private final HashMap<Integer, Segment> curSegments = new HashMap<Integer, Segment>();
    /**
     * Maps each account to its segment holding every trade; these segments are handed out with the
     * segment being run, not scheduled from segmentList.
     */
    private final HashMap<Integer, Segment> allTradesSegments = new HashMap<Integer, Segment>();
    private final ArrayList<OpenTransfer> transfers;

    public SegmentGraph(ArrayList<OpenTransfer> transfers) {
        log.info("Created SegmentGraph with " + transfers.size() + " transfers");
        this.transfers = transfers;
    }

    /**
     * Scans the list and drops segments that are complete or have no trades; an empty one is
     * marked complete first, which releases its successors. It returns the first segment that can
     * run, paired with its account's all-trades segment. When nothing can run, it waits for a
     * completion and scans again, and it returns null once the list is empty.
     */
    synchronized public Segment[] getNextSegment() {
        while (!segmentList.isEmpty()) {
            log.info("getNextSegment: " + segmentList.size());
            // i moves forward only when nothing is removed, because a removal shifts the next
            // entry into position i.
            for (int i = 0; i < segmentList.size();) {
                Segment s = segmentList.get(i);
                log.info("Segment " + s.getIndex() + " complete = " + s.isComplete());
                if (s.isComplete() || s.getTrades().isEmpty()) {
                    if (!s.isComplete()) {
                        s.setComplete(true);
                    }

                    log.info("removing segment " + s.getIndex());
                    segmentList.remove(s);
                } else {
                    ++i;
                }
                // The segment just examined is tested even if it was removed, so an empty segment
                // whose predecessors are done is still handed out once.
                if (s.canRun()) {

                    log.info("activating " + s.getIndex());

                    s.setActive(true);
                    return new Segment[]{s, allTradesSegments.get(s.getAccountId())};
                }
            }
            if (segmentList.isEmpty()) {
                return null;
            }
            // notifyAll in segmentComplete wakes the wait early, and the 5 second timeout forces a
            // rescan anyway; interrupts are ignored.
            try {
                wait(5000);
            } catch (InterruptedException ex) {
            }
        }
        return null;
    }

    /**
     * Completes the segment before clearing active, then wakes any waiting workers so they rescan.
     */
    synchronized public void segmentComplete(Segment s) {
        log.info("Segment " + s.getIndex() + " marked complete");
        s.setComplete(true);
        s.setActive(false);
        notifyAll();
    }

    /**
     * Takes three lookups: the open transfer whose temp trade is r, then the transfer in the same
     * transaction whose other account is r's account, then the trade in list named by that
     * transfer's temp trade. It returns null if any step finds nothing.
     */
    private RealizableTrade findMatchingTransfer(RealizableTrade r, ArrayList<RealizableTrade> list) {
        log.info("Find matching " + transfers.size() + ", r acct = " + r.tradeAcctNumID);
        OpenTransfer ot = null;
        for (OpenTransfer t : transfers) {
            log.info("Testing open transfers trade " + t.getTempTrade() + " for " + r.tradeNum);
            // The loop keeps going after a hit, so the last matching transfer wins.
            if (t.getTempTrade().equals(r.tradeNum)) {
                ot = t;
            }
        }
        log.info("OT = " + ot);
        if (ot == null) {
            return null;
        }
        // Now look for the matching transfer
        log.info("Looking for tx = " + ot.getTransactionID() + ", trade num = " + r.tradeAcctNumID);
        OpenTransfer ot2 = null;

        for (OpenTransfer t2 : transfers) {
            log.info(" looking at: " + t2);
            log.info("t2 other = " + t2.getOtherTradeAcctNumID());
            log.info("ot.tx = " + ot.getTransactionID());
            log.info("t2.txid = " + t2.getTransactionID());
            if (t2.getOtherTradeAcctNumID() == r.tradeAcctNumID && ot.getTransactionID().equals(t2.getTransactionID())) {
                log.info("Found match");
                ot2 = t2;
            } else {
                log.info("not a match");
            }
        }
        log.info("other size is = " + ot2);

        if (ot2 == null) {
            return null;
        }
        // Now we have a transaction ID in ot2, we should find a trade in list
        for (RealizableTrade r2 : list) {
            if (ot2.getTempTrade().equals(r2.tradeNum)) {
                log.info("Found match");
                return r2;
            }
        }
        return null;
    }

    /**
     * Segments chain per account in the order trades are given. The first leg of a transfer seen
     * creates the shared segment mn and files it under the counterpart's trade number. When the
     * counterpart arrives, it joins mn and links its own account's chain into it. Either way, the
     * account's current segment points to mn, and mn points to a new current segment, so later
     * trades wait for the transfer.
     */
    void addTrades(ArrayList<RealizableTrade> trades) {
        HashMap<String, Segment> matches = new HashMap<String, Segment>();
        for (RealizableTrade r : trades) {
            log.info("Working on trade " + r.tradeNum);
            Segment a = allTradesSegments.get(r.tradeAcctNumID);
            if (a == null) {
                a = new Segment(r.tradeAcctNumID, true);
                allTradesSegments.put(r.tradeAcctNumID, a);
            }
            a.add(r);
            log.info("Cp1");

            Segment n = curSegments.get(r.tradeAcctNumID);
            if (n == null) {
                n = new Segment(r.tradeAcctNumID, false);
                curSegments.put(r.tradeAcctNumID, n);
                n.addIn(top);
                top.addOut(n);
            }
            log.info("Cp11: " + r.tradeNum + " in = " + (r.isTemp && r.isTransferIn) + ", out = " + r.isTransferOut);
            // && binds tighter than ||, so this reads as (temp incoming transfer) or (any outgoing
            // transfer).
            if (r.isTransferIn && r.isTemp || r.isTransferOut) {
                log.info("Cp2: " + r.tradeNum);
                Segment mn = matches.get(r.tradeNum);
                if (mn != null) {
                    log.info("Cp3");
                    mn.add(r);

                    n.addOut(mn);
                    mn.addIn(n);

                    // Each pairing is consumed once, so a second trade with the same number would
                    // start a new search.
                    matches.remove(r.tradeNum);

                    Segment next = new Segment(r.tradeAcctNumID, false);
                    curSegments.put(r.tradeAcctNumID, next);
                    next.addIn(mn);
                    mn.addOut(next);
                } else {
                    log.info("Cp4");
                    RealizableTrade mt = findMatchingTransfer(r, trades);
                    if (mt == null) {
                        log.info("No matching transfer this is very bad");
                        // An unmatched transfer leg still sits in the all-trades segment but joins
                        // no chain segment.
                        continue;
                    } else {

                        // The shared segment is always owned by the outgoing side: when r is the
                        // incoming leg, the account comes from its match.
                        mn = new Segment(r.isTransferIn ? mt.tradeAcctNumID : r.tradeAcctNumID, false);
                        log.info("Created segment: " + mn.getIndex());
                        mn.add(r);

                        log.info("Cp7 adding " + mt.tradeNum + " to match list");
                        matches.put(mt.tradeNum, mn);

                        n.addOut(mn);
                        mn.addIn(n);

                        Segment next = new Segment(r.tradeAcctNumID, false);
                        curSegments.put(r.tradeAcctNumID, next);
                        next.addIn(mn);
                        mn.addOut(next);

                        log.info("Created next segment: " + next.getIndex());

                    }
                }
                log.info("Cp5");
            } else {
                n.add(r);
            }
            log.info("Cp6");
        }
        // top is listed first, followed by every segment reachable from it.
        segmentList.add(top);

        log.info("Cp7");
        addChildren(top);
        log.info("Cp8");
    }

    /**
     * Appends depth first; a segment with two predecessors is reached along each path, so it
     * appears more than once, and only canRun and completion keep it from being run twice.
     */
    public void addChildren(Segment n) {
        log.info("+ add children");
        for (Segment s : n.getOuts()) {
            segmentList.add(s);
        }
        log.info("+ add childrenm cp2");
        for (Segment s : n.getOuts()) {
            addChildren(s);
        }
        log.info("- add children");
    }

    public void print(PrintStream ps) {
        ps.println("SegmentGraph: ");
        top.print(ps, 1);
    }
}
