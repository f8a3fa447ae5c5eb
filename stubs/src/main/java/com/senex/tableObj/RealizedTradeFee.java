// Stand-in for the senex table layer's RealizedTradeFee row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;

public class RealizedTradeFee extends DatabaseObject
{
    public RealizedTradeFee()
    {
        super("RealizedTradeFee", "ID");
    }

    public void setTradeNum(String value)
    {
        set("TradeNum", value);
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

    public void setImportID(int value)
    {
        set("ImportID", value);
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
