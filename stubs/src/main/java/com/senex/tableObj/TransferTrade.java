// Stand-in for the senex table layer's TransferTrade row (com.senex is not in the repository).
package com.senex.tableObj;

public class TransferTrade extends DatabaseObject
{
    public TransferTrade()
    {
        super("TransferTrade", "ID");
    }

    public void setTransferNum(String value)
    {
        set("TransferNum", value);
    }

    public void setTradeNum(String value)
    {
        set("TradeNum", value);
    }

    public void setDirection(String value)
    {
        set("Direction", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }
}
