// Stand-in for the senex table layer's SettlePrice row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class SettlePrice extends DatabaseObject
{
    public SettlePrice()
    {
        super("SettlePrice", "ID");
    }

    public void setSettleDate(Timestamp value)
    {
        set("SettleDate", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setTradeAcctNumID(int value)
    {
        set("TradeAcctNumID", value);
    }

    public void setInstrumentID(int value)
    {
        set("InstrumentID", value);
    }

    public void setContractDate(Timestamp value)
    {
        set("ContractDate", value);
    }

    public void setStrikePrice(BigDecimal value)
    {
        set("StrikePrice", value);
    }

    public void setPutCall(String value)
    {
        set("PutCall", value);
    }

    public BigDecimal getSettlePrice()
    {
        return getBigDecimal("SettlePrice");
    }

    public void setSettlePrice(BigDecimal value)
    {
        set("SettlePrice", value);
    }
}
