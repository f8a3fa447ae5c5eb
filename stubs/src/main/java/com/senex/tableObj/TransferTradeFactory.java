// Stand-in for the senex table layer's TransferTrade factory (com.senex is not in the repository).
package com.senex.tableObj;

public class TransferTradeFactory extends DatabaseObjectFactory<TransferTrade>
{
    private static final TransferTradeFactory INSTANCE = new TransferTradeFactory();

    public static TransferTradeFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public TransferTrade create()
    {
        return new TransferTrade();
    }
}
