// Stand-in for the senex table layer's CurrencyMaster factory (com.senex is not in the repository).
package com.senex.tableObj;

public class CurrencyMasterFactory extends DatabaseObjectFactory<CurrencyMaster>
{
    private static final CurrencyMasterFactory INSTANCE = new CurrencyMasterFactory();

    public static CurrencyMasterFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public CurrencyMaster create()
    {
        return new CurrencyMaster();
    }
}
