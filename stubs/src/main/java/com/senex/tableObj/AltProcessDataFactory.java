// Stand-in for the senex table layer's AltProcessData factory (com.senex is not in the repository).
package com.senex.tableObj;

public class AltProcessDataFactory extends DatabaseObjectFactory<AltProcessData>
{
    private static final AltProcessDataFactory INSTANCE = new AltProcessDataFactory();

    public static AltProcessDataFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public AltProcessData create()
    {
        return new AltProcessData();
    }
}
