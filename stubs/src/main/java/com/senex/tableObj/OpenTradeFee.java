// Stand-in for the senex table layer's OpenTradeFee row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;

public class OpenTradeFee extends DatabaseObject
{
    public OpenTradeFee()
    {
        super("OpenTradeFee", "ID");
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

    public void setRealizedAccountID(int value)
    {
        set("RealizedAccountID", value);
    }

    public void setUnrealizedAccountID(int value)
    {
        set("UnrealizedAccountID", value);
    }

    public void setInitialBaseAmount(BigDecimal value)
    {
        set("InitialBaseAmount", value);
    }

    public void setInitialNativeAmount(BigDecimal value)
    {
        set("InitialNativeAmount", value);
    }

    public void setBaseAmount(BigDecimal value)
    {
        set("BaseAmount", value);
    }

    public void setNativeAmount(BigDecimal value)
    {
        set("NativeAmount", value);
    }
}
