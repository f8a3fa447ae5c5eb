// Stand-in for the senex table layer's row base class (com.senex is not in the repository).
// A row is a map from column name to value; the table and key columns name where it lives.
package com.senex.tableObj;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public abstract class DatabaseObject
{
    private final String tableName;
    private final String[] keyColumns;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    protected DatabaseObject(String tableName, String... keyColumns)
    {
        this.tableName = tableName;
        this.keyColumns = keyColumns;
    }

    String getTableName()
    {
        return tableName;
    }

    String[] getKeyColumns()
    {
        return keyColumns;
    }

    // --- column access for the table classes

    protected Object get(String column)
    {
        return values.get(column);
    }

    protected void set(String column, Object value)
    {
        values.put(column, value);
    }

    protected int getInt(String column)
    {
        Object v = values.get(column);
        return v == null ? 0 : ((Number) v).intValue();
    }

    protected Integer getInteger(String column)
    {
        Object v = values.get(column);
        return v == null ? null : ((Number) v).intValue();
    }

    protected long getLong(String column)
    {
        Object v = values.get(column);
        return v == null ? 0 : ((Number) v).longValue();
    }

    protected BigDecimal getBigDecimal(String column)
    {
        Object v = values.get(column);
        if (v == null || v instanceof BigDecimal)
        {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    protected Timestamp getTimestamp(String column)
    {
        Object v = values.get(column);
        if (v == null || v instanceof Timestamp)
        {
            return (Timestamp) v;
        }
        if (v instanceof LocalDateTime)
        {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        return new Timestamp(((java.util.Date) v).getTime());
    }

    protected String getString(String column)
    {
        Object v = values.get(column);
        return v == null ? null : v.toString();
    }

    protected boolean getBoolean(String column)
    {
        Object v = values.get(column);
        if (v instanceof Boolean)
        {
            return (Boolean) v;
        }
        return v != null && ((Number) v).intValue() != 0;
    }

    /**
     * Writes the row's values as Column=value pairs, without a line end.
     */
    public void print(PrintStream out)
    {
        StringBuilder sb = new StringBuilder(tableName);
        for (Map.Entry<String, Object> e : values.entrySet())
        {
            sb.append(' ').append(e.getKey()).append('=').append(format(e.getValue()));
        }
        out.print(sb);
    }

    /**
     * Writes the values of the given columns separated by tabs, without a line end.
     */
    protected void printColumns(PrintStream out, String[] columns)
    {
        StringBuilder sb = new StringBuilder();
        for (String c : columns)
        {
            if (sb.length() > 0) sb.append('\t');
            sb.append(format(values.get(c)));
        }
        out.print(sb);
    }

    protected static void printNames(PrintStream out, String[] columns)
    {
        out.println(String.join("\t", columns));
    }

    private static String format(Object v)
    {
        if (v instanceof BigDecimal)
        {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    // --- JDBC work, used by DbTransaction and the factories

    void setKeys(Object[] keys)
    {
        if (keys.length != keyColumns.length)
        {
            throw new IllegalArgumentException(tableName + " has " + keyColumns.length + " key columns, got " + keys.length);
        }
        for (int i = 0; i < keys.length; i++)
        {
            values.put(keyColumns[i], keys[i]);
        }
    }

    void read(ResultSet rs) throws SQLException
    {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            Object v;
            switch (md.getColumnType(i))
            {
                case Types.TIMESTAMP:
                case Types.DATE:
                case Types.TIME:
                    v = rs.getTimestamp(i);
                    break;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    v = rs.getBigDecimal(i);
                    break;
                default:
                    v = rs.getObject(i);
            }
            values.put(md.getColumnLabel(i), v);
        }
    }

    void insert(Connection c) throws SQLException
    {
        ArrayList<String> cols = new ArrayList<>(values.keySet());
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String col : cols)
        {
            if (names.length() > 0)
            {
                names.append(", ");
                marks.append(", ");
            }
            names.append(quote(col));
            marks.append('?');
        }
        String sql = "INSERT INTO " + quote(tableName) + " (" + names + ") VALUES (" + marks + ")";
        boolean generated = keyColumns.length == 1 && values.get(keyColumns[0]) == null;
        try (PreparedStatement ps = c.prepareStatement(sql, generated ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS))
        {
            int i = 1;
            for (String col : cols)
            {
                bind(ps, i++, values.get(col));
            }
            ps.executeUpdate();
            if (generated)
            {
                try (ResultSet rs = ps.getGeneratedKeys())
                {
                    if (rs.next())
                    {
                        values.put(keyColumns[0], rs.getLong(1));
                    }
                }
            }
        }
    }

    /**
     * Updates the given columns, or every non-key column held when columns is null, in the row
     * named by the key columns.
     */
    void update(Connection c, String[] columns) throws SQLException
    {
        ArrayList<String> cols = new ArrayList<>();
        if (columns != null)
        {
            for (String col : columns) cols.add(col);
        }
        else
        {
            for (String col : values.keySet())
            {
                if (!isKey(col)) cols.add(col);
            }
        }
        if (cols.isEmpty())
        {
            return;
        }
        StringBuilder sql = new StringBuilder("UPDATE " + quote(tableName) + " SET ");
        for (int i = 0; i < cols.size(); i++)
        {
            if (i > 0) sql.append(", ");
            sql.append(quote(cols.get(i))).append(" = ?");
        }
        sql.append(whereKeys());
        try (PreparedStatement ps = c.prepareStatement(sql.toString()))
        {
            int i = 1;
            for (String col : cols)
            {
                bind(ps, i++, values.get(col));
            }
            bindKeys(ps, i);
            ps.executeUpdate();
        }
    }

    void delete(Connection c) throws SQLException
    {
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + quote(tableName) + whereKeys()))
        {
            bindKeys(ps, 1);
            ps.executeUpdate();
        }
    }

    String whereKeys()
    {
        StringBuilder sb = new StringBuilder(" WHERE ");
        for (int i = 0; i < keyColumns.length; i++)
        {
            if (i > 0) sb.append(" AND ");
            sb.append(quote(keyColumns[i])).append(" = ?");
        }
        return sb.toString();
    }

    private void bindKeys(PreparedStatement ps, int first) throws SQLException
    {
        for (String k : keyColumns)
        {
            Object v = values.get(k);
            if (v == null)
            {
                throw new SQLException(tableName + ": key column " + k + " is not set");
            }
            bind(ps, first++, v);
        }
    }

    private boolean isKey(String col)
    {
        for (String k : keyColumns)
        {
            if (k.equalsIgnoreCase(col)) return true;
        }
        return false;
    }

    static void bind(PreparedStatement ps, int i, Object v) throws SQLException
    {
        if (v instanceof java.util.Date && !(v instanceof Timestamp))
        {
            v = new Timestamp(((java.util.Date) v).getTime());
        }
        ps.setObject(i, v);
    }

    static String quote(String name)
    {
        return "`" + name + "`";
    }
}
