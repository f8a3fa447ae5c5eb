// Stand-in for the senex table layer's AccountMaster row (com.senex is not in the repository).
package com.senex.tableObj;

public class AccountMaster extends DatabaseObject
{
    public AccountMaster()
    {
        super("AccountMaster", "ID");
    }

    public void setEntityID(int value)
    {
        set("EntityID", value);
    }

    public void setRecDesc(String value)
    {
        set("RecDesc", value);
    }

    public void setTradeAcctCode(String value)
    {
        set("TradeAcctCode", value);
    }

    public void setTradeAcctName(String value)
    {
        set("TradeAcctName", value);
    }

    public void setWallet(String value)
    {
        set("Wallet", value);
    }

    public boolean isMaster()
    {
        return getBoolean("IsMaster");
    }

    public boolean useIsolatedMargin()
    {
        return getBoolean("UseIsolatedMargin");
    }
}
