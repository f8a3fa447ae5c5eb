// Stand-in for the senex table layer's EntityMaster row (com.senex is not in the repository).
package com.senex.tableObj;

public class EntityMaster2 extends DatabaseObject
{
    public EntityMaster2()
    {
        super("EntityMaster", "ID");
    }

    public int getRealizedTradesAlgID()
    {
        return getInt("RealizedTradesAlgID");
    }
}
