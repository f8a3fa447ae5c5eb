// Stand-in for the senex table layer's SubTrade factory (com.senex is not in the repository).
package com.senex.tableObj;

import com.senex.dbManager.DAOException;

import java.sql.SQLException;

public class SubTradeFactory extends DatabaseObjectFactory<SubTrade>
{
    private static final SubTradeFactory INSTANCE = new SubTradeFactory();

    public static SubTradeFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public SubTrade create()
    {
        return new SubTrade();
    }

    public static SubTrade findByTrade(DbTransaction tx, String tradeNum) throws SQLException, DAOException
    {
        return INSTANCE.findFirst(tx, "TradeNum", tradeNum);
    }
}
