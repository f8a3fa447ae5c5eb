/*
 * Collects the report figures for one instrument in one currency and turns them into a
 * ReportDataByCurrency row. The constructor seeds one running sum per distinct column category,
 * addToCategory grows those sums and a separate change total, and the balance fields are filled
 * through setters. createDAOObject comes last: it copies the identifiers, balances and every
 * category sum into a new row for a given entity, account and report date.
 */
package com.dallara.wf.senex.report;

import com.senex.tableObj.ReportDataByCurrency;
import com.senex.tableObj.ReportDataByCurrencyFactory;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.report.model.Column;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PerCurrencyData
{
public PerCurrencyData (ArrayList<Column> cols, int instrID, String shortName, int tradeCurrCodeID, int incomeCurrCodeID, int currCodeID, boolean isCrypto)
{
    this.instrID = instrID;
    this.shortName = shortName;
    this.tradeCurrCodeID = tradeCurrCodeID;
    this.incomeCurrCodeID = incomeCurrCodeID;
    this.currCodeID = currCodeID;
    this.isCrypto = isCrypto;

    // Several columns may share a category, and the containsKey check keeps a single zero entry,
    // so columns with categories A, B, A leave two keys, A and B, each at zero.
    for(Column c: cols)
    {
        if(!categorySums.containsKey(c.getCategory()))
        {
            categorySums.put(c.getCategory(), BigDecimal.ZERO);
        }
    }
}

/**
 * Adds v to the named category's sum and unadjustedV to the change total, which spans all
 * categories; with A at 10, addToCategory("A", 5, 6) leaves A at 15 and raises change by 6. The
 * category must already be a key, from the constructor or setCategorySums, because get returns
 * null for an unknown one and the add then throws NullPointerException.
 */
public void addToCategory(String category, BigDecimal v, BigDecimal unadjustedV)
{
    BigDecimal sum = categorySums.get(category);

    categorySums.put(category, sum.add(v));
    change = change.add(unadjustedV);
}

public boolean isCrypto()
{
    return isCrypto;
}

public ReportDataByCurrency getPriorData()
{
    return priorData;
}

public void setPriorData(ReportDataByCurrency priorData)
{
    this.priorData = priorData;
}

public int getInstrID()
{
    return instrID;
}

public void setInstrID(int instrID)
{
    this.instrID = instrID;
}

public int getCurrCodeID()
{
    return currCodeID;
}

public void setCurrCodeID(int currCodeID)
{
    this.currCodeID = currCodeID;
}

public int getTradeCurrCodeID()
{
    return tradeCurrCodeID;
}

public void setTradeCurrCodeID(int tradeCurrCodeID)
{
    this.tradeCurrCodeID = tradeCurrCodeID;
}

public int getIncomeCurrCodeID()
{
    return incomeCurrCodeID;
}

public void setIncomeCurrCodeID(int incomeCurrCodeID)
{
    this.incomeCurrCodeID = incomeCurrCodeID;
}

public String getShortName()
{
    return shortName;
}

public void setShortName(String shortName)
{
    this.shortName = shortName;
}

public BigDecimal getBeginBalance()
{
    return beginBalance;
}

public void setBeginBalance(BigDecimal beginBalance)
{
    this.beginBalance = beginBalance;
}

public BigDecimal getEndBalance()
{
    return endBalance;
}

public void setEndBalance(BigDecimal endBalance)
{
    this.endBalance = endBalance;
}

public BigDecimal getExchangeBalance()
{
    return exchangeBalance;
}

public void setExchangeBalance(BigDecimal exchangeBalance)
{
    this.exchangeBalance = exchangeBalance;
}

public boolean isIsCrypto()
{
    return isCrypto;
}

public void setIsCrypto(boolean isCrypto)
{
    this.isCrypto = isCrypto;
}

public BigDecimal getDifference()
{
    return difference;
}

public void setDifference(BigDecimal difference)
{
    this.difference = difference;
}

/**
 * Returns the live map, not a copy, so a caller that changes it also changes what createDAOObject
 * writes.
 */
public HashMap<String, BigDecimal> getCategorySums()
{
    return categorySums;
}

public void setCategorySums(HashMap<String, BigDecimal> categorySums)
{
    this.categorySums = categorySums;
}

public ReportDataByCurrency createDAOObject(int entityID, int accountID, Timestamp reportDate)
{
    ReportDataByCurrency c = ReportDataByCurrencyFactory.instance().create();

    c.setEntityID(entityID);
    c.setTradeAcctNumID(accountID);
    c.setReportDate(reportDate);
    c.setInstrID(instrID);
    c.setCurrCodeID(currCodeID);
    // A null begin balance is replaced in this object as well as in the row, so later
    // getBeginBalance calls see DataModel.zero rather than null.
    if(beginBalance == null)
    {
        beginBalance = DataModel.zero;
    }

    if(change == null)
    {
        change = DataModel.zero;
    }

    c.setBeginBalance(beginBalance);
    c.setEndBalance(endBalance);
    c.setExchangeBalance(exchangeBalance);
    c.setDifference(difference);

    // Each category becomes one column of the row, keyed by the category string, so the row gets
    // exactly one column per key in categorySums.
    for(Map.Entry<String, BigDecimal> e: categorySums.entrySet())
    {
        c.setColumn(e.getKey(), e.getValue());
    }

    return c;
}

/** ID of the instrument */
int instrID;
int currCodeID;
/** ID of the currency of the trades */
int tradeCurrCodeID;
/** ID of the currency that gains are made in */
int incomeCurrCodeID;
boolean isCrypto;
String shortName;
ReportDataByCurrency priorData;
BigDecimal beginBalance = DataModel.zero;
BigDecimal endBalance = DataModel.zero;
BigDecimal exchangeBalance = DataModel.zero;
BigDecimal difference = DataModel.zero;
BigDecimal change = DataModel.zero;
/**
 * HashMap iteration order decides the order in which createDAOObject calls setColumn.
 */
HashMap<String, BigDecimal> categorySums = new HashMap<String, BigDecimal>();
}
