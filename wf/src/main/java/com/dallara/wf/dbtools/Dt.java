/*
 * Builds SQL text from query data. append extends a WHERE clause and uses a placeholder only for
 * non-null values, so the caller binds parameters only for the non-null ones, in the order they
 * were appended. export runs a prepared query and writes its rows as multi-row INSERT statements
 * into numbered files. It tracks the row count in the current file and whether an INSERT header is
 * open, and uses these to decide when to start a new statement or a new file.
 */
package com.dallara.wf.dbtools;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Objects;

public class Dt {
   
    /**
     * Add to a where clause. Null data is tested with IS NULL instead of a placeholder.
     * @param sb String being added to.
     * @param field Field (column) being tested
     * @param object value against the field
     * @param and true = add AND if needed
     */
   public static void append(StringBuilder sb, String field, Object object, boolean and) {
        // The caller decides whether an earlier condition exists; passing true for the first
        // condition leaves a leading " AND" in the clause.
        if (and) {
            sb.append(" AND");
        }
        // For example, field name with null gives " name IS NULL" and no placeholder, because "=
        // NULL" never matches in SQL; with "x" it gives " name = ?", and the caller must bind "x"
        // at that position.
        if (object == null) {
            sb.append(" ").append(field).append(" IS NULL");
        } else {
            sb.append(" ").append(field).append(" = ?");
        }
    }

    /**
     * Returns true when the given value is not null.
     */
    public static boolean notNull(Object object) {
        return object != null;
    }

    /**
     * Writes every row from statement into files named location/table_N, with N counting from 1;
     * when the query returns no rows, no file is created. Rows are grouped 100 to an INSERT
     * statement and 100000 to a file.
     */
    public static void export(Connection connection, String location, String table, PreparedStatement statement) throws SQLException, FileNotFoundException, IOException{
        //Files and File Handling variables
        BufferedWriter writer = null;
        FileWriter fw = null;
        int index = 1;
        String base;
        boolean haveStart = false;
        int lines = 0;
        ResultSet rs = null;
        
        try {
            base = location + "/" + table + '_';
            
            rs = statement.executeQuery();
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (rs.next()) {

                if (writer == null) {
                    // Each new file takes the next index, so the rows after the first 100000 go to
                    // table_2.
                    fw = new FileWriter(base+(index++));
                    
                    writer = new BufferedWriter(fw, 1024 * 1024);
                    
                    // A fresh file must start with its own INSERT header, whatever state the
                    // previous file ended in.
                    haveStart = false;
                }
                if (!haveStart) {
                    haveStart = true;
                    // Table and column names are backtick-quoted, so names with spaces or reserved
                    // words stay valid in the generated SQL.
                    writer.append("INSERT INTO `");
                    writer.append(table);
                    writer.append("`(");
                    boolean first = true;
                    for (int i = 1; i <= columnCount; i++) {
                        if (first) {
                            first = false;
                        } else {
                            writer.append(", ");
                        }
                        writer.append("`");
                        writer.append(metaData.getColumnName(i));
                        writer.append("`");
                    }
                    writer.append(") VALUES");
                } else {
                    writer.append(", ");
                }
                writer.append("  (");
                boolean first = true;
                for (int i = 1; i <= columnCount; i++) {
                    if (first) {
                        first = false;
                    } else {
                        writer.append(", ");
                    }
                    int columnType = metaData.getColumnType(i);
                    // Null is checked through getObject first, because getInt or getLong return 0
                    // for a SQL NULL and the NULL would be lost.
                    if (Objects.isNull(rs.getObject(i))) {
                        writer.append("NULL");
                    } else if (columnType == java.sql.Types.INTEGER || columnType == java.sql.Types.BIT || columnType == java.sql.Types.TINYINT) {
                        writer.append("" + rs.getInt(i));
                    } else if (columnType == java.sql.Types.DECIMAL) {
                        writer.append(rs.getBigDecimal(i).toPlainString());
                    } else if (columnType == java.sql.Types.BIGINT) {
                        writer.append("" + rs.getLong(i));
                    } else {
                        // Any other type is written as a quoted string with backslashes doubled
                        // first and then single quotes escaped, so O'Brien becomes 'O\'Brien';
                        // escaping quotes first would double the backslash just added.
                        String val = rs.getString(i);
                        val = val.replace("\\", "\\\\").replace("'", "\\'");
                        writer.append("'");
                        writer.append(val);
                        writer.append("'");
                    }
                }
                writer.append(")"); 
                // Row 100000 ends both the statement and the file, and the null writer makes the
                // next row open table_2 with a new header. Otherwise every 100th row ends the
                // statement, so rows 101 to 200 get a fresh INSERT header.
                if (++lines == 100000) {
                    lines = 0;
                    writer.append(";\n");
                    writer.close();
                    fw.close();
                    writer = null;
                    fw = null;
                } else if (lines % 100 == 0) {
                      haveStart = false;
                      writer.append(";\n");
                }
            }
            // Ends a statement left open by a last batch of fewer than 100 rows; when the count
            // was a multiple of 100, haveStart is already false and nothing is added.
            if (haveStart && writer != null) {
                writer.append(";\n");
            }
            
        } finally {
            // Closes the current file even when the query or a write throws; an error while
            // closing the result set is ignored so it cannot hide the first exception.
            if (writer != null) {
                writer.close();
                fw.close();
            }
            if(rs!=null){
                try {
                    rs.close();
                } catch (SQLException ex) {

                }
            }
        }
    }
}
