// Stand-in for the senex table layer's GeneralLedger factory (com.senex is not in the repository).
package com.senex.tableObj;

public class GeneralLedgerFactory extends DatabaseObjectFactory<GeneralLedger>
{
    private static final GeneralLedgerFactory INSTANCE = new GeneralLedgerFactory();

    public static GeneralLedgerFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public GeneralLedger create()
    {
        return new GeneralLedger();
    }
}
