/*
 * Wraps a JDBC URL and connection properties and hands out connections through DriverManager;
 * getSimpleConnection and getPoolConnection each open a new connection on every call.
 * getPoolConnection and returnConnection count requests and closes under the object lock, and
 * returnConnection logs a stack trace when closes outnumber requests. setupDataSource2 builds a
 * commons-dbcp2 pool over the same URL and properties, and close and printDataSourceStats act on
 * that pool only after it has been built.
 */
package com.dallara.wf.dbtools;

import com.senex.tableObj.DatabaseConnector;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.WorkflowMgr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * Database connector
 *
 */
public class DatabaseConnectorImpl implements DatabaseConnector {

    public static Log log = LogFactory.getLog(DatabaseConnectorImpl.class);
    private DataSource dataSource = null;
    private ObjectPool connectionPool = null;
    private final String dbUrl;
    /**
     * The caller's Properties object is modified in place, both by the constructor and by
     * setupDataSource2.
     */
    private final Properties connectionProps;
    private int numConnectionRequests = 0;
    private int numConnectClose = 0;
    private static final boolean usePool = false;
    private final SituateProperties situateProperties;

    /**
     * Driver options are added before any connection is opened, and maxReconnects is set to the
     * largest int value. A null props stays null, and setupDataSource2 would then throw
     * NullPointerException.
     */
    DatabaseConnectorImpl(WorkflowMgr wfMgr, String dbUrl,
            Properties connectionProps) {
        this.dbUrl = dbUrl;
        this.connectionProps = connectionProps;
        if (connectionProps != null) {
            this.connectionProps.setProperty("useReadAheadInput", "true");
            this.connectionProps.setProperty("autoReconnectForPools", "true");
            this.connectionProps.setProperty("failOverReadOnly", "false");
            this.connectionProps.setProperty("maxReconnects", "2147483647");
            this.connectionProps.setProperty("maxReconnects", "2147483647");
            this.connectionProps.setProperty("connectionTimeZone", "SERVER");
        }
        // With no manager there are no properties, so isDebug and isTrace depend only on the
        // logger.
        if (wfMgr != null) {
            situateProperties = wfMgr.getSituateProperties();
        } else {
            situateProperties = null;
        }
    }

    @Override
    public String getURL() {
        return dbUrl;
    }

    /**
     * Debug is on if the logger allows it or if the snx_log_db level property (default 3) is 2 or
     * lower; trace needs 1 or lower. A property of 2 makes isDebug true and isTrace false.
     */
    public boolean isDebug() {
        return (log.isDebugEnabled() || (situateProperties != null && situateProperties.getLevelProperty("snx_log_db",
                3) <= 2));
    }

    public boolean isTrace() {
        return (log.isTraceEnabled() || (situateProperties != null && situateProperties.getLevelProperty("snx_log_db",
                3) <= 1));
    }

    @Override
    public Connection getSimpleConnection() throws SQLException {
        return DriverManager.getConnection(dbUrl, connectionProps);
    }

    @Override
    public void close(Connection c) {
        // A failure while closing is swallowed, so callers never see it.
        try {
            c.close();
        } catch (SQLException e) {
        }
    }

    @Override
    public synchronized Connection getPoolConnection() throws SQLException {
        // No pooling: a new connection is opened for every request.
        numConnectionRequests++;
        return DriverManager.getConnection(dbUrl, connectionProps);
    }

    @Override
    public void close() {
        if (connectionPool != null) {
            connectionPool.close();
        }
    }

    public Properties getConnectionProperties() {
        return connectionProps;
    }

    /**
     * The pool sizing keys go into the same Properties that the driver factory receives. The pool
     * is stored in connectionPool so that close and printDataSourceStats can reach it.
     */
    public DataSource setupDataSource2() {
        connectionProps.setProperty("initialSize", "10");
        connectionProps.setProperty("maxTotal", "20");
        connectionProps.setProperty("maxIdle", "20");

        //
        // Now we'll create the ConnectionFactory that the
        // pool will use to create Connections.
        //
        ConnectionFactory connectionFactory;

        connectionFactory = new DriverManagerConnectionFactory(dbUrl, connectionProps);

        //
        // First, we'll create a PoolableConnectionFactory instance using
        // our DriverManagerConnectionFactory instance.
        //
        // PoolableConnectionFactory takes responsibility for configuring
        // connections for use once created.
        //
        PoolableConnectionFactory poolableConnectionFactory
                = new PoolableConnectionFactory(connectionFactory, null);

        connectionPool = new GenericObjectPool(poolableConnectionFactory);

        //
        // Set the factory's pool property to the owning pool
        //
        poolableConnectionFactory.setPool(connectionPool);

        //
        // Finally, we create the data source,
        // passing in the object pool we created.
        //
        PoolingDataSource<PoolableConnection> ds = new PoolingDataSource<PoolableConnection>(connectionPool);
        return ds;
    }

    @Override
    public synchronized void returnConnection(Connection c) {
        numConnectClose++;
        // After three requests, the fourth returnConnection logs; the exception is created only to
        // record the caller's stack and is never thrown.
        if (numConnectClose > numConnectionRequests) {
            log.info("TOO MANY CLOSES " + dbUrl, new Exception());
        }
        try {
            c.close();
        } catch (SQLException e) {
            // Just ignore
        }
    }

    public synchronized void printDataSourceStats() {
        // Counts are logged only when a pool exists; otherwise only an error line is written.
        if (connectionPool != null) {
            log.info("Database: numConnectionRequests = " + numConnectionRequests + ", numConnectClose = "
                    + numConnectClose + ", active = " + connectionPool.getNumActive() + ", idle = "
                    + connectionPool.getNumIdle());
        } else {
            log.error("Database: no connection pool information available");
        }
    }
}
