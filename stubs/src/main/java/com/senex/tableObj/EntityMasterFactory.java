// Stand-in for the senex table layer's EntityMaster factory (com.senex is not in the repository).
package com.senex.tableObj;

public class EntityMasterFactory extends DatabaseObjectFactory<EntityMaster>
{
    private static final EntityMasterFactory INSTANCE = new EntityMasterFactory();

    public static EntityMasterFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public EntityMaster create()
    {
        return new EntityMaster();
    }
}
