/*
 * Accumulates report figures for one instrument in one currency and turns them into a
 * ReportDataByCurrency row. Category sums are seeded with zero from the given columns' categories
 * plus "Trades". addToCategory adds into those sums and keeps a running net change, and
 * marking-error bits are ORed into one flag word. createDAOObject copies the sums and balances
 * into the row and derives two values: ledger end balance as begin balance plus change, and
 * trades-ledger difference as trades end balance minus ledger end balance. Amounts should be added
 * before createDAOObject is called, since it reads the current state.
 */
package com.dallara.wf.senex.report;

import com.senex.tableObj.ReportDataByCurrency;
import com.senex.tableObj.ReportDataByCurrencyFactory;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.report.model.Column;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PerCurrencyData {

    int instrID;
    int currCodeID;
    int tradeCurrCodeID;
    int incomeCurrCodeID;
    boolean isCrypto;
    String shortName;
    ReportDataByCurrency priorData;
    /**
     * Starts at DataModel.zero and is copied unchanged into the row by createDAOObject.
     */
    BigDecimal offset = DataModel.zero;

    /**
     * Each flag is a distinct bit, so several can be held at once; for example, MARK_ERROR_QUOTE |
     * NO_DATA_AVAILABLE gives 0x05.
     */
    public static final int MARK_ERROR_QUOTE = 0x01;
    public static final int MARK_ERROR_MARK = 0x02;
    public static final int NO_DATA_AVAILABLE = 0x04;

    BigDecimal beginBalance = DataModel.zero;
    BigDecimal endBalance = DataModel.zero;
    BigDecimal exchangeBalance = DataModel.zero;
    BigDecimal nativeDifference = DataModel.zero;
    BigDecimal baseDifference = DataModel.zero;
    /**
     * Stays null until set and is passed to the row as it is.
     */
    BigDecimal settlePrice = null;
    int instrType;
    int markingError = 0;
    boolean complete = false;
    /**
     * Holds the net of every addToCategory amount: "Expense" amounts are subtracted and all other
     * categories are added.
     */
    BigDecimal change = DataModel.zero;

    /**
     * Keys are fixed by the constructor; addToCategory relies on the category already being a key.
     */
    HashMap<String, BigDecimal> categorySums = new HashMap<>();

    public PerCurrencyData(
            ArrayList<Column> cols,
            int instrID,
            String shortName,
            int tradeCurrCodeID,
            int incomeCurrCodeID,
            int currCodeID,
            boolean isCrypto, int instrType) {
        this.instrID = instrID;
        this.shortName = shortName;
        this.tradeCurrCodeID = tradeCurrCodeID;
        this.incomeCurrCodeID = incomeCurrCodeID;
        this.currCodeID = currCodeID;
        this.isCrypto = isCrypto;
        this.instrType = instrType;

        // A category shared by several columns is added only once, with a zero sum.
        for (Column c : cols) {
            if (!categorySums.containsKey(c.getCategory())) {
                categorySums.put(c.getCategory(), BigDecimal.ZERO);
            }
        }
        // "Trades" is always present, even when no column carries that category.
        if (!categorySums.containsKey("Trades")) {
            categorySums.put("Trades", BigDecimal.ZERO);
        }
    }

    public void addMarkingError(int flag) {
        // Bits only accumulate here; nothing in this class clears them, and setting the same flag
        // twice changes nothing.
        markingError |= flag;
    }

    public void addToCategory(String category, BigDecimal v, BigDecimal unadjustedV) {
        // An unknown category makes sum null, so sum.add throws a NullPointerException; callers
        // must pass a category seeded by the constructor.
        BigDecimal sum = categorySums.get(category);
        categorySums.put(category, sum.add(v));
        // The match is case-sensitive. Example: adding "Income" 10 and then "Expense" 3 leaves
        // change at 7, with the Expense sum at 3.
        if (category.equals("Expense")) {
            change = change.subtract(v);
        } else {
            change = change.add(v);
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public BigDecimal getOffset() {
        return offset;
    }

    public void setOffset(BigDecimal offset) {
        this.offset = offset;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isCrypto() {
        return isCrypto;
    }

    public ReportDataByCurrency getPriorData() {
        return priorData;
    }

    public void setPriorData(ReportDataByCurrency priorData) {
        this.priorData = priorData;
    }

    public int getInstrID() {
        return instrID;
    }

    public void setInstrID(int instrID) {
        this.instrID = instrID;
    }

    public int getCurrCodeID() {
        return currCodeID;
    }

    public void setCurrCodeID(int currCodeID) {
        this.currCodeID = currCodeID;
    }

    public int getTradeCurrCodeID() {
        return tradeCurrCodeID;
    }

    public void setTradeCurrCodeID(int tradeCurrCodeID) {
        this.tradeCurrCodeID = tradeCurrCodeID;
    }

    public int getIncomeCurrCodeID() {
        return incomeCurrCodeID;
    }

    public void setIncomeCurrCodeID(int incomeCurrCodeID) {
        this.incomeCurrCodeID = incomeCurrCodeID;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public BigDecimal getBeginBalance() {
        return beginBalance;
    }

    public void setBeginBalance(BigDecimal beginBalance) {
        this.beginBalance = beginBalance;
    }

    public BigDecimal getEndBalance() {
        return endBalance;
    }

    public void setEndBalance(BigDecimal endBalance) {
        this.endBalance = endBalance;
    }

    public BigDecimal getExchangeBalance() {
        return exchangeBalance;
    }

    public void setExchangeBalance(BigDecimal exchangeBalance) {
        this.exchangeBalance = exchangeBalance;
    }

    public boolean isIsCrypto() {
        return isCrypto;
    }

    public void setIsCrypto(boolean isCrypto) {
        this.isCrypto = isCrypto;
    }

    public BigDecimal getNativeDifference() {
        return nativeDifference;
    }

    public void setNativeDifference(BigDecimal nativeDifference) {
        this.nativeDifference = nativeDifference;
    }

    public BigDecimal getBaseDifference() {
        return baseDifference;
    }

    public void setBaseDifference(BigDecimal baseDifference) {
        this.baseDifference = baseDifference;
    }

    public BigDecimal getSettlePrice() {
        return settlePrice;
    }

    public void setSettlePrice(BigDecimal settlePrice) {
        this.settlePrice = settlePrice;
    }

    public HashMap<String, BigDecimal> getCategorySums() {
        // Returns the live map, so changes made through it affect later addToCategory calls and
        // the row.
        return categorySums;
    }

    public void setCategorySums(HashMap<String, BigDecimal> categorySums) {
        this.categorySums = categorySums;
    }

    public ReportDataByCurrency createDAOObject(
            int entityID,
            int accountID,
            Timestamp repDate) {
        ReportDataByCurrency nd = ReportDataByCurrencyFactory.instance().create();
        // Each category name becomes a column name on the row; HashMap gives no particular order.
        for (Map.Entry<String, BigDecimal> e : categorySums.entrySet()) {
            nd.setColumn(e.getKey(), e.getValue());
        }
        nd.setEntityID(entityID);
        nd.setTradeAcctNumID(accountID);
        nd.setReportDate(repDate);
        nd.setInstrID(instrID);
        nd.setCurrCodeID(currCodeID);
        // The null guards overwrite this object's own fields with zero, so they stay zero after
        // the call.
        if (beginBalance == null) {
            beginBalance = DataModel.zero;
        }
        if (change == null) {
            change = DataModel.zero;
        }
        nd.setBeginBalance(beginBalance);
        nd.setTradesEndBalance(endBalance);
        nd.setExchangeBalance(exchangeBalance);
        nd.setNativeDifference(nativeDifference);
        nd.setBaseDifference(baseDifference);
        // Example: beginBalance 100 and change 7 give a ledger end balance of 107.
        nd.setLedgerEndBalance(beginBalance.add(change));
        nd.setSettlePrice(settlePrice);
        nd.setMarkingError(markingError);
        nd.setOffset(offset);
        // Continuing the example, a trades endBalance of 110 gives a difference of 110 - 107 = 3.
        // endBalance must be non-null here, because it is not guarded like beginBalance.
        nd.setTradesLedgerDifference(endBalance.subtract(nd.getLedgerEndBalance()));

        return nd;
    }
}
