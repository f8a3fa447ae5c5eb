// Stand-in for the senex table layer's EODRun factory (com.senex is not in the repository).
package com.senex.tableObj;

public class EODRunFactory extends DatabaseObjectFactory<EODRun>
{
    private static final EODRunFactory INSTANCE = new EODRunFactory();

    public static EODRunFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public EODRun create()
    {
        return new EODRun();
    }
}
