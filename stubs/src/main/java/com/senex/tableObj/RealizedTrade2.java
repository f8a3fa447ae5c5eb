// Stand-in for the senex table layer's RealizedTrade2 row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class RealizedTrade2 extends DatabaseObject
{
    public RealizedTrade2()
    {
        super("RealizedTrade2", "ID");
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

    public BigDecimal getBaseGain()
    {
        return getBigDecimal("BaseGain");
    }

    public void setBaseGain(BigDecimal value)
    {
        set("BaseGain", value);
    }

    public void setAge(int value)
    {
        set("Age", value);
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

    public void setDateEntered(Timestamp value)
    {
        set("DateEntered", value);
    }

    public void setNativeCostBasis(BigDecimal value)
    {
        set("NativeCostBasis", value);
    }

    public void setBaseCostBasis(BigDecimal value)
    {
        set("BaseCostBasis", value);
    }

    public void setBaseTotalFees(BigDecimal value)
    {
        set("BaseTotalFees", value);
    }

    public void setInstrID(int value)
    {
        set("InstrID", value);
    }

    public void setInstrTypeID(int value)
    {
        set("InstrTypeID", value);
    }
}
