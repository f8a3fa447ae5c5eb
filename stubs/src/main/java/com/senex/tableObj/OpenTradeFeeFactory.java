// Stand-in for the senex table layer's OpenTradeFee factory (com.senex is not in the repository).
package com.senex.tableObj;

public class OpenTradeFeeFactory extends DatabaseObjectFactory<OpenTradeFee>
{
    private static final OpenTradeFeeFactory INSTANCE = new OpenTradeFeeFactory();

    public static OpenTradeFeeFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public OpenTradeFee create()
    {
        return new OpenTradeFee();
    }
}
