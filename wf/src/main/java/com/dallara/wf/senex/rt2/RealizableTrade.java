package com.dallara.wf.senex.rt2;

import com.senex.tableObj.Instrument;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.senex.DataModel;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * One trade as seen by the realizer. newOpenQty, realizedThisPass and complete are rewritten
 * during matching, while openQty keeps the loaded value.
 */
public class RealizableTrade {

    /**
     * Entries go under the DataModel logger category, not this class.
     */
    public static Log log = LogFactory.getLog(DataModel.class);

    /**
     * Static, so one setting applies to every trade in the JVM.
     */
    static boolean disable_rollup = false;

    /**
     * The originating transaction in Open Trades
     */
    protected long openTradeID = 0;

    /**
     * The main trade of a rollup set.
     */
    protected long mainTradeID = 0;
    /**
     * The sub trade ID
     */
    protected long subTradeID = 0;

    protected int importID;
    protected int tradeAcctNumID;
    protected int lockedTradeAcctNumID;
    protected int traderIdentID;

    /**
     * The trade number
     */
    protected String tradeNum;

    protected int exchCodeID;

    protected Timestamp tradeDate;
    protected Timestamp entryDate;

    protected BigDecimal filledQty;
    /**
     * Quantities are signed: positive for long, negative for short. The realizer uses the absolute
     * value of openQty as the amount to close.
     */
    protected BigDecimal openQty;

    /**
     * The new quantity of OpenQty to set for this trade
     */
    protected BigDecimal newOpenQty;

    /**
     * The quantity realized for the current A (pass)
     */
    protected BigDecimal realizedThisPass;

    /**
     * The instrument of the trade (option, equity, etc.)
     */
    protected Instrument instrument;

    protected int instrTypeCodeID;
    protected String buySell;

    /**
     * The trade price.
     */
    protected BigDecimal decimalPrice;

    protected BigDecimal trackerPrice;
    protected boolean isFee = false;

    protected boolean isTransferIn;
    protected boolean isTransferOut;
    protected boolean isTemp;

    protected boolean isTraderTrade;
    protected boolean isMissingBasis = false;
    protected boolean forceSave = false;

    /**
     * Set by the realizer before a trade is matched, so later passes skip it.
     */
    protected boolean complete = false;

    protected boolean createdByRt = false;

    // Intermittent values used in the algorithm...

    protected BigDecimal runningPriceComp;
    protected BigDecimal runningQty;
    protected BigDecimal singularPrice;

    // Set if this is a place holder for an expiring trade
    protected boolean isExpiration;
    /**
     * Must be non-null whenever isExpiration is set; print follows it without a check.
     */
    RealizableTrade expiringTrade;    // When looking for trades that should be expired

    protected int disposition = 0;
    protected boolean shouldRollup;
    /**
     * If set, this trade will be reprocessed after it was processed the first
     * time around.
     */

    protected boolean reprocess = false;

    /**
     * If set, try to match this exact trade number.
     */
    protected String specificMatch = null;


    /**
     * Equity transfer handling
     *
     * this is a quick way of finding out if the transfer trade out is used in
     * an equity transfer
     */
    boolean usedForEquityTransfer = false;

    /**
     * This is a link to a equity transfer trade
     */
    protected RealizableTrade equityTransferTrade;

    protected BigDecimal nativeValueRecorded = DataModel.zero;

    protected boolean existingTrade = false;

    /**
     * Currency conversion rate.
     */
    protected BigDecimal conversionRate = null;

    /**
     * Set if this is a trade that corresponds to a back out.
     */
    protected boolean backoutTrade = false;

    /**
     * Set if the trade was minted.
     */
    protected boolean isMinted = false;

    /**
     * This trade corresponds to a custody change.
     */
    protected boolean isCustodyChange = false;

    protected String transactionID;

    /**
     * If true, this trade is for a borrow
     */
    protected boolean isBorrow;

    /**
     * Set if the borrow has been cleared
     */
    protected boolean isBorrowCleared;

    /**
     * If set, this trade was a repayment of a borrow
     */
    protected boolean isRepay = false;

    /**
     * The tax lot Id
     */
    protected String taxLotID;

    /**
     * Writes one log entry without a trailing newline; callers add it. instrument and decimalPrice
     * must be non-null, while a null filledQty or newOpenQty prints as "NULL".
     */
    public void print(DataModel dm, PrintStream pw) {
        if (isExpiration) {
            pw.print(dm.format(tradeDate));
            pw.printf(" place holder for expiring trade (" + tradeNum + ")\n");
            pw.print("  +-> ");
            RealizableTrade t = expiringTrade;
            t.print(dm, pw);
            return;
        }
        String f;
        if (filledQty != null) {
            f = filledQty.toPlainString();
        } else {
            f = "NULL";
        }
        String o;
        if (newOpenQty != null) {
            o = newOpenQty.toPlainString();
        } else {
            o = "NULL";
        }
        pw.print(dm.format(tradeDate));
        pw.print(" ");
        pw.print(dm.format(entryDate));
        pw.printf(" %1$-35s %2$6d %3$6d %4$-3s %5$20s %6$20s %7$20s", tradeNum, tradeAcctNumID, instrument.getInstrID(), buySell, o, f, decimalPrice.toPlainString());
        String s = "";
        if (isTemp) {
            s += "IsTemp";
        }
        if (isTransferIn) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "Xi";
        }
        if (isTransferOut) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "Xo";
        }
        if (isFee) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "Fee";
        }
        if (lockedTradeAcctNumID != 0) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "Locked to: " + lockedTradeAcctNumID;
        }
        if (complete) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "complete";
        }
        if (createdByRt) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "RT";
        }
        if (instrument.getContractDate() != null) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "contractDate = " + dm.format(instrument.getContractDate());
        }
        if (instrument.getStrikePrice() != null) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "strikePrice = " + instrument.getStrikePrice().toPlainString();
        }
        if (instrument.getPutCall() != null) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += instrument.getPutCall();
        }
        if (shouldRollup) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "ShouldRollup";
        }
        if (isTraderTrade) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "TraderTrade";
        }
        if (existingTrade) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "<Tday";
        }
        if (conversionRate != null) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "CR = " + conversionRate.toPlainString();
        }
        if (isMinted) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "Minted";
        }
        if (isCustodyChange) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "CustodyChange";
        }
        if (isBorrow) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "Borrow";
        }
        if (isBorrowCleared) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "BorrowCleared";
        }
        if (isRepay) {
            if (!s.isEmpty()) {
                s += ", ";
            }
            s += "Repay";
        }
        // Flags appear in a fixed order, comma-separated, and the bracket is printed only when at
        // least one applies.
        if (!s.isEmpty()) {
            pw.print(" [" + s + "]");
        }
        // The transaction ID goes on a continuation line, so that entry spans two lines.
        if (transactionID != null && !transactionID.isEmpty()) {
            pw.println();
            pw.print("  ^- " + transactionID + " ");
        }
    }
}
