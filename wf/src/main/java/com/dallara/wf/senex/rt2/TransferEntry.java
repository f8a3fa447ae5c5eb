/*
 * An immutable record of one transfer pairing: the trade on the A side, the quantity moved and the
 * trade on the B side. Segment.addToTransfer() builds these entries while a transfer is being
 * processed.
 */
package com.dallara.wf.senex.rt2;

import java.math.BigDecimal;

class TransferEntry {

    private final RealizableTrade aTrade;
    private final BigDecimal qty;
    private final RealizableTrade bTrade;

    public TransferEntry(RealizableTrade aTrade, BigDecimal qty, RealizableTrade bTrade) {
        this.aTrade = aTrade;
        this.bTrade = bTrade;
        this.qty = qty;
    }

    /**
     * @return the aTrade
     */
    public RealizableTrade getATrade() {
        return aTrade;
    }

    /**
     * @return the qty
     */
    public BigDecimal getQty() {
        return qty;
    }

    /**
     * @return the bTrade
     */
    public RealizableTrade getBTrade() {
        return bTrade;
    }
}
