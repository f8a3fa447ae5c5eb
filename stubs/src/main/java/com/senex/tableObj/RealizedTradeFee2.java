// Stand-in for the senex table layer's RealizedTradeFee2 row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class RealizedTradeFee2 extends DatabaseObject
{
    public RealizedTradeFee2()
    {
        super("RealizedTradeFee2", "ID");
    }

    public void setBuyTradeNum(String value)
    {
        set("BuyTradeNum", value);
    }

    public void setSellTradeNum(String value)
    {
        set("SellTradeNum", value);
    }

    public void setFee(String value)
    {
        set("Fee", value);
    }

    public void setCurrencyID(int value)
    {
        set("CurrencyID", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setTradeAcctNumID(int value)
    {
        set("TradeAcctNumID", value);
    }

    public void setDateRlzd(Timestamp value)
    {
        set("DateRlzd", value);
    }

    public void setNativeAmount(BigDecimal value)
    {
        set("NativeAmount", value);
    }

    public void setBaseAmount(BigDecimal value)
    {
        set("BaseAmount", value);
    }
}
