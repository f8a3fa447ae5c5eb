// Stand-in for the senex table layer's Transfer row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class Transfer extends DatabaseObject
{
    public Transfer()
    {
        super("Transfer", "ID");
    }

    public String getTransferNum()
    {
        return getString("TransferNum");
    }

    public void setTransferNum(String value)
    {
        set("TransferNum", value);
    }

    public void setDirection(String value)
    {
        set("Direction", value);
    }

    public void setType(String value)
    {
        set("Type", value);
    }

    public void setTransactionID(String value)
    {
        set("TransactionID", value);
    }

    public void setJeNumID(String value)
    {
        set("JeNumID", value);
    }

    public void setTransferDate(Timestamp value)
    {
        set("TransferDate", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setTradeAcctNumID(int value)
    {
        set("TradeAcctNumID", value);
    }

    public void setOtherTradeAcctNumID(int value)
    {
        set("OtherTradeAcctNumID", value);
    }

    public void setWalletAcctNumID(int value)
    {
        set("WalletAcctNumID", value);
    }

    public void setInstrID(int value)
    {
        set("InstrID", value);
    }

    public void setTotalQuantity(BigDecimal value)
    {
        set("TotalQuantity", value);
    }

    public void setAveragePrice(BigDecimal value)
    {
        set("AveragePrice", value);
    }

    public void setMarketPrice(BigDecimal value)
    {
        set("MarketPrice", value);
    }
}
