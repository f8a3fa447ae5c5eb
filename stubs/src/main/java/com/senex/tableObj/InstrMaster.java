// Stand-in for the senex table layer's InstrMaster row (com.senex is not in the repository).
package com.senex.tableObj;

import java.math.BigDecimal;

public class InstrMaster extends DatabaseObject
{
    public InstrMaster()
    {
        super("InstrMaster", "ID");
    }

    public int getID()
    {
        return getInt("ID");
    }

    public String getShortName()
    {
        return getString("ShortName");
    }

    public void setShortName(String value)
    {
        set("ShortName", value);
    }

    public void setLongName(String value)
    {
        set("LongName", value);
    }

    public String getRecDesc()
    {
        return getString("RecDesc");
    }

    public void setRecDesc(String value)
    {
        set("RecDesc", value);
    }

    public String getDecimalAction()
    {
        return getString("DecimalAction");
    }

    public void setDecimalAction(String value)
    {
        set("DecimalAction", value);
    }

    public int getInstrTypeCodeID()
    {
        return getInt("InstrTypeCodeID");
    }

    public void setInstrTypeCodeID(int value)
    {
        set("InstrTypeCodeID", value);
    }

    public int getTradeCurrCodeID()
    {
        return getInt("TradeCurrCodeID");
    }

    public void setTradeCurrCodeID(int value)
    {
        set("TradeCurrCodeID", value);
    }

    public int getIncomeCurrCodeID()
    {
        return getInt("IncomeCurrCodeID");
    }

    public void setIncomeCurrCodeID(int value)
    {
        set("IncomeCurrCodeID", value);
    }

    public int getCurrencyPair1()
    {
        return getInt("CurrencyPair1");
    }

    public void setCurrencyPair1(int value)
    {
        set("CurrencyPair1", value);
    }

    public int getCurrencyPair2()
    {
        return getInt("CurrencyPair2");
    }

    public void setCurrencyPair2(int value)
    {
        set("CurrencyPair2", value);
    }

    public int getQuoteInstrID()
    {
        return getInt("QuoteInstrID");
    }

    public int getSettleInstrID()
    {
        return getInt("SettleInstrID");
    }

    public int getStableCoinOfCurrency()
    {
        return getInt("StableCoinOfCurrency");
    }

    public int getLotDecimal()
    {
        return getInt("LotDecimal");
    }

    public void setLotDecimal(int value)
    {
        set("LotDecimal", value);
    }

    public int getPairDecimal()
    {
        return getInt("PairDecimal");
    }

    public void setPairDecimal(int value)
    {
        set("PairDecimal", value);
    }

    public void setMultiplier(BigDecimal value)
    {
        set("Multiplier", value);
    }
}
