// Stand-in for the senex table layer's OpenTrade row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;

public class OpenTrade extends DatabaseObject
{
    public OpenTrade()
    {
        super("OpenTrade", "ID");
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

    public void setOpenQty(BigDecimal value)
    {
        set("OpenQty", value);
    }

    public void setSource(String value)
    {
        set("Source", value);
    }
}
