/*
 * Serves one caller-supplied connection for every request in tests, counts pool borrows and
 * returns, and never closes that connection itself.
 */
package com.dallara.wf.dbtools;

import java.sql.Connection;
import java.sql.SQLException;

public class TestDatabaseConnectorImpl extends DatabaseConnectorImpl {

    Connection testConnection;
    /**
     * opened and closed count pool borrows and returns, so a test can check that they balance.
     */
    public int closed = 0;
    public int opened = 0;

    public TestDatabaseConnectorImpl(Connection c) {
        super(null, null, null);
        testConnection = c;
    }

    @Override
    public Connection getSimpleConnection() throws SQLException {
        return testConnection;
    }

    @Override
    public Connection getPoolConnection() throws SQLException {
        opened++;
        return testConnection;
    }

    @Override
    public void returnConnection(Connection c) {
        closed++;
    }

    @Override
    public void close(Connection c) {
    }

    @Override
    public void close() {
    }
}
