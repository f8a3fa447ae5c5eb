// Stand-in for the senex table layer's RealizedTrade2 factory (com.senex is not in the repository).
package com.senex.tableObj;

public class RealizedTradeFactory2 extends DatabaseObjectFactory<RealizedTrade2>
{
    private static final RealizedTradeFactory2 INSTANCE = new RealizedTradeFactory2();

    public static RealizedTradeFactory2 instance()
    {
        return INSTANCE;
    }

    @Override
    public RealizedTrade2 create()
    {
        return new RealizedTrade2();
    }
}
