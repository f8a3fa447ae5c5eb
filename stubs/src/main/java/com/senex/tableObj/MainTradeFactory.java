// Stand-in for the senex table layer's MainTrade factory (com.senex is not in the repository).
package com.senex.tableObj;

import com.senex.dbManager.DAOException;

import java.sql.SQLException;

public class MainTradeFactory extends DatabaseObjectFactory<MainTrade>
{
    private static final MainTradeFactory INSTANCE = new MainTradeFactory();

    public static MainTradeFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public MainTrade create()
    {
        return new MainTrade();
    }

    public static MainTrade findByTrade(DbTransaction tx, String tradeNum) throws SQLException, DAOException
    {
        return INSTANCE.findFirst(tx, "TradeNum", tradeNum);
    }
}
