// Stand-in for the senex table layer's RealizedTrade factory (com.senex is not in the repository).
package com.senex.tableObj;

public class RealizedTradeFactory extends DatabaseObjectFactory<RealizedTrade>
{
    private static final RealizedTradeFactory INSTANCE = new RealizedTradeFactory();

    public static RealizedTradeFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public RealizedTrade create()
    {
        return new RealizedTrade();
    }
}
