// Stand-in for the senex table layer's RealizedTradeFee factory (com.senex is not in the repository).
package com.senex.tableObj;

public class RealizedTradeFeeFactory extends DatabaseObjectFactory<RealizedTradeFee>
{
    private static final RealizedTradeFeeFactory INSTANCE = new RealizedTradeFeeFactory();

    public static RealizedTradeFeeFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public RealizedTradeFee create()
    {
        return new RealizedTradeFee();
    }
}
