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
 * Hands out JDBC connections for one URL and property set. While usePool is false, every request
 * opens a new DriverManager connection and no pool exists.
 */
public class DatabaseConnectorImpl implements DatabaseConnector
{
    public static Log log = LogFactory.getLog(DatabaseConnectorImpl.class);

    private DataSource dataSource = null;
    private ObjectPool connectionPool = null;

    private final String dbUrl;
    private final Properties connectionProps;
    private int numConnectionRequests = 0, numConnectClose = 0;

    private static final boolean usePool = false;
    private final SituateProperties situateProperties;

    DatabaseConnectorImpl(WorkflowMgr wfMgr, String dbUrl, Properties connectionProps)
    {
        this.dbUrl = dbUrl;
        this.connectionProps = connectionProps;

        // The caller's Properties object is changed in place, so anyone holding the same instance
        // sees these keys. A null set stays null and is passed to the driver as is.
        if (this.connectionProps != null)
        {
            this.connectionProps.setProperty("useReadAheadInput", "true");
            this.connectionProps.setProperty("autoReconnectForPools", "true");
            this.connectionProps.setProperty("failOverReadOnly", "false");
            this.connectionProps.setProperty("maxReconnects", "" + Integer.MAX_VALUE);
            
            this.connectionProps.setProperty("maxReconnects", "" + Integer.MAX_VALUE);
            this.connectionProps.setProperty("connectionTimeZone", "SERVER");
        }
        
        // wfMgr may be null. Then isDebug and isTrace depend only on the log's own level.
        if (wfMgr != null)
        {
            this.situateProperties = wfMgr.getSituateProperties();
        }
        else
        {
        	this.situateProperties = null;
        }
    }


    @Override
    public String getURL()
    {
        return(dbUrl);
    }
    
    public boolean isDebug()
    {
    	// snx_log_db defaults to 3 when unset, so debug needs a level of 2 or lower and trace a
    	// level of 1 or lower.
    	return(log.isDebugEnabled() || ((situateProperties != null) && (situateProperties.getLevelProperty("snx_log_db", 3) <= 2)));
    }
    public boolean isTrace()
    {
    	return(log.isTraceEnabled() || ((situateProperties != null) && (situateProperties.getLevelProperty("snx_log_db", 3) <= 1)));
    }
    
    @Override
    public Connection getSimpleConnection() throws SQLException
    {
        return(DriverManager.getConnection(dbUrl, connectionProps));
    }

    @Override
    public void close(Connection c)
    {
        try
        {
            c.close();
        } catch (SQLException ex)
        {
            // Ignore.
        }
    }

    /**
     * Synchronized so the request counter and the one-time creation of the data source are not
     * interleaved between threads.
     */
    @Override
    public synchronized Connection getPoolConnection() throws SQLException
    {
        // Counts every request, pooled or direct. printDataSourceStats reports it next to
        // numConnectClose.
        numConnectionRequests++;
        if (usePool)
        {
            if (dataSource == null)
            {
                dataSource = setupDataSource2();
            }

            return dataSource.getConnection();
        } else
        {
            return DriverManager.getConnection(dbUrl, connectionProps);
        }
    }

    /**
     * Only the pool is closed here. Connections opened straight through DriverManager are not
     * tracked and must be closed by whoever took them.
     */
    @Override
    public void close()
    {
        if (connectionPool != null)
        {
            connectionPool.close();
        }
    }

    /**
     * Caller is allowed to make changes to information.
     * @return original connection properties.
     */
        public Properties getConnectionProperties()
    {
        return(this.connectionProps);
    }
        
    public DataSource setupDataSource2()
    {
        // These pool sizes are written into the shared connection properties, so they are also
        // passed to the driver by later direct connections.
        connectionProps.setProperty("initialSize", "10");
        connectionProps.setProperty("maxTotal", "20");
        connectionProps.setProperty("maxIdle", "20");

        //
        // First, we'll create a ConnectionFactory that the
        // pool will use to create Connections.
        // We'll use the DriverManagerConnectionFactory,
        // using the URL and connection properties of this
        // connector.
        //

        ConnectionFactory connectionFactory =
                new DriverManagerConnectionFactory(dbUrl, connectionProps);

        //
        // Next we'll create the PoolableConnectionFactory, which wraps
        // the "real" Connections created by the ConnectionFactory with
        // the classes that implement the pooling functionality.
        //

        PoolableConnectionFactory poolableConnectionFactory
                = new PoolableConnectionFactory(connectionFactory, null);

        //
        // Now we'll need a GenericObjectPool that serves as the
        // actual pool.
        //
        // We'll instruct the PoolableConnectionFactory to add
        // objects to the pool we create with its setPool method.
        // We'll also set this factory as the PoolableObjectFactory
        // of the new pool.
        //
        connectionPool = new GenericObjectPool(poolableConnectionFactory);

        // The factory needs the pool reference so that closing a pooled connection hands it back
        // to this pool.
        poolableConnectionFactory.setPool(connectionPool);

        //
        // Finally, we create the PoolingDataSource itself on top
        // of the pool.
        //
        PoolingDataSource<PoolableConnection> ds = new PoolingDataSource<>(connectionPool);

        return ds;
    }

    /**
     * Closing a pooled connection returns it to the pool, while closing a direct one ends it. An
     * SQLException on close is dropped, but the close is still counted.
     */
    @Override
    public synchronized void returnConnection(Connection c)
    {
        numConnectClose++;
        try
        {
            c.close();
        } catch (SQLException ex)
        {
            // Ignore.
        }
    }

    /**
     * Without a pool, only the error line is logged and neither counter is printed.
     */
    public synchronized void printDataSourceStats()
    {
        if (connectionPool != null)
        {
            log.info("Database: numConnectionRequests = " + numConnectionRequests
                    + ", numConnectClose = " + numConnectClose
                    + ", active = " + connectionPool.getNumActive()
                    + ", idle = " + connectionPool.getNumIdle());
        } else
        {
            log.error("Database: no connection pool information available");
        }
    }
}
