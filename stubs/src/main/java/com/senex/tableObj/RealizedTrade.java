// Stand-in for the senex table layer's RealizedTrade row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class RealizedTrade extends DatabaseObject
{
    public RealizedTrade()
    {
        super("RealizedTrade", "ID");
    }

    public void setBuyTradeNum(String value)
    {
        set("BuyTradeNum", value);
    }

    public void setSellTradeNum(String value)
    {
        set("SellTradeNum", value);
    }

    public void setSource(String value)
    {
        set("Source", value);
    }

    public void setDateRlzd(Timestamp value)
    {
        set("DateRlzd", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setTradeAcctNumID(int value)
    {
        set("TradeAcctNumID", value);
    }

    public void setQuantity(BigDecimal value)
    {
        set("Quantity", value);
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
