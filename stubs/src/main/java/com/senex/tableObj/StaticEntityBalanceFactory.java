// Stand-in for the senex table layer's StaticEntityBalance factory (com.senex is not in the repository).
package com.senex.tableObj;

public class StaticEntityBalanceFactory extends DatabaseObjectFactory<StaticEntityBalance>
{
    private static final StaticEntityBalanceFactory INSTANCE = new StaticEntityBalanceFactory();

    public static StaticEntityBalanceFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public StaticEntityBalance create()
    {
        return new StaticEntityBalance();
    }
}
