// Stand-in for the senex table layer's ReportData row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ReportData extends DatabaseObject
{
    public ReportData()
    {
        super("ReportData", "TradeAcctNumID", "ReportDate");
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

    public BigDecimal getDayBeginBalance()
    {
        return getBigDecimal("DayBeginBalance");
    }

    public void setDayBeginBalance(BigDecimal value)
    {
        set("DayBeginBalance", value);
    }

    public BigDecimal getDayEndBalance()
    {
        return getBigDecimal("DayEndBalance");
    }

    public void setDayEndBalance(BigDecimal value)
    {
        set("DayEndBalance", value);
    }

    public BigDecimal getMonthBeginBalance()
    {
        return getBigDecimal("MonthBeginBalance");
    }

    public void setMonthBeginBalance(BigDecimal value)
    {
        set("MonthBeginBalance", value);
    }

    public BigDecimal getMonthEndBalance()
    {
        return getBigDecimal("MonthEndBalance");
    }

    public void setMonthEndBalance(BigDecimal value)
    {
        set("MonthEndBalance", value);
    }

    public BigDecimal getYearBeginBalance()
    {
        return getBigDecimal("YearBeginBalance");
    }

    public void setYearBeginBalance(BigDecimal value)
    {
        set("YearBeginBalance", value);
    }

    public BigDecimal getYearEndBalance()
    {
        return getBigDecimal("YearEndBalance");
    }

    public void setYearEndBalance(BigDecimal value)
    {
        set("YearEndBalance", value);
    }

    public BigDecimal getAccountValueFromStaticOpen()
    {
        return getBigDecimal("AccountValueFromStaticOpen");
    }

    public void setAccountValueFromStaticOpen(BigDecimal value)
    {
        set("AccountValueFromStaticOpen", value);
    }

    public void setVariance(BigDecimal value)
    {
        set("Variance", value);
    }

    /**
     * A column named by the report model, such as "Day" + a column name.
     */
    public Object getColumn(String name)
    {
        return get(name);
    }

    public void setColumn(String name, BigDecimal value)
    {
        set(name, value);
    }
}
