// Stand-in for the platform library's db.DBType (com.dallara.situate is not in the repository).
package com.dallara.situate.db;

import com.dallara.situate.TypeException;

/**
 * The value type of a database column, by the type code of a column mapping (the expression-language
 * type codes: 2 boolean, 3 int32, 4 int64, 5 float, 6 double, 7 string, 13 date/time, 30000 decimal).
 */
public enum DBType
{
    BOOLEAN(2), INT32(3), INT64(4), FLOAT(5), DOUBLE(6), STRING(7), DATETIME(13), DECIMAL(30000);

    private final int type;

    DBType(int type)
    {
        this.type = type;
    }

    public static DBType getByType(int type) throws TypeException
    {
        for (DBType t : values())
            if (t.type == type)
                return t;
        throw new TypeException("unknownColumnType");
    }
}
