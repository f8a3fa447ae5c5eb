// Stand-in for the senex table layer's transaction (com.senex is not in the repository).
// One connection from the connector with autocommit off.
package com.senex.tableObj;

import com.dallara.situate.wf.WorkflowException;

import java.sql.Connection;
import java.sql.SQLException;

public class DbTransaction
{
    private final DatabaseConnector connector;
    private Connection connection;

    public DbTransaction(DatabaseConnector connector) throws WorkflowException
    {
        this.connector = connector;
        if (connector == null)
        {
            // A session made without a database (CSVModelParser.main) has no connection.
            return;
        }
        try
        {
            connection = connector.getPoolConnection();
            connection.setAutoCommit(false);
        }
        catch (SQLException ex)
        {
            throw failed(ex);
        }
    }

    public Connection getConnection()
    {
        return connection;
    }

    public DbTransaction copy() throws WorkflowException
    {
        return new DbTransaction(connector);
    }

    public void insert(DatabaseObject obj) throws WorkflowException
    {
        try
        {
            obj.insert(connection);
        }
        catch (SQLException ex)
        {
            throw failed(ex);
        }
    }

    public void update(DatabaseObject obj) throws WorkflowException
    {
        update(obj, null);
    }

    public void update(DatabaseObject obj, String[] columnNames) throws WorkflowException
    {
        try
        {
            obj.update(connection, columnNames);
        }
        catch (SQLException ex)
        {
            throw failed(ex);
        }
    }

    public void delete(DatabaseObject obj) throws WorkflowException
    {
        try
        {
            obj.delete(connection);
        }
        catch (SQLException ex)
        {
            throw failed(ex);
        }
    }

    public void commit() throws WorkflowException
    {
        try
        {
            connection.commit();
        }
        catch (SQLException ex)
        {
            throw failed(ex);
        }
    }

    public void rollback()
    {
        try
        {
            connection.rollback();
        }
        catch (SQLException ex)
        {
            // Nothing is left to undo on a broken connection.
        }
    }

    /**
     * Rolls back what was not committed and returns the connection to its connector.
     */
    public void close()
    {
        if (connection == null)
        {
            return;
        }
        rollback();
        try
        {
            connection.setAutoCommit(true);
        }
        catch (SQLException ex)
        {
            // The connector closes it anyway.
        }
        connector.returnConnection(connection);
        connection = null;
    }

    private static WorkflowException failed(SQLException ex)
    {
        return new WorkflowException("databaseOperationFailed", null, ex);
    }
}
