// Stand-in for the senex table layer's prepared query (com.senex is not in the repository).
package com.senex.tableObj;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DatabaseQuery
{
    private final PreparedStatement ps;

    DatabaseQuery(PreparedStatement ps)
    {
        this.ps = ps;
    }

    public void setInt(int index, int value) throws SQLException
    {
        ps.setInt(index, value);
    }

    public void setTimestamp(int index, Timestamp value) throws SQLException
    {
        ps.setTimestamp(index, value);
    }

    ResultSet execute() throws SQLException
    {
        return ps.executeQuery();
    }

    public void close()
    {
        try
        {
            ps.close();
        }
        catch (SQLException ex)
        {
            // The statement is gone either way.
        }
    }
}
