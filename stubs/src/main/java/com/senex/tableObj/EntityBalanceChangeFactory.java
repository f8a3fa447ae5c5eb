// Stand-in for the senex table layer's EntityBalanceChange factory (com.senex is not in the repository).
package com.senex.tableObj;

public class EntityBalanceChangeFactory extends DatabaseObjectFactory<EntityBalanceChange>
{
    private static final EntityBalanceChangeFactory INSTANCE = new EntityBalanceChangeFactory();

    public static EntityBalanceChangeFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public EntityBalanceChange create()
    {
        return new EntityBalanceChange();
    }
}
