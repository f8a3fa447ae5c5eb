// Stand-in for the senex table layer's AltProcessData row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class AltProcessData extends DatabaseObject
{
    public AltProcessData()
    {
        super("AltProcessData", "ID");
    }

    public void setContractDate(Timestamp value)
    {
        set("ContractDate", value);
    }

    public void setEffectDate(Timestamp value)
    {
        set("EffectDate", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setInstrID(int value)
    {
        set("InstrID", value);
    }

    public void setPutCall(String value)
    {
        set("PutCall", value);
    }

    public void setStrikePrice(BigDecimal value)
    {
        set("StrikePrice", value);
    }

    public void setTradeAcctNumID(int value)
    {
        set("TradeAcctNumID", value);
    }

    public void setType(int value)
    {
        set("Type", value);
    }

    public void setValue(BigDecimal value)
    {
        set("Value", value);
    }
}
