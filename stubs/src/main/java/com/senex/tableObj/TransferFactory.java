// Stand-in for the senex table layer's Transfer factory (com.senex is not in the repository).
package com.senex.tableObj;

public class TransferFactory extends DatabaseObjectFactory<Transfer>
{
    private static final TransferFactory INSTANCE = new TransferFactory();

    public static TransferFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public Transfer create()
    {
        return new Transfer();
    }
}
