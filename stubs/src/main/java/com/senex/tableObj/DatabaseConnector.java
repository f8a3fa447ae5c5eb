// Stand-in for the senex table layer's connection source (com.senex is not in the repository).
package com.senex.tableObj;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseConnector
{
    String getURL();

    Connection getSimpleConnection() throws SQLException;

    void close(Connection c);

    Connection getPoolConnection() throws SQLException;

    void close();

    void returnConnection(Connection c);
}
