// Stand-in for the senex table layer's EntityBalanceChange row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class EntityBalanceChange extends DatabaseObject
{
    public EntityBalanceChange()
    {
        super("EntityBalanceChange", "ID");
    }

    public Timestamp getEffectDate()
    {
        return getTimestamp("EffectDate");
    }

    public void setEffectDate(Timestamp value)
    {
        set("EffectDate", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setTradeAcctNumID(int value)
    {
        set("TradeAcctNumID", value);
    }

    public int getInstrID()
    {
        return getInt("InstrID");
    }

    public void setInstrID(int value)
    {
        set("InstrID", value);
    }

    public BigDecimal getNativeAmount()
    {
        return getBigDecimal("NativeAmount");
    }

    public void setNativeAmount(BigDecimal value)
    {
        set("NativeAmount", value);
    }

    public BigDecimal getPrice()
    {
        return getBigDecimal("Price");
    }

    public void setPrice(BigDecimal value)
    {
        set("Price", value);
    }

    public void setAbsolute(boolean value)
    {
        set("Absolute", value);
    }
}
