// Stand-in for the senex table layer's SettlePrice factory (com.senex is not in the repository).
package com.senex.tableObj;

public class SettlePriceFactory extends DatabaseObjectFactory<SettlePrice>
{
    private static final SettlePriceFactory INSTANCE = new SettlePriceFactory();

    public static SettlePriceFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public SettlePrice create()
    {
        return new SettlePrice();
    }
}
