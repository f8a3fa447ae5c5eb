// Stand-in for the senex table layer's MainTrade row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class MainTrade extends DatabaseObject
{
    public MainTrade()
    {
        super("MainTrade", "ID");
    }

    public String getTradeNum()
    {
        return getString("TradeNum");
    }

    public void setTradeNum(String value)
    {
        set("TradeNum", value);
    }

    public String getBuySell()
    {
        return getString("BuySell");
    }

    public void setBuySell(String value)
    {
        set("BuySell", value);
    }

    public void setTradeDate(Timestamp value)
    {
        set("TradeDate", value);
    }

    public void setEntryDate(Timestamp value)
    {
        set("EntryDate", value);
    }

    public void setEffectDate(Timestamp value)
    {
        set("EffectDate", value);
    }

    public void setContractDate(Timestamp value)
    {
        set("ContractDate", value);
    }

    public int getInstrumentID()
    {
        return getInt("InstrumentID");
    }

    public void setInstrumentID(int value)
    {
        set("InstrumentID", value);
    }

    public void setInstrTypeCodeID(int value)
    {
        set("InstrTypeCodeID", value);
    }

    public void setExchCodeID(int value)
    {
        set("ExchCodeID", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public int getLockedTradeAcctNumID()
    {
        return getInt("LockedTradeAcctNumID");
    }

    public void setLockedTradeAcctNumID(int value)
    {
        set("LockedTradeAcctNumID", value);
    }

    public void setTraderIdentID(int value)
    {
        set("TraderIdentID", value);
    }

    public void setImportID(int value)
    {
        set("ImportID", value);
    }

    public BigDecimal getFilledQty()
    {
        return getBigDecimal("FilledQty");
    }

    public void setFilledQty(BigDecimal value)
    {
        set("FilledQty", value);
    }

    public void setDecimalPrice(BigDecimal value)
    {
        set("DecimalPrice", value);
    }

    public void setStrikePrice(BigDecimal value)
    {
        set("StrikePrice", value);
    }

    public void setConversionRate(BigDecimal value)
    {
        set("ConversionRate", value);
    }

    public void setDisplayPrice(String value)
    {
        set("DisplayPrice", value);
    }

    public void setDisplayInstrument(String value)
    {
        set("DisplayInstrument", value);
    }

    public void setPutCall(String value)
    {
        set("PutCall", value);
    }

    public void setSource(String value)
    {
        set("Source", value);
    }

    public void setTicket(String value)
    {
        set("Ticket", value);
    }

    public void setTransactionID(String value)
    {
        set("TransactionID", value);
    }

    public void setIsFee(boolean value)
    {
        set("IsFee", value);
    }

    public void setIsMinted(boolean value)
    {
        set("IsMinted", value);
    }

    public void setIsMissingBasis(boolean value)
    {
        set("IsMissingBasis", value);
    }

    public void setIsSwap(boolean value)
    {
        set("IsSwap", value);
    }

    public void setIsTemp(boolean value)
    {
        set("IsTemp", value);
    }

    public void setIsTransferIn(boolean value)
    {
        set("IsTransferIn", value);
    }

    public void setIsTransferOut(boolean value)
    {
        set("IsTransferOut", value);
    }

    public void setShouldRollup(boolean value)
    {
        set("ShouldRollup", value);
    }

    public void setTraderTrade(boolean value)
    {
        set("IsTraderTrade", value);
    }
}
