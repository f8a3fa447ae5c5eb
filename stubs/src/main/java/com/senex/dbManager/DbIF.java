// Stand-in for the senex table layer's database interface (com.senex is not in the repository).
package com.senex.dbManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public interface DbIF
{
    boolean start();

    void close();

    Statement openConnection() throws Exception;

    PreparedStatement openPrepareConn(String sql) throws Exception;

    boolean closeConnection();

    void closeStatement(Statement stmt);

    void closePrepareStatement(PreparedStatement ps);

    void closeResultSet(ResultSet results);

    Connection getConnection() throws SQLException;

    ResultSet executeSQLQuery(Statement stmt, String qry);

    int executeSQLUpdate(Statement stmt, String sql) throws Exception;

    ResultSet executePrepareQuery(PreparedStatement ps);

    int executePrepareUpdate(PreparedStatement ps) throws Exception;

    Integer executeSQLCommand(String qry);

    int executeStoredProcedure(String qry);

    void beginSQLCommit();

    void executeSQLCommit();

    void pushTemporaryTable(String mainTable, String tmpTable);

    void popTemporaryTable(String mainTable);

    String getTemporaryTable(String mainTable);
}
