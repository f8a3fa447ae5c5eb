// Stand-in for the senex table layer's StaticEntityBalance row (com.senex is not in the repository).
package com.senex.tableObj;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class StaticEntityBalance extends DatabaseObject
{
    public StaticEntityBalance()
    {
        super("StaticEntityBalance", "ID");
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

    public int getInstrID()
    {
        return getInt("InstrID");
    }

    public void setInstrID(int value)
    {
        set("InstrID", value);
    }

    public BigDecimal getNativeQuantity()
    {
        return getBigDecimal("NativeQuantity");
    }

    public void setNativeQuantity(BigDecimal value)
    {
        set("NativeQuantity", value);
    }

    public BigDecimal getBasePrice()
    {
        return getBigDecimal("BasePrice");
    }

    public void setBasePrice(BigDecimal value)
    {
        set("BasePrice", value);
    }

    public BigDecimal getBaseCumulativeReversal()
    {
        return getBigDecimal("BaseCumulativeReversal");
    }

    public void setBaseCumulativeReversal(BigDecimal value)
    {
        set("BaseCumulativeReversal", value);
    }

    private static final String[] PRINTED = { "ProcDate", "EntityID", "TradeAcctNumID", "InstrID", "NativeQuantity", "BasePrice", "BaseCumulativeReversal" };

    public static void printHeading(PrintStream out)
    {
        printNames(out, PRINTED);
    }

    @Override
    public void print(PrintStream out)
    {
        printColumns(out, PRINTED);
    }
}
