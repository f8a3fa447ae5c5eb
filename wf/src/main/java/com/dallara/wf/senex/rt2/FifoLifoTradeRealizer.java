package com.dallara.wf.senex.rt2;

import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Matches each trade A against opposite-side trades of the same account and instrument in segment
 * B, consuming B's open quantity from the start of the list (FIFO) or backwards from A's own
 * position (LIFO).
 */
public class FifoLifoTradeRealizer extends TradeRealizer {

    private final boolean fifo;

    public FifoLifoTradeRealizer(RealizedTradesEngine engine, RealizedTradesSession ssn, DataModel dm, boolean fifo) {
        super(engine, ssn, dm);
        this.fifo = fifo;
    }

    /**
     * Trades sort by trade date. On equal dates a buy goes before a sell, and a trade with a null
     * buySell goes after one that has a side. ArrayList.sort is stable, so same-date, same-side
     * trades keep their loaded order.
     */
    @Override
    public void sort(ArrayList<RealizableTrade> rtList) {
        ssn.taskLog().println("Doing sort:");
        rtList.sort(new Comparator<RealizableTrade>() {
            @Override
            public int compare(RealizableTrade t, RealizableTrade t1) {
                int v = t.tradeDate.compareTo(t1.tradeDate);
                if (v == 0) {
                    // If trade dates are the same, put the buys before the sells.
                    if (t.buySell == null) return t1.buySell == null ? 0 : 1;
                    if (t1.buySell == null) return -1;
                    if (t.buySell.equals("B") && t1.buySell.equals("S")) return -1;
                    if (t.buySell.equals("S") && t1.buySell.equals("B")) return 1;
                }
                return v;
            }
        });
    }

    @Override
    protected void realizeTrades(Segment sa, Segment sb) throws WorkflowException {

        PrintStream log = sa.getWorkerThread().taskLog();

        log.println("\nStarting run for segment " + sa.getIndex());
        log.println("    running " + (fifo ? "FIFO" : "LIFO") + "\n");

        // Index in segment B of the trade whose number matches A's, or -1. It is kept across
        // iterations so the linear search is skipped when consecutive A trades share a trade
        // number.
        int lx = -1;

        // This is ultimately the driver of this whole process.  We will attempt to match trades with the trade at
        // 'i'.
        for (int i = 0; (i < sa.getTrades().size()) && !ssn.isCanceled(); i += sa.getAdvance()) {
            sa.setCursor(i);
            RealizableTrade a = sa.getTrades().get(i);
            if (a.complete) {
                // Already processed.
                continue;
            }

            // Set before matching, so a revisited index is skipped even if A ends up only partly
            // offset.
            a.complete = true;

            log.printf("Trying  (A): i = %1$5d  | ", i);
            a.print(engine.getDataModel(), log);
            log.println();

            // The segment may hand back a replacement for A.
            RealizableTrade ap = sa.start(a);
            if (ap != null) {
                a = ap;
                log.println("Trade replaced by session");
                log.printf("Trying (A'): i = %1$5d  | ", i);
                a.print(engine.getDataModel(), log);
                log.println();
            }

            // A temporary transfer-in is not matched when the segment has no transfer-in.
            if (a.isTemp && a.isTransferIn && sa.getTransferIn() == null) {
                continue;
            }

            // Expiration placeholders never match against B. They go to the engine only while the
            // expiring trade still has open quantity.
            if (a.isExpiration) {
                if (a.expiringTrade.newOpenQty.compareTo(DataModel.zero) != 0) {
                    engine.expireTrade(ssn, sa, sb, a);
                }
                continue;
            }

            // If the "new quantity" on A is positive (long), we only want to sell (sell to close) : we're only closing a position
            // If the "new quantity" on A is negative (short), we can only want to buy (buy to close) : we're only closing a position
            // Qty(A) is kept as an absolute quantity.

            BigDecimal open = a.openQty.abs();

            boolean done = false;

            // If A's trade number is not in segment B, lx stays -1. Without a specificMatch,
            // neither scan direction then runs.
            if ((lx == -1) || (!((RealizableTrade) sb.getTrades().get(lx)).tradeNum.equals(a.tradeNum))) {
                lx = -1;
                int l = 0;

                while ((lx == -1) && (l < sb.getTrades().size())) {
                    if (((RealizableTrade) sb.getTrades().get(l)).tradeNum.equals(a.tradeNum)) {
                        lx = l;
                    }

                    l++;
                }
            }
            sb.setCursor(lx);

            // FIFO walks forward from the start up to 'lx'; LIFO starts before 'lx' and works backwards.
            // We only want to offset if the Qty(B) is opposite sign of Qty(A).
            for (int j = fifo ? 0 : lx - 1; !done && (j >= 0) && (j < sb.getTrades().size()) && (((a.specificMatch != null) || (fifo ? (j < lx) : (j >= 0)))); j = fifo ? j + 1 : j - 1) {
                RealizableTrade b = sb.getTrades().get(j);
                // An unrepaid borrow lot in B can only be consumed by a repayment carrying the
                // same tax lot.
                if (b.isBorrow && !b.isBorrowCleared) {
                    if (!a.isRepay || !a.taxLotID.equals(b.taxLotID)) {
                        log.println("    B lot is a borrow that has not been repaid, and the A trade is not a repayment");
                        continue;
                    }
                }
                if (a.isBorrow && !a.isBorrowCleared) {
                    log.println("    A lot is a borrow that has not been repaid");
                    continue;
                }
                // With a specificMatch, only that trade number is considered. Otherwise, temp
                // transfer-ins, other accounts, other instruments and fully consumed B trades are
                // skipped.
                if (a.specificMatch != null ? !b.tradeNum.equals(a.specificMatch) : ((b.isTemp && b.isTransferIn) || (a.tradeAcctNumID != b.tradeAcctNumID) || (!a.instrument.equals(b.instrument)) || (b.newOpenQty.compareTo(DataModel.zero) == 0))) {
                    continue;
                }

                if ((a.buySell.equals("S")) && (b.buySell.equals("B"))) {
                    log.printf("Matched (B): j = %1$5d  | ", j);
                    b.print(engine.getDataModel(), log);
                    log.println();
                    log.println("    SELL:");

                    // Qty(B) must be > 0.  If Qty(A) < Qty(B), then Qty(A) is fully offset.
                    int n = open.compareTo(b.newOpenQty);
                    // Example: A sells 100 and B has 150 open. A goes to 0, B to 50 and the scan
                    // stops. If B has only 60, A's remainder becomes -40, realizedThisPass is -60
                    // and B is zeroed.
                    if (n < 0) {
                        a.realizedThisPass = a.newOpenQty;
                        a.newOpenQty = BigDecimal.ZERO;
                        b.newOpenQty = b.newOpenQty.subtract(open);
                        log.println("    Qty(A) < Qty(b): Qty(A) = " + a.newOpenQty.toPlainString()
                                + ", Qty(B) = " + b.newOpenQty.toPlainString() + "; A is fully offset");
                        engine.realizeTrade(ssn, sa, sb, a, b);
                        done = true;
                        continue;
                    }

                    if (n > 0) {
                        open = open.subtract(b.newOpenQty);
                        a.newOpenQty = open.multiply(DataModel.negativeOne);
                        // Realized quantity is the negated amount taken from B, so this is
                        // negative for a sell.
                        a.realizedThisPass = b.newOpenQty.multiply(DataModel.negativeOne);
                        b.newOpenQty = BigDecimal.ZERO;
                        log.println("    Qty(A) > Qty(b): Qty(A) = " + a.newOpenQty.toPlainString()
                                + ", Qty(B) = " + b.newOpenQty.toPlainString()
                                + "; Will continue to look for more trades to offset; remaining = "
                                + open.toPlainString());
                        engine.realizeTrade(ssn, sa, sb, a, b);
                        continue;
                    }

                    a.realizedThisPass = a.newOpenQty;
                    a.newOpenQty = BigDecimal.ZERO;
                    b.newOpenQty = BigDecimal.ZERO;
                    log.println("    Qty(A) == Qty(b): trades match exactly");
                    engine.realizeTrade(ssn, sa, sb, a, b);
                    done = true;
                    continue;
                }

                // COVER: buy to close a short
                if ((a.buySell.equals("B")) && (b.buySell.equals("S"))) {
                    log.printf("Matched (B): j = %1$5d  | ", j);
                    b.print(engine.getDataModel(), log);
                    log.println();
                    log.println("    COVER");

                    // Qty(B) must be < 0.  If the Qty(A) + QtyB < 0, then QtyA is fully offset.
                    // Since Qty(B) is negative and Qty(A) is positive, the remainder is Qty(A) + Qty(B).
                    int n = open.compareTo(b.newOpenQty.multiply(DataModel.negativeOne));
                    if (n < 0) {
                        // A is fully offset
                        a.realizedThisPass = a.newOpenQty;
                        a.newOpenQty = BigDecimal.ZERO;
                        b.newOpenQty = b.newOpenQty.add(open);
                        log.println("    Qty(A) < Qty(b): Qty(A) = " + a.newOpenQty.toPlainString()
                                + ", Qty(B) = " + b.newOpenQty.toPlainString() + "; A is fully offset");
                        engine.realizeTrade(ssn, sa, sb, a, b);
                        done = true;
                        continue;
                    }

                    if (n > 0) {
                        // B is a part of A.
                        open = open.add(b.newOpenQty);
                        a.newOpenQty = open;
                        a.realizedThisPass = b.newOpenQty.multiply(DataModel.negativeOne);
                        b.newOpenQty = BigDecimal.ZERO;
                        log.println("    Qty(A) > Qty(b): Qty(A) = " + a.newOpenQty.toPlainString()
                                + ", Qty(B) = " + b.newOpenQty.toPlainString()
                                + "; Will continue to look for more trades to offset; remaining = "
                                + open.toPlainString());
                        engine.realizeTrade(ssn, sa, sb, a, b);
                        continue;
                    }

                    // A exactly matches B
                    a.realizedThisPass = a.newOpenQty;
                    a.newOpenQty = BigDecimal.ZERO;
                    b.newOpenQty = BigDecimal.ZERO;
                    log.println("    Qty(A) == Qty(b): trades match exactly");
                    engine.realizeTrade(ssn, sa, sb, a, b);
                    done = true;
                }
            }

            // Reached for every A not skipped above, whether or not any B matched.
            sa.stop(a, sb);

            log.println();
        }
    }
}
