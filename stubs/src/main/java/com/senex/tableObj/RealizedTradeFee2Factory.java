// Stand-in for the senex table layer's RealizedTradeFee2 factory (com.senex is not in the repository).
package com.senex.tableObj;

public class RealizedTradeFee2Factory extends DatabaseObjectFactory<RealizedTradeFee2>
{
    private static final RealizedTradeFee2Factory INSTANCE = new RealizedTradeFee2Factory();

    public static RealizedTradeFee2Factory instance()
    {
        return INSTANCE;
    }

    @Override
    public RealizedTradeFee2 create()
    {
        return new RealizedTradeFee2();
    }
}
