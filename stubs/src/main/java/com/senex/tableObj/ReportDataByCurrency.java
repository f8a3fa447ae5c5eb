// Stand-in for the senex table layer's ReportDataByCurrency row (com.senex is not in the repository).
package com.senex.tableObj;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class ReportDataByCurrency extends DatabaseObject
{
    public ReportDataByCurrency()
    {
        super("ReportDataByCurrency", "ID");
    }

    public void setReportDate(Timestamp value)
    {
        set("ReportDate", value);
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setTradeAcctNumID(int value)
    {
        set("TradeAcctNumID", value);
    }

    public int getCurrCodeID()
    {
        return getInt("CurrCodeID");
    }

    public void setCurrCodeID(int value)
    {
        set("CurrCodeID", value);
    }

    public int getInstrID()
    {
        return getInt("InstrID");
    }

    public void setInstrID(int value)
    {
        set("InstrID", value);
    }

    public void setBeginBalance(BigDecimal value)
    {
        set("BeginBalance", value);
    }

    public BigDecimal getEndBalance()
    {
        return getBigDecimal("EndBalance");
    }

    public void setEndBalance(BigDecimal value)
    {
        set("EndBalance", value);
    }

    public void setExchangeBalance(BigDecimal value)
    {
        set("ExchangeBalance", value);
    }

    public void setDifference(BigDecimal value)
    {
        set("Difference", value);
    }

    private static final String[] PRINTED = { "ReportDate", "EntityID", "TradeAcctNumID", "CurrCodeID", "InstrID", "BeginBalance", "EndBalance", "ExchangeBalance", "Difference" };

    public static void printHeading(PrintStream out)
    {
        printNames(out, PRINTED);
    }

    @Override
    public void print(PrintStream out)
    {
        printColumns(out, PRINTED);
    }

    public void setColumn(String name, BigDecimal value)
    {
        set(name, value);
    }
}
