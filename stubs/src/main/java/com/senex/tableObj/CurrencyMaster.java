// Stand-in for the senex table layer's CurrencyMaster row (com.senex is not in the repository).
package com.senex.tableObj;

public class CurrencyMaster extends DatabaseObject
{
    public CurrencyMaster()
    {
        super("CurrencyMaster", "ID");
    }

    public int getID()
    {
        return getInt("ID");
    }

    public String getCurrCode()
    {
        return getString("CurrCode");
    }

    public void setCurrCode(String value)
    {
        set("CurrCode", value);
    }

    public String getCurrName()
    {
        return getString("CurrName");
    }

    public void setCurrName(String value)
    {
        set("CurrName", value);
    }

    public int getInstrID()
    {
        return getInt("InstrID");
    }

    public void setInstrID(int value)
    {
        set("InstrID", value);
    }

    public String getRecDesc()
    {
        return getString("RecDesc");
    }

    public void setRecDesc(String value)
    {
        set("RecDesc", value);
    }

    public boolean isIsBaseCCY()
    {
        return getBoolean("IsBaseCCY");
    }

    public void setIsBaseCCY(boolean value)
    {
        set("IsBaseCCY", value);
    }

    public boolean isIsCrypto()
    {
        return getBoolean("IsCrypto");
    }

    public void setIsCrypto(boolean value)
    {
        set("IsCrypto", value);
    }
}
