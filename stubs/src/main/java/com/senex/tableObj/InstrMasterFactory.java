// Stand-in for the senex table layer's InstrMaster factory (com.senex is not in the repository).
package com.senex.tableObj;

public class InstrMasterFactory extends DatabaseObjectFactory<InstrMaster>
{
    private static final InstrMasterFactory INSTANCE = new InstrMasterFactory();

    public static InstrMasterFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public InstrMaster create()
    {
        return new InstrMaster();
    }
}
