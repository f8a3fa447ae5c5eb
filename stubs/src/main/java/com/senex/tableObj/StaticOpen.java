// Stand-in for the senex table layer's StaticOpen row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class StaticOpen extends DatabaseObject
{
    public StaticOpen()
    {
        super("StaticOpen", "ID");
    }

    public String getTradeNum()
    {
        return getString("TradeNum");
    }

    public void setTradeNum(String value)
    {
        set("TradeNum", value);
    }

    public void setSource(String value)
    {
        set("Source", value);
    }

    public void setProcDate(Timestamp value)
    {
        set("ProcDate", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setTradeAcctNumID(int value)
    {
        set("TradeAcctNumID", value);
    }

    public BigDecimal getOpenQty()
    {
        return getBigDecimal("OpenQty");
    }

    public void setOpenQty(BigDecimal value)
    {
        set("OpenQty", value);
    }

    public BigDecimal getBasePrice()
    {
        return getBigDecimal("BasePrice");
    }

    public void setBasePrice(BigDecimal value)
    {
        set("BasePrice", value);
    }

    public void setNativeGain(BigDecimal value)
    {
        set("NativeGain", value);
    }

    public void setBaseGain(BigDecimal value)
    {
        set("BaseGain", value);
    }
}
