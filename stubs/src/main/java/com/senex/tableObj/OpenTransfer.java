// Stand-in for the senex table layer's OpenTransfer row (com.senex is not in the repository).
package com.senex.tableObj;

import java.sql.Timestamp;

public class OpenTransfer extends DatabaseObject
{
    public OpenTransfer()
    {
        super("OpenTransfer", "ID");
    }

    public String getTempTrade()
    {
        return getString("TempTrade");
    }

    public void setTempTrade(String value)
    {
        set("TempTrade", value);
    }

    public String getTransactionID()
    {
        return getString("TransactionID");
    }

    public void setTransactionID(String value)
    {
        set("TransactionID", value);
    }

    public void setExchangeTransactionID(String value)
    {
        set("ExchangeTransactionID", value);
    }

    public String getDirection()
    {
        return getString("Direction");
    }

    public void setDirection(String value)
    {
        set("Direction", value);
    }

    public String getType()
    {
        return getString("Type");
    }

    public void setType(String value)
    {
        set("Type", value);
    }

    public void setAssetTo(String value)
    {
        set("AssetTo", value);
    }

    public Timestamp getTransferDate()
    {
        return getTimestamp("TransferDate");
    }

    public void setTransferDate(Timestamp value)
    {
        set("TransferDate", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public int getTradeAcctNumID()
    {
        return getInt("TradeAcctNumID");
    }

    public void setTradeAcctNumID(int value)
    {
        set("TradeAcctNumID", value);
    }

    public int getOtherTradeAcctNumID()
    {
        return getInt("OtherTradeAcctNumID");
    }

    public void setOtherTradeAcctNumID(int value)
    {
        set("OtherTradeAcctNumID", value);
    }

    public Integer getWalletAcctNumID()
    {
        return getInteger("WalletAcctNumID");
    }

    public void setWalletAcctNumID(Integer value)
    {
        set("WalletAcctNumID", value);
    }

    public int getInstrID()
    {
        return getInt("InstrID");
    }
}
