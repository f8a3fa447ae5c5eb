// Stand-in for the senex table layer's OpenTrade factory (com.senex is not in the repository).
package com.senex.tableObj;

import com.senex.dbManager.DAOException;

import java.sql.SQLException;

public class OpenTradeFactory extends DatabaseObjectFactory<OpenTrade>
{
    private static final OpenTradeFactory INSTANCE = new OpenTradeFactory();

    public static OpenTradeFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public OpenTrade create()
    {
        return new OpenTrade();
    }

    public static OpenTrade findByTrade(DbTransaction tx, String tradeNum) throws SQLException, DAOException
    {
        return INSTANCE.findFirst(tx, "TradeNum", tradeNum);
    }
}
