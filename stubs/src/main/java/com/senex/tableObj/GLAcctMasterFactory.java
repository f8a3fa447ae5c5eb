// Stand-in for the senex table layer's GLAcctMaster factory (com.senex is not in the repository).
package com.senex.tableObj;

public class GLAcctMasterFactory extends DatabaseObjectFactory<GLAcctMaster>
{
    private static final GLAcctMasterFactory INSTANCE = new GLAcctMasterFactory();

    public static GLAcctMasterFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public GLAcctMaster create()
    {
        return new GLAcctMaster();
    }
}
