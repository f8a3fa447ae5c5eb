// Stand-in for the senex table layer's ExchangeMaster row (com.senex is not in the repository).
package com.senex.tableObj;

public class ExchangeMaster extends DatabaseObject
{
    public ExchangeMaster()
    {
        super("ExchangeMaster", "ID");
    }

    public int getID()
    {
        return getInt("ID");
    }

    public String getExchName()
    {
        return getString("ExchName");
    }

    public int getParentExchange()
    {
        return getInt("ParentExchange");
    }
}
