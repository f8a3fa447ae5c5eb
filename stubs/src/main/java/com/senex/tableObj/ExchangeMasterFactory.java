// Stand-in for the senex table layer's ExchangeMaster factory (com.senex is not in the repository).
package com.senex.tableObj;

public class ExchangeMasterFactory extends DatabaseObjectFactory<ExchangeMaster>
{
    private static final ExchangeMasterFactory INSTANCE = new ExchangeMasterFactory();

    public static ExchangeMasterFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public ExchangeMaster create()
    {
        return new ExchangeMaster();
    }
}
