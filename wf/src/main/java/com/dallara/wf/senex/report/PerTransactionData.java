/*
 * Holds the figures for one transaction on one instrument: trades and exchange balances, a
 * timestamp, a comment, a cid and an adjustment. Only the transaction id and instrument id are
 * fixed by the constructor, and only those two define equality and the hash. Balances and other
 * fields can therefore change without moving the object within a hashed collection.
 */
package com.dallara.wf.senex.report;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Objects;

public class PerTransactionData {

    private String transactionId;
    private int instrumentId;
    private String contractAddress;
    /**
     * Both balances start at BigDecimal.ZERO rather than null, although their setters accept any
     * value, including null.
     */
    private BigDecimal tradesBalance = BigDecimal.ZERO;
    private BigDecimal exchangeBalance = BigDecimal.ZERO;
    private Timestamp timestamp;
    private String comment = null;
    private int cid = 0;
    /**
     * Unlike the balances, adjustment has no default and stays null until setAdjustment is called.
     */
    private BigDecimal adjustment;

    public PerTransactionData(String transactionId, int instrumentId) {
        this.transactionId = transactionId;
        this.instrumentId = instrumentId;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public BigDecimal getAdjustment() {
        return adjustment;
    }

    public void setAdjustment(BigDecimal adjustment) {
        this.adjustment = adjustment;
    }

    public String getContractAddress() {
        return contractAddress;
    }

    public void setContractAddress(String contractAddress) {
        this.contractAddress = contractAddress;
    }

    public BigDecimal getTradesBalance() {
        return tradesBalance;
    }

    public void setTradesBalance(BigDecimal v) {
        tradesBalance = v;
    }

    public BigDecimal getExchangeBalance() {
        return exchangeBalance;
    }

    public void setExchangeBalance(BigDecimal v) {
        exchangeBalance = v;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public int getInstrumentId() {
        return instrumentId;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public int hashCode() {
        // Only the two identity fields are mixed in, matching equals. For example, a null
        // transactionId hashes to 0, giving 89*(89*5+0)+instrumentId = 39605 + instrumentId.
        int hash = 5;
        hash = 89 * hash + Objects.hashCode(this.transactionId);
        hash = 89 * hash + this.instrumentId;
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
        // Comparing classes rather than using instanceof means a subclass instance is never equal
        // to a plain PerTransactionData.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PerTransactionData other = (PerTransactionData) obj;
        if (this.instrumentId != other.instrumentId) {
            return false;
        }
        // Objects.equals treats two null transaction ids as equal.
        if (!Objects.equals(this.transactionId, other.transactionId)) {
            return false;
        }
        return true;
    }

}
