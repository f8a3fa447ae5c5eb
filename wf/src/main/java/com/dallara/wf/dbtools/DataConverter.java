/*
 * Converts single values between JDBC and Any in both directions. Reading maps a java.sql.Types
 * code to one result-set getter and wraps what it returns in an Attribute; a final wasNull check
 * turns any SQL NULL into a null Attribute. Writing maps a DBType to one prepared-statement
 * setter. For numeric columns, text goes through BigDecimal parsing, and a null value binds SQL
 * NULL with a Types code chosen per DBType. Separate mappings give MySQL column DDL for a DBType
 * and a zero-like default per Types code. Every method is static and no state is shared between
 * calls.
 */
package com.dallara.wf.dbtools;

import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.TypeException;
import com.dallara.situate.db.DBType;
import com.dallara.situate.db.DatabaseDriver;
import com.dallara.situate.sel.SelBigDecimal;

import java.io.NotSerializableException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Conversions between JDBC column values and expression-language values (Any). Dates and times
 * are read as text: a timestamp as UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", a date as "yyyy-MM-dd", a
 * time as "HH:mm:ss". SQL NULL becomes a null Any.
 */
public final class DataConverter {

    private DataConverter() {
    }

    /**
     * The checked NotSerializableException is rethrown unchecked, so the switch cases that call
     * this need not declare it.
     */
    private static Attribute of(Object o) {
        try {
            return Attribute.createFromObject(o);
        } catch (NotSerializableException e) {
            // only called with Boolean and Float
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value of column colIndex (1-based) of the current row, read as its java.sql.Types type.
     */
    public static Any dbToSituate(int sqlType, int colIndex, ResultSet rs) throws SQLException {
        Any v;
        // Primitive getters return false or 0 for SQL NULL, so the value picked in each branch is
        // provisional until the wasNull check at the end.
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                v = of(rs.getBoolean(colIndex));
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                v = new Attribute(rs.getInt(colIndex));
                break;
            case Types.BIGINT:
                v = new Attribute(rs.getLong(colIndex));
                break;
            case Types.REAL:
                v = of(rs.getFloat(colIndex));
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                v = new Attribute(rs.getDouble(colIndex));
                break;
            case Types.NUMERIC:
            case Types.DECIMAL: {
                BigDecimal d = rs.getBigDecimal(colIndex);
                // getBigDecimal returns null for SQL NULL, so that case becomes a null Attribute
                // right here instead of wrapping null.
                v = d == null ? new Attribute() : new Attribute(new SelBigDecimal(d));
                break;
            }
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                v = new Attribute(timestampToUTCString(rs.getTimestamp(colIndex)));
                break;
            case Types.DATE: {
                java.sql.Date d = rs.getDate(colIndex);
                // Date.toString gives yyyy-MM-dd text with no time part.
                v = new Attribute(d == null ? null : d.toString());
                break;
            }
            case Types.TIME: {
                java.sql.Time t = rs.getTime(colIndex);
                // Time.toString gives HH:mm:ss, so any milliseconds are dropped.
                v = new Attribute(t == null ? null : t.toString());
                break;
            }
            default:
                // Any code not listed above, text types included, is read through getString.
                v = new Attribute(rs.getString(colIndex));
                break;
        }
        // wasNull reports on the getter called in the chosen branch. A NULL integer column
        // therefore yields a null Attribute, not the 0 that getInt returned.
        return rs.wasNull() ? new Attribute() : v;
    }

    /**
     * The value a missing column of the given java.sql.Types type takes: zero, false, or "" for
     * text; null for dates and anything else.
     */
    public static Any getDefaultForColumn(int sqlType) {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return of(Boolean.FALSE);
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return new Attribute(0);
            case Types.BIGINT:
                return new Attribute(0L);
            case Types.REAL:
                return of(Float.valueOf(0f));
            case Types.FLOAT:
            case Types.DOUBLE:
                return new Attribute(0.0);
            case Types.NUMERIC:
            case Types.DECIMAL:
                return new Attribute(new SelBigDecimal(BigDecimal.ZERO));
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
                return new Attribute("");
            default:
                return new Attribute();
        }
    }

    /**
     * The column type for CREATE TABLE; size is the length of text columns (255 when not set).
     *
     * @throws TypeException when type is null
     * @throws SQLException when the driver is not supported
     */
    public static String getColumnType(DatabaseDriver driver, DBType type, int size)
            throws SQLException, TypeException {
        // The null check comes before the driver check, so a null type raises TypeException even
        // for an unsupported driver.
        if (type == null) {
            throw new TypeException("unknownColumnType");
        }
        // Only MySQL passes; any other driver, null included, raises SQLException.
        if (driver != DatabaseDriver.MYSQL) {
            throw new SQLException("Unsupported database driver: " + driver);
        }
        switch (type) {
            case BOOLEAN:
                return "TINYINT(1)";
            case INT32:
                return "INT";
            case INT64:
                return "BIGINT";
            case FLOAT:
                return "FLOAT";
            case DOUBLE:
                return "DOUBLE";
            case DATETIME:
                return "DATETIME(3)";
            case DECIMAL:
                return "DECIMAL(30,12)";
            case STRING:
            default:
                // A size of 0 or less falls back to 255, e.g. size 0 gives VARCHAR(255) and size
                // 40 gives VARCHAR(40). Unlisted types also become VARCHAR.
                return "VARCHAR(" + (size > 0 ? size : 255) + ")";
        }
    }

    /**
     * Binds v as parameter index of ps as a value of the column type. A null or undefined v binds
     * SQL NULL. A DATETIME value is a time in milliseconds or a date/time text.
     */
    public static void situateToDb(DatabaseDriver driver, DBType type, int index, PreparedStatement ps, Any v)
            throws SQLException, TypeException {
        // The NULL is typed through sqlType, so a DECIMAL column binds Types.DECIMAL and a STRING
        // column Types.VARCHAR.
        if (v == null || v.isNull() || v.isUndefined()) {
            ps.setNull(index, sqlType(type));
            return;
        }
        switch (type) {
            case BOOLEAN:
                // Text is trimmed before parseBoolean, so " TRUE " binds true and any text other
                // than true, in any case, binds false.
                ps.setBoolean(index, v.getType() == Any.TYPE_STRING
                        ? Boolean.parseBoolean(v.getString().trim()) : v.getBoolean());
                break;
            case INT32:
                // Text goes through parse and then intValue, which drops any fraction, e.g. "3.9"
                // binds 3. A value past the int range keeps only its low 32 bits.
                ps.setInt(index, v.getType() == Any.TYPE_STRING ? parse(v).intValue() : v.getInt32());
                break;
            case INT64:
                ps.setLong(index, v.getType() == Any.TYPE_STRING ? parse(v).longValue() : v.getInt64());
                break;
            case FLOAT:
            case DOUBLE:
                ps.setDouble(index, v.getType() == Any.TYPE_STRING ? parse(v).doubleValue() : v.getDouble());
                break;
            case DECIMAL:
                // A BigDecimal Any is unwrapped from its SelBigDecimal; any other type, numbers
                // included, goes through parse on its text form.
                ps.setBigDecimal(index, v.getType() == Any.TYPE_BIGDECIMAL
                        ? v.getBigDecimal().getBigDecimal() : parse(v));
                break;
            case DATETIME:
                // Int32 and Int64 values are taken as epoch milliseconds, e.g. 0 binds
                // 1970-01-01T00:00:00.000 UTC. Other values are bound as a string.
                if (v.getType() == Any.TYPE_INT64 || v.getType() == Any.TYPE_INT32) {
                    ps.setTimestamp(index, new Timestamp(v.getInt64()));
                } else {
                    ps.setString(index, v.getString());
                }
                break;
            case STRING:
            default:
                // Non-text values are bound through toString.
                ps.setString(index, v.getType() == Any.TYPE_STRING ? v.getString() : v.toString());
                break;
        }
    }

    private static BigDecimal parse(Any v) throws TypeException {
        // Text is trimmed first so " 42 " parses as 42; other types parse from their toString
        // form.
        String s = v.getType() == Any.TYPE_STRING ? v.getString().trim() : v.toString();
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            // Text that cannot be parsed reaches the caller as TypeException "notANumber", not as
            // NumberFormatException.
            throw new TypeException("notANumber");
        }
    }

    /**
     * FLOAT and DOUBLE both map to Types.DOUBLE, in line with the single setDouble used for them
     * when binding. STRING and unlisted types map to VARCHAR.
     */
    private static int sqlType(DBType type) {
        switch (type) {
            case BOOLEAN:
                return Types.BOOLEAN;
            case INT32:
                return Types.INTEGER;
            case INT64:
                return Types.BIGINT;
            case FLOAT:
            case DOUBLE:
                return Types.DOUBLE;
            case DECIMAL:
                return Types.DECIMAL;
            case DATETIME:
                return Types.TIMESTAMP;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * The instant as UTC text, e.g. "2018-01-19T12:10:00.000Z"; null for null.
     */
    public static String timestampToUTCString(Timestamp ts) {
        if (ts == null) {
            return null;
        }
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Forcing UTC makes the literal trailing Z match the printed clock time whatever the JVM's
        // default zone is.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(ts);
    }
}
