// Stand-in for the senex table layer's factory base (com.senex is not in the repository).
// Reads rows of one table into its DatabaseObject class.
package com.senex.tableObj;

import com.senex.dbManager.DAOException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public abstract class DatabaseObjectFactory<T extends DatabaseObject>
{
    public abstract T create();

    /**
     * Reads the row with the given key values, or returns null when there is none.
     */
    public T loadFromKeys(DbTransaction tx, Object... keys) throws SQLException, DAOException
    {
        return load(tx.getConnection(), keys);
    }

    public T loadFromKeys(DatabaseConnector dc, Object... keys) throws SQLException, DAOException
    {
        Connection c = dc.getPoolConnection();
        try
        {
            return load(c, keys);
        }
        finally
        {
            dc.returnConnection(c);
        }
    }

    /**
     * An object holding only its key values, for a following update of named columns or a delete.
     */
    public T openForUpdate(Object... keys)
    {
        T obj = create();
        obj.setKeys(keys);
        return obj;
    }

    public ArrayList<T> queryAll(DatabaseConnector dc) throws SQLException, DAOException
    {
        return queryAll(dc, null);
    }

    public ArrayList<T> queryAll(DatabaseConnector dc, String whereClause) throws SQLException, DAOException
    {
        Connection c = dc.getPoolConnection();
        try
        {
            return query(c, whereClause);
        }
        finally
        {
            dc.returnConnection(c);
        }
    }

    public ArrayList<T> queryAll(DbTransaction tx, String whereClause) throws SQLException, DAOException
    {
        return query(tx.getConnection(), whereClause);
    }

    public DatabaseQuery openQuery(DbTransaction tx, String sql) throws SQLException, DAOException
    {
        return new DatabaseQuery(tx.getConnection().prepareStatement(sql));
    }

    public ArrayList<T> executeQuery(DatabaseQuery q) throws SQLException, DAOException
    {
        try (ResultSet rs = q.execute())
        {
            return readAll(rs);
        }
    }

    /**
     * The first row whose column equals the value, or null.
     */
    protected T findFirst(DbTransaction tx, String column, Object value) throws SQLException, DAOException
    {
        String sql = "SELECT * FROM " + DatabaseObject.quote(create().getTableName()) + " WHERE " + DatabaseObject.quote(column) + " = ?";
        try (PreparedStatement ps = tx.getConnection().prepareStatement(sql))
        {
            DatabaseObject.bind(ps, 1, value);
            try (ResultSet rs = ps.executeQuery())
            {
                ArrayList<T> l = readAll(rs);
                return l.isEmpty() ? null : l.get(0);
            }
        }
    }

    private T load(Connection c, Object[] keys) throws SQLException, DAOException
    {
        T probe = create();
        if (keys.length != probe.getKeyColumns().length)
        {
            throw new DAOException(probe.getTableName() + " has " + probe.getKeyColumns().length + " key columns, got " + keys.length);
        }
        String sql = "SELECT * FROM " + DatabaseObject.quote(probe.getTableName()) + probe.whereKeys();
        try (PreparedStatement ps = c.prepareStatement(sql))
        {
            for (int i = 0; i < keys.length; i++)
            {
                DatabaseObject.bind(ps, i + 1, keys[i]);
            }
            try (ResultSet rs = ps.executeQuery())
            {
                ArrayList<T> l = readAll(rs);
                return l.isEmpty() ? null : l.get(0);
            }
        }
    }

    private ArrayList<T> query(Connection c, String whereClause) throws SQLException
    {
        String sql = "SELECT * FROM " + DatabaseObject.quote(create().getTableName());
        if (whereClause != null)
        {
            sql += " WHERE " + whereClause;
        }
        try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery())
        {
            return readAll(rs);
        }
    }

    private ArrayList<T> readAll(ResultSet rs) throws SQLException
    {
        ArrayList<T> l = new ArrayList<>();
        while (rs.next())
        {
            T obj = create();
            obj.read(rs);
            l.add(obj);
        }
        return l;
    }
}
