/*
 * SnxDbImpl wraps one JDBC Connection behind DbIF. The connection comes either from start, which
 * opens the endpoint ep through EndpointTools, or from the connector's pool on the first
 * getConnection. closeConnection gives it back to dc or closes it, then clears it. The statement
 * and transaction helpers all work on that held connection, so start or getConnection must succeed
 * before them. Temporary-table calls climb the parent chain to the root instance, whose map is the
 * only one read or written.
 */
package com.dallara.wf.dbtools;

import com.senex.dbManager.DbIF;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowMgr;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.commons.logging.Log;

/**
 * A DbIF backed either by a DatabaseConnectorImpl (dc) or by a connection opened from an endpoint
 * in start. Child instances share the parent's connector and temporary-table map, but each child
 * holds its own connection.
 */
public class SnxDbImpl implements DbIF {

    private static final Log log = LogFactory.getLog(SnxDbImpl.class);
    Connection con = null;
    ExecutionModel em;
    Workflow.TaskRef tr;
    TaskStatusPublisher publisher;
    String ep;
    TaskStatus status;
    DatabaseConnectorImpl dc;
    WorkflowMgr wm;
    /**
     * Set only by the copy constructor. When present, every temporary-table call is forwarded to
     * it instead of touching this instance's dbMap.
     */
    SnxDbImpl parent;

    public SnxDbImpl(DatabaseConnectorImpl dc) {
        this.dc = dc;
    }

    /**
     * The child copies the connector but not the connection, so its first getConnection takes its
     * own pooled connection.
     */
    public SnxDbImpl(SnxDbImpl parent) {
        dc = parent.dc;
        this.parent = parent;
    }

    /**
     * This constructor leaves dc null, so a connection exists only after start opens the endpoint;
     * until then getConnection returns null.
     */
    public SnxDbImpl(WorkflowMgr wm, ExecutionModel em, Workflow.TaskRef tr, TaskStatusPublisher publisher, String ep, TaskStatus status) {
        this.em = em;
        this.tr = tr;
        this.publisher = publisher;
        this.status = status;
        this.ep = ep;
        this.wm = wm;
    }

    @Override
    public boolean start() {
        // With a connector, start opens nothing; getConnection takes a pool connection on first
        // use.
        if (dc != null) {
            return true;
        }      
        // The endpoint may yield no connection, in which case start returns false and con stays
        // null.
        con = EndpointTools.getConnection(wm, em, tr, publisher, ep, status);
        if (con != null) {
            try {
                // Auto-commit is turned on so each statement commits by itself until
                // beginSQLCommit.
                con.setAutoCommit(true);
            } catch (SQLException e) {

            }
        }
        return con != null;
    }

    @Override
    public void close() {
        if (con == null) {
            return;
        }
        try {
            con.close();
        } catch (SQLException e) {

        }
    }

    @Override
    public Statement openConnection() throws Exception {
        Statement stmt = null;

        // A missing connection is reported as a WorkflowException instead of a SQLException.
        if (con == null) {
            throw (new WorkflowException("noDatabaseConnection", null));
        }
        try {
            stmt = con.createStatement();
        } catch (SQLException e) {
            log.error("Snx: SnxDbImpl.openConnection failed to open a statement", e);
            throw e;
        }
        return stmt;
    }

    @Override
    public PreparedStatement openPrepareConn(String sql) throws Exception {
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(sql);
        } catch (SQLException ex) {
            log.error("Snx: SnxDbImpl.openConnection failed to open a statement", ex);
            throw ex;
        }
        return stmt;
    }

    @Override
    public boolean closeConnection() {
        if (con != null && dc != null) {
            // A pooled connection is handed back to the connector rather than closed, so it can be
            // reused. A connection opened by start has no connector and is closed instead.
            dc.returnConnection(con);
        } else if (con != null) {
            try {
                con.close();
            } catch (SQLException e) {

            }
        }
        // The connection is cleared so the next getConnection takes a fresh one from the pool.
        con = null;
        return true;
    }

    @Override
    public void closeStatement(Statement stmt) {
        try {
            stmt.close();
        } catch (SQLException e) {

        }
    }

    @Override
    public void closePrepareStatement(PreparedStatement ps) {
        try {
            ps.close();
        } catch (SQLException e) {

        }
    }

    @Override
    public void closeResultSet(ResultSet results) {
        try {
            results.close();
        } catch (SQLException e) {

        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // A held connection is reused. Only when none is held and a connector exists is one taken
        // from the pool; otherwise null is returned.
        if (con != null) {
            return con;
        }
        if (dc != null) {
            con = dc.getPoolConnection();
        }
        return con;
    }

    /**
     * Returns null instead of throwing when the query fails, so callers must check the result.
     */
    @Override
    public ResultSet executeSQLQuery(Statement stmt, String qry) {
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(qry);
        } catch (SQLException ex) {
            log.error("Snx: SnxDbImpl.executeSQLQuery '" + stmt + "' failed", ex);
        }
        return rs;
    }

    @Override
    public int executeSQLUpdate(Statement stmt, String sql) throws Exception {
        int i = 0;
        try {
            i = stmt.executeUpdate(sql);
        } catch (SQLException ex) {
            log.error("Snx: SnxDbImpl.executeSQLUpdate '" + stmt + "' failed", ex);
            throw ex;
        }
        return i;

    }

    @Override
    public ResultSet executePrepareQuery(PreparedStatement ps) {
        try {
            ResultSet rs = ps.executeQuery();
            return rs;
        } catch (SQLException ex) {
            log.error("Snx: SnxDbImpl.executePrepareQuery '" + ps.toString() + "' failed", ex);
            return null;
        }
    }

    @Override
    public int executePrepareUpdate(PreparedStatement ps) throws Exception {
        int count = 0;
        try {
            count = ps.executeUpdate();
            return count;
        } catch (SQLException ex) {
            log.error("Snx: SnxDbImpl.executePrepareQuery '" + ps.toString() + "' failed", ex);
            throw ex;
        }
    }

    @Override
    public Integer executeSQLCommand(String qry) {
        Statement stmt = null;
        Integer i = null;
        try {
            stmt = con.createStatement();
            // execute returns true only when the first result is a ResultSet, so rs stays null for
            // updates and DDL.
            ResultSet rs = stmt.execute(qry) ? stmt.getResultSet() : null;
            if (rs != null) {
                rs.getMetaData();
            }
            stmt.close();
        } catch (SQLException ex) {
            log.error("Snx: SnxDbImpl.executePrepareQuery '" + qry + "' failed", ex);
            return 0;
        } finally {
            // This close also runs when the try block fails. After the earlier close it is a
            // second call, which JDBC treats as a no-op on a closed statement.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }
        return 0;
    }

    @Override
    public int executeStoredProcedure(String qry) {
        int i = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" ");
            sb.append(qry);
            sb.append("");
            CallableStatement cs = con.prepareCall(sb.toString());
            try {
                cs.registerOutParameter(2, java.sql.Types.DECIMAL);
            } finally {
                cs.close();
            }
            return i;
        } catch (SQLException ex) {
            log.error("Snx: SnxDbImpl.executePrepareQuery '" + qry + "' failed", ex);
            return -1;
        }
    }

    @Override
    public void beginSQLCommit() {
        try {
            con.setAutoCommit(false);
        } catch (SQLException e) {

        }
    }

    @Override
    public void executeSQLCommit() {
        try {
            con.commit();
            // If commit throws, this line is skipped and auto-commit stays off. The error is only
            // logged and not passed to the caller.
            con.setAutoCommit(true);
        } catch (SQLException e) {
            log.error("Snx: SnxDbImpl.executeSQLCommit failed", e);
        }
    }

    /**
     * Maps a main table name to its temporary table name. Only the root instance, the one with no
     * parent, ever holds entries.
     */
    HashMap<String, String> dbMap = new HashMap<String, String>();

    @Override
    public synchronized void pushTemporaryTable(String mainTable, String tmpTable) {
        if (parent != null) {
            parent.pushTemporaryTable(mainTable, tmpTable);
        } else {
            dbMap.put(mainTable, tmpTable);
        }
    }

    @Override
    public synchronized void popTemporaryTable(String mainTable) {
        // Removing a main table that has no mapping leaves the map unchanged.
        if (parent != null) {
            parent.popTemporaryTable(mainTable);
        } else {
            dbMap.remove(mainTable);
        }
    }

    @Override
    public synchronized String getTemporaryTable(String mainTable) {
        if (parent != null) {
            return parent.getTemporaryTable(mainTable);
        } else {
            return dbMap.get(mainTable);
        }
    }

}
