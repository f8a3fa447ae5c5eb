// Stand-in for the senex table layer's StaticOpen factory (com.senex is not in the repository).
package com.senex.tableObj;

public class StaticOpenFactory extends DatabaseObjectFactory<StaticOpen>
{
    private static final StaticOpenFactory INSTANCE = new StaticOpenFactory();

    public static StaticOpenFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public StaticOpen create()
    {
        return new StaticOpen();
    }
}
