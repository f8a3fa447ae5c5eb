// Stand-in for the senex table layer's SubTrade row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;

public class SubTrade extends DatabaseObject
{
    public SubTrade()
    {
        super("SubTrade", "ID");
    }

    public void setTradeNum(String value)
    {
        set("TradeNum", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setTradeAcctNumID(int value)
    {
        set("TradeAcctNumID", value);
    }

    public void setImportID(int value)
    {
        set("ImportID", value);
    }

    public void setQuantity(BigDecimal value)
    {
        set("Quantity", value);
    }

    public void setSource(String value)
    {
        set("Source", value);
    }
}
