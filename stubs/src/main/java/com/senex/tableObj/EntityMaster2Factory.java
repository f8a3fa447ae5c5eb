// Stand-in for the senex table layer's EntityMaster factory (com.senex is not in the repository).
package com.senex.tableObj;

public class EntityMaster2Factory extends DatabaseObjectFactory<EntityMaster2>
{
    private static final EntityMaster2Factory INSTANCE = new EntityMaster2Factory();

    public static EntityMaster2Factory instance()
    {
        return INSTANCE;
    }

    @Override
    public EntityMaster2 create()
    {
        return new EntityMaster2();
    }
}
